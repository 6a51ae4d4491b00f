/*
 * Fills the object table with every panel of the active project, level by level in the order the
 * project returns its levels. On OK it copies the data objects of the selected rows into a list,
 * and callers read that list after the dialog closes.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class ListObjectsDialogImpl extends ListObjectsDialog
{
	/**
	 * Filled only by okPressed, so it stays empty when the dialog is closed any other way.
	 */
	private Vector<IObject> selectedElements = new Vector<IObject>();
	
	public ListObjectsDialogImpl(Shell parent, String title, boolean multipleSelection, String helpId)
	{
		super(parent, title, multipleSelection, helpId);
	}

	@Override
	protected void initTable(){
		Vector<IObject> objects = getPanels();

		if (objects != null){
			for (IObject object : objects) {	
				TableItem item = new TableItem(table, SWT.NONE);
				item.setData(object);
				// The leading space separates the name text from the icon set in the same cell.
				item.setText(0, " " + object.getName());
				item.setImage(0,  getImage(object));
				item.setText(1, ObjectUtil.getPath(object, '>'));
			}
		}
	}
	
	private Vector<IObject> getPanels(){
		Vector<IObject> results = new Vector<IObject>();
		Project project = Project.getActiveProject();
		// Levels or panel lists that are null are skipped, so the result can be empty but is never
		// null.
		Vector<String> v = project.getLevels();
		if (v != null){
			for (String level : v) {
				Vector<IPanel> panels = project.getPanels(level);
				if (panels != null){
					for (IPanel nextPanel : panels) {
						results.add(nextPanel);
					}
				}
			}
		}
		return results;
	}
	
	@Override
	protected void okPressed(){
		// The selection is collected before super.okPressed() disposes the shell and, with it, the
		// table.
		setSelectedElements();
		super.okPressed();
	}
	
	
	private void setSelectedElements() {
		TableItem[] selection = table.getSelection();
		for (int i = 0; i < selection.length; i++) {
			selectedElements.add((IObject) selection[i].getData());
		}
	}
	
	public Vector<IObject> getSelectedElements(){
		// An empty selection is reported as null, not as an empty vector.
		return (selectedElements.size() != 0) ? selectedElements : null;
	}
	
	public IObject getSelectedElement(){
		// Returns the first selected row, which in single-selection mode is the only one.
		return (selectedElements.size() != 0) ? selectedElements.get(0) : null;
	}	
}
