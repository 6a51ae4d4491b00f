package com.zalnoren.mbs.impl.browser.core.parser;

import java.util.HashSet;

/**
 * Turns tag, attribute and CSS names into the int ids the browser keys them by, and back.
 * <p>
 * Each character counts as a 5-bit code: a letter its place in the alphabet (either case), '-' 24,
 * '/' 27 and a position past the end of the name 28; any other character counts as its distance
 * from 'A', so a digit gives a negative code that fills the high bits of the id.
 * <ul>
 * <li>tag id: length &lt;&lt; 20 | last &lt;&lt; 15 | third &lt;&lt; 10 | second &lt;&lt; 5 | first,
 * so "BR" is 0x28F221 and the end tag "/BR" gets its own id;</li>
 * <li>CSS/attribute id: the characters at n/8, 3n/4, n/4, n/2 and n-1 of a name of length n in
 * bits 0, 5, 10, 15 and 20, so "width" is 7447158.</li>
 * </ul>
 * Names that share these characters share an id. Only the names listed here are known: for others
 * cssGetKeyByValue answers null.
 */
public class ParserConstants {

	/** Code of a character position past the end of a tag name. */
	private static final int NO_CHAR = 28;

	/** HTML attribute names. */
	private static final String[] ATTRIBUTES = {
		"abbr", "accept", "accept-charset", "accesskey", "action", "align", "alink", "alt", "archive",
		"autostart", "axis", "background", "behavior", "bgcolor", "bgproperties", "border",
		"border-color", "bordercolor", "bottommargin", "cellpadding", "cellspacing", "char", "charoff",
		"charset", "checked", "cite", "class", "classid", "clear", "code", "codebase", "codetype",
		"color", "cols", "colspan", "compact", "content", "coords", "data", "datetime", "declare",
		"defer", "dir", "direction", "disabled", "enctype", "event", "face", "for", "frame",
		"frameborder", "headers", "height", "hidden", "href", "hreflang", "hspace", "http-equiv", "id",
		"ismap", "label", "lang", "language", "leftmargin", "link", "longdesc", "loop", "marginheight",
		"marginwidth", "maxlength", "media", "method", "multiple", "name", "nohref", "noresize",
		"noshade", "nowrap", "object", "onblur", "onchange", "onclick", "ondblclick", "onfocus",
		"onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown", "onmousemove", "onmouseout",
		"onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload", "profile", "prompt",
		"readonly", "rel", "rev", "rightmargin", "rows", "rowspan", "rules", "scheme", "scope",
		"scrollamount", "scrolldelay", "scrolling", "selected", "shape", "size", "span", "src",
		"standby", "start", "style", "summary", "tabindex", "target", "text", "title", "topmargin",
		"type", "usemap", "valign", "value", "valuetype", "version", "vlink", "vspace", "width"
	};

	/** CSS properties. */
	private static final String[] CSS_PROPERTIES = {
		"azimuth", "background", "background-attachment", "background-color", "background-image",
		"background-position", "background-repeat", "border", "border-bottom", "border-bottom-color",
		"border-bottom-style", "border-bottom-width", "border-collapse", "border-color", "border-left",
		"border-left-color", "border-left-style", "border-left-width", "border-right",
		"border-right-color", "border-right-style", "border-right-width", "border-spacing",
		"border-style", "border-top", "border-top-color", "border-top-style", "border-top-width",
		"border-width", "bottom", "caption-side", "clear", "clip", "color", "content",
		"counter-increment", "counter-reset", "cue", "cue-after", "cue-before", "cursor", "direction",
		"display", "elevation", "empty-cells", "float", "font", "font-family", "font-size",
		"font-size-adjust", "font-stretch", "font-style", "font-variant", "font-weight", "height",
		"left", "letter-spacing", "line-height", "list-style", "list-style-image", "list-style-position",
		"list-style-type", "margin", "margin-bottom", "margin-left", "margin-right", "margin-top",
		"marker-offset", "marks", "max-height", "max-width", "min-height", "min-width", "orphans",
		"outline", "outline-color", "outline-style", "outline-width", "overflow", "padding",
		"padding-bottom", "padding-left", "padding-right", "padding-top", "page", "page-break-after",
		"page-break-before", "page-break-inside", "pause", "pause-after", "pause-before", "pitch",
		"pitch-range", "play-during", "position", "quotes", "richness", "right", "size", "speak",
		"speak-header", "speak-numeral", "speak-punctuation", "speech-rate", "stress", "table-layout",
		"text-align", "text-decoration", "text-indent", "text-shadow", "text-transform", "top",
		"unicode-bidi", "vertical-align", "visibility", "voice-family", "volume", "white-space",
		"widows", "width", "word-spacing", "z-index"
	};

	/** CSS properties whose value is inherited from the parent element. */
	private static final String[] INHERITED = {
		"azimuth", "border-collapse", "border-spacing", "caption-side", "color", "cursor", "direction",
		"elevation", "empty-cells", "font", "font-family", "font-size", "font-style", "font-variant",
		"font-weight", "letter-spacing", "line-height", "list-style", "list-style-image",
		"list-style-position", "list-style-type", "orphans", "page", "pitch", "pitch-range", "quotes",
		"richness", "speak", "speak-header", "speak-numeral", "speak-punctuation", "speech-rate",
		"stress", "text-align", "text-indent", "text-transform", "visibility", "voice-family", "volume",
		"white-space", "widows", "word-spacing"
	};

	private static final HashIntObjNS keys = new HashIntObjNS(ATTRIBUTES.length + CSS_PROPERTIES.length, 1.0f);
	private static final HashSet cssProperties = new HashSet();
	private static final HashSet inherited = new HashSet();

	static {
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			keys.put(cssHash(ATTRIBUTES[i]), ATTRIBUTES[i]);
		}
		for (int i = 0; i < CSS_PROPERTIES.length; i++) {
			keys.put(cssHash(CSS_PROPERTIES[i]), CSS_PROPERTIES[i]);
			cssProperties.add(CSS_PROPERTIES[i]);
		}
		for (int i = 0; i < INHERITED.length; i++) {
			inherited.add(new Integer(cssHash(INHERITED[i])));
		}
	}

	private static int code(char ch) {
		if (ch >= 'a' && ch <= 'z') {
			return ch - 'a';
		}
		if (ch == '-') {
			return 24;
		}
		if (ch == '/') {
			return 27;
		}
		return ch - 'A';
	}

	private static int tagHash(char first, char second, char third, char last, int length) {
		return length << 20 | code(last) << 15 | (length > 2 ? code(third) : NO_CHAR) << 10
				| (length > 1 ? code(second) : NO_CHAR) << 5 | code(first);
	}

	/**
	 * @return the id of a tag name, 0 for an empty name
	 */
	public static int tagHash(String name) {
		int n = name.length();
		if (n == 0) {
			return 0;
		}
		return tagHash(name.charAt(0), n > 1 ? name.charAt(1) : ' ', n > 2 ? name.charAt(2) : ' ',
				name.charAt(n - 1), n);
	}

	/**
	 * @return the id of the tag name held by the buffer, 0 for an empty buffer
	 */
	public static int tagHash(CharBuffer name) {
		int n = name.length();
		if (n == 0) {
			return 0;
		}
		return tagHash(name.charAt(0), n > 1 ? name.charAt(1) : ' ', n > 2 ? name.charAt(2) : ' ',
				name.charAt(n - 1), n);
	}

	/**
	 * @return the id of an attribute, CSS property or CSS keyword, 0 for an empty name
	 */
	public static int cssHash(String name) {
		int n = name.length();
		if (n == 0) {
			return 0;
		}
		return code(name.charAt(n / 8)) | code(name.charAt(n * 3 / 4)) << 5 | code(name.charAt(n / 4)) << 10
				| code(name.charAt(n / 2)) << 15 | code(name.charAt(n - 1)) << 20;
	}

	/**
	 * @return the id of the name held by the buffer, 0 for an empty buffer
	 */
	public static int cssHash(CharBuffer name) {
		int n = name.length();
		if (n == 0) {
			return 0;
		}
		return code(name.charAt(n / 8)) | code(name.charAt(n * 3 / 4)) << 5 | code(name.charAt(n / 4)) << 10
				| code(name.charAt(n / 2)) << 15 | code(name.charAt(n - 1)) << 20;
	}

	/**
	 * @return the attribute or CSS property name of an id, null when no known name has it
	 */
	public static String cssGetKeyByValue(int id) {
		return (String) keys.get(id);
	}

	/**
	 * @return true when the CSS property is inherited by child elements
	 */
	public static boolean getInheritanceFor(int cssPropertyId) {
		return inherited.contains(new Integer(cssPropertyId));
	}

	/**
	 * @param jsName a style property as named in JavaScript, e.g. "fontSize"
	 * @return true when it names a known CSS property
	 */
	public static boolean isSupportedCssJSProperty(String jsName) {
		StringBuffer name = new StringBuffer(jsName.length() + 4);
		for (int i = 0; i < jsName.length(); i++) {
			char ch = jsName.charAt(i);
			if (ch >= 'A' && ch <= 'Z') {
				name.append('-').append((char) (ch + 32));
			} else {
				name.append(ch);
			}
		}
		return cssProperties.contains(name.toString());
	}
}
