/*
 * Renders one grid element of a page editor as a framed tile and sends the user's edits on it back
 * into the object model. Binding an IObject through setData picks the button layout from the
 * object's operation kind, removes the widgets that layout does not use, registers this frame as
 * an object listener and calls processData. processData fills the title, buttons, status icons and
 * color strip, then recomputes which actions are enabled. Mouse handlers update the editor's
 * shared selection vector and its reverse map from objects to frames. The popup menu and the
 * registered action objects both dispatch to the same cut, copy, delete, convert, note and done
 * methods, which change the model inside DoManager backward batches; object events and done
 * marking come back through processData, which may replace the whole frame.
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
import com.zennotec.ipp.core.objects.IGridElement;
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
import org.eclipse.swt.graphics.RGB;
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

/**
 * A Canvas that is its own listener for focus, paint, mouse, menu selection and disposal, and that
 * also implements the edit action interfaces so it can be the target of copy, cut, delete and
 * rename.
 */
@SuppressWarnings("unchecked")
public class ControlFrameView extends Canvas implements FocusListener, PaintListener, MouseListener, 
						SelectionListener, DisposeListener, ICopyAction, ICutAction, IDeleteAction, 
						IRenameAction, IObjectListener, MetaDataListener {
	
	/**
	 * Thin strip at the top. processData sets its background from the object's icon color through
	 * getColor; it starts with the light line color.
	 */
	Composite lineComposite = null;
	ShortenedLabel title = null;
	
	/**
	 * Colors shared by every instance. The first constructor call creates them on its display, and
	 * the guard checks fLineLight alone, so all of them must be assigned together in that block.
	 */
	static Color fLineLight = null;
	static Color fLineBlind = null;
	static Color fLineScene = null;
	static Color fLineRTC = null;
	static Color fLineNeutral = null;
	static Color background = null;
	static Color fontColor = null;
	static Color activeColor = null;
	
	/**
	 * Fonts taken from FontsHolder when the shared colors are first created; headline styles the
	 * title and function styles the button labels.
	 */
	static Font headline = null;
	static Font function = null;
	
	/**
	 * Up to five button slots in one row. After setData a slot may be disposed, so any code that
	 * touches a slot has to stay within the slots the current layout keeps.
	 */
	FLabel button0 = null;
	FLabel button1 = null;
	FLabel button2 = null;
	FLabel button3 = null;
	FLabel button4 = null;

	/**
	 * Status icons in the bottom row: check shows while the object is marked done, link while it
	 * is a cross reference, and note while it has a note.
	 */
	Label check = null;
	Label link = null;
	Label note = null;
	
	/**
	 * Icon images loaded once through ResourceManager, together with the shared colors.
	 */
	private static Image referenceImage;
	private static Image notesImage;
	private static Image checkImage;
	
	/**
	 * Center image label for layouts that show a picture; setData disposes its parent composite
	 * for layouts that have none.
	 */
	Label picture = null;
	/**
	 * One drag source per control in this frame's widget tree, filled by addDragSources.
	 */
	Vector<DragSource> dragSources = new Vector<DragSource>();
	/**
	 * Context menu that createMenu rebuilds on each right click and that is disposed after any
	 * item is chosen. The item fields below point into the latest menu and may already be
	 * disposed, which is why the convert methods check isDisposed.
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
	 * Owning page editor. It is null when the frame is shown outside a page editor; then selection
	 * handling is skipped, and copy and done marking act only on this frame's own data.
	 */
	private PageEditor editor = null;
	
	/**
	 * Action objects registered with ActionRegistry in the constructor; updateActions keeps their
	 * enabled state in line with the current object and selection.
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
	 * Builds the widget tree, creates the action objects, registers them for this frame and
	 * subscribes to metadata events; nothing specific to an object is shown until setData is
	 * called. Rows from top to bottom: the color strip inside a white border, the title, the
	 * center picture, a five-column button row 26 pixels high, and a row of 13-pixel status icons.
	 */
	public ControlFrameView(Composite parent, int style, PageEditor editor) {
		super(parent, style);
		
		if (fLineLight==null) {
			fLineLight = new Color(getDisplay(), 0xFF, 0xFF, 0x00);
			fLineBlind = new Color(getDisplay(), 0x00, 0x99, 0xFF);
			fLineScene = new Color(getDisplay(), 0xFF, 0x33, 0x99);
			fLineRTC   = new Color(getDisplay(), 0xFF, 0x66, 0x00);
			fLineNeutral=new Color(getDisplay(), 0x99, 0x99, 0x99);
			activeColor= new Color(getDisplay(), 0xA1, 0xC8, 0xFD);
			background = new Color(getDisplay(), 0xCB, 0xDF, 0xFA);
			fontColor  = new Color(getDisplay(), 0x46, 0x4D, 0x50);
			headline = FontsHolder.ARIAL_11_BOLD;
			function = FontsHolder.ARIAL_12_BOLD;
			
			notesImage = ResourceManager.getImage("IP_note_13.png", null);
			checkImage = ResourceManager.getImage("IP_ready_13.png", null);
			referenceImage = ResourceManager.getImage("IP_reference_13.png", null);
		}
		
		this.editor = editor;
		
		convertToCopyAction=new ConvertToCopyAction();
		convertToCrossReferenceAction=new ConvertToCrossReferenceAction();
		saveAsTemplateAction=new SaveAsTemplateAction();
		markAsDoneAction=new MarkAsDoneAction();
		markAsNotDoneAction=new MarkAsNotDoneAction();
		cutAction=new CutAction();
		copyAction=new CopyAction();
		deleteAction=new DeleteAction();
		renameAction=new RenameAction();
		insertNoteAction=new InsertNoteAction();
		editNoteAction=new EditNoteAction();
		deleteNoteAction=new DeleteNoteAction();
		moveToPasteboardAction=new MoveToPasteBoardAction();
		selectAllAction=new SelectAllAction();
		// Select all is enabled at once; the enabled state of every other action is set later by
		// updateActions.
		selectAllAction.setEnabled(true);
		
		
		
		
		// Each action is tied to this frame under its interface type, so a global command for that
		// interface can reach this frame's implementation.
		ActionRegistry.registerAction(this,copyAction,ICopyAction.class);
		ActionRegistry.registerAction(this,cutAction,ICutAction.class);
		ActionRegistry.registerAction(this,deleteAction,IDeleteAction.class);
		ActionRegistry.registerAction(this,renameAction,IRenameAction.class);
		ActionRegistry.registerAction(this,moveToPasteboardAction,IMoveToPasteboardAction.class);
		ActionRegistry.registerAction(this,saveAsTemplateAction,ISaveAsTemplateAction.class);
		ActionRegistry.registerAction(this,convertToCopyAction,IConvertToCopyAction.class);
		ActionRegistry.registerAction(this,convertToCrossReferenceAction,IConvertToCrossReferenceAction.class);
		ActionRegistry.registerAction(this,insertNoteAction,IInsertNoteAction.class);
		ActionRegistry.registerAction(this,editNoteAction,IEditNoteAction.class);
		ActionRegistry.registerAction(this,deleteNoteAction,IDeleteNoteAction.class);
		ActionRegistry.registerAction(this, markAsDoneAction, IMarkAsDoneAction.class);
		ActionRegistry.registerAction(this, markAsNotDoneAction, IMarkAsNotDoneAction.class);
		ActionRegistry.registerAction(this, selectAllAction, ISelectAllAction.class);
		
		
		// The frame itself uses one column with no margins, so its rows stack without gaps.
		GridLayout gl = new GridLayout(1,false);
		gl.marginBottom=0;
		gl.marginHeight=0;
		gl.marginLeft=0;
		gl.marginRight=0;
		gl.marginTop=0;
		gl.marginWidth=0;
		gl.verticalSpacing=0;
		setLayout(gl);
		setBackground(background);
		// INHERIT_FORCE makes every child draw on the frame's background color, so labels do not
		// show as separate boxes.
		setBackgroundMode(SWT.INHERIT_FORCE);
		
		// White composite with a one-pixel margin around the 3-pixel color strip, which gives the
		// strip a white frame.
		Composite outerLineComposite = new Composite(this, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginBottom=0;
		gl.marginHeight=1;
		gl.marginLeft=0;
		gl.marginRight=0;
		gl.marginTop=0;
		gl.marginWidth=1;
		gl.verticalSpacing=0;
				
		outerLineComposite.setLayout(gl);
		outerLineComposite.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		outerLineComposite.setLayoutData(gd);
		
 		lineComposite = new Composite(outerLineComposite, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint=3;
		lineComposite.setBackground(fLineLight);
		lineComposite.setLayoutData(gd);
		
		// Two-column title row with a left margin of 3 pixels; only the title label is added to
		// it.
		Composite titleComposite = new Composite(this, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		titleComposite.setLayoutData(gd);
		gl = new GridLayout(2, false);
		gl.marginBottom=0;
		gl.marginHeight=0;
		gl.marginLeft=3;
		gl.marginRight=0;
		gl.marginTop=0;
		gl.marginWidth=0;
		gl.verticalSpacing=0;
		titleComposite.setLayout(gl);
		
		title = new ShortenedLabel(titleComposite, SWT.NONE);
		title.setFont(headline);
		title.setForeground(fontColor);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment=SWT.BEGINNING;
		// The negative indent pulls the title 2 pixels up toward the color strip.
		gd.verticalIndent=-2;
		title.setLayoutData(gd);
		
		Composite centerComposite = new Composite(this, SWT.NONE);
		gl = new GridLayout(3,false);
		gl.marginBottom=0;
		gl.marginHeight=0;
		gl.marginLeft=4;
		gl.marginRight=4;
		gl.marginTop=0;
		gl.marginWidth=0;
		gl.verticalSpacing=0;
		gl.horizontalSpacing=3;
		centerComposite.setLayout(gl);
		centerComposite.setLayoutData( new GridData(GridData.FILL_BOTH));
	
		// The picture label is centered and grabs spare space, so the center row takes up the
		// height the fixed-height rows leave over.
		picture = new Label(centerComposite, SWT.NONE);
		gd = new GridData();
		gd.grabExcessHorizontalSpace=true;
		gd.grabExcessVerticalSpace=true;
		gd.horizontalAlignment=GridData.CENTER;
		gd.verticalAlignment=GridData.CENTER;
		picture.setLayoutData(gd);
	
		// The button row starts with five columns; setData later lowers numColumns to match the
		// slots that remain.
		Composite buttonsComposite = new Composite(this, SWT.NONE);
		gl = new GridLayout(5,false);
		gl.marginBottom=0;
		gl.marginHeight=0;
		gl.marginLeft=4;
		gl.marginRight=4;
		gl.marginTop=0;
		gl.marginWidth=0;
		gl.verticalSpacing=0;
		gl.horizontalSpacing=3;
		buttonsComposite.setLayout(gl);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint=26;
		buttonsComposite.setLayoutData(gd);
		
		// Outer slots 0, 1, 3 and 4 are 55 pixels wide; slot 2 fills the remaining width.
		button0 = new FLabel(buttonsComposite);
		gd = new GridData();
		gd.widthHint=55;
		gd.heightHint=26;
		button0.setLayoutData(gd);
		button0.label.setText(Messages.getString("editors.screen.ControlFrameView.button0"));
		
		button1 = new FLabel(buttonsComposite);
		gd = new GridData();
		gd.widthHint=55;
		gd.heightHint=26;
		button1.setLayoutData(gd);
		button1.label.setText(Messages.getString("editors.screen.ControlFrameView.button1"));
	
		button2 = new FLabel(buttonsComposite);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint=26;
		button2.setLayoutData(gd);
		button2.label.setText(Messages.getString("editors.screen.ControlFrameView.button2"));
	
		button3 = new FLabel(buttonsComposite);
		gd = new GridData();
		gd.widthHint=55;
		gd.heightHint=26;
		button3.setLayoutData(gd);
		button3.label.setText(Messages.getString("editors.screen.ControlFrameView.button3"));
	
		button4 = new FLabel(buttonsComposite);
		gd = new GridData();
		gd.widthHint=55;
		gd.heightHint=26;
		button4.setLayoutData(gd);
		button4.label.setText(Messages.getString("editors.screen.ControlFrameView.button4"));

		Composite statusIcons = new Composite(this, SWT.NONE);
		gl = new GridLayout(4, false);
		gl.marginBottom=0;
		gl.marginHeight=0;
		gl.marginLeft=4;
		gl.marginRight=1;
		gl.marginTop=1;
		gl.marginWidth=0;
		gl.verticalSpacing=0;
		gl.horizontalSpacing=3;
		statusIcons.setLayout(gl);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		statusIcons.setLayoutData(gd);
		
		// Empty filler that takes the spare width, so the three icons sit at the right edge.
		Label fake = new Label(statusIcons, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint=13;
		fake.setLayoutData(gd);
		
		note = new Label(statusIcons, SWT.NONE);
		note.setImage(notesImage);
		gd = new GridData();
		gd.heightHint=13;
		gd.widthHint=13;
		note.setLayoutData(gd);
		
		check = new Label(statusIcons, SWT.NONE);
		check.setImage(checkImage);
		gd = new GridData();
		gd.heightHint=13;
		gd.widthHint=13;
		check.setLayoutData(gd);
		
		
		link = new Label(statusIcons, SWT.NONE);
		link.setImage(referenceImage);
		gd = new GridData();
		gd.heightHint=13;
		gd.widthHint=13;
		link.setLayoutData(gd);
							
		// Listeners are attached after all children exist, so addFocusListeners reaches every
		// child, including the note icon that the mouse handlers compare event sources against.
		layout(true);
		
		addDisposeListener(this);
		addFocusListeners(this);
		addDisposeListener(this);
		// listening on MetaDataEvents for note opening
		MetaDataManager.addMetaDataListener(this);
		
		
	}
	
	/**
	 * Builds a fresh popup from the current data and editor selection and sets each item's enabled
	 * state. It mirrors updateActions but computes everything separately, so a rule changed in one
	 * place needs the same change in the other. Later blocks override earlier ones: the template
	 * and overview cross reference checks at the end disable items whatever was set before.
	 */
	@SuppressWarnings("null")
	private void createMenu() {
		IObject data = (IObject)getData();
		// The previous popup is disposed before a new one is built, so each frame holds one menu
		// at a time.
		if (popup!=null && !popup.isDisposed()) popup.dispose();
		popup = new Menu(this);
		cut=new MenuItem(popup,SWT.NONE);
		cut.setText(Messages.getString("editors.common.cut"));
		cut.addSelectionListener(this);
		cut.setEnabled(editor!=null);
		
		copy=new MenuItem(popup,SWT.NONE);
		copy.setText(Messages.getString("editors.common.copy"));
		copy.addSelectionListener(this);
		
		moveToPasteboard=new MenuItem(popup,SWT.NONE);
		moveToPasteboard.setText(Messages.getString("editors.common.moveToPasteboard"));
		moveToPasteboard.addSelectionListener(this);
		// Disabled when the editor's paste vector already holds this object, or, in the loop
		// below, when any selected object is an application.
		moveToPasteboard.setEnabled(editor!=null&&editor instanceof PageEditor&&
									(editor.getData("paste")==null||((Vector<IObject>)editor.getData("paste")).indexOf(getData())<0));
		
		if (editor != null) {
			for(IObject obj : editor.selection) {
				if(obj instanceof IApplication)
					moveToPasteboard.setEnabled(false);
			}
		}
		
		new MenuItem(popup,SWT.SEPARATOR);
		saveAsTemplate=new MenuItem(popup,SWT.NONE);
		saveAsTemplate.setText(Messages.getString("editors.common.saveAsTemplate"));
		saveAsTemplate.addSelectionListener(this);
		
		convertToCopy=new MenuItem(popup,SWT.NONE);
		convertToCopy.setText(Messages.getString("editors.common.convertToCopy"));
		convertToCopy.addSelectionListener(this);
		
		convertToCrossReference=new MenuItem(popup,SWT.NONE);
		convertToCrossReference.setText(Messages.getString("editors.common.convertToCrossReference"));
		convertToCrossReference.addSelectionListener(this);
		
		new MenuItem(popup,SWT.SEPARATOR);
		delete=new MenuItem(popup,SWT.NONE);
		delete.setText(Messages.getString("editors.common.delete"));
		delete.addSelectionListener(this);
		
		rename=new MenuItem(popup,SWT.NONE);
		rename.setText(Messages.getString("editors.common.rename"));
		rename.addSelectionListener(this);
		// Rename needs at most one selected element; without an editor it is always allowed.
		rename.setEnabled(editor==null||editor.selection.size()<=1);
		
		new MenuItem(popup,SWT.SEPARATOR);
		insertNote=new MenuItem(popup,SWT.NONE);
		insertNote.setText(Messages.getString("editors.common.insertNote"));
		insertNote.addSelectionListener(this);
		// Note items share one rule: all are disabled for a multiple selection; otherwise insert
		// is offered only when there is no note, and edit and delete only when there is one.
		if(editor!=null&&editor.selection.size()>1){
			insertNote.setEnabled(false);
		}
		else{
			if(!MyNotesDialog.hasNote((IObject)this.getData()))
				insertNote.setEnabled(true);
			else
				insertNote.setEnabled(false);
		}
		
		editNote=new MenuItem(popup,SWT.NONE);
		editNote.setText(Messages.getString("editors.common.editNote"));
		editNote.addSelectionListener(this);
		
		if(editor!=null&&editor.selection.size()>1){
			editNote.setEnabled(false);
		}
		else{
			if(MyNotesDialog.hasNote((IObject)this.getData()))
				editNote.setEnabled(true);
			else
				editNote.setEnabled(false);				
		}
		
		deleteNote=new MenuItem(popup,SWT.NONE);
		deleteNote.setText(Messages.getString("editors.common.deleteNote"));
		deleteNote.addSelectionListener(this);
		
		if(editor!=null&&editor.selection.size()>1){
			deleteNote.setEnabled(false);
		}
		else{
			if(MyNotesDialog.hasNote((IObject)this.getData()))
				deleteNote.setEnabled(true);
			else
				deleteNote.setEnabled(false);				
		}
		
		markAsDone = new MenuItem(popup, SWT.NONE);
		markAsDone.setText(Messages.getString("editors.common.markAsDone"));
		markAsDone.addSelectionListener(this);
		markAsDone.setEnabled(!isReady((IObject)this.getData()));

		markAsNotDone = new MenuItem(popup, SWT.NONE);
		markAsNotDone.setText(Messages.getString("editors.common.markAsNotDone"));
		markAsNotDone.addSelectionListener(this);
		markAsNotDone.setEnabled(isReady((IObject)this.getData()));

		
		new MenuItem(popup,SWT.SEPARATOR);
		print = new MenuItem(popup, SWT.NONE);
		print.setText(Messages.getString("editors.common.print"));
		print.addSelectionListener(this);
		new MenuItem(popup,SWT.SEPARATOR);
		help=new MenuItem(popup,SWT.NONE);
		help.setText(Messages.getString("editors.common.help"));
		help.addSelectionListener(this);
		

		IObject dt = (IObject)getData();
	
		// Saving as a template needs support from the object and a single selection.
		saveAsTemplate.setEnabled(dt.isTemplateSupported()&&(editor==null||editor.selection.size()<=1));
		
		// parentTemplate blocks both convert items when the object's parent is a template.
		boolean parentTemplate = ((IObject)getData()).getParent()!=null&&((IObject)getData()).getParent().isTemplate();
		convertToCrossReference.setEnabled(!parentTemplate&&dt.isCrossReferenceSupported()&&!dt.isCrossReference()&&(editor==null||editor.selection.size()<=1));
		
		// checkConvertToCopy asks the navigation code whether the object may be converted within
		// the panel that EditorArea returns for it.
		boolean checkConvertToCopy=NavigationContainerBase.checkConvertToCopy((IObject)this.getData(), EditorArea.getPanel(
				(IObject)this.getData()));
		
		convertToCopy.setEnabled(!parentTemplate&&dt.isCrossReference()&&(editor==null||
									editor.selection.size()<=1)&&checkConvertToCopy);
		
		// A template object cannot be converted, saved as a template, cut, copied or deleted.
		if (data.isTemplate()) {
			convertToCopy.setEnabled(false);
			convertToCrossReference.setEnabled(false);
			saveAsTemplate.setEnabled(false);
			cut.setEnabled(false);
			copy.setEnabled(false);
			delete.setEnabled(false);
		}
		
		// A cross reference with no parent counts as an overview entry: it may be copied but not
		// cut, deleted or converted to a copy.
		boolean overviewCR= ((IObject)getData()).getParent()==null&&
								((IObject)getData()).isCrossReference();
		
		if(overviewCR){
			cut.setEnabled(false);
			delete.setEnabled(false);
			convertToCopy.setEnabled(false);
		}		
	}

	/**
	 * Recursively adds this frame as focus, paint and mouse listener on itself and every
	 * descendant. Clicks and repaints on any child therefore reach this frame's handlers, and
	 * e.getSource tells which child was hit.
	 */
	private void addFocusListeners(Control control) {
		control.addFocusListener(this);
		control.addPaintListener(this);
		control.addMouseListener(this);
		if (control instanceof Composite) {
			Control ca[] = ((Composite)control).getChildren();
			for (int i=0; i<ca.length; i++)
				addFocusListeners(ca[i]);
		}	
	}	
	
	/**
	 * Grid span last applied by setData, with zero stored as one; processData compares new values
	 * with these to decide whether the frame must be rebuilt.
	 */
	int width=1;
	int height=1;
	/**
	 * Layout kind last applied; objects that are not operations keep the middle button layout.
	 */
	private IOperation.LTKeys layout = IOperation.LTKeys.MIDDLE_BUTTON_LAYOUT;
	/**
	 * Object bound by setData. It is kept so that its change listener can be removed when new data
	 * arrives or the frame is disposed.
	 */
	IObject data = null;
	/**
	 * Binds an IObject to this frame. It swaps the change listener, records the object in the
	 * editor's reverse map, reads span and layout from the unwrapped object, publishes the grid
	 * position, prunes the button row for the layout, and fills everything through processData.
	 * Values that are not IObjects, null included, return before anything changes. Pruning
	 * disposes widgets, so the set of slots can only shrink; a change of layout kind is handled by
	 * processData rebuilding the frame.
	 */
	public void setData(Object data) {
		if (!(data instanceof IObject)) return;
		if (this.data!=null) {
			this.data.removeIObjectChangeListener(this);
		}
		
		this.data=(IObject)data;
		super.setData(data);
		// The reverse map lets editor code find the frame of a selected object, as cut, delete and
		// markAsDone do.
		if (editor!=null) editor.reverse.put((IObject)data, this);
		
		// Span and layout come from the real object behind a wrapper, while the wrapper itself
		// stays this frame's data.
		IObject dt = (data instanceof IWrapper)?((IWrapper)data).getRealObject():(IObject)data;
		if (dt instanceof IOperation)
			layout = ((IOperation)dt).getLayoutKind();
		width = ((IGridElement)dt).getWidth();
		height = ((IGridElement)dt).getHeight();
		// A zero span counts as one cell, so the frame always covers at least one grid cell.
		if (width==0) width=1;
		if (height==0) height=1;
		
		
		//Seteo la info en el MAD
		
		int x=(Integer)getParent().getData("x");
		// The parent grid cell carries its x and y as widget data under "x" and "y"; these must be
		// set before setData runs, or the Integer unboxing fails.
		int y=(Integer)getParent().getData("y");
		
		// The navigation index is 4*y+x; for example x=1, y=2 gives 9. The same cell position is
		// then stored on the object as pasteX and pasteY.
		ActionRegistry.setNavigatedComponent(this, 5, 2, 4*y+x, x, y);
		
		
		((IObject)getData()).setIppProperty("pasteX", x);
		((IObject)getData()).setIppProperty("pasteY", y);
		
		((GridLayout)button2.getParent().getLayout()).numColumns=5;
		// Each layout block removes the slots it does not use. dispose takes a slot out of the
		// grid, while setVisible(false) keeps its cell; so MIDDLE_BUTTON_LAYOUT keeps hidden slots
		// 1 and 3 as spacers on either side of slot 2 in three columns.
		if (layout == IOperation.LTKeys.MIDDLE_BUTTON_LAYOUT) {
			button0.dispose();
			button1.setVisible(false);
			button3.setVisible(false);
			button4.dispose();
			if (!picture.isDisposed()) {
				picture.getParent().dispose();
			}
			((GridLayout)button2.getParent().getLayout()).numColumns=3;
		}
		
		// Two-button layout: slots 1 and 3 are used, and slot 2 is hidden but still holds the
		// middle column.
		if (layout == IOperation.LTKeys.AND_BUTTONS_LAYOUT) {
			button0.dispose();
			button2.setVisible(false);
			button4.dispose();
			if (!picture.isDisposed()) {
				picture.getParent().dispose();
			}
			((GridLayout)button2.getParent().getLayout()).numColumns=3;
		}
		
		if (layout == IOperation.LTKeys.THREE_BUTTON_LAYOUT) {
			button0.dispose();
			button4.dispose();
			if (!picture.isDisposed()) {
				picture.getParent().dispose();
			}
			((GridLayout)button2.getParent().getLayout()).numColumns=3;
		}
		
		// Value text keeps the picture row; only the two outer slots go.
		if (layout == IOperation.LTKeys.VALUE_TEXT_LAYOUT) {
			button0.dispose();
			button4.dispose();
			((GridLayout)button2.getParent().getLayout()).numColumns=3;
		}
		
		// Scene list keeps the five columns set above; processData hides the three remaining slots
		// and fills the picture.
		if (layout == IOperation.LTKeys.SCENE_LIST_LAYOUT) {
			button0.dispose();
			button4.dispose();
		}
		
		// Room temperature leaves only slot 2, in a single column.
		if (layout == IOperation.LTKeys.ROOM_TEMPERATURE_LAYOUT) {
			button0.dispose();
			button1.dispose();
			button3.dispose();
			button4.dispose();
			button2.getParent().layout(true);
			((GridLayout)button2.getParent().getLayout()).numColumns=1;
		}
		
		// Slider layouts keep four slots in play. The unused outer slot is hidden and excluded
		// rather than disposed, so processData can still change its layout data.
		if (layout == IOperation.LTKeys.SLIDER_LAYOUT_LEFT) {
			button4.setVisible(false);
			((GridData)button4.getLayoutData()).exclude=true;
			if (!picture.isDisposed()) {
				picture.getParent().dispose();
			}
			((GridLayout)button2.getParent().getLayout()).numColumns=4;
		}
		
		if (layout == IOperation.LTKeys.SLIDER_LAYOUT_RIGHT) {
			button0.setVisible(false);
			((GridData)button0.getLayoutData()).exclude=true;
			if (!picture.isDisposed()) {
				picture.getParent().dispose();
			}
			((GridLayout)button2.getParent().getLayout()).numColumns=4;
		}
		
		if (layout == IOperation.LTKeys.WIDE_BUTTON_LAYOUT) {
			button0.dispose();
			button1.dispose();
			button3.dispose();
			button4.dispose();
			if (!picture.isDisposed()) {
				picture.getParent().dispose();
			}
			
			// The single button fills the whole row.
			button2.setLayoutData(new GridData(GridData.FILL_BOTH));
			((GridLayout)button2.getParent().getLayout()).numColumns=1;
		}
		
		// After pruning, the whole subtree is laid out again; the change listener is then added to
		// the unwrapped object before the first refresh.
		layout(true, true);
		dt.addIObjectChangeListener(this);
		processData(dt);
	}	
	/**
	 * Recomputes the enabled state of every registered action from the bound object, its parent
	 * and the editor selection, then asks ActionRegistry to refresh the edit actions. It runs at
	 * the end of processData and on every mouse release, so it follows any selection change this
	 * frame makes.
	 */
	void updateActions(){
		IObject dt = (IObject)getData();
		boolean template = ((IObject)getData()).isTemplate();
		boolean parentTemplate = ((IObject)getData()).getParent()!=null&&((IObject)getData()).getParent().isTemplate();
		boolean overviewCR= ((IObject)getData()).getParent()==null&&((IObject)getData()).isCrossReference();
		// Move to pasteboard starts enabled unless the object is already in the editor's paste
		// vector; the following checks also require an editor and no selected application.
		moveToPasteboardAction.setEnabled(editor==null||editor.getData("paste")==null||((Vector<IObject>)editor.getData("paste")).indexOf(getData())<0);	
		
		saveAsTemplateAction.setEnabled(!template);
		boolean checkConvertToCopy=NavigationContainerBase.checkConvertToCopy((IObject)this.getData(), EditorArea.getPanel(
				(IObject)this.getData()));
		moveToPasteboardAction.setEnabled(moveToPasteboardAction.isEnabled()&&editor!=null&&editor instanceof PageEditor);
		if (editor != null) {
			for(IObject obj : editor.selection) {
				if(obj instanceof IApplication)
					moveToPasteboardAction.setEnabled(false);
			}
		}
		// Objects that are not templates get the same rules as the popup items; a template
		// disables every edit and convert action.
		if (!template) {
			copyAction.setEnabled(true);
			cutAction.setEnabled(editor!=null&&!overviewCR);
			deleteAction.setEnabled(!overviewCR);
			// Unlike the menu item, the rename action needs an editor and a non-null selection of
			// at most one element.
			boolean isSingleSelection=editor!=null&&editor.selection!=null&&editor.selection.size()<=1;
			renameAction.setEnabled(isSingleSelection);
			convertToCopyAction.setEnabled(!overviewCR&&!parentTemplate&&((IObject)getData()).isCrossReference()&&(editor==null||editor.selection.size()<=1)&&checkConvertToCopy);
			convertToCrossReferenceAction.setEnabled(!parentTemplate&&((IObject)getData()).isCrossReferenceSupported()&&!((IObject)getData()).isCrossReference()&&(editor==null||editor.selection.size()<=1));
		}else{
			copyAction.setEnabled(false);
			cutAction.setEnabled(false);
			deleteAction.setEnabled(false);		
			renameAction.setEnabled(false);
			convertToCopyAction.setEnabled(false);
			convertToCrossReferenceAction.setEnabled(false);
		}
		
		// Here a note is detected by the "my notes constant" property being non-empty, whereas the
		// menu asks MyNotesDialog.hasNote.
		IObject obj = (IObject) getData();
		String text = (String) obj.getIppProperty("my notes constant");
		if (text != null && !text.equals("")) {
			insertNoteAction.setEnabled(false);
			editNoteAction.setEnabled(true);
			deleteNoteAction.setEnabled(true);
		} else {
			insertNoteAction.setEnabled(true);
			editNoteAction.setEnabled(false);
			deleteNoteAction.setEnabled(false);
		}

		// A multiple selection overrides the note and template states just set.
		if(editor!=null&&editor.selection.size()>1){
			insertNoteAction.setEnabled(false);	
			editNoteAction.setEnabled(false);	
			deleteNoteAction.setEnabled(false);	
			saveAsTemplateAction.setEnabled(false);	
		}
		
		markAsDoneAction.setEnabled(!isReady((IObject)this.getData()));
		markAsNotDoneAction.setEnabled(isReady((IObject)this.getData()));
		
		ActionRegistry.updateEditActions();
		
	}
	
	/**
	 * Resolves a button icon from a property. The current value, or the default when the current
	 * value is null, is turned into a string and looked up in ImageGroupHolder. Blank text, the
	 * string "null" and "No icon" all give null, so the button shows no image.
	 */
	public static Image getImage(PropertyDescriptor prop, IObject operationData) {
		String value = ""+(prop.getCurrentValue(operationData)==null?prop.getDefaultValue(operationData):prop.getCurrentValue(operationData));
		String image = null;
		if (value!=null && value.trim().length()!=0) image=value;
		if (image!=null && !value.equals("null") && !"No icon".equals(value))
			return ImageGroupHolder.getImage(image, prop);
		return null;
	}		
	
	/**
	 * Refreshes the frame from the object. If the span or layout kind differs from what setData
	 * applied, the frame is replaced through the editor and the method stops; otherwise the title,
	 * status icons, layout buttons, color strip and actions are updated. Example: an object
	 * resized from 1x1 to 2x1 gives a new width, so this frame is removed from the grid and
	 * disposed, and createGridElement is asked for a 2x1 element at the same x and y.
	 */
	private void processData(IObject dt) {
		// The local layout shadows the field, so the new value can be compared with the applied
		// one.
		IOperation.LTKeys layout = IOperation.LTKeys.MIDDLE_BUTTON_LAYOUT;
						
		if (dt instanceof IWrapper)
			dt = ((IWrapper)dt).getRealObject();
		
		if (dt instanceof IOperation)
			layout = ((IOperation)dt).getLayoutKind();
		
		int width = ((IGridElement)dt).getWidth();
		int height = ((IGridElement)dt).getHeight();
		
		if (width==0) width=1;
		if (height==0) height=1;
		
		if (editor!=null && (this.width!=width || this.height!=height || layout!=this.layout)) {
			int x=(Integer)getParent().getData("x");
			int y=(Integer)getParent().getData("y");
			
						
			dt = (IObject)getData();
			// If the editor refuses the new span at this position, the frame is left as it is.
			if (!editor.canAdd(dt, x, y, true)) return;
			
			if (editor != null) {
				// After dispose this frame must not be touched again, which is why the method
				// returns right after.
				editor.deleteGridElement(this, this.width, this.height);
				dispose();			
				editor.createGridElement(dt, x, y, width, height);				
			} else {
				Composite parent = getParent();
				ControlFrameView cfv = new ControlFrameView(parent, SWT.NONE, null);
				cfv.setData(dt);
				cfv.setLayoutData(getLayoutData());
				dispose();
				parent.layout(true, true);
			}
			return;
		}
		
		// Objects flagged IPP.HideInEditor keep their previous title text.
		Object hideProp = dt.getIppProperty("IPP.HideInEditor");
		if(hideProp == null || !((Boolean)hideProp).booleanValue()){
			title.setText(ampText(""+dt.getName()));	
		}
		// The note icon and its tool tip are refreshed on every call, so they reflect the note
		// that exists now.
		note.setVisible(hasNotes(dt));
		
		if(hasNotes(dt))
			note.setToolTipText((String)dt.getIppProperty("my notes constant"));
		
		check.setVisible(isReady(dt));
		
		// Each layout fills only the slots setData kept; slot index 6 stands for the center
		// picture.
		if (layout==IOperation.LTKeys.MIDDLE_BUTTON_LAYOUT) 
			setupButton(button2, 2, dt); 
		if (layout==IOperation.LTKeys.AND_BUTTONS_LAYOUT) { 
			setupButton(button1, 1, dt);
			setupButton(button3, 3, dt);
		}
		if(layout==IOperation.LTKeys.WIDE_BUTTON_LAYOUT)
			setupButton(button2, 2, dt); 
		if(layout==IOperation.LTKeys.ROOM_TEMPERATURE_LAYOUT){
			setupButton(button2, 2, dt); 
			setupButton(picture, 6, dt);
		}
		if (layout==IOperation.LTKeys.THREE_BUTTON_LAYOUT) {
			setupButton(button1, 1, dt);
			setupButton(button2, 2, dt);
			setupButton(button3, 3, dt);
		}
		if (layout==IOperation.LTKeys.VALUE_TEXT_LAYOUT) {
			button1.setVisible(false);
			setupButton(button2, 2, dt);
			button3.setVisible(false);
			setupButton(picture, 6, dt);
		}
		if (layout==IOperation.LTKeys.SCENE_LIST_LAYOUT) {
			button1.setVisible(false);
			button2.setVisible(false);
			button3.setVisible(false);
			setupButton(picture, 6, dt);			
		}
		// Slider layouts set visibility and exclusion again on every refresh, because setupButton
		// makes any slot it fills visible.
		if (layout==IOperation.LTKeys.SLIDER_LAYOUT_RIGHT) {			
			button0.setVisible(false);
			((GridData)button0.getLayoutData()).exclude=true;
			setupButton(button1, 1, dt);
			setupButton(button2, 2, dt);
			button3.setVisible(false);
			button4.setVisible(false);
			((GridData)button3.getLayoutData()).exclude=true;
			((GridData)button4.getLayoutData()).exclude=true;
		}
		if (layout==IOperation.LTKeys.SLIDER_LAYOUT_LEFT) {
			button4.setVisible(true);
			((GridData)button4.getLayoutData()).exclude=false;
			button0.setVisible(false);
			((GridData)button0.getLayoutData()).exclude=true;
			setupButton(button1, 1, dt);
			setupButton(button2, 2, dt);
			setupButton(button3, 3, dt);
			setupButton(button4, 4, dt);
		}
		
		// The strip color comes from the object's icon. The check icon is excluded from layout
		// while the object is not done, so the remaining icons close the gap.
		lineComposite.setBackground(getColor(dt));
		((GridData)check.getLayoutData()).exclude=!isReady(dt);
		
		link.setVisible(dt.isCrossReference()); 
		((GridData)link.getLayoutData()).exclude=!dt.isCrossReference();
		// The icon row and then the whole frame are laid out again before the action states are
		// recomputed.
		link.getParent().layout(true);
		layout(true, true);
		updateActions();
	}	
	
	/**
	 * Color that getColor made for the strip; this frame owns it and disposes it when it is
	 * replaced and in widgetDisposed.
	 */
	Color flColor = null;
	/**
	 * Takes the object's library icon named by its libicon property, reads the pixel seven columns
	 * in from the right edge and two rows down, and maps it through the image palette to an RGB.
	 * On a 13-pixel-wide icon the sample is at x=6, y=2. Any failure on the way, such as a missing
	 * image, is logged and answered with the neutral gray line color.
	 */
	private Color getColor(IObject dt) {
		try {
			// gets the "supposed" icon of the object, relying in the libicon property
			// gets the image supposed to be in the upper-right corner
			// and finally gets the RGB color of an interior point on that image
			Image im = ResourceManager.getImage(""+dt.getIppProperty("com.zennotec.ipp.objects.operations.libicon"), null);
			int pixel = im.getImageData().getPixel(im.getImageData().width-7,2);
			
			RGB rg = im.getImageData().palette.getRGB(pixel);
			
			// The previous color is released before a new one is allocated, because each SWT Color
			// holds a system resource.
			if (flColor!=null) flColor.dispose();
			flColor = new Color(getDisplay(), rg);
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "getColor() "+dt, t);
			return fLineNeutral;
		}
		return flColor;
	}

	/**
	 * Fills one FLabel slot from the operation's static button descriptors; the kind descriptor
	 * for the index chooses text, icon or blank. Text comes from the text descriptor's current
	 * value, or the operation default when there is no descriptor, with ampersands doubled. Icons
	 * come from getImage or the default image. A NullPointerException in the outer block falls
	 * back to the defaults for the kind found so far, or to text when none was found.
	 */
	static void setupButton(FLabel  button, int index, IObject dt){
	    IOperation.PDKeys pdKind = null;
	    try { 
	    	// Objects that are not operations are left untouched; the wrapper check only runs on
	    	// an object that passed this test.
	    	if (!(dt instanceof IOperation)) return;
	    	if (dt instanceof IWrapper) dt = ((IWrapper)dt).getRealObject();
	    	Object stateKind = ((IOperation)dt).getPropertyDescriptor(IOperation.PDKeys.STATIC_BUTTON_KIND, index);
	    	if (stateKind instanceof IOperation.PDKeys) pdKind=(IOperation.PDKeys)stateKind;
            // Making the slot visible here undoes any hiding from an earlier refresh.
            button.setVisible(true);
            if(pdKind == IOperation.PDKeys.STATIC_BUTTON_TEXT){
                Image old = button.getImage();
                if(old != null) {
                	button.setImage(null);
                }
                Object pd = ((IOperation)dt).getPropertyDescriptor(IOperation.PDKeys.STATIC_BUTTON_TEXT, index);
                if(pd != null)
                    button.setText(ampText(((PropertyDescriptor)pd).getCurrentValue(dt).toString()));
                else
                    button.setText(ampText(((IOperation)dt).getDefaultButtonText(index)));
            } else
            if(pdKind == IOperation.PDKeys.STATIC_BUTTON_ICON){
                button.setText("");
                // An icon failure is logged and leaves the slot with empty text, without falling
                // back to the default image.
                try {
                    Object pd = ((IOperation)dt).getPropertyDescriptor(IOperation.PDKeys.STATIC_BUTTON_ICON, index);
                    Image nw = null;
                    if(pd != null) {
                    	nw = getImage((PropertyDescriptor)pd,dt);
                    }
                    else {
                        nw = ((IOperation)dt).getDefaultButtonImage(index);
                    }
                    button.setImage(nw);
                } catch (Throwable t) {
        			LogUtil.logError(ControlFrameView.class, "setupButton() index: "+index + " object: " + dt, t);
                }
            } else
            	button.setText("");
        } catch (NullPointerException e){
            if(pdKind == IOperation.PDKeys.STATIC_BUTTON_ICON){
                button.setText("");
                button.setImage(((IOperation)dt).getDefaultButtonImage(index));
            } else {
                Image old = button.getImage();
                if(old != null) button.setImage(null);
                button.setText(ampText(((IOperation)dt).getDefaultButtonText(index)));              
            }
        }
	}
	
	/**
	 * Escapes ampersands so that an SWT label does not take them as mnemonic markers: each '&'
	 * becomes '&&'. Trace for "R&D": the first '&' is at index 1, so "R" and "&&" are appended and
	 * prev becomes 2; no further '&' is found, and the tail "D" gives "R&&D". Null, or text
	 * without any '&', is returned as it is.
	 */
	static String ampText(String text) {
		if (text==null || text.indexOf('&')<0) return text;
		StringBuffer result = new StringBuffer();
		int prev=0;
		// prev marks the first character not yet copied, and each search starts from it. For
		// "A&&": '&' at 1 gives "A&&" with prev=2, '&' at 2 adds "&&" with prev=3, and the result
		// is "A&&&&".
		for (int i=text.indexOf('&'); i>=0; i=text.indexOf('&', prev)) {
			result.append(text.substring(prev, i));
			result.append("&&");
			prev=i+1;
		}
		if (prev<text.length()) result.append(text.substring(prev));
		return result.toString();
	}
	
	/**
	 * Same procedure for a plain Label such as the center picture, except that the object is not
	 * unwrapped before the descriptors are read.
	 */
	static void setupButton(Label button, int index, IObject dt){
	    IOperation.PDKeys pdKind = null;
	    try { 
	    	if (!(dt instanceof IOperation)) return;
	    	Object stateKind = ((IOperation)dt).getPropertyDescriptor(IOperation.PDKeys.STATIC_BUTTON_KIND, index);
	    	if (stateKind instanceof IOperation.PDKeys) pdKind=(IOperation.PDKeys)stateKind;
            button.setVisible(true);
            if(pdKind == IOperation.PDKeys.STATIC_BUTTON_TEXT){
                Image old = button.getImage();
                if(old != null) button.setImage(null);
                Object pd = ((IOperation)dt).getPropertyDescriptor(IOperation.PDKeys.STATIC_BUTTON_TEXT,
                        index);
                if(pd != null)
                    button.setText(ampText(((PropertyDescriptor)pd).getCurrentValue(dt).toString()));
                else
                    button.setText(ampText(((IOperation)dt).getDefaultButtonText(index)));
            } else
            if(pdKind == IOperation.PDKeys.STATIC_BUTTON_ICON){
                button.setText("");
                try {
                    Object pd = ((IOperation)dt).getPropertyDescriptor(IOperation.PDKeys.STATIC_BUTTON_ICON,
                            index);
                    Image nw = null;
                    if(pd != null)
                        nw = getImage((PropertyDescriptor)pd,dt);
                    else
                        nw = ((IOperation)dt).getDefaultButtonImage(index);
                    button.setImage(nw);
                } catch (Throwable t) {
        			LogUtil.logError(ControlFrameView.class, "setupButton()/1 index: "+index + " object: " + dt, t);
                }
            } else
            	button.setText("");
        } catch (NullPointerException e){
            if(pdKind == IOperation.PDKeys.STATIC_BUTTON_ICON){
                button.setText("");
                button.setImage(((IOperation)dt).getDefaultButtonImage(index));
            } else {
                Image old = button.getImage();
                if(old != null) button.setImage(null);
                button.setText(ampText(((IOperation)dt).getDefaultButtonText(index)));              
            }
        }
	}
	        
	/**
	 * The done state is whether the bound object of this frame has any value for the "done"
	 * property.
	 */
	private boolean isReady(IObject dt) {
		return !(((IObject)getData()).getIppProperty("done")==null);
	}

	/**
	 * Asks MyNotesDialog about the object held in the data field.
	 */
	private boolean hasNotes(IObject dt) {
		return MyNotesDialog.hasNote(data);
	}

	/**
	 * Replaces the recorded drag sources with a new set over this frame and all its descendants,
	 * all using the given listener.
	 */
	public void addDragSources(DragSourceListener listener) {
		dragSources.clear();	
		addDragSources(this, listener);
	}

	private void addDragSources(Control parent, DragSourceListener listener) {
		// Each control gets its own DragSource that allows copy or move with text transfer; the
		// listener decides what is dragged.
		dragSources.add(new DragSource(parent, DND.DROP_COPY | DND.DROP_MOVE));
		dragSources.elementAt(dragSources.size()-1).setTransfer(new Transfer[] {TextTransfer.getInstance()});
		dragSources.elementAt(dragSources.size()-1).addDragListener(listener);
		if (parent instanceof Composite) {
			Control ca[] = ((Composite)parent).getChildren();
			for (int i=0; i<ca.length; i++)
				addDragSources(ca[i], listener);
		}	
	}
	
	/**
	 * A paint event from any descendant draws the selection outline again onto that descendant's
	 * GC.
	 */
	@Override
	public void paintControl(PaintEvent e) {
		run(e.gc, (Control)e.getSource()); 
	}
	
	/**
	 * True between focusGained and focusLost; the outline uses it only when there is no editor.
	 */
	boolean focused = false; 
	
	@Override
	public void focusGained(FocusEvent e) {
		focused=true;
		// Toggling redraw triggers a repaint of the frame; the outline is then drawn onto every
		// child.
		setRedraw(false);
		setRedraw(true);
		run2(this);
	}
	
	@Override
	public void focusLost(FocusEvent e) {
		focused=false;
		if(editor != null) {
			// loosingFocus is raised now and cleared by a runnable queued on the UI thread, so it
			// stays true only until the events already queued are handled, unless changeSelection
			// clears it first.
			editor.loosingFocus=true;
			getDisplay().asyncExec(new Runnable() {
				public void run() { if(editor.loosingFocus) { editor.loosingFocus=false;}}});
		}
		run2(this);
		setRedraw(false);
		setRedraw(true);
	}

	/**
	 * Draws the outline on this control and then, recursively, on each descendant, each with its
	 * own temporary GC that is disposed once its children are done.
	 */
	public void run2(Control parent) {
		GC gc = new GC(parent);
		run(gc, parent);
		if (parent instanceof Composite) {
			Control ca[] = ((Composite)parent).getChildren();
			for (int i=0; i<ca.length; i++) {
				run2(ca[i]); 
			}
		}
		if (!gc.isDisposed()) gc.dispose();
	}
	
	/**
	 * Draws the selection outline of this frame onto the child's GC: two dark blue rectangles one
	 * pixel apart and a white one inside them. It is shown when the frame has focus and no editor,
	 * or when the editor selection contains its object.
	 */
	@SuppressWarnings("null")
	public void run(GC gc, Control child) {
		if (editor==null && focused||(editor!=null && editor.selection.contains(getData()))) {
                // The offset maps this frame's origin into child coordinates. Example: frame at
                // display (100,40) and child at (110,50) give x=-10, y=-10, so the rectangles
                // follow the frame's border, clipped to the frame's size.
                int x=toDisplay(0,0).x-child.toDisplay(0,0).x;
                int y=toDisplay(0,0).y-child.toDisplay(0,0).y;
                int width=getSize().x;
                int height=getSize().y;
                
                gc.setClipping(x,y,width,height);
                
                gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
                gc.drawRectangle(x,y,width-1,height-1);
                gc.drawRectangle(x+1,y+1,width-3,height-3);
                gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
                gc.drawRectangle(x+2,y+2,width-5,height-5);
            }
	}

	/**
	 * A double click on the note icon opens the note dialog, then resyncs the icon and its tool
	 * tip with whether a note exists afterwards; double clicks elsewhere are ignored.
	 */
	public void mouseDoubleClick(MouseEvent e) {
		IObject data = (IObject)getData();
        if(e.getSource().equals(note)){
        	Point p = toDisplay(getLocation());
    		Rectangle r = new Rectangle(p.x+getBounds().width, p.y+getBounds().height, 260, 100);
    		r.x-=getParent().getBounds().width;
    		r.x+=getBounds().x;
    		r.x+=getBounds().width;
    		r.y-=getParent().getBounds().height;
    		r.y+=getBounds().y;
    		r.y+=getBounds().height;
    		MyNotesDialog.openNoteDialog((IObject)this.getData(), r);
    		
    		if(MyNotesDialog.hasNote((IObject)this.getData())){
    			note.setVisible(true);
    			note.setToolTipText((String) ((IObject)this.getData()).getIppProperty("my notes constant"));	
    		}
    		else
    			note.setVisible(false);
    		
    		this.redraw();
        }
	}
	
	/**
	 * Press position of a pending click on an already selected frame, or -1 when there is none.
	 * mouseUp narrows the selection to this frame when the release lands within 4 pixels of it.
	 */
	int mouseX=-1;
	int mouseY=-1;
	/**
	 * Set by a left press inside an editor, so the selection changes on release instead of on
	 * press.
	 */
	boolean selectionToCommit;
	MouseEvent lastMouseEvent = null;

	/**
	 * A left press in an editor only records the event. Any other button changes the selection at
	 * once and opens a newly built popup at the pointer, converted to display coordinates from the
	 * widget that got the press.
	 */
	public void mouseDown(MouseEvent e) {
		mouseX=-1;
		mouseY=-1;
		selectionToCommit=false;
		if(editor!=null&&e.button==1){
			selectionToCommit=true;
			mouseX=e.x;
			mouseY=e.y;
			lastMouseEvent=e;
		}
		
		if (e.button!=1) {
			changeSelection(e, true);
			createMenu();
			popup.setLocation(((Control)e.widget).toDisplay(e.x, e.y));
			popup.setVisible(true);
		}
	}
	
	/**
	 * Updates the editor selection for a click on this frame. It first drops selected objects that
	 * are no longer children of the editor's object, going backward so removals do not shift
	 * indices still to be visited. Shift selects the rectangle between the first selected element
	 * and this frame, Control toggles this frame, and a plain click selects only this frame unless
	 * it is already selected, in which case the press position is kept for mouseUp.
	 */
	void changeSelection(MouseEvent e, boolean controlsEnabled) {
		if (editor==null) return;
		editor.loosingFocus = false;
		
		Vector<IObject> parentChildren = ((IObject)editor.getData()).getChildren();		
		for(int i=editor.selection.size()-1;i>=0;i--){
			if(!parentChildren.contains(editor.selection.get(i)))
				editor.selection.remove(i);
		}
		
		//Si se apreto Shift (seleciono todas las operaciones entre 2 puntos)
		
		
		if((e.stateMask&SWT.SHIFT)!=0){
			// With controlsEnabled false, or Shift held while nothing is selected, the click only
			// replaces the selection with this frame if it was not in it, and fires no selection
			// event.
			if(controlsEnabled&&editor.selection.size()>0){
				
				// The anchor is selection element 0, and the rectangle covers both elements' full
				// width and height. Example: anchor 1x1 at (0,0), this frame 2x1 at (2,1): x runs
				// from 0 to max(2+2-1, 0)=3 and y from 0 to 1.
				int x_start=Integer.valueOf(((IGridElement)editor.selection.get(0)).getX());
				int y_start=Integer.valueOf(((IGridElement)editor.selection.get(0)).getY());
				
				int x = ((IGridElement)getData()).getX();
				int y = ((IGridElement)getData()).getY();
				
				int x_min=Math.min(x, x_start);
				int x_max=Math.max(x+((IGridElement)getData()).getWidth()-1, x_start+((IGridElement)editor.selection.get(0)).getWidth()-1);
				int y_min=Math.min(y, y_start);
				int y_max=Math.max(y+((IGridElement)getData()).getHeight()-1, y_start+((IGridElement)editor.selection.get(0)).getHeight()-1);
				
				editor.selection.clear();
				
				for (int i = x_min; i <= x_max; i++) {
					for (int j = y_min; j <= y_max; j++) {
						// Each occupied grid cell adds the data of its first child; the anchor
						// cell is inserted at index 0, so it stays the anchor for the next Shift
						// click.
						if(editor.grid[i][j].getChildren().length>0){
							if(i==x_start&&j==y_start)
								editor.selection.add(0,(IObject)editor.grid[i][j].getChildren()[0].getData());
							else
								editor.selection.add((IObject)editor.grid[i][j].getChildren()[0].getData());
						}
					}
				}		
			
			
				// Toggling redraw on the editor repaints every frame, so the outlines match the
				// new selection.
				editor.setRedraw(false);
				editor.setRedraw(true);
				ActionRegistry.sendSelectionChangedEvent(this);
				
			}
			else{
				if(!editor.selection.contains(getData())){
					editor.selection.clear();
					editor.selection.add((IObject)getData());
					editor.setRedraw(false);
					editor.setRedraw(true);
				}			
			}
		}
		
		//Si se apreto control (ctrl-click)
		
		else if ((e.stateMask&SWT.CONTROL)!=0) {
			if (controlsEnabled) {
				// When an object is removed, the selection event goes to the frame of the last
				// remaining selected object, or to the editor when none remain.
				if (editor.selection.contains(getData())) {
					editor.selection.remove(getData());	
					
					//I've to send a message to the actions that selection has changed
					if(editor.selection.size()>0)
						ActionRegistry.sendSelectionChangedEvent(editor.reverse.get(editor.selection.elementAt(editor.selection.size()-1)));
					else
						ActionRegistry.sendSelectionChangedEvent(editor);
				} else {
					editor.selection.add((IObject)getData());
					ActionRegistry.sendSelectionChangedEvent(this);
				}
				editor.setRedraw(false);
				editor.setRedraw(true);
			}else{
				if(!editor.selection.contains(getData())){
					editor.selection.clear();
					editor.selection.add((IObject)getData());
					editor.setRedraw(false);
					editor.setRedraw(true);
				}
			}
		} else {
			if (!editor.selection.contains(getData())) {
				editor.selection.clear();
				editor.selection.add((IObject)getData());
				editor.setRedraw(false);
				editor.setRedraw(true);
				ActionRegistry.sendSelectionChangedEvent(this);
			}else{
				// Already selected: the multi-selection is kept for a possible drag, and the
				// position is stored so a release without movement can narrow it.
				mouseX=e.x;
				mouseY=e.y;
			}
		}
	}

	/**
	 * Commits a deferred left-click selection using the press event, then narrows the selection to
	 * this frame when the release is within 4 pixels of a recorded press. For a press at (10,10)
	 * and a release at (12,13), 2*2+3*3=13 is below 16, so it counts as a click. Action states are
	 * refreshed on every release.
	 */
	public void mouseUp(MouseEvent e) {
		
		// mouseX is cleared before changeSelection, so only its already-selected branch can set it
		// again; a release on the note icon skips the selection change.
		if(selectionToCommit){
			mouseX=-1;
			mouseY=-1;
			if(!e.getSource().equals(note))
				changeSelection(lastMouseEvent,true);
			selectionToCommit=false;
		}
		
		
		// mouseX is only set on paths that need an editor, so reaching this branch implies one
		// exists.
		if(mouseX>=0&&(mouseX-e.x)*(mouseX-e.x)+(mouseY-e.y)*(mouseY-e.y)<16){
			editor.selection.clear();
			editor.selection.add((IObject)getData());
			editor.setRedraw(false);
			editor.setRedraw(true);
			if(!e.getSource().equals(note))
				ActionRegistry.sendSelectionChangedEvent(this);
		}
		lastMouseEvent=null;
		updateActions();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		;
	}
	
	/**
	 * Sends a chosen popup item to the matching method by comparing the source with each item
	 * field; print goes to whichever print action ActionRegistry currently holds, for the focused
	 * control. Errors are logged, and the popup is disposed in every case so createMenu starts
	 * fresh.
	 */
	public void widgetSelected(SelectionEvent e) {
		try {
			if (e.getSource()==cut) cut(this);
			if (e.getSource()==copy) copy(this);
			if (e.getSource()==moveToPasteboard) moveToPasteboard(this);
			if (e.getSource()==saveAsTemplate) saveAsTemplate(this);
			if (e.getSource()==convertToCopy) convertToCopy(this);
			if (e.getSource()==convertToCrossReference) convertToCrossReference(this);
			if (e.getSource()==delete) delete(this);
			if (e.getSource()==rename) rename(this);
			if (e.getSource()==insertNote) insertNote(this);
			if (e.getSource()==editNote) editNote(this);
			if (e.getSource()==deleteNote) deleteNote(this);
			if (e.getSource()==markAsDone) markAsDone(this);
			if (e.getSource()==markAsNotDone) markAsNotDone(this);
			if (e.getSource()==print) ((IPrintAction)ActionRegistry.getCurrentAction(IPrintAction.class)).print(ActionRegistry.getFocusedControl());
			if (e.getSource()==help) HelpUtil.openHelp("context_controlFrameView");
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "widgetSelected() "+e, t);
		} finally {
			if (popup!=null && !popup.isDisposed()) {
				popup.dispose();
				popup=null;
			}
		}
	}

	/**
	 * Releases what this frame registered: the object listener, the strip color, the metadata
	 * listener and its navigation entry.
	 */
	public void widgetDisposed(DisposeEvent e) {
		if (data!=null) data.removeIObjectChangeListener(this);
		if (flColor!=null) flColor.dispose();
		MetaDataManager.removeMetaDataListener(this);
		ActionRegistry.removeNavigatedComponent(this);
	}
	
	/**
	 * Button slot: a composite with the activeColor background that holds one centered label in
	 * the function font.
	 */
	class FLabel extends Composite {
		Label label = null;
		GridLayout gl = null;
		public FLabel(Composite parent) {
			super(parent, SWT.NONE);
			setBackground(activeColor);
			setBackgroundMode(SWT.INHERIT_FORCE);
			gl = new GridLayout(1, false);
			gl.marginBottom=3;
			gl.marginHeight=0;
			gl.marginLeft=0;
			gl.marginRight=0;
			gl.marginTop=0;
			gl.marginWidth=0;
			gl.verticalSpacing=0;
			setLayout(gl);
			label = new Label(this, SWT.NONE);
			
			GridData gd = new GridData(); 
			gd.horizontalAlignment=GridData.CENTER;
			gd.grabExcessHorizontalSpace=true;

			gd.verticalAlignment=GridData.END;
			gd.grabExcessVerticalSpace=true;

			label.setLayoutData(gd);
			label.setForeground(fontColor);
			label.setFont(function);
			label.setBackground(activeColor);
		}
		
		/**
		 * Text sits at the bottom with a 3-pixel margin.
		 */
		public void setText(String text) {
			label.setText(text);
			((GridData)label.getLayoutData()).verticalAlignment=GridData.END;
			gl.marginBottom=3;
			layout(true);
		}
		
		/**
		 * An image is centered vertically with no bottom margin; setText and setImage each restore
		 * their own alignment, so a slot can switch between text and icon.
		 */
		public void setImage(Image im) {
			label.setImage(im);
			((GridData)label.getLayoutData()).verticalAlignment=GridData.CENTER;
			gl.marginBottom=0;
			layout(true);
		}
		
		public Image getImage() {
			return label.getImage();
		}
	}
	
	/**
	 * Puts the whole editor selection, or only this frame's object when there is no editor, into
	 * ActionRegistry's paste object; the second argument is true here and false in cut.
	 */
	public void copy(Control c) {
		Vector<IObject> result = new Vector<IObject>();
		if(editor != null)
			result.addAll(editor.selection);
		else
			result.add((IObject)getData());
		ActionRegistry.setPasteObject(result,true);
		
				
	}

	/**
	 * Moves the selection into the paste object and removes it from the page, with an error dialog
	 * and no change if EditorArea reports any selected object as used by the editor's object.
	 * Inside one backward batch the frames are first removed from the grid and disposed, then the
	 * objects leave the model: applications from the editor's screen, others from their parent. A
	 * failure cancels the batch, and the batch is stopped in every case.
	 */
	public void cut(Control c) {
		
		//Checking if element to be cut is included in List of Applications
		
		for (IObject data : editor.selection) {
			if (EditorArea.isUsed((IObject)editor.getData(), data)) {
				MessageDialog.openErrorDialog(getShell(),Messages.getString("Copy.Impossible"),Messages.getString("Copy.Impossible.Application"));
				return;
			}
		  }
		
		IObject dt = (IObject)getData();
		try {
			DoManager.getInstance().startBackwardBatch();
		
			Vector<IObject> result = new Vector<IObject>();
			result.addAll(editor.selection);
			ActionRegistry.setPasteObject(result,false);
			setData(null);
		
			for(int i=0;i<result.size();i++){
				
			
				IObject data=result.get(i);
				
				int width = ((IGridElement)data).getWidth();
				int height = ((IGridElement)data).getHeight();
				
				// Frames are found by object through the reverse map, so this frame is handled
				// like any other selected one.
				editor.deleteGridElement(editor.reverse.get(data), width, height);
				if (editor.reverse.get(data)!=null && !editor.reverse.get(data).isDisposed())
					editor.reverse.get(data).dispose();
			}
			
			for(int i=0;i<result.size();i++){
				IObject data=result.get(i);
	
				if(data instanceof IApplication)
					((IScreen)editor.getData()).remove(data,false);	
				else if(data.getParent()!=null)
					data.getParent().remove(data,false);
				
			}
					
			editor.gridComposite.layout(true, true);
			editor.updateObjects();
			ActionRegistry.sendSelectionChangedEvent(editor);
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "cut() "+dt, t);
			DoManager.getInstance().cancelBackwardBatch();
		} finally {
			DoManager.getInstance().stopBackwardBatch();
		}
	}

	/**
	 * Deletes every selected object after a confirmation, in the same two passes as cut. Frames
	 * are skipped when the reverse map has none or the frame is already disposed, and objects
	 * other than applications are removed from their parent with true as second argument. Focus
	 * then moves to the editor. stopBackwardBatch runs only on success; a failure is logged and
	 * cancels the batch.
	 */
	public void delete(Control c) {

		Vector<IObject> result = new Vector<IObject>();
		// The selection is copied before the dialog, so later changes to the editor selection
		// cannot alter the loops below.
		result.addAll(editor.selection);
		
		
		// Nothing is deleted unless the confirmation dialog returns YES.
		if(MessageDialog.openConfirmationDialog(getShell(),Messages.getString("Delete.Title"),Messages.getString("Delete.Message"))!=MessageDialog.YES)
			return;

		DoManager.getInstance().startBackwardBatch();
		try {
			setData(null);
			
			
			for(int i=0;i<result.size();i++){
					IObject data=result.get(i);
					int width = ((IGridElement)data).getWidth();
					int height = ((IGridElement)data).getHeight();
					if (editor.reverse.get(data)!=null && !editor.reverse.get(data).isDisposed()) {
						editor.deleteGridElement(editor.reverse.get(data), width, height);
						editor.reverse.get(data).dispose();
					}
			}
			
			
			for(int i=0;i<result.size();i++){
				IObject data=result.get(i);
				if(data instanceof IApplication)
					((IScreen)editor.getData()).remove(data,false);	
				else if(data.getParent()!=null)
					data.getParent().remove(data,true);
			}
			
			
			editor.gridComposite.layout(true, true);
			editor.updateObjects();
			editor.forceFocus();
			ActionRegistry.setFocusedComponent(editor.getParent());
			ActionRegistry.sendSelectionChangedEvent(editor);
			
			DoManager.getInstance().stopBackwardBatch();
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "delete() "+getData(), t);
			DoManager.getInstance().cancelBackwardBatch();
		}
	}

	public void rename(Control c) {
		ActionRegistry.focusTitleChange();
	}

	/**
	 * Moves each selected object from the page to the scratch area inside an event batch, with
	 * redraw and layout deferred on both the scratch area and the shell so that nothing repaints
	 * until the end. The finally block closes the event batch and the backward batch and turns
	 * redraw and layout back on, even when an exception escapes.
	 */
	public void moveToPasteboard(Control c) {
		try {
			DoManager.getInstance().startBackwardBatch();
			IObjectEventDispatcher.startEventBatch();
			EditorView.scratchArea.setRedraw(false);
			EditorView.scratchArea.setLayoutDeferred(true);
			editor.getShell().setRedraw(false);
			editor.getShell().setLayoutDeferred(true);
			Vector<IObject> result=new Vector<IObject>();
			result.addAll(editor.selection);
			
			for(int i=0;i<result.size();i++){
				IObject data=result.get(i);
				if(data instanceof IApplication)
					((IScreen)editor.getData()).remove(data,false);	
				else if(data.getParent()!=null)
					data.getParent().remove(data,false);
				
				// Each object is removed from its old parent before it is added to the scratch
				// area.
				EditorView.scratchArea.add(data);
			}
			
			// reLayout rebuilds the page from the editor's object; this frame is then disposed
			// unless that has already happened.
			editor.reLayout(editor.getData());
			if (!isDisposed()) dispose();
			editor.gridComposite.layout(true, true);
			editor.updateObjects();
		} finally {
			IObjectEventDispatcher.endEventBatch();
			DoManager.getInstance().stopBackwardBatch();
			EditorView.scratchArea.setLayoutDeferred(false);
			EditorView.scratchArea.setRedraw(true);
			editor.getShell().setLayoutDeferred(false);
			editor.getShell().setRedraw(true);
		}
	}
	
	/**
	 * Asks for a .template file, starting in the configured templates directory, or in the last
	 * used one when that setting is empty.
	 */
	public void saveAsTemplate(Control c) {
		IObject data = (IObject)getData();
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		
		if("".equals(ProgramOptionsDialog.TEMPLATES_DIRECTORY_PATH))
			fd.setFilterPath(IPPCore.LAST_TEMPLATES_PATH);
		else
			fd.setFilterPath(ProgramOptionsDialog.TEMPLATES_DIRECTORY_PATH);
		
		fd.setFileName(Messages.getString("editors.common.newTemplate"));
		fd.setFilterExtensions(new String[]{"*.template"});
		String file = fd.open();
		if (file!=null) {
			File f = new File(file);
			// An existing file is overwritten only if the dialog returns YES. The chosen file's folder
			// becomes the new LAST_TEMPLATES_PATH.
			if (!f.exists() || (new MessageDialog(getShell(), Messages.getString("editors.common.existsTemplate.title"), Messages.getString("editors.common.existsTemplate.message"), MessageDialog.TYPE_CONFIRM)).open()==MessageDialog.YES) {
				data.saveAsTemplate(f);
				// Only a completed save updates the remembered folder.
				IPPCore.LAST_TEMPLATES_PATH=f.getParent();
			}
		}
		
	}

	/**
	 * Replaces a cross reference with a new object created from it: the flag is switched off while
	 * create builds the new object, then set back on the original. The original's listeners are
	 * copied to the new object, which takes its place at the same screen coordinates, and also at
	 * the same child index when the parent is not a screen. The selection, this frame's data, the
	 * menu items and the actions then follow the new object, and a ConvertToCopyOperation is
	 * executed.
	 */
	public void convertToCopy(Control c) {
		IObject data =  ((IObject)getData());
		// Objects that are not cross references are left alone.
		if (!data.isCrossReference()) return;
		try {
			DoManager.getInstance().startBackwardBatch();
			
			IGenericContainer parent = data.getParent();
			// The index is taken before any change, so the new object can be inserted where the
			// original was.
			int index = parent.getChildren().indexOf(data);
			
			data.setCrossReference(false);
			// Listeners are captured only from AbstractObject instances; other objects pass none
			// on.
			CopyOnWriteArrayList<IObjectListener> iObjectListeners = null;
			if(data instanceof AbstractObject) {
				iObjectListeners = ((AbstractObject)data).getIObjectListeners();
			}  
			
			IObject newData;
			try {
				newData = data.create(data.getParent()); 
			} finally {
				// The finally block restores the flag on the original even when create throws.
				data.setCrossReference(true);
			}
			if(newData instanceof AbstractObject && iObjectListeners != null) {
				for(IObjectListener listener : iObjectListeners) {
					((AbstractObject)newData).addIObjectChangeListener(listener);
				}
			}
			
			
			if (parent instanceof IScreen) {
				Point point = ((IScreen)parent).getCoordinates(data);
				parent.remove(data, false);
				((IScreen)parent).set(newData, point.x, point.y, false);
			} else {
				// For a parent that is not a screen, the coordinates come from the editor's
				// screen, where the original is also swapped for the new object.
				Point point = ((IScreen)editor.getData()).getCoordinates(data);
				parent.remove(data, false);
				parent.remove(newData, false);
				parent.add(newData, index);
				((IScreen)editor.getData()).remove(data, false);
				((IScreen)editor.getData()).set(newData, point.x, point.y, false);
			}
			
			// The selection keeps its order: the original's entry is overwritten with the new
			// object.
			int dti = editor.selection.indexOf(data);
			if (dti>=0) editor.selection.set(dti, newData);
			if (!isDisposed()) setData(newData);
			editor.updateObjects();
			// Menu items may already be disposed once the popup has closed, hence the checks; the
			// actions are updated in any case.
			if (convertToCrossReference != null && !convertToCrossReference.isDisposed()) convertToCrossReference.setEnabled(data.isCrossReferenceSupported());
			convertToCrossReferenceAction.setEnabled(data.isCrossReferenceSupported());
			if (saveAsTemplate != null && !saveAsTemplate.isDisposed()) saveAsTemplate.setEnabled(data.isTemplateSupported());
			saveAsTemplateAction.setEnabled(true);
			if (convertToCopy != null && !convertToCopy.isDisposed()) convertToCopy.setEnabled(false);
			convertToCopyAction.setEnabled(false);
			ActionRegistry.setFocusedComponent(editor.reverse.get(newData));
			
			DoManager.getInstance().execute(new ConvertToCopyOperation(newData.getName()));
			DoManager.getInstance().stopBackwardBatch();
		} catch (IPPObjectOperationException cause) {
			LogUtil.logError(getClass(), "convertToCopy() "+data, cause);
			DoManager.getInstance().cancelBackwardBatch();
		}
	}
	
	/**
	 * Turns this frame's object into a cross reference against the editor's panel, refreshes the
	 * frame, swaps which convert item is enabled and executes a ConvertToCrossReferenceOperation,
	 * all in one backward batch. Any failure is logged and cancels the batch, and the batch is
	 * stopped in every case.
	 */
	public void convertToCrossReference(Control c) {
		DoManager.getInstance().startBackwardBatch();
		IObject data = null;
		
		try {
			data = ((IObject)getData());
			((ICrossReference)data).setCrossReference(EditorArea.getPanel((IObject)editor.getData()), true);
			processData(data);
			if (convertToCrossReference != null && !convertToCrossReference.isDisposed()) convertToCrossReference.setEnabled(false);
			convertToCrossReferenceAction.setEnabled(false);
			if (convertToCopy != null && !convertToCopy.isDisposed()) convertToCopy.setEnabled(true);
			convertToCopyAction.setEnabled(true);
			editor.updateObjects();
			ConvertToCrossReferenceOperation operation = new ConvertToCrossReferenceOperation(data);
			DoManager.getInstance().execute(operation);
		} catch (Throwable th) {
			LogUtil.logError(getClass(), "convertToCrossReference() "+data, th);
			DoManager.getInstance().cancelBackwardBatch();
		} finally {
			DoManager.getInstance().stopBackwardBatch();
		}
	}

	public void insertNote(Control c) {
		Point p = toDisplay(getLocation());
		// The note dialog opens in a 260x100 rectangle whose corner is p plus twice the width plus
		// x minus the parent's width, and likewise vertically. Example: p.x=540, width 100, x=40
		// and parent width 400 give 540+100-400+40+100 = 380. Afterwards the note icon and tool
		// tip follow whether a note now exists.
		Rectangle r = new Rectangle(p.x+getBounds().width, p.y+getBounds().height, 260, 100);
		r.x-=getParent().getBounds().width;
		r.x+=getBounds().x;
		r.x+=getBounds().width;
		r.y-=getParent().getBounds().height;
		r.y+=getBounds().y;
		r.y+=getBounds().height;
		MyNotesDialog.openNoteDialog((IObject)this.getData(), r);
		
		if(MyNotesDialog.hasNote((IObject)this.getData())){
			note.setVisible(true);
			note.setToolTipText((String) ((IObject)this.getData()).getIppProperty("my notes constant"));	
		}
		else
			note.setVisible(false);
		
		this.redraw();
	}
	
	/**
	 * Same dialog call, placement and icon update as insertNote.
	 */
	public void editNote(Control c) {
		Point p = toDisplay(getLocation());
		Rectangle r = new Rectangle(p.x+getBounds().width, p.y+getBounds().height, 260, 100);
		r.x-=getParent().getBounds().width;
		r.x+=getBounds().x;
		r.x+=getBounds().width;
		r.y-=getParent().getBounds().height;
		r.y+=getBounds().y;
		r.y+=getBounds().height;
		MyNotesDialog.openNoteDialog((IObject)this.getData(), r);
	
		if(MyNotesDialog.hasNote((IObject)this.getData())){
			note.setVisible(true);
			note.setToolTipText((String) ((IObject)this.getData()).getIppProperty("my notes constant"));	
		}
		else
			note.setVisible(false);
		
		this.redraw();
	}
	
	/**
	 * Removes the note through MyNotesDialog and hides the icon at once.
	 */
	public void deleteNote(Control c) {
		MyNotesDialog.deleteNote((IObject)this.getData());
		note.setVisible(false);
		this.redraw();
	}
	
	/**
	 * Marks the editor selection as done, or only this frame's object when there is no editor. One
	 * MarkAsDoneOperation per object runs through DoManager inside a backward batch; afterwards
	 * each object's frame is refreshed through processData and the page is laid out again. Errors
	 * are logged and cancel the batch.
	 */
	public void markAsDone(Control c) {
		IObject dt = (IObject)getData();		
		try {
			Vector<IObject> sel = new Vector<IObject>();
			if (editor==null) {
				sel.add(dt);
			} else {
				sel.addAll(editor.selection);
			}
			DoManager.getInstance().startBackwardBatch();
			for(IObject obj : sel) {
				MarkAsDoneOperation operation = new MarkAsDoneOperation(Messages.getString("editors.common.markAsDone"), obj); 
				DoManager.getInstance().execute(operation);
			}
			// Frames are refreshed only after all operations have run, so each one sees the final
			// done state; frames that are missing or disposed are skipped.
			for(IObject obj : sel) {
				ControlFrameView cfv = editor==null?this:editor.reverse.get(obj);
				if (cfv!=null && !cfv.isDisposed()) cfv.processData((IObject)cfv.getData());
			}
			if (editor!=null)
				editor.reLayout(editor.getData());
			DoManager.getInstance().stopBackwardBatch();
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "markAsDone() "+data, t);
			DoManager.getInstance().cancelBackwardBatch();
		}
	}

	/**
	 * Counterpart of markAsDone that clears the done state of the same set of objects.
	 */
	public void markAsNotDone(Control c) {
		IObject dt = (IObject)getData();		
		try {
			Vector<IObject> sel = new Vector<IObject>();
			if (editor==null) {
				sel.add(dt);
			} else {
				sel.addAll(editor.selection);
			}
			DoManager.getInstance().startBackwardBatch();
			for(IObject obj : sel) {
				MarkAsNotDoneOperation operation = new MarkAsNotDoneOperation(Messages.getString("editors.common.markAsNotDone"), obj); 
				DoManager.getInstance().execute(operation);
			}
			for(IObject obj : sel) {
				ControlFrameView cfv = editor==null?this:editor.reverse.get(obj);
				if (cfv!=null && !cfv.isDisposed()) cfv.processData((IObject)cfv.getData());
			}
			if (editor!=null)
				editor.reLayout(editor.getData());
			DoManager.getInstance().stopBackwardBatch();
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "markAsDone() "+dt, t);
			DoManager.getInstance().cancelBackwardBatch();
		}
	}
	
	/**
	 * Called when the bound object changes. A disposed frame unregisters itself from both its
	 * stored object and the event source and returns; otherwise it refreshes through processData,
	 * which may rebuild the frame.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		if (isDisposed()) {
			data.removeIObjectChangeListener(this);
			evt.getElement().removeIObjectChangeListener(this);
			return;
		}
		processData((IObject)getData());
	}
	
	/**
	 * Each action class below forwards to the frame method of the same name with a null control;
	 * none of those frame methods reads the control argument, so run works without one.
	 */
	public class ConvertToCopyAction extends Action implements IConvertToCopyAction {

		public void convertToCopy(Control c) {
			ControlFrameView.this.convertToCopy(c);
		}

		@Override
		public void run() {
			convertToCopy(null);
		}
	}
	
	public class ConvertToCrossReferenceAction extends Action implements IConvertToCrossReferenceAction {

		public void convertToCrossReference(Control c) {
			ControlFrameView.this.convertToCrossReference(c);
		}

		@Override
		public void run() {
			convertToCrossReference(null);
		}
	}
	
	public class MoveToPasteBoardAction extends Action implements IMoveToPasteboardAction {

		public void moveToPasteboard(Control c) {
			ControlFrameView.this.moveToPasteboard(c);
		}

		@Override
		public void run() {
			moveToPasteboard(null);
		}
	}
	
	public class SaveAsTemplateAction extends Action implements ISaveAsTemplateAction {

		public void saveAsTemplate(Control c) {
			ControlFrameView.this.saveAsTemplate(c);
		}

		@Override
		public void run() {
			saveAsTemplate(null);
		}
	}
	
	public class InsertNoteAction extends Action implements IInsertNoteAction {

		public void insertNote(Control c) {
			ControlFrameView.this.insertNote(c);
		}

		@Override
		public void run() {
			insertNote(null);
		}
	}
	
	public class EditNoteAction extends Action implements IEditNoteAction {

		public void editNote(Control c) {
			ControlFrameView.this.editNote(c);
		}

		@Override
		public void run() {
			editNote(null);
		}
	}
	
	public class DeleteNoteAction extends Action implements IDeleteNoteAction {

		public void deleteNote(Control c) {
			ControlFrameView.this.deleteNote(c);
		}

		@Override
		public void run() {
			deleteNote(null);
		}
	}
	
	public class MarkAsDoneAction extends Action implements IMarkAsDoneAction {

		public void markAsDone(Control c) {
			ControlFrameView.this.markAsDone(c);
		}

		@Override
		public void run() {
			markAsDone(null);
		}
	}
	
	public class MarkAsNotDoneAction extends Action implements IMarkAsNotDoneAction {

		public void markAsNotDone(Control c) {
			ControlFrameView.this.markAsNotDone(c);
		}

		@Override
		public void run() {
			markAsNotDone(null);
		}
	}
	
	/**
	 * Copy and cut actions act on the whole editor selection, not only on this frame's object.
	 */
	public class CopyAction extends Action implements ICopyAction {

		public void copy(Control c) {
			ControlFrameView.this.copy(c);
		}

		public void run() {
			copy(null);
		}
	}
	
	public class CutAction extends Action implements ICutAction {
		
		public void cut(Control c) {
			ControlFrameView.this.cut(c);
		}

		public void run() {
			cut(null);
		}
	}
	
	public class DeleteAction extends Action implements IDeleteAction {
		

		public void delete(Control c) {
			ControlFrameView.this.delete(c);
		}

		public void run() {
			delete(null);
		}
	}
	
	public class RenameAction extends Action implements IRenameAction {
		

		public void rename(Control c) {
			ControlFrameView.this.rename(c);
		}

		public void run() {
			rename(null);
		}
	}
	/**
	 * Undoable operation that sets the "done" property of one object to "done". execute also
	 * refreshes the editor and, when this frame carries a "template_editor" entry, that editor's
	 * object tree. redo and undo instead fire a CF_REPAINT_REQUEST event to the object's
	 * listeners. Any failure is logged and reported as CANCEL_STATUS.
	 */
	private class MarkAsDoneOperation extends AbstractOperation implements IDoManagerOperation {		
		private IObject obj = null;
		
		public MarkAsDoneOperation(String label, IObject obj) {
			super(label);
			// The operation is tagged with DoManager's default undo context.
			addContext(DoManager.getDefaultContext());
			this.obj=obj;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done", "done");
				if(editor != null)
					editor.updateObjects();
				if((!ControlFrameView.this.isDisposed()) && (ControlFrameView.this.getData("template_editor") != null))
					((TemplateEditor)ControlFrameView.this.getData("template_editor")).refreshObjectTree();
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "execute() "+this, th);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done", "done");
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj, IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "redo() "+this, th);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done",null);
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj,IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "undo() "+this, th);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		/**
		 * Both queries return null; this operation reports no changed or removed objects.
		 */
		public IObject getChangedIObject() {
			return null;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}

		/**
		 * Log text made of the subtype and the slash-separated path, used in the error messages of
		 * execute, redo and undo.
		 */
		@Override
		public String toString() {
			return "["+obj.getSubType()+"]["+ObjectUtil.getPath(obj, '/')+"][set ipp propery][done=true]";
		}
	}
	/**
	 * Reverse of MarkAsDoneOperation: execute and redo clear the "done" property, and undo sets it
	 * back to "done".
	 */
	private class MarkAsNotDoneOperation extends AbstractOperation implements IDoManagerOperation {		
		private IObject obj = null;
		
		public MarkAsNotDoneOperation(String label, IObject obj) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.obj=obj;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done", null);
				if(editor != null)
					editor.updateObjects();
				if((!ControlFrameView.this.isDisposed()) && (ControlFrameView.this.getData("template_editor") != null))
					((TemplateEditor)ControlFrameView.this.getData("template_editor")).refreshObjectTree();
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "execute() "+this, th);
				return Status.CANCEL_STATUS;
			}
			
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done", null);
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj, IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "redo() "+this, th);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				obj.setIppProperty("done","done");
				IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj,IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
			} catch (Throwable th) {
				LogUtil.logError(getClass(), "undo() "+this, th);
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

		@Override
		public String toString() {
			return "["+obj.getSubType()+"]["+ObjectUtil.getPath(obj, '/')+"][set ipp propery][done=false]";
		}
	}

	/** Listening on MetaDataEvents: opens the note window on request and
	 *  updates the note icon when the note of the shown object was edited.
	 */
	@Override
	public void iObjectStateChanged(MetaDataEvent evt) {
		// Check if note window has to be opened.
		if(evt.getType().equals(MetaDataEvent.Type.NOTE_OPEN_EVENT) && evt.getUpdated() != null && !this.isDisposed() && this.getData() == evt.getUpdated()){
			// The frame's location is mapped through toDisplay and shifted by its size; unlike
			// insertNote there is no correction by the parent's size.
			Point p = toDisplay(getLocation());
            Rectangle notePosition = new Rectangle(p.x+getBounds().width, p.y+getBounds().height, 260, 100);
            MyNotesDialog.openNoteDialog(evt.getUpdated(), notePosition);
            
            if(!this.isDisposed()){
            	if(hasNotes((IObject)getData())){
            		note.setVisible(true);
            	}
            
            	this.redraw();
            }
		} else if(evt.getType().equals(MetaDataEvent.Type.NOTE_EDITED_EVENT) && evt.getUpdated() != null && !this.isDisposed()){
			// Only react if the edited object is the one shown by this frame.
			if (((evt.getUpdated() instanceof IWrapper) ? ((IWrapper)evt.getUpdated()).getRealObject() : evt.getUpdated()) 
					== ((getData() instanceof IWrapper) ? ((IWrapper)getData()).getRealObject() : getData())) {
				// No note: hide the note icon.
				if(!hasNotes((IObject)((getData() instanceof IWrapper) ? ((IWrapper)getData()).getRealObject() : getData()))){
					note.setVisible(false);
				} else {
					// Note present: show the icon with the note text as tool tip.
					note.setVisible(true);
					// The tool tip takes the new value carried by the event instead of reading the
					// property again.
					note.setToolTipText((String)evt.getNewValue());
				}
				
				this.redraw();
			}
		}
	}
	
	/**
	 * Selects the first child's object of every occupied grid cell, skipping null cells. Each
	 * object is inserted at index 0, so the selection ends up in reverse scan order, and the last
	 * cell scanned becomes the Shift anchor.
	 */
	public void selectAll() {
		editor.selection.clear();
		
		for(int i=0;i<editor.grid.length;i++)
			for(int j=0;j<editor.grid[i].length;j++)
				if(editor.grid[i][j]!=null&&editor.grid[i][j].getChildren().length>0)
					editor.selection.add(0,(IObject)editor.grid[i][j].getChildren()[0].getData());	

		editor.setRedraw(false);
		editor.setRedraw(true);
	}
	
	/**
	 * Registered in the constructor as the select all action and enabled there.
	 */
	public class SelectAllAction extends Action implements ISelectAllAction {

		public void selectAll(Control c) {
			ControlFrameView.this.selectAll();
		}

		public void run() {
			selectAll(null);
		}
	}
	
}
