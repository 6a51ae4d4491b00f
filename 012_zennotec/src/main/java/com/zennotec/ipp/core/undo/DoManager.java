package com.zennotec.ipp.core.undo;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.ProjectManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;

/**
 * This class provides an interface for other classes to use that is
 * similar to the IOperationHistory interface.
 */
public class DoManager {
	private static DoManager instance = new DoManager();
	
	/**
	 * One static context shared by every batch and by all history queries of this manager.
	 */
	private static IUndoContext context = new UndoContext();
	private IOperationHistory history = new DefaultOperationHistory();
	
	private Action undoAction;
	private Action redoAction;
	
	private ForwardBatch forwardBatch;
	private BackwardBatch backwardBatch;
	private RecursiveBackwardBatch recursiveBackwardBatch;
	
	// counters that keep track of nested batches (forward, backward, recursive backward)
	private int startedForwardBatchCount = 0;
	private int startedBackwardBatchCount = 0;
	private int startedRecursiveBackwardBatchCount = 0;
		
	// The first operation added to the history after a clean state is the dirty marker.
	// The history is considered dirty as long as it is not back at the clean state.
	private IDoManagerOperation dirtyMarker; 
	
	// The flag is used to store if the dirty marker was set during an UNDO operation 
	private boolean isDirtyFromUndo = false;
	
	// keep a list of markers, one for each panel whose changes are tracked
	private List<IPanel> markedPanelsList = new ArrayList<IPanel>();
	
	// a simple counter over the start/stop add to history calls
	private int inAddToHistoryStateCount = 0;
		
	// An operation added to the history contains one, or many, modified IObjects.
	// An object can be modified several times, so each object is stored together
	// with the number of operations that changed it.
	//
	// the hashtable stores for each IPanel the IObjects modified collected from
	// all the operations
	private Hashtable<IPanel, Hashtable<IObject, Integer>> changedObjectsStorage = new Hashtable<IPanel, Hashtable<IObject, Integer>>(); 
		
	// keeps track of IObjects removed by operations, per panel
	private Hashtable<IPanel, Hashtable<IObject, Integer>> removedObjectsStorage = new Hashtable<IPanel, Hashtable<IObject, Integer>>();;
	
	private boolean gatherOperations = false;
	private BackwardBatch gatheredOperations;
	private boolean performingUndo = false;
	private boolean performingRedo = false;
		
	/**
	 * Resolved when the class loads, so the workspace must be available at that time.
	 */
	public static File ACTIONLOG_FILE = new File(
            new File(ResourcesPlugin.getWorkspace().getRoot()
                    .getRawLocation().toOSString() + "/.metadata/"),
            "actionlog.txt");
	/**
	 * Boolean.valueOf(null) is false, so logging is off unless the property is set.
	 */
	private static final boolean CREATE_LOG = Boolean.valueOf(System.getProperty("IPP.action.log"));
		
	private DoManager() { 
		// static initializer is executed once ever, guaranteeing a singleton instance
	}
		
	public static IUndoContext getDefaultContext() {
		return context;
	}
	
	public static DoManager getInstance() {
		return instance;
	}
	
	public IOperationHistory getHistory() {
		return history;
	}
	
	/**
	 * Replaces the history object, so a reference taken earlier from getHistory() still points to
	 * the old one. Needs setUndoAction and setRedoAction to have been called first.
	 */
	public void clearHistory() {
		history = new DefaultOperationHistory();		
		undoAction.setEnabled(false);
		redoAction.setEnabled(false);
		
		gatheredOperations = null;
		
		backwardBatch = null;
		changedObjectsStorage = new Hashtable<IPanel, Hashtable<IObject, Integer>>();		
		forwardBatch = null;
		
		markedPanelsList = new ArrayList<IPanel>();
		
		dirtyMarker = null;
		isDirtyFromUndo = false;
				
		recursiveBackwardBatch = null;
		removedObjectsStorage = new Hashtable<IPanel, Hashtable<IObject, Integer>>();
		
		startedBackwardBatchCount = 0;
		startedForwardBatchCount = 0;
		startedRecursiveBackwardBatchCount = 0;
		inAddToHistoryStateCount = 0;	
		gatherOperations = false;
		
		ProjectManager.changeProjectMenuStatus(Project.getActiveProject() != null);
		log("[***DoManager history cleared.***]");
	}

	/**
	 * Stays disabled until the first entry is committed.
	 */
	public void setUndoAction(Action undoAction) {
		this.undoAction = undoAction;
		this.undoAction.setEnabled(false);
	}
	
	public void setRedoAction(Action redoAction) {
		this.redoAction = redoAction;
		this.redoAction.setEnabled(false);
	}
	
	public void startForwardBatch() {
		// Only the outermost start creates a batch; nested starts add to the same one.
		if (startedForwardBatchCount == 0) {
			forwardBatch = new ForwardBatch(Messages.getString("DoManager.ForwardOp")); //$NON-NLS-1$
		}
		
		startedForwardBatchCount++;
		
		if (inAddToHistoryStateCount == 0) {
			log("[***Started forward batch. Count = " + startedForwardBatchCount + "***]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Stop the forward batch operation. 
	 * <b>WARNING:</b> the forward batch should be closed ONLY if it was opened.
	 * Stopping a batch that was not opened is ignored.
	 */
	public void stopForwardBatch() {
		if(startedForwardBatchCount > 0) {
			// decrease if the count is positive
			--startedForwardBatchCount;
			
			if (inAddToHistoryStateCount == 0) {
				log("[***Stoped forward batch. Count = " + startedForwardBatchCount + "***]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
							
			// Only the outermost stop commits, and only outside the add-to-history state. An empty
			// batch is dropped.
			if (startedForwardBatchCount == 0 && inAddToHistoryStateCount == 0 && !forwardBatch.batchList.isEmpty()) {
				// if batch is done add it to the operation history
				
				if (gatherOperations) {
					gatheredOperations.addOperation(forwardBatch);
					return;
				}
				
				history.add(forwardBatch);								
				log("-----Forward batch added to history-----\n"); //$NON-NLS-1$
				undoAction.setEnabled(true);
				redoAction.setEnabled(false);
				
				// The first entry committed after the clean state becomes the dirty marker.
				if (dirtyMarker == null) {
					dirtyMarker = forwardBatch;
				}
				
				// make all project actions available
				ProjectManager.changeProjectMenuStatus(Project.getActiveProject() != null);
			}			
		}		
	}
	
	/**
	 * Cancels the forward batch by resetting its nesting count, so that
	 * it is no longer added to the operation history.
	 */
	public void cancelForwardBatch() {
		// Drops all nesting at once, so the stop calls still pending are ignored. Operations
		// already run stay applied, and the batch is never committed.
		startedForwardBatchCount = 0;
		
		if (inAddToHistoryStateCount == 0) {
			log("[***Canceled forward batch***]"); //$NON-NLS-1$
		}
	}
	
	public void startBackwardBatch() {
		if (startedBackwardBatchCount == 0) {
			backwardBatch = new BackwardBatch(Messages.getString("DoManager.BackwardOp")); //$NON-NLS-1$
		}
		
		startedBackwardBatchCount++;
		
		if (inAddToHistoryStateCount == 0) {
			log("[***Started backward batch. Count = " + startedBackwardBatchCount + "***]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public void stopBackwardBatch() {
		if(startedBackwardBatchCount > 0) {
			// decrease if the count is positive
			--startedBackwardBatchCount;
			
			if (inAddToHistoryStateCount == 0) {
				log("[***Stoped backward batch. Count = " + startedBackwardBatchCount + "***]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			if (startedBackwardBatchCount == 0 && inAddToHistoryStateCount == 0 && !backwardBatch.batchList.isEmpty()) {
				// if batch is done add it to the operation history
				history.add(backwardBatch);								
				log("-----Backward batch added to history-----\n"); //$NON-NLS-1$
				undoAction.setEnabled(true);
				redoAction.setEnabled(false);
				
				if (dirtyMarker == null) {
					dirtyMarker = backwardBatch;
				}
					
				// make all project actions available
				ProjectManager.changeProjectMenuStatus(Project.getActiveProject() != null);
			}
		}
	}
	
	public void cancelBackwardBatch() {
		startedBackwardBatchCount = 0;
		
		if (inAddToHistoryStateCount == 0) {
			log("[***Canceled backward batch.***]"); //$NON-NLS-1$
		}
	}
	
	public void startRecursiveBackwardBatch() {
		if (startedRecursiveBackwardBatchCount == 0) {
			recursiveBackwardBatch = new RecursiveBackwardBatch(Messages.getString("DoManager.recursiveBackwardOp")); //$NON-NLS-1$
		}
				
		startedRecursiveBackwardBatchCount++;
		
		if (inAddToHistoryStateCount == 0) {
			log("[***Started recursive backward batch. Count = " + startedRecursiveBackwardBatchCount + "***]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public void stopRecursiveBackwardBatch() {
		if(startedRecursiveBackwardBatchCount > 0) {
			// decrease if the count is positive
			--startedRecursiveBackwardBatchCount;
			
			if (inAddToHistoryStateCount == 0) {
				log("[***Stoped recursive backward batch. Count = " + startedRecursiveBackwardBatchCount + "***]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			if (startedRecursiveBackwardBatchCount == 0 && inAddToHistoryStateCount == 0 && !recursiveBackwardBatch.batchList.isEmpty()) {
				// if batch is done add it to the operation history
				
				if (gatherOperations) {
					gatheredOperations.addOperation(recursiveBackwardBatch);
					return;
				}
				
				history.add(recursiveBackwardBatch);								
				log("-----Recursive backward batch added to history-----\n"); //$NON-NLS-1$
				
				undoAction.setEnabled(true);
				redoAction.setEnabled(false);
				
				if (dirtyMarker == null) {
					dirtyMarker = recursiveBackwardBatch;
				}
				
				// make all project actions available
				ProjectManager.changeProjectMenuStatus(Project.getActiveProject() != null);
			}
		}
	}
	
	public void cancelRecursiveBackwardBatch() {
		startedRecursiveBackwardBatchCount = 0;
		
		if (inAddToHistoryStateCount == 0) {
			log("[***Canceled recursive backward batch.***]"); //$NON-NLS-1$
		}
	}
	
	public void startAddToHistoryState() {
		--inAddToHistoryStateCount;
	}
	
	public void stopAddToHistoryState() {
		++inAddToHistoryStateCount;
	}
	
	/**
	 * Starts a new gathered batch, replacing any earlier one. obj only feeds the event that opens
	 * the property update.
	 */
	public void startGatherOperations(IObject obj) {
		gatherOperations = true;		
		
		MetaDataEvent evt = new MetaDataEvent(null, obj, null, null);
		
		MetaDataManager.startPropertyUpdate(evt);
		IObjectEventDispatcher.startEventBatch();
		gatheredOperations = new BackwardBatch(Messages.getString("DoManager.gatherOps")); //$NON-NLS-1$
		
		if (inAddToHistoryStateCount == 0) {
			log("[***Start gather operations***]"); //$NON-NLS-1$
		}
	}
	
	public void executeGatheredOperations(IObject obj) {
		if (!gatherOperations) {
			return;
		}
		
		gatherOperations = false;
		
		if (!gatheredOperations.batchList.isEmpty()) {
			if (dirtyMarker == null) {
				dirtyMarker = gatheredOperations;
			}
			
			if (inAddToHistoryStateCount == 0) {
				history.add(gatheredOperations);
				
				undoAction.setEnabled(true);
				redoAction.setEnabled(false);
			}
					
			// make all project actions available
			ProjectManager.changeProjectMenuStatus(Project.getActiveProject() != null);
		}
		
		if (inAddToHistoryStateCount == 0) {
			log("[***Execute gather operations***]"); //$NON-NLS-1$
		}
		
		// Operations triggered while the property update and the event batch close are caught in a
		// backward batch. Gathering is already off at this point, so they go there and not into
		// the gathered batch.
		startBackwardBatch();
		try {		
			MetaDataManager.endPropertyUpdate();
			IObjectEventDispatcher.endEventBatch();
							
			if (backwardBatch != null && !backwardBatch.batchList.isEmpty()){
				// When the gathered batch was committed above, appending here makes these
				// follow-up operations part of the same undo entry.
				gatheredOperations.addOperation(backwardBatch);
			}
			
			// A fresh batch, so later gathering cannot append to the committed one.
			gatheredOperations = new BackwardBatch(Messages.getString("DoManager.gatherOps")); //$NON-NLS-1$
		} finally {
			// Resets the count so the batch opened above is never committed on its own.
			cancelBackwardBatch();
		}
	}
	
	public void cancelGatheredOperations(IObject obj) {
		if (!gatherOperations) {
			return;
		}

		gatherOperations = false;
		
		// first remove all objects stored during these operations,
		// otherwise when we undo all the operations, they will not 
		// be counted anyway
		for (IDoManagerOperation operation : gatheredOperations.batchList) {
			removeChangedIObject(operation);
			removeRemovedIObjects(operation);
		}
		
		try {
			gatheredOperations.undo(null, null);
		} catch (ExecutionException e) {
			Activator.log(IStatus.ERROR, this.getClass().getName() + " cancelGatheredOperations(): " + gatheredOperations, e); //$NON-NLS-1$
		}
		
		gatheredOperations = new BackwardBatch(Messages.getString("DoManager.gatherOps")); //$NON-NLS-1$
		
		if (inAddToHistoryStateCount == 0) {
			log("[***Cancel gather operations***]"); //$NON-NLS-1$
		}
		
		// Closes the property update and discards the batched events instead of dispatching them.
		MetaDataManager.endPropertyUpdate();
		IObjectEventDispatcher.cancelEventBatch();
	}
	
	/**
	 * Routing order: the add-to-history state first, then the recursive backward, forward,
	 * gathering and backward batches. Only when none of them is active does the history itself
	 * execute and record the operation.
	 */
	public void execute(IDoManagerOperation operation) {
		boolean successfulExecution = false;
		
		try {
			// we are currently updating the history state don't add anything
			if (inAddToHistoryStateCount != 0) {
				try {
					final IStatus status = operation.execute(null, null);
					if (status.isOK()) {
						successfulExecution = true;
					}
				} catch (final ExecutionException e) {
					Activator.log(IStatus.ERROR, this.getClass().getName() + " execute(): " + operation, e); //$NON-NLS-1$
				}
				
				return;
			}
			
			if (startedRecursiveBackwardBatchCount>0) {
				// Added before it runs, so it stays in the batch even when it fails. A non-OK
				// status also zeroes the nesting count, so the pending stop calls are ignored and
				// this batch is not committed.
				recursiveBackwardBatch.addOperation(operation);
				
				try {
					final IStatus status = operation.execute(null, null);
					if (!status.isOK()) {
						startedRecursiveBackwardBatchCount = 0;
						return;
					} else {
						successfulExecution = true;
					}
				} catch (final ExecutionException e) {
					Activator.log(IStatus.ERROR, this.getClass().getName() + " execute(): " + operation, e); //$NON-NLS-1$
				}
				
				return;
			}
			
			if (startedForwardBatchCount > 0) {
				try {
					IStatus status = operation.execute(null, null);
					if (status.isOK()) {
						// Only operations that ran with an OK status join the batch.
						forwardBatch.addOperation(operation);
						successfulExecution = true;
					}
				} catch (ExecutionException e) {
					Activator.log(IStatus.ERROR, this.getClass().getName() + " execute(): " + operation, e); //$NON-NLS-1$
				}
				
				return;
			}
			
			if (gatherOperations) {
				try {
					IStatus status = operation.execute(null, null);
					if (status.isOK()) {
						gatheredOperations.addOperation(operation);
						successfulExecution = true;
					}
				} catch (ExecutionException e) {
					Activator.log(IStatus.ERROR, this.getClass().getName() + " execute(): " + operation, e); //$NON-NLS-1$
				}
				
				return;
			}
			
			if (startedBackwardBatchCount > 0) {
				try {
					IStatus status = operation.execute(null, null);
					if (status.isOK()) {
						backwardBatch.addOperation(operation);
						successfulExecution = true;
					}
				} catch (ExecutionException e) {
					Activator.log(IStatus.ERROR, this.getClass().getName() + " execute(): " + operation, e); //$NON-NLS-1$
				}
				
				return;
			}
				
			try {
				// Outside every batch the history records the operation as its own entry, which
				// becomes the dirty marker if none is set.
				IStatus status = history.execute(operation, null, null);
				
				if (status.isOK()) {
					undoAction.setEnabled(true);
					redoAction.setEnabled(false);
					successfulExecution = true;

					if (dirtyMarker == null) {
						dirtyMarker = operation;
					}
					
					// make all project actions available
					ProjectManager.changeProjectMenuStatus(Project.getActiveProject() != null);
				}
			} catch (ExecutionException e) {
				Activator.log(IStatus.ERROR, this.getClass().getName() + " execute(): " + operation, e); //$NON-NLS-1$		
			}
		} finally {
			if (inAddToHistoryStateCount == 0) {	
				log(operation.toString());
			}
			
			// Object counts follow every successful run, recorded or not, including runs made
			// during undo and redo.
			if (successfulExecution) {
				// add changed IObject
				addChangedIObject(operation);						
				// add removed IObjects
				addRemovedIObjects(operation);
			}
		}
	}

	/**
	 * Perform the activity removing the last entry in the operation history and
	 * calling its undo() method.
	 *
	 * @return the status from undoing the last operation on the operation history,
	 *         or Status.CANCEL_STATUS if the undo was not performed (see checkValidState())
	 */
	public IStatus undo(){
		IStatus status = Status.CANCEL_STATUS;
		IDoManagerOperation operation = null;
		
		// Undo while any batch is still open clears the whole history, marks the project dirty and
		// returns without undoing anything.
		if(!checkValidState()){
			return status;
		}
		
		if(history.canUndo(context) && !isPerformingUndo()) {
			try {				
				performingUndo = true;
				
				// While this count is non-zero, execute() runs nested operations without recording
				// them, no batch is committed and logging is suppressed.
				inAddToHistoryStateCount++;
				// Read before undoing, because afterwards the top of the undo side is a different
				// operation.
				operation = (IDoManagerOperation)history.getUndoOperation(context);
				status = history.undo(context, null, null);
				
				if (status.isOK()) {				
					// remove changed IObject
					if(operation instanceof Batch) {
						removeBatchChangedIObjects((Batch)operation);
						removeBatchRemovedIObjects((Batch)operation);
					} else {
						removeChangedIObject(operation);
						removeRemovedIObjects(operation);
					}
					
					if (dirtyMarker == null) {
						// Undoing away from the clean state: redoing this same operation must
						// count as clean again, which isDirty() checks on the undo side.
						dirtyMarker = operation;
						isDirtyFromUndo = true;
					}
					
					// make all project actions available
					ProjectManager.changeProjectMenuStatus(Project.getActiveProject() != null);
				}
				
				log("UNDO - " + operation.toString()); //$NON-NLS-1$
			} catch (ExecutionException e) {
				Activator.log(IStatus.ERROR, "Failed to undo operation: " + operation, e); //$NON-NLS-1$
			} finally {
				performingUndo = false;
				inAddToHistoryStateCount--;
				
				// A failed undo drops every remaining undo entry of the context; redo entries are
				// kept.
				if (!status.isOK()) { 
					// operation failed, flush the undo history of this context
					history.dispose(context, true, false, false);
				}
						
				redoAction.setEnabled(history.canRedo(context));
				undoAction.setEnabled(history.canUndo(context));
			}
		}
		return status;
	}
	
	private boolean checkValidState(){
		boolean ok = startedBackwardBatchCount == 0 &&
					 startedForwardBatchCount == 0 &&
					 startedRecursiveBackwardBatchCount == 0;
		
		if(!ok){
			Activator.log(IStatus.ERROR, "ERROR: undo history is corrupted, clearing history!", null); //$NON-NLS-1$
			
			clearHistory();
			Project.getActiveProject().setDirty(true);
		}
		
		return ok;
	}
	
	public IStatus redo() {
		IStatus status = Status.CANCEL_STATUS;
		IDoManagerOperation operation = null;
		if (history.canRedo(context) && !isPerformingRedo()) {
			try {
				inAddToHistoryStateCount++;
				performingRedo = true;
				
				operation = (IDoManagerOperation)history.getRedoOperation(context);
				status = history.redo(context, null, null);
				
				if (status.isOK()) {
					// add changed IObject	
					if (operation instanceof Batch) {									
						addBatchChangedIObjects((Batch)operation);
						addBatchRemovedIObjects((Batch)operation);
					} else {
						addChangedIObject(operation);
						addRemovedIObjects(operation);
					}
					
					if (dirtyMarker == null) {
						dirtyMarker = operation;
					}
					
					// make all project actions available
					ProjectManager.changeProjectMenuStatus(Project.getActiveProject() != null);
				}
				
				log("REDO - " + operation.toString()); //$NON-NLS-1$
			} catch (ExecutionException e) {
				Activator.log(IStatus.ERROR, "Failed to redo operation: " + operation, e); //$NON-NLS-1$
			} finally {
				performingRedo = false;
				inAddToHistoryStateCount--;
				
				// A failed redo drops every remaining redo entry of the context; undo entries are
				// kept.
				if (!status.isOK()) { 
					// operation failed, flush the redo history of this context
					history.dispose(context, false, true, false);
				}
				
				redoAction.setEnabled(history.canRedo(context));
				undoAction.setEnabled(history.canUndo(context));
			}
		}
		
		return status;
	}
	
	public boolean canUndo() {
		return history.canUndo(context);		
	}
	
	public boolean canRedo() {
		return history.canRedo(context);
	}
	
	/**
	 * Mark the current state of the undo and redo history as clean state for the
	 * current Project. Once this state is reached, the function isDirty() will
	 * return false.
	 */
	public void markClean() {
		// setting the current of the history list as 'clean' state. i.e. when undo or
		// redo operations are performed and the history returns back to this version
		// the project will not be considered 'dirty' anymore 
		dirtyMarker = null;
		isDirtyFromUndo = false;
		
		// update the project menu
		ProjectManager.changeProjectMenuStatus(Project.getActiveProject() != null);
	}
	
	/**
	 * Check if the current state of the history is dirty. If the UNDO/REDO operation from the 
	 * history is the clean state reference, then the return value is false, otherwise
	 * it is true.
	 * 
	 * @return true if the history is not at the clean state
	 */
	public boolean isDirty() {
		if (isDirtyFromUndo) {
			// The marker was set by undoing from the clean state, so that operation sits on the
			// redo side. Redoing it puts it back on top of the undo side, which is the clean state
			// again.
			return dirtyMarker != null && history.getUndoOperation(context) != dirtyMarker;
		} 
		// Otherwise the marker is the first entry done after the clean state, and undoing it puts
		// it on top of the redo side, back at clean. A null marker means nothing has been recorded
		// since markClean() or clearHistory().
		return dirtyMarker != null && history.getRedoOperation(context) != dirtyMarker;
	}
	
	public boolean isPerformingUndo() {
		return performingUndo;
	}
	
	public boolean isPerformingRedo() {
		return performingRedo;
	}
		
	/**
	 * Counting starts here, so operations done before marking are not counted. Marking a panel
	 * again keeps its existing counts.
	 */
	public void markPanel(IPanel panel) {	
		// check if the object is already tagged
		if(!isMarked(panel)) {
			markedPanelsList.add(panel);			
			changedObjectsStorage.put(panel, new Hashtable<IObject, Integer>());					
			removedObjectsStorage.put(panel, new Hashtable<IObject, Integer>());
		}
	}
			
	/**
	 * Returns null for an unmarked panel. The set is a view of the count table's keys, so it
	 * changes with later execute, undo and redo calls.
	 */
	public Set<IObject> getChangedObjectsForPanel(IPanel panel) {
		if (isMarked(panel)) {
			return changedObjectsStorage.get(panel).keySet();
		}
		
		return null;
	}
		
	/**
	 * Returns null for an unmarked panel; same live view as for changed objects.
	 */
	public Set<IObject> getRemovedObjectsForPanel(IPanel panel) {
		if (isMarked(panel)) {
			return removedObjectsStorage.get(panel).keySet();
		}
		
		return null;		
	}
	
	private boolean isMarked(IPanel panel) {
		return markedPanelsList.contains(panel);
	}
	
	/**
	 * Returns the object itself when it is a panel, and null when no panel is above it. Objects
	 * with no marked panel are not counted.
	 */
	private IPanel getRoot(IObject o) {
		IObject tmp = o;
		
		// walk up the parents to the enclosing panel
		while (tmp != null && tmp.getType() != IObject.Type.PANEL) {
			tmp = tmp.getParent();
		}
		
		return (IPanel) tmp;
	}
	
	/**
	 * Each call takes back an earlier add for the same object. For example, an object changed by
	 * three operations has count 3; one undo leaves 2, and undoing the last one removes it from
	 * the panel's changed set. An operation from before the panel was marked was never counted.
	 */
	private void removeChangedIObject(IDoManagerOperation operation) {
		if (operation.getChangedIObject() != null) {
			IObject object = operation.getChangedIObject();
			IPanel panel = getRoot(object);
			
			if (panel != null && isMarked(panel) && changedObjectsStorage.get(panel).containsKey(object)) {
				Integer count = changedObjectsStorage.get(panel).get(object);
				
				if (count == 1) {
					changedObjectsStorage.get(panel).remove(object);
				} else {
					changedObjectsStorage.get(panel).put(object, --count);
				}
			}
		}
	}
	
	private void removeBatchChangedIObjects(Batch batch) {
		for (IDoManagerOperation operation : batch.getBatchList()) {
			removeChangedIObject(operation);
		}
	}
	
	/**
	 * Same counting as for changed objects, applied to each object in the removed list.
	 */
	private void removeRemovedIObjects(IDoManagerOperation operation) {
		if(operation.getRemovedIObjects() != null) {
			List<IObject> objects = operation.getRemovedIObjects();
			
			for(IObject object : objects) {

				IPanel panel = getRoot(object);

				if (panel != null && isMarked(panel) && removedObjectsStorage.get(panel).containsKey(object)) {
					Integer count = removedObjectsStorage.get(panel).get(object);

					if (count == 1) {
						removedObjectsStorage.get(panel).remove(object);
					} else {
						removedObjectsStorage.get(panel).put(object, --count);
					}
				}	
			}
		}	
	}
	
	private void removeBatchRemovedIObjects(Batch batch) {
		for (IDoManagerOperation operation : batch.getBatchList()) {
			removeRemovedIObjects(operation);
		}
		
	}
		
	private void addChangedIObject(IDoManagerOperation operation) {
		if (operation.getChangedIObject() != null) {
			IObject object = operation.getChangedIObject();
			IPanel panel = getRoot(object);
				
			if (panel != null && isMarked(panel))
			{
				if (changedObjectsStorage.get(panel).containsKey(object)) {
					Integer count = changedObjectsStorage.get(panel).get(object);
					changedObjectsStorage.get(panel).put(object, ++count);
				}
				else {
					changedObjectsStorage.get(panel).put(object, 1);
				}
			}				
		}
	}
	
	private void addBatchChangedIObjects(Batch batch) {
		for (IDoManagerOperation operation : batch.getBatchList()) {
			addChangedIObject(operation);
		}	
	}
	
	private void addRemovedIObjects(IDoManagerOperation operation) {
		// add the new entry to the storage if is not there
		if (operation.getRemovedIObjects() != null) {
			List<IObject> objects = operation.getRemovedIObjects();
			
			for (IObject object : objects) {
				IPanel panel = getRoot(object);
				
				if (panel != null && isMarked(panel)) {
					if(removedObjectsStorage.get(panel).containsKey(object)) {
						Integer count = removedObjectsStorage.get(panel).get(object);
						removedObjectsStorage.get(panel).put(object, ++count);
					} else {
						removedObjectsStorage.get(panel).put(object, 1);
					}
				}				
			}
		}
	}
	
	private void addBatchRemovedIObjects(Batch batch) {
		for (IDoManagerOperation operation : batch.getBatchList()) {
			addRemovedIObjects(operation);
		}
	}
		
	/**
	 * Writes only when the system property IPP.action.log is "true", ignoring case. The file is
	 * opened in append mode for each message.
	 */
	private void log(String message) {
		if (CREATE_LOG) {
            try {
                // Writes from different threads are serialized on the shared File object.
                synchronized (ACTIONLOG_FILE) {
                    FileOutputStream fos = new FileOutputStream(ACTIONLOG_FILE,
                            true);
                    fos.write((message + "\n").getBytes());
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                Activator.log(IStatus.ERROR, this.getClass().getName()
                        + " log(): failed to write log", e); //$NON-NLS-1$
            }
        }
	}
	
	private interface Batch extends IDoManagerOperation {
		public List<IDoManagerOperation> getBatchList();
	}
	
	private class ForwardBatch extends AbstractOperation implements Batch {
		private List<IDoManagerOperation> batchList = new ArrayList<IDoManagerOperation>();
		
		public ForwardBatch(String label) {
			super(label);
			
			// Every batch carries the shared context, so undo and redo by that context reach it.
			addContext(context);
		}
		
		public void addOperation(IDoManagerOperation operation) {
			batchList.add(operation);
		}

		/**
		 * Returns null for an empty list. Stops at the first non-OK status, leaving earlier
		 * operations applied.
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IDoManagerOperation operation;
			IStatus status = null;
			
			for (Iterator<IDoManagerOperation> iter = batchList.iterator(); iter.hasNext();) {
				operation = iter.next();						
				
				status = operation.execute(monitor, info);
				if (!status.isOK()) {
					return status;
				}
			}
			
			return status;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IDoManagerOperation operation;
			IStatus status = null;
			
			// iterate in reverse order
			for (int i = batchList.size() - 1; i >= 0; i--) {
				operation = batchList.get(i);

				status = operation.redo(monitor, info);
				if (!status.isOK()) {
					return status;
				}
			}
			
			return status;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IDoManagerOperation operation;
			IStatus status = null;
			
			// iterate in reverse order
			for (int i = batchList.size() -1; i >= 0; i--) {
				operation = batchList.get(i);

				status = operation.undo(monitor, info);
				if (!status.isOK()) {
					return status;
				}
			}
			
			return status;
		}

		/**
		 * Batches report no objects; callers count their contained operations through
		 * getBatchList().
		 */
		public IObject getChangedIObject() {		
			return null;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}
		
		public List<IDoManagerOperation> getBatchList() {
			return batchList;
		}	
		
		@Override
		public String getLabel() {
			// Shown under the label of its first operation; an empty batch uses its own label.
			if (batchList != null && !batchList.isEmpty()) {
				return batchList.get(0).getLabel();
			}
			
			return super.getLabel();
		}
	}
	
	private class BackwardBatch extends AbstractOperation implements Batch {
		private List<IDoManagerOperation> batchList = new ArrayList<IDoManagerOperation>();
		
		public BackwardBatch(String label) {
			super(label);
	
			addContext(context);
		}
		
		public void addOperation(IDoManagerOperation operation) {
			batchList.add(operation);
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IDoManagerOperation operation;
			IStatus status = null;
			
			for (Iterator<IDoManagerOperation> iter = batchList.iterator(); iter.hasNext();) {
				operation = iter.next();
				
				status = operation.execute(monitor, info);
				if (!status.isOK()) {
					return status;
				}
			}
			
			return status;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IDoManagerOperation operation;
			IStatus status = null;
			
			for (Iterator<IDoManagerOperation> iter = batchList.iterator(); iter.hasNext();) {
				operation = iter.next();
				
				status = operation.redo(monitor, info);
				if (!status.isOK()) {
					return status;
				}

			}
			
			return status;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IDoManagerOperation operation;
			IStatus status = null;
			
			// iterate in reverse order to undo!
			for (int i = batchList.size() - 1; i >= 0; i--) {
				operation = batchList.get(i);
				
				status = operation.undo(monitor, info);
				if (!status.isOK()) {
					return status;
				}
			}
			
			return status;
		}

		public IObject getChangedIObject() {
			return null;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}
		
		public List<IDoManagerOperation> getBatchList() {
			return batchList;
		}	
		
		@Override
		public String getLabel() {
			// Shown under the label of its last operation; an empty batch uses its own label.
			if (batchList != null && !batchList.isEmpty()) {
				return batchList.get(batchList.size() - 1).getLabel();
			}
			
			return super.getLabel();
		}
	}
	
	private class RecursiveBackwardBatch extends AbstractOperation implements Batch {
		private List<IDoManagerOperation> batchList = new ArrayList<IDoManagerOperation>();
		
		public RecursiveBackwardBatch(String label) {
			super(label);
	
			addContext(context);
		}
		
		public void addOperation(IDoManagerOperation operation) {
			batchList.add(operation);
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IDoManagerOperation operation;
			IStatus status = null;
			
			for (Iterator<IDoManagerOperation> iter = batchList.iterator(); iter.hasNext();) {
				operation = iter.next();						
				
				status = operation.execute(monitor, info);
				if (!status.isOK()) {
					return status;
				}
			}
			
			return status;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IDoManagerOperation operation;
			IStatus status = null;
			
			// iterate in reverse order
			for (int i = batchList.size() - 1; i >= 0; i--) {
				operation = batchList.get(i);
				
				status = operation.redo(monitor, info);
				if (!status.isOK()) {
					return status;
				}
			}
			
			return status;
		}

		/**
		 * Undoes the operations in the order they were added, stopping at the first non-OK status.
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IDoManagerOperation operation;
			IStatus status = null;

			for (Iterator<IDoManagerOperation> iter = batchList.iterator(); iter.hasNext();) {
				operation = iter.next();						
				
				status = operation.undo(monitor, info);
				if (!status.isOK()) {
					return status;
				}
			}

			return status;
		}

		public IObject getChangedIObject() {
			return null;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}
		
		public List<IDoManagerOperation> getBatchList() {
			return batchList;
		}	
		
		@Override
		public String getLabel() {
			if (batchList != null && !batchList.isEmpty()) {
				return batchList.get(batchList.size() - 1).getLabel();
			}
			
			return super.getLabel();
		}
	}
	
	/*
	 * Allows to store and retrieve a boolean status per keyword.
	 */
	private Hashtable<String,Boolean> operationStatus = new Hashtable<String,Boolean>();		
	/**
	 * The keyword must have been set before; unknown keywords have no default value.
	 */
	public boolean getOperationStatus(String keyword)
	{
		return operationStatus.get(keyword).booleanValue();
	}
	
	public void setOperationStatus(String keyword, boolean status)
	{
		operationStatus.put(keyword, status);
	}
}
