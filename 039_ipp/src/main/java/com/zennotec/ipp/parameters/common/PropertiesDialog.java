/*
 * Shows a modal dialog that edits an object's property groups through a PropertiesControlsManager.
 * The constructor saves the object's "$UPDATED" timestamp, and initContent builds a four-column
 * area with a copy-from combo and a tab pane. When there are more than six groups, the pane starts
 * empty, postOpen fills its tabs and the shell is fixed at 630x660. okPressed clears the manager's
 * mark and sets skipTimestamp before disposing the shell. widgetDisposed then reverts the
 * manager's state and, unless OK was pressed, restores the saved timestamp.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;

import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class PropertiesDialog extends SettingDialog
	implements DisposeListener, SelectionListener {

	private List<PropertyDescriptorGroup> dialogProps;

	private IObject op;

	/** Manager of the property controls */
	private PropertiesControlsManager propMngr;

	public PropertiesDialog(Shell parent,
			List<PropertyDescriptorGroup> dialogProps, IObject operationData) {
		super(parent, Messages.getString("PropertiesDialog.Parameters")); //$NON-NLS-1$
		this.dialogProps = dialogProps;
		this.op = operationData;
		// Field initializers run before this body, so timestamp keeps the value read here; when
		// "$UPDATED" is absent it stays 0, which revertTimestamp treats as nothing to restore.
		Object prop = op.getProperty("$UPDATED"); //$NON-NLS-1$
		if (prop != null)
			timestamp = ((Long) prop).longValue();
	}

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

		propMngr = new PropertiesControlsManager(shell, dialogProps, op, backgroundBottom);
		// Records the current property values so widgetDisposed can revert them.
		propMngr.markState();

		Combo copyFromCombo = propMngr.createComboBox (mainComposite,
				Messages.getString("PropertiesControlsManager.CopySettings"),
				null,
				150,
				200); //$NON-NLS-1$

		Vector<IObject> sameTypeObjects = ParamUtils.getAllObjectsForType(null, op);
		// The vector is kept as combo data and the items are built from it with an empty first
		// entry, so item i+1 matches element i.
		copyFromCombo.setData(sameTypeObjects);
		copyFromCombo.setItems(convertToStringArray(sameTypeObjects));

		// The same more-than-six test is used in resizeShell and postOpen, so all three must
		// change together.
		if (dialogProps.size() > 6)
			propMngr.createEmptyTabPane(mainComposite);
		else
			propMngr.createTabPane(mainComposite);

		parent.addDisposeListener(this);
	}

	protected void okPressed() {
		propMngr.clearMarkedState();
		propMngr.dispose();
		skipTimestamp = true;
		shell.dispose();
	}

	public Object open() {
		try {
			return super.open();
		} finally {
			if (propMngr != null)
				propMngr.clearMarkedState();
		}
	}

	protected void resizeShell() {
		if (dialogProps.size() > 6)
			setSize(630, 660);
		else
			super.resizeShell();
	}

	protected void postOpen() {
		if (dialogProps.size() > 6) {
			super.postOpen();
			// Fills the empty tab pane created in initContent, only after the shell is open.
			propMngr.createTabItems(dialogProps);
		}
	}

	/**
	 * Runs when the parent is disposed, after okPressed as well as on cancel; skipTimestamp is
	 * what tells the two apart.
	 */
	public void widgetDisposed(DisposeEvent e) {
		propMngr.revertState();
		if (!skipTimestamp)
			revertTimestamp(op);
	}

	private String[] convertToStringArray(Vector<IObject> objects) {
		if(objects == null)
			return null;

		// One slot more than the objects: two objects give {"", pathA, pathB}, with each path
		// built using '/' separators.
		String[] res = new String[objects.size() + 1];

		res[0] = ""; //$NON-NLS-1$

		for(int i = 0; i < objects.size(); i++)
			res[i + 1] = ObjectUtil.getPath(objects.elementAt(i), '/');

		return res;
	}

	public void widgetSelected(SelectionEvent e) {
		super.widgetSelected(e);

		if (e.getSource() == helpButton)
			HelpUtil.openHelp("modal_advancedsettings");
	}

	/**
	 * Set only by okPressed, so a dialog closed any other way restores the timestamp.
	 */
	private boolean skipTimestamp = false;
	private long timestamp = 0;

	private void revertTimestamp(IObject obj) {
		if (timestamp != 0) {
			obj.setProperty("$UPDATED", timestamp); //$NON-NLS-1$
		}
	}
}
