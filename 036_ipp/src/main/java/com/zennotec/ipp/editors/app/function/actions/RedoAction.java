/*
 * Redo action bound to the command stack of an ICompositePart: it is enabled when the stack can
 * redo, labels itself with the pending redo command, and redoes that command when run.
 */
package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.ICompositePart;

import java.text.MessageFormat;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class RedoAction extends CompositeStackAction {

	public RedoAction(ICompositePart compositePart) {
		super(compositePart);
	}

	@Override
	protected boolean calculateEnabled() {
		return getCommandStack().canRedo();
	}

	@Override
	protected void init() {
		super.init();
		// Formatting with an empty argument and trimming gives a label without a command name
		// until refresh supplies one.
		setToolTipText(MessageFormat.format(GEFMessages.RedoAction_Tooltip, "").trim()); //$NON-NLS-1$
		setText(MessageFormat.format(GEFMessages.RedoAction_Label, "").trim()); //$NON-NLS-1$
		setId(ActionFactory.REDO.getId());
		ISharedImages sharedImages = PlatformUI.getWorkbench()
				.getSharedImages();
		setImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
		setDisabledImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));

	}

	@Override
	protected void refresh() {
		// The text is rebuilt from the command that redo would replay, before super.refresh runs.
		Command redoCmd = getCommandStack().getRedoCommand();
		setToolTipText(MessageFormat.format(GEFMessages.RedoAction_Tooltip,
				getLabelForCommand(redoCmd)).trim());
		setText(MessageFormat.format(GEFMessages.RedoAction_Label,
				getLabelForCommand(redoCmd)).trim());
		super.refresh();
	}

	public void run() {
		// Redoes on the same stack that calculateEnabled and refresh consult.
		getCommandStack().redo();
	}

}
