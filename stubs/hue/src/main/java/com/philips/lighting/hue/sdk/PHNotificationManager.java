// Stand-in for the Hue SDK class of the same name (the SDK is served by no registry): the registered listeners.
package com.philips.lighting.hue.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PHNotificationManager {
    private final List<PHSDKListener> listeners = new CopyOnWriteArrayList<PHSDKListener>();

    public void registerSDKListener(PHSDKListener listener) {
        listeners.add(listener);
    }

    List<PHSDKListener> getListeners() {
        return listeners;
    }
}
