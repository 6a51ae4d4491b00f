/*
 * Waits one platform double-click interval, or 500 ms when that query throws, then runs the tree
 * view's renameAction on the UI thread through asyncExec. If the sleep is interrupted, the error
 * is logged and no rename runs.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.library.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;

public class RenameThread extends Thread {

	ProjectTreeView treeView = null;
	
	public RenameThread(ProjectTreeView treeView) {
		this.treeView = treeView;
	}
	
	public void run() {
		Display defaultDisplay = Display.getDefault();
		int clickTime = 500;
		try {
			clickTime = defaultDisplay.getDoubleClickTime();
		} catch (Throwable e) {
			clickTime = 500;
		}
		
		try {
			sleep(clickTime);
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					treeView.renameAction();
				}
			});
		} catch (InterruptedException e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));
		}
	}
}
