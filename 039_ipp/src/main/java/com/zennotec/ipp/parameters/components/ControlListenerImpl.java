/*
 * Keeps a table filling its width by giving column 1 whatever client-area width the other columns
 * leave on each resize.
 */
package com.zennotec.ipp.parameters.components;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Listener that sets the width of the second column to the remaining table width on resize.
 */
public class ControlListenerImpl implements ControlListener {

	Table table;

	public ControlListenerImpl(Table table) {

		this.table = table;
	}

	public void controlMoved(ControlEvent e) {

	}

	public void controlResized(ControlEvent e) {

		// E.g. a client width of 400 with columns 0 and 2 at 150 and 50 gives column 1 a width of
		// 200; the table needs at least two columns.
		int columnNumber = table.getColumnCount();
		int lastColumnWidth = table.getClientArea().width;
		TableColumn[] columns = table.getColumns();

		for (int i = 0; i < columnNumber; i++) {
			if (i != 1) {
				lastColumnWidth = lastColumnWidth - columns[i].getWidth();
			}
		}

		columns[1].setWidth(lastColumnWidth);
	}
}
