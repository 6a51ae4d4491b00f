/*
 * Shows a modal dialog listing appliances in a two-column table of UID and device name, and
 * records the UID of the chosen row when OK is pressed. The constructor stores the array,
 * initContent adds one row per element in array order, and okPressed maps the selected row index
 * back into that same array. getSelectedUid returns null until OK is pressed with a non-empty
 * array.
 */
package com.zennotec.ipp.impl.branemex.operations;

import com.zennotec.cp.sys.mielegw.BranemexAppliance;
import com.zennotec.ipp.impl.core.dialogs.ListObjectsDialog;
import com.zennotec.ipp.branemex.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A window showing a list of UIDs, the user can select one of them.
 */
public class DeviceSelectionDialog extends ListObjectsDialog {

	
	private BranemexAppliance[] uids;
	


	private String selectedUid;
	
	
	public DeviceSelectionDialog(Shell shell, BranemexAppliance[] uids) {
	
		super(shell, Messages.getString("DeviceSelectionDialog.title"), false, "modal_branemex");
		
		this.uids = uids;

	}

	
	protected void initContent(Composite parent) {
	
		
		// Create composite for table
		Composite tableComposite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight	= 0;
		gl.marginRight	= 16;
		gl.marginLeft	= 0;
		gl.marginWidth	= 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tableComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableComposite.setLayoutData(gd);
	
		
		// Create the table 
		table = new Table(tableComposite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION);   	
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 130;
		table.setLayoutData(data);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);


		// Name column		
		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setText(Messages.getString("DeviceSelectionDialog.table.uid"));
		nameColumn.setResizable(false); 
		nameColumn.setMoveable(false);


		// Path column
		TableColumn pathColumn = new TableColumn(table, SWT.NONE);
		pathColumn.setText(Messages.getString("DeviceSelectionDialog.table.devicename"));	
		pathColumn.setResizable(false); 
		pathColumn.setMoveable(false);

		
		// Rows follow array order, so a row's index equals the array index that okPressed reads;
		// the array must not be null.
		for (BranemexAppliance uid : uids) {
	    
			// Create the row
			TableItem item = new TableItem(table, SWT.NONE);				
			item.setData(uid);
			
			item.setText(0, uid.getUID());
			item.setText(1, uid.getName()); 
		}
	 

		// Preselect the first element
		if (uids.length != 0 ) {
			table.setSelection(0);
		}


		// Maximize columns
		nameColumn.pack();
	

		// Packing first gives the natural height, then the width is fixed at 631 while that height
		// is kept.
		shell.pack();
		shell.setSize(631, shell.getBounds().height);

		// The path column takes whatever client width the packed name column leaves, so the two
		// columns fill the table together.
		pathColumn.setWidth(table.getClientArea().width - nameColumn.getWidth());

	}
	

	public String getSelectedUid() {	
	
		return selectedUid;	
	}
	
	
	@Override
	protected void okPressed() {
			
		// No selection gives -1, which falls back to row 0.
		int index = table.getSelectionIndex() < 0? 0 :table.getSelectionIndex();
	
		// On an empty array, indexing would fail, so selectedUid stays null.
		if (uids.length > 0) {
			
			selectedUid = uids[index].getUID();
		}
		super.okPressed();
	}
	

}
