/*
 * Drives the browser page through PageRun with no stored configuration. It opens the page,
 * switches the proxy mode to 4, enters a host and an out-of-range port, and checks that the port
 * is refused. It then submits a valid port and reads the properties stored at the root.
 */
package com.zennotec.cp.impl.app.web.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.browser.jsp.Browser;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class BrowserPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void proxyPortIsCheckedAndStoredOnSubmit() throws Exception {
        run = new PageRun(new BrowserCPWebApplication(), new Browser(), "CP-INTERNET", "/browser", 2, "browser", 11400, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w11408_-1\"") > 0);

        // Component 11408 is startIndex 11400 + 8, the proxy port field of web instance "-1", as
        // the rendered id w11408_-1 shows.
        WInput field = (WInput) WComponent.getComponent(11408, "-1");
        // the proxy host and port are used in mode 4 only
        run.change(11402, "4");
        run.change(11407, "proxy");
        run.change(11408, "70000");
        assertEquals("a port over 65535 is refused", "8080", run.value(field));
        run.change(11408, "3128");
        run.submit();

        assertEquals(Integer.valueOf(3128), run.stored("", "PROXY_HTTP_PORT"));
        assertEquals(Byte.valueOf((byte) 4), run.stored("", "PROXY_MODE"));
    }
}
