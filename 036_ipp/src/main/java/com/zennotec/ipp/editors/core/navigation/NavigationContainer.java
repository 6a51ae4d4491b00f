package com.zennotec.ipp.editors.core.navigation;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.objects.operations.OperationWrapper;
import com.zennotec.ipp.objects.screens.ControlScreenWrapper;
import com.zennotec.ipp.objects.screens.ScreenProxy;

import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Class that represents a row in the navigation window
 */
public class NavigationContainer extends Composite implements DragSourceListener, DropTargetListener, IObjectListener, DisposeListener,
        MouseListener { // CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
    /** Used for holding application colored object. */
    private static Color applicationColor;

    /** The current grid layout used when expanded */
    private GridLayout gridLayout;

    /** Used for holding neutral colored object */
    private static Color neutralColor;

    /** Used for holding page colored object. */
    private static Color pageColor;

    /** Is it expanded or collapsed */
    boolean expanded = false;

    /** Represents the white part of the row */
    NavigationContainerBase base = null;

    /** The drop target component */
    private DropTarget dropTarget = null;

    /** The number of used rows */
    int filled = 0;

    /** Object that is being dragged */
    Control draggingFrom = null;

    /** How huge the max count should be */
    int maxCount = 6;

    /** The navigation editor for this component */
    NavigationEditor editor;

    /**
     * Creates a new Navigation Container.
     *
     * @param parent The parent
     * @param data The object that it represents
     */
    public NavigationContainer(Composite parent, IObject data) {
        super(parent, SWT.NORMAL);
        // The parent must be a PartialView; this cast and the ones below depend on it.
        editor = ((PartialView)getParent()).editor;
        addDisposeListener(this);

        // The three colors are created once, on the first row built, and are shared by every row.
        if (applicationColor == null) {
            applicationColor = new Color(getDisplay(), 252, 238, 174); // CHECKSTYLE IGNORE MagicNumber FOR NEXT 3 LINES
            neutralColor = new Color(getDisplay(), 225, 228, 230);
            pageColor = new Color(getDisplay(), 161, 200, 253);
        }
        if (isApplication(data)) {
            if (data instanceof IContainer) {
                // Application rows get one slot per fixed child instead of the default 6.
                maxCount = ((IContainer)data).getFixedChildren().size();
            }
            this.setBackground(applicationColor);
        } else if (data instanceof IContainer) {
            this.setBackground(neutralColor);
        } else {
            this.setBackground(pageColor);
        }

        this.addDisposeListener((PartialView)parent);
        dropTarget = new DropTarget(this, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
        // Only text is accepted; dragSetData sends the dragged object's ID as that text.
        dropTarget.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        dropTarget.addDropListener(this);
        setData(data);

        data.addIObjectChangeListener(this);

        gridLayout = new GridLayout(1, false);
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 8; // CHECKSTYLE IGNORE MagicNumber FOR NEXT 6 LINES
        gridLayout.marginWidth = 0;
        gridLayout.marginLeft = 8;
        gridLayout.marginRight = 8;
        gridLayout.marginHeight = 0;
        gridLayout.marginBottom = 4;
        gridLayout.marginTop = 8;
        this.setLayout(gridLayout);

        // Only containers get slot links; screen and application rows show only the base.
        if (data.getType() == IObject.Type.CONTAINER) {
            for (int i = 0; i < maxCount; i++) {
                NavigationContainerLink pageLink = new NavigationContainerLink(this, ((PartialView)getParent()).editor);
                // Links are filled in reverse. With maxCount 6 and two children, links 0 to 3 get
                // null, link 4 gets child 1 and link 5 gets child 0. Filled rows therefore sit at
                // the bottom, just above the base, with empty links above them.
                pageLink.setData(getChild(data, maxCount - i - 1));
                pageLink.addDragListener(this);
                GridData gd = new GridData(GridData.FILL_HORIZONTAL);
                pageLink.setLayoutData(gd);
                pageLink.addMouseListener(this);
            }

            // filled counts the container's children at build time. Children beyond maxCount get
            // no link.
            filled = data.getChildren().size();
            base = new NavigationContainerBase(this, ((PartialView)getParent()).editor);
            base.setData(data);
            base.addDragListener(this);
            GridData gd = new GridData();
            gd.verticalIndent = 3;
            gd.horizontalAlignment = SWT.BEGINNING;
            base.setLayoutData(gd);
        }

        if (data.getType() == IObject.Type.SCREEN) {
            base = new NavigationContainerBase(this, ((PartialView)getParent()).editor);
            base.setData(data);
            base.addDragListener(this);
            GridData gd = new GridData();
            base.setLayoutData(gd);
        }

        if (data.getType() == IObject.Type.APPLICATION) {
            base = new NavigationContainerBase(this, ((PartialView)getParent()).editor);
            base.setData(data);
            base.addDragListener(this);
            GridData gd = new GridData();
            base.setLayoutData(gd);
        }
        // The data type must be CONTAINER, SCREEN or APPLICATION; for any other type, base is
        // still null here.
        base.setData(data);
        this.addMouseListener(this);
        base.addMouseListener(this);
    }

    /**
     * Sets the data.
     *
     * @see org.eclipse.swt.widgets.Widget#setData(java.lang.Object)
     */
    public void setData(Object data) {
        super.setData(data);
        // Keeps the base showing the same object as the row. In the constructor, base is still
        // null at the first call.
        if (base != null) {
            base.setData(data);
        }
    }

    /**
     * Is the object an application.
     *
     * @param data The object to check
     * @return True if is application, else false.
     */
    private boolean isApplication(IObject data) {
        // An object counts as an application if its type is APPLICATION or it is a container with
        // a group.
        if (data.getType() == IObject.Type.APPLICATION) {
            return true;
        } else if (data instanceof IContainer) {
            if (((IContainer)data).getGroup() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the child in position 'i'.
     *
     * @param data The object to check
     * @param i The index
     * @return Object at index 'i'
     */
    private Object getChild(IObject data, int i) {
        // Indexes past the end yield null, which shows as an empty link.
        if (data.getChildren().size() > i) {
            return data.getChildren().elementAt(i);
        }
        return null;
    }

    /**
     * Sets the expanded state.
     *
     * @param expanded The new state
     */
    public void setExpanded(boolean expanded) {
        // Only containers can be expanded; any other data is forced to the collapsed state.
        if (!(getData() instanceof IContainer)) {
            expanded = false;
        }
        this.expanded = expanded;
        if (expanded) {
            gridLayout.horizontalSpacing = 0;
            gridLayout.verticalSpacing = 8; // CHECKSTYLE IGNORE MagicNumber FOR NEXT 6 LINES
            gridLayout.marginWidth = 0;
            gridLayout.marginLeft = 8;
            gridLayout.marginRight = 8;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 4;
            gridLayout.marginTop = 8;
            ((GridData)base.getLayoutData()).verticalIndent = 3;

            if (isApplication((IObject)getData())) {
                this.setBackground(applicationColor);
            } else if (getData() instanceof IContainer) {
                this.setBackground(neutralColor);
            } else {
                this.setBackground(pageColor);
            }
        } else {
            gridLayout.horizontalSpacing = 0;
            gridLayout.verticalSpacing = 0;
            gridLayout.marginWidth = 0;
            gridLayout.marginLeft = 0;
            gridLayout.marginRight = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 4; // CHECKSTYLE IGNORE MagicNumber
            gridLayout.marginTop = 0;
            ((GridData)base.getLayoutData()).verticalIndent = 0;

            this.setBackground(NavigationFlyout.colorOutside);
        }

        Control[] children = this.getChildren();
        int maxWidth = 0;
        for (int i = 0; i < children.length; i++) {
            maxWidth = Math.max(maxWidth, children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            // The base stays visible in both states. Other children are hidden and excluded from
            // layout when collapsed, so they take no space.
            if (children[i] != base) {
                ((GridData)children[i].getLayoutData()).exclude = !expanded;
                children[i].setVisible(expanded);
            }
        }

        if ((!expanded) && (getData() instanceof IContainer)) {
            ((GridData)base.getLayoutData()).widthHint = SWT.DEFAULT; // CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
        } else {
            ((GridData)base.getLayoutData()).widthHint = SWT.DEFAULT;
        }
        this.layout(true, true);
    }

    /**
     * The drag process has finished.
     *
     * @param event The event that caused this method to be called
     */
    public void dragFinished(DragSourceEvent event) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        try {
            editor.setRedraw(false);
            editor.setLayoutDeferred(true);
            if ((draggingFrom == base) | (draggingFrom == this)) {
                this.setData("dragSource", null);
                dragParent.draggingFrom = null;

                // When dropped into another row, pending events are drained first so the source
                // view lays out its final state. The rest of the cleanup is then skipped.
                if (this.getParent() != dragParent) { // dropped in another row
                    while (dragParent.getDisplay().readAndDispatch()) ;
                    dragParent.layout(true, true);
                    dragParent.redraw();
                    return;
                }
            }
            // The dragged object is read before its control's data is cleared below. Later steps
            // still need it.
            IObject dragData = (IObject)draggingFrom.getData();
            if (event.detail == DND.DROP_MOVE) {
                // After a move out, the vacated link goes to the top and is emptied. This keeps
                // filled links contiguous at the bottom, and filled drops by one.
                this.setFilled(filled - 1);
                draggingFrom.moveAbove(null);
                this.getParent().layout(true, true);
                this.setRedraw(false);
                this.setRedraw(true);

                draggingFrom.setData(null);
            }
            if (draggingFrom.getData() == null) { // dropped in another row or "nothing" happen
                draggingFrom.moveAbove(null);
                layout(true);
                this.getParent().layout(true);
            }

            if (event.detail == DND.DROP_MOVE) {
                if ((draggingFrom != base) && (draggingFrom != this)) {
                    if (dragData.getParent() == null) {
                        ActionRegistry.sendSelectionChangedEvent(this);
                    }
                    ((IContainer)getData()).remove(dragData, true);
                } else {
                    if (dragData.getParent() == null) {
                        ActionRegistry.sendSelectionChangedEvent(this.getParent());
                    }
                    // The parent is captured before dispose. It is still needed to recalculate
                    // free space and re-layout.
                    Composite parent = this.getParent();
                    dragData.removeIObjectChangeListener(this);
                    this.dispose();
                    ((PartialView)parent).recalculateFreeSpaceDelete();
                    ((PartialView)parent).layout(true);
                    ((PartialView)parent).editor.layout(true, true);
                }
                if (dragData.getParent() == null) {
                    editor.selection.clear();
                }
            }

            draggingFrom = null;
            ObjectsRegistry.setCurrentDragSource(null, ObjectsRegistry.DRAG_COMPONENT_NONE);
        } finally {
            try {
                editor.setRedraw(false);
                editor.setLayoutDeferred(true);

                // After any drag ends, free space is recalculated in every view before one full
                // layout.
                for (int i = 0; i < editor.views.length; i++) {
                    editor.views[i].recalculateFreeSpace();
                }

                editor.layout(true, true);
            } finally {
                editor.setLayoutDeferred(false);
                editor.setRedraw(true);
            }
            editor.setLayoutDeferred(false);
            editor.setLayoutDeferred(false);
            editor.setRedraw(true);
        }
    }

    /**
     * This method is invoked when the data is required after the target's
     * drop() method is invoked.
     *
     * @param event The event that caused this method to be called
     */
    public void dragSetData(DragSourceEvent event) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        IObject object = (IObject)draggingFrom.getData();

        event.data = object.getID();
    }

    /** The partial view that is being dragged from */
    PartialView dragParent = null;

    /**
     * An operation is starting on the source component.
     *
     * @param event The event that caused this method to be called
     */
    public void dragStart(DragSourceEvent event) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        // Dragging is refused while more than one item is selected.
        if (editor.selection.size() > 1) {
            event.doit = false;
            return;
        }
        // Layout is deferred for the whole drag. Every refusal below must undo it, as the
        // null-data branch does.
        editor.setLayoutDeferred(true);
        dragParent = (PartialView)this.getParent();
        draggingFrom = ((DragSource)event.getSource()).getControl();
        // This walks up from the widget that started the drag to the direct child of this row (a
        // link or the base), or to this row itself.
        while ((draggingFrom.getParent() != this) && (draggingFrom != this)) {
            draggingFrom = draggingFrom.getParent();
        }

        // Dragging the base means dragging the whole row, so both the view and this row record
        // this as the drag source.
        if ((draggingFrom == base) | (draggingFrom == this)) {
            dragParent.draggingFrom = this;
            draggingFrom = this;
        }

        IObject object = (IObject)draggingFrom.getData();
        if (object == null) {
            editor.setLayoutDeferred(false);
            event.doit = false;
            draggingFrom = null;
            return;
        }

        // dragEnter and checkItemDroppableApplication compare against this component. With it, a
        // drag started here may move an application that is already in the panel.
        ObjectsRegistry.setCurrentDragSource(object, ObjectsRegistry.DRAG_COMPONENT_NAVIGATION_EDITOR);
    }

    /**
     * An item previously below the cursor has been dragged above.
     *
     * @param event The event that caused this method to be called
     */
    public void dragEnter(DropTargetEvent event) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        // Only drags of model objects registered through ObjectsRegistry can drop here.
        if (!(ObjectsRegistry.getCurrentDragSource() instanceof IObject)) {
            event.detail = DND.DROP_NONE;
            return;
        }

        IObject source = (IObject)ObjectsRegistry.getCurrentDragSource();
        if ((source == null)
                | !((source.getType() == IObject.Type.CONTAINER) || (source.getType() == IObject.Type.SCREEN) || (source.getType() == IObject.Type.APPLICATION))) {
            event.detail = DND.DROP_NONE;
        }

        // This climbs from the source to its enclosing panel, if any.
        IObject parent = source;
        while ((parent != null) & (!(parent instanceof IPanel))) {
            parent = parent.getParent();
        }
        // A grouped container that is already directly in its panel may only be re-dropped from a
        // drag started here.
        if (isApplication(source) && (parent != null) && (parent.getChildren().contains(source))) {
            if ((source instanceof IContainer) && (ObjectsRegistry.getCurrentDragComponent() != ObjectsRegistry.DRAG_COMPONENT_NAVIGATION_EDITOR)) {
                event.detail = DND.DROP_NONE;
                return;
            }
        }

        // Nothing can be dropped into the start view.
        if (((PartialView)this.getParent()).start) {
            event.detail = DND.DROP_NONE;
            return;
        }

        parent = (IObject)getData();
        while ((parent != null) & (!(parent instanceof IPanel))) {
            parent = parent.getParent();
        }
        IPanel panel = (IPanel)parent;

        // Every child of a dragged container must itself be droppable into the target panel.
        if (source instanceof IContainer) {
            // multiple item droppable check
            IContainer dragContainer = (IContainer)source;

            for (IObject child : dragContainer.getChildren()) {
                this.checkItemDroppableApplication(event, child, panel, dragContainer);
            }

            if (dragContainer.getGroup() != null) {
                // A grouped container already in the panel, or one with the same group, may only
                // be moved, not copied. Otherwise, a "parentPanel" property restricts it to the
                // panel with that instance ID.
                if (this.checkFixedContainerInPanel(panel, dragContainer) && event.detail != DND.DROP_MOVE) {
                    event.detail = DND.DROP_NONE;
                } else if (dragContainer.getIppProperty("parentPanel") != null) {
                    if (!new Integer(panel.getInstanceID(panel)).equals(dragContainer.getIppProperty("parentPanel"))) {
                        event.detail = DND.DROP_NONE;
                    }
                }
            }
        }

        // Drops outside any panel are refused.
        if (panel == null) {
            event.detail = DND.DROP_NONE;
            return;
        }
        // A grouped application must pass the panel's canAdd check with severity 0 for the current
        // copy or move kind.
        if (source instanceof IApplication) {
            IApplication dragApplication = (IApplication)source;
            if (dragApplication.getGroup() != null) {
                if (panel.canAdd(dragApplication, dragApplication.getParent(),
                        event.detail == DND.DROP_COPY ? IGenericContainer.OperationType.DROP_COPY : IGenericContainer.OperationType.DROP_MOVE).getSeverity() != IStatus.OK) {
                    event.detail = DND.DROP_NONE;
                }
            }
            if (dragApplication.getGroup() != null && panel.getApplications().contains(dragApplication)) {
                if (ObjectsRegistry.getCurrentDragComponent() != ObjectsRegistry.DRAG_COMPONENT_NAVIGATION_EDITOR) {
                    event.detail = DND.DROP_NONE;
                }
            }
            // A grouped application cannot enter a container of a different group.
            if ((this.getData() instanceof IContainer) && (dragApplication.getGroup() != null)) {
                if ((((IContainer)this.getData()).getGroup() != null)) {
                    if (!dragApplication.getGroup().equals(((IContainer)this.getData()).getGroup())) {
                        event.detail = DND.DROP_NONE;
                    }
                }
            }
        }

        // Screens cannot be dropped into grouped containers.
        if ((source instanceof IScreen)) {
            if ((this.getData() instanceof IContainer)) {
                if (((IContainer)this.getData()).getGroup() != null) {
                    event.detail = DND.DROP_NONE;
                }
            }
        }

        // Each check only lowers event.detail to DROP_NONE. Later checks see the already lowered
        // value.
        checkItemDroppableScreen(event, source, panel);

    }

    /**
     * This method is used to check if all of the fields in the IPP.screen
     * are compatible with the panel (not an overlay)
     *
     * @param event The event that caused this method to be called
     * @param source The object that is being checked
     * @param panel The panel that is being dropped on
     */
    private void checkItemDroppableScreen(DropTargetEvent event, IObject source, IPanel panel) {
        // Wrapped screens are checked through their real object.
        if (source instanceof ControlScreenWrapper) {
            ControlScreenWrapper wrapper = (ControlScreenWrapper)source;
            checkScreen(event, wrapper.getRealObject(), panel);
        }

        if (source instanceof ScreenProxy) {
            ScreenProxy screen = (ScreenProxy)source;
            checkScreen(event, screen, panel);
        }

    }

    /**
     * Check that all of the fields in the screen are compatible with the panel (not an overlay)
     *
     * @param event The event that caused this method to be called
     * @param screen The screen that is being checked
     * @param panel The panel that is being dropped on
     */
    private void checkScreen(DropTargetEvent event, IScreen screen, IPanel panel) {
        Vector<IObject> controlFrames = screen.getChildren();

        for (int i = 0; i < controlFrames.size(); i++) {
            BasicOperation oper = null;
            if (controlFrames.get(i) instanceof BasicOperation) {
                oper = (BasicOperation)controlFrames.get(i);
            } else if (controlFrames.get(i) instanceof OperationWrapper) {
                IOperation opObj = ((OperationWrapper)controlFrames.get(i)).getRealObject();
                if (opObj instanceof BasicOperation) {
                    oper = (BasicOperation)opObj;
                }
            }

            if (oper != null) {
                // One operation not visible on the panel is enough to refuse the whole screen.
                if (!oper.isVisible(panel)) {
                    event.detail = DND.DROP_NONE;
                    break;
                }
            }
        }
    }

    /**
     * This method is used to check if all of the fields in an application
     * are compatible with the panel.
     *
     * @param event The event that caused this method to be called
     * @param source The object that is being checked
     * @param panel The panel that is being dropped on
     * @param cont The container that is being dropped on
     */
    private void checkItemDroppableApplication(DropTargetEvent event, IObject source, IPanel panel, IContainer cont) {
        if (source instanceof IApplication) {
            IApplication application = (IApplication)source;
            // Wrappers are checked through their real application. A plain application that is not
            // a cross reference can only be moved, not copied.
            if (application instanceof IWrapper) {
                application = (IApplication)((IWrapper)application).getRealObject();
            } else if (!application.isCrossReference()) {
                if (event.detail == DND.DROP_COPY) {
                    event.detail = DND.DROP_NONE;
                    return;
                }
            }
            if (panel.getApplications().contains(application)) {
                // An application already in the panel is refused, unless it is dragged within the
                // navigation editor, or it is a fixed child of cont dragged from the library.
                if ((cont == null) || (!cont.getFixedChildren().contains(source)) || (ObjectsRegistry.getCurrentDragComponent() != ObjectsRegistry.DRAG_COMPONENT_LIBRARY)) {
                    if (ObjectsRegistry.getCurrentDragComponent() != ObjectsRegistry.DRAG_COMPONENT_NAVIGATION_EDITOR) {
                        event.detail = DND.DROP_NONE;
                    }
                }
            }
            if (panel.canAdd(application, application.getParent(),
                    event.detail == DND.DROP_COPY ? IGenericContainer.OperationType.DROP_COPY : IGenericContainer.OperationType.DROP_MOVE).getSeverity() != IStatus.OK) {
                event.detail = DND.DROP_NONE;
            }
        }
    }

    /**
     * Does this panel already have application fixed elements.
     *
     * @param panel The panel to check
     * @param dt The container that is being dropped
     * @return True if the panel already contains the container or a container of the same group
     */
    private boolean checkFixedContainerInPanel(IPanel panel, IContainer dt) {
        Vector<IObject> children = panel.getChildren();
        if (children.contains(dt)) {
            return true;
        }
        for (IObject elem : children) {
            if (elem instanceof IContainer) {
                // The caller only gets here for containers with a non-null group.
                if (dt.getGroup().equals(((IContainer)elem).getGroup())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cursor has left the boundaries of the target or the drop operation
     * has been canceled.
     *
     * @param event The event that caused this method to be called
     */
    public void dragLeave(DropTargetEvent event) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        dragEnter(event);
    }

    /**
     * The operation being performed has changed (usually due to the user changing
     * a drag modifier key while dragging).
     *
     * @param event The event that caused this method to be called
     */
    public void dragOperationChanged(DropTargetEvent event) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
    }

    /**
     * The cursor is moving over the target.
     *
     * @param event The event that caused this method to be called
     */
    public void dragOver(DropTargetEvent event) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
    }

    /**
     * The data is being dropped.
     *
     * @param event The event that caused this method to be called
     */
    public void drop(DropTargetEvent event) {
        int feedPosX = -1;
        int feedPosY = -1;
        IObject source = null;
        try {
            EditorArea.droppingInEditor = true;
            // This local shadows the field only inside the try block; the finally block below
            // reads the field this.draggingFrom, not this copy.
            Control draggingFrom = this.draggingFrom;

            // A collapsed row has no slots, so the drop is handled by the enclosing view.
            if (!expanded) {
                ((PartialView)this.getParent()).drop(event);
                return;
            }

            Control[] children = this.getChildren();
            Point dragLocation = this.toControl(event.x, event.y);
            source = (IObject)ObjectsRegistry.getCurrentDragSource();

            // All model changes from this drop form one undo batch. The catch cancels it, and the
            // finally block stops the batch in every case.
            DoManager.getInstance().startBackwardBatch();
            if (!((source.getType() == IObject.Type.CONTAINER) || (source.getType() == IObject.Type.SCREEN) || (source.getType() == IObject.Type.APPLICATION))) {
                event.detail = DND.DROP_NONE;
            }
            int dragIndex = -1;
            if (draggingFrom != null) {
                for (int j = 0; j < children.length; j++) {
                    if (children[j] == draggingFrom) {
                        dragIndex = j;
                    }
                }
            }
            int i = 0;
            // If a "CP-FEED" element from this editor's panel is dropped, its grid cell on the
            // welcome screen is recorded first. The finally block can then put it back if the
            // welcome screen no longer holds one. The labeled break stops at the first match.
            findFeed :            if (EditorArea.getPanel(source) == editor.getData()) {
                if (source.getNode().getName().equals("CP-FEED")) {
                    Vector<IObject> elements = ((IPanel)(editor.getData())).getWelcomeScreen().getChildren();
                    for (IObject e : elements) {
                        if (e.getNode().getName().equals("CP-FEED")) {
                            feedPosX = ((IGridElement)e).getX();
                            feedPosY = ((IGridElement)e).getY();
                            break findFeed;
                        }
                    }
                }
            }

            // Only screens and applications go into slots, and only if a slot is free or the item
            // is being moved within this row.
            if (((source.getType() == IObject.Type.SCREEN) || (source.getType() == IObject.Type.APPLICATION))
                    && ((filled < maxCount) || (draggingFrom != null && event.detail == DND.DROP_MOVE))) {
                for (i = 0; i < children.length; i++) {
                    Rectangle bounds = children[i].getBounds();
                    // A drop counts as "before child i" when it lands above that child's vertical
                    // midpoint. For the last child (the base), it counts when it lands above its
                    // top edge or within the middle half of its width; with a width of 200 that is
                    // x between 50 and 150.
                    int divY = bounds.y + bounds.height / 2;
                    boolean inBounds = (divY > dragLocation.y) && (i < children.length - 1);
                    inBounds |= (i == children.length - 1) && (dragLocation.y <= bounds.y);
                    inBounds |= (i == children.length - 1) && (dragLocation.x > bounds.x + bounds.width / 4)
                            && (dragLocation.x < bounds.x + bounds.width * 3 / 4);
                    if (inBounds) {
                        boolean fromOutside = false;
                        // When reordering within this row, empty links are skipped so the drop
                        // lands on the first filled slot. The base always has data, so the skip
                        // stops at the base at the latest.
                        if ((dragIndex >= 0) && (event.detail == DND.DROP_MOVE)) {
                            while (children[i].getData() == null) i++;
                            event.detail = DND.DROP_NONE;
                        } else {
                            fromOutside = source.getParent() == null || !source.getParent().equals(getData());
                            // children holds the maxCount links followed by the base. Index
                            // maxCount - 1 - filled is the lowest empty link, directly above the
                            // filled ones. For example, maxCount 6 and filled 2 gives link 3.
                            source = setData(children[maxCount - 1 - filled], source, event.detail);
                            draggingFrom = children[maxCount - 1 - filled];
                            editor.selection.clear();
                            editor.selection.add((IObject)draggingFrom.getData());
                            editor.lastContainer = (IObject)this.getData();
                            dragIndex = maxCount - 1 - filled;
                            setFilled(filled + 1);
                            // The new item already sits in the lowest empty slot. A drop point
                            // above that slot means no further reordering is needed.
                            if (dragIndex > i) {
                                return;
                            }
                        }
                        if (dragIndex >= 0) {
                            if (dragIndex == i) {
                                return;
                            }
                            // Dropping on the top slot moves the control to the top and re-appends
                            // the source. Because links are reversed, the last container child is
                            // the one shown at the top.
                            if (i <= 0) {
                                draggingFrom.moveAbove(null);
                                IContainer container = (IContainer)this.getData();
                                container.remove(source, false);
                                container.add(source);
                                return;
                            }

                            // Moving within the row rebuilds the z-order. The item is removed,
                            // reinserted at the drop index, and every control is stacked below the
                            // previous one.
                            if (!fromOutside) {
                                Vector<Control> movable = new Vector<Control>();
                                for (int j = 0; j < children.length; j++) {
                                    movable.add(children[j]);
                                }
                                movable.remove(draggingFrom);

                                IContainer container = (IContainer)this.getData();
                                container.remove(source, false);
                                if (dragIndex > i) {
                                    // This maps the control position back to the reversed
                                    // container order. For example, with maxCount 6 (seven
                                    // children) and a drop at i = 4 from a lower slot, the item is
                                    // inserted at container index 1.
                                    container.add(source, children.length - i - 2);
                                    movable.insertElementAt(draggingFrom, i);
                                } else {
                                    container.add(source, children.length - i - 1);
                                    movable.insertElementAt(draggingFrom, i - 1);
                                }

                                movable.elementAt(0).moveAbove(null);
                                for (int j = 1; j < movable.size(); j++) {
                                    movable.elementAt(j).moveBelow(movable.elementAt(j - 1));
                                }
                            }
                        }
                        if (draggingFrom != null) {
                            ActionRegistry.setFocusedComponent(draggingFrom);
                        }
                        return;
                    }
                }
            }
            ((PartialView)this.getParent()).drop(event);
        } catch (Throwable t) {
            LogUtil.logError(this.getClass(), "drop() " + event, t);
            DoManager.getInstance().cancelBackwardBatch();
            return;
        } finally {
            DoManager.getInstance().stopBackwardBatch();
            EditorArea.droppingInEditor = false;
            layout(true);

            Control[] children = this.getChildren();

            // Focus goes to whichever child now shows the dragged object.
            if (draggingFrom != null) {
                for (int k = 0; k < children.length; k++) {
                    Control child = children[k];
                    if (child != null) {
                        Object data = child.getData();
                        if (data != null && data == draggingFrom.getData()) {
                            ActionRegistry.setFocusedComponent(child);
                        }
                    }
                }
            }
            IPanel panel = ((IPanel)(editor.getData()));
            // This runs only when a feed position was recorded. The source is placed back only if
            // no "CP-FEED" element is left on the welcome screen.
            if (feedPosX >= 0) {
                try {
                    boolean shouldAdd = true;
                    Vector<IObject> elements = ((IPanel)(editor.getData())).getWelcomeScreen().getChildren();
                    for (IObject e : elements) {
                        if (e.getNode().getName().equals("CP-FEED")) {
                            shouldAdd = false;
                            break;
                        }
                    }
                    if (shouldAdd) {
                        panel.getWelcomeScreen().set(source, feedPosX, feedPosY, false);
                    }
                } catch (IPPObjectOperationException e) {
                    LogUtil.logError(this.getClass(), "drop() " + event, e);
                }
            }
            if (this.getParent() != null) {
                this.getParent().getParent().layout(true);
                this.getParent().layout(true);
            }
            // Toggling redraw off and on forces one repaint. The same idiom is used throughout
            // this class.
            this.setRedraw(false);
            this.setRedraw(true);

            editor.updateNavigationComponents();
        }
    }

    /**
     * Sets the data to the dropped data.
     */
    private IObject setData(Control control, IObject source, int eventDetail) {
        // Any drop other than a move creates a copy in this container. If creation or the add
        // fails, the error is logged and the drop is abandoned.
        if (eventDetail != DND.DROP_MOVE) {
            try {
                source = source.create((IContainer)getData());
            } catch (Throwable t) {
                LogUtil.logError(this.getClass(), "setData()/create " + source, t);
                throw new IllegalStateException(t);
            }
        }
        // The source is detached from its old parent before being added here.
        IGenericContainer parent = source.getParent();
        int oldIndex = parent != null ? parent.getChildren().indexOf(source) : -1;
        if (parent != null) {
            parent.remove(source, false);
        }
        try {
            ((IContainer)getData()).add(source);
        } catch (IPPObjectOperationException e) {
            LogUtil.logError(this.getClass(), "setData/add() " + source, e);
            // The drop is abandoned and the source goes back where it was.
            try {
                if (parent != null) {
                    parent.add(source, oldIndex);
                }
            } catch (IPPObjectOperationException restoreError) {
                LogUtil.logError(this.getClass(), "setData/restore() " + source, restoreError);
            }
            throw new IllegalStateException(e);
        }

        control.setData(source);
        ActionRegistry.sendSelectionChangedEvent(control);
        if (control != null) {
            ActionRegistry.setFocusedComponent(control);
        }
        return source;
    }

    /**
     * The data is being dropped.
     *
     * @param event The event that caused this method to be called
     */
    public void dropAccept(DropTargetEvent event) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        dragEnter(event);
    }

    /**
     * Sets the used rows.
     *
     * @param newValue The new value
     */
    private void setFilled(int newValue) {
        filled = newValue;
        // redraw followed by update repaints the base immediately.
        base.redraw();
        base.update();
    }

    /**
     * This method is used to notify listeners that a iobject has
     * been changed.
     *
     * @param evt The event.
     */
    public void iObjectStateChanged(IObjectEvent evt) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        // Don't handle this event when dropping data in the editor
        if (EditorArea.droppingInEditor) {
            return;
        }

        // Widget has been disposed so remove this listener
        if (this.isDisposed()) {
            evt.getElement().removeIObjectChangeListener(this);
            return;
        }

        // Disable redraw while updating
        this.setRedraw(false);

        IObject data = (IObject)getData();
        Control[] children = getChildren();
        int k = 0;
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof NavigationContainerLink) {
                // Links are refilled in the same reverse order as in the constructor.
                children[i].setData(getChild(data, maxCount - k - 1));
                k++;
            }
        }
        Vector<IObject> dtChildren = data.getChildren();
        // A null child list counts as zero filled rows.
        filled = dtChildren == null ? 0 : dtChildren.size();

        // Re-enable redraw
        this.setRedraw(true);
    }

    /**
     * Checks the disposal state and impacts its behaviour.
     *
     * @throws SWTException when the widget is disposed or a SWT error
     */
    protected void checkWidget() {
        // While disposing, widget-state checks are skipped so calls made during disposal do not
        // throw.
        if (!disposing) {
            super.checkWidget();
        }
    }

    /** True if the widget is being disposed. */
    boolean disposing = false;

    /**
     * When disposing the widget, removes all listeners
     *
     * @param e The event that has fired
     */
    public void widgetDisposed(DisposeEvent e) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        disposing = true;
        // Stops model events reaching this row once it is gone.
        if (this.getData() instanceof IObject) {
            ((IObject)this.getData()).removeIObjectChangeListener(this);
        }
    }

    /**
     * A mouse double click has happened.
     *
     * @param e The event.
     */
    public void mouseDoubleClick(MouseEvent e) {
    }

    int lastX = 0;
    int lastY = 0;

    /**
     * A mouse button has been pressed on an object.
     *
     * @param e The event.
     */
    public void mouseDown(MouseEvent e) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        try {
            lastX = e.x;
            lastY = e.y;
            IObject parent = ((IPanel)(editor.getData()));
            editor.loosingFocus = false;

            // Clicking a different container, or the welcome screen, clears a selection that
            // belongs elsewhere.
            if (((editor.lastContainer != null) & (editor.selection.size() != 0))) {
                if (((editor.lastContainer == ((IPanel)parent).getWelcomeScreen()) | (this.getData() == ((IPanel)parent).getWelcomeScreen()))) {
                    editor.selection.clear();
                    editor.setRedraw(false);
                    editor.setRedraw(true);
                } else {
                    // Clicking another item in the same container keeps the current selection.
                    if (editor.lastContainer.getChildren() != null && editor.lastContainer.getChildren().contains(editor.selection.get(0))) {
                        // Check for application pages selection
                        if (editor.lastContainer == this.getData() && e.widget.getData() != this.getData()) {
                        } else {
                            editor.selection.clear();
                            editor.setRedraw(false);
                            editor.setRedraw(true);
                        }
                    } else {
                        if (e.widget.getData() != this.getData()) {
                            editor.selection.clear();
                            editor.setRedraw(false);
                            editor.setRedraw(true);
                        }
                    }
                }
            }
            editor.lastContainer = (IObject)this.getData();
            // When a link is clicked, ranges are taken from this row's children rather than from
            // the panel.
            if (e.widget.getData() != this.getData()) {
                parent = (IObject)this.getData();
            }

            if (parent instanceof IPanel) {
                // The welcome screen is always selected alone.
                if (e.widget.getData() == ((IPanel)parent).getWelcomeScreen()) {
                    editor.selection.clear();
                    editor.selection.add((IObject)e.widget.getData());

                    editor.setRedraw(false);
                    editor.setRedraw(true);
                    ActionRegistry.sendSelectionChangedEvent((Control)e.getSource());
                    return;
                }
            }

            if ((e.stateMask & SWT.SHIFT) != 0) {
                if (e.widget.getData() == null) {
                    return;
                }
                // The shift range runs from the first selected item to the clicked one, in either
                // direction. For example, start 4 and current 1 gives step -1 and selects 4, 3, 2,
                // 1.
                int current = parent.getChildren().indexOf(e.widget.getData());
                int start = editor.selection.size() == 0 ? current : parent.getChildren().indexOf(editor.selection.get(0));
                int step = current - start > 0 ? 1 : -1;
                editor.selection.clear();
                for (int i = start; i * step <= current * step; i += step) {
                    editor.selection.add(parent.getChildren().get(i));
                }
                editor.setRedraw(false);
                editor.setRedraw(true);
                ActionRegistry.sendSelectionChangedEvent((Control)e.getSource());
                return;
            }

            // A plain click on an already selected item keeps the selection so it can be dragged;
            // mouseUp narrows it.
            if ((e.stateMask & SWT.CONTROL) == 0) {
                if (e.widget.getData() != null) {
                    if (!editor.selection.contains(e.widget.getData())) {
                        editor.selection.clear();
                        editor.selection.add((IObject)e.widget.getData());

                        ActionRegistry.sendSelectionChangedEvent((Control)e.getSource());
                        if ((Control)e.getSource() != null) {
                            ActionRegistry.setFocusedComponent((Control)e.getSource());
                        }
                        editor.setRedraw(false);
                        editor.setRedraw(true);
                    }
                }
                return;
            }
            // A control-click toggles the item. The selection event then goes to the control of
            // the last remaining item, or to the editor if none remain.
            if (e.widget.getData() != null) {
                if (editor.selection.contains(e.widget.getData())) {
                    editor.selection.remove(e.widget.getData());
                    if (editor.selection.size() > 0) {
                        ActionRegistry.sendSelectionChangedEvent((Control) editor.reverse.get(editor.selection.elementAt(editor.selection.size() - 1)));
                    } else {
                        ActionRegistry.sendSelectionChangedEvent(editor);
                    }
                } else {
                    editor.selection.add((IObject)e.widget.getData());
                    ActionRegistry.sendSelectionChangedEvent((Control)e.getSource());
                }
                editor.setRedraw(false);
                editor.setRedraw(true);
            }
        } finally {
            orderSelection();
        }
    }

    /**
     * Ensures the selection items are in correct order.
     */
    private void orderSelection() {
        if (editor.selection != null && editor.selection.size() >= 2) { // CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
            // All selected items are assumed to share the first one's parent. Items not among its
            // children are dropped.
            IObject parent = (editor.selection.elementAt(0)).getParent();
            Vector<IObject> children = parent.getChildren();

            Vector<IObject> newSel = new Vector<IObject>();
            for (IObject child : children) {
                if (editor.selection.contains(child)) {
                    newSel.add(child);
                }
            }
            // The editor gets a new vector, ordered as the parent's children.
            editor.selection = newSel;
        }
    }

    /**
     * A mouse up.
     */
    public void mouseUp(MouseEvent e) { // CHECKSTYLE IGNORE RedundantModifier FOR NEXT 1 LINE
        if (((e.stateMask & SWT.CONTROL) | (e.stateMask & SWT.SHIFT)) == 0) {
            // A release within 3 pixels of the press in both axes counts as a click and selects
            // only that item.
            if (Math.abs(e.x - lastX) < 3 && Math.abs(e.y - lastY) < 3) { // CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
                NavigationEditor editor = ((PartialView)getParent()).editor;
                editor.selection.clear();
                if (e.widget.getData() != null) {
                    editor.selection.add((IObject)e.widget.getData());
                }
                editor.setRedraw(false);
                editor.setRedraw(true);
                // Setting -4 keeps a later release without a new press from counting as a click,
                // since coordinates within the widget are at least 0.
                lastX = -4; // CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
                lastY = -4; // CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
                ActionRegistry.sendSelectionChangedEvent((Control)e.getSource());
            }
        }
    }
}
