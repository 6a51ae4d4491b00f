/*
 * Parses HTML strings the way the browser does, but keeps them off screen. parse() builds a Window
 * on the shared View, binds a new HTMLDocumentImpl to it, appends a root element made from a tag
 * id and runs HTMLParser over the page. Tests then query the DOM, run scripts through the
 * document's frame info, lay out a table, or submit forms. The View records each submission's
 * name/value vector and method instead of loading it. setUp skips every test when no display is
 * available.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.parser.Parser;
import com.zalnoren.mbs.impl.browser.core.settings.DefaultBrowserContext;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mgui.gfx.Rectangle;

import java.awt.GraphicsEnvironment;
import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Parses pages into a window of a view, as the browser does, without showing them. mgui needs a
 * display (run under Xvfb).
 */
public class HTMLParserFormTest {

	/** The view records what a form sends instead of loading it. */
	static class View extends BrowserViewImpl {
		/**
		 * The properties vector of the last submission; names and values alternate in it, as the
		 * expected lists show.
		 */
		Vector sent;
		String method;

		View() {
			super(true, "test");
		}

		/**
		 * Replaces navigation so that a form submission is stored for the assertions and nothing
		 * is loaded.
		 */
		public BrowserView setURLString(String url, String target, Vector properties, String method,
				int reloadCondition, String referrer) {
			this.sent = properties;
			this.method = method;
			return this;
		}
	}

	/** A window whose page is not put on screen. */
	static class Window extends WindowImpl {
		/**
		 * Assigned by parse() before parseHTML, so getParser answers with the parser of the page
		 * being built.
		 */
		HTMLParser parser;

		Window(BrowserViewImpl view) {
			super(new Rectangle(), null, view);
		}

		public synchronized void setRealDocument() {
		}

		public Parser getParser() {
			return parser;
		}

		/**
		 * A fixed address gives the page a URL; the catch only satisfies the checked exception the
		 * URL constructor declares.
		 */
		public URL getURL() {
			try {
				return new URL("http://127.0.0.1/page.html");
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Made fresh in setUp, so sent and method only ever hold the submissions of the current test.
	 */
	private View view;

	@Before
	public void setUp() {
		// assumeFalse marks the test as skipped rather than failed in a headless JVM, before any
		// mGUI object is created.
		assumeFalse(GraphicsEnvironment.isHeadless());
		new DefaultBrowserContext().setAsDefault();
		FontPanel.loadProperties();
		view = new View();
	}

	/**
	 * Order of steps: the window exists before the document that takes it, the document is set on
	 * the window, the root is appended, and the parser is stored on the window before parsing
	 * starts.
	 */
	private HTMLDocumentImpl parse(String page) throws Exception {
		Window window = new Window(view);
		HTMLDocumentImpl doc = new HTMLDocumentImpl(window, null, null, null);
		window.setDocument(doc);
		ElementImpl html = (ElementImpl) doc.createElementByTagID(4567655);
		doc.appendChild(html);
		window.parser = new HTMLParser(window, null, "UTF-8", new StringReader(page), html, false);
		window.parser.parseHTML();
		return doc;
	}

	@Test
	public void parsedElementsAnswerAttributesByIdAndByName() throws Exception {
		// The page mixes an unquoted id, an upper-case ALIGN and li elements with no end tags.
		HTMLDocumentImpl doc = parse("<html><body><p id=x style=\"color:red\" ALIGN=center>Hi <b>there</b></p><ul><li>one<li>two</ul></body></html>");
		HTMLElementImpl p = (HTMLElementImpl) doc.getElementById("x");
		assertEquals("P", p.getTagName());
		assertEquals("red", p.getCSSPropertyValue("color"));
		// The test expects the numeric attribute lookup to give the same value as the name lookup
		// on the next line.
		assertEquals("center", p.getAttributeByID(13905088));
		assertEquals("center", p.getAttribute("align"));
		// This id lookup must give an empty string, not null.
		assertEquals("", p.getAttributeByID(4587661));
		assertEquals("B", ((ElementImpl) p.getLastChild()).getTagName());
		// Two li elements show that each unclosed li is ended by the next one.
		assertEquals(2, ((ElementImpl) p.getNextSibling()).getElementsByTagName("li").getLength());
		assertEquals("center", doc.getFrameInfo().runScript(
				"document.getElementById('x').getAttribute('align')", null));
		assertNull(doc.getElementById("y"));
	}

	@Test
	public void scriptReadsSizesOfControlsWithoutTheAttributes() throws Exception {
		HTMLDocumentImpl doc = parse("<html><body></body></html>");
		// With no attributes, a new textarea reports 20 columns and 4 rows, and a new select
		// reports tabIndex 0, giving "20 4 0".
		assertEquals("20 4 0", doc.getFrameInfo().runScript(
				"var t = document.createElement('textarea'); t.cols + ' ' + t.rows + ' '"
				+ " + document.createElement('select').tabIndex", null));
	}

	@Test
	public void cellHeightRaisesItsRow() throws Exception {
		HTMLDocumentImpl doc = parse("<html><body><table id=t><tr><td height=100>x</td></tr></table></body></html>");
		HTMLTableElementImpl table = (HTMLTableElementImpl) doc.getElementById("t");
		ContainerGeometry cg = new ContainerGeometry();
		// A fresh ContainerGeometry is initialised and handed to layoutElement, so the table is
		// laid out without the rest of the page.
		cg.init(800, 600, 0, 0, 0, 0);
		table.layoutElement(cg);
		// The row must be at least as tall as the height given on its only cell.
		assertTrue(table.getElementHeight() >= 100);
	}

	@Test
	public void formSendsTheNamesAndValuesOfItsInputs() throws Exception {
		HTMLDocumentImpl doc = parse("<html><body><form method=post>"
				+ "<input name=t value=v><input type=hidden name=h value=x><input type=password name=pw value=s>"
				+ "<input type=checkbox name=c1 checked><input type=checkbox name=c2>"
				+ "<input type=radio name=r value=1 checked><input type=radio name=r value=2>"
				+ "<input type=reset name=rs><input type=button name=b value=B><input value=nameless>"
				+ "<input type=submit name=s1 value=Go><input type=submit name=s2 value=Stop>"
				+ "</form></body></html>");
		HTMLFormElementImpl form = (HTMLFormElementImpl) doc.getForms().item(0);
		// Elements in order: t, h, pw, c1, c2, r, r, so index 6 is the second radio button;
		// checking it unchecks the first one, which shares its name.
		HTMLInputElementImpl radio2 = (HTMLInputElementImpl) form.getElements().item(6);
		radio2.setChecked(true);

		form.submited(null);
		// Traced: text, hidden and password inputs send their values; checked c1 has no value and
		// sends "on"; unchecked c2 is left out; only the checked radio sends; reset, button and
		// the nameless input are left out; with no submitter only the first submit, s1, is sent.
		List expected = Arrays.asList(new String[] {"t", "v", "h", "x", "pw", "s", "c1", "on", "r", "2", "s1", "Go"});
		assertEquals(expected, view.sent);
		assertEquals("POST", view.method);

		// Index 11 is s2, counting rs, b and the nameless input, so naming it as the submitter
		// sends Stop in place of Go.
		form.submited((HTMLInputElementImpl) form.getElements().item(11));
		assertEquals("Stop", view.sent.lastElement());

		// Reset restores the markup's checked state, so the first radio is checked again, and
		// position 9, the value of r, becomes "1".
		form.reset();
		form.submited(null);
		assertEquals("1", view.sent.get(9));
	}

	@Test
	public void loneAmpersandsStayInTextAndAttributeValues() throws Exception {
		// A bare ampersand followed by a space is not an entity and must stay literal both in text
		// and in an attribute.
		HTMLDocumentImpl doc = parse("<html><body><p id=x title=\"x & y\">Tom & Jerry</p></body></html>");
		HTMLElementImpl p = (HTMLElementImpl) doc.getElementById("x");
		assertEquals("Tom & Jerry", ((org.w3c.dom.Text) p.getFirstChild()).getData());
		assertEquals("x & y", p.getAttribute("title"));
	}

	@Test
	public void styleSheetGoesOnAfterSlashesEscapedQuotesAndUnknownAtRules() throws Exception {
		// The font shorthand carries line-height 2, the content value holds an escaped quote, and
		// the unknown @foo rule holds nested braces. The rules after these must still be read.
		HTMLDocumentImpl doc = parse("<html><head><style>p{font:bold 12px/2 serif} i{content:\"a\\\"b\"} p{text-align:right}"
				+ " @foo{x{}}.c{color:red}</style></head><body><p id=x class=c>x</p></body></html>");
		HTMLElementImpl p = (HTMLElementImpl) doc.getElementById("x");
		assertEquals("2", p.getCSSPropertyValue("line-height"));
		assertEquals("right", p.getCSSPropertyValue("text-align"));
		assertEquals("red", p.getCSSPropertyValue("color"));
	}

	@Test
	public void insertAdjacentHTMLPlacesTheMarkupWhereAsked() throws Exception {
		HTMLDocumentImpl doc = parse("<html><body><div id=d><p id=p>x</p></div></body></html>");
		// beforeBegin and afterEnd insert around p inside d, afterBegin inside p before its text,
		// so d ends up with the children b, p, u.
		doc.getFrameInfo().runScript("var p = document.getElementById('p');"
				+ "p.insertAdjacentHTML('beforeBegin', '<b id=b1>1</b>');"
				+ "p.insertAdjacentHTML('afterBegin', '<i id=i1>2</i>');"
				+ "p.insertAdjacentHTML('afterEnd', '<u id=u1>3</u>');", null);
		ElementImpl d = (ElementImpl) doc.getElementById("d");
		ElementImpl p = (ElementImpl) doc.getElementById("p");
		assertEquals("B", ((ElementImpl) d.getFirstChild()).getTagName());
		assertEquals("U", ((ElementImpl) d.getLastChild()).getTagName());
		assertEquals("I", ((ElementImpl) p.getFirstChild()).getTagName());
	}

	@Test
	public void scriptSetsBooleanPropertiesOfAnInputFromNumbers() throws Exception {
		HTMLDocumentImpl doc = parse("<html><body><form><input type=checkbox id=c><input id=t></form></body></html>");
		// Script assigns the number 1, which must reach the boolean properties as true.
		doc.getFrameInfo().runScript("document.getElementById('c').checked = 1; document.getElementById('t').disabled = 1;", null);
		assertEquals(true, ((HTMLInputElementImpl) doc.getElementById("c")).getChecked());
		assertEquals(true, ((HTMLInputElementImpl) doc.getElementById("t")).getDisabled());
	}

	@Test
	public void formKeepsAFieldWhoseNameIsAnEarlierValue() throws Exception {
		// The second text field is named b, the value of the first field, and the image input sits
		// between them.
		HTMLDocumentImpl doc = parse("<html><body><form method=post>"
				+ "<input name=a value=b><input type=image name=i src=x.png><input name=b value=c>"
				+ "</form></body></html>");
		HTMLFormElementImpl form = (HTMLFormElementImpl) doc.getForms().item(0);
		form.submited(null);
		// With no submitter the image input sends nothing, and the field named b is kept although
		// b was sent earlier as a value.
		assertEquals(Arrays.asList(new String[] {"a", "b", "b", "c"}), view.sent);
		// The test expects index 1 of the form to be the field named b, so the image input is not
		// counted among the form's elements.
		assertEquals("b", doc.getFrameInfo().runScript("document.forms[0][1].name", null));
	}
}
