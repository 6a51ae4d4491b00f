package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;

import org.eclipse.swt.widgets.Shell;

/**
 * This will launch the appropriate editor from the edit view.
 */
public class EditorManager
{

    /**
     * Open the appropriate dialog to use for editing this type of application.
     * 
     * @param parent
     *            the parent that will handle the disposal of this dialog
     * @param data
     *            this is the application we want to edit
     * @param editorID
     *            the id of the editor to open
     */
    public static void openEditorDialog(Shell parent, IObject data, String editorID)
    {
        // Every listed id except FloorPlan opens the same way: the data creates its own component
        // with the given shell as parent. If the data is not an IApplication, or the id matches
        // none of these strings, nothing is opened. The ids must match exactly, including case and
        // spaces.
        if (editorID == "SIMULATED PRESENCE")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if (editorID == "IR Remote Control")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if (editorID == "Calendar")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }

        }
        else if (editorID == "Alarm")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if (editorID == "Fault")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if (editorID == "Weekly")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if (editorID == "Access Control")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if (editorID == "FloorPlan")
        {
            // no editor dialog is opened for floor plans
        }
        else if (editorID == "Logic")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if (editorID == "Scene")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);

            }
        }
        else if (editorID == "Mobile")
        {
        	if (data instanceof IApplication) {
                ((IApplication) data).createComponent(parent);
        	}
        }
        else if (editorID == "Simple Weekly")
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
    }
}
