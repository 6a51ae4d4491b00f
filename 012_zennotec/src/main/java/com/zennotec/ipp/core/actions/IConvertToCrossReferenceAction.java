package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

/**
 * Interface for action run method when it is activated.
 * @see {@link ConvertToCrossReferenceAction}.
 */
public interface IConvertToCrossReferenceAction extends IAction {

	/**
	 * Run method for convert to cross reference group address action
	 * used in Elements properties tab.
	 * @param focusedControl control on which change group address to cross reference
	 * than copy action was activated on.
	 */
	public void convertToCrossReference(Control focusedControl);

	
}
