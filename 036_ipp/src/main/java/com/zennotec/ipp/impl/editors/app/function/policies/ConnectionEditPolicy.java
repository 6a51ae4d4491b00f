package com.zennotec.ipp.impl.editors.app.function.policies;

import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.commands.ConnectionCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

/**
 * 
 *  ConnectionEditPolicy
 *  	<code>EditPolicy</code>. This policy allows selected connection to be deleted from the diagram.
 */
public class ConnectionEditPolicy extends org.eclipse.gef.editpolicies.ConnectionEditPolicy{

	/**
	 * Deleting a selected connection yields a ConnectionCommand built around the host's model. The
	 * host's model must be a Connection, or the cast fails.
	 */
	protected Command getDeleteCommand(GroupRequest request) {
		// Create doCommand that will know how to delete this Connection from the diagram
		return new ConnectionCommand((Connection) getHost().getModel());
	}

}
