/*
 * Turns GEF layout requests on an elements diagram into model commands. Move and resize requests
 * on element edit parts become ElementSetConstraintCommand, built from the request and the new
 * bounds. Create requests for a fixed list of element classes become ElementCreateCommand, which
 * places the new element on the host's ElementsDiagram model. Each child part gets a
 * GraphResizableEditPolicy with its resize directions set to PositionConstants.NONE.
 */
package com.zennotec.ipp.impl.editors.app.function.policies;

import com.zennotec.ipp.impl.editors.app.function.model.ABSElement;
import com.zennotec.ipp.impl.editors.app.function.model.ADDERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ANDElement;
import com.zennotec.ipp.impl.editors.app.function.model.CONSTElement;
import com.zennotec.ipp.impl.editors.app.function.model.COSINEElement;
import com.zennotec.ipp.impl.editors.app.function.model.COUNTElement;
import com.zennotec.ipp.impl.editors.app.function.model.DATEElement;
import com.zennotec.ipp.impl.editors.app.function.model.DELAYERElement;
import com.zennotec.ipp.impl.editors.app.function.model.DEMULTIPLEXElement;
import com.zennotec.ipp.impl.editors.app.function.model.DIVIDEElement;
import com.zennotec.ipp.impl.editors.app.function.model.EQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.EXPElement;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.ElementsDiagram;
import com.zennotec.ipp.impl.editors.app.function.model.FILTERElement;
import com.zennotec.ipp.impl.editors.app.function.model.GRAPH2Element;
import com.zennotec.ipp.impl.editors.app.function.model.GRAPH4Element;
import com.zennotec.ipp.impl.editors.app.function.model.GREATEREQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.GREATERElement;
import com.zennotec.ipp.impl.editors.app.function.model.HOURSElement;
import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.INRANGEElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPINElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPOUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.LNElement;
import com.zennotec.ipp.impl.editors.app.function.model.LOCKElement;
import com.zennotec.ipp.impl.editors.app.function.model.LOGElement;
import com.zennotec.ipp.impl.editors.app.function.model.MAXElement;
import com.zennotec.ipp.impl.editors.app.function.model.MEANElement;
import com.zennotec.ipp.impl.editors.app.function.model.MINElement;
import com.zennotec.ipp.impl.editors.app.function.model.MULTIPLEXElement;
import com.zennotec.ipp.impl.editors.app.function.model.MULTIPLYElement;
import com.zennotec.ipp.impl.editors.app.function.model.NOTEQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.NOTElement;
import com.zennotec.ipp.impl.editors.app.function.model.NUMBERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ONOFFDELAYERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ORElement;
import com.zennotec.ipp.impl.editors.app.function.model.OSCElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTRANGEElement;
import com.zennotec.ipp.impl.editors.app.function.model.POWERElement;
import com.zennotec.ipp.impl.editors.app.function.model.RANDOMElement;
import com.zennotec.ipp.impl.editors.app.function.model.ROOTElement;
import com.zennotec.ipp.impl.editors.app.function.model.RSElement;
import com.zennotec.ipp.impl.editors.app.function.model.SINEElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMALLEREQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMALLERElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMATCHERElement;
import com.zennotec.ipp.impl.editors.app.function.model.STAIRElement;
import com.zennotec.ipp.impl.editors.app.function.model.SUBTRACTElement;
import com.zennotec.ipp.impl.editors.app.function.model.SUNElement;
import com.zennotec.ipp.impl.editors.app.function.model.TGENElement;
import com.zennotec.ipp.impl.editors.app.function.model.THRESHOLDElement;
import com.zennotec.ipp.impl.editors.app.function.model.TOKENIZERElement;
import com.zennotec.ipp.impl.editors.app.function.model.XORElement;
import com.zennotec.ipp.impl.editors.app.function.model.commands.ElementCreateCommand;
import com.zennotec.ipp.impl.editors.app.function.model.commands.ElementSetConstraintCommand;
import com.zennotec.ipp.impl.editors.app.function.parts.AbstractElementEditPart;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * 
 *  ElementsXYLayoutEditPolicy
 *  <p>
 *  	<code>XYLayoutEditPolicy</code> for Elements (IO and functional).
 */

public class ElementsXYLayoutEditPolicy extends XYLayoutEditPolicy{

	/* (non-Javadoc)
	 * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#createChangeConstraintCommand(org.eclipse.gef.requests.ChangeBoundsRequest, org.eclipse.gef.EditPart, java.lang.Object)
	 * The role of the LayoutEditPolicy is to create Commands to set the Figure's
	 * Bounds, whenever the LayoutEditPolicy's parent asks for a given child's constraints to be
	 * changed.
	 */
	
	@Override
	protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child,Object constraint) {
		// Only element edit parts with a Rectangle constraint get a model command here.
		// XYLayoutEditPolicy normally produces Rectangle constraints, so the instanceof test
		// mainly filters out other kinds of child part.
		if (child instanceof AbstractElementEditPart 
				&& constraint instanceof Rectangle) {
			// The request goes to the command along with the translated bounds, so the command has
			// both the original request and the final rectangle. The child's model must be an
			// Element, or the cast fails.
			return new ElementSetConstraintCommand((Element) child.getModel(),
					request, (Rectangle) constraint);
		}
		// Other children or constraint types fall to the GEF superclass. Its default calls the
		// two-argument variant below, which returns null, so those changes yield no command and
		// are shown as not allowed.
		return super.createChangeConstraintCommand(request,child,constraint);
	}

	/**
	 * Not used; constraint changes are handled by the request-aware variant.
	 */
	@Override
	protected Command createChangeConstraintCommand(EditPart child,Object constraint) {
		// Returning null leaves the request-aware overload above as the only source of
		// constraint-change commands.
		return null;
	}

	/**
	 * Returns a command for creating a new element or adding an existing element.
	 * @param request The CreateRequest for creating the new elements
	 * @return The Command to create or add a child to this <code>Element</code>
	 */
	@Override
	protected Command getCreateCommand(CreateRequest request) {
		// The requested type is compared by identity with Class objects. A subclass of a listed
		// class, or a type that is not a Class at all, matches nothing and yields null.
		Object childClass = request.getNewObjectType();
		// This chain is the allow-list of element types that can be dropped onto the diagram. A
		// new element type must be added here, or creating it is refused.
		if (childClass == OUTElement.class
				|| childClass == INElement.class
				|| childClass == IPINElement.class
				|| childClass == IPOUTElement.class
				|| childClass == ANDElement.class
				|| childClass == ORElement.class
				|| childClass == XORElement.class
				|| childClass == NOTElement.class
				|| childClass == EQUALElement.class
				|| childClass == NOTEQUALElement.class
				|| childClass == GREATERElement.class
				|| childClass == GREATEREQUALElement.class
				|| childClass == SMALLERElement.class
				|| childClass == SMALLEREQUALElement.class
				|| childClass == INRANGEElement.class
				|| childClass == OUTRANGEElement.class
				|| childClass == THRESHOLDElement.class
				|| childClass == ADDERElement.class
				|| childClass == SUBTRACTElement.class
				|| childClass == MULTIPLYElement.class
				|| childClass == DIVIDEElement.class
				|| childClass == SINEElement.class
				|| childClass == COSINEElement.class
				|| childClass == ROOTElement.class
				|| childClass == POWERElement.class
				|| childClass == LOGElement.class
				|| childClass == LNElement.class
				|| childClass == EXPElement.class
				|| childClass == GRAPH2Element.class
				|| childClass == GRAPH4Element.class
				|| childClass == MINElement.class
				|| childClass == MAXElement.class
				|| childClass == ABSElement.class
				|| childClass == RANDOMElement.class
				|| childClass == MEANElement.class
				|| childClass == COUNTElement.class
				|| childClass == DELAYERElement.class
				|| childClass == ONOFFDELAYERElement.class
				|| childClass == STAIRElement.class
				|| childClass == LOCKElement.class
				|| childClass == FILTERElement.class
				|| childClass == TOKENIZERElement.class
				|| childClass == SMATCHERElement.class
				|| childClass == DEMULTIPLEXElement.class
				|| childClass == MULTIPLEXElement.class
				|| childClass == NUMBERElement.class
				|| childClass == RSElement.class
				|| childClass == CONSTElement.class
				|| childClass == OSCElement.class
				|| childClass == TGENElement.class
				|| childClass == HOURSElement.class
				|| childClass == SUNElement.class
				|| childClass == DATEElement.class
				) {
			// The factory's new object is cast to Element, and the host model to ElementsDiagram,
			// so both must hold those types. getConstraintFor converts the request's location, and
			// its size if one is given, into a Rectangle relative to this layout container. That
			// rectangle becomes the element's initial bounds.
			return new ElementCreateCommand(
					(Element) request.getNewObject(),
					(ElementsDiagram) getHost().getModel(),
					(Rectangle) getConstraintFor(request));
		}
		// Unlisted types get no command, so GEF shows the creation tool as disallowed over this
		// container.
		return null;
	}

	/**
	 * GEF calls this for each child part placed in this layout. The policy it returns is installed
	 * as that child's primary selection policy, replacing XYLayoutEditPolicy's default.
	 */
	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		// A fresh policy instance is made per child, because an edit policy is bound to a single
		// host part.
		GraphResizableEditPolicy selectionPolicy = new GraphResizableEditPolicy();
		// With no resize directions set, the selection policy offers no resize handles on
		// elements. Moving still goes through createChangeConstraintCommand above.
		selectionPolicy.setResizeDirections(PositionConstants.NONE);
		// The same configured policy is returned for every kind of child. Any per-type selection
		// behaviour would have to be chosen here based on the child argument.
		return selectionPolicy; 
	}

}
