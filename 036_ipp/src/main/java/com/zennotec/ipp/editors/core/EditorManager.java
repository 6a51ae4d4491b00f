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
        if ("SIMULATED PRESENCE".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if ("IR Remote Control".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if ("Calendar".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }

        }
        else if ("Alarm".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if ("Fault".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if ("Weekly".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if ("Access Control".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if ("FloorPlan".equals(editorID))
        {
            // no editor dialog is opened for floor plans
        }
        else if ("Logic".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
        else if ("Scene".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);

            }
        }
        else if ("Mobile".equals(editorID))
        {
        	if (data instanceof IApplication) {
                ((IApplication) data).createComponent(parent);
        	}
        }
        else if ("Simple Weekly".equals(editorID))
        {
            if (data instanceof IApplication)
            {
                ((IApplication) data).createComponent(parent);
            }
        }
    }
}
