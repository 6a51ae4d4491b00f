/*
 * Adds one Element to an ElementsDiagram as an undoable command. execute copies the location and
 * size of the given bounds onto the element once, then redo and undo only add or remove it as a
 * child, so the element keeps that geometry across undo and redo. canExecute requires the element,
 * the diagram and the bounds to be non-null.
 */
package com.zennotec.ipp.impl.editors.app.function.model.commands;

import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.ElementsDiagram;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

public class ElementCreateCommand extends Command {
	private Element newElement;	//The element to be added to the diagram
	private final ElementsDiagram parent;			//The diagram
	private Rectangle bounds;			//The bounds of the element

	public ElementCreateCommand(Element newElement, ElementsDiagram parent, Rectangle bounds) {
		this.newElement = newElement;
		this.parent = parent;
		this.bounds = bounds;
		setLabel("Element Creation");//TODO @{Locale}
	}

	public boolean canExecute() {
		return newElement != null && parent != null && bounds != null;
	}

	public void execute() {
		newElement.setLocation(bounds.getLocation());
		Dimension size = bounds.getSize(); 
		newElement.setSize(size);
		redo();
	}
	
	public void redo() {
		parent.addChild(newElement);
	}

	public void undo() {
		parent.removeChild(newElement);
	}
}
