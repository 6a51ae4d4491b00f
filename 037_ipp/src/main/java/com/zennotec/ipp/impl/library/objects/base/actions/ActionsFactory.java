package com.zennotec.ipp.impl.library.objects.base.actions;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;

import java.util.Vector;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;

/**
 * Actions for base objects.
 * 
 */
public class ActionsFactory
{
	private CopyAction copyAction;
	
	private HelpAction helpAction;
	
	/**
	 * Create the actions and register the copy action for the control.
	 * 
	 * @param control the control the actions belong to
	 */
	public ActionsFactory(Control control)
	{
		copyAction = new CopyAction();
		helpAction = new HelpAction();
		
		ActionRegistry.registerAction(control, copyAction, ICopyAction.class);
		
		// Both actions start disabled. setIObject enables copy, and filling a menu enables both.
		setAllActionsEnabled(false);
	}

	/**
	 * Enables copy only when an object is given and leaves help enablement unchanged.
	 */
	public void setIObject(IObject object)
	{
		if (copyAction != null)
		{
			copyAction.setIObject(object);
			
			copyAction.setEnabled(object != null);
		}
	}

	/**
	 * Prepare the menu with the allowable actions.
	 * 
	 * @param menu
	 */
	public void prepareMenu(IMenuManager menu)
	{
		fillContextMenu(menu);
	}

	/**
	 * Add the allowable actions to a menu.
	 * 
	 * @param menu the menu
	 */
	public void fillContextMenu(IMenuManager menu)
	{
		// Item order is copy, separator, help. Enablement is recomputed only after the items are
		// added.
		menu.add(copyAction);
		menu.add(new Separator());
		
		menu.add(helpAction);
		
		//Some actions are always enabled.
		updateGlobalActionHandlers();
	}
	
	public void setAllActionsEnabled(boolean flag)
	{
		copyAction.setEnabled(flag);
		helpAction.setEnabled(flag);
	}
	
	public void updateGlobalActionHandlers()
	{
		// This enables copy even when no object is set, in which case CopyAction.run() does
		// nothing.
		setAllActionsEnabled(true);
		
		// There must be an active editor object, since its parent is read without a null check.
		IObject activeEditorObject = EditorChanger.getActiveEditorObject();
		IGenericContainer parent = activeEditorObject.getParent();
		// Copy stays enabled unless the active editor object sits directly in an IPanel.
		if( parent instanceof IPanel)
		{				
			IPanel panel = (IPanel) parent;				
			//Check object
			IObject obj = copyAction.getIObject();
			
			boolean copyActionDisabled = false;
			if( obj instanceof IApplication)
			{
				// The class name is matched exactly, so a subclass does not count. Copy is
				// disabled when the panel does not already hold one.
				if( obj.getClass().getName().equals("com.zennotec.ipp.impl.objects.applications.FeedReader") &&
					!findApplication( panel, "com.zennotec.ipp.impl.objects.applications.FeedReader"))
				{
					copyActionDisabled = true;
					copyAction.setEnabled(false);
				}
			}
			
			// A floor plan screen also disables copy, checked only when the rule above has not
			// already done so.
			if( !copyActionDisabled && activeEditorObject instanceof IScreen)
			{
				IScreen screen = (IScreen) activeEditorObject;
				
				Object type = screen.getScreenSubType();
				if( type == com.zennotec.ipp.core.objects.IScreen.Types.FLOOR_PLAN_SCREEN)
					copyAction.setEnabled(false);
			}
		}
		
		ActionRegistry.updateEditActions();
	}
	
	/**
	 * Whether the panel, or a container directly in it, holds an application of the given class.
	 * @param name the class name of the application
	 * @return
	 */
	private boolean findApplication( IPanel panel, String name)
	{
		// Searches two levels only: the panel's children and the children of containers directly
		// in it.
		Vector<IObject> children = panel.getChildren();
		for( IObject child : children)
		{
			if( child instanceof IApplication )
			{
				if( child.getClass().getName().equals(name))
				{
					return true;
				}
			}
			
			if( child instanceof IContainer)
			{
				IContainer cont = (IContainer) child;				
				Vector<IObject> contChildren = cont.getChildren();
				for( IObject contChild : contChildren)
				{
					if( contChild instanceof IApplication )
					{
						if( contChild.getClass().getName().equals(name))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
