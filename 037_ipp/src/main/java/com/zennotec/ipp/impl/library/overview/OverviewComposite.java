/*
 * Builds the overview panel of the library area: a scrolled column that holds a templates tree, a
 * separator, a one-row table showing the active project's name, and a project tree, with a toolbar
 * below for new level, new panel and edit. The class listens to its own widgets for mouse, key,
 * focus, selection, menu and drop events. It uses them to move selection and keyboard focus
 * between the two trees and the project row, clearing the other selections when one of them takes
 * it, and to keep the toolbar buttons and their matching actions enabled together. The trees,
 * their containers, the scrolled composite and the project row are static fields, so resizeTrees
 * can be called without an instance; it sizes each tree to its full content and leaves all
 * scrolling to the outer ScrolledComposite. The class follows renames of the active project to
 * update the row, registers a print action that renders the expanded project tree into an image,
 * and dispose unhooks its listeners and disposes both tree views.
 */
package com.zennotec.ipp.impl.library.overview;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.gui.expand.IPExpandBarEvent;
import com.zennotec.ipp.core.gui.expand.IPExpandBarListener;
import com.zennotec.ipp.core.gui.expand.ToolBarView;
import com.zennotec.ipp.core.listeners.IProjectListener;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.gui.print.IPPPrintDocument;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintImageData;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.actions.ActionsFactory;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectElement;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectElementFolder;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectModel;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplatesModel;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplatesTreeView;
import com.zennotec.ipp.library.core.LibraryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Each widget built in init registers this same object as its listener, so every handler first
 * checks the event source to decide which widget it is reacting to.
 */
public class OverviewComposite extends DefaultExpandComposite 
implements  MouseListener, 
            MouseMoveListener, 
            MouseTrackListener,  
            ControlListener, 
            SelectionListener,
            KeyListener,
            IMenuListener,
            FocusListener, 
            DropTargetListener,
            IPExpandBarListener,
            IObjectListener,
            IProjectListener {
    /**
     * Height handed to setSize on the toolbar composite in init; the grid layout of the expand
     * composite may still change it.
     */
    private static int footBarHeight = 10;

    Composite parent;

    /**
     * Content of the scrolled composite and the host of the shared context menu. Because it is
     * static, each new instance's init replaces the value that earlier instances stored here.
     */
    public static Composite overviewComposite;

    /**
     * Outer scroller around every tree. resizeTrees0 sets its minimum size to the summed tree
     * sizes, so it is the only widget that scrolls.
     */
    private static ScrolledComposite allTreesComposite;

    Composite testComposite;


    /**
     * Static, so resizeTrees can reach it; dispose sets it to null, and the null checks elsewhere
     * depend on that.
     */
    private static TemplatesTreeView treeView;
    private static Composite treeViewContainer;

    private static ProjectTreeView prjView; 
    /**
     * Container of the project tree; resizeTrees0 writes its width and height hints from the
     * tree's preferred size.
     */
    public static Composite prjViewContainer;

    ToolBarView toolbarView;
    Sash treeSash;
    Label labelSeparator;

    /**
     * One-row table standing for the project itself. Item 0 holds the active project's name, and a
     * selected row means the project is the current target for toolbar and menu commands.
     */
    public static Table textLabel;

    DropTarget dropTarget;
    DropTarget prjDropTarget;

    ScrolledComposite myOverviewComposite;
    IPExpandBar bar;
    LibraryArea library;
    Color systemSelectColor;
    Color shadowColor;

    /**
     * Toolbar button for a new level; setLevelEnabled keeps it in step with the insert-level
     * action of the project view.
     */
    public Button levelButton;

    private Button panelNewButton;

    private Button editButton;

    // measured 
    private int treeItemHeight = 17;


    /**
     * One context menu shared by the project row and the overview composite; menuAboutToShow
     * refills it each time it opens.
     */
    private Menu fContextMenu;
    private MenuManager menuMgr;

    private ActionsFactory actionsFactory;

    /**
     * Set by a double-click on the project row so the next selectObjectInView keeps the row
     * selected once instead of clearing it; that call resets it to false.
     */
    private boolean isDoubleClick = false;

    /** The project whose renames this overview follows, until it is disposed. */
    private Project project;


    /**
     * setLibraryAreaExpandBar dereferences the static prjView and treeView, so both must already
     * be set when the constructor reaches that call.
     */
    public OverviewComposite(LibraryArea library, IPExpandBar bar) {
        super(bar.getControlComposite());

        this.library = library;
        this.bar = bar;

        setLibraryAreaExpandBar();

        // System colours belong to the display and are not disposed here. systemSelectColor lets
        // editAction and selectObjectInView tell whether the project row is currently painted as
        // selected, by comparing its background.
        systemSelectColor= Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION);
        shadowColor = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);

        // Registers for expand bar state changes, which expandBarStateChanged answers by hiding
        // the tree scroll bars again.
        bar.addIPExpandBarListener(this);
    }

    @Override
    protected void init() {
        // Builds the widgets top down: the scroller, the column inside it, the templates tree, the
        // separator, the project row, the project tree, the context menu, the toolbar, then the
        // scroller settings, the drop target and the listeners.
        super.init();

        // Read before any child exists; it is only used to give the toolbar composite its width.
        Point size = expandComposite.getParent().getSize();

        //create ScrolledComposite with both scroll bars
        allTreesComposite = new ScrolledComposite(expandComposite, SWT.V_SCROLL | SWT.H_SCROLL);
        allTreesComposite.setLayout(new GridLayout());
        allTreesComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        //create main overviewComposite
        overviewComposite = new Composite(allTreesComposite, SWT.NONE);

        // This one GridLayout object is set on several composites below. The later marginLeft
        // assignments of 8 and 0 therefore change it for every composite that holds it, not only
        // the next one.
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight=0;
        layout.marginWidth=0;
        layout.marginTop=0;
        layout.marginBottom=0;
        layout.marginLeft=0;
        layout.marginRight=0;
        overviewComposite.setLayout(layout);
        overviewComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        //create template tree
        treeViewContainer = new Composite(overviewComposite, SWT.NONE);
        // The container fills horizontally but does not grab vertical space; its height comes from
        // the heightHint that resizeTrees0 writes.
        treeViewContainer.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
        treeViewContainer.setLayout(layout);
        treeView = new TemplatesTreeView(this, treeViewContainer);
        // Matching the tree's background keeps any unused area of the container from showing as a
        // band of another colour.
        treeViewContainer.setBackground(treeView.getViewer().getTree().getBackground());
        // Lets keyPressed move focus from the last visible template item down to the project row.
        treeView.getViewer().getTree().addKeyListener(this);

        //create separator between two trees
        labelSeparator = new Label(overviewComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        // A one-pixel hint keeps the separator as a thin line between the two trees.
        gridData.heightHint = 1;
        labelSeparator.setLayoutData(gridData);

        //create project label composite
        Composite tableComposite = new Composite(overviewComposite, SWT.NONE);
        tableComposite.setLayout(layout);
        // Uses the library background so the project row reads as a heading rather than a list.
        tableComposite.setBackground(ColorHolder.libraryBackgroundColor);

        textLabel = new Table(tableComposite, SWT.NONE);
        layout.marginLeft=8;
        textLabel.setLayout(layout);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.grabExcessHorizontalSpace = true;
        textLabel.setLayoutData(gridData);
        // Selection on the row clears both tree selections, and default selection opens the
        // editor; see widgetSelected and widgetDefaultSelected.
        textLabel.addSelectionListener(this);
        
        textLabel.setBackground(ColorHolder.libraryBackgroundColor);
        textLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
        TableItem item = new TableItem(textLabel, SWT.NONE);
        // Requires an active project, since its name is read directly to fill the single row.
        item.setText(Project.getActiveProject().getName());
        Point size2 = textLabel.getSize();
        textLabel.setSize(size2.x,12);
        // This GridData replaces the one set just above, so the row ends up with indents of 4 and
        // 1 and no horizontal grab.
        GridData data = new GridData();
        data.horizontalIndent = 4;
        data.verticalIndent = 1;
        textLabel.setLayoutData(data);
        textLabel.addMouseListener(this);
        textLabel.addKeyListener(this);
        textLabel.addFocusListener(this);
        size2 = textLabel.getSize();
        data = new GridData();
        // Fixed 17-pixel row height; resizeTrees0 sets the same value again on every resize.
        data.heightHint = 17;
        data.grabExcessHorizontalSpace = true;
        tableComposite.setLayoutData(data);

        //create project tree
        prjViewContainer = new Composite(overviewComposite, SWT.NONE);
        prjViewContainer.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
        // Puts the margin back to 0 on the shared layout after the row changed it to 8.
        layout.marginLeft=0;
        prjViewContainer.setLayout(layout);
        prjView =  new ProjectTreeView(this, prjViewContainer);
        prjViewContainer.setBackground(prjView.getViewer().getTree().getBackground());

        // Passes the library area to the project view, the same call the constructor already makes
        // through setLibraryAreaExpandBar.
        prjView.setLibraryAreaExpandBar(library);


        //create popup menu for project trees
        menuMgr = new MenuManager(Messages.getString("ProjectTreeView.ProjectPopupMenu"));
        // With remove-all-when-shown the manager empties the menu before each display, and
        // menuAboutToShow rebuilds it through the actions factory, so its entries always match the
        // current selection.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(this);
        // The menu is created on the project row and then also attached to the overview composite,
        // so a right-click on either shows the same project menu.
        fContextMenu = menuMgr.createContextMenu(textLabel);

        textLabel.setMenu(fContextMenu);
        // Taken from the project view so that the menu, the focus handlers and
        // setLevelEnabled/setPanelEnabled all act on the actions the tree uses.
        actionsFactory = prjView.actionsFactory;




        // create key listener
        prjView.getViewer().getTree().addKeyListener(this);

        overviewComposite.setMenu(fContextMenu);
        overviewComposite.setBackground(prjView.getViewer().getTree().getBackground());
        // focusGained sends focus arriving at the overview composite on to whichever control holds
        // a selection.
        overviewComposite.addFocusListener(this);

        // create toolbar
        Composite toolbarComposite = new Composite(expandComposite, SWT.NONE);
        GridLayout toolbarLayout = new GridLayout();
        toolbarLayout.numColumns=1;
        toolbarLayout.marginHeight=0;
        toolbarLayout.marginWidth=0;
        toolbarLayout.verticalSpacing=0;
        toolbarComposite.setLayout(toolbarLayout);
        toolbarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        toolbarComposite.setSize(size.x,footBarHeight);
        toolbarView = new ToolBarView(toolbarComposite);
        // The three buttons are created in this order; widgetSelected routes their clicks to
        // addLevel, addNewPanel and editAction.
        levelButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_new-leve_def.png", null));
        panelNewButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_new-panel_def.png", null));
        editButton =toolbarView.createButton(ResourceManager.getImage("IP_PB_edit_def.png", null));
        levelButton.addSelectionListener(this);
        panelNewButton.addSelectionListener(this);
        editButton.addSelectionListener(this);

        // All buttons start disabled. The setters only act on a real change, so this first call
        // also disables the matching insert actions.
        setEnabled(false);

        //init scrollable composite

        allTreesComposite.setContent(overviewComposite);
        // Provisional increments; the vertical one is replaced below by the measured tree item
        // height.
        allTreesComposite.getVerticalBar().setIncrement(20);
        allTreesComposite.getHorizontalBar().setIncrement(20);
        // Expanding in both directions lets the content fill the viewport when it is smaller,
        // while setMinWidth and setMinHeight in resizeTrees0 decide when scroll bars appear.
        allTreesComposite.setExpandHorizontal(true);
        allTreesComposite.setExpandVertical(true);
        // controlResized keeps the page increments equal to the visible area.
        allTreesComposite.addControlListener(this);

        treeItemHeight = treeView.getViewer().getTree().getItemHeight();

        // One arrow click on the vertical bar then scrolls by exactly one tree row.
        allTreesComposite.getVerticalBar().setIncrement(treeItemHeight);

        // The project row starts with keyboard focus.
        textLabel.forceFocus();

        // First sizing pass; it runs asynchronously, after init returns.
        resizeTrees();

        // Only the project row accepts drops, with text as the transfer type. dragOver and drop
        // decide acceptance from the drag source held in ObjectsRegistry, not from the transferred
        // text.
        dropTarget = new DropTarget(textLabel, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
        dropTarget.setTransfer(new Transfer[] {TextTransfer.getInstance()});
        dropTarget.addDropListener(this);
        // Kept in a field so dispose removes the listener from the same project, even if another
        // project has become active meanwhile.
        project = Project.getActiveProject();
        project.addIObjectChangeListener(this);


        IPPCore.getInstance().addProjectListener(this);

        // Ties the print command to the overview composite; PrintActionImpl builds its output from
        // getPrintInfo.
        ActionRegistry.registerAction(overviewComposite, new PrintActionImpl(), IPrintAction.class);

    }

    /**
     * Hides the tree scroll bars, switches off redraw and defers layout on both composites, then
     * queues resizeTrees0 on the UI thread; resizeTrees0 turns redraw and layout back on. Each
     * call queues its own run, so several calls in a row resize several times. init must have run,
     * since allTreesComposite is used without a check.
     */
    public static synchronized void resizeTrees() {
        // disable scrollbars temporarily
        disableTreeScrollBars();

        allTreesComposite.setRedraw(false);
        allTreesComposite.setLayoutDeferred(true);
        overviewComposite.setRedraw(false);
        overviewComposite.setLayoutDeferred(true);
        allTreesComposite.getDisplay().asyncExec(new Runnable() {
            public void run() {
                resizeTrees0();
            }
        });

    }

    /**
     * Hides the scroll bars of both trees. Each tree is sized to its full content and the outer
     * ScrolledComposite does all scrolling, so the trees themselves must never show bars.
     */
    private static void disableTreeScrollBars() {
        // disable scrollbars temporarily
        if (treeView != null) {
            // The null checks allow a call before the views exist or after dispose has cleared
            // them.
            TreeUtilities.hideScrollBars(treeView.getViewer().getTree());
        }
        if (prjView != null) {
            TreeUtilities.hideScrollBars(prjView.getViewer().getTree());
        }
    }

    /**
     * Sizes every part to its preferred size and lets the scroller handle overflow. Example: a
     * templates tree of 200x120, a project tree of 180x300 and a project row 90 wide give a
     * minimum width of 200, a minimum height of 443, and a column size of 200x520.
     */
    private static synchronized void resizeTrees0() {
        // disable scrollbars temporarily
        disableTreeScrollBars();

        // Returns without sizing when the templates tree is not available, for example after
        // dispose has set treeView to null.
        if (treeView == null || treeView.getViewer() == null || treeView.getViewer().getTree() == null) return;

        // Passing true makes SWT recompute the size instead of using a cached one, so newly added
        // or expanded items are counted.
        Point p1 = treeView.getViewer().getTree().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);

        // When there is no project view its height counts as 0, so only the templates tree and the
        // row add to the totals.
        Point p2 = (prjView == null) ? new Point(0, 0) : prjView.getViewer().getTree().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // The width of the row's only item is used as the label width; item 0 has to exist.
        Rectangle bounds = textLabel.getItem(0).getBounds();


        // tree1 and it's parent
        ((GridData)treeViewContainer.getLayoutData()).widthHint = p1.x;
        ((GridData)treeViewContainer.getLayoutData()).heightHint = p1.y;
        ((GridData)treeViewContainer.getLayoutData()).widthHint = p1.x;
        ((GridData)treeViewContainer.getLayoutData()).heightHint = p1.y;

        ((GridData)treeView.getViewer().getTree().getParent().getLayoutData()).widthHint = p1.x;
        ((GridData)treeView.getViewer().getTree().getParent().getLayoutData()).heightHint = p1.y;

        ((GridData)treeView.getViewer().getTree().getLayoutData()).widthHint = p1.x;
        ((GridData)treeView.getViewer().getTree().getLayoutData()).heightHint = p1.y;

        // tree2 and it's parent
        ((GridData)prjViewContainer.getLayoutData()).widthHint = p2.x;
        ((GridData)prjViewContainer.getLayoutData()).heightHint = p2.y;
        // The container hints above are still written when the tree is missing or disposed; only
        // the hints on the tree and its parent are skipped.
        if (prjView != null && !prjView.getViewer().getTree().isDisposed()) {
            ((GridData)prjView.getViewer().getTree().getParent().getLayoutData()).widthHint = p2.x;
            ((GridData)prjView.getViewer().getTree().getParent().getLayoutData()).heightHint = p2.y;

            ((GridData)prjView.getViewer().getTree().getLayoutData()).widthHint = p2.x;
            ((GridData)prjView.getViewer().getTree().getLayoutData()).heightHint = p2.y;
        }
        // label, its parent and it's text

        ((GridData)textLabel.getLayoutData()).widthHint = bounds.width;
        ((GridData)textLabel.getLayoutData()).heightHint = 17;

        ((GridData)textLabel.getParent().getLayoutData()).widthHint = bounds.width+4;
        ((GridData)textLabel.getParent().getLayoutData()).heightHint = 17;

        // The column is as wide as its widest part, whether that is either tree or the project
        // name.
        int max = Math.max(Math.max(p1.x,p2.x),bounds.width);
        allTreesComposite.setMinWidth(max);

        // The column height is the two tree heights plus 100 pixels.
        overviewComposite.setSize(max, p1.y+p2.y+100);

        // The scroller's minimum height is the two tree heights plus 23 pixels; once the viewport
        // is shorter than that, the vertical bar appears.
        allTreesComposite.setMinHeight(p1.y+p2.y+23);

        // layout(true, true) discards cached sizes through the whole subtree, so the new hints
        // take effect at once.
        overviewComposite.layout(true, true);

        allTreesComposite.layout(true, true);

        // Undoes the redraw and layout switches that resizeTrees turned off before queuing this
        // run.
        allTreesComposite.setRedraw(true);
        allTreesComposite.setLayoutDeferred(false);
        overviewComposite.setRedraw(true);
        overviewComposite.setLayoutDeferred(false);

        // disable scrollbars temporarily
        disableTreeScrollBars();
    }

    public IPExpandBar getExpandBar() {
        return bar;
    }

    /**
     * Gives both tree views the library area and connects the project view to the library's
     * template listener.
     */
    private void setLibraryAreaExpandBar() {
        prjView.setLibraryAreaExpandBar(library);
        treeView.setLibraryAreaExpandBar(library);
        prjView.setTemplateListener(library.getTemplateIObjectListener());
    }

    /**
     * A double-click on the selected project row opens the panels editor for the active project
     * and switches off the elements header. isDoubleClick makes the next selectObjectInView keep
     * the row selected.
     */
    public void mouseDoubleClick(MouseEvent e) {

        if(textLabel.getSelectionCount()!=0) {
            isDoubleClick =true; 
            EditorChanger.setActiveEditor("panels.editor", Project.getActiveProject()); //$NON-NLS-1$
            if (bar.isHeaderEnabled(LibraryArea.ELEMENTS_LABEL)) {
                bar.setHeaderEnabled(LibraryArea.ELEMENTS_LABEL, false);
            }
        }

    }

    /**
     * A Label source takes focus itself and then passes it to its parent; a Text source selects
     * all of its text. In both cases the two tree selections are cleared, and a Text click also
     * applies the project button states and switches off the elements header.
     */
    public void mouseDown(MouseEvent e) {
        Object source = e.getSource();
        if(source instanceof Label) {
            Label label = (Label) source;
            label.setFocus();
            label.getParent().setFocus();

            removeSelection(true);
            removeSelection(false);
        }
        else if(source instanceof Text) {
            Text text = (Text) source;
            text.selectAll();
            text.setFocus();

            removeSelection(true);
            removeSelection(false);
            setProjectSelectedEnabled();
            bar.setHeaderEnabled(LibraryArea.ELEMENTS_LABEL, false); 
        }
    }

    /**
     * Releasing the mouse on the project row enables all buttons, selects the row if nothing is
     * selected, and clears both trees, so the project alone is the target.
     */
    public void mouseUp(MouseEvent e) {
        Object source = e.getSource();
        if(source instanceof Table) {

            Table label = (Table) source;
            if(label == textLabel) {
                setEnabled(true);
                if (textLabel.getSelectionCount() == 0) {
                    textLabel.select(0);
                }

                removeSelection(true);
                removeSelection(false);
            }
        }
    }

    public void mouseMove(MouseEvent e) {
    }

    /**
     * Cursor handlers for the separator: the north-south resize cursor on enter and hover, the
     * normal arrow on exit.
     */
    public void mouseEnter(MouseEvent e) {
        // show arrows to move the sash
        labelSeparator.setCursor(labelSeparator.getDisplay().getSystemCursor(SWT.CURSOR_SIZENS));

    }

    public void mouseExit(MouseEvent e) {
        // show normal cursor
        labelSeparator.setCursor(labelSeparator.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
    }

    public void mouseHover(MouseEvent e) {
        // show arrows to move the sash
        labelSeparator.setCursor(labelSeparator.getDisplay().getSystemCursor(SWT.CURSOR_SIZENS));
    }


    public void controlMoved(ControlEvent e) {
    }

    /**
     * Page increments follow the visible client area, so Page Down on a 300-pixel-high view
     * scrolls 300 pixels.
     */
    public void controlResized(ControlEvent e) {
        Object source = e.getSource();
        if (source instanceof ScrolledComposite) {
            ScrolledComposite sc = (ScrolledComposite)source;
            // page increments follow the size of the visible client area
            Rectangle clientArea = sc.getClientArea();
            ScrollBar verticalBar = sc.getVerticalBar();
            if (verticalBar != null)
                verticalBar.setPageIncrement(clientArea.height);
            ScrollBar horBar = sc.getHorizontalBar();
            if (horBar != null)
                horBar.setPageIncrement(clientArea.width);

        }
    }

    /**
     * Arrow keys cross the border between the two trees and the project row. Example: in the
     * templates tree with nothing selected, Down first selects the last visible template item,
     * counts it as the end, and moves focus to the row. In the project tree, Up on the first item
     * moves focus to the row. From the row, Down enters the project tree and Up enters the
     * templates tree.
     */
    public void keyPressed(KeyEvent e) {

        Object source = e.getSource();

        int keyCode = e.keyCode;


        // Only trees of type TreeUtilities.CTree are handled here; the key listener is added to
        // both trees in init.
        if (source instanceof TreeUtilities.CTree) {
            TreeUtilities.CTree tree = (TreeUtilities.CTree)source;

            boolean prjViewSelected = false;
            // look if key was pressed on the project tree
            if (tree == prjView.getViewer().getTree())
                prjViewSelected = true;
            TreeItem[] selection = tree.getSelection();
            // only handle cursor up or down events, which pressed on the item next to the project label
            if (selection != null  && (selection.length==1 || selection.length==0)) {
                boolean selectionFlag = false;
                if (selection.length==0) {
                    // An empty project tree selection counts as being at the top, so Up goes
                    // straight to the project row.
                    if (prjViewSelected)
                        selectionFlag = true;
                    else {
                        tree.setSelection(findTemplateLastItem());
                        selectionFlag = true;
                    }
                }else {
                    if (prjViewSelected) {
                        // Indexing item 0 requires the project tree to have at least one top-level
                        // item.
                        TreeItem firstItem = tree.getItems()[0];
                        selectionFlag = firstItem.equals(selection[0]);
                    }else {
                        selectionFlag = isTemplateEnd(selection[0]);
                    }
                }
                // The move happens only in the direction of the row: Up from the top of the
                // project tree or Down from the end of the templates tree. Any other key stays
                // with the tree.
                if (selectionFlag && 
                        ((keyCode == SWT.ARROW_UP && prjViewSelected) || (keyCode == SWT.ARROW_DOWN && !prjViewSelected)) ) {
                    // Enables the buttons, selects the row, focuses it and clears both trees, the
                    // same state a mouse click on the row produces.
                    setEnabled(true);
                    textLabel.deselectAll();
                    textLabel.select(0);
                    textLabel.setFocus();
                    removeSelection(true);
                    removeSelection(false);
                }

            }                 
        }

        else if(source instanceof Table) {

            Table label = (Table) source;
            if (label==textLabel) {
                if (keyCode == SWT.ARROW_DOWN) {
                    // Leaving the row disables the buttons and resets its colours, so the row no
                    // longer looks selected once a tree item takes over.
                    setEnabled(false);
                    if (textLabel.getSelectionCount()==1) {
                        textLabel.deselectAll();
                    }
                    textLabel.setBackground(ColorHolder.libraryBackgroundColor);
                    textLabel.setForeground(ColorHolder.textColor);
                    Tree tree = prjView.getViewer().getTree();
                    // Moves to the first project item, which must exist. forceFocus below takes
                    // the focus even when setFocus alone does not.
                    tree.setSelection(tree.getItem(0));
                    tree.setFocus();
                    textLabel.setBackground(ColorHolder.libraryBackgroundColor);
                    textLabel.setForeground(ColorHolder.textColor);
                    tree.forceFocus();
                }
                else if (keyCode == SWT.ARROW_UP) {
                    setEnabled(false);
                    if (textLabel.getSelectionCount()==1) {
                        textLabel.deselectAll();
                    }
                    textLabel.setBackground(ColorHolder.libraryBackgroundColor);
                    textLabel.setForeground(ColorHolder.textColor);
                    Tree tree = treeView.getViewer().getTree();
                    // The target is the last visible template item, worked out from the expansion
                    // state by findTemplateLastItem.
                    TreeItem lastItem = findTemplateLastItem();
                    tree.setSelection(lastItem);
                    tree.setFocus();
                    textLabel.setBackground(ColorHolder.libraryBackgroundColor);
                    textLabel.setForeground(ColorHolder.textColor);
                    tree.forceFocus();
                    textLabel.setBackground(ColorHolder.libraryBackgroundColor);
                    textLabel.setForeground(ColorHolder.textColor);
                }
            } 

        }
    }

    public void keyReleased(KeyEvent e) {}






    /**
     * Checks whether the given item is the last visible item of the template tree.
     * @param treeItem the selected template tree item
     * @return true if the item is the end of the template tree
     */
    private boolean isTemplateEnd(TreeItem treeItem) {
        // The expanded elements are only looked up when the item is MY_TEMPLATES or
        // CONTROL_FRAMES. For any other item both flags stay false, so the fallback compares the
        // item with the last child of its parent.
        boolean selectionFlag = false;
        String name = treeItem.getText();
        boolean isMyTemplExpanded = false;
        boolean isControlExpanded = false;
        // look, if templateItem is end of template tree
        if (name.equals(TemplatesModel.MY_TEMPLATES) || name.equals(TemplatesModel.CONTROL_FRAMES)) {


            Object[] expandedElements = treeView.getViewer().getExpandedElements();
            for (Object obj : expandedElements) {
                if (obj instanceof TemplateElement) {
                    String str = ((TemplateElement) obj).getName();
                    if (str.equals(TemplatesModel.MY_TEMPLATES)) { 
                        isMyTemplExpanded = true;
                    }
                    else if(str.equals(TemplatesModel.CONTROL_FRAMES)) {
                        isControlExpanded = true;
                    }
                }
            }

            // A collapsed MY_TEMPLATES is the end of the tree, and so is a collapsed
            // CONTROL_FRAMES whose MY_TEMPLATES is expanded.
            if (name.equals(TemplatesModel.MY_TEMPLATES) && !isMyTemplExpanded) {
                selectionFlag = true;
            }
            if (name.equals(TemplatesModel.CONTROL_FRAMES) && isMyTemplExpanded && !isControlExpanded ) {
                selectionFlag = true;
            }

        }
        // look, if item is no templateItem
        if (!selectionFlag) {
            TreeItem lastItem = null;
            // With both groups expanded the reference is the last child of the item itself;
            // otherwise it is the last child of the item's parent, or, for a top-level item, its
            // own last child. Each path requires the chosen item to have children.
            if (isMyTemplExpanded && isControlExpanded) {
                lastItem = treeItem.getItems()[treeItem.getItemCount()-1];
            }else {
                TreeItem parentItem = treeItem.getParentItem();
                if (parentItem == null) {
                    lastItem = treeItem.getItems()[treeItem.getItemCount()-1];
                }else {
                    lastItem = parentItem.getItems()[parentItem.getItemCount()-1];
                }

            }
            if (lastItem.equals(treeItem)) {
                selectionFlag = true;
            }
        }
        return selectionFlag;
    }


    /**
     * really find the last item of the template tree, depended on if the tree is expand or not.
     * @return the last visible item of the template tree
     */
    private TreeItem findTemplateLastItem() {
        // Starts at the first top-level item, which is the answer when MY_TEMPLATES is collapsed.
        TreeItem treeItem = treeView.getViewer().getTree().getItem(0);
        boolean isMyTemplExpanded = false;
        boolean isControlExpanded = false;
        Object[] expandedElements = treeView.getViewer().getExpandedElements();
        for (Object obj : expandedElements) {
            if (obj instanceof TemplateElement) {
                String str = ((TemplateElement) obj).getName();
                if (str.equals(TemplatesModel.MY_TEMPLATES)) {
                    isMyTemplExpanded = true;
                }
                else if(str.equals(TemplatesModel.CONTROL_FRAMES)) {
                    isControlExpanded = true;
                }
            }
        }

        if (isMyTemplExpanded) {
            // MY_TEMPLATES expanded: step to the last child of the first item. If CONTROL_FRAMES
            // is also expanded and that child has children, step once more to its last child.
            // Example: first item with children A, B, C, where C has x and y, gives y.
            treeItem = treeItem.getItems()[treeItem.getItemCount()-1];
            if (isControlExpanded && treeItem.getItemCount()>0) 
                treeItem = treeItem.getItem(treeItem.getItemCount()-1);
        }

        return treeItem;

    }


    /**
     * With the project row selected, the level is added at project level and the row selection is
     * dropped afterwards. Otherwise the project view places it by its own selection.
     */
    public void addLevel() {
        if(textLabel.getSelectionCount()!=0)
        {
            prjView.addLevelInProject();
            if(textLabel.getSelectionCount()==1) {
                textLabel.deselectAll();
            }
        }
        else
        {
            prjView.addLevel();
        }
    }


    /**
     * Same branching as addLevel, for panels.
     */
    public void addNewPanel() {
        if(textLabel.getSelectionCount()!=0)
        {
            prjView.addNewPanelInProject();
            if(textLabel.getSelectionCount()==1) {
                textLabel.deselectAll();
            }
        }
        else
        {
            prjView.addNewPanel();
        }


    }

    /**
     * A template selection takes priority. Without one, the selection-coloured project row opens
     * the panels editor; otherwise the project tree item is edited.
     */
    public void editAction() {	
        ISelection selection = treeView.getViewer().getSelection();
        if(selection!=null && !selection.isEmpty() ) {
            treeView.editAction();
        }else {
            Color backgroundLabelColor = textLabel.getBackground();
            if(backgroundLabelColor.equals(systemSelectColor)) {
                EditorChanger.setActiveEditor("panels.editor", Project.getActiveProject()); //$NON-NLS-1$
            }else {
                prjView.editAction();
            }
        }
    }


    //wenn man auf ein templateselement clickt
    public void setToolBarTemplateEnabled(boolean enabled) {
        setTemplatesEnabled(enabled);

        if (textLabel.getSelectionCount()==1) {
            textLabel.deselectAll();
        }
        // set defaultColor for textlable or else Expandcomposite is to blue
        textLabel.setBackground(ColorHolder.libraryBackgroundColor);
        textLabel.setForeground(ColorHolder.textColor);
    }


    /**
     * @param template true for the template tree, false for the project tree
     */
    public void removeSelection(boolean template) {
        if (template) {
            treeView.getViewer().getTree().deselectAll();
        }else {
            prjView.getViewer().getTree().deselectAll();
        }


    }

    public ToolBarView getToolBar() {
        return toolbarView;
    }

    public void setToolBarPanelSelected() {
        setTemplatesEnabled(false);
    }

    /**
     * Sets all three buttons, and the two insert actions, to the same state.
     */
    public void setEnabled(boolean enabled) {
        setLevelEnabled(enabled);
        setPanelEnabled(enabled);
        setEditEnabled(enabled);
    } 

    /**
     * Level and panel follow the flag, but edit is always switched on.
     */
    public void setTemplatesEnabled(boolean enabled) {
        setLevelEnabled(enabled);
        setPanelEnabled(enabled);
        setEditEnabled(true);
    }

    /**
     * Project row selected: inserting is allowed, editing through the button is not.
     */
    public void setProjectSelectedEnabled() {
        setEditEnabled(false);
        setPanelEnabled(true);
        setLevelEnabled(true);
    }

    /**
     * The test is true only when the state actually changes, so the button, the project view's
     * insert-level action and the global action update change together and at most once per real
     * change.
     */
    public void setLevelEnabled(boolean enabled) {
        boolean butEnabled = levelButton.getEnabled();
        if ((butEnabled && !enabled) || (!butEnabled && enabled)) { 
            levelButton.setEnabled(enabled);
            prjView.actionsFactory.insertLevelAction.setEnabled(enabled);
            ActionRegistry.updateProjectActions();
        }
    }
    /**
     * Same change-only rule as setLevelEnabled, for the insert-panel action.
     */
    public void setPanelEnabled(boolean enabled) {
        boolean butEnabled = panelNewButton.getEnabled();
        if ((butEnabled && !enabled) || (!butEnabled && enabled)) { 
            panelNewButton.setEnabled(enabled);
            prjView.actionsFactory.insertPanelAction.setEnabled(enabled);
            ActionRegistry.updateProjectActions();
        }
    }
    /**
     * Only the button changes here; no action is tied to edit.
     */
    public void setEditEnabled(boolean enabled) {
        boolean butEnabled = editButton.getEnabled();
        if ((butEnabled && !enabled) || (!butEnabled && enabled)) {
            editButton.setEnabled(enabled);
        }
    }


    /**
     * Reads focus from ActionRegistry's record rather than from the display; the overview
     * composite itself also counts as the buttons having focus.
     */
    public boolean buttonsHasFocus() {
        Control focusedControl = ActionRegistry.getFocusedControl();
        if (focusedControl == levelButton || focusedControl == panelNewButton || focusedControl == editButton) {
            return true;
        }else if(focusedControl == OverviewComposite.overviewComposite) {
            return true;
        }
        return false;
    }

    /**
     * Default selection on the project row, such as Enter, runs the same edit path as the edit
     * button.
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        Object source = e.getSource();
        if(source == textLabel) {
            editAction();
        }
    }
    /**
     * Clicks on the buttons run their commands; selecting the project row clears both trees.
     */
    public void widgetSelected(SelectionEvent e) {
        Object source = e.getSource();
        if(source == levelButton) {
            addLevel();
        }else if(source == panelNewButton) {
            addNewPanel();
        }else if (source == editButton) {
            editAction();
        }else if(source == textLabel) {
            removeSelection(true);
            removeSelection(false);
        }

    }

    /**
     * The "my templates" element comes from the shared templates model that the tree view
     * provides.
     */
    public TemplateElement getMyTemplates() {
        TemplatesModel templatesModel = TemplatesTreeView.getTemplatesModelInstance();
        return templatesModel.getTemplates();
    }

    /**
     * 
     * @return the IObject selected in the project tree or null
     */
    public IObject getSelectedInProject() {
        // Returns an object only when exactly one element is selected and it is a ProjectElement;
        // anything else gives null.
        TreeViewer viewer = prjView.getViewer();
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();


        if (selection == null || selection.isEmpty() || selection.size()!=1) {
            return null;
        }else {
            Object firstElement = selection.getFirstElement();
            if (firstElement instanceof ProjectElement) {
                return ((ProjectElement)firstElement).getProjectObject();
            }else {
                return null;
            }
        }
    }


    /**
     * Returns null when the project folder has no children.
     */
    public ProjectElement getCrossReferences() {
        ProjectModel prjModel = ProjectTreeView.getProjectModelInstance();
        ProjectElementFolder project = prjModel.getProject();
        Vector<ProjectElement> children = project.getChildren();
        // the first child of the project
        if (children.size() > 0) {
            return children.elementAt(0);
        }
        return null;
    }

    /**
     * Clears the project row unless a double-click just selected it, resets its colours when it is
     * painted as selected, and then selects the object in both trees. Finding the object only
     * among templates also clears the project view's edit object. For a Project, the row is
     * selected only when the project tree has no selection.
     */
    public void selectObjectInView(IObject object) {
        if (textLabel.getSelectionCount()==1) {
            if (!isDoubleClick) {
                textLabel.deselectAll();
            }else {
                isDoubleClick = false;
            }
        }

        Color backgroundLabelColor = textLabel.getBackground();
        if(backgroundLabelColor.equals(systemSelectColor)) {
            textLabel.setBackground(ColorHolder.libraryBackgroundColor);
            textLabel.setForeground(ColorHolder.textColor);
            textLabel.deselectAll();
        }  

        ProjectElement selObjectElement = prjView.selectObjectElement(object);
        TemplateElement selectTemplate = treeView.selectObjectElement(object);
        if (selectTemplate != null && (selObjectElement == null)) {
            prjView.setEditObject(null);
        }
        if (object instanceof Project) {
            ISelection selection = prjView.getViewer().getSelection();
            if (selection.isEmpty()) {
                selectProject();
            }else {
                textLabel.deselectAll();
            }
            
        }
    }

    /**
     * Selecting the row and clearing both trees makes the project the single selection.
     */
    public void selectProject() {
        textLabel.setSelection(0);
        removeSelection(true);
        removeSelection(false);
    }

    public void selectObjectInTreeElementsView(IObject object) {
        selectObjectInTreeElementsView(object, false);
    }

    /**
     * Selects the object in both trees, passing true to the project view, and switches off the
     * elements header for a project or application.
     */
    public void selectObjectInTreeElementsView(IObject object, boolean isDoubleClick) {
        prjView.selectObjectElement(object, true);
        treeView.selectObjectElement(object);
        if ((object instanceof Project) || (object instanceof IApplication)) {
            if (bar.isHeaderEnabled(LibraryArea.ELEMENTS_LABEL)) {
                bar.setHeaderEnabled(LibraryArea.ELEMENTS_LABEL, false);
            }
        }
    }

    public void setEditorId(String editorId) {
        prjView.setEditorId(editorId);
    }

    public String getEditorId() {
        return prjView.getEditorId();
    }

    public void setEditObject(IObject editObj) {
        prjView.setEditObject(editObj);
    }

    public IObject getEditObject() {
        return prjView.getEditObject();
    }

    /**
     * Hands the added panels to the project view, which updates its tree.
     */
    public void refreshOverview(Vector<IPanel> addPanels) {
        prjView.refreshOverview(addPanels);
    }

    public IPanel getSelectedPanel() {
        return prjView.getSelectedPanel();
    }

    /**
     * The method is used to remove all TemplateElements, that corresponds to the object
     * @param object the object whose template elements are removed
     */
    public void removeTemplateElement(IObject object) {
        treeView.removeTemplateElement(object);
    }

    /**
     * The id "template.editor" routes to the templates view; every other editor id goes to the
     * project view.
     */
    public void changeExpandBar(IObject activeObject) {
        String editor = EditorChanger.getActiveEditor();
        if (!editor.equals("template.editor")) {
            prjView.changeExpandBar(activeObject);
        } else {
            treeView.changeExpandBar(activeObject);
        }
    }

    /**
     * Only the project view has listeners to remove; calling this after dispose does nothing.
     */
    public void removeMetaDataListeners() {
        if (prjView != null) {
            prjView.removeListeners();
        }

    }

    /**
     * Called each time before the menu opens, after remove-all-when-shown has emptied it;
     * prepareMenu fills it for the current selection.
     */
    public void menuAboutToShow(IMenuManager manager) {
        actionsFactory.prepareMenu(manager);
    }

    /**
     * Changes in the expand bar can bring back the tree scroll bars, so they are hidden again
     * here.
     */
    public void expandBarStateChanged(IPExpandBarEvent evt) {
        // disable scrollbars temporarily
        if (treeView != null) {
            TreeUtilities.hideScrollBars(treeView.getViewer().getTree());
        }

        if (prjView != null) {
            TreeUtilities.hideScrollBars(prjView.getViewer().getTree());
        }

    }

    @Override
    public void dispose() {
        // Both listeners are removed first so no rename or project event reaches a disposed view.
        IPPCore.getInstance().removeProjectListener(this);
        project.removeIObjectChangeListener(this);

        if (prjView != null) {
            prjView.dispose();
            // Clearing the static fields makes the null-checked paths, such as resizeTrees0 and
            // refreshModel, skip these views from now on.
            prjView = null;
        }

        if (treeView != null) {
            treeView.dispose();
            treeView = null;
        }

        library = null;
        bar = null;
    }

    /**
     * Only a rename of the active project matters. The new name can change the row's width, so the
     * expand composite is laid out again and the trees are resized.
     */
    public void iObjectStateChanged(IObjectEvent evt) {
        if (evt.getElement() == Project.getActiveProject() && evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
            textLabel.getItem(0).setText(Project.getActiveProject().getName());
            expandComposite.layout();
            resizeTrees();
        }
    }


    /**
     * Focus arriving at the overview composite goes to the project tree when it has a selection,
     * otherwise to the project row when that is selected, and ActionRegistry records the target.
     * The handler update is queued so it runs once the focus change has settled.
     */
    public void focusGained(FocusEvent e) {
        final Object source = e.getSource();
        // when the overviewComposite gains the focus, it is redirected to the control that has a selection
        if (source == OverviewComposite.overviewComposite) {
            Tree tree = prjView.getViewer().getTree();
            TreeItem[] selection = tree.getSelection();
            if (selection != null && selection.length!=0) {
                tree.forceFocus();
                ActionRegistry.setFocusedComponent(tree);
            }else {
                TableItem[] selection2 = textLabel.getSelection();
                if (selection2 != null && selection2.length!=0) {
                    textLabel.forceFocus();
                    ActionRegistry.setFocusedComponent(textLabel);
                }
            }
        } 
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {

                actionsFactory.updateGlobalActionHandlers();
            }
        });

    }


    /**
     * A button that loses focus while ActionRegistry records a tree takes focus back and refreshes
     * the handlers. When the row or the overview composite loses focus to something other than a
     * tree, a deferred check runs after the focus has moved: focus still on the row or the
     * overview returns to the row; otherwise, unless a button or the project tree holds it, the
     * buttons are disabled and the row is deselected.
     */
    public void focusLost(FocusEvent e) {

        final Object source = e.getSource();
        Control focusedControl = ActionRegistry.getFocusedControl();
        if (focusedControl instanceof Tree && (source == editButton || source == levelButton || source == panelNewButton)) {
            ((Button)source).forceFocus();
            actionsFactory.updateGlobalActionHandlers();
        }

        if (source == textLabel || source == OverviewComposite.overviewComposite) {
            if (!(focusedControl instanceof Tree)) {
                Display.getCurrent().asyncExec(new Runnable() {
                    public void run() {
                        Control control = ActionRegistry.getFocusedControl();

                        if ((source == textLabel || source == overviewComposite) && (control == textLabel || control == overviewComposite)) {
                            textLabel.forceFocus();
                        }else if(!buttonsHasFocus() && control != prjView.getViewer().getTree()){ 
                            setEnabled(false);
                            textLabel.deselectAll();            
                        }

                    }
                });
            }
        }
    }

    /*
     * DnD Support
     */


    public void dragEnter(DropTargetEvent event) {}
    public void dragLeave(DropTargetEvent event) {}
    public void dragOperationChanged(DropTargetEvent event) {}

    /**
     * Hovering over the row accepts only panels. A single panel turns DROP_NONE into DROP_MOVE and
     * keeps any other operation. A list must hold only panels under one common parent, and its
     * first name goes into event.data. Example: two panels of one level keep the proposed
     * operation, while a panel together with a level gives DROP_NONE.
     */
    public void dragOver(DropTargetEvent event) {
        Point control = textLabel.toControl(event.x, event.y);
        TableItem item = textLabel.getItem(control);
        int detail = event.detail;
        if (item != null) {
            Object currentDragSource = ObjectsRegistry.getCurrentDragSource();
            if (currentDragSource instanceof ProjectElement) {
                ProjectElement dragged = (ProjectElement)currentDragSource;
                int draggedKind = dragged.getProjectKind();
                if (draggedKind == ProjectElement.PANEL) event.detail = (detail == DND.DROP_NONE) ? DND.DROP_MOVE : detail;
                else event.detail = DND.DROP_NONE;
            }else if (currentDragSource instanceof Vector) {
                Vector<ProjectElement> dragVec = (Vector<ProjectElement>)currentDragSource;
                int selKind = -1;
                ProjectElement selParent = null;
                for (int i = 0; i < dragVec.size(); i++) {
                    ProjectElement prjEl = dragVec.elementAt(i);
                    if (i==0) event.data = prjEl.getName();
                    int kind = prjEl.getProjectKind();
                    if (kind == ProjectElement.PANEL) {
                        if (selKind == -1)  selKind = kind;
                        ProjectElement  elParent = prjEl.getParent();
                        if (selParent == null) selParent = elParent;
                        if (selKind != kind || !selParent.equals(elParent)) {
                            event.detail = DND.DROP_NONE;
                            break;
                        }
                    }else {
                        event.detail = DND.DROP_NONE;
                        break;
                    }
                }
            }else {
                event.detail = DND.DROP_NONE;
            }
        }
        else event.detail = DND.DROP_NONE;
    }

    /**
     * Checks the drag source with the same rules as dragOver, hands an accepted drop to the
     * project view, and then clears the registered drag source. A drag source of any other type is
     * neither handled nor cleared.
     */
    public void drop(DropTargetEvent event) {
        Object currentDragSource = ObjectsRegistry.getCurrentDragSource();
        if (currentDragSource  instanceof ProjectElement) {
            int kind = ((ProjectElement)currentDragSource).getProjectKind();
            if (kind == ProjectElement.PANEL) {
                prjView.dndOperation(event);
            }
            ObjectsRegistry.setCurrentDragSource(null, ObjectsRegistry.DRAG_COMPONENT_LIBRARY);
        }else if(currentDragSource instanceof Vector) {
            Vector<ProjectElement> dragVec = (Vector<ProjectElement>)currentDragSource;
            int selKind = -1;
            ProjectElement selParent = null;

            boolean dndOp = true;
            for (int i = 0; i < dragVec.size(); i++) {
                ProjectElement prjEl = dragVec.elementAt(i);
                int kind = prjEl.getProjectKind();
                if (kind == ProjectElement.PANEL) {
                    if (selKind == -1) selKind = kind;
                    ProjectElement elParent = prjEl.getParent();
                    if (selParent == null) selParent = elParent;
                    if (selKind != kind || !selParent.equals(elParent))  {  
                        dndOp = false;
                        break;
                    }
                }else{
                    dndOp = false;
                    break;
                }
            }
            if (dndOp) prjView.dndOperation(event);
            ObjectsRegistry.setCurrentDragSource(null, ObjectsRegistry.DRAG_COMPONENT_LIBRARY);
            return;
        }
    }
    public void dropAccept(DropTargetEvent event) {}



    public void refreshElements(boolean refresh) {
        prjView.refreshElements(refresh);
    }


    /**
     * Refreshes both models, skipping any view that dispose has already cleared.
     */
    public void refreshModel() {
        if (prjView != null) {
            prjView.refreshModel();
        }
        if (treeView != null ) {
            treeView.refreshModel();
        }
    }

    public void refreshProjectView() {
        if (prjView != null) {
            prjView.refreshModel();
        }
    }



    public void projectClosed(Project project) {}

    public void projectOpened(Project project) {}
    
    /**
     * Imported translations can change the names in both trees, so both models and the elements
     * view are refreshed.
     */
    public void translationImported(Project project)
    {
        refreshModel();
        LibraryView.refreshElementsView();
    }

    /**
     * Expands the project tree, pumps the event loop until nothing is pending so the expanded
     * items are laid out, paints the tree into a 24-bit image of its current size, pumps once
     * more, and disposes the GC. The image is returned in a PrintImageData with the localized
     * title, the expansion is undone, and focus goes back to the tree if expandTree reported it
     * had focus.
     */
    public List<IPrintData> getPrintInfo() {
        Tree c = prjView.getViewer().getTree();
        boolean wasFocused = prjView.expandTree();
        while (c.getDisplay().readAndDispatch());
        GC gc = null;

        Point size = prjView.getViewer().getTree().getSize();
        // A 24-bit direct palette given by its red, green and blue masks, sized to the tree so the
        // full expanded content fits.
        ImageData id = new ImageData(size.x, size.y, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000));
        Image printImage = new Image(c.getDisplay(), id);
        gc = new GC(printImage);
        printing = true;
        // Asks the tree to paint itself into the image's GC, then drains the queue again
        // before the GC is disposed.
        c.print(gc);
        while (c.getDisplay().readAndDispatch());

        gc.dispose();

        List<IPrintData> printData = new ArrayList<IPrintData>();
        printData.add(new PrintImageData(com.zennotec.ipp.core.Messages.getString("printAll.project.overview"), null, printImage));
        prjView.undoExpand();
        if(wasFocused)
            prjView.getViewer().getTree().setFocus();
           
        return printData;
    }
    
    static boolean printing=false;

    /**
     * Print action registered in init; the control it receives only supplies the shell for the
     * print document, and the content always comes from getPrintInfo.
     */
    class PrintActionImpl implements IPrintAction {
        public void print(Control c) {
            IPPPrintDocument printDoc = new IPPPrintDocument(c.getShell(), false);
            printDoc.addPrintData(getPrintInfo());
            printDoc.print();
        }
    }
}
