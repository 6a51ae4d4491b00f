/*
 * Contract for the tab container behind LibraryTabComposite: create its control first, then add or
 * remove pages, select a page by object or index, register selection listeners and query the
 * current page.
 */
package com.zennotec.ipp.impl.library.common.forms;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IFormWorkbook 
{	
	public void createControl(Composite parent);
	public Control getControl();
	public void addPage(IFormPage page);
	public void removePage(IFormPage page);
	public void selectPage(IFormPage page);
	public void addFormSelectionListener(IFormSelectionListener listener);
	public void removeFormSelectionListener(IFormSelectionListener listener);
	public IFormPage getCurrentPage();
	public boolean isFirstPageSelected();
	public void setFirstPageSelected(boolean flag);	
	public void selectPage(int index);
	
}
