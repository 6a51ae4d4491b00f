/*
 * Paste-level menu entry whose label comes from the Action.PasteLevel message key. Both run
 * methods have empty bodies, so invoking it changes nothing.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.impl.library.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;

/**
 * Implementation of PasteLevel for ProjectTree.
 * 
 */
public class PasteLevelAction extends Action {
	
	public PasteLevelAction() {
		super(Messages.getString("Action.PasteLevel"));		 //$NON-NLS-1$
	}
	
	public void run() {}
	public void run(IProgressMonitor monitorPart) throws InvocationTargetException { }
}
