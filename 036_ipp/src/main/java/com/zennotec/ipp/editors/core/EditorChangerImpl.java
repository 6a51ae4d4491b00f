/*
 * Implements IEditorChanger by forwarding each call to the static methods of EditorArea, except
 * openEditorDialog, which goes to EditorManager. EditorArea keeps its editors, layout and paste
 * boards in static fields filled by its constructor and cleared on dispose. Calls such as
 * setActiveEditor and regenerateEditor use that layout without a null check, so they need a built,
 * undisposed EditorArea.
 */
package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.editor.IEditorChanger;
import com.zennotec.ipp.core.objects.IObject;

import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

public class EditorChangerImpl implements IEditorChanger
{

    public void setActiveEditor(String id, IObject data)
    {
        // A cross-referenced object is swapped for a wrapper that references it before it is
        // shown.
        EditorArea.setActiveEditor(id, data);
    }

    public String getActiveEditor()
    {
        return EditorArea.getActiveEditor();
    }

    public IObject getActiveEditorObject()
    {
        return EditorArea.getActiveEditorObject();
    }

    public void openEditorDialog(Shell parent, IObject data, String editorID)
    {
        EditorManager.openEditorDialog(parent, data, editorID);
    }

    public void setActiveTab(int tab)
    {
        EditorArea.setActiveTab(tab);
    }

    public void regenerateEditor()
    {
        EditorArea.regenerateEditor();
    }

    public Vector<IObject> getPasteBoardData()
    {
        return EditorArea.getPasteBoardData();
    }

    public Vector<IObject> getCurrentSelection()
    {
        return EditorArea.getCurrentSelection();
    }

    public void updatePasteBoard()
    {
        EditorArea.updatePasteBoard();
    }

    public Vector<IObject> getPasteBoardData(String editor)
    {
        // For an editor not yet created, this returns the board stored in EditorArea's pending
        // table.
        return EditorArea.getPasteBoardData(editor);
    }

    public void setPasteBoardData(String editor, Vector<IObject> pasteboard)
    {
        EditorArea.setPasteBoardData(editor, pasteboard);
    }

    public void setSelection(Vector<IObject> selection)
    {
        // Objects not under the active editor's object are dropped before the selection is
        // applied.
        EditorArea.setSelection(selection);
    }

}
