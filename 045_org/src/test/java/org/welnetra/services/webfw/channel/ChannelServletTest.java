/*
 * Runs two channel requests of the ChannelServlet on their own threads, each with a fake session,
 * then subscribes both channels to one page and sends events through the channels manager. It
 * checks that an event reaches every channel subscribed to its page, that sendToChannelsExcept
 * skips the named session, and that an event for another page reaches neither. destroy then closes
 * the channels so both request threads end.
 */
package org.welnetra.services.webfw.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

public class ChannelServletTest {

    /**
     * Polls every 10 ms, at most 200 times (about two seconds), until text appears in out; on
     * timeout it returns quietly and leaves the failure to the assertions.
     */
    private static void waitFor(StringWriter out, String text) throws InterruptedException {
        for (int i = 0; i < 200 && out.toString().indexOf(text) < 0; i++) Thread.sleep(10);
    }

    @Test(timeout = 10000)
    public void eventsReachTheBrowsersSubscribedToThePage() throws Exception {
        final ChannelServlet servlet = new ChannelServlet("/wgui/channel");
        final StringWriter out1 = new StringWriter();
        final StringWriter out2 = new StringWriter();
        Thread t1 = open(servlet, "S1", out1);
        Thread t2 = open(servlet, "S2", out2);
        try {
            Channel c1 = null;
            Channel c2 = null;
            // Each channel is registered by doGet on its own thread, so the test polls until
            // getChannel finds both session ids.
            for (int i = 0; i < 200 && (c1 == null || c2 == null); i++) {
                Thread.sleep(10);
                c1 = ChannelServlet.getChannel("S1");
                c2 = ChannelServlet.getChannel("S2");
            }
            assertNotNull(c1);
            assertNotNull(c2);
            c1.subscribe("/web/apps/pin?iId=-1");
            c2.subscribe("/web/apps/pin?iId=-1");

            ChannelsManager manager = ChannelServlet.getChannelsManager();
            assertEquals("/wgui/channel", manager.getChannelServletAlias());
            manager.sendToChannels("/web/apps/pin?iId=-1", "<script>a()</script>", true);
            manager.sendToChannelsExcept("S1", "/web/apps/pin?iId=-1", "<script>b()</script>", true);
            manager.sendToChannels("/web/apps/other?iId=-1", "<script>c()</script>", true);

            waitFor(out1, "a()");
            waitFor(out2, "b()");
            // indexOf must be above 0, not just non-negative, because the html start and the 1024
            // blanks written first precede every event.
            assertTrue(out1.toString(), out1.toString().indexOf("<script>a()</script>") > 0);
            assertTrue(out1.toString(), out1.toString().indexOf("b()") < 0);
            assertTrue(out2.toString(), out2.toString().indexOf("<script>a()</script><script>b()</script>") > 0);
            assertTrue(out2.toString().indexOf("c()") < 0);
        } finally {
            // destroy closes both channels, so take returns null, the loop in doGet ends and the
            // threads can be joined; afterwards getChannel finds no channel for S1.
            servlet.destroy();
            t1.join(5000);
            t2.join(5000);
        }
        assertEquals(null, ChannelServlet.getChannel("S1"));
    }

    private static Thread open(final ChannelServlet servlet, final String sessionId, final StringWriter out) {
        Thread t = new Thread() {
            public void run() {
                try {
                    servlet.service(FakeHttp.request("GET", "/wgui/channel", null, FakeHttp.session(sessionId)),
                            FakeHttp.response(out, new int[1]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        return t;
    }
}
