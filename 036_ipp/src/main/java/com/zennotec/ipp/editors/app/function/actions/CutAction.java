/*
 * Editor action that offers cut in the function editor and hands the work to the shared logic
 * editor's cut(). It stays enabled only for a selection that starts with an element or connection
 * edit part, holds at least one element, and includes the host element of every selected comment.
 */
package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.CompositePart;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.model.CommentElement;
import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.parts.AbstractElementEditPart;

import java.util.List;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.actions.ActionFactory;

public class CutAction extends SelectionAction
	{

	public static final Image image = Element.createImage("/icons/IP_TB_icons/IP_TB_cut_def.png");
	private static final ImageDescriptor imageDescriptor = ImageDescriptor.createFromImage(image);
	
	public CutAction(CompositePart compositePart)
	{
		super(compositePart);
		this.setLazyEnablementCalculation(false);
	}
	
	protected boolean calculateEnabled()
	{
		
		List<Object> objects = getSelectedObjects();
		if ( objects.size() <= 0 )
			return false;		
		
		// Only the first selected object is type-checked here; later objects of other types are
		// passed over by the loop below.
		if ( !(objects.get(0) instanceof AbstractElementEditPart) && !(objects.get(0) instanceof AbstractConnectionEditPart))
			return false;

		boolean allConnections = true;
		for (Object obj : objects)
		{
			if (obj instanceof AbstractElementEditPart)
			{
				Object model = ((AbstractElementEditPart)obj).getModel();
				
				//check for comments without source control
				if ( model instanceof CommentElement)
				{
					boolean hostFound = false;
					// A comment's host is taken as the source of its first connection; the comment
					// may be cut only if that host is selected too.
					Connection conn = ((Element) model).getConnections().elementAt(0);
					for (Object oObj : objects )
					{
						if (oObj instanceof AbstractElementEditPart)
						{
							Object oModel = ((AbstractElementEditPart)oObj).getModel();						
						
							if ((oModel instanceof Element) && (oModel == conn.getSource()) )
							{
								hostFound = true;
								break;
							}
						}
					}
					if (hostFound == false)
						return false;
				}
				// Any element clears the flag, so a selection made only of connections leaves cut
				// disabled.
				allConnections = false;
			}
		}		
		if (allConnections )
			return false;
				
		return true;
	}

	@Override
	protected void init()
	{
		super.init();
		setText(Resources.getString("Cut")); //$NON-NLS-1$
		setId(ActionFactory.CUT.getId());
		setImageDescriptor(imageDescriptor);
		// Starts disabled until the enablement is recalculated for a selection.
		setEnabled(false);
	}
	
	public void run()
	{
		LogicEditorApplication.editor.cut();
	}
}
