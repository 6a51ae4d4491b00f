// Device stand-in: the UPnPDevice service a UPnP base driver would register for a device found on the network.
package stubs.hue;

import java.util.Dictionary;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/** A device with its description properties and no services or icons. */
public class StandInDevice implements UPnPDevice {
    private final Dictionary<String, Object> description;

    public StandInDevice(Dictionary<String, Object> description) {
        this.description = description;
    }

    public UPnPService getService(String serviceId) {
        return null;
    }

    public UPnPService[] getServices() {
        return null;
    }

    public UPnPIcon[] getIcons(String locale) {
        return null;
    }

    @SuppressWarnings("rawtypes")
    public Dictionary getDescriptions(String locale) {
        return description;
    }
}
