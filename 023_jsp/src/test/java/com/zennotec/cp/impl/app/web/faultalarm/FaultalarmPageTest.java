/*
 * Builds a CP-MSGCNTR configuration with channel nodes in memory and drives the fault and alarm
 * page through PageRun, with shares taken from PageRun.SHARES. The first test checks the range of
 * the default volume and that export settings and e-mail settings are stored per channel on
 * submit. The second adds a channel and checks that only the last channel can be removed, with
 * CHANNELS following the count.
 */
package com.zennotec.cp.impl.app.web.faultalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.faultalarm.jsp.Faultalarm;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class FaultalarmPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void exportAndChannelSettingsAreCheckedAndStoredOnSubmit() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-MSGCNTR");
        // Two channels, CHANNEL0 and CHANNEL1, each with its own address; the page opens on the
        // first.
        for (int i = 0; i < 2; i++) {
            ConfigNode channel = new ConfigNode();
            channel.setName("CHANNEL" + i);
            channel.setProperty("EMAIL_ADDR", "ch" + i + "@home");
            root.addChild(channel);
        }
        FaultalarmCPWebApplication app = new FaultalarmCPWebApplication() {
            // Shares come from PageRun.SHARES in place of the live share list.
            protected String[][] getShareList() {
                return PageRun.SHARES;
            }
        };
        run = new PageRun(app, new Faultalarm(), "CP-MSGCNTR", "/faultalarm", 2, "faultalarm", 40000, root);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w40001_-1\" class=\"text\" value=\"ch0@home\"") > 0);

        WInput volume = (WInput) WComponent.getComponent(40005, "-1");
        // 101 lies above the range 0 to 100, so the field keeps its default 50.
        run.change(40005, "101");
        assertEquals("a volume over 100 is refused", "50", run.value(volume));
        run.change(40005, "80");
        run.change(40003, "USB");
        run.change(40002, "true");
        // the second channel sends e-mail to another address
        run.change(40006, "1");
        run.change(40001, "alarm@home");
        run.change(40007, "true");
        run.submit();

        assertEquals(Byte.valueOf((byte) 80), run.stored("", "DEFAULT_VOL"));
        assertEquals("USB", run.stored("", "EXPORT_PATH"));
        assertEquals(Boolean.TRUE, run.stored("", "EXPORT_ENABLE"));
        // Channel 0 keeps its address because the edits made after selecting 1 go to CHANNEL1
        // only.
        assertEquals("ch0@home", run.stored("CHANNEL0", "EMAIL_ADDR"));
        assertEquals("alarm@home", run.stored("CHANNEL1", "EMAIL_ADDR"));
        assertEquals(Boolean.TRUE, run.stored("CHANNEL1", "EMAIL_ENABLE"));
    }

    @Test(timeout = 10000)
    public void channelsAreAddedAndOnlyTheLastRemoved() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-MSGCNTR");
        ConfigNode channel = new ConfigNode();
        channel.setName("CHANNEL0");
        channel.setProperty("EMAIL_ADDR", "ch0@home");
        root.addChild(channel);
        FaultalarmCPWebApplication app = new FaultalarmCPWebApplication() {
            protected String[][] getShareList() {
                return PageRun.SHARES;
            }
        };
        run = new PageRun(app, new Faultalarm(), "CP-MSGCNTR", "/faultalarm", 2, "faultalarm", 40000, root);
        // The add button, startIndex + 95, is rendered.
        assertTrue(run.open().indexOf("id=\"w40095_-1\"") > 0);

        // One channel exists, so the new one gets index 1, and the address typed next goes to it.
        run.click(40095);
        run.change(40001, "new@home");
        run.submit();
        assertEquals("new@home", run.stored("CHANNEL1", "EMAIL_ADDR"));
        assertEquals(Integer.valueOf(2), run.stored("", "CHANNELS"));

        run.reload();
        run.change(40006, "0");
        // Channel 0 is not the last of the two, so this removal is refused.
        run.click(40096);
        run.change(40006, "1");
        // Channel 1 is the last one, so it is removed.
        run.click(40096);
        run.submit();
        assertEquals("the first channel is not the last one", "ch0@home", run.stored("CHANNEL0", "EMAIL_ADDR"));
        assertNull(run.stored("CHANNEL1", "EMAIL_ADDR"));
        assertEquals(Integer.valueOf(1), run.stored("", "CHANNELS"));
    }
}
