/*
 * Checks that Messages.getString returns the table text for a known key and wraps an unknown key
 * in exclamation marks.
 */
package com.zennotec.ipp.editors.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {

	@Test
	public void editorTextsComeFromTheTableAndMissingKeysAreMarked() {
		assertEquals("OK", Messages.getString("editors.okButton"));
		assertEquals("!editors.noSuchKey!", Messages.getString("editors.noSuchKey"));
	}
}
