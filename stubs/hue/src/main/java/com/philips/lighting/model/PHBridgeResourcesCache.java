// Stand-in for the Hue SDK class of the same name (the SDK is served by no registry): what was read from a bridge when it connected.
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;

public class PHBridgeResourcesCache {
    private final PHBridgeConfiguration configuration;
    private final List<PHLight> lights;

    public PHBridgeResourcesCache(PHBridgeConfiguration configuration, List<PHLight> lights) {
        this.configuration = configuration;
        this.lights = lights;
    }

    public PHBridgeConfiguration getBridgeConfiguration() {
        return configuration;
    }

    /** @return a copy of the lights, in the order of their ids */
    public List<PHLight> getAllLights() {
        return new ArrayList<PHLight>(lights);
    }
}
