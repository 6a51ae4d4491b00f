/*
 * Builds the right-click menu of the logic editor's viewer by looking up actions by id in a shared
 * ActionRegistry and appending them to the standard GEF menu groups. Undo and redo, the clipboard
 * actions, delete, select all, insert note and set label are looked up each time the menu is
 * built.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.ipp.editors.app.function.actions.InsertNoteAction;
import com.zennotec.ipp.impl.editors.app.function.actions.SetLabelAction;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Context menu of the logic editor's viewer, built from the actions in the registry.
 */
public class LogicEditorContextMenuProvider extends ContextMenuProvider {

	/**
	 * Looked up on every build, so an action registered after this provider was made still
	 * appears.
	 */
	private final ActionRegistry actionRegistry;

	public LogicEditorContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer);
		actionRegistry = registry;
	}

	public void buildContextMenu(IMenuManager menu) {
		// The standard groups must exist first, because appendToGroup fails when the named group
		// is not in the menu.
		GEFActionConstants.addStandardActionGroups(menu);
		add(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.UNDO.getId());
		add(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.REDO.getId());
		add(menu, GEFActionConstants.GROUP_COPY, ActionFactory.CUT.getId());
		add(menu, GEFActionConstants.GROUP_COPY, ActionFactory.COPY.getId());
		add(menu, GEFActionConstants.GROUP_COPY, ActionFactory.PASTE.getId());
		add(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.DELETE.getId());
		add(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.SELECT_ALL.getId());
		add(menu, GEFActionConstants.GROUP_EDIT, InsertNoteAction.INSERT_NOTE_ID);
		add(menu, GEFActionConstants.GROUP_EDIT, SetLabelAction.SET_TEXT);
	}

	private void add(IMenuManager menu, String group, String id) {
		IAction action = actionRegistry.getAction(id);
		// An id the registry does not hold is skipped, so that entry is left out of the menu.
		if (action != null) {
			menu.appendToGroup(group, action);
		}
	}
}
