/*
 * Drives the Voicemsg page through PageRun with the same type, alias, group, resource and start
 * index that Activator sets, then checks what a submit stores in the configuration. Each test
 * opens or seeds the page, changes or clicks components by id, submits, and reads the stored
 * properties back.
 */
package com.zennotec.cp.impl.app.web.voicemsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.voicemsg.jsp.Voicemsg;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class VoicemsgPageTest {

    /**
     * Kept in a field so the After method can close it when each test ends.
     */
    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    /**
     * Fails the test if it runs longer than 10 seconds.
     */
    @Test(timeout = 10000)
    public void micLevelIsCheckedAndStoredOnSubmit() throws Exception {
        // getUserLevels is overridden to return PageRun.USER_LEVELS for the run.
        VoiceMessageCPWebApplication app = new VoiceMessageCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        // The last argument is null here, so the page starts with no seeded configuration node.
        run = new PageRun(app, new Voicemsg(), "CP-VOICEMSG", "/voicemsg", 2, "voicemsg", 44000, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w44006_-1\"") > 0);

        WInput field = (WInput) WComponent.getComponent(44006, "-1");
        run.change(44006, "101");
        assertEquals("a microphone level over 100 is refused", "50", run.value(field));
        run.change(44006, "80");
        run.submit();

        // The level is stored under MIC_LEVEL as a Byte, so the comparison needs Byte 80 and not
        // Integer 80.
        assertEquals(Byte.valueOf((byte) 80), run.stored("", "MIC_LEVEL"));
    }

    @Test(timeout = 10000)
    public void recipientIsAddedNamedStoredAndRemoved() throws Exception {
        // Seeds one recipient, Anna at index 0, with the count held as a Byte.
        ConfigNode root = new ConfigNode();
        root.setName("CP-VOICEMSG");
        root.setProperty("$RECIPIENT_COUNT", Byte.valueOf((byte) 1));
        root.setProperty("$RECIPIENT0_NAME", "Anna");
        VoiceMessageCPWebApplication app = new VoiceMessageCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Voicemsg(), "CP-VOICEMSG", "/voicemsg", 2, "voicemsg", 44000, root);

        // Clicking 44002 adds a recipient at index 1, which 44004 then names, as the stored count
        // of 2 and the names show.
        run.click(44002);
        run.change(44004, "Ben");
        run.submit();
        assertEquals(Byte.valueOf((byte) 2), run.stored("", "$RECIPIENT_COUNT"));
        assertEquals("Anna", run.stored("", "$RECIPIENT0_NAME"));
        assertEquals("Ben", run.stored("", "$RECIPIENT1_NAME"));

        // After reload, setting 44001 to 1 and clicking 44003 takes out the recipient at index 1,
        // leaving a count of 1 and no name at index 1.
        run.reload();
        run.change(44001, "1");
        run.click(44003);
        run.submit();
        assertEquals(Byte.valueOf((byte) 1), run.stored("", "$RECIPIENT_COUNT"));
        assertNull(run.stored("", "$RECIPIENT1_NAME"));
    }

    @Test(timeout = 10000)
    public void recipientAddedAfterARemovalStartsWithoutAName() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-VOICEMSG");
        root.setProperty("$RECIPIENT_COUNT", Byte.valueOf((byte) 2));
        root.setProperty("$RECIPIENT0_NAME", "Anna");
        root.setProperty("$RECIPIENT1_NAME", "Ben");
        VoiceMessageCPWebApplication app = new VoiceMessageCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Voicemsg(), "CP-VOICEMSG", "/voicemsg", 2, "voicemsg", 44000, root);

        // Anna is removed, so Ben moves to index 0; the new recipient at index 1 is not Ben again
        run.change(44001, "0");
        run.click(44003);
        run.click(44002);
        run.submit();
        // The count is back to 2 because one recipient went and one came.
        assertEquals(Byte.valueOf((byte) 2), run.stored("", "$RECIPIENT_COUNT"));
        assertEquals("Ben", run.stored("", "$RECIPIENT0_NAME"));
        assertNull(run.stored("", "$RECIPIENT1_NAME"));
    }
}
