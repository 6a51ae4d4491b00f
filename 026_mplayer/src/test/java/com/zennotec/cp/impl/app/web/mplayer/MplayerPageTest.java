/*
 * Drives the media player page through PageRun, with user levels and shares taken from PageRun. It
 * checks that a default volume over 100 is refused and that 70 is stored as a Byte on submit.
 */
package com.zennotec.cp.impl.app.web.mplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.mplayer.jsp.Mplayer;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class MplayerPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void defaultVolumeIsCheckedAndStoredOnSubmit() throws Exception {
        // Both lists come from PageRun in place of the live ones.
        MplayerCPWebApplication app = new MplayerCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }

            protected String[][] getShareList() {
                return PageRun.SHARES;
            }
        };
        run = new PageRun(app, new Mplayer(), "CP-MP3", "/mplayer", 2, "mplayer", 48000, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w48089_-1\"") > 0);

        WInput field = (WInput) WComponent.getComponent(48089, "-1");
        // 101 lies over 100, so the field keeps its default 50.
        run.change(48089, "101");
        assertEquals("a volume over 100 is refused", "50", run.value(field));
        run.change(48089, "70");
        run.submit();

        // The test expects the stored volume as a Byte.
        assertEquals(Byte.valueOf((byte) 70), run.stored("", "DEFAULT_VOL"));
    }
}
