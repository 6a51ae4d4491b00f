/*
 * Fills the upload dialog with every panel of the active project, grouped by level, and remembers
 * the last uploaded panel across dialog instances in a static ID. initPanels preselects that panel
 * or else the first one. selectPanel resolves a button's instance ID back to the panel and
 * notifies CommonOperations. performUpload stores the chosen panel's ID and hands it to
 * CommonOperations as an UPLOAD operation.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.util.ParametersObject;
import com.zennotec.ipp.impl.core.actions.CPConnector;

import java.util.Vector;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class UploadProjectDialogImpl extends UploadProjectDialog {

	/*For saving preferences between calls of the dialog.*/
	private static int selectedPanelId;
	
	/**
	 * super builds and populates the whole dialog first; the connector receives the parent shell
	 * only afterwards.
	 */
	public UploadProjectDialogImpl(Shell parent) {
		super(parent);
		
		CPConnector.setShell(parent);
	}

	@Override
	protected void initPanels() {
		
		Project project = Project.getActiveProject();
		Vector<String> v = project.getLevels();
		boolean selected = false;
		
		if(v != null){
			Vector<Button> buttons = new Vector<Button>();
			IPanel defaultSelection = null;
			for (String level:v) {
				Vector<IPanel> panels = project.getPanels(level);
				//add buttons
				if(panels != null){
					for (IPanel panel:panels) {
						Button btn = initPanelButton(panel.getName(), 
								panel.getInstanceID(panel),
								(String)panel.getIppProperty("info"));
						buttons.add(btn);
						// Matches on getIppInstanceId against the stored static ID, while the
						// buttons carry getInstanceID values.
						if(panel.getIppInstanceId() == selectedPanelId){
							btn.setSelection(true);
							selectPanel(panel.getInstanceID(panel));
							selected = true;
						}
						if(defaultSelection == null){
							defaultSelection = panel;
						}
					}
				}
			}
			// When no panel matched the stored ID, the first button and the first panel found are
			// selected instead.
			if(!selected && buttons.size() > 0){
				buttons.get(0).setSelection(true);
				selectPanel(defaultSelection.getInstanceID(defaultSelection));
			}
		}
	}
	
	@Override
	protected void selectPanel(int ID) {
		Project project = Project.getActiveProject();
		Vector<String> v = project.getLevels();
		if(v != null){
		
			for(String level : v){
				Vector<IPanel> panels = project.getPanels(level);
				if(panels != null){
					for (IPanel panel:panels) {
						if(panel.getInstanceID(panel) == ID){
							selectedPanel = panel;
							if(commonOperation != null){
								commonOperation.selectedDevice(selectedPanel.getName(), selectedPanel.getPanelType());
							}
							
							// Leaves only the current level's loop; later levels are still
							// scanned, and a later match would replace selectedPanel.
							break;
						}
						
					}
				}
			}
		}
	}
	

	@Override
	protected void performUpload() {
		
		IPanel selected_panel = getSelectedPanel();
		ParametersObject params = new ParametersObject();
		params.panelToUpload = selected_panel;
		// Stored before the upload runs, so the next dialog preselects this panel even if the
		// upload fails.
		if (selected_panel != null)
			selectedPanelId = selected_panel.getIppInstanceId();
		commonOperation.exec(CommonOperations.UPLOAD, params);
	}

	@Override
	protected void performCancel() {
		// Closing the shell ends the loop in open.
		dispose();
	}

	/**Returns the panel which user wants to upload
	 * @return the selected panel, or null if none is selected
	 */
	public IPanel getSelectedPanel() {

		return selectedPanel;
	}

}
