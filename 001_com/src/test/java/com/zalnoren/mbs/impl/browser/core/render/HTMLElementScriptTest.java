package com.zalnoren.mbs.impl.browser.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.settings.DefaultBrowserContext;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;

import java.awt.GraphicsEnvironment;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Pages changed or read by script and by form submission, parsed as in HTMLParserFormTest (run
 * under Xvfb).
 */
public class HTMLElementScriptTest {

	private HTMLParserFormTest.View view;

	@Before
	public void setUp() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		new DefaultBrowserContext().setAsDefault();
		FontPanel.loadProperties();
		view = new HTMLParserFormTest.View();
	}

	private HTMLDocumentImpl parse(String page) throws Exception {
		HTMLParserFormTest.Window window = new HTMLParserFormTest.Window(view);
		HTMLDocumentImpl doc = new HTMLDocumentImpl(window, null, null, null);
		window.setDocument(doc);
		ElementImpl html = (ElementImpl) doc.createElementByTagID(4567655);
		doc.appendChild(html);
		window.parser = new HTMLParser(window, null, "UTF-8", new StringReader(page), html, false);
		window.parser.parseHTML();
		return doc;
	}

	private Object run(HTMLDocumentImpl doc, String script) {
		return ((WindowImpl) doc.getFrameInfo()).runScript(script, null);
	}

	@Test
	public void insertAdjacentHTMLPlacesTheMarkupWhereAsked() throws Exception {
		HTMLDocumentImpl doc = parse("<html><body><div id=d><p id=p>x</p></div></body></html>");
		run(doc, "var p = document.getElementById('p');"
				+ "p.insertAdjacentHTML('beforeBegin', '<b id=b1>1</b>');"
				+ "p.insertAdjacentHTML('afterBegin', '<i id=i1>2</i>');"
				+ "p.insertAdjacentHTML('afterEnd', '<u id=u1>3</u>');");
		ElementImpl d = (ElementImpl) doc.getElementById("d");
		ElementImpl p = (ElementImpl) doc.getElementById("p");
		assertEquals("B", ((ElementImpl) d.getFirstChild()).getTagName());
		assertEquals("U", ((ElementImpl) d.getLastChild()).getTagName());
		assertEquals("I", ((ElementImpl) p.getFirstChild()).getTagName());
	}

	@Test
	public void scriptSetsBooleanPropertiesOfAnInputFromNumbers() throws Exception {
		HTMLDocumentImpl doc = parse("<html><body><form><input type=checkbox id=c><input id=t></form></body></html>");
		run(doc, "document.getElementById('c').checked = 1; document.getElementById('t').disabled = 1;");
		assertEquals(true, ((HTMLInputElementImpl) doc.getElementById("c")).getChecked());
		assertEquals(true, ((HTMLInputElementImpl) doc.getElementById("t")).getDisabled());
	}

	@Test
	public void formKeepsAFieldWhoseNameIsAnEarlierValue() throws Exception {
		HTMLDocumentImpl doc = parse("<html><body><form method=post>"
				+ "<input name=a value=b><input type=image name=i src=x.png><input name=b value=c>"
				+ "</form></body></html>");
		HTMLFormElementImpl form = (HTMLFormElementImpl) doc.getForms().item(0);
		form.submited(null);
		assertEquals(Arrays.asList(new String[] {"a", "b", "b", "c"}), view.sent);
		assertEquals("b", run(doc, "document.forms[0][1].name"));
	}
}
