package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

/**
 * EmptyBorder draws no border, but reserves blank space around a component it is associated with.
 * 
 * <b>See also:</b> {@link LineBorder}, {@link EtchedBorder}
 * 
 */
public class EmptyBorder extends AbstractBorder {

	/**
	 * Reference to the EmptyBorder insets
	 */
	protected Insets emptyBorderInsets = null;

	/**
	 * Constructor which creates a EmptyBorder object
	 * 
	 * @param top Top inset
	 * @param left Left inset
	 * @param bottom Bottom inset
	 * @param right Right inset
	 */
	public EmptyBorder(int top, int left, int bottom, int right) {
		this.emptyBorderInsets = Insets.getInsets(top, left, bottom, right);
	}

	/**
	 * Constructor which creates a EmptyBorder object
	 * 
	 * @param borderInsets Insets to be used by the border
	 */
	public EmptyBorder(Insets borderInsets) {
		// A null argument means no blank space, so all four sides become 0. A non-null argument is
		// stored as given, not copied, so later changes to that object change this border's
		// insets.
		this.emptyBorderInsets = (borderInsets == null ? Insets.getInsets(0, 0, 0, 0) : borderInsets);
	}

	/**
	 * Paints the EmptyBorder at a given location
	 * 
	 * @param pc The pcomponent this border draws itself within
	 * @param g The graphical context whithin which this border is to be drawn with
	 * @param x The horizontal position this border is to be draw at
	 * @param y The vertical position this border is to be draw at
	 * @param width The width this border is to be drawn with
	 * @param height The height this border is to be drawn with
	 */
	public void paint(PComponent pc, Graphics g, int x, int y, int width, int height) {
	}

	/**
	 * Returns the EmptyBorder insets
	 * 
	 * @param pc The pcomponent this border draws itself within
	 * @return The border's insets
	 */
	public Insets getBorderInsets(PComponent pc) {
		// Returns a separate Insets filled from the stored values, so callers may alter the result
		// without changing the border.
		return Insets.getInsets(this.emptyBorderInsets.top, this.emptyBorderInsets.left, this.emptyBorderInsets.bottom,
				this.emptyBorderInsets.right);
	}

	/**
	 * Returns the EmptyBorder insets
	 * 
	 * @param pc The pcomponent this border draws itself within
	 * @param borderInsets If specified, it will hold the insets of the EmptyBorder instead of a new object and will be returned by this method
	 * @return The EmptyBorder insets
	 */
	public Insets getBorderInsets(PComponent pc, Insets borderInsets) {
		// A caller-supplied object is filled and returned to avoid an allocation. A new one is
		// made only when it is null.
		if (borderInsets == null) {
			borderInsets = Insets.getInsets(this.emptyBorderInsets.top, this.emptyBorderInsets.left, this.emptyBorderInsets.bottom, this.emptyBorderInsets.right);
		} else {
			borderInsets.left = this.emptyBorderInsets.left;
			borderInsets.top = this.emptyBorderInsets.top;
			borderInsets.right = this.emptyBorderInsets.right;
			borderInsets.bottom = this.emptyBorderInsets.bottom;
		}

		return borderInsets;
	}
}
