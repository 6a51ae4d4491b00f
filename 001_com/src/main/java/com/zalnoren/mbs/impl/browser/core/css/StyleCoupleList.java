/*
 * Vector of StyleCouple objects kept sorted by ascending priority through addStyleCouple.
 */
package com.zalnoren.mbs.impl.browser.core.css;

import java.util.Vector;

public class StyleCoupleList extends Vector {

	public void addStyleCouple(StyleCouple styleCouple) {
		int i = 0;
		
		// The loop stops at the first strictly higher priority, so equal priorities keep their
		// arrival order. Adding 3 to [1,3,3,5] inserts it at index 3.
		for (; i < elementCount; i++) {
			if (((StyleCouple)elementData[i]).priority > styleCouple.priority) {
				break;
			}
		}

		insertElementAt(styleCouple, i);
	} /*addStyleCouple*/


	public StyleCouple getStyleCouple(int i) {
		return (StyleCouple)elementData[i];
	}
	
	/**
	 * Resetting the count empties the list for later adds, but it leaves the backing array's
	 * references in place.
	 */
	public void myClear() {
		elementCount = 0;
	}
}
