/*
 * Drives a BaseWebApplication subclass through fake HTTP traffic. Events go through WEventServlet,
 * and two sessions each hold a ChannelServlet request in a background thread, with output
 * collected in StringWriters. Store counts configuration writes. The tests cover per-session input
 * values, validation and storage on submit, updates pushed to the other session, and user levels
 * and shares without their configurations.
 */
package com.zennotec.cp.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.io.StringWriter;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.welnetra.services.webfw.channel.ChannelServlet;
import org.welnetra.services.webfw.channel.FakeHttp;
import org.welnetra.services.wgui.WEventServlet;
import org.welnetra.services.wgui.WTextField;

public class BaseWebApplicationTest {

    /**
     * Used both as the widgets' page and as both channels' subscription, so widget changes are
     * routed to the two sessions.
     */
    private static final String PAGE = "/web/apps/test?iId=-1";

    /** A page with a volume (0..100, default 50) and a PIN. */
    static class PinApp extends BaseWebApplication {
        WTextField volume;
        WTextField pin;

        public void initComponents(String appType, String instanceId) {
            // startIndex comes from setParams (47000 in start), so the volume is widget 47001 and
            // the PIN is widget 47005, the cId used in the requests.
            volume = new WTextField(startIndex + 1, instanceId);
            initIntegerComponent("DEFAULT_VOL", Byte.valueOf((byte) 50), 0, 100, volume);
            pin = new WTextField(startIndex + 5, instanceId);
            // PIN defaults to 0 and is checked by PIN_VALIDATOR. The tests show that "123" and
            // "12" are rejected and "4321" is accepted.
            initComponent("PIN", Integer.valueOf(0), pin, PIN_VALIDATOR);
        }
    }

    static class Store implements CPConfigurable {
        ConfigNode node;
        /**
         * Counts setConfig calls, so a test can tell whether a submit stored anything.
         */
        int writes = 0;

        public ConfigNode getConfig() {
            return node;
        }

        public void setConfig(ConfigNode node) {
            this.node = node;
            writes++;
        }

        public String getType() {
            return "CP-TEST";
        }

        /**
         * -1 matches the instance passed to setParams and the iId of every request.
         */
        public int getInstanceId() {
            return -1;
        }
    }

    private final Store store = new Store();
    private final PinApp app = new PinApp();
    private final HttpSession s1 = FakeHttp.session("S1");
    private final HttpSession s2 = FakeHttp.session("S2");
    private final ChannelServlet channels = new ChannelServlet("/wgui/channel");
    private final StringWriter browser1 = new StringWriter();
    private final StringWriter browser2 = new StringWriter();

    /**
     * configurationUpdated gives the widgets the values of store.node, as the first test relies
     * on; the sessions log in before their channels open.
     */
    private void start(ConfigNode config) throws Exception {
        store.node = config;
        app.setParams(null, "CP-TEST", -1, store, "/test", 2, "test", 47000);
        app.initComponents("CP-TEST", "-1");
        app.configurationUpdated();
        // the page was drawn for both sessions
        app.volume.setTagAttributes(PAGE, "text", null);
        app.pin.setTagAttributes(PAGE, "text", null);
        SessionHandler.sessionLoggedIn(s1);
        SessionHandler.sessionLoggedIn(s2);
        open(s1, browser1);
        open(s2, browser2);
        // Waits up to about 2 seconds (200 × 10 ms) for the background requests to register both
        // channels, since subscribing to a null channel would throw.
        for (int i = 0; i < 200 && (ChannelServlet.getChannel("S1") == null || ChannelServlet.getChannel("S2") == null); i++) {
            Thread.sleep(10);
        }
        // Subscribes directly, as WBodyTag does when it draws a page.
        ChannelServlet.getChannel("S1").subscribe(PAGE);
        ChannelServlet.getChannel("S2").subscribe(PAGE);
    }

    @After
    public void stop() {
        channels.destroy();
        app.releaseComponents();
    }

    private void open(final HttpSession session, final StringWriter out) {
        new Thread() {
            public void run() {
                // The channel request blocks while it stays open, hence the thread. Failures are
                // only printed and show in the test as a missing channel or missing output.
                try {
                    channels.service(FakeHttp.request("GET", "/wgui/channel", null, session), FakeHttp.response(out, new int[1]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Each event uses a fresh WEventServlet and discards its response. Effects are read from the
     * widgets, the store and the channel output.
     */
    private void send(String method, String query, HttpSession session) throws Exception {
        new WEventServlet().service(FakeHttp.request(method, "/wgui/main", query, session),
                FakeHttp.response(new StringWriter(), new int[1]));
    }

    private static void waitFor(StringWriter out, String text) throws InterruptedException {
        // Returns silently after about 2 seconds; the assertion that follows then reports the
        // output when the text never arrived.
        for (int i = 0; i < 200 && out.toString().indexOf(text) < 0; i++) Thread.sleep(10);
    }

    @Test(timeout = 10000)
    public void pinIsCheckedStoredOnSubmitAndShownToTheOtherSession() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-TEST");
        root.setProperty("PIN", Integer.valueOf(1234));
        start(root);

        // cId 47005 is the PIN field, eId 300 is WebEvent.STATE_CHANGED, and inputValue carries
        // the typed text.
        send("GET", "cId=47005&iId=-1&eId=300&inputValue=123", s1);
        assertEquals("a 3-digit PIN falls back to the stored one", "1234", app.pin.getValue("S1"));
        send("GET", "cId=47005&iId=-1&eId=300&inputValue=4321", s1);
        assertEquals("4321", app.pin.getValue("S1"));
        assertEquals("the other session still sees the stored PIN", "1234", app.pin.getValue());

        // eId 400 is WebEvent.FORM_SUBMITTED; the form field is named after the configuration key
        // PIN.
        send("POST", "cId=47099&iId=-1&eId=400&PIN=4321", s1);

        // One submit gives exactly one setConfig call.
        assertEquals(1, store.writes);
        assertEquals(Integer.valueOf(4321), store.node.getProperty("PIN"));
        assertNull("a default value is not stored", store.node.getProperty("DEFAULT_VOL"));
        waitFor(browser1, "location=");
        // After storing, S1's content frame is sent to reload the page alias.
        assertTrue(browser1.toString(), browser1.toString().indexOf("top.main.content.location='/web/apps/test?iId=-1'") > 0);

        // the config service reports the change; the page of the other session is updated
        app.configurationUpdated();
        // browser2 must receive the field redrawn with the new value, its element id built as
        // w<cId>_<iId>.
        waitFor(browser2, "value=\"4321\"");
        assertTrue(browser2.toString(), browser2.toString().indexOf("id=\"w47005_-1\" class=\"text\" value=\"4321\"") > 0);
    }

    @Test(timeout = 10000)
    public void submitIsRefusedWhileAValueIsInvalid() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-TEST");
        start(root);

        // neither the value, the shown value nor the default is a PIN
        send("GET", "cId=47005&iId=-1&eId=300&inputValue=12", s1);
        send("POST", "cId=47099&iId=-1&eId=400&PIN=12", s1);

        // Nothing is written while any value is invalid.
        assertEquals(0, store.writes);
        waitFor(browser1, "alert(");
        assertTrue(browser1.toString(), browser1.toString().indexOf("<script>alert('error.1.text');</script>") > 0);
    }

    @Test(timeout = 10000)
    public void userLevelsAndSharesWithoutTheirConfigurations() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-TEST");
        start(root);

        // no CP-PIN and no CP-FILE configuration is registered
        String[][] levels = app.getUserLevels();
        // Without a CP-PIN configuration only level 0 is offered. levels[0] holds the values and
        // levels[1] the "$" label keys.
        assertEquals("[0]", java.util.Arrays.toString(levels[0]));
        assertEquals("[$user_level_option0]", java.util.Arrays.toString(levels[1]));
        String[][] shares = app.getShareList();
        // shares[0] holds the label keys and shares[1] the values, the reverse of the order in
        // getUserLevels.
        assertEquals("[$STORAGE_USB, $STORAGE_SD]", java.util.Arrays.toString(shares[0]));
        assertEquals("[USB, SD]", java.util.Arrays.toString(shares[1]));
    }
}
