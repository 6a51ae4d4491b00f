package com.zalnoren.mbs.impl.browser.core.parser;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mgui.gfx.Color;

/**
 * This class provides methods for transforming html numerical or color
 * parameters to values usable by the API.
 */
public class ParserTools {

	/**
	 * When true, every toColorParam call prints its argument and a stack trace to standard output.
	 */
	public static boolean DUMP_COLORS = false;
	
	// unit codes are built from the upper case letters of the unit name
	private static final int UNIT_PX = ('P'<<8) | 'X';
	private static final int UNIT_PT = ('P'<<8) | 'T';
	private static final int UNIT_CM = ('C'<<8) | 'M';
	private static final int UNIT_MM = ('M'<<8) | 'M';
	private static final int UNIT_EX = ('E'<<8) | 'X';
	private static final int UNIT_IN = ('I'<<8) | 'N';
	private static final int UNIT_PC = ('P'<<8) | 'C';
	private static final int UNIT_EM = ('E'<<8) | 'M';
	private static final int UNIT_FT = ('F'<<8) | 'T';
	/**
	 * The percent code 1 cannot collide with a letter code, which is at least 'A'<<8.
	 */
	private static final int UNIT_PERCENT = 1;

	/** Converts a string representing a decimal number to an integer
	 * @param strInt String representing a decimal number
	 * @return The decimal number or 0 if not found
	 */
	final static int decStrToInt(String strInt) {
		// Reads leading digits only, after trimming. " 12px" gives 12, and an empty string or a
		// non-digit start such as "-5" gives 0. A null argument throws NullPointerException.
		int number = 0;
		strInt = strInt.trim();

		for (int iCurrPos = 0; iCurrPos < strInt.length(); iCurrPos++) {
			char ch = strInt.charAt(iCurrPos);
			if ((ch < '0') || (ch > '9')) break;
			number = number * 10 + (ch - '0');
		}

		return number;
	}

	/** Converts a part of a CharBuffer representing a decimal number to an integer
	 * @param buf An CharBuffer containing a decimal number
	 * @param start The position in the CharBuffer to start parsing
	 * @return The decimal number or 0 if not found
	 */
	final static int decStrToInt(CharBuffer buf, int start) {
		// Same rule as the String version, running from start to the end of buf. There is no
		// trimming, so a leading space gives 0.
		int number = 0;

		for (int iCurrPos = start; iCurrPos < buf.length(); iCurrPos++) {
			char ch = buf.charAt(iCurrPos);
			if ((ch < '0') || (ch > '9')) break;
			number = number * 10 + (ch - '0');
		}

		return number;
	}

	/** Converts a string representing a hexadecimal number to an integer
	 * @param strInt String representing a hexadecimal number
	 * @return The hexadecimal number or -1 if it contains a non hexadecimal character
	 */
	static int hexStrToInt(String strInt) {
		// Digits are read from the right, and the base grows by 16 each step: "1F" is 15*1 + 1*16
		// = 31. Any other character, including '#', "0x" or inner spaces, gives -1. An empty
		// string gives 0.
		int base = 1;
		int number = 0;
		strInt = strInt.trim();

		for (int i = strInt.length() - 1; i >= 0; i--) {
			char ch = strInt.charAt(i);
			if ((ch >= '0') && (ch <= '9')) {
				number += (ch - '0') * base;
			} else if ((ch >= 'a') && (ch <= 'f')) {
				number += (ch - 'a' + 10) * base;
			} else if ((ch >= 'A') && (ch <= 'F')) {
				number += (ch - 'A' + 10) * base;
			} else {
				return -1;
			}
			base = base * 16;
		}

		return number;
	}

	/** Converts a part of a CharBuffer representing a hexadecimal number to an integer
	 * @param buf An CharBuffer containing a hexadecimal number
	 * @param start The position in the CharBuffer to start parsing
	 * @return The hexadecimal number or -1 if it contains a non hexadecimal character
	 */
	static int hexStrToInt(CharBuffer buf, int start) {
		// Parses from start through the last character of buf, with the same rules.
		int base = 1;
		int number = 0;

		for (int i = buf.length() - 1; i >= start; i--) {
			char ch = buf.charAt(i);
			if ((ch >= '0') && (ch <= '9')) {
				number += (ch - '0') * base;
			} else if ((ch >= 'a') && (ch <= 'f')) {
				number += (ch - 'a' + 10) * base;
			} else if ((ch >= 'A') && (ch <= 'F')) {
				number += (ch - 'A' + 10) * base;
			} else {
				return -1;
			}
			base = base * 16;
		}

		return number;
	}

	/**
	 * Returns one byte color string from a (RGB) Color object
	 * @param cl :the Color for convertion
	 */
	public static String colorToString(Color cl) {
		// The result is six upper case hex digits without '#': (255, 0, 128) gives "FF0080".
		return intToHexString(cl.getRed()) + "" + intToHexString(cl.getGreen()) + "" + intToHexString(cl.getBlue());
	}

	/**
	 * Returns one byte string from a integer (intVal = 0x000000FF - 0x00000000)
	 * @param intVal : the intVal for convertion
	 */
	public static String intToHexString(int intVal) {
		// The high digit comes first: 200 splits into 12 and 8, giving "C8". getHexChar turns any
		// digit above 15 into 'F'.
		int intHex = intVal % 16;
		int intDec = intVal / 16;
		return getHexChar(intDec) + "" + getHexChar(intHex);
	}

	static char getHexChar(int hexInt) {
		if (hexInt < 10) {
			return (char) (48 + hexInt);
		}
		switch (hexInt) {
			case 10 :
				return 'A';
			case 11 :
				return 'B';
			case 12 :
				return 'C';
			case 13 :
				return 'D';
			case 14 :
				return 'E';
			case 15 :
				return 'F';
			default :
				return 'F';
		}
	}

	/**
	 * Prepares an int parameter from a string. Returns -1 if the string is null.
	 * @param s :
	 *            the string for convertion
	 */
	public static int toIntParam(String s) {
		// Null maps to -1, while an unparsable string maps to 0 through decStrToInt.
		if (s == null) {
			return -1;
		}

		return decStrToInt(s);
	}

	/**
	 * Converts a color string to a Color object
	 * @param s :
	 *            text color in string format (rgb(,,),#xxxxx or name of color)
	 *            <p1>: rgb(,,) -> decimal values <p1>: #xxxxxx - one byte
	 *            hexadecimal values
	 */
	public static Color toColorParam(String s) {
		// These defaults are always overwritten by one of the branches below.
		int red = 255, green = 255, blue = 255;

		// Null and one-character strings give null.
		if (s == null || s.length() < 2)
			return null;

		if (DUMP_COLORS) {
			System.out.println("getting color " + s);
			Thread.dumpStack();
		}

		// Names are tried first. A miss falls through to the rgb and bare hex parsing, so "abc"
		// without '#' is read as a short hex color.
		if (s.charAt(0) != '#' && s.length() > 2) {
			Color c = getCol(s);
			if (c!=null)
				return c;
		}
		
		if (s.startsWith("rgb")) {

			// Components are split at commas, or at spaces when there are no commas. Red runs from
			// '(' to the first separator, green to the last one, blue from the second one to ')'.
			// decStrToInt trims and stops at the first non-digit, so "rgb(10, 20, 30)" works, "50%"
			// counts as 50 and an rgba alpha after blue is ignored.
			red = decStrToInt( s.substring(s.indexOf('(') + 1,
					s.indexOf(',') == -1 ? s.indexOf(' ') : s.indexOf(',')));

			green = decStrToInt( s.substring((s.indexOf(',') == -1 ? s.indexOf(' ') : s
					.indexOf(',')) + 1, s.lastIndexOf(',') == -1 ? s
					.lastIndexOf(' ') : s.lastIndexOf(',')));

			blue = decStrToInt( s.substring((s.indexOf(',') == -1 ? s.indexOf(' ', s
					.indexOf(' ') + 1) : s.indexOf(',', s.indexOf(',') + 1)) + 1, s.lastIndexOf(')')));
		}

		else {
			// A string too short for its form throws StringIndexOutOfBoundsException, which
			// becomes a null result.
			try {
				int iCurrPos = s.charAt(0) == '#' ? 1 : 0;
				// Strings shorter than five characters use the short form, each digit times 17:
				// "#f80" gives 255, 136, 0. Longer strings take two digits per component.
				red   = ((s.length() < 5) ? 17 * asciiToInt(s.charAt(iCurrPos++)) : 16 * asciiToInt(s.charAt(iCurrPos++)) + asciiToInt(s.charAt(iCurrPos++)));
				green = ((s.length() < 5) ? 17 * asciiToInt(s.charAt(iCurrPos++)) : 16 * asciiToInt(s.charAt(iCurrPos++)) + asciiToInt(s.charAt(iCurrPos++)));
				// The last digit may be missing: "#12345" ends with blue 0x50.
				blue  = ((s.length() < 5) ? 17 * asciiToInt(s.charAt(iCurrPos++)) : 16 * asciiToInt(s.charAt(iCurrPos++)) + (iCurrPos==s.length()?0:asciiToInt(s.charAt(iCurrPos++))));
			} catch (StringIndexOutOfBoundsException e) {// bad color defined
				red = green = blue = -1;
			}
		}
		// asciiToInt gives -1 for a non-hex character. In a component's first digit that makes the
		// component negative and the result null.
		return ((red < 0) || (green < 0) || (blue < 0)) ? null : new Color(red, green, blue);
	}
	/**
	 * Creates a simple hash number representing the string. The string particullary
	 * represents color name in this case.
	 */
	private static int hash(String str){
		// Packs the first three letters, the length and the last letter into one int, folding
		// upper case onto lower case. "red" gives 4<<20 | 3<<15 | 3<<10 | 17<<5 | 3 = 4296227.
		// Only these parts are compared, so names that share them, and strings that are no color
		// name at all, land on the same case. The string needs at least three characters because
		// charAt(2) is read.
		int l = str.length();
		char ch = str.charAt(0); int c0 =ch < 'a' ? ch+32 : ch;  c0 -= 'a'; 
		ch = str.charAt(1); int c1 =ch < 'a' ? ch+32 : ch;  c1 -= 'a'; 
		ch = str.charAt(2); int c2 =ch < 'a' ? ch+32 : ch;  c2 -= 'a'; 
		ch = str.charAt(str.length()-1);
		int c3 =ch < 'a' ? ch+32 : ch;  c3 -= 'a'; 
		
		return c1<<20 | c2<<15 | l<<10 | c0<<5 | c3;
	}
	/**
	 * Returns a Color object representing the color with the specified name or null
	 * @param col :
	 *            one of color name from HTML special color names colors
	 */
	private static Color getCol(String col) {
		Color cl = null;
		// Cases whose comment lists two names share a hash and are told apart by one later letter.
		int hash = hash(col);
		switch (hash) {
			case 107588 : // hash("cadetblue");
				cl = new Color(95, 158, 160);
				break;
			case 110157 : // hash("saddlebrown");
				cl = new Color(139, 69, 19);
				break;
			case 204160 : // hash("magenta");
				cl = Color.magenta;
				break;
			case 271566 : // hash("gainsboro");
				cl = new Color(220, 220, 220);
				break;	
			case 367181 : // hash("salmon");
				cl = new Color(250, 128, 114);
				break;
			case 370157 : // hash("palegreen");
				cl = new Color(152, 251, 152);
				break;
			case 374243 : // hash("palegoldenrod"); palevioletred
				// "palegoldenrod" and "palevioletred" first differ at index 4.
				if ((char)(col.charAt(4)|32) == 'g')
					cl = new Color(238, 232, 170);
				else
					cl = new Color(219, 112, 147);
				break;
			case 374244 : // hash("paleturquoise");
				cl = new Color(175, 238, 238);
				break;
			case  429677 : // hash("tan");
				cl = new Color(210, 180, 140);
				break;
			case 436813 : // hash("sandybrown");
				cl = new Color(244, 164, 96);
				break;			
			case 502255 : // hash("papayawhip");
				cl = new Color(255, 239, 213);
				break;
			case 563597 : // hash("maroon");
				cl = new Color(128, 0, 0);
				break;
			case 564323 : // hash("darkred");
				cl = new Color(139, 0, 0);
				break;
			case 565348 : // hash("darkblue");
				cl = new Color(0, 0, 139);
				break;
			case 565357 : // hash("darkcyan");
				cl = new Color(0, 139, 139);
				break;
			case 565368 : // hash("darkgray");
				cl = new Color(169, 169, 169);
				break;
			case 566376 : // hash("darkkhaki");
				cl = new Color(189, 183, 107);
				break;
			case 566381 : // hash("darkgreen");
				cl = new Color(0, 100, 0);
				break;
			case 567395 : // hash("darkorchid");
				cl = new Color(153, 50, 204);
				break;
			case 567396 : // hash("darkorange");
				cl = new Color(255, 140, 0);
				break;
			case 567405 : // hash("darksalmon");
				cl = new Color(233, 150, 122);
				break;
			case 567411 : // hash("darkviolet");
				cl = new Color(148, 0, 211);
				break;
			case 568416 : // hash("darkmagenta");
				cl = new Color(139, 0, 139);
				break;
			case 569453 : // hash("darkseagreen");
				cl = new Color(143, 188, 143);
				break;	
			case 570467 : // hash("darkgoldenrod");
				cl = new Color(184, 134, 11);
				break;
			case 570468 : // hash("darkslateblue"); darkturquoise
				if ((char)(col.charAt(4)|32) == 's')
					cl = new Color(72, 61, 139);
				else
					cl = new Color(0, 206, 209);
				break;
			case 570488 : // hash("darkslategray");
				cl = new Color(47, 79, 79);
				break;
			case 571501 : // hash("darkolivegreen");
				cl = new Color(85, 107, 47);
				break;
			case 692664 : // hash("navy");
				cl = new Color(0, 0, 128);
				break;
			case 696689 : // hash("lavender");
				cl = new Color(230, 230, 250);
				break;
			case 699812 : // hash("navajowhite");
				cl = new Color(255, 222, 173);
				break;
			case 701799 : // hash("lavenderblush");
				cl = new Color(255, 240, 245);
				break;
			case 730477 : // hash("lawngreen");
				cl = new Color(124, 252, 0);
				break;
			case 4199019 : // hash("teal");
				cl = new Color(0, 128, 128);
				break;
			case 4203083 : // hash("seashell");
				cl = new Color(255, 245, 238);
				break;
			case 4203085 : // hash("seagreen");
				cl = new Color(46, 139, 87);
				break;
			case 4204005 : // hash("peachpuff");
				cl = new Color(255, 218, 185);
				break;
			case 4296227 : // hash("red");
				cl = Color.red;
				break;
			case 4303236 : // hash("mediumblue");
				cl = new Color(0, 0, 205);
				break;
			case 4305283 : // hash("mediumorchid");
				cl = new Color(186, 85, 211);
				break;
			case 4305284 : // hash("mediumpurple");
				cl = new Color(147, 112, 219);
				break;
			case 4307341 : // hash("mediumseagreen");
				cl = new Color(60, 179, 113);
				break;
			case 4308355 : // hash("mediumvioletred");
				cl = new Color(199, 21, 133);
				break;
			case 4308356 : // hash("mediumslateblue"); mediumturquoise
				if ((char)(col.charAt(6)|32) == 's')
					cl = new Color(123, 104, 238);
				else
					cl = new Color(72, 209, 204);
				break;
			case 4309380 : // hash("mediumaquamarine");
				cl = new Color(102, 205, 170);
				break;
			case 4310413 : // hash("mediumspringgreen");
				cl = new Color(0, 250, 154);
				break;
			case 4333674 : // hash("deeppink");
				cl = new Color(255, 20, 147);
				break;
			case 4336740 : // hash("deepskyblue");
				cl = new Color(0, 191, 255);
				break;
			case 4461604 : // hash("beige");
				cl = new Color(245, 245, 220);
				break;	
			case 4561686 : // hash("yellow");
				cl = Color.yellow;
				break;
			case 4566797 : // hash("yellowgreen");
				cl = new Color(154, 205, 50);
				break;
			case 4600173 : // hash("lemonchiffon");
				cl = new Color(255, 250, 205);
				break;
			case 4755956 : // hash("peru");
				cl = new Color(205, 133, 63);
				break;
			case 7345480 : // hash("khaki");
				cl = new Color(240, 230, 140);
				break;
			case 7350340 : // hash("chartreuse");
				cl = new Color(127,255,0);
				break;
			case 7476947 : // hash("wheat");
				cl = new Color(245, 222, 179);
				break;
			case 7608004 : // hash("white");
				cl = Color.white;
				break;
			case 7609956 : // hash("thistle");
				cl = new Color(216, 191, 216);
				break;
			case 7613124 : // hash("whitesmoke");
				cl = new Color(245, 245, 245);
				break;	
			case 7808068 : // hash("chocolate");
				cl = new Color(210, 105, 30);
				break;
			case 7809220 : // hash("ghostwhite");
				cl = new Color(248, 248, 255);
				break;
			case 8499588 : // hash("midnightblue"); 
				cl = new Color(25, 25, 112);
				break;
			case 8526400 : // hash("sienna");
				cl = new Color(160, 82, 45);
				break;
			case 8594788 : // hash("lightblue");
				cl = new Color(173, 216, 230);
				break;
			case 8594794 : // hash("lightpink");
				cl = new Color(255, 182, 193);
				break;
			case 8594797 : // hash("lightcyan");
				cl = new Color(224, 255, 255);
				break;
			// This case also catches "lightgrey", which has the same length, first three letters
			// and last letter.
			case 8594808 : // hash("lightgray"); lightgrey
				cl = new Color(211, 211, 211);
				break;
			case 8595819 : // hash("lightcoral");
				cl = new Color (240, 128, 128);
				break;				
			case 8595821 : // hash("lightgreen");
				cl = new Color(144, 238, 144);
				break;
			case 8596845 : // hash("lightsalmon");
				cl = new Color(255, 160, 122);
				break;
			case 8596854 : // hash("lightyellow");
				cl = new Color(255, 255, 224);
				break;
			case 8597860 : // hash("lightskyblue");
				cl= new Color(135, 206, 250);
				break;	
			case 8598893 : // hash("lightseagreen");
				cl = new Color(32, 178, 170);
				break;
			case 8599908 : // hash("lightsteelblue");
				cl = new Color(176, 196, 222);
				break;
			case 8599928 : // hash("lightslategray");
				cl = new Color(119, 136, 153);
				break;
			case 8606070 : // hash("lightgoldenrodyellow");
				cl = new Color(250, 250, 210);
				break;	
			case 8755793 : // hash("silver");
				cl = Color.lightGray;
				break;
			case 8786276 : // hash("lime");
				cl = new Color(0, 255, 0);
				break;
			case 8789112 : // hash("dimgray");
				cl = new Color(105, 105, 105);
				break;
			case 8791405 : // hash("limegreen");
				cl = new Color(50, 205, 50);
				break;
			case 8819178 : // hash("pink");
				cl = new Color(255, 192, 203);
				break;
			case 8820077 : // hash("linen");
				cl = new Color(250, 240, 230);
				break;
			case 8824204 : // hash("mintcream");
				cl = new Color(245, 255, 250);
				break;
			case 8854195 : // hash("violet");
				cl = new Color(238, 130, 238);
				break;
			case 8955050 : // hash("firebrick");
				cl = new Color(178, 34, 34);
				break;
			case 8984612 : // hash("bisque");
				cl = new Color(255, 228, 196);
				break;
			case 8988036 : // hash("mistyrose");		
				cl = new Color(255, 228, 225);
				break;
			case 11279940 : // hash("skyblue");
				cl = new Color(135, 206, 235);
				break;
			case 11539498 : // hash("black");
				cl = Color.black;
				break;
			case 11544132 : // hash("slateblue");
				cl = new Color(106, 90, 205);
				break;
			case 11544152 : // hash("slategray");
				cl = new Color(112, 128, 144);
				break;
			case 11548707 : // hash("blanchedalmond");
				cl = new Color(255, 235, 205);
				break;
			case 11640260 : // hash("oldlace");
				cl = new Color(253, 245, 230);
				break;	
			case 11802052 : // hash("olive");
				cl = new Color(128, 128, 0);
				break;
			case 11805700 : // hash("aliceblue");
				cl = new Color(240, 248, 255);
				break;
			case 11806145 : // hash("olivedrab");
				cl = new Color(107, 142, 35);
				break;
			case 12004516 : // hash("floralwhite");
				cl = new Color(255, 250, 240);
				break;
			case 12193828 : // hash("blue");
				cl = Color.blue;
				break;
			case 12194284 : // hash("plum");
				cl = new Color(221, 160, 221);
				break;
			case 12199987 : // hash("blueviolet");
				cl = new Color(138, 43, 226);
				break;
			case 13736206 : // hash("indigo");
				cl = new Color(75, 0, 130);
				break;
			case 13739267 : // hash("indianred");
				cl = new Color(205, 92, 92);
				break;
			case 14094934 : // hash("snow");
				cl = new Color(255, 250, 250);
				break;
			case 14266372 : // hash("antiquewhite");
				cl = new Color(250, 235, 215);
				break;
			case 14754189 : // hash("moccasin");
				cl = new Color(255, 228, 181);
				break;
			case 14788708 : // hash("dodgerblue");
				cl = new Color(30, 144, 255);
				break;
			case 15044803 : // hash("gold");
				cl = new Color(255, 215, 0);
				break;
			case 15049923 : // hash("goldenrod");
				cl = new Color(218, 165, 32);
				break;
			case 15080046 : // hash("tomato");
				cl = new Color(255, 99, 71);
				break;
			case 15114486 : // hash("honeydew");
				cl = new Color(240, 255, 240);
				break;
			case 15242315 : // hash("coral");
				cl = new Color(255, 127, 80);
				break;
			case 15245386 : // hash("cornsilk");
				cl = new Color(255, 248, 220);
				break;
			case 15248557 : // hash("forestgreen");
				cl = new Color(34, 139, 34);
				break;
			case 15251524 : // hash("cornflowerblue");
				cl = new Color(100, 149, 237);
				break;
			case 15279661 : // hash("rosybrown");
			 	cl = new Color(188, 143, 143);
				break;
			case 15310058 : // hash("hotpink");
				cl = new Color(255, 105, 180);
				break;
			case 15411684 : // hash("powderblue");
				cl = new Color(176, 224, 230);
				break;
			case 15476260 : // hash("royalblue");
				cl = new Color(65, 105, 225);
				break;
			case 16297549 : // hash("springgreen");
				cl = new Color(0, 255, 127);
				break;
			case 17436672 : // hash("aqua");
				cl = new Color(0, 255, 255);
				break;
			case 17442820 : // hash("aquamarine");
				cl = new Color(127, 255, 212);
				break;
			case 17830104 : // hash("gray");
				cl = Color.gray;
				break;
			case 17832388 : // hash("orange");
				cl = new Color(255, 165, 0);
				break;
			case 17835459 : // hash("orangered");
				cl = new Color(255, 69, 0);
				break;
			case 17897923 : // hash("orchid");
				cl = new Color(218, 112, 214);
				break;
			case 17962189 : // hash("green");
				cl = new Color(0, 128, 0);
				break;
			case 17968342 : // hash("greenyellow");
				cl = new Color(173, 255, 47);
				break;
			case 18095181 : // hash("crimson");
				cl = new Color(220, 20, 60);
				break;
			case 18289709 : // hash("brown");
				cl = new Color(165, 42, 42);
				break;
			case 20063812 : // hash("steelblue");
				cl = new Color(70, 130, 180);
				break;	
			case 21044384 : // hash("fuchsia");
				cl = new Color(255, 0, 255);
				break;
			case 21535204 : // hash("purple");
				cl = new Color(128, 0, 128);
				break;
			case 21537827 : // hash("burlywood");
				cl = new Color(222, 184, 135);
				break;
			case 21538404 : // hash("turquoise");
				cl = new Color(64, 224, 208);
				break;
			case 22484248: // hash("ivory");
				cl = new Color(255, 255, 240);
				break;
			case 25169997: // hash("cyan");
				cl = Color.cyan;
				break;
			case 26874884: // hash("azure");
				cl = new Color(240, 255, 255);
				break;
		}

		return cl;
	}
	/**
	 * Converts an ascii char into an int number
	 * @param ch ascii char
	 * @return The number or -1 if not found
	 */
	private static int asciiToInt(char ch) {
		// Accepts 0-9, A-F and a-f; other characters give -1.
		if ( (ch > '/') && (ch < ':') ) 					return ch - '0';
		else if ( (ch > '@') && (ch < 'G') ) 				return ch - 'A' + 10;
		else if ( (ch > '`') && (ch < 'g') ) 				return ch - 'a' + 10;
		return -1;
	}

	/**
	 * Checks if a char is a digit within the decimal system
	 * @param ch char int the digit range
	 * @return boolean result
	 */
	public static boolean isDigit(char ch) {
		return (ch >= '0') && (ch <= '9');
	}

	/**
	 * Checks if a char is a lower or upper case letter (A - Z, a - z)
	 * @param ch char near the letter range
	 * @return boolean result
	 */
	public static boolean isLetter(char ch) {
		return (ch >= 'a') && (ch <= 'z') || (ch >= 'A') && (ch <= 'Z');
	}

	/**
	 * Transforms a lower case letter (a - z) to it's upper case counterpart
	 * @param ch char near the letter range
	 * @return uppercase letter if possible
	 */
	private static int getAsciiUpperCase(char ch) {
		// toPointParam calls this only with letters, so -30000 is not returned there.
		if ((ch >= 'a') && (ch <= 'z'))
			return ch - 0x020;
		else if ((ch >= 'A') && (ch <= 'Z'))
			return ch;
		return -30000;
	}

	/**
	 * The toFontSizeParam prepares a font size parameter from a string.
	 * It can parse values and return them in ours enum format or parse percentages
	 * @param str String sent by the parser
	 * @param elem Element which parameters are to be parsed
	 */
	public static int toFontSizeParam(String str, HTMLElementImpl elem){
		int fontsize = 2;

		// -30000 marks a missing or invalid size throughout this class.
		if ((str == null) || (str.length() == 0))
			return -30000;

		// Values starting with a letter are keywords, and unknown keywords give -30000. "larger"
		// and "smaller" are the medium size plus or minus 2.
		if (isLetter(str.charAt(0))) {
			if (str.equals("xx-small"))        fontsize = FontPanel.getFontSize(0);
			else if (str.equals("x-small"))    fontsize = FontPanel.getFontSize(1);
			else if (str.equals("small"))      fontsize = FontPanel.getFontSize(2);
			else if (str.equals("normal"))     fontsize = FontPanel.getFontSize(2);
			else if (str.equals("medium"))     fontsize = FontPanel.getFontSize(3);
			else if (str.equals("large"))      fontsize = FontPanel.getFontSize(4);
			else if (str.equals("x-large"))    fontsize = FontPanel.getFontSize(5);
			else if (str.equals("xx-large"))   fontsize = FontPanel.getFontSize(6);
			else if (str.equals("larger"))     fontsize = FontPanel.getFontSize(3)+2;
			else if (str.equals("smaller"))    fontsize = FontPanel.getFontSize(3)-2;
			else fontsize = -30000;
		} else {
			int defSize = 100;
			// Percentages are taken of the element's font size; other values use 100 as their
			// base.
			if (str.indexOf('%')!=-1){
				defSize = elem.getCSSPropertyValueOfFontSize();
			}
			fontsize = toPointParam(str, defSize, elem);
		}
		return fontsize;
	}



	/**
	 * The toFontSizeParam prepares a font size parameter from a string.
	 * It can parse values and return them in ours enum format or parse percentages
	 * @param str String sent by the parser
	 * @param def Default size used for percentages and relative units
	 */
	public static int toFontSizeParam(String str, int def) {
		int fontsize = -30000;

		if ((str == null) || (str.length() == 0))
			return -30000;

		if (isLetter(str.charAt(0))) {
			if (str.equals("xx-small"))        fontsize = FontPanel.getFontSize(0);
			else if (str.equals("x-small"))    fontsize = FontPanel.getFontSize(1);
			else if (str.equals("small"))      fontsize = FontPanel.getFontSize(2);
			else if (str.equals("normal"))     fontsize = FontPanel.getFontSize(2);
			else if (str.equals("medium"))     fontsize = FontPanel.getFontSize(3);
			else if (str.equals("large"))      fontsize = FontPanel.getFontSize(4);
			else if (str.equals("x-large"))    fontsize = FontPanel.getFontSize(5);
			else if (str.equals("xx-large"))   fontsize = FontPanel.getFontSize(6);
			else if (str.equals("larger"))     fontsize = FontPanel.getFontSize(3)+2;
			else if (str.equals("smaller"))    fontsize = FontPanel.getFontSize(3)-2;
			else fontsize = -30000;
		} else {
			// def serves both as the base for percentages and as the font size for em and ex.
			fontsize = toPointParam(str,def,def);
		}
		return fontsize;
	}

	
	/**
	 * Converts a point measurement to ours point format
	 */
	public static int toPointParam (String string, int defValue, HTMLElementImpl elem) {
		// The -100 font size is not read, because doCheck true takes the font size from elem.
		return toPointParam(string, defValue, elem, -100, true);
	}

	public static int toPointParam(String string, int defaultVal, HTMLElementImpl elem, int fontSize, boolean doCheck) {
		if ((string == null) || (string.length() == 0))
			return -30000;
		string = string.trim();
		int fontScale = 0;
		// The value is kept in fixed point with 10000 per unit, so "12.5" becomes 125000 before
		// any unit is applied.
		long result = 0;
		// This is the weight of the next fractional digit: 1000, 100, 10, 1, then 0. At most four
		// decimals count and later ones are ignored.
		long mul = 1000;
		boolean canReturn = false, dotFound = false;
		// Each suffix letter is shifted in as an upper case byte, so "px" gives ('P'<<8)|'X' and
		// matches UNIT_PX. Suffixes of other lengths match no case and are rounded as plain
		// numbers, like px.
		int unit = 0;
		
		for (int i = 0, n = string.length(); i < n; i++) {
			char c = string.charAt(i);

			// Only the first character may be a sign or a leading dot, as in ".5em". Any other
			// non-digit there makes the value invalid.
			if (i == 0){
				if (c == '-'){
					fontScale = -1;
					continue;
				} else if (c == '+'){
					fontScale = 1;
					continue;
				} else if (c == '.'){
					dotFound = true;
					continue;
				}
				if (!isDigit(c))
					return -30000;
			}

			if (c == '.'){
				dotFound = true;
			} else if (isDigit(c)){
				// A digit after the unit ends the parse, so "2px3" reads as 2px.
				if (unit!=0){
					break;
				}
				canReturn = true;
				if (dotFound){
					if (mul>0){
						result = result + (c - '0') * mul;
						mul = mul/10;
					}
				} else { result = result*10 + (c - '0') * 10000;}
			}
			else if (c == '%') {
				// After '%' further letters are not added to the unit, so "50%px" is still a
				// percentage.
				unit = UNIT_PERCENT;
			} else if (isLetter(c) && unit!=UNIT_PERCENT)
				unit = (unit<<8) | getAsciiUpperCase(c);
			else break;
		}

		// Without a single digit, as in "-" or ".px", the value is invalid.
		if (!canReturn)
			return -30000;
		switch (unit){
			case UNIT_IN:
				result = result * FontPanel.DPI;
				break;
			case UNIT_CM:
				// There are 2.54 cm per inch; the factor 100/254 keeps the arithmetic in integers.
				result = (100 * result * FontPanel.DPI)/254;
				break;
			case UNIT_MM:
				// There are 25.4 mm per inch, hence 100/2540.
				result = (100 * result * FontPanel.DPI)/2540;
				break;
			case UNIT_EX:
				// doCheck selects the element's font size. The overload taking an int passes a
				// null element with doCheck false, so elem must be non-null whenever doCheck is
				// true and an em or ex unit occurs.
				if (doCheck){
					// One ex is taken as half the font size.
					result = result * elem.getCSSPropertyValueOfFontSize() /2;
				} else {
					result = result * fontSize /2;
				}
				break;
			case UNIT_EM:
				if (doCheck){
					result = result * elem.getCSSPropertyValueOfFontSize();
				} else {
					result = result * fontSize;
				}
				break;
			case UNIT_PX:
				break;
			case UNIT_PT:
				result = (result * FontPanel.pointsPerPixel)/10000;
				break;
			case UNIT_PC:
				// There are six picas per inch.
				result = (result * FontPanel.DPI)/6;
				break;
			case UNIT_PERCENT:
				// Percentages are taken of defaultVal and rounded half away from zero. This return
				// skips the sign step below, so a leading '-' is applied here. "50%" with
				// defaultVal 16 gives 500000*16/100 = 80000, then +5000 and /10000 gives 8.
				result = (defaultVal * result)/100;
				if (fontScale == -1)
					result = -result;
				// sign of result do not changed after this
				if (result > 0)
					result += 5000;
				else if (result<0)
					result -= 5000;
				return (int)(result/10000);
			case UNIT_FT:
				// Maps the number to a FontPanel size index clamped to 0..6. "-1" gives 1 and any
				// other '-' value gives 0, "+n" gives n+2, and plain n gives n-1. "+1" gives 3,
				// "3" gives 2.
				int val = -30000; 
				if (fontScale == -1){
					val = (int)((result+5000)/10000);
					if (val != 1) val = 0;
				} else if (fontScale == 1){
					val = (int)((result+5000)/10000)+ 3 - 1;
				} else {
					val = (int)((result+5000)/10000) - 1;
				}
				if (val > 6) val = 6;
				else if (val < 0) val = 0;
				return FontPanel.getFontSize(val);
		}
		// Only '-' changes the sign; a leading '+' has no effect outside the ft unit.
		if (fontScale==-1){
			return (0 - (int)((result+5000)/10000));
		}
		// Rounds half up to whole units: (125000+5000)/10000 = 13.
		return (int)((result+5000)/10000);
	}

	/**
	 * No element is passed, so em and ex use fontSize.
	 */
	public static int toPointParam(String string, int defaultVal, int fontSize) {
		return toPointParam(string, defaultVal, null, fontSize, false);
	}

	public static int filterBorderWidth(String ret, HTMLElementImpl elem){
		ret = ret.trim();

		if (ret.length() == 0)
			return -30000;

		// Several space-separated widths reduce to the smallest one.
		if (ret.indexOf(' ') != -1){
			// use the smallest width
			String[] arr = BrowserUtils.parseStrings(ret);
			if (arr == null || arr.length == 0)
				return -30000;
			int min = filterBorderWidth(arr[0], elem);
			for (int i = 1; i < arr.length; i++) {
				int val = filterBorderWidth(arr[i], elem);
				if (min > val){
					min = val;
				}
			}
			return min;
		}

		// The keywords map to fixed widths 2, 4 and 6, ignoring case.
		if (ret.equalsIgnoreCase("thin"))
			return 2;
		else if (ret.equalsIgnoreCase("medium"))
			return 4;
		else if (ret.equalsIgnoreCase("thick"))
			return 6;

		return toPointParam(ret, 100, elem);
	}	
	public static void main(String[] args) {}

}
