/*
 * Menu action that asks the group-address page to rename, but only while the action is enabled.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

public class RenameAction extends Action implements IRenameAction {

	GroupAddressesFormPage groupAddress ;

	public RenameAction(GroupAddressesFormPage groupAdrs) {
		super(Messages.getString("Action.Rename")); //$NON-NLS-1$
		groupAddress=groupAdrs;
	}
	@Override
	public void run() {
		if (isEnabled()){
			groupAddress.renameAction();
		}
	}
	/**
	 * The control is ignored; going through run keeps the enabled check in force for this path
	 * too.
	 */
	public void rename(Control c) {
		this.run();
	}
}
