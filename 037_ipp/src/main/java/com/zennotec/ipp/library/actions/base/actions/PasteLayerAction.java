/*
 * Paste-layer action labelled with the Action.PasteLayer message. It is registered with no
 * interface, and running it calls the page's pasteLayerAction.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import org.eclipse.jface.action.Action;

public class PasteLayerAction extends Action
{
    GroupAddressesFormPage groupAddress;

    public PasteLayerAction(GroupAddressesFormPage groupAddress)
    {
        super(Messages.getString("Action.PasteLayer")); //$NON-NLS-1$
        this.groupAddress = groupAddress;
    }

    public void run()
    {
        groupAddress.pasteLayerAction();
    }
}
