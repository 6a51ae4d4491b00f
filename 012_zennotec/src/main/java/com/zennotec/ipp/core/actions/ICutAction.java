package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

/**
 * Interface for action run method when it is activated.
 * @see {@link CutAction}.
 */
public interface ICutAction extends IAction {

	/**
	 * Run method for cut action used in Elements properties tabs.
	 * @param focusedControl control on which cut action is activated.
	 */
	public void cut(Control focusedControl);
}
