package com.zalnoren.mgui.border;

import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The root class for all mGUI Borders.
 * <br/>
 * A PComponent may have a border, or a border can be represented as separate 
 * component. In this way, borders can be painted inside or outside of PComponents.
 * To calculate the space needed for painting a border, please use {@link #getInnerBounds(PComponent, int, int, int, int)} method.
 * 
 * @see com.zalnoren.mgui.PComponent
 */
public abstract class AbstractBorder extends LFObject {
	
	/** 
	 *  Constant which specifies that a border is raised. 
	 */
	public static final int RAISED = 0;
	
	/** 
	 *  Constant which specifies that a border is lowered. 
	 */
	public static final int LOWERED = 1;

	/**
	 * Creates an instance of <code>AbstractBorder</code>
	 */
	public AbstractBorder() {
		super();
	}
	
	/**
	 * Paints the border of the specified component with the specified size and 
	 * top left corner coordinates at (<code>x</code>, <code>y</code>). <p>
	 * The default implementation of this method does nothing.
	 */
	public void paint(PComponent c, Graphics g, int x, int y, int width, int height) {
	}

	/**
	 * Returns the insets of the border. This is a shorthand for 
	 * {@link #getBorderInsets(PComponent, Insets)} with <code>null</code> second param.
	 * 
	 * @see #getBorderInsets(PComponent, Insets)
	 */
	public Insets getBorderInsets(PComponent c) {
		// Returns a new Insets object on each call. Callers such as getInnerBounds recycle it, so
		// an override must never return a shared field.
		return Insets.getInsets(0, 0, 0, 0);
	}
	
    /**
     * Reinitialize the insets parameter with this Border's current Insets.
     *
     * @param c 		the component for which this border insets value applies
     * @param insets	the Insets object to be reinitialized; if <code>null</code>
     * 					method works the same as {@link #getBorderInsets} 
     * @see #getBorderInsets(PComponent)
     */
	public Insets getBorderInsets(PComponent c, Insets insets) {
		if (insets == null) {
			insets =  Insets.getInsets(0, 0, 0, 0);
		} else {
			// Reuses the caller's object instead of taking a new one from Insets.getInsets.
			insets.left = insets.top = insets.right = insets.bottom = 0;
		}
		
		return insets;
	}

	/**
	 * Returns whether or not the border is opaque. If the border is opaque, 
	 * it is responsible for filling in its own bounds when 
	 * it is painted. The calling component should use this 
	 * to determine if it needs to paint areas not covered by the border.<p>
	 * <strong>Note:</strong><br>
	 * The default return value is <code>false</code>.
	 * 
	 * @return whether the border is opaque.
	 */
	public boolean isOpaque() { 
		return false;
	}	

	/**
	 * Gets the rectangle of the inner area of a component minus the inserts of 
	 * the border.  This is a shorthand for 
	 * {@link #getInnerBounds(PComponent, AbstractBorder, int, int, int, int)} method.
	 *@return the resulting <code>Rectangle</code> object.
	 */ 
	public Rectangle getInnerBounds(PComponent c, int x, int y, int width, int height) {
		// Passes this border, so this border's single-argument getBorderInsets supplies the
		// insets.
		return getInnerBounds(c, this, x, y, width, height);
	}
	
	/**
	 * Updates the border according to the current Look and Feel UI.
	 * The default implementation does nothing.
	 * 
	 * @param c
	 * 			the component which border needs to be updated.
 	 */
	public void updateBorderUI(PComponent c) {
		
	}
	
	/**
	 * Gets the rectangle of the inner area of a component minus the inserts of 
	 * a border. Utility method which can be used by <code>AbstractBorder</code> subclasses.
	 * <br/>
	 * <strong>Note:</strong><br/>
	 * If border is null the results is the same as border is that with
	 * zero insets.
     *
	 * @param c 		the component for which this border insets value applies
	 * @param b 	    the <code>AbstractBorder</code> object which insets value 
	 * should be added/substracted to/from the given coordinates and size
	 * @param x 		the x position of the painted border
	 * @param y 		the y position of the painted border
	 * @param width 	the width of the painted border
	 * @param height 	the height of the painted border
	 * @return  the inner bounds of the border
	 */
	public static Rectangle getInnerBounds(PComponent c, AbstractBorder b, 
			int x, int y, int width, int height){
		
		// A null border counts as having zero insets, so the input rectangle is returned
		// unchanged.
		Insets insets = b != null ? 
				b.getBorderInsets(c) : Insets.getInsets(0, 0, 0, 0);

		// With x=10, y=5, width=100, height=40 and insets of 2 on every side, the result is (12,
		// 7, 96, 36). Sizes are not clamped, so width 3 with left and right insets of 2 gives -1.
		Rectangle r = Rectangle.getRectangle(
				x + insets.left, 
				y + insets.top, 
				width - insets.right - insets.left, 
				height - insets.top - insets.bottom);
		
		// The insets are recycled once their values are read and must not be touched afterwards.
		Recycler.recycle(insets);
		
		return r;
	}

}
