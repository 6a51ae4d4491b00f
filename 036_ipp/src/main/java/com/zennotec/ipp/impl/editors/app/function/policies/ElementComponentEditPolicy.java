/*
 * Supplies the delete command for an element's edit part. When the host's model is an Element and
 * its parent's model is an ElementsDiagram, the command removes the element from that diagram;
 * otherwise the inherited ComponentEditPolicy behaviour decides.
 */
package com.zennotec.ipp.impl.editors.app.function.policies;

import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.ElementsDiagram;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Gives an element the command that removes it from its diagram.
 */
public class ElementComponentEditPolicy extends ComponentEditPolicy {

	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		Object parent = getHost().getParent().getModel();
		Object child = getHost().getModel();
		if (parent instanceof ElementsDiagram && child instanceof Element) {
			return new DeleteElementCommand((ElementsDiagram) parent, (Element) child);
		}
		return super.createDeleteCommand(deleteRequest);
	}

	/**
	 * Removes the element from the diagram; undo adds it back.
	 */
	private static class DeleteElementCommand extends Command {
		private final ElementsDiagram diagram;
		private final Element element;
		/**
		 * Records whether removeChild reported a removal, so undo re-adds the element only when
		 * execute actually took it out. Redo falls back to Command's default, which calls execute
		 * again.
		 */
		private boolean removed;

		DeleteElementCommand(ElementsDiagram diagram, Element element) {
			super("Element Deletion"); //$NON-NLS-1$
			this.diagram = diagram;
			this.element = element;
		}

		public void execute() {
			removed = diagram.removeChild(element);
		}

		public void undo() {
			if (removed) {
				diagram.addChild(element);
			}
		}
	}
}
