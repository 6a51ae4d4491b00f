// Stand-in for the Hue SDK class of the same name (the SDK is served by no registry): the bridge search.
package com.philips.lighting.hue.sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Searches bridges at the addresses of the setting "hue.search.addresses" (comma separated,
 * host or host:port, e.g. "127.0.0.1"): each address whose GET /api/config answers with a bridge
 * configuration is a bridge found. Local network discovery is left to the UPnP devices that the
 * caller tracks itself.
 */
public class PHBridgeSearchManager {
    private final PHHueSDK sdk;

    PHBridgeSearchManager(PHHueSDK sdk) {
        this.sdk = sdk;
    }

    /**
     * Starts a search in the background; it ends in onAccessPointsFound or in onError(1157).
     * @param upnp search on the local network
     * @param portal search through the portal
     */
    public void search(boolean upnp, boolean portal) {
        new Thread(new Runnable() {
            public void run() {
                List<PHAccessPoint> found = new ArrayList<PHAccessPoint>();
                for (String address : System.getProperty(PHHueSDK.ADDRESSES_PROPERTY, "").split(",")) {
                    address = address.trim();
                    if (address.length() == 0) {
                        continue;
                    }
                    try {
                        Object config = Json.parse(sdk.request("GET", address, "/api/config", null));
                        if (config instanceof Map && ((Map<?, ?>) config).containsKey("mac")) {
                            PHAccessPoint ap = new PHAccessPoint();
                            ap.setIpAddress(address);
                            ap.setMacAddress((String) ((Map<?, ?>) config).get("mac"));
                            found.add(ap);
                        }
                    } catch (IOException e) {
                        // nothing answers at this address
                    } catch (IllegalArgumentException e) {
                        // something answers, but it is no bridge
                    }
                }
                for (PHSDKListener l : sdk.getNotificationManager().getListeners()) {
                    if (found.isEmpty()) {
                        l.onError(PHHueSDK.BRIDGE_NOT_FOUND, "No bridge found");
                    } else {
                        l.onAccessPointsFound(new ArrayList<PHAccessPoint>(found));
                    }
                }
            }
        }, "hue-search").start();
    }
}
