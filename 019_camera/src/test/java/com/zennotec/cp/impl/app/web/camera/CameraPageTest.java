/*
 * Exercises the camera page through PageRun, with user levels supplied by overriding
 * getUserLevels. The first test starts from a stored CAMERA1 node, adds a second camera, checks
 * the port range and removes the last camera again. The second test checks the snapshot interval
 * bound on an empty configuration. Each test builds its own PageRun, which close releases
 * afterwards.
 */
package com.zennotec.cp.impl.app.web.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.camera.jsp.Camera;
import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.After;
import org.junit.Test;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;

public class CameraPageTest {

    private PageRun run;

    @After
    public void close() {
        run.close();
    }

    @Test(timeout = 10000)
    public void cameraIsAddedCheckedStoredAndRemoved() throws Exception {
        // The stored tree CP-CAM/CAMERA1 holds one camera, so the page opens with its address cam1
        // in field 11853.
        ConfigNode root = new ConfigNode();
        root.setName("CP-CAM");
        ConfigNode camera = new ConfigNode();
        camera.setName("CAMERA1");
        camera.setProperty("ADDRESS", "cam1");
        camera.setProperty("TYPE", Byte.valueOf((byte) 1));
        root.addChild(camera);
        CameraCPWebApplication app = new CameraCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Camera(), "CP-CAM", "/camera", 2, "camera", 11800, root);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w11853_-1\" class=\"text\" value=\"cam1\"") > 0);

        // Clicking 11895 adds a camera. The following change of 11853 ends up as CAMERA2's address
        // while CAMERA1 keeps cam1, as the asserts after the submit show.
        run.click(11895);
        run.change(11853, "cam2");
        WInput port = (WInput) WComponent.getComponent(11856, "-1");
        run.change(11856, "70000");
        assertEquals("a port over 65535 is refused", "80", run.value(port));
        run.change(11856, "8080");
        run.submit();

        assertEquals("cam1", run.stored("CAMERA1", "ADDRESS"));
        assertEquals("cam2", run.stored("CAMERA2", "ADDRESS"));
        assertEquals(Integer.valueOf(8080), run.stored("CAMERA2", "$PORT"));

        // the last camera is removed
        run.click(11896);
        run.submit();
        assertEquals("cam1", run.stored("CAMERA1", "ADDRESS"));
        assertNull(run.stored("CAMERA2", "ADDRESS"));
    }

    @Test(timeout = 10000)
    public void snapshotIntervalIsCheckedAndStored() throws Exception {
        CameraCPWebApplication app = new CameraCPWebApplication() {
            protected String[][] getUserLevels() {
                return PageRun.USER_LEVELS;
            }
        };
        run = new PageRun(app, new Camera(), "CP-CAM", "/camera", 2, "camera", 11800, null);
        String page = run.open();
        assertTrue(page, page.indexOf("id=\"w11802_-1\"") > 0);

        WInput field = (WInput) WComponent.getComponent(11802, "-1");
        run.change(11802, "61");
        // The refused 61 leaves the field at its default 5, while 30 is accepted below.
        assertEquals("a snapshot interval over 60 is refused", "5", run.value(field));
        run.change(11802, "30");
        run.submit();

        // The interval is stored as a Byte on the root node, which is reached with the empty path.
        assertEquals(Byte.valueOf((byte) 30), run.stored("", "SNAPSHOT_INTVL"));
    }
}
