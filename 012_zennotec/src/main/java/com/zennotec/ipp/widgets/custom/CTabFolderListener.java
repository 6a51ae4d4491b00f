package com.zennotec.ipp.widgets.custom;

import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.internal.SWTEventListener;

/**
 * This listener has a single callback for a closing tab item.
 */
public interface CTabFolderListener extends SWTEventListener {
    /**
     * Event that signals that a tab item of a CTabFolder2 is about to be closed.
     * @param event the corresponding CTabFolderEvent.
     */
	void itemClosed(CTabFolderEvent event);
}
