package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The "convert to copy" step of the undo history. The callers replace the cross reference by its
 * copy with recorded removes and adds inside one backward batch and close the batch with this
 * operation, which names the step; undoing the batch restores the reference. Subclasses do the
 * replacement themselves.
 */
public class ConvertToCopyOperation extends AbstractOperation implements IDoManagerOperation {

	/**
	 * @param name the name of the converted object, or null
	 */
	public ConvertToCopyOperation(String name) {
		super(Messages.getString("editors.common.convertToCopy") + (name == null ? "" : " " + name)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addContext(DoManager.getDefaultContext());
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return Status.OK_STATUS;
	}

	public IObject getChangedIObject() {
		return null;
	}

	public List<IObject> getRemovedIObjects() {
		return null;
	}

	@Override
	public String toString() {
		return "[convert to copy]"; //$NON-NLS-1$
	}
}
