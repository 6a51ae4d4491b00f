/*
 * Modal dialog for editing one object's KNX flags: a priority choice, six flag checkboxes and a
 * store option. The constructor copies the object's current flags, the descriptor's default and
 * additionally enabled masks, and the store setting. initContent turns these into widget states,
 * and okPressed packs the widgets back into flagsValue and store. A caller reads those two
 * package-visible fields after open returns a result.
 */
package com.zennotec.ipp.editors.core.screen;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.core.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class KNXFlagsDialog extends SettingDialog {

	/**
	 * Together with addEnabledFlags, these masks decide only whether the write and transmit boxes
	 * can be changed, never their checked state.
	 */
	private int defaultFlags = 0;

	private int addEnabledFlags = 0;

	/**
	 * Starts as the object's current flags; after okPressed it holds the packed value from the
	 * dialog.
	 */
	int flagsValue = 0;

	boolean store = false;

	/**
	 * Its three entries are added in order Alarm, High, Low, so the selection index maps to the
	 * priority value minus one.
	 */
	Combo priority;

	Button communication;

	Button read;

	Button write;

	Button transmit;

	Button update;

	Button readOnInit;

	Button storeButton;

	public KNXFlagsDialog(Shell parent, String title, DataPointDescriptor dpd, IObject obj) {
		super(parent, title);
		flagsValue = dpd.getObjectKnxFlags(obj);
		defaultFlags = dpd.getDefaultKNXFlags();
		addEnabledFlags = dpd.getAddKnxFlagsEnabled();
		store = dpd.getStoreProperty(obj);
	}

	protected void initContent(Composite parent) {
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);

		Composite common = new Composite(parent, SWT.NONE);
		common.setLayoutData(gd);
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 10;
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginTop = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 5;
		common.setLayout(gl);

		Label label = null;

		label = new Label(common, SWT.NONE);
		label.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.label"));
		priority = new Combo(common, SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		priority.setLayoutData(gd);
		priority.add(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.Alarm"));
		priority.add(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.High"));
		priority.add(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.Low"));

		label = new Label(common, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		Group gr = new Group(common, SWT.NONE);
		gr.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.gr"));

		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 10;
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginTop = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 5;
		gr.setLayout(gl);

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gr.setLayoutData(gd);

		communication = new Button(gr, SWT.CHECK);
		communication.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.communication"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		communication.setLayoutData(gd);

		read = new Button(gr, SWT.CHECK);
		read.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.read"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		read.setLayoutData(gd);

		write = new Button(gr, SWT.CHECK);
		write.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.write"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		write.setLayoutData(gd);

		transmit = new Button(gr, SWT.CHECK);
		transmit.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.transmit"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		transmit.setLayoutData(gd);

		update = new Button(gr, SWT.CHECK);
		update.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.update"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		update.setLayoutData(gd);

		readOnInit = new Button(gr, SWT.CHECK);
		readOnInit.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.readOnInit"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		readOnInit.setLayoutData(gd);

		storeButton = new Button(gr, SWT.CHECK);
		storeButton.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.store"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalIndent = 15;
		storeButton.setLayoutData(gd);

		// Four of the checkboxes and the store box are always editable.
		communication.setEnabled(true);
		communication.setSelection((KnxFlags.C_EN.mask & flagsValue) != 0);
		read.setEnabled(true);
		read.setSelection((KnxFlags.R_EN.mask & flagsValue) != 0);
		// Write is editable if either mask has W_EN: with W_EN only in addEnabledFlags it is still
		// enabled. A disabled box keeps its current state, and okPressed still reads it.
		write.setEnabled((KnxFlags.W_EN.mask & defaultFlags) != 0 || ((KnxFlags.W_EN.mask & addEnabledFlags) != 0));
		write.setSelection((KnxFlags.W_EN.mask & flagsValue) != 0);
		transmit.setEnabled((KnxFlags.T_EN.mask & defaultFlags) != 0 || ((KnxFlags.T_EN.mask & addEnabledFlags) != 0));
		transmit.setSelection((KnxFlags.T_EN.mask & flagsValue) != 0);
		update.setEnabled(true);
		update.setSelection((KnxFlags.U_EN.mask & flagsValue) != 0);
		readOnInit.setEnabled(true);
		readOnInit.setSelection((KnxFlags.R_AFT_INIT.mask & flagsValue) != 0);
		storeButton.setEnabled(true);
		storeButton.setSelection(store);

		// The priority field value minus one is the combo index: a value of 2 selects index 1, the
		// second entry.
		priority.select((flagsValue & KnxFlags.T_PRI.mask) - 1);
	}

	/**
	 * Rebuilds the flags from scratch: any bit outside the priority field and the six checkbox
	 * masks is not carried over.
	 */
	protected void okPressed() {

		// Index 0 stores priority value 1, the reverse of the mapping in initContent.
		flagsValue = priority.getSelectionIndex() + 1;
		flagsValue |= (communication.getSelection() ? KnxFlags.C_EN.mask : 0);
		flagsValue |= (read.getSelection() ? KnxFlags.R_EN.mask : 0);
		flagsValue |= (write.getSelection() ? KnxFlags.W_EN.mask : 0);
		flagsValue |= (transmit.getSelection() ? KnxFlags.T_EN.mask : 0);
		flagsValue |= (update.getSelection() ? KnxFlags.U_EN.mask : 0);
		flagsValue |= (readOnInit.getSelection() ? KnxFlags.R_AFT_INIT.mask : 0);
		store = storeButton.getSelection();
		// A non-null result marks the dialog as confirmed to the caller.
		result = new Integer(flagsValue);
		shell.dispose();
	}

	/**
	 * Keeps the base dialog's button handling and opens the flags help page when the help button
	 * is pressed.
	 */
	public void widgetSelected(SelectionEvent e) {
		super.widgetSelected(e);

		if (e.getSource() == helpButton) {
			HelpUtil.openHelp("modal_knxFlags");
		}
	}
}
