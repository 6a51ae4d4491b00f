/*
 * Select-all action that selects every top-level edit part of the part's graphical viewer.
 */
package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.ICompositePart;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.actions.ActionFactory;

public class SelectAllAction extends Action {

	private ICompositePart compositePart;

	public SelectAllAction(ICompositePart compositePart) {
		this.compositePart = compositePart;
		setText(GEFMessages.SelectAllAction_Label);
        setToolTipText(GEFMessages.SelectAllAction_Tooltip);
        setId(ActionFactory.SELECT_ALL.getId());
	}

	@Override
	public void run() {
		// Without a GraphicalViewer adapter nothing happens; otherwise the selection is the
		// contents part's direct children, so neither the contents part itself nor deeper nested
		// parts are selected.
		GraphicalViewer viewer = compositePart.getAdapter(GraphicalViewer.class);
		if (viewer != null) {
			viewer.setSelection(new StructuredSelection(viewer.getContents().getChildren()));
		}
	}
	
}
