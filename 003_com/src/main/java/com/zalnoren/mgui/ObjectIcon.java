/*
 * Pairs an arbitrary object with an optional image; either one may be null.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Image;

public class ObjectIcon {

	protected Object object;

	protected Image icon;

	public ObjectIcon(Image icon) {
		this(null, icon);
	}

	public ObjectIcon(Object object) {
		this(object, null);
	}

	public ObjectIcon(Object object, Image icon) {
		this.object = object;
		this.icon = icon;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	/**
	 * The text comes from the object alone and ignores the icon; a null object gives null rather
	 * than a string.
	 */
	public String toString() {
		return (object != null) ? object.toString() : null;
	}
}
