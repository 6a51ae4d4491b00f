/*
 * Menu action that forwards to the group-address page's releaseAction, passing the isReleaseOp
 * flag, which starts true.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import org.eclipse.jface.action.Action;

public class ReleasedAction extends Action{

	GroupAddressesFormPage groupAddress ;
	boolean isReleaseOp ;

	public ReleasedAction(GroupAddressesFormPage groupAdrs) {
		super(Messages.getString("Action.Release")); //$NON-NLS-1$
		groupAddress=groupAdrs;
		isReleaseOp=true; 
	}
	@Override
	public void run() {
		groupAddress.releaseAction(isReleaseOp);
	}
	/**
	 * Set before run to pass false to releaseAction instead of true.
	 */
	public void setReleaseOp(boolean isReleaseOp) {
		this.isReleaseOp = isReleaseOp;
	}

}
