/*
 * Splits a list shorthand value into tokens and records at most one image, one position and one
 * marker type in the given CSSProperties. Tokens are tested in that order, and each bit of state
 * marks a slot as already filled. Relative image URLs are resolved against the last imported
 * stylesheet URL that the document's parser holds.
 */
package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.handler.base.ParseURL;

import java.net.URL;

public class ShorthandListParser {

	public static void parseShorthandList (HTMLDocumentImpl doc, CSSProperties cssProperties, String value) {
		String values_ = value;

		String[] vals = BrowserUtils.parseStrings(values_);
		short state = 0;
		int pos = 0;
		int break_pos = vals.length;

		while (pos < break_pos) {
			String val = vals[pos++];

			// Only the first url(...) token is used. The substring drops the leading "url(" and
			// the closing ")", so "url(a.png)" yields "a.png".
			if ((state & 1) == 0 && isImage(val)) {
				String img_url = val.substring(4, val.length() - 1);
				// Absolute http:, https: and protocol-relative URLs are kept as they are.
				// Resolution also needs a document to reach the frame's parser.
				if (!img_url.startsWith("http:") && !img_url.startsWith("//") && !img_url.startsWith("https:") && doc != null) {
					URL parentURL = null;
                    try {
						parentURL = ((HTMLParser)(((DocumentImpl)doc).getFrameInfo().getParser())).lastImportedCSSURL;

						// If no stylesheet URL is recorded, the relative URL is stored unresolved.
						if (parentURL != null) {
							img_url = ParseURL.resolveURL(parentURL.toString(), img_url);
						}
					} catch (Throwable t) {
                        // Any failure in the lookup leaves img_url unresolved. It is reported only
                        // when the browser.parser.exceptions system property is set and the frame
                        // has not been stopped.
                        if (Boolean.getBoolean("browser.parser.exceptions") &&
                                doc != null && ((DocumentImpl)doc).getFrameInfo() != null && !((DocumentImpl)doc).getFrameInfo().isStopped()) {
                            System.out.println("EXCEPTION value " + value + " listimage : " + img_url + " parentURL " + parentURL);
                            t.printStackTrace();
                        }
                    }
				}

				cssProperties.put(4579730, img_url, null, false);
                                state |= 1;
                                continue;
			}

			if ((state & 2) == 0 && isPosition(val)) {				
				cssProperties.put(13787410, val, null, false);
				state |= 2;
                                continue;
			}

			// Tokens that match no slot, or whose slot is already filled, are silently skipped.
			if ((state & 4) == 0 && isType(val)) {
				cssProperties.put(5000808, val, null, false);
				state |= 4;
			}
		} 
	}

	static boolean isImage(String val) {
		return val.startsWith("url(") && val.endsWith(")");
	}

	static boolean isType(String val) {
		return val.length() == 1 || val.equals("none") || val.equals("disc") || val.equals("circle") || val.equals("square") || val.equals("decimal") ||
                        val.equals("lower-alpha") || val.equals("upper-alpha") || val.equals("lower-latin") || val.equals("upper-latin") ||
                        val.equals("lower-roman") || val.equals("upper-roman");
	}

	static boolean isPosition(String val) {
		return val.equals("inside") || val.equals("outside");
	}
}
