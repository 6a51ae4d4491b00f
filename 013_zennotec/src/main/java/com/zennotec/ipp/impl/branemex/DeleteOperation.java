/*
 * Undoable operation that strips Branemex operations from one panel. It runs through the panel's
 * direct screens and the screens inside its BasicContainers, then through the welcome screen. From
 * each it removes every BranemexOp1 child and every OperationWrapper that wraps one. It joins the
 * default DoManager context, and it reports no changed or removed objects.
 */
package com.zennotec.ipp.impl.branemex;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.impl.branemex.operations.BranemexOp1;
import com.zennotec.ipp.objects.containers.BasicContainer;
import com.zennotec.ipp.objects.operations.OperationWrapper;

import java.util.List;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Removes every BranemexOp1, plain or wrapped, from the panel's screens. Undo and redo do nothing, so
 * the removal cannot be reverted through them.
 */
public class DeleteOperation extends AbstractOperation implements IDoManagerOperation {

	IPanel panel;
	
	public DeleteOperation(String label, IPanel panel) {
		super(label);
		this.panel = panel;
		// Joining the default context makes the operation visible to the shared undo history.
		addContext(DoManager.getDefaultContext());

	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Only direct children and the direct children of BasicContainers are scanned; screens
		// nested any deeper are not.
		Vector<IObject> panelElements = panel.getChildren();
		
		//Check panel elements
		for (int i = 0; i < panelElements.size(); i++) {
			if (panelElements.get(i) instanceof BasicContainer) {
				BasicContainer container = (BasicContainer)panelElements.get(i);
				Vector<IObject> containerElements = container.getChildren();
				
				//Check container elements
				for (int j = 0; j < containerElements.size(); j++) {
					if (containerElements.get(j) instanceof IScreen) {
						checkFrames((IScreen)containerElements.get(j));
					}
				}
			} else if (panelElements.get(i) instanceof IScreen) {
				checkFrames((IScreen)panelElements.get(i));
			}
		}
		
		//Check Welcome Screen
		IScreen wScreen = this.panel.getWelcomeScreen();
		// The welcome screen is checked as well and passed on without a null check, so the panel
		// must have one.
		checkFrames(wScreen);
		
		
		return Status.OK_STATUS;
	}
	
	
	/**
	 * Removes the Branemex operations, plain or wrapped, from the given screen.
	 */
	private void checkFrames(IScreen screen) {
		Vector<IObject> controlFrames = screen.getChildren();
		for (int i = 0; i < controlFrames.size(); i++) {
			
			if (controlFrames.get(i) instanceof BranemexOp1) {
				BranemexOp1 op = (BranemexOp1)controlFrames.get(i);
				screen.remove(op, true);
			} else if (controlFrames.get(i) instanceof OperationWrapper) {
				OperationWrapper wrapper = (OperationWrapper)controlFrames.get(i);
				// A wrapper is removed only when it wraps a BranemexOp1; all other wrappers stay.
				if (wrapper.getRealObject() instanceof BranemexOp1) {
					screen.remove(wrapper, true);
				}
			}
		}
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return Status.OK_STATUS;
	}

	/**
	 * Reports no changed object and no removed objects, even though execute removes children.
	 */
	@Override
	public IObject getChangedIObject() {
		return null;
	}

	@Override
	public List<IObject> getRemovedIObjects() {
		return null;
	}

}
