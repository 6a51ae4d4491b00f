/*
 * Runs a tools menu entry chosen by its action id. The consistency and notes ids take a control
 * from the general view's help area and write it into the public field named bar of an externally
 * registered Runnable through reflection, then run that Runnable. One id restarts the UPnP bundle,
 * and one opens the plugin import dialog after a writability check. Every other id runs the
 * Runnable registered under that same id in IPPCore's externalActionsHash.
 */
package com.zennotec.ipp.impl.core.actions;

import com.zennotec.ipp.core.GeneralView;
import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.util.UPnPUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.dialogs.ImportPluginsDialogImpl;

import java.lang.reflect.Field;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ToolsAction extends Action {
	
	private IWorkbenchWindow window;
	
	/**
	 * The extension id becomes the action id, which run() uses to choose the behaviour; the window
	 * supplies the shell for dialogs.
	 */
	ToolsAction(String text, String extensionID, IWorkbenchWindow window) {
		super(text);
		setId(extensionID);
		this.window = window;
	}
	
	@Override
	public void run() {
		Object bar;
		Runnable action;
		Field field;
		String id = getId();
		if (id.equals("com.zennotec.ipp.tools.consistency")) {
			try {
				// Takes the first view reference of the active page and casts its view to
				// GeneralView; getView(false) does not restore a view that has not been created
				// yet.
				IViewReference[] vRefs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
				GeneralView generalView = (GeneralView)vRefs[0].getView(false);
				Composite helpComposite = generalView.openHelpView();
				// The control handed over is the first child of the help composite's first child,
				// so this depends on the layout built by openHelpView.
				Control[] children = ((Composite)helpComposite.getChildren()[0]).getChildren();
				bar = children[0];
				action = IPPCore.getInstance().externalActionsHash.get("com.zennotec.ipp.tools.consistency");
				// getField finds only public fields, inherited ones included; a Runnable without a
				// public bar field throws NoSuchFieldException, which is logged, and the Runnable
				// is not run.
				field = action.getClass().getField("bar");
				field.set(action, bar);
				action.run();
			} catch (SecurityException e) {
				com.zennotec.ipp.impl.core.Activator.log(Status.ERROR, this.getClass().getName() + " run: consistency check", e);				
			} catch (NoSuchFieldException e) {
				com.zennotec.ipp.impl.core.Activator.log(Status.ERROR, this.getClass().getName() + " run: consistency check", e);
			} catch (IllegalArgumentException e) {
				com.zennotec.ipp.impl.core.Activator.log(Status.ERROR, this.getClass().getName() + " run: consistency check", e);
			} catch (IllegalAccessException e) {
				com.zennotec.ipp.impl.core.Activator.log(Status.ERROR, this.getClass().getName() + " run: consistency check", e);
			}
		} else if (id.equals("com.zennotec.ipp.tools.refresh.upnp")) {
			UPnPUtil.restartUPnPBundle();
		} else if (id.equals("com.zennotec.ipp.tools.plugins")) {
			importPlugins();
		} else if (id.equals("com.zennotec.ipp.tools.notes")) { //$NON-NLS-1$
			try {
				// Same hand-over as the consistency branch, keyed on the notes id.
				IViewReference[] vRefs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
				GeneralView generalView = (GeneralView)vRefs[0].getView(false);
				Composite helpComposite = generalView.openHelpView();
				Control[] children = ((Composite)helpComposite.getChildren()[0]).getChildren();
				bar = children[0];
				action = IPPCore.getInstance().externalActionsHash.get("com.zennotec.ipp.tools.notes");
				field = action.getClass().getField("bar");
				field.set(action, bar);
				action.run();				
			} catch (SecurityException e) {
				com.zennotec.ipp.impl.core.Activator.log(Status.ERROR, this.getClass().getName() + " run: notes", e);				
			} catch (NoSuchFieldException e) {
				com.zennotec.ipp.impl.core.Activator.log(Status.ERROR, this.getClass().getName() + " run: notes", e);
			} catch (IllegalArgumentException e) {
				com.zennotec.ipp.impl.core.Activator.log(Status.ERROR, this.getClass().getName() + " run: notes", e);
			} catch (IllegalAccessException e) {
				com.zennotec.ipp.impl.core.Activator.log(Status.ERROR, this.getClass().getName() + " run: notes", e);
			}			

		} else {
			// The lookup key is the action id itself, so every id not handled above needs a
			// Runnable registered under it.
			action = IPPCore.getInstance().externalActionsHash.get(id);
			action.run();
		}
	}
	
	private void importPlugins() {
		// An absent property allows the import, and so does the exact string true; values such as
		// false or TRUE (equals is case-sensitive) show the admin message instead.
		String writable = System.getProperty("IPP.plugins.writable");
		if (writable != null) {
			if (!writable.equals("true")) {
				MessageDialog.openInformationDialog(window.getShell(), Messages.getString("plugins.admin.message.title"), Messages.getString("plugins.admin.message")); //$NON-NLS-1$
				return;
			}
		}
		ImportPluginsDialogImpl dialog = new ImportPluginsDialogImpl(window.getShell(), Messages.getString("title.plugins.import")); //$NON-NLS-1$
		dialog.open();
	}
}
