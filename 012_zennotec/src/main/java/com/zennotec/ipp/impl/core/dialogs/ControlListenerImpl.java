/*
 * Keeps a table's last column stretched across whatever client width the other columns leave,
 * recomputing it on each resize and ignoring moves.
 */
package com.zennotec.ipp.impl.core.dialogs;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ControlListenerImpl implements ControlListener {
	Table table;

	public ControlListenerImpl(Table table) {
		super();
		this.table = table;
	}

	public void controlMoved(ControlEvent e) {
	}

	public void controlResized(ControlEvent e) {
		int columnNumber = table.getColumnCount();
		int lastColumnWidth = table.getClientArea().width;

		// the last column takes up the remaining width
		TableColumn[] columns = table.getColumns();
		// For example, a 500-pixel client area with columns of 100 and 150 pixels sets the last
		// column to 250.
		for (int i = 0; i < columnNumber - 1; i++) {
			lastColumnWidth = lastColumnWidth - columns[i].getWidth();
		}
		columns[columnNumber - 1].setWidth(lastColumnWidth);
	}
}
