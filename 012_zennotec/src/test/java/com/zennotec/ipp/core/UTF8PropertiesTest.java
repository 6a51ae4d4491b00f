/*
 * Stores a property with umlauts, an en dash and a euro sign, then checks that the bytes decode as
 * UTF-8 to the literal text and load back unchanged.
 */
package com.zennotec.ipp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UTF8PropertiesTest {

	@Test
	public void storesAndLoadsNonAsciiTextAsUtf8() throws Exception {
		UTF8Properties props = new UTF8Properties();
		props.setProperty("room.name", "Küche – Größe €");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);

		String written = new String(out.toByteArray(), StandardCharsets.UTF_8);
		// Passing the written text as the message shows the file content if the check fails.
		assertTrue(written, written.contains("Küche – Größe €"));

		UTF8Properties loaded = new UTF8Properties();
		loaded.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Küche – Größe €", loaded.getProperty("room.name"));
	}
}
