/*
 * Help entry for the templates tree, opening the "context_templateOverview" help context. The
 * templates factory creates it disabled and enables it when exactly one element is selected.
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
public class HelpTemplateAction extends Action {
	
	public HelpTemplateAction() {
		super(Messages.getString("Action.Help")); //$NON-NLS-1$
	}
	
	public void run() {
		HelpUtil.openHelp("context_templateOverview");		 //$NON-NLS-1$
	}

	public void run(IProgressMonitor monitorPart) throws InvocationTargetException {}
}
