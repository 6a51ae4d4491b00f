/*
 * Container element that keeps an ordered list of child elements and fires CHILD_ADDED_PROP or
 * CHILD_REMOVED_PROP, with the child as new value, on each change. As an Element it has no
 * terminals until they are set, no scheme of its own and no icon.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;

import java.util.Vector;

import org.eclipse.swt.graphics.Image;

public class ElementsDiagram extends Element {

	public static final String CHILD_ADDED_PROP = "ElementsDiagram.ChildAdded";
	public static final String CHILD_REMOVED_PROP = "ElementsDiagram.ChildRemoved";
	private static final long serialVersionUID = 1L;

	public ElementsDiagram() {
		this(null);
	}

	public ElementsDiagram(IGenericContainer parent) {
		super(parent);
	}

	private Vector<IObject> elements = new Vector<IObject>();

	public boolean addChild(Element child) {
		return addChild(child, -1);
	}

	/**
	 * A negative index appends, and a non-negative one inserts at that place, shifting later
	 * children. A null child is ignored: it returns false and fires no event.
	 */
	public boolean addChild(Element child, int index) {
		if (child != null) {
			if (index >= 0) {
				elements.add(index, child);
			} else {
				elements.add(child);
			}
			firePropertyChange(CHILD_ADDED_PROP, null, child);
			return true;
		}
		return false;
	}

	@Override
	public Vector<IObject> getChildren() {
		// Returns the live list itself, so changes made through it fire no events.
		return elements;
	}

	public boolean removeChild(Element child) {
		// The event fires only when the child was actually found and removed.
		if (child != null && elements.remove(child)) {
			firePropertyChange(CHILD_REMOVED_PROP, null, child);
			return true;
		}
		return false;
	}

	@Override
	public Image getIcon() {
		return null;
	}
}
