/*
 * Drives the hotkey handler with hotkey events and a configuration of key nodes. Through a small
 * shell, it checks that only a key linked to both a type and an id opens a screen. A proxy bundle
 * context hands out the shell as the application manager and accepts registrations with proxy
 * objects. It answers everything else with null, which is enough to build the handler and a logger
 * from it.
 */
package com.zennotec.cp.impl.app.hotkey;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zennotec.cp.sys.config.ConfigNode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;

public class CPHotkeyTest {

  /** The shell: records the screens it is asked to show. */
  static class Shell implements ApplicationManager, KShell {
    /**
     * Each screen shown, as "type id", in call order.
     */
    final Vector<String> shown = new Vector<String>();

    public ApplicationWrapper getApplication(String appType, int instanceId) {
      return null;
    }

    public KStatusBar getStatusBar() {
      return null;
    }

    public void showSystemMessage(int type, String key, Object param) {
    }

    public void showScreen(String linkType, int linkId) {
      shown.add(linkType + " " + linkId);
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

  /** A context whose only service is the shell; registrations are accepted and dropped. */
  private static BundleContext context(final Shell shell) {
    final ClassLoader loader = CPHotkeyTest.class.getClassLoader();
    // Reference returned for the application manager; all its methods return null.
    final Object ref = Proxy.newProxyInstance(loader, new Class[] {ServiceReference.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        return null;
      }
    });
    return (BundleContext) Proxy.newProxyInstance(loader, new Class[] {BundleContext.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        // Registrations and the bundle get proxies whose String methods return "test" and whose
        // other methods return null.
        if (name.equals("registerService") || name.equals("getBundle")) {
          return Proxy.newProxyInstance(loader, new Class[] {m.getReturnType()}, new InvocationHandler() {
            public Object invoke(Object p, Method rm, Object[] a) {
              return rm.getReturnType() == String.class ? "test" : null;
            }
          });
        }
        if (name.equals("getServiceReference")) {
          // Only the ApplicationManager name gets a reference; any other service looks absent.
          return ApplicationManager.class.getName().equals(args[0]) ? ref : null;
        }
        if (name.equals("ungetService")) {
          // ungetService returns a primitive boolean, and a proxy returning null for a primitive
          // return type throws NullPointerException, so TRUE is returned.
          return Boolean.TRUE;
        }
        // getService gives the shell for any reference.
        return name.equals("getService") ? shell : null;
      }
    });
  }

  private static Event hotkey(int key) {
    Hashtable props = new Hashtable();
    props.put("key", new Integer(key));
    // Hashtable is both a Map and a Dictionary, so the cast selects the Event constructor that
    // takes a Dictionary.
    return new Event("com/zennotec/hotkey", (java.util.Dictionary) props);
  }

  @Test
  public void aLinkedKeyShowsItsScreenAndOthersDoNothing() {
    Shell shell = new Shell();
    BundleContext bc = context(shell);
    Logger logger = new Logger(bc);
    CPHotkey hotkey = new CPHotkey(bc);

    // No configuration has been set yet, so there are no key links and nothing is shown.
    hotkey.handleEvent(hotkey(3));
    assertEquals(0, shell.shown.size());

    ConfigNode config = new Node("CP-SYS-HKEY");
    // Key 3 links to CP-GFXMSG instance 1; key 5 has a type but no $LINK_ID.
    config.addChild(new Node("KEY3", "$LINK_TYPE", "CP-GFXMSG", "$LINK_ID", new Integer(1)));
    config.addChild(new Node("KEY5", "$LINK_TYPE", "CP-GFXMSG"));
    hotkey.setConfig(config);

    hotkey.handleEvent(hotkey(3));
    hotkey.handleEvent(hotkey(4));
    hotkey.handleEvent(hotkey(5));
    // Only key 3 shows a screen: key 4 has no node and key 5 lacks its id.
    assertEquals("[CP-GFXMSG 1]", shell.shown.toString());
    hotkey.clear();
    logger.close();
  }
}
