package com.zennotec.ipp.impl.parameters;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.listeners.IProjectListener;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.ParameterView;
import com.zennotec.ipp.parameters.applications.ApplicationsSettingsDialog;
import com.zennotec.ipp.parameters.panel.PanelBasicSettingsDialog;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin implements IProjectListener {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.zennotec.ipp.parameters"; //$NON-NLS-1$
	
	/** panel basic settings action ID */
	private static final String ACTION_PANEL_SETTINGS = "com.zennotec.ipp.panel.settings";
	
	/** application settings action ID */
	private static final String ACTION_APP_SETTINGS = "com.zennotec.ipp.panel.appsettings";

	// The shared instance
	private static Activator plugin;
	private static BundleContext bc;
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The parent start runs first. bc and plugin are set before the listener and actions are
		// registered, so an action that calls getDefault() or getTempFile() finds them set.
		super.start(context);
		bc = context;
		plugin = this;
		// Registered so that projectClosed can release the parameter state when a project closes.
		IPPCore.getInstance().addProjectListener(this);
		IPPCore.getInstance()
				.registerAction(ACTION_PANEL_SETTINGS,
						new BasicSettingsAction());
		IPPCore.getInstance().registerAction(ACTION_APP_SETTINGS,
				new ApplicationSettingsAction());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// From here on getDefault() returns null. LogUtils.log and both actions depend on it.
		plugin = null;
		super.stop(context);
	}

	/**
	 * 
	 * @return the temp file
	 */
	public static File getTempFile() {
		// An empty name gives the bundle's data area itself. Null before start, or when the
		// framework has no file system support.
		return (bc == null) ? null : bc.getDataFile(""); //$NON-NLS-1$
	}
	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * 
	 * @return the selected IPanel 
	 */
	public IPanel getSelectedPanel(){
		// Walks up the parents of the active editor object until an IPanel is found. iObj ends up
		// null if there is none.
		IObject iObj = EditorChanger.getActiveEditorObject();
		if (iObj!=null)
		/* is the object a panel or from a panel */
			do{	
				if(iObj instanceof IPanel){break;}
				iObj=iObj.getParent();
			}while(iObj!=null);

		/* if no panel found, then check points from Navigation or Library */
		if(iObj==null){
			// Fallback: walks up the SWT parents of the focused control and takes the first
			// control whose data is an IObject.
			Control widget = ActionRegistry.getFocusedControl();	
			if (widget!=null){
				do{
					/* check object - from Library */
					if(widget.getData() instanceof IObject && widget.getData()!=null){
						iObj = (IObject) widget.getData();
						break;	
					}
					else{
						widget = widget.getParent();
					}
				}while(widget!=null);
			}
		}
		// Null when neither the editor nor the focused control chain yields a panel.
		return (iObj instanceof IPanel) ? (IPanel) iObj : null;
	}
	/**
	 * Action for opening the Panel's Basic Settings Dialog
	 */
	public class BasicSettingsAction implements Runnable{

		public void run() {
		// Display.getCurrent() is non-null only on the UI thread, so this action has to run there.
		IPanel panel=getDefault().getSelectedPanel();
			/* if panel exists in Editor */
			if(panel!=null){
				PanelBasicSettingsDialog dialog = 
						new PanelBasicSettingsDialog
						(Display.getCurrent().getActiveShell(), 
								panel.getPropertyDescriptors().getEditorSubGroups(), 
								panel);
				dialog.open();
			}
		}

	}
	/**
	 * Action for opening application settings dialog 
	 */
	public class ApplicationSettingsAction implements Runnable {

			public void run() {

				IPanel rPanel = getDefault().getSelectedPanel();
				/* if panel exists in Editor */
				if (rPanel != null) {
					// Only applications without a custom editor, unwrapped and with duplicates
					// removed.
					List<IApplication> apps = ParamUtils.getAppsWithGenericEditors(rPanel.getApplications());
					// Shows an information message instead of opening a dialog with no
					// applications.
					if(apps == null || (apps != null && apps.size() == 0)) {
						MessageDialog.openInformationDialog(Display.getCurrent().getActiveShell(), 
								Messages.getString("PanelParamComposite.Warning"),
								Messages.getString("PanelParamComposite.NoApplications"));
						return;
					}
					ApplicationsSettingsDialog dialog =
							new ApplicationsSettingsDialog
							(Display.getCurrent().getActiveShell(), rPanel, apps);
					dialog.open();
				} 
			}
	}
	
	/**
	 * Detaches the parameter view's metadata listeners and releases its parameters for the closed
	 * project.
	 */
	public void projectClosed(Project project) {
		ParameterView.removeMetaDataListeners();
		ParameterView.releaseParams();
	}

	public void projectOpened(Project project) {
		// do nothing
	}

	public void translationImported(Project project) {
		// do nothing
	}
	
}
