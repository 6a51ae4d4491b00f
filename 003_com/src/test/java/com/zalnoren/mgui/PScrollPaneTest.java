package com.zalnoren.mgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.event.HierarchyListener;
import com.zalnoren.mgui.gfx.Dimension;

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

	/** A view that is not Scrollable reserves the vertical bar, so the bar's width counts too. */
	@Test
	public void preferredWidthHoldsVerticalBar() {
		PPanel view = new PPanel();
		view.setPreferredSize(Dimension.getDimension(100, 300));
		PScrollPane pane = new PScrollPane(view);
		int withBar = pane.getPreferredSize().width;
		pane.setScrollBarVisibility(1, 0);
		int vsbWidth = pane.getScrollBar(1).getPreferredSize().width;
		assertEquals(pane.getPreferredSize().width + vsbWidth, withBar);
	}

	/** Paging a Scrollable panel moves by the visible width horizontally and the visible height vertically. */
	@Test
	public void scrollablePanelPagesByVisibleSize() {
		PScrollablePanel view = new PScrollablePanel();
		view.setPreferredSize(Dimension.getDimension(1000, 1000));
		PScrollPane pane = new PScrollPane(view);
		pane.setSize(300, 200);
		pane.validate();
		Dimension extent = pane.getViewport().getExtentSize();
		assertEquals(extent.width, pane.getScrollBar(0).getBlockIncrement());
		assertEquals(extent.height, pane.getScrollBar(1).getBlockIncrement());
	}
}
