/*
 * Shows the diagram as a free-form layer whose children are the edit parts of the diagram's model
 * children, placed by a free-form layout. While active it listens on the ElementsDiagram and
 * rebuilds the child edit parts when a child is added or removed; other property changes are
 * ignored. The root component policy keeps the diagram itself from being deleted, and the XY
 * layout policy sits in the layout role for its children.
 */
package com.zennotec.ipp.impl.editors.app.function.parts;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.impl.editors.app.function.model.ElementsDiagram;
import com.zennotec.ipp.impl.editors.app.function.policies.ElementsXYLayoutEditPolicy;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;

/**
 * Edit part of the worksheet diagram: a free-form layer placing its elements at their model
 * bounds, refreshed when elements are added or removed.
 */
public class ElementsDiagramEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener {

	public void activate() {
		if (!isActive()) {
			super.activate();
			((ElementsDiagram) getModel()).addPropertyChangeListener(this);
		}
	}

	public void deactivate() {
		if (isActive()) {
			super.deactivate();
			((ElementsDiagram) getModel()).removePropertyChangeListener(this);
		}
	}

	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new ElementsXYLayoutEditPolicy());
	}

	protected IFigure createFigure() {
		IFigure f = new FreeformLayer();
		// Leaves a 3-pixel gap on each side between the layer's edge and its contents.
		f.setBorder(new MarginBorder(3));
		f.setLayoutManager(new FreeformLayout());
		return f;
	}

	protected List<IObject> getModelChildren() {
		// refreshChildren builds and orders the child edit parts from this list, so their order
		// follows the model's.
		return ((ElementsDiagram) getModel()).getChildren();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
		if (ElementsDiagram.CHILD_ADDED_PROP.equals(prop) || ElementsDiagram.CHILD_REMOVED_PROP.equals(prop)) {
			refreshChildren();
		}
	}
}
