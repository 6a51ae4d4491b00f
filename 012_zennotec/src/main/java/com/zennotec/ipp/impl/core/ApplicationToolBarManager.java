/*
 * Places each tool bar in its own CoolBar item and locks the CoolBar, but only when the workbench
 * hosts the bar in a CoolBar. Ordinary bars get an item sized to the bar's preferred size. The bar
 * marked last is sized from a width hint of 2000, so it takes up the remaining width.
 */
package com.zennotec.ipp.impl.core;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;

public class ApplicationToolBarManager extends ToolBarManager {
    private final boolean isLast;
    private CoolItem item;

    public ApplicationToolBarManager(int style) {
        this(style, false);
    }

    public ApplicationToolBarManager(int style, boolean isLast) {
        super(style);
        this.isLast = isLast;
    }

    @Override
    public ToolBar createControl(Composite parent) {
        ToolBar toolBar = super.createControl(parent);
        if (!(toolBar.getParent() instanceof CoolBar)) {
            // The current workbench lays the tool bars out in its own trim, not in a CoolBar.
            return toolBar;
        }
        // Example: a bar preferring 120x24 gets an item computed from 120x24 in the else branch,
        // but from 2000x24 here. Locking stops the user from dragging items around.
        if (isLast) {
            CoolBar coolBar = (CoolBar) toolBar.getParent();
            coolBar.setLocked(true);
            item = new CoolItem(coolBar, SWT.RIGHT);
            Point preferred = item.computeSize(2000,toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            item.setPreferredSize(preferred);
        } else {
            CoolBar coolBar = (CoolBar) toolBar.getParent();
            coolBar.setLocked(true);

            item = new CoolItem(coolBar, SWT.NONE );
            Point size = toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            Point preferred = item.computeSize(size.x,size.y);
            item.setPreferredSize(preferred);
        }

        // Attaching the bar to its item is what makes the CoolBar show it.
        item.setControl(toolBar);

        return toolBar;
    }
}
