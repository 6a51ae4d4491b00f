/*
 * Deletes the selected elements and connections of the logic editor. It is enabled while the
 * viewer's selection holds an element or connection edit part. Running it calls the static
 * editor's delete rather than executing a command on the stack.
 */
package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.CompositePart;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.parts.AbstractElementEditPart;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Deletes the selected elements and connections of the logic editor.
 */
public class DeleteAction extends SelectionAction {

	/**
	 * Loaded once when the class loads; every instance shares it through the descriptor below.
	 */
	public static final Image image = Element.createImage("/icons/IP_TB_icons/IP_TB_delete_def.png"); // $NON-NLS-1$

	private static final ImageDescriptor imageDescriptor = ImageDescriptor.createFromImage(image);

	public DeleteAction(CompositePart compositePart) {
		super(compositePart);
		// With lazy enablement off, isEnabled no longer recomputes, so enablement only changes
		// when update() runs on a selection change.
		this.setLazyEnablementCalculation(false);
	}

	/**
	 * Enabled when an element or a connection is selected.
	 */
	protected boolean calculateEnabled() {
		// Returns at the first element or connection edit part; an empty selection, or one holding
		// only other objects, gives false.
		for (Object part : getSelectedObjects()) {
			if (part instanceof AbstractElementEditPart || part instanceof AbstractConnectionEditPart) {
				return true;
			}
		}
		return false;
	}

	protected void init() {
		super.init();
		setText(Resources.getString("Delete")); //$NON-NLS-1$
		// The shared delete id is the key under which the registry keeps this action.
		setId(ActionFactory.DELETE.getId());
		setImageDescriptor(imageDescriptor);
		// Disabled until the first update computes enablement from a selection.
		setEnabled(false);
	}

	public void run() {
		// Deletion goes through the shared editor instance, not through execute(Command).
		LogicEditorApplication.editor.delete();
	}
}
