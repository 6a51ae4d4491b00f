package com.zennotec.ipp.core.editor;

import static org.junit.Assert.assertTrue;

import com.zennotec.cp.sys.dpe.DPTime;

import java.util.Hashtable;

import org.junit.Test;

/**
 * Scenes as the scene editor keeps them: it edits a clone and asks to save only when the clone no
 * longer matches.
 */
public class SceneDataTest {

	@Test
	public void untouchedCloneMatchesItsScene() {
		SceneData scene = new SceneData("CP-SCN", true);
		scene.setName("Evening");
		scene.setStatic(true);
		scene.getElementsData().add(new SceneData("CP-SCN", false));
		scene.getDelayElements().add(new DPTime(0, 0, 0, 5));

		SceneData copy = scene.clone(new Hashtable<SceneData, SceneData>());
		assertTrue(copy.sameAs(scene));
	}
}
