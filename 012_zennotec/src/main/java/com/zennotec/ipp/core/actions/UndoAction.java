/*
 * Workbench undo action driven by the DoManager singleton: isEnabled asks canUndo on each query
 * and run calls undo.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.undo.DoManager;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class UndoAction extends Action
{
	public UndoAction()
	{
		super();
		// Ties the action to the workbench's standard undo command, so that command's key binding
		// can reach it.
		setActionDefinitionId("org.eclipse.ui.edit.undo");
		setId(ActionFactory.UNDO.getId());
		setText(Messages.getString("menu.edit.undo"));
		setToolTipText(Messages.getString("menu.edit.undo"));		
		// Needs a running workbench, so build the action only after the workbench exists.
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
		setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
	}

	/**
	 * Overridden, so the answer comes from DoManager each time and setEnabled calls do not change
	 * it.
	 */
	public boolean isEnabled()
	{
		return (DoManager.getInstance().canUndo());
	}

	/**
	 * Returns this fixed id rather than the ActionFactory.UNDO id passed to setId(), so callers of
	 * getId() see "com.zennotec.ipp.edit.undo".
	 */
	public String getId()
	{
		return "com.zennotec.ipp.edit.undo";
	}

	public void run()
	{
		DoManager.getInstance().undo();
	}
}
