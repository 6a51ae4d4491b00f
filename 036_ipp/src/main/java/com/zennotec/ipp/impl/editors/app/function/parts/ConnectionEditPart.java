/*
 * Draws a model Connection as a draw2d polyline and keeps it in step with the model. Activation
 * registers this edit part as a property listener on the connection and deactivation removes it;
 * both are guarded by isActive, so repeated calls don't add or remove the listener twice. Dash and
 * arrow head are applied once when the figure is created and again whenever the connection reports
 * a line style change. The endpoint policy supplies the selection handles and reconnection.
 */
package com.zennotec.ipp.impl.editors.app.function.parts;

import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.policies.ConnectionEditPolicy;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;

/**
 * Edit part of a Connection: a polyline, dashed or solid and with or without an arrow end as its
 * line style says, that can be selected, reconnected and deleted.
 */
public class ConnectionEditPart extends AbstractConnectionEditPart implements PropertyChangeListener {

	public void activate() {
		if (!isActive()) {
			super.activate();
			((Connection) getModel()).addPropertyChangeListener(this);
		}
	}

	public void deactivate() {
		if (isActive()) {
			super.deactivate();
			((Connection) getModel()).removePropertyChangeListener(this);
		}
	}

	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy());
		installEditPolicy(EditPolicy.CONNECTION_ROLE, new ConnectionEditPolicy());
	}

	protected IFigure createFigure() {
		PolylineConnection connection = new PolylineConnection();
		updateLineStyle(connection);
		return connection;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (Connection.LINESTYLE_PROP.equals(evt.getPropertyName())) {
			updateLineStyle((PolylineConnection) getFigure());
		}
	}

	private void updateLineStyle(PolylineConnection figure) {
		Connection model = (Connection) getModel();
		// Only the dashed style constant draws a dashed line; every other line style value draws
		// solid.
		figure.setLineStyle(model.getLineStyle() == Connection.PLAIN_DASHED_CONNECTION.intValue()
				? Graphics.LINE_DASH : Graphics.LINE_SOLID);
		// A null decoration removes an arrow left from an earlier style, so switching back to a
		// plain end shows at once.
		figure.setTargetDecoration(model.hasArrowEnd() ? new PolygonDecoration() : null);
	}
}
