/*
 * Base edit part for Element models. While active, it listens to the model's property changes,
 * builds an opaque figure through the subclass hook, and gives the framework the model's source
 * and target connection lists. Connection anchors are looked up on the ElementFigure, either by
 * the element name stored on the connection or by the location of a drop request. Property events
 * keep the view in sync: size and location update the layout constraint in the parent, and
 * "inputs" and "outputs" rebuild the target and source connections. Models that are FakeElements
 * ignore every event.
 */
package com.zennotec.ipp.impl.editors.app.function.parts;

import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;
import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.FakeElement;
import com.zennotec.ipp.impl.editors.app.function.model.ModelElement;
import com.zennotec.ipp.impl.editors.app.function.policies.ElementComponentEditPolicy;
import com.zennotec.ipp.impl.editors.app.function.policies.ElementNodeEditPolicy;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.requests.DropRequest;

public abstract class AbstractElementEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener, NodeEditPart {
	
	public void activate() {
		// The isActive guards make sure the listener is added once and removed once, even if
		// activate or deactivate is called again.
		if (!isActive()) {
			super.activate();
			((ModelElement) getModel()).addPropertyChangeListener(this);
		}
	}
	
	public void deactivate() {
		if (isActive()) {
			super.deactivate();
			((ModelElement) getModel()).removePropertyChangeListener(this);
		}
	}
	
	/**
	 * Edit policies for generic {@link Element}s.
	 */
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ElementComponentEditPolicy());
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new ElementNodeEditPolicy());
	}
	
	protected IFigure createFigure() {
		IFigure f = createFigureForModel();
		f.setOpaque(true);
		return f;
	}
	
	protected abstract IFigure createFigureForModel();
	
	private Element getSubpart() {
		return (Element)getModel();
	}
	
	/**
	 * The cast requires every subclass's figure to be an ElementFigure; any other figure type
	 * throws ClassCastException here.
	 */
	protected ElementFigure getElementFigure() {
		return (ElementFigure) getFigure();
	}

	/**
	 * @see AbstractGraphicalEditPart#getModelSourceConnections()
	 */
	protected List<Connection> getModelSourceConnections() {
		return getSubpart().getSourceConnections();
	}

	/**
	 * @see AbstractGraphicalEditPart#getModelTargetConnections()
	 */
	protected List<Connection> getModelTargetConnections() {
		return getSubpart().getTargetConnections();
	}

	/**
	 * @see NodeEditPart#getSourceConnectionAnchor(org.eclipse.gef.ConnectionEditPart)
	 */
	public ConnectionAnchor getSourceConnectionAnchor(org.eclipse.gef.ConnectionEditPart connEditPart) {
		Connection connection = (Connection) connEditPart.getModel();
		// The anchor is chosen by the source element name stored on the connection, so each named
		// port gets its own anchor.
		return getElementFigure().getConnectionAnchor(connection.getSourceElement());
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		// The request must be a DropRequest; its location is copied so the anchor lookup works on
		// a separate Point.
		Point pt = new Point(((DropRequest)request).getLocation());
		return getElementFigure().getSourceConnectionAnchorAt(pt);
	}


	public ConnectionAnchor getTargetConnectionAnchor(org.eclipse.gef.ConnectionEditPart connEditPart) {
		Connection connection = (Connection) connEditPart.getModel();
		return getElementFigure().getConnectionAnchor(connection.getTargetElement());
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		Point pt = new Point(((DropRequest)request).getLocation());				
		return getElementFigure().getTargetConnectionAnchorAt(pt);
	}
	
	/**
	 * Returns the name of the element that the given connection anchor belongs to,
	 * as reported by the element figure.
	 * @param c the connection anchor
	 * @return the name of the matching element
	 */
   public final String mapConnectionAnchorToElement(ConnectionAnchor c) { 
      return getElementFigure().getConnectionAnchorName(c);
   }
   
	/**
	 * Upon any changes to inputs or outputs, or if the size or location changes
	 * this method is called to keep the GUI in sync.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// FakeElement models never refresh their visuals or connections.
		if(getModel() instanceof FakeElement) {
	        return;
	    }
		String prop = evt.getPropertyName();
		if ("Element.Size".equals(prop) || "Element.Location".equals(prop)) {
			refreshVisuals();
		} else if ("inputs".equals(prop)) {
			// "inputs" maps to target connections and "outputs" to source connections, because
			// connections end at an element's inputs and start at its outputs.
			refreshTargetConnections();
		} else if ("outputs".equals(prop)) {
			refreshSourceConnections();
		}
	}
	
	protected void refreshVisuals() {
		// The bounds are built from the model's location and size and given to the parent as this
		// figure's layout constraint, which requires the parent to be a GraphicalEditPart.
		Rectangle bounds = new Rectangle(getSubpart().getLocation(), getSubpart().getSize());
		((GraphicalEditPart)getParent()).setLayoutConstraint(this, getFigure(), bounds);
	}

}
