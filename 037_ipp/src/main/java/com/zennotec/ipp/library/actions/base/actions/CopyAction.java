/*
 * Copy action labelled with the Action.Copy message. Running it from the menu, or a copy request
 * through ICopyAction from any control, calls the page's copyAction.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

public class CopyAction extends Action implements ICopyAction
{
    GroupAddressesFormPage groupAddress;

    public CopyAction(GroupAddressesFormPage groupAddress)
    {
        super(Messages.getString("Action.Copy")); //$NON-NLS-1$
        this.groupAddress = groupAddress;
    }

    public void run()
    {
        groupAddress.copyAction();
    }

    @Override
    public void copy(Control c)
    {
        run();
    }
}
