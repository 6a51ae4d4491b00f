/*
 * Splits a CSS background shorthand value into separate longhand entries in a CSSProperties list,
 * and also sets the image entry alone for the background-image form. parseShorthandBackground
 * walks the words of the value and tests each against image, repeat, attachment, position and
 * color in that order, filling each slot once, as tracked by bits in valState. Relative image URLs
 * are resolved against the parser's last imported style sheet URL or the document's base href.
 * Errors in that step are swallowed, leaving the URL in whatever state it reached.
 */
package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.handler.base.ParseURL;

import java.net.URL;

/**
 * Parses the shorthand background property
 *
 */
public class ShorthandBackgroundParser 
{
	/**
	 * Read once when the class loads; when true, isImage prints each of its decisions.
	 */
	public static boolean DEBUG_CSS_IMAGES = Boolean.getBoolean("browser.cssimages.debug");
	
	public static void parseShorthandBackgroundImage(HTMLDocumentImpl documentImpl, CSSProperties valueList, String strVal, boolean absURLs)
	{
		// url( xxx )
		if (strVal.startsWith("url"))
		{
			// Turns "url(a.png)" into "a.png"; this relies on "url(" having no space before the
			// parenthesis and on a trailing ')'.
			strVal = strVal.substring (4, strVal.length() - 1);
		} 
		if (strVal.equalsIgnoreCase ("none"))
		{	
			// background-image
			valueList.removeKey(4626818);
			return;
		}
		// http:, https: and protocol-relative URLs are kept as written. Otherwise the imported
		// style sheet URL takes precedence over the base href.
		if ((!absURLs) && !strVal.startsWith("http:") && !strVal.startsWith("//") && !strVal.startsWith("https:") && documentImpl != null)
		{
		
			URL parentURL = null;
			try{
                parentURL = ((HTMLParser) ((DocumentImpl) documentImpl).getFrameInfo().getParser()).
                	lastImportedCSSURL;
				if (parentURL != null) {
		            strVal = ParseURL.resolveURL(parentURL.toString(), strVal);
				} else {
					String baseHref = documentImpl.getBaseHref();
					if (baseHref != null) {
						strVal = BrowserUtils.combineURLtoString(baseHref, strVal);
					}
				}
			} catch(Throwable thr) {
				// Errors are printed only when the browser.parser.exceptions property is set and
				// the frame has not been stopped.
				if (Boolean.getBoolean("browser.parser.exceptions")) {
					if (documentImpl != null && ((DocumentImpl) documentImpl).getFrameInfo() != null && !((DocumentImpl) documentImpl).getFrameInfo().isStopped()) {
						System.out.println("EXCEPTION value " + strVal + " parentURL " + parentURL);
						thr.printStackTrace();
					}
				}
			}
		}
		valueList.putAt (valueList.indexOf (4626818), 4626818, strVal);
	}
	
	/**
	 * @param value shorthand background entry to decompose
	 */
	public static void parseShorthandBackground(HTMLDocumentImpl documentImpl, CSSProperties valueList, String value, boolean absURLs)
	{
		String[] strValues = BrowserUtils.parseStrings(value);
		// Bit 0 is image, 1 repeat, 2 attachment, 3 position and 4 color. A word that matches only
		// slots already filled, or no slot at all, is dropped.
		short valState = 0;
		
		int length = strValues.length;
		int index = 0;
		while (index < length)
		{
			// For "url(bg.png) no-repeat left top", "bg.png" becomes the image, "no-repeat" the
			// repeat, and "left top" is joined into one position.
			String strVal = strValues[index++];
			
			// *** Image
			// background-image detected by url(), // or . in the attr
			if (((valState & ( 1 << 0)) == 0) && isImage (strVal))
			{
				// url ( xxx ) - remove it
				if (strVal.startsWith("url"))
				{
					strVal = strVal.substring (4, strVal.length() - 1);
				}
				// url ( <quotation> xxx <quotation> ) - remove it
				if (strVal.startsWith("\"") || strVal.startsWith("'"))
				{
					// Removes the surrounding quotes, so "'a.png'" becomes "a.png".
					strVal = strVal.substring(1, strVal.length() - 1);
				}
				if ((!absURLs) && !strVal.startsWith("http:") && !strVal.startsWith("//")&& !strVal.startsWith("https:"))
				{
					
					URL parentURL = null;
					try{
						// The base href is applied only outside an imported style sheet, and the
						// imported style sheet URL after it. A null
						// documentImpl throws here and lands in the catch, leaving the URL as
						// written.
                        parentURL = ((HTMLParser) ((DocumentImpl) documentImpl).getFrameInfo().getParser()).
                        	lastImportedCSSURL;
						String baseHref = documentImpl.getBaseHref();
						if (baseHref != null && (parentURL == null || parentURL.toString().equals(String.valueOf(((DocumentImpl) documentImpl).getFrameInfo().getURL())))) {
							strVal = BrowserUtils.combineURLtoString(baseHref, strVal);
						}
						if (parentURL != null) {
		                    strVal = ParseURL.resolveURL(parentURL.toString(), strVal);
						}
					} catch(Throwable thr) {
						if (Boolean.getBoolean("browser.parser.exceptions")) {
							if (documentImpl != null && ((DocumentImpl) documentImpl).getFrameInfo() != null && !((DocumentImpl) documentImpl).getFrameInfo().isStopped()) {
								System.out.println("EXCEPTION value " + value + " bgimage : " + strVal + " parentURL " + parentURL);
								thr.printStackTrace();
							}
						}
					}					
				}
				valueList.putAt (valueList.indexOf (4626818), 4626818, strVal);
				valState |= 1 << 0;
				continue;
			}
	
			// *** Repeat
			if (((valState & ( 1 << 1)) == 0) && isRepeat (strVal))
			{
				valueList.put (20355202, strVal, null, false);
				valState |= 1 << 1;
				continue;
			}
			
			// *** Attachment
			if (((valState & ( 1 << 2)) == 0) && isAttachment (strVal))
			{
				valueList.put (20726850, strVal, null, false);
				valState |= 1 << 2;
				continue;
			}
			
			// *** Position
			// Two subsequent position values are joined into one
			if (((valState & ( 1 << 3)) == 0) && isPosition (strVal))
			{
				String position = strVal;
				// At most one following word is joined. A third position word finds the position
				// slot filled and is only tested as a color.
				if ((index < length) && isPosition (strValues[index]))
				{
					position += (" " + (strValues[index++]));
				}
				valueList.put (13736194, position, null, false);
				valState |= 1 << 3;
				continue;
			}
			
			// *** Color
			if (((valState & ( 1 << 4)) == 0) && isColor (strVal))
			{
				valueList.put (18258370, strVal, null, false);
				valState |= 1 << 4;
			}
		}
	}
	
	static boolean isImage (String value)
	{
		// True for url(...), for any token containing "//", and for a token containing a '.'
		// that is not a fractional length.
		boolean result = value.startsWith("url(") && value.endsWith(")");
		if (!result)
		{
			result = value.indexOf("//") != -1;
		}
		if (!result)
		{
			// "0.5em" and "-1.5px" count as lengths, not images, while "bg.png" counts as an
			// image.
			result = value.indexOf('.') != -1 && !value.matches("-?\\d*\\.\\d+(px|em|ex|pt|pc|cm|mm|in|%)?");
		}
		if (DEBUG_CSS_IMAGES)
		{
			System.out.println("isImage " + result + " for " + value);
		}
		return result;
	}
	
	static boolean isRepeat (String value)
	{
		return (value.equals ("repeat-x")) || (value.equals ("repeat-y")) || (value.equals ("repeat")) || (value.equals ("no-repeat"));
	}
	
	static boolean isAttachment (String value)
	{
		return (value.equals ("fixed")) || (value.equals ("scroll"));
	}
	
	static boolean isPosition (String value)
	{
		// Any word starting with a digit counts, such as "10px" or "50%", but "-5px" does not.
		return (value.equals ("top"))||(value.equals ("bottom"))||(value.equals ("left"))||(value.equals ("right"))||(value.equals ("center")) || ((value.length() > 0) && Character.isDigit (value.charAt(0)));
	}
	
	static boolean isColor (String value)
	{
		// A word is a color exactly when ParserTools.toColorParam yields a non-null value for it.
		return ParserTools.toColorParam (value) != null;
	}
	
}
