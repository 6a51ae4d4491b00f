package com.zalnoren.mgui.event;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Point;

/**
 * The event that notifies aboout user's mouse event.
 * 
 */
public class MouseEvent extends InputEvent {
	
	/**
	 * Indicates the mouse was clicked on component.
	 */
	public static final int MOUSE_CLICKED = 500;
	
	/**
	 * Indicates the mouse was pressed over a component.
	 */
	public static final int MOUSE_PRESSED = 501;
	
	/**
	 * Indicates the mouse was released from a component.
	 */
	public static final int MOUSE_RELEASED = 502;
	
	/**
	 * Indicates the mouse was moved over a component.
	 */
	public static final int MOUSE_MOVED = 503;
	
	/**
	 * Indicates the mouse entered component.
	 */
	public static final int MOUSE_ENTERED = 504;
	
	/**
	 * Indicates the mouse exited component.
	 */
	public static final int MOUSE_EXITED = 505;
	
	/**
	 * Indicates the mouse was dragged over a component.
	 */
	public static final int MOUSE_DRAGGED = 506;
	
	/**
	 * The number of clicks that where done on the given component
	 */
	protected int clickCount;
	
	/**
	 * Used to determine if a popup menu should be triggered
	 */
	protected boolean popupTrigger;

	/**
	 * The x position of the cursor.
	 */
	protected int x;
	
	/**
	 * The y position of the cursor. 
	 */
	protected int y;
	
	/**
	 * Creates a new MouseEvent object with the specified source PComponent,
	 * type of the event, when the event occured and the modifiers of the
	 * event.
	 *
	 * @param source the source PComponent
	 * @param id type of the event
	 * @param when when the event occured
	 * @param mods modifiers of the event
	 * @param x the x position of the cursor
	 * @param y the y position of the cursor
	 * @param clickCount the number of clicks done on the given PComponent
	 * @param popupTrigger used to determine if a popup menu should be
	 * triggered or not.
	 */
	public MouseEvent (PComponent source, int id, long when, int mods,
		int x, int y, int clickCount, boolean popupTrigger) {
		// The time and modifiers are passed to InputEvent. The x and y values are taken to be
		// relative to the source component.
		super(source, id, when, mods);
		this.x = x;
		this.y = y;
		this.clickCount = clickCount;
		this.popupTrigger = popupTrigger;
	}

	/**
	 * Sets the point coordinates
	 *
	 * @param x the x position of the cursor
	 * @param y the y position of the cursor
	 */
	public void setPoint(int x, int y) {
		// Overwrites the coordinates in place. The event has no link to its source that would
		// adjust them, so after setSource the caller must translate them to the new component.
		this.x = x;
		this.y = y;
	}

	/**
	 * Updates the point coordinates from the specified Point
	 * 
	 * @param p point
	 */
	public void setPoint(Point p) {
		// A null point is rejected with a message before p.x is read.
		if (p == null) {
			throw new NullPointerException("MouseEvent point cannot be null!");
		}
		setPoint(p.x, p.y);
	}

	/**
	 * Sets target component 
	 * 
	 * @param component changes target component
	 */
	public void setSource(PComponent component) {
		if (component == null) {
			throw new NullPointerException("MouseEvent source cannot be null!");
		}
		// Only the target changes. The id, coordinates, click count and modifiers stay as they
		// were.
		target = component;
	}

	/**
	 * Returns the component the event is delivered to.
	 */
	public PComponent getComponent() {
		return (PComponent)target;
	}

	/**
	 * Returns the horizontal position of the event relative to the
	 * source PComponent.
	 *
	 * @return the horizontal position of the event relative to the
	 * source PComponent
	 */
	public int getX() {
		return x;
	}
	
	/**
	 * Returns the vertical position of the event relative to the
	 * source PComponent.
	 *
	 * @return the vertical position of the event relative to the
	 * source PComponent
	 */
	public int getY() {
		return y;
	}
	
	/**
	 * Returns the x,y position of the event relative to the
	 * source PComponent.
	 *
	 * @return the x,y position of the event relative to the source PComponent
	 */
	public Point getPoint() {
		// Built from x and y on every call, so it reflects any earlier setPoint.
		return Point.getPoint(x, y);
	}
	
	/**
	 * Returns the number of mouse clicks associated with this event.
	 */
	public int getClickCount() {
		return clickCount;
	}
	
	/**
	 * Returns whether or not this mouse event is the popup menu 
	 * trigger event for the user's platform.
	 * 
	 * @return <code>true</code> if this event is the popup menu
	 *				   trigger event for this platform
	 */
	public boolean isPopupTrigger() {
		return popupTrigger;
	}
	
	public String toString() {
		String type = "unknown type";
		
		// Only ids 500-506 are named. Any other id prints "unknown type".
		switch (id) {
		case MOUSE_CLICKED:
			type = "MOUSE_CLICKED";
			break;
		case MOUSE_PRESSED:
			type = "MOUSE_PRESSED";
			break;
		case MOUSE_RELEASED:
			type = "MOUSE_RELEASED";
			break;
		case MOUSE_MOVED:
			type = "MOUSE_MOVED";
			break;
		case MOUSE_ENTERED:
			type = "MOUSE_ENTERED";
			break;
		case MOUSE_EXITED:
			type = "MOUSE_EXITED";
			break;
		case MOUSE_DRAGGED:
			type = "MOUSE_DRAGGED";
			break;
		}

		// Modifiers are printed as a raw int. popupTrigger and the time are left out.
		return type + ", source=" + getSource() + "," + " ("
		+ x + "," + y + ")" + ", mods=" + getModifiers() + 
		", clickCount=" + clickCount;
	}
}
