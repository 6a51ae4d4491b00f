package com.zalnoren.mgui.event;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The basic event class for PComponents.
 *
 */
public class ComponentEvent extends Event {
	
	/**
	 * Used when a PComponent is moved.
	 */
	public static final int COMPONENT_MOVED = 100;
	
	/**
	 * Used when a PComponent is resized.
	 */
	public static final int COMPONENT_RESIZED = 101;
	
	/**
	 * Used when a PComponent is made visible.
	 */
	public static final int COMPONENT_SHOWN = 102;
	
	/**
	 * Used when a PComponent is made invisible.
	 */
	public static final int COMPONENT_HIDDEN = 103;
	
	/**
	 * Returns a new ComponentEvent with specified source and type.
	 * 
	 * @param source	the source of the event
	 * @param id		type of the event
	 */
	public ComponentEvent(PComponent source, int id) {
		super(source, id);
	}
	
	public String toString() {
		// bounds are not tracked by the event, so an empty rectangle is shown
		Rectangle b = Rectangle.getRectangle(0, 0, 0, 0);
		
		String paramString = "unknown type";
		
		// Only the moved and resized cases append bounds, and here those bounds are always "(0,0
		// 0x0)". Unknown ids give "unknown type". No class name or source is included.
		switch (id) {
		case COMPONENT_HIDDEN:
			paramString = "COMPONENT_HIDDEN";
			break;
		case COMPONENT_MOVED:
			paramString = "COMPONENT_MOVED" + " (" + b.x + "," + b.y + " " +
			b.width + "x" + b.height + ")";
			break;
		case COMPONENT_RESIZED:
			paramString = "COMPONENT_RESIZED" + " (" + b.x + "," + b.y + " " +
			b.width + "x" + b.height + ")";
			break;
		case COMPONENT_SHOWN:
			paramString = "COMPONENT_SHOWN";
			break;
		}

		// All reads of b happen before it is handed back to Recycler, and b is not touched
		// afterwards.
		Recycler.recycle(b);
		return paramString;
	}
}
