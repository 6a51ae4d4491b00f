// Stand-in for the Hue SDK class of the same name (the SDK is served by no registry): connects to bridges over their HTTP/JSON interface.
package com.philips.lighting.hue.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHHueParsingError;
import com.philips.lighting.model.PHLight;

/**
 * The entry point of the SDK. Bridges are reached at http://address[:port]/api; the port of an
 * address without one is the setting "hue.bridge.port" (80). Push-link pairing waits for the link
 * button for "hue.pushlink.timeout" milliseconds (30000).
 */
public class PHHueSDK {
    /** the service id of the bridge search manager */
    public static final byte SEARCH_BRIDGE = 1;

    static final String ADDRESSES_PROPERTY = "hue.search.addresses";
    static final int BRIDGE_NOT_RESPONDING = 46;
    static final int BRIDGE_NOT_FOUND = 1157;
    static final int PUSHLINK_BUTTON_NOT_PRESSED = 1158;
    /** bridge error types: unauthorized user, link button not pressed */
    private static final int UNAUTHORIZED_USER = 1;
    private static final int LINK_BUTTON_NOT_PRESSED = 101;

    private final PHNotificationManager notificationManager = new PHNotificationManager();
    private final PHBridgeSearchManager searchManager = new PHBridgeSearchManager(this);
    private PHBridge selectedBridge;

    public static PHHueSDK create() {
        return new PHHueSDK();
    }

    /**
     * @param service SEARCH_BRIDGE
     * @return the service, or null for an unknown id
     */
    public Object getSDKService(byte service) {
        return service == SEARCH_BRIDGE ? searchManager : null;
    }

    public PHNotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Connects in the background: ends in onBridgeConnected, onAuthenticationRequired (no or an
     * unknown user name) or onError(46) (the bridge does not answer).
     */
    public void connect(final PHAccessPoint accessPoint) {
        new Thread(new Runnable() {
            public void run() {
                doConnect(accessPoint);
            }
        }, "hue-connect").start();
    }

    /**
     * Asks the bridge for a new user name until its link button is pressed, then connects; ends in
     * onError(1158) when the button is not pressed in time.
     */
    public void startPushlinkAuthentication(final PHAccessPoint accessPoint) {
        new Thread(new Runnable() {
            public void run() {
                long end = System.currentTimeMillis() + Long.getLong("hue.pushlink.timeout", 30000L);
                String body = "{\"devicetype\":" + Json.quote("ipp#" + hostName()) + "}";
                try {
                    while (System.currentTimeMillis() < end) {
                        Map<?, ?> answer = first(Json.parse(request("POST", accessPoint.getIpAddress(), "/api", body)));
                        if (answer.get("success") instanceof Map) {
                            accessPoint.setUsername((String) ((Map<?, ?>) answer.get("success")).get("username"));
                            doConnect(accessPoint);
                            return;
                        }
                        if (errorType(answer) != LINK_BUTTON_NOT_PRESSED) {
                            break;
                        }
                        Thread.sleep(1000);
                    }
                    fireError(PUSHLINK_BUTTON_NOT_PRESSED, "Link button not pressed");
                } catch (IOException e) {
                    fireError(BRIDGE_NOT_RESPONDING, "Bridge not responding: " + accessPoint.getIpAddress());
                } catch (IllegalArgumentException e) {
                    fireParsingError(e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "hue-pushlink").start();
    }

    public void setSelectedBridge(PHBridge bridge) {
        selectedBridge = bridge;
    }

    public void enableHeartbeat(PHBridge bridge, long interval) {
        // the cache is read once when the bridge connects; nothing is polled
    }

    public void disableHeartbeat(PHBridge bridge) {
        // nothing is polled
    }

    public void disconnect(PHBridge bridge) {
        if (selectedBridge == bridge) {
            selectedBridge = null;
        }
    }

    private void doConnect(PHAccessPoint ap) {
        try {
            String user = ap.getUsername();
            Object config = user == null ? null : Json.parse(request("GET", ap.getIpAddress(), "/api/" + user + "/config", null));
            if (config == null || errorType(first(config)) == UNAUTHORIZED_USER) {
                for (PHSDKListener l : notificationManager.getListeners()) {
                    l.onAuthenticationRequired(ap);
                }
                return;
            }
            Map<?, ?> lightsMap = (Map<?, ?>) Json.parse(request("GET", ap.getIpAddress(), "/api/" + user + "/lights", null));
            List<PHLight> lights = new ArrayList<PHLight>();
            for (Map.Entry<?, ?> e : lightsMap.entrySet()) {
                lights.add(new PHLight((String) e.getKey(), (String) ((Map<?, ?>) e.getValue()).get("name")));
            }
            PHBridgeConfiguration configuration = new PHBridgeConfiguration(ap.getIpAddress(), (String) ((Map<?, ?>) config).get("name"));
            PHBridge bridge = new PHBridge(new PHBridgeResourcesCache(configuration, lights));
            for (PHSDKListener l : notificationManager.getListeners()) {
                l.onBridgeConnected(bridge, user);
            }
        } catch (IOException e) {
            fireError(BRIDGE_NOT_RESPONDING, "Bridge not responding: " + ap.getIpAddress());
        } catch (RuntimeException e) {
            // no JSON, or JSON of another shape than a bridge sends
            fireParsingError(e);
        }
    }

    /** @return the first element of a bridge answer that is a list, or the answer itself */
    private static Map<?, ?> first(Object answer) {
        if (answer instanceof List && !((List<?>) answer).isEmpty()) {
            answer = ((List<?>) answer).get(0);
        }
        return answer instanceof Map ? (Map<?, ?>) answer : Collections.emptyMap();
    }

    /** @return the type of the error an answer element holds, 0 for none */
    private static int errorType(Map<?, ?> answer) {
        Object error = answer.get("error");
        if (error instanceof Map && ((Map<?, ?>) error).get("type") instanceof Number) {
            return ((Number) ((Map<?, ?>) error).get("type")).intValue();
        }
        return 0;
    }

    private void fireError(int code, String message) {
        for (PHSDKListener l : notificationManager.getListeners()) {
            l.onError(code, message);
        }
    }

    private void fireParsingError(RuntimeException e) {
        List<PHHueParsingError> errors = Collections.singletonList(new PHHueParsingError(BRIDGE_NOT_RESPONDING, String.valueOf(e.getMessage())));
        for (PHSDKListener l : notificationManager.getListeners()) {
            l.onParsingErrors(errors);
        }
        fireError(BRIDGE_NOT_RESPONDING, "Bridge answer not understood");
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "host";
        }
    }

    /**
     * Sends one request to a bridge.
     * @return the body of the answer
     */
    String request(String method, String address, String path, String body) throws IOException {
        String hostPort = address.indexOf(':') < 0 ? address + ":" + Integer.getInteger("hue.bridge.port", 80) : address;
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + hostPort + path).openConnection();
        try {
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
