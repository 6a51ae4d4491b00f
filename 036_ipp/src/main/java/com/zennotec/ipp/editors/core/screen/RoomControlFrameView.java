/*
 * Shows one object placed on a screen as a small painted frame inside a RoomViewComposite, and
 * carries out the edit commands a user can apply to that object. setData stores the object,
 * listens to its unwrapped form and calls processData, which refreshes the name, the note, done
 * and cross-reference icons and then recomputes action enablement in updateActions; model events
 * and note metadata events come back through the same path. Selection lives in the PageEditor
 * (editor.selection), shared by every frame and mapped back to frames through editor.reverseR, and
 * mouse handlers forward events to the parent composite before changing that selection. Model
 * changes such as cut, delete, move to pasteboard, conversions and done flags run inside DoManager
 * backward batches so each can be undone as one step.
 */
package com.zennotec.ipp.editors.core.screen;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IConvertToCopyAction;
import com.zennotec.ipp.core.actions.IConvertToCrossReferenceAction;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.actions.ICutAction;
import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.core.actions.IDeleteNoteAction;
import com.zennotec.ipp.core.actions.IEditNoteAction;
import com.zennotec.ipp.core.actions.IInsertNoteAction;
import com.zennotec.ipp.core.actions.IMarkAsDoneAction;
import com.zennotec.ipp.core.actions.IMarkAsNotDoneAction;
import com.zennotec.ipp.core.actions.IMoveToPasteboardAction;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.core.actions.ISaveAsTemplateAction;
import com.zennotec.ipp.core.actions.ISelectAllAction;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.ICrossReference;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.ConvertToCopyOperation;
import com.zennotec.ipp.editors.core.ConvertToCrossReferenceOperation;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.EditorView;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.MyNotesDialog;
import com.zennotec.ipp.editors.core.navigation.NavigationContainerBase;
import com.zennotec.ipp.editors.core.template.TemplateEditor;
import com.zennotec.ipp.impl.core.dialogs.ProgramOptionsDialog;
import com.zennotec.ipp.widgets.custom.ShortenedLabel;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Acts as the widget and, through its registered inner actions, as the command target for the
 * object it shows. The command methods work on the whole editor selection where an editor exists;
 * otherwise they work on this frame's own object only.
 */
public class RoomControlFrameView extends Canvas implements FocusListener, PaintListener, MouseListener, SelectionListener, DisposeListener, ICopyAction, ICutAction, IDeleteAction, IRenameAction, IObjectListener, MetaDataListener {
    /**
     * Colors, font and icon images are static, so every frame shares them; the constructor fills
     * them in only while background is still null.
     */
    private static Color background = null;

    private static Color fontColor = null;

    private static Font headline = null;

    private static Image referenceImage;

    private static Image notesImage;

    private static Image checkImage;

    /**
     * The three 13x13 status icons for done, cross reference and note. processData shows or hides
     * each one from the object's state.
     */
    private Label check = null;

    private Label link = null;

    private Label note = null;

    /**
     * Laid out in the title area but kept hidden; run paints the object's name directly onto the
     * frame instead.
     */
    private ShortenedLabel title = null;

    /**
     * Holds one DragSource for this frame and for each of its descendant controls, filled by
     * addDragSources.
     */
    private Vector<DragSource> dragSources = new Vector<DragSource>();

    /**
     * The context menu and its items are built again on every right click by createMenu and
     * disposed after a selection in widgetSelected. Code that touches the items therefore checks
     * them for null and disposal first.
     */
    private Menu popup;

    private MenuItem cut;

    private MenuItem copy;

    private MenuItem moveToPasteboard;

    private MenuItem saveAsTemplate;

    private MenuItem convertToCopy;

    private MenuItem convertToCrossReference;

    private MenuItem delete;

    private MenuItem rename;

    private MenuItem insertNote;

    private MenuItem editNote;

    private MenuItem deleteNote;

    private MenuItem markAsDone;

    private MenuItem markAsNotDone;

    private MenuItem print;

    private MenuItem help;

    /**
     * The owning editor. It supplies the shared selection, the reverseR object-to-frame map and
     * the screen data. Several command methods use it without a null check, so those commands need
     * a frame created with an editor.
     */
    private PageEditor editor = null;

    /**
     * Action objects registered with ActionRegistry under their interfaces. updateActions keeps
     * their enabled state in line with the menu rules.
     */
    private SaveAsTemplateAction saveAsTemplateAction;

    private MoveToPasteBoardAction moveToPasteboardAction;

    private ConvertToCopyAction convertToCopyAction;

    private ConvertToCrossReferenceAction convertToCrossReferenceAction;

    private MarkAsDoneAction markAsDoneAction;

    private MarkAsNotDoneAction markAsNotDoneAction;

    private CopyAction copyAction;

    private CutAction cutAction;

    private DeleteAction deleteAction;

    private RenameAction renameAction;

    private InsertNoteAction insertNoteAction;

    private EditNoteAction editNoteAction;

    private DeleteNoteAction deleteNoteAction;

    private SelectAllAction selectAllAction;
    

    /**
     * Order matters here. Shared resources are set up first, then the actions are created and
     * registered, then the child controls are built, and only after that are focus, paint and
     * mouse listeners attached, because addFocusListeners walks the children that exist at that
     * moment.
     */
    public RoomControlFrameView(RoomViewComposite parent, IScreen screen, PageEditor editor, IObject source) {
        super(parent, SWT.NONE);
        this.parent = parent;
        this.screen = screen;
        // Adds this frame to the parent's cfs collection so the composite can reach all of its
        // frames.
        this.parent.cfs.add(this);
        iobject = source;
        this.editor = editor;
        // The bubble image and the deadzone bounds both come from the object viewed as an
        // IOperation, so the source must be one or the casts throw.
        image = RoomViewComposite.getBubbleImage((IOperation)source);
        bounds = RoomViewComposite.getBoundsWithMaxDeadzone(screen, (IOperation)source);
        // Runs once per application. Later frames see a non-null background and reuse the same
        // colors, font and images.
        if (background == null) {
            background = new Color(getDisplay(), 0xcb, 0xdf, 0xfa);
            fontColor = new Color(getDisplay(), 0x46, 0x4d, 0x50);
            headline = FontsHolder.ARIAL_11_BOLD;
            notesImage = ResourceManager.getImage("IP_note_13.png", null); //$NON-NLS-1$
            checkImage = ResourceManager.getImage("IP_ready_13.png", null); //$NON-NLS-1$
            referenceImage = ResourceManager.getImage("IP_reference_13.png", null); //$NON-NLS-1$
        }

        convertToCopyAction = new ConvertToCopyAction();
        convertToCrossReferenceAction = new ConvertToCrossReferenceAction();
        saveAsTemplateAction = new SaveAsTemplateAction();
        markAsDoneAction = new MarkAsDoneAction();
        markAsNotDoneAction = new MarkAsNotDoneAction();

        cutAction = new CutAction();
        copyAction = new CopyAction();
        deleteAction = new DeleteAction();
        renameAction = new RenameAction();
        insertNoteAction = new InsertNoteAction();
        editNoteAction = new EditNoteAction();
        deleteNoteAction = new DeleteNoteAction();
        moveToPasteboardAction = new MoveToPasteBoardAction();
        selectAllAction = new SelectAllAction();
        // Select all is the only action enabled from the start; the others get their state in
        // updateActions.
        selectAllAction.setEnabled(true);
        // Every action is registered with this frame as its component and keyed by its interface,
        // so the registry can find the matching action for the focused frame.
        ActionRegistry.registerAction(this, copyAction, ICopyAction.class);
        ActionRegistry.registerAction(this, cutAction, ICutAction.class);
        ActionRegistry.registerAction(this, deleteAction, IDeleteAction.class);
        ActionRegistry.registerAction(this, renameAction, IRenameAction.class);
        ActionRegistry.registerAction(this, moveToPasteboardAction, IMoveToPasteboardAction.class);
        ActionRegistry.registerAction(this, saveAsTemplateAction, ISaveAsTemplateAction.class);
        ActionRegistry.registerAction(this, convertToCopyAction, IConvertToCopyAction.class);
        ActionRegistry.registerAction(this, convertToCrossReferenceAction, IConvertToCrossReferenceAction.class);
        ActionRegistry.registerAction(this, insertNoteAction, IInsertNoteAction.class);
        ActionRegistry.registerAction(this, editNoteAction, IEditNoteAction.class);
        ActionRegistry.registerAction(this, deleteNoteAction, IDeleteNoteAction.class);
        ActionRegistry.registerAction(this, markAsDoneAction, IMarkAsDoneAction.class);
        ActionRegistry.registerAction(this, markAsNotDoneAction, IMarkAsNotDoneAction.class);
        ActionRegistry.registerAction(this, selectAllAction, ISelectAllAction.class);

        GridLayout gl = new GridLayout(1, false);
        gl.marginBottom = 0;
        gl.marginHeight = 0;
        gl.marginLeft = 0;
        gl.marginRight = 0;
        gl.marginTop = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        setLayout(gl);

        // INHERIT_FORCE makes the child composites and labels take the frame's background, so the
        // painted bubble shows through them.
        setBackgroundMode(SWT.INHERIT_FORCE);

        Composite titleComposite = new Composite(this, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        titleComposite.setLayoutData(gd);

        gl = new GridLayout(1, false);
        gl.marginBottom = 0;
        gl.marginHeight = 0;
        gl.marginLeft = 3;
        gl.marginRight = 0;
        gl.marginTop = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        titleComposite.setLayout(gl);

        title = new ShortenedLabel(titleComposite, SWT.NONE);
        title.setFont(headline);
        title.setForeground(fontColor);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        gd.verticalIndent = -2;
        title.setLayoutData(gd);
        title.setVisible(false);

        // Row of four columns: a filler label that grabs the spare width, then the note, check and
        // link icons, which are pushed to the right edge.
        Composite statusIcons = new Composite(this, SWT.NONE);
        gl = new GridLayout(4, false);
        gl.marginBottom = 0;
        gl.marginHeight = 0;
        gl.marginLeft = 4;
        gl.marginRight = 1;
        gl.marginTop = 1;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 3;
        statusIcons.setLayout(gl);
        gd = new GridData(GridData.FILL_HORIZONTAL);

        statusIcons.setLayoutData(gd);
        
        // The filler has no image and exists only to take the horizontal space; its height hint of
        // 13 keeps the row as tall as the icons.
        Label fake = new Label(statusIcons, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 13;
        fake.setLayoutData(gd);

        note = new Label(statusIcons, SWT.NONE);
        note.setImage(notesImage);
        gd = new GridData();
        gd.heightHint = 13;
        gd.widthHint = 13;
        note.setLayoutData(gd);

        check = new Label(statusIcons, SWT.NONE);
        check.setImage(checkImage);
        gd = new GridData();
        gd.heightHint = 13;
        gd.widthHint = 13;
        check.setLayoutData(gd);

        link = new Label(statusIcons, SWT.NONE);
        link.setImage(referenceImage);
        gd = new GridData();
        gd.heightHint = 13;
        gd.widthHint = 13;
        link.setLayoutData(gd);
        
        layout(true);

        addDisposeListener(this);
        // Attached after the children are created so every label and composite also reports focus,
        // paint and mouse events to this frame.
        addFocusListeners(this);
        addDisposeListener(this);
        // Lets note open and note edit events from the metadata manager reach
        // iObjectStateChanged(MetaDataEvent); widgetDisposed removes the listener again.
        MetaDataManager.addMetaDataListener(this);
    }
    
    /**
     * The bounds are recomputed along with the image because getBoundsWithMaxDeadzone derives them
     * from the screen and the object, and run uses their size as the clip for painting.
     */
    public void setImage(Image newImage)
    {
        this.image = newImage;
        bounds = RoomViewComposite.getBoundsWithMaxDeadzone(screen, (IOperation)iobject);
    }
    
    public Image getImage()
    {
        return image;
    }
    
    /**
     * Returns the rectangle computed by getBoundsWithMaxDeadzone, which is not the SWT bounds of
     * the control.
     */
    public Rectangle getDeadzoneBounds()
    {
        return bounds;
    }
    
    /**
     * Combines the widget bounds (or the word disposed), the object's coordinates on the editor's
     * screen and the object itself; it needs a non-null editor.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(isDisposed() ? "disposed" : getBounds()); //$NON-NLS-1$
        sb.append(((IScreen)editor.getData()).getCoordinates(iobject));
        sb.append(getIObject());
        return sb.toString();
    }

    public IObject getIObject() {
        return iobject;
    }
    
    /**
     * Builds a fresh popup for the current selection state. Each item gets a text, this frame as
     * its selection listener and an enabled state, and later blocks can switch items off again for
     * template objects and for cross references without a parent.
     */
    private void createMenu() {
        IObject data = (IObject) getData();
        // Any menu left from an earlier right click is disposed before the new one replaces it.
        if (popup != null && !popup.isDisposed())
            popup.dispose();
        popup = new Menu(this);
        cut = new MenuItem(popup, SWT.NONE);
        cut.setText(Messages.getString("editors.common.cut")); //$NON-NLS-1$
        cut.addSelectionListener(this);
        copy = new MenuItem(popup, SWT.NONE);
        copy.setText(Messages.getString("editors.common.copy")); //$NON-NLS-1$
        copy.addSelectionListener(this);
        moveToPasteboard = new MenuItem(popup, SWT.NONE);
        moveToPasteboard.setText(Messages.getString("editors.common.moveToPasteboard")); //$NON-NLS-1$
        moveToPasteboard.addSelectionListener(this);        
        // Move to pasteboard is allowed only inside an editor and only while the shown object is
        // not already in the editor's paste vector. For example, if paste holds [A, B] and this
        // frame shows B, indexOf returns 1 and the item is disabled.
        moveToPasteboard.setEnabled(editor != null && editor instanceof PageEditor && (editor.getData("paste") == null || ((Vector) editor.getData("paste")).indexOf(getData()) < 0)); //$NON-NLS-1$ //$NON-NLS-2$

        // A single IApplication anywhere in the selection disables move to pasteboard for the
        // whole selection.
        if (editor != null) {
            for (IObject obj : editor.selection) {
                if (obj instanceof IApplication)
                moveToPasteboard.setEnabled(false);
            }
        }
        new MenuItem(popup, SWT.SEPARATOR);
        saveAsTemplate = new MenuItem(popup, SWT.NONE);
        saveAsTemplate.setText(Messages.getString("editors.common.saveAsTemplate")); //$NON-NLS-1$
        saveAsTemplate.addSelectionListener(this);
        convertToCopy = new MenuItem(popup, SWT.NONE);
        convertToCopy.setText(Messages.getString("editors.common.convertToCopy")); //$NON-NLS-1$
        convertToCopy.addSelectionListener(this);
        convertToCrossReference = new MenuItem(popup, SWT.NONE);
        convertToCrossReference.setText(Messages.getString("editors.common.convertToCrossReference")); //$NON-NLS-1$
        convertToCrossReference.addSelectionListener(this);
        new MenuItem(popup, SWT.SEPARATOR);
        delete = new MenuItem(popup, SWT.NONE);
        delete.setText(Messages.getString("editors.common.delete")); //$NON-NLS-1$
        delete.addSelectionListener(this);
        rename = new MenuItem(popup, SWT.NONE);
        rename.setText(Messages.getString("editors.common.rename")); //$NON-NLS-1$
        rename.addSelectionListener(this);
        // Rename, the three note items and the conversions need a single selected object; with two
        // or more selected they stay disabled.
        rename.setEnabled(editor == null || editor.selection.size() <= 1);
        new MenuItem(popup, SWT.SEPARATOR);
        insertNote = new MenuItem(popup, SWT.NONE);
        insertNote.setText(Messages.getString("editors.common.insertNote")); //$NON-NLS-1$
        insertNote.addSelectionListener(this);
        // With one object selected, insert is enabled only while the object has no note; edit and
        // delete below are enabled only while it has one.
        if (editor != null && editor.selection.size() > 1) {
            insertNote.setEnabled(false);
        } else if (!MyNotesDialog.hasNote((IObject) getData())) {
            insertNote.setEnabled(true);
        } else {
            insertNote.setEnabled(false);
        }
        editNote = new MenuItem(popup, SWT.NONE);
        editNote.setText(Messages.getString("editors.common.editNote")); //$NON-NLS-1$
        editNote.addSelectionListener(this);
        if (editor != null && editor.selection.size() > 1) {
            editNote.setEnabled(false);
        } else if (MyNotesDialog.hasNote((IObject) getData())) {
            editNote.setEnabled(true);
        } else {
            editNote.setEnabled(false);
        }
        deleteNote = new MenuItem(popup, SWT.NONE);
        deleteNote.setText(Messages.getString("editors.common.deleteNote")); //$NON-NLS-1$
        deleteNote.addSelectionListener(this);
        if (editor != null && editor.selection.size() > 1) {
            deleteNote.setEnabled(false);
        } else if (MyNotesDialog.hasNote((IObject) getData())) {
            deleteNote.setEnabled(true);
        } else {
            deleteNote.setEnabled(false);
        }
        markAsDone = new MenuItem(popup, SWT.NONE);
        markAsDone.setText(Messages.getString("editors.common.markAsDone")); //$NON-NLS-1$
        markAsDone.addSelectionListener(this);
        // Done and not done are exclusive: exactly one of them is enabled, depending on whether
        // the shown object has a done property.
        markAsDone.setEnabled(!isReady((IObject) getData()));
        markAsNotDone = new MenuItem(popup, SWT.NONE);
        markAsNotDone.setText(Messages.getString("editors.common.markAsNotDone")); //$NON-NLS-1$
        markAsNotDone.addSelectionListener(this);
        markAsNotDone.setEnabled(isReady((IObject) getData()));
        new MenuItem(popup, SWT.SEPARATOR);
        print = new MenuItem(popup, SWT.NONE);
        print.setText(Messages.getString("editors.common.print")); //$NON-NLS-1$
        print.addSelectionListener(this);
        new MenuItem(popup, SWT.SEPARATOR);
        help = new MenuItem(popup, SWT.NONE);
        help.setText(Messages.getString("editors.common.help")); //$NON-NLS-1$
        help.addSelectionListener(this);
        
        IObject dt = (IObject) getData();

        // Save as template needs the object's template support and a single selection; the
        // conversions also need a parent that is not a template.
        saveAsTemplate.setEnabled(dt.isTemplateSupported() && (editor == null || editor.selection.size() <= 1));
        boolean parentTemplate = ((IObject) getData()).getParent() != null && ((IObject) getData()).getParent().isTemplate();
        convertToCrossReference.setEnabled(!parentTemplate && !dt.isCrossReference() && (editor == null || editor.selection.size() <= 1));
        // Convert to copy also needs NavigationContainerBase.checkConvertToCopy to pass for the
        // object and its panel.
        boolean checkConvertToCopy = NavigationContainerBase.checkConvertToCopy(((IObject) getData()), EditorArea.getPanel((IObject) getData()));
        convertToCopy.setEnabled(!parentTemplate && dt.isCrossReference() && (editor == null || editor.selection.size() <= 1) && checkConvertToCopy);
        
        // Template objects cannot be converted, saved as template, cut, copied or deleted,
        // whatever the earlier checks decided.
        if (data.isTemplate()) {
            convertToCopy.setEnabled(false);
            convertToCrossReference.setEnabled(false);
            saveAsTemplate.setEnabled(false);
            cut.setEnabled(false);
            copy.setEnabled(false);
            delete.setEnabled(false);
        }

        // A cross reference with no parent cannot be cut, deleted or converted to a copy; copy
        // stays as set above.
        boolean overviewCR = ((IObject) getData()).getParent() == null && ((IObject) getData()).isCrossReference();

        if (overviewCR) {
            cut.setEnabled(false);
            delete.setEnabled(false);
            convertToCopy.setEnabled(false);
        }
        
    }

    private RoomViewComposite parent;

    private IObject iobject;

    /**
     * Disposed in widgetDisposed when not null; nothing shown here assigns it.
     */
    private Color flColor = null;

    /**
     * Recursively adds this frame as focus, paint and mouse listener to the control and all of its
     * descendants, so a click on an icon label reaches the same handlers as a click on the frame.
     */
    private void addFocusListeners(Control control) {
        control.addFocusListener(this);
        control.addPaintListener(this);
        control.addMouseListener(this);
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                addFocusListeners(children[i]);
            }
        }
    }

    /**
     * Anything that is not an IObject, null included, is ignored and leaves the old data and
     * listeners in place. The model listener is moved from the previous object's unwrapped form to
     * the new one's, so the frame always follows the real object behind a wrapper.
     */
    public void setData(Object data) {
            if (!(data instanceof IObject)) {
                return;
            }
                    if (iobject != null)
                        realObject(iobject).removeIObjectChangeListener(this);
                    iobject = (IObject) data;
        super.setData(data);
                    // Records which frame shows this object, so commands and selection events can
                    // find the frame from a selected object.
                    if (editor != null)
                        editor.reverseR.put((IObject) data, this);
        // From here on dt is the real object, so the listener and processData work on the
        // unwrapped form while getData() still returns what was passed in.
        if (data instanceof IWrapper)
            data = ((IWrapper) data).getRealObject();
        IObject dt = (IObject) data;
        layout(true, true);
            
                            dt.addIObjectChangeListener(this);
        processData(dt);
    }

    /**
     * Applies to the registered actions the same enablement rules createMenu applies to the popup
     * items, then asks the registry to refresh its edit actions. Only the current data and the
     * editor selection are read, so it can be called again at any time.
     */
    public void updateActions() {
        boolean template = ((IObject) getData()).isTemplate();

        boolean parentTemplate = ((IObject) getData()).getParent() != null && ((IObject) getData()).getParent().isTemplate();

        boolean overviewCR = ((IObject) getData()).getParent() == null && ((IObject) getData()).isCrossReference();
        
        // Computed in two steps: this line checks the paste vector, and a later line also requires
        // a PageEditor, so without an editor the action ends up disabled.
        moveToPasteboardAction.setEnabled(editor == null || editor.getData("paste") == null || ((Vector) editor.getData("paste")).indexOf(getData()) < 0); //$NON-NLS-1$ //$NON-NLS-2$

        saveAsTemplateAction.setEnabled(!template);
        boolean checkConvertToCopy = NavigationContainerBase.checkConvertToCopy(((IObject) getData()), EditorArea.getPanel((IObject) getData()));
        moveToPasteboardAction.setEnabled(moveToPasteboardAction.isEnabled() && editor != null && editor instanceof PageEditor);
        if (!template) {
            copyAction.setEnabled(true);
            cutAction.setEnabled(!overviewCR);
            deleteAction.setEnabled(!overviewCR);
            // Unlike the menu, rename here also requires an editor with a non-null selection;
            // without an editor the action is disabled.
            boolean isSingleSelection = editor != null && editor.selection != null && editor.selection.size() <= 1; 
            renameAction.setEnabled(isSingleSelection);
            convertToCopyAction.setEnabled(!overviewCR && !parentTemplate && ((IObject) getData()).isCrossReference() && (editor == null || editor.selection.size() <= 1) && checkConvertToCopy);
            convertToCrossReferenceAction.setEnabled(!parentTemplate && !((IObject) getData()).isCrossReference() && (editor == null || editor.selection.size() <= 1));
        } else {
            copyAction.setEnabled(false);
            cutAction.setEnabled(false);
            deleteAction.setEnabled(false);
            renameAction.setEnabled(false);
            convertToCopyAction.setEnabled(false);
            convertToCrossReferenceAction.setEnabled(false);
        }
        // Notes are read from the object's "my notes constant" property. Null and the empty string
        // both count as no note, which enables insert and disables edit and delete.
        IObject obj = (IObject) getData();
        String text = (String) obj.getIppProperty("my notes constant"); 
        if (text != null && !text.equals("")) { //$NON-NLS-1$
            insertNoteAction.setEnabled(false);
            editNoteAction.setEnabled(true);
            deleteNoteAction.setEnabled(true);
        } else {
            insertNoteAction.setEnabled(true);
            editNoteAction.setEnabled(false);
            deleteNoteAction.setEnabled(false);
        }
        // A multiple selection turns off all note actions and save as template, whatever the note
        // state was.
        if (editor != null && editor.selection.size() > 1) {
            insertNoteAction.setEnabled(false);
            editNoteAction.setEnabled(false);
            deleteNoteAction.setEnabled(false);
            saveAsTemplateAction.setEnabled(false);
        }
        markAsDoneAction.setEnabled(!isReady((IObject) getData()));
        markAsNotDoneAction.setEnabled(isReady((IObject) getData()));
        // Called last so the registry picks up the enabled states set above.
        ActionRegistry.updateEditActions();
    }

    /**
     * Takes all visible state from the real object. The name goes through ampText so ampersands
     * show literally, and the icons are switched from the note, done and cross-reference state.
     * Finishing with updateActions keeps the actions in step after every model change.
     */
    private void processData(IObject dt) {
        if (dt instanceof IWrapper) {
            dt = ((IWrapper) dt).getRealObject();
        }
        title.setText(ampText("" + dt.getName())); //$NON-NLS-1$
        note.setVisible(hasNotes(dt));
        if (hasNotes(dt)) {
            note.setToolTipText((String) dt.getIppProperty("my notes constant")); //$NON-NLS-1$
        }
        check.setVisible(isReady(dt));
        ((GridData) check.getLayoutData()).exclude = !isReady(dt);
        link.setVisible(dt.isCrossReference());
        ((GridData) link.getLayoutData()).exclude = !dt.isCrossReference();
        // The icon row is laid out first so its changed children are placed before the whole frame
        // lays out.
        link.getParent().layout(true);
        layout(true, true);
        updateActions();
    }

    /**
     * Returns the object behind a wrapper, or the object itself when it is not a wrapper.
     */
    private static IObject realObject(IObject o) {
        return o instanceof IWrapper ? ((IWrapper) o).getRealObject() : o;
    }

    // Doubles every '&' so the label does not treat it as a mnemonic marker.
    private static String ampText(String text) {
        // Copies the text up to each ampersand and then appends two. For "A&B" the first ampersand
        // is at 1, so "A&&" is written and prev becomes 2; no ampersand follows, so "B" is
        // appended, giving "A&&B". A lone "&" gives "&&" because prev equals the length and
        // nothing is left to copy.
        if (text != null && text.indexOf('&') >= 0) {
            StringBuffer result = new StringBuffer();
            int prev = 0;
            for (int i = text.indexOf('&'); i >= 0; i = text.indexOf('&', prev)) {
                result.append(text.substring(prev, i)).append("&&"); //$NON-NLS-1$
                prev = i + 1;
            }
            if (prev < text.length()) {
                result.append(text.substring(prev));
            }
            return result.toString();
        } else {
            return text;
        }
    }

    /**
     * The result comes from the frame's current data, not from the argument: the object counts as
     * done when its "done" property is not null.
     */
    private boolean isReady(IObject dt) {
        return ((IObject) getData()).getIppProperty("done") != null; //$NON-NLS-1$
    }

    /**
     * Asks MyNotesDialog about the stored iobject rather than the argument passed in.
     */
    private boolean hasNotes(IObject dt) {
        return MyNotesDialog.hasNote(iobject);
    }

    private Image image = null;

    private IScreen screen = null;

    /**
     * Deadzone rectangle from RoomViewComposite; run uses only its width and height, as the clip
     * size.
     */
    private Rectangle bounds = null;
    
    /**
     * Clears the list and then creates drag sources for this frame and every descendant, all using
     * the same listener.
     */
    public void addDragSources(DragSourceListener listener) {
        dragSources.clear();
        addDragSources(this, listener);
    }

    /**
     * Each source allows move and copy and carries text data. The recursion reaches labels inside
     * nested composites, so a drag can start anywhere on the frame.
     */
    private void addDragSources(Control parent, DragSourceListener listener) {
        DragSource s = new DragSource(parent, DND.DROP_MOVE | DND.DROP_COPY);
        dragSources.add(s);
        dragSources.elementAt(dragSources.size() - 1).setTransfer(new Transfer[]{TextTransfer.getInstance()});
        dragSources.elementAt(dragSources.size() - 1).addDragListener(listener);
        if (parent instanceof Composite) {
            Control[] children = ((Composite) parent).getChildren();
            for (int i = 0; i < children.length; i++) {
                addDragSources(children[i], listener);
            }
        }
    }

    /**
     * Invoked for the frame and for each child it listens to; e.getSource() tells run which
     * control the GC belongs to.
     */
    public void paintControl(PaintEvent e) {
        run(e.gc, (Control) e.getSource());
    }

    /**
     * Toggling redraw off and on makes the control repaint, and run2 then paints the frame and its
     * children directly so the selection border updates at once.
     */
    public void focusGained(FocusEvent e) {
        setRedraw(false);
        setRedraw(true);
        run2(this);
    }

    public void focusLost(FocusEvent e) {
        run2(this);
        setRedraw(false);
        setRedraw(true);
    }

    /**
     * Paints the control, then recurses into each child with its own GC, so a subtree of n
     * controls creates and disposes n GCs.
     */
    private void run2(Control parent) {
        GC gc = new GC(parent);
        run(gc, parent);
        if (parent instanceof Composite) {
            Control[] children = ((Composite) parent).getChildren();
            for (int i = 0; i < children.length; i++) {
                run2(children[i]);
            }
        }
        // The GC created here is disposed once this control and its children are painted.
        if (!gc.isDisposed()) {
            gc.dispose();
        }
    }

    /**
     * Works in the coordinate system of the control being painted. x and y are the frame's origin
     * relative to that control, so a child at (40, 34) inside the frame gets x = -40 and y = -34,
     * and all drawing is shifted back onto the frame. Clipping uses the deadzone size, so nothing
     * is drawn outside that rectangle.
     */
    private void run(GC gc, Control child) {
        int x = toDisplay(0, 0).x - child.toDisplay(0, 0).x;
        int y = toDisplay(0, 0).y - child.toDisplay(0, 0).y;
        int width = bounds.width;
        int height = bounds.height;
        gc.setClipping(x, y, width, height);
        // The three icon labels draw only their own image; every other control draws the bubble
        // image and the object's name in the headline font.
        if (child == note || child == check || child == link) {
            gc.drawImage(((Label) child).getImage(), x + 1, y + 1);
        } else {
            gc.drawImage(image, x + 1, y + 1);
            gc.setFont(headline);
            gc.setForeground(fontColor);
            gc.drawText(((IObject) getData()).getName(), x + 2, y, true);
        }
        // Any frame whose object is in the shared selection gets a dark blue one-pixel border
        // inset by one pixel on the right and bottom edges.
        if (editor.selection.contains(iobject)) {
            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
            gc.drawRectangle(x , y , width - 1, height - 1);
        }
        // The GC stays with its owner: run2 disposes the ones it creates, the toolkit its paint GC.
    }

    /**
     * The parent sees every double click first. Only a double click on the note icon opens the
     * note dialog, after which the icon and its tooltip follow the new note state.
     */
    public void mouseDoubleClick(MouseEvent e) {
        parent.mouseDoubleClick(e);

        if (e.getSource().equals(note)) {
            Point p = toDisplay(getLocation());
            Rectangle r = new Rectangle(p.x + getBounds().width, p.y + getBounds().height, 260, 100);
            r.x -= getParent().getBounds().width;
            r.x += getBounds().x;
            r.x += getBounds().width;
            r.y -= getParent().getBounds().height;
            r.y += getBounds().y;
            r.y += getBounds().height;
                        
            MyNotesDialog.openNoteDialog((IObject) getData(), r);
            if (MyNotesDialog.hasNote((IObject) getData())) {
                note.setVisible(true);
                note.setToolTipText((String) ((IObject) getData()).getIppProperty("my notes constant")); //$NON-NLS-1$
            } else {
                note.setVisible(false);
            }
            redraw();
        }
    }

    /**
     * Position of a pending plain click in frame coordinates; -1 means none is pending.
     */
    private int mouseX = -1;

    private int mouseY = -1;

    /**
     * Set by a left press inside an editor; mouseUp then applies the selection change with
     * lastMouseEvent and clears the flag.
     */
    public boolean selectionToCommit;
    
    /**
     * A left press is converted into parent coordinates for the composite. A right press selects
     * this object and opens a freshly built menu. A left press inside an editor only records its
     * position, so the selection change waits for the release.
     */
    public void mouseDown(MouseEvent e) {
        if (e.button == 1) {
            Widget widget;
            // Walks from the widget that got the event up to this frame, adding each control's
            // location. A press at (2, 3) on the check label at (40, 14) inside the icon row at
            // (0, 20) becomes (42, 37) in frame coordinates.
            for (widget = e.widget; !(widget instanceof RoomControlFrameView) && widget instanceof Control; widget = ((Control) widget).getParent()) {
                e.x += ((Control) widget).getLocation().x;
                e.y += ((Control) widget).getLocation().y;
            }
            e.widget = widget;
            int ex = e.x;
            int ey = e.y;
            // The frame's own location is added only for the parent call, and the frame
            // coordinates are restored afterwards so the code below works in frame space.
            e.x += getLocation().x;
            e.y += getLocation().y;
            parent.mouseDown(e);
            e.x = ex;
            e.y = ey;
        }

        // Cleared on every press so no pending click from an earlier gesture can leak into this
        // one.
        mouseX = -1;
        mouseY = -1;
        selectionToCommit = false;
        if (editor != null && e.button == 1) {
            selectionToCommit = true;
            mouseX = e.x;
            mouseY = e.y;
            lastMouseEvent = e;
        }
        // For other buttons e.widget is still the original widget, so the menu opens where the
        // pointer is in that widget's coordinates.
        if (e.button != 1) {
            changeSelection(e, true);
            createMenu();
            popup.setLocation(((Control) e.widget).toDisplay(e.x, e.y));
            popup.setVisible(true);
        }
    }

    /**
     * First drops from the selection every object that is no longer a child of the editor's data,
     * walking backwards so removals don't shift indices still to be checked. With CTRL and
     * controlsEnabled the object is toggled; otherwise an unselected object becomes the only
     * selection and an already selected one records a pending click.
     */
    void changeSelection(MouseEvent e, boolean controlsEnabled) {
        if (editor == null)
            return;
        Vector<IObject> parentChildren = ((IObject)editor.getData()).getChildren();
        for (int i = editor.selection.size() - 1; i >= 0; i--) {
            if (!parentChildren.contains(editor.selection.get(i)))
                editor.selection.remove(i);
        }
        if ((e.stateMask & SWT.CTRL) != 0) {
            if (controlsEnabled) {
                if (editor.selection.contains(iobject)) {
                    editor.selection.remove(iobject);
                    // After a toggle off, the selection event names the frame of the last
                    // remaining selected object, or the editor when nothing is left.
                    if (editor.selection.size() > 0)
                        ActionRegistry.sendSelectionChangedEvent((Control)editor.reverseR.get(editor.selection.elementAt(editor.selection.size() - 1)));
                    else
                        ActionRegistry.sendSelectionChangedEvent(editor);
                } else {
                    editor.selection.add(iobject);
                    ActionRegistry.sendSelectionChangedEvent(this);
                }
                editor.setRedraw(false);
                editor.setRedraw(true);
            } else {
                if (!editor.selection.contains(iobject)) {
                    editor.selection.clear();
                    editor.selection.add(iobject);
                    editor.setRedraw(false);
                    editor.setRedraw(true);
                }
            }
        } else {
            // Clicking an object that is not yet selected replaces the whole selection with it at
            // once.
            if (!editor.selection.contains(iobject)) {
                editor.selection.clear();
                editor.selection.add(iobject);
                editor.setRedraw(false);
                editor.setRedraw(true);
                ActionRegistry.sendSelectionChangedEvent(this);
            } else {
                // A plain click on an object that is already selected keeps a multiple selection
                // alive for a drag; mouseUp reduces it to this object only if the pointer barely
                // moved.
                mouseX = e.x;
                mouseY = e.y;
            }
        }
    }

    /**
     * The press event kept for mouseUp to replay through changeSelection; cleared at the end of
     * each release.
     */
    public MouseEvent lastMouseEvent = null;
    
    /**
     * Mirrors mouseDown's coordinate conversion for the parent, then applies the deferred
     * selection and finally refreshes the action states.
     */
    public void mouseUp(MouseEvent e) {
        if (e.button == 1) {
            Widget widget;
            for (widget = e.widget; !(widget instanceof RoomControlFrameView) && widget instanceof Control; widget = ((Control) widget).getParent()) {
                e.x += ((Control) widget).getLocation().x;
                e.y += ((Control) widget).getLocation().y;
            }
            e.widget = widget;
            int ex = e.x;
            int ey = e.y;
            e.x += getLocation().x;
            e.y += getLocation().y;
            parent.mouseUp(e);
            e.x = ex;
            e.y = ey;
        }

        // The selection change is replayed with the press event, not the release event, so the
        // CTRL state at press time counts. A release on the note icon skips this step.
        if (selectionToCommit) {
            mouseX = -1;
            mouseY = -1;
            if (!e.getSource().equals(note))
                changeSelection(lastMouseEvent, true);
            selectionToCommit = false;
        }
        // Compares squared distance with 16, so a move of less than 4 pixels counts as a click.
        // Press at (10, 10) and release at (13, 12) gives 9 + 4 = 13, and the selection shrinks to
        // this object alone.
        if (mouseX >= 0 && ((mouseX - e.x) * (mouseX - e.x) + (mouseY - e.y) * (mouseY - e.y)) < 16) {
            editor.selection.clear();
            editor.selection.add((IObject) getData());
            editor.setRedraw(false);
            editor.setRedraw(true);
            if (!e.getSource().equals(note))
                ActionRegistry.sendSelectionChangedEvent(this);
        }
        lastMouseEvent = null;
        // Runs after every release so menu and keyboard actions match the selection just made.
        updateActions();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Dispatches a menu click by comparing the source with each item. Any Throwable is logged
     * rather than passed on.
     */
    public void widgetSelected(SelectionEvent e) {
        try {
            if (e.getSource() == cut) {
                cut(this);
            }
            if (e.getSource() == copy) {
                copy(this);
            }
            if (e.getSource() == moveToPasteboard) {
                moveToPasteboard(this);
            }
            if (e.getSource() == saveAsTemplate) {
                saveAsTemplate(this);
            }
            if (e.getSource() == convertToCopy) {
                convertToCopy(this);
            }
            if (e.getSource() == convertToCrossReference) {
                convertToCrossReference(this);
            }
            if (e.getSource() == delete) {
                delete(this);
            }
            if (e.getSource() == rename) {
                rename(this);
            }
            if (e.getSource() == insertNote) {
                insertNote(this);
            }
            if (e.getSource() == editNote) {
                editNote(this);
            }
            if (e.getSource() == deleteNote) {
                deleteNote(this);
            }
            if (e.getSource() == markAsDone) {
                markAsDone(this);
            }
            if (e.getSource() == markAsNotDone) {
                markAsNotDone(this);
            }
            // Print goes to whichever print action the registry currently holds, with the focused
            // control, not to this frame.
            if (e.getSource() == print) {
                ((IPrintAction) ActionRegistry.getCurrentAction(IPrintAction.class)).print(ActionRegistry.getFocusedControl());
            }
            if (e.getSource() == help) {
                HelpUtil.openHelp("context_controlFrameView"); //$NON-NLS-1$
            }
        } catch (Throwable t) {
            LogUtil.logError(getClass(), "widgetSelected() " + e, t); //$NON-NLS-1$
        } finally {
            // The menu is always disposed after a choice, so the next right click builds a new one
            // from current state.
            if (popup != null && !popup.isDisposed()) {
                popup.dispose();
                popup = null;
            }
        }
    }

    /**
     * Undoes the registrations made during construction and setData: the model listener on the
     * real object, the metadata listener and the registry entry for this frame.
     */
    public void widgetDisposed(DisposeEvent e) {
        if (iobject != null) realObject(iobject).removeIObjectChangeListener(this);
        if (flColor != null) {
            flColor.dispose();
        }
        MetaDataManager.removeMetaDataListener(this);
        ActionRegistry.removeNavigatedComponent(this);
    }

    /**
     * With an editor the whole selection goes to the paste object, otherwise only this frame's
     * object. Copy passes true where cut passes false.
     */
    public void copy(Control c) {
        Vector<IObject> result = new Vector<IObject>();
        if (editor != null) result.addAll(editor.selection);
        else result.add((IObject) getData());
        ActionRegistry.setPasteObject(result, true);
    }

    /**
     * Needs an editor. The cut is refused with an error dialog if EditorArea.isUsed reports any
     * selected object as used in the editor's data. Otherwise the paste object is set, the frames
     * of the selected objects are disposed and the objects are removed from the model, all inside
     * one backward batch.
     */
    public void cut(Control c) {
        for (IObject data : editor.selection){
            if ( EditorArea.isUsed((IObject) editor.getData(), data)){
                MessageDialog.openErrorDialog(getShell(), Messages.getString("Copy.Impossible"), Messages.getString("Copy.Impossible.Application")); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
        }
        
        IObject dt = (IObject) getData();
        try {
            // Everything up to the finally block is one undo step; on failure the batch is
            // cancelled before the finally stops it.
            DoManager.getInstance().startBackwardBatch();
            Vector<IObject> result = new Vector<IObject>();
            result.addAll(editor.selection);
            ActionRegistry.setPasteObject(result, false);
            setData(null);

            // For each cut object, every frame in the same composite showing that object is
            // detached and hidden before its mapped frame is disposed.
            for (int i = 0; i < result.size(); i++) {
                IObject data = result.get(i);
                RoomControlFrameView rcfv = editor.reverseR.get(data);
                if (rcfv != null && !rcfv.isDisposed()) {
                    // Returning here still runs the finally block, so the batch is stopped.
                    if (rcfv.getParent() == this)
                        return;
                    RoomViewComposite parent = (RoomViewComposite) rcfv.getParent();
                    
                    RoomControlFrameView[] rcfvs = parent.getChildren();
                    for (RoomControlFrameView view : rcfvs)
                        if (data == view.getIObject()) {
                            view.setData(null);
                            view.setVisible(false);
                        }
                    rcfv.dispose();
                }
            }
            // Applications are removed from the editor's screen; other objects are removed from
            // their parent. Objects with neither are left as they are.
            for (int i = 0; i < result.size(); i++) {
                IObject data = result.get(i);
                if (data instanceof IApplication)
                    ((IScreen) editor.getData()).remove(data, false);
                else if (data.getParent() != null)
                    data.getParent().remove(data, false);
            }

            // Relayout and updateObjects refresh the grid after the removals, and the selection
            // event tells the registry that the editor now holds the focus.
            editor.gridComposite.layout(true, true);
            editor.updateObjects();
            ActionRegistry.sendSelectionChangedEvent(editor);
        } catch (Throwable t) {
            LogUtil.logError(getClass(), "cut() " + dt, t); //$NON-NLS-1$
            DoManager.getInstance().cancelBackwardBatch();
        } finally {
            DoManager.getInstance().stopBackwardBatch();
        }
    }

    /**
     * Works on a snapshot of the selection taken before the confirmation dialog; any answer other
     * than YES leaves everything unchanged.
     */
    public void delete(Control c) {
        Vector<IObject> result = new Vector<IObject>();
        result.addAll(editor.selection);
        if (MessageDialog.openConfirmationDialog(getShell(), Messages.getString("Delete.Title"), Messages.getString("Delete.Message")) != MessageDialog.YES) { //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        // The batch is started only after the user confirms, so a cancelled dialog leaves no empty
        // undo step.
        DoManager.getInstance().startBackwardBatch();
        try {
        setData(null);
            for (int i = 0; i < result.size(); i++) {
                IObject data = result.get(i);
                RoomControlFrameView rcfv = editor.reverseR.get(data);
                if (rcfv != null && !rcfv.isDisposed()) {
                    if (rcfv.getParent() == this)
                        return;
                    RoomViewComposite parent = (RoomViewComposite) rcfv.getParent();
                    
                    RoomControlFrameView[] rcfvs = parent.getChildren();
                    for (RoomControlFrameView view : rcfvs)
                        if (data == view.getIObject()) {
                            view.setData(null);
                            view.setVisible(false);
                        }
                    rcfv.dispose();
                }
            }
                // Same removal rule as cut, but non-application objects are removed with true as
                // the second argument where cut and move to pasteboard pass false.
                for (int i = 0; i < result.size(); i++) {
                    IObject data = result.get(i);
                    if (data instanceof IApplication)
                        ((IScreen) editor.getData()).remove(data, false);
                    else if (data.getParent() != null)
                        data.getParent().remove(data, true);
                }
        
                editor.gridComposite.layout(true, true);
                editor.updateObjects();
                // Focus moves to the editor and its parent becomes the registry's focused
                // component, since this frame may be one of the disposed ones.
                editor.forceFocus();
                ActionRegistry.setFocusedComponent(editor.getParent());
        ActionRegistry.sendSelectionChangedEvent(editor);
            DoManager.getInstance().stopBackwardBatch();
        } catch (Throwable t) {
            LogUtil.logError(getClass(), "delete() " + result, t); //$NON-NLS-1$
            DoManager.getInstance().cancelBackwardBatch();
        }
    }

    /**
     * Only asks the registry to start a title change; the control argument is not used.
     */
    public void rename(Control c) {
        ActionRegistry.focusTitleChange();
    }

    /**
     * Moves every selected object from the editor's model into the scratch area inside one undo
     * batch and one event batch. Redraw and layout of the scratch area and the shell are held back
     * until the finally block turns them on again.
     */
    private void moveToPasteboard(Control c) {
        try {
            DoManager.getInstance().startBackwardBatch();
            IObjectEventDispatcher.startEventBatch();
                EditorView.scratchArea.setRedraw(false);
                EditorView.scratchArea.setLayoutDeferred(true);
                editor.getShell().setRedraw(false);
                editor.getShell().setLayoutDeferred(true);
            Vector<IObject> result = new Vector<IObject>();
            result.addAll(editor.selection);
            // Applications leave the editor's screen and other objects leave their parent. Each
            // object is then added to the scratch area even if neither removal applied.
            for (int i = 0; i < result.size(); i++) {
                IObject data = result.get(i);
                if (data instanceof IApplication)
                    ((IScreen) editor.getData()).remove(data, false);
                else if (data.getParent() != null)
                    data.getParent().remove(data, false);
                EditorView.scratchArea.add(data);
            }
                // The editor is laid out again from its data before this frame disposes itself,
                // because this frame's object has just left the screen.
                editor.reLayout(editor.getData());

                if (!isDisposed())
                    dispose();
            
            editor.gridComposite.layout(true, true);

            editor.updateObjects();
        } finally {
            // Ends the event batch and undo batch, then turns layout and redraw back on, whether
            // the move finished or threw.
            IObjectEventDispatcher.endEventBatch();
            DoManager.getInstance().stopBackwardBatch();
                EditorView.scratchArea.setLayoutDeferred(false);
                EditorView.scratchArea.setRedraw(true);
                editor.getShell().setLayoutDeferred(false);
                editor.getShell().setRedraw(true);
        }
    }

    /**
     * Asks for a target file and writes the shown object as a template. A cancelled dialog (null)
     * does nothing.
     */
    private void saveAsTemplate(Control c) {
        IObject data = (IObject) getData();
        String file;
        FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
        // The configured template directory is used unless it is the empty string, in which case
        // the folder of the last saved template is used.
        if ("".equals(ProgramOptionsDialog.TEMPLATES_DIRECTORY_PATH)) //$NON-NLS-1$
            fd.setFilterPath(IPPCore.LAST_TEMPLATES_PATH);
        else
            fd.setFilterPath(ProgramOptionsDialog.TEMPLATES_DIRECTORY_PATH);
        fd.setFileName(Messages.getString("editors.common.newTemplate")); //$NON-NLS-1$
        fd.setFilterExtensions(new String[]{"*.template"}); //$NON-NLS-1$
        file = fd.open();
        if (file != null) {
            File f = new File(file);
            // An existing file is overwritten only when the dialog returns YES. The chosen file's
            // folder is stored as LAST_TEMPLATES_PATH for the next dialog.
            if (!f.exists() || new MessageDialog(getShell(), Messages.getString("editors.common.existsTemplate.title"), Messages.getString("editors.common.existsTemplate.message"), MessageDialog.TYPE_CONFIRM).open() == MessageDialog.YES) { //$NON-NLS-1$ //$NON-NLS-2$
                data.saveAsTemplate(f);
                IPPCore.LAST_TEMPLATES_PATH = f.getParent();
            }
        }
    }

    /**
     * Replaces a cross reference with an independent copy in the same place. Objects that are not
     * cross references are ignored.
     */
    private void convertToCopy(Control c) {
        IObject data = (IObject) getData();
        if (!data.isCrossReference())
            return;
        IObject newData = null;
        try {
            DoManager.getInstance().startBackwardBatch();
            IGenericContainer parent = data.getParent();
            // The position is taken before anything changes so a non-screen parent can put the
            // copy back at the same index.
            int index = parent.getChildren().indexOf(data);
            // The flag is cleared only while create runs and restored in the finally, so the copy
            // is built as a non-reference while the original stays a cross reference even if
            // create throws.
            data.setCrossReference(false);
            // The original's listeners are captured so the new object keeps notifying the same
            // views and handlers.
            CopyOnWriteArrayList<IObjectListener> iObjectListeners = data instanceof AbstractObject ? ((AbstractObject) data).getIObjectListeners() : null;
            try {
                newData = data.create(data.getParent());
            } finally {
                data.setCrossReference(true);
            }
            if (newData instanceof AbstractObject && iObjectListeners != null)
                for (IObjectListener listener : iObjectListeners)
                    ((AbstractObject) newData).addIObjectChangeListener(listener);
            // On a screen parent the copy takes the original's coordinates. Any other parent gets
            // the copy at the original index, and the editor's screen entry is swapped at the same
            // coordinates.
            if (parent instanceof IScreen) {
                Point point = ((IScreen) parent).getCoordinates(data);
                parent.remove(data, false);
                ((IScreen) parent).set(newData, point.x, point.y, false);
            } else {
                Point point = ((IScreen) editor.getData()).getCoordinates(data);
                parent.remove(data, false);
                // newData is removed first so it ends up in the parent exactly once, at index.
                parent.remove(newData, false);
                parent.add(newData, index);
                ((IScreen) editor.getData()).remove(data, false);
                ((IScreen) editor.getData()).set(newData, point.x, point.y, false);
            }
            // The selection keeps its order: the original's slot now holds the copy.
            int dti = editor.selection.indexOf(data);
            if (dti >= 0)
                editor.selection.set(dti, newData);
            // Points this frame at the new object, which moves the model listener and refreshes
            // the icons.
            if (!isDisposed())
                setData(newData);
            editor.updateObjects();
            // After the swap the object is no longer a cross reference, so convert to cross
            // reference is enabled and convert to copy is disabled, both for menu items that still
            // exist and for the actions.
            if (convertToCrossReference != null && !convertToCrossReference.isDisposed())
                convertToCrossReference.setEnabled(true);
            convertToCrossReferenceAction.setEnabled(true);
            if (saveAsTemplate != null && !saveAsTemplate.isDisposed())
                saveAsTemplate.setEnabled(data.isTemplateSupported());
            saveAsTemplateAction.setEnabled(data.isTemplateSupported());
            if (convertToCopy != null && !convertToCopy.isDisposed())
                convertToCopy.setEnabled(false);
            convertToCopyAction.setEnabled(false);
            ActionRegistry.setFocusedComponent((Control)editor.reverseR.get(newData));

            // Executed last, inside the batch, so it joins the same undo step as the replacement.
            DoManager.getInstance().execute(new ConvertToCopyOperation(newData.getName()));

            DoManager.getInstance().stopBackwardBatch();
        } catch (IPPObjectOperationException e1) {
            LogUtil.logError(getClass(), "convertToCopy() " + data, e1); //$NON-NLS-1$
            DoManager.getInstance().cancelBackwardBatch();
        }
    }

    /**
     * Turns the shown object into a cross reference against the panel of the editor's data,
     * updates the icons and flips the two conversion states. On a Throwable the batch is
     * cancelled, and the finally always stops it.
     */
    private void convertToCrossReference(Control c) {
        DoManager.getInstance().startBackwardBatch();
        IObject data = null;
        try {
            data = (IObject) getData();
            ((ICrossReference) data).setCrossReference(EditorArea.getPanel((IObject) editor.getData()), true);
            processData(data);
            if (convertToCrossReference != null && !convertToCrossReference.isDisposed())
                convertToCrossReference.setEnabled(false);
            convertToCrossReferenceAction.setEnabled(false);
            if (convertToCopy != null && !convertToCopy.isDisposed())
                convertToCopy.setEnabled(true);
            convertToCopyAction.setEnabled(true);
            editor.updateObjects();
            ConvertToCrossReferenceOperation operation = new ConvertToCrossReferenceOperation(data);

            DoManager.getInstance().execute(operation);
        } catch (Throwable th) {
            LogUtil.logError(getClass(), "convertToCrossReference() " + data, th); //$NON-NLS-1$
            DoManager.getInstance().cancelBackwardBatch();
        } finally {
            DoManager.getInstance().stopBackwardBatch();
        }
    }

    /**
     * Opens the note dialog in a 260x100 rectangle placed near the frame. Example: frame at (50,
     * 30), size 100x40, parent 400x300 and toDisplay(getLocation()) giving (700, 430): x is 700 +
     * 100 - 400 + 50 + 100 = 550 and y is 430 + 40 - 300 + 30 + 40 = 240.
     */
    private void insertNote(Control c) {
        Point p = toDisplay(getLocation());
        Rectangle r = new Rectangle(p.x + getBounds().width, p.y + getBounds().height, 260, 100);
        r.x -= getParent().getBounds().width;
        r.x += getBounds().x;
        r.x += getBounds().width;
        r.y -= getParent().getBounds().height;
        r.y += getBounds().y;
        r.y += getBounds().height;
        
        // The icon state is read again after the dialog closes, so it matches whatever the dialog
        // saved or removed.
        MyNotesDialog.openNoteDialog((IObject) getData(), r);
        if (MyNotesDialog.hasNote((IObject) getData())) {
            note.setVisible(true);
            note.setToolTipText((String) ((IObject) getData()).getIppProperty("my notes constant")); //$NON-NLS-1$
        } else {
            note.setVisible(false);
        }
        redraw();
    }

    /**
     * Same placement and refresh as insertNote; which dialog behavior applies depends on
     * MyNotesDialog and the existing note.
     */
    private void editNote(Control c) {
        Point p = toDisplay(getLocation());
        Rectangle r = new Rectangle(p.x + getBounds().width, p.y + getBounds().height, 260, 100);
        r.x -= getParent().getBounds().width;
        r.x += getBounds().x;
        r.x += getBounds().width;
        r.y -= getParent().getBounds().height;
        r.y += getBounds().y;
        r.y += getBounds().height;
        
        MyNotesDialog.openNoteDialog((IObject) getData(), r);
        if (MyNotesDialog.hasNote((IObject) getData())) {
            note.setVisible(true);
            note.setToolTipText((String) ((IObject) getData()).getIppProperty("my notes constant")); //$NON-NLS-1$
        } else {
            note.setVisible(false);
        }
        redraw();
    }

    /**
     * Removes the note through MyNotesDialog and hides the icon without reading the note state
     * again.
     */
    private void deleteNote(Control c) {
        MyNotesDialog.deleteNote((IObject) getData());
        note.setVisible(false);
        redraw();
    }

    /**
     * Undoable operation that sets the "done" property on one object. execute also refreshes the
     * editor, and the template editor when one is stored on this frame; redo and undo fire a
     * CF_REPAINT_REQUEST to the object's listeners instead. Every failure is logged and reported
     * as CANCEL_STATUS.
     */
    private class MarkAsDoneOperation extends AbstractOperation implements IDoManagerOperation {
        private IObject obj;

        public MarkAsDoneOperation(String label, IObject obj) {
            super(label);
            // Registering the default DoManager context puts the operation in the shared undo
            // history.
            addContext(DoManager.getDefaultContext());
            this.obj = obj;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                obj.setIppProperty("done", "done"); //$NON-NLS-1$ //$NON-NLS-2$
                if (editor != null)
                    editor.updateObjects();
                // getData("template_editor") is this frame's SWT data slot and is read only while
                // the frame is alive.
                if (!isDisposed() && getData("template_editor") != null) //$NON-NLS-1$
                    ((TemplateEditor) getData("template_editor")).refreshObjectTree(); //$NON-NLS-1$
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "execute() " + this, th); //$NON-NLS-1$ 
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                obj.setIppProperty("done", "done"); //$NON-NLS-1$ //$NON-NLS-2$
                IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj, IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "redo() " + this, th); //$NON-NLS-1$ 
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /**
         * Undo sets the property to null, which isReady treats as not done.
         */
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                obj.setIppProperty("done", null); //$NON-NLS-1$
                IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj, IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "undo() " + this, th); //$NON-NLS-1$ 
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /**
         * Returns null, as does getRemovedIObjects below.
         */
        public IObject getChangedIObject() {
            return null;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }

        /**
         * Describes the operation as subtype, object path and the done=true change.
         */
        public String toString() {
            return "[" + obj.getSubType() + "][" + ObjectUtil.getPath(obj, '/') + "][set ipp propery][done=true]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    };

    /**
     * Works on a snapshot of the selection, or on this object alone without an editor. One
     * operation runs per object inside a single batch, so one undo clears all of them. Afterwards
     * each affected frame found through reverseR reprocesses its data.
     */
    private void markAsDone(Control c) {
        IObject dt = (IObject) getData();
        try {
            Vector<IObject> sel = new Vector<IObject>();
            if (editor == null)
                sel.add(dt);
            else
                sel.addAll(editor.selection);
            DoManager.getInstance().startBackwardBatch();
            for (IObject obj : sel) {
                MarkAsDoneOperation operation = new MarkAsDoneOperation(Messages.getString("editors.common.markAsDone"), obj); //$NON-NLS-1$
                DoManager.getInstance().execute(operation);
            }

            // Refreshing every affected frame, not just this one, keeps the check icons of the
            // whole selection in step.
            for (IObject obj : sel) {
                RoomControlFrameView cfv = editor == null ? this : editor.reverseR.get(obj);
                if (cfv != null && !cfv.isDisposed()) {
                    cfv.processData((IObject) cfv.getData());
                }
            }
            if (editor != null)
                editor.reLayout(editor.getData());
            DoManager.getInstance().stopBackwardBatch();
        } catch (Throwable t) {
            LogUtil.logError(getClass(), "markAsDone() " + iobject, t); //$NON-NLS-1$ 
            DoManager.getInstance().cancelBackwardBatch();
        }
    }

    /**
     * Mirror of MarkAsDoneOperation: execute and redo clear the "done" property and undo sets it
     * back to "done".
     */
    private class MarkAsNotDoneOperation extends AbstractOperation implements IDoManagerOperation {
        private IObject obj;

        public MarkAsNotDoneOperation(String label, IObject obj) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.obj = obj;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                obj.setIppProperty("done", null); //$NON-NLS-1$
                if (editor != null)
                    editor.updateObjects();
                if (!isDisposed() && getData("template_editor") != null) //$NON-NLS-1$
                    ((TemplateEditor) getData("template_editor")).refreshObjectTree(); //$NON-NLS-1$
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "execute() " + this, th); //$NON-NLS-1$ 
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                obj.setIppProperty("done", null); //$NON-NLS-1$
                IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj, IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "redo() " + this, th); //$NON-NLS-1$ 
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                obj.setIppProperty("done", "done"); //$NON-NLS-1$ //$NON-NLS-2$
                IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj, IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "undo() " + this, th); //$NON-NLS-1$ 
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

        public String toString() {
            return "[" + obj.getSubType() + "][" + ObjectUtil.getPath(obj, '/') + "][set ipp propery][done=false]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    };

    /**
     * Same flow as markAsDone, with the operation that clears the done flag.
     */
    private void markAsNotDone(Control c) {
        IObject dt = (IObject) getData();
        try {
            Vector<IObject> sel = new Vector<IObject>();
            if (editor == null)
                sel.add(dt);
            else
                sel.addAll(editor.selection);
            DoManager.getInstance().startBackwardBatch();
            for (IObject obj : sel) {
                MarkAsNotDoneOperation operation = new MarkAsNotDoneOperation(Messages.getString("editors.common.markAsNotDone"), obj); //$NON-NLS-1$
                DoManager.getInstance().execute(operation);
            }

            for (IObject obj : sel) {
                RoomControlFrameView cfv = editor == null ? this : editor.reverseR.get(obj);
                if (cfv != null && !cfv.isDisposed()) {
                    cfv.processData((IObject) cfv.getData());
                }
            }
            if (editor != null)
                editor.reLayout(editor.getData());
            DoManager.getInstance().stopBackwardBatch();
        } catch (Throwable t) {
            LogUtil.logError(getClass(), "markAsDone() " + dt, t); //$NON-NLS-1$ 
            DoManager.getInstance().cancelBackwardBatch();
        }
    }

    /**
     * Each inner action forwards to the outer method of the same name. Its run passes a null
     * control, and the outer methods shown here do not use the argument.
     */
    private class ConvertToCopyAction extends Action implements IConvertToCopyAction {
        public void convertToCopy(Control c) {
            RoomControlFrameView.this.convertToCopy(c);
        }

        public void run() {
            convertToCopy(null);
        }
    }

    private class ConvertToCrossReferenceAction extends Action implements IConvertToCrossReferenceAction {
        public void convertToCrossReference(Control c) {
            RoomControlFrameView.this.convertToCrossReference(c);
        }

        public void run() {
            convertToCrossReference(null);
        }
    }

    private class MoveToPasteBoardAction extends Action implements IMoveToPasteboardAction {
        public void moveToPasteboard(Control c) {
            RoomControlFrameView.this.moveToPasteboard(c);
        }

        public void run() {
            moveToPasteboard(null);
        }
    }

    private class SaveAsTemplateAction extends Action implements ISaveAsTemplateAction {
        public void saveAsTemplate(Control c) {
            RoomControlFrameView.this.saveAsTemplate(c);
        }

        public void run() {
            saveAsTemplate(null);
        }
    }

    private class InsertNoteAction extends Action implements IInsertNoteAction {
        public void insertNote(Control c) {
            RoomControlFrameView.this.insertNote(c);
        }

        public void run() {
            insertNote(null);
        }
    }

    private class EditNoteAction extends Action implements IEditNoteAction {
        public void editNote(Control c) {
            RoomControlFrameView.this.editNote(c);
        }

        public void run() {
            editNote(null);
        }
    }

    private class DeleteNoteAction extends Action implements IDeleteNoteAction {
        public void deleteNote(Control c) {
            RoomControlFrameView.this.deleteNote(c);
        }

        public void run() {
            deleteNote(null);
        }
    }

    private class MarkAsDoneAction extends Action implements IMarkAsDoneAction {
        public void markAsDone(Control c) {
            RoomControlFrameView.this.markAsDone(c);
        }

        public void run() {
            markAsDone(null);
        }
    }

    private class MarkAsNotDoneAction extends Action implements IMarkAsNotDoneAction {
        public void markAsNotDone(Control c) {
            RoomControlFrameView.this.markAsNotDone(c);
        }

        public void run() {
            markAsNotDone(null);
        }
    }

    private class CopyAction extends Action implements ICopyAction {
        public void copy(Control c) {
            RoomControlFrameView.this.copy(c);
        }

        public void run() {
            copy(null);
        }
    }

    private class CutAction extends Action implements ICutAction {
        public void cut(Control c) {
            RoomControlFrameView.this.cut(c);
        }

        public void run() {
            cut(null);
        }
    }

    private class DeleteAction extends Action implements IDeleteAction {
        public void delete(Control c) {
            RoomControlFrameView.this.delete(c);
        }

        public void run() {
            delete(null);
        }
    }

    private class RenameAction extends Action implements IRenameAction {
        public void rename(Control c) {
            RoomControlFrameView.this.rename(c);
        }

        public void run() {
            rename(null);
        }
    }

    /**
     * Ignores the control and selects every frame in the parent composite.
     */
    private class SelectAllAction extends Action implements ISelectAllAction {
        public void selectAll(Control c) {
            RoomControlFrameView.this.selectAll();
        }

        public void run() {
            selectAll(null);
        }
    }

    /**
     * Needs an editor.
     */
    private void selectAll() {
        editor.selection.clear();
        for (RoomControlFrameView view : parent.getChildren()) {
            // Inserting at index 0 reverses the order: children [A, B, C] give the selection [C,
            // B, A].
            editor.selection.add(0, view.getIObject());
        }
        editor.setRedraw(false);
        editor.setRedraw(true);

    }

    /**
     * Once disposed, the frame detaches from both its stored object and the event's element so no
     * later events arrive. Otherwise every model change is redrawn through processData.
     */
    public void iObjectStateChanged(IObjectEvent evt) {
        if (isDisposed()) {
                        iobject.removeIObjectChangeListener(this);
                        evt.getElement().removeIObjectChangeListener(this);
            return;
        }
        processData((IObject) getData());
    }

    /**
     * A note open event for exactly this frame's data opens the dialog at the frame's lower right
     * corner. A note edit event is matched on unwrapped objects, so a wrapper and its real object
     * count as the same, and the icon and tooltip follow the new value.
     */
    public void iObjectStateChanged(MetaDataEvent evt) {
        if (evt.getType().equals(MetaDataEvent.Type.NOTE_OPEN_EVENT)) {
            if (evt.getUpdated() != null && !isDisposed()) {
                if (getData() == evt.getUpdated()) {
                    Point p = toDisplay(getLocation());
                    Rectangle notePosition = new Rectangle(p.x + getBounds().width, p.y + getBounds().height, 260, 100);
                    MyNotesDialog.openNoteDialog(evt.getUpdated(), notePosition);
                    // Checked again because the frame may be disposed while the note dialog is
                    // open.
                    if (!isDisposed()) {
                        if (hasNotes((IObject) getData())) {
                            note.setVisible(true);
                        }
                        redraw();
                    }
                }
            }
        } else if (evt.getType().equals(MetaDataEvent.Type.NOTE_EDITED_EVENT)) {
            if (evt.getUpdated() != null && !isDisposed()) {
                // Both sides are unwrapped before the identity check, so an edit made through any
                // wrapper still reaches this frame.
                Object updatedObject = (evt.getUpdated() instanceof IWrapper) ? ((IWrapper) evt.getUpdated()).getRealObject() : evt.getUpdated();
                Object currentObject = (getData() instanceof IWrapper) ? ((IWrapper) getData()).getRealObject() : getData();
                if (updatedObject == currentObject) {
                    if (!hasNotes((IObject) ((getData() instanceof IWrapper) ? ((IWrapper) getData()).getRealObject() : getData()))) {
                        note.setVisible(false);
                    } else {
                        note.setVisible(true);
                        note.setToolTipText((String) evt.getNewValue());
                    }
                    redraw();
                }
            }
        }
    }
}
