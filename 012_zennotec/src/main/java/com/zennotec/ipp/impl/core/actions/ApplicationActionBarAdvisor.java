/*
 * Builds the workbench window's menu bar, cool bar and status line for a project-editing
 * application. makeActions creates and registers every action and stores it in a field, and the
 * fill methods then place those same objects into menus and tool bars, so the fill methods depend
 * on makeActions having run first. Every action passed through register is also watched for its
 * "enabled" property, and the change is copied onto the registered action with the same id. Undo
 * and redo get history drop-down lists that are rebuilt from DoManager's operation history each
 * time they are shown. The recent-projects submenu is read from and written back to the preference
 * store, and per-board help entries are added and removed as the board tracker reports boards
 * appearing, going away or the network dropping.
 */
package com.zennotec.ipp.impl.core.actions;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.ConvertToCopyAction;
import com.zennotec.ipp.core.actions.ConvertToCrossReferenceAction;
import com.zennotec.ipp.core.actions.CopyAction;
import com.zennotec.ipp.core.actions.CutAction;
import com.zennotec.ipp.core.actions.DeleteAction;
import com.zennotec.ipp.core.actions.DeleteNoteAction;
import com.zennotec.ipp.core.actions.DisconnectGroupAddressAction;
import com.zennotec.ipp.core.actions.EditKNXFlagsAction;
import com.zennotec.ipp.core.actions.EditNoteAction;
import com.zennotec.ipp.core.actions.EditSelectedAction;
import com.zennotec.ipp.core.actions.InsertActionAction;
import com.zennotec.ipp.core.actions.InsertLayerAction;
import com.zennotec.ipp.core.actions.InsertLevelAction;
import com.zennotec.ipp.core.actions.InsertNoteAction;
import com.zennotec.ipp.core.actions.InsertPanelAction;
import com.zennotec.ipp.core.actions.MarkAsDoneAction;
import com.zennotec.ipp.core.actions.MarkAsNotDoneAction;
import com.zennotec.ipp.core.actions.MoveToPasteboardAction;
import com.zennotec.ipp.core.actions.PasteAction;
import com.zennotec.ipp.core.actions.PrintAction;
import com.zennotec.ipp.core.actions.PrintAllAction;
import com.zennotec.ipp.core.actions.RedoAction;
import com.zennotec.ipp.core.actions.RenameAction;
import com.zennotec.ipp.core.actions.ResetObjectAction;
import com.zennotec.ipp.core.actions.SaveAsTemplateAction;
import com.zennotec.ipp.core.actions.SelectAllAction;
import com.zennotec.ipp.core.actions.UndoAction;
import com.zennotec.ipp.core.gui.StatusLine;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.ApplicationToolBarManager;
import com.zennotec.ipp.impl.core.BJEBoard;
import com.zennotec.ipp.impl.core.BoardTrackerGUIAdapter;
import com.zennotec.ipp.impl.core.ComfortPanelTracker;
import com.zennotec.ipp.impl.core.IComfortPanelListener;
import com.zennotec.ipp.impl.core.ProjectManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.internal.provisional.action.ToolBarContributionItem2;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * define here the actions and the associated command id
 * 
 * @see org.eclipse.ui.actions.ActionFactory
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor implements
		IPropertyChangeListener, IComfortPanelListener
{

	/** It represents the actual instance of {@link ProjectAction} class. */
	private ProjectAction exitAction;

	// window - the parent window containing the action bars.
	/**
	 * It represents the actual instance of {@link IWorkbenchWindow} interface.
	 * An {@link IWorkbenchWindow} represents a single window in a workbench.
	 */
	private IWorkbenchWindow window;

	/** */
	private MenuManager lastProjectsMenu;

	/**
	 * Submenu of the Panel menu that holds the optional module actions. It is created and filled
	 * in fillPanelMenuBar.
	 */
	private MenuManager optionalSoftwareMenu;
	/**
	 * Submenu placed at the top of the Tools menu by fillToolsMenuBar. Nothing in this class adds
	 * items to it.
	 */
	private MenuManager sortControlFramesMenu;

	/** */
	private MenuManager helpPanelsLogMenu;
	/** */
	private MenuManager helpPanelsDebugMenu;

	/** Instance of {@link Action} class */
	private Action newProjectAction,openProjectAction,closeProjectAction,saveProjectAction,saveAsProjectAction;
	/** Instance of {@link Action} class */
	private Action insertLevelAction, insertPanelAction,importGAAction, exportGAAction;
	/** Instance of {@link Action} class */
	private Action deleteGAAction,uploadProjectAction,downloadProjectAction;
	/** Instance of {@link Action} class */
	private Action printAllAction,projectInformationAction, optionsAction;
	/** Instance of {@link Action} class */
	private Action undoAction,redoAction,editNoteAction,insertNoteAction;
	/** Instance of {@link Action} class */
	private Action toPasteboardAction,saveTemplateAction,toCopyAction,toReferenceAction;
	/** Instance of {@link Action} class */
	private Action selectAllAction,searchAction,editSelectedAction,setTransmittingAction;
	/** Instance of {@link Action} class */
	private Action disconnectAction,resetAction,renameAction,insertLayerAction,insertActionAction;
	/** Instance of {@link Action} class */
	private Action deleteNoteAction,markAction,notMarkAction,panelSettingsAction;
	/** Instance of {@link Action} class */
	private Action importTranslationTableAction,exportTranslationTableAction,changeLanguageAction;
	/** Instance of {@link Action} class */
	private Action simulatedPresenceAction,calendarAction,alarmAction,faultMessagingAction;
	/** Instance of {@link Action} class */
	private Action timersAction,accessControlAction,sceneAction,logicAction,irRemoteAction;
	/** Instance of {@link Action} class */
	private Action mobileAction,simpleWeeklyAction,applicationSettingsAction,myNotesAction;
	/** Instance of {@link Action} class */
	private Action consistencyCheckAction, templatesAction, refreshUPnPAction,pluginsAction;
	/** Instance of {@link Action} class */
	private Action previewAction,showAllAction,hideAllAction,showObjectAction;
	/** Instance of {@link Action} class */
	private Action helpOpenAction,helpProjectLogAction, helpUpdatesAction,helpCheckIppUpdatesAction;
	/** Instance of {@link Action} class */
	private Action helpCheckCpUpdatesAction,helpCheckHelpUpdatesAction,helpAboutAction;

	/** Instance of the {@link CopyAction} class */
	private CopyAction copyAction;
	/** Instance of the {@link CutAction} class */
	private CutAction cutAction;
	/** Instance of the {@link PasteAction} class */
	private PasteAction pasteAction;
	/** Instance of the {@link DeleteAction} class */
	private DeleteAction deleteAction;

	/**
	 * Edit-menu items for undo and redo, built in makeUndoRedoActions. Each one builds a fresh
	 * submenu from the current history every time the menu asks for its contents.
	 */
	private CompoundContributionItem undoMenu;
	private CompoundContributionItem redoMenu;

	/**
	 * Suffix counters for generated action ids. lastPrjCounter grows by one for every
	 * recent-project action made in setLastEditedProjects. cpActionCounter grows by one for every
	 * board registered in comfortPanelChanged, and that board's log and debug entries share the
	 * same number.
	 */
	private long lastPrjCounter = 0;
	private long cpActionCounter = 0;

	/**
	 * Preference key prefix for recent-project locations. The prefix holds the operating-system
	 * user name, so each user keeps a separate list in the same store. For a user "u1", entry 0 is
	 * stored under "recent.project.location.u1.0".
	 */
	public static final String PREFIX_LOCATION = "recent.project.location."
	+ System.getProperty("user.name")
	+ ".";

	/**
	 * Matching prefix for recent-project display names. Entry n of the list is the pair of keys
	 * PREFIX_NAME+n and PREFIX_LOCATION+n, and reading stops at the first n whose name is empty.
	 */
	public static final String PREFIX_NAME = "recent.project.name."
	+ System.getProperty("user.name")
	+ ".";

	/**
	 * Plug-in preference store, read by fillLastProjectsMenu and written by setLastEditedProjects.
	 * It is a field initializer, so it runs before the constructor body and needs the Activator to
	 * be available at that point.
	 */
	private IPreferenceStore prefs = Activator.getDefault()
	.getPreferenceStore();

	/**
	 * Kept in a field so that comfortPanelChanged can refresh the whole Help menu after boards
	 * come and go.
	 */
	private MenuManager helpMenu;

	/**
	 * Maps each registered board to its entry in the panel-log submenu (table) and in the
	 * panel-debug submenu (table2). The two maps are filled, emptied and cleared together in
	 * comfortPanelChanged, so a board is either in both or in neither.
	 */
	private Hashtable<BJEBoard, HelpAction> table = new Hashtable<BJEBoard, HelpAction>();
	private Hashtable<BJEBoard, HelpAction> table2 = new Hashtable<BJEBoard, HelpAction>();

	/**
	 * Besides the usual advisor setup, the constructor hands this advisor to IPPCore and
	 * ProjectManager and publishes the window in GuiUtil. All of this happens before makeActions,
	 * so these references exist before any action is created.
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
		// The new object is not kept; the call is made only for what its constructor does with
		// this advisor.
		new IPPCore(this);
		ProjectManager.setActionAdvisor(this);

		// Sets the static GuiUtil.window from the configurer, before any action is built with it.
		GuiUtil.window = configurer.getWindowConfigurer().getWindow();
	}

	/**
	 * creates all actions and register them as part of the application window
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		// The window must be stored first, because the make methods below pass this field to the
		// action constructors. The Edit group also builds the undo and redo actions and their
		// menus through makeUndoRedoActions.
		this.window = window;
		makeProjectActions();
		makeEditActions();
		makePanelActions();
		makeToolsActions();
		makeViewActions();
		makeHelpActions();


		// Runs last, because setActionEnabled only finds actions that are already registered and
		// quietly skips any id it cannot find. This sets the start state, with no project open.
		disableStartActions();
	}

	/**
	 * Creates the Project menu actions. ProjectAction takes a label, a command id, the window and
	 * a key-binding string, and null means no shortcut. Some overloads also take an icon.
	 */
	private void makeProjectActions() {
		exitAction = new ProjectAction(Messages.getString("menu.exit"), "com.zennotec.ipp.quit",
				window, "CTRL+Q");
		// register both adds the action to the advisor's registry and subscribes this advisor to
		// its property changes (see the register override below).
		register(exitAction);

		newProjectAction = new ProjectAction(Messages.getString("menu.createproject"), "com.zennotec.ui.newWizard",
				window, "CTRL+N");
		newProjectAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_NEW);
		newProjectAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_NEW_DISABLE);
		register(newProjectAction);

		openProjectAction = new ProjectAction(Messages.getString("menu.openproject"), "com.zennotec.ipp.core.open",
				window, "CTRL+O");
		openProjectAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_OPEN);
		openProjectAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_OPEN_DISABLE);
		register(openProjectAction);

		closeProjectAction = new ProjectAction(Messages.getString("menu.closeproject"), "com.zennotec.ui.file.close", window, "CTRL+W");
		register(closeProjectAction);


		saveProjectAction = new ProjectAction(Messages.getString("menu.saveproject"), "com.zennotec.ui.file.save", window,
		"CTRL+S");
		saveProjectAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_SAVE);
		saveProjectAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_SAVE_DISABLE);
		register(saveProjectAction);

		saveAsProjectAction = new ProjectAction(Messages.getString("menu.saveasproject"), "com.zennotec.ui.file.saveAll",
				window, "CTRL+SHIFT+S");
		register(saveAsProjectAction);

		insertLevelAction = new InsertLevelAction();
		register(insertLevelAction);

		insertPanelAction = new InsertPanelAction();
		register(insertPanelAction);
		// The import icon is loaded from a path relative to this class, unlike the other icons,
		// which come from ResourceManager.
		importGAAction = new ProjectAction(
				Messages.getString("menu.importga"), ImageDescriptor.createFromFile(
						ApplicationActionBarAdvisor.class,
				"/icons/IP_TB_icons/IP_TB_import_def.png"), "com.zennotec.ipp.core.gaimport", window,
		"CTRL+I");
		register(importGAAction);

		exportGAAction = new ProjectAction(Messages.getString("menu.exportga"),
				"com.zennotec.ipp.core.gaexport", window, "CTRL+E");
		register(exportGAAction);

		deleteGAAction = new ProjectAction(Messages.getString("menu.deletega"), "com.zennotec.ipp.core.gadelete", window,
		null);
		register(deleteGAAction);

		exportTranslationTableAction  = new ProjectAction(Messages.getString("menu.export.translation"), "com.zennotec.ipp.core.exporttranslation", window,
		null);
		register(exportTranslationTableAction);

		importTranslationTableAction = new ProjectAction(Messages.getString("menu.import.translation"), "com.zennotec.ipp.core.importtranslation", window,
		null);
		register(importTranslationTableAction);

		changeLanguageAction = new ProjectAction(Messages.getString("menu.project.language"), "com.zennotec.ipp.core.changelanguage", window,
		null);
		register(changeLanguageAction);



		// The upload and download actions take their icons through the constructor. They are also
		// placed in the tool bar's "Edit 4" group in fillCoolBar.
		uploadProjectAction = new ProjectAction(Messages.getString("menu.uploadproject"),
				ResourceManager.IMAGE_DESCRIPTOR_TRANSFER_IMAGE,
				"com.zennotec.ipp.core.upload", window, null);
		register(uploadProjectAction);
		downloadProjectAction = new ProjectAction(
				Messages.getString("menu.downloadproject"),
				ResourceManager.IMAGE_DESCRIPTOR_LOAD_IMAGE,
				"com.zennotec.ipp.core.download", window, null);
		register(downloadProjectAction);

		// PrintAllAction needs the window and is registered like the others. The PrintAction
		// created below is not kept or registered here.
		printAllAction = new PrintAllAction(window);
		register(printAllAction);
		// Prints what the focused area shows, e.g. the parameters of the selected object; the action
		// binds its own shortcut (CTRL+M) when it is made.
		new PrintAction(window);

		// The options and project-information actions have no shortcut. Of the two, only
		// projectinfo is named in disableStartActions.
		optionsAction = new ProjectAction(
				Messages.getString("menu.options"), "com.zennotec.ipp.core.options", window, null);
		register(optionsAction);

		projectInformationAction = new ProjectAction(
				Messages.getString("menu.projectinfo"), "com.zennotec.ipp.core.projectinfo", window,
		null);
		register(projectInformationAction);
	}

	/**
	 * Each of undo and redo gets three parts: a registered tool-bar action that is also handed to
	 * DoManager, a CompoundContributionItem for the Edit menu, and an IMenuCreator that gives the
	 * tool-bar button a drop-down list. All three read the same DoManager history in the default
	 * context.
	 */
	private void makeUndoRedoActions() {
		undoAction = new UndoAction();
		undoAction.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_UNDO);
		undoAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_UNDO_DISABLE);
		register(undoAction);
		// Hands the action to DoManager, which keeps it alongside its own history.
		DoManager.getInstance().setUndoAction(undoAction);

		// getContributionItems is called each time the Edit menu is shown, so the list always
		// matches the current history. getUndoHistory lists operations oldest first, so looping
		// from the end puts the most recent operation at the top. With a history of [A, B, C], the
		// entries read C, B, A.
		undoMenu = new CompoundContributionItem(ActionFactory.UNDO.getId()) {
			protected IContributionItem[] getContributionItems() {

				MenuManager menumanager = new MenuManager(Messages.getString("menu.edit.undo"));

				final IUndoableOperation[] undoehistory = DoManager.getInstance().getHistory().getUndoHistory(DoManager.getDefaultContext());
				for (int j = undoehistory.length - 1; j >= 0; j--) {
					// A copy of j is needed because the anonymous Action can only capture a final
					// local variable. It is the index of the chosen operation in the history
					// snapshot.
					final int counter = j;
					Action action = new Action(undoehistory[j].getLabel()) {
						@Override
						public void run() {
							// undo step by step until the chosen operation has been undone
							IUndoableOperation[] operations = null;
							IStatus status = null;
							// The loop keeps undoing one step at a time and stops after the chosen
							// operation is undone. Before each step it records the current top,
							// and it stops when that top was the chosen one, when undo returns
							// null, or when the status is CANCEL. Picking A from [A, B, C] undoes
							// C, then B, then A, and stops after three steps.
							do {
							operations = DoManager.getInstance().getHistory().getUndoHistory(DoManager.getDefaultContext());
							status = DoManager.getInstance().undo();
							} while (
									(status != null) &&
									(status.getSeverity() != IStatus.CANCEL) &&
									(operations[operations.length -1] != undoehistory[counter])
							);
						}
					};
					ActionContributionItem menuitem = new ActionContributionItem(
							action);
					menumanager.add(menuitem);
				}
				// With an empty history the submenu would have no children, so a disabled
				// placeholder with the undo label is added instead.
				if (undoehistory.length == 0) {
					final Action n = new Action(Messages.getString("menu.edit.undo")) {

					};
					n.setEnabled(false);
					menumanager.add(new ActionContributionItem(n));
				}

				menumanager.setVisible(true);
				return new IContributionItem[] { menumanager };
			}

			// Besides reporting canUndo, this keeps the tool-bar undo action's enabled state in
			// step each time the menu item is asked.
			@Override
			public boolean isEnabled() {
				undoAction.setEnabled(DoManager.getInstance().canUndo());
				return DoManager.getInstance().canUndo();
			}
		};
		// The drop-down for the undo tool-bar button. getMenu(Control) disposes the previously
		// built menu before making a new one. getMenu(Menu) builds into a local variable, which
		// the dispose method here does not track.
		undoAction.setMenuCreator(new IMenuCreator() {
			private Menu menu;

			public void dispose() {
				if (menu != null && !menu.isDisposed()) {
					menu.dispose();
				}
				menu = null;
			}

			// Builds one entry per history operation, newest first, like the Edit submenu. Each
			// entry is filled straight into the SWT menu, where index -1 means append at the end.
			private void fillMenu(Menu parent) {
				final IUndoableOperation[] undoehistory = DoManager.getInstance().getHistory().getUndoHistory(DoManager.getDefaultContext());
				for (int j = undoehistory.length - 1; j >= 0; j--) {
					final int counter = j;
					Action action = new Action(undoehistory[j].getLabel()) {
						@Override
						public void run() {
							IUndoableOperation[] operations = null;
							// Unlike the Edit-menu version, this loop stops on any undo result
							// whose severity is not OK, not only CANCEL. Otherwise it stops once
							// the operation just undone (the recorded top) is the chosen one.
							do {
							operations = DoManager.getInstance().getHistory().getUndoHistory(DoManager.getDefaultContext());
							if (DoManager.getInstance().undo().getSeverity() == IStatus.OK) {
								if(operations[operations.length - 1] == undoehistory[counter]) {
									break;
								}
							} else break;
							} while (true);
						}
					};
					ActionContributionItem menuitem = new ActionContributionItem(
							action);
					menuitem.fill(parent, -1);
				}
			}

			public Menu getMenu(Control parent) {
				dispose();
				menu = new Menu(parent);
				fillMenu(menu);
				return menu;
			}

			public Menu getMenu(Menu parent) {
				Menu menu = new Menu(parent);
				fillMenu(menu);
				return menu;
			}
		});

		// Redo mirrors undo: it is registered and handed to DoManager, and it gets the same
		// Edit-menu item and tool-bar drop-down, but it reads the redo history.
		redoAction = new RedoAction();
		redoAction.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_REDO);
		redoAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_REDO_DISABLE);
		register(redoAction);
		DoManager.getInstance().setRedoAction(redoAction);

		// The redo history is also listed oldest first, so the loop from the end shows the
		// operation that would be redone next at the top.
		redoMenu = new CompoundContributionItem(ActionFactory.REDO.getId()) {
			protected IContributionItem[] getContributionItems() {
				MenuManager menumanager = new MenuManager(Messages.getString("menu.edit.redo"));

				final IUndoableOperation[] redoehistory = DoManager.getInstance().getHistory().getRedoHistory(DoManager.getDefaultContext());
				for (int j = redoehistory.length - 1; j >= 0; j--) {
					final int counter = j;
					Action action = new Action(redoehistory[j].getLabel()) {
						@Override
						public void run() {
							IUndoableOperation[] operations = null;
							// Redoes one step at a time until the operation that was on top before
							// a step is the chosen one. It returns early on any non-OK severity.
							// For [X, Y] with X chosen, it redoes Y and then X.
							do {
							operations = DoManager.getInstance().getHistory().getRedoHistory(DoManager.getDefaultContext());
							if (DoManager.getInstance().redo().getSeverity() == IStatus.OK) {
								if(operations[operations.length -1] == redoehistory[counter]) {
									return;
								}
							} else return;
							} while (true);
						}
					};
					ActionContributionItem menuitem = new ActionContributionItem(
							action);
					menumanager.add(menuitem);
				}
				// A disabled placeholder keeps the redo submenu from being empty when there is
				// nothing to redo.
				if (redoehistory.length == 0) {
					final Action n = new Action(Messages.getString("menu.edit.redo")) {

					};
					n.setEnabled(false);
					menumanager.add(new ActionContributionItem(n));
				}
				menumanager.setVisible(true);
				return new IContributionItem[] { menumanager };
			}

			// Like the undo item, asking whether this is enabled also pushes canRedo onto the
			// tool-bar redo action.
			@Override
			public boolean isEnabled() {
				redoAction.setEnabled(DoManager.getInstance().canRedo());
				return DoManager.getInstance().canRedo();
			}
		};
		// The drop-down for the redo tool-bar button. It follows the same rules as the undo
		// creator: only the menu made for a Control is kept in the field and disposed on the next
		// call.
		redoAction.setMenuCreator(new IMenuCreator() {
			private Menu menu;

			public void dispose() {
				if (menu != null && !menu.isDisposed()) {
					menu.dispose();
				}
				menu = null;
			}

			private void fillMenu(Menu parent) {
				final IUndoableOperation[] redoehistory = DoManager.getInstance().getHistory().getRedoHistory(DoManager.getDefaultContext());
				for (int j = redoehistory.length - 1; j >= 0; j--) {
					final int counter = j;
					Action action = new Action(redoehistory[j].getLabel()) {
						@Override
						public void run() {
							IUndoableOperation[] operations = null;
							do {
							operations = DoManager.getInstance().getHistory().getRedoHistory(DoManager.getDefaultContext());
							// A non-OK severity ends the loop first. Then the loop ends if the
							// recorded top, which is the operation just redone, is the chosen one.
							if (DoManager.getInstance().redo().getSeverity() != IStatus.OK)
								return;
							if (operations[operations.length - 1] == redoehistory[counter])
								return;
							} while(true);
						}
					};
					ActionContributionItem menuitem = new ActionContributionItem(
							action);
					menuitem.fill(parent, -1);
				}
			}

			public Menu getMenu(Control parent) {
				dispose();
				menu = new Menu(parent);
				fillMenu(menu);
				return menu;
			}

			public Menu getMenu(Menu parent) {
				Menu menu = new Menu(parent);
				fillMenu(menu);
				return menu;
			}
		});
	}

	/**
	 * Builds undo and redo first, then the clipboard, template, note, marking and object-editing
	 * actions. Copy, cut, paste and delete are kept in fields of their own classes, while the rest
	 * are kept as plain Action.
	 */
	private void makeEditActions() {
		makeUndoRedoActions();

		copyAction = new CopyAction();
		copyAction.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_COPY);
		copyAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_COPY_DISABLE);
		register(copyAction);

		// DeleteAction is the only clipboard-style action here that takes the window.
		deleteAction = new DeleteAction(window);
		register(deleteAction);

		pasteAction = new PasteAction();
		pasteAction.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_PASTE);
		pasteAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_PASTE_DISABLE);

		register(pasteAction);

		cutAction = new CutAction();
		cutAction.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_CUT);
		cutAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_CUT_DISABLE);

		register(cutAction);

		toPasteboardAction = new MoveToPasteboardAction();

		register(toPasteboardAction);

		saveTemplateAction = new SaveAsTemplateAction();
		saveTemplateAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_SAVE_TEMPLATE);
		saveTemplateAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_SAVE_TEMPLATE_DISABLE);

		register(saveTemplateAction);

		toCopyAction = new ConvertToCopyAction();
		toCopyAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_TO_COPY);
		toCopyAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_TO_COPY_DISABLE);

		register(toCopyAction);

		toReferenceAction = new ConvertToCrossReferenceAction();
		toReferenceAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_TO_REFERENCE);
		toReferenceAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_TO_REFERENCE_DISABLE);

		register(toReferenceAction);

		selectAllAction = new SelectAllAction();
		register(selectAllAction);

		// Search is an EditAction with a command id and CTRL+F. Its id, "com.zennotec.ipp.search",
		// is disabled at start.
		searchAction = new EditAction(Messages.getString("menu.edit.search"), "com.zennotec.ipp.search", window, "CTRL+F");
		register(searchAction);

		insertLayerAction = new InsertLayerAction();
		register(insertLayerAction);

		insertActionAction = new InsertActionAction();
		register(insertActionAction);

		editSelectedAction = new EditSelectedAction();
		register(editSelectedAction);

		setTransmittingAction = new EditKNXFlagsAction();
		register(setTransmittingAction);

		disconnectAction = new DisconnectGroupAddressAction();
		register(disconnectAction);

		resetAction = new ResetObjectAction();
		register(resetAction);

		insertNoteAction = new InsertNoteAction();

		insertNoteAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_INSERT_NOTE);
		insertNoteAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_INSERT_NOTE_DISABLE);
		register(insertNoteAction);

		editNoteAction = new EditNoteAction();
		editNoteAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_EDIT_NOTE);
		editNoteAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_EDIT_NOTE_DISABLE);
		register(editNoteAction);

		deleteNoteAction = new DeleteNoteAction();
		deleteNoteAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_DELETE_NOTE);
		deleteNoteAction
		.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_DELETE_NOTE_DISABLE);
		register(deleteNoteAction);

		renameAction = new RenameAction();
		register(renameAction);

		markAction = new MarkAsDoneAction();
		register(markAction);

		notMarkAction = new MarkAsNotDoneAction();
		register(notMarkAction);
	}

	/**
	 * Creates the panel and module actions. PanelAction takes no key binding. fillPanelMenuBar
	 * puts panelSettings and applicationSettings in the Panel menu itself and the rest in the
	 * optional-software submenu.
	 */
	private void makePanelActions() {

		panelSettingsAction = new PanelAction(Messages.getString("menu.panel.settings"), "com.zennotec.ipp.panel.settings", window);
		register(panelSettingsAction);

		simulatedPresenceAction = new PanelAction(Messages.getString("menu.panel.simpresence"),
				"com.zennotec.ipp.panel.simpresence", window);
		register(simulatedPresenceAction);

		calendarAction = new PanelAction(Messages.getString("menu.panel.calendar"), "com.zennotec.ipp.panel.calendar",
				window);
		register(calendarAction);

		alarmAction = new PanelAction(Messages.getString("menu.panel.alarm"), "com.zennotec.ipp.panel.alarm", window);
		register(alarmAction);

		faultMessagingAction = new PanelAction(Messages.getString("menu.panel.fault"),
				"com.zennotec.ipp.panel.fault", window);
		register(faultMessagingAction);

		timersAction = new PanelAction(Messages.getString("menu.panel.timers"), "com.zennotec.ipp.panel.timers", window);
		register(timersAction);

		accessControlAction = new PanelAction(Messages.getString("menu.panel.accesscontrol"),
				"com.zennotec.ipp.panel.accesscontrol", window);
		register(accessControlAction);

		sceneAction = new PanelAction(Messages.getString("menu.panel.scene"), "com.zennotec.ipp.panel.scene", window);
		register(sceneAction);

		// The logic action uses the command id "com.zennotec.ipp.panel.function".
		// disableStartActions refers to it by that id, not by a "logic" id.
		logicAction = new PanelAction(Messages.getString("menu.panel.logic"), "com.zennotec.ipp.panel.function", window);
		register(logicAction);

		irRemoteAction = new PanelAction(Messages.getString("menu.panel.irremote"), "com.zennotec.ipp.panel.irremote", window);
		register(irRemoteAction);

		mobileAction = new PanelAction(Messages.getString("menu.panel.mobile"), "com.zennotec.ipp.panel.mobile", window);
		register(mobileAction);

		simpleWeeklyAction = new PanelAction(Messages.getString("menu.panel.simple.weekly"),
				"com.zennotec.ipp.panel.simple.weekly", window);
		register(simpleWeeklyAction);

		applicationSettingsAction = new PanelAction(Messages.getString("menu.panel.appsettings"),
				"com.zennotec.ipp.panel.appsettings", window);
		register(applicationSettingsAction);

	}

	/**
	 * Creates the Tools menu actions. Of these, disableStartActions disables notes, consistency
	 * and templates and enables plugins. Refresh UPnP is not listed there, so it keeps the enabled
	 * state it is given when it is built.
	 */
	private void makeToolsActions() {
		myNotesAction = new ToolsAction(Messages.getString("menu.tools.mynotes"), "com.zennotec.ipp.tools.notes",
				window);
		register(myNotesAction);

		consistencyCheckAction = new ToolsAction(Messages.getString("menu.tools.consistency"),
				"com.zennotec.ipp.tools.consistency", window);
		register(consistencyCheckAction);

		templatesAction = new ToolsAction(Messages.getString("menu.tools.templates"),
				"com.zennotec.ipp.tools.templates", window);
		register(templatesAction);

		refreshUPnPAction = new ToolsAction(Messages.getString("menu.tools.refreshupnp"),
				"com.zennotec.ipp.tools.refresh.upnp", window);
		register(refreshUPnPAction);

		pluginsAction = new ToolsAction(Messages.getString("menu.tools.plugins"), "com.zennotec.ipp.tools.plugins",
				window);
		register(pluginsAction);
	}

	/**
	 * Creates the View actions. The preview action also appears in the help tool bar. The show and
	 * hide actions are disabled at start.
	 */
	private void makeViewActions() {
		previewAction = new ViewAction(Messages.getString("menu.preview"),
				ResourceManager.IMAGE_DESCRIPTOR_PREVIEW, "com.zennotec.ipp.view.preview",
				window, "F10");
		register(previewAction);

		showAllAction = new ViewAction(Messages.getString("menu.view.showall"), "com.zennotec.ipp.view.show",
				window, null);
		register(showAllAction);

		hideAllAction = new ViewAction(Messages.getString("menu.view.hideall"), "com.zennotec.ipp.view.hide",
				window, null);
		register(hideAllAction);

		// This action has an empty label and is added to no menu or tool bar in this class. The F9
		// string passed to ViewAction is its only entry point here.
		showObjectAction = new ViewAction("", "com.zennotec.ipp.view.show.object", window, "F9");
		register(showObjectAction);
	}

	/**
	 * Creates the Help actions, with F1 for contents. The four update-related ids are explicitly
	 * enabled in disableStartActions. The per-board log and debug entries are made later, in
	 * comfortPanelChanged.
	 */
	private void makeHelpActions() {
		helpOpenAction = new HelpAction(Messages.getString("menu.help.contents"), "com.zennotec.ipp.help.open", window,
		"F1");
		helpOpenAction
		.setImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_HELP);
		helpOpenAction.setDisabledImageDescriptor(ResourceManager.IMAGE_DESCRIPTOR_HELP_DISABLE);
		register(helpOpenAction);

		helpUpdatesAction = new HelpAction(Messages.getString("menu.help.updates"), "com.zennotec.ipp.help.updates",
				window, null);
		register(helpUpdatesAction);

		helpCheckIppUpdatesAction = new HelpAction(Messages.getString("menu.help.check.ipp.updates"),
				"com.zennotec.ipp.help.check.ipp.updates", window, null);
		register(helpCheckIppUpdatesAction);

		helpCheckCpUpdatesAction = new HelpAction(Messages.getString("menu.help.check.cp.updates"),
				"com.zennotec.ipp.help.check.cp.updates", window, null);
		register(helpCheckCpUpdatesAction);

		helpCheckHelpUpdatesAction = new HelpAction(Messages.getString("menu.help.check.help.updates"),
				"com.zennotec.ipp.help.check.help.updates", window, null);
		register(helpCheckHelpUpdatesAction);

		helpProjectLogAction = new HelpAction(Messages.getString("menu.help.logproject"),
				"com.zennotec.ipp.help.projectlog", window, null);
		register(helpProjectLogAction);

		helpAboutAction = new HelpAction(Messages.getString("menu.help.about"),
				"com.zennotec.ipp.help.about", window, null);
		register(helpAboutAction);

	}

	/**
	 * Fills the menu bar with plug-ins.
	 * 
	 * @param menuBar
	 *            the menu manager for the menu bar
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		// The order of these calls is the left-to-right order of the menus in the menu bar.
		fillProjectMenuBar(menuBar);
		fillEditMenuBar(menuBar);
		fillPanelMenuBar(menuBar);
		fillToolsMenuBar(menuBar);
		fillViewMenuBar(menuBar);
		fillHelpMenuBar(menuBar);
	}

	/**
	 * Reads the saved recent-project pairs at indices 0, 1, 2 and onward until a name is empty,
	 * which is also what the preference store returns for a key that is not set. Each pair goes to
	 * the front of the list, so saved entries 0=A, 1=B and 2=C give [C, B, A]. Passing that list
	 * to setLastEditedProjects rebuilds the menu as A, B, C and writes A, B and C back to indices
	 * 0, 1 and 2, which is the order they were read in.
	 */
	private void fillLastProjectsMenu() {
		// fill last edited from preferences
		Vector<String[]> projects = new Vector<String[]>();
		int count = 0;
		while (true) {
			String prj[] = new String[] {
					prefs.getString(PREFIX_NAME + count),
					prefs.getString(PREFIX_LOCATION + count) };
			// The stop test checks only the name. A location saved without a name at that index
			// ends the list there.
			if (prj[0] == null || prj[0].equals("")) {
				break;
			} else {
				projects.insertElementAt(prj, 0);
				count++;
			}
		}
		// The read entries are appended, in [C, B, A] order, to the vector that ProjectManager
		// returns.
		Vector<String[]> prjs = ProjectManager.getLastEditedProjects();
		for (int i = 0; i < projects.size(); i++) {
			prjs.addElement(projects.elementAt(i));
		}
		// This depends on lastProjectsMenu, which fillProjectMenuBar assigns just before calling
		// this method.
		setLastEditedProjects(projects);
	}

	/**
	 * The recent-projects submenu must be created before fillLastProjectsMenu, because
	 * setLastEditedProjects clears it and fills it. The Project menu is also handed to
	 * ActionRegistry, so other code can reach it.
	 */
	private void fillProjectMenuBar(IMenuManager menuBar) {
		MenuManager projectMenu = new MenuManager(Messages.getString("menu.project"), "project");
		menuBar.add(projectMenu);

		// Project menu -> last edited projects
		this.lastProjectsMenu = new MenuManager( Messages.getString("menu.lastprojects"), "lastprojects");
		fillLastProjectsMenu();
		ActionRegistry.setProjectMenu(projectMenu);
		projectMenu.add(newProjectAction);
		projectMenu.add(openProjectAction);
		projectMenu.add(this.lastProjectsMenu);
		projectMenu.add(closeProjectAction);
		projectMenu.add(new Separator());
		projectMenu.add(saveProjectAction);
		projectMenu.add(saveAsProjectAction);
		projectMenu.add(new Separator());
		projectMenu.add(this.insertLevelAction);
		projectMenu.add(this.insertPanelAction);
		projectMenu.add(new Separator());
		// A named anchor just before the group-address actions. Other contributors can add items
		// there by the id "Project_GA".
		final GroupMarker gm = new GroupMarker("Project_GA");
		projectMenu.add(gm);
		projectMenu.add(this.importGAAction);
		projectMenu.add(this.exportGAAction);
		projectMenu.add(this.deleteGAAction);
		projectMenu.add(new Separator());
		projectMenu.add(this.uploadProjectAction);
		projectMenu.add(this.downloadProjectAction);
		projectMenu.add(new Separator());
		projectMenu.add(this.printAllAction);
		projectMenu.add(new Separator());
		projectMenu.add(this.projectInformationAction);

		projectMenu.add(this.optionsAction);
		projectMenu.add(new Separator());
		projectMenu.add(this.importTranslationTableAction);
		projectMenu.add(this.exportTranslationTableAction);
		projectMenu.add(this.changeLanguageAction);
		projectMenu.add(new Separator());

		// Exit comes last, after a separator.
		projectMenu.add(exitAction);
	}

	/**
	 * Builds the Edit menu and hands it to ActionRegistry. The "Edit_Search" marker is created
	 * first but added just after the search action, so contributions to that group appear right
	 * below search.
	 */
	private void fillEditMenuBar(IMenuManager menuBar) {
		MenuManager editMenu = new MenuManager(Messages.getString("menu.edit"), "edit");
		menuBar.add(editMenu);
		final GroupMarker gm = new GroupMarker("Edit_Search");
		ActionRegistry.setEditMenu(editMenu);
		// These items come from makeUndoRedoActions and rebuild their submenus on each display.
		editMenu.add(this.undoMenu);
		editMenu.add(this.redoMenu);
		editMenu.add(new Separator());
		editMenu.add(this.cutAction);
		editMenu.add(this.copyAction);
		editMenu.add(this.pasteAction);
		editMenu.add(this.toPasteboardAction);
		editMenu.add(new Separator());
		editMenu.add(this.saveTemplateAction);
		editMenu.add(this.toCopyAction);
		editMenu.add(this.toReferenceAction);
		editMenu.add(new Separator());
		editMenu.add(selectAllAction);
		editMenu.add(this.searchAction);
		editMenu.add(gm);
		editMenu.add(new Separator());
		editMenu.add(this.deleteAction);
		editMenu.add(this.renameAction);
		editMenu.add(new Separator());
		editMenu.add(this.insertLayerAction);
		editMenu.add(this.insertActionAction);
		editMenu.add(new Separator());
		editMenu.add(this.editSelectedAction);
		editMenu.add(this.setTransmittingAction);
		editMenu.add(this.disconnectAction);
		editMenu.add(this.resetAction);
		editMenu.add(new Separator());
		editMenu.add(this.insertNoteAction);
		editMenu.add(this.editNoteAction);
		editMenu.add(this.deleteNoteAction);
		editMenu.add(this.markAction);
		editMenu.add(this.notMarkAction);
	}

	/**
	 * Builds the Panel menu and its optional-software submenu. The menu listener runs before each
	 * display and sets each listed action's enabled flag again to its current value.
	 */
	private void fillPanelMenuBar(IMenuManager menuBar) {
		MenuManager panelMenu = new MenuManager(Messages.getString("menu.panel"), "Panel");
		this.optionalSoftwareMenu = new MenuManager(Messages.getString("menu.panel.optsoft"), "Optional Software Modules");

		menuBar.add(panelMenu);
		panelMenu.add(this.panelSettingsAction);

		panelMenu.add(this.optionalSoftwareMenu);

		this.optionalSoftwareMenu.add(this.calendarAction);
		this.optionalSoftwareMenu.add(this.timersAction);

		this.optionalSoftwareMenu.add(this.sceneAction);
		this.optionalSoftwareMenu.add(this.logicAction);

		this.optionalSoftwareMenu.add(this.simulatedPresenceAction);
		this.optionalSoftwareMenu.add(this.alarmAction);
		this.optionalSoftwareMenu.add(this.faultMessagingAction);

		this.optionalSoftwareMenu.add(this.accessControlAction);
		this.optionalSoftwareMenu.add(this.irRemoteAction);
		this.optionalSoftwareMenu.add(this.mobileAction);
		this.optionalSoftwareMenu.add(this.simpleWeeklyAction);

		panelMenu.add(this.applicationSettingsAction);

		panelMenu.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				simulatedPresenceAction.setEnabled(simulatedPresenceAction
						.isEnabled());
				calendarAction.setEnabled(calendarAction.isEnabled());
				alarmAction.setEnabled(alarmAction.isEnabled());
				faultMessagingAction.setEnabled(faultMessagingAction
						.isEnabled());
				timersAction.setEnabled(timersAction.isEnabled());
				accessControlAction.setEnabled(accessControlAction.isEnabled());
				sceneAction.setEnabled(sceneAction.isEnabled());
				logicAction.setEnabled(logicAction.isEnabled());
				irRemoteAction.setEnabled(irRemoteAction.isEnabled());
				mobileAction.setEnabled(mobileAction.isEnabled());
				panelSettingsAction.setEnabled(panelSettingsAction.isEnabled());
				applicationSettingsAction
				.setEnabled(applicationSettingsAction.isEnabled());

			}

		});
	}

	/**
	 * Creates the Tools menu with the empty "Sort control frames" submenu first, followed by the
	 * tool actions.
	 */
	private void fillToolsMenuBar(IMenuManager menuBar) {
		MenuManager toolsMenu = new MenuManager(Messages.getString("menu.tools"), "Tools");
		this.sortControlFramesMenu = new MenuManager(Messages.getString("menu.tools.sort"), "Sort control frames");
		menuBar.add(toolsMenu);

		toolsMenu.add(this.sortControlFramesMenu);

		toolsMenu.add(this.myNotesAction);
		toolsMenu.add(this.consistencyCheckAction);
		toolsMenu.add(this.templatesAction);
		toolsMenu.add(this.refreshUPnPAction);
		toolsMenu.add(this.pluginsAction);
	}

	/**
	 * The View menu lists preview, show all and hide all.
	 */
	private void fillViewMenuBar(IMenuManager menuBar) {
		MenuManager viewMenu = new MenuManager(Messages.getString("menu.view"), "View");
		menuBar.add(viewMenu);

		viewMenu.add(this.previewAction);
		viewMenu.add(this.showAllAction);
		viewMenu.add(this.hideAllAction);
	}
	/**
	 * Builds the Help menu with the two per-board submenus. The advisor joins the board tracker
	 * only at the end, because the comfortPanelChanged callback adds entries to helpPanelsLogMenu
	 * and helpPanelsDebugMenu and refreshes helpMenu, so all three must already exist.
	 */
	private void fillHelpMenuBar(IMenuManager menuBar) {
		this.helpMenu = new MenuManager(Messages.getString("menu.help"), "help");
		this.helpPanelsLogMenu = new MenuManager(
				Messages.getString("menu.help.logpanel"), "Log file from Panel");
		this.helpPanelsDebugMenu = new MenuManager(
				Messages.getString("menu.help.debugpanel"), "Debug file from Panel");

		menuBar.add(this.helpMenu);
		this.helpMenu.add(this.helpOpenAction);


		this.helpMenu.add(this.helpPanelsLogMenu); // log-file from panel
		this.helpMenu.add(this.helpPanelsDebugMenu); // debug-file from panel

		this.helpMenu.add(this.helpProjectLogAction);// log-file from project

		this.helpMenu.add(this.helpUpdatesAction);
		this.helpMenu.add(this.helpCheckIppUpdatesAction);
		this.helpMenu.add(this.helpCheckCpUpdatesAction);
		this.helpMenu.add(this.helpCheckHelpUpdatesAction);
		this.helpMenu.add(this.helpAboutAction);
		BoardTrackerGUIAdapter.addListener(this);
	}

	/**
	 * Fills the cool bar with actions.
	 */
	protected void fillCoolBar(ICoolBarManager coolBar) {
		// The main tool bar. Cut, copy and paste are added through appendToGroup("Edit"), and the
		// later groups through their named separators, so each item's place follows the tool-bar
		// manager's group rules rather than just the order of these calls.
		final ToolBarManager fileToolBar = new ApplicationToolBarManager(SWT.FLAT | SWT.LEFT, true);
		
		fileToolBar.add(this.newProjectAction);
		fileToolBar.add(this.openProjectAction);
		fileToolBar.add(this.saveProjectAction);
		fileToolBar.add(new Separator());
		fileToolBar.add(new GroupMarker("Edit"));
		fileToolBar.add(this.importGAAction);
		fileToolBar.add(new Separator());
		fileToolBar.add(this.undoAction);
		fileToolBar.add(this.redoAction);
		fileToolBar.add(new Separator());
		fileToolBar.appendToGroup("Edit", this.cutAction);
		fileToolBar.appendToGroup("Edit", this.copyAction);
		fileToolBar.appendToGroup("Edit", this.pasteAction);
		fileToolBar.add(new Separator("Edit 2"));
		fileToolBar.appendToGroup("Edit 2", this.deleteAction);
		fileToolBar.appendToGroup("Edit 2", this.saveTemplateAction);
		fileToolBar.appendToGroup("Edit 2", this.toCopyAction);
		fileToolBar.appendToGroup("Edit 2", this.toReferenceAction);
		fileToolBar.add(new Separator("Edit 4"));
		fileToolBar.appendToGroup("Edit 4", this.uploadProjectAction);
		fileToolBar.appendToGroup("Edit 4", this.downloadProjectAction);
		// The "Image" separator gets no items in this method.
		fileToolBar.add(new Separator("Image"));

		fileToolBar.add(new Separator("Edit note"));
		fileToolBar.appendToGroup("Edit note", this.insertNoteAction);
		fileToolBar.appendToGroup("Edit note", this.editNoteAction);
		fileToolBar.appendToGroup("Edit note", this.deleteNoteAction);

		// The main tool bar is wrapped in a contribution item with the id "main" before it is
		// added to the cool bar.
		coolBar.add(new ToolBarContributionItem2(fileToolBar, "main"));

		// A second, right-aligned tool bar with preview and help contents, added to the cool bar
		// directly as a manager.
		ToolBarManager helpToolBar = new ApplicationToolBarManager(SWT.FLAT | SWT.RIGHT);
		helpToolBar.add(new Separator("group.help"));
		helpToolBar.add(this.previewAction);
		helpToolBar.add(this.helpOpenAction);
		coolBar.add(helpToolBar);
	}

	/**
	 * Enables or disables the registered action with the given id.
	 * 
	 * @param actionId
	 *            an ActionId
	 */
	public void setActionEnabled(String actionId, boolean enabled) {
		IAction action = getAction(actionId);
		if (action != null) {
			action.setEnabled(enabled);
		}
	}

	/**
	 * Sets the start state before any project is open. Most ids are disabled, while the update
	 * checks and plugins are explicitly enabled. Ids with no registered action are skipped by
	 * setActionEnabled, so the list can name actions that this class does not create.
	 */
	private void disableStartActions() {
		setActionEnabled("com.zennotec.ui.file.close", false);
		setActionEnabled("com.zennotec.ui.file.save", false);
		setActionEnabled("com.zennotec.ui.file.saveAll", false);
		setActionEnabled("com.zennotec.ipp.core.insertlevel", false);
		setActionEnabled("com.zennotec.ipp.core.insertpanel", false);
		setActionEnabled("com.zennotec.ui.file.print", false);
		setActionEnabled("com.zennotec.ui.core.print", false);
		setActionEnabled("com.zennotec.ipp.core.projectinfo", false);
		setActionEnabled("com.zennotec.ipp.core.gaimport", false);
		setActionEnabled("com.zennotec.ipp.core.gaexport", false);
		setActionEnabled("com.zennotec.ipp.core.gadelete", false);
		setActionEnabled("com.zennotec.ipp.core.upload", false);
		setActionEnabled("com.zennotec.ipp.core.download", false);
		setActionEnabled("com.zennotec.ipp.edit.tocopy", false);
		setActionEnabled("com.zennotec.ipp.edit.toreference", false);
		setActionEnabled("com.zennotec.ipp.edit.deletenote", false);
		setActionEnabled("com.zennotec.ipp.edit.dissconnect", false);
		setActionEnabled("com.zennotec.ipp.edit.editnote", false);
		setActionEnabled("com.zennotec.ipp.edit.editselected", false);
		setActionEnabled("com.zennotec.ipp.edit.insertaction", false);
		setActionEnabled("com.zennotec.ipp.edit.insertlayer", false);
		setActionEnabled("com.zennotec.ipp.edit.insertnote", false);
		setActionEnabled("com.zennotec.ipp.edit.mark", false);
		setActionEnabled("com.zennotec.ipp.edit.rename", false);
		setActionEnabled("com.zennotec.ipp.edit.reset", false);
		setActionEnabled("com.zennotec.ipp.edit.savetemplate", false);
		setActionEnabled("com.zennotec.ipp.edit.selectall", false);
		setActionEnabled("com.zennotec.ipp.edit.settransmitting", false);
		setActionEnabled("com.zennotec.ipp.edit.topasteboard", false);
		setActionEnabled("com.zennotec.ipp.help.bjecontact", false);
		setActionEnabled("com.zennotec.ipp.help.bjeonline", false);
		setActionEnabled("com.zennotec.ipp.help.forums", false);
		setActionEnabled("com.zennotec.ipp.help.updates", true);
		setActionEnabled("com.zennotec.ipp.help.check.ipp.updates", true);
		setActionEnabled("com.zennotec.ipp.help.check.cp.updates", true);
		setActionEnabled("com.zennotec.ipp.help.check.help.updates", true);
		setActionEnabled("com.zennotec.ipp.panel.appsettings", false);
		setActionEnabled("com.zennotec.ipp.panel.simpresence", false);
		setActionEnabled("com.zennotec.ipp.panel.calendar", false);
		setActionEnabled("com.zennotec.ipp.panel.alarm", false);
		setActionEnabled("com.zennotec.ipp.panel.fault", false);
		setActionEnabled("com.zennotec.ipp.panel.timers", false);
		setActionEnabled("com.zennotec.ipp.panel.accesscontrol", false);
		setActionEnabled("com.zennotec.ipp.panel.scene", false);
		setActionEnabled("com.zennotec.ipp.panel.function", false);
		setActionEnabled("com.zennotec.ipp.panel.mobile", false);
		setActionEnabled("com.zennotec.ipp.panel.simple.weekly", false);
		setActionEnabled("com.zennotec.ipp.panel.settings", false);
		setActionEnabled("com.zennotec.ipp.core.importtranslation", false);
		setActionEnabled("com.zennotec.ipp.core.exporttranslation", false);
		setActionEnabled("com.zennotec.ipp.core.changelanguage", false);
		setActionEnabled("com.zennotec.ipp.tools.consistency", false);
		setActionEnabled("com.zennotec.ipp.tools.notes", false);
		setActionEnabled("com.zennotec.ipp.tools.plugins", true);
		setActionEnabled("com.zennotec.ipp.tools.templates", false);
		setActionEnabled("com.zennotec.ipp.view.preview", false);
		setActionEnabled("com.zennotec.ipp.view.hide", false);
		setActionEnabled("com.zennotec.ipp.view.show", false);
		setActionEnabled("com.zennotec.ipp.panel.irremote", false);
		setActionEnabled("com.zennotec.ipp.search", false);
		setActionEnabled("com.zennotec.ipp.edit.notmark", false);
	}

	/**
	 * Takes pairs of {name, location} and rebuilds the recent-projects submenu from the last
	 * element to the first. Each entry is a new ProjectAction with a fresh id
	 * "com.zennotec.ipp.core.last.<n>", and the location serves as both its label and its
	 * description. The submenu must already exist, which happens once fillProjectMenuBar has run.
	 */
	public void setLastEditedProjects(Vector<String[]> projects) {
		// Clearing first means repeated calls replace the entries instead of adding more.
		if (!this.lastProjectsMenu.isEmpty()) {
			this.lastProjectsMenu.removeAll();
		}
		for (int i = projects.size() - 1; i >= 0; i--) {
			final String[] projectData = projects.elementAt(i);
			Action lpAction = new ProjectAction(projectData[1],
					"com.zennotec.ipp.core.last." + this.lastPrjCounter++, window, null);
			lpAction.setDescription(projectData[1]);
			register(lpAction);
			this.lastProjectsMenu.add(lpAction);
			// save it to the preferences
			this.prefs.setValue(PREFIX_LOCATION + (projects.size() - 1 - i),
					projectData[1]);
			this.prefs.setValue(PREFIX_NAME + (projects.size() - 1 - i),
					projectData[0]);
		}
	}

	/**
	 * @see org.eclipse.ui.application.ActionBarAdvisor#fillStatusLine(org.eclipse.jface.action.IStatusLineManager)
	 */
	protected void fillStatusLine(IStatusLineManager statusLine) {
		// The status line holds one StatusLine contribution that wraps the manager it is added to.
		StatusLine sl = new StatusLine(statusLine);
		statusLine.add(sl);
	}

	/**
	 * @see org.eclipse.ui.application.ActionBarAdvisor#register(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void register(IAction action) {
		super.register(action);
		action.addPropertyChangeListener(this);
	}

	/**
	 * Stops listening to property changes of the given action.
	 */
	public void unregister(IAction action) {
		action.removePropertyChangeListener(this);
	}

	/**
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if ("enabled".equals(event.getProperty())) {
			setActionEnabled(((IAction) event.getSource()).getId(),
					((Boolean) event.getNewValue()).booleanValue());
		}
	}

	/**
	 * @see com.zennotec.ipp.impl.core.IComfortPanelListener#comfortPanelChanged(com.zennotec.ipp.impl.core.BJEBoard,
	 *      int)
	 */
	public void comfortPanelChanged(BJEBoard board, int eventType) {
		if (board == null) {
			return;
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();
		if (display != null && !display.isDisposed()) {
			try {
				boolean needUpdateAll = true;
				HelpAction helpAction = null;
				HelpAction helpAction2 = null;
				switch (eventType) {
				case ComfortPanelTracker.REGISTERED:
					// Duplicates are detected by IP_ADDRESS, not by key equality, so a second
					// board object with the same address returns at once, without menu entries or
					// a menu refresh.
					for (final Iterator<BJEBoard> iterator = this.table.keySet().iterator(); iterator.hasNext();) {
						if (iterator.next().IP_ADDRESS
								.equals(board.IP_ADDRESS))
							return;
					}
					// Each log entry gets the id "com.zennotec.ipp.help.panellog." plus the counter,
					// and then the counter is incremented. The counter is never reset, so a board
					// that is removed and added again gets a new id rather than reusing an old
					// one.
					helpAction = new HelpAction(board.DESCRIPTION_TEXT + "\t",
							"com.zennotec.ipp.help.panellog." + this.cpActionCounter++,
							window, null);
					helpAction.setDescription("zzzzz");
					helpAction.setBoard(board);
					register(helpAction);
					if (this.table.size() == 0) {
						needUpdateAll = true;
					}
					// Both tables are keyed by the board object, so UNREGISTERED finds the entries
					// through BJEBoard's equals and hashCode, not through the IP_ADDRESS
					// comparison used above.
					this.table.put(board, helpAction);
					this.helpPanelsLogMenu.add(helpAction);

					// The debug entry reuses the number just taken by the log entry. With
					// cpActionCounter at 4, the log entry gets "panellog.4", the counter becomes
					// 5, and the debug entry gets "paneldebug.4".
					helpAction2 = new HelpAction(board.DESCRIPTION_TEXT + "\t",
							"com.zennotec.ipp.help.paneldebug."
							+ (this.cpActionCounter - 1),
							window, null);
					helpAction2.setDescription("debug");
					helpAction2.setBoard(board);
					register(helpAction2);
					this.table2.put(board, helpAction2);
					this.helpPanelsDebugMenu.add(helpAction2);
					break;
				case ComfortPanelTracker.UNREGISTERED:
					// The log entry is removed from its submenu by its action id, and then this
					// advisor stops listening to it. An unknown board does nothing here, but the
					// menu is still refreshed below.
					if (this.table.containsKey(board)) {
						helpAction = this.table.remove(board);
						this.helpPanelsLogMenu.remove(helpAction.getId());
						unregister(helpAction);
						if (this.table.size() == 0) {
							// the last board has been removed
							needUpdateAll = true;
						}

						// table2 is read without a containsKey check, which relies on REGISTERED
						// having filled both tables together.
						helpAction2 = this.table2.remove(board);
						this.helpPanelsDebugMenu.remove(helpAction2.getId());
						unregister(helpAction2);
					}
					break;
				// Clears both submenus and both maps in one step. The actions' property listeners
				// are not removed here.
				case ComfortPanelTracker.LAN_DISCONNECTED: // all boards removed
					this.helpPanelsLogMenu.removeAll();
					this.helpPanelsDebugMenu.removeAll();
					this.table.clear();
					this.table2.clear();
					needUpdateAll = true;
					break;
				default:
					break;
				} // end of switch (eventType)
				// updateAll(true) forces the Help menu and its submenus to be rebuilt. The else
				// branch refreshes only the two per-board submenus.
				if (needUpdateAll) {
					this.helpMenu.updateAll(true);
					needUpdateAll = false;
				} else {
					this.helpPanelsLogMenu.update();
					this.helpPanelsDebugMenu.update();
				}
			} catch (Throwable t) {
				// The log message names this class, the method and the board's string form, and
				// the Throwable is attached.
				Activator.log(IStatus.ERROR, this.getClass().getName() + ' '
						+ "comfortPanelChanged(): " + board, t);
			}
		} // end of if
	} // end of comfortPanelChanged
}
