// Stand-in bundle activator: starts the device stand-ins the settings ask for and registers their UPnPDevice services.
package stubs.hue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;

/**
 * -Dhue.bridge.standin=true starts a Hue bridge on 127.0.0.1:hue.bridge.port (80), whose link
 * button is pressed hue.bridge.linkbutton.delay ms (3000) after the first pairing request;
 * -Dsonos.player.standin=true starts a Sonos player on 127.0.0.1:sonos.player.port (1400).
 */
public class Activator implements BundleActivator {
    private final List<HttpStandIn> devices = new ArrayList<HttpStandIn>();
    private final List<ServiceRegistration> regs = new ArrayList<ServiceRegistration>();

    public void start(BundleContext bc) throws Exception {
        if (Boolean.getBoolean("hue.bridge.standin")) {
            HueBridge bridge = new HueBridge("Hue bridge", "00:17:88:0a:0b:0c", Long.getLong("hue.bridge.linkbutton.delay", 3000L),
                    "Hue lamp 1", "Hue lamp 2", "Hue lamp 3");
            int port = bridge.start(Integer.getInteger("hue.bridge.port", 80));
            Hashtable<String, Object> d = description("Royal Philips Electronics", "Hue bridge",
                    "uuid:2f402f80-da50-11e1-9b23-" + bridge.getMac().replace(":", ""));
            d.put(UPnPDevice.PRESENTATION_URL, "http://127.0.0.1:" + port + "/index.html");
            register(bc, bridge, d);
        }
        if (Boolean.getBoolean("sonos.player.standin")) {
            SonosPlayer player = new SonosPlayer("Living room", "RINCON_000E58000001");
            int port = player.start(Integer.getInteger("sonos.player.port", 1400));
            Hashtable<String, Object> d = description("Sonos, Inc.", "Sonos player", "uuid:" + player.getId() + "01400");
            d.put("UPnP.device.IP", "127.0.0.1");
            d.put("UPnP.device.PORT", Integer.valueOf(port));
            register(bc, player, d);
        }
    }

    public void stop(BundleContext bc) throws Exception {
        for (ServiceRegistration r : regs) {
            r.unregister();
        }
        for (HttpStandIn d : devices) {
            d.stop();
        }
    }

    private static Hashtable<String, Object> description(String manufacturer, String name, String udn) {
        Hashtable<String, Object> d = new Hashtable<String, Object>();
        d.put("DEVICE_CATEGORY", new String[] { UPnPDevice.DEVICE_CATEGORY });
        d.put(UPnPDevice.MANUFACTURER, manufacturer);
        d.put(UPnPDevice.FRIENDLY_NAME, name);
        d.put(UPnPDevice.UDN, udn);
        return d;
    }

    private void register(BundleContext bc, HttpStandIn device, Hashtable<String, Object> d) {
        devices.add(device);
        regs.add(bc.registerService(UPnPDevice.class.getName(), new StandInDevice(d), d));
    }
}
