/*
 * Registers the file browser page under /filebrowser for application type CP-FILE, with component
 * ids counted from 52000, and supplies FileBrowserCPWebApplication through newInstance.
 */
package com.zennotec.cp.impl.app.web.filebrowser;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.filebrowser.jsp.FileBrowser;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/filebrowser";
        group = 2;
        appType = "CP-FILE";
        resourceType = "filebrowser";
        // the page's component ids start at 52000 + 1
        startIndex = 52000;
        // The page renders its components with ids from 52001 up to 52099, all within the range
        // that follows this start index.
        jsp = new FileBrowser();
        instanceType = 0;
        configType = 0;
        pid = "bje.cp.filebrowserweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new FileBrowserCPWebApplication();
    }
}
