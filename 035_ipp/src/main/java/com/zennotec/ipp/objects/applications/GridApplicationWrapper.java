/*
 * Extends the application wrapper with grid placement and sizing by casting the wrapped
 * application to IGridElement on each grid call. Position, size and control listeners therefore
 * all belong to the wrapped application, unlike OperationWrapper, which keeps x and y itself. The
 * constructor does not check the type, so wrapping an application that is not an IGridElement
 * fails with ClassCastException on the first grid call.
 */
package com.zennotec.ipp.objects.applications;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.properties.PropertyDescriptor;

import java.util.List;

import org.eclipse.swt.events.ControlListener;

public class GridApplicationWrapper extends ApplicationWrapper implements IGridElement {

	public GridApplicationWrapper(IApplication realApplication) {
		super(realApplication);
	}

	public void addControlListener(ControlListener l) {
		((IGridElement)realApplication).addControlListener(l);
	}

	public boolean canBeResized() {
		return ((IGridElement)realApplication).canBeResized();
	}

	public int getHeight() {
		return ((IGridElement)realApplication).getHeight();
	}

	public List<PropertyDescriptor> getSizeMutators() {
		return ((IGridElement)realApplication).getSizeMutators();
	}

	public int getWidth() {
		return ((IGridElement)realApplication).getWidth();
	}

	public int getX() {
		return ((IGridElement)realApplication).getX();
	}

	public int getY() {
		return ((IGridElement)realApplication).getY();
	}

	public void removeControlListener(ControlListener l) {
		((IGridElement)realApplication).removeControlListener(l);
	}

	/**
	 * Moves the wrapped application itself, so the new position is seen wherever that application
	 * is used.
	 */
	public void setX(int x) {
		((IGridElement)realApplication).setX(x);
	}

	public void setY(int y) {
		((IGridElement)realApplication).setY(y);
	}
}
