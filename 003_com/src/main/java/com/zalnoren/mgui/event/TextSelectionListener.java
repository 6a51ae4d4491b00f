package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * Listener for notification when text selection is changed.
 */
public interface TextSelectionListener extends EventListener {
	/**
	 * A text selection has been changed. 
	 * @param event the text selection event describes current text selection.
	 */
	public void selectionChanged(TextSelectionEvent event);
}
