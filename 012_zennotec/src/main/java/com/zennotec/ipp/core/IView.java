package com.zennotec.ipp.core;

import org.eclipse.swt.widgets.Composite;

/**
 * IPP views.
 */
public interface IView {

	/**
	 * Creates the control.
	 *
	 * @param parent the parent
	 */
	public void createControl(Composite parent);

	/**
	 * Called when view is displayed.
	 */
	public void openView();

	/**
	 * Called when view is leaving.
	 */
	public void closeView();

}
