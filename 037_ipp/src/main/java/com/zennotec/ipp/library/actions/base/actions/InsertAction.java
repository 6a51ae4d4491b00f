/*
 * Insert action labelled with the Action.InsertAction message. Running it from the menu, or a
 * request through IInsertActionAction from any control, calls the page's insertAction.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.actions.IInsertActionAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

public class InsertAction extends Action implements IInsertActionAction
{
    GroupAddressesFormPage groupAddress;

    public InsertAction(GroupAddressesFormPage groupAdrs)
    {
        super(Messages.getString("Action.InsertAction"));
        groupAddress = groupAdrs;
    }

    @Override
    public void run()
    {
        groupAddress.insertAction();
    }

    @Override
    public void insertAction(Control c)
    {
        run();
    }
}
