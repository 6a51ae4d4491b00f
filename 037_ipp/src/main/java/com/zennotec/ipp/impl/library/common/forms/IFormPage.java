/*
 * Contract for one tab of a form workbook: it builds and returns its control, is told when it is
 * hidden or shown, and reports its label, title, visibility and context-menu handling;
 * LibraryFormPage implements it.
 */
package com.zennotec.ipp.impl.library.common.forms;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * a page in a form workbook
 */
public interface IFormPage 
{
	public boolean becomesInvisible(IFormPage newPage);
	public void becomesVisible(IFormPage oldPage);
	public void createControl(Composite parent);
	public Control getControl();
	public void setEditable(boolean flag);
	public void setEnabled(boolean flag);		
	public String getLabel();
	public String getTitle();
	public boolean isVisible();
	public boolean contextMenuAboutToShow(IMenuManager manager);
	public void update();	
}
