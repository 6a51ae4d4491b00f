/*
 * Tests substringData of a character node; each test first installs a default browser context.
 */
package com.zalnoren.mbs.impl.browser.core;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mbs.impl.browser.core.settings.DefaultBrowserContext;

import org.junit.Before;
import org.junit.Test;

public class CharacterDataImplTest {

	/** Script objects read the default context when they are made. */
	@Before
	public void setUp() {
		new DefaultBrowserContext().setAsDefault();
	}

	@Test
	public void substringDataStopsAtTheEndOfTheData() {
		CharacterDataImpl text = new CharacterDataImpl("hello");
		// Offset 2 with count 10 runs past the five characters of "hello", so only "llo" comes
		// back.
		assertEquals("llo", text.substringData(2, 10));
		assertEquals("el", text.substringData(1, 2));
	}
}
