package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

/**
 * Interface for action run method when it is activated.
 * @see {@link CopyAction}.
 */
public interface ICopyAction extends IAction {

	/**
	 * Run method for copy action used in Elements properties tabs.
	 * @param focusedControl control on which copy action is activated.
	 */
	public void copy(Control focusedControl);

	
}
