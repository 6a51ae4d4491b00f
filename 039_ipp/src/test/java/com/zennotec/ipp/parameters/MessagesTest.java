/*
 * Checks Messages lookups: a present key returns its text, a missing key comes back wrapped in
 * '!', and every sketch and subrange heading key exists for maximum sub-page counts 6 and 8.
 */
package com.zennotec.ipp.parameters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {

	@Test
	public void knownKeyGivesItsTextAndMissingKeyIsMarked() {
		// The English text is expected, so IPP.language must be unset or must name a language with
		// no translation file.
		assertEquals("Parameters", Messages.getString("ParameterArea.ParametersTitle"));
		assertEquals("!no.such.key!", Messages.getString("no.such.key"));
	}

	@Test
	public void sketchKeysExistForEachMaximumSubPageCount() {
		// the table headings append the maximum sub-page count of the layout to the key
		for (int max : new int[] { 6, 8 }) {
			assertEquals(false, Messages.getString("LargeRoomCSParamComposite.Sketches" + max).startsWith("!"));
			assertEquals(false, Messages.getString("WelcomeScreenParamComposite.Sketches" + max).startsWith("!"));
			assertEquals(false, Messages.getString("LayoutCSParamComposite.Subranges" + max).startsWith("!"));
		}
	}
}
