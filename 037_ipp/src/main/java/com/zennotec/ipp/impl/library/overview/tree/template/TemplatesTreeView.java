/*
 * Shows the library's templates as a JFace tree over a TemplatesModel and turns user gestures and
 * IObject events into changes of that tree, the template files and the library area.
 * createPartControl builds the viewer, its providers, the context menu and an in-place TreeEditor.
 * setLibraryAreaExpandBar must then supply the LibraryArea, because editing, renaming and event
 * handling use its expand bar and views. Renames (F2 or a slow second click) and deletes run as
 * undoable operations through DoManager. Template, edit, name and subtype events add, reload,
 * rename or refresh template elements. The model sits in a static field that
 * getTemplatesModelInstance exposes.
 */
package com.zennotec.ipp.impl.library.overview.tree.template;

import com.zennotec.ipp.core.ObjectLibraryDependence;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.TemplateFilesHolder;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.OverviewComposite;
import com.zennotec.ipp.impl.library.overview.TreeUtilities;
import com.zennotec.ipp.impl.library.overview.tree.actions.ActionsTemplateFactory;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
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
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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
 * Acts as its own listener for the viewer, tree, menu, mouse, keys, resizes of the inline rename
 * field and IObject changes, so most handlers below share the same instance fields.
 */
public class TemplatesTreeView implements IDoubleClickListener, KeyListener, ISelectionChangedListener,
        IMenuListener, TreeListener, SelectionListener, MouseListener, IObjectListener, ControlListener {

    private TreeViewer fViewer;
    private Menu fContextMenu;
    private TemplatesContentProvider contentProvider;
    private TemplatesLabelProvider labelProvider;
    private MenuManager menuMgr;
    
    //using a factory pattern to create actions
    private ActionsTemplateFactory actionsFactory;
    /**
     * Static, so every instance writes the same slot: each createPartControl replaces it and
     * dispose clears it, which changes what getTemplatesModelInstance returns for all callers.
     */
    private static TemplatesModel model;
    /**
     * Single in-place editor for the tree; renameAction attaches a freshly created Text to it for
     * each rename.
     */
    private TreeEditor editor;
    /**
     * Expand bar taken from the LibraryArea; it stays null until setLibraryAreaExpandBar runs, and
     * editAction and changeExpandBar dereference it.
     */
    private IPExpandBar bar;
    private LibraryArea library;
    private OverviewComposite overview;
    /**
     * Set by a slow second click and cleared by a double click; renameAction reads it together
     * with renameWithMouse to drop a mouse-started rename that a double click cancelled.
     */
    private boolean doRename = false;
    /**
     * True while a rename was started by the mouse; renameAction clears it on every call.
     */
    private boolean renameWithMouse = false;
    /**
     * Item hit by the previous click, used by mouseUp to tell a second click on the same item from
     * a click on another one.
     */
    private TreeItem mouseClickItem = null;
    /**
     * Last non-zero position and width of the rename field, reapplied by controlResized;
     * renameAction resets all three to zero before each edit.
     */
    int textX = 0;
    int textY = 0;
    int textWidth = 0;

    /**
     * Widgets are built before the actions factory exists; the restored selection is posted
     * asynchronously, so its selectionChanged callback, which uses actionsFactory, runs after the
     * constructor has set it.
     */
    public TemplatesTreeView(OverviewComposite overview, Composite parent, String name) {
        this.overview = overview;
        createPartControl(parent);
        actionsFactory = new ActionsTemplateFactory(this);
    }

    /**
     *
     * Constructor for TemplatesTreeView
     */
    public TemplatesTreeView(OverviewComposite overview, Composite parent) {
        this(overview, parent, "");
    }

    public TreeViewer getViewer() {
        return fViewer;
    }

    /**
     * Returns the model of the most recently built view, or null after any instance has been
     * disposed.
     */
    public static TemplatesModel getTemplatesModelInstance() {
        return model;
    }

    /**
     * Reads the provider back from the viewer and casts it, so a different content provider on the
     * viewer would raise a ClassCastException.
     */
    public TemplatesContentProvider getTemplatesProvider() {
        return (TemplatesContentProvider) fViewer.getContentProvider();
    }

    public void setFocus() {
        // Guards against calls after dispose, which nulls fViewer, and against a tree already
        // disposed together with its parent.
        if (fViewer != null && !fViewer.getTree().isDisposed()) {
            fViewer.getTree().setFocus();
        }
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     * 
     * @param parent  Composite
     */
    public void createPartControl(Composite parent) {
        // Multi-selection tree; the delete operation and the enablement logic below handle several
        // selected items.
        Tree tree = new TreeUtilities.CTree(parent, SWT.MULTI, false);
        this.fViewer = new TreeViewer(tree);
        tree.setBackground(ColorHolder.libraryBackgroundColor);
        tree.setLayout(new FillLayout());
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        tree.setLayoutData(gridData);
        // Elements are mapped to items by hash, so TemplateElement equality and hash codes must
        // stay stable while they are shown; setSelection by element and add(parent, element) rely
        // on this lookup.
        fViewer.setUseHashlookup(true);
        fViewer.setAutoExpandLevel(1);
        fViewer.addSelectionChangedListener(this);
        contentProvider = new TemplatesContentProvider();
        labelProvider = new TemplatesLabelProvider(fViewer);
        fViewer.setLabelProvider(labelProvider);
        fViewer.setContentProvider(contentProvider);
        fViewer.addDoubleClickListener(this);
        tree.addTreeListener(this);
        tree.setBackground(ColorHolder.libraryBackgroundColor);
        tree.addSelectionListener(this);
        tree.addMouseListener(this);
        tree.addControlListener(this);
        // The model is created with this view and set as input before the menu and editor exist;
        // assigning the static field here affects every reader of getTemplatesModelInstance.
        model = new TemplatesModel(this);
        fViewer.setInput(model);
        fViewer.getControl().addKeyListener(this);
        // context menu
        menuMgr = new MenuManager(Messages.getString("TemplatesTreeView.TemplatesPopupMenu"));
        // With remove-all-when-shown the menu is emptied before each display and refilled by
        // menuAboutToShow through the actions factory.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(this);
        // The editor starts empty; renameAction attaches a Text to the selected item. Left
        // alignment with horizontal grab makes the field span the item's width.
        editor = new TreeEditor(tree);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        fContextMenu = menuMgr.createContextMenu(tree);
        tree.setMenu(fContextMenu);
        fViewer.expandToLevel(fViewer.getAutoExpandLevel());
        
        // persistence, select the last active editor object
        final Object selobj = contentProvider.getSelectedElement();
        if (selobj != null) {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    fViewer.setSelection(new StructuredSelection(selobj));
                }
            });
        }
    }

    /**
     * Sets the upper expand bar to its objects view
     * 
     * @param library  LibraryArea
     */
    public void setLibraryAreaExpandBar(LibraryArea library) {
        // A null library only clears this reference; bar keeps whatever value it had before.
        this.library = library;
        if (library != null) {
            bar = library.getExpandBar();
            // Registers this view as the library's template listener and passes the library's own
            // listener to the model.
            library.setTemplateIObjectListener(this);
            model.setLibraryListener(library.getIObjectListener());
        }
    }

    public void doubleClick(DoubleClickEvent event) {
        // A double click takes the same path as the edit action on the current selection.
        editAction();
    }

    public void menuAboutToShow(IMenuManager menu) {
        actionsFactory.prepareMenu(menu);
    }

    public void controlMoved(ControlEvent e) {}

    /**
     * Fired only for the rename field, which renameAction registers with this view. Zero values
     * are treated as not yet laid out, so the last non-zero x, y and width are kept, and the
     * height is pinned to 17. Example: after the reset, bounds (14, 36, 120, 21) store 14, 36 and
     * 120 and apply (14, 36, 120, 17); a later (0, 0, 0, 21) still applies (14, 36, 120, 17).
     */
    public void controlResized(final ControlEvent e) {
        Object source = e.getSource();
        if (source instanceof Text) {
            Text text = (Text)source;
            Rectangle bounds = text.getBounds();
            if (bounds.x != 0) {
                this.textX = bounds.x;
            }
            if (bounds.y != 0) {
                this.textY = bounds.y;
            }
            if (bounds.width != 0) {
                this.textWidth = bounds.width;
            }
            text.setBounds(this.textX, this.textY, this.textWidth, 17);
        }
    }

    /**
     * Destroys objects, unregisters listeners. This method must be called if
     * this instance is no longer used.
     */
    public void dispose() {
        // Only the double-click and key listeners are removed explicitly before the tree control
        // is disposed; each step checks for null, so a second call skips what was already
        // released.
        if (fViewer != null) {
            Control viewerControl = fViewer.getControl();
            if (!viewerControl.isDisposed()) {
                fViewer.removeDoubleClickListener(this);
                viewerControl.removeKeyListener(this);
                fViewer.getControl().dispose();
                fViewer = null;
            }
        }
        if (labelProvider != null) {
            labelProvider.dispose();
            labelProvider = null;
        }
        if (contentProvider != null) {
            contentProvider.dispose();
            contentProvider = null;
        }
        if (fContextMenu != null) {
            fContextMenu.dispose();
            fContextMenu = null;
        }
        if (menuMgr != null) {
            menuMgr.removeMenuListener(this);
            menuMgr.dispose();
            menuMgr = null;
        }
        // Clearing the static model affects all instances and getTemplatesModelInstance.
        if (model != null) {
            model = null;
        }
        library = null;
        bar = null;
    }

    //===============================================================
    //KeyListener implementation
    //===============================================================
    public void keyPressed(KeyEvent event) {
        // rename on f2
        if (event.keyCode == SWT.F2) {
            renameAction();
        }
    }

    public void keyReleased(KeyEvent event) {
        if (event.stateMask != 0) {
            // ignore
            return;
        }
    }

    //====================================================================
    //-- Tree Listener
    //====================================================================
    public void selectionChanged(SelectionChangedEvent event) {
        // Every selection change refreshes the global action handlers for the new selection; the
        // cast relies on the viewer producing structured selections.
        actionsFactory.updateGlobalActionHandlers((IStructuredSelection) event.getSelection());
    }

    public void treeCollapsed(TreeEvent e) {
        // Expanding or collapsing changes the tree's height, so the overview re-lays out its trees
        // through the static resizeTrees.
        OverviewComposite.resizeTrees();
    }

    public void treeExpanded(TreeEvent e) {
        OverviewComposite.resizeTrees();
    }

    public void widgetDefaultSelected(SelectionEvent e) {}

    public void widgetSelected(SelectionEvent e) {
        // when selecting on template tab, remove any active selection
        overview.removeSelection(false);
        // The template toolbar is disabled before edit enablement is recomputed from this tree's
        // selection.
        overview.setToolBarTemplateEnabled(false);
        Object source = e.getSource();
        if (source instanceof Tree) {
            Tree tree = (Tree) source;
            setSelectedTreeItem(tree);
        }
    }
    
    /**
     * Enables edit for exactly one selected TemplateElement unless its kind is one of the folders
     * or TEMPLATE. Any other count, including zero, disables the overview as a whole through
     * setEnabled rather than setEditEnabled. A single item whose data is not a TemplateElement
     * leaves enablement unchanged. DeleteOperation also calls this after removing items.
     */
    private void setSelectedTreeItem(Tree tree) {
        TreeItem[] selection = tree.getSelection();
        if (selection != null) {
            if (selection.length == 1) {
                Object data = selection[0].getData();
                if (data instanceof TemplateElement) {
                    TemplateElement tmplEl = (TemplateElement) data;
                    int kind = tmplEl.getTemplateKind();
                    overview.setEditEnabled(true);
                    // containers and non-editable kinds
                    if (kind == TemplateElement.APPLICATION_FOLDER
                            || kind == TemplateElement.CONTROL_FOLDER
                            || kind == TemplateElement.FUNCTION_FOLDER
                            || kind == TemplateElement.LOGIC_FOLDER
                            || kind == TemplateElement.TEMPLATE) {
                            overview.setEditEnabled(false);
                    }
                }
            } else {
                overview.setEnabled(false);
            }    
        }
    }

    /**
     * Selects a template element that corresponds to the argument.
     * 
     * @param object  IObject
     */
    public TemplateElement selectObjectElement(IObject object) {
        // Returns the element mapped to the object, or null when the model has none, in which case
        // nothing changes. Any error while selecting or updating the elements view, including a
        // library not yet set, is swallowed, and the found element is still returned.
        TemplateElement findTmplEl = model.findTemplateElement(object);
        if (findTmplEl != null) {
            // clear any other active selection
            overview.removeSelection(false);
            
            try {
                fViewer.setSelection(new StructuredSelection(findTmplEl));
                if (findTmplEl.getTemplateObject() != null) {
                    this.library.setElementsView(findTmplEl.getTemplateObject());
                }
            } catch (Throwable th) {}
        }
        return findTmplEl;
    }
    
    //====================================================================
    //About menu action
    //====================================================================
    public void editAction() {
        // Acts only on exactly one selected item and casts its data to TemplateElement; an element
        // without a template object leaves editor and views unchanged.
        Tree tree = fViewer.getTree();
        TreeItem[] selection = tree.getSelection();
        if (selection != null && selection.length == 1) {
            TreeItem treeItem = selection[0];
            TemplateElement tmplEl = (TemplateElement) treeItem.getData();
            IObject prjObject = tmplEl.getTemplateObject();
            if (prjObject != null) {
                // change expand bar and elements view
                String id = "template.editor";
                if (prjObject instanceof IScreen) {
                    id = "page.editor";
                }
                EditorChanger.setActiveEditor(id, prjObject);
                // changeExpandBar restores the section layout stored for this object, after which
                // screens also get the elements header enabled; both steps need bar, so
                // setLibraryAreaExpandBar must have run.
                changeExpandBar(prjObject);
                if (prjObject instanceof IScreen) {
                    bar.setHeaderEnabled(LibraryArea.ELEMENTS_LABEL, true);
                }
                // for linking
                this.library.setElementsView(prjObject);
            }
        }
    }
    
    public void renameAction() {
        // A mouse-started rename whose doRename flag was cleared by a double click is dropped
        // here; the mouse flag is reset so the next F2 or slow click starts fresh.
        if (this.renameWithMouse == true && this.doRename == false) {
            this.renameWithMouse = false;
            return;
        }
        this.renameWithMouse = false;
        Tree tree = fViewer.getTree();
        TreeItem[] selection = tree.getSelection();
        // Only a single selected TemplateElement can be renamed; folders and the TEMPLATE kind
        // return below.
        if (selection != null && selection.length == 1) {
            
            final TreeItem item = selection[0];
            Object data = item.getData();
            // applicable for Templates 
            if (data instanceof TemplateElement) {
                final TemplateElement templEl = (TemplateElement) data;
                int kind = templEl.getTemplateKind();
                // these kinds cannot be renamed
                if (kind == TemplateElement.TEMPLATE || 
                        kind == TemplateElement.APPLICATION_FOLDER ||
                        kind == TemplateElement.CONTROL_FOLDER || 
                        kind == TemplateElement.FUNCTION_FOLDER || 
                        kind == TemplateElement.LOGIC_FOLDER) {
                    return;
                }
                // A new field is created for each rename and disposed on commit, on Escape, or on
                // focus loss with a valid name.
                final Text text = new CTextField(tree, SWT.BORDER);
                GridData gridData = new GridData(GridData.FILL_BOTH);
                // close menu, otherwise will steal focus and close editor
                tree.getMenu().setVisible(false);
                text.setLayoutData(gridData);
                final String oldText = item.getText();
                final String errorMsg = Messages.format("TemplatesTreeView.CannotRename", new String[] {oldText});
                final String emptyMsg = Messages.getString("TemplatesTreeView.TypeName");
                // The control registered as focused before editing; it is handed back when the
                // edit ends and compared in focusLost to decide whether focus really moved away.
                final Control focusedControl =  ActionRegistry.getFocusedControl();
                ActionRegistry.setFocusedComponent(text);
                // Zeroes the remembered geometry so controlResized takes the new field's first
                // non-zero bounds.
                this.textX = 0;
                this.textY = 0;
                this.textWidth = 0;
                // Starts with the old name fully selected, so typing replaces it.
                text.setText(oldText);
                text.selectAll();
                text.setFocus();
                // Validation runs in the same order as on Enter: empty name first, then a sibling
                // with the same name. An invalid name restores the old text, shows a sync error
                // dialog and pulls focus back, so the field stays open until a valid name is
                // entered or Escape is pressed.
                text.addFocusListener(new FocusAdapter() {
                    public void focusLost(FocusEvent event) {
                        // validate the new name when the editor loses focus
                        Control currentFocus =  ActionRegistry.getFocusedControl();
                        String textStr = text.getText();
                        if (textStr.equals("")) {
                            text.setText(oldText);
                            ActionRegistry.setFocusedComponent(text);
                            LibraryArea.showSyncErrorDialog(emptyMsg);
                            text.selectAll();
                            text.setFocus();
                            return;
                        }
                        //must be a new name, not some other existent tree element
                        if (existsNewName(templEl, textStr) == true) {
                            text.setText(oldText);
                            LibraryArea.showSyncErrorDialog(errorMsg);
                            text.setFocus();
                            text.forceFocus();
                            return;
                        }
                        // focus has not moved elsewhere, keep editing
                        if (currentFocus == focusedControl) {
                            ActionRegistry.setFocusedComponent(text);
                            text.selectAll();
                            text.setFocus();
                            return;
                        }
                        // A changed name is committed as an undoable RenameOperation inside a
                        // backward batch; the disposed check covers an item removed while the
                        // field was open. An unchanged name only rewrites the item text.
                        if (!textStr.equals(oldText)) {
                            if (!item.isDisposed()) {
                                RenameOperation operation = new RenameOperation(
                                        Messages.format("ProjectTreeView.renameOp", new String[] {oldText}),
                                        item, model, textStr, oldText);
                                DoManager.getInstance().startBackwardBatch();
                                DoManager.getInstance().execute(operation);
                                DoManager.getInstance().stopBackwardBatch();
                            }
                        } else {
                            item.setText(textStr);
                        }
                        // Disposing the field ends the edit; the previous focus owner is
                        // registered again, and reselecting the item keeps action targets such as
                        // paste on it.
                        text.dispose();
                        ActionRegistry.setFocusedComponent(focusedControl);
                        // for correct pasting/selection of actions
                        item.getParent().setSelection(item);
                    } // focusLost
                });
                text.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent event) {
                        switch (event.keyCode) {
                        // Enter validates like focus loss but reports through showErrorDialog and
                        // hands the focus registration back to the previous control; on an error
                        // it returns with the field still open and showing the old name.
                        case SWT.CR:
                            String textStr = text.getText();
                            if (textStr.equals("")) {
                                text.setText(oldText);
                                ActionRegistry.setFocusedComponent(focusedControl);
                                LibraryArea.showErrorDialog(emptyMsg);
                                return;
                            }
                            //must be a new name, not some other existent tree element
                            if (existsNewName(templEl, textStr) == true) {
                                text.setText(oldText);
                                ActionRegistry.setFocusedComponent(focusedControl);
                                LibraryArea.showErrorDialog(errorMsg);
                                return;
                            }
                            if (!textStr.equals(oldText)) {
                                if (!item.isDisposed()) {
                                    RenameOperation operation = new RenameOperation(
                                            Messages.format("ProjectTreeView.renameOp", new String[] {oldText}),
                                            item, model, textStr, oldText);
                                    DoManager.getInstance().startBackwardBatch();
                                    DoManager.getInstance().execute(operation);
                                    DoManager.getInstance().stopBackwardBatch();
                                }
                            } else {
                                //do dispose, no operation action
                                item.setText(textStr);
                            }
                            // if changed edit object, update interface
                            IObject activeObject = EditorChanger.getActiveEditorObject();
                            if (activeObject != null) {
                                library.setElementsView(activeObject);
                            }
                            // fall through then dispose
                        case SWT.ESC:
                            text.dispose();
                            ActionRegistry.setFocusedComponent(focusedControl);
                            break;
                        } // switch
                    } // keyPressed
                });
                // This view adjusts the field on every size change; see controlResized.
                text.addControlListener(this);
                // Attaching the field to the item places it over the item's text area.
                editor.setEditor(text, item);
                // Runs right after the field opens, on its initial text, which is the item's
                // current name: an empty name or a sibling already using it ends with an error
                // dialog while the field stays open; otherwise renameTemplateElement is called
                // with that name and the elements view is rebuilt for the active editor object.
                if (data instanceof TemplateElement) {
                    String textStr = text.getText();
                    if (textStr.equals("")) {
                        text.setText(oldText);
                        ActionRegistry.setFocusedComponent(focusedControl);
                        LibraryArea.showErrorDialog(emptyMsg);
                        return;
                    }
                    //must be a new name, not some other existent tree element
                    if (existsNewName(templEl, textStr) == true) {
                        text.setText(oldText);
                        ActionRegistry.setFocusedComponent(focusedControl);
                        LibraryArea.showErrorDialog(errorMsg);
                        return;
                    }
                    model.renameTemplateElement(((TemplateElement)data), textStr);
                    // if changed edit object, update interface
                    IObject activeObject = EditorChanger.getActiveEditorObject();
                    if (activeObject != null) {
                        library.setElementsView(activeObject);
                    }
                }
            }
        }
    }

    public void deleteAction() {
        // Deletion goes through DoManager so it can be undone; the operation reads the tree
        // selection and asks for confirmation itself when executed.
        DeleteOperation operation = new DeleteOperation(Messages.getString("TemplatesTreeView.deleteOp"), 
                this, model);
        // execute as a command
        DoManager.getInstance().execute(operation);
    }
    
    /**
     * Checks if there exists already an element with the new name.
     * 
     * @param templEl  TemplateElement
     * @param newName  String
     * @return  true if there is already an element with the new name
     */
    private boolean existsNewName(TemplateElement templEl, String newName) {
        // Compares the new name with every sibling under the same parent except the element
        // itself, using case-sensitive equals. Example: siblings A, B and C while renaming A: B
        // gives true, A gives false because the element is skipped, and b gives false. The element
        // must have a parent.
        Vector<TemplateElement> children = templEl.getParent().getChildren();
        for (int i = 0; i < children.size(); i++) {
            TemplateElement templChild = (children.elementAt(i));
            if (templChild.equals(templEl) == false) {
                if (templChild.getName().equals(newName) == true) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Undoable rename of one tree item: execute reads the element from the item and renames it
     * through the model, while undo and redo switch between oldName and newName. templateEl is set
     * only in execute, so when the item held no TemplateElement, undo and redo only refresh the
     * viewer and the library's references.
     */
    private class RenameOperation extends AbstractOperation implements IDoManagerOperation {
        //the model we use to modify the template object 
        TemplatesModel model;
        //the template object that identifies the tree item and methods to modify the data
        TemplateElement templateEl = null;
        TreeItem templItem;
        String oldName;
        String newName;
        private Throwable exception = null;

        /**
         * Constructor for TemplatesTreeView.RenameOperation
         * 
         * @param label  String
         * @param templItem  TreeItem
         */
        public RenameOperation(String label, TreeItem templItem, TemplatesModel model, String newName, String oldName) {
            super(label);
            // Registers the operation under DoManager's default undo context so the shared history
            // can undo and redo it.
            addContext(DoManager.getDefaultContext());
            //the model we use to modify the template object
            this.model = model;
            this.templItem = templItem;
            this.newName = newName;
            this.oldName = oldName;
        }

        /**
         * Description copied from overridden method. Executes the command.
         * 
         * @see org.eclipse.core.commands.operations.IOperation#execute(IProgressMonitor, IAdaptable)
         */
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                Object data = templItem.getData();
                // rename actual template object
                if (data instanceof TemplateElement) {
                    templateEl = (TemplateElement) data;
                    // prevent adding to history operation
                    DoManager.getInstance().stopAddToHistoryState();
                    model.renameTemplateElement(templateEl, this.newName);
                    templItem.setText(this.newName);
                }
            } catch (Throwable th) {
                exception = th;
                Activator.getDefault().getLog().log(
                        new Status(IStatus.ERROR, "com.zennotec.ipp.library", th.getMessage(), null, th));
                // Failures are logged and reported as a cancel status instead of being rethrown;
                // the exception is kept for toString.
                return Status.CANCEL_STATUS;
            } finally {
                DoManager.getInstance().startAddToHistoryState();
            }
            return Status.OK_STATUS;
        }
        
        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.operations.IOperation#redo(IProgressMonitor, IAdaptable)
         */
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                if (templateEl != null) {
                    model.renameTemplateElement(templateEl, this.newName);
                    // When the item is already disposed, the whole viewer is refreshed instead of
                    // the single item.
                    if (!templItem.isDisposed()) {
                        templItem.setText(this.newName);
                    }
                }
                if (!templItem.isDisposed()) {
                    fViewer.refresh(templItem);
                } else {
                    fViewer.refresh();
                }
                // References in the library views are refreshed after each redo so they show the
                // new name.
                library.refreshCRefsTemplates(true);
            } catch (Throwable th) {
                exception = th;
                Activator.getDefault().getLog().log(
                        new Status(IStatus.ERROR, "com.zennotec.ipp.library", th.getMessage(), null, th));
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.operations.IOperation#undo(IProgressMonitor, IAdaptable)
         */
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                if (templateEl != null) {
                    // Restores the old name in the model and, if the item still exists, in its
                    // text; the refresh steps mirror redo.
                    model.renameTemplateElement(templateEl, this.oldName);
                    if (!templItem.isDisposed()) {
                        templItem.setText(this.oldName);
                    }
                }
                if (!templItem.isDisposed()) {
                    fViewer.refresh(templItem);
                } else {
                    fViewer.refresh();
                }
                library.refreshCRefsTemplates(true);
            } catch (Throwable th) {
                exception = th;
                Activator.getDefault().getLog().log(
                        new Status(IStatus.ERROR, "com.zennotec.ipp.library", th.getMessage(), null, th));
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
        
        /**
         * Both queries return null, so this operation reports no changed or removed IObject to
         * DoManager.
         */
        public IObject getChangedIObject() {
            return null;
        }
        
        public List<IObject> getRemovedIObjects() {
            return null;
        }

        /**
         * Builds the log entry [display name][old name][rename][path]. The path is the parent's
         * tree path, followed by /parent/element only when that tree path is not empty: tree path
         * T with parent P and element E gives T/P/E, while an empty tree path stays empty. The
         * result is empty until execute has set templateEl.
         */
        public String toString() {
            String result = "";
            TemplateElementImpl parElement;
            String opString = Messages.getString("Operation.rename");
            if (this.templateEl != null){
                parElement = (TemplateElementImpl) this.templateEl.getParent();
                String str = parElement.getTemplPathInTree();
                str += (str.equals("") ? "" : ('/' + parElement.getName() + '/' + this.templateEl.getName()));
                String displayName = "";
                IObject object = this.templateEl.getTemplateObject();
                if (object instanceof IOperation) {
                    IOperation operation = (IOperation)object;
                    displayName = operation.getDisplayableOperationName();
                } else if (object instanceof IScreen) {
                    displayName = Messages.getString("Operation.functionScreen");
                } else if (object instanceof IApplication) {
                    displayName = Messages.getString("Operation.applicationScreen");
                }
                result += ("[" + displayName + "][" + this.oldName + "][" + opString + "][" + str + "]");
                if (this.exception != null) {
                    result += "[" + exception + "]";
                }
            }
            return result;
        }
    }

    /*
     * This command invokes an AbstractOperation to delete a TemplateElement from the 
     * tree and the actual Project Element (Screen, Operation etc. whatever template
     * they point to)
     */
    private class DeleteOperation extends AbstractOperation  implements IDoManagerOperation {
        TemplatesTreeView templTreeView;
        /**
         * Its own copy of the viewer, taken at construction and shadowing the outer field.
         */
        TreeViewer fViewer;
        TemplatesModel model;
        TemplateElement parentElement = null;
        // the element currently being deleted
        TemplateElementImpl templEl = null;
        // for logging   	
        private Throwable exception = null;
        // elements to be deleted in "execute"
        Hashtable<TemplateElement, TemplateElement> delElements = null;    		
        
        /**
         * Constructor for TemplatesTreeView.DeleteOperation
         * @param label  String
         */
        public DeleteOperation(String label, TemplatesTreeView templTreeView, TemplatesModel model) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.templTreeView = templTreeView;
            fViewer = templTreeView.getViewer();
            //the model we use to modify the template object
            this.model = model;
            // deleted element mapped to its parent
            delElements = new Hashtable<TemplateElement, TemplateElement>();
        }

        /**
         * Description copied from overridden method. Executes the command.
         * 
         * @see org.eclipse.core.commands.operations.IOperation#execute(IProgressMonitor, IAdaptable)
         */
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                Tree tree;
                TreeItem treeItem;
                TreeItem[] selection;
                tree = fViewer.getTree();
                // The selection is read before the dialog opens, so the items selected when the
                // command started are the ones deleted.
                selection = tree.getSelection();
                // ask for confirmation before deleting
                int confirmation = MessageDialog.openConfirmationDialog(
                        LibraryArea.getAnyShell(), 
                        Messages.getString("LibraryTabComposite.Question"), 
                        Messages.getString("ProjectTreeView.delete.items.msg"));
                // Any answer other than YES cancels before anything is changed.
                if (confirmation != MessageDialog.YES) {
                    return Status.CANCEL_STATUS;
                }
                
                if (selection != null) {
                    for (int i = 0; i < selection.length; i++) {
                        treeItem = selection[i];
                        if (!treeItem.isDisposed()) {
                            // Screen, Operation are referenced by TemplateElements
                            Object data = treeItem.getData();
                            if (data instanceof TemplateElement) {
                                this.templEl = (TemplateElementImpl)data;
                                // close the active editor if it is the object
                                if (EditorChanger.getActiveEditorObject() == templEl.getTemplateObject()) {
                                    EditorChanger.setActiveEditor("panels.editor", Project.getActiveProject());
                                }
                                // this removes Template from File System
                                TemplateFilesHolder.getInstance().deleteTemplateFile(templEl.getTemplateObject(),
                                        templEl.getTemplatePath());
                                // store for undo/redo
                                delElements.put(templEl, templEl.getParent());
                                // remove TemplateElement from Template Tree
                                this.model.removeTemplate(this.templEl);
                                // Disposing the item after the model removal keeps the tree in
                                // step without a full refresh; SWT disposes child items with it,
                                // and the disposed check above skips those.
                                treeItem.dispose();
                                templTreeView.library.refreshCRefsTemplates(true);
                            }
                        }
                    }
                }
                // After the loop the tree is repainted, enablement is recomputed from what remains
                // selected and the overview re-lays out its trees.
                tree.update();
                setSelectedTreeItem(tree);
                OverviewComposite.resizeTrees();           
            } catch (Throwable th) {
                this.exception = th;
                Activator.getDefault().getLog()
                        .log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", th.getMessage(), null, th));
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.operations.IOperation#redo(IProgressMonitor, IAdaptable)
         */
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                IObject object = null;
                TemplateElementImpl element = null;
                // Repeats the deletion for each recorded element without asking again and also
                // detaches this view from each object, which undo had attached.
                if (this.delElements != null){
                    // the deleted top Model Elements
                    Enumeration<TemplateElement> keys = this.delElements.keys();
                    while (keys.hasMoreElements()) {
                        element = (TemplateElementImpl)keys.nextElement();
                        // close the active editor again if it is the object
                        object = element.getTemplateObject();
                        if (EditorChanger.getActiveEditorObject() == object) {
                            EditorChanger.setActiveEditor("panels.editor", Project.getActiveProject());
                        }
                        // this removes Template from File System
                        TemplateFilesHolder.getInstance().deleteTemplateFile(object, element.getTemplatePath());
                        // remove from tree
                        element.removeFromParent();
                        // stop listening
                        if (object != null) {
                            object.removeIObjectChangeListener(templTreeView);
                        }
                    }
                    // refresh the view
                    fViewer.refresh();
                }
                // update Overview tab
                if (element != null) {
                    OverviewComposite.resizeTrees();
                    // update Overview and Link GUI Elements
                    templTreeView.library.refreshCRefsTemplates(true);
                }            
            } catch (Throwable th) {
                this.exception = th;
                Activator.getDefault().getLog()
                        .log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", th.getMessage(), null, th));
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.operations.IOperation#undo(IProgressMonitor, IAdaptable)
         */
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                IObject object = null;
                TemplateElementImpl element = null;
                if (this.delElements != null){
                    // the deleted top Model Elements
                    Enumeration<TemplateElement> keys = this.delElements.keys();
                    while (keys.hasMoreElements()) {
                        element = (TemplateElementImpl)keys.nextElement();
                        // retrieve the actual old parent of element
                        TemplateElement parentEl = this.delElements.get(element);
                        // look up the current parent element by name
                        parentEl = model.findTemplateElement(parentEl.getName());
                        // put the element again to Model Structure
                        element.setParent(parentEl);
                        parentEl.addTemplate(element);
                        object = element.getTemplateObject();
                        // re-adds the Template to File System
                        TemplateFilesHolder.getInstance().addTemplateFile(new File(element.getTemplatePath()));
                        TemplateFilesHolder.getInstance().addTemplate(object, new File(element.getTemplatePath()));
                        if (object != null) {
                            object.addIObjectChangeListener(templTreeView);
                        }
                    }
                    // refresh the view
                    fViewer.refresh();
                }
                // update Overview tab
                if (element != null) {
                    // update template ovw tab
                    OverviewComposite.resizeTrees();
                    // update Overview and Link GUI Elements
                    templTreeView.library.refreshCRefsTemplates(true);
                }
            } catch (Throwable th) {
                this.exception = th;
                Activator.getDefault().getLog()
                        .log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", th.getMessage(), null, th));
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
        
        public IObject getChangedIObject() {
            return null;
        }
        
        public List<IObject> getRemovedIObjects() {
            return null;
        }
        
        /**
         * One line per recorded element in the form [display name][tree path][delete][file path],
         * plus the exception when a step failed.
         */
        public String toString() {
            String result = "";
            TemplateElementImpl templEl;
            TemplateElementImpl parElement;
            String opString = Messages.getString("Operation.delete");
            if (this.delElements != null){
                // the deleted top Model Elements
                Enumeration<TemplateElement> keys = this.delElements.keys();
                while (keys.hasMoreElements()) {
                    templEl = (TemplateElementImpl)keys.nextElement();
                    parElement = (TemplateElementImpl) this.delElements.get(templEl);
                    String str = parElement.getTemplPathInTree();
                    str += (str.equals("") ? "" : ('/' + parElement.getName() + '/' + templEl.getName())); 
                    String displayName = "";
                    IObject object = templEl.getTemplateObject();
                    if (object instanceof IOperation) {
                        IOperation operation = (IOperation)object;
                        displayName = operation.getDisplayableOperationName();
                    } else if (object instanceof IScreen) {
                        displayName = Messages.getString("Operation.functionScreen");
                    } else if (object instanceof IApplication) {
                        displayName = Messages.getString("Operation.applicationScreen");
                    }
                    result += ("[" + displayName + "][" + str + "][" + opString + "][" + 
                            templEl.getTemplatePath() + "]\n");
                }
                if (this.exception != null) {
                    result += "[" + exception + "]";
                }
            }
            return result;
        }
    }
    
    /**
     * Performs double click detection on the tree.
     * 
     * @param e  MouseEvent
     */
    public void mouseDoubleClick(MouseEvent e) {
        this.doRename = false;
        Object source = e.getSource();
        if (source instanceof Tree) {
            Tree tree = (Tree) source;
            TreeItem[] selection = tree.getSelection();
            if (selection != null) {
                if (selection.length == 1) {
                    this.mouseClickItem = selection[0];
                }
            }    
        }
    }

    public void mouseDown(MouseEvent e) {}

    /**
     * Detects a slow second left click for renaming. A first click only records the item, and a
     * click on an item with different text records that item instead. A single click on an item
     * with the same text as the recorded one, with the pointer still over it, sets both rename
     * flags and starts a RenameTemplatesThread. Items are compared by their text.
     */
    public void mouseUp(MouseEvent e) {
        if (e.button == 1) {
            Object source = e.getSource();
            if (source instanceof Tree) {
                Tree tree = (Tree) source;
                TreeItem[] selection = tree.getSelection();
                if (selection != null) {
                    if (selection.length == 1) {
                        TreeItem item = selection[0];
                        if (this.mouseClickItem == null || this.mouseClickItem.isDisposed()) {
                            this.mouseClickItem = item;
                            return;
                        }
                        if (!item.getText().equals(this.mouseClickItem.getText())) {
                            this.mouseClickItem = item;
                        } else {
                            if (e.count == 1) {
                                TreeItem mouseItem = tree.getItem(new Point(e.x, e.y));
                                // determine long click
                                if (item.equals(mouseItem)) {
                                    this.renameWithMouse = true;
                                    this.doRename = true;
                                    RenameTemplatesThread renameThread =
                                        new RenameTemplatesThread(this);
                                    renameThread.start();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the expand bar according to the Project Dependence data model.
     * 
     * @param activeObject  IObject
     */
    public void changeExpandBar(IObject activeObject) {
        // Applies the open state stored in the project's dependence data for the object to the
        // overview, elements and actions sections; any other section keeps its current visibility.
        // Header icons are updated for every section, and the trees are resized once at the end.
        Project prj = Project.getActiveProject();
        ObjectLibraryDependence objDep = prj.getObjectDependence(activeObject);
        Hashtable<String, Composite> expandControls = bar.getExpandControls();
        Enumeration<String> keys = expandControls.keys();
        // change visibility of elements, headers and icons
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            Composite composite = expandControls.get(key);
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
        OverviewComposite.resizeTrees();
    }

    public void iObjectStateChanged(IObjectEvent evt) {
        // Dispatches by event type: TEMPLATE adds, EDIT_TEMPLATE reloads, IOBJECT_NAME_CHANGE
        // renames and IOBJECT_SUBTYPE_CHANGE refreshes the elements views; other types are
        // ignored.
        IObject changedObject = evt.getElement();
        IObjectEvent.Type type = evt.getType();
        if (type == IObjectEvent.Type.TEMPLATE) {
            addTemplate(changedObject);
        } else if (type == IObjectEvent.Type.EDIT_TEMPLATE) {
            editTemplate(changedObject);
        } else if (type == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
            renameTemplate(changedObject);
        } else if (type == IObjectEvent.Type.IOBJECT_SUBTYPE_CHANGE) {
            refreshElements(changedObject);
        }
    }

    /**
     * Performs a re-reading of the template object, changes its type if the subtype
     * property is changed.
     * 
     * @param changedObject  IObject
     */
    private void refreshElements(IObject changedObject) {
        // refresh elements view
        boolean refresh = false;
        // The views change only for a template screen that the model knows and that the active
        // editor shows.
        if (changedObject instanceof IScreen) {
            TemplateElement findPrjEl = null;
            if (changedObject.isTemplate()) {
                findPrjEl = this.model.findTemplateElement(changedObject);
            }
            if (findPrjEl != null) {
                IObject activeEditorObject = EditorChanger.getActiveEditorObject();
                if (changedObject == activeEditorObject) {
                    refresh = true;
                }
            }
        }
        if (refresh) {
            if (changedObject instanceof IScreen) {
                IScreen screen = (IScreen) changedObject;
                IScreen.Types screenType = screen.getScreenType();
                // handle change
                if (screenType == IScreen.Types.WELCOME_SCREEN || screenType == IScreen.Types.CONTROL_SCREEN
                        || screenType == IScreen.Types.FLOOR_PLAN_SCREEN) {
                    // Welcome, control and floor-plan screens first get their basic changes and
                    // references rebuilt with true; every qualifying screen then gets the
                    // reference call with false.
                    this.library.setElementsBasicChanges(changedObject);
                    this.library.setElementCRefsTemplates(changedObject, true);
                }
            }
            this.library.setElementCRefsTemplates(changedObject, false);
        }
    }

    /**
     * Adds a new template, creates a template operation.
     * 
     * @param changedObject  IObject
     */
    private void addTemplate(IObject changedObject) {
        // retrieve property or IPP property
        //retrieve the template path used to refresh connectivity
        Object ippProperty = changedObject.getIppProperty("templatePath");
        // Reads the path from the IPP property, then lets the plain property override it; with
        // neither set, or no file at that path, nothing happens. Both casts expect String values.
        String path = null;
        if (ippProperty != null) {
            path = (String) ippProperty;
        }
        //the plain property, if set, takes precedence over the IPP property
        Object property = changedObject.getProperty("templatePath");
        if (property != null) {
            path = (String) property;
        }
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                // element already registered for this path, if any
                TemplateElement oldTemplate = this.model.findTemplateWithPath(path);
                IObject template = null;
                try {
                    // Loads a fresh object from the file; an object that does not support loading
                    // ends the method silently.
                    template = changedObject.loadFromTemplate(file);
                } catch (NotSupportedFeatureException ex) {
                    return;
                }
                // true if the template file was already known
                boolean fromLog;
                // addTemplateFile returns false for a file already registered, and then the
                // holder's object for it is replaced instead of added.
                fromLog =
                    !TemplateFilesHolder.getInstance().addTemplateFile(file);
                if (fromLog) {
                    //replace it if already there
                    TemplateFilesHolder.getInstance().replaceTemplate(template, file);
                } else {
                    //add template object to holder
                    TemplateFilesHolder.getInstance().addTemplate(template, file);
                }
                TemplateElement parent = null;
                int kind = -1;
                // The object's type picks folder and kind: operations go under control frames,
                // screens under function screens, applications under application screens. Any
                // other type leaves parent null, so the method ends after updating the holder
                // without touching the tree.
                if (template instanceof IOperation) {
                    parent = this.model.findTemplateElement(TemplatesModel.CONTROL_FRAMES);
                    kind = TemplateElement.CONTROL;
                } else if (template instanceof IScreen) {
                    parent = this.model.findTemplateElement(TemplatesModel.FUNCTION_SCREENS);
                    kind = TemplateElement.FUNCTION;
                } else if (template instanceof IApplication) {
                    parent = this.model.findTemplateElement(TemplatesModel.APPLICATION_SCREENS);
                    kind = TemplateElement.APPLICATION;
                }

                if (parent != null) {
                    Vector<TemplateElement> children = parent.getChildren();
                    TemplateElement templateOp = null;
                    String name = null;
                    // Reuses an existing child that points at the same file, compared ignoring
                    // case, so reloading a file updates its element instead of adding a second
                    // one.
                    for (int i = 0; i < children.size(); i++) {
                        TemplateElement element = children.elementAt(i);
                        String templatePath = element.getTemplatePath();
                        if (templatePath != null) {
                            // existing element for the same file
                            if (templatePath.equalsIgnoreCase(path)) {
                                templateOp = element;
                                break;
                            }
                        }
                    }
                    //get a free name
                    if (name == null) {
                        // name is still null here, so the free name always comes from the model,
                        // based on the parent folder and the template's own name.
                        name = this.model.findName(parent, template.getName());
                    }
                    // update template and associated operations name
                    DoManager.getInstance().stopAddToHistoryState();
                    if (templateOp == null) {
                        // remove the stale element registered for this path
                        if (oldTemplate != null) {
                            oldTemplate.removeFromParent();
                        }
                        templateOp = new TemplateElementImpl(parent, name, kind);
                    } else {
                        templateOp.setName(name);
                    }
                    // update template name and associated operations
                    template.setName(name);
                    DoManager.getInstance().startAddToHistoryState();
                    templateOp.setTemplateObject(template);
                    templateOp.setTemplatePath(path);
                    // The view listens to the new object, and for function screens to each child,
                    // so later name or subtype events reach iObjectStateChanged.
                    template.addIObjectChangeListener(this);
                    // if is a screen add listeners to all children
                    if (kind == TemplateElement.FUNCTION) {
                        Vector<IObject> tmplChildren = template.getChildren();
                        for (IObject tmplChild : tmplChildren) {
                            tmplChild.addIObjectChangeListener(this);
                        }
                    }
                    // update tree
                    this.fViewer.add(parent, templateOp);
                    // The element is added to the viewer under its folder, then the whole tree is
                    // refreshed and re-laid out.
                    this.fViewer.refresh();
                    OverviewComposite.resizeTrees();
                    // update Overview and Link GUI Elements
                    this.library.refreshCRefsTemplates(true);
                    return;
                }
            }
        }
    }

    /**
     * Changes a tree element of type TemplateOperation.
     * 
     * @param changedObject  IObject
     */
    private void editTemplate(IObject changedObject) {
        // Clears the viewer selection first, then resolves the path like addTemplate. For an
        // element already mapped to the object, its current template object is registered again in
        // the holder for that file, and the element's path and name are taken from it; a missing
        // file or unknown object changes nothing beyond the selection.
        fViewer.setSelection(null);
        // retrieve property or IPP property
        //retrieve the template path used to refresh connectivity
        Object ippProperty = changedObject.getIppProperty("templatePath");
        String path = null;
        if (ippProperty != null) {
            path = (String) ippProperty;
        }
        //the plain property, if set, takes precedence over the IPP property
        Object property = changedObject.getProperty("templatePath");
        if (property != null) {
            path = (String) property;
        }
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                TemplateElement templateEl = this.model.findTemplateElement(changedObject);
                if (templateEl != null) {
                    IObject template = templateEl.getTemplateObject();
                    //replace template object in holder
                    TemplateFilesHolder.getInstance().replaceTemplate(template, file);
                    //replace template object in tree path, name
                    String name = template.getName();
                    templateEl.setTemplateObject(template);
                    templateEl.setTemplatePath(path);
                    templateEl.setName(name);
                    template.addIObjectChangeListener(this);

                    this.fViewer.refresh();
                    // update Overview and Link GUI Elements
                    OverviewComposite.resizeTrees();
                    this.library.refreshCRefsTemplates(true);
                    // Actions are refreshed as well, unlike after an add or a rename.
                    this.library.refreshActions();
                }
            }
        }
    }

    /**
     * Renames a template, creates a template operation.
     * 
     * @param changedObject  IObject
     */
    private void renameTemplate(IObject changedObject) {
        // Takes the name from the element's own template object and writes it to the element;
        // objects the model does not know are ignored.
        TemplateElement templateEl = this.model.findTemplateElement(changedObject);
        if (templateEl != null) {
            IObject template = templateEl.getTemplateObject();
            //replace template object in tree path, name
            String name = template.getName();
            templateEl.setTemplateObject(template);
            templateEl.setName(name);
            template.addIObjectChangeListener(this);

            this.fViewer.refresh();
            // update Overview and Link GUI Elements
            OverviewComposite.resizeTrees();
            this.library.refreshCRefsTemplates(true);
        }
    }

    /**
     * Removes a tree element based on the IObject argument.
     * 
     * @param object  IObject
     */
    public void removeTemplateElement(IObject object) {
        // Detaches the element for the object and refreshes the whole viewer; this method itself
        // neither deletes template files nor removes listeners.
        TemplateElement templEl = this.model.findTemplateElement(object);
        if (templEl != null) {
            templEl.removeFromParent();
            this.fViewer.refresh();
        }
    }

    /**
     * Refreshes the model and the viewer.
     */
    public void refreshModel() {
        // The model reloads first, so the viewer refresh reads the new content.
        this.model.refreshModel();
        this.fViewer.refresh();
    }

}
