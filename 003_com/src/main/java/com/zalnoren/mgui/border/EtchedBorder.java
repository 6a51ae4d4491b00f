package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

/**
 * The EtchedBorder border draws a single or double edge around a component to which it is set.
 * 
 * <b>See also:</b> {@link BevelBorder}, {@link LineBorder}
 * 
 */
public class EtchedBorder extends AbstractBorder {

	/**
	 * Reference to the border etch type
	 */
	protected int type;

	/**
	 * Reference to the etched border highlight color
	 */
	protected Color highlightColor = null;

	/**
	 * Reference to the etched border shadow color
	 */
	protected Color shadowColor = null;

	/**
	 * Constructor which creates a EtchedBorder object having the default etch type (1)
	 */
	public EtchedBorder() {
		// Type 1 draws the shadow color outside and the highlight inside. Any other type makes
		// paint swap the two colors.
		this(LOWERED);
	}

	/**
	 * Constructor which creates a EtchedBorder object
	 * 
	 * @param etchType the selected etch type for the border using one of the etch types defined in the superclass {@link AbstractBorder}
	 */
	public EtchedBorder(int etchType) {
		this(etchType, null, null);
	}

	/**
	 * Constructor which creates a EtchedBorder object having the default etch type (1)
	 *
	 * @param highlightColor The etch highlight color
	 * @param shadowColor The etch shadow color
	 */
	public EtchedBorder(Color highlightColor, Color shadowColor) {
		this(LOWERED, highlightColor, shadowColor);
	}

	/**
	 * Constructor which creates a EtchedBorder object
	 * 
	 * @param etchType the selected etch type for the border using one of the etch types defined in the superclass {@link AbstractBorder}
	 * @param highlightColor The etch highlight color
	 * @param shadowColor The etch shadow color
	 */
	public EtchedBorder(int etchType, Color highlightColor, Color shadowColor) {
		this.type = etchType;
		this.highlightColor = highlightColor;
		this.shadowColor = shadowColor;
	}

	/**
	 * Reimplements the {@link AbstractBorder#paint(PComponent, Graphics, int, int, int, int)} method
	 */
	public void paint(PComponent pc, Graphics g, int x, int y, int width, int height) {
		// Drawing is done relative to the border's origin. The translate at the end must undo this
		// one exactly, or g stays shifted for later painting.
		g.translate(x, y);

		// Draws the outer rectangle
		Color shadow = (this.type == LOWERED) ? this.getShadowColor(pc) : this.getHighlightColor(pc);
		// The color goes back to the pool right after being set on g and is not used again here.
		// The getters hand out fresh colors, so this never recycles a stored field.
		g.setColor(shadow);
		Color.recycle(shadow);
		g.drawRect(0, 0, width - 1, height - 1);

		// Draws the bottom right highlight
		Color highlight = (this.type == LOWERED) ? this.getHighlightColor(pc) : this.getShadowColor(pc);
		g.setColor(highlight);
		Color.recycle(highlight);
		// The bottom and right lines lie just outside the outer rectangle's bottom and right edges,
		// in the second color. The two lines at offset 1 below draw the inner
		// top-left edge in that same color.
		g.drawLine(0, height - 1, width - 1, height - 1);
		g.drawLine(width - 1, height - 1, width - 1, 0);

		// Draws the inner upper left highlight
		g.drawLine(1, height - 3, 1, 1);
		g.drawLine(1, 1, width - 3, 1);

		g.translate(-x, -y);
	}

	/**
	 * Reimplements the {@link AbstractBorder#getBorderInsets(PComponent)} method
	 */
	public Insets getBorderInsets(PComponent pc) {
		// The EtchedBorder's insets are 2px per side.
		return Insets.getInsets(2, 2, 2, 2);
	}

	/**
	 * Reimplements the {@link AbstractBorder#getBorderInsets(PComponent, Insets)} method
	 */
	public Insets getBorderInsets(PComponent pc, Insets borderInsets) {
		// The etch always takes 2 pixels per side. A given object is overwritten and returned, and
		// null yields a new one.
		if (borderInsets == null) {
			borderInsets = Insets.getInsets(2, 2, 2, 2);
		} else {
			borderInsets.left = 2;
			borderInsets.top = 2;
			borderInsets.right = 2;
			borderInsets.bottom = 2;
		}

		return borderInsets;
	}

	/**
	 * Reimplements the {@link com.zalnoren.mgui.border.AbstractBorder#isOpaque()} method
	 */
	public boolean isOpaque() {
		return true;
	}

	/**
	 * Gets the etch type
	 * 
	 * @return The type of etched border
	 */
	public int getType() {
		return this.type;
	}

	/**
	 * Gets the etch highlight color
	 * 
	 * @param pc The PComponent this border draws itself within
	 * @return The etch highlight color
	 */
	public Color getHighlightColor(PComponent pc) {
		// Returns a color from Color.getColor rather than the stored field, because paint recycles
		// whatever it gets. With no explicit color, pc's background must not be null.
		return ((this.highlightColor != null) ? (Color.getColor(this.highlightColor.getRGB(), null)) : (pc.getBackground().brighter()));
	}

	/**
	 * Gets the etch shadow color
	 * 
	 * @param pc The PComponent this border draws itself within
	 * @return The etch shadow color
	 */
	public Color getShadowColor(PComponent pc) {
		return ((this.shadowColor != null) ? (Color.getColor(this.shadowColor.getRGB(), null)) : (pc.getBackground().darker()));
	}
}
