/*
 * Checks that getLocalizedConfigProperty fills the placeholder of a stored text only once, even
 * when the argument itself contains "{0}".
 */
package com.zennotec.cp.app.appmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApplicationWrapperTest {

	@Test(timeout = 5000)
	public void aParameterHoldingItsOwnPlaceholderIsPutInOnce() {
		ApplicationWrapper app = new ApplicationWrapper("CP-TEST", 1, null);
		app.setProperty(new String[] {"CP-TEST"}, "$RECIPIENT0_NAME", "To {0}");
		// The inserted "{0}" stays literal, giving "To {0}-Team".
		assertEquals("To {0}-Team", app.getLocalizedConfigProperty("$RECIPIENT0_NAME", new String[] {"{0}-Team"}, null));
	}
}
