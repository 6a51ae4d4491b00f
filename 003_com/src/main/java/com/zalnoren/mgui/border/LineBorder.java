package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

/**
 * LineBorder draws a line around a component which is a rectangle of a certain thickness and color, or it can be a rounded rectangle of a certain
 * thickness and color if need be.
 * 
 * <b>See also:</b> {@link EmptyBorder}, {@link EtchedBorder}
 *
 */
public class LineBorder extends AbstractBorder {

	/**
	 * Standard black line border
	 */
	private static AbstractBorder blackLineBorder;

	/**
	 * Standard gray line border
	 */
	private static AbstractBorder grayLineBorder;

	/**
	 * Reference to the line border thickness
	 */
	protected int thickness = 1;

	/**
	 * Reference to the line border color
	 */
	protected Color lineColor = null;

	/**
	 * Reference to the line border rounded corners status
	 */
	protected boolean roundedCorners = false;

	/**
	 * Whether the rounded corner arc equals the line border thickness
	 */
	protected boolean thickRC = true;

	/**
	 * Reference to the line border contents fill status
	 */
	protected boolean fillContents = false;

	/**
	 * Constructor which creates a LineBorder object having a rectangular edge of 1 pixel
	 * 
	 * @param lineColor The line border color
	 */
	public LineBorder(Color lineColor) {
		// Square corners, 1 pixel thick. The color is passed to g unchanged in paint.
		this(lineColor, 1, false);
	}

	/**
	 * Constructor which creates a LineBorder object having a rectangular edge of a given <code>thickness</code>
	 * 
	 * @param lineColor The line border color
	 * @param thickness The line border thickness
	 */
	public LineBorder(Color lineColor, int thickness) {
		this(lineColor, thickness, false);
	}

	/**
	 * Constructor which creates a LineBorder object having a rectangular edge of a given <code>thickness</code> and its corners rounded if
	 * <code>isRounded</code> is TRUE
	 * 
	 * @param lineColor The line border color
	 * @param thickness The line border thickness
	 * @param isRounded The line border rounded corners status
	 */
	public LineBorder(Color lineColor, int thickness, boolean isRounded) {
		// This constructor leaves thickRC true and fillContents false. Rounded corners therefore
		// use an arc equal to the thickness, and only outlines are drawn.
		this.lineColor = lineColor;
		this.thickness = thickness;
		this.roundedCorners = isRounded;
	}

	/**
	 * Constructor which creates a LineBorder object having a rectangular edge of a given <code>thickness</code>, its <code>corners</code> will be
	 * rounded or squared depending on <code>isCornerRounded</code>, and if the corners are rounded, their arc will be equal to the
	 * <code>thickness</code> of the border if <code>isDiameter</code> is TRUE, or a standard value otherwise. If <code>filled</code> is TRUE, then the
	 * rounded border fills its contents, else it only draws its outline
	 * 
	 * @param lineColor The line border color
	 * @param thickness The line border thickness
	 * @param isCornerRounded The line border rounded corners status
	 * @param isDiameter <code>TRUE</code> if the rounded corners arc will be equal to the border's thickness and <code>FALSE</code> otherwise
	 * @param isFilled <code>TRUE</code> if the rounded border should fill its contents or <code>FALSE</code> otherwise
	 */
	public LineBorder(Color lineColor, int thickness, boolean isCornerRounded, boolean isDiameter, boolean isFilled) {
		this.lineColor = lineColor;
		this.thickness = thickness;
		this.roundedCorners = isCornerRounded;
		this.thickRC = isDiameter;
		this.fillContents = isFilled;
	}

	/**
	 * Paints the LineBorder at a given location
	 * 
	 * @param pc The pcomponent this border draws itself within
	 * @param g The graphical context whithin which this border is to be drawn with
	 * @param x The horizontal position this border is to be draw at
	 * @param y The vertical position this border is to be draw at
	 * @param width The width this border is to be drawn with
	 * @param height The height this border is to be drawn with
	 */
	public void paint(PComponent pc, Graphics g, int x, int y, int width, int height) {
		// The previous color of g is restored after drawing and only then recycled, so g is not
		// left holding the line color.
		Color oldColor = g.getColor();
		g.setColor(this.lineColor);

		this.paintLineBorder(g, x, y, width, height);

		g.setColor(oldColor);
		Color.recycle(oldColor);
	}

	/**
	 * Paints a line border at given location with its dimensions
	 * 
	 * @param g The graphical context whithin which this border is to be drawn with
	 * @param x The horizontal position this border is to be draw at
	 * @param y The vertical position this border is to be draw at
	 * @param width The width this border is to be drawn with
	 * @param height The height this border is to be drawn with
	 */
	private void paintLineBorder(Graphics g, int x, int y, int width, int height) {
		// One ring is drawn per pixel of thickness, each inset by i on every side. With thickness
		// 3 and width 20, rectangles start at offsets 0, 1 and 2 with widths 20, 18 and 16. A
		// thickness of 0 or less draws nothing.
		for (int i = 0; i < this.thickness; i++) {
			if (this.roundedCorners == false) {
				// Paints a rectangular border
				g.drawRect(x + i, y + i, width - i - i, height - i - i);
			} else {
				// Paints a rounded corner border
				if (this.fillContents == true) {
					// Rounded shapes are one pixel narrower and shorter than the square ones. The
					// arc is the thickness when thickRC is set, else 5. Filling each shrinking
					// shape in turn paints the whole interior in the line color, not just the
					// edge.
					g.fillRoundRect(x + i, y + i, width - i - i - 1, height - i - i - 1, (this.thickRC == true) ? this.thickness : 5, (this.thickRC == true) ? this.thickness
							: 5);
				} else {
					g.drawRoundRect(x + i, y + i, width - i - i - 1, height - i - i - 1, (this.thickRC == true) ? this.thickness : 5, (this.thickRC == true) ? this.thickness
							: 5);
				}
			}
		}
	}

	/**
	 * Returns the LineBorder insets
	 * 
	 * @param pc The pcomponent this border draws itself within
	 * @return The border's insets
	 */
	public Insets getBorderInsets(PComponent pc) {
		// Insets equal the thickness on every side, matching the number of rings drawn.
		return Insets.getInsets(this.thickness, this.thickness, this.thickness, this.thickness);
	}

	/**
	 * Reimplements the {@link AbstractBorder#getBorderInsets(PComponent, Insets)} method
	 */
	public Insets getBorderInsets(PComponent pc, Insets borderInsets) {
		// Fills and returns the given object when there is one. A new Insets is made only for
		// null.
		if (borderInsets == null) {
			borderInsets = Insets.getInsets(this.thickness, this.thickness, this.thickness, this.thickness);
		} else {
			borderInsets.left = this.thickness;
			borderInsets.top = this.thickness;
			borderInsets.right = this.thickness;
			borderInsets.bottom = this.thickness;
		}

		return borderInsets;
	}

	/**
	 * Gets the border color
	 * 
	 * @return The border color
	 */
	public Color getLineColor() {
		return this.lineColor;
	}

	/**
	 * Gets the border thickness
	 * 
	 * @return The border thickness
	 */
	public int getThickness() {
		return this.thickness;
	}

	/**
	 * Returns if the LineBorder is opaque, which it always is
	 * 
	 * @return TRUE
	 */
	public boolean isOpaque() {
		return true;
	}

	/**
	 * Gets the rounded corners status of the border
	 * 
	 * @return the rounded coners status of the border
	 */
	public boolean isCornerRounded() {
		return this.roundedCorners;
	}

	/**
	 * Gets the filled status of the border
	 * 
	 * @return the filled status of the border
	 */
	public boolean isContentsFilled() {
		return this.fillContents;
	}

	/**
	 * Gets the rounded corners diameter type of the border
	 * 
	 * @return the rounded coners diameter type of the border
	 */
	public boolean isThicknessAsDiameter() {
		return this.thickRC;
	}
}
