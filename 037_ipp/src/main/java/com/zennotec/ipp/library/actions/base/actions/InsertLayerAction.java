/*
 * Insert-layer action registered for both the tree and the actions view. It is built without a
 * menu text, and running it, directly or through IInsertLayerAction, calls addLevel on the page's
 * actionsView.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.actions.IInsertLayerAction;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

public class InsertLayerAction extends Action implements IInsertLayerAction
{
    private GroupAddressesFormPage groupAddress;

    public InsertLayerAction(GroupAddressesFormPage groupAdrs)
    {
        groupAddress = groupAdrs;
    }

    public void run()
    {
        groupAddress.actionsView.addLevel();
    }

    @Override
    public void insertLayer(Control c)
    {
        run();
    }
}
