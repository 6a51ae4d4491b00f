/*
 * Callback interface that receives the form page selected in a workbook it is registered with.
 */
package com.zennotec.ipp.impl.library.common.forms;

public interface IFormSelectionListener 
{
	public void formSelected(IFormPage page);
}
