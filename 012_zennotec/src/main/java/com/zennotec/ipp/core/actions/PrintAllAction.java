/*
 * Print-all action: while a project is active it opens a print details dialog, then passes the
 * chosen panels and info setting to the IPrintAllAction that ActionRegistry currently returns. It
 * remembers a project and tells the dialog whether the active one is still that project. Without a
 * handler it logs an error and shows no dialog.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.actions.SAction;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialogImpl;

import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * @see IPrintAllAction
 */
public class PrintAllAction extends SAction {

	/**
	 * Supplies the parent shell for the print details dialog.
	 */
	private IWorkbenchWindow window;

	/**
	 * Project seen at construction, replaced in run when the active project differs; compared by
	 * reference.
	 */
	private Project project;
	
	@Override
	public boolean isEnabled() {
		// Only an active project is checked here; a missing handler is dealt with in run.
		return Project.getActiveProject() != null;
	}

	@SuppressWarnings("deprecation")
	public PrintAllAction(IWorkbenchWindow window) {
		super(Messages.getString("menu.print"), ResourceManager.IMAGE_DESCRIPTOR_PRINT, ActionFactory.PRINT.getId(), window, "CTRL+P"); //$NON-NLS-1$ //$NON-NLS-2$
		setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_PRINT_DISABLE);
		setId("com.zennotec.ui.core.print"); //$NON-NLS-1$
		setActionDefinitionId(ActionFactory.PRINT.getId());
		setToolTipText(Messages.getString("menu.printAll")); //$NON-NLS-1$
		this.window = window;
		project = Project.getActiveProject();
	}

	@Override
	public void run() {
		if (Project.getActiveProject()!= null) {
			
			// Computed before the field is updated: built under project A, after switching to B
			// the first run gives false and stores B, and the next run gives true.
			boolean same = project == Project.getActiveProject()?true:false;			

			IPrintAllAction printAllAcion = (IPrintAllAction)ActionRegistry.getCurrentAction(IPrintAllAction.class);
			if (printAllAcion != null) {
				
				if (!same) {
					project = Project.getActiveProject();
				}
				IppPrintDetailsDialogImpl printDialog = new IppPrintDetailsDialogImpl(window.getShell(), Messages.getString("menu.PrintAll.printData"), same);
				
				Object res = printDialog.open();
				// Prints only when the dialog result is non-null and true; cancelling leaves the
				// handler uncalled.
				if (res != null && (Boolean)res) {
					Vector<IPanel> panelsToPrint = printDialog.getPanels();
					int infoToPrint = printDialog.getInfoToPrint();
					
					printAllAcion.printAll(ActionRegistry.getFocusedControl(), panelsToPrint, infoToPrint);
				} 
			} else {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.core", "No current PRINT action found for : " + ActionRegistry.getFocusedControl(), null, null));
			}
		}
	}
}
