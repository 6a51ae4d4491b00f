package com.zalnoren.mgui.event;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * Asks a component to paint the given area of itself.
 */
public class PaintEvent extends Event {

	/**
	 * The area to paint, in the component's coordinates; <code>null</code> for all of it.
	 */
	protected Rectangle area;

	/**
	 * Constructs the event.
	 *
	 * @param source	the component to paint
	 * @param id		type of the event
	 * @param area		the area to paint
	 */
	public PaintEvent(PComponent source, int id, Rectangle area) {
		super(source, id);
		this.area = area;
	}

	public Rectangle getArea() {
		return area;
	}

	public void setArea(Rectangle area) {
		this.area = area;
	}

	public String toString() {
		return getClass().getName() + "[id=" + id + ",area=" + Rectangle.dumpRect(area) + "]";
	}
}
