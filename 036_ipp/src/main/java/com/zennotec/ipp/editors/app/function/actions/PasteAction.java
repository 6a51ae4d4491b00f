/*
 * Editor action that offers paste in the function editor and passes the work to the shared logic
 * editor's paste(). Its enablement depends on the editor's copied elements, not on the current
 * selection.
 */
package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.CompositePart;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.actions.ActionFactory;

public class PasteAction extends SelectionAction
{

	public static final Image image = Element.createImage("/icons/IP_TB_icons/IP_TB_paste_def.png");
	private static final ImageDescriptor imageDescriptor = ImageDescriptor.createFromImage(image);

	public PasteAction(CompositePart compositePart)
	{
		super(compositePart);
		this.setLazyEnablementCalculation(false);
	}

	@Override
	protected boolean calculateEnabled()
	{
		// Enabled whenever at least one element is held as copied; an empty list (size 0) leaves
		// paste disabled whatever is selected.
		if (LogicEditorApplication.editor.copiedElements.size() > 0)
			return true;
		else
			return false;
	}

	@Override
	protected void init()
	{
		super.init();
		setText(Resources.getString("Paste")); //$NON-NLS-1$
		setId(ActionFactory.PASTE.getId());
		setImageDescriptor(imageDescriptor);
		setEnabled(false);
	}

	@Override
	public void run()
	{
		LogicEditorApplication.editor.paste();
	}
}
