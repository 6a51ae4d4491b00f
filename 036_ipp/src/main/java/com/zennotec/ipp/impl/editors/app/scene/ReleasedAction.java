/*
 * Context-menu action that starts with the "release" label and, when run, hands the work to the
 * TreeHolder's releaseAction.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import com.zennotec.ipp.editors.core.Messages;

import org.eclipse.jface.action.Action;

public class ReleasedAction extends Action {
	TreeHolder treeHolder;

	public ReleasedAction(TreeHolder treeHolder) {
		super(Messages.getString("editors.scene.release"));
		this.treeHolder = treeHolder;
	}

	public void run() {
		treeHolder.releaseAction();
	}
}
