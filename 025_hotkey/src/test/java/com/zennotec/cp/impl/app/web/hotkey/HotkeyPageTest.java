/*
 * Builds a CP-SYS-HKEY configuration with two keys in memory and drives the hotkey page through
 * PageRun. It checks that the link id of the second key is validated and stored, while the first
 * key keeps its values.
 */
package com.zennotec.cp.impl.app.web.hotkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.hotkey.jsp.Hotkey;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class HotkeyPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    /**
     * Builds the node KEY plus n, with the link id stored as an Integer, the type the assertions
     * expect back.
     */
    private static ConfigNode key(int n, String linkType, int linkId) {
        ConfigNode key = new ConfigNode();
        key.setName("KEY" + n);
        key.setProperty("$LINK_TYPE", linkType);
        key.setProperty("$LINK_ID", Integer.valueOf(linkId));
        return key;
    }

    @Test(timeout = 10000)
    public void screenOfAKeyIsCheckedAndStoredOnSubmit() throws Exception {
        ConfigNode root = new ConfigNode();
        root.setName("CP-SYS-HKEY");
        root.addChild(key(1, "CP-CS", 2));
        // -1 is the default link id, the single instance case.
        root.addChild(key(2, "CP-ALARM", -1));
        run = new PageRun(new HotkeyCPWebApplication(), new Hotkey(), "CP-SYS-HKEY", "/hotkey", 1, "hotkey", 14400, root);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w14402_-1\" class=\"text\" value=\"CP-CS\"") > 0);

        // Selecting 2 shows KEY2, whose link id is -1.
        run.change(14401, "2");
        WInput linkId = (WInput) WComponent.getComponent(14403, "-1");
        assertEquals("-1", run.value(linkId));
        // "x" is no number, so the field keeps -1.
        run.change(14403, "x");
        assertEquals("a link id that is no number is refused", "-1", run.value(linkId));
        run.change(14403, "3");
        run.change(14402, "CP-CS");
        run.submit();

        assertEquals("CP-CS", run.stored("KEY2", "$LINK_TYPE"));
        assertEquals(Integer.valueOf(3), run.stored("KEY2", "$LINK_ID"));
        // KEY1 was never selected, so its link id 2 stays.
        assertEquals(Integer.valueOf(2), run.stored("KEY1", "$LINK_ID"));
    }
}
