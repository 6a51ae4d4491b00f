/*
 * Builds shared per-tag default style tables as static CSSProperties instances, filled once by the
 * static initializer when the class loads. Each entry goes through CSSProperties.put with a
 * numeric key, a string value, a null document and inline set to false. Because of that, put's own
 * rules apply to these defaults too: values are interned, some keys drop empty or negative values,
 * and some keys expand shorthands into more entries. The underline choice is fixed from a system
 * property before the tables are filled. The two anchor color setters later write into the same
 * shared anchor tables that every reader of this class sees.
 */
package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mgui.gfx.Color;

public class CSSDefaultTables {
	// if set true then no anchor underline by default
	// can be changed via the browser.anchors.line.disabled system property
	public static boolean NO_ANCHOR_UNDERLINE = Boolean
			.getBoolean("browser.anchors.line.disabled");

	/**
	 * With n equal to 0 the key and value arrays are never allocated. Because size stays 0, get
	 * returns null and containsKey returns false without touching them.
	 */
	public static CSSProperties defaultEmptyTable = new CSSProperties(0); // empty table
	public static CSSProperties plainInlineTable = new CSSProperties(1); // plain inline
	public static CSSProperties plainBlockTable = new CSSProperties(1); // plain block

	// other tags
	public static CSSProperties addressTable = new CSSProperties(2); // address
	/**
	 * Capacity 3 is two entries from the static block plus one slot left for the color added by
	 * setVisitedColor, so the first color call appends without growing the arrays.
	 */
	public static CSSProperties anchorVisitedTable = new CSSProperties(3); // a
	public static CSSProperties anchorUnvisitedTable = new CSSProperties(3); // a
	/**
	 * Six puts with six distinct keys exactly fill the capacity of 6, so append never has to grow
	 * these arrays.
	 */
	public static CSSProperties bodyTable = new CSSProperties(6); // body
	public static CSSProperties boldTable = new CSSProperties(2); // b
	public static CSSProperties italicTable = new CSSProperties(2); // i
	public static CSSProperties bigTable = new CSSProperties(3); // big

	public static CSSProperties h1Table = new CSSProperties(5); // h1
	public static CSSProperties h2Table = new CSSProperties(5); // h2
	public static CSSProperties h3Table = new CSSProperties(5); // h3
	public static CSSProperties h4Table = new CSSProperties(5); // h4
	public static CSSProperties h5Table = new CSSProperties(5); // h5
	public static CSSProperties h6Table = new CSSProperties(5); // h6
	public static CSSProperties preTable = new CSSProperties(5); // pre

	public static CSSProperties smallTable = new CSSProperties(2); // small
	public static CSSProperties strikeTable = new CSSProperties(2); // strike
	public static CSSProperties subTable = new CSSProperties(3); // sub
	public static CSSProperties supTable = new CSSProperties(3); // sup
	public static CSSProperties uTable = new CSSProperties(2); // u
	public static CSSProperties thTable = new CSSProperties(2); // th
	public static CSSProperties ttTable = new CSSProperties(2); // tt

	public static CSSProperties tableTable = new CSSProperties(3); // table
	public static CSSProperties pTable = new CSSProperties(4); // p
	public static CSSProperties bqTable = new CSSProperties(5); // blockquote
	public static CSSProperties formTable = new CSSProperties(2); // form

	public static CSSProperties ulTable = new CSSProperties(4); // ul
	public static CSSProperties ulUserTable = new CSSProperties(4); // ul (user)
	public static CSSProperties olTable = new CSSProperties(4); // ol
	public static CSSProperties olUserTable = new CSSProperties(4); // ol (user)
	public static CSSProperties dlTable = new CSSProperties(3); // dl
	public static CSSProperties ddTable = new CSSProperties(2); // dd (inside dl)

	public static CSSProperties captionTable = new CSSProperties(4); // caption (inside table)
	public static CSSProperties hrTable = new CSSProperties(2); // hr

	/**
	 * Eight distinct keys fill the capacity of 8 exactly. The alternating "2" and "solid" values
	 * are stored as given, since none of these keys is expanded by put.
	 */
	public static CSSProperties imgInAnchorTable = new CSSProperties(8); // img inside a

	public static CSSProperties marqueTable = new CSSProperties(1); // marque

	static {
		// Any Throwable thrown by a put is only printed. The tables filled before the failing call
		// keep their entries, and the tables after it stay empty for the life of the class.
		try {
			// No key used in this block is one that put hands to the parsers taking a document, so
			// passing null for the document is never dereferenced here.
			plainInlineTable.put(25665539, "inline", null, false);
			plainBlockTable.put(25665539, "block", null, false);

			// /////////////////////////////////////////
			addressTable.put(4798222, "italic", null, false);
			addressTable.put(25665539, "block", null, false);

			// NO_ANCHOR_UNDERLINE is read once at class initialization, through
			// Boolean.getBoolean, which is true only when the property equals "true" ignoring
			// case. Assigning the field later does not rerun this block, so both anchor tables
			// keep the value chosen now.
			if (NO_ANCHOR_UNDERLINE) {
				anchorVisitedTable
						.put(13717092, "none", null, false);
			} else {
				anchorVisitedTable.put(13717092, "underline", null,
						false);
			}

			anchorVisitedTable.put(25665539, "inline", null, false);

			if (NO_ANCHOR_UNDERLINE) {
				anchorUnvisitedTable.put(13717092, "none", null,
						false);
			} else {
				anchorUnvisitedTable.put(13717092, "underline",
						null, false);
			}
			anchorUnvisitedTable.put(25665539, "inline", null, false);

			bodyTable.put(4798222, "normal", null, false);
			bodyTable.put(20657358, "normal", null, false);
			bodyTable.put(20366464, "10px", null, false);
			bodyTable.put(20715712, "10px", null, false);
			bodyTable.put(16172640, "15px", null, false);
			bodyTable.put(13376096, "15px", null, false);

			boldTable.put(20657358, "bold", null, false);
			boldTable.put(25665539, "inline", null, false);

			italicTable.put(4798222, "italic", null, false);
			italicTable.put(25665539, "inline", null, false);

			bigTable.put(4994318, "1.17em", null, false);
			bigTable.put(20657358, "bold", null, false);
			bigTable.put(25665539, "inline", null, false);

			h1Table.put(20657358, "bolder", null, false);
			h1Table.put(4994318, "1.8em", null, false);
			h1Table.put(16172640, "20px", null, false);
			h1Table.put(13376096, "20px", null, false);
			h1Table.put(25665539, "block", null, false);

			h2Table.put(20657358, "bolder", null, false);
			h2Table.put(4994318, "1.5em", null, false);
			h2Table.put(16172640, "20px", null, false);
			h2Table.put(13376096, "20px", null, false);
			h2Table.put(25665539, "block", null, false);

			h3Table.put(20657358, "bolder", null, false);
			h3Table.put(4994318, "1.10em", null, false);
			h3Table.put(16172640, "20px", null, false);
			h3Table.put(13376096, "20px", null, false);
			h3Table.put(25665539, "block", null, false);

			h4Table.put(20657358, "bolder", null, false);
			h4Table.put(4994318, "1em", null, false);
			h4Table.put(16172640, "20px", null, false);
			h4Table.put(13376096, "20px", null, false);
			h4Table.put(25665539, "block", null, false);

			h5Table.put(20657358, "bolder", null, false);
			h5Table.put(4994318, ".80em", null, false);
			h5Table.put(16172640, "20px", null, false);
			h5Table.put(13376096, "20px", null, false);
			h5Table.put(25665539, "block", null, false);

			h6Table.put(20657358, "bolder", null, false);
			h6Table.put(4994318, ".63em", null, false);
			h6Table.put(16172640, "20px", null, false);
			h6Table.put(13376096, "20px", null, false);
			h6Table.put(25665539, "block", null, false);

			preTable.put(4988935, "nowrap", null, false);
			// Key 25343246 makes put call ShorthandFontParser.validateFontName on this table, so
			// the stored "monospaced" entry is whatever that validation leaves in place.
			preTable.put(25343246, "monospaced", null, false);
			preTable.put(16172640, "20px", null, false);
			preTable.put(13376096, "20px", null, false);
			preTable.put(25665539, "block", null, false);

			smallTable.put(4994318, ".83em", null, false);
			smallTable.put(25665539, "inline", null, false);

			// Key 13717092 is the one put joins with a space when it is set again with inline
			// false. Here each table sets it only once, so the value stays a single word.
			strikeTable.put(13717092, "line-through", null, false);
			strikeTable.put(25665539, "inline", null, false);

			subTable.put(4994318, ".83em", null, false);
			subTable.put(224, "subscript", null, false);
			subTable.put(25665539, "inline", null, false);

			supTable.put(4994318, ".83em", null, false);
			supTable.put(224, "superscript", null, false);
			supTable.put(25665539, "inline", null, false);

			uTable.put(13717092, "underline", null, false);
			uTable.put(25665539, "inline", null, false);

			thTable.put(20657358, "bold", null, false);
			thTable.put(13655300, "center", null, false);

			ttTable.put(25343246, "monospaced", null, false);
			ttTable.put(25665539, "inline", null, false);

			tableTable.put(13655300, "---break---", null, false);
			tableTable.put(14011748, "middle", null, false);

			pTable.put(14011748, "---break---", null, false);
			pTable.put(16172640, "20px", null, false);
			pTable.put(13376096, "20px", null, false);
			pTable.put(25665539, "block", null, false);

			bqTable.put(20366464, "30px", null, false);
			bqTable.put(20715712, "30px", null, false);
			bqTable.put(16172640, "20px", null, false);
			bqTable.put(13376096, "20px", null, false);
			bqTable.put(25665539, "block", null, false);

			formTable.put(16172640, "20px", null, false);
			formTable.put(13376096, "20px", null, false);

			// The list tables differ only in the value for key 20122752: "40px" in the plain
			// tables and "16px" in the user tables.
			ulTable.put(5000808, "disc", null, false);
			ulTable.put(16172640, "20px", null, false);
			ulTable.put(13376096, "20px", null, false);
			// For key 20122752, put stores a value only if it is non-empty and does not start with
			// '-'. "40px" passes this check. A later "-5px" on this key would leave "40px"
			// unchanged.
			ulTable.put(20122752, "40px", null, false);

			ulUserTable.put(5000808, "disc", null, false);
			ulUserTable.put(16172640, "20px", null, false);
			ulUserTable.put(13376096, "20px", null, false);
			ulUserTable.put(20122752, "16px", null, false);

			olTable.put(5000808, "decimal", null, false);
			olTable.put(16172640, "20px", null, false);
			olTable.put(13376096, "20px", null, false);
			olTable.put(20122752, "40px", null, false);

			olUserTable.put(5000808, "decimal", null, false);
			olUserTable.put(16172640, "20px", null, false);
			olUserTable.put(13376096, "20px", null, false);
			olUserTable.put(20122752, "16px", null, false);

			dlTable.put(16172640, "20px", null, false);
			dlTable.put(13376096, "20px", null, false);
			dlTable.put(25665539, "block", null, false);

			ddTable.put(20366464, "30px", null, false);
			ddTable.put(25665539, "block", null, false);

			captionTable.put(14011748, "---break---", null, false);
			// Keys 16158304 and 13373024 share the same rule in put: empty values and values
			// starting with '-' are dropped. Both "5px" values therefore pass.
			captionTable.put(16158304, "5px", null, false);
			captionTable.put(13373024, "5px", null, false);
			captionTable.put(13655300, "center", null, false);

			// Key 17938561 makes put call ShorthandParser.parseShorthandBorder with -1 after
			// storing "1px inset". That call can add further entries to this table. When the 2
			// slots run out, append doubles the arrays, for example from 2 to 4.
			hrTable.put(17938561, "1px inset", null, false);
			hrTable.put(13655300, "center", null, false);

			imgInAnchorTable.put(7475921, "2", null, false);
			imgInAnchorTable.put(4330065, "solid", null, false);
			imgInAnchorTable.put(7541457, "2", null, false);
			imgInAnchorTable.put(4395601, "solid", null, false);
			imgInAnchorTable.put(7803153, "2", null, false);
			imgInAnchorTable.put(4657777, "solid", null, false);
			imgInAnchorTable.put(7967441, "2", null, false);
			imgInAnchorTable.put(4821585, "solid", null, false);

			marqueTable.put(4988935, "nowrap", null, false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Sets the color of visited anchors
	 *
	 * @param color
	 *            color object
	 */
	public static void setVisitedColor(Color color) {
		// A color of red 0, green 0, blue 255 gives "rgb(0,0,255)". Put checks key 18201026 with
		// BrowserUtils.getColor, and removes the key instead of storing it when that returns null.
		String col = "rgb(" + color.getRed() + "," + color.getGreen() + ","
				+ color.getBlue() + ")";
		// The first call appends into the spare third slot. Later calls find the key through
		// indexOf and overwrite its value in place, so the table never holds two colors.
		anchorVisitedTable.put(18201026, col, null, false);
	}

	/**
	 * Sets the color of unvisited anchors
	 *
	 * @param color
	 *            color object
	 */
	public static void setUnvisitedColor(Color color) {
		String col = "rgb(" + color.getRed() + "," + color.getGreen() + ","
				+ color.getBlue() + ")";
		// This writes the same color key into the unvisited table, which is separate from the
		// visited one. The two colors are therefore set independently, each with the same
		// store-or-remove rule in put.
		anchorUnvisitedTable.put(18201026, col, null, false);
	}

}
