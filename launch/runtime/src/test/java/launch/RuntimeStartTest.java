/*
 * Starts the assembled runtime from the files under "runtime": system properties, framework
 * configuration and auto-deployed bundles, on a free HTTP port. It then checks that every bundle
 * is active and that the HTTPS handler has a socket factory. It also checks that a FirmwareHandler
 * service exists, that a window shows when a display is available, and that the HTTP service
 * answers. The framework is stopped in every case.
 */
package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/** Starts the assembled panel runtime the way its launcher does, and stops it again. */
public class RuntimeStartTest {

  /**
   * Reads a properties file, closing the stream even when loading fails.
   */
  private static Properties load(File file) throws Exception {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    }
    return props;
  }

  @Test(timeout = 180000)
  public void everyBundleIsActiveTheDesktopShowsAndTheHttpServiceAnswers() throws Exception {
    File runtime = new File("runtime");
    // The system properties are set before the framework is created, so bundles see them as they
    // start.
    System.getProperties().putAll(load(new File(runtime, "conf/system.properties")));
    Map<String, String> config = new HashMap<>();
    // Copies the properties into the String map that the framework factory and AutoProcessor take.
    for (Map.Entry<Object, Object> e : load(new File(runtime, "conf/config.properties")).entrySet()) {
      config.put((String) e.getKey(), (String) e.getValue());
    }
    int port;
    // Binding to port 0 makes the system pick a free port; the socket is closed so the HTTP
    // service can take that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    config.put("org.osgi.service.http.port", String.valueOf(port));
    config.put("felix.auto.deploy.dir", new File(runtime, "bundle").getAbsolutePath());
    // Turns the relative "file:core/" prefix in the first start level list into the absolute URI
    // of runtime/core, so the list resolves from the test's working directory.
    config.put("felix.auto.start.1", config.get("felix.auto.start.1").replace("file:core/", new File(runtime, "core").toURI().toString()));
    config.put("org.osgi.framework.storage", new File("felix-cache-test").getAbsolutePath());
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    // Starts the Gogo shell without an interactive console on standard input.
    config.put("gosh.args", "--nointeractive");

    Framework framework = new FrameworkFactory().newFramework(config);
    // AutoProcessor needs the context of an initialised framework; it installs and starts the
    // configured bundles before the framework itself starts.
    framework.init();
    AutoProcessor.process(config, framework.getBundleContext());
    framework.start();
    try {
      Bundle[] bundles = framework.getBundleContext().getBundles();
      assertTrue("bundles installed: " + bundles.length, bundles.length > 10);
      StringBuilder notActive = new StringBuilder();
      // Each bundle that is not yet active is started once more, and each failure is collected, so
      // the assertion names every failing bundle with its message and cause.
      for (Bundle bundle : bundles) {
        if (bundle.getState() != Bundle.ACTIVE) {
          try {
            bundle.start();
          } catch (Exception e) {
            notActive.append(bundle.getSymbolicName()).append(": ").append(e.getMessage()).append(" ").append(e.getCause()).append('\n');
          }
        }
      }
      assertEquals("", notActive.toString());
      // the security provider was there when the https handler (005) built its socket factory
      for (Bundle bundle : bundles) {
        if (bundle.getLocation().contains("005_mbs")) {
          // Reads the static field "factory" of the HTTPS connection class by reflection, through
          // the bundle's own class loader.
          Field factory = bundle.loadClass("com.zalnoren.mbs.impl.handler.https.HttpsURLConnection").getDeclaredField("factory");
          factory.setAccessible(true);
          assertNotNull(factory.get(null));
        }
      }
      // the panel firmware hands the KNX router its network settings
      assertNotNull(framework.getBundleContext().getAllServiceReferences("com.zennotec.cp.sys.firmware.FirmwareHandler", null));
      if (!GraphicsEnvironment.isHeadless()) {
        // the mgui desktop opens in an AWT window
        boolean desktop = false;
        // Polls up to 40 times at 500 ms, about 20 seconds, until any AWT frame is showing.
        for (int i = 0; i < 40 && !desktop; i++) {
          for (Frame frame : Frame.getFrames()) {
            desktop |= frame.isShowing();
          }
          Thread.sleep(500);
        }
        assertTrue("no desktop window", desktop);
      }
      HttpURLConnection connection =
          (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
      // Any positive response code counts; the test only needs the server to answer, not a
      // particular page.
      assertTrue(connection.getResponseCode() > 0);
      connection.disconnect();
    } finally {
      // Waits up to 30 seconds for the framework to stop.
      framework.stop();
      framework.waitForStop(30000);
    }
  }
}
