/*
 * Drives the stimer page (CP-SRTTMR, /stimer, group 2, start index 50000) through PageRun. One
 * test checks the ring duration limit and its storage; the other starts from a configuration with
 * TIMER1 named egg, adds a timer, stores it, then removes it again, checking TIMER_COUNT after
 * each submit.
 */
package com.zennotec.cp.impl.app.web.stimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.stimer.jsp.Stimer;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class StimerPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void ringDurationIsCheckedAndStoredOnSubmit() throws Exception {
        // getUserLevels is overridden to return PageRun.USER_LEVELS, since PageRun's bundle
        // context has no services.
        StimerCPWebApplication app = new StimerCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Stimer(), "CP-SRTTMR", "/stimer", 2, "stimer", 50000, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w50005_-1\"") > 0);

        WInput field = (WInput) WComponent.getComponent(50005, "-1");
        run.change(50005, "121");
        assertEquals("a ring duration over 120 s is refused", "5", run.value(field));
        run.change(50005, "30");
        run.submit();

        assertEquals(Integer.valueOf(30), run.stored("", "RING_DURATION"));
    }

    @Test(timeout = 10000)
    public void timerIsAddedStoredAndRemoved() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-SRTTMR");
        ConfigNode timer = new ConfigNode();
        timer.setName("TIMER1");
        timer.setProperty("NAME", "egg");
        root.addChild(timer);
        StimerCPWebApplication app = new StimerCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Stimer(), "CP-SRTTMR", "/stimer", 2, "stimer", 50000, root);

        // The page is not opened here; the PageRun constructor already made the components, and
        // 50095 adds a timer whose time input is 50019.
        run.click(50095);
        WInput time = (WInput) WComponent.getComponent(50019, "-1");
        run.change(50019, "6000");
        // A refused value leaves the new timer's time at 0.
        assertEquals("a time over 5999 s is refused", "0", run.value(time));
        run.change(50019, "300");
        run.submit();
        // TIMER1 from the configuration keeps its name, the added timer becomes TIMER2, and
        // TIMER_COUNT is a Byte of 2.
        assertEquals("egg", run.stored("TIMER1", "NAME"));
        assertEquals(Integer.valueOf(300), run.stored("TIMER2", "DEFAULT_TIME"));
        assertEquals(Byte.valueOf((byte) 2), run.stored("", "TIMER_COUNT"));

        // A second submit on the same run stores the removal of TIMER2.
        run.click(50096);
        run.submit();
        assertNull(run.stored("TIMER2", "DEFAULT_TIME"));
        assertEquals(Byte.valueOf((byte) 1), run.stored("", "TIMER_COUNT"));
    }
}
