package com.zennotec.ipp.widgets.custom;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

public class ShortenedLabel extends org.eclipse.swt.custom.CLabel {

    public ShortenedLabel(Composite parent, int style) {
        super(parent, style);
    }
    
    /**
     * Shortens the (passed) text to fit into the specified width of this CLabel
     * by removing trailing characters and appending "...".
     * @param gc
     * @param t
     * @param width
     * @return the shortened text
     */
    @Override
    protected String shortenText(GC gc, String t, int width) {
    	if (t == null) return null;
 		int w = gc.textExtent("...").x;
    	int i;
    	// Trailing characters are dropped until the prefix plus "..." fits in the width. Since i
    	// starts at length-1, at least one character is always cut.
    	for (i=t.length()-1; i>=0; i--) {
    		int l = gc.textExtent(t.substring(0, i)).x;
    		if (l + w > width) continue;
    		break;
    	}
    	// If no prefix fits, i ends at -1, and the max() turns the result into just "...".
    	return t.substring(0, Math.max(i, 0)) + "...";
    }
}
