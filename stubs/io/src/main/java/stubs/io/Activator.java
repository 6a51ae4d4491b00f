/*
 * Registers a ConnectorServiceImpl for as long as the bundle runs.
 */
package stubs.io;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectorService;

/**
 * Stand-in bundle activator that registers the ConnectorServiceImpl stand-in.
 */
public class Activator implements BundleActivator {
  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    reg = bc.registerService(ConnectorService.class.getName(), new ConnectorServiceImpl(bc), null);
  }

  public void stop(BundleContext bc) {
    reg.unregister();
  }
}
