/*
 * Draws one tile of the navigation editor for a single IObject (a page, screen, application or
 * other container) and carries its context menu and edit commands. setData binds the object: it
 * records the tile in editor.reverse, subscribes to changes on the object and on its wrapper or
 * panel, and runs processData, which derives the label, icon and background and relays out the
 * tree; paintControl then draws from that state. Commands reach the tile in two ways: from the
 * popup built by createMenu and dispatched in widgetSelected, or through the inner Action objects
 * registered with ActionRegistry. Both paths call the same public methods, which act on
 * editor.selection. Structural edits run inside DoManager backward batches so undo treats them as
 * one step, and updateActions recomputes the actions' enabled state from the data and the
 * selection.
 */
package com.zennotec.ipp.editors.core.navigation;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IConvertToCopyAction;
import com.zennotec.ipp.core.actions.IConvertToCrossReferenceAction;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.actions.ICutAction;
import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.core.actions.IDeleteNoteAction;
import com.zennotec.ipp.core.actions.IEditNoteAction;
import com.zennotec.ipp.core.actions.IEditSelectedAction;
import com.zennotec.ipp.core.actions.IInsertNoteAction;
import com.zennotec.ipp.core.actions.IMarkAsDoneAction;
import com.zennotec.ipp.core.actions.IMarkAsNotDoneAction;
import com.zennotec.ipp.core.actions.IMoveToPasteboardAction;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.core.actions.ISaveAsTemplateAction;
import com.zennotec.ipp.core.actions.ISelectAllAction;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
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
import com.zennotec.ipp.impl.core.dialogs.ProgramOptionsDialog;
import com.zennotec.ipp.objects.screens.WelcomeScreen12;
import com.zennotec.ipp.objects.screens.WelcomeScreen9;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;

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
import org.eclipse.swt.events.MouseMoveListener;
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
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The tile is its own listener for mouse, paint, focus, menu selection, disposal, object events
 * and note metadata events. The edit interfaces it implements are served by public methods below,
 * and the inner Action classes delegate to those same methods.
 */
public class NavigationContainerBase extends Canvas implements MouseListener,
		PaintListener, FocusListener, SelectionListener, ICutAction,
		ICopyAction, IDeleteAction, IMoveToPasteboardAction, DisposeListener, IObjectListener, MouseMoveListener, MetaDataListener {

	/**
	 * Colours and badge images are static and shared by all tiles. The first tile constructed
	 * creates them on its own display, and later tiles reuse them.
	 */
	private static Color textColor;

	private static Font textFont = FontsHolder.ARIAL_11_BOLD;

	private static Color applicationColor;

	private static Color pageColor;

	private static Color neutralColor;

	private static Color filledColor;

	private static Color emptyColor;

	/**
	 * Badge images drawn along the bottom edge for cross references, notes and the done state.
	 * Painting and the mouse hit tests place them on the same 16-pixel slots.
	 */
	private static Image referenceImage;

	private static Image notesImage;

	private static Image checkImage;

	/**
	 * Label drawn under the icon. processData sets it from the object's name, and computeSize
	 * measures it to get the tile width.
	 */
	String text = null;

	/**
	 * Icon drawn centred at the top. processData chooses it from the object, its wrapper or the
	 * welcome-screen image.
	 */
	Image icon = null;

	/**
	 * Drag sources on this tile. The constructor adds one that offers move and copy with text
	 * transfer, and addDragListener attaches listeners to each entry.
	 */
	private Vector<DragSource> dragSources = new Vector<DragSource>();

	/**
	 * Owning navigation editor, which holds the selection, the object-to-tile map reverse and the
	 * views. widgetDisposed sets it to null, and after that mouseDoubleClick does nothing.
	 */
	NavigationEditor editor;

	/**
	 * Action objects registered with ActionRegistry for this control. createMenu, setData,
	 * convertToCopy and updateActions keep their enabled flags current.
	 */
	private CutAction cutAction;

	private CopyAction copyAction;

	private DeleteAction deleteAction;

	private RenameAction renameAction;

	private MoveToPasteboardAction moveToPasteboardAction;

	private SaveAsTemplateAction saveAsTemplateAction;

	private ConvertToCopyAction convertToCopyAction;

	private ConvertToCrossReferenceAction convertToCrossReferenceAction;

	private InsertNoteAction insertNoteAction;

	private EditNoteAction editNoteAction;

	private DeleteNoteAction deleteNoteAction;

	private MarkAsDoneAction markAsDoneAction;

	private MarkAsNotDoneAction markAsNotDoneAction;
	
	private EditSelectedAction editSelectedAction;
	
	private SelectAllAction selectAllAction;

	/**
	 * Creates the tile with the shared styling, hooks all listeners on itself, and registers one
	 * Action per edit interface so ActionRegistry can route global commands to this control.
	 * setData must follow before the tile is used, because most handlers cast getData() to
	 * IObject.
	 */
	public NavigationContainerBase(Composite parent, NavigationEditor editor) {
		super(parent, SWT.NONE);
		// textColor doubles as the marker that the shared resources exist; this block creates all
		// of them together.
		if (textColor == null) {
			textColor = new Color(getDisplay(), 70, 77, 80);
			applicationColor = new Color(getDisplay(), 237, 210, 116);
			pageColor = new Color(getDisplay(), 161, 200, 253);
			neutralColor = new Color(getDisplay(), 176, 181, 184);
			filledColor = new Color(getDisplay(), 83, 92, 97);
			emptyColor = new Color(getDisplay(), 255, 255, 255);
			notesImage = ResourceManager.getImage("IP_note_13.png", null);
			checkImage = ResourceManager.getImage("IP_ready_13.png", null);
			referenceImage = ResourceManager.getImage("IP_reference_13.png",
					null);
		}
		setForeground(textColor);
		setFont(textFont);
		this.editor = editor;
		addPaintListener(this);
		addFocusListener(this);
		addDisposeListener(this);
		addMouseMoveListener(this);
		addDisposeListener(this);

		// The drag source allows both move and copy, and the loop below restricts its transfer
		// type to text.
		dragSources.add(new DragSource(this, DND.DROP_MOVE | DND.DROP_COPY));
		text = ""; //$NON-NLS-1$
		addMouseListener(this);

		for (int i = 0; i < dragSources.size(); i++) {
			dragSources.elementAt(i).setTransfer(
					new Transfer[] { TextTransfer.getInstance() });
		}
		cutAction = new CutAction();
		copyAction = new CopyAction();
		deleteAction = new DeleteAction();
		renameAction = new RenameAction();
		moveToPasteboardAction = new MoveToPasteboardAction();
		saveAsTemplateAction = new SaveAsTemplateAction();
		convertToCopyAction = new ConvertToCopyAction();
		convertToCrossReferenceAction = new ConvertToCrossReferenceAction();
		insertNoteAction = new InsertNoteAction();
		editNoteAction = new EditNoteAction();
		deleteNoteAction = new DeleteNoteAction();
		markAsDoneAction = new MarkAsDoneAction();
		markAsNotDoneAction = new MarkAsNotDoneAction();
		editSelectedAction = new EditSelectedAction();
		selectAllAction = new SelectAllAction();
		// Each action is registered against this control under its interface, so ActionRegistry
		// can find the implementation for whichever tile is involved.
		ActionRegistry.registerAction(this, cutAction, ICutAction.class);
		ActionRegistry.registerAction(this, copyAction, ICopyAction.class);
		ActionRegistry.registerAction(this, deleteAction, IDeleteAction.class);
		ActionRegistry.registerAction(this, renameAction, IRenameAction.class);
		ActionRegistry.registerAction(this, moveToPasteboardAction,
				IMoveToPasteboardAction.class);
		ActionRegistry.registerAction(this, saveAsTemplateAction,
				ISaveAsTemplateAction.class);
		ActionRegistry.registerAction(this, convertToCopyAction,
				IConvertToCopyAction.class);
		ActionRegistry.registerAction(this, convertToCrossReferenceAction,
				IConvertToCrossReferenceAction.class);
		if (!(getData() instanceof IContainer)) {
			ActionRegistry.registerAction(this, insertNoteAction,
					IInsertNoteAction.class);
			ActionRegistry.registerAction(this, editNoteAction,
					IEditNoteAction.class);
			ActionRegistry.registerAction(this, deleteNoteAction,
					IDeleteNoteAction.class);
		}
		ActionRegistry.registerAction(this, markAsDoneAction,
				IMarkAsDoneAction.class);
		ActionRegistry.registerAction(this, markAsNotDoneAction,
				IMarkAsNotDoneAction.class);
		ActionRegistry.registerAction(this, editSelectedAction,
				IEditSelectedAction.class);
		ActionRegistry.registerAction(this, selectAllAction,
				ISelectAllAction.class);
		// Subscribes to note metadata events; widgetDisposed removes the subscription.
		MetaDataManager.addMetaDataListener(this);
	}

	public void addDragListener(DragSourceListener listener) {
		// Welcome screens cannot be dragged, so no listener is attached for them. getData() must
		// already hold an IObject, or this cast and call fail.
		if(((IObject)getData()).getSubType().equals(IScreen.Types.WELCOME_SCREEN.name())) { return; }
		for (int i = 0; i < dragSources.size(); i++) {
			dragSources.elementAt(i).addDragListener(listener);
		}
	}

	/**
	 * A double-click on the notes badge opens the note dialog. Anywhere else it opens the page
	 * editor for screens or the template editor for applications, and for other data it toggles
	 * the flyout of the enclosing PartialView. The badge hit box repeats the paint position: with
	 * notes, done and cross reference all present on a 77-pixel-wide tile, the notes badge starts
	 * at 77-16*3+2 = 31, spans the notes image width, and starts at height-13 vertically.
	 */
	public void mouseDoubleClick(MouseEvent e) {
		if (editor != null) {
			IObject data = (IObject) getData();
			// Each flag is 0 or 1 and counts a badge that is present; the notes badge sits left of
			// all the others, so its offset uses their sum.
			int nt =  hasNotes(data) ? 1 : 0;
			int dn =  isReady(data) ? 1 : 0;
			int cr =  data.isCrossReference() ? 1 : 0;
			int width = getSize().x;
			int height = getSize().y;
			if (getData() instanceof IScreen) {
				if (MyNotesDialog.hasNote((IObject) getData()) && 
				e.x>=(width-16*((nt)+(dn)+(cr))+2) && 
				e.x<=(width-16*((nt)+(dn)+(cr))+2+notesImage.getImageData().width) && 
				e.y>=(height-13) && 
				e.y<=((height-13)+notesImage.getImageData().height)) {
						((IScreen)getData()).setIppProperty("mynotes","mynotes"); //$NON-NLS-1$ //$NON-NLS-2$
						// The dialog is 260 by 100 pixels, placed from the tile's location
						// converted to display coordinates plus the tile's width and height.
						final Point p=toDisplay(getLocation());
						final Rectangle notePosition=new Rectangle(p.x+getBounds().width, p.y+getBounds().height, 260, 100);
						MyNotesDialog.openNoteDialog((IObject)getData(),notePosition);
						redraw();
				}
				else {
					// The mynotes marker set in the notes branch is removed before the editor
					// opens; the null check covers a screen that has no property map.
					if (((IScreen)getData()).getIppProperties() != null) {
						((IScreen)getData()).getIppProperties().remove("mynotes"); //$NON-NLS-1$
					}
					EditorArea.setActiveEditor("page.editor", (IObject)getData()); //$NON-NLS-1$
				}
			} else if (getData() instanceof IApplication) {
				// Same note hit test as for screens. Applications get no mynotes marker and open
				// the template editor instead.
				if (MyNotesDialog.hasNote((IObject) getData()) && 
						e.x>=(width-16*((nt)+(dn)+(cr))+2) && 
						e.x<=(width-16*((nt)+(dn)+(cr))+2+notesImage.getImageData().width) && 
						e.y>=(height-13) && 
						e.y<=((height-13)+notesImage.getImageData().height)) {
									final Point p=toDisplay(getLocation());
									final Rectangle r=new Rectangle(p.x+getBounds().width, p.y+getBounds().height, 260, 100);
									MyNotesDialog.openNoteDialog((IObject)getData(),r);
									redraw();
				}
				else {
					EditorArea.setActiveEditor("template.editor", (IObject)getData()); //$NON-NLS-1$
				}
			} else {
				if (MyNotesDialog.hasNote((IObject) getData()) && 
						e.x>=(width-16*((nt)+(dn)+(cr))+2) && 
						e.x<=(width-16*((nt)+(dn)+(cr))+2+notesImage.getImageData().width) && 
						e.y>=(height-13) && 
						e.y<=((height-13)+notesImage.getImageData().height)) {
									final Point p=toDisplay(getLocation());
									final Rectangle r=new Rectangle(p.x+getBounds().width, p.y+getBounds().height, 260, 100);
									// When the parent NavigationContainer is expanded, the dialog
									// moves up by the parent's height less the tile's own height;
									// a parent of 200 and a tile of 74 give a shift of 126 pixels.
									if (((NavigationContainer)getParent()).expanded) {
										r.y=r.y-((NavigationContainer)getParent()).getBounds().height;	
										r.y+=getBounds().height;
									}
									MyNotesDialog.openNoteDialog((IObject)getData(),r);
									redraw();
				}
				else {
				((PartialView)getParent().getParent()).flyout.toggleExpanded();
				}
			}
		}
	}
	
	/**
	 * Decides whether an application cross reference may be turned into a copy within panel. A
	 * null panel or a non-application always passes. It scans the project's cross-reference groups
	 * headed by item and counts the members shown in this panel that are still attached, counting
	 * non-wrapper originals separately. The result is true with fewer than two such members, or
	 * when all of them are originals. One original plus one wrapper gives count 2 and
	 * originalCount 1, so the result is false.
	 */
	public static boolean checkConvertToCopy(IObject item,IPanel panel) {
		if(panel==null) { return true; }
		if(!(item instanceof IApplication)) { return true; }
		// Wrappers are unwrapped so the comparison below runs against the real object that heads
		// each group.
		if(item instanceof IWrapper) { item = ((IWrapper)item).getRealObject(); }
		Map<Integer,List<IObject>> crossRefs = Project.getActiveProject().getCrossReferences();
		int count = 0;
		int originalCount = 0;
		for(List<IObject> refs:crossRefs.values()) {
			if(refs.size()>0 && (refs.get(0)==item || (item instanceof IWrapper && ((IWrapper)item).getRealObject()==item))) {
				for(IObject ref:refs) {
					// A member counts only if it belongs to this panel and its parent still lists
					// it among its children, so detached references are ignored.
					if(EditorArea.getPanel(ref)==panel && ref.getParent().getChildren().contains(ref)) {
						if(!(ref instanceof IWrapper)) { originalCount++; }
						count++;
					}
				}
			}
		}
		// Two originals and no wrappers give count 2 and originalCount 2, so the result is true
		// despite the count.
		return count<2 || originalCount==count;
	}

	/**
	 * Context menu, rebuilt on each non-primary click by createMenu and disposed after a selection
	 * in widgetSelected. The MenuItem fields point at its current items, and widgetSelected
	 * compares against them by identity.
	 */
	private Menu popup;

	private MenuItem copy;

	private MenuItem cut;

	private MenuItem editPage;

	private MenuItem delete;

	private MenuItem rename;

	private MenuItem insertNote;

	private MenuItem editNote;

	private MenuItem deleteNote;

	private MenuItem markAsDone;

	private MenuItem markAsNotDone;

	private MenuItem print;

	private MenuItem help;

	private MenuItem moveToPasteboard;

	private MenuItem saveAsTemplate;

	private MenuItem convertToCopy;

	private MenuItem convertToCrossReference;

	/**
	 * Builds this tile's context menu from scratch. Pages, meaning anything that is not an
	 * IContainer, get the edit, pasteboard, template, conversion and done entries. Containers get
	 * only cut, copy, delete, rename, the note entries, print and help. Enablement mirrors the
	 * matching Action objects where both exist, and updateActions runs at the end.
	 */
	public void createMenu() {
		// An earlier menu is disposed first, so each tile owns at most one popup.
		if (popup != null && !popup.isDisposed()) {
			popup.dispose();
		}
		final boolean isPage = !(getData() instanceof IContainer);
		popup = new Menu(this);

		if (isPage) {
			editPage = new MenuItem(popup, SWT.NONE);
			editPage.setText(Messages.getString("editors.common.editPage")); //$NON-NLS-1$
			editPage.addSelectionListener(this);
			// Single-item commands are enabled only when at most one object is selected; the same
			// rule recurs throughout the menu and the actions.
			editPage.setEnabled(editor.selection.size() <= 1);

			new MenuItem(popup, SWT.SEPARATOR);
		}

		cut = new MenuItem(popup, SWT.NONE);
		cut.setText(Messages.getString("editors.common.cut")); //$NON-NLS-1$
		cut.addSelectionListener(this);

		copy = new MenuItem(popup, SWT.NONE);
		copy.setText(Messages.getString("editors.common.copy")); //$NON-NLS-1$
		copy.addSelectionListener(this);

		if (isPage) {
			moveToPasteboard = new MenuItem(popup, SWT.NONE);
			moveToPasteboard.setText(Messages
					.getString("editors.common.moveToPasteboard")); //$NON-NLS-1$
			moveToPasteboard.addSelectionListener(this);
			// Any selected object that is a container or lacks pasteboard support disables the
			// entry. The following statement also requires support from this tile's own object, so
			// with an empty selection only that second test applies.
			for (IObject obj : editor.selection) {
				if (!(obj instanceof IContainer)
						&& obj.isPasteboardSupported()) {
					continue;
				}
				moveToPasteboard.setEnabled(false);
			}
			moveToPasteboard.setEnabled(moveToPasteboard.isEnabled()
					&& ((IObject) getData()).isPasteboardSupported());

			new MenuItem(popup, SWT.SEPARATOR);

			saveAsTemplate = new MenuItem(popup, SWT.NONE);
			saveAsTemplate.setText(Messages
					.getString("editors.common.saveAsTemplate")); //$NON-NLS-1$
			saveAsTemplate.addSelectionListener(this);

			convertToCopy = new MenuItem(popup, SWT.NONE);
			convertToCopy.setText(Messages
					.getString("editors.common.convertToCopy")); //$NON-NLS-1$
			convertToCopy.addSelectionListener(this);

			convertToCrossReference = new MenuItem(popup, SWT.NONE);
			convertToCrossReference
					.setText(Messages
							.getString("editors.common.convertToCrossReference")); //$NON-NLS-1$
			convertToCrossReference.addSelectionListener(this);

			// A template is offered only for objects that support templates, are not templates
			// already and are alone in the selection; the action gets the same result.
			saveAsTemplate.setEnabled(((IObject) getData())
					.isTemplateSupported()
					&& !((IObject) getData()).isTemplate()
					&& editor.selection.size() <= 1);
			saveAsTemplateAction.setEnabled(((IObject) getData())
					.isTemplateSupported()
					&& !((IObject) getData()).isTemplate()
					&& editor.selection.size() <= 1);
			// Computed once and shared by the menu item and its action so that the two agree.
			boolean checkConvertToCopy = checkConvertToCopy((IObject)getData(),EditorArea.getPanel((IObject)getData()));
			convertToCopy
					.setEnabled(((IObject) getData()).isCrossReference()
							&& editor.selection.size() <= 1
							&& checkConvertToCopy);
			convertToCopyAction.setEnabled(((IObject) getData())
					.isCrossReference()
					&& editor.selection.size() <= 1 && checkConvertToCopy);
			convertToCrossReference
					.setEnabled(((IObject) getData()).isCrossReferenceSupported()
							&& !((IObject) getData()).isCrossReference()
							&& editor.selection.size() <= 1);
			convertToCrossReferenceAction
					.setEnabled(((IObject) getData()).isCrossReferenceSupported()
							&& !((IObject) getData()).isCrossReference()
							&& editor.selection.size() <= 1);
		}
		new MenuItem(popup, SWT.SEPARATOR);
		delete = new MenuItem(popup, SWT.NONE);
		delete.setText(Messages.getString("editors.common.delete")); //$NON-NLS-1$
		delete.addSelectionListener(this);

		rename = new MenuItem(popup, SWT.NONE);
		rename.setText(Messages.getString("editors.common.rename")); //$NON-NLS-1$
		rename.addSelectionListener(this);
		rename.setEnabled(editor.selection.size() <= 1);

		new MenuItem(popup, SWT.SEPARATOR);
		insertNote = new MenuItem(popup, SWT.NONE);
		insertNote.setText(Messages.getString("editors.common.insertNote")); //$NON-NLS-1$
		insertNote.addSelectionListener(this);
		// Insert is offered only when the object has no note, and edit or delete only when it has
		// one; all three require a single selection.
		if (editor.selection.size() <= 1) {
			if (!MyNotesDialog.hasNote((IObject) getData())) {
				insertNote.setEnabled(true);
			} else {
				insertNote.setEnabled(false);
			}
		} else {
			insertNote.setEnabled(false);
		}

		editNote = new MenuItem(popup, SWT.NONE);
		editNote.setText(Messages.getString("editors.common.editNote")); //$NON-NLS-1$
		editNote.addSelectionListener(this);
		if (editor.selection.size() <= 1) {
			if (MyNotesDialog.hasNote((IObject) getData())) {
				editNote.setEnabled(true);
			} else {
				editNote.setEnabled(false);
			}
		} else {
			editNote.setEnabled(false);
		}

		deleteNote = new MenuItem(popup, SWT.NONE);
		deleteNote.setText(Messages.getString("editors.common.deleteNote")); //$NON-NLS-1$
		deleteNote.addSelectionListener(this);
		if (editor.selection.size() <= 1) {
			if (MyNotesDialog.hasNote((IObject) getData())) {
				deleteNote.setEnabled(true);
			} else {
				deleteNote.setEnabled(false);
			}
		} else {
			deleteNote.setEnabled(false);
		}

		if (isPage) {
			markAsDone = new MenuItem(popup, SWT.NONE);
			markAsDone.setText(Messages.getString("editors.common.markAsDone")); //$NON-NLS-1$
			markAsDone.addSelectionListener(this);
			// Exactly one of the two done entries is enabled, depending on whether the done
			// property is set.
			markAsDone.setEnabled(!isReady((IObject) getData()));

			markAsNotDone = new MenuItem(popup, SWT.NONE);
			markAsNotDone.setText(Messages
					.getString("editors.common.markAsNotDone")); //$NON-NLS-1$
			markAsNotDone.addSelectionListener(this);
			markAsNotDone.setEnabled(isReady((IObject) getData()));
		}

		new MenuItem(popup, SWT.SEPARATOR);

		print = new MenuItem(popup, SWT.NONE);
		print.setText(Messages.getString("editors.common.print")); //$NON-NLS-1$
		print.addSelectionListener(this);

		new MenuItem(popup, SWT.SEPARATOR);

		help = new MenuItem(popup, SWT.NONE);
		help.setText(Messages.getString("editors.common.help")); //$NON-NLS-1$
		help.addSelectionListener(this);

		// For welcome screens the structural edits are turned off afterwards, overriding the
		// settings above; only the copy conversion stays tied to the cross-reference flag.
		if (getData() != null
				&& IScreen.Types.WELCOME_SCREEN.toString().equals(
						((IObject) getData()).getSubType())) {
			cut.setEnabled(false);
			copy.setEnabled(false);
			moveToPasteboard.setEnabled(false);
			saveAsTemplate.setEnabled(false);
			convertToCopy.setEnabled(((IObject) getData()).isCrossReference());
			convertToCrossReference.setEnabled(false);
			delete.setEnabled(false);
		}
		updateActions();
	}

	/**
	 * Recomputes the enabled state of the registered actions from this tile's object and
	 * editor.selection, then asks ActionRegistry to refresh the edit actions; with no data only
	 * that refresh happens. Welcome screens disable the structural actions. Otherwise, pages get
	 * the pasteboard, template and conversion rules, containers have template and conversions
	 * turned off, and the note actions follow the note property and the single-selection rule.
	 */
	void updateActions() {
		if (getData() != null) {

			// This first pass matches createMenu and leaves the action disabled when any selected
			// object fails the test.
			for (IObject obj : editor.selection) {
				if (!(obj instanceof IContainer)
						&& obj.isPasteboardSupported()) {
					continue;
				}
				moveToPasteboardAction.setEnabled(false);
			}

			moveToPasteboardAction.setEnabled(moveToPasteboardAction
					.isEnabled()
					&& ((IObject) getData()).isPasteboardSupported());

			// The done and not-done actions are always opposite, following the done property.
			markAsDoneAction.setEnabled(!isReady((IObject) getData()));

			markAsNotDoneAction.setEnabled(isReady((IObject) getData()));

			if (IScreen.Types.WELCOME_SCREEN.toString().equals(
					((IObject) getData()).getSubType())) {
				cutAction.setEnabled(false);
				copyAction.setEnabled(false);
				moveToPasteboardAction.setEnabled(false);
				saveAsTemplateAction.setEnabled(false);
				convertToCopyAction.setEnabled(false);
				convertToCrossReferenceAction.setEnabled(false);
				deleteAction.setEnabled(false);
				editSelectedAction.setEnabled(false);
			} else {
				boolean checkConvertToCopy = checkConvertToCopy((IObject)getData(),EditorArea.getPanel((IObject)getData()));
				// Objects that are not containers count as pages here, as they do in createMenu.
				final boolean isPage = !(getData() instanceof IContainer);
				// For pages this sets moveToPasteboardAction from the selection check and this
				// object's own support, replacing the result of the selection loop above.
				if (isPage) {
					boolean selectionSupported = true;
					for (IObject selected : editor.selection) {
						if (selected instanceof IContainer
								|| !selected.isPasteboardSupported()) {
							selectionSupported = false;
						}
					}
					moveToPasteboardAction
							.setEnabled(selectionSupported
									&& ((IObject) getData())
									.isPasteboardSupported());

					// Templates cannot be converted in either direction, so both conversions are
					// disabled for them.
					boolean template = ((IObject) getData()).isTemplate();
					saveAsTemplateAction.setEnabled(((IObject) getData())
							.isTemplateSupported()
							&& !template && editor.selection.size() <= 1);

					if (!template) {
						convertToCopyAction
								.setEnabled(((IObject) getData())
										.isCrossReference()
										&& editor.selection.size() <= 1
										&& checkConvertToCopy);
						convertToCrossReferenceAction
								.setEnabled(!((IObject) getData())
										.isCrossReference()
										&& ((IObject) getData())
												.isCrossReferenceSupported()
										&& editor.selection.size() <= 1);
					} else {
						convertToCopyAction.setEnabled(false);
						convertToCrossReferenceAction.setEnabled(false);
					}
					deleteAction.setEnabled(true);
				} else {
					saveAsTemplateAction.setEnabled(false);
					convertToCopyAction.setEnabled(false);
					convertToCrossReferenceAction.setEnabled(false);
				}

				// Note presence here is read directly from the notes property and counts as absent
				// when it is null or empty.
				IObject obj = ((IObject) getData());
				String text = (String) obj
						.getIppProperty("my notes constant"); //$NON-NLS-1$
				if (text != null && !text.equals("")) { //$NON-NLS-1$
					insertNoteAction.setEnabled(false);
					editNoteAction.setEnabled(true);
					deleteNoteAction.setEnabled(true);
				} else {
					insertNoteAction.setEnabled(true);
					editNoteAction.setEnabled(false);
					deleteNoteAction.setEnabled(false);
				}
				renameAction.setEnabled(editor.selection.size() <= 1);
				// A multi-selection overrides the note actions chosen just above.
				if (editor.selection.size() > 1) {
					insertNoteAction.setEnabled(false);
					editNoteAction.setEnabled(false);
					deleteNoteAction.setEnabled(false);
				}
				// Cut, copy and delete are enabled for every object that is not a welcome screen.
				cutAction.setEnabled(true);
				copyAction.setEnabled(true);
				deleteAction.setEnabled(true);
			}
		}
		// This runs even when no data is set, so the global edit actions are refreshed on every
		// call.
		ActionRegistry.updateEditActions();
	}

	/**
	 * Tracks keyboard focus; focusGained sets it and focusLost clears it.
	 */
	boolean focused;

	/**
	 * Any button other than the primary one rebuilds the context menu and shows it at the pointer,
	 * converted to display coordinates from the widget that received the event.
	 */
	public void mouseDown(MouseEvent e) {
		if (e.button != 1) {
			createMenu();
			popup.setLocation(((Control) e.widget).toDisplay(e.x, e.y));
			popup.setVisible(true);
		}
	}

	/**
	 * Refreshes the action state after each click, so the global commands match the current
	 * selection.
	 */
	public void mouseUp(MouseEvent e) {
		updateActions();
	}

	@Override
	public void setData(Object data) {
		super.setData(data);

		if (data instanceof IObject) {
			editor.reverse.put((IObject) data, this);
			final IObject object = (IObject) getData();
			object.addIObjectChangeListener(this);
			final IContainer wrapper = ((IPanel) editor.getData()).getWrappers().get(data);
			if(wrapper!=null) {
				wrapper.addIObjectChangeListener(this);
			} else {
				((IPanel) editor.getData()).addIObjectChangeListener(this);
			}
			processData((IObject) data);
			// Baseline width for propertyChange, which compares later sizes against it to decide
			// whether neighbouring views must give up or reclaim space.
			oldSize = computeSize(SWT.DEFAULT, SWT.DEFAULT);
			final boolean isCrossRef = object.isCrossReference();
			// Without a live menu, both conversion actions are simply disabled until createMenu or
			// updateActions recomputes them.
			if (convertToCopy != null && !convertToCopy.isDisposed()) {
				final boolean checkConvertToCopy = checkConvertToCopy((IObject) getData(),EditorArea.getPanel((IObject) getData()));
				convertToCopy.setEnabled(isCrossRef && (checkConvertToCopy));
				convertToCopyAction.setEnabled(isCrossRef && (checkConvertToCopy));
			} else {
				convertToCopyAction.setEnabled(false);
			}
			if (convertToCrossReference != null && !convertToCrossReference.isDisposed()) {
				convertToCrossReference.setEnabled(((IObject) getData())
						.isCrossReferenceSupported()
						&& !isCrossRef);
				convertToCrossReferenceAction.setEnabled(((IObject) getData())
						.isCrossReferenceSupported()
						&& !isCrossRef);
			} else {
				convertToCrossReferenceAction.setEnabled(false);
			}
			boolean enabled = !isCrossRef;
			if(object instanceof IScreen) {
				final IScreen screen = (IScreen)object;
				enabled = enabled && screen.getScreenType() == IScreen.Types.WELCOME_SCREEN;
			}
			if (saveAsTemplate != null && !saveAsTemplate.isDisposed() && ((IObject) getData())
					.isTemplateSupported()) {
				saveAsTemplate.setEnabled(enabled);
			}
			saveAsTemplateAction.setEnabled(((IObject) getData())
					.isTemplateSupported()
					&& enabled);
		}
		// Runs for any data, including values that are not IObjects, to refresh the actions.
		updateActions();
	}

	/**
	 * Derives the label, icon and background from data, relays out up the widget tree and forces a
	 * repaint. Any failure is logged rather than thrown, which can leave the display state partly
	 * updated.
	 */
	private void processData(IObject data) {
		try {
			// Appending an empty string turns a null name into the text "null" instead of leaving
			// text null.
			text = data.getName() + ""; //$NON-NLS-1$

			// The default icon comes from the object's CP-CONT.ICON property, looked up in the
			// IP_NB_icons image group.
			Image im = ImageGroupHolder.getImage(data
					.getProperty("CP-CONT.ICON") + "", "IP_NB_icons"); //$NON-NLS-1$ //$NON-NLS-2$

			IPanel panel = EditorArea.getPanel((IObject) editor.getData());
			// A container serves as its own wrapper, and other objects use the wrapper the panel
			// keeps for them, if any. Only a wrapper distinct from data replaces the icon with the
			// one named by the wrapper's link-icon property.
			IContainer cont = data instanceof IContainer ? (IContainer) data : panel.getWrappers().get(data);
			if (cont != null && cont != data) {
				im = getImage(cont.getLinkIconPd(data), cont);
			}

			// The panel's welcome screen always shows the start image, overriding both choices
			// above.
			if (data == panel.getWelcomeScreen()) {
				im = icon = ResourceManager.getImage(
				"02_001_38_38_start.png", null); //$NON-NLS-1$
			}
			icon = im;

			// The background colour marks the kind of object: the application colour for
			// applications and grouped containers, neutral for other containers, and the page
			// colour for everything else.
			if (isApplication(data)) {
				setBackground(applicationColor);
			} else {
				if (data instanceof IContainer) {
					setBackground(neutralColor);
				} else {
					setBackground(pageColor);
				}
			}
			// Layout runs from the parent up to the editor so that a width change from the new
			// label propagates.
			getParent().layout(true);
			getParent().getParent().layout(true);
			if (editor != null) {
				editor.layout(true, true);
			} else {
				getParent().layout(true, true);
			}
			// Turning redraw off and on again forces a full repaint of the tile.
			setRedraw(false);
			setRedraw(true);
			updateActions();
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "processData() " + data, t); //$NON-NLS-1$
		}
	}

	/**
	 * Resolves the image named by prop for operationData, falling back to the default value when
	 * no current value is set. Either value is turned into a string, so a null becomes "null".
	 * That text, blank text or "No icon" yields null, and any other name is looked up through
	 * ImageGroupHolder.
	 */
	public static Image getImage(PropertyDescriptor prop, IObject operationData) {
		final String value = (prop.getCurrentValue(operationData) == null) ? prop
				.getDefaultValue(operationData) + "" : prop //$NON-NLS-1$
				.getCurrentValue(operationData)
				+ ""; //$NON-NLS-1$
		String image = null;
		if (value != null && value.trim().length() != 0) {
			image = "" + value; //$NON-NLS-1$ 
		}

		if (image == null || value.equals("null") ||  "No icon".equals(value)) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		} else {
			return ImageGroupHolder.getImage(image, prop);
		}
	}
	
	private boolean hasNotes(IObject data) {
		return MyNotesDialog.hasNote(data);
	}

	/**
	 * Reports done when the done property on this tile's own data is non-null; the argument is not
	 * consulted.
	 */
	private boolean isReady(IObject data) {
		return ((IObject) getData())
				.getIppProperty("done") != null; //$NON-NLS-1$
	}

	/**
	 * True for APPLICATION objects and for any container that has a group. Both therefore get the
	 * application colour and a gauge sized by their fixed children.
	 */
	boolean isApplication(IObject data) {
		if (data.getType() == IObject.Type.APPLICATION) {
			return true;
		}
		if (data instanceof IContainer
				&& ((IContainer) data).getGroup() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Tiles have a fixed height of 74 and a width of at least 77, widened to the label width plus
	 * 20. A 100-pixel label gives 120, and a 40-pixel label stays at 77. A disposed tile returns
	 * the default without measuring, and the hints are ignored.
	 */
	public Point computeSize(int hint, int hint2) {
		Point result = new Point(77, 74);
		if (isDisposed())
			return result;
		GC gc = new GC(this);
		IObject data = (IObject) getData();
		if (data != null) {
			result.x = Math.max(77, gc.textExtent(text).x + 20);
		}

		gc.dispose();
		return result;
	}

	/**
	 * Same sizing rule as the two-argument form, for layouts that pass the changed flag.
	 */
	public Point computeSize(int hint, int hint2, boolean changed) {
		Point result = new Point(77, 74);
		GC gc = new GC(this);
		IObject data = (IObject) getData();
		if (data != null) {
			result.x = Math.max(77, gc.textExtent(text).x + 20);
		}
		gc.dispose();
		return result;
	}

	/**
	 * Width last recorded by setData or propertyChange; it stays at -1 until setData runs.
	 */
	Point oldSize = new Point(-1, -1);

	/**
	 * Re-derives the display state after a model change. Inside a PartialView it redistributes
	 * free space when the tile's width changed: growth recalculates this view, and shrinkage
	 * recalculates the previous view and this one before relaying out the neighbours. Redraw and
	 * layout of the view's parent are suspended meanwhile and restored in the finally block even
	 * on failure.
	 */
	public void propertyChange() {
		// Events can still arrive after disposal, and a disposed tile ignores them.
		if(isDisposed()) { return; }
		processData((IObject) getData());
		Composite pv = getParent().getParent();
		if (pv instanceof PartialView) {
			try {
				pv.getParent().setRedraw(false);
				pv.getParent().setLayoutDeferred(true);
				// Equal widths trigger no recalculation, only the final relayout in the finally
				// block.
				int newX = computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
				if (newX > oldSize.x) {
					((PartialView) pv).recalculateFreeSpace();
				} else if (newX < oldSize.x) {
					if(((PartialView) pv).previous!=null) { 
						((PartialView) pv).previous.recalculateFreeSpaceDelete();
						((PartialView) pv).previous.layout(true,true);
					}
					((PartialView) pv).recalculateFreeSpaceDelete();
					pv.layout(true, true);
					if(((PartialView) pv).next!=null) {
						((PartialView) pv).next.layout(true,true);
					}
				}
				// The recalculation may dispose this tile, so the new size is stored only while
				// the tile is alive.
				if (!isDisposed()) {
					oldSize = computeSize(SWT.DEFAULT, SWT.DEFAULT);
				}
			} finally {
				pv.getParent().layout(true, true);
				pv.getParent().setRedraw(true);
				pv.getParent().setLayoutDeferred(false);
			}
		}
	}

	/**
	 * Paints the gauge for containers, the centred icon and label, the bottom-right badges and,
	 * for selected objects, a frame. Any exception is logged, so a faulty object paints partly
	 * instead of breaking the paint cycle.
	 */
	public void paintControl(PaintEvent e) {
		try {
			IObject data = (IObject) getData();
			if (data instanceof IContainer) {
				// Containers draw a gauge at the top right: maxCount bars 12 px wide and 3 px high
				// on a 5-px pitch. Bars start white and the last childCount are filled. With 6
				// bars and 2 children the colour switches at i=4, so bars 4 and 5 are filled. With
				// more children than bars, the switch happens at i=0 and every bar is filled.
				int childCount = data.getChildren().size();
				// Applications show one bar per fixed child, and other containers show six bars.
				int maxCount = isApplication(data) ? ((IContainer) data)
						.getFixedChildren().size() : 6;
				// The gauge sits 15 pixels in from the right edge: 12 for the bar width plus a
				// 3-pixel margin.
				int x = getBounds().width - 12 - 3;
				int y = 3;
				Color tmp = e.gc.getForeground();
				e.gc.setForeground(emptyColor);
				for (int i = 0; i < maxCount; i++) {
					if (maxCount - i <= childCount) {
						e.gc.setForeground(filledColor);
					}
					e.gc.drawLine(x, y + 5 * i, x + 11, y + 5 * i);
					e.gc.drawLine(x, y + 5 * i + 1, x + 11, y + 5 * i + 1);
					e.gc.drawLine(x, y + 5 * i + 2, x + 11, y + 5 * i + 2);
				}
				e.gc.setForeground(tmp);
			}
			final int width = getSize().x;
			final int height = getSize().y;
			Image im = icon;
			final int stringWidth = e.gc.textExtent(text).x;

			if (im != null) {
				// The icon is centred horizontally with a 3-pixel top margin.
				e.gc.drawImage(im, (width - im.getImageData().width) / 2, 3);
			}
			
			// The label is centred horizontally. Its top is offset by ascent and leading so that
			// its baseline falls at 74 - 18 = 56 pixels, clear of the badge row.
			e.gc.drawText(text, (width - stringWidth) / 2, 74 - 18 - e.gc.getFontMetrics().getAscent() - e.gc.getFontMetrics().getLeading(), SWT.DRAW_TRANSPARENT);
			
			// Badges are laid right to left on 16-pixel slots: the reference badge is rightmost at
			// width-14, then done, then notes. Each badge takes the slot that matches how many
			// badges lie to its right. With only done and reference on a 77-pixel tile, done sits
			// at 77-32+2 = 47 and the reference badge at 63.
			int nt = hasNotes(data) ? 1 : 0;
			int dn = isReady(data) ? 1 : 0;
			int cr = data.isCrossReference() ? 1 : 0;
			if (nt==1) {
				e.gc.drawImage(notesImage, width-16*(nt+dn+cr)+2, height-13);
			}
			if (dn==1) {
				e.gc.drawImage(checkImage, width-16*(dn+cr)+2, height-13);
			}
			if (cr==1) {
				e.gc.drawImage(referenceImage, width-14, height-13);
			}
			// Selection is read from the enclosing PartialView's editor. Selected tiles get a
			// double dark blue frame with a white line inside it.
			if(((PartialView)getParent().getParent()).editor.selection.contains(getData())) {
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
				e.gc.drawRectangle(0,0,width-1,height-1);
				e.gc.drawRectangle(1,1,width-3,height-3);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
				e.gc.drawRectangle(2,2,width-5,height-5);
			}
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "paintControl() " + e, t); //$NON-NLS-1$
		}
	}

	/**
	 * Both focus handlers repaint the whole tile and flush the paint at once with update().
	 */
	public void focusGained(FocusEvent e) {
		focused = true;
		redraw(0, 0, getSize().x, getSize().y, true);
		update();
	}

	public void focusLost(FocusEvent e) {
		focused = false;
		redraw(0, 0, getSize().x, getSize().y, true);
		update();
		redraw();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Dispatches a context-menu choice by comparing the event source with the current item fields,
	 * passing the parent control. The popup is disposed in the finally block, so a later click
	 * always builds a fresh menu.
	 */
	public void widgetSelected(SelectionEvent e) {
		Object source = e.getSource();
		try {
			if (source == editPage)
				editSelected(getParent());
			if (source == cut)
				cut(getParent());
			if (source == copy)
				copy(getParent());
			if (source == delete)
				delete(getParent());
			if (source == moveToPasteboard)
				moveToPasteboard(getParent());
			if (source == saveAsTemplate)
				saveAsTemplate(getParent());
			if (source == convertToCrossReference)
				convertToCrossReference(getParent());
			if (source == convertToCopy)
				convertToCopy(getParent());
			if (source == rename)
				rename(getParent());
			if (source == insertNote)
				insertNote(getParent());
			if (source == deleteNote)
				deleteNote(getParent());
			if (source == editNote) {
				editNote(getParent());
			}
			if (source == markAsDone) {
				markAsDone(getParent());
			}
			if (source == markAsNotDone) {
				markAsNotDone(getParent());
			}
			// Printing is delegated to the currently registered print action and acts on the
			// control that has focus, not necessarily on this tile.
			if (source == print) {
				((IPrintAction) ActionRegistry
						.getCurrentAction(IPrintAction.class))
						.print(ActionRegistry.getFocusedControl());
			}
			if (source == help) {
				HelpUtil
						.openHelp("context_navigationContainerBase");
			}
		} finally {
			if (popup != null && !popup.isDisposed()) {
				popup.dispose();
				popup = null;
			}
		}
	}

	/**
	 * Replaces the control's background fill with a no-op.
	 */
	public void drawBackground(GC gc, int x, int y, int width, int height) {
	}

	/**
	 * Puts the whole editor selection on the paste buffer with the flag true; cut passes false
	 * instead. Nothing happens when this tile shows a welcome screen.
	 */
	public void copy(Control c) {
		IObject data = (IObject) getData();
		if (IScreen.Types.WELCOME_SCREEN.toString().equals(data.getSubType())) {
			return;
		}
		ActionRegistry.setPasteObject(editor.selection, true);
	}

	/**
	 * Puts the selection on the paste buffer, then detaches every selected object from its parent
	 * and disposes its tile. This runs inside one backward batch so undo restores them together,
	 * and layout stays deferred until the finally block.
	 */
	public void cut(Control c) {
		IObject data = (IObject) getData();
		if (IScreen.Types.WELCOME_SCREEN.toString().equals(data.getSubType())) {
			return;
		}
		DoManager.getInstance().startBackwardBatch();
		ActionRegistry.setPasteObject(editor.selection, false);
		NavigationEditor editor = this.editor;
		try {
			editor.setLayoutDeferred(true);
			// Views and their children are walked from the end over a cloned array, because
			// disposing a tile changes the live child list.
			for (int i = editor.views.length - 1; i >= 0; i--) {
				Control[] children = editor.views[i].getChildren().clone();
				for (int j = children.length - 1; j >= 0; j--) {
					if (children[j] instanceof NavigationContainer) {
						if (editor.selection.contains(children[j].getData())) {
							data = (IObject) children[j].getData();
							if(data.getParent() != null) {
								// Cut passes false to remove, whereas delete passes true.
								data.getParent().remove(data,false);
							}
							data.removeIObjectChangeListener(this);
							final IContainer wrapper = ((IPanel)editor.getData()).getWrappers().get(data);
							if(wrapper!=null) {
								wrapper.removeIObjectChangeListener(this);
							}
							children[j].dispose();
						}
					}
				}
				// After each view is processed, a selection-changed event is sent and the view is
				// relaid out and its free space recalculated.
				ActionRegistry.sendSelectionChangedEvent(editor);
				editor.views[i].layout(true, true);
				editor.views[i].recalculateFreeSpaceDelete();
			}
		} finally {
			DoManager.getInstance().stopBackwardBatch();
			editor.setLayoutDeferred(false);
		}
	}

	/**
	 * Asks for confirmation, then removes each selected object from its parent with the flag true
	 * and disposes its tile, walking views and children from the end as cut does. The work runs in
	 * a backward batch with layout deferred, and a failure is logged and cancels the batch. A
	 * selection-changed event is sent before the welcome-screen check, so it goes out even when
	 * nothing is deleted.
	 */
	public void delete(Control c) {
		final IObject data = (IObject) getData();
		ActionRegistry.sendSelectionChangedEvent(getParent());
		if (IScreen.Types.WELCOME_SCREEN.toString().equals(data.getSubType())) {
			return;
		}
		final int retCode = MessageDialog
				.openConfirmationDialog(
						getShell(),
						Messages.getString("Delete.Title"), Messages.getString("Delete.Message")); //$NON-NLS-1$ //$NON-NLS-2$
		// Only YES from the confirmation dialog proceeds.
		if (retCode != MessageDialog.YES)
			return;
		final NavigationEditor editor = this.editor;
		try {
			editor.setLayoutDeferred(true);
			DoManager.getInstance().startBackwardBatch();
			for (int i = editor.views.length - 1; i >= 0; i--) {
				Control[] children = editor.views[i].getChildren().clone();
				for (int j = children.length - 1; j >= 0; j--) {
					if (children[j] instanceof NavigationContainer) {
						if (editor.selection.contains(children[j].getData())) {
							final IObject dt = ((IObject) children[j].getData());
							if(dt.getParent() != null) {
								dt.getParent().remove(dt,true);
							}
							dt.removeIObjectChangeListener(this);
							final IContainer wrapper = ((IPanel)editor.getData()).getWrappers().get(dt);
							if(wrapper!=null) {
								wrapper.removeIObjectChangeListener(this);
							}
							children[j].dispose();
						}
					}
				}
				editor.views[i].layout(true, true);
				editor.views[i].recalculateFreeSpaceDelete();
			}
			// Once every view is rebuilt, the scrolled area is relaid out and focus moves to the
			// editor's parent.
			editor.layoutScrolled();
			ActionRegistry.setFocusedComponent(editor.getParent());
		} catch (Throwable t) {
			DoManager.getInstance().cancelBackwardBatch();
			LogUtil.logError(getClass(), "delete() " + c, t); //$NON-NLS-1$
			return;
		} finally {
			editor.setLayoutDeferred(false);
			DoManager.getInstance().stopBackwardBatch();
		}
	}

	/**
	 * Renaming happens in the title field; this only moves focus there.
	 */
	public void rename(Control c) {
		ActionRegistry.focusTitleChange();
	}

	/**
	 * Asks for a .template file, starting in the configured templates directory or, when that
	 * option is an empty string, in the last used templates path.
	 */
	public void saveAsTemplate(Control c) {
		final IObject data = (IObject) getData();
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		if ("".equals(ProgramOptionsDialog.TEMPLATES_DIRECTORY_PATH)) { //$NON-NLS-1$
			fd.setFilterPath(IPPCore.LAST_TEMPLATES_PATH);
		} else {
			fd.setFilterPath(ProgramOptionsDialog.TEMPLATES_DIRECTORY_PATH);
		}
		fd.setFileName(Messages.getString("editors.common.newTemplate")); //$NON-NLS-1$
		fd.setFilterExtensions(new String[] { "*.template" }); //$NON-NLS-1$
		String file = fd.open();
		if (file != null) {
			File f = new File(file);
			// A new file is written at once. An existing one is written only when the overwrite
			// dialog returns YES. The chosen file's folder then becomes the last templates path.
			if (!f.exists()
					|| new MessageDialog(
							getShell(),
							Messages
									.getString("editors.common.existsTemplate.title"), Messages.getString("editors.common.existsTemplate.message"),
							MessageDialog.TYPE_CONFIRM).open() == MessageDialog.YES) {
				data.saveAsTemplate(f);
				IPPCore.LAST_TEMPLATES_PATH = f.getParent();
			}
		}
	}

	/**
	 * Moves every selected object except welcome screens to the editor's scratch area. Each one is
	 * detached from its parent, loses this tile as listener, has its tile from editor.reverse
	 * disposed, and is added to EditorView.scratchArea. All moves share one backward batch, and
	 * shell redraw is suspended until the finally block.
	 */
	public void moveToPasteboard(Control c) {
		final NavigationEditor editor = this.editor;

		try {
			DoManager.getInstance().startBackwardBatch();
			editor.getShell().setRedraw(false);
			for (IObject data : editor.selection) {
				if (IScreen.Types.WELCOME_SCREEN.toString().equals(
						data.getSubType())) {
					continue;
				}
				if(data.getParent()!=null) {
					data.getParent().remove(data,false);
				}
				data.removeIObjectChangeListener(this);
				final IContainer wrapper = ((IPanel)editor.getData()).getWrappers().get(data);
				if(wrapper!=null) {
					wrapper.removeIObjectChangeListener(this);
				}
				// The tile is found through the object-to-tile map, because the selection holds
				// objects rather than controls.
				final Object tile = editor.reverse.get(data);
				if (tile instanceof Control) {
					((Control) tile).dispose();
				}
				EditorView.scratchArea.add(data);
			}
			// Free space is recalculated only for views from index 1 on, and the selection is then
			// cleared because its objects have left the editor.
			for (int i = 1; i < editor.views.length; i++) {
				editor.views[i].recalculateFreeSpaceDelete();
			}
			editor.selection.clear();
			editor.layout(true, true);
		} finally {
			editor.getShell().setRedraw(true);
			DoManager.getInstance().stopBackwardBatch();
		}
	}

	/**
	 * Turns this tile's cross reference into an independent copy at the same position and rebinds
	 * the tile to the copy. It returns at once for objects that are not cross references.
	 */
	public void convertToCopy(Control c) {
		IObject data = (IObject) getData();
		if (!data.isCrossReference()) {
			return;
		}
		// -1 means no grid position. Only compact applications that are grid elements keep theirs,
		// and it is used when the welcome-screen entry is replaced.
		int x = -1;
		int y = -1;
		if(data instanceof IApplication && data instanceof IGridElement && ((IApplication)data).isCompact()) {
			x = ((IGridElement)data).getX();
			y = ((IGridElement)data).getY();
		}
		try {
			// Everything up to the executed ConvertToCopyOperation goes into one backward batch,
			// so undo treats the conversion as one step. On failure the batch is cancelled
			// instead of stopped.
			DoManager.getInstance().startBackwardBatch();
			final IGenericContainer parent = data.getParent();
			final int index = parent.getChildren().indexOf(data);
			// The flag is cleared only while create() runs and is set again afterwards, even on
			// failure, so data leaves the parent still marked as a cross reference.
			data.setCrossReference(false);
			// Listeners of the old object are carried over to the new one so that the other
			// listeners keep receiving its events.
			final List<IObjectListener> iObjectListeners = data.getListeners();
			final IObject newData;
			try {
				newData = data.create(data.getParent());
				if(iObjectListeners!=null) {
					for(IObjectListener listener:iObjectListeners) {
						newData.addIObjectChangeListener(listener);
					}
				}
				// setData rebinds this tile and registers it in editor.reverse under the new
				// object.
				setData(newData);
			} finally {
				data.setCrossReference(true);
			}
			final NavigationEditor editor = this.editor;
			// The original is removed, and the copy is taken out of wherever create() placed it
			// and reinserted at the original's index. An original at index 2 therefore leaves the
			// copy at index 2.
			parent.remove(data,false);
			
			parent.remove(newData,false);
			parent.add(newData,index);
			Vector<IObject> v = new Vector<IObject>();
			v.add(newData);
			// The copy becomes the only selected object, and its tile takes focus.
			editor.setSelection(v);
			ActionRegistry.setFocusedComponent((Control)editor.reverse.get(newData));
			final List<IObject> children;
			// replace the first matching child of the welcome screen with the new copy
			childSearch:{
				// Only panels have a welcome screen. Entries are compared after unwrapping, and
				// the copy is set at the saved x and y.
				if(parent instanceof IPanel) {
					children=((IPanel)parent).getWelcomeScreen().getChildren();
				for(IObject child:children) {
					if(changeToRealObject(child).equals(changeToRealObject(data))) {
						((IPanel)parent).getWelcomeScreen().remove(child,false);
						((IPanel)parent).getWelcomeScreen().set(newData,x,y,false);
						break childSearch;
					}
				}
				}
			}
			// The operation is executed inside the batch, just before the batch is stopped.
			ConvertToCopyOperation opp = new ConvertToCopyOperation(newData.getName());
			DoManager.getInstance().execute(opp);
			DoManager.getInstance().stopBackwardBatch();
		} catch (IPPObjectOperationException e) {
			LogUtil.logError(getClass(), "convertToCopy() " + c, e); //$NON-NLS-1$
			DoManager.getInstance().cancelBackwardBatch();
		} catch (RuntimeException e) {
			LogUtil.logError(getClass(), "convertToCopy() " + c, e); //$NON-NLS-1$
			DoManager.getInstance().cancelBackwardBatch();
		}
		// State is refreshed from getData(), which is the copy after success but may still be the
		// original if the failure came before setData.
		data = (IObject) getData();
		boolean checkConvertToCopy = checkConvertToCopy(data,EditorArea.getPanel(data));
		if (convertToCopy != null && !convertToCopy.isDisposed()) {
			convertToCopy.setEnabled(data.isCrossReference()&&(checkConvertToCopy));
		}
		convertToCopyAction.setEnabled(data.isCrossReference()&&(checkConvertToCopy));
		if (convertToCrossReference != null && !convertToCrossReference.isDisposed()) {
			convertToCrossReference.setEnabled(data
					.isCrossReferenceSupported()
					&& !data.isCrossReference());
		}
		convertToCrossReferenceAction.setEnabled(data
				.isCrossReferenceSupported()
				&& !data.isCrossReference());
		IObject object = data;
		boolean enabled = !object.isCrossReference();
		if(object instanceof IScreen) {
			final IScreen screen = (IScreen)object;
			enabled = enabled && screen.getScreenType() == IScreen.Types.WELCOME_SCREEN;
		}
		if (saveAsTemplate != null && !saveAsTemplate.isDisposed() && data.isTemplateSupported()) {
			saveAsTemplate.setEnabled(enabled);
		}
		saveAsTemplateAction.setEnabled(data.isTemplateSupported()
				&& enabled);

		ActionRegistry.updateEditActions();	
	}
	
	/**
	 * Marks this tile's object as a cross reference, reprocesses it so the reference badge
	 * appears, refreshes the conversion entries and actions, and executes
	 * ConvertToCrossReferenceOperation. All of this happens inside one backward batch, and any
	 * failure is logged and cancels the batch.
	 */
	public void convertToCrossReference(Control c) {
		try {
			DoManager.getInstance().startBackwardBatch();
			IObject data = (IObject) getData();
			data.setCrossReference(true);
			// processData redraws the tile and calls updateActions, so the reference badge appears
			// before the enablement below is set.
			processData(data);
			final boolean checkConvertToCopy = checkConvertToCopy((IObject)getData(),EditorArea.getPanel((IObject)getData()));
			if (convertToCopy != null && !convertToCopy.isDisposed()) {
				convertToCopy.setEnabled(data.isCrossReference() && (checkConvertToCopy));
			}
			convertToCopyAction.setEnabled(data.isCrossReference() && (checkConvertToCopy));
			if (convertToCrossReference != null && !convertToCrossReference.isDisposed()) {
				convertToCrossReference.setEnabled(((IObject) getData())
						.isCrossReferenceSupported()
						&& !data.isCrossReference());
			}
			convertToCrossReferenceAction.setEnabled(((IObject) getData())
					.isCrossReferenceSupported()
					&& !data.isCrossReference());
			boolean enabled = !data.isCrossReference();
			if(data instanceof IScreen) {
				final IScreen screen = (IScreen)data;
				enabled = enabled && screen.getScreenType() == IScreen.Types.WELCOME_SCREEN;
			}
			ActionRegistry.updateEditActions();	
			ConvertToCrossReferenceOperation operation = new ConvertToCrossReferenceOperation(data);
			DoManager.getInstance().execute(operation);
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "convertToCrossReference() " + c, t); //$NON-NLS-1$
			DoManager.getInstance().cancelBackwardBatch();
		} finally {
			DoManager.getInstance().stopBackwardBatch();
		}
	}

	/**
	 * Opens the note dialog beside the tile, shifted up when the parent container is expanded as
	 * in mouseDoubleClick, then repaints so a new note badge shows.
	 */
	public void insertNote(Control c) {
		final Point p=toDisplay(getLocation());
		final Rectangle notePosition=new Rectangle(p.x+getBounds().width,p.y+getBounds().height,260,100);
		if (((NavigationContainer)getParent()).expanded) {
			notePosition.y=notePosition.y-((NavigationContainer)getParent()).getBounds().height;
			notePosition.y+=getBounds().height;
		}
		MyNotesDialog.openNoteDialog((IObject) getData(),notePosition);
		redraw();
	}
	
	/**
	 * Marks every selected object as done, using one MarkAsDoneOperation each and a single
	 * backward batch so that one undo reverts them all. The loop runs over a copy of the
	 * selection, so it works on a fixed list. Failures cancel the batch without logging, and shell
	 * redraw is restored in the finally block.
	 */
	public void markAsDone(Control c) {
		final IObject dt = ((IObject) getData());
		try {
			getShell().setRedraw(false);
			final Vector<IObject> sel = new Vector<IObject>();
			sel.addAll(editor.selection);
			DoManager.getInstance().startBackwardBatch();
			
			for(IObject obj:sel) {
				MarkAsDoneOperation operation = new MarkAsDoneOperation(Messages.getString("editors.common.markAsDone"),obj); //$NON-NLS-1$
				DoManager.getInstance().execute(operation);
			}
			DoManager.getInstance().stopBackwardBatch();
		} catch (Throwable t) {
			DoManager.getInstance().cancelBackwardBatch();
		} finally {
			getShell().setRedraw(true);
		}
	}
	
	/**
	 * Undoable operation that sets the done property on one object, in the default DoManager
	 * context. execute also reprocesses the object's tile found through editor.reverse, while redo
	 * and undo fire a repaint request to the object's listeners instead. Errors are logged and
	 * reported as CANCEL_STATUS.
	 */
	private class MarkAsDoneOperation extends AbstractOperation implements IDoManagerOperation {
		private IObject obj;
		
		public MarkAsDoneOperation(String label,IObject obj) {
			super(label);		
			this.addContext(DoManager.getDefaultContext());
			this.obj = obj;
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done", "done"); //$NON-NLS-1$ //$NON-NLS-2$
				Object rev = editor
						.reverse.get(obj);
				// The mapped tile is either a NavigationContainerBase or a
				// NavigationContainerLink, and each is refreshed through its own processData.
				if(rev instanceof NavigationContainerBase) {
					((NavigationContainerBase)rev).processData(obj);
				} else {
					((NavigationContainerLink)rev).processData(obj);
				}
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "execute()", th); //$NON-NLS-1$
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done", "done"); //$NON-NLS-1$ //$NON-NLS-2$
				// The repaint request names the parent and the object, so listening tiles repaint
				// through iObjectStateChanged.
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1),obj.getListeners());
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "redo()", th); //$NON-NLS-1$
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done", null); //$NON-NLS-1$
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1),obj.getListeners());
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "undo()", th); //$NON-NLS-1$
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		
		/**
		 * Reports no changed object and no removed objects to DoManager.
		 */
		public IObject getChangedIObject() {
			return null;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}
		
		/**
		 * Describes the operation by the object's subtype and its slash-separated path.
		 */
		public String toString() {
			return "[" + obj.getSubType() + "][" + ObjectUtil.getPath(obj,'/') + "][set ipp propery][done=true]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
	
	/**
	 * Mirror of markAsDone: clears the done property for each selected object in one backward
	 * batch.
	 */
	public void markAsNotDone(Control c) {
		final IObject dt = ((IObject) getData());
		try {
			getShell().setRedraw(false);
			final Vector<IObject> sel = new Vector<IObject>();
			sel.addAll(editor.selection);
			DoManager.getInstance().startBackwardBatch();
				for(IObject obj:sel) {
					MarkAsNotDoneOperation operation = new MarkAsNotDoneOperation(Messages.getString("editors.common.markAsNotDone"),obj); //$NON-NLS-1$
					DoManager.getInstance().execute(operation);
				}
			DoManager.getInstance().stopBackwardBatch();
		} catch (Throwable t) {
			DoManager.getInstance().cancelBackwardBatch();
		} finally {
			getShell().setRedraw(true);
		}
	}
	
	/**
	 * Mirror of MarkAsDoneOperation: execute and redo clear done, and undo sets it back to done.
	 */
	private class MarkAsNotDoneOperation extends AbstractOperation implements IDoManagerOperation {
		private IObject obj;
		
		public MarkAsNotDoneOperation(String label,IObject obj) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			this.obj = obj;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty(
				"done", null); //$NON-NLS-1$
				Object rev = editor
						.reverse.get(obj);
				if(rev instanceof NavigationContainerBase) {
					((NavigationContainerBase)rev).processData(obj);
				} else {
					((NavigationContainerLink)rev).processData(obj);
				}
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "execute() " + this, th); //$NON-NLS-1$
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty(
				"done", null); //$NON-NLS-1$
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1),obj.getListeners());
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "redo() " + this, th); //$NON-NLS-1$
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty(
						"done", "done"); //$NON-NLS-1$ //$NON-NLS-2$
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1),obj.getListeners());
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
			return "[" + obj.getSubType() + "][" + ObjectUtil.getPath(obj,'/') + "][set ipp propery][done=false]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
	
	/**
	 * Removes the note through MyNotesDialog and repaints to drop the badge.
	 */
	public void deleteNote(Control c) {
			MyNotesDialog.deleteNote((IObject) getData());
			redraw();
	}
	
	/**
	 * Opens the existing note with the same placement rules as insertNote.
	 */
	public void editNote(Control c) {
		final Point p=toDisplay(getLocation());
		final Rectangle notePosition=new Rectangle(p.x+getBounds().width,p.y+getBounds().height,260,100);
		if (((NavigationContainer)getParent()).expanded) {
			notePosition.y=notePosition.y-((NavigationContainer)getParent()).getBounds().height;
			notePosition.y+=getBounds().height;
		}
		MyNotesDialog.openNoteDialog((IObject)getData(),notePosition);
		redraw();
	}
	
	/**
	 * Replays a double-click at (0,0). That point lies above the badge row, which on a 74-pixel
	 * tile starts at y=61, so the note test fails and the tile opens its editor or toggles the
	 * flyout.
	 */
	public void editSelected(Control c) {
		Event e = new Event();
		e.type = SWT.MouseDoubleClick;
		e.x = 0;
		e.y = 0;
		e.widget = this;
		mouseDoubleClick(new MouseEvent(e));
	}
	
	/**
	 * Unregisters from metadata events and drops the editor reference. Object listeners are
	 * removed one at a time in iObjectStateChanged as events reach the disposed tile.
	 */
	public void widgetDisposed(DisposeEvent e) {
		MetaDataManager.removeMetaDataListener(this);
		editor = null;
	}
	
	/**
	 * Each inner Action delegates to the outer method of the same name. run passes a null control,
	 * which those methods use at most in a log message.
	 */
	public class CutAction extends Action implements ICutAction {
		public void cut(Control c) {
			NavigationContainerBase.this.cut(c);
		}

		public void run() {
			cut(null);
		}
	}

	public class CopyAction extends Action implements ICopyAction {
		public void copy(Control c) {
			NavigationContainerBase.this.copy(c);
		}

		public void run() {
			copy(null);
		}
	}

	public class DeleteAction extends Action implements IDeleteAction {
		public void delete(Control c) {
			NavigationContainerBase.this.delete(c);
		}

		public void run() {
			delete(null);
		}
	}

	public class RenameAction extends Action implements IRenameAction {
		public void rename(Control c) {
			NavigationContainerBase.this.rename(c);
		}

		public void run() {
			rename(null);
		}
	}

	public class MoveToPasteboardAction extends Action implements
			IMoveToPasteboardAction {
		public void moveToPasteboard(Control c) {
			NavigationContainerBase.this.moveToPasteboard(c);
		}

		public void run() {
			moveToPasteboard(null);
		}
	}

	public class SaveAsTemplateAction extends Action implements
			ISaveAsTemplateAction {
		public void saveAsTemplate(Control c) {
			NavigationContainerBase.this.saveAsTemplate(c);
		}

		public void run() {
			saveAsTemplate(null);
		}
	}

	public class ConvertToCopyAction extends Action implements
			IConvertToCopyAction {
		public void convertToCopy(Control c) {
			NavigationContainerBase.this.convertToCopy(c);
		}

		public void run() {
			convertToCopy(null);
		}
	}

	public class ConvertToCrossReferenceAction extends Action implements
			IConvertToCrossReferenceAction {
		public void convertToCrossReference(Control c) {
			NavigationContainerBase.this.convertToCrossReference(c);
		}

		public void run() {
			convertToCrossReference(null);
		}
	}
	
	public class InsertNoteAction extends Action implements
	IInsertNoteAction {
		public void insertNote(Control c) {
			NavigationContainerBase.this.insertNote(c);
			}
		
			public void run() {
				insertNote(null);
			}
			
			public boolean isEnabled() {
				return super.isEnabled();
			}
	}
	
	public class EditNoteAction extends Action implements
	IEditNoteAction {
		public void editNote(Control c) {
			NavigationContainerBase.this.editNote(c);
			}
		
			public void run() {
				editNote(null);
			}
	}
	
	public class DeleteNoteAction extends Action implements
	IDeleteNoteAction {
		public void deleteNote(Control c) {
			NavigationContainerBase.this.deleteNote(c);
			}
		
			public void run() {
				deleteNote(null);
			}
	}
	
	public class MarkAsDoneAction extends Action implements
	IMarkAsDoneAction {
		public void markAsDone(Control c) {
			NavigationContainerBase.this.markAsDone(c);
			}
		
			public void run() {
				markAsDone(null);
			}
	}
	
	public class MarkAsNotDoneAction extends Action implements
	IMarkAsNotDoneAction {
		public void markAsNotDone(Control c) {
			NavigationContainerBase.this.markAsNotDone(c);
			}
		
			public void run() {
				markAsNotDone(null);
			}
	}
	
	public class EditSelectedAction extends Action implements
	IEditSelectedAction {
		public void editSelected(Control c) {
			NavigationContainerBase.this.editSelected(c);
			}
		
			public void run() {
				editSelected(null);
			}
	}
	
	/**
	 * Replaces the selection with every child of the parent of the editor's last container. It
	 * does nothing when no container is recorded or the container is a welcome screen. Turning
	 * redraw off and on repaints the editor.
	 */
	public void selectAll() {
		if(editor.lastContainer!=null && !(editor.lastContainer instanceof WelcomeScreen9) && !(editor.lastContainer instanceof WelcomeScreen12)) {
			editor.selection.clear();
			editor.selection.addAll(editor.lastContainer.getParent().getChildren());
			editor.setRedraw(false);
			editor.setRedraw(true);
		}
	}
	
	public class SelectAllAction extends Action implements
	ISelectAllAction {
		public void selectAll(Control c) {
			NavigationContainerBase.this.selectAll();
			}
		
			public void run() {
				selectAll(null);
			}
	}
	
	/**
	 * A disposed tile unsubscribes from the object that sent the event and stops. An IOBJECT_ADD
	 * for this tile's own object subscribes again to its wrapper, or to the panel, and reprocesses
	 * the object; every other event goes through propertyChange.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		if(isDisposed()) { evt.getElement().removeIObjectChangeListener(this); return; }
		if(evt.getType()==IObjectEvent.Type.IOBJECT_ADD && evt.getElement() == getData()) {
			final IContainer wrapper = ((IPanel)editor.getData()).getWrappers().get(getData());
			if(wrapper!=null) {
				wrapper.addIObjectChangeListener(this);
			} else {
				((IPanel)editor.getData()).addIObjectChangeListener(this);
			}
			processData((IObject)getData());
			return;
		}
		propertyChange();
	}
	
	public void dispose() {
		super.dispose();
	}
	
	/**
	 * Unwraps wrappers so that a wrapper and its real object compare as the same object in
	 * convertToCopy.
	 */
	private static IObject changeToRealObject(final IObject obj) {
		if(obj instanceof IWrapper) {
			return ((IWrapper)obj).getRealObject();
		}
		return obj;
	}

	/**
	 * Shows the note text as a tooltip while the pointer is over the leftmost badge and clears the
	 * tooltip elsewhere. The box is tighter than the double-click test: its bounds are strict and
	 * its lower edge uses height-16, so on a 74-pixel tile y must lie above 61 and below 58 plus
	 * the image height. With no note in the property, the tooltip is set to empty text.
	 */
	public void mouseMove(MouseEvent e) {
		IObject data = (IObject) getData();
		int nt =  hasNotes(data) ? 1 : 0;
		int dn =  isReady(data) ? 1 : 0;
		int cr =  data.isCrossReference() ? 1 : 0;
		int width = getSize().x;
		int height = getSize().y;
		if (e.x>(width-16*((nt)+(dn)+(cr))+2) && 
				e.x<(width-16*((nt)+(dn)+(cr))+notesImage.getImageData().width) && 
				e.y>(height-13) && 
				e.y<((height-16)+notesImage.getImageData().height)) {
			String notes = (String)data.getIppProperty("my notes constant"); //$NON-NLS-1$
			setToolTipText(notes == null ? "" : notes); //$NON-NLS-1$
		} else {
			setToolTipText(null);
		}
	}

	/**
	 * NOTE_OPEN_EVENT opens the dialog for this tile only when the event names its exact object.
	 * NOTE_EDITED_EVENT repaints when the unwrapped objects match, so the tiles of a wrapper and
	 * of its real object both refresh. Null updates and disposed tiles are ignored.
	 */
	public void iObjectStateChanged(MetaDataEvent evt) {
		if(evt.getType().equals(MetaDataEvent.Type.NOTE_OPEN_EVENT)) {
			if(evt.getUpdated()==null) { return; }
			if(isDisposed()) { return; }
			if(getData()!=evt.getUpdated()) { return; }
			final Point p=toDisplay(getLocation());
			final Rectangle notePosition=new Rectangle(p.x+getBounds().width,p.y+getBounds().height,260,100);
			MyNotesDialog.openNoteDialog(evt.getUpdated(),notePosition);
			if(!isDisposed()) {
				redraw();
			}
		} else if(evt.getType().equals(MetaDataEvent.Type.NOTE_EDITED_EVENT)) {
			if(evt.getUpdated()==null) { return; }
			if(isDisposed()) { return; }
			if((evt.getUpdated() instanceof IWrapper ? ((IWrapper)evt.getUpdated()).getRealObject() : evt.getUpdated()) != 
				(getData() instanceof IWrapper ? ((IWrapper)getData()).getRealObject() : getData())) { return; }
			redraw();
		}
	}
}
