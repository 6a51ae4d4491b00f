/*
 * Draws one screen or application object as a clickable link inside a navigation container and
 * routes the edit commands that can be applied to it. setData attaches an object: it records the
 * link in the editor's reverse map, subscribes to change events from the object and its parent,
 * and calls processData, which recomputes the shown title and background and lays out the editor
 * again. Mouse clicks rebuild a context menu and refresh sixteen actions registered with
 * ActionRegistry; menu items (through widgetSelected) and the inner Action classes both end in the
 * same public command methods. Model changes run inside DoManager batches or operations so they
 * can be undone, and most commands act on the editor's shared selection rather than on this link
 * alone.
 */
package com.zennotec.ipp.editors.core.navigation;

import com.zennotec.ipp.core.IPPCore;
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
import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.core.actions.ISaveAsTemplateAction;
import com.zennotec.ipp.core.actions.ISelectAllAction;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGenericContainer.OperationType;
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
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.ConvertToCrossReferenceOperation;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.EditorView;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.MyNotesDialog;
import com.zennotec.ipp.impl.core.dialogs.ProgramOptionsDialog;
import com.zennotec.ipp.objects.containers.BasicContainer;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.PropertyChangeEvent;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class NavigationContainerLink extends Canvas 
							implements MouseListener,
									   FocusListener,
									   PaintListener,
									   SelectionListener,
									   DisposeListener,
									   IObjectListener,
									   MouseMoveListener,
									   MetaDataListener {

	/**
	 * Colors and icons are static, so all links share them; the first constructor creates them,
	 * using houseColor being null as the sign that nothing has been created yet.
	 */
	private static Color houseColor = null;
	private static Color applicationColor = null;
	private static Color emptyColor = null;
	private static Color textColor = null;
	/**
	 * One font serves setFont, the text drawing in paintControl and the width measuring in
	 * computeSize, so the measured width matches the drawn text.
	 */
	private static Font textFont = FontsHolder.ARIAL_11_BOLD; 
	private static Image referenceImage;
	private static Image notesImage;

	/**
	 * Drag sources for this canvas; the constructor adds one, and addDragListener attaches a
	 * listener to each entry.
	 */
	Vector<DragSource> dragSources = new Vector<DragSource>();

	/**
	 * Owning editor; supplies the shared selection, the reverse map from object to link, and
	 * layout. widgetDisposed sets it to null, so the command methods need the link undisposed.
	 */
	private NavigationEditor editor;
	
	/**
	 * Context menu, rebuilt on every non-left mouse-down; the previous one is disposed first, and
	 * widgetSelected and widgetDisposed dispose it too.
	 */
	private Menu popup; 
	
	/**
	 * The menu items below are recreated with each popup; widgetSelected tells commands apart by
	 * comparing the event source with these fields by identity, so they must refer to the current
	 * popup's items.
	 */
	private MenuItem editPage;
	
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
	 * Text painted on the link and measured for its width; processData sets it, and it is empty
	 * while no object is attached.
	 */
	private String name = "";

	private MenuItem paste;

	private static Image checkImage;
	
	/**
	 * One action per command, created and registered in the constructor; updateActions and
	 * mouseDown switch them on and off to match the attached object and the selection.
	 */
	private CutAction cutAction;
	private CopyAction copyAction;
	private PasteAction pasteAction;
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
	 * Submenu holding pasteAsCopy and pasteAsCrossReference; mouseDown builds it only when the
	 * copy dialog option and ActionRegistry.used are both set.
	 */
	private Menu pasteMenu;

	private MenuItem pasteAsCopy;

	private MenuItem pasteAsCrossReference;
	
	/**
	 * Creates a link bound to the given editor; the object is attached later through setData.
	 */
	public NavigationContainerLink(Composite parent,NavigationEditor editor) {
		super(parent,SWT.NONE);
		
		if(houseColor == null){
			houseColor = new Color(getDisplay(),161,200,253);
			applicationColor = new Color(getDisplay(),237,210,116);
			emptyColor = new Color(getDisplay(),255,255,255);
			textColor = new Color(getDisplay(),70,77,80);
			
			notesImage = ResourceManager.getImage("IP_note_13.png",null);
			checkImage = ResourceManager.getImage("IP_ready_13.png",null);
			referenceImage = ResourceManager.getImage("IP_reference_13.png",null);
		}
		setFont(textFont);
		addDisposeListener(this);

		this.editor = editor;
		// Listening on the parent as well makes focusGained and focusLost also run when the
		// container itself gains or loses focus; widgetDisposed removes this listener again.
		parent.addFocusListener(this);
		addFocusListener(this);
		addPaintListener(this);
		
		// The drag source allows copy, move and link drops and offers its data as text; listeners
		// come later through addDragListener.
		dragSources.add(new DragSource(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK));
		dragSources.elementAt(dragSources.size()-1).setTransfer(new Transfer[] {TextTransfer.getInstance()});
		addMouseListener(this);
		addPaintListener(this);
		addMouseMoveListener(this);
		// listen for note open/edit events
		MetaDataManager.addMetaDataListener(this);
		
		// Each action wraps the matching public method of this link.
		cutAction = new CutAction();
		copyAction = new CopyAction();
		pasteAction = new PasteAction();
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
		
		// Each action is registered under this control and its action interface, which is how
		// ActionRegistry can reach the command for this link by interface type.
		ActionRegistry.registerAction(this,cutAction,ICutAction.class);
		ActionRegistry.registerAction(this,copyAction,ICopyAction.class);
		ActionRegistry.registerAction(this,pasteAction,IPasteAction.class);
		ActionRegistry.registerAction(this,deleteAction,IDeleteAction.class);
		ActionRegistry.registerAction(this,renameAction,IRenameAction.class);
		ActionRegistry.registerAction(this,moveToPasteboardAction,IMoveToPasteboardAction.class);
		ActionRegistry.registerAction(this,saveAsTemplateAction,ISaveAsTemplateAction.class);
		ActionRegistry.registerAction(this,convertToCopyAction,IConvertToCopyAction.class);
		ActionRegistry.registerAction(this,convertToCrossReferenceAction,IConvertToCrossReferenceAction.class);
		ActionRegistry.registerAction(this,insertNoteAction,IInsertNoteAction.class);
		ActionRegistry.registerAction(this,editNoteAction,IEditNoteAction.class);
		ActionRegistry.registerAction(this,deleteNoteAction,IDeleteNoteAction.class);
		ActionRegistry.registerAction(this,markAsDoneAction,IMarkAsDoneAction.class);
		ActionRegistry.registerAction(this,markAsNotDoneAction,IMarkAsNotDoneAction.class);
		ActionRegistry.registerAction(this,editSelectedAction,IEditSelectedAction.class);
		ActionRegistry.registerAction(this,selectAllAction,ISelectAllAction.class);
	}
	
	/**
	 * Adds the listener to every drag source in dragSources.
	 */
	public void addDragListener(DragSourceListener listener){
		for(int i=0; i < dragSources.size(); i++){
			dragSources.elementAt(i).addDragListener(listener);
		}	
	}
	/**
	 * Opens the attached object, or its note when the note icon is double-clicked. Icons sit in a
	 * row at the right edge, 16 pixels apart and 13 pixels up from the bottom, note first; the hit
	 * box starts where paintControl draws the note icon. Example: width 200 with note, done and
	 * cross-reference flags gives x from 200-48+2=154 to 154 plus the icon width. A null event, as
	 * from editSelected, skips the icon test and goes straight to opening the editor.
	 */
	public void mouseDoubleClick(MouseEvent e) {
		IObject data = (IObject)getData();
		if(data == null) {
			return;
		}
		// Each flag counts 0 or 1 and their sum is the number of icons, which fixes where the note
		// icon starts.
		int nt = hasNotes(data) ? 1 : 0;
		int dn = isReady(data) ? 1 : 0;
		int cr = data.isCrossReference() ? 1 : 0;
		int width = getSize().x;
		int height = getSize().y;
		
		if(getData() instanceof IScreen) {
			// is note image clicked?
			if(e!=null && MyNotesDialog.hasNote((IObject)getData()) 
					&& e.x >= width-(16*(nt+dn+cr))+2
				    && e.x <= width-(16*(nt+dn+cr))+2+notesImage.getImageData().width
				    && e.y >= height-13
				    && e.y <= height-13+notesImage.getImageData().height) {
				// The note dialog opens in a fixed 260 by 100 rectangle whose corner is point
				// (75,27) of this link in display coordinates; insertNote, editNote and the
				// note-open event use the same rectangle.
				Rectangle notePosition = new Rectangle(toDisplay(75,27).x,toDisplay(75,27).y,260,100);
				MyNotesDialog.openNoteDialog((IObject)getData(),notePosition);
				redraw();
			} else {
				// Screens open in the page editor and applications in the template editor; any
				// other object type is ignored.
				EditorArea.setActiveEditor("page.editor",(IObject)getData());							
			}
		} else if(getData() instanceof IApplication) {
			// is note image clicked?
			if(e!=null && MyNotesDialog.hasNote((IObject)getData()) && e.x >= width-(16*(nt+dn+cr))+2
				    && e.x <= width-(16*(nt+dn+cr))+2+notesImage.getImageData().width
				    && e.y >= height-13 && e.y <= height-13+notesImage.getImageData().height) {
				Rectangle notePosition = new Rectangle(toDisplay(75,27).x,toDisplay(75,27).y,260,100);
				MyNotesDialog.openNoteDialog((IObject)getData(),notePosition);
				redraw();
			} else {
				EditorArea.setActiveEditor("template.editor",(IObject)getData());				
			}
		}
	}
	
	/**
	 * Sets each registered action's enabled state from the attached object and the size of
	 * editor.selection, then tells ActionRegistry to refresh the edit actions. Called after
	 * clicks, data changes and pastes so the actions follow the latest state.
	 */
	void updateActions() {
		// set action buttons
		if(getData() == null){
			cutAction.setEnabled(false);
			copyAction.setEnabled(false);
			// With no object, paste is the only action that can be on; it checks the clipboard
			// with the operation type the paste-as-copy option selects, DROP_COPY or
			// PASTE_CROSSREF, matching what paste() will do.
			if(canPaste(ProgramOptionsDialog.PASTE_AS_COPY_ENABLED ? OperationType.DROP_COPY : OperationType.PASTE_CROSSREF))
				pasteAction.setEnabled(true);
			else	
				pasteAction.setEnabled(false);
			deleteAction.setEnabled(false);
			renameAction.setEnabled(false);
			moveToPasteboardAction.setEnabled(false);
			saveAsTemplateAction.setEnabled(false);
			convertToCopyAction.setEnabled(false);
			convertToCrossReferenceAction.setEnabled(false);
			insertNoteAction.setEnabled(false);
			editNoteAction.setEnabled(false);
			deleteNoteAction.setEnabled(false);
			markAsDoneAction.setEnabled(false);
			markAsNotDoneAction.setEnabled(false);
			editSelectedAction.setEnabled(false);
		} else {
			// Computed once here and reused for convertToCopy below.
			boolean checkConvertToCopy = NavigationContainerBase.checkConvertToCopy((IObject)getData(),EditorArea.getPanel((IObject)getData()));
			cutAction.setEnabled(true);
			copyAction.setEnabled(true);
			pasteAction.setEnabled(false);
			deleteAction.setEnabled(true);
			// Rename, save-as-template and both conversions only apply when the selection holds at
			// most one object.
			renameAction.setEnabled(editor.selection.size() <= 1);
			moveToPasteboardAction.setEnabled(((IObject)getData()).isPasteboardSupported());
			boolean template = ((IObject)getData()).isTemplate();
			saveAsTemplateAction.setEnabled(((IObject)getData()).isTemplateSupported() && !template && editor.selection.size() <= 1);
			// Template objects can't be converted either way.
			if(!template) {
				convertToCopyAction.setEnabled(((IObject)getData()).isCrossReference() && editor.selection.size() <= 1 
						&& checkConvertToCopy);
				convertToCrossReferenceAction.setEnabled(((IObject)getData()).isCrossReferenceSupported() && !((IObject)getData()).isCrossReference() && editor.selection.size() <= 1);
			} else {
				convertToCopyAction.setEnabled(false);
				convertToCrossReferenceAction.setEnabled(false);
			}
			IObject obj = (IObject)getData();
			// A note exists when the "my notes constant" property holds a non-empty string; then
			// insert is off and edit and delete are on, and the reverse when it is null or empty.
			String text = (String)obj.getIppProperty("my notes constant");
			if(text == null || text.equals("")) {
				insertNoteAction.setEnabled(true);
				editNoteAction.setEnabled(false);
				deleteNoteAction.setEnabled(false);
			} else {
				insertNoteAction.setEnabled(false);
				editNoteAction.setEnabled(true);
				deleteNoteAction.setEnabled(true);
			}
			// With several objects selected, all three note actions are turned off whatever the
			// note state.
			if(editor.selection.size() > 1) {
				insertNoteAction.setEnabled(false);
				editNoteAction.setEnabled(false);
				deleteNoteAction.setEnabled(false);
			}
			// Exactly one of the two done actions is enabled, decided by isReady.
			markAsDoneAction.setEnabled(!isReady((IObject)getData()));
			markAsNotDoneAction.setEnabled(isReady((IObject)getData()));
			editSelectedAction.setEnabled(true);
		}
		ActionRegistry.updateEditActions();
	}
	
	/**
	 * A click focuses this link, announces a selection change and refreshes the actions before any
	 * menu is shown. focusGained is also called directly because forceFocus sends no focus event
	 * to a control that already has focus, and the link still needs repainting.
	 */
	public void mouseDown(MouseEvent e) {
		forceFocus();
		focusGained(null);
		ActionRegistry.sendSelectionChangedEvent(this);
		updateActions();
		// open menu if right click
		if(e.button != 1) {
			if(popup!=null && !popup.isDisposed())
				popup.dispose();
			// An empty slot only offers paste, print and help.
			if(getData() == null) {
				popup = new Menu(this);
				// With the copy dialog option on, paste becomes a cascade whose two entries are
				// enabled separately; the parent entry is disabled when the default paste type
				// would fail, even if the other entry would work.
				if(ProgramOptionsDialog.COPY_DIALOG_ENABLED && ActionRegistry.used) {
					paste = new MenuItem(popup,SWT.CASCADE);
					paste.setText(Messages.getString("editors.common.paste"));
					pasteMenu = new Menu(popup);
					paste.setMenu(pasteMenu);
					pasteAsCopy = new MenuItem(pasteMenu,SWT.NONE);
					pasteAsCopy.setText(Messages.getString("editors.common.paste.copy"));
					pasteAsCopy.addSelectionListener(this);
					pasteAsCrossReference = new MenuItem(pasteMenu,SWT.NONE);
					pasteAsCrossReference.setText(Messages.getString("editors.common.paste.reference"));
					pasteAsCrossReference.addSelectionListener(this);
					pasteAsCopy.setEnabled(canPaste(OperationType.DROP_COPY));
					pasteAsCrossReference.setEnabled(canPaste(OperationType.PASTE_CROSSREF));
					
					if(!canPaste(ProgramOptionsDialog.PASTE_AS_COPY_ENABLED ? OperationType.DROP_COPY : OperationType.PASTE_CROSSREF))
						paste.setEnabled(false);
				} else {
					// A plain paste entry is also disabled when the pasted objects would not fit:
					// for example maxCount 6, 4 children and 3 objects on the clipboard gives 7,
					// which is over the limit.
					paste = new MenuItem(popup,SWT.NONE);
					paste.setText(Messages.getString("editors.common.paste"));
					paste.addSelectionListener(this);
					BasicContainer container = (BasicContainer)getParent().getData();
					Vector<IObject> source = ActionRegistry.getPasteIObject();
					if(!canPaste(ProgramOptionsDialog.PASTE_AS_COPY_ENABLED ? OperationType.DROP_COPY : OperationType.PASTE_CROSSREF) ||
				       container.getChildren().size() + source.size() > ((NavigationContainer)getParent()).maxCount) {
						paste.setEnabled(false);
					}
				}
				new MenuItem(popup,SWT.SEPARATOR);
				print = new MenuItem(popup,SWT.NONE);	
				print.setText(Messages.getString("editors.common.print"));
				print.addSelectionListener(this);
				new MenuItem(popup,SWT.SEPARATOR);
				help = new MenuItem(popup,SWT.NONE);	
				help.setText(Messages.getString("editors.common.help"));
				help.addSelectionListener(this);
			} else {			
				// A filled slot offers the full set of commands, with enabled states computed the
				// same way as in updateActions.
				popup = new Menu(this);
				editPage = new MenuItem(popup,SWT.NONE);
				editPage.setText(Messages.getString("editors.common.editPage"));
				editPage.addSelectionListener(this);
				editPage.setEnabled(editor.selection.size() <= 1);
				new MenuItem(popup,SWT.SEPARATOR);
				cut = new MenuItem(popup,SWT.NONE);
				cut.setText(Messages.getString("editors.common.cut"));
				cut.addSelectionListener(this);
				copy = new MenuItem(popup,SWT.NONE);
				copy.setText(Messages.getString("editors.common.copy"));
				copy.addSelectionListener(this);
				moveToPasteboard = new MenuItem(popup,SWT.NONE);
				moveToPasteboard.setText(Messages.getString("editors.common.moveToPasteboard"));
				moveToPasteboard.setEnabled(((IObject)getData()).isPasteboardSupported());
				moveToPasteboard.addSelectionListener(this);
				new MenuItem(popup,SWT.SEPARATOR);
				saveAsTemplate = new MenuItem(popup,SWT.NONE);
				saveAsTemplate.setText(Messages.getString("editors.common.saveAsTemplate"));
				saveAsTemplate.addSelectionListener(this);
				saveAsTemplate.setEnabled(((IObject)getData()).isTemplateSupported() && 
						!((IObject)getData()).isTemplate() && editor.selection.size() <= 1);
				convertToCopy = new MenuItem(popup,SWT.NONE);
				convertToCopy.setText(Messages.getString("editors.common.convertToCopy"));
				convertToCopy.addSelectionListener(this);
				convertToCrossReference = new MenuItem(popup,SWT.NONE);
				convertToCrossReference.setText(Messages.getString("editors.common.convertToCrossReference"));
				convertToCrossReference.addSelectionListener(this);
				boolean template = ((IObject)getData()).isTemplate();
				if(!template) {
					boolean checkConvertToCopy = NavigationContainerBase.checkConvertToCopy((IObject)getData(),EditorArea.getPanel((IObject)getData()));
					convertToCopy.setEnabled(((IObject)getData()).isCrossReference() && editor.selection.size() <= 1 
						&& checkConvertToCopy);
					convertToCrossReference.setEnabled(((IObject)getData()).isCrossReferenceSupported() 
						&& !((IObject)getData()).isCrossReference() && editor.selection.size() <= 1);
					// The registered conversion actions are updated here together with the menu
					// items so both agree.
					convertToCopyAction.setEnabled(((IObject)getData()).isCrossReference() && editor.selection.size() <= 1 
							&& checkConvertToCopy);
					convertToCrossReferenceAction.setEnabled(((IObject)getData()).isCrossReferenceSupported() 
							&& !((IObject)getData()).isCrossReference() && editor.selection.size() <= 1);
				} else {
					convertToCopy.setEnabled(false);
					convertToCrossReference.setEnabled(false);
					convertToCopyAction.setEnabled(false);
					convertToCrossReferenceAction.setEnabled(false);
				}
				new MenuItem(popup,SWT.SEPARATOR);
				delete = new MenuItem(popup,SWT.NONE);
				delete.setText(Messages.getString("editors.common.delete"));
				delete.addSelectionListener(this);
				rename = new MenuItem(popup,SWT.NONE);
				rename.setText(Messages.getString("editors.common.rename"));
				rename.addSelectionListener(this);
				rename.setEnabled(editor.selection.size() <= 1);
				new MenuItem(popup,SWT.SEPARATOR);
				insertNote = new MenuItem(popup,SWT.NONE);
				insertNote.setText(Messages.getString("editors.common.insertNote"));
				insertNote.addSelectionListener(this);
				// Note entries follow hasNote: insert only without a note, edit and delete only
				// with one, and none of them with more than one object selected.
				if(editor.selection.size() <= 1) {
					if(!MyNotesDialog.hasNote((IObject)getData()))
						insertNote.setEnabled(true);
					else			
						insertNote.setEnabled(false);
				} else {
					insertNote.setEnabled(false);
				}
				editNote = new MenuItem(popup,SWT.NONE);
				editNote.setText(Messages.getString("editors.common.editNote"));
				editNote.addSelectionListener(this);
				if(editor.selection.size() <= 1) {
					if(MyNotesDialog.hasNote((IObject)getData()))
						editNote.setEnabled(true);
					else			
						editNote.setEnabled(false);
				}else {
					editNote.setEnabled(false);
				}
				deleteNote = new MenuItem(popup,SWT.NONE);
				deleteNote.setText(Messages.getString("editors.common.deleteNote"));
				deleteNote.addSelectionListener(this);
				if(editor.selection.size() <= 1) {
					if(MyNotesDialog.hasNote((IObject)getData()))
						deleteNote.setEnabled(true);
					else			
						deleteNote.setEnabled(false);		
				}else {
					deleteNote.setEnabled(false);
				}
				markAsDone = new MenuItem(popup,SWT.NONE);
				markAsDone.setText(Messages.getString("editors.common.markAsDone"));
				markAsDone.addSelectionListener(this);
				markAsDone.setEnabled(!isReady((IObject)getData())); 
				markAsNotDone = new MenuItem(popup,SWT.NONE);
				markAsNotDone.setText(Messages.getString("editors.common.markAsNotDone"));
				markAsNotDone.addSelectionListener(this);
				markAsNotDone.setEnabled(isReady((IObject)getData()));  
				new MenuItem(popup,SWT.SEPARATOR);
				print = new MenuItem(popup,SWT.NONE);	
				print.setText(Messages.getString("editors.common.print"));
				print.addSelectionListener(this);
				new MenuItem(popup,SWT.SEPARATOR);
				help = new MenuItem(popup,SWT.NONE);	
				help.setText(Messages.getString("editors.common.help"));
				help.addSelectionListener(this);
			}
			// The event coordinates are relative to the clicked widget, so they are converted to
			// display coordinates for the menu.
			popup.setLocation(((Control)e.widget).toDisplay(e.x,e.y));
			popup.setVisible(true);
		}
	}
	
	/**
	 * Checks whether all clipboard objects can go into the parent container with the given
	 * operation type. Returns false on a null or empty clipboard, when the container has no panel,
	 * when the container's canAdd refuses any object (its current parent is passed along), or when
	 * any object is neither an application nor a screen.
	 */
	private boolean canPaste(OperationType type) {
		IContainer container = (IContainer)getParent().getData();
		IPanel panel = EditorArea.getPanel(container);
		Vector<IObject> pasteObjects = ActionRegistry.getPasteIObject();
		if(pasteObjects == null || pasteObjects.size() == 0)
			return false;
		for(IObject toPaste : pasteObjects) {
			if((panel == null) || (!container.canAdd(toPaste,toPaste.getParent(),type).isOK())) 
				return false;
			if(!(toPaste instanceof IApplication) && !(toPaste instanceof IScreen))
				return false;
		}
		return true;
	}
	
	/**
	 * Refreshes the actions again when the button is released.
	 */
	public void mouseUp(MouseEvent e) {
		updateActions();
	}
	
	/**
	 * Attaches an object, or detaches the current one when given null. Clearing calls
	 * processData(null) before super.setData so getData() still returns the old object and its
	 * listeners can be removed from it and its parent. Attaching records the link in
	 * editor.reverse and listens to both the object and its parent, so changes to either reach
	 * iObjectStateChanged.
	 */
	public void setData(Object data) {
		if(data == null)
			processData(null);
		super.setData(data);
		if(data instanceof IObject) {
			editor.reverse.put((IObject)data,this);
			((IObject)data).addIObjectChangeListener(this);
			((IObject)data).getParent().addIObjectChangeListener(this);
			processData((IObject)data);
		}
		
		// This second call runs with the data already cleared, so it only resets the title and
		// background; focusLost then repaints the empty link.
		if(data == null) {
			processData((IObject)data);
			focusLost(null);
		}
		updateActions();
	}
	
	/**
	 * Recomputes the title and background from the object and lays out the editor again, since the
	 * title width drives computeSize. Painting is suspended during the update and turned back on
	 * in the finally block, even when an error is logged. The null branch returns early, so
	 * updateActions at the end only runs for a non-null object.
	 */
	void processData(IObject data) {
		setRedraw(false);
		try {
			if(data == null) {
				// getData() is still the old object here when called from setData(null), which is
				// what lets the listeners be removed.
				if(getData()!=null) {
					((IObject)getData()).removeIObjectChangeListener(this);
					if (((IObject)getData()).getParent()!=null) {
						((IObject)getData()).getParent().removeIObjectChangeListener(this);
					}
				}
				name = "";
				setBackground(emptyColor);
				return;
			}
			name = data.getName();
			// When the parent is a container, a PropertyDescriptor registered under the object's
			// name plus ".TITLE" overrides the shown text; for an object named Home the key is
			// Home.TITLE and the descriptor's current value, turned into a string, is displayed.
			if(data.getParent() instanceof IContainer) {
				IContainer parent = (IContainer)data.getParent();
				PropertyDescriptor descr = (PropertyDescriptor)MetaDataManager.get(data.getName()+"."+"TITLE");
				if(descr != null) 
					name = ""+descr.getCurrentValue(data);
			}
			if(isApplication(data))
				setBackground(applicationColor);
			else
				setBackground(houseColor);
			// The link's width depends on the title, so the editor and its scrolled area are laid
			// out again.
			editor.layout(true,true);
			editor.layoutScrolled();
		} catch(Throwable t) {
			LogUtil.logError(getClass(), "processData() "+data,t);
		} finally {
			setRedraw(true);
		}
		updateActions();
	}
	
	/**
	 * Done means any non-null value under the "done" property; the check reads the link's attached
	 * object, so an object must be attached.
	 */
	private boolean isReady(IObject dt) {
		return ((IObject)getData()).getIppProperty("done") != null;
	}
	
	/**
	 * Delegates to MyNotesDialog.hasNote for the given object.
	 */
	private boolean hasNotes(IObject dt) {
		return MyNotesDialog.hasNote(dt);
	}
	
	/**
	 * Application objects get applicationColor as background, every other type houseColor.
	 */
	private boolean isApplication(IObject data) {
		return data.getType() == IObject.Type.APPLICATION;
	}
	
	/**
	 * Once disposed, the link unsubscribes from the sending object instead of reacting; otherwise
	 * it recomputes its display from the current object.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if(isDisposed()) {
			if(event != null)
				((IObject)event.getSource()).removeIObjectChangeListener(this);
			return;
		}
		processData((IObject)getData());
	}
	
    /**
     * Paints the title at (10,5), then the icons from the right edge, then a selection frame when
     * the object is in editor.selection. While NavigationEditor.printing is set, the event's GC is
     * used so the output lands on the print target, and only the GC created here is disposed.
     */
    public void paintControl(PaintEvent e) {
		IObject data = (IObject)getData();
		if(data == null)
			return;
		GC gc = new GC(this);
		if(NavigationEditor.printing) {
			gc.dispose();
			gc = e.gc;
		}
	    int width = getSize().x;
	    int height = getSize().y;
	    
	    gc.setFont(textFont);
		gc.setForeground(textColor);
		width -= gc.textExtent(name).x;
		gc.drawText(name, 10, 5, SWT.DRAW_TRANSPARENT);

		width = getSize().x;
		// Icons are placed right to left: cross-reference at width-14, done at width-16*(dn+cr)+2,
		// note at width-16*(nt+dn+cr)+2. With width 200 and all three flags that puts them at 186,
		// 170 and 154; with only a note it sits at 186.
		int nt = hasNotes(data) ? 1 : 0;
		int dn = isReady(data) ? 1 : 0; 
		int cr = data.isCrossReference() ? 1 : 0;
	    
	    if(nt == 1) 
			gc.drawImage(notesImage,width-(16*(nt+dn+cr))+2,height-13);
		if(dn == 1)
			gc.drawImage(checkImage,width-(16*(dn+cr))+2,height-13);
		if(cr == 1)
			gc.drawImage(referenceImage,width-14,height-13);
		
		// The frame is two dark blue rectangles with a white one inside them, each one pixel
		// further in.
		if(editor.selection.contains(getData())) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
			gc.drawRectangle(0,0,width-1,height-1);
			gc.drawRectangle(1,1,width-3,height-3);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));	
			gc.drawRectangle(2,2,width-5,height-5);
		}
		if(!NavigationEditor.printing)
			gc.dispose();
    }
    
    /**
     * Set by focusGained, only when an object is attached, and cleared by focusLost.
     */
    boolean focused = false;
    /**
     * Redraws the whole link with its background cleared and calls update() to paint at once
     * rather than later.
     */
    public void focusGained(FocusEvent e) {
		if(getData() == null)
			return;
		focused = true;
		redraw(0,0,getSize().x,getSize().y,true);
		update();
    }

    /**
     * Turning redraw off and on again forces the link to repaint.
     */
    public void focusLost (FocusEvent e){
      focused = false;
      setRedraw(false);
      setRedraw(true);
    }
    
	/**
	 * Height is fixed at 28 pixels; width is at least the title width plus padding of 10 plus 16
	 * per shown icon, never less than 20. Example: two icons and a title 100 pixels wide give
	 * padding 42 and width max(super width, 142). A GC is created only to measure the text and
	 * disposed before returning.
	 */
	public Point computeSize(int hint,int hint2) {
		Point result = super.computeSize(hint,hint2);
		result.y = 28;
		GC gc = new GC(this);
		IObject data = (IObject)getData();
		if(data != null) {
			int nt = hasNotes(data) ? 1 : 0;
			int dn = isReady(data) ? 1 : 0; 
			int cr = data.isCrossReference() ? 1 : 0;
			int padding = Math.max(20,10+(16*(nt+dn+cr)));
			result.x = Math.max(result.x, padding + gc.textExtent(name).x);
		}
		gc.dispose();
		return result;
	}
	
	/**
	 * Same sizing rule as the two-argument version, for layouts that pass the changed flag.
	 */
	public Point computeSize(int hint,int hint2,boolean changed) {
		Point result = super.computeSize(hint,hint2,changed);
		result.y = 28;
		GC gc = new GC(this);
		IObject data = (IObject)getData();
		if(data != null) {
			int nt = hasNotes(data) ? 1 : 0;
			int dn = isReady(data) ? 1 : 0;
			int cr = data.isCrossReference() ? 1 : 0;
			int padding = Math.max(20,10+(16*(nt+dn+cr)));
			result.x = Math.max(result.x, padding + gc.textExtent(name).x);
		}
		gc.dispose();
		return result;
	}
    
    public void widgetDefaultSelected(SelectionEvent e) { }
    
    /**
     * Stops listening to the object and its parent before the widget is destroyed.
     */
    public void dispose() {
    	if(getData() != null){
    		((IObject)getData()).removeIObjectChangeListener(this);
    		if (((IObject)getData()).getParent()!=null) {
    			((IObject)getData()).getParent().removeIObjectChangeListener(this);
    		}
    	}
    	super.dispose();
    }
    
    /**
     * Dispatches a popup menu choice by comparing the source with the current menu items. The
     * plain paste entry picks copy or cross-reference from the paste-as-copy option, while the
     * submenu entries choose directly. Afterwards both menus are disposed and the fields cleared,
     * so the next click builds a fresh popup.
     */
    public void widgetSelected(SelectionEvent e) {
    	Object source = e.getSource();
    	if(source == editPage)
    		editSelected(this);
    	if(source == cut)
    		cut(this);
    	if(source == copy)
    		copy(this);
    	if((e.getSource() == paste && ProgramOptionsDialog.PASTE_AS_COPY_ENABLED) || e.getSource() == pasteAsCopy)
    		pasteAsCopyInternal();
    	else if((e.getSource() == paste && !ProgramOptionsDialog.PASTE_AS_COPY_ENABLED) || e.getSource() == pasteAsCrossReference) 
    		pasteAsReferenceInternal();
    	if(source == delete)
    		delete(this);
    	if(source == moveToPasteboard)
    		moveToPasteboard(this);
    	if(source == saveAsTemplate)
    		saveAsTemplate(this);    	
    	if(source == convertToCopy)
    		convertToCopy(this);
    	if(source == rename)
    		rename(this);
    	if(source == insertNote)
    		insertNote(this);
    	if(source == deleteNote)
    		deleteNote(this);
    	if(source == editNote)
    		editNote(this);
    	if(source == markAsDone)
    		markAsDone(this);
    	if(source == markAsNotDone)
    		markAsNotDone(this);
    	if(source == convertToCrossReference)
    		convertToCrossReference(this);
		// Printing goes through whatever print action ActionRegistry currently holds, applied to
		// the focused control.
		if(source == print)
			((IPrintAction)ActionRegistry.getCurrentAction(IPrintAction.class)).print(ActionRegistry.getFocusedControl());
		if(source == help) {
			HelpUtil.openHelp("context_navigationContainerLink");
		}
		if(popup!=null && !popup.isDisposed()) {
		  popup.dispose();
		  popup = null;
		}
		if(pasteMenu!=null && !pasteMenu.isDisposed()) {
		  pasteMenu.dispose();
		  pasteMenu = null;
		}
    }
    
    /**
     * Puts the whole editor selection on the clipboard, not only this link's object; cut passes
     * false where this passes true.
     */
    public void copy(Control c) {
		if(getData() == null)
			return;
		IObject data = (IObject)getData();
		ActionRegistry.setPasteObject(editor.selection,true);
    }
    
    /**
     * Removes each selected object shown by a sibling link and puts the selection on the
     * clipboard, all in one undo batch. Failures are logged and the batch cancelled;
     * stopBackwardBatch runs in the finally block in every case.
     */
    public void cut(Control c) {
		if(getData() == null)
			return;
    	try {
    		DoManager.getInstance().startBackwardBatch();
			Control[] children = getParent().getChildren();
			// Only sibling links are scanned, so selected objects shown in other containers are
			// not removed here.
			for(int i=0; i < children.length; i++) {
				IObject data = (IObject)children[i].getData();
				if(editor.selection.contains(data)) {
					// The link is emptied before its object leaves the parent, so it no longer
					// listens when the object is removed.
					children[i].setData(null);
					data.removeIObjectChangeListener((IObjectListener)children[i]);
					data.getParent().remove(data, false);
				}
			}
			ActionRegistry.setPasteObject(editor.selection,false);
			focusLost(null);
			// Lays out the composite three levels up so the changed sizes are taken into account.
			getParent().getParent().getParent().layout(true,true);
			ActionRegistry.sendSelectionChangedEvent(this);
    	} catch(Throwable t) {
    		LogUtil.logError(getClass(), "cut() "+c,t);
    		DoManager.getInstance().cancelBackwardBatch();
    	} finally {
    		DoManager.getInstance().stopBackwardBatch();
    	}
    }
    
    /**
     * Deletes the selected objects shown by sibling links after the user confirms, passing true to
     * remove where cut passes false. Unlike cut, no undo batch is opened here.
     */
    public void delete(Control c) {
		if(getData() == null)
			return;
		// Only YES from the confirmation dialog proceeds with deletion.
		if(MessageDialog.openConfirmationDialog(getShell(),Messages.getString("Delete.Title"),
												Messages.getString("Delete.Message")) != MessageDialog.YES)
			return;
		Control[] children = getParent().getChildren();
		for(int i=0; i < children.length; i++) {
			IObject data = (IObject)children[i].getData();
			if(editor.selection.contains(data)) {
				children[i].setData(null);
				data.removeIObjectChangeListener((IObjectListener)children[i]);
				data.getParent().remove(data, true);
			}
		}
		getParent().getParent().getParent().layout(true,true);
		ActionRegistry.sendSelectionChangedEvent(this);
    }
    
    /**
     * The paste-as-copy option decides between inserting copies and inserting cross-references.
     */
    public void paste(Control c) {
		if(ProgramOptionsDialog.PASTE_AS_COPY_ENABLED)
			pasteAsCopyInternal();
		else	
			pasteAsReferenceInternal();
    }

	/**
	 * Checks capacity and types before a paste as copy. It fails when the clipboard plus the
	 * container's filled count exceeds maxCount (maxCount 8, filled 7 and 2 objects gives 9), when
	 * any object is null or neither a screen nor an application, or when the panel refuses an
	 * application for DROP_COPY, which also shows an error dialog.
	 */
	private boolean canPaste(Vector<IObject> source) {
		IContainer container = (IContainer)getParent().getData();
		IPanel panel = EditorArea.getPanel(container);
		if(source.size() + ((NavigationContainer)getParent()).filled > ((NavigationContainer)getParent()).maxCount)
			return false;
		for(IObject item : source) {
			if(item==null || (item.getType() != IObject.Type.SCREEN && item.getType() != IObject.Type.APPLICATION)) 
				return false;
			if(item instanceof IApplication) {
				if(panel.canAdd(item,null,OperationType.DROP_COPY).getSeverity() != IStatus.OK) {
					MessageDialog.openErrorDialog(getShell(),Messages.getString("Copy.Impossible"),Messages.getString("Copy.Impossible.Application"));
					return false;
				}
			}
		}
		return true;
	}

    /**
     * Moves the clipboard objects into the parent container as one undo batch. Shell layout and
     * redraw are held off during the moves and restored in finally, where the batch is also
     * stopped and the editor's navigation components updated. The objects actually inserted come
     * from ActionRegistry.usePasteIObject for the editor's panel, replacing the list checked by
     * canPaste.
     */
    public void pasteAsCopyInternal() {
	   Vector<IObject> source =  ActionRegistry.getPasteIObject();
	   IContainer container = (IContainer)getParent().getData();
	   if(!canPaste(source)) 
			return;
	   try {
			getShell().setLayoutDeferred(true);
			getShell().setRedraw(false);
			DoManager.getInstance().startBackwardBatch();
			IPanel pan = EditorArea.getPanel((IObject)editor.getData());
			source = ActionRegistry.usePasteIObject(pan);
			Vector<IObject> v= new Vector<IObject>();
			try {
				// Each object is taken out of the panel, added to the container and given the
				// container as parent; the inserted objects then become the selection and the
				// first one's link gets focus.
				for(IObject item : source) {		
					pan.remove(item,false);
					container.add(item);
					item.setParent(container);
					v.add(item);
				}
				editor.setSelection(v);
				ActionRegistry.setFocusedComponent((Control)editor.reverse.get(v.get(0)));
				updateActions();
			} catch(IPPObjectOperationException e) {
				LogUtil.logError(getClass(), "pasteAsCopyInternal() "+source, e);
			}
		} catch(Throwable t) {
			LogUtil.logError(getClass(), "pasteAsCopyInternal() "+source,t);
			DoManager.getInstance().cancelBackwardBatch();
		} finally {
			DoManager.getInstance().stopBackwardBatch();
			getShell().setLayoutDeferred(false);
			getShell().setRedraw(true);
			editor.updateNavigationComponents();
		}
   }
   
   /**
    * Inserts cross-references to the clipboard objects in one undo batch. Only the capacity is
    * checked before the batch starts; the type check runs inside it, and a wrong object makes the
    * method return with the finally block still restoring the shell and stopping the batch.
    */
   public void pasteAsReferenceInternal() {
	   Vector<IObject> source =  ActionRegistry.getPasteIObject();
	   IContainer container = (IContainer)getParent().getData();
	   if(source.size() + ((NavigationContainer)getParent()).filled > ((NavigationContainer)getParent()).maxCount)
			return;
	   try {
			getShell().setLayoutDeferred(true);
			getShell().setRedraw(false);
			DoManager.getInstance().startBackwardBatch();
			for(IObject item : source) {
				if(item == null || (!(item.getType() == IObject.Type.SCREEN) && !(item.getType() == IObject.Type.APPLICATION)))
					return;
			}
			IPanel pan = EditorArea.getPanel((IObject)editor.getData());
			// The objects inserted are the new ones built by toCrossReference, not the clipboard
			// objects.
			source = toCrossReference(source);
			try {
				Vector<IObject> v= new Vector<IObject>();
				for(IObject item : source) {		
					pan.remove(item,false);
					container.add(item);
					item.setParent(container);
					v.add(item);
				}
				editor.setSelection(v);
				ActionRegistry.setFocusedComponent((Control)editor.reverse.get(v.get(0)));
				updateActions();
			} catch(IPPObjectOperationException e) {
				LogUtil.logError(getClass(), "pasteAsReferenceInternal() "+source, e);
			}
		} catch(Throwable t) {
			LogUtil.logError(getClass(), "pasteAsReferenceInternal() "+source,t);
			DoManager.getInstance().cancelBackwardBatch();
		} finally {
			getShell().setLayoutDeferred(false);
			getShell().setRedraw(true);
			DoManager.getInstance().stopBackwardBatch();
			editor.updateNavigationComponents();
		}
    }

	/**
	 * Marks each source object as a cross-reference and creates a new object from it in the
	 * editor's container. An object whose creation fails is logged and left out, so the result can
	 * be shorter than the source.
	 */
	private Vector<IObject> toCrossReference(Vector<IObject> source) {
		Vector<IObject> result = new Vector<IObject>(); 
		for(IObject item : source) {
			try {
				item.setCrossReference(true);
				result.add(item.create((IGenericContainer)editor.getData()));
			} catch(IPPObjectOperationException e) {
				LogUtil.logError(getClass(), "toCrossReference() "+source, e);
			}
		}
		return result;
	}

	/**
	 * Rename is delegated to ActionRegistry, which moves focus to title editing.
	 */
	public void rename(Control c) {
		ActionRegistry.focusTitleChange();
	}
	
	/**
	 * Moves each selected object to EditorView.scratchArea: its link is moved to the top of the
	 * drawing order, the object is removed from its parent, and the link is emptied. Each selected
	 * object needs a link in editor.reverse. The batch is stopped in the finally block.
	 */
	public void moveToPasteboard(Control c) {
		if(getData() == null)
			return;
	    try {
	    	DoManager.getInstance().startBackwardBatch();
			for(IObject data : editor.selection) {
				NavigationContainerLink link = (NavigationContainerLink)editor.reverse.get(data);
				link.moveAbove(null);
				data.getParent().remove(data, false);
				data.removeIObjectChangeListener(link);
				link.setData(null);
				link.focusLost(null);
				EditorView.scratchArea.add(data);
			}
			getParent().getParent().getParent().layout(true,true);
	    } finally {
	    	DoManager.getInstance().stopBackwardBatch();
	    }
	}
	
	/**
	 * Saves the attached object as a .template file chosen in a save dialog. The dialog starts in
	 * the last used templates folder when the templates directory option is empty, else in that
	 * option's folder. A null result means the dialog was cancelled and nothing is saved.
	 */
	public void saveAsTemplate(Control c) {
		IObject data = (IObject)getData();
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		if("".equals(ProgramOptionsDialog.TEMPLATES_DIRECTORY_PATH))
			fd.setFilterPath(IPPCore.LAST_TEMPLATES_PATH);
		else
			fd.setFilterPath(ProgramOptionsDialog.TEMPLATES_DIRECTORY_PATH);
	    fd.setFilterExtensions(new String[] {"*.template"});
		String file = fd.open();
		if(file != null){
			File f = new File(file);
			if(f.exists()) {
				MessageDialog dialog = new MessageDialog(getShell(),
														 Messages.getString("editors.common.existsTemplate.title"), 
														 Messages.getString("editors.common.existsTemplate.message"), 
														 MessageDialog.TYPE_CONFIRM);
				// An existing file is only overwritten when the dialog returns YES.
				if(dialog.open() != MessageDialog.YES) 
					return;
			}
			data.saveAsTemplate(f);
			// The chosen file's folder is remembered as the start location for the next template save.
			IPPCore.LAST_TEMPLATES_PATH = f.getParent();
		}
	}
	
	/**
	 * Only cross-references are converted. The conversion runs as one DoManager operation that
	 * receives this link; the attached object is read again afterwards, then selected, focused,
	 * and the two conversion actions updated from it.
	 */
	public void convertToCopy(Control c) {
		IObject data = (IObject)getData();
		if(!data.isCrossReference())
			return;
		DoManager.getInstance().execute(new NavCntCovertToCopyOp(null,data,this));
		data = (IObject)getData();
		Vector<IObject> v = new Vector<IObject>();
		v.add(data);
		editor.setSelection(v);
		ActionRegistry.setFocusedComponent((Control)editor.reverse.get(data));
		convertToCopyAction.setEnabled(data != null && data.isCrossReference() && editor.selection.size() <= 1);
		convertToCrossReferenceAction.setEnabled(data != null && !data.isCrossReference() && editor.selection.size() <= 1);
		ActionRegistry.updateEditActions();
	}
	
	/**
	 * Sets the cross-reference flag, refreshes the display and actions, and then runs
	 * ConvertToCrossReferenceOperation, all inside one backward batch that is cancelled on an
	 * exception.
	 */
	public void convertToCrossReference(Control c) {
		DoManager.getInstance().startBackwardBatch();
		IObject data = null;
		try {
			data = (IObject)getData();
			data.setCrossReference(true);
			processData(data);
			convertToCopyAction.setEnabled(getData() != null && ((IObject)getData()).isCrossReference() 
					&& editor.selection.size() <= 1);
			convertToCrossReferenceAction.setEnabled(getData() != null && !((IObject)getData()).isCrossReference() && editor.selection.size() <= 1);
			ActionRegistry.updateEditActions();			
			ConvertToCrossReferenceOperation operation = new ConvertToCrossReferenceOperation(data);
			DoManager.getInstance().execute(operation);
		} catch(Exception e) {
			LogUtil.logError(getClass(), "convertToCrossReference() "+data, e);
			DoManager.getInstance().cancelBackwardBatch();
		} finally {
			DoManager.getInstance().stopBackwardBatch();
		}
	}
		
	/**
	 * Without an attached object the request is passed to the parent container's base when there
	 * is one. Otherwise the note dialog opens at the usual rectangle and the link repaints to show
	 * the note icon.
	 */
	public void insertNote(Control c) {
		if(((IObject)getData()) == null && getParent() instanceof NavigationContainer){ 
			NavigationContainer parent = (NavigationContainer)getParent();
			if(parent.base instanceof NavigationContainerBase){
				NavigationContainerBase base = parent.base;
				base.insertNote(c);
				return;
			}
		}
		toDisplay(getLocation());
		Rectangle notePosition = new Rectangle(toDisplay(75,27).x,toDisplay(75,27).y,260,100);
		MyNotesDialog.openNoteDialog((IObject)getData(),notePosition);
		redraw();
	}
	
	/**
	 * Same delegation as insertNote when no object is attached; otherwise opens the note dialog
	 * for the object at the same place.
	 */
	public void editNote(Control c) {
		if(((IObject)getData()) == null && getParent() instanceof NavigationContainer){ 
			NavigationContainer parent = (NavigationContainer)getParent();
			if(parent.base instanceof NavigationContainerBase){
				NavigationContainerBase base = parent.base;
				base.editNote(c);
				return;
			}
		}
		Rectangle notePosition = new Rectangle(toDisplay(75,27).x,toDisplay(75,27).y,260,100);
		MyNotesDialog.openNoteDialog((IObject)getData(),notePosition);
		redraw();		
	}
	
	/**
	 * Same delegation when empty; otherwise removes the note through MyNotesDialog and repaints so
	 * the note icon disappears.
	 */
	public void deleteNote(Control c) {
		if(((IObject)getData()) == null && getParent() instanceof NavigationContainer){ 
			NavigationContainer parent = (NavigationContainer)getParent();
			if(parent.base instanceof NavigationContainerBase){
				NavigationContainerBase base = parent.base;
				base.deleteNote(c);
				return;
			}
		}
		MyNotesDialog.deleteNote((IObject)getData());
		redraw();
	} 

	/**
	 * Marks each selected object done, one MarkAsDoneOperation each inside a single batch. It
	 * loops over a copy of the selection so changes to editor.selection during the operations
	 * can't disturb the iteration. The shell's redraw is off during the loop and turned back on in
	 * finally.
	 */
	public void markAsDone(Control c) {
	    try {
			getShell().setRedraw(false);
			IObject dt = (IObject)getData();
			Vector<IObject> sel = new Vector<IObject>();
			sel.addAll(editor.selection); 
    		DoManager.getInstance().startBackwardBatch();
			for(IObject obj : sel) {
		   		MarkAsDoneOperation operation = new MarkAsDoneOperation(Messages.getString("editors.common.markAsDone"),obj);
		   		DoManager.getInstance().execute(operation);
			} 	
			DoManager.getInstance().stopBackwardBatch();
	    } catch(Throwable t) {
	    	DoManager.getInstance().cancelBackwardBatch();
	    } finally {
	    	getShell().setRedraw(true);
	    }
	}
	
	/**
	 * Mirror of markAsDone using MarkAsNotDoneOperation; on an error the batch is cancelled
	 * instead of stopped.
	 */
	public void markAsNotDone(Control c) {
	    try {
			getShell().setRedraw(false);
			IObject dt = (IObject)getData();
			Vector<IObject> sel = new Vector<IObject>();
			sel.addAll(editor.selection); 
    		DoManager.getInstance().startBackwardBatch();
			for(IObject obj : sel) {
		   		MarkAsNotDoneOperation operation = new MarkAsNotDoneOperation(Messages.getString("editors.common.markAsNotDone"),obj);
				DoManager.getInstance().execute(operation);				
			} 	
			DoManager.getInstance().stopBackwardBatch();
	    } catch(Throwable t) {
	    	DoManager.getInstance().cancelBackwardBatch();
	    } finally {
	    	getShell().setRedraw(true);
	    }
	}
	
	/**
	 * A null event makes mouseDoubleClick skip the note icon test and open the object's editor.
	 */
	public void editSelected(Control c){
		mouseDoubleClick(null);
	}
	
	protected void checkSubclass () {}
	
	/**
	 * Releases what this link holds outside itself: both menus, the metadata listener registration
	 * and the focus listener on the parent; the editor reference is dropped last.
	 */
	public void widgetDisposed(DisposeEvent e){
		if(popup!=null && !popup.isDisposed()) {
		   popup.dispose();
		   popup = null;
		}
		if(pasteMenu!=null && !pasteMenu.isDisposed()) {
		  pasteMenu.dispose();
		  pasteMenu = null;
		}
		MetaDataManager.removeMetaDataListener(this);
		// The container outlives its links while it is disposed, and gets the focus then.
		getParent().removeFocusListener(this);
		editor = null;
	}
    
    /**
     * Each inner action adapts a registered interface to the command method of the enclosing link;
     * run() calls it with a null control.
     */
    public class  CutAction extends Action implements ICutAction {
		public void cut(Control c) {
			NavigationContainerLink.this.cut(c);
		}
		
		public void run() {
			cut(null);
		}
	}
	
    public class  CopyAction extends Action implements ICopyAction {
		public void copy(Control c) {
			NavigationContainerLink.this.copy(c);
		}
		
		public void run() {
			copy(null);
		}
	}
	
    public class  PasteAction extends Action implements IPasteAction {
		public void paste(Control c) {
			NavigationContainerLink.this.paste(c);
		}
		
		public void run() {
			paste(null);
		}
	}
	
    public class  DeleteAction extends Action implements IDeleteAction {
		public void delete(Control c) {
			NavigationContainerLink.this.delete(c);
		}
		
		public void run() {
			delete(null);
		}
	}
	
	public class  RenameAction extends Action implements IRenameAction {
		public void rename(Control c) {
			NavigationContainerLink.this.rename(c);
		}
		
		public void run() {
			rename(null);
		}
	}
	
    public class  MoveToPasteboardAction extends Action implements IMoveToPasteboardAction {
		public void moveToPasteboard(Control c) {
			NavigationContainerLink.this.moveToPasteboard(c);
		}
		
		public void run() {
			moveToPasteboard(null);
		}
	}
	
    public class  SaveAsTemplateAction extends Action implements ISaveAsTemplateAction {
		public void saveAsTemplate(Control c) {
			NavigationContainerLink.this.saveAsTemplate(c);
		}
		
		public void run() {
			saveAsTemplate(null);
		}
	}
	
    public class  ConvertToCopyAction extends Action implements IConvertToCopyAction {
		public void convertToCopy(Control c) {
			NavigationContainerLink.this.convertToCopy(c);
		}
		
		public void run() {
			convertToCopy(null);
		}
	}
	
    public class  ConvertToCrossReferenceAction extends Action implements IConvertToCrossReferenceAction {
		public void convertToCrossReference(Control c) {
			NavigationContainerLink.this.convertToCrossReference(c);
		}
		
		public void run() {
			convertToCrossReference(null);
		}
	}
    
    public class  InsertNoteAction extends Action implements IInsertNoteAction {
		public void insertNote(Control c) {
			NavigationContainerLink.this.insertNote(c);
		}
		
		public void run() {
			insertNote(null);
		}
	}
    
    public class  EditNoteAction extends Action implements IEditNoteAction {
		public void editNote(Control c) {
			NavigationContainerLink.this.editNote(c);
		}
		
		public void run() {
			editNote(null);
		}
	}
    
    public class  DeleteNoteAction extends Action implements IDeleteNoteAction {
		public void deleteNote(Control c) {
			NavigationContainerLink.this.deleteNote(c);
		}
		
		public void run() {
			deleteNote(null);
		}
	}
    
    public class  MarkAsDoneAction extends Action implements IMarkAsDoneAction {
		public void markAsDone(Control c) {
			NavigationContainerLink.this.markAsDone(c);
		}
		
		public void run() {
			markAsDone(null);
		}
	}
    
    public class  MarkAsNotDoneAction extends Action implements IMarkAsNotDoneAction {
		public void markAsNotDone(Control c) {
			NavigationContainerLink.this.markAsNotDone(c);
		}
		
		public void run() {
			markAsNotDone(null);
		}
	}
    
    public class  EditSelectedAction extends Action implements IEditSelectedAction {
		public void editSelected(Control c) {
			NavigationContainerLink.this.editSelected(c);
		}
		
		public void run() {
			editSelected(null);
		}
	}
    
    /**
     * Replaces the selection with all children of editor.lastContainer and toggles editor redraw
     * so the selection frames repaint; does nothing when there is no last container.
     */
    public void selectAll() {
    	if(editor.lastContainer != null) {
    		editor.selection.clear();
    		editor.selection.addAll(editor.lastContainer.getChildren());
    		editor.setRedraw(false);
    		editor.setRedraw(true);
    	}
    }
    
    public class  SelectAllAction extends Action implements ISelectAllAction {
		public void selectAll(Control c) {
			NavigationContainerLink.this.selectAll();
		}
		
		public void run() {
			selectAll(null);
		}
	}
    
	/**
	 * Reacts to changes of the object or its parent; after disposal it unsubscribes from the
	 * event's element instead of touching widgets.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		if(isDisposed()) {
			if(evt != null)
				evt.getElement().removeIObjectChangeListener(this);
			return;
		}
		processData((IObject)getData());
	}
   
	/**
	 * Undoable operation that sets the "done" property to "done" on execute and redo and clears it
	 * on undo. Errors are logged and reported as CANCEL_STATUS instead of thrown.
	 */
	private class MarkAsDoneOperation extends AbstractOperation implements IDoManagerOperation {
		private IObject obj;
		
		public MarkAsDoneOperation(String label,IObject obj) {
			super(label);
			// Joins DoManager's default undo context, the same one the batches in this class work
			// with.
			addContext(DoManager.getDefaultContext());
			this.obj = obj;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done", "done");
				// Execute, redo and undo all send a repaint request to the object's listeners,
				// because the link showing the object may be a different one.
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),
						obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1), obj.getListeners());
			} catch(Throwable th) {
				LogUtil.logError(getClass(), "execute() "+this,th);
				return Status.CANCEL_STATUS;		
			}
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done","done");
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),
						obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1), obj.getListeners());
			} catch(Throwable th) {
				LogUtil.logError(getClass(), "redo() "+this,th);
				return Status.CANCEL_STATUS;		
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
			obj.setIppProperty("done",null);
			IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),
					                                  		  obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1), obj.getListeners());
			} catch(Throwable th) {
				LogUtil.logError(getClass(), "undo() "+this,th);
				return Status.CANCEL_STATUS;		
			}
			return Status.OK_STATUS;			
		}
		
		/**
		 * Both report nothing: no object counts as changed and none as removed.
		 */
		public IObject getChangedIObject() {
			return null;
		}
		
		public List<IObject> getRemovedIObjects() {
			return null;
		}
		
		/**
		 * Log text made of the subtype, the slash-separated path and the property that was set.
		 */
		public String toString() {
			return "["+obj.getSubType()+"]["+ObjectUtil.getPath(obj,'/')+"][set ipp propery][done=true]";
		}
	}
	
	/**
	 * Inverse of MarkAsDoneOperation: execute and redo clear "done", undo sets it back to "done",
	 * with the same repaint requests sent to the object's listeners.
	 */
	private class MarkAsNotDoneOperation extends AbstractOperation implements IDoManagerOperation {
		private IObject obj;
		
		public MarkAsNotDoneOperation(String label,IObject obj) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.obj = obj;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done",null);
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),
						obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1), obj.getListeners());
				} catch(Throwable th) {
				LogUtil.logError(getClass(), "execute() "+this,th);
				return Status.CANCEL_STATUS;		
			}
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done",null);
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),
						obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1), obj.getListeners());
			} catch(Throwable th) {
				LogUtil.logError(getClass(), "redo() "+this,th);
				return Status.CANCEL_STATUS;		
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done","done");
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(),
						obj,IObjectEvent.Type.CF_REPAINT_REQUEST,-1), obj.getListeners());
			} catch(Throwable th) {
				LogUtil.logError(getClass(), "undo() "+this,th);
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
			return "["+obj.getSubType()+"]["+ObjectUtil.getPath(obj,'/')+"][set ipp propery][done=false]";
		}
	}

	/**
	 * Only passes through to Canvas.
	 */
	public void drawBackground(GC gc, int x, int y, int width, int height) {
		super.drawBackground(gc, x, y, width, height);
	}

	/**
	 * Shows the note text as a tooltip while the pointer is inside the note icon area and clears
	 * the tooltip elsewhere. The area starts past x = width-16*(icon count)+2 and uses strict
	 * bounds ending at height-16 plus the icon height.
	 */
	public void mouseMove(MouseEvent e) {
		IObject data = (IObject)getData();
		if(data != null) {
			int nt = hasNotes(data) ? 1 : 0;
			int dn = isReady(data) ? 1 : 0; 
			int cr = data.isCrossReference() ? 1 : 0;
			int width = getSize().x;
			int height = getSize().y;
			// just set tooltip to note image
			if(e.x > width-(16*(nt+dn+cr))+2
			   && e.x < width-(16*(nt+dn+cr))+notesImage.getImageData().width
			   && e.y > height-13
			   && e.y < height-16+notesImage.getImageData().height) {
				String notes = (String)data.getIppProperty("my notes constant");
				// A missing note gives an empty tooltip rather than none.
				setToolTipText(notes == null ? "" : notes);
			} else {
				setToolTipText(null);
			}
		}
	}

	/**
	 * Handles note events from MetaDataManager. A NOTE_OPEN_EVENT for this link's own object
	 * expands the parent container, repaints it and its base, and opens the note dialog;
	 * isDisposed is checked again before the final redraw. A NOTE_EDITED_EVENT repaints the link
	 * when the updated object and the attached one are identical after unwrapping any IWrapper on
	 * either side, so a wrapper and the object it wraps count as equal.
	 */
	public void iObjectStateChanged(MetaDataEvent evt) {
		if(evt.getType().equals(MetaDataEvent.Type.NOTE_OPEN_EVENT) && evt.getUpdated() != null && !isDisposed() 
		   && getData() == evt.getUpdated()) { 
			((NavigationContainer)getParent()).expanded = true;
			((NavigationContainer)getParent()).redraw();
			((NavigationContainer)getParent()).base.redraw();
			Rectangle notePosition = new Rectangle(toDisplay(75,27).x,toDisplay(75,27).y,260,100);
			MyNotesDialog.openNoteDialog(evt.getUpdated(),notePosition);
			if(!isDisposed())
				redraw();
		} else if(evt.getType().equals(MetaDataEvent.Type.NOTE_EDITED_EVENT) && evt.getUpdated() != null && !isDisposed() 
				   && ((evt.getUpdated() instanceof IWrapper) ? ((IWrapper)evt.getUpdated()).getRealObject() : evt.getUpdated()) == 
					   ((getData() instanceof IWrapper) ? ((IWrapper)getData()).getRealObject() : getData()) ) { 
				redraw();
		}
	}
}
