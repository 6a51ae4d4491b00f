/*
 * Drives the PIN page (CP-PIN, /pin, group 2, start index 46000) through PageRun over a hand-built
 * configuration: a root named CP-PIN with LEVEL child nodes, each holding $PIN as an Integer. One
 * test edits the PIN of a level, the other adds one level and removes another before a single
 * submit.
 */
package com.zennotec.cp.impl.app.web.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.pin.jsp.Pin;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class PinPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void pinOfALevelIsCheckedAndStoredOnSubmit() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-PIN");
        ConfigNode level = new ConfigNode();
        level.setName("LEVEL1");
        level.setProperty("$PIN", Integer.valueOf(1234));
        root.addChild(level);
        run = new PageRun(new PinCPWebApplication(), new Pin(), "CP-PIN", "/pin", 2, "pin", 46000, root);

        String page = run.open();
        // The stored 1234 shows up as the value of input 46005 for instance -1.
        assertTrue(page, page.indexOf("id=\"w46005_-1\" class=\"text\" value=\"1234\"") > 0);

        WInput pin = (WInput) WComponent.getComponent(46005, "-1");
        run.change(46005, "123");
        assertEquals("a 3-digit PIN is refused", "1234", run.value(pin));
        run.change(46005, "4321");
        assertEquals("4321", run.value(pin));
        run.submit();

        assertEquals(Integer.valueOf(4321), run.stored("LEVEL1", "$PIN"));
    }

    @Test(timeout = 10000)
    public void levelsAreAddedInTheLowestGapAndRemovedOnSubmit() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-PIN");
        // i takes only 1 and 3, giving LEVEL1 with PIN 1001 and LEVEL3 with PIN 1003, so LEVEL2 is
        // the lowest gap.
        for (int i = 1; i < 4; i += 2) {
            ConfigNode level = new ConfigNode();
            level.setName("LEVEL" + i);
            level.setProperty("$PIN", Integer.valueOf(1000 + i));
            root.addChild(level);
        }
        run = new PageRun(new PinCPWebApplication(), new Pin(), "CP-PIN", "/pin", 2, "pin", 46000, root);
        assertTrue(run.open().indexOf("id=\"w46095_-1\"") > 0);

        // 46095 adds a level, which the asserts expect as LEVEL2; the PIN 2222 typed next goes to
        // it.
        run.click(46095);
        run.change(46005, "2222");
        // LEVEL1 has no level below it to select
        run.change(46003, "1");
        run.click(46096);
        run.submit();

        // Both changes land in one submit: LEVEL1 is gone, the new LEVEL2 holds 2222 and LEVEL3
        // keeps 1003.
        assertNull(run.stored("LEVEL1", "$PIN"));
        assertEquals(Integer.valueOf(2222), run.stored("LEVEL2", "$PIN"));
        assertEquals(Integer.valueOf(1003), run.stored("LEVEL3", "$PIN"));
    }
}
