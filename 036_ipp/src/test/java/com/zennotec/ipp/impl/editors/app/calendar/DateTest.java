/*
 * Checks that Date.clone copies the time and the active flag, so later edits to the original leave
 * the clone's baseline values unchanged.
 */
package com.zennotec.ipp.impl.editors.app.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateTest {

	@Test
	public void cloneKeepsTheStateTheEditorComparesAgainst() {
		Date day = new Date();
		day.setTime("07:30");
		day.setActive(true);
		Date baseline = day.clone();
		day.setTime("08:00");
		day.setActive(false);
		assertEquals("07:30", baseline.getTime());
		assertTrue(baseline.isActive());
	}
}
