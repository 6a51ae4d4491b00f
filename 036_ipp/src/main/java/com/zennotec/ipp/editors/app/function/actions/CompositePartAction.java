package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.ICompositePart;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;

/**
 * Action bound to an ICompositePart. Its enablement comes from calculateEnabled(): computed on
 * each isEnabled() call when lazy, else only on refresh()/update(). Commands run on the part's
 * command stack, which the part hands out through getAdapter(CommandStack.class).
 */
public abstract class CompositePartAction extends Action {

	private ICompositePart compositePart;

	private boolean lazyEnablement = true;

	public CompositePartAction(ICompositePart part) {
		compositePart = part;
		init();
	}

	public CompositePartAction(ICompositePart part, int style) {
		super("", style); //$NON-NLS-1$
		compositePart = part;
		init();
	}

	/**
	 * Whether the action can run now.
	 */
	protected abstract boolean calculateEnabled();

	/**
	 * Sets up texts, id and images; called by the constructors.
	 */
	protected void init() {
	}

	public void dispose() {
	}

	/**
	 * Runs the command on the part's command stack, unless it is null or cannot run.
	 */
	protected void execute(Command command) {
		if (command == null || !command.canExecute()) {
			return;
		}
		getCommandStack().execute(command);
	}

	protected CommandStack getCommandStack() {
		return compositePart.getAdapter(CommandStack.class);
	}

	protected ICompositePart getCompositePart() {
		return compositePart;
	}

	@Override
	public boolean isEnabled() {
		if (lazyEnablement) {
			refresh();
		}
		return super.isEnabled();
	}

	protected void refresh() {
		setEnabled(calculateEnabled());
	}

	public void setLazyEnablementCalculation(boolean value) {
		lazyEnablement = value;
	}

	public void update() {
		refresh();
	}
}
