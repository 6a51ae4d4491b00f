package com.zalnoren.mgui.event;

import java.util.EventObject;

/** Tree event parent class.
 */
public class TreeEvent extends EventObject {
	/** Creates a tree event.
	 * @param source the source tree
	 */
	public TreeEvent(Object source) {
		// Only the source is kept; the event carries no tree data itself.
		super(source);
	}
}
