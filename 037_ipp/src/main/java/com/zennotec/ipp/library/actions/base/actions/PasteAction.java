/*
 * Paste action whose label ActionsFactory switches between Paste and PasteLayer. Running it from
 * the menu or through IPasteAction calls the page's pasteAction.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

public class PasteAction extends Action implements IPasteAction
{
    GroupAddressesFormPage groupAddress;

    public PasteAction(GroupAddressesFormPage groupAddress)
    {
        super(Messages.getString("Action.Paste")); //$NON-NLS-1$
        this.groupAddress = groupAddress;
    }

    public void run()
    {
        groupAddress.pasteAction();
    }

    @Override
    public void paste(Control c)
    {
        run();
    }

}
