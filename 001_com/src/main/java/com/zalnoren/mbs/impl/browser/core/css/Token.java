/*
 * Holds a lexical token as a numeric type plus optional text. It also provides shared prebuilt
 * tokens for fixed punctuation, operators, comment delimiters and a few pseudo-class names.
 */
package com.zalnoren.mbs.impl.browser.core.css;

public class Token implements Cloneable {

	public int type = 20;
	public String text = null;


	/**
	 * Leaves text null. CACHED_EOF is built this way.
	 */
	public Token(int type) {
		this.type = type;		
	}

	public Token(int type, String text) {
		this.type = type;		
		this.text = text;
	}

	/**
	 * Formats as ["text"<type>], so CACHED_COLON prints [":"<9>] and CACHED_EOF prints
	 * ["null"<21>].
	 */
	public String toString() {
		return  "[\"" + text + "\"<" + type + ">]";
	}

	/**
	 * The cached tokens are single shared, non-final instances, so changing their fields changes
	 * every place that uses them.
	 */
	public static Token CACHED_EQUAL = new Token(16, "=");

	public static Token CACHED_STAR= new Token(15, "*");

	public static Token CACHED_S = new Token(127, " ");

	public static Token CACHED_COLON = new Token(9, ":");

	public static Token CACHED_SEMI = new Token(0, ";");

	public static Token CACHED_EOF = new Token(21);

	public static Token CACHED_DOT = new Token(8, ".");

	public static Token CACHED_COMMA = new Token(10, ",");

	public static Token CACHED_LCURLY = new Token(1, "{");

	public static Token CACHED_RCURLY = new Token(2, "}");

	public static Token CACHED_LPAREN = new Token(3, "(");

	public static Token CACHED_RPAREN = new Token(4, ")");

	public static Token CACHED_LBRACK = new Token(5, "[");

	public static Token CACHED_RBRACK = new Token(6, "]");

	public static Token CACHED_PLUS = new Token(12, "+");

	public static Token CACHED_MINUS = new Token(13, "-");

	public static Token CACHED_GT = new Token(14, ">");

	public static Token CACHED_INCLUDES = new Token(124, "~=");

	public static Token CACHED_DASHMATCH = new Token(123, "|=");

	/**
	 * The opening and closing comment-delimiter tokens share type 126 and differ only in text.
	 */
	public static Token CACHED_CDO = new Token(126, "<!--");

	public static Token CACHED_CDC = new Token(126, "-->");

	//pseudo-class identifiers
	public static Token CACHED_IDENT_LINK = new Token(121, "link");
	/**
	 * All pseudo-class identifier tokens share type 121, so only their text tells them apart.
	 */
	public static Token CACHED_IDENT_VISITED = new Token(121, "visited");
	public static Token CACHED_IDENT_ACTIVE = new Token(121, "active");
}
