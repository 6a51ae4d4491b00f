/*
 * Placeholder element with one input named "A", no outputs, no icon, no property descriptors and a
 * size forced to 0 by 0. It is kept out of every scheme, both at construction and in setScheme.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class FakeElement extends Element {

	{
		// Runs after the Element constructor, so it replaces the empty input array set there.
		TERMINALS_IN = new String[] { "A" };
	}

	public static final Dimension defaultSize = new Dimension(0, 0);
	private static final long serialVersionUID = 1L;

	public FakeElement() {
		this(null);
	}

	public FakeElement(IGenericContainer parent) {
		super(parent);
	}

	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public void setSize(Dimension newSize) {
		// The argument is ignored; the size always becomes a copy of the shared 0 by 0 dimension.
		super.setSize(defaultSize);
	}

	@Override
	public String toString() {
		return "Fake " + "Element" + hashCode();
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return null;
	}
}
