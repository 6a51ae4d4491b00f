/*
 * Handles a click on one of two tables in EditProjectDetailsDialog by opening an inline Text
 * editor on a cell. The id picks the table and TableEditor: 1 for the first, any other value for
 * the second. Each event disposes the previous editor control before placing a new one. The new
 * Text is wired to ModifyListenerImpl, so typing writes straight into the cell.
 */
package com.zennotec.ipp.impl.core.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ListenerImpl implements Listener {

	Table table;
	TableEditor editor;
	int id;
	TableItem item;
	EditProjectDetailsDialog dialog; // main dialog

	public ListenerImpl(EditProjectDetailsDialog dialog, int id) {
		this.dialog = dialog;
		this.id = id;
		// Only id 1 selects the first table; every other id uses the second table and editor.
		if (this.id == 1) {
			editor = this.dialog.getEditor();
			table = this.dialog.getTable();
		} else {
			editor = this.dialog.getEditor2();
			table = this.dialog.getTable2();
		}

	}

	public void handleEvent(Event event) {

		if (editor != null) {
			// The previous Text is disposed first, so at most one inline editor exists per
			// TableEditor.
			Control oldEditor = editor.getEditor();
			if (oldEditor != null)
				oldEditor.dispose();

			if (id == 1) {
				// In the first table a cell is editable only when the selected row is the dialog's
				// active item; otherwise item is cleared and setText does nothing.
				if (table.getSelectionIndex() == dialog.getActiveItem()) {
					item = table.getItem(dialog.getActiveItem()); // get item

					// The click position picks the column; with a column 0 width of 120, a click
					// at x=80 edits column 0 and one at x=200 edits column 1.
					if (event.x < table.getColumn(0).getWidth())
						setText(0);
					else
						setText(1);
				} else
					item = null;
			} else {
				// The second table always edits column 1, and an index of -1 (no selection) leaves
				// item null so no editor appears.
				int index = table.getSelectionIndex();
				item = index < 0 ? null : table.getItem(index);
				setText(1);
			}
		}

	}

	private void setText(int column) {
		int itemColumn = column;
		if (item == null)
			return;

		// The editor starts with the cell's current text, fully selected, so typing replaces it.
		Text newEditor = new Text(table, SWT.NONE);
		newEditor.setText(item.getText(itemColumn));

		editor.setEditor(newEditor, item, itemColumn);

		ModifyListenerImpl modifier = new ModifyListenerImpl(editor, itemColumn);
		newEditor.addModifyListener(modifier);
		newEditor.setFocus();
		newEditor.selectAll();
	}
}
