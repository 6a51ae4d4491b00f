package com.zalnoren.mgui.event;

import com.zalnoren.mgui.clipboard.Clipboard;

/**
 * An interface for classes that listen to the changing Clipboard's data
 *
 */
public interface ClipboardListener {
	
	/**
	 * Called when data changed attached to <code>clipboard</code> to
	 * <code>data</code>
	 *
	 * @param clipboard the clipboard changed
	 * @param data the new data
	 */
	public void clipboardDataChanged(Clipboard clipboard, Object data);
}
