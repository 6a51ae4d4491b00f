package com.zennotec.ipp.widgets.custom;

import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.internal.SWTEventListener;

/**
 * Implementers must provide all five callbacks. It extends SWTEventListener, which comes from
 * SWT's internal package and not from its public API.
 */
public interface CTabFolder2Listener extends SWTEventListener {
    /**
     * Event that signals that a tab item of a CTabFolder2 is about to be closed.
     * @param event the corresponding CTabFolderEvent.
     */
	void close(CTabFolderEvent event);
	/**
	 * Event that signals that a Tab folder has been minimized.
	 * @param event the corresponding CTabFolderEvent.
	 */
	void minimize(CTabFolderEvent event);
	/**
	 * Event that signals that  Tab folder has been maximized.
	 * @param event the corresponding CTabFolderEvent.
	 */
	void maximize(CTabFolderEvent event);
	/**
	 * Event that signals that a Tab folder is about to restore.
	 * @param event the corresponding CTabFolderEvent.
	 */
	void restore(CTabFolderEvent event);
    /**
     * Event that signals that a Tab list is to be shown.
     * @param event the corresponding CTabFolderEvent.
     */
	void showList(CTabFolderEvent event);
}
