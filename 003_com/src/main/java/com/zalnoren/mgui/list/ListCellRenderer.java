package com.zalnoren.mgui.list;

import com.zalnoren.mgui.PComponent;

/**
 * 'ListCellRenderer' interface is implemented to perform custom rendering of
 * list cell.
 */
public interface ListCellRenderer {

	/**
	 * @return 'PComponent' in which list will draw item. Be aware that the
	 *         method does not copy the component given to compute its preferred
	 *         size.
	 */
	PComponent getListCellRendererComponent(PList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus);

	/**
	 * Releases the renderer; in ListCellRendererImpl this detaches the label from its parent and
	 * disposes it.
	 */
	void dispose();

}
