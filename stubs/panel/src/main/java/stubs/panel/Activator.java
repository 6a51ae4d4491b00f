package stubs.panel;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;

/**
 * Starts the panel stand-in: its remote-management side on 127.0.0.1 and its UPnP announcement.
 * Settings (system properties): panel.port (2339, the tool's remote-management port; written to
 * ${mbs.storage.root}/remote.port, where the tool looks for the port of the panel on this machine),
 * panel.user and panel.password (admin/admin), panel.size (9 or 12), panel.name.
 * The panel keeps its files in the bundle's data folder.
 */
public class Activator implements BundleActivator {
  private PanelServer server;
  private ServiceRegistration reg;

  public void start(BundleContext bc) throws Exception {
    int port = Integer.getInteger("panel.port", 2339).intValue();
    File storage = bc.getDataFile("panel");
    if (storage == null) {
      storage = new File(System.getProperty("java.io.tmpdir"), "panel");
    }
    server = new PanelServer(port, System.getProperty("panel.user", "admin"),
        System.getProperty("panel.password", "admin"), storage);
    server.start();
    // The tool reads the port of the panel on this machine (preview, shutdown on quit) from
    // ${mbs.storage.root}/remote.port.
    String root = System.getProperty("mbs.storage.root");
    if (root != null && new File(root).isDirectory()) {
      java.nio.file.Files.write(new File(root, "remote.port").toPath(), String.valueOf(port).getBytes("US-ASCII"));
    }
    PanelDevice device = new PanelDevice(System.getProperty("panel.name", "Panel"),
        Integer.getInteger("panel.size", 9).intValue(), "127.0.0.1", port);
    reg = bc.registerService(UPnPDevice.class.getName(), device, device.getProperties());
  }

  public void stop(BundleContext bc) {
    reg.unregister();
    server.stop();
  }
}
