// Stand-in for the Hue SDK class of the same name (the SDK is served by no registry): the configuration read from a bridge.
package com.philips.lighting.model;

public class PHBridgeConfiguration {
    private final String ipAddress;
    private final String name;

    public PHBridgeConfiguration(String ipAddress, String name) {
        this.ipAddress = ipAddress;
        this.name = name;
    }

    /** @return the address the bridge was reached at */
    public String getIpAddress() {
        return ipAddress;
    }

    public String getName() {
        return name;
    }
}
