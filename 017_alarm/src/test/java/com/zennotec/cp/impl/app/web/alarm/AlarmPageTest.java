/*
 * Opens the alarm web page on a configuration shaped like the one the configuration tool makes. It
 * changes the lead-in and timeout fields, submits, and checks what is stored. The configuration is
 * a CP-ALARM root with a chain of nodes down to a timers node holding one timer per weekday, each
 * starting at 07:00.
 */
package com.zennotec.cp.impl.app.web.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.alarm.jsp.Alarm;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class AlarmPageTest {

    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    /**
     * Ends with a slash so it can prefix a weekday name; split drops the trailing empty piece,
     * which leaves four node names.
     */
    private static final String TIMERS = "CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/";

    private PageRun run;

    @After
    public void close() {
        // Closes the page run after every test, also when an assertion failed.
        run.close();
    }

    /** An alarm as the configuration tool makes it: a timer per weekday, at 07:00. */
    private static ConfigNode alarm() {
        ConfigNode root = new ConfigNode();
        root.setName("CP-ALARM");
        ConfigNode parent = root;
        String[] path = TIMERS.split("/");
        for (int i = 0; i < path.length; i++) {
            ConfigNode child = new ConfigNode();
            child.setName(path[i]);
            parent.addChild(child);
            parent = child;
        }
        for (int i = 0; i < DAYS.length; i++) {
            ConfigNode day = new ConfigNode();
            day.setName(DAYS[i]);
            day.setProperty("$START_TIME", "07:00");
            parent.addChild(day);
        }
        return root;
    }

    @Test(timeout = 10000)
    public void leadInTimeIsCheckedAndStoredInEveryDayOnSubmit() throws Exception {
        AlarmCPWebApplication app = new AlarmCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Alarm(), "CP-ALARM", "/alarm", 2, "alarm", 36000, alarm());
        String page = run.open();
        // Field 36021 shows the timers' start time of 07:00.
        assertTrue(page, page.indexOf("id=\"w36021_-1\" class=\"text\" value=\"07:00\"") > 0);

        WInput leadIn = (WInput) WComponent.getComponent(36022, "-1");
        // 25:00 is past 23:59, so the field falls back to 00:00.
        run.change(36022, "25:00");
        assertEquals("a time after 23:59 is refused", "00:00", run.value(leadIn));
        run.change(36022, "0:10");
        run.change(36001, "90");
        // "0:10" is ten minutes and is stored as 600 in every weekday's timer. The timeout of 90
        // goes to the root as ALARM_TIMEOUT.
        run.submit();

        assertEquals(Integer.valueOf(90), run.stored("", "ALARM_TIMEOUT"));
        for (int i = 0; i < DAYS.length; i++) {
            assertEquals(DAYS[i], Integer.valueOf(600), run.stored(TIMERS + DAYS[i], "$LEADIN_TIME"));
        }
    }
}
