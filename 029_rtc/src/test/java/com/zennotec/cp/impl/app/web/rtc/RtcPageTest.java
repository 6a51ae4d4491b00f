/*
 * Drives the RTC page through PageRun with the settings of its Activator (CP-RTC, /rtc, group 2,
 * start index 30100) and no stored configuration, checking that a party time above the limit is
 * refused and that 120 is stored on submit.
 */
package com.zennotec.cp.impl.app.web.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.rtc.jsp.Rtc;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class RtcPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void partyTimeIsCheckedAndStoredOnSubmit() throws Exception {
        run = new PageRun(new RTCCPWebApplication(), new Rtc(), "CP-RTC", "/rtc", 2, "rtc", 30100, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w30102_-1\"") > 0);

        WInput field = (WInput) WComponent.getComponent(30102, "-1");
        run.change(30102, "721");
        assertEquals("a party time over 720 min is refused", "60", run.value(field));
        run.change(30102, "120");
        run.submit();

        // Expects an Integer, so the stored type is checked along with the value.
        assertEquals(Integer.valueOf(120), run.stored("", "PARTY_TIME"));
    }
}
