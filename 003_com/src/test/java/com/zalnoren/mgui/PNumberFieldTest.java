/*
 * Checks how a one-value number field reports key presses when its value already sits at the
 * maximum.
 */
package com.zalnoren.mgui;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.KeyEvent;

import java.util.Vector;

import org.junit.Test;

public class PNumberFieldTest {

	/** Up at the maximum, then enter: each key gives one event with the stored value. */
	@Test
	public void oneEventPerKeyWithStoredValue() {
		// The field's single value starts at 10, and the next line caps value 0 at 10, so Up has
		// no room to raise it.
		PNumberField field = new PNumberField(new int[] {10});
		field.setMaximumValue(0, 10);
		final Vector values = new Vector();
		field.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				values.addElement(new Integer(e.getValue()));
			}
		});
		field.keyPressed(new KeyEvent(field, 401, 0L, 0, 38, (char) 0));
		field.keyPressed(new KeyEvent(field, 401, 0L, 0, 10, '\n'));
		// Two entries show each key fired exactly once, and both equal to 10 shows each event
		// carries the stored value.
		assertEquals("[10, 10]", values.toString());
		assertEquals(10, field.getValue(0));
	}
}
