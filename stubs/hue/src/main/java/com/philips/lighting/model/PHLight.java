// Stand-in for the Hue SDK class of the same name (the SDK is served by no registry): one light of a bridge.
package com.philips.lighting.model;

public class PHLight {
    private final String identifier;
    private final String name;

    public PHLight(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    /** @return the light's id on its bridge, e.g. "1" */
    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return identifier + " " + name;
    }
}
