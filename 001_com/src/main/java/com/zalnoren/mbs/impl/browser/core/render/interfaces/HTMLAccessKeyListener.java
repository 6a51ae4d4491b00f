package com.zalnoren.mbs.impl.browser.core.render.interfaces;

import com.zalnoren.mgui.event.KeyEvent;

/**
 * Listener of an access key on a tag.
 */
public interface HTMLAccessKeyListener {
	/**
	 * Called when the access key is pressed.
	 * @param e
	 */
	void accessKeyPressed(KeyEvent e);
}
