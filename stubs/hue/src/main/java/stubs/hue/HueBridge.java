// Device stand-in: a Hue bridge with a few lights and a link button, answering its HTTP/JSON interface on 127.0.0.1.
package stubs.hue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.philips.lighting.hue.sdk.Json;

/**
 * GET /api/config and /api/&lt;user&gt;/config give the configuration (the first without user
 * data), GET /api/&lt;user&gt;/lights the lights, POST /api a new user name while the link button
 * is pressed (30 s after pressLinkButton). Unknown users get error type 1, a pairing request
 * without the button error type 101.
 */
public class HueBridge extends HttpStandIn {
    private static final long BUTTON_WINDOW = 30000L;

    private final String name;
    private final String mac;
    private final List<String> lights = new ArrayList<String>();
    private final Set<String> users = new HashSet<String>();
    private final long autoPressDelay;
    private long buttonPressedAt = -1;

    /**
     * @param name bridge name
     * @param mac bridge MAC address, e.g. "00:17:88:0a:0b:0c"
     * @param autoPressDelay when not negative, the button is pressed this many milliseconds after
     *        the first refused pairing request (as a user would after the prompt)
     * @param lightNames names of the lights, ids 1, 2, ...
     */
    public HueBridge(String name, String mac, long autoPressDelay, String... lightNames) {
        this.name = name;
        this.mac = mac;
        this.autoPressDelay = autoPressDelay;
        for (String l : lightNames) {
            lights.add(l);
        }
    }

    public String getMac() {
        return mac;
    }

    public synchronized void pressLinkButton() {
        buttonPressedAt = System.currentTimeMillis();
    }

    @Override
    protected synchronized String[] answer(String method, String path, String body) {
        String[] p = path.split("/");
        if (p.length < 2 || !"api".equals(p[1])) {
            return null;
        }
        if ("POST".equals(method) && p.length == 2) {
            return json(pair());
        }
        if (p.length == 3 && "config".equals(p[2])) {
            return json(config());
        }
        if (p.length == 4 && !users.contains(p[2])) {
            return json("[{\"error\":{\"type\":1,\"address\":\"/" + p[3] + "\",\"description\":\"unauthorized user\"}}]");
        }
        if (p.length == 4 && "config".equals(p[3])) {
            return json(config());
        }
        if (p.length == 4 && "lights".equals(p[3])) {
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < lights.size(); i++) {
                sb.append(i == 0 ? "" : ",").append("\"").append(i + 1).append("\":{\"name\":")
                        .append(Json.quote(lights.get(i))).append(",\"state\":{\"on\":false}}");
            }
            return json(sb.append("}").toString());
        }
        return null;
    }

    private String pair() {
        long sincePress = System.currentTimeMillis() - buttonPressedAt;
        if (buttonPressedAt >= 0 && sincePress >= 0 && sincePress < BUTTON_WINDOW) {
            String user = UUID.randomUUID().toString().replace("-", "");
            users.add(user);
            return "[{\"success\":{\"username\":\"" + user + "\"}}]";
        }
        if (autoPressDelay >= 0 && buttonPressedAt < 0) {
            buttonPressedAt = System.currentTimeMillis() + autoPressDelay;
        }
        return "[{\"error\":{\"type\":101,\"address\":\"\",\"description\":\"link button not pressed\"}}]";
    }

    private String config() {
        return "{\"name\":" + Json.quote(name) + ",\"mac\":" + Json.quote(mac) + ",\"ipaddress\":\"127.0.0.1\"}";
    }

    private static String[] json(String body) {
        return new String[] { "application/json", body };
    }
}
