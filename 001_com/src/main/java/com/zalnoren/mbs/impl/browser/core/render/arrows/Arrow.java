package com.zalnoren.mbs.impl.browser.core.render.arrows;

import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.render.HTMLImageElementImpl;
import com.zalnoren.mbs.impl.browser.core.resources.ResourceHolder;
import com.zalnoren.mgui.gfx.Image;

/**
 * UI element displaying arrows used for navigation.
 */
public class Arrow extends HTMLImageElementImpl {

	public static final int LEFT_ARROW = 0;
	public static final int RIGHT_ARROW = 1;
	private int		type;
	
	/**
	 * These are loaded once when the class is initialized and shared by every arrow.
	 */
	private static Image leftArrow = ResourceHolder.loadImage("images/inactive_left_arrow.png");
	private static Image rightArrow = ResourceHolder.loadImage("images/inactive_right_arrow.png");

	/**
	 * Creates a new arrow element with the specified type.
	 * @param type {@link #LEFT_ARROW} for the left arrow, any other value for the right arrow
	 */
	public Arrow(int type) {
		this.type = type;
		setImage(this.type == LEFT_ARROW ? leftArrow : rightArrow);
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Left empty because the image is assigned directly, so there is no source to load.
	 */
	protected void loadImageSource(boolean reload) {
		
	}


	/**
	 * Set image for this arrow.
	 * @param theImage the image to draw as navigation element
	 */
	public void setImage(Image theImage) {
		this.theImage = theImage;
	}


	/**
	 * No default style entries are added for arrows.
	 */
	public void addDefaultTable(StyleCoupleList style_table) {
	}
	
	/**
	 * Returns the tag name of the arrow which would be: ARROW type_of_arrow.
	 */
	public String getTagName() {
		// Gives "ARROW 0" for a left arrow and "ARROW 1" for a right one.
		return "ARROW " + getType();
	}
}
