package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.editors.app.function.CompositePart;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.model.CommentElement;
import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.parts.AbstractElementEditPart;

import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Adds a note to a single selected element.
 */
public class InsertNoteAction extends SelectionAction
{
	public static final String INSERT_NOTE_ID = "com.zennotec.ipp.editors.app.function.actions.insertnote";

	public InsertNoteAction(CompositePart compositePart)
	{
		super(compositePart);
		this.setLazyEnablementCalculation(false);
	}

	@Override
	protected boolean calculateEnabled()
	{

		// only enable action if only one object selected
		List<Object> selection = getSelectedObjects();
		if (selection.size() != 1)
			return false;

		// only enable action if only one AbstractElementEditPart selected
		if (!(selection.get(0) instanceof AbstractElementEditPart))
			return false;
		// The check above guarantees this cast holds.
		Element source = (Element) ((AbstractElementEditPart) getSelectedObjects().get(0)).getModel();

		// do not allow notes to be attached to note elements!
		if (source instanceof CommentElement)
			return false;

		// do not allow a second note on an element that already has one
		for (Connection c : source.getConnections())
			if (c.getTarget() instanceof CommentElement)
				return false;
		return true;
	}

	@Override
	protected void init()
	{
		super.init();
		setText(Messages.getString("menu.edit.insertnote"));
		setId(INSERT_NOTE_ID);
		setEnabled(false);
	}

	@Override
	public void run()
	{
		Rectangle r = ((AbstractElementEditPart) getSelectedObjects().get(0)).getFigure().getBounds();
		Element source = (Element) ((AbstractElementEditPart) getSelectedObjects().get(0)).getModel();
		// The note sits 10 px right of the element and 10 px above its top. For example, bounds
		// x=100, width=50, y=40 give (160, 30).
		int x = r.x + r.width + 10;
		int y = r.y - 10;
		LogicEditorApplication.editor.insertNote(source, x, y);
	}

}
