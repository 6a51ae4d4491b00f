package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Insets;

/**
 * The ToggleButtonBorder is a border designed to be used as border for toggle buttons. That border draws a single or double edge around the border of
 * the component to which it is set.
 * 
 * <b>See also:</b> {@link ButtonBorder}
 * 
 */
public class ToggleButtonBorder extends ButtonBorder {

	/**
	 * Constructor which creates a ToggleButtonBorder object having the default border type
	 */
	public ToggleButtonBorder() {
	}

	/**
	 * Constructor which creates a ToggleButtonBorder object having a selected border type
	 * 
	 * @param type the selected border type for the border using one of the types defined in the superclass {@link AbstractBorder}
	 */
	public ToggleButtonBorder(int type) {
		// The type is passed to ButtonBorder unchanged. The no-argument constructor leaves the
		// type to ButtonBorder's default.
		super(type);
	}

	/**
	 * Returns the ToggleButtonBorder margin
	 * 
	 * @param pc The PComponent this border draws itself within
	 * @return The border insets, 5 pixels on every side
	 */
	public Insets getBorderInsets(PComponent pc) {
		// A fixed 5 pixels on every side, whatever the border type.
		return Insets.getInsets(5, 5, 5, 5);
	}
}
