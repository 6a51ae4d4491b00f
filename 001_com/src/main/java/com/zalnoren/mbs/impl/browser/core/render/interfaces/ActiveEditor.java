package com.zalnoren.mbs.impl.browser.core.render.interfaces;

/**
 * Interface for internal use.
 */
public interface ActiveEditor {
	/**
	 * Hides the active editor.
	 */
void activeHide();


	/**
	 * Shows the active editor.
	 */
void activeShow();


	/**
	 * Notifies the active editor that it was scrolled.
	 *
	 * @param x
	 * @param y
	 */
void activeScrolled(int x, int y);
}
