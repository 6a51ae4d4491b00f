package com.zennotec.ipp.impl.library.overview.tree.template;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.library.Activator;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.widgets.Display;

public class RenameTemplatesThread extends Thread {
	TemplatesTreeView treeView=null;
	
	/**
	 * Create an instance for the given tree.
	 * @param treeView Tree
	 */
	public RenameTemplatesThread (TemplatesTreeView treeView){
		this.treeView = treeView;
	}

	/***************************************************************************
	 * Wait for the double-click time, then run the rename action.
	 **************************************************************************/
	public void run(){
		Display display = Display.getDefault();
		int time=500;		
		try {
			// This runs on a worker thread, where SWT may refuse display calls, so any failure
			// falls back to 500 ms.
			time = display.getDoubleClickTime();
		}catch (Throwable e) {
			time = 500;
		}

		try {			
			sleep(time);
			// renameAction touches widgets, so it is handed to the UI thread rather than called
			// from this thread.
			Display.getDefault().asyncExec
			(
			  new Runnable() {
			       public void run() {
			            treeView.renameAction();
			       }
			 }
			 );

		} catch (InterruptedException e1) {
			// Child thread was interrupted
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", e1.getMessage(), null, e1));
		}
	}
	
}
