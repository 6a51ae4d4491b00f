package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.objects.IObject;

import java.util.Vector;

import org.eclipse.swt.widgets.Composite;

/**
 * Base for the controls stacked in EditorArea. EditorArea casts its top control to Editor, so
 * every editor it stacks must extend this. setActiveTab and clear do nothing unless overridden.
 */
public abstract class Editor extends Composite
{

    /**
     * The flag is passed unchanged to Composite as its SWT style.
     */
    public Editor(Composite parent, int flag)
    {
        super(parent, flag);
    }

    /**
     * Return a unique id for this editor
     * 
     * @return the ID for this editor.
     */
    public abstract String getID();

    /**
     * Handles setting the active tab if this editor has one
     * 
     * @param tab
     *            the tab number that will be made active
     */
    public void setActiveTab(int tab)
    {

    }

    /**
     * Clear this editor.
     */
    public void clear()
    {

    }

    /**
     * If this editor is displaying an IObject which supports it, it can use a scratch area.
     * 
     * @return true if this editor uses the scratch area.
     */
    public abstract boolean supportsScratchArea();

    /**
     * What is currently selected in this editor?
     * 
     * @return a vector of selected items, or an empty vector if nothing is selected
     */
    public abstract Vector<IObject> getCurrentSelection();

    /**
     * Select the following objects.
     */
    public abstract void setSelection(Vector<IObject> objects);
}
