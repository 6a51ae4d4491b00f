package com.zalnoren.mgui.event;

import com.zalnoren.mgui.PComponent;

/**
 * The <code>ContainerEvent</code> is used for notifying about
 * adding or removing PComponents from a container.
 *
 */
public class ContainerEvent extends Event {
	
	/**
	 * Indicates that a component has been added to the container.
	 */
	public static final int COMPONENT_ADDED = 300;
	
	/**
	 * Indicates that a component has been removed from the container.
	 */
	public static final int COMPONENT_REMOVED = 301;
	
	/**
	 * The component was added/removed.
	 */
	protected PComponent child;
	
	/**
	 * Constructs a <code>ContainerEvent</code> object.
	 * 
	 * @param source	the source from which event was fired
	 * @param id		type of the event
	 * @param child		the component which was added or removed
	 */
	public ContainerEvent(PComponent source, int id, PComponent child) {
		super(source, id);
		this.child = child;
	}
	
	/**
	 * Returns the Container witch fired the event.
	 * 
	 * @return container which fired this <code>ContainerEvent</code>
	 */
	public PComponent getContainer() {
		// Reads the event target and casts it, so the target must be a PComponent when this is
		// called.
		return (PComponent)getTarget();
	}
	
	/**
	 * Returns the component witch was added / removed.
	 * 
	 * @return the component witch was added / removed
	 */
	public PComponent getChild() {
		return child;
	}
	
	public String toString() {
		String type = "unknown type";
		
		switch (id) {

		case COMPONENT_ADDED:
			type = "COMPONENT_ADDED";
			break;
		case COMPONENT_REMOVED:
			type = "COMPONENT_REMOVED";
			break;
		}

		// child.getName() is called unconditionally, so toString needs a non-null child. Ids other
		// than 300 and 301 print "unknown type".
		return type + ",child=" + child.getName();
	}
}
