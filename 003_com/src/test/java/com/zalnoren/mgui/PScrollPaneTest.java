package com.zalnoren.mgui;

import static org.junit.Assert.assertNull;

import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.event.HierarchyListener;

import org.junit.Test;

public class PScrollPaneTest {

	/** A layout that reaches the pane while dispose removes its children, as at shutdown. */
	@Test
	public void layoutDuringDispose() {
		final PScrollPane pane = new PScrollPane(new PPanel());
		final RuntimeException[] failure = new RuntimeException[1];
		pane.setSize(100, 100);
		pane.getViewport().setFlag(PComponent.AVOID_HIERARCHY_EVENTS, false);
		pane.getViewport().addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				try {
					pane.validate();
				} catch (RuntimeException ex) {
					failure[0] = ex;
				}
			}
		});
		pane.dispose();
		assertNull(failure[0]);
	}
}
