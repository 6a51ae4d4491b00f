/*
 * Opens the search dialog over the current display's active shell, with a title from the message
 * bundle, but only while a project is active; otherwise it does nothing.
 */
package com.zennotec.ipp.library.core;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.dialogs.SearchDialogImpl;

import org.eclipse.swt.widgets.Display;

public class SearchAction implements Runnable {

    public void run() {
        Project activeProject = Project.getActiveProject();
        SearchDialogImpl dlg;
        if (activeProject != null) {
            dlg = new SearchDialogImpl(Display.getCurrent().getActiveShell(), Messages.getString("SearchAction.Search")); //$NON-NLS-1$
            dlg.open();
        }
    }

}
