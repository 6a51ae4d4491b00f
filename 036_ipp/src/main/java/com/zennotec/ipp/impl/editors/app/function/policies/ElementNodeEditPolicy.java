package com.zennotec.ipp.impl.editors.app.function.policies;

import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;
import com.zennotec.ipp.impl.editors.app.function.figures.FixedConnectionAnchor;
import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.IOElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.Scheme;
import com.zennotec.ipp.impl.editors.app.function.model.commands.ConnectionCommand;
import com.zennotec.ipp.impl.editors.app.function.parts.AbstractElementEditPart;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

/**
 * 
 *  ElementNodeEditPolicy
 *  <p>
 *  	<code>EditPolicy</code> for Elements (IO and functional).
 */
public class ElementNodeEditPolicy extends GraphicalNodeEditPolicy {

	/**
	 * Returns a command to complete the connection creation
	 * 
	 * @param request The create request
	 * @return A command that can create a connection.
	 * @see org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy#
	 * getConnectionCompleteCommand(CreateConnectionRequest)
	 */
	protected Command getConnectionCompleteCommand(
			CreateConnectionRequest request) {
		
		// This is the command that getConnectionCreateCommand stored on the request. Completing
		// the connection adds the target side to that same command.
		ConnectionCommand command = (ConnectionCommand) request.getStartCommand();
		command.setTarget(getSubpart());
		ConnectionAnchor anchor = getEditPart().getTargetConnectionAnchor(request);
		// A null anchor means there is no usable terminal at the pointer. Returning null makes GEF
		// refuse the connection.
		if (anchor == null)
			return null;
		command.setTargetElement(getEditPart().mapConnectionAnchorToElement(anchor));
		return command;
	}

	/**
	 * Returns a command to create a connection.
	 * 
	 * @param request The create request
	 * @return A command that can create a connection.
	 * @see org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy#
	 * getConnectionCreateCommand(CreateConnectionRequest)
	 */
	protected Command getConnectionCreateCommand(CreateConnectionRequest request) {

		// For connections the new object type carries an Integer type code rather than a class.
		// Any other value fails this cast.
		int type = ((Integer) request.getNewObjectType()).intValue();
		ConnectionCommand command = new ConnectionCommand(
				new Connection(), getSubpart(),type);
		ConnectionAnchor anchor = getEditPart().getSourceConnectionAnchor(request);
		if (anchor == null)
			return null;
		command.setSourceElement(getEditPart().mapConnectionAnchorToElement(anchor));
		// Stored so that getConnectionCompleteCommand can finish this same command when the target
		// is chosen.
		request.setStartCommand(command);
		return command;
	}

	/**
	 * Returns the feedback layer
	 * @see org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy#getFeedbackLayer()
	 */
	protected IFigure getFeedbackLayer() {
		// Feedback is drawn on the scaled layer so it follows the diagram's zoom.
		return getLayer("Scaled Feedback Layer");
	}

	/**
	 * Returns the host' EditPart.
	 * @return The host' EditPart
	 */
	protected AbstractElementEditPart getEditPart() {
		return (AbstractElementEditPart) getHost();
	}

	/**
	 * Returns the host's model.
	 * @return The host's model.
	 */
	protected Element getSubpart() {
		return (Element) getHost().getModel();
	}

	/**
	 * Returns the host's graphical representation.
	 * @return The host's graphical representation.
	 */
	protected ElementFigure getSubpartFigure() {
		return (ElementFigure)((GraphicalEditPart) getHost()).getFigure();
	}

	/**
	 * Returns the <code>Command</code> to reconnect the source endpoint of a <code>
	 * Connection</code>.
	 * @param request The reconnect request
	 * @return The reconnection command
	 * @see org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy#
	 * getReconnectSourceCommand(ReconnectRequest)
	 */
	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		// An OUTElement never serves as a connection source.
		if(getSubpart() instanceof OUTElement){
			return null;
		}
		ConnectionAnchor anchor = getEditPart().getSourceConnectionAnchor(request);
		// A terminal already marked connected takes no second connection. Every anchor of this
		// edit part is assumed to be a FixedConnectionAnchor.
		if (anchor == null || ((FixedConnectionAnchor)anchor).isConnected())
			return null;
		Connection connection = (Connection)request.getConnectionEditPart().getModel();		
		// Rejects a source that would close a loop with the connection's current target.
		if (Scheme.checkForLoop(getSubpart(),connection.getTarget()))
			return null;		
		// Two IO elements are never joined directly.
		if(getSubpart() instanceof IOElement && connection.getTarget() instanceof IOElement) return null;
		ConnectionCommand cmd = new ConnectionCommand();
		cmd.setConection(connection);
		cmd.setSource(getSubpart());
		cmd.setSourceElement(getEditPart().mapConnectionAnchorToElement(anchor));
		return cmd;
	}

	/**
	 * Returns the <code>Command</code> to reconnect the target endpoint of a <code>
	 * Connection</code>.
	 * @param request The reconnect request
	 * @return The reconnection command
	 * @see org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy#
	 * getReconnectTargetCommand(ReconnectRequest)
	 */
	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		// An INElement never serves as a connection target.
		if(getSubpart() instanceof INElement){
			return null;
		}
		Connection conn = (Connection)request.getConnectionEditPart().getModel();		
		ConnectionAnchor anchor = getEditPart().getTargetConnectionAnchor(request);
		if (anchor == null || ((FixedConnectionAnchor)anchor).isConnected())
			return null;
		// Besides the anchor's own flag, the model is checked for an existing connection on that
		// target terminal.
		if (getSubpart().getTargetConnection(getEditPart().mapConnectionAnchorToElement(anchor)) != null)
			return null;
		// Rejects a target that would close a loop with the connection's current source.
		if(Scheme.checkForLoop(conn.getSource(),getSubpart()))
			return null;
		// Two IO elements are never joined directly.
		if(conn.getSource() instanceof IOElement && getSubpart() instanceof IOElement) return null;
		ConnectionCommand cmd = new ConnectionCommand();
		cmd.setConection(conn);
		cmd.setTarget(getSubpart());
		cmd.setTargetElement(getEditPart().mapConnectionAnchorToElement(anchor));
		return cmd;
	}
}
