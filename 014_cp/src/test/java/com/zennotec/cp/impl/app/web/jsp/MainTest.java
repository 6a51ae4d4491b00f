/*
 * Renders the main web page through its servlet with fake request and response objects. It checks
 * the exact markup and the status code, both with and without the web access component that adds a
 * help link.
 */
package com.zennotec.cp.impl.app.web.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.impl.app.web.WebAccess;

import java.io.StringWriter;

import org.junit.Test;
import org.welnetra.services.webfw.channel.FakeHttp;
import org.welnetra.services.wgui.WComponent;

public class MainTest {

    @Test
    public void pageRendersFromItsTagsAlone() throws Exception {
        StringWriter out = new StringWriter();
        // One-element array that the fake response writes the status code into.
        int[] status = new int[1];
        new Main().service(FakeHttp.request("GET", "/web/main", null, FakeHttp.session("S1")),
                FakeHttp.response(out, status));

        // the static slices are the page's hidden resource and write nothing; without a
        // resource provider the headline key is shown as it is
        assertEquals("<body class=\"frameBody\">ltr<span>tree.headline</span>ltr</body>", out.toString());
        assertEquals(200, status[0]);
    }

    @Test
    public void helpLinkOfTheWebAccessShowsTheListOfThePages() throws Exception {
        // Constructing the web access is enough for its help link, component 10023, to appear at
        // the top of the page.
        new WebAccess();
        StringWriter out = new StringWriter();
        new Main().service(FakeHttp.request("GET", "/web/main", null, FakeHttp.session("S1")),
                FakeHttp.response(out, new int[1]));

        assertTrue(out.toString(), out.toString().startsWith("<body class=\"frameBody\"><a href=\"#\" id=\"w10023_null\" "
                + "class=\"helpLink\" onclick=\"top.w.main.content.location.href='/web/index';return false;\">tree.help</a>"));
        // Releases that component so later tests render the page without it.
        WComponent.getComponent(10023, null).release();
    }
}
