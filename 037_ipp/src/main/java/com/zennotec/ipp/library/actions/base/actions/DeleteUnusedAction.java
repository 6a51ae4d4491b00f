/*
 * Runnable registered with the core by ActionsFactory. It runs the page's deleteUnusedGAsAction on
 * addressTab and does nothing when addressTab is null.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

public class DeleteUnusedAction implements Runnable
{
    GroupAddressesFormPage groupAddress;

    public DeleteUnusedAction(GroupAddressesFormPage groupAdrs)
    {
        groupAddress = groupAdrs;
    }

    @Override
    public void run()
    {
        if (groupAddress.addressTab != null)
        {
            groupAddress.addressTab.deleteUnusedGAsAction();
        }
    }
}
