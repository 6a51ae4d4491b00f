/*
 * Maps each model object to a new edit part by its runtime type and sets the object as that part's
 * model. The tests run in order, so the four in/out element types and FakeElement are checked
 * before the general Element test, and NoteConnection before Connection. An object that matches
 * more than one test gets the part of the first match, so reordering the branches changes which
 * part a subtype receives.
 */
package com.zennotec.ipp.impl.editors.app.function.parts;

import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.ElementsDiagram;
import com.zennotec.ipp.impl.editors.app.function.model.FakeElement;
import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPINElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPOUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.NoteConnection;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 * Makes the edit part for each model object of the logic editor.
 */
public class ElementsEditPartFactory implements EditPartFactory {

	public EditPart createEditPart(EditPart context, Object model) {
		EditPart part;
		if (model instanceof ElementsDiagram) {
			part = new ElementsDiagramEditPart();
		} else if (model instanceof INElement || model instanceof OUTElement || model instanceof IPINElement
				|| model instanceof IPOUTElement) {
			part = new InOutElementEditPart();
		} else if (model instanceof FakeElement) {
			part = new FakeElementEditPart();
		} else if (model instanceof Element) {
			part = new SimpleElementEditPart();
		} else if (model instanceof NoteConnection) {
			part = new NoteConnectionEditPart();
		} else if (model instanceof Connection) {
			part = new ConnectionEditPart();
		} else {
			// Any other object, null included, ends here with an exception whose message is the
			// object's string form ("null" for null).
			throw new IllegalArgumentException(String.valueOf(model));
		}
		part.setModel(model);
		return part;
	}
}
