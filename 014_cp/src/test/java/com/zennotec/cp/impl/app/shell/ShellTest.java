/*
 * Tests a shell and its configuration store against a fake service registry. Stored configurations
 * reach the services that register for them, and changes are saved and posted as events.
 * Application factories get wrappers and screens, and a resource provider resolves texts. Each
 * test gets a new temporary folder for the store and a new fake context. Events are captured only
 * after recordEvents has registered an event service.
 */
package com.zennotec.cp.impl.app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.shell.MessageType;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ShellTest {

  /** A tree with properties, built without ConfigNode.setProperty. */
  static class Node extends ConfigNode {
    /**
     * Fills the properties directly from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a key that is not a String throws
     * ClassCastException.
     */
    Node(String name, Object... keysAndValues) {
      this.name = name;
      props = new Hashtable<String, Object>();
      for (int i = 0; i < keysAndValues.length; i += 2) {
        props.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
    }
  }

  /**
   * Fake registry whose services list configurables scans; bc is the context it hands out.
   */
  private FakeContext registry;
  private BundleContext bc;
  private ConfigStore store;
  /**
   * Events seen by the recording event service, in arrival order; nothing is added before
   * recordEvents runs.
   */
  private final Vector<Event> posted = new Vector<Event>();

  @Before
  public void setUp() throws Exception {
    // A new temporary folder per test, so configurations saved by one test never show up in
    // another.
    File folder = Files.createTempDirectory("config").toFile();
    registry = new FakeContext();
    bc = registry.context();
    store = new ConfigStore(bc, folder);
    // Gives the fake registry the same store; this can only happen after the store is built,
    // because the store is constructed from the context.
    registry.store = store;
  }

  private void recordEvents() {
    // Registers an event service under the EventAdmin name with no properties. Post and send both
    // append to posted, so a test counts events whether they are sent synchronously or
    // asynchronously.
    registry.register(new String[] {EventAdmin.class.getName()}, new EventAdmin() {
      public void postEvent(Event event) {
        posted.add(event);
      }

      public void sendEvent(Event event) {
        posted.add(event);
      }
    }, null);
  }

  @Test
  public void storedConfigurationIsHandedOverAndChangesAreSavedAndPosted() {
    // Saved before recordEvents runs, so posted holds only what the later steps produce.
    store.save("CP-PIN", -1, new Node("CP-PIN", "PIN", "1234"));
    recordEvents();
    DefaultCPConfigurable pin = new DefaultCPConfigurable("CP-PIN", -1, false);
    Hashtable props = new Hashtable();
    props.put("appType", "CP-PIN");
    props.put("appId", new Integer(-1));
    // The test relies on the appType and appId properties to match this service to the stored
    // CP-PIN configuration for id -1. Registering alone must hand that configuration over, as the
    // next assertion checks.
    bc.registerService(CPConfigurable.class.getName(), pin, props);
    assertEquals("1234", pin.getConfig().getProperty("PIN"));

    // A new configuration must be saved, so a new load sees "4321". It must also post exactly one
    // event, whose topic ends in the application type and which carries the instance id.
    pin.setConfig(new Node("CP-PIN", "PIN", "4321"));
    assertEquals("4321", store.load("CP-PIN", -1).getProperty("PIN"));
    assertEquals(1, posted.size());
    assertEquals("com/zennotec/config/CP-PIN", posted.get(0).getTopic());
    assertEquals(new Integer(-1), posted.get(0).getProperty("appId"));
    // Configurations are kept per instance id: id 2 was never saved, so load returns null rather
    // than another id's configuration.
    assertNull(store.load("CP-PIN", 2));
  }

  @Test
  public void shellShowsAnApplicationAndItsStatusBarCounter() {
    // Skipped where no display is available, since the shell builds real components.
    Assume.assumeTrue(System.getenv("DISPLAY") != null);
    // The stored COUNT of "2" is what the wrapper turns into status bar counter 2 once its
    // configuration arrives.
    store.save("CP-TEST", 1, new Node("CP-TEST", "COUNT", "2"));
    final Vector<String> calls = new Vector<String>();
    final KPanel ui = new KPanel(null, "Test UI");
    final ShellImpl shell = new ShellImpl(bc, store);
    ApplicationFactory factory = new ApplicationFactory() {
      public String[] getApplicationTypes() {
        return new String[] {"CP-TEST"};
      }

      public ApplicationWrapper createApplicationWrapper(String type, int id) {
        return new ApplicationWrapper(type, id, this) {
          // Runs once the wrapper has its configuration. It reads COUNT as a byte and adds a
          // counter message of type 6 to the shell's status bar.
          public void configurationInitted() {
            MessageType counter = new MessageType(6);
            counter.setCounter(getByte("COUNT", (byte) 0, (byte) 9, (byte) 0));
            shell.getStatusBar().addUserMessage(counter);
          }
        };
      }

      public KApplication createApplication(String type, int id) {
        return new KFullScreenApplication(type) {
          public String getName() {
            return "Test";
          }

          public PComponent getUI() {
            return ui;
          }

          public void init() {
            calls.add("init");
          }

          public void handleRequest(int dp, Object value) {
          }

          public void activate() {
            calls.add("activate");
          }

          public com.zennotec.cp.sys.config.StateNode getState() {
            return null;
          }
        };
      }
    };
    // Registering the factory lets the shell create the wrapper for CP-TEST instance 1, which has
    // a saved configuration; getApplication below depends on that.
    shell.addingService(registry.register(new String[] {ApplicationFactory.class.getName()}, factory, null));

    ApplicationWrapper app = shell.getApplication("CP-TEST", 1);
    assertNotNull(app);
    assertEquals(2, shell.getStatusBar().getUserMessage(6).getCounter());
    // The status bar text shows the user message as "[type: counter]", here type 6 with counter 2.
    assertTrue(shell.getStatusBar().getText().contains("[6: 2]"));

    // Showing the screen calls init and then activate, once each. It places the UI just under the
    // status bar across the whole desktop: y is STATUS_BAR_HEIGHT and the height is the desktop
    // height minus that.
    shell.showScreen("CP-TEST", 1);
    assertSame(app, shell.getCurrentScreen());
    assertNotNull(ui.getParent());
    assertEquals(ShellImpl.STATUS_BAR_HEIGHT, ui.getY());
    // full screen below the status bar
    assertEquals(Env.getShared().getDesktopBounds().width, ui.getWidth());
    assertEquals(Env.getShared().getDesktopBounds().height - ShellImpl.STATUS_BAR_HEIGHT, ui.getHeight());
    assertEquals("[init, activate]", calls.toString());

    // Instance 7 has no wrapper, so the request leaves the current screen as it was.
    shell.showScreen("CP-TEST", 7);
    assertSame(app, shell.getCurrentScreen());
    shell.close();
  }

  @Test
  public void addedAndRemovedInstancesArePostedForTheirPages() {
    // Only instance 3 is stored; the test expects one event for adding the factory and one for
    // removing it, both for that instance.
    store.save("CP-TEST", 3, new Node("CP-TEST"));
    recordEvents();
    ShellImpl shell = new ShellImpl(bc, store);
    ApplicationFactory factory = new ApplicationFactory() {
      public String[] getApplicationTypes() {
        return new String[] {"CP-TEST"};
      }

      public ApplicationWrapper createApplicationWrapper(String type, int id) {
        return new ApplicationWrapper(type, id, this);
      }

      public KApplication createApplication(String type, int id) {
        return null;
      }
    };
    org.osgi.framework.ServiceReference ref = registry.register(new String[] {ApplicationFactory.class.getName()}, factory, null);
    shell.addingService(ref);
    shell.removedService(ref, factory);

    assertEquals(2, posted.size());
    for (Event event : posted) {
      assertEquals("com/zennotec/app/CP-TEST", event.getTopic());
      assertEquals(new Integer(3), event.getProperty("appId"));
    }
  }

  /**
   * Collects every registered service object whose interface list includes CPConfigurable. Each
   * registry entry holds that list first and the service object second.
   */
  private Vector<Object> configurables() {
    Vector<Object> found = new Vector<Object>();
    for (Object[] entry : registry.services) {
      if (((java.util.List) entry[0]).contains(CPConfigurable.class.getName())) {
        found.add(entry[1]);
      }
    }
    return found;
  }

  @Test
  public void storedConfigurationIsRegisteredUntilAnApplicationTakesIt() {
    store.save("CP-TEST", 3, new Node("CP-TEST", "PIN", "1234"));
    // Opening the store registers a configurable of its own for the stored CP-TEST instance before
    // any application exists.
    store.open();
    assertEquals(1, configurables().size());
    assertEquals("1234", ((CPConfigurable) configurables().get(0)).getConfig().getProperty("PIN"));

    new ShellImpl(bc, store).addingService(registry.register(new String[] {ApplicationFactory.class.getName()}, new ApplicationFactory() {
      public String[] getApplicationTypes() {
        return new String[] {"CP-TEST"};
      }

      public ApplicationWrapper createApplicationWrapper(String type, int id) {
        return new ApplicationWrapper(type, id, this);
      }

      public KApplication createApplication(String type, int id) {
        return null;
      }
    }, null));
    // Once the factory arrives there is still only one configurable: the wrapper has taken the
    // store's place and carries the stored PIN.
    assertEquals(1, configurables().size());
    assertTrue(configurables().get(0) instanceof ApplicationWrapper);
    assertEquals("1234", ((CPConfigurable) configurables().get(0)).getConfig().getProperty("PIN"));
  }

  @Test
  public void storedConfigurationIsReleasedWhenItsOwnServiceRegisters() {
    store.save("CP-SYS-HKEY", -1, new Node("CP-SYS-HKEY", "KEY", "1"));
    store.open();
    DefaultCPConfigurable hotkey = new DefaultCPConfigurable("CP-SYS-HKEY", -1, false);
    Hashtable props = new Hashtable();
    props.put("appType", "CP-SYS-HKEY");
    props.put("appId", new Integer(-1));
    // Once the hotkey service registers for the same type and id, the store's own configurable is
    // withdrawn and the hotkey receives the stored KEY.
    bc.registerService(CPConfigurable.class.getName(), hotkey, props);

    assertEquals(1, configurables().size());
    assertSame(hotkey, configurables().get(0));
    assertEquals("1", hotkey.getConfig().getProperty("KEY"));
  }

  @Test
  public void resourceProviderReadsTheUploadedTexts() throws Exception {
    File localization = Files.createTempDirectory("localization").toFile();
    new File(localization, "singletons").mkdirs();
    Files.write(new File(localization, "singletons/CP-GFXMSG_en.properties").toPath(),
        "BUTTON.NEWMEMO=New memo\n".getBytes("UTF-8"));
    // Asked for "de" with only an English file present, the provider returns the English text.
    // Names are tried in order: "pin" finds nothing and "CP-GFXMSG" gives "New memo".
    ResourceProviderImpl provider = new ResourceProviderImpl(localization, "de");
    assertEquals("New memo", provider.getString(new String[] {"pin", "CP-GFXMSG"}, "BUTTON.NEWMEMO"));
    // A key found in no file comes back unchanged.
    assertEquals("BUTTON.BACK", provider.getString(new String[] {"CP-GFXMSG"}, "BUTTON.BACK"));
  }
}
