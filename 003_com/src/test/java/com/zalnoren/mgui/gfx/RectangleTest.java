/*
 * Checks Rectangle union, intersection and point containment, where the right and bottom edges lie
 * outside the rectangle.
 */
package com.zalnoren.mgui.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectangleTest {

	@Test
	public void unionCoversBoth() {
		Rectangle u = new Rectangle(10, 10, 20, 5).union(new Rectangle(0, 12, 5, 30));
		// Left 0, top 10, right max(30, 5) = 30, bottom max(15, 42) = 42, so width 30 and height
		// 32.
		assertEquals(new Rectangle(0, 10, 30, 32), u);
	}

	@Test
	public void intersectsOnlyWithSharedArea() {
		Rectangle r = new Rectangle(0, 0, 10, 10);
		assertTrue(r.intersects(new Rectangle(9, 9, 5, 5)));
		// A rectangle starting at x = 10 only touches the right edge, and the zero-width one after
		// it has no area, so neither intersects.
		assertFalse(r.intersects(new Rectangle(10, 0, 5, 5)));
		assertFalse(r.intersects(new Rectangle(2, 2, 0, 5)));
	}

	@Test
	public void containsExcludesRightAndBottomEdges() {
		Rectangle r = new Rectangle(5, 5, 10, 10);
		assertTrue(r.contains(5, 5));
		assertTrue(r.contains(14, 14));
		assertFalse(r.contains(15, 10));
		assertFalse(r.contains(10, 15));
	}
}
