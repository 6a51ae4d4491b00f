/*
 * Defines a part that builds its SWT controls inside a given parent Composite, answers adapter
 * requests, accepts property listeners and can be disposed.
 */
package com.zennotec.ipp.editors.app.function;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPropertyListener;

public interface ICompositePart extends IAdaptable {

	void addPropertyListener(IPropertyListener listener);

	void createPartControl(Composite parent);
	
	void removePropertyListener(IPropertyListener listener);
	
	void dispose();

}
