package com.zennotec.ipp.impl.core;

import com.zennotec.ipp.impl.core.actions.ProjectAction;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Hands out the tool's window advisor. The window opens on the empty start perspective; a project
 * opens com.zennotec.ipp.core.perspective (ProjectAction), whose views need an active project.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return StartPerspective.ID;
	}

	/**
	 * The window advisor marks every start as needing recovery of the last autosave; a clean exit
	 * clears the mark again.
	 */
	public void postShutdown() {
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		prefs.setValue(ProjectAction.PREFIX + ProjectAction.NEED_RECOVERY, false);
		try {
			((ScopedPreferenceStore) prefs).save();
		} catch (IOException e) {
			Activator.log(IStatus.ERROR, "error saving preferences", e); //$NON-NLS-1$
		}
	}
}
