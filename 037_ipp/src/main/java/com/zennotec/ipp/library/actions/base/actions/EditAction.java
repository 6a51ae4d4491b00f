/*
 * Edit action labelled with the Action.Edit.ActionsTree message. Running it from the menu, or an
 * edit-selected request through IEditSelectedAction from any control, calls the page's editAction.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.actions.IEditSelectedAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

public class EditAction extends Action implements IEditSelectedAction
{
    GroupAddressesFormPage groupAddress;

    public EditAction(GroupAddressesFormPage groupAdrs)
    {
        super(Messages.getString("Action.Edit.ActionsTree"));
        groupAddress = groupAdrs;
    }

    public void run()
    {
        groupAddress.editAction();
    }

    @Override
    public void editSelected(Control c)
    {
        run();
    }
}
