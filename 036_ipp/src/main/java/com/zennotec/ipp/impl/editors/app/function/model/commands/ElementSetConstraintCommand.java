/*
 * Moves or resizes a diagram Element as a GEF command. The constructor copies the target bounds,
 * and execute records the element's current location and size before applying the new bounds
 * through redo. Undo writes the recorded values back, so execute must run before undo. canExecute
 * accepts only the move and resize request types, so for any other bounds request the command
 * stack refuses to run it.
 */
package com.zennotec.ipp.impl.editors.app.function.model.commands;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Moves or resizes an element to new bounds; undo puts back the old location and size.
 */
public class ElementSetConstraintCommand extends Command {

	private final Element element;
	private final ChangeBoundsRequest request;
	private final Rectangle newBounds;
	private Point oldLocation;
	private Dimension oldSize;

	public ElementSetConstraintCommand(Element element, ChangeBoundsRequest request, Rectangle newBounds) {
		if (element == null || request == null || newBounds == null) {
			throw new IllegalArgumentException();
		}
		this.element = element;
		this.request = request;
		// Copied so that later changes the caller makes to the passed rectangle can't shift what
		// redo applies after construction or between undo and redo.
		this.newBounds = newBounds.getCopy();
		setLabel("Move / Resize"); //$NON-NLS-1$
	}

	/**
	 * Only moves and resizes of the element itself are handled.
	 */
	public boolean canExecute() {
		Object type = request.getType();
		return RequestConstants.REQ_MOVE.equals(type) || RequestConstants.REQ_MOVE_CHILDREN.equals(type)
				|| RequestConstants.REQ_RESIZE.equals(type) || RequestConstants.REQ_RESIZE_CHILDREN.equals(type);
	}

	public void execute() {
		oldLocation = element.getLocation();
		// The size is copied into a fresh Dimension so that later resizes of the element can't
		// alter the value undo restores. The location is kept as getLocation returns it.
		oldSize = new Dimension(element.getSize());
		redo();
	}

	public void redo() {
		element.setSize(newBounds.getSize());
		element.setLocation(newBounds.getLocation());
	}

	public void undo() {
		element.setSize(oldSize);
		element.setLocation(oldLocation);
	}
}
