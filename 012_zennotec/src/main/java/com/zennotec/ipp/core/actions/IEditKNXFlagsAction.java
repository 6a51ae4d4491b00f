/*
 * Contract for editing KNX flags, given the control that currently has focus.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IEditKNXFlagsAction extends IAction{
   public void editKNXFlags(Control currentlyFocussed);
}
