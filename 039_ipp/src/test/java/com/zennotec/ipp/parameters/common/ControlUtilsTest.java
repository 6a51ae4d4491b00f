package com.zennotec.ipp.parameters.common;

import static org.junit.Assert.assertEquals;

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
}
