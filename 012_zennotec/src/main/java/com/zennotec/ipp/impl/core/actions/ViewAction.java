package com.zennotec.ipp.impl.core.actions;

import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.ipp.core.GeneralView;
import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.editor.IEditorChanger;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;

import java.util.Vector;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ViewAction extends SAction implements SelectionListener {
	
	private IWorkbenchWindow window;
	private String id;
	/**
	 * Static, so one value is shared by all instances and the listener of any of them can set it;
	 * getSelectedPanel resets it at the start of each such run.
	 */
	public static IPanel selectedPanel;
	/**
	 * Per instance, so each action with a panel-based id adds itself as a selection listener once,
	 * on its first run.
	 */
	boolean firstRun = true;
	
	ViewAction(String text, ImageDescriptor img, String extensionID, IWorkbenchWindow window, String sc) {
		super(text, img, extensionID, window, sc);
		this.window = window;
		setId(extensionID);
		// Ties the action to the command of the same id that SAction defined, so the key binding
		// and the action share one command.
		setActionDefinitionId(extensionID);
	}

	ViewAction(String text, String extensionID, IWorkbenchWindow window, String sc) {
		this(text, null, extensionID, window, sc);
	}
	
	@Override
	public void run() {
		id = getId();
		if (id.equals("com.zennotec.ipp.view.show")) {
			showAllPagesAreasAction();
		} else if (id.equals("com.zennotec.ipp.view.hide")) {
			hideAllPagesAreasAction();
		} else if (id.equals("com.zennotec.ipp.view.show.object")) {
			showObjectAction();
		} else {
			if (firstRun) {
				ActionRegistry.addSelectionListener(GeneralView.getEditorsComposite(), this);
				firstRun = false;
			}
			getSelectedPanel();
			// An instance id of Integer.MAX_VALUE is treated the same as no panel.
			if (selectedPanel == null || selectedPanel.getInstanceID(null) == Integer.MAX_VALUE) {
				MessageDialog.openInformationDialog(window.getShell(), Messages.getString("error.msg.preview"), Messages.getString("project.upload.no.selected.panel.error.message"));
				return;
			}
			CPConnector.setShell(window.getShell());
			// Ids other than the preview id end here, after the connector shell has been set.
			id = this.getId();
			if (id.equals("com.zennotec.ipp.view.preview")) {
				try {
					// The in-upload flag is cleared in the finally block on every exit, including
					// the early return when no connection is made.
					ProjectAction.setInUpload(true);
					String taskName = Messages.getString("progress.upload.msg"); //$NON-NLS-1$
					new ProgressDialog(ProgressDialog.PREVIEW, taskName);
					ProgressDialog.setMax(400);
					CPConnector conn;
					Activator.log(Status.INFO, "Uploading single panel to localhost", null); //$NON-NLS-1$
					// A null connection and a CPException lead to the same result: the progress
					// dialog is closed and the connect-failed message is shown.
					conn = CPConnector.getConnection("127.0.0.1", -1, "admin", "admin"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (conn != null) {
						conn.sendPanel(selectedPanel);
					} else {
						ProgressDialog.done();
						String title = Messages.getString("error.msg.preview"); //$NON-NLS-1$
						String msg = Messages.getString("error.msg.failed.connect") + " 127.0.0.1"; //$NON-NLS-1$ //$NON-NLS-2$
						MessageDialog.openInformationDialog(window.getShell(), title, msg);
						return;
					}
					ProgressDialog.done();
					// The window is minimized only after the progress dialog has been closed, just
					// before showCP.
					window.getShell().setMinimized(true);
					conn.showCP();
				} catch (CPException e) {
					ProgressDialog.done();
					String title = Messages.getString("error.msg.preview"); //$NON-NLS-1$
					String msg = Messages.getString("error.msg.failed.connect") + " 127.0.0.1"; //$NON-NLS-1$ //$NON-NLS-2$
					MessageDialog.openInformationDialog(window.getShell(), title, msg);
				} finally {
					ProjectAction.setInUpload(false);
				}
			}
		}
	}
	
	/**
	 * Counts panels across all levels but stops at two. With at most one panel in the project,
	 * that panel (or null if there is none) is the result; for example, levels A with one panel
	 * and B with none give count 1 and A's panel. With two or more panels, the result comes from
	 * the active editor object or the registry selection instead.
	 */
	private static void getSelectedPanel() {
		IObject obj; 
		int count = 0;
		selectedPanel = null;
		Vector<String> levels = Project.getActiveProject().getLevels();
		for (String level : levels) {
			Vector<?> panels = Project.getActiveProject().getPanels(level);
			if (panels != null) {
				for (Object obj2 : panels) {
					IPanel panel = (IPanel)obj2;
					if (++count > 1) break;
					selectedPanel = panel;
				}
			}
			if (count > 1) break;
		}
		if (count <= 1) return;
		obj = EditorChanger.getActiveEditorObject();
		// When the editor shows the whole project, a panel selected in the registry wins;
		// otherwise the parent walk below starts from the project object itself.
		if (obj instanceof Project) {
			if (ActionRegistry.getSelectedObject() instanceof IPanel) {
				obj = ActionRegistry.getSelectedObject();
				selectedPanel = (IPanel)obj;
				return;
			}
		}
		// Walks up parents until it reaches an object of type PANEL; reaching null means the
		// editor object is not inside a panel, so the registry selection is tried the same way.
		while (obj != null) {
			if (obj.getType() == IObject.Type.PANEL) break;
			obj = obj.getParent();
		}
		if (obj == null) {
			obj = ActionRegistry.getSelectedObject();
			while (obj != null) {
				if (obj.getType() == IObject.Type.PANEL) break;
				obj = obj.getParent();
			}
		}
		// Null when neither walk finds a panel, which run() then reports as no selected panel.
		selectedPanel = (IPanel)obj;
	}
	
	/**
	 * Each sash is toggled only when it is expanded, because toggleAttached flips the state and
	 * would otherwise open a collapsed sash.
	 */
	private void hideAllPagesAreasAction() {
		IViewReference[] vRefs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
		GeneralView generalView = (GeneralView)vRefs[0].getView(false);
		if (generalView.helpSash.isExpanded()) {
			generalView.helpSash.toggleAttached();
		}
		if (generalView.libSash.isExpanded()) {
			generalView.libSash.toggleAttached();
		}
		Runnable action2 = IPPCore.getInstance().externalActionsHash.get("com.zennotec.ipp.view.hide");
		action2.run();
	}
	
	private void showAllPagesAreasAction() {
		IViewReference[] vRefs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
		GeneralView generalView = (GeneralView)vRefs[0].getView(false);
		// Mirrors hide: only collapsed sashes are toggled, then the external show Runnable runs.
		if (!generalView.helpSash.isExpanded()) {
			generalView.helpSash.toggleAttached();
		}
		if (!generalView.libSash.isExpanded()) {
			generalView.libSash.toggleAttached();
		}
		Runnable action2 = IPPCore.getInstance().externalActionsHash.get("com.zennotec.ipp.view.show");
		action2.run();
	}
	
	private void showObjectAction() {
		EditorChanger.setActiveTab(IEditorChanger.TAB_OBJECTS);
	}

	public void widgetDefaultSelected(SelectionEvent event) {
	}

	public void widgetSelected(SelectionEvent event) {
		// Only panel data is recorded; any other selection leaves the previous panel in place.
		if (event.data instanceof IPanel) {
			selectedPanel = (IPanel)event.data;
		}
	}
}
