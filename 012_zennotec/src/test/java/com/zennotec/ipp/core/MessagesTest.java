/*
 * Checks Messages lookup: an unknown key comes back between exclamation marks, and format fills
 * its arguments into the bundle text.
 */
package com.zennotec.ipp.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {

	@Test
	public void missingKeyComesBackMarked() {
		assertEquals("!no.such.key!", Messages.getString("no.such.key"));
	}

	@Test
	public void formatPutsTheArgumentsIntoTheText() {
		assertEquals("Bad index: 7", Messages.format("PropertyDescriprorImpl.badIndex", new Object[] { "7" }));
	}
}
