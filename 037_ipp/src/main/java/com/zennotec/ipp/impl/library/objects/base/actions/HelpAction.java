/*
 * A menu action labelled from the "Action.Help" message key that opens the help context
 * "context_baseObject" when run; its overload taking a progress monitor does nothing.
 */
package com.zennotec.ipp.impl.library.objects.base.actions;

import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.library.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;

public class HelpAction extends Action
{
	public HelpAction()
	{
		super(Messages.getString("Action.Help"));
	}
	
	@Override
	public void run()
	{
		HelpUtil.openHelp("context_baseObject");
	}

	public void run(IProgressMonitor monitorPart) throws InvocationTargetException
	{
	}
}
