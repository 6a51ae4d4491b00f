/*
 * Edits the property groups of one object in a tabbed dialog, with a combo listing other objects
 * of the same type to copy settings from. initContent marks the manager's current state; okPressed
 * clears that mark, widgetDisposed reverts to it, and open clears it however it ends. More than
 * six groups switches to a larger fixed-size dialog whose tabs are filled only after it is shown.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;

import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * This class creates a Properties / advanced settings dialog.
 * 
 */
public class PropertiesDialog extends SettingDialog implements DisposeListener, SelectionListener {

	private Button selectedButton = null;

	private List<PropertyDescriptorGroup> dialogProps;

	private IObject op;

	private PropertiesControlsManager propMngr;

	/**
	 * Constructor for PropertiesDialog.
	 * 
	 * @param parent
	 *            the parent shell.
	 * @param dialogProps
	 *            the dialog properties
	 * @param operationData
	 *            the object whose properties are edited
	 */
	public PropertiesDialog(Shell parent, List<PropertyDescriptorGroup> dialogProps, IObject operationData) {
		super(parent, Messages.getString("PropertiesDialog.Parameters"));
		this.dialogProps = dialogProps;
		this.op = operationData;
	}

	/**
	 * Creates the widgets for this dialog
	 */
	protected void initContent(Composite parent) {

		Composite mainComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 10;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 4;

		mainComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		mainComposite.setLayoutData(data);

		
		// The state marked here is what revertState in widgetDisposed returns to.
		propMngr = new PropertiesControlsManager(shell, dialogProps, op, backgroundBottom);
		propMngr.markState();
		
		Combo copyFromCombo = propMngr.createComboBox(mainComposite,
		Messages.getString("PropertiesControlsManager.CopySettings"), null, 150, 200);
		
		Vector<IObject> sameTypeObjects = propMngr.getAllObjectsForType(op);
		// The combo keeps the object list as data; its labels carry an extra empty first entry, so
		// label i+1 names object i.
		copyFromCombo.setData(sameTypeObjects);
		copyFromCombo.setItems(convertToStringArray(sameTypeObjects));

		
		// With more than six groups only an empty tab pane is made now; postOpen adds the tab
		// items once the dialog is visible.
		if (dialogProps.size() > 6) {
			propMngr.createEmptyTabPane(mainComposite);
		} else {
			propMngr.createTabPane(mainComposite);
		}
		
		parent.addDisposeListener(this);

	}

	/**
	 * changes to the dialog are retained
	 */
	protected void okPressed() {
		// Clearing the mark comes before the manager and shell are disposed, which reaches
		// widgetDisposed and its revertState call.
		propMngr.clearMarkedState();
		propMngr.dispose();
		shell.dispose();
	}

	@Override
	public Object open() {
		try {
			return super.open();
		} finally {
			// propMngr is still null if initContent never ran, so the check avoids a
			// NullPointerException in the finally block.
			if (propMngr != null) {
				propMngr.clearMarkedState();
			}
		}
	}

	/**
	 * sets the dialogs size
	 */
	@Override
	protected void resizeShell() {
		if (dialogProps.size() > 6) {
			// Same six-group threshold as initContent and postOpen, keeping the size and the
			// tab-creation mode in step.
			setSize(630, 660);
		} else {
			super.resizeShell();
		}
	}

	/**
	 * methods to be performed after the dialog is shown
	 */
	@Override
	protected void postOpen() {
		if (dialogProps.size() > 6) {
			super.postOpen();
			propMngr.createTabItems(dialogProps);
		}
	}

	/**
	 * When the parameters dialog is disposed, the marked state of the
	 * properties is reverted.
	 * 
	 * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
	 * 
	 * @param e
	 *            the dispose event.
	 */

	public void widgetDisposed(DisposeEvent e) {
		propMngr.revertState();

	}
	
	private String[] convertToStringArray(Vector<IObject> objects) {
		if (objects == null) {
			return null;
		}
		
		// One extra slot for the empty first entry: two objects named a and b with parents p and q
		// give {"", "a@p", "b@q"}.
		String[] res = new String[objects.size() + 1];
		res[0] = "";
		for (int i = 0; i < objects.size(); i++) {
			IObject nextObject = objects.elementAt(i);
			String name = nextObject.getName();
			if (name == null) {
				// An unnamed object is labelled by its subtype and ID joined with a colon instead.
				name = nextObject.getSubType() + ":" + nextObject.getID();	
			}
			
			res[i + 1] = name + "@" + nextObject.getParent().getName();
		}
		
		return res;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		super.widgetSelected(e);
		// The superclass handles its own buttons first; the help button additionally opens the
		// advanced-settings help topic.
		if (e.getSource() == helpButton) {
			HelpUtil.openHelp("modal_advancedsettings");
		}

	}

}
