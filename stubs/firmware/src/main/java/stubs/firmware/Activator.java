package stubs.firmware;

import com.zennotec.cp.sys.firmware.FirmwareHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in bundle activator that registers the Firmware stand-in for the panel firmware's service.
 */
public class Activator implements BundleActivator {

  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    reg = bc.registerService(FirmwareHandler.class.getName(), new Firmware(), null);
  }

  public void stop(BundleContext bc) {
    reg.unregister();
  }
}
