/*
 * Drives the screensaver page through PageRun (CP-SCR, /screensaver, group 0, start index 56000)
 * with no stored configuration, sets type 1, has an interval above the limit refused and checks
 * that interval and type are both stored on submit.
 */
package com.zennotec.cp.impl.app.web.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.screensaver.jsp.Screensaver;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class ScreensaverPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void slideIntervalIsCheckedAndStoredOnSubmit() throws Exception {
        // getUserLevels returns the fixed PageRun.USER_LEVELS, since PageRun's bundle context
        // offers no services to look the levels up in.
        ScreenSaverCPWebApplication app = new ScreenSaverCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Screensaver(), "CP-SCR", "/screensaver", 0, "screensaver", 56000, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w56008_-1\"") > 0);

        WInput field = (WInput) WComponent.getComponent(56008, "-1");
        // the slide show settings are used by type 1
        run.change(56004, "1");
        run.change(56008, "200");
        assertEquals("an interval over 120 s is refused", "10", run.value(field));
        run.change(56008, "30");
        run.submit();

        // Both are expected as Byte, so an Integer of the same value would fail the equals check.
        assertEquals(Byte.valueOf((byte) 30), run.stored("", "DIA_INTERVAL"));
        assertEquals(Byte.valueOf((byte) 1), run.stored("", "TYPE"));
    }
}
