// Stand-in for the Hue SDK class of the same name (the SDK is served by no registry): the address of a bridge and the user name it knows us by.
package com.philips.lighting.hue.sdk;

public class PHAccessPoint {
    private String ipAddress;
    private String macAddress;
    private String username;

    public PHAccessPoint() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /** @param ipAddress host of the bridge, optionally with ":port" */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "PHAccessPoint[" + ipAddress + ", " + macAddress + "]";
    }
}
