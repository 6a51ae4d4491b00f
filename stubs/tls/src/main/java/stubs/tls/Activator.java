package stubs.tls;

import java.security.Security;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in bundle activator: installs the TlsProvider stand-in, which the https handler asks for by
 * its name, while the bundle runs.
 */
public class Activator implements BundleActivator {

  public void start(BundleContext bc) {
    Security.addProvider(new TlsProvider());
  }

  public void stop(BundleContext bc) {
    Security.removeProvider("Zalnoren");
  }
}
