/*
 * Represents a LINK element that takes no space and paints nothing, reading and writing its
 * attributes through integer-keyed attribute calls. When init runs, it loads a linked style sheet
 * into the element's own CSSStyleSheetImpl. It first checks the media attribute and whether rel
 * equals stylesheet, ignoring case. It then resolves href against the document base and the
 * window's parsed URL, opens a connection through the window, and feeds a reader through Lexer
 * into CSSParser. While the sheet is read, the HTML parser's lastImportedCSSURL points at this
 * sheet's URL, and the old value is put back afterwards.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSParser;
import com.zalnoren.mbs.impl.browser.core.css.CSSStyleSheetImpl;
import com.zalnoren.mbs.impl.browser.core.css.Lexer;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Node;

public class HTMLLinkElementImpl extends HTMLRenderingElementImpl {
	/**
	 * Read once at class load from a system property; when true, init adds the milliseconds spent
	 * parsing each sheet to the window's cssTime.
	 */
	static boolean isMakeTimeProfiling = 
		Boolean.getBoolean("browser.plugin.siteloader.makeTimeProfiling");
	/**
	 * Owned by this element and passed to CSSParser as the target that parsing fills; resetObject
	 * swaps in an empty sheet and destroyed drops it, so getSheet returns null after destruction.
	 */
	CSSStyleSheetImpl styleSheet = new CSSStyleSheetImpl(this);

	public static Node getInstance() {
		return new HTMLLinkElementImpl();
	}

	public void layoutElement(ContainerGeometry geom) {
	}

	public void paintElement(Graphics g, Rectangle clip) {
	}

	public void alignLastRow(Node words, ContainerGeometry cur) {
	}

	public void resetObject() {
		styleSheet = new CSSStyleSheetImpl(this);
	}

	public void destroyed() {
		styleSheet = null;
		super.destroyed();
	}

	public boolean getDisabled() {
		return hasAttribute(3197064);
	}

	/**
	 * getDisabled only checks that the attribute is present, so storing it with the value disabled
	 * makes it true and removing it makes it false.
	 */
	public void setDisabled(boolean disabled) {
		if (disabled)
			setAttributeByID(
				3197064,
				"disabled");
		else
			removeAttributeByID(3197064);
	}

	public String getCharset() {
		return getAttributeByID(20487298);
	}

	public void setCharset(String charset) {
		setAttributeByID(20487298, charset);
	}

	public String getHref() {
		return getAttributeByID(5391527);
	}

	public void setHref(String href) {
		setAttributeByID(5391527, href);
	}

	public String getHreflang() {
		return getAttributeByID(6656433);
	}

	public void setHreflang(String hreflang) {
		setAttributeByID(6656433, hreflang);
	}

	public String getMedia() {
		return getAttributeByID(102668);
	}

	public void setMedia(String media) {
		setAttributeByID(102668, media);
	}

	public String getRel() {
		return getAttributeByID(11683185);
	}

	public void setRel(String rel) {
		setAttributeByID(11683185, rel);
	}

	public String getRev() {
		return getAttributeByID(22169265);
	}

	public void setRev(String rev) {
		setAttributeByID(22169265, rev);
	}

	public String getType() {
		return getAttributeByID(4710547);
	}

	public void setType(String type) {
		setAttributeByID(4710547, type);
	}

	/**
	 * Returns the style sheet which corresponds to this link.
	 */
	public CSSStyleSheetImpl getSheet() {
		return styleSheet;
	}

	public void init() {
		// don't load if media isn't supported
		if (!BrowserUtils.isMediaSupported(getMedia()))
			return;

		String rel = getRel();
		if (rel != null && rel.equalsIgnoreCase("stylesheet")) {
			String href = getHref();
			WindowImpl window =
				((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo();
			URL cssURL;
			try {
				// A document base href is combined into href first, and the result is then
				// resolved against the window's parsed URL, so a relative href passes through both
				// steps.
				String base = ((HTMLDocumentImpl)getOwnerDocument()).getBaseHref();
				if (base != null) {
					href = BrowserUtils.combineURLtoString(base, href);
				}
				cssURL = ParseURL.makeURL(window.getParsedURL(), href);
			} catch (MalformedURLException mue) {
				System.out.println("cannot acces css style " + href);
				mue.printStackTrace();
				return;
			}

			HTMLParser parser = (HTMLParser) window.getParser();
			// The previous value is saved so that anything reading lastImportedCSSURL during
			// parsing sees this sheet's URL; the saved value is restored after the try block, so
			// it comes back whether parsing succeeded or failed.
			URL parentCss = null;
			if (parser != null) {
				parentCss = parser.lastImportedCSSURL;
				parser.lastImportedCSSURL = cssURL;
			}

			Reader r = null;
			try {
				URLConnection connection = window.openConnection(cssURL);
				WindowImpl.connect(connection, null);
				// The reader decodes with the encoding chosen for this view in FontPanel rather
				// than one taken from the response.
				r = window.getReader(connection, FontPanel.getCurrentEncoding(getViewContext()));

				long time_before = 0;
				if (isMakeTimeProfiling) {
					time_before = System.currentTimeMillis();
				}

				Lexer lexer = new Lexer(r);
				CSSParser parser2 =
					new CSSParser(
						lexer,
						styleSheet,
						(HTMLDocumentImpl) getOwnerDocument());
				parser2.parse();

				if (isMakeTimeProfiling) {
					long time_after = System.currentTimeMillis();
					getWindow().cssTime += time_after - time_before;
				}
			} catch (java.io.IOException e) {
				String errorMessage = e.getMessage();
				if (errorMessage == null
					|| errorMessage.indexOf("Missing byte-order mark") != -1) {
					System.out.println(
						"probably cannot read with encoding "
							+ window.getEncoding());
					e.printStackTrace();
				}
			} catch (Exception e) {
				// do not print parsing exceptions
			} finally {
				// The reader is closed whenever it was opened, including after a failure, and
				// errors from close are ignored.
				if (r != null) {
					try {
						r.close();
					} catch (java.io.IOException ignored) {
					}
				}
			}

			if (parser != null) {
				parser.lastImportedCSSURL = parentCss;
			}
		}
	}

	public String getTagName() {
		return "LINK";
	}

	public int getTagNameCode() {
		return 4535563;
	}
}
