/*
 * Sets the default browser context, parses a small XML string into an XMLDocumentImpl and checks
 * the tree. The cases are an apostrophe inside a double-quoted value, a single-quoted value, an
 * empty-element tag with no space before the slash, and text that follows a child element.
 */
package com.zalnoren.mbs.impl.browser.core.parser;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mbs.impl.browser.core.XMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.XMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.settings.DefaultBrowserContext;

import java.io.StringReader;

import org.junit.Test;

public class XMLParserTest {

	@Test
	public void apostropheInValueEmptyTagWithoutSpaceAndTextAfterAChild() throws Exception {
		new DefaultBrowserContext().setAsDefault();
		XMLDocumentImpl doc = new XMLDocumentImpl("", "");
		new XMLParser(doc, null, "UTF-8", new StringReader(
				"<r><a t=\"it's here\" u='v'/><b>t</b>u<c/></r>"), true).parse();
		XMLElementImpl r = (XMLElementImpl) doc.getDocumentElement();
		XMLElementImpl a = (XMLElementImpl) r.getFirstChild();
		assertEquals("it's here", a.getAttribute("t"));
		assertEquals("v", a.getAttribute("u"));
		assertEquals("t", ((XMLElementImpl) a.getNextSibling()).getText());
		// getText of r gives only the text "u" between b and c, not the text inside b.
		assertEquals("u", r.getText());
		// The three are the elements a, b and c; the test expects the text "u" not to count among
		// these nodes.
		assertEquals(3, r.getChildNodes().getLength());
	}
}
