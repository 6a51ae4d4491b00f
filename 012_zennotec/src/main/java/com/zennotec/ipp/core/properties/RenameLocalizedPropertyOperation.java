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
 * This operation grabs the localized property with the given name from the object and stores it under the new name.
 * 
 */
public class RenameLocalizedPropertyOperation extends AbstractOperation implements IDoManagerOperation {
	
	private IObject obj;
	
	private String name;
	
	private String newName;
	
	private Map<String, String> removedFromDb;
	
	private String removedFromCache;
	
	private Exception exception = null;
	
	/**
	 * Creates a new property renaming operations.
	 * 
	 * @param obj The object which is to be changed.
	 * @param name The property name which is to be changed.
	 * @param newName The new property name.
	 */
	public RenameLocalizedPropertyOperation(IObject obj, String name, String newName) {
		super(Messages.getString("CPResourceManager.renamePropOp"));
		addContext(DoManager.getDefaultContext());
		this.obj = obj;
		this.name = name;
		this.newName = newName;
		// Captures the cache value that newName holds before any execution, so undo can put it
		// back. This happens at construction, not in execute.
		removedFromCache = CPResourceManager.getInstance(null).get(obj, newName);
	}
	/* 
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		String ownValue = null;
		String oldNewValue = null;
		boolean cacheRead = false;
		Map<String, String> deletedNew = null;
		Map<String, String> values = null;
		boolean newDeleted = false;
		boolean nameDeleted = false;
		try {
			// The value is read before the old name is cleared, because clearing first would lose
			// it.
			oldNewValue = CPResourceManager.getInstance(null).get(obj, newName);
			ownValue = CPResourceManager.getInstance(null).get(obj, name);
			cacheRead = true;
			CPResourceManager.getInstance(null).set(obj, name, null);
			CPResourceManager.getInstance(null).set(obj, newName, ownValue);
			// Database steps only run when a dao is present. Otherwise only the cache is changed.
			if (CPResourceManager.dao != null) {
				// Whatever was stored under newName is deleted first and kept for undo. The values
				// moved from name then replace it rather than mixing with it.
				deletedNew = CPResourceManager.dao.deleteProperty(obj, newName);
				newDeleted = true;
				removedFromDb = deletedNew;
				values = CPResourceManager.dao.deleteProperty(obj, name);
				nameDeleted = true;
				CPResourceManager.dao.setProperty(obj, newName, values);
			}
		} catch(Exception e) {
			// The exception is kept for toString. Changes made before the failure are put back,
			// and the operation reports cancel.
			exception = e;
			Activator.log(IStatus.ERROR, "Failed to delete properties for: " + obj.getNode().getName() + ':' + obj.getInstanceID(null), e);
			try {
				if (newDeleted) {
					CPResourceManager.dao.deleteProperty(obj, newName);
					CPResourceManager.dao.setProperty(obj, newName, deletedNew);
				}
				if (nameDeleted) {
					CPResourceManager.dao.setProperty(obj, name, values);
				}
				if (cacheRead) {
					CPResourceManager.getInstance(null).set(obj, name, ownValue);
					CPResourceManager.getInstance(null).set(obj, newName, oldNewValue);
				}
			} catch(Exception e2) {
				Activator.log(IStatus.ERROR, "Failed to restore properties for: " + obj.getNode().getName() + ':' + obj.getInstanceID(null), e2);
			}
			return Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}
	
	/* 
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return execute(monitor, info);
	}
	
	/* 
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		CPResourceManager resMan = CPResourceManager.getInstance(null);
		// Undo moves the current newName value back to name, then restores the value newName held
		// at construction.
		resMan.set(obj, name, resMan.get(obj, newName));
		resMan.set(obj, newName, removedFromCache);
		if (CPResourceManager.dao != null) {
			// Database values are moved back from newName to name. The earlier newName content is
			// then rewritten.
			Map<String, String> values = CPResourceManager.dao.deleteProperty(obj, newName);
			CPResourceManager.dao.setProperty(obj, name, values);
			CPResourceManager.dao.setProperty(obj, newName, removedFromDb);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Returns the changed by the operation objects
	 * @return The changed by the operation objects
	 */
	@Override
	public IObject getChangedIObject() {
		return obj;
	}
	
	/**
	 * Returns the removed by the operation objects
	 * @return The removed by the operation objects
	 */
	@Override
	public List<IObject> getRemovedIObjects() {
		// A rename removes no objects.
		return null;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('[').append("Rename localized property ");
		if (obj != null) {
			sb.append(']')
				.append(obj.getNode().getName())
				.append(':').append(obj.getInstanceID(null))
				.append(':').append(name)
				.append(' ').append("to").append(' ').append(newName);
		}
		if (exception != null) {
			sb.append('[').append("exception").append(']');
		}
		return sb.toString();
	}
}
