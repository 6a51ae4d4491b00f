package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Color;

/**
 * <p>Tag class for arrow buttons. The arrow button is usually used in
 * scrollbars and scrollbar derivatives with arrows on both sides.</p>
 */
public class PArrowButton extends PButton {

	/**
	 * The primary arrow color property.
	 */
	public static final String ARROW_COLOR = "arrowColor";
	
	/**
	 * The primary arrow color used when button is pressed.
	 */
	public static final String PRESSED_ARROW_COLOR = "pressedArrowColor";
	
	/**
	 * The primary arrow color used when button is disabled.
	 */
	public static final String DISABLED_ARROW_COLOR = "disabledArrowColor";
	
	
	
	/**
	 * The direction of the arrow. Can be one
	 * of the <code>SwingConstants</code>' arrow directions. It is initialized when
	 * the arrow button is created.
	 */
	public static final String DIRECTION = "direction";

	/**
	 * Starts at -1 so that the constructor's setDirection call changes the value. That fires
	 * DIRECTION and repaints for any direction other than -1.
	 */
	protected int direction = -1;
	protected Color arrowColor;
	protected Color pressedArrowColor;
	protected Color disabledArrowColor;
	protected boolean useImages;

	/**
	 * Creates a button with the default arrow direction.
	 */
	
	public PArrowButton() {
		// Uses the default direction constant 5.
		this(5);
	}

	/**
	 * Creates a button with specified arrow direction.
	 */
	public PArrowButton(int direction) {
		// Arrow buttons never take focus or act as default buttons. Auto-repeat keeps firing while
		// the button is held down.
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setDefaultCapable(false);
		setDirection(direction);
		setAutoRepeat(true);
	}

	
	/**
	 * Returns the current direction. The direction is defined
	 * as one of the <code>SwingConstants</code>' arrow directions.
	 * 
	 * @see #setDirection
	 */
	public int getDirection() {
		return direction;
	}

	/**
	 * Sets a new direction. The direction has to be one
	 * of the <code>com.zalnoren.mgui.SwingConstants</code>' arrow directions.
	 * A <code>PropertyChangeEvent</code> is fired when the direction is changed.
	 * 
	 * @param	direction	the desired arrow direction
	 */
	public void setDirection(int direction) {
		if (this.direction != direction) {
			int oldValue = this.direction;
			this.direction = direction;
			firePropertyChange(DIRECTION, oldValue, direction);
			repaint();
		}
	}
	
	public Color getArrowColor() {
		return arrowColor;
	}
	
	public Color getPressedArrowColor() {
		return pressedArrowColor;
	}
	
	public Color getDisabledArrowColor() {
		return disabledArrowColor;
	}
	
	/**
	 * Sets a new primary arrow color to be used to draw the
	 * arrows when rendering. The new color has to be not <code>null</code>,
	 * otherwise it will be ignored.
	 *
	 * @param	arrowColor	the primary arrow color.
	 *
	 * @see #getArrowColor
	 */
	public void setArrowColor(Color arrowColor) {
		// Null is ignored, so a colour can be replaced but never cleared back to null.
		if (arrowColor == null) {
			return;
		}
		
		Color oldValue = this.arrowColor;
		this.arrowColor = arrowColor;
		// Fired on every non-null call, including when the new colour equals the old one.
		firePropertyChange(ARROW_COLOR, oldValue, arrowColor);
	}
	
	/**
	 * Sets a color to be used to draw the arrows when rendering, when the button is pressed.
	 *
	 * @param	arrowColor	the primary arrow color.
	 *
	 * @see #getPressedArrowColor
	 */
	public void setPressedArrowColor(Color arrowColor) {
		// Null is ignored, as in setArrowColor.
		if (arrowColor == null) {
			return;
		}
		
		Color oldValue = this.pressedArrowColor;
		this.pressedArrowColor = arrowColor;
		firePropertyChange(PRESSED_ARROW_COLOR, oldValue, arrowColor);
	}

	/**
	 * Sets a color to be used to draw the arrows when rendering, if the button is disabled.
	 *
	 * @param	arrowColor	the primary arrow color.
	 *
	 * @see #getDisabledArrowColor
	 */
	public void setDisabledArrowColor(Color arrowColor) {
		// Null is ignored, as in setArrowColor.
		if (arrowColor == null) {
			return;
		}
		
		Color oldValue = this.disabledArrowColor;
		this.disabledArrowColor = arrowColor;
		firePropertyChange(DISABLED_ARROW_COLOR, oldValue, arrowColor);
	}
	
	/**
	 * Returns the UIKey for the <code>PArrowButton</code> which is <code>"ArrowButtonUI"</code>.
	 */
	public String getUIKey() {
		// Set only when unset, so a key assigned earlier, for example by a subclass, is kept.
		if (uiKey == null) {
			uiKey = "ArrowButtonUI";
		}
		return uiKey;
	}
}
