package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.core.actions.IEditSelectedAction;
import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplatesTreeView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Holds the Actions of the Templates tree.
 * 
 */
public class ActionsTemplateFactory {
	
	//Actions
	private EditTemplateAction editAction;
	private DeleteTemplateAction deleteAction;
	private RenameTemplateAction renameAction;
	private HelpTemplateAction helpAction;
	TemplatesTreeView templatesView;
	
	/**
	 * Creates an Instance of all Actions.
	 */
	public ActionsTemplateFactory(TemplatesTreeView view){
		templatesView = view;
		editAction = new EditTemplateAction(view);
		deleteAction = new DeleteTemplateAction(view);
		renameAction = new RenameTemplateAction(view);
		helpAction = new HelpTemplateAction();
		
		// Only delete, rename and edit are registered against the viewer's control. The help
		// action is reached through the context menu alone.
		ActionRegistry.registerAction(view.getViewer().getControl(),deleteAction,IDeleteAction.class);
		ActionRegistry.registerAction(view.getViewer().getControl(),renameAction,IRenameAction.class);
		ActionRegistry.registerAction(view.getViewer().getControl(),editAction,IEditSelectedAction.class);
		
		// Every action starts disabled until a selection has been evaluated by
		// updateGlobalActionHandlers.
		setAllActionsEnabled(false);
	}
	
	/**
	 * Add all Actions to the ContextMenu.
	 * @param menu Menu to add Actions to.
	 */
	public void prepareMenu(IMenuManager menu){
		fillContextMenu(menu);
	}
	
	/**
	 * Fill the Context Menu with all Actions.
	 * @param menu Menu to add Actions to.
	 */
	public void fillContextMenu(IMenuManager menu){
		//Evaluate Menu Selection to enable/disable items
		IStructuredSelection sel = 
			(IStructuredSelection)templatesView.getViewer().getSelection();
		// A null or empty selection leaves the menu empty, and the enabled states are left as they
		// were.
		if(sel==null)
			return;
		
		if(sel.isEmpty()) {
			return;
		}			
		
		menu.add(editAction);		
		menu.add(new Separator());
		
		menu.add(deleteAction);
		
		//renaming
		menu.add(renameAction);			
		menu.add(new Separator());
		menu.add(helpAction);
		
		//Enable/disable actions for the current selection
		updateGlobalActionHandlers(sel);
	}
	
	/**
	 * Disable all Actions selected element can not handle.
	 * @param selection The selection to evaluate.
	 */
	public void updateGlobalActionHandlers(IStructuredSelection selection){
		// With zero or several elements, edit and rename are disabled. Delete stays enabled only
		// if no selected TemplateElement has a folder-like kind. For example, two templates where
		// one is kind 4 disables delete. Help keeps its previous state here.
		if(selection.size()!=1){	
			
			boolean isFolder = false;
			Object[] sel = selection.toArray();
			for(int i=0;i<sel.length;i++){
				Object selEl = sel[i];
				if(selEl instanceof TemplateElement){
					TemplateElement element = (TemplateElement)selEl;
					int eleKind = element.getTemplateKind();
					//folder-like element kinds
					if( 	eleKind==TemplateElement.APPLICATION_FOLDER || 
							eleKind==TemplateElement.CONTROL_FOLDER ||
							eleKind==TemplateElement.FUNCTION_FOLDER || 
							eleKind==TemplateElement.LOGIC_FOLDER ||
							eleKind==TemplateElement.TEMPLATE ){
						isFolder = true;
						// One folder-like element is enough to decide, so the scan stops.
						break;
					}
				}
			}
			deleteAction.setEnabled(!isFolder); //do no delete if any item is a folder
			editAction.setEnabled(false);
			renameAction.setEnabled(false);
		} else {			
			// With a single element, all four actions are enabled first. A folder-like kind then
			// turns off edit, delete and rename, and help stays on. A first element that is not a
			// TemplateElement keeps all four enabled.
			setAllActionsEnabled(true);
			//Is the selected Element a TemplateElement?
			Object o = selection.getFirstElement();
			if(o instanceof TemplateElement){
				TemplateElement element = (TemplateElement)o;
				int eleKind = element.getTemplateKind();
				//folder-like element kinds
				if( 	eleKind==TemplateElement.APPLICATION_FOLDER || 
						eleKind==TemplateElement.CONTROL_FOLDER ||
						eleKind==TemplateElement.FUNCTION_FOLDER || 
						eleKind==TemplateElement.LOGIC_FOLDER ||
						eleKind==TemplateElement.TEMPLATE ){
					editAction.setEnabled(false);
					deleteAction.setEnabled(false);
					renameAction.setEnabled(false);
				}																		
			}	
		}
		// This runs after every setEnabled call so the registry sees the final states.
		ActionRegistry.updateEditActions();
	}
	
	/**
	 * Disable or Enable all Actions.
	 * @param flag Flag must be TRUE or FALSE.
	 */
	public void setAllActionsEnabled(boolean flag){
		editAction.setEnabled(flag);
		deleteAction.setEnabled(flag);
		renameAction.setEnabled(flag);
		helpAction.setEnabled(flag);
	}
}
