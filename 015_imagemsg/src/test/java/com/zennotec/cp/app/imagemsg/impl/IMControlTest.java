/*
 * Exercises the image memo control through its bundle activator, using a proxy bundle context and
 * a small shell. Memos are stored in a temporary folder named by a system property. Each test
 * starts the activator and creates the memo wrapper for CP-GFXMSG instance 1 with two recipients.
 * It then composes, reads, changes or deletes memos. Calling start again builds a new wrapper that
 * reads the stored memos back, which is how persistence is checked. The status bar counter of
 * message type 6 tracks unread memos.
 */
package com.zennotec.cp.app.imagemsg.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class IMControlTest {

  private static File folder;

  /** The shell: its status bar and the warnings it was asked to show. */
  static class Shell implements ApplicationManager, KShell {
    /**
     * A real status bar, so tests can read the counter the control sets.
     */
    final KStatusBar bar = new KStatusBar();
    /**
     * Key of the last system message shown; null while none was shown.
     */
    String warning;

    public ApplicationWrapper getApplication(String appType, int instanceId) {
      return null;
    }

    public KStatusBar getStatusBar() {
      return bar;
    }

    public void showSystemMessage(int type, String key, Object param) {
      warning = key;
    }

    public void showScreen(String linkType, int linkId) {
    }
  }

  /** A tree node with properties, built without ConfigNode.setProperty. */
  static class Node extends ConfigNode {
    Node(String name, Object... keysAndValues) {
      this.name = name;
      props = new Hashtable<String, Object>();
      for (int i = 0; i < keysAndValues.length; i += 2) {
        props.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
    }
  }

  @BeforeClass
  public static void storage() throws Exception {
    folder = Files.createTempDirectory("memo").toFile();
    // Set once for the class, so every wrapper keeps its memos and index in this folder.
    System.setProperty(IMControl.MEMO_STORAGE, folder.getPath());
  }

  @Before
  public void emptyStorage() {
    // Empties the folder before each test so no memo or index from an earlier test is read back.
    for (File f : folder.listFiles()) {
      f.delete();
    }
  }

  /** A context whose only service is the shell. */
  private static BundleContext context(final Shell shell) {
    final ClassLoader loader = IMControlTest.class.getClassLoader();
    // Answers calls by method name. getService returns the shell for any reference, and
    // getDataFile returns the folder. Other methods returning an interface get a proxy whose
    // String methods return "test" and whose other methods return null. getServiceReference
    // returns such a proxy only for the ApplicationManager name; any other call returns null.
    return (BundleContext) Proxy.newProxyInstance(loader, new Class[] {BundleContext.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        if (name.equals("getService")) {
          return shell;
        }
        if (name.equals("getDataFile")) {
          return folder;
        }
        if (m.getReturnType().isInterface() && !name.equals("getServiceReferences")
            && (!name.equals("getServiceReference") || ApplicationManager.class.getName().equals(args[0]))) {
          return Proxy.newProxyInstance(loader, new Class[] {m.getReturnType()}, new InvocationHandler() {
            public Object invoke(Object p, Method rm, Object[] a) {
              return rm.getReturnType() == String.class ? "test" : null;
            }
          });
        }
        return null;
      }
    });
  }

  private static IMControl start(Activator activator) {
    // The recipient count is a Byte. With Anna and Ben the names become All, Anna, Ben, so index 0
    // means every recipient, 1 Anna and 2 Ben.
    IMControl memo = (IMControl) activator.createApplicationWrapper("CP-GFXMSG", 1);
    memo.setConfig(new Node("CP-GFXMSG", "$RECIPIENT_COUNT", new Byte((byte) 2),
        "$RECIPIENT0_NAME", "Anna", "$RECIPIENT1_NAME", "Ben"));
    // Follows setConfig; after it the stored memos are visible and the status bar counter is set.
    memo.configurationInitted();
    return memo;
  }

  @Test
  public void memosAreStoredCountedReadAndDeleted() throws Exception {
    Shell shell = new Shell();
    Activator activator = new Activator();
    activator.start(context(shell));
    IMControl memo = start(activator);
    assertEquals("[All, Anna, Ben]", java.util.Arrays.asList(memo.getAddresantNames()).toString());

    memo.composeNew();
    memo.setMessageBody(new ByteArrayInputStream(new byte[] {1, 2, 3}));
    // Addressed to indices 1 and 2, Anna and Ben.
    memo.setMessageAddressants(new int[] {1, 2});
    memo.assignMessage();
    // One unread memo for each of two recipients gives a counter of 2.
    assertEquals(2, shell.bar.getUserMessage(6).getCounter());
    assertTrue(new File(folder, IMControl.INDEX_FILE).isFile());

    // a restart reads the memo back
    memo = start(activator);
    // The new wrapper sees one memo in total under All and one unread memo for Anna.
    assertEquals(1, memo.getTotalMsgCount(0));
    assertEquals(1, memo.getUnreadMsgCount(1));
    assertEquals(2, shell.bar.getUserMessage(6).getCounter());

    // Anna reads it: her unread count drops to 0, Ben still has 1, and the counter falls to 1.
    memo.readAddressantMessages(1);
    memo.readMessage(0);
    assertEquals(0, memo.getUnreadMsgCount(1));
    assertEquals(1, memo.getUnreadMsgCount(2));
    assertEquals(1, shell.bar.getUserMessage(6).getCounter());

    // deleting for one of two recipients keeps the memo for the other
    memo.readAddressantMessages(2);
    // Deleted for Ben only. Anna keeps the memo, the counter reaches 0 because Anna has read it,
    // and the image file stays.
    memo.deleteMessage(0);
    assertEquals(0, memo.getTotalMsgCount(2));
    assertEquals(1, memo.getTotalMsgCount(1));
    assertEquals(0, shell.bar.getUserMessage(6).getCounter());
    // The timestamp serves as the memo's id, from which getFilename derives the image file name.
    long id = memo.getAddressantMessages(1)[0].getTimestamp();
    assertTrue(new File(folder, memo.getFilename(id)).isFile());

    // deleting for its last recipient removes it and its image
    memo.readAddressantMessages(1);
    memo.deleteMessage(0);
    assertEquals(0, memo.getTotalMsgCount(0));
    assertFalse(new File(folder, memo.getFilename(id)).exists());
    // A new wrapper finds no memo either, so the deletion reached the stored index.
    assertEquals(0, start(activator).getTotalMsgCount(0));
    activator.stop(null);
  }

  /** A memo for Anna and Ben, stored. */
  private static void assignMemo(IMControl memo) throws Exception {
    // Waits so each memo gets a different timestamp, since the timestamp identifies the memo and
    // its file.
    Thread.sleep(5);
    memo.composeNew();
    memo.setMessageBody(new ByteArrayInputStream(new byte[] {1, 2, 3}));
    memo.setMessageAddressants(new int[] {1, 2});
    memo.assignMessage();
  }

  @Test
  public void readingUnderAllStoresTheReadStateOfEveryRecipient() throws Exception {
    Activator activator = new Activator();
    activator.start(context(new Shell()));
    IMControl memo = start(activator);
    assignMemo(memo);
    memo.readAddressantMessages(1);
    memo.readMessage(0);

    // Ben has not read it yet; opening it under "All" marks it read for him too
    memo.readAddressantMessages(0);
    memo.readMessage(0);
    // Checked from a new wrapper, so the read state for Ben must have been saved.
    assertEquals(0, start(activator).getUnreadMsgCount(2));
    activator.stop(null);
  }

  @Test
  public void aChangedImageKeepsTheMemoForItsRecipients() throws Exception {
    Shell shell = new Shell();
    Activator activator = new Activator();
    activator.start(context(shell));
    IMControl memo = start(activator);
    assignMemo(memo);
    memo.readAddressantMessages(1);
    memo.readMessage(0);

    Thread.sleep(5);
    // changeMessage on the memo just read, followed by a new body, replaces its image. The assign
    // must show no warning, and both recipients must still have the memo after reloading.
    memo.changeMessage();
    memo.setMessageBody(new ByteArrayInputStream(new byte[] {4, 5, 6}));
    memo.assignMessage();
    assertNull(shell.warning);

    memo = start(activator);
    assertEquals(1, memo.getTotalMsgCount(1));
    assertEquals(1, memo.getTotalMsgCount(2));
    activator.stop(null);
  }

  @Test
  public void aTruncatedIndexKeepsTheImagesOfTheMemosNotRead() throws Exception {
    Activator activator = new Activator();
    activator.start(context(new Shell()));
    IMControl memo = start(activator);
    assignMemo(memo);
    assignMemo(memo);
    // The test takes index 1 under All as the second memo assigned.
    long second = memo.getAddressantMessages(0)[1].getTimestamp();
    RandomAccessFile index = new RandomAccessFile(new File(folder, IMControl.INDEX_FILE), "rw");
    // Cuts the last four bytes off the index, so reloading meets an incomplete record.
    index.setLength(index.length() - 4);
    index.close();

    // Reloading over the cut index must not delete the image of the unread second memo.
    start(activator);
    assertTrue(new File(folder, memo.getFilename(second)).isFile());
    activator.stop(null);
  }
}
