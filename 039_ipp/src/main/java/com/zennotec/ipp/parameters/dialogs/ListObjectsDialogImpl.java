/*
 * Lets the user pick one or more objects from a panel, each shown with its name, icon and
 * '>'-separated path, and hands back the picks as IObject values. initTable chooses its source
 * list. With an objectType, only panels related to it are listed via getObjects; otherwise
 * ParamUtils supplies all objects of constType. okPressed collects the selected rows' objects into
 * selectedElements before the base class disposes the shell, and the getters read them afterwards.
 */
package com.zennotec.ipp.parameters.dialogs;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.ParamUtils;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class ListObjectsDialogImpl extends ListObjectsDialog {

	private IPanel panel;
	private int constType;
	private IObject objectType;
	private boolean includeWelcomeScreen;
	private Vector<IObject> selectedElements = new Vector<IObject>();
	private Vector<IObject> allPossibleObjects;
	private String helpId;

	public ListObjectsDialogImpl(Shell parent, String title, boolean multipleSelection, IPanel panel, int constType,
			boolean includeWelcomeScreen, String helpId) {
		super(parent, title, multipleSelection);
		this.panel = panel;
		this.constType = constType;
		this.includeWelcomeScreen = includeWelcomeScreen;
		this.helpId = helpId;
	}

	/**
	 * Only this constructor sets objectType, which makes initTable use getObjects instead of the
	 * type-wide lookup.
	 */
	public ListObjectsDialogImpl(Shell parent, String title, boolean multipleSelection, IPanel panel, IObject objectType,
			int constType, boolean includeWelcomeScreen, String helpId) {
		this(parent, title, multipleSelection, panel, constType, includeWelcomeScreen, helpId);
		this.objectType = objectType;
	}

	protected void initTable() {
		allPossibleObjects = new Vector<IObject>();
		if (objectType != null) {
			allPossibleObjects = getObjects();
		} else {
			allPossibleObjects = ParamUtils.getAllObjectsForType(panel, constType, includeWelcomeScreen);
		}
		// A null list, which getObjects yields for any constType other than PANELS, leaves the
		// table empty.
		if (allPossibleObjects != null) {
			for (IObject object : allPossibleObjects) {
				TableItem item = new TableItem(table, SWT.NULL);
				item.setData(object);
				item.setText(0, " " + object.getName());
				item.setImage(0, getImage(object));
				String path = ObjectUtil.getPath(object, '>');
				if (path == null) {
					LogUtils.log(IStatus.WARNING, "initTable(): null path for " + allPossibleObjects, null);
				}
				// A missing path is logged as a warning and shown as an empty cell.
				item.setText(1, path != null ? path : "");
			}
		}
	}

	// Only the panel type is listed relative to the given object
	private Vector<IObject> getObjects() {
		if (constType == ParamUtils.PANELS){
			return ObjectUtil.getPanelsWithApp(objectType, panel);
		}
		return null;
	}

	protected void okPressed() {
		setSelectedElements();
		super.okPressed();
	}

	private void setSelectedElements() {
		TableItem[] selection = table.getSelection();
		for (int i = 0; i < selection.length; i++) {
			selectedElements.add((IObject)selection[i].getData());
		}
	}

	/**
	 * Both getters return null, not an empty result, when nothing was selected or the dialog was
	 * cancelled; getSelectedElement gives the first entry of selectedElements.
	 */
	public Vector<IObject> getSelectedElements() {
		return selectedElements.size() != 0 ? selectedElements : null;
	}

	public IObject getSelectedElement() {
		return selectedElements.size() != 0 ? selectedElements.get(0) : null;
	}

	public void widgetSelected(SelectionEvent event) {
		super.widgetSelected(event);
		if (event.getSource().equals(helpButton)) {
			HelpUtil.openHelp(helpId);
		}
	}
	
}
