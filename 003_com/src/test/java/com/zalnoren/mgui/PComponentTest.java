package com.zalnoren.mgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mgui.event.HierarchyBoundsListener;
import com.zalnoren.mgui.event.HierarchyEvent;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

public class PComponentTest {

	/** A child that starts listening for hierarchy bounds events after it was added hears its parent resize. */
	@Test
	public void childHearsParentResize() {
		PPanel parent = new PPanel();
		PPanel child = new PPanel();
		final int[] heard = new int[1];
		parent.add(child);
		child.setFlag(PComponent.AVOID_HIERARCHY_BOUNDS_EVENTS, false);
		child.addHierarchyBoundsListener(new HierarchyBoundsListener() {
			public void hierarchyBoundsChanged(HierarchyEvent e) {
				heard[0]++;
			}
		});
		parent.setSize(50, 40);
		assertEquals(1, heard[0]);
	}

	/** A clear centred background image lets clicks through where it is drawn, and only there. */
	@Test
	public void centredImageIsHitWhereItIsDrawn() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		PPanel panel = new PPanel();
		panel.setSize(10, 10);
		panel.setBackgroundImage(Env.getShared().createImage(new int[4], 2, 2, 2));
		panel.setBackgroundImageDrawStyle(PComponent.IMAGE_CENTERED);
		assertTrue(panel.contains(0, 0));
		assertFalse(panel.contains(4, 5));
	}
}
