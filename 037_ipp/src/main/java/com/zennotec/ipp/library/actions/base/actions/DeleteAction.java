/*
 * Delete action labelled with the Action.Delete message. It is reached from the menu or through
 * IDeleteAction for any control, and it calls the page's deleteAction.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

public class DeleteAction extends Action implements IDeleteAction
{
    GroupAddressesFormPage groupAddress;

    public DeleteAction(GroupAddressesFormPage groupAdrs)
    {
        super(Messages.getString("Action.Delete"));
        groupAddress = groupAdrs;
    }

    @Override
    public void run()
    {
        // Registry-driven delete requests while disabled do nothing.
        if (isEnabled())
        {
            groupAddress.deleteAction();
        }
    }

    @Override
    public void delete(Control c)
    {
        run();
    }
}
