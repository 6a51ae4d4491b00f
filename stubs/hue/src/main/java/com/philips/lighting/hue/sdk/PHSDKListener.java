// Stand-in for the Hue SDK interface of the same name (the SDK is served by no registry): the callbacks of searches and connections.
package com.philips.lighting.hue.sdk;

import java.util.List;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

/**
 * Callbacks come on a thread of the SDK, never on the caller's thread. A search ends in
 * onAccessPointsFound or onError(1157); a connection ends in onBridgeConnected, in
 * onAuthenticationRequired (then, after push-link, onBridgeConnected or onError(1158)) or in
 * onError(46) when the bridge does not answer.
 */
public interface PHSDKListener {
    void onAccessPointsFound(List<PHAccessPoint> accessPoints);

    void onAuthenticationRequired(PHAccessPoint accessPoint);

    void onBridgeConnected(PHBridge bridge, String username);

    void onCacheUpdated(List<Integer> cacheNotifications, PHBridge bridge);

    void onConnectionLost(PHAccessPoint accessPoint);

    void onConnectionResumed(PHBridge bridge);

    void onError(int code, String message);

    void onParsingErrors(List<PHHueParsingError> parsingErrors);
}
