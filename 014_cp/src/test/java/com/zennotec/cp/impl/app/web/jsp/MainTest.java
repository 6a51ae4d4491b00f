package com.zennotec.cp.impl.app.web.jsp;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;
import org.welnetra.services.webfw.channel.FakeHttp;

public class MainTest {

    @Test
    public void pageRendersFromItsTagsAlone() throws Exception {
        StringWriter out = new StringWriter();
        int[] status = new int[1];
        new Main().service(FakeHttp.request("GET", "/web/main", null, FakeHttp.session("S1")),
                FakeHttp.response(out, status));

        // the static slices are the page's hidden resource and write nothing; without a
        // resource provider the headline key is shown as it is
        assertEquals("<body class=\"frameBody\">ltr<span>tree.headline</span>ltr</body>", out.toString());
        assertEquals(200, status[0]);
    }
}
