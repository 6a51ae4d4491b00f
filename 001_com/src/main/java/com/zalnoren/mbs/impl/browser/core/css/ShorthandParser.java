/*
 * Expands four-sided CSS shorthands into per-side entries of a CSSProperties. Each public method
 * splits its value with BrowserUtils.parseStrings and writes every token through put under one of
 * four side ids. The border parser sorts tokens into width, style and color and routes them
 * through setBorderWidth, setBorderStyle or setBorderColor to setBorderBox, which writes one side
 * or all four. The box parsers pass their four ids to parseShorthandBox. Because the style and
 * color box parsers use the same ids as setBorderStyle and setBorderColor, both paths fill the
 * same entries.
 */
package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;

public class ShorthandParser {

	public static final int BORDER_ALL = -1;
    	public static final int BORDER_TOP = 0;
    	public static final int BORDER_BOTTOM = 1;
    	public static final int BORDER_LEFT = 2;
    	public static final int BORDER_RIGHT = 3;

	/**
	 * The side argument is one of the BORDER_* constants. BORDER_ALL applies every token to all
	 * four sides.
	 */
	public static void parseShorthandBorder(CSSProperties cssProperties, String value, int side) {
		boolean widthExisted = false;
        boolean typeExisted = false;

		String[] vals = BrowserUtils.parseStrings(value);

        String val;
        for (int i = 0; i < vals.length; i++){
            val = vals[i].toLowerCase();

			// A token starting with a digit is taken as a width without further checks, so "2px"
			// and "2em" both go to setBorderWidth.
			if (Character.isDigit(val.charAt(0))) {
				setBorderWidth(cssProperties, val, side);
				widthExisted = true;

			} else {
                switch(ParserConstants.cssHash(val)) {
					
				// border style keywords
				case 3375235:
				case 3520786:
				case 3782787:
				case 4241763:
				case 4301009:
				case 4634765:
				case 4671142:
				case 13738119:
				case 20526216:
				case 20533390:
					setBorderStyle(cssProperties, val, side);
					typeExisted = true;
					break;

				// thin, medium, thick
				case 10755155:
                case 12849804:
                case 13901235:
					setBorderWidth(cssProperties, val, side);
					widthExisted = true;
					break;

				default:
					// A token that is neither a style keyword nor a width keyword is stored as a
					// color only when ParserTools.toColorParam can read it. Otherwise it is
					// dropped.
					if (ParserTools.toColorParam(val) != null) {
						setBorderColor(cssProperties, val, side);
					}

					break;
				}
			}            		
		}

		// A style given without any width gets a 4px width on the same side(s), so "solid red"
		// yields style solid, color red and width 4px.
		if (typeExisted && !widthExisted) {
			setBorderWidth(cssProperties, "4px", side);
		}
	}	
	
	/**
	 * With a single value and no whitespace, it is applied to all four sides at once and no
	 * tokenizing is done.
	 */
	public static void parseShorthandBorderWidth(CSSProperties cssProperties, String value) {
		if (!(BrowserUtils.contentWhitespace(value))) {
            setBorderWidth(cssProperties, value, BORDER_ALL);
            return;
        } 

		String[] vals = BrowserUtils.parseStrings(value);
        int break_pos = vals.length;

        String val;		
        for (int i = 0; i < break_pos; i++){
			// At most four values are read, and any extra ones are ignored.
			if (i == 4) {
                return;

            }

			val = vals[i].toLowerCase();

			if (Character.isDigit(val.charAt(0))) {
				// The index decides the target. The first value sets all sides, and each later
				// value overwrites only some of them. For "1px 2px" all sides become 1px, then
				// left and right become 2px.
				switch (i) {
				case 0:
					setBorderWidth(cssProperties, val, BORDER_ALL);
					break;
					
				case 1:
					setBorderWidth(cssProperties, val, BORDER_LEFT);
					setBorderWidth(cssProperties, val, BORDER_RIGHT);
					break;
					
				case 2:
					setBorderWidth(cssProperties, val, BORDER_BOTTOM);
					break;
					
				case 3:
					setBorderWidth(cssProperties, val, BORDER_LEFT);
					break;
				}

            } else { // not digit
				switch(ParserConstants.cssHash(val)) {
				case 10755155:
				case 12849804:
				case 13901235:
					switch (i) {
					case 0:
						setBorderWidth(cssProperties, val, BORDER_ALL);
						break;
						
					case 1:
						setBorderWidth(cssProperties, val, BORDER_LEFT);
						setBorderWidth(cssProperties, val, BORDER_RIGHT);
						break;
						
					case 2:
						setBorderWidth(cssProperties, val, BORDER_BOTTOM);
						break;
						
					case 3:
						setBorderWidth(cssProperties, val, BORDER_LEFT);
						break;
					}

					break;
					
				// The first token that is neither numeric nor a width keyword ends parsing, and
				// the widths already written stay in place.
				default:
					return;
				}
			}
		}
	}

	/**
	 * Each box parser hands parseShorthandBox its ids in top, bottom, left, right order, which is
	 * the parameter order there, not the CSS value order.
	 */
	public static void parseShorthandPadding(CSSProperties cssProperties, String value) {
		parseShorthandBox(cssProperties, value,
						  16158304, 13373024, 20122752, 20122880);		
	}
		
	public static void parseShorthandMargin(CSSProperties cssProperties, String value) {
		parseShorthandBox(cssProperties, value,
						  16172640, 13376096, 20366464, 20715712);		
	}

	public static void parseShorthandBorderStyle(CSSProperties cssProperties, String value) {
		parseShorthandBox(cssProperties, value,
						  4657777, 4821585,
						  4330065, 4395601);
	}

	public static void parseShorthandBorderColor(CSSProperties cssProperties, String value) {
		parseShorthandBox(cssProperties, value,
						  18289105, 18452561,
						  17961041, 18026577);
	}	
			
	// values follow the CSS order: top, right, bottom, left
	private static void parseShorthandBox(CSSProperties cssProperties, String value,
										  int topId, int bottomId, int leftId, int rightId) {
		// Tokens are mapped positionally. An empty value produces zero tokens, matches no case and
		// writes nothing.
		String[] lengthVals = BrowserUtils.parseStrings(value);

		int vals = lengthVals.length;

		// Values beyond the fourth are ignored.
		if (vals > 4) {
            vals = 4;
        }

		// The cases follow the CSS rule that missing sides copy their opposite. For example, "1px
		// 2px 3px" gives top 1px, left and right 2px, and bottom 3px, while two values give top
		// and bottom the first and left and right the second.
		switch(vals) {
		case 1:
			cssProperties.put(topId, lengthVals[0], null, false);
			cssProperties.put(bottomId, lengthVals[0], null, false);
			cssProperties.put(leftId, lengthVals[0], null, false);
			cssProperties.put(rightId, lengthVals[0], null, false);
			break;
			
		case 2:
			cssProperties.put(topId, lengthVals[0], null, false);
			cssProperties.put(bottomId, lengthVals[0], null, false);
			cssProperties.put(leftId, lengthVals[1], null, false);
			cssProperties.put(rightId, lengthVals[1], null, false);
			break;
			
		case 3:
			cssProperties.put(topId, lengthVals[0], null, false);
			cssProperties.put(bottomId, lengthVals[2], null, false);
			cssProperties.put(leftId, lengthVals[1], null, false);
			cssProperties.put(rightId, lengthVals[1], null, false);
			break;
			
		case 4:
			cssProperties.put(topId, lengthVals[0], null, false);
			cssProperties.put(bottomId, lengthVals[2], null, false);
			cssProperties.put(leftId, lengthVals[3], null, false);
			cssProperties.put(rightId, lengthVals[1], null, false);
			break;
		}	
	}

    private static void setBorderWidth(CSSProperties cssProperties, String val, int side) {
		setBorderBox(cssProperties, val, side,
					 7803153, 7967441, 7475921, 7541457);
	}

    private static void setBorderStyle(CSSProperties cssProperties, String val, int side) {
		setBorderBox(cssProperties, val, side,
					 4657777, 4821585, 4330065, 4395601);
	}

    private static void setBorderColor(CSSProperties cssProperties, String val, int side) {
		setBorderBox(cssProperties, val, side,
					 18289105, 18452561, 17961041, 18026577);
	}

    /**
     * Writes val under the id selected by side. A side value outside the BORDER_* constants
     * matches no case and writes nothing.
     */
    private static void setBorderBox(CSSProperties cssProperties, String val, int side,
									 int topId, int bottomId, int leftId, int rightId) {
        switch (side) {
		case BORDER_ALL:
			cssProperties.put(topId, val, null, false);
			cssProperties.put(bottomId, val, null, false);
			cssProperties.put(leftId, val, null, false);
			cssProperties.put(rightId, val, null, false);
            return;
			
		case BORDER_TOP:
			cssProperties.put(topId, val, null, false);
			break;
			
		case BORDER_BOTTOM:
			cssProperties.put(bottomId, val, null, false);
			break;
			
		case BORDER_LEFT:
			cssProperties.put(leftId, val, null, false);
			break;
			
		case BORDER_RIGHT:
			cssProperties.put(rightId, val, null, false);
			break;
		}	
	}	
}
