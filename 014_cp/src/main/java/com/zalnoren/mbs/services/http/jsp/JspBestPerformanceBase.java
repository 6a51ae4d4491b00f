package com.zalnoren.mbs.services.http.jsp;

import java.io.IOException;

/**
 * Base of the pages whose static HTML is kept in a resource beside the page class and written by
 * slices. That resource is the page's hidden resource: it is not read here, so a page is drawn
 * from its tags alone and a slice writes nothing.
 */
public abstract class JspBestPerformanceBase extends JspServletBase {

    private String resourceName = null;

    protected void _jspSetResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    protected String _jspGetResourceName() {
        return resourceName;
    }

    /**
     * Would write the template slices from (included) to to (excluded) of the page's resource.
     */
    protected void _jspDecode(int from, int to, JspMagicWriter out) throws IOException {
    }
}
