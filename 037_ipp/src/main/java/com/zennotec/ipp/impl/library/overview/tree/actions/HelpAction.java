/*
 * Help entry for the project tree. run asks HelpUtil to open the help context
 * "context_treeOverview", and the progress-monitor run has an empty body.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.library.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;

/**
 * Handles opening help files.
 * 
 */
public class HelpAction extends Action {
	
	public HelpAction() {
		super(Messages.getString("Action.Help")); //$NON-NLS-1$
	}
	
	public void run() {
		HelpUtil.openHelp("context_treeOverview");		 //$NON-NLS-1$
	}

	public void run(IProgressMonitor monitorPart) throws InvocationTargetException {}

}
