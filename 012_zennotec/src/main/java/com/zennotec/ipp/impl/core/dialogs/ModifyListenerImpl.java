/*
 * Copies each change in an inline Text editor into the chosen column of the row the TableEditor is
 * currently placed on, so the table cell stays in step while the user types.
 */
package com.zennotec.ipp.impl.core.dialogs;

import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

public class ModifyListenerImpl implements ModifyListener{
	
	TableEditor editor;
	int itemColumn; // column number
	
	public ModifyListenerImpl(TableEditor editor, int itemColumn){
		this.editor = editor;
		this.itemColumn = itemColumn;
	}
	
	public void modifyText(ModifyEvent e){
		Text text = (Text)e.widget;
		editor.getItem().setText(itemColumn, text.getText());
	}
}
