/*
 * Tests how SceneEditor stores scenes and sequences in ConfigNode trees, and its editing logic.
 * The helpers build named roots, numbered scenes, and steps with delays in seconds. writeSequences
 * writes one group's scenes under CP-AUTOMATION/SEQUENCES, together with commands and data points.
 * readSequences takes roots indexed by group constants and rebuilds the scenes, resolving
 * references between groups to the very objects it reads. The later tests use the getInstance
 * singleton, whose shared scene lists persist between tests, so those tests clear them when done.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.objects.GroupAddress;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class SceneEditorTest {

    /** An address whose text form does not need the active project's format. */
    private static GroupAddress lamp() {
        return new GroupAddress("lamp", 0x0901, "UINT1", "1.001") {
            public String getAddressAsString() {
                return "1/1/1";
            }
        };
    }

    private static ConfigNode root(String name) {
        ConfigNode node = new ConfigNode();
        node.setName(name);
        return node;
    }

    private static SceneData scene(String root, int number) {
        // Scenes here are built with true; the address steps below use false.
        SceneData sd = new SceneData(root, true);
        sd.setNumber(number);
        sd.setName("S" + number);
        return sd;
    }

    private static void add(SceneData scene, SceneData element, int seconds) {
        scene.getElementsData().add(element);
        // Each step is paired with the delay at the same index. getLong reads delays in
        // milliseconds, so 5 seconds reads back as 5000.
        scene.getDelayElements().add(new DPTime(0, 0, 0, seconds));
    }

    @Test
    public void sequencesSavedIntoSettingsAreReadBack() {
        GroupAddress lamp = lamp();
        ConfigNode scn = root("CP-SCN"), weekly = root("CP-TPRG");

        SceneData custom = scene("CP-SCN", 3);
        SceneData on = new SceneData("CP-SCN", false);
        on.setGA(lamp);
        // A value of 1 on this UINT1 1.001 address reads back as the config value Boolean.TRUE.
        on.getValue()[0] = Integer.valueOf(1);
        add(custom, on, 5);
        Vector<SceneData> scenes = new Vector<SceneData>();
        scenes.add(custom);
        SceneEditor.writeSequences(scn, scenes);

        SceneData first = scene("CP-TPRG", 0), second = scene("CP-TPRG", 1);
        // The second weekly scene refers to the first scene of its own group with no delay, then
        // to custom from CP-SCN after 90 s.
        add(second, first, 0);
        add(second, custom, 90);
        Vector<SceneData> weeklyScenes = new Vector<SceneData>();
        weeklyScenes.add(first);
        weeklyScenes.add(second);
        SceneEditor.writeSequences(weekly, weeklyScenes);

        ConfigNode seq = weekly.getChild("CP-AUTOMATION").getChild("SEQUENCES").getChild("SEQUENCE1");
        // A reference to the same group is stored as "SEQUENCE.SEQUENCE0", while one to another
        // group carries that group's root, "CP-SCN$". The 90 s delay is stored as 90000.
        assertEquals("SEQUENCE.SEQUENCE0", seq.getProperty("$STEP0"));
        assertEquals("SEQUENCE.CP-SCN$SEQUENCE3", seq.getProperty("$STEP1"));
        assertEquals(Long.valueOf(90000), seq.getProperty("$DELAY1"));

        // The array is sized by GROUP_NODES; slots left null are groups with nothing to read.
        ConfigNode[] roots = new ConfigNode[SceneEditor.GROUP_NODES.length];
        roots[SceneEditor.SCENES] = scn;
        roots[SceneEditor.WEEKLY] = weekly;
        Vector<Vector<SceneData>> read = SceneEditor.readSequences(roots);

        SceneData readCustom = read.get(SceneEditor.SCENES).get(0);
        assertEquals(3, readCustom.getNumber());
        SceneData readOn = readCustom.getElementsData().get(0);
        assertEquals(lamp, readOn.getGA());
        assertEquals(Boolean.TRUE, readOn.getConfigValue());
        assertEquals(5000, readCustom.getDelayElements().get(0).getLong());

        SceneData readSecond = read.get(SceneEditor.WEEKLY).get(1);
        // assertSame shows that references are resolved to the same scene objects read for their
        // groups, not to copies.
        assertSame(read.get(SceneEditor.WEEKLY).get(0), readSecond.getElementsData().get(0));
        assertSame(readCustom, readSecond.getElementsData().get(1));
        assertEquals(90000, readSecond.getDelayElements().get(1).getLong());
    }

    @Test
    public void rewritingReplacesOnlyTheCommandsOfTheSequences() {
        GroupAddress lamp = lamp();
        ConfigNode weekly = root("CP-TPRG");
        // A command under DP_COMMANDS that exists before any sequence is written; rewriting must
        // leave it in place.
        ConfigNode own = root("DP_COMMANDS");
        ConfigNode ownCommand = root("COMMAND5");
        ownCommand.setProperty("$DP3", Boolean.TRUE);
        own.addChild(ownCommand);
        ConfigNode commands = root("COMMANDS");
        commands.addChild(own);
        ConfigNode automation = root("CP-AUTOMATION");
        automation.addChild(commands);
        weekly.addChild(automation);

        SceneData s = scene("CP-TPRG", 0);
        SceneData on = new SceneData("CP-TPRG", false);
        on.setGA(lamp);
        on.getValue()[0] = Integer.valueOf(0);
        add(s, on, 0);
        Vector<SceneData> scenes = new Vector<SceneData>();
        scenes.add(s);
        SceneEditor.writeSequences(weekly, scenes);
        // Writing twice must not duplicate anything: afterwards DP_COMMANDS holds COMMAND5 and one
        // COMMAND0, and DATA_POINTS holds the single DP1000 for the lamp.
        SceneEditor.writeSequences(weekly, scenes);

        assertEquals(2, own.getChildrenCount());
        assertSame(ownCommand, own.getChild("COMMAND5"));
        assertEquals(1, weekly.getChild("DATA_POINTS").getChildrenCount());
        assertEquals(lamp, weekly.getChild("DATA_POINTS").getChild("DP1000").getProperty("$ADDR0"));
        assertEquals(Boolean.FALSE, own.getChild("COMMAND0").getProperty("$DP1000"));
    }

    @Test
    public void removedSceneLeavesItsGroupAndEveryReference() {
        SceneEditor editor = SceneEditor.getInstance();
        // The groups are the singleton's live lists, so the test edits the FAULT group in place.
        Vector<Vector<SceneData>> groups = editor.getInitialScnes();
        Vector<SceneData> fault = groups.get(SceneEditor.FAULT);
        fault.clear();
        SceneData s0 = scene("CP-MSGCNTR", 0), s1 = scene("CP-MSGCNTR", 1), s2 = scene("CP-MSGCNTR", 2);
        // s2 runs s0 after 1 s, then s1 after 2 s.
        add(s2, s0, 1);
        add(s2, s1, 2);
        fault.add(s0);
        fault.add(s1);
        fault.add(s2);

        // Removing s0 renumbers the later scenes down by one (s1 to 0, s2 to 1). It also drops
        // s2's step on s0 with its delay, so the remaining step, s1, keeps its 2 s.
        editor.removeData(s0, groups, true);

        assertEquals(2, fault.size());
        assertEquals(0, s1.getNumber());
        assertEquals(1, s2.getNumber());
        assertEquals(1, s2.getElementsData().size());
        assertSame(s1, s2.getElementsData().get(0));
        assertEquals(2000, s2.getDelayElements().get(0).getLong());
        // Clearing restores the shared singleton state for later tests.
        fault.clear();
    }

    @Test
    public void editedStepsCountAsChangeAndUntouchedScenesDoNot() {
        SceneEditor editor = SceneEditor.getInstance();
        Vector<SceneData> calendar = editor.getCalendarScenes();
        calendar.clear();
        SceneData day = scene("CP-CAL", 9);
        SceneData on = new SceneData("CP-CAL", false);
        on.setGA(lamp());
        on.getValue()[0] = Integer.valueOf(1);
        add(day, on, 3);
        calendar.add(day);
        // initDpClones takes the current steps as the baseline that isChanged compares against.
        editor.initDpClones();
        assertFalse(editor.isChanged());

        day.getDelayElements().get(0).setSeconds(4);
        assertTrue(editor.isChanged());
        // With the delay put back to 3 s, the value change alone must still count as a change, so
        // values are compared as well as delays.
        day.getDelayElements().get(0).setSeconds(3);
        on.getValue()[0] = Integer.valueOf(0);
        assertTrue(editor.isChanged());
        calendar.clear();
        // Clears the list and takes a new baseline so later tests start unchanged.
        editor.initDpClones();
    }

    @Test
    public void delayedStepsShowWhenTheyStart() {
        SceneEditor editor = SceneEditor.getInstance();
        Shell parent = new Shell(Display.getDefault());
        try {
            SceneData sd = scene("CP-SCN", 0);
            add(sd, new SceneData("CP-SCN", false), 90);
            add(sd, new SceneData("CP-SCN", false), 30);
            Scene scene = new Scene(sd, new DPTime(0, 0, 0, 0), editor);
            for (int i = 0; i < 2; i++) {
                SceneElement step = new SceneElement(sd.getElementsData().get(i), sd.getDelayElements().get(i), editor);
                step.main = new Composite(parent, SWT.NONE);
                scene.addSceneElement(step);
            }
            // calculateTime adds up the delays: the first step starts at 90 s, shown as "00:01",
            // and the second at 90 + 30 = 120 s, shown as "00:02".
            editor.calculateTime(scene);
            // the painted text of a delayed step, in hours and minutes from the scene's start
            assertEquals("00:01", scene.getSceneElement(0).time);
            assertEquals("00:02", scene.getSceneElement(1).time);
        } finally {
            parent.dispose();
        }
    }

    @Test
    public void missingSceneApplicationSequenceIsKeptAsPlaceholder() {
        ConfigNode cal = root("CP-CAL");
        SceneData day = scene("CP-CAL", 4);
        // A step that refers to scene 7 of CP-SCN, whose root is never written or passed to
        // readSequences.
        add(day, new SceneData("SEQUENCE.CP-SCN$SEQUENCE7"), 0);
        Vector<SceneData> scenes = new Vector<SceneData>();
        scenes.add(day);
        SceneEditor.writeSequences(cal, scenes);

        ConfigNode[] roots = new ConfigNode[SceneEditor.GROUP_NODES.length];
        roots[SceneEditor.CALENDAR] = cal;
        SceneData read = SceneEditor.readSequences(roots).get(SceneEditor.CALENDAR).get(0);
        SceneData ref = read.getElementsData().get(0);
        // The unresolved reference comes back as a fake placeholder that still counts as referring
        // to 7. Reading creates no CP-SCN root, and the written calendar sequence stays in place.
        assertTrue(ref.isFake());
        assertTrue(read.containsReference(7));
        assertNull(roots[SceneEditor.SCENES]);
        assertNotNull(cal.getChild("CP-AUTOMATION").getChild("SEQUENCES").getChild("SEQUENCE4"));
    }
}
