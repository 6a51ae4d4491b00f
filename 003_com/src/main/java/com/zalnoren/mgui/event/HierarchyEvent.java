package com.zalnoren.mgui.event;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The event that notifies about changes in component hierarchy.
 *
 */
public class HierarchyEvent extends Event {
	
	/**
	 * Indicates the start of hierarchy changing
	 */
	public static final int HIERARCHY_CHANGED = 1400;

	/**
	 * Indicates the start of hierarchy bounds changing
	 */
	public static final int HIERARCHY_BOUNDS_CHANGED = 1401;
	
	/** 
	 * This flag indicates that all containing components of the component
	 * changed since last notification.
	 */
	public static final int PARENT_CHANGED = 1;
	
	/** 
	 * This flag indicates that the component's parent's visibility
	 * changed since last notification. 
	 */
	public static final int DISPLAYABILITY_CHANGED = 2;
	
	/**
	 * This flag indicates that the visibility of the component has changed
	 * since last notification. 
	 */
	public static final int SHOWING_CHANGED = 4;
	
	/**
	 * The component that was in the changed Hierarchy.
	 */
	protected PComponent changed;
	
	/**
	 * The parent of the changed Hierarchy.
	 */
	protected PComponent changedParent;
	
	/**
	 * Flags describing the state of the changes.
	 */
	protected long changeFlags;
	
	/**
	 * The Rectangle that was the bounds.
	 */
	protected Rectangle oldBounds;
	
	/**
	 * Creates a new HierarchyEvent object with the specified 
	 * PComponent that has changed and its new parent.
	 *
	 * @param source the source of the event
	 * @param id event id
	 * @param changed the component that has changed
	 * @param changedParent the new parent of the changed component
	 * @param changeFlags changes of the component
	 * @param oldBounds the old bounds of the component
	 */
	public HierarchyEvent(PComponent source, int id, PComponent changed, 
			PComponent changedParent, long changeFlags, Rectangle oldBounds) {
		super(source, id);
		this.changed = changed;
		this.changedParent = changedParent;
		// A bitmask of PARENT_CHANGED (1), DISPLAYABILITY_CHANGED (2) and SHOWING_CHANGED (4). For
		// example, 5 means the parent and showing both changed.
		this.changeFlags = changeFlags;
		// The Rectangle is kept by reference, so later changes to it show through getOldBounds.
		this.oldBounds = oldBounds;
	}
	
	/**
	 * Returns the PComponent on which this event was fired.
	 * Refer also to <code>getChanged</code> which returns the actual
	 * component which has changed visibility. 
	 *
	 * @return the source PComponent of this event
	 */
	public PComponent getComponent() {
		// The source can differ from getChanged(), which is the component that actually changed.
		// The source must be a PComponent for this cast.
		return (PComponent)getSource();
	}
	
	/**
	 * Returns the PComponent that has changed.
	 *
	 * @return the PComponent that has changed
	 */
	public PComponent getChanged() {
		return changed;
	}
	
	/**
	 * Returns the new changedParent of the changed PComponent.
	 *
	 * @return the new changedParent of the changed PComponent
	 */
	public PComponent getChangedParent() {
		return changedParent;
	}
	
	/**
	 * Returns a <code>long</code> bitmask describing the exact change 
	 * in the PComponent.
	 *
	 * @return a <code>long</code> bitmask describing the change
	 */
	public long getChangeFlags() {
		return changeFlags;
	}

	/**
	 * Returns a <code>Rectangle</code> that holds the old component bounds.
	 *
	 * @return a <code>Rectangle</code> that holds the old component bounds
	 */
	public Rectangle getOldBounds() {
		return oldBounds;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(getClass().getName());
		// Any id other than HIERARCHY_CHANGED, including an unknown one, is printed as
		// HIERARCHY_BOUNDS_CHANGED.
		buffer.append("[type=").append( 
			(id == HierarchyEvent.HIERARCHY_CHANGED) ? 
				"HIERARCHY_CHANGED" : "HIERARCHY_BOUNDS_CHANGED");
		// getSource() is dereferenced directly. The other fields go through append(Object), which
		// prints "null" when they are absent.
		buffer.append(", source=").append(getSource().toString())
			.append(", changed=").append(changed);
		buffer.append(", changedParent=").append(changedParent);
		buffer.append(", changeFlags=").append(changeFlags);
		buffer.append(", oldBounds=").append(oldBounds);
		buffer.append("]");
		return buffer.toString();
	}


	/**
	 * Debug: helper to dump the bounds struct
	 * @param  cmp  only cmp.getName() is used
	 * @param  evt   the event.
	 * @return a multi-line description of the event
	 **/
	public static String dumpHierarchyBoundsEvent(PComponent cmp,
		HierarchyEvent evt)
	{
		// Each set bit adds its name. For example, flags 6 (DISPLAYABILITY_CHANGED |
		// SHOWING_CHANGED) lists "DISPLAYABILITY SHOWING". cmp must be non-null because its name
		// is read.
		long	flags = evt.getChangeFlags();

		return
"HBE [user     = " + cmp.getName() + "\n" +
"     flags ch.= " + flags + " [" +
		((flags & DISPLAYABILITY_CHANGED) != 0 ? "DISPLAYABILITY " : "") +
		
		((flags & SHOWING_CHANGED) != 0 ? "SHOWING " : "") +
	
		(evt.id == HIERARCHY_CHANGED ? "HIERARCHY " : "") +
	
		((flags & PARENT_CHANGED) != 0 ? "PARENT " : "") +
	
		(evt.id == HIERARCHY_BOUNDS_CHANGED ? "BOUNDS " : "") + "] " +
				
"\n" +
"     changed  = " + evt.getChanged() + "\n" + 
"     ch.parent= " + evt.getChangedParent() + "\n" +
"     oldBounds= " + Rectangle.dumpRect(evt.getOldBounds()) + " \n" +
"]";

	}

}
