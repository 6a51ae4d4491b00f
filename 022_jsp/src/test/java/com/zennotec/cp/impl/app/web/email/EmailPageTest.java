/*
 * Drives the e-mail page through PageRun and checks what each submit stores, using fixed user
 * levels from PageRun.USER_LEVELS. The test fills the account fields and sees a port of 0 refused
 * while 995 is accepted. It then adds a sender and checks the stored POP3 server, the POP3 port
 * and the sender under INCLUDE1. Finally it removes the sender and checks that a second submit
 * drops it.
 */
package com.zennotec.cp.impl.app.web.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.email.jsp.Email;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class EmailPageTest {

    private PageRun run;

    /**
     * Closes the page run that the test opened; runs after each test.
     */
    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void accountIsCheckedAndStoredAndASenderIsAddedAndRemoved() throws Exception {
        EmailCPWebApplication app = new EmailCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Email(), "CP-MAIL", "/email", 2, "email", 32000, null);
        String page = run.open();
        // The rendered port field carries the range 1 to 65535 as its tooltip and the default 110,
        // under instance -1, the same instance id that getComponent is given below.
        assertTrue(page, page.indexOf("id=\"w32002_-1\" class=\"text\" title=\"[1..65535]\" value=\"110\"") > 0);

        run.change(32001, "pop.home");
        run.change(32003, "smtp.home");
        run.change(32004, "Home");
        run.change(32005, "me");
        WInput port = (WInput) WComponent.getComponent(32002, "-1");
        // 0 lies below the range, so the field keeps 110.
        run.change(32002, "0");
        assertEquals("port 0 is refused", "110", run.value(port));
        run.change(32002, "995");
        // Clicking 32301 and then filling 32014 is what leads to a BUDDY stored under INCLUDE1
        // after the submit; clicking 32302 later takes it away again.
        run.click(32301);
        run.change(32014, "anna@home");
        run.submit();

        assertEquals("pop.home", run.stored("", "POP3_SERVER"));
        assertEquals(Integer.valueOf(995), run.stored("", "POP3_PORT"));
        assertEquals("anna@home", run.stored("INCLUDE1", "BUDDY"));

        run.click(32302);
        run.submit();
        assertNull(run.stored("INCLUDE1", "BUDDY"));
    }
}
