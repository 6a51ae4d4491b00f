/*
 * Edit part for in/out elements. It picks one of four figure classes from the model's subtype,
 * installs the base edit policies, and refreshes its bounds when either label content changes.
 * Every other property event goes to the superclass handling.
 */
package com.zennotec.ipp.impl.editors.app.function.parts;

import com.zennotec.ipp.impl.editors.app.function.figures.FigureIN;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureIPIN;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureIPOUT;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureOUT;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPINElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPOUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;
import com.zennotec.ipp.impl.editors.app.function.policies.ElementComponentEditPolicy;

import java.beans.PropertyChangeEvent;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPolicy;

public class InOutElementEditPart extends AbstractElementEditPart {

	/**
	 * Creates the figure matching the kind of in/out element.
	 */
	protected IFigure createFigureForModel() {
		Element element = getSubpart();
		if (element instanceof INElement) {
			return new FigureIN((Element)getModel());
		} else if (element instanceof OUTElement) {
			return new FigureOUT((Element)getModel());
		} else if (element instanceof IPINElement) {
			return new FigureIPIN((Element) getModel());
		} else if (element instanceof IPOUTElement) {
			return new FigureIPOUT((Element) getModel());
		} else {
			// Any Element outside the four handled subtypes throws IllegalArgumentException, so
			// only those subtypes may be given to this part.
			throw new IllegalArgumentException();
		}
	}

	protected void createEditPolicies() {
		// The superclass policies are installed first; for the four in/out subtypes a new
		// ElementComponentEditPolicy then replaces the one installed in the COMPONENT_ROLE.
		super.createEditPolicies();
		Element element = getSubpart();
		if (element instanceof INElement || element instanceof OUTElement ||
				element instanceof IPINElement || element instanceof IPOUTElement) {
			installEditPolicy(EditPolicy.COMPONENT_ROLE, new ElementComponentEditPolicy());
		}
	}
	
	/**
	 * A separate copy of this helper is needed because the superclass version is private.
	 */
	private Element getSubpart() {
		return (Element)getModel();
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		// Property names are compared ignoring case. Label changes only refresh the bounds, and
		// these events skip the FakeElement check in the superclass.
		if (evt.getPropertyName().equalsIgnoreCase("InLabelContent")) {
			refreshVisuals();
		} else if (evt.getPropertyName().equalsIgnoreCase("OutLabelContent")) {
			refreshVisuals();
		} else {
			super.propertyChange(evt);
		}
	}
	
}
