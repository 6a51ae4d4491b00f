/*
 * Undoable operation that removes one localized property of an object from the shared
 * CPResourceManager cache and, when a DAO is set, from the database. The cache value is captured
 * at construction for undo. Execute captures it again just before clearing, so a failed database
 * delete can roll the cache back and return CANCEL_STATUS. Undo restores the construction-time
 * cache value and writes back whatever map the DAO returned from the delete.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.impl.core.Activator;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This operation deletes the named property for an iobject.
 */
public class DeleteLocalizedPropertyOperation extends AbstractOperation
		implements IDoManagerOperation {

	private IObject obj;
	private String name;
	/**
	 * Holds whatever the DAO delete returned. It stays null when no DAO is set, so undo then
	 * restores only the cache.
	 */
	private Map<String, String> removedFromDb;
	private String removedFromCache;
	
	private Exception exception = null;
	
	public DeleteLocalizedPropertyOperation(IObject obj, String name) {
		super(Messages.getString("CPResourceManager.deletePropOp"));
		addContext(DoManager.getDefaultContext());
		
		this.obj = obj;
		this.name = name;
		// Read here rather than in execute, so undo restores the value seen when the operation was
		// created.
		this.removedFromCache = CPResourceManager.getInstance(null).get(obj, name);
	}


	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		String cachedBefore = CPResourceManager.getInstance(null).get(obj, name);
		try {
			// The cache is cleared first. If the database delete then throws, the cache entry is
			// put back and CANCEL_STATUS is returned.
			CPResourceManager.getInstance(null).set(obj, name, null);
			
			if (CPResourceManager.dao != null)
				removedFromDb = CPResourceManager.dao.deleteProperty(obj, name);
			
		} catch (Exception e) {
			exception = e;
			CPResourceManager.getInstance(null).set(obj, name, cachedBefore);
			Activator.log(IStatus.ERROR,
					"Failed to delete properties for: " + obj.getNode().getName() //$NON-NLS-1$
					+ ':' + obj.getInstanceID(null), e);
			
			return Status.CANCEL_STATUS;
		}

		
		
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
	
		// Redo repeats the full delete, including the rollback path, and replaces removedFromDb
		// with the new result.
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		CPResourceManager.getInstance(null).set(obj, name, removedFromCache);
		
		if (removedFromDb != null && CPResourceManager.dao != null)
			CPResourceManager.dao.setProperty(obj, name, removedFromDb);
		
		return Status.OK_STATUS;
	}
	
	public IObject getChangedIObject() {
		return obj;
	}
	
	/**
	 * This operation removes no object, only one of its properties.
	 */
	public List<IObject> getRemovedIObjects() {
		return null;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append('['); //$NON-NLS-1$
		sb.append("Delete localized property"); //$NON-NLS-1$
		if (obj != null) {
			sb.append(']').append('['); //$NON-NLS-1$
			sb.append(obj.getNode().getName()).append(':').append(obj.getInstanceID(null)).append(':').append(name);
		}
		if (removedFromDb != null) {
			sb.append('\n').append(removedFromDb);
		}
		
		// Set only when execute failed; it marks the string so logs show a cancelled run.
		if (exception != null) {
			sb.append('['); //$NON-NLS-1$
			sb.append("exception"); //$NON-NLS-1$
			sb.append(']'); //$NON-NLS-1$
		}
		
		return sb.toString();
	}
}
