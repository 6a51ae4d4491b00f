package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;

/**
 * Splits the CSS "font" shorthand into its longhand properties and maps family names onto fonts
 * the platform can provide.
 */
public class ShorthandFontParser {
	/**
	 * Set this system property to true to print each family-name resolution to standard output.
	 */
	static final boolean DUMP_FONT_VALIDATE = Boolean.getBoolean("browser.render.fonts.validate");
	
	/**
	 * Tokens are read in CSS order: up to three of style, variant and weight in any order, then
	 * the size with an optional "/line-height", then the rest as the family. For example, "italic
	 * bold 12px/14px Arial" gives style italic, weight bold, size 12px, line height 14px and
	 * family Arial.
	 */
	public static void parseShorthandFont(CSSProperties cssProperties, String value) {
        String[] vals = BrowserUtils.parseStrings(value);        
        int valLength = vals.length;
		short state = 0; //bit flags: 1 = style, 2 = variant, 4 = weight already set
        int pos = 0;
		// Only the first three tokens can be style, variant or weight. A repeated keyword or an
		// unknown token ends this phase.
		int break_pos = Math.min(3, valLength);
        
		while (pos < break_pos) {
			if ((state & 1) == 0 && isFontStyle(vals[pos])) {
				cssProperties.put(4798222, vals[pos++], null, false);
				state |= 1;
			} else if ((state & 2) == 0 && isFontVariant(vals[pos])) {
				cssProperties.put(19942414, vals[pos++], null, false);
				state |= 2;
			} else if ((state & 4) == 0 && isFontWeight(vals[pos])) {
				cssProperties.put(20657358, vals[pos++], null, false);
				state |= 4; 
			} else if (vals[pos].equals("normal")) { //is 'normal' - can happen for every property
				pos++;
			} else {
				break;
			}
		}

		// The first token after the keyword phase is always taken as the size, and its form is not
		// checked.
		if (pos < valLength) {
			String fontSize = vals[pos];			
			int slashPos = fontSize.indexOf('/');

			if (slashPos != -1) { //'/' is in font-size
				fontSize = fontSize.substring(0, slashPos); //'fontSize/lineHeight'				
				// The "/..." tail is left in place and pos is not advanced, so the line-height
				// step below finds it at the same position. For "12px/14px" the size is "12px" and
				// the token becomes "/14px".
				vals[pos] = vals[pos].substring(slashPos);

			} else {
				pos++;
			}
			
			cssProperties.put(4994318, fontSize, null, false);						
		}

		if (pos < valLength && vals[pos].startsWith("/")) {
			String lineHeight = null;
			// A lone "/" means the line height is the next token, as in "12px / 14px". A trailing
			// "/" sets no line height.
			if (vals[pos].equals("/")) { //here comes '/' -or- lineHeight separately
				if (++pos < valLength) { //next val is lineHeight
					lineHeight = vals[pos++];
				}

			} else { //the '/' from the beginning is present in the string. vals[pos].charAt(0) == '/'
				lineHeight = vals[pos++].substring(1);
			}

			if (lineHeight != null) {
				cssProperties.put(20165832, lineHeight, null, false);
			}
		}
		
	//get remaining data if any - it's font-family			
		if (pos < valLength) {
			String fontFamily = vals[pos++];
			
			// The remaining tokens are joined with single spaces, so a name like "Times New Roman"
			// is rebuilt after splitting.
			while (pos < valLength) {
				fontFamily += (' ' + vals[pos++]);
			}
		
			cssProperties.put(25343246, fontFamily, null, false);
			
		} else { //default val
			// With no family token, the family falls back to "SansSerif".
			cssProperties.put(25343246, "SansSerif", null, false);
		}
	}
	
	private static boolean isFontStyle(String val) {
        return (val.equals("italic") || val.equals("oblique") );
	}
	
	private static boolean isFontVariant(String val) {
        return (val.equals("small-caps"));
	}
	
	private static boolean isFontWeight(String val) {
		// A numeric weight is accepted only as three characters: a digit from 1 to 9 followed by
		// "00", for example "400".
		return (val.equals("bold") || val.equals("bolder") || val.equals("italic") || val.equals("lighter") ||
				(val.length() == 3 && val.charAt(0) >= '1' && val.charAt(0) <= '9' &&
						val.charAt(1) == '0' && val.charAt(2) == '0'));		
	}
	
	/**
	 * Replaces the family property with the first name in the comma-separated list that resolves,
	 * trying generic-name substitutions for each name, and otherwise uses the default family. An
	 * empty name leaves the property unchanged.
	 */
	public static void validateFontName(CSSProperties properties, String cssFontFamily) {
		
        if (cssFontFamily.length() == 0) {
            return;

        }

		//'Panel Color Text\' PT Sans', Vera,SansSerif, ...'
		//'\'PT Sans\',Sans,...', 'arial, pt sans'
        int comma_index = cssFontFamily.indexOf(',');

        // A comma at index 0 does not count here, so such a list goes to the single-name branch.
        if (comma_index > 0) {
            String fontFamily = cssFontFamily;
            String validFontFamily;
            int start_index = 0;
            int end_index = 0;

            while (comma_index != -1) {
				String currFontFamilyName = fontFamily.substring(start_index, comma_index).trim();
				
				/* 1) if it is proper font family name - done
				 * 2) otherwise try substitutions:
				 * Replace \"sans-serif\" with sansserif, \"monospace\" or \"mono\" with Monospaced and try again
				 * 3) if no name in the list matches, the default font family is used */				
				validFontFamily = BrowserUtils.getValidFontFamily(currFontFamilyName);

                if (validFontFamily != null) { // (1)
					if (DUMP_FONT_VALIDATE) System.out.println("font \"" + fontFamily + "\" validated to \"" + validFontFamily + "\"");
					properties.replace(25343246, validFontFamily);
                    return;
                }

				//(2)
                if (currFontFamilyName.equalsIgnoreCase("sans-serif")) {
					currFontFamilyName = "sansserif";

                } else if (currFontFamilyName.equalsIgnoreCase("monospace")
						   || currFontFamilyName.equalsIgnoreCase("mono")) {
					currFontFamilyName = "Monospaced";

				}

				//(2) a new try:
				validFontFamily = BrowserUtils.getValidFontFamily(currFontFamilyName);

                if (validFontFamily != null) {
					if (DUMP_FONT_VALIDATE) System.out.println("font \"" + fontFamily + "\" validated to \"" + validFontFamily + "\"");
					properties.replace(25343246, validFontFamily);
                    return;
				}

                start_index = comma_index + 1;
                comma_index = fontFamily.indexOf(',', start_index);

                // The last name has no trailing comma, so the end of the string serves as its end.
                // A trailing comma ends the loop instead.
                if ((comma_index == -1) && (start_index < fontFamily.length())) {
                    comma_index = fontFamily.length();
                }
            } //while

			//if method hasn't returned until here - no substitution has succeeded. fontFamily is not present -> default value
			if (FontPanel.FONT_DUMP) System.out.println("not existing fonts : " + fontFamily);
			if (DUMP_FONT_VALIDATE) System.out.println("font \"" + fontFamily + "\" validated to \"<default>\"");
			properties.replace(25343246, FontPanel.DEFAULT_FONT_FAMILY);

        } else {
			//No ',' found here in family name - single value
			String valdFontFamilyName = BrowserUtils.getValidFontFamily(cssFontFamily);

			// Returns early only when the lookup gives back the very same String instance.
			// Otherwise the property is rewritten with the resolved name.
			if (valdFontFamilyName != null && valdFontFamilyName == cssFontFamily) { //it is OK
				return;
			}

			//unsuccessfull first try - check if some substitutions are needed
			boolean substitution_needed = true;

			if (cssFontFamily.equalsIgnoreCase("sans-serif")) {
				cssFontFamily = "sansserif";

			} else if (cssFontFamily.equalsIgnoreCase("monospace")
					   || cssFontFamily.equalsIgnoreCase("mono")) {
                cssFontFamily = "Monospaced";

            } else {
				// Other names are not retried, so a null from the first lookup selects the
				// default.
				substitution_needed = false;
			}

			if (substitution_needed) { //second try
				valdFontFamilyName = BrowserUtils.getValidFontFamily(cssFontFamily);
			}

			if (valdFontFamilyName != null) {
				if (DUMP_FONT_VALIDATE) System.out.println("font \"" + cssFontFamily + "\" validated to \"" + valdFontFamilyName + "\"");
				properties.replace(25343246, valdFontFamilyName);
				
			} else { //font family not found. set default font family
				if (FontPanel.FONT_DUMP) {
                    System.out.println("not existing font : " + cssFontFamily);
                }

				if (DUMP_FONT_VALIDATE) System.out.println("font \"" + cssFontFamily + "\" validated to \"<default>\"");
				properties.replace(25343246, FontPanel.DEFAULT_FONT_FAMILY);
			}
        }
    }	
}
