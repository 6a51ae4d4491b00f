/*
 * Settings dialog that edits a KNX flag word. It offers a priority combo, checkboxes for the
 * communication, read, write, transmit, update and read-on-init flags, and a separate store
 * checkbox. The constructor takes the current flags and a default flag word. initContent builds
 * the widgets and sets each checkbox from its mask, while okPressed rebuilds the flag word from
 * the widgets and hands it back as the result. The help button opens the matching help topic.
 */
package com.zennotec.ipp.impl.editors.app.function;

import static com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags.C_EN;
import static com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags.R_AFT_INIT;
import static com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags.R_EN;
import static com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags.T_EN;
import static com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags.T_PRI;
import static com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags.U_EN;
import static com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags.W_EN;

import com.zennotec.ipp.core.gui.SettingDialog;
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

public class KNXFlagsDialog extends SettingDialog
{
	/**
	 * Only its W_EN and T_EN bits are read; they decide whether the write and transmit checkboxes
	 * can be changed.
	 */
	private int defaultFlags = 0;	
	/**
	 * Starting state of the store checkbox, replaced by the checkbox state when OK is pressed; it
	 * is kept apart from the flag word.
	 */
	boolean store = false;
	/**
	 * Holds the incoming flags on open, and the rebuilt flag word after OK.
	 */
	int flagsValue = 0;
	
	Combo priority;
	Button
		communication,
		read,
		write,
		transmit,
		update,
		readOnInit,
		storeButton;


	public KNXFlagsDialog(Shell parent, String title, int flags, int defaultFlags, boolean store)
	{
		super(parent, title);
		flagsValue = flags;
		this.defaultFlags = defaultFlags;
		this.store = store;
	}

	protected void initContent(Composite parent)
	{
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		
		Composite common = new Composite(parent, SWT.NONE);
		common.setLayoutData(gd);
		// Two columns: the priority label and combo share a row, while the separator and the flag
		// group span both.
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
		
		// Priority		
		label = new Label(common, SWT.NONE);
		label.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.label"));
		
		// Read-only, so the selection index is one of the three entries or -1. The order of the
		// entries fixes the numeric priority written back in okPressed.
		priority = new Combo(common, SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		priority.setLayoutData(gd);
		
		priority.add(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.Alarm"));
		priority.add(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.High"));
		priority.add(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.Low"));
		
		// Separator
		label = new Label(common, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		
		// Flags group
		Group gr = new Group(common, SWT.NONE);
		gr.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.gr"));
		// Also two columns, so the checkboxes sit in pairs and the seventh one, store, sits alone
		// on the last row.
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
		
		// Communication
		communication = new Button(gr, SWT.CHECK);
		communication.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.communication"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		communication.setLayoutData(gd);
		
		// Read
		read = new Button(gr, SWT.CHECK);
		read.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.read"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		read.setLayoutData(gd);
		
		// Write
		write = new Button(gr, SWT.CHECK);
		write.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.write"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		write.setLayoutData(gd);
		
		// Transmit
		transmit = new Button(gr, SWT.CHECK);
		transmit.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.transmit"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		transmit.setLayoutData(gd);
		
		// Update
		update = new Button(gr, SWT.CHECK);
		update.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.update"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		update.setLayoutData(gd);
		
		// Read on init.
		readOnInit = new Button(gr, SWT.CHECK);
		readOnInit.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.readOnInit"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		readOnInit.setLayoutData(gd);
		
		// Store
		storeButton = new Button(gr, SWT.CHECK);
		storeButton.setText(Messages.getString("editors.screen.GATreeItem.KNXFlagsDialog.store"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// An extra 15-pixel gap sets the store option apart from the flag checkboxes.
		gd.verticalIndent = 15;
		storeButton.setLayoutData(gd);
		
		
		// Values
		communication.setEnabled(true);
		communication.setSelection((C_EN.mask & flagsValue) != 0);
		
		read.setEnabled(true);
		read.setSelection((R_EN.mask & flagsValue) != 0);
		
		// A disabled checkbox still shows and keeps the current bit. okPressed therefore writes
		// the write and transmit bits back unchanged when the default flags lock them.
		write.setEnabled((W_EN.mask & defaultFlags) != 0);
		write.setSelection((W_EN.mask & flagsValue) != 0);
		
		transmit.setEnabled((T_EN.mask & defaultFlags) != 0);
		transmit.setSelection((T_EN.mask & flagsValue) != 0);
		
		update.setEnabled(true);
		update.setSelection((U_EN.mask & flagsValue) != 0);
		
		readOnInit.setEnabled(true);
		readOnInit.setSelection((R_AFT_INIT.mask & flagsValue) != 0);
		
		storeButton.setEnabled(true);
		storeButton.setSelection(store);
		
		// The masked priority value minus one gives the combo index: 1 selects the first entry and
		// 3 the third. A value of 0 gives -1, which Combo ignores, so no entry is selected.
		priority.select((flagsValue & T_PRI.mask) - 1);
	}
	
	protected void okPressed()
	{
		// The word is rebuilt from scratch, starting with the priority, so only the priority and
		// the six checkbox bits survive. Any other bits of the incoming flags are dropped. With no
		// priority selected, the index -1 becomes 0. For example, the second entry with read and
		// write checked gives 2 | R_EN.mask | W_EN.mask.
		flagsValue = priority.getSelectionIndex() + 1;
		flagsValue = communication.getSelection() ? flagsValue | C_EN.mask : flagsValue;
		flagsValue = read.getSelection() ? flagsValue | R_EN.mask : flagsValue;
		flagsValue = write.getSelection() ? flagsValue | W_EN.mask : flagsValue;
		flagsValue = transmit.getSelection() ? flagsValue | T_EN.mask : flagsValue;
		flagsValue = update.getSelection() ? flagsValue | U_EN.mask : flagsValue;
		flagsValue = readOnInit.getSelection() ? flagsValue | R_AFT_INIT.mask : flagsValue;
		// Store is reported separately from the flag word.
		store = storeButton.getSelection();
		
		// Passes the flag word to the caller through the inherited result field, then closes the
		// dialog by disposing its shell.
		result = new Integer(flagsValue);
		shell.dispose();
	}
	
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The base handler runs first for every selection; only the help button adds opening the
		// modal_knxFlags help topic.
		super.widgetSelected(e);
		if (e.getSource() == helpButton)
		{
			HelpUtil.openHelp("modal_knxFlags");
		}
	}
}
