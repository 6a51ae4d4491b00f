package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

/**
 *  A class which implements a simple two-line bevel border.
 */
public class BevelBorder extends AbstractBorder {

	/** The bevel type (raised or lowered) */
	protected int type;
	
	/**
	 * The highlight color on the border's outside
	 */
	protected Color highlightOutside;
	
	/**
	 * The highlight color on the border's inside
	 */
	protected Color highlightInside;
	
	/**
	 * The shadow color on the border's inside
	 */
	protected Color shadowInside;
	
	/**
	 * The shadow color on the border's outside
	 */
	protected Color shadowOutside;
	
	/**
	 * Creates a bevel border with the specified type.
	 * @param type the type of bevel for the border.
	 */
	public BevelBorder(int type) {
		super();
		this.type = type;
	}
	
	/**
	 * Creates a bevel border with the specified type, highlight and  shadow colors.
	 * @param type the type of bevel for the border.
	 * @param highlight the color to use for the bevel highlight.
	 * @param shadow the color to use for the bevel shadow.
	 */
	public BevelBorder(int type, Color highlight, Color shadow) {
		// The outer highlight is a brighter copy of highlight, and the inner shadow is a brighter
		// copy of shadow. Neither argument may be null.
		this(type, highlight.brighter(), highlight, shadow, shadow.brighter());
	}

	/**
	 * Creates a bevel border with the specified type, highlight and  shadow colors.
	 * @param type the type of bevel for the border.
	 * @param highlightOutside the <b>outer</b> color to use for bevel highlight.
	 * @param highlightInside the <b>inner</b> color to use for bevel highlight.
	 * @param shadowOutside the <b>outer</b> color to use for bevel shadow.
	 * @param shadowInside the <b>inner</b> color to use for bevel shadow.
	 */
	public BevelBorder(int type, Color highlightOutside, Color highlightInside, 
			Color shadowOutside, Color shadowInside) {
		// Colors left null here are derived from the component's background each time the border
		// is painted.
		this(type);
		this.highlightOutside = highlightOutside;
		this.highlightInside = highlightInside;
		this.shadowOutside = shadowOutside;
		this.shadowInside = shadowInside;
	}
	
	/**
	 * Paints the border for the specified component with the specified size and 
	 * top left corner coordinates at (<code>x</code>,<code>y</code>).
	 * @param c the component for which this border is being painted.
	 * @param g the paint graphics object.
	 * @param x the x left top corner.
	 * @param y the y left top corner.
	 * @param width the width when the border is painted.
	 * @param height the height when the border is painted.
	 */
	public void paint(PComponent c, Graphics g, int x, int y, int width, int height) {
		
		// Types other than RAISED and LOWERED paint nothing.
		if (type == RAISED) {
			Color oldColor = g.getColor();
			int h = height;
			int w = width;

			// Translating makes the ring coordinates relative to (0, 0). Both the translation and
			// the color are undone at the end.
			g.translate(x, y);
			g.setColor(getHighlightOutsideColor(c));
			// The outer ring lies on rows and columns 0 and w-1/h-1, and the inner ring on 1 and
			// w-2/h-2; this matches the insets of 2. Highlights own the top and left edges,
			// shadows the bottom and right. With w=10 and h=6, the outer top line runs from (1,0)
			// to (9,0) and the outer bottom line from (1,5) to (9,5).
			g.drawLine(0, 0, 0, h - 1);
			g.drawLine(1, 0, w - 1, 0);
			
			g.setColor(getHighlightInsideColor(c));
			g.drawLine(1, 1, 1, h - 2);
			g.drawLine(2, 1, w - 2, 1);
			
			g.setColor(getShadowOutsideColor(c));
			g.drawLine(1, h - 1, w - 1, h - 1);
			g.drawLine(w - 1, 1, w - 1, h - 2);
			
			g.setColor(getShadowInsideColor(c));
			g.drawLine(2, h - 2, w - 2, h - 2);
			g.drawLine(w - 2, 2, w - 2, h - 3);
			
			g.translate(-x, -y);
			g.setColor(oldColor);
		} 
		else if(type == LOWERED) {
			Color oldColor = g.getColor();
			int h = height;
			int w = width;

			g.translate(x, y);
			// Lowered swaps the roles: shadows go top and left, highlights go bottom and right.
			// The inside shadow takes the outer ring here.
			g.setColor(getShadowInsideColor(c));
			g.drawLine(0, 0, 0, h - 1);
			g.drawLine(1, 0, w - 1, 0);
			
			g.setColor(getShadowOutsideColor(c));
			g.drawLine(1, 1, 1, h - 2);
			g.drawLine(2, 1, w - 2, 1);
			
			g.setColor(getHighlightOutsideColor(c));
			g.drawLine(1, h - 1, w - 1, h - 1);
			g.drawLine(w - 1, 1, w - 1, h - 2);
			
			g.setColor(getHighlightInsideColor(c));
			g.drawLine(2, h - 2, w - 2, h - 2);
			g.drawLine(w - 2, 2, w - 2, h - 3);
			
			g.translate(-x, -y);
			g.setColor(oldColor);
		}
	}
	
	/**
	 * Returns the insets of the border.
	 * This is a shorthand for <code>getBorderInsets(c, null)</code>
	 * 
	 * @see #getBorderInsets(PComponent, Insets)
	 */
	public Insets getBorderInsets(PComponent c) {
		// Two pixels on each side, one per ring painted above.
		return Insets.getInsets(2, 2, 2, 2);
	}
	
	/**
	 * Re-initializes the <code>Insets</code> parameter 
	 * with this Border's current Insets. 
	 *
	 * @param c the component for which this border insets value applies.
	 * @param bevelInsets the <code>Insets</code> object to be reinitialized.
	 * @return the border insets of the <code>bevelInsets</code>.
	 */
	public Insets getBorderInsets(PComponent c, Insets bevelInsets) {
		if (bevelInsets == null) {
			bevelInsets = Insets.getInsets(2, 2, 2, 2);
		} else {
			bevelInsets.left = bevelInsets.top = bevelInsets.right = bevelInsets.bottom = 2;
		}

		return bevelInsets;
	}
	
	/**
	 * Returns the "outside" highlight color of the border when rendered on the 
	 * specified component. If no highlight outside colors were specified at 
	 * construction time, a lighter version of component's background color will be used.
	 * @param c the component for which this border is being rendered.
	 * @return the outside highlight color of the border.
	 */
	public Color getHighlightOutsideColor(PComponent c) {
		// If no color was set, c must be non-null with a background. The two brighter() steps make
		// this lighter than the inside highlight.
		return highlightOutside != null ? highlightOutside : 
				c.getBackground().brighter().brighter();
	}	

	/**
	 * Returns the "inside" highlight color of the border when rendered on the 
	 * specified component. If no highlight inside colors were specified at 
	 * construction time, a lighter version of component's background color will be used.
	 * @param c the component for which this border is being rendered.
	 * @return the inside highlight color of the border.
	 */
	public Color getHighlightInsideColor(PComponent c) {
		return highlightInside != null ? highlightInside : 
				c.getBackground().brighter();
	}
	
	/**
	 * Returns the "inside" shadow color of the border when rendered on the 
	 * specified component. If no shadow inside colors were specified at 
	 * construction time, a darker version of component's background color will be used.
	 * @param c the component for which this border is being rendered.
	 * @return the inside shadow color of the border.
	 */
	public Color getShadowInsideColor(PComponent c) {
		// The two darker() steps on the outside shadow make it darker than this inside shadow.
		return shadowInside != null ? shadowInside : 
			c.getBackground().darker();
	}			

	/**
	 * Returns the "outside" shadow color of the border when rendered on the 
	 * specified component. If no shadow outside colors were specified at 
	 * construction time, a darker version of component's background color will be used.
	 * @param c the component for which this border is being rendered.
	 * @return the outside shadow color of the border.
	 */
	public Color getShadowOutsideColor(PComponent c) {
		return shadowOutside != null ? shadowOutside : 
			c.getBackground().darker().darker();
	}	
	
	/**
	 * Returns an integer indicating whether this <code>BevelBorder</code> 
	 * was <code>RAISED</code> or <code>LOWERED</code>.
	 * @return the type of bevel for the border.
	 * @see #RAISED
	 * @see #LOWERED
	 */
	public int getBevelType() {
		return type;
	}
	
	/**
	 * Bevel borders are opaque.
	 * @see com.zalnoren.mgui.border.AbstractBorder#isOpaque()
	 */
	public boolean isOpaque() {
		return true;
	}
}
