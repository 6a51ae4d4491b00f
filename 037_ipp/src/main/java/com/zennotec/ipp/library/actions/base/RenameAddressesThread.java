package com.zennotec.ipp.library.actions.base;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.library.Activator;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.widgets.Display;

/**
 * Waits one double-click interval, then runs the rename of the group addresses page on the UI
 * thread.
 */
public class RenameAddressesThread extends Thread {

    GroupAddressesFormPage treeView = null;

    public RenameAddressesThread(GroupAddressesFormPage treeView) {
        this.treeView = treeView;
    }

    @Override
    /**
     * Thread execution.
     */
    public void run() {
        Display defaultDisplay = Display.getDefault();
        int clickTime = 500;
        try {
            // If the display cannot report the double-click time, the wait falls back to 500 ms.
            clickTime = defaultDisplay.getDoubleClickTime();
        } catch (Throwable e) {
            // we catch absolutelly all possible caused, because at least we dont want to fail here
            // as we have a default value
            clickTime = 500;
        }

        try {
            // SWT widgets may only be touched on the UI thread, so renameAction is posted with
            // asyncExec instead of being called from this thread.
            sleep(clickTime);
            // now roll!
            Display.getDefault().asyncExec(new Runnable() {

                public void run() {
                    treeView.renameAction();
                }
            });
        } catch (InterruptedException e) {
            // An interrupted wait drops the rename and only logs it.
            Activator.getDefault().getLog().log(
                    new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));
        }
    }
}
