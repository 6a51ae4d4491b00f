/*
 * A menu action whose label comes from the "Action.Copy" message key. Running it hands the object
 * last set through setIObject to ActionRegistry as the paste object, and copy(Control) simply
 * calls run. With no object set, it does nothing.
 */
package com.zennotec.ipp.impl.library.objects.base.actions;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.impl.library.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

public class CopyAction extends Action implements ICopyAction
{	
	/** The object to copy. */
	IObject object = null;
	
	public CopyAction()
	{
		super(Messages.getString("Action.Copy"));
	}
	
	public void setIObject(IObject object)
	{
		this.object = object;
	}
	
	public IObject getIObject()
	{
		return object;
	}
	
	@Override
	public void run()
	{
		if( object != null)
		{
			ActionRegistry.setPasteObject( object, true);
		}
	}

	public void copy(Control control)
	{
		run();
	}

}
