/*
 * Bundles the calendar editor's save step. It runs an UpdateOperation over the application's
 * elements through the DoManager, refreshes the scene editor's addresses and data points when that
 * editor was open and holds scene data, and then stores the initial scenes into the application's
 * enclosing panel. Its own undo and redo return OK without doing any work.
 */
package com.zennotec.ipp.impl.editors.app.calendar;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.impl.editors.app.scene.SceneApplication;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

class WrappingOperation extends AbstractOperation implements
		IDoManagerOperation {

	private CalendarApplication appl;
	private CalendarEditor editor; 
	/**
	 * Set by the caller. When false, the address and data point refresh is skipped even if scene
	 * data exists.
	 */
	private boolean sceneEditorOpened;

	public WrappingOperation(String label, CalendarApplication appl, CalendarEditor editor,
			boolean sceneEditorOpened) {
		super(label);
		this.appl = appl;
		this.editor = editor;
		this.sceneEditorOpened = sceneEditorOpened;
		this.addContext(DoManager.getDefaultContext());
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {

		// The calendar write runs first, so the scene storing below happens after the SCENES_DAYS
		// rebuild and after the sequence names it records.
		DoManager.getInstance().execute(
				new UpdateOperation(Messages.getString("editors.writeDataOp")
						+ " " + Messages.getString("editors.calendar.titleBarName"),
						appl, editor, appl.getElements()));

		SceneApplication sceneData = SceneEditor.getInstance().getSceneData();

		if(sceneEditorOpened && sceneData != null) {
			SceneEditor.getInstance().manageAddresses();
			SceneEditor.getInstance().refreshDps();
		}
		IGenericContainer container = appl.getParent();
		// Walks up to the nearest IPanel, the same lookup UpdateOperation uses, to choose where
		// the scenes are stored.
		while (container != null && !(container instanceof IPanel)) {
			container = container.getParent();
		}

		SceneEditor.getInstance().storeAll(SceneEditor.getInstance().getInitialScnes(),
				(IPanel) container);

		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {

		return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {

		return Status.OK_STATUS;

	}

	
	/**
	 * Reports the calendar application as the changed object, whereas the inner update reports
	 * none.
	 */
	public IObject getChangedIObject() {
		return appl;
	}

	public List<IObject> getRemovedIObjects() {
		return null;
	}

}
