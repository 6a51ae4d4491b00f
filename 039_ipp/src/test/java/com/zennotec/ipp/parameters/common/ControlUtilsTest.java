package com.zennotec.ipp.parameters.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;

import java.util.Locale;

import org.junit.Test;

public class ControlUtilsTest {

	@Test
	public void timeFormatFollowsTheLocaleInTheShownForm() {
		Locale old = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			assertEquals("HH:mm:ss", ControlUtils.getTimeFormat(null));
			Locale.setDefault(Locale.US);
			// the am/pm marker is shown as "tt"; the seconds decide the long time display
			assertEquals("h:mm:ss tt", ControlUtils.getTimeFormat(null).replace('\u202f', ' '));
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void checkBoxShowsTheOnOffValueAsTheSettingsStoreIt() throws Exception {
		// the panel settings are single BOOLEANs: they read as Byte 2 when on and Byte 1 when off
		PropertyDescriptorImpl on = new PropertyDescriptorImpl();
		on.setId("CP-TEST.ON");
		on.setType(PropertyDescriptor.DataType.BOOLEAN);
		on.setSingle(true);
		on.setDefaultValue("2");
		PropertyDescriptorImpl off = new PropertyDescriptorImpl();
		off.setId("CP-TEST.OFF");
		off.setType(PropertyDescriptor.DataType.BOOLEAN);
		off.setSingle(true);
		off.setDefaultValue("1");
		assertTrue(ControlUtils.isChecked(ControlUtils.getValue(on, null)));
		assertFalse(ControlUtils.isChecked(ControlUtils.getValue(off, null)));
	}
}
