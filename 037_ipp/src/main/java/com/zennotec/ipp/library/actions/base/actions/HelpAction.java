/*
 * Menu action that opens the help context "context_baseActions"; unlike the others, it holds no
 * page reference.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.library.Messages;

import org.eclipse.jface.action.Action;

public class HelpAction extends Action
{
    public HelpAction()
    {
        super(Messages.getString("Action.Help"));

    }

    public void run()
    {
        HelpUtil.openHelp("context_baseActions");
    }
}
