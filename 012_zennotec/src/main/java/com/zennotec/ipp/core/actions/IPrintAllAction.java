/*
 * Handler contract that PrintAllAction calls with the focused control, the dialog's chosen panels
 * and its info-to-print int.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.objects.IPanel;

import java.util.Vector;

import org.eclipse.swt.widgets.Control;

public interface IPrintAllAction extends IAction {
   public void printAll(Control currentlyFocussed, Vector<IPanel> panels,
         int require);
}
