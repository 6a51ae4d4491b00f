package stubs.panel;

import java.lang.reflect.Field;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Plain stand-in for the UPnP announcement of a panel: the device the tool's panel tracker
 * follows, with one service of version 301 whose DisplaySize variable gives the panel size, and
 * the presentation URL naming the address the panel answers on.
 */
public class PanelDevice implements UPnPDevice, UPnPService, UPnPStateVariable {

  /** The device type prefix of a panel: the first one that the tool's panel tracker follows. */
  static final String DEVICE_TYPE = trackedDeviceType();

  private static String trackedDeviceType() {
    try {
      Field filter = Class.forName("com.zennotec.ipp.impl.core.ComfortPanelTracker").getDeclaredField("FILTER");
      filter.setAccessible(true);
      String text = (String) filter.get(null);
      int start = text.indexOf("UPnP.device.type=") + "UPnP.device.type=".length();
      return text.substring(start, text.indexOf('*', start));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("the tool's panel tracker is missing", e);
    }
  }

  private final int size;
  private final Hashtable props = new Hashtable();

  public PanelDevice(String name, int size, String address, int port) {
    this.size = size;
    props.put("DEVICE_CATEGORY", new String[] {DEVICE_CATEGORY});
    props.put(UPnPDevice.TYPE, DEVICE_TYPE + size + ":1");
    props.put(FRIENDLY_NAME, name);
    props.put(SERIAL_NUMBER, address + ':' + port);
    props.put(UDN, "uuid:panel-" + address + '-' + port);
    props.put(UPnPDevice.ID, "uuid:panel-" + address + '-' + port);
    props.put(PRESENTATION_URL, "http://" + address + ':' + port + '/');
  }

  /** The service properties to register the device with. */
  public Dictionary getProperties() {
    return props;
  }

  // UPnPDevice

  public UPnPService getService(String serviceId) {
    return getId().equals(serviceId) ? this : null;
  }

  public UPnPService[] getServices() {
    return new UPnPService[] {this};
  }

  public UPnPIcon[] getIcons(String locale) {
    return null;
  }

  public Dictionary getDescriptions(String locale) {
    return props;
  }

  // UPnPService

  public String getId() {
    return "urn:upnp-org:serviceId:Panel";
  }

  public String getType() {
    return "urn:schemas-upnp-org:service:Panel:1";
  }

  public String getVersion() {
    return "301";
  }

  public UPnPAction getAction(String name) {
    return null;
  }

  public UPnPAction[] getActions() {
    return new UPnPAction[0];
  }

  public UPnPStateVariable[] getStateVariables() {
    return new UPnPStateVariable[] {this};
  }

  public UPnPStateVariable getStateVariable(String name) {
    return getName().equals(name) ? this : null;
  }

  // UPnPStateVariable DisplaySize

  public String getName() {
    return "DisplaySize";
  }

  public Class getJavaDataType() {
    return Integer.class;
  }

  public String getUPnPDataType() {
    return TYPE_I4;
  }

  public Object getDefaultValue() {
    return Integer.valueOf(size);
  }

  public String[] getAllowedValues() {
    return null;
  }

  public Number getMinimum() {
    return null;
  }

  public Number getMaximum() {
    return null;
  }

  public Number getStep() {
    return null;
  }

  public boolean sendsEvents() {
    return false;
  }
}
