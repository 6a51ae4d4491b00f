/*
 * Fills the dialog from the active project and writes the edited values back when OK is pressed.
 * initContent lets the base class build the widgets, then copies the project name, note and every
 * non-null customer field into them. okPressed saves all fields, appends the rows added in the
 * history tab and disposes the shell. The OK button is enabled only while the trimmed project name
 * is non-empty.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.CustomerData;
import com.zennotec.ipp.core.HistoryData;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;

import java.util.Vector;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Logic part of the edit project details modal
 * 
 *
 */

public class EditProjectDetailsLogicPart extends EditProjectDetailsDialog {
	
	public EditProjectDetailsLogicPart(Shell parent, String title) {
		super(parent, title);
	}
	
	protected void initContent(Composite parent) {
		super.initContent(parent);
		
		Project project = Project.getActiveProject();
		
		projectNameText.setText(project.getName());
		String note = Project.getActiveProject().
				getProjectNote();
		// Each value is null-checked because SWT's Text.setText rejects null; with no customer
		// data the method returns early and the customer fields stay empty.
		if (note != null) {
			notesText.setText(note);
		}
		
		CustomerData data = project.getCustomerData();
		if (data==null) {
			return;
		}
		if (data.getName() != null) {
			nameText.setText(data.getName());
		}
		if (data.getStreet() != null) {
			streetText1.setText(data.getStreet());
		}
		if (data.getNumber( )!= null) {
			streetText2.setText(data.getNumber());
		}
		if (data.getZipCode( )!= null) {
			zipCodeText1.setText(data.getZipCode());
		}
		if (data.getPlace( ) != null) {
			zipCodeText2.setText(data.getPlace());
		}
		if (data.getTelephone() != null) {
			phoneText.setText(data.getTelephone());
		}
		if (data.getFax() != null) {
			faxText.setText(data.getFax());
		}
		if (data.getAdditionalInfo() != null) {
			addressText.setText(data.getAdditionalInfo());
		}
	}
	
	public void okPressed() {
		manageProjectDetails();
		shell.dispose();
	}
	
	private void manageProjectDetails() {
		Project project = Project.getActiveProject();
		String name = projectNameText.getText();
		// The name is compared untrimmed but stored trimmed: "Plant " differs from "Plant" and is
		// saved as "Plant".
		if(!name.equals(project.getName())) {
			project.setName(name.trim());
		}
		
		project.setProjectNote(notesText.getText());
		
		String customerName = nameText.getText();
		String street = streetText1.getText();
		String streetNum = streetText2.getText();
		String address = addressText.getText();
		String zipCode = zipCodeText1.getText();
		String zipPlace = zipCodeText2.getText();
		String phone = phoneText.getText();
		String fax = faxText.getText();
		// Customer data is replaced by a new object on every OK, with empty fields passed as empty
		// strings.
		project.setCustomerData(new CustomerData(customerName,
				street, streetNum, address, zipCode, zipPlace, phone, fax));
		
		// new rows are inserted at index 1, so the oldest new entry is the lowest one
		Vector<String> historyInfo = new Vector<String>(newEntries.size()); 
		// After adding A then B, B is row 1 and A row 2; with size 2 the loop reads rows 2 then 1,
		// giving [A, B], the same order as newEntries.
		for (int i = newEntries.size(); i > 0; i--) {
			historyInfo.add(table.getItem(i).getText(1));
		}
		
		HistoryData hd = project.getHistoryData();
		// A project without history data gets a new HistoryData, so the added rows and the check
		// box state are still saved.
		if (hd == null) {
			hd = new HistoryData();
		}
		for (int i=0; i < historyInfo.size(); i++) {
			String note = historyInfo.get(i);
			String date = String.valueOf((newEntries.get(i)));
			long entryDate = Long.parseLong(date);
			hd.addEntry(entryDate, note);
		}
		
		hd.setShowHistoryDialog(checkButton.getSelection());
		
		project.setHistoryData(hd);
		// The project is marked dirty on every OK, even when nothing was changed.
		project.setDirty(true);
	}
	
	public void modifyText(ModifyEvent e) {
		Text text = (Text)e.widget;
		if (text.equals(projectNameText)) {
			// okButton may not exist yet when this fires, for example from the setText calls in
			// initContent, so the check avoids a null dereference.
			if (okButton != null) {
				updateOKStatus(text);
			}
		}		
	}
	
	protected void initButtonComposite() {
		super.initButtonComposite();
		
		// Applies the initial OK state once the button exists; a project whose name is blank opens
		// with OK disabled.
		updateOKStatus(projectNameText);
	}
	
	private void updateOKStatus(Text text) {
		// A name of only spaces counts as empty, so "   " disables OK and shows the empty-name
		// tooltip.
		boolean state = (text.getText() != null) 
			&& !"".equals(text.getText().trim());	   //$NON-NLS-1$
		
		okButton.setEnabled(state);
		
		if (state) {
			text.setToolTipText(null);
		} else {
			text.setToolTipText(Messages.getString("project.msg.nameempty5")); //$NON-NLS-1$
		}
	}
}
