package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.ICompositePart;

import java.text.MessageFormat;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Undo for the part's command stack. Also an IHandler, with handler listeners kept in a list
 * separate from the action's own listener list.
 */
public class UndoAction extends CompositeStackAction implements IHandler {

	private final CopyOnWriteArrayList<IHandlerListener> handlerListeners = new CopyOnWriteArrayList<IHandlerListener>();

	public UndoAction(ICompositePart compositePart) {
		super(compositePart);
	}

	@Override
	protected boolean calculateEnabled() {
		return getCommandStack().canUndo();
	}

	@Override
	protected void init() {
		super.init();
		// Formatting with an empty label leaves a trailing space, which trim removes; refresh
		// later puts in the real command label.
		setToolTipText(MessageFormat.format(GEFMessages.UndoAction_Tooltip, "").trim()); //$NON-NLS-1$
		setText(MessageFormat.format(GEFMessages.UndoAction_Label, "").trim()); //$NON-NLS-1$
		setId(ActionFactory.UNDO.getId());
		ISharedImages sharedImages = PlatformUI.getWorkbench()
				.getSharedImages();
		setImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
		setDisabledImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
	}

	@Override
	protected void refresh() {
		// Labels are rebuilt from the current undo command each time before the superclass refresh
		// runs.
		Command undoCmd = getCommandStack().getUndoCommand();
		setToolTipText(MessageFormat.format(GEFMessages.UndoAction_Tooltip,
				getLabelForCommand(undoCmd)).trim());
		setText(MessageFormat.format(GEFMessages.UndoAction_Label,
				getLabelForCommand(undoCmd)).trim());
		super.refresh();
	}

	public void run() {
		getCommandStack().undo();
	}

	/**
	 * Handler listeners go into their own list, apart from the action's other listener objects.
	 * Remove them with removeHandlerListener.
	 */
	public void addHandlerListener(IHandlerListener handlerListener) {
		handlerListeners.addIfAbsent(handlerListener);
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		event.getCommand();
		event.getApplicationContext();
		return null;
	}
	
    /**
     * Removes an IHandlerListener from this IHandler.
     *
     * @param handlerListener
     *            The IHandlerListener to remove.
     */
    public void removeHandlerListener(final IHandlerListener handlerListener) {
    	handlerListeners.remove(handlerListener);
    }

}
