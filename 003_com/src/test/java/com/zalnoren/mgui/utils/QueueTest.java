package com.zalnoren.mgui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueueTest {

	/** Removing the first two elements by identity leaves a hole at the tail; the third is still returned. */
	@Test
	public void removeSkipsHolesLeftByRemoveObject() {
		Queue q = new Queue(10);
		String a = "a", b = "b", c = "c";
		q.append(a, true);
		q.append(b, true);
		q.append(c, true);
		q.remove(b);
		q.remove(a);
		assertEquals(c, q.remove());
		assertEquals(0, q.length);
		assertNull(q.remove());
	}

	/** A one-element queue grows as elements are added. */
	@Test
	public void smallQueueGrows() {
		Queue q = new Queue(1);
		for (int i = 0; i < 4; i++) {
			q.append(Integer.valueOf(i), true);
		}
		for (int i = 0; i < 4; i++) {
			assertEquals(Integer.valueOf(i), q.remove());
		}
	}

	/** A clone of a queue whose contents wrap past the array end gives back every element in order. */
	@Test
	public void cloneOfWrappedQueueDrainsInOrder() {
		Queue q = new Queue(4);
		for (int i = 0; i < 4; i++) {
			q.append(Integer.valueOf(i), true);
		}
		q.remove();
		q.remove();
		q.append(Integer.valueOf(4), true);
		Queue copy = (Queue) q.clone();
		for (int i = 2; i <= 4; i++) {
			assertEquals(Integer.valueOf(i), copy.remove());
		}
		assertTrue(copy.isEmpty());
	}
}
