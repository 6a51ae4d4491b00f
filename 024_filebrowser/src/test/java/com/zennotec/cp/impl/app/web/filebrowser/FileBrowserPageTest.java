/*
 * Drives the file browser page through PageRun with no stored configuration. It checks that a net
 * share without a path is refused, that it is stored once its path is set and that it can be
 * removed.
 */
package com.zennotec.cp.impl.app.web.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.filebrowser.jsp.FileBrowser;

import org.junit.After;
import org.junit.Test;

public class FileBrowserPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void shareIsAddedStoredWithItsPathAndRemoved() throws Exception {
        run = new PageRun(new FileBrowserCPWebApplication(), new FileBrowser(), "CP-FILE", "/filebrowser", 2,
                "filebrowser", 52000, null);
        String page = run.open();
        // The first storage field and the add button are rendered for instance -1.
        assertTrue(page, page.indexOf("id=\"w52001_-1\"") > 0 && page.indexOf("id=\"w52095_-1\"") > 0);

        run.click(52095);
        run.change(52004, "music");
        run.submit();
        // Only a name is set, so nothing is stored under SHARE1 yet.
        assertNull("a share without a path is refused", run.stored("SHARE1", "NET_SHARE_NAME"));

        run.change(52005, "//nas/music");
        run.submit();
        assertEquals("music", run.stored("SHARE1", "NET_SHARE_NAME"));
        assertEquals("//nas/music", run.stored("SHARE1", "NET_SHARE_PATH"));

        // The second button removes the share again, and the next submit drops its path.
        run.click(52096);
        run.submit();
        assertNull(run.stored("SHARE1", "NET_SHARE_PATH"));
    }
}
