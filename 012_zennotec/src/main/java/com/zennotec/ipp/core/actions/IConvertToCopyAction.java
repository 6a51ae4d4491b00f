package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

/**
 * Interface for action run method when it is activated.
 * @see {@link ConvertToCopyAction}.
 */
public interface IConvertToCopyAction extends IAction {

	/**
	 * Run method for convert to copy group address action
	 * used in Elements properties tab.
	 * @param focusedControl control on which change group address from cross reference
	 * to copy action was activated on.
	 */
	public void convertToCopy(Control focusedControl);

	
}
