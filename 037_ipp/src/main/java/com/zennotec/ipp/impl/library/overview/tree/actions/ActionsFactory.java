/*
 * Builds one instance of each cut, copy, paste, edit, delete, rename, upload, help and insert
 * action for a project tree view, binds most of them to the tree, the overview control and the
 * overview label through ActionRegistry, and starts with every action disabled. fillContextMenu
 * lays these same action objects into a context menu and then calls updateGlobalActionHandlers.
 * That method reads the tree selection and the clipboard contents from the view and switches each
 * action on or off and relabels paste. The enabled state lives only in the shared action fields,
 * and each update overwrites what earlier calls set.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.actions.ICutAction;
import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.core.actions.IEditSelectedAction;
import com.zennotec.ipp.core.actions.IInsertLevelAction;
import com.zennotec.ipp.core.actions.IInsertPanelAction;
import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.impl.core.dialogs.ProgramOptionsDialog;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.OverviewComposite;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectElement;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The whole point of this class is to create all instances of cut, copy,
 * paste, delete etc actions which a tree view can use.
 */
public class ActionsFactory
{
	//Actions.
	private EditAction editAction;

	private CutAction cutAction;

	private CopyAction copyAction;

	private PasteAction pasteAction;

	private UploadProjectAction uploadProjectAction;

	private DeleteAction deleteAction;

	private RenameAction renameAction;

	private HelpAction helpAction;

	/**
	 * Public, unlike the other action fields, so code holding the factory can reach the two insert
	 * actions directly.
	 */
	public InsertLevelAction insertLevelAction;

	public InsertPanelAction insertPanelAction;

	/**
	 * Source of the viewer, the selection and the clipboard contents for every update; the
	 * constructor dereferences it, while the later methods guard against null.
	 */
	ProjectTreeView projectView;
	/**
	 * The constructor.
	 */
	public ActionsFactory(ProjectTreeView projectView)
	{
		this.projectView = projectView;

		// create actions
		editAction = new EditAction(projectView);
		cutAction = new CutAction(projectView);
		copyAction = new CopyAction(projectView);
		pasteAction = new PasteAction(projectView);
		uploadProjectAction = new UploadProjectAction(projectView);
		deleteAction = new DeleteAction(projectView);
		renameAction = new RenameAction(projectView);
		// Help takes no view and is never registered with ActionRegistry; it is reached only
		// through the context menu.
		helpAction = new HelpAction();
		insertLevelAction = new InsertLevelAction(projectView);
		insertPanelAction = new InsertPanelAction(projectView);
		// register actions
		ActionRegistry.registerAction(projectView.getViewer().getTree(), copyAction, ICopyAction.class);
		ActionRegistry.registerAction(projectView.getViewer().getTree(), cutAction, ICutAction.class);
		ActionRegistry.registerAction(projectView.getViewer().getTree(), pasteAction, IPasteAction.class);
		ActionRegistry.registerAction(projectView.getViewer().getTree(), deleteAction, IDeleteAction.class);
		ActionRegistry.registerAction(projectView.getViewer().getTree(), renameAction, IRenameAction.class);
		ActionRegistry.registerAction(projectView.getViewer().getTree(), editAction, IEditSelectedAction.class);
		// The insert actions are bound to the overview control as well as the tree.
		ActionRegistry.registerAction(projectView.overview.getControl(), insertLevelAction, IInsertLevelAction.class);
		ActionRegistry.registerAction(projectView.getViewer().getTree(), insertLevelAction, IInsertLevelAction.class);
		ActionRegistry.registerAction(projectView.overview.getControl(), insertPanelAction, IInsertPanelAction.class);
		ActionRegistry.registerAction(projectView.getViewer().getTree(), insertPanelAction, IInsertPanelAction.class);

		// The static overview label gets the same action objects as the tree, so enabling or
		// disabling an action affects it under both controls.
		ActionRegistry.registerAction(OverviewComposite.textLabel, copyAction, ICopyAction.class);
		ActionRegistry.registerAction(OverviewComposite.textLabel, cutAction, ICutAction.class);
		ActionRegistry.registerAction(OverviewComposite.textLabel, pasteAction, IPasteAction.class);
		ActionRegistry.registerAction(OverviewComposite.textLabel, deleteAction, IDeleteAction.class);
		ActionRegistry.registerAction(OverviewComposite.textLabel, renameAction, IRenameAction.class);
		ActionRegistry.registerAction(OverviewComposite.textLabel, editAction, IEditSelectedAction.class);
		ActionRegistry.registerAction(projectView.overview.getControl(), insertLevelAction, IInsertLevelAction.class);
		ActionRegistry.registerAction(OverviewComposite.textLabel, insertLevelAction, IInsertLevelAction.class);
		ActionRegistry.registerAction(projectView.overview.getControl(), insertPanelAction, IInsertPanelAction.class);
		ActionRegistry.registerAction(OverviewComposite.textLabel, insertPanelAction, IInsertPanelAction.class);
		//Disable all at the beginning
		setAllActionsEnabled(false);
	}

	/**
	 * Only delegates, so building the menu and refreshing the enabled states happen together.
	 */
	public void prepareMenu(IMenuManager menu)
	{
		fillContextMenu(menu);
	}

	/**
	 * Menu order is insert panel (conditional), edit, then cut, copy and paste, upload, delete and
	 * rename, and help, with separators between the groups. The items are the shared action
	 * objects, so the enabled states computed at the end still show in this menu.
	 */
	public void fillContextMenu(IMenuManager menu)
	{

		addInsertPanelItem(menu);
		menu.add(editAction);
		menu.add(new Separator());
		menu.add(cutAction);
		menu.add(copyAction);
		menu.add(pasteAction);
		menu.add(new Separator());
		menu.add(uploadProjectAction);
		menu.add(new Separator());
		menu.add(deleteAction);
		menu.add(renameAction);
		menu.add(new Separator());
		menu.add(helpAction);

		// Runs after the items are added so the menu reflects the selection at the moment it
		// opens.
		updateGlobalActionHandlers();
	}

	private void addInsertPanelItem(IMenuManager menu)
	{
		if (projectView == null || projectView.getViewer() == null)
		{
			return;
		}
		// Assumes the viewer hands back an IStructuredSelection; any other selection type throws
		// ClassCastException here.
		IStructuredSelection selection = (IStructuredSelection) projectView.getViewer().getSelection();
		if (selection != null)
		{
			// Insert panel is offered only when the tree has no selection and the overview label
			// reports index 0 as selected.
			if (selection.isEmpty() && OverviewComposite.textLabel.isSelected(0))
			{
				//nothing is selected - add insert panel action
				menu.add(insertPanelAction);
				menu.add(new Separator());
			}
		}
	}

	/**
	 * Serves as the baseline reset in updateGlobalActionHandlers: a blanket call comes first, and
	 * the individual setEnabled calls after it override it, so the order of these calls decides
	 * the outcome.
	 */
	public void setAllActionsEnabled(boolean flag)
	{
		editAction.setEnabled(flag);
		cutAction.setEnabled(flag);
		copyAction.setEnabled(flag);
		pasteAction.setEnabled(flag);
		uploadProjectAction.setEnabled(flag);
		deleteAction.setEnabled(flag);
		renameAction.setEnabled(flag);
		helpAction.setEnabled(flag);
		insertLevelAction.setEnabled(flag);
		insertPanelAction.setEnabled(flag);
	}

	/**
	 * Sets a single action; the next updateGlobalActionHandlers run overwrites it.
	 */
	public void setDeleteEnabled(boolean flag)
	{
		deleteAction.setEnabled(flag);
	}

	public void setRenameEnabled(boolean flag)
	{
		renameAction.setEnabled(flag);
	}

	/**
	 * Enables or disables the actions according to the current selection
	 * in the project tree and the content available for pasting.
	 */
	public void updateGlobalActionHandlers()
	{
		try
		{
			// This early return also skips the ActionRegistry refresh at the end of the method.
			if (projectView == null || projectView.getViewer() == null)
			{
				return;
			}
			IStructuredSelection selection = (IStructuredSelection) projectView.getViewer().getSelection();
			if (selection != null && !selection.isEmpty())
			{
				// Three paths follow: exactly one selected element, several elements, or an empty
				// selection.
				if (selection.size() == 1)
				{
					// If the single element is not a ProjectElement, nothing below runs and every
					// action stays enabled.
					setAllActionsEnabled(true);
					Object firstElement = selection.getFirstElement();
					if (firstElement instanceof ProjectElement)
					{
						ProjectElement prjEl = (ProjectElement) firstElement;
						int kind = prjEl.getProjectKind();
						// The view's clipboard contents; null is treated as nothing to paste in
						// every branch below.
						Object[] pasteEl = projectView.canPaste();
						IObject projectObject = prjEl.getProjectObject();
						// Folder kinds turn everything off, then allow only upload, help and, for
						// a panel folder, paste.
						if (kind == ProjectElement.APPLICATION_FOLDER || kind == ProjectElement.CONTROL_FOLDER || kind == ProjectElement.CROSS_REFERENCES_FOLDER || kind == ProjectElement.FUNCTION_FOLDER || kind == ProjectElement.PANEL_FOLDER || kind == ProjectElement.PANEL_OPTIONAL_FOLDER)
						{
							setAllActionsEnabled(false);
							if (kind == ProjectElement.PANEL_FOLDER)
							{
								// The parent of a PANEL_FOLDER element must hold an IPanel. Paste then
								// depends on whether that panel accepts the clipboard items.
								IPanel panel = (IPanel) prjEl.getParent().getProjectObject();
								// canAddElements returns true for a null pasteEl, so paste is
								// enabled on a panel folder even when canPaste gave null.
								boolean canAddElements = canAddElements(panel, pasteEl);
								pasteAction.setEnabled(canAddElements);
							}
							uploadProjectAction.setEnabled(true);
							helpAction.setEnabled(true);
						}
						else
						{
							// pasteKind stays -1 unless the clipboard kinds resolve to one kind or
							// to the panel and level pair. pasteParents is filled only for
							// ProjectElement clipboards.
							int pasteKind = -1;
							String pasteText = Messages.getString("Action.Paste"); //$NON-NLS-1$ 
							Vector<ProjectElement> pasteParents = new Vector<ProjectElement>();
							if (pasteEl != null)
							{
								Vector<Integer> allPasteKinds = new Vector<Integer>();
								// The runtime array type decides the branch; an array of another
								// type adds no kinds and leaves pasteKind at -1.
								if (pasteEl instanceof IObject[])
								{
									for (int i = 0; i < pasteEl.length; i++)
									{
										IObject object = (IObject) pasteEl[i];
										// IObject items are classified with findObjectKind so they
										// use the same kind constants as tree elements.
										allPasteKinds = putKind(findObjectKind(object), allPasteKinds);
									}
								}
								else if (pasteEl instanceof ProjectElement[])
								{
									for (int i = 0; i < pasteEl.length; i++)
									{
										ProjectElement prjElement = (ProjectElement) pasteEl[i];
										ProjectElement parent = prjElement.getParent();
										// Distinct source parents are counted so that paste onto
										// PANEL_LEVEL can require a single parent.
										if (pasteParents.indexOf(parent) == -1)
										{
											pasteParents.addElement(parent);
										}
										allPasteKinds = putKind(prjElement.getProjectKind(), allPasteKinds);
									}
								}
								// One distinct kind picks a specific label, e.g. two copied panels
								// give kinds {PANEL} and the PastePanel label. The PANEL and
								// PANEL_LEVEL pair gets the generic label. Any other mix of kinds
								// leaves pasteKind at -1.
								if (allPasteKinds.size() == 1)
								{
									pasteKind = allPasteKinds.elementAt(0).intValue();
									if (pasteKind == ProjectElement.PANEL)
									{
										pasteText = Messages.getString("Action.PastePanel"); //$NON-NLS-1$ 
									}
									else if (pasteKind == ProjectElement.PANEL_LEVEL)
									{
										pasteText = Messages.getString("Action.PasteLevel"); //$NON-NLS-1$ 
									}
									else
									{
										pasteText = Messages.getString("Action.Paste"); //$NON-NLS-1$ 
									}
								}
								else if (allPasteKinds.size() == 2)
								{
									int firstKind = allPasteKinds.elementAt(0).intValue();
									int secondKind = allPasteKinds.elementAt(1).intValue();
									if ((firstKind == ProjectElement.PANEL && secondKind == ProjectElement.PANEL_LEVEL) || (firstKind == ProjectElement.PANEL_LEVEL && secondKind == ProjectElement.PANEL))
									{
										pasteKind = firstKind;
										pasteText = Messages.getString("Action.Paste"); //$NON-NLS-1$ 
									}
								}
							}
							// Leaf kinds: the action set depends on whether the element's object
							// is an application.
							if (kind == ProjectElement.APPLICATION || kind == ProjectElement.CONTROL || kind == ProjectElement.CROSS_REFERENCES || kind == ProjectElement.FUNCTION)
							{
								if (projectObject instanceof IApplication)
								{
									ProjectElement parent = prjEl.getParent();
									setAllActionsEnabled(true); //At the beginning turn all actions on
									int parKind = parent.getProjectKind();
									// An application directly under the application folder or the
									// optional panel folder cannot be cut or copied, for example
									// one listed under PANEL_OPTIONAL_FOLDER.
									if (parKind == ProjectElement.APPLICATION_FOLDER || parKind == ProjectElement.PANEL_OPTIONAL_FOLDER)
									{
										copyAction.setEnabled(false);
										cutAction.setEnabled(false);
									}
									if (parKind == ProjectElement.PANEL_OPTIONAL_FOLDER)
									{
										IApplication application = (IApplication) projectObject;
										// Under PANEL_OPTIONAL_FOLDER, edit stays available unless the
										// application has a custom editor for which EditorChanger
										// finds no application ID.
										editAction.setEnabled(!application.hasCustomEditor() || EditorChanger.getApplicationID(application) != null);
										//Not let user delete applications
										deleteAction.setEnabled(false);
										renameAction.setEnabled(false);
									}
									//if application - paste option is off
									pasteAction.setEnabled(false);
								}
								else
								{
									setAllActionsEnabled(false);
									// Read from the element's parent, so this branch assumes a
									// non-null parent.
									int parentKind = prjEl.getParent().getProjectKind();
									// Edit, delete and rename are offered for every
									// non-application element of these kinds except APPLICATION under
									// a PANEL_OPTIONAL_FOLDER parent. Upload and help are always
									// offered.
									if (kind != ProjectElement.APPLICATION || parentKind != ProjectElement.PANEL_OPTIONAL_FOLDER)
									{
										editAction.setEnabled(true);

										deleteAction.setEnabled(true);
										renameAction.setEnabled(true);
									}
									uploadProjectAction.setEnabled(true);
									helpAction.setEnabled(true);
								}
							}
							else if (kind == ProjectElement.CONTAINER)
							{
								// A container turns on everything except edit; paste is then
								// narrowed by the clipboard. With an empty clipboard, paste stays
								// enabled.
								if (projectObject instanceof IContainer)
								{
									IContainer container = (IContainer) projectObject;
									setAllActionsEnabled(true);
									editAction.setEnabled(false);
									if (pasteEl != null)
									{
										// paste is refused when the container would exceed six children,
										// when an element can't be added or when it is a container itself
										if (container.getChildren().size() + pasteEl.length <= 6)
										{
											for (int i = 0; i < pasteEl.length; i++)
											{
												Object obj = pasteEl[i];
												IObject element = null;
												if (obj instanceof ProjectElement)
												{
													element = ((ProjectElement) obj).getProjectObject();
												}
												else if (obj instanceof IObject)
												{
													element = (IObject) obj;
												}
												// Items that are neither ProjectElement nor IObject
												// leave element null and are skipped. canAdd is
												// asked with a null source and DROP_COPY.
												if (element != null && (container.canAdd(element, null, IGenericContainer.OperationType.DROP_COPY).getSeverity() != IStatus.OK || element instanceof IContainer))
												{
													pasteAction.setEnabled(false);
													break;
												}
											}
										}
										else
										{
											pasteAction.setEnabled(false);
										}
									}
								}
							}
							else if (kind == ProjectElement.SCREEN)
							{
								// A welcome screen cannot be copied, cut or deleted, and paste is
								// off for every screen.
								IObject prjObject = prjEl.getProjectObject();
								if (prjObject instanceof IScreen)
								{
									IScreen screen = (IScreen) prjObject;
									if (screen.getScreenType() == IScreen.Types.WELCOME_SCREEN)
									{
										copyAction.setEnabled(false);
										cutAction.setEnabled(false);
										deleteAction.setEnabled(false);
									}
									pasteAction.setEnabled(false);
								}
							}
							// These run after the kind branches above and override them: on this
							// path upload ends up enabled only for PANEL, and edit is always off
							// for PANEL_LEVEL.
							if (kind == ProjectElement.PANEL_LEVEL) editAction.setEnabled(false);
							// Runs for every kind on this path, so upload is off for containers,
							// screens and leaf elements here.
							uploadProjectAction.setEnabled(kind == ProjectElement.PANEL);
							if (kind == ProjectElement.PANEL || kind == ProjectElement.PANEL_LEVEL)
							{
								if (kind == ProjectElement.PANEL)
								{
									// The paste label is set only here and in the empty selection
									// path; other kinds keep whatever label an earlier update set.
									pasteAction.setText(pasteText);
									IPanel panel = (IPanel) projectObject;
									boolean canAddElements = canAddElements(panel, pasteEl);
									// Both checks are needed because canAddElements alone passes a
									// null clipboard.
									pasteAction.setEnabled(canAddElements && pasteEl != null);
									// Inserting is not offered while a panel is selected.
									insertPanelAction.setEnabled(false);
									insertLevelAction.setEnabled(false);

								}
								else
								{
									boolean pasteFlag = false;
									// Paste onto PANEL_LEVEL needs the clipboard kind to be
									// PANEL_LEVEL or PANEL and all items to share one parent.
									// IObject clipboards record no parents, so a size of 0 also
									// passes. For the mixed PANEL and PANEL_LEVEL pair, pasteKind is
									// the first kind seen, so that pair qualifies too.
									pasteFlag = (pasteKind == ProjectElement.PANEL || pasteKind == ProjectElement.PANEL_LEVEL) && (pasteParents.size() == 1 || pasteParents.size() == 0);
									pasteAction.setText(pasteText);
									pasteAction.setEnabled(pasteFlag);
								}
							}
						}
					}
				}
				else
				{
					// Multiple selection starts from all enabled with upload off, then collects
					// flags over every element before deciding.
					setAllActionsEnabled(true);
					uploadProjectAction.setEnabled(false);
					boolean hasNotRemovable = false;
					Iterator<?> iterator = selection.iterator();
					Vector<Integer> selectionKinds = new Vector<Integer>();
					Vector<ProjectElement> selParents = new Vector<ProjectElement>();
					// hasFixedElements blocks cut and copy, hasFolder blocks cut, copy and delete,
					// and hasLevels together with panels marks a panel and level mix.
					boolean hasFixedElements = false;
					boolean hasFolder = false;
					boolean hasLevels   = false;
					Vector<IObject> panels = null;
					boolean delete = true;
					while (iterator.hasNext())
					{
						Object next = iterator.next();
						if (next instanceof ProjectElement)
						{
							ProjectElement prjEl = (ProjectElement) next;
							int kind = prjEl.getProjectKind();
							// After the first fixed element, the kind checks are skipped for the
							// remaining items, but their parents and folder kinds are still
							// gathered.
							if(!hasFixedElements){
								ProjectElement parent = prjEl.getParent();
								int parentKind = parent.getProjectKind();
								if (kind == ProjectElement.CONTAINER)
								{
									IObject prjObject = prjEl.getProjectObject();
									if (prjObject instanceof IContainer)
									{
										// A container that holds fixed children counts as fixed,
										// as does any container directly under the control folder.
										Vector<IObject> fixedChildren = ((IContainer) prjObject).getFixedChildren();
										if (fixedChildren != null && fixedChildren.size() != 0)
										{
											hasFixedElements = true;
										}
									}
									if (parentKind == ProjectElement.CONTROL_FOLDER)
									{
										hasFixedElements = true;
									}
								} else if (kind == ProjectElement.APPLICATION)
								{
									if (parentKind == ProjectElement.APPLICATION_FOLDER)
									{
										hasFixedElements = true;
									}
									if (parentKind == ProjectElement.PANEL_OPTIONAL_FOLDER)
									{
										hasNotRemovable = true;
									}
								} else if (kind == ProjectElement.FUNCTION)
								{
									if (parentKind == ProjectElement.FUNCTION_FOLDER)
									{
										hasFixedElements = true;
									}
								} else if (kind == ProjectElement.CONTROL)
								{
									if (parentKind == ProjectElement.CONTROL_FOLDER)
									{
										hasFixedElements = true;
									}
								} else if (kind == ProjectElement.SCREEN)
								{
									// delete only goes from true to false; it turns false when the
									// screen equals the welcome screen of its IPanel parent.
									if (delete)
									{
										IObject projectObject = prjEl.getProjectObject();
										IGenericContainer screenParent = projectObject.getParent();
										if (screenParent instanceof IPanel) {
											IScreen welcomeScreen = ((IPanel)screenParent).getWelcomeScreen();
											if(projectObject.equals(welcomeScreen)) {
												delete = false;//disable delete action
											}
										}
									}
								}				
								else if (kind == ProjectElement.PANEL)
								{
									
									// The vector is only tested for null to detect a mix with
									// levels; its contents are not read later.
									if (panels == null)
									{
										panels = new Vector<IObject>(1);
									}
									panels.addElement(prjEl.getProjectObject());
								}
								else if (kind == ProjectElement.PANEL_FOLDER || kind == ProjectElement.PANEL_OPTIONAL_FOLDER)
								{
									hasFolder = true;
								} else if (kind == ProjectElement.PANEL_LEVEL)
								{
									hasLevels = true;
								}
							}
							Integer intKind = new Integer(kind);
							if (selectionKinds.indexOf(intKind) == -1)
							{
								selectionKinds.addElement(intKind);
							}
							// Distinct parents; for example two panels under the same folder give
							// one parent, so cut and copy remain possible.
							ProjectElement parent = prjEl.getParent();
							if (selParents.indexOf(parent) == -1)
							{
								selParents.addElement(parent);
							}
							// Checked for every element, even after a fixed element was found.
							if (kind == ProjectElement.APPLICATION_FOLDER || kind == ProjectElement.CONTROL_FOLDER || kind == ProjectElement.CROSS_REFERENCES_FOLDER || kind == ProjectElement.FUNCTION_FOLDER)
							{
								hasNotRemovable = true;
							}
						}
					}
					// Any element of a FUNCTION, APPLICATION, CONTROL or CROSS_REFERENCES folder
					// kind, or APPLICATION under a PANEL_OPTIONAL_FOLDER parent seen before any
					// fixed element, leaves only help enabled.
					if (hasNotRemovable)
					{
						setAllActionsEnabled(false);
						helpAction.setEnabled(true);
					}
					else
					{
						// Cut and copy need one common parent, no panel folder, no
						// welcome screen, no fixed element and no mix of panels and levels. Delete
						// only needs no folder and no welcome screen.
						boolean panelsMix = hasLevels && panels != null;
						cutAction.setEnabled(!panelsMix && !hasFolder && delete && selParents.size() == 1 && !hasFixedElements);
						copyAction.setEnabled(!panelsMix && !hasFolder && delete && selParents.size() == 1 && !hasFixedElements);
						editAction.setEnabled(false);
						pasteAction.setEnabled(false);
						uploadProjectAction.setEnabled(false);
						renameAction.setEnabled(false);
						// Delete ignores the number of parents, so elements from different folders
						// can still be deleted together.
						deleteAction.setEnabled(!hasFolder && delete);

					}
				}
			}
			else if (selection == null || selection.isEmpty())
			{
				// With no selection, upload, insert panel and help are on, and edit follows the
				// overview label's selection.
				setAllActionsEnabled(false);
				//nothing is selected
				uploadProjectAction.setEnabled(true);
				insertPanelAction.setEnabled(true);
				editAction.setEnabled(OverviewComposite.textLabel.isSelected(0));

				Object[] pasteEl = projectView.canPaste();
				int pasteKind = -1;
				String pasteText = Messages.getString("Action.Paste"); //$NON-NLS-1$
				Vector<ProjectElement> pasteParents = new Vector<ProjectElement>();
				if (pasteEl != null)
				{
					Vector<Integer> allPasteKinds = new Vector<Integer>();
					// Paste stays off unless the checks below leave canPaste true and the parent
					// count passes.
					boolean canPaste = true;
					// With nothing selected, paste needs every item to be PANEL or PANEL_LEVEL, or
					// an IPanel. Project elements must also share one parent.
					for (int i = 0; i < pasteEl.length; i++)
					{
						Object pasteObj = pasteEl[i];
						int prjKind = -1;
						if (pasteObj instanceof ProjectElement)
						{
							ProjectElement prjElement = (ProjectElement) pasteObj;
							prjKind = prjElement.getProjectKind();
							if (prjKind != ProjectElement.PANEL && prjKind != ProjectElement.PANEL_LEVEL)
							{
								canPaste = false;
							}
							Integer intKind = new Integer(prjKind);
							if (allPasteKinds.indexOf(intKind) == -1)
							{
								allPasteKinds.addElement(intKind);
							}
							ProjectElement parent = prjElement.getParent();
							if (pasteParents.indexOf(parent) == -1)
							{
								pasteParents.addElement(parent);
							}
						}
						else if (pasteObj instanceof IObject)
						{
							IObject object = (IObject) pasteObj;
							if (!(object instanceof IPanel))
							{
								canPaste = false;
							}
							// Kinds are gathered only to pick the label; IObject items add no
							// parents.
							prjKind = findObjectKind(object);
							Integer intKind = new Integer(prjKind);
							if (allPasteKinds.indexOf(intKind) == -1)
							{
								allPasteKinds.addElement(intKind);
							}
						}
					}
					// The label is set only when a single kind is found; with mixed kinds the
					// label from an earlier update remains.
					if (allPasteKinds.size() == 1)
					{
						pasteKind = allPasteKinds.elementAt(0).intValue();
						if (pasteKind == ProjectElement.PANEL)
						{
							pasteText = Messages.getString("Action.PastePanel"); //$NON-NLS-1$ 
						}
						else if (pasteKind == ProjectElement.PANEL_LEVEL)
						{
							pasteText = Messages.getString("Action.PasteLevel"); //$NON-NLS-1$ 
						}
						pasteAction.setText(pasteText);
					}
					// Example: two panels copied from different folders give two parents, so paste
					// stays off from the reset above.
					if (pasteParents.size() == 1 || pasteParents.size() == 0)
					{
						pasteAction.setEnabled(canPaste);
					}
				}
				helpAction.setEnabled(true);
			}
		} catch (Throwable e) {
			throw e;
		}
		// Runs once the enabled states and labels are settled.
		ActionRegistry.updateEditActions();
	}

	/**
	 * Adds the kind only when absent, using Integer value equality, and returns the same vector it
	 * was given, changed in place.
	 */
	private Vector<Integer> putKind(int prjKind, Vector<Integer> allPasteKinds)
	{
		Integer intKind = new Integer(prjKind);
		if (allPasteKinds.indexOf(intKind) == -1)
		{
			allPasteKinds.addElement(intKind);
		}
		return allPasteKinds;
	}

	/**
	 * Maps an IObject to the ProjectElement kind constant so clipboard objects can be compared
	 * with tree element kinds.
	 */
	private int findObjectKind(IObject object)
	{
		int prjKind = -1;
		if (object != null)
		{
			// IApplication is tested before IContainer, so an object implementing both maps to
			// APPLICATION.
			// Null or any other type gives -1.
			if (object instanceof IApplication)
			{
				prjKind = ProjectElement.APPLICATION;
			}
			else if (object instanceof IContainer)
			{
				prjKind = ProjectElement.CONTAINER;
			}
			else if (object instanceof IPanel)
			{
				prjKind = ProjectElement.PANEL;
			}
			else if (object instanceof IScreen)
			{
				prjKind = ProjectElement.SCREEN;
			}
		}
		return prjKind;
	}

	/**
	 * Checks every clipboard item against the target panel and returns false at the first refusal.
	 * The operation type asked for is DROP_COPY when ProgramOptionsDialog.PASTE_AS_COPY_ENABLED is
	 * set and PASTE_CROSSREF otherwise.
	 */
	private boolean canAddElements(IPanel panel, Object[] pasteEl)
	{
		IGenericContainer.OperationType type = ProgramOptionsDialog.PASTE_AS_COPY_ENABLED ? IGenericContainer.OperationType.DROP_COPY : IGenericContainer.OperationType.PASTE_CROSSREF;
		if (pasteEl != null)
		{
			if (pasteEl instanceof IObject[])
			{
				for (int i = 0; i < pasteEl.length; i++)
				{
					IObject object = (IObject) pasteEl[i];
					// Operations are refused outright, before the panel is asked.
					if (object instanceof IOperation)
					{
						return false;
					}
					// The item's own parent is passed as the source container.
					if(!panel.canAdd(object, object.getParent(), type).isOK()){
						return false;
					}
				}
			}
			else if (pasteEl instanceof ProjectElement[])
			{
				for (int i = 0; i < pasteEl.length; i++)
				{
					ProjectElement prjElement = (ProjectElement) pasteEl[i];
					// The ProjectElement is unwrapped to its object, so the panel is asked about
					// the same kind of value as in the IObject branch.
					IObject object = prjElement.getProjectObject();
					
					int kind = prjElement.getProjectKind();
					// Only applications, containers and screens may go into a panel, the kinds
					// findObjectKind gives for them.
					if (kind != ProjectElement.APPLICATION && kind != ProjectElement.CONTAINER && kind != ProjectElement.SCREEN)
					{
						return false;
					}
					if (!panel.canAdd(object, object.getParent(), type).isOK()){
						return false;
					}
				}
			}
		}
		// A null or empty clipboard passes, as does an array of another runtime type. The
		// PANEL caller adds its own null check.
		return true;
	}

}
