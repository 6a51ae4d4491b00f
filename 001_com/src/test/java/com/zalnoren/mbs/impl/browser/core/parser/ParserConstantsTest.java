/*
 * Scans every Java source under src/main/java with regular expressions and checks the numeric ids
 * written there against ParserConstants. Each attribute or CSS property id passed as a literal to
 * the listed calls must map to a name that hashes back to the same id. Each element class's
 * hard-coded tag code must equal the tag hash of the tag name it returns. sources() walks the tree
 * again for each test, and the counters at the end fail a test whose pattern matched almost
 * nothing. A third test covers unknown names, case folding, inheritance and script property names.
 */
package com.zalnoren.mbs.impl.browser.core.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ParserConstantsTest {

	/** Keys the layout writes and reads itself through the int API; they have no CSS name. */
	private static final int[] LAYOUT_KEYS = { 19941585, 20040465 };

	/**
	 * Only the first argument is taken, and only when it is a plain decimal literal of 5 to 8
	 * digits followed by a comma or a closing parenthesis: getAttributeByID(13905088) yields
	 * 13905088, while a constant passed by name or a negative literal is not matched.
	 */
	private static final Pattern ATTRIBUTE_LITERAL = Pattern.compile(
			"(?:AttributeByID|hasAttribute|getCSSPropertyValue\\w*|setCSSPropertyValue)\\(\\s*(\\d{5,8})\\s*[,)]");

	/**
	 * Captures the word literal that the first getTagName() body in a file returns.
	 */
	private static final Pattern TAG_NAME = Pattern.compile("getTagName\\(\\)\\s*\\{\\s*return\\s*\"(\\w+)\"");
	/**
	 * Only non-negative codes match \d+, so a class whose tag code is negative is skipped by the
	 * scan.
	 */
	private static final Pattern TAG_CODE = Pattern.compile("getTagNameCode\\(\\)\\s*\\{\\s*return\\s*(\\d+)\\s*;");

	/**
	 * The path is relative to the working directory, so the tests must run from the module root;
	 * if the directory is absent, listFiles returns null inside collect.
	 */
	private static List sources() throws Exception {
		List files = new ArrayList();
		collect(new File("src/main/java"), files);
		assertTrue(files.size() > 100);
		return files;
	}

	/**
	 * Depth-first walk that adds each file ending in .java; the order follows listFiles, and no
	 * check depends on it.
	 */
	private static void collect(File dir, List files) {
		File[] list = dir.listFiles();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				collect(list[i], files);
			} else if (list[i].getName().endsWith(".java")) {
				files.add(list[i]);
			}
		}
	}

	@Test
	public void everyAttributeAndPropertyIdInTheCodeHasAName() throws Exception {
		int checked = 0;
		for (Object f : sources()) {
			// The whole file is read as UTF-8, and find() resumes after the previous match, so
			// every call in the file is checked.
			Matcher m = ATTRIBUTE_LITERAL.matcher(new String(Files.readAllBytes(((File) f).toPath()), "UTF-8"));
			while (m.find()) {
				int id = Integer.parseInt(m.group(1));
				if (id == LAYOUT_KEYS[0] || id == LAYOUT_KEYS[1]) {
					continue;
				}
				// The message names the file and the id, so a failure points to the source that
				// uses an unnamed id.
				assertNotNull(f + ": " + id, ParserConstants.cssGetKeyByValue(id));
				// Guards the name table and the hash against drifting apart: the name found for an
				// id must hash to that id again.
				assertEquals(id, ParserConstants.cssHash(ParserConstants.cssGetKeyByValue(id)));
				checked++;
			}
		}
		assertTrue(checked > 500);
	}

	@Test
	public void tagCodeOfEachElementClassIsTheHashOfItsTagName() throws Exception {
		int checked = 0;
		for (Object f : sources()) {
			String text = new String(Files.readAllBytes(((File) f).toPath()), "UTF-8");
			Matcher name = TAG_NAME.matcher(text);
			Matcher code = TAG_CODE.matcher(text);
			// Only the first getTagName and the first getTagNameCode in a file are paired, and a
			// file lacking either is skipped.
			if (name.find() && code.find()) {
				assertEquals(f.toString(), Integer.parseInt(code.group(1)), ParserConstants.tagHash(name.group(1)));
				checked++;
			}
		}
		assertTrue(checked > 30);
		// case folding, end tags and digits (headings) as the element classes expect them
		assertEquals(ParserConstants.tagHash("table"), ParserConstants.tagHash(new CharBuffer("TABLE")));
		assertEquals(2617851, ParserConstants.tagHash("/p"));
		// Heading names hash to negative codes, which TAG_CODE cannot capture, so they are checked
		// here directly.
		assertEquals(-505, ParserConstants.tagHash("H1"));
		assertEquals(-16133, ParserConstants.tagHash("/h1"));
	}

	@Test
	public void unknownNamesInheritanceAndScriptNames() {
		// A name with no entry hashes to an id for which the lookup gives null.
		assertNull(ParserConstants.cssGetKeyByValue(ParserConstants.cssHash("no-such-thing")));
		// The upper-case CharBuffer must fold to the same hash as the lower-case name in the
		// table.
		assertEquals("font-size", ParserConstants.cssGetKeyByValue(ParserConstants.cssHash(new CharBuffer("FONT-SIZE"))));
		assertTrue(ParserConstants.getInheritanceFor(ParserConstants.cssHash("color")));
		assertFalse(ParserConstants.getInheritanceFor(ParserConstants.cssHash("width")));
		assertTrue(ParserConstants.isSupportedCssJSProperty("backgroundColor"));
		assertFalse(ParserConstants.isSupportedCssJSProperty("fooBar"));
		assertEquals(0, ParserConstants.cssHash(""));
	}
}
