/*
 * Runs the network page through PageRun with the settings its Activator uses (CP-SYS-NET,
 * /network, group 0, start index 54000) and no stored configuration, then checks that an invalid
 * IP address leaves the field unchanged and that a valid one reaches the store on submit.
 */
package com.zennotec.cp.impl.app.web.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.network.jsp.Network;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class NetworkPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void ipAddressIsCheckedAndStoredOnSubmit() throws Exception {
        run = new PageRun(new NetworkCPWebApplication(), new Network(), "CP-SYS-NET", "/network", 0, "network", 54000, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w54005_-1\"") > 0);

        WInput field = (WInput) WComponent.getComponent(54005, "-1");
        // the address is set by hand in mode 1
        run.change(54001, "1");
        run.change(54005, "300.1.1.1");
        assertEquals("an octet over 255 is refused", "10.0.0.1", run.value(field));
        run.change(54005, "192.168.1.20");
        run.submit();

        // The expected value is a String and assertEquals compares with equals, so the address
        // must be stored as text.
        assertEquals("192.168.1.20", run.stored("", "IP_ADDR"));
    }
}
