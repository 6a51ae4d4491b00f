/*
 * Sets up the main window and, once it exists, opens a project. That is the autosave from an
 * unclean previous run when the recovery flag is set and the file exists, otherwise the project
 * chosen by the auto-load option. Afterwards it marks recovery as needed again, saves the
 * preferences, hooks the status line to board events and runs the enabled update checks. As a
 * listener it keeps each panel's two friendly-name properties equal to the panel name and
 * registers itself on panels and the project, so later renames and added panels reach
 * iObjectStateChanged, where a project rename also updates the window title.
 */
package com.zennotec.ipp.impl.core;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.StatusLine;
import com.zennotec.ipp.core.listeners.IProjectListener;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.UpdatesUtil;
import com.zennotec.ipp.impl.core.actions.ApplicationActionBarAdvisor;
import com.zennotec.ipp.impl.core.actions.ProjectAction;
import com.zennotec.ipp.impl.core.dialogs.ProgramOptionsDialog;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor implements IProjectListener,
    IObjectListener {
    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }


    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }


    /**
     * Method declared on WorkbenchWindowAdvisor.
     */
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        // This size is only the initial one; postWindowCreate then maximizes the shell.
        configurer.setInitialSize(new Point(1024, 768));
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        configurer.setTitle(Messages.getString("title.ipp"));
    }


    /**
     * Method declared on WorkbenchWindowAdvisor.
     */
    public void postWindowCreate() {
        // Registered before any project is loaded below, so projectOpened also runs for the
        // recovered or auto-loaded project.
        ProjectManager.addProjectListener(this);
        Shell shell = getWindowConfigurer().getWindow().getShell();

        shell.setMaximized(true);
        shell.setFocus();

        ResourceManager.display = shell.getDisplay();

        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        boolean recovered = false;

        // The flag is written true and saved near the end of this method on every start, so at the
        // next start it still reads true unless it was set false in the meantime. A true value
        // together with an existing autosave file triggers recovery.
        if(prefs.getBoolean(ProjectAction.PREFIX + "need_recovery") == true) {
            // See if there was a project we didn't exit clean on
            String path_to_autosave_file = prefs.getString(ProjectAction.PREFIX + "path_to_autosaveFile");
            if(path_to_autosave_file != null && !path_to_autosave_file.equals("")
                && new File(path_to_autosave_file).exists()) {
                recovered = true;
                // The loading flag is cleared in finally whatever the outcome, and errors are only
                // logged. A failed recovery therefore still leaves a usable window, but recovered
                // stays true and no auto-load is attempted.
                ProjectAction.setInLoading(true);
                
                try {
                    String taskName = Messages.getString("progress.recovery.load.last.autosave");

                    new ProgressDialog(ProgressDialog.OPEN, taskName);
                    ProgressDialog.setMax(600);

                    ProjectManager.openProject(shell, path_to_autosave_file);
                    ProjectAction.openProjectPerspective();

                    ProgressDialog.done();

                    // Shown only after the project opened without throwing, to tell the user the
                    // autosave was restored.
                    MessageBox errorDialog = new MessageBox(shell, SWT.ICON_INFORMATION);
                    errorDialog.setText(Messages.getString("project.recovery.title"));
                    errorDialog.setMessage(Messages.getString("project.recovery.msg"));
                    errorDialog.open();
                } catch(Throwable e) {
                    Activator.log(IStatus.ERROR, this.getClass().getName() + " postWindowCreate(): error recovering project: " + path_to_autosave_file, e);
                } finally {
                    ProjectAction.setInLoading(false);
                    ProgressDialog.done();
                }
            }
        }
        // Also reached when the flag was set but the autosave path was empty or the file no longer
        // exists.
        if(!recovered) {
            // No recovery, so load the configured auto-load project instead
            String prj = null;
            String taskName = null;

            switch(ProgramOptionsDialog.AUTO_LOAD_PROJECTS) {
            case ProgramOptionsDialog.AUTO_LOAD_PROJECT_LAST:
                taskName = Messages.getString("progress.load.last.project");
                // The last project comes from the location preference stored under index 0. Any
                // other option value leaves prj null, and nothing is loaded.
                prj = Activator.getDefault().getPreferenceStore().getString(ApplicationActionBarAdvisor.PREFIX_LOCATION + 0);
                break;
            case ProgramOptionsDialog.AUTO_LOAD_PROJECT_OWN:
                taskName = Messages.getString("progress.open.project.msg");
                prj = ProgramOptionsDialog.PROJECT_OWN_PATH;
                break;
            default:
            }

            // Missing or nonexistent paths are skipped silently, without a progress dialog.
            if(prj != null && !prj.equals("") && new File(prj).exists()) {
                ProjectAction.setInLoading(true);

                try {
                    new ProgressDialog(ProgressDialog.OPEN, taskName);

                    if(ProjectManager.openProject(shell, prj)) {
                        ProjectAction.openProjectPerspective();
                    }
                    
                    // For the configured own project, the active project is detached from the file
                    // it was loaded from, so it is no longer tied to that file.
                    if (ProgramOptionsDialog.AUTO_LOAD_PROJECTS == ProgramOptionsDialog.AUTO_LOAD_PROJECT_OWN)
                        Project.getActiveProject().setProjectFile(null);
                    
                } catch(Throwable e) {
                    Activator.log(IStatus.ERROR, this.getClass().getName() + " postWindowCreate(): error loading project: " + prj, e);
                } finally {
                    ProjectAction.setInLoading(false);
                    ProgressDialog.done();
                }
            }
        }

        prefs.setValue(ProjectAction.PREFIX + "need_recovery", true);

        // Saved right away so the flag is persisted before the session goes on; a failed save is
        // only logged. The cast relies on the plug-in's store being a ScopedPreferenceStore.
        try {
            ((ScopedPreferenceStore) prefs).save();
        } catch(IOException e) {
            Activator.log(IStatus.ERROR, this.getClass().getName() + " postWindowCreate(): error saving preferences", e);
        }

        // The status line gets the current LAN state and the known boards immediately on
        // registration, then later tracker events.
        BoardTrackerGUIAdapter.addListener(StatusLine.getStatusLine());

        // Each update kind is checked independently, gated by its own startup option.
        if(ProgramOptionsDialog.CHECK_IPP_UPDATES_ON_STARTUP)
            UpdatesUtil.checkOnlineUpdate(UpdatesUtil.UpdateType.IPP_UPDATE, false);

        if(ProgramOptionsDialog.CHECK_CP_UPDATES_ON_STARTUP)
            UpdatesUtil.checkOnlineUpdate(UpdatesUtil.UpdateType.CP_UPDATE, false);

        if(ProgramOptionsDialog.CHECK_HELP_UPDATES_ON_STARTUP)
            UpdatesUtil.checkOnlineUpdate(UpdatesUtil.UpdateType.HELP_UPDATE, false);
    }


    public void projectClosed(Project project) {
        // Do nothing
    }


    public void projectOpened(Project p) {
        // Null level or panel lists are skipped. Every panel found gets both friendly-name
        // properties set to its name and this advisor as its listener.
        Vector<String> levels = p.getLevels();

        if(levels != null) {
            for(int i = 0; i < levels.size(); i++) {
                Vector<IPanel> panels = p.getPanels(levels.get(i));

                if(panels != null) {
                    for(int j = 0; j < panels.size(); j++) {
                        IPanel panel = panels.get(j);

                        panel.setProperty("CP-UPNP.FRIENDLY_NAME", panel.getName());
                        panel.setProperty("CP-EIB.FRIENDLY_NAME", panel.getName());

                        panel.addIObjectChangeListener(this);
                    }
                }
            }
        }

        // Listening on the project lets added panels and project renames reach
        // iObjectStateChanged.
        p.addIObjectChangeListener(this);
    }


    public void iObjectStateChanged(com.zennotec.ipp.core.objects.IObjectEvent evt) {
        // An added panel is handled like a rename: its names are synced and it gets this advisor
        // as listener, so its own later renames are seen too.
        if(evt.getElement() instanceof IPanel && (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE || evt.getType() == IObjectEvent.Type.IOBJECT_ADD)) {
            evt.getElement().setProperty("CP-UPNP.FRIENDLY_NAME", evt.getElement().getName());
            evt.getElement().setProperty("CP-EIB.FRIENDLY_NAME", evt.getElement().getName());
            
            evt.getElement().addIObjectChangeListener(this);
        }

        if(evt.getElement()instanceof Project && evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
            // Example: renaming the project to "Home" sets the title to the "title.ipp" text
            // followed by " - Home".
            getWindowConfigurer().setTitle(Messages.getString("title.ipp") + " - " + evt.getElement().getName());
        }
    }


    @Override
    public void translationImported(Project p) {
        // Nothing to do here.
        
    }
}
