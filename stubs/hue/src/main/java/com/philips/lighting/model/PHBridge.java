// Stand-in for the Hue SDK class of the same name (the SDK is served by no registry): a connected bridge.
package com.philips.lighting.model;

public class PHBridge {
    private final PHBridgeResourcesCache cache;

    public PHBridge(PHBridgeResourcesCache cache) {
        this.cache = cache;
    }

    public PHBridgeResourcesCache getResourceCache() {
        return cache;
    }
}
