package stubs.knx;

import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in bundle activator that registers the KnxDataLink stand-in for the KNX IP router
 * module's data link driver.
 */
public class Activator implements BundleActivator {

  /** The driver type the EIB communicator configures the router through. */
  public static final String DRIVER_TYPE = "mbs.knx.datalink.weinzierl.fpid";

  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    Hashtable props = new Hashtable();
    props.put("driver.type", DRIVER_TYPE);
    reg = bc.registerService(DataLink.class.getName(), new KnxDataLink(bc), props);
  }

  public void stop(BundleContext bc) {
    reg.unregister();
  }
}
