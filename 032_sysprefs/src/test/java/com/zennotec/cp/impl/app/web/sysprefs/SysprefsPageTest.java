/*
 * Drives the sysprefs page (CP-SYS-PREFS, /sysprefs, group 0, start index 34000) through PageRun
 * with no stored configuration; each test builds its own run, which close releases afterwards.
 */
package com.zennotec.cp.impl.app.web.sysprefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.sysprefs.jsp.Sysprefs;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class SysprefsPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void returnTimeoutIsCheckedAndStoredOnSubmit() throws Exception {
        // getUserLevels returns PageRun.USER_LEVELS because PageRun's bundle context offers no
        // services.
        SysprefsCPWebApplication app = new SysprefsCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Sysprefs(), "CP-SYS-PREFS", "/sysprefs", 0, "sysprefs", 34000, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w34002_-1\"") > 0);

        WInput field = (WInput) WComponent.getComponent(34002, "-1");
        run.change(34002, "5");
        assertEquals("a return timeout under 10 s is refused", "60", run.value(field));
        // 120 lies inside the accepted range and is stored as an Integer.
        run.change(34002, "120");
        run.submit();

        assertEquals(Integer.valueOf(120), run.stored("", "RETURN_START_TIMEOUT"));
    }

    @Test(timeout = 10000)
    public void temperatureUnitIsStoredOnSubmit() throws Exception {
        SysprefsCPWebApplication app = new SysprefsCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Sysprefs(), "CP-SYS-PREFS", "/sysprefs", 0, "sysprefs", 34000, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w34010_-1\"") > 0);

        // The value 2 is entered into input 34010 and stored as Byte 2 on submit.
        run.change(34010, "2");
        run.submit();

        // A Byte is expected, so the stored type matters as well as the value.
        assertEquals(Byte.valueOf((byte) 2), run.stored("", "TEMP_UNIT"));
    }
}
