/*
 * Shows the active project as a JFace tree and carries out the project commands on it. A
 * ProjectModel, kept in a static field, feeds the viewer through the content and label providers,
 * and the tree's selection, double-click, F2 and mouse events lead to the edit and in-place rename
 * handlers. Copy, cut and paste go through the ActionRegistry paste list, with the static cutMode
 * deciding whether pasted panels and levels are moved or copied. Panels dragged with DND are moved
 * between levels. Object change events either update one element's name or schedule an
 * asynchronous rebuild, which replaces the model and restores what was expanded and selected.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.ObjectLibraryDependence;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.dialogs.UploadProjectDialogImpl;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.dialogs.NewPanelDialog;
import com.zennotec.ipp.impl.library.overview.OverviewComposite;
import com.zennotec.ipp.impl.library.overview.TreeUtilities;
import com.zennotec.ipp.impl.library.overview.tree.actions.ActionsFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree view of the project: levels, panels and their navigation structure, plus the cross
 * reference folders. It opens the editor of the selected element and carries the commands of the
 * project tree (insert level or panel, rename, copy, cut, paste, delete, upload). The tree is kept
 * in step with the project objects through their change events.
 */
public class ProjectTreeView implements IDoubleClickListener, ISelectionChangedListener, IMenuListener,
		TreeListener, IObjectListener {

	/** the actions of the project tree */
	public ActionsFactory actionsFactory;
	/** the overview holding this tree */
	public OverviewComposite overview;

	/**
	 * Static and shared by all instances, like the templates model: the model of the most recently
	 * built view.
	 */
	private static ProjectModel model;
	/** panels and levels cut to the clipboard; they leave the project until they are pasted */
	private static boolean cutMode = false;

	/**
	 * Set to null by dispose; scheduleRebuild's runnable checks it before rebuilding.
	 */
	private TreeViewer fViewer;
	private ProjectContentProvider contentProvider;
	private ProjectLabelProvider labelProvider;
	private MenuManager menuMgr;
	private Menu fContextMenu;
	private TreeEditor editor;
	private LibraryArea library;
	private IPExpandBar bar;
	/**
	 * Kept so that each rebuild can hand the listener on to the new model.
	 */
	private IObjectListener templateListener;
	/**
	 * Object last opened by editAction or chosen by selectObjectElement. getSelectedPanel falls
	 * back to its panel, and refreshElements shows it again.
	 */
	private IObject editObject;
	private String editorId;
	/**
	 * Snapshot taken by expandTree, restored and cleared by undoExpand.
	 */
	private Object[] expandedBeforePrint;
	/**
	 * While true, further change events add no runnable, so a burst of events leads to one
	 * rebuild.
	 */
	private boolean rebuildPending = false;
	/**
	 * Set by a second click on the selected item and cleared by a double click. renameAction drops
	 * a mouse-started rename when this is false.
	 */
	private boolean doRename = false;
	private boolean renameWithMouse = false;
	/** True while a rename's error dialog is open: the focus it takes finishes no rename. */
	private boolean renameErrorShown = false;
	/**
	 * Item of the last left-button release. A later release on the same item arms a rename.
	 */
	private TreeItem mouseClickItem = null;

	/**
	 * createPartControl runs before actionsFactory is assigned, so any selection event fired while
	 * building finds it null; selectionChanged checks for that.
	 */
	public ProjectTreeView(OverviewComposite overview, Composite parent) {
		this.overview = overview;
		createPartControl(parent);
		actionsFactory = new ActionsFactory(this);
	}

	/**
	 * Model of the view built or rebuilt last, or null once a view has been disposed.
	 */
	public static ProjectModel getProjectModelInstance() {
		return model;
	}

	/**
	 * @return the panel the object belongs to, or null
	 */
	public static IPanel getRoot(IObject object) {
		// Climbs the parents until a panel is found. A null object, or one with no panel above it,
		// gives null.
		IObject tmp = object;
		while (tmp != null && !(tmp instanceof IPanel))
			tmp = tmp.getParent();
		return (IPanel) tmp;
	}

	/**
	 * Assigns every group address held by the node and its children to the object, or releases
	 * them.
	 */
	public static void walkGAs(IObject obj, ConfigNode node, boolean assign, IPanel panel) {
		// Depth-first over the config subtree. Only property values that are GroupAddress
		// instances are touched, and panel is passed on only when assigning.
		if (node == null)
			return;
		Map<String, Object> props = node.getProperties();
		if (props != null) {
			for (Object value : props.values()) {
				if (value instanceof GroupAddress) {
					if (assign)
						((GroupAddress) value).assignTo(obj, panel);
					else
						((GroupAddress) value).unassignFrom(obj);
				}
			}
		}
		// Recurses into every child, so the addresses of the whole subtree are handled, not just
		// the node's own.
		for (int i = 0; i < node.getChildrenCount(); i++)
			walkGAs(obj, node.getChildAt(i), assign, panel);
	}

	public TreeViewer getViewer() {
		return fViewer;
	}

	private void createPartControl(Composite parent) {
		// SWT.MULTI allows several rows to be selected, which copy, cut, delete and panel dragging
		// work on.
		Tree tree = new TreeUtilities.CTree(parent, SWT.MULTI, false);
		fViewer = new TreeViewer(tree);
		tree.setBackground(ColorHolder.libraryBackgroundColor);
		tree.setLayout(new FillLayout());
		tree.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Hash lookup speeds up finding the item of an element when refreshing single elements or
		// setting the selection.
		fViewer.setUseHashlookup(true);
		fViewer.setAutoExpandLevel(1);
		fViewer.addSelectionChangedListener(this);
		contentProvider = new ProjectContentProvider();
		labelProvider = new ProjectLabelProvider(fViewer);
		fViewer.setLabelProvider(labelProvider);
		fViewer.setContentProvider(contentProvider);
		fViewer.setSorter(new ProjectTreeSorter());
		fViewer.addDoubleClickListener(this);
		// One listener takes the measure, erase and paint events, so the rows are drawn by
		// ProjectTreeItemPaintListener.
		ProjectTreeItemPaintListener paintListener = new ProjectTreeItemPaintListener();
		tree.addListener(SWT.MeasureItem, paintListener);
		tree.addListener(SWT.EraseItem, paintListener);
		tree.addListener(SWT.PaintItem, paintListener);
		tree.addTreeListener(this);
		// Plain widget selection updates the overview's buttons. selectionChanged, by contrast,
		// only updates the global action handlers.
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				treeSelected();
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			// A double click cancels a rename armed by the first click's release, so
			// double-clicking opens the editor instead.
			public void mouseDoubleClick(MouseEvent e) {
				doRename = false;
			}

			public void mouseUp(MouseEvent e) {
				mouseReleased(e);
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.F2)
					renameAction();
			}
		});

		// The new model replaces the static one, and the providers are set before setInput so that
		// the first fill uses them.
		model = new ProjectModel(this);
		fViewer.setInput(model);

		menuMgr = new MenuManager(Messages.getString("ProjectTreeView.ProjectPopupMenu"));
		// The menu is emptied on each show and filled again by menuAboutToShow, so it follows the
		// current selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this);
		fContextMenu = menuMgr.createContextMenu(tree);
		tree.setMenu(fContextMenu);

		// Hosts the text field of an in-place rename; grabHorizontal stretches it to the width of
		// the row.
		editor = new TreeEditor(tree);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		// panels are dragged onto levels or onto the project row of the overview
		fViewer.addDragSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				// A drag starts only when every selected element is a panel. For example, a panel
				// selected together with a level cancels the drag.
				Vector<ProjectElement> panels = getSelectedElements(ProjectElement.PANEL);
				if (panels.isEmpty() || panels.size() != getSelection().size()) {
					event.doit = false;
					return;
				}
				// One panel is registered as the element itself and several as a Vector.
				// getDraggedPanels accepts both forms.
				ObjectsRegistry.setCurrentDragSource(panels.size() == 1 ? panels.firstElement() : panels,
						ObjectsRegistry.DRAG_COMPONENT_LIBRARY);
			}

			public void dragSetData(DragSourceEvent event) {
				// The text data is only the first panel's name. The drop reads the panels from
				// ObjectsRegistry, not from this data.
				event.data = getSelectedElements(ProjectElement.PANEL).firstElement().getName();
			}
		});
		fViewer.addDropSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new DropTargetAdapter() {
			public void dragOver(DropTargetEvent event) {
				// A move is accepted over a level row or over empty space (the project), and only
				// while the registry holds at least one panel element.
				ProjectElement target = getDropTarget(event);
				event.detail = (target != null && !getDraggedPanels().isEmpty()) ? DND.DROP_MOVE : DND.DROP_NONE;
			}

			public void drop(DropTargetEvent event) {
				dndOperation(event);
				// The registry is cleared after every drop, whatever dndOperation did.
				ObjectsRegistry.setCurrentDragSource(null, ObjectsRegistry.DRAG_COMPONENT_NONE);
			}
		});
	}

	public void setLibraryAreaExpandBar(LibraryArea library) {
		// Without a library the bar stays null, and changeExpandBar then does nothing.
		this.library = library;
		if (library != null)
			bar = library.getExpandBar();
	}

	public void setTemplateListener(IObjectListener listener) {
		templateListener = listener;
		// Passed to the current model now and kept for the models that later rebuilds create.
		model.setTemplateListener(listener);
	}

	private IStructuredSelection getSelection() {
		return (IStructuredSelection) fViewer.getSelection();
	}

	/**
	 * @param kind a project kind, or -1 for every element
	 */
	private Vector<ProjectElement> getSelectedElements(int kind) {
		Vector<ProjectElement> result = new Vector<>();
		for (Object o : getSelection().toList()) {
			if (o instanceof ProjectElement && (kind == -1 || ((ProjectElement) o).getProjectKind() == kind))
				result.add((ProjectElement) o);
		}
		return result;
	}

	private ProjectElement getSelectedElement() {
		IStructuredSelection selection = getSelection();
		// Only a selection of exactly one ProjectElement counts. Several rows give null, and
		// editAction then does nothing.
		if (selection.size() == 1 && selection.getFirstElement() instanceof ProjectElement)
			return (ProjectElement) selection.getFirstElement();
		return null;
	}

	/**
	 * @return the level folder (or the project) the element lies in or is
	 */
	private ProjectElement getLevel(ProjectElement element) {
		// Climbs to the nearest level or to the project. For a panel inside level L this gives L,
		// for a selected level the level itself, and for null or an element with neither above it
		// the project.
		ProjectElement tmp = element;
		while (tmp != null && tmp.getProjectKind() != ProjectElement.PANEL_LEVEL
				&& tmp.getProjectKind() != ProjectElement.PROJECT)
			tmp = tmp.getParent();
		return tmp == null ? model.getProject() : tmp;
	}

	// ===================================================================
	// selection, editing
	// ===================================================================

	public void selectionChanged(SelectionChangedEvent event) {
		// Null while the constructor is still building the tree.
		if (actionsFactory != null)
			actionsFactory.updateGlobalActionHandlers();
	}

	private void treeSelected() {
		overview.removeSelection(true);
		ProjectElement element = getSelectedElement();
		if (element == null) {
			overview.setEnabled(false);
			return;
		}
		int kind = element.getProjectKind();
		// Inserting a level or a panel is offered only for a level. Edit is offered for elements
		// with an object, and for panel folders, whose parent's object editAction opens.
		boolean level = kind == ProjectElement.PANEL_LEVEL;
		overview.setLevelEnabled(level);
		overview.setPanelEnabled(level);
		overview.setEditEnabled(element.getProjectObject() != null || kind == ProjectElement.PANEL_FOLDER);
	}

	public void doubleClick(DoubleClickEvent event) {
		editAction();
	}

	/**
	 * Opens the editor of the selected element.
	 */
	public void editAction() {
		ProjectElement element = getSelectedElement();
		if (element == null)
			return;
		int kind = element.getProjectKind();
		IObject object = element.getProjectObject();
		// A panel folder has no object of its own, so the editor opens on the object of its
		// parent.
		if (kind == ProjectElement.PANEL_FOLDER)
			object = element.getParent().getProjectObject();
		if (object == null)
			return;
		String id = null;
		// Functions, controls and applications not inside any panel count as cross references and
		// open in the template editor, unless they sit in an optional folder.
		boolean crossReference = element.getParent() != null
				&& element.getParent().getProjectKind() != ProjectElement.PANEL_OPTIONAL_FOLDER
				&& (kind == ProjectElement.FUNCTION || kind == ProjectElement.CONTROL
						|| (kind == ProjectElement.APPLICATION && getRoot(object) == null));
		// The order of the checks decides which editor an object matching several types gets. A
		// container opens the navigation editor on its parent, and types matching no branch open
		// nothing.
		if (object instanceof IPanel) {
			id = "navigation.editor";
		} else if (object instanceof IScreen) {
			id = "page.editor";
		} else if (object instanceof IContainer) {
			id = "navigation.editor";
			object = object.getParent();
		} else if (object instanceof IApplication) {
			IApplication application = (IApplication) object;
			// An application with its own editor under an optional folder opens a dialog and
			// returns, leaving editObject, editorId and the library untouched.
			if (element.getParent().getProjectKind() == ProjectElement.PANEL_OPTIONAL_FOLDER
					&& application.hasCustomEditor()) {
				String appId = EditorChanger.getApplicationID(application);
				if (appId != null)
					EditorChanger.openEditorDialog(fViewer.getTree().getShell(), application, appId);
				return;
			}
			id = "template.editor";
		} else if (object instanceof IOperation || crossReference) {
			id = "template.editor";
		}
		if (id == null || object == null)
			return;
		// editObject and editorId are recorded only after the editor has been switched, so they
		// always describe an editor that was really opened.
		EditorChanger.setActiveEditor(id, object);
		setEditObject(object);
		setEditorId(id);
		changeExpandBar(object);
		if (library != null)
			library.setElementsView(object);
	}

	/**
	 * Opens or closes the sections of the library as the project keeps them for the object.
	 */
	public void changeExpandBar(IObject activeObject) {
		// The project's stored section states for the object decide the layout. Without a bar, or
		// without stored states, the sections stay as they are.
		if (bar == null)
			return;
		Project prj = Project.getActiveProject();
		ObjectLibraryDependence objDep = prj.getObjectDependence(activeObject);
		if (objDep == null)
			return;
		Hashtable<String, Composite> expandControls = bar.getExpandControls();
		Enumeration<String> keys = expandControls.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Composite composite = expandControls.get(key);
			// Sections other than the three known ones keep their current visibility but are still
			// passed to setControlVisible and changeHeaderIcons.
			boolean visible = composite.isVisible();
			if (key.equals(LibraryArea.OVERVIEW_LABEL)) {
				visible = objDep.isOverviewOpen();
			} else if (key.equals(LibraryArea.ELEMENTS_LABEL)) {
				visible = objDep.isElementsOpen();
			} else if (key.equals(LibraryArea.ACTIONS_LABEL)) {
				visible = objDep.isActionsOpen();
			}
			bar.setControlVisible(composite, visible);
			bar.changeHeaderIcons(key);
		}
		// Opening or closing sections changes the space left for the trees, so they are resized.
		OverviewComposite.resizeTrees();
	}

	public IObject getEditObject() {
		return editObject;
	}

	public void setEditObject(IObject editObject) {
		this.editObject = editObject;
	}

	public String getEditorId() {
		return editorId;
	}

	public void setEditorId(String editorId) {
		this.editorId = editorId;
	}

	/**
	 * @return the panel of the selection, else the panel of the object being edited
	 */
	public IPanel getSelectedPanel() {
		// Climbs from the single selected element to the first panel object. With no single
		// selection, or none above it, the panel of editObject is used.
		ProjectElement element = getSelectedElement();
		while (element != null) {
			if (element.getProjectObject() instanceof IPanel)
				return (IPanel) element.getProjectObject();
			element = element.getParent();
		}
		return getRoot(editObject);
	}

	public ProjectElement selectObjectElement(IObject object) {
		return selectObjectElement(object, false);
	}

	/**
	 * Selects the element of the object.
	 *
	 * @param selectOnly true to leave the elements view as it is
	 * @return the element, or null when the tree does not hold the object
	 */
	public ProjectElement selectObjectElement(IObject object, boolean selectOnly) {
		// Reveal is true, so the tree expands and scrolls to the element. editObject changes even
		// when selectOnly is set.
		ProjectElement element = model.findProjectElement(object);
		if (element != null) {
			overview.removeSelection(true);
			fViewer.setSelection(new StructuredSelection(element), true);
			setEditObject(object);
			if (!selectOnly && library != null)
				library.setElementsView(object);
		}
		return element;
	}

	public void refreshElements(boolean refresh) {
		// Shows editObject in the library again only when asked and when both are available.
		if (refresh && editObject != null && library != null)
			library.setElementsView(editObject);
	}

	public void refreshModel() {
		// Refreshes the existing model in place. rebuild, by contrast, replaces the model.
		model.refreshModel();
		fViewer.refresh();
	}

	/**
	 * Shows panels that were added to the project outside the tree, e.g. by a group address import.
	 */
	public void refreshOverview(Vector<IPanel> addPanels) {
		// The list's content is not used; any non-empty list leads to a full rebuild from the
		// project.
		if (addPanels != null && !addPanels.isEmpty())
			rebuild();
	}

	// ===================================================================
	// printing
	// ===================================================================

	/**
	 * Expands the whole tree.
	 *
	 * @return whether the tree had the focus
	 */
	public boolean expandTree() {
		// The expansion state is saved before expandAll so that undoExpand can restore it. The two
		// calls are meant to be paired around printing.
		boolean focused = fViewer.getTree().isFocusControl();
		expandedBeforePrint = fViewer.getExpandedElements();
		fViewer.expandAll();
		OverviewComposite.resizeTrees();
		return focused;
	}

	public void undoExpand() {
		// Collapses first so that rows expanded only for printing close. Without an earlier
		// expandTree the tree stays fully collapsed.
		fViewer.collapseAll();
		if (expandedBeforePrint != null)
			fViewer.setExpandedElements(expandedBeforePrint);
		expandedBeforePrint = null;
		OverviewComposite.resizeTrees();
	}

	// ===================================================================
	// insert level, insert panel
	// ===================================================================

	public void addLevel() {
		// The new level goes into the selected element's level, or into the project when nothing
		// single is selected.
		addLevel(getLevel(getSelectedElement()));
	}

	public void addLevelInProject() {
		addLevel(model.getProject());
	}

	private void addLevel(ProjectElement parent) {
		// The model derives a free name from the default label. The new level is then selected and
		// renameAction opens the in-place editor on it straight away.
		String name = model.findName(parent, Messages.getString("ProjectTreeView.newLevel"));
		ProjectElement level = new ProjectElementFolder(parent, name, ProjectElement.PANEL_LEVEL);
		model.addPanelLevelInProject(level);
		fViewer.refresh();
		fViewer.setSelection(new StructuredSelection(level), true);
		OverviewComposite.resizeTrees();
		renameAction();
	}

	public void addNewPanel() {
		addNewPanel(getLevel(getSelectedElement()));
	}

	public void addNewPanelInProject() {
		addNewPanel(model.getProject());
	}

	private void addNewPanel(ProjectElement parent) {
		NewPanelDialog dialog = new NewPanelDialog(fViewer.getTree().getShell(),
				Messages.getString("Action.InsertPanel"), model, parent);
		// The dialog receives the model and the parent level. The tree is refreshed after it
		// closes, whether or not a panel was added.
		dialog.open();
		fViewer.refresh();
		OverviewComposite.resizeTrees();
	}

	// ===================================================================
	// clipboard
	// ===================================================================

	/**
	 * @return the clipboard content the tree can paste: project elements (panels, levels) or
	 *         project objects, else null
	 */
	public Object[] canPaste() {
		Vector<Object> paste = ActionRegistry.getPasteObject();
		if (paste == null || paste.isEmpty())
			return null;
		// The list must be all tree elements or all objects. For example, a panel element pasted
		// together with a button object clears both flags and gives null.
		boolean elements = true, objects = true;
		for (Object o : paste) {
			elements &= o instanceof ProjectElement;
			objects &= o instanceof IObject;
		}
		if (elements)
			return paste.toArray(new ProjectElement[paste.size()]);
		if (objects)
			return paste.toArray(new IObject[paste.size()]);
		return null;
	}

	public void copyAction() {
		toClipboard(false);
	}

	public void cutAction() {
		toClipboard(true);
	}

	/**
	 * Panels and levels go to the clipboard as tree elements; other elements as their objects.
	 * A cut takes them out of the project at once.
	 */
	private void toClipboard(boolean cut) {
		Vector<ProjectElement> selected = getSelectedElements(-1);
		if (selected.isEmpty())
			return;
		Vector<Object> content = new Vector<>();
		boolean panelsAndLevels = true;
		for (ProjectElement element : selected) {
			int kind = element.getProjectKind();
			// A single selected element that is neither a panel nor a level switches to object
			// mode. In that mode a selected panel contributes its object, if it supports the
			// pasteboard.
			panelsAndLevels &= kind == ProjectElement.PANEL || kind == ProjectElement.PANEL_LEVEL;
		}
		if (panelsAndLevels) {
			content.addAll(selected);
		} else {
			for (ProjectElement element : selected) {
				IObject object = element.getProjectObject();
				if (object != null && object.isPasteboardSupported())
					content.add(object);
			}
		}
		if (content.isEmpty())
			return;
		ActionRegistry.setPasteObject(content, true);
		// Only a cut of panels and levels sets cutMode. A cut of objects removes them now and
		// leaves cutMode false.
		cutMode = cut && panelsAndLevels;
		if (cut) {
			for (ProjectElement element : selected) {
				// In object mode only the elements whose object reached the clipboard are removed,
				// so unsupported objects stay in the project.
				if (panelsAndLevels || content.contains(element.getProjectObject()))
					remove(element);
			}
			// One rebuild after all removals, not one per element.
			rebuild();
		}
		actionsFactory.updateGlobalActionHandlers();
	}

	public void pasteAction() {
		Object[] paste = canPaste();
		if (paste == null)
			return;
		ProjectElement target = getSelectedElement();
		if (paste instanceof ProjectElement[]) {
			// A null target (nothing single selected) makes getLevel return the project.
			ProjectElement level = getLevel(target);
			for (Object o : paste)
				pasteElement((ProjectElement) o, level);
			Project.getActiveProject().setDirty(true);
			if (cutMode) {
				// what was cut is pasted once; later pastes make copies
				cutMode = false;
			}
		} else {
			// A selected generic container other than a screen takes the objects. Otherwise the
			// selected panel, or the edited object's panel, is used, and with neither the paste
			// does nothing.
			IGenericContainer container = null;
			IObject targetObject = target == null ? null : target.getProjectObject();
			if (targetObject instanceof IGenericContainer && !(targetObject instanceof IScreen))
				container = (IGenericContainer) targetObject;
			else
				container = getSelectedPanel();
			if (container == null)
				return;
			IPanel panel = getRoot(container);
			// The finally block always closes the batch. If an add throws, the error is logged and
			// the remaining objects are not added.
			DoManager.getInstance().startBackwardBatch();
			try {
				for (IObject object : ActionRegistry.usePasteIObject(panel)) {
					// Panels are pasted only as tree elements, never as objects into a container.
					if (object instanceof IPanel)
						continue;
					container.add(object);
					object.setParent(container);
				}
			} catch (IPPObjectOperationException e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), null, e));
			} finally {
				DoManager.getInstance().stopBackwardBatch();
			}
		}
		rebuild();
	}

	/**
	 * Puts a panel or level into the level; a cut one is moved, else a copy is made.
	 */
	private void pasteElement(ProjectElement element, ProjectElement level) {
		if (element.getProjectKind() == ProjectElement.PANEL) {
			IPanel panel = (IPanel) element.getProjectObject();
			// A cut panel is re-inserted as the same object. A copy is created and given a name
			// that is free in the project.
			if (!cutMode) {
				try {
					panel = (IPanel) panel.create(null);
				} catch (IPPObjectOperationException e) {
					Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), null, e));
					return;
				}
				String name = model.findPanelName(panel.getName(), true);
				// History recording is paused around the rename of the new copy and resumed in
				// finally, even if setName throws.
				DoManager.getInstance().stopAddToHistoryState();
				try {
					panel.setName(name);
				} finally {
					DoManager.getInstance().startAddToHistoryState();
				}
			}
			model.addPanelInProject(model.createPanel(level, panel));
		} else if (element.getProjectKind() == ProjectElement.PANEL_LEVEL) {
			// A level is recreated under a free name, and its children are pasted into it
			// recursively. The loop runs over a copy of the child list in case pasting changes the
			// original.
			String name = model.findName(level, element.getName());
			ProjectElement newLevel = new ProjectElementFolder(level, name, ProjectElement.PANEL_LEVEL);
			model.addPanelLevelInProject(newLevel);
			Vector<ProjectElement> children = element.getChildren();
			if (children != null) {
				for (ProjectElement child : new Vector<>(children))
					pasteElement(child, newLevel);
			}
		}
	}

	/**
	 * Takes a panel or level out of the project, or an object out of its parent.
	 */
	private void remove(ProjectElement element) {
		int kind = element.getProjectKind();
		IObject object = element.getProjectObject();
		if (kind == ProjectElement.PANEL || kind == ProjectElement.PANEL_LEVEL) {
			// If the active editor shows the panel, or a panel inside the level, the panels editor
			// on the project is opened first so that no editor keeps a removed panel.
			IPanel edited = getRoot(EditorChanger.getActiveEditorObject());
			if (edited != null && (edited == object || isBelow(edited, element)))
				EditorChanger.setActiveEditor("panels.editor", Project.getActiveProject());
			// a level leaves the project with all its panels, and keeps them as its children
			model.removeProjectElement(element);
			Project.getActiveProject().setDirty(true);
		} else if (object != null && object.getParent() != null && getRoot(object) != null) {
			if (EditorChanger.getActiveEditorObject() == object)
				EditorChanger.setActiveEditor("navigation.editor", getRoot(object));
			object.getParent().remove(object, true);
		}
	}

	/**
	 * Depth-first search of the level's subtree for an element holding this panel.
	 */
	private static boolean isBelow(IPanel panel, ProjectElement level) {
		Vector<ProjectElement> children = level.getChildren();
		if (children != null) {
			for (ProjectElement child : children) {
				if (child.getProjectObject() == panel || isBelow(panel, child))
					return true;
			}
		}
		return false;
	}

	// ===================================================================
	// delete, rename, upload
	// ===================================================================

	public void deleteAction() {
		Vector<ProjectElement> selected = getSelectedElements(-1);
		if (selected.isEmpty())
			return;
		// Any answer other than YES aborts without removing anything.
		int confirmation = MessageDialog.openConfirmationDialog(LibraryArea.getAnyShell(),
				Messages.getString("LibraryTabComposite.Question"), Messages.getString("ProjectTreeView.delete.items.msg"));
		if (confirmation != MessageDialog.YES)
			return;
		// Each selected element is removed, and the tree is rebuilt once at the end.
		for (ProjectElement element : selected)
			remove(element);
		rebuild();
	}

	/**
	 * Renames the selected element in place.
	 */
	public void renameAction() {
		// A mouse-started rename whose doRename was cleared by a double click is dropped, and both
		// flags are left false.
		if (renameWithMouse && !doRename) {
			renameWithMouse = false;
			return;
		}
		renameWithMouse = false;
		final Tree tree = fViewer.getTree();
		TreeItem[] selection = tree.getSelection();
		// Renaming needs exactly one selected row holding a ProjectElement.
		if (selection == null || selection.length != 1 || !(selection[0].getData() instanceof ProjectElement))
			return;
		final TreeItem item = selection[0];
		final ProjectElement element = (ProjectElement) item.getData();
		if (!isRenameable(element))
			return;
		// A new field is made for each rename and disposed by finishRename.
		final Text text = new CTextField(tree, SWT.BORDER);
		if (tree.getMenu() != null)
			tree.getMenu().setVisible(false);
		final String oldText = element.getName();
		// The previously focused control is remembered and handed back to the ActionRegistry in
		// finishRename, so the global actions target the field only while it is open.
		final Control focusedControl = ActionRegistry.getFocusedControl();
		ActionRegistry.setFocusedComponent(text);
		text.setText(oldText);
		text.selectAll();
		// Losing the focus commits, Enter commits, and Escape puts back the old text before
		// finishing, so nothing is renamed.
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				finishRename(text, element, oldText, focusedControl);
			}
		});
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if (event.keyCode == SWT.CR) {
					finishRename(text, element, oldText, focusedControl);
				} else if (event.keyCode == SWT.ESC) {
					text.setText(oldText);
					finishRename(text, element, oldText, focusedControl);
				}
			}
		});
		editor.setEditor(text, item);
		text.setFocus();
	}

	private static boolean isRenameable(ProjectElement element) {
		// Levels are always renameable. The project, elements without an object, and applications
		// in an optional folder are not.
		int kind = element.getProjectKind();
		if (kind == ProjectElement.PANEL_LEVEL)
			return true;
		if (element.getProjectObject() == null || kind == ProjectElement.PROJECT)
			return false;
		return !(kind == ProjectElement.APPLICATION && element.getParent() != null
				&& element.getParent().getProjectKind() == ProjectElement.PANEL_OPTIONAL_FOLDER);
	}

	private void finishRename(Text text, ProjectElement element, String oldText, Control focusedControl) {
		// A disposed field means the rename has already finished, for example when Enter disposed
		// it and the focus loss follows. While the error dialog is open, its focus change is
		// ignored.
		if (text.isDisposed() || renameErrorShown)
			return;
		String newName = text.getText().trim();
		if (!newName.equals(oldText)) {
			// An empty name, or one already taken, shows an error, restores the old text and keeps
			// the field open. For example, renaming level "B" to "A" beside a sibling level "A"
			// fails this way.
			if (newName.length() == 0 || existsName(element, newName)) {
				renameErrorShown = true;
				try {
					LibraryArea.showErrorDialog(newName.length() == 0 ? Messages.getString("TemplatesTreeView.TypeName")
							: Messages.format("TemplatesTreeView.CannotRename", new String[] { oldText }));
				} finally {
					renameErrorShown = false;
				}
				text.setText(oldText);
				text.setFocus();
				return;
			}
			IObject object = element.getProjectObject();
			// A level is renamed through the model. An object gets the new name, and the element
			// follows, since the tree shows the element's name.
			if (element.getProjectKind() == ProjectElement.PANEL_LEVEL)
				model.renameProjectElement(element, newName);
			else if (object != null) {
				object.setName(newName);
				element.setName(newName);
			}
			fViewer.refresh(element);
			if (library != null && EditorChanger.getActiveEditorObject() != null)
				library.setElementsView(EditorChanger.getActiveEditorObject());
		}
		// Reached both after a successful rename and when the name is unchanged, so every ending
		// path except an error closes the field.
		text.dispose();
		ActionRegistry.setFocusedComponent(focusedControl);
		OverviewComposite.resizeTrees();
	}

	/**
	 * Panels need a name unique in the project, other elements among their siblings.
	 */
	private boolean existsName(ProjectElement element, String name) {
		// Panel names are checked against every panel in the project, across levels. Other
		// elements are checked only against their siblings, skipping themselves.
		if (element.getProjectKind() == ProjectElement.PANEL)
			return model.findPanelsName(model.getProject(), new Vector<String>()).contains(name);
		ProjectElement parent = element.getParent();
		if (parent == null || parent.getChildren() == null)
			return false;
		for (ProjectElement sibling : parent.getChildren()) {
			if (sibling != element && name.equals(sibling.getName()))
				return true;
		}
		return false;
	}

	/**
	 * A second click on the selected item starts the rename after the double-click time.
	 */
	private void mouseReleased(MouseEvent e) {
		// Only the left button counts. The first release on an item only records it.
		if (e.button != 1)
			return;
		TreeItem[] selection = fViewer.getTree().getSelection();
		if (selection == null || selection.length != 1)
			return;
		TreeItem item = selection[0];
		if (mouseClickItem == null || mouseClickItem.isDisposed() || mouseClickItem != item) {
			mouseClickItem = item;
			return;
		}
		// A single click on the item already recorded and still under the pointer sets both flags
		// and starts a RenameThread with this view.
		if (e.count == 1 && item.equals(fViewer.getTree().getItem(new Point(e.x, e.y)))) {
			renameWithMouse = true;
			doRename = true;
			new RenameThread(this).start();
		}
	}

	/**
	 * Opens the core's dialog that sends the project to a panel.
	 */
	public void uploadProject() {
		new UploadProjectDialogImpl(fViewer.getTree().getShell()).open();
	}

	// ===================================================================
	// drag and drop
	// ===================================================================

	@SuppressWarnings("unchecked")
	private Vector<ProjectElement> getDraggedPanels() {
		Object source = ObjectsRegistry.getCurrentDragSource();
		Vector<ProjectElement> result = new Vector<>();
		if (source instanceof ProjectElement)
			result.add((ProjectElement) source);
		else if (source instanceof Vector)
			result.addAll((Vector<ProjectElement>) source);
		// Iterates over a copy so that non-panel elements can be removed from the result while
		// looping.
		for (ProjectElement element : new Vector<>(result)) {
			if (element.getProjectKind() != ProjectElement.PANEL)
				result.remove(element);
		}
		return result;
	}

	private ProjectElement getDropTarget(DropTargetEvent event) {
		// A level row is a target, and any other row is refused with null. Empty space below the
		// rows targets the project.
		if (event.item instanceof TreeItem) {
			Object data = event.item.getData();
			if (data instanceof ProjectElement && ((ProjectElement) data).getProjectKind() == ProjectElement.PANEL_LEVEL)
				return (ProjectElement) data;
			return null;
		}
		return model.getProject();
	}

	/**
	 * Moves the dragged panels into the level they were dropped on, or into the project when they
	 * were dropped on the project row.
	 */
	public void dndOperation(DropTargetEvent event) {
		// Drops coming from any other control, such as the overview's project row, target the
		// project.
		ProjectElement target = (event.widget instanceof org.eclipse.swt.dnd.DropTarget
				&& ((org.eclipse.swt.dnd.DropTarget) event.widget).getControl() == fViewer.getTree())
						? getDropTarget(event)
						: model.getProject();
		if (target == null)
			return;
		for (ProjectElement panel : getDraggedPanels()) {
			// Panels already directly in the target are skipped. Others are removed, then created
			// again in the target with the same panel object.
			if (panel.getParent() == target)
				continue;
			IPanel panelObject = (IPanel) panel.getProjectObject();
			model.removeProjectElement(panel);
			model.addPanelInProject(model.createPanel(target, panelObject));
		}
		rebuild();
	}

	// ===================================================================
	// following the project objects
	// ===================================================================

	public void iObjectStateChanged(IObjectEvent evt) {
		IObjectEvent.Type type = evt.getType();
		// A name change updates just that element's label. Additions, removals, enabling changes
		// and cross-reference events need a full rebuild.
		if (type == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
			IObject object = evt.getElement();
			ProjectElement element = object == null ? null : model.findProjectElement(object);
			if (element != null && fViewer != null && !fViewer.getTree().isDisposed()) {
				element.setName(object.getName());
				fViewer.refresh(element);
			}
		} else if (type == IObjectEvent.Type.IOBJECT_ADD || type == IObjectEvent.Type.IOBJECT_REMOVE
				|| type == IObjectEvent.Type.APPLICATION_ENABLED || type == IObjectEvent.Type.APPLICATION_DISABLED
				|| type == IObjectEvent.Type.CROSS_REFERENCE) {
			scheduleRebuild();
		}
	}

	private void scheduleRebuild() {
		if (rebuildPending)
			return;
		// The runnable runs later on the UI thread. It clears the flag before rebuilding, so
		// events raised during the rebuild can schedule another one.
		rebuildPending = true;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				rebuildPending = false;
				if (fViewer != null && !fViewer.getTree().isDisposed())
					rebuild();
			}
		});
	}

	/**
	 * Builds the model again from the project, keeping what was expanded and selected.
	 */
	private void rebuild() {
		// The new model has new element objects, so expansion is remembered by project object or,
		// for elements without one, by path plus '/' plus name. For example, a level "L" at path p
		// is kept as "p/L".
		Vector<IObject> expanded = new Vector<>();
		Vector<String> expandedLevels = new Vector<>();
		for (Object o : fViewer.getExpandedElements()) {
			ProjectElement element = (ProjectElement) o;
			if (element.getProjectObject() != null)
				expanded.add(element.getProjectObject());
			else
				expandedLevels.add(element.getPathInProject() + '/' + element.getName());
		}
		IObject selected = getSelectedElement() == null ? null : getSelectedElement().getProjectObject();
		// Listeners are removed while the old model is still set, since removeListeners walks the
		// model's elements.
		removeListeners();
		model = new ProjectModel(this);
		model.setTemplateListener(templateListener);
		fViewer.setInput(model);
		Vector<ProjectElement> toExpand = new Vector<>();
		// Finds, in the new model, the elements matching the remembered objects and keys, then
		// expands them all at once.
		collectExpanded(model.getProject(), expanded, expandedLevels, toExpand);
		fViewer.setExpandedElements(toExpand.toArray());
		// The selection comes back only when the old selection held an object. A selected level is
		// not reselected.
		if (selected != null) {
			ProjectElement element = model.findProjectElement(selected);
			if (element != null)
				fViewer.setSelection(new StructuredSelection(element), true);
		}
		OverviewComposite.resizeTrees();
	}

	private static void collectExpanded(ProjectElement parent, Vector<IObject> objects, Vector<String> levels,
			Vector<ProjectElement> result) {
		// Visits the whole subtree, so nested expanded elements are found below collapsed ones
		// too.
		Vector<ProjectElement> children = parent.getChildren();
		if (children == null)
			return;
		for (ProjectElement child : children) {
			IObject object = child.getProjectObject();
			if ((object != null && objects.contains(object))
					|| (object == null && levels.contains(child.getPathInProject() + '/' + child.getName())))
				result.add(child);
			collectExpanded(child, objects, levels, result);
		}
	}

	/**
	 * Stops listening to the objects of the tree.
	 */
	public void removeListeners() {
		// Detaches this view from the project, from every object in the tree and from each panel's
		// always-present applications. Without a model it does nothing.
		if (model == null)
			return;
		Project project = Project.getActiveProject();
		if (project != null)
			project.removeIObjectChangeListener(this);
		removeListeners(model.getProject());
	}

	private void removeListeners(ProjectElement element) {
		Vector<ProjectElement> children = element.getChildren();
		if (children == null)
			return;
		for (ProjectElement child : children) {
			IObject object = child.getProjectObject();
			if (object != null) {
				object.removeIObjectChangeListener(this);
				if (object instanceof IPanel)
					for (IApplication app : ((IPanel) object).getAlwaysPresentApplications())
						app.removeIObjectChangeListener(this);
			}
			removeListeners(child);
		}
	}

	public void menuAboutToShow(IMenuManager manager) {
		actionsFactory.prepareMenu(manager);
	}

	public void treeCollapsed(TreeEvent e) {
		OverviewComposite.resizeTrees();
	}

	public void treeExpanded(TreeEvent e) {
		OverviewComposite.resizeTrees();
	}

	/**
	 * Listeners are removed before model is nulled. Clearing the static model makes
	 * getProjectModelInstance return null until another view is built.
	 */
	public void dispose() {
		removeListeners();
		if (fViewer != null) {
			Control control = fViewer.getControl();
			if (!control.isDisposed()) {
				fViewer.removeDoubleClickListener(this);
				control.dispose();
			}
			fViewer = null;
		}
		if (labelProvider != null) {
			labelProvider.dispose();
			labelProvider = null;
		}
		if (contentProvider != null) {
			contentProvider.dispose();
			contentProvider = null;
		}
		if (menuMgr != null) {
			menuMgr.removeMenuListener(this);
			menuMgr.dispose();
			menuMgr = null;
		}
		fContextMenu = null;
		model = null;
		library = null;
		bar = null;
	}
}
