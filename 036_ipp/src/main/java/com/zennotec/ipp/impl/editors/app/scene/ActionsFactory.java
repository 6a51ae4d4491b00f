/*
 * Builds the scene tree's context menu around one release/unrelease toggle and keeps that toggle's
 * enabled state and label matched to the first selected tree item. fillContextMenu adds the shared
 * ReleasedAction only for a non-empty selection that does not start with the special node, then
 * refreshes it through updateGlobalActionHandlers. That refresh asks the TreeHolder whether the
 * item, or its children, are released, and then always tells ActionRegistry to update the edit
 * actions.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.editors.core.Messages;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.widgets.TreeItem;

public class ActionsFactory {
	private TreeHolder treeHolder;
	private ReleasedAction releasedAction;

	public ActionsFactory(TreeHolder treeHolder) {
		this.treeHolder = treeHolder;
		this.releasedAction = new ReleasedAction(treeHolder);
	}

	public void prepareMenu(IMenuManager menuMgr) {
		fillContextMenu(menuMgr);
	}

	public void fillContextMenu(IMenuManager menuMgr) {
		TreeItem[] selection = treeHolder.getTree().getSelection();

		if (selection == null || selection.length == 0) {
			return;
		}

		if (selection[0] == treeHolder.getSpecialNode()) {
			return;
		}

		menuMgr.add(releasedAction);
		updateGlobalActionHandlers();
	}

	public void updateGlobalActionHandlers() {
		if (treeHolder.getTree() != null
				&& treeHolder.getTree().getSelection() != null
				&& treeHolder.getTree().getSelection().length >= 1) {

			TreeItem selection = treeHolder.getTree().getSelection()[0];
			// The action starts disabled, so a selection that matches neither branch below leaves
			// it off.
			releasedAction.setEnabled(false);

			if (selection != null) {
				// An item whose parent is the scene node or any node other than the special node
				// is toggled by its own released state.
				if (selection.getParentItem() != null
						&& (selection.getParentItem().equals(
								treeHolder.getSceneNode()) || !selection
								.getParentItem().equals(treeHolder.getSpecialNode()))) {
					releasedAction.setEnabled(true);
					boolean released = treeHolder.isReleased(selection);
					releasedAction
							.setText(released ? Messages
									.getString("editors.scene.unrelease") : Messages
									.getString("editors.scene.release"));
				} else if (selection.getItems() != null) {
					// Top-level items and children of the special node take their label from their
					// children: "release" as soon as one child is unreleased, "unrelease" only
					// when all of them are released.
					boolean foundNotReleased = false;

					for (int i = 0; i < selection.getItemCount(); i++) {
						if (!treeHolder.isReleased(selection.getItem(i))) {
							foundNotReleased = true;
							break;
						}
					}

					// With zero children the action is disabled, and because the loop finds
					// nothing unreleased the label falls to "unrelease".
					releasedAction.setEnabled(selection.getItemCount() > 0);
					releasedAction
							.setText(!foundNotReleased ? Messages
									.getString("editors.scene.unrelease")
									: Messages.getString("editors.scene.release"));
				}
			}
		}
		// Runs even when the tree or its selection is empty, so the edit actions are refreshed on
		// every call.
		ActionRegistry.updateEditActions();
	}
}
