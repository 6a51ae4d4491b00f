package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * Specifies the method that receives notifications whenever a displayability,
 * visibility or bounds property of a component in the containment hierarchy
 * changes. These events propagate down the containment hierarchy, so a
 * listening component will receive messages about changes in any of its
 * parent components.
 *
 */
public interface HierarchyListener extends EventListener {
	
	/**
	 * Called when a hierarchically-dependent property of a containment
	 * hierarchy changes.
	 *
	 * @param e A HierarchyEvent object describing the containment change
	 */
	public void hierarchyChanged(HierarchyEvent e);
	
}
