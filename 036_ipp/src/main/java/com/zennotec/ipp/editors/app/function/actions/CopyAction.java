/*
 * Decides when Copy is offered for the selected edit parts in the logic editor and runs the copy
 * through the editor. The selection qualifies only if it starts with an element or connection edit
 * part, holds at least one element, and includes the source element of every selected comment's
 * first connection. The icon is loaded once into a static image shared by every instance through
 * one descriptor.
 */
package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.CompositePart;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.model.CommentElement;
import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.parts.AbstractElementEditPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.actions.ActionFactory;

public class CopyAction extends SelectionAction {

    public static final Image image = Element
            .createImage("/icons/IP_TB_icons/IP_TB_copy_def.png"); // $NON-NLS-1$

    private static final ImageDescriptor imageDescriptor = ImageDescriptor
            .createFromImage(image);

    public CopyAction(CompositePart compositePart) {
        super(compositePart);

        this.setLazyEnablementCalculation(false);
    }

    /**
     * For example, a comment selected together with the source of its first connection enables the
     * action. A comment alone disables it, and a selection of only connections leaves
     * onlyConnections true and disables it too.
     */
    protected boolean calculateEnabled() {
        List<Object> selectedObjects = this.getSelectedObjects();
        if (!(selectedObjects.size() > 0)) {
            return false;
        }
        // Only the first selected object's type is checked here; later objects that are not
        // elements are simply skipped by the loop.
        if (!(selectedObjects.get(0) instanceof AbstractElementEditPart)
                && !(selectedObjects.get(0) instanceof AbstractConnectionEditPart)) {
            return false;
        }
        boolean onlyConnections = true;
        Iterator<Object> iterator = selectedObjects.iterator();
        while (iterator.hasNext()) {
            Object editPart = iterator.next();
            if (editPart instanceof AbstractElementEditPart) {
                Object elementPartModel = ((AbstractElementEditPart) editPart)
                        .getModel();
                if (elementPartModel instanceof CommentElement) {
                    boolean hasSource = false;
                    // A comment is tied to the source of its connection at index 0, and that
                    // source must also be among the selected elements.
                    Connection connection = ((Element) elementPartModel)
                            .getConnections().elementAt(0);
                    Iterator<Object> iterator2 = selectedObjects.iterator();
                    while (iterator2.hasNext()) {
                        Object editPart2 = iterator2.next();
                        if (!(editPart2 instanceof AbstractElementEditPart)) {
                            continue;
                        }
                        Object elementPartModel2 = ((AbstractElementEditPart) editPart2)
                                .getModel();
                        if (elementPartModel2 instanceof Element
                                && elementPartModel2 == connection.getSource()) {
                            hasSource = true;
                            break;
                        }
                    }
                    if (!hasSource) {
                        return false;
                    }
                }
                // Any selected element, comment or not, means the selection is not connections
                // only.
                onlyConnections = false;
            }
        }
        return !onlyConnections;
    }

    /**
     * Sets the label, the standard copy action id and the icon, and starts disabled until
     * enablement is calculated.
     */
    protected void init() {
        super.init();
        this.setText(Resources.getString("Copy"));
        this.setId(ActionFactory.COPY.getId());
        this.setImageDescriptor(imageDescriptor);
        this.setEnabled(false);
    }

    public void run() {
        LogicEditorApplication.editor.copy();
    }
}
