/*
 * Holds the attribute conditions of one CSS selector as three parallel arrays, where index i gives
 * the match type, name and value of one condition. addAttribute appends to all three together, and
 * CSSSelector's element check reads them by the same index, so their lengths must stay equal.
 * toString turns the conditions back into bracketed selector text.
 */
package com.zalnoren.mbs.impl.browser.core.css;

public class CSSSelectorAttributes {
	public static final int MATCH_NO_VALUE = 0;
	public static final int MATCH_EXACT = 1;
	public static final int MATCH_INCLUDE = 2;
	public static final int MATCH_START = 3;
	
	public int[] attributeMatchType;
	public String[] attributeName;
	public String[] attributeValue;
	
	public void addAttribute(
			int matchType, String name, String value) {
		
		// Each array grows by one slot per call, so indexes line up across the three; a second
		// call makes arrays of length 2 and stores at index 1.
		if (attributeMatchType == null) {
			attributeMatchType = new int[] {matchType};
		} else {
			int[] tmpMT = new int[attributeMatchType.length + 1];
			System.arraycopy(
					attributeMatchType, 0, tmpMT, 0, attributeMatchType.length);
			tmpMT[attributeMatchType.length] = matchType;
			attributeMatchType = tmpMT;
		}
		
		if (attributeName == null) {
			attributeName = new String[] {name};
		} else {
			String[] tmpAN = new String[attributeName.length + 1];
			System.arraycopy(
					attributeName, 0, tmpAN, 0, attributeName.length);
			tmpAN[attributeName.length] = name;
			attributeName = tmpAN;
		}
		
		if (attributeValue == null) {
			attributeValue = new String[] {value};
		} else {
			String[] tmpAV = new String[attributeValue.length + 1];
			System.arraycopy(
					attributeValue, 0, tmpAV, 0, attributeValue.length);
			tmpAV[attributeValue.length] = value;
			attributeValue = tmpAV;
		}
	}
	
	/**
	 * The result might not be a completely valid CSS selector.
	 */
	public String toString() {
		
		String value = "";
		for (int i = 0; i < attributeMatchType.length; i++) {
			value += "[" + attributeName[i];
			
			// MATCH_NO_VALUE adds no operator, so a type 0 condition on "lang" with a null value
			// prints as "[lang]".
			switch (attributeMatchType[i]) {
			case MATCH_EXACT:
				value += "=";
				break;
			case MATCH_INCLUDE:
				value += "~=";
				break;
			case MATCH_START:
				value += "|=";
				break;
			}
			
			if (attributeValue[i] != null) {
				value += attributeValue[i];
			}
			
			value += "]";
		}
		return value;
	}
}
