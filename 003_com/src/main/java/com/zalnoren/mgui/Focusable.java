package com.zalnoren.mgui;

import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * An interface which should be implemented by the components
 * which want to be focus-aware and enrolled with the
 * {@link FocusManager}:
 * <UL>
 * <LI>Focusable: {@link PComponent} descendants</LI>
 * <LI>Not Focusable: any other MGUI component which is not derived from
 * {@link PComponent}</LI>
 * </UL>
 */
public interface Focusable {
	/** @see Component#dispatchEvent(Event) */
	public void dispatchEvent(Event e);

	/** @see Component#canReceiveFocus */
	public boolean canReceiveFocus();

	/**
	 * Returns the parent focusable component.
	 * @return The parent of the focus-aware component
	 */
	public Focusable getFocusableParent();

	/**
	 * Returns whether the component should be enrolled with the FocusManager.
	 * @return The state of the registration in the FocusManager.
	 */
	public boolean isManagingFocus();

	/**
	 * Returns whether the component is a focus cycle root by itself. This can
	 * be used by some ancestor of the component which is not focus root by
	 * itself to be transparent for the focus manager.
	 */
	public boolean isFocusCycleRoot();

	/** @see Component#requestFocus */
	public void requestFocus(boolean temporary);

	/**
	 * The bounds below are in the focusable parent's coordinates. The geometric manager converts
	 * them to the cycle root's coordinates using getFocusableParent.
	 */
	public int getX();

	public int getY();

	public int getWidth();

	public int getHeight();

	/**
	 * Returns the set of focusable children <B>together with their bounds</B>.
	 * @return An array of the {@link com.zalnoren.mgui.gfx.Rectangle}s describing
	 * the bounds of each focusable child.
	 * @see com.zalnoren.mgui.gfx.Rectangle.data
	 */
	public Rectangle[] getFocusableChildrenAndBounds();
}
