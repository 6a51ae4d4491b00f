package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * undo implementation for notes
 *
 */
class NoteChangeOperation extends AbstractOperation implements IDoManagerOperation
{
	/**
	 * Both values are kept so undo and redo can put either one back.
	 */
	private IObject data;
	private Object oldMsg;
	private Object newMsg;
	// this is the number of the general note (just if it IS a general note)
	// if it isnt, it will be -1 and the ipp property will be not appended with this number
	private int generalNoteID;

	// for note
	public NoteChangeOperation(String undoLabel, IObject data, Object oldMsg, Object newMsg, int id)
	{
		super(undoLabel);
		addContext(DoManager.getDefaultContext());
		this.data = data;
		this.oldMsg = oldMsg;
		this.newMsg = newMsg;
		this.generalNoteID = id;
	}

	// for note
	public NoteChangeOperation(String undoLabel, IObject data, Object oldMsg, Object newMsg)
	{
		// this is for ordinary objects, generalNoteID -1 is default and will be just ignored
		this(undoLabel, data, oldMsg, newMsg, -1);
	}

	/**
	 * execute sets the property without a MetaDataEvent; the callers in MyNotesDialog fire it
	 * after execute.
	 */
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// A general note id of 0 or more is appended to the key, so id 3 gives MY_NOTES followed
		// by 3.
		if(generalNoteID > -1)
			data.setIppProperty(MyNotesDialog.MY_NOTES + generalNoteID, newMsg);
		else
			data.setIppProperty(MyNotesDialog.MY_NOTES, newMsg);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
        // Unlike execute, redo and undo fire the NOTE_EDITED_EVENT themselves.
        if (generalNoteID > -1)
            data.setIppProperty(MyNotesDialog.MY_NOTES + generalNoteID,
                newMsg);
        else
            data.setIppProperty(MyNotesDialog.MY_NOTES, newMsg);
		// sending meta data event - for save state
        MetaDataEvent evt = new MetaDataEvent(
            MetaDataEvent.Type.NOTE_EDITED_EVENT, data, newMsg);
		MetaDataManager.startPropertyUpdate(evt);
		MetaDataManager.endPropertyUpdate();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		if(generalNoteID > -1)
			data.setIppProperty(MyNotesDialog.MY_NOTES + generalNoteID, oldMsg);
		else
			data.setIppProperty(MyNotesDialog.MY_NOTES, oldMsg);
		// sending meta data event - for save state
        MetaDataEvent evt = new MetaDataEvent(
            MetaDataEvent.Type.NOTE_EDITED_EVENT, data, oldMsg);
		MetaDataManager.startPropertyUpdate(evt);
		MetaDataManager.endPropertyUpdate();
		return Status.OK_STATUS;
	}

	/**
	 * Returns null: this operation reports no changed or removed object.
	 */
	@Override
	public IObject getChangedIObject() {
		return null;
	}

	@Override
	public List<IObject> getRemovedIObjects() {
		return null;
	}

	@Override
	public String toString()
	{
		return "["+data.getSubType()+"]["+ObjectUtil.getPath(data,'/')+"]" + "[set ipp propery]"+"[MY_NOTES]";
	}
}
