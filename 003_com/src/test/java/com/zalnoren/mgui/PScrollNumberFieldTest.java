package com.zalnoren.mgui;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;

import java.util.Vector;

import org.junit.Test;

public class PScrollNumberFieldTest {

	/** A new step is reported as such, so a listener that keeps values keeps none. */
	@Test
	public void newUnitIncrementIsNoValueChange() {
		PScrollNumberField field = new PScrollNumberField();
		final Vector values = new Vector();
		field.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (e.getID() == PScrollNumberField.VALUE_CHANGED) {
					values.addElement(new Integer(e.getValue()));
				}
			}
		});
		field.setUnitIncrement(5);
		assertEquals("[]", values.toString());
	}
}
