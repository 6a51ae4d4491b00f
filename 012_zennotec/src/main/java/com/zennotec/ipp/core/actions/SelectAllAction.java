package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class SelectAllAction extends SAction
{
	public SelectAllAction()
	{
		super(Messages.getString("menu.edit.selectall"), null, "com.zennotec.ipp.edit.selectall", null, "CTRL+A");
		setId("com.zennotec.ipp.edit.selectall");
		setActionDefinitionId("com.zennotec.ipp.edit.selectall");
	}

	/**
	 * Same rule as the other edit commands: a handler must be present, and if it is an Action it
	 * must be enabled.
	 */
	public boolean isEnabled()
	{
		return ActionRegistry.getCurrentAction(ISelectAllAction.class) != null
				&& ActionRegistry.getCurrentAction(ISelectAllAction.class) instanceof ISelectAllAction
				&& (!(ActionRegistry.getCurrentAction(ISelectAllAction.class) instanceof Action)

				|| ((Action) ActionRegistry.getCurrentAction(ISelectAllAction.class)).isEnabled());
	}

	/**
	 * The shortcut also reaches text fields, in dialogs too, so a focused text field selects its own
	 * text; elsewhere the handler of the focused control selects all, and without one nothing is
	 * done.
	 */
	public void run()
	{
		Control focus = Display.getCurrent().getFocusControl();
		if (focus instanceof Text)
			((Text) focus).selectAll();
		else if (focus instanceof Combo)
			((Combo) focus).setSelection(new Point(0, ((Combo) focus).getText().length()));
		else if (ActionRegistry.getCurrentAction(ISelectAllAction.class) instanceof ISelectAllAction)
			((ISelectAllAction) ActionRegistry.getCurrentAction(ISelectAllAction.class))
					.selectAll(ActionRegistry.getFocusedControl());
	}
}
