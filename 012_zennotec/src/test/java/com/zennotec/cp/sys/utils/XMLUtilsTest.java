/*
 * Round-trips ConfigNode trees through ConfigNode.toXML and fromXML and checks how property keys
 * and untyped values come back.
 */
package com.zennotec.cp.sys.utils;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Configuration trees written to and read from the XML files of a project.
 */
public class XMLUtilsTest {

	@Test
	public void keysWithMarkupCharactersComeBack() throws IOException {
		ConfigNode node = new ConfigNode();
		node.setName("CP-SYS-PREFS");
		// The key holds &, < and >, which must be escaped in the written XML and unescaped on
		// reading for the lookup to match.
		node.setProperty("Living & dining <1>", "on");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ConfigNode.toXML(node, out);

		ConfigNode read = ConfigNode.fromXML(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("on", read.getProperty("Living & dining <1>"));
	}

	@Test
	public void propertyWithoutTypeIsReadAsText() throws IOException {
		// A property element that has only a key and a value is expected to come back as a String.
		String xml = "<config name='CP-SYS-PREFS'><property key='TITLE' value='Home'/></config>";
		ConfigNode read = ConfigNode.fromXML(new ByteArrayInputStream(xml.getBytes("utf-8")));
		assertEquals("Home", read.getProperty("TITLE"));
	}
}
