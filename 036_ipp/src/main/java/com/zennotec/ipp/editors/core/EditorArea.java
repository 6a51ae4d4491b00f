package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.gui.StatusLine;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.editors.core.navigation.NavigationEditor;
import com.zennotec.ipp.editors.core.panel.PanelEditor;
import com.zennotec.ipp.editors.core.screen.PageEditor;
import com.zennotec.ipp.editors.core.template.TemplateEditor;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;
import com.zennotec.ipp.objects.screens.Room;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * This is the area where all the edit stuff happens. Generally objects get dragged from the navigation area to
 * here. Users make changes to the screen to here, project details are edited here. Specialized editors are
 * launched from here.
 */

public class EditorArea extends Composite implements IObjectListener, DisposeListener, MetaDataListener
{

    /**
     * Editors keyed by id. Only "navigation.editor", "page.editor", "panels.editor" and
     * "template.editor" are registered, and setActiveEditor accepts only these ids. The map is
     * static and is emptied on dispose.
     */
    private static Hashtable<String, Composite> editors = new Hashtable<String, Composite>();

    /**
     * Null before the first EditorArea is built and after it is disposed. Methods that use it
     * without a null check need a live EditorArea.
     */
    static StackLayout sl = null;

    public static boolean droppingInEditor = false;

    /**
     * The most recently constructed area. The static methods register this instance on the object
     * being edited.
     */
    static EditorArea listener;

    /**
     * Before we can drop we should have created an edit area.
     * 
     * @param parent
     *            the parent of the editor
     */
    public EditorArea(Composite parent, EditorView editorView)
    {
        super(parent, SWT.NONE);
        addDisposeListener(this);
        // Both listeners added here are removed again in widgetDisposed.
        MetaDataManager.addMetaDataListener(this);
        IObjectEventDispatcher.addGlobalListener(this);

        listener = this;
        setBackgroundMode(SWT.INHERIT_NONE);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

        EditorArea.sl = new StackLayout();

        EditorArea.sl.marginWidth = 0;

        EditorArea.sl.marginHeight = 0;

        setLayout(sl);

        NavigationEditor navEditor = new NavigationEditor(this);
        editors.put("navigation.editor", navEditor);
        // Pasteboards stored through setPasteBoardData before the editors existed are handed to
        // each editor here.
        if (pasteBoards.get("navigation.editor") != null) navEditor.setData("paste", pasteBoards.get("navigation.editor"));

        PageEditor pageEditor = new PageEditor(this, SWT.NONE);
        editors.put("page.editor", pageEditor);
        if (pasteBoards.get("page.editor") != null) pageEditor.setData("paste", pasteBoards.get("page.editor"));

        PanelEditor panelEditor = new PanelEditor(this);
        editors.put("panels.editor", panelEditor);
        if (pasteBoards.get("panels.editor") != null) panelEditor.setData("paste", pasteBoards.get("panels.editor"));

        templateEditor = new TemplateEditor(this, SWT.NONE);
        editors.put("template.editor", templateEditor);
        if (pasteBoards.get("template.editor") != null)
            templateEditor.setData("paste", pasteBoards.get("template.editor"));
        // After this, setPasteBoardData writes straight to the registered editor's "paste" data.
        pasteBoards.clear();

        EditorArea.sl.topControl = panelEditor;
        panelEditor.setData(Project.getActiveProject());

        updateStatusLine(Project.getActiveProject());

        // The scratch area is shown only if the starting editor supports it.
        EditorView.setScratchAreaVisible(((Editor) sl.topControl).supportsScratchArea());

        SceneEditor.getInstance();
    }

    /**
     * The object that currently has the listener attached, kept so that dispose can detach it.
     */
    static IObject listenerTo = null;

    /**
     * Set the current active editor.
     * 
     * @param id
     *            the of the editor that we want to make active
     * @param data
     *            the object that the editor will be editing, this is stored in data field of the edit area.
     */
    public static void setActiveEditor(String id, IObject data)
    {
        if (sl.topControl.isDisposed())
        {
            return;
        }

        // A cross reference is shown through its wrapper when one exists.
        data = getWrapperIfCrossRef(data);
        ((Editor) sl.topControl).clear();

        // The old object is read before the top control's data changes, so the listener moves from
        // the old object to the new one.
        IObject old = getActiveEditorObject();
        if (old != null)
        {
            old.removeIObjectChangeListener(listener);
        }

        if (data != null)
        {
            listenerTo = data;
            data.addIObjectChangeListener(listener);
        }

        updateStatusLine(data);

        // The template and page editors record which editor and object were showing before them.
        // With no data on the current editor, the active project is recorded.
        if (id.equals("template.editor") || id.equals("page.editor"))
        {
            Editor tempEditor = (Editor) sl.topControl;

            Object templateData = sl.topControl.getData();

            if (templateData == null) templateData = Project.getActiveProject();

            Editor template = (Editor) editors.get(id);

            template.setData("oldEditor", tempEditor.getID());
            template.setData("oldObject", templateData);

        }

        Editor newEditor = (Editor) editors.get(id);

        sl.topControl = (Editor) editors.get(id);

        newEditor.forceFocus();

        sl.topControl.getParent().layout(true);

        sl.topControl.setData(data);

        sl.topControl.moveAbove(null);

        // A missing pasteboard is created, and the same Vector is given to both the scratch area
        // and the editor so that they share its contents.
        Vector<IObject> pasteObjects = (Vector<IObject>) sl.topControl.getData("paste");
        if (pasteObjects == null)
        {
            pasteObjects = new Vector<IObject>();

        }

        // The path uses the stored data, which is the wrapper if one was substituted.
        EditorView.pathArea.setPath((IObject) sl.topControl.getData());
        EditorView.scratchArea.setData(pasteObjects);
        sl.topControl.setData("paste", pasteObjects);

        EditorView.setScratchAreaVisible(((Editor) sl.topControl).supportsScratchArea());

        ActionRegistry.sendSelectionChangedEvent(sl.topControl);

        // Every other child of this area is hidden, not only the previous top editor.
        for (Control child : sl.topControl.getParent().getChildren())
        {
            child.setVisible((child == newEditor));
        }

        ActionRegistry.setFocusedComponent(sl.topControl);
    }

    /**
     * Returns the first IWrapper among the objects that cross reference data with the same type.
     * Otherwise it returns data itself, which may be null.
     */
    private static IObject getWrapperIfCrossRef(IObject data)
    {

        if (data != null && data.isCrossReference())
        {
            // get the list of all other objects in the system that are cross referencing this one of the same type
            List<IObject> crossRefs = Project.getActiveProject().getAllCrossReferencesByType(data);
            for (IObject next : crossRefs)
            {

                // in here we want to see if the object is a wrapper or not
                if (next instanceof IWrapper)
                {
                    return next;
                }
            }
        }

        return data;
    }

    /**
     * The page name is blank for null, a panel or the project. The panel name comes from the
     * nearest IPanel, which may be the object itself. For example, a screen inside a panel shows
     * both names.
     */
    private static void updateStatusLine(IObject data)
    {

        if (data != null && !(data instanceof IPanel) && !(data instanceof Project))
        {
            StatusLine.getStatusLine().setPageName(data.getName());
        }
        else
        {
            StatusLine.getStatusLine().setPageName("");
        }

        IObject panel;
        // The loop has an empty body. It only walks up parents until it reaches an IPanel or null.
        for (panel = data; panel != null && !(panel instanceof IPanel); panel = panel.getParent())
        {
        
        }

        if (panel != null)
        {
            StatusLine.getStatusLine().setPanelName(panel.getName());
        }
        else
        {
            StatusLine.getStatusLine().setPanelName("");
        }
        StatusLine.getStatusLine().update();

    }

    /**
     * Get the current active editor.
     * 
     * @return the id of the editor being used
     */
    public static String getActiveEditor()
    {
        // Returns an empty string when no editor is showing.
        if (sl != null && sl.topControl != null)
        {
            return ((Editor) sl.topControl).getID();
        }
        else
        {
            return "";
        }
    }

    /**
     * Get the current active IObject.
     * 
     * @return the object being edited by the active editor
     */
    public static IObject getActiveEditorObject()
    {
        if (sl != null && sl.topControl != null && !sl.topControl.isDisposed())
        {
            return (IObject) ((Editor) sl.topControl).getData();
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the panel for an object.
     * 
     * @param child
     *            the child that we are interested in locating
     * @return the IPanel object that has the child as one of its children (directly or indirectly)
     */
    public static IPanel getPanel(IObject child)
    {
        // The child itself counts if it is an IPanel. Returns null when there is no panel above
        // it.
        while (child != null && !(child instanceof IPanel))
        {
            child = child.getParent();
        }

        return (IPanel) child;
    }

    /**
     * True only when obj is an IApplication listed in the applications of ref's panel.
     */
    public static boolean isUsed(IObject ref, IObject obj)
    {

        if (!(obj instanceof IApplication))
        {
            return false;
        }

        IPanel panel = getPanel(ref);

        if (panel == null)
        {
            return false;
        }

        List<IApplication> apps = panel.getApplications();

        if (apps != null && apps.contains(obj))
        {
            return true;
        }

        return false;

    }

    /**
     * If an object is removed we will need to check to ensure that it isn't affecting us.
     * 
     * @param evt
     *            the IObject that triggered the event
     */
    public void iObjectStateChanged(IObjectEvent evt)
    {

        IObject activeObject = getActiveEditorObject();

        boolean isTemplate = false;
        if (activeObject != null)
        {
            // && binds tighter than ||, so this means a template, or a cross reference with no
            // parent.
            if (activeObject.isTemplate() || activeObject.isCrossReference() && activeObject.getParent() == null)
            {
                isTemplate = true;
            }
        }

        updateStatusLine(activeObject);

        // run through and make sure we dont need to change editors
        if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE && isAncestorOf(evt.getElement(), activeObject))
        {

            if (isTemplate)
            {
                setActiveEditor("panels.editor", Project.getActiveProject());
                return;
            }

            // Only one level is skipped above a non-panel container, so nested containers can
            // still become the context.
            IObject parent = evt.getParent();

            // If the parent is a container that is not a panel we want to step up one more and make sure that
            // its not a container. We don't want to display containers as the context.
            if (parent instanceof IContainer && !(parent instanceof IPanel))
            {
                parent = parent.getParent();
            }

            // if they deleted a panel then we will make the system editor active
            if (parent == null || parent instanceof Project)
            {
                setActiveEditor("panels.editor", Project.getActiveProject());
            }
            else if (parent instanceof IScreen)
            {
                setActiveEditor("page.editor", parent);
            }
            else
            {
                setActiveEditor("navigation.editor", parent);
            }
        }
    }

    /**
     * True when element is activeObject itself or one of its ancestors. A null element is always
     * true, because the walk ends at null. A null activeObject with a non-null element is false.
     */
    public static boolean isAncestorOf(IObject element, IObject activeObject)
    {
        while (activeObject != element)
        {
            if (activeObject == null) return false;
            activeObject = activeObject.getParent();
        }

        return true;
    }

    /**
     * Handles setting the active tab if this editor has one
     * 
     * @param tab
     *            the tab number that will be made active
     */
    public static void setActiveTab(int tab)
    {
        if (sl != null && sl.topControl != null)
        {
            ((Editor) sl.topControl).setActiveTab(tab);
        }
    }

    private static TemplateEditor templateEditor;

    public static TemplateEditor getTemplateEditor()
    {
        return templateEditor;
    }

    /**
     * On dispose we will remove all of our listeners from any and all listenable objects.
     */
    public void widgetDisposed(DisposeEvent e)
    {

        // The edited object is read before the static state below is cleared.
        IObject old = getActiveEditorObject();

        if (listenerTo != null)
        {
            listenerTo.removeIObjectChangeListener(this);
            listenerTo = null;
        }

        IObjectEventDispatcher.removeGlobalListener(this);

        if (old != null)
        {
            old.removeIObjectChangeListener(EditorArea.listener);
        }
        // After this, static methods without null checks fail until a new EditorArea is built.
        editors.clear();

        EditorArea.listener = null;
        EditorArea.sl = null;
        templateEditor = null;

        MetaDataManager.removeMetaDataListener(this);

    }

    /**
     * When switching from one project to another the editor icons may change. Rather than worry about what has
     * been changed and in what way we will just rebuild the active editor's contents.
     */
    public static void regenerateEditor()
    {
        // Clearing and then setting the same object again rebuilds the editor contents.
        Editor editor = (Editor) sl.topControl;
        IObject object = (IObject) editor.getData();
        editor.clear();
        editor.setData(object);
        Vector<IObject> pasteObjects = (Vector<IObject>) editor.getData("paste");
        if (pasteObjects == null)
        {
            pasteObjects = new Vector<IObject>();

        }
        editor.setData("paste", pasteObjects);
        EditorView.scratchArea.setData(pasteObjects);
        EditorView.pathArea.setPath(object);

        ActionRegistry.sendSelectionChangedEvent(editor);
    }

    @SuppressWarnings("unchecked")
    public static Vector<IObject> getPasteBoardData()
    {
        return (Vector<IObject>) sl.topControl.getData("paste");
    }

    public static void updatePasteBoard()
    {
        EditorView.scratchArea.layout(true, true);
    }

    public static Vector<IObject> getCurrentSelection()
    {
        Editor editor = (Editor) sl.topControl;

        return editor.getCurrentSelection();
    }

    @SuppressWarnings("unchecked")
    public static Vector<IObject> getPasteBoardData(String editor)
    {
        // Before the editors are built, this returns the pending pasteboard, which may be null.
        if (editors.get(editor) != null)
            return (Vector<IObject>) editors.get(editor).getData("paste");
        else
            return pasteBoards.get(editor);
    }

    static Hashtable<String, Vector<IObject>> pasteBoards = new Hashtable<String, Vector<IObject>>();

    public static void setPasteBoardData(String editor, Vector<IObject> pasteboard)
    {
        if (editors.get(editor) == null)
        {
            pasteBoards.put(editor, pasteboard);
        }
        else
        {
            editors.get(editor).setData("paste", pasteboard);
        }
    }

    /**
     * A note opens only for project-level events (no updated object, or the Project) and only
     * while this area is not disposed.
     */
    public void iObjectStateChanged(MetaDataEvent evt)
    {
        // If a general note is opened
        if (evt.getType().equals(MetaDataEvent.Type.NOTE_OPEN_EVENT)
                && (evt.getUpdated() == null || evt.getUpdated() instanceof Project) && !isDisposed())
        {
            IObject project = Project.getActiveProject();
            MyNotesDialog.openGeneralNoteDialog(project, (String) evt.getNewValue(), evt.getNoteID());
        }
        else if (evt.getType().equals(MetaDataEvent.Type.PROPERTY_EVENT))
        {
            Object updated = evt.getUpdated();
            // If rooms names are changed, update the room GUI name.
            if (updated != null && updated instanceof Room && evt.getSource() instanceof PropertyDescriptor
                    && ((PropertyDescriptor) evt.getSource()).getId().equals("ROOM.NAME"))
            {
                ((Room) updated).getRoomGUI().setName((String) evt.getNewValue());
            }
        }
    }

    /**
     * The selection keeps only the active object and its descendants. With no active object every
     * item passes, because isAncestorOf treats a null ancestor as true.
     */
    public static void setSelection(Vector<IObject> selection)
    {
        if (sl != null && sl.topControl != null)
        {
            IObject parent = getActiveEditorObject();

            Vector<IObject> newSelection = new Vector<IObject>();

            for (IObject child : selection)
            {
                if (isAncestorOf(parent, child)) newSelection.add(child);
            }
            ((Editor) sl.topControl).setSelection(newSelection);
            ActionRegistry.updateEditActions();
        }
    }

}
