package com.zalnoren.mgui;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.event.HierarchyBoundsListener;
import com.zalnoren.mgui.event.HierarchyEvent;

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
}
