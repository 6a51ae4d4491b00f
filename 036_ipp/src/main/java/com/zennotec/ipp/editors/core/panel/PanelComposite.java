/*
 * Draws one fixed 180 by 108 panel tile inside a panel editor and turns clicks, popup menu choices
 * and registry actions on it into selection changes, note dialogs and undoable edits. Each tile
 * keeps its IObject as widget data, maps it to itself in the editor's reverse map and listens to
 * it, so any change on the object re-reads its name through processData and repaints. Selection is
 * held by the editor: mouseDown and mouseUp rewrite panelEditor.selection and then make the editor
 * repaint so every tile redraws its border. Cut, delete and done changes run one DoManager
 * operation per selected object inside a backward batch, which is cancelled if any step throws.
 */
package com.zennotec.ipp.editors.core.panel;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.actions.ICutAction;
import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.core.actions.IDeleteNoteAction;
import com.zennotec.ipp.core.actions.IEditNoteAction;
import com.zennotec.ipp.core.actions.IEditSelectedAction;
import com.zennotec.ipp.core.actions.IInsertNoteAction;
import com.zennotec.ipp.core.actions.IMarkAsDoneAction;
import com.zennotec.ipp.core.actions.IMarkAsNotDoneAction;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.core.actions.ISelectAllAction;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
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
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.MyNotesDialog;
import com.zennotec.ipp.impl.objects.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolTip;

/**
 * The tile serves cut, copy, delete and edit-selected itself, and hands rename, note, done and
 * select-all commands to inner Action objects; all of them are bound to this control in
 * ActionRegistry by the constructor.
 */
public class PanelComposite extends Canvas implements FocusListener, MouseListener, PaintListener,
        SelectionListener, DisposeListener, ICutAction, ICopyAction, IDeleteAction, IInsertNoteAction,
        IEditNoteAction, IDeleteNoteAction, IObjectListener, IEditSelectedAction, MouseMoveListener, MetaDataListener {
    /**
     * Shared by every tile and created by the first constructor call; a null textColor is the sign
     * that this one-time setup has not run yet.
     */
    private static Color textColor;
    private static Color topColor;
    private static Color innerColor;
    private static Image referenceImage;
    private static Image notesImage;
    private static Image checkImage;

    // The drag sources
    private Vector<DragSource> dragSources = new Vector<DragSource>();
    /**
     * Owning editor; this class reads and writes its selection, reverse map, rows_columns grid and
     * pressed index and level.
     */
    PanelEditor panelEditor;
    static Font headLineFont = FontsHolder.ARIAL_12_BOLD;

    /**
     * Built again on each non-left press and disposed after any of its items is chosen.
     */
    Menu popup = null;

    /**
     * Press point kept only when an already selected tile is pressed without modifiers, and -1
     * otherwise; mouseUp uses it to tell a click from a drag.
     */
    private int mouseX;
    private int mouseY;
    /**
     * Shows the panel's note text while the pointer is over the note icon.
     */
    private ToolTip tt;

    public PanelComposite(Composite parent, IPanel data, PanelEditor panelEditor) {
        super(parent, SWT.NONE);
        addFocusListener(this);
        addDisposeListener(this);

        // Shared colors and images are created once for all panels
        if (textColor == null) {
            textColor = new Color(getDisplay(), 70, 77, 80);
            topColor = new Color(getDisplay(), 56, 80, 93);
            innerColor = new Color(getDisplay(), 186, 199, 214);
            notesImage = ResourceManager.getImage("IP_note_13.png", null);
            checkImage = ResourceManager.getImage("IP_ready_13.png", null);
            referenceImage = ResourceManager.getImage("IP_reference_13.png", null);
        }

        this.panelEditor = panelEditor;
        addDisposeListener(this);

        // Set canvas properties
        setBackground(innerColor);
        // INHERIT_FORCE makes child controls draw on innerColor instead of their own background.
        setBackgroundMode(SWT.INHERIT_FORCE);
        setForeground(textColor);
        setFont(headLineFont);

        addPaintListener(this); // Receive paint callbacks
        for (int i = 0; i < dragSources.size(); i++) {
            DragSource dragSource = dragSources.elementAt(i);
            dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        }
        addMouseListener(this);
        addMouseMoveListener(this);

        // Any child controls pass their mouse and paint events to this tile, so a click on a child
        // acts like a click on the tile.
        Control children[] = getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].addMouseListener(this);
            children[i].addPaintListener(this);
        }
        // Lets the tile react to note open and note edit events for its object.
        MetaDataManager.addMetaDataListener(this);

        // The action objects must exist before setData, because setData calls processData, which
        // calls updateActions and sets their enabled state.
        markAsDoneAction = new MarkAsDoneAction();
        renameAction = new RenameAction();
        insertNoteAction = new InsertNoteAction();
        editNoteAction = new EditNoteAction();
        deleteNoteAction = new DeleteNoteAction();
        markAsNotDoneAction = new MarkAsNotDoneAction();
        selectAllAction = new SelectAllAction();
        selectAllAction.setEnabled(true);
        // Registers the tile in the editor's reverse map and as a listener on the object, then
        // takes its name.
        setData(data);
        
        // The last argument is the interface key; the tile itself is the handler for cut, copy,
        // delete and edit-selected, and the inner actions handle the rest.
        ActionRegistry.registerAction(this, this, ICutAction.class);
        ActionRegistry.registerAction(this, this, ICopyAction.class);
        ActionRegistry.registerAction(this, this, IDeleteAction.class);
        ActionRegistry.registerAction(this, renameAction, IRenameAction.class);
        ActionRegistry.registerAction(this, insertNoteAction, IInsertNoteAction.class);
        ActionRegistry.registerAction(this, editNoteAction, IEditNoteAction.class);
        ActionRegistry.registerAction(this, deleteNoteAction, IDeleteNoteAction.class);
        ActionRegistry.registerAction(this, markAsDoneAction, IMarkAsDoneAction.class);
        ActionRegistry.registerAction(this, this, IEditSelectedAction.class);
        ActionRegistry.registerAction(this, markAsNotDoneAction, IMarkAsNotDoneAction.class);
        ActionRegistry.registerAction(this, selectAllAction, ISelectAllAction.class);
        // Created hidden; mouseMove shows and hides it.
        tt = new ToolTip(getShell(), SWT.NONE);
        tt.setVisible(false);
    }

    /**
     * Rebuilds the menu on every opening, so each enabled state reflects the selection size, note
     * and done state at that moment.
     */
    private void createPopupMenu() {
        if (popup != null && !popup.isDisposed()) {
            popup.dispose();
        }
        popup = new Menu(PanelComposite.this);
        editPanel = new MenuItem(popup, SWT.NONE);
        editPanel.setText(Messages.getString("editors.core.panel.editPanel"));
        editPanel.addSelectionListener(this);
        // Edit and rename are only offered for a selection of zero or one panel.
        editPanel.setEnabled(panelEditor.selection.size() < 2);
        new MenuItem(popup, SWT.SEPARATOR);
        cut = new MenuItem(popup, SWT.NONE);
        cut.setText(Messages.getString("editors.common.cut"));
        cut.addSelectionListener(this);

        copy = new MenuItem(popup, SWT.NONE);
        copy.setText(Messages.getString("editors.common.copy"));
        copy.addSelectionListener(this);
        new MenuItem(popup, SWT.SEPARATOR);

        delete = new MenuItem(popup, SWT.NONE);
        delete.setText(Messages.getString("editors.common.delete"));
        delete.addSelectionListener(this);
        rename = new MenuItem(popup, SWT.NONE);
        rename.setText(Messages.getString("editors.common.rename"));
        rename.addSelectionListener(this);
        rename.setEnabled(panelEditor.selection.size() < 2);
        new MenuItem(popup, SWT.SEPARATOR);


        insertNote = new MenuItem(popup, SWT.NONE);
        insertNote.setText(Messages.getString("editors.common.insertNote"));
        insertNote.addSelectionListener(this);
        // With one panel or none selected, insert is offered only when no note exists; edit and
        // delete below follow the opposite rule, and all three are off for multi-selections.
        if (panelEditor.selection.size() < 2) {
        if (!MyNotesDialog.hasNote((IObject) getData())) {
            insertNote.setEnabled(true);
        } else {
            insertNote.setEnabled(false);
        }} else{
            insertNote.setEnabled(false);
        }
        editNote = new MenuItem(popup, SWT.NONE);
        editNote.setText(Messages.getString("editors.common.editNote"));
        editNote.addSelectionListener(this);
        if (panelEditor.selection.size() < 2) {
        if (MyNotesDialog.hasNote((IObject) getData())) {
            editNote.setEnabled(true);
        } else {
            editNote.setEnabled(false);
        }} else{
            editNote.setEnabled(false);
        }

        deleteNote = new MenuItem(popup, SWT.NONE);
        deleteNote.setText(Messages.getString("editors.common.deleteNote"));
        deleteNote.addSelectionListener(this);
        if (panelEditor.selection.size() < 2) {
        if (MyNotesDialog.hasNote((IObject) getData())) {
            deleteNote.setEnabled(true);
        } else {
            deleteNote.setEnabled(false);
        }} else{
            deleteNote.setEnabled(false);
        }

        markAsDone = new MenuItem(popup, SWT.NONE);
        markAsDone.setText(Messages.getString("editors.common.markAsDone"));
        markAsDone.addSelectionListener(this);
        // Exactly one of the two done items is enabled, chosen by whether the done property is
        // set.
        markAsDone.setEnabled(!isReady((IObject) getData()));

        markAsNotDone = new MenuItem(popup, SWT.NONE);
        markAsNotDone.setText(Messages.getString("editors.common.markAsNotDone"));
        markAsNotDone.addSelectionListener(this);
        markAsNotDone.setEnabled(isReady((IObject) getData()));
        new MenuItem(popup, SWT.SEPARATOR);
        
        print = new MenuItem(popup, SWT.NONE);
        print.setText(Messages.getString("editors.common.print"));
        print.addSelectionListener(this);

        new MenuItem(popup, SWT.SEPARATOR);
        help = new MenuItem(popup, SWT.NONE);
        help.setText(Messages.getString("editors.common.help"));
        help.addSelectionListener(this);
    }

    /**
     * Adds the listener to every drag source held in dragSources.
     */
    public void addDragListener(DragSourceListener listener) {
        for (int i = 0; i < dragSources.size(); i++) {
            DragSource dragSource = dragSources.elementAt(i);
            dragSource.addDragListener(listener);
        }
    }

    /**
     * Decides between opening the note and editing the panel, using the icon layout from
     * paintControl.
     */
    public void mouseDoubleClick(MouseEvent e) {
        
        IObject data = (IObject) getData();
        int notesFlag = hasNotes(data) ? 1 : 0;
        int doneFlag = isReady(data) ? 1 : 0;
        int crossRefFlag = (data.isCrossReference()) ? 1 : 0;
        // Icons sit right to left in 16 pixel slots; with a note and done mark but no cross
        // reference, on a 180 by 108 tile, the note icon is hit from x 150 to 150 plus its width
        // and from y 75 to 75 plus its height.
        int width = getSize().x;
        int height = getSize().y;
        
        // A double click on the note icon opens the note, elsewhere it edits the panel
        if (!MyNotesDialog.hasNote((IObject)getData()) || 
                e.x < width - 16*(notesFlag + doneFlag + crossRefFlag) +2 ||  
                e.x > width - 16*(notesFlag + doneFlag + crossRefFlag) +2 + notesImage.getImageData().width ||  
                e.y < height - 33 || 
                e.y > height - 33 + notesImage.getImageData().height){
            // Only a left double click outside the note icon edits the panel.
            if (e.button == 1) {
                panelEditor.panelDoubleClicked((IPanel) getData());
            }
        } else{
            // The note dialog is 260 by 100 and anchored at the tile's bottom-right corner in
            // display coordinates.
            Rectangle r = new Rectangle(toDisplay(180, 105).x, toDisplay(180, 105).y, 260, 100);
            MyNotesDialog.openNoteDialog((IObject) getData(), r);
            redraw();
        }
    }

    /**
     * Applies one of three selection modes by modifier key, then refreshes actions and, for a
     * non-left button, opens the popup.
     */
    public void mouseDown(MouseEvent e) {
        mouseX = -1;
        mouseY = -1;
        PanelEditor editor = panelEditor;

        // Shift selects the grid rectangle between the first selected panel and this one, using
        // the panelX and panelY properties as column and row.
        if ((e.stateMask & SWT.MOD2) != 0) {
            // With nothing selected, this tile becomes the anchor, so the range is just this tile.
            if(editor.selection.size()==0) {
                editor.selection.add((IObject)getData());
            }
            int x_start = (Integer)(editor.selection.get(0).getIppProperty("panelX"));
            int y_start = (Integer)(editor.selection.get(0).getIppProperty("panelY"));
            int x = (Integer)((IPanel)getData()).getIppProperty("panelX");
            int y = (Integer)((IPanel)getData()).getIppProperty("panelY");
            // Steps point from the anchor toward the clicked tile; when both positions are equal
            // the step is -1 and the loop still runs once.
            int step_x = (x - x_start)>0?1:-1;
            int step_y = (y - y_start)>0?1:-1;
            editor.selection.clear();
            // Multiplying by the step lets one comparison serve both directions; anchor (1,2) to
            // target (3,0) gives step_x 1 and step_y -1, so columns 1 to 3 and rows 2 down to 0
            // are visited.
            for(int i =x_start; i*step_x <= x * step_x; i=i+step_x){
                for(int j =y_start; j*step_y <= y * step_y; j=j+step_y){
                    // Rows shorter than the column index and empty cells are skipped, so gaps in
                    // the grid are not selected.
                    if(editor.rows_columns.get(j).size()>i && editor.rows_columns.get(j).get(i)!=null){
                        editor.selection.add(editor.rows_columns.get(j).get(i));
                    }
                }
            }
            ActionRegistry.sendSelectionChangedEvent(PanelComposite.this);
            // Turning redraw off and on again makes the editor repaint, so each tile redraws its
            // selection border.
            editor.setRedraw(false);
            editor.setRedraw(true);
        }else if ((e.stateMask & SWT.CONTROL) != 0) {
            // Ctrl toggles this tile; after a removal the selection event names the tile of the
            // last remaining selected panel, or the editor when none remains.
            if (editor.selection.contains(getData())) {
                editor.selection.remove(getData());
                if (editor.selection.size() > 0) {
                    ActionRegistry.sendSelectionChangedEvent(editor.reverse.get(editor.selection.elementAt(editor.selection
                            .size() - 1)));
                } else {
                    ActionRegistry.sendSelectionChangedEvent(panelEditor);
                }
            } else {
                editor.selection.add((IObject) getData());
                ActionRegistry.sendSelectionChangedEvent(PanelComposite.this);
            }
            editor.setRedraw(false);
            editor.setRedraw(true);
        } else {
            // A plain press on an unselected tile makes it the only selection; on a selected tile
            // the choice waits for mouseUp, so a multi-selection stays intact while pressing.
            if (!editor.selection.contains(getData())) {
                editor.selection.clear();
                editor.selection.add((IObject) getData());

                editor.setRedraw(false);
                editor.setRedraw(true);
                ActionRegistry.sendSelectionChangedEvent(PanelComposite.this);
            } else {
                mouseX = e.x;
                mouseY = e.y;
            }
        }

        updateActions();

        // The popup is built after the selection is updated, so its enabled states match the new
        // selection.
        if (e.button != 1) {
            createPopupMenu();
            popup.setLocation(((Control) e.widget).toDisplay(e.x, e.y));
            popup.setVisible(true);
        }

    }

    /**
     * Collapses the selection to this tile when the release is within 4 pixels of a recorded
     * press.
     */
    public void mouseUp(MouseEvent e) {
        PanelEditor editor = panelEditor;
        // Squared distance is compared with 16; a press at (10,10) and a release at (12,13) gives
        // 4 + 9 = 13 and selects, while a release at (14,10) gives 16 and leaves the selection as
        // it was.
        if (mouseX >= 0 && (mouseX - e.x) * (mouseX - e.x) + (mouseY - e.y) * (mouseY - e.y) < 16) {
            editor.selection.clear();
            editor.selection.add((IObject) getData());
            editor.setRedraw(false);
            editor.setRedraw(true);
            ActionRegistry.sendSelectionChangedEvent(PanelComposite.this);
            updateActions();
        }


    }

    /**
     * Keeps the reverse map and listener registration in step with the tile's data: the old object
     * is unmapped and unheard before the new one is mapped and heard.
     */
    public void setData(Object data) {
        if (getData() != null) {
            panelEditor.reverse.remove((IObject) getData());
            ((IObject) getData()).removeIObjectChangeListener(this);
        }
     
        super.setData(data);
        // Data that is not an IObject is stored but neither mapped, listened to nor drawn from.
        if (data instanceof IObject) {
            panelEditor.reverse.put((IObject) data, this);
            ((IObject) data).addIObjectChangeListener(this);
            processData((IObject) data);
        }
    }

    /**
     * Name drawn in the middle band; processData stores the word "null" when the object has no
     * name.
     */
    String text = "";

    private MenuItem copy;

    private MenuItem cut;

    private MenuItem editPanel;

    private MenuItem delete;

    private MenuItem rename;

    private MenuItem insertNote;

    private MenuItem editNote;

    private MenuItem deleteNote;

    private MenuItem markAsDone;

    private MenuItem markAsNotDone;

    private MarkAsDoneAction markAsDoneAction;

    private MarkAsNotDoneAction markAsNotDoneAction;

    private RenameAction renameAction;

    private InsertNoteAction insertNoteAction;

    private EditNoteAction editNoteAction;

    private DeleteNoteAction deleteNoteAction;

    private SelectAllAction selectAllAction;

    private MenuItem print;

    private MenuItem help;


    /**
     * Takes the object's name, forces a repaint and refreshes which actions are enabled.
     */
    private void processData(IObject data) {
        text = data.getName();
        text = (text == null) ? "null" : text;
        setRedraw(false);
        setRedraw(true);
        updateActions();

    }

    private boolean hasNotes(IObject data) {
       return MyNotesDialog.hasNote(data);
    }

    /**
     * Any non-null done property on this tile's own object counts as done.
     */
    private boolean isReady(IObject data) {
        return ((IObject)getData()).getIppProperty("done") != null;
    }

    /**
     * The tile is always 180 by 108, whatever hints the layout passes.
     */
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(180, 108);
    }

    public Point computeSize(int wHint, int hHint) {
        return new Point(180, 108);
    }

    public void paintControl(PaintEvent e) {
        GC gc = e.gc;
        gc.setBackground(topColor);
        // Dark bands cover rows -1 to 21 and 86 to 107, leaving a 64 pixel middle band from y 22
        // for the name.
        gc.fillRectangle(-1, -1, 181, 23);
        gc.fillRectangle(-1, 86, 181, 23);
        gc.setBackground(innerColor);
        int width = 180;
        int height = 108;

        Point extent = gc.textExtent(text, SWT.DRAW_TRANSPARENT);
        // A name narrower than the tile is centred in the middle band; an extent of 100 by 15
        // draws at x 40 and y 22 + 24 = 46.
        if (extent.x < 180) {
            gc.drawText(text, (width - extent.x) / 2, 22 + (64 - extent.y) / 2, SWT.DRAW_TRANSPARENT);
        } else {
            // Too wide for one line: split the name over two lines
            StringTokenizer tok = new StringTokenizer(text, "\n\r\t, ;\"'`!./*-+", true);

            String result = tok.nextToken();
            extent = gc.textExtent(result, SWT.DRAW_TRANSPARENT);
            // A first word wider than the tile is split by characters instead of at delimiters.
            if (extent.x > 180) {
                result = "";
                extent = new Point(0, 0);
                int i = 0;
                // The loop stops at the first prefix length that no longer fits without counting
                // it, so i-- leaves the longest prefix that fits.
                while (extent.x <= 180) {
                    extent = gc.textExtent(text.substring(0, i), SWT.DRAW_TRANSPARENT);
                    if (extent.x <= 180) {
                        i++;
                    }
                }
                i--;

                extent = gc.textExtent(text.substring(0, i), SWT.DRAW_TRANSPARENT);
                Point extent2 = gc.textExtent(text.substring(i), SWT.DRAW_TRANSPARENT);
                // Two lines are centred together in the middle band; with a font height of 15 the
                // first line starts at y 22 + 17 = 39 and the second at 54.
                int y1 = 22 + (64 - 2 * gc.getFontMetrics().getHeight()) / 2;
                gc.drawText(text.substring(0, i), (width - extent.x) / 2, y1, SWT.DRAW_TRANSPARENT);
                // The second line holds all the rest and may be wider than the tile; Math.max
                // keeps it from starting left of the tile.
                gc.drawText(text.substring(i), Math.max(0, (width - extent2.x) / 2), y1
                        + gc.getFontMetrics().getHeight(), SWT.DRAW_TRANSPARENT);
            } else {
                String next = "";

                // Adds whole tokens while they fit and stops at the first token that would make
                // the line wider than 180.
                while (extent.x <= 180 && tok.hasMoreTokens()) {
                    next = tok.nextToken();
                    extent = gc.textExtent(result + next, SWT.DRAW_TRANSPARENT);
                    if (extent.x <= 180) {
                        result += next;
                    }
                }

                extent = gc.textExtent(result, SWT.DRAW_TRANSPARENT);
                Point extent2 = gc.textExtent(text.substring(result.length()), SWT.DRAW_TRANSPARENT);

                int y1 = 22 + (64 - 2 * gc.getFontMetrics().getHeight()) / 2;
                gc.drawText(result, (width - extent.x) / 2, y1, SWT.DRAW_TRANSPARENT);
                gc.drawText(text.substring(result.length()), Math.max(0, (width - extent2.x) / 2), y1
                        + gc.getFontMetrics().getHeight(), SWT.DRAW_TRANSPARENT);
            }
        }
        IObject data = (IObject) getData();
        
        // Each flag is 1 or 0, so the sums give how many 16 pixel icon slots sit right of a given
        // icon.
        int notesFlag = hasNotes(data) ? 1 : 0;
        int doneFlag = isReady(data) ? 1 : 0;
        int crossRefFlag = data.isCrossReference() ? 1 : 0;
        
        
        // Icons are drawn right to left at y 73: the reference icon at x 166, the check in the
        // next slot and the note in the one after; with all three the note is at 134 and the check
        // at 150, and a lone check is at 166.
        if (notesFlag == 1) {
            e.gc.drawImage(notesImage, width - 16*(notesFlag + doneFlag + crossRefFlag) + 2, 73);
        }
        if (doneFlag == 1) {
            e.gc.drawImage(checkImage, width - 16*(doneFlag + crossRefFlag) + 2, 73);
        }
        if (crossRefFlag == 1) {
            e.gc.drawImage(referenceImage, (width) - 14, 73);
        }

        // Selected tiles get a two-pixel dark blue frame with a white line inside it.
        if (panelEditor.selection.contains(getData())) {

            e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
            e.gc.drawRectangle(0, 0, width - 1, height - 1);
            e.gc.drawRectangle(1, 1, width - 3, height - 3);
            e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
            e.gc.drawRectangle(2, 2, width - 5, height - 5);

        }

    }

    /**
     * Repaints the whole tile at once on focus changes.
     */
    public void focusGained(FocusEvent e) {
        redraw(0, 0, getSize().x, getSize().y, true);
        update();
    }

    public void focusLost(FocusEvent e) {
        redraw(0, 0, getSize().x, getSize().y, true);
        update();
        redraw();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Runs the command for the chosen popup item; every item is compared, but only one can match
     * the source.
     */
    public void widgetSelected(SelectionEvent e) {
        Object source = e.getSource();

        try {

            // PopUpMenu
            if (source == editPanel) {
                editSelected(this);
            }
            if (source == copy) {
                copy(this);
            }
            if (source == cut) {
                cut(this);
            }

            if (source == delete) {
                delete(this);
            }
            if (source == rename) {
                rename(this);
            }
            if (source == insertNote) {
                insertNote(this);
            }
            if (source == editNote) {
                editNote(this);
            }
            if (source == deleteNote) {
                deleteNote(this);
            }
            if (source == markAsDone) {
                markAsDone(this);
            }
            if (source == markAsNotDone) {
                markAsNotDone(this);
            }
            
            if (source == print) {
                
                ((IPrintAction)ActionRegistry.getCurrentAction(IPrintAction.class)).print(ActionRegistry.getFocusedControl());
            }
            if (source == help) {
                HelpUtil.openHelp("context_panelComposite");
            }

        } finally {
            // The popup is disposed whatever the outcome, so it never outlives one choice.
            if (popup != null && !popup.isDisposed()) {
                popup.dispose();
                popup = null;
            }
        }
    }

    /**
     * Undoes what setData and the constructor registered: object listener, reverse map entry,
     * metadata listener and tooltip.
     */
    public void widgetDisposed(DisposeEvent e) {
        if (getData() != null) {
            ((IObject) getData()).removeIObjectChangeListener(this);
            panelEditor.reverse.remove((IObject) getData());
        }
        MetaDataManager.removeMetaDataListener(this);
        if (tt != null && !tt.isDisposed()) {
            tt.dispose();
        }
    }


    public void copy(Control c) {
        // Hands a copy of the selection to the registry, passing true here where cut passes false.
        Vector<IObject> sel = new Vector<IObject>(); 
        sel.addAll(panelEditor.selection);
        ActionRegistry.setPasteObject(sel, true);
    }

    /**
     * Puts the selection up for pasting, then removes each selected panel with one
     * CutPanelOperation per object inside a single backward batch.
     */
    public void cut(Control c) {
        IObject dt = (IObject) getData();

        try {
            // The loop reads a copy, not panelEditor.selection itself, while the operations remove
            // panels and dispose their tiles.
            Vector<IObject>sel = new Vector<IObject>(); 
            sel.addAll(panelEditor.selection);
            DoManager.getInstance().startBackwardBatch();

            ActionRegistry.setPasteObject(sel, false);
            for(IObject obj:sel) {
                CutPanelOperation operation = new CutPanelOperation(Messages.getString("action.cut"), obj);
                DoManager.getInstance().execute(operation);
            }
            DoManager.getInstance().stopBackwardBatch();
        } catch (Throwable t) {
            Util.log(IStatus.ERROR, "Error cutting panel in panel composite", t);
            DoManager.getInstance().cancelBackwardBatch();
        }
    }

    /**
     * Asks for confirmation, then deletes each selected panel with one DeletePanelOperation per
     * object inside a single backward batch.
     */
    public void delete(Control c) {
        // With nothing selected no dialog is shown.
        if(panelEditor.selection.size()==0){
            return;
        }
        // Only YES goes on with the deletion.
        if (MessageDialog.openConfirmationDialog(getShell(), Messages.getString("Delete.Title"), Messages
                .getString("Delete.Message")) != MessageDialog.YES) {
            return;
        }

        IObject data = (IObject) getData();
        try {
            DoManager.getInstance().startBackwardBatch();
            // The array is taken before any deletion starts and the loop runs over it alone.
            IObject[] snapshot = panelEditor.selection.toArray(new IObject[0]);
            for(IObject obj:snapshot) {
                DeletePanelOperation operation = new DeletePanelOperation(Messages.getString("editors.deleteOp"), obj);
                DoManager.getInstance().execute(operation);
            }

            DoManager.getInstance().stopBackwardBatch();
        } catch (Throwable t) {
            Util.log(IStatus.ERROR, "Error deleting panel in panel composite", t);
            DoManager.getInstance().cancelBackwardBatch();
        }
    }

    /**
     * Renaming is done by moving focus to the title editor.
     */
    public void rename(Control c) {
        ActionRegistry.focusTitleChange();
    }


    /**
     * Opens the note dialog at the tile's bottom-right corner and repaints so the note icon
     * matches the result.
     */
    public void insertNote(Control c) {
        Rectangle r = new Rectangle(toDisplay(180, 105).x, toDisplay(180, 105).y, 260, 100);
            
            MyNotesDialog.openNoteDialog((IObject)getData(), r);
            redraw();
    }

    public void editNote(Control c) {
            Rectangle r = new Rectangle(toDisplay(180, 105).x, toDisplay(180, 105).y, 260, 100);
            
            MyNotesDialog.openNoteDialog((IObject)getData(), r);
            redraw();
    }

    /**
     * Removes the note and repaints, so the note icon disappears.
     */
    public void deleteNote(Control c) {
            MyNotesDialog.deleteNote((IObject)getData());
            redraw();
    }

    /**
     * Sets every selected panel to done in one backward batch; on failure the batch is cancelled
     * and nothing is logged.
     */
    public void markAsDone(Control c) {
        IObject dt = (IObject) getData();

        try {
            Vector<IObject>sel = new Vector<IObject>(); 
            sel.addAll(panelEditor.selection);
            DoManager.getInstance().startBackwardBatch();
            for(IObject obj:sel) {
                MarkAsDoneOperation operation = new MarkAsDoneOperation(Messages.getString("editors.common.markAsDone"), obj);
                DoManager.getInstance().execute(operation);
            }
            DoManager.getInstance().stopBackwardBatch();
        } catch (Throwable t) {
            DoManager.getInstance().cancelBackwardBatch();
        }

    }

    /**
     * Clears the done property of every selected panel in one backward batch, cancelling the batch
     * on failure.
     */
    public void markAsNotDone(Control c) {
        IObject dt = (IObject) getData();

        try {
            Vector<IObject>sel = new Vector<IObject>(); 
            sel.addAll(panelEditor.selection);
            DoManager.getInstance().startBackwardBatch();
            for(IObject obj:sel) {
                MarkAsNotDoneOperation operation = new MarkAsNotDoneOperation(Messages.getString("editors.common.markAsNotDone"), obj);
                DoManager.getInstance().execute(operation);
            }
            DoManager.getInstance().stopBackwardBatch();
        } catch (Throwable t) {
            DoManager.getInstance().cancelBackwardBatch();
        }
    }

    /**
     * Opens the same panel editing as a left double click.
     */
    public void editSelected(Control c) {
        panelEditor.panelDoubleClicked((IPanel) getData());
    }

    /**
     * Re-reads the object when it reports a change; a tile already disposed only unregisters
     * itself.
     */
    public void iObjectStateChanged(IObjectEvent evt) {
        if (this.isDisposed()) {
            if (getData() != null) {
                ((IObject) getData()).removeIObjectChangeListener(this);
            }
            return;
        }
        processData((IObject) getData());

    }

    /**
     * Removes the panel from its parent with flag true and disposes its tile, if the editor still
     * maps one.
     */
    private void internalDelete(IObject data) {
        if (data.getParent() != null) {
            data.getParent().remove(data, true);
        }

        if (!panelEditor.isDisposed() && panelEditor.reverse.get(data) != null) {
            
            PanelComposite pc = panelEditor.reverse.get(data);            

            data.removeIObjectChangeListener(pc);
            if(!pc.isDisposed()) {
                pc.dispose();
            }

            // Resets the editor's pressed position to index 0 and the active project's first
            // level, which must exist.
            panelEditor.pressedIndex = 0;
            panelEditor.pressedLevel = Project.getActiveProject().getLevels().get(0);
        }
    }

    /**
     * Like internalDelete but removes with flag false; when the editor has no tile for the object
     * this tile is used, and the pressed position is reset in every case.
     */
    private void internalCut(IObject obj) {
        IObject data = obj;
        if (data.getParent() != null) {
            data.getParent().remove(data, false);
        }
        PanelComposite pc = panelEditor.reverse.get(data);
        if (pc == null) {
            pc = PanelComposite.this;
        }
        data.removeIObjectChangeListener(pc);
        
        panelEditor.pressedIndex = 0;
        panelEditor.pressedLevel = Project.getActiveProject().getLevels().get(0);

        if (!pc.isDisposed()) {
            pc.dispose();
        }
    }

    /**
     * Captures the parent, level and a copy of that level's panel list at construction, before
     * execute removes the panel, so undo can put the whole list back.
     */
    private class DeletePanelOperation extends AbstractOperation implements IDoManagerOperation {
        private IObject panel;

        private IGenericContainer parent;
        private String level;
        private Vector<IPanel> panels;

        public DeletePanelOperation(String label, IObject data) {
            super(label);
            this.addContext(DoManager.getDefaultContext());
            this.panel = data;
            this.parent = panel.getParent();
            this.level = (String) panel.getIppProperty("level");
            // The parent must be a Project; the copied list keeps the panel order from before the
            // removal.
            this.panels = new Vector<IPanel>(((Project)parent).getPanels(level));
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                internalDelete(this.panel);
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "execute() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                // Redo removes the panel from the model only; no tile is disposed here.
                parent.remove(panel,true);
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "redo() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                ((Project) this.parent).setPanels(panels, level);
                
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "undo() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
        
        public IObject getChangedIObject() {
            return null;
        }

        /**
         * Reports the one removed panel.
         */
        public List<IObject> getRemovedIObjects() {
            List<IObject> removed = new ArrayList<IObject>();
            removed.add(panel);
            return removed;
        }

        public String toString() {
            return "[" + panel.getSubType() + "][" + ObjectUtil.getPath(panel, '/') + "][remove]";
        }
    }

    /**
     * Same as DeletePanelOperation but built for cut: execute runs internalCut and redo removes
     * with flag false.
     */
    private class CutPanelOperation extends AbstractOperation implements IDoManagerOperation {
        private IObject panel;

        private IGenericContainer parent;
        private String level;
        private Vector<IPanel> panels;

        public CutPanelOperation(String label, IObject obj) {
            super(label);
            this.addContext(DoManager.getDefaultContext());
            this.panel = obj;
            this.parent = panel.getParent();
            this.level = (String) panel.getIppProperty("level");
            // The parent must be a Project; the list copy is what undo restores.
            this.panels = new Vector<IPanel>(((Project)parent).getPanels(level));
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                internalCut(this.panel);
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "execute() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                parent.remove(panel,false);
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "redo() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                ((Project) this.parent).setPanels(panels, level);
                
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "undo() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
        
        public IObject getChangedIObject() {
            return null;
        }

        public List<IObject> getRemovedIObjects() {
            List<IObject> removed = new ArrayList<IObject>();
            removed.add(panel);
            return removed;
        }

        public String toString() {
            return "[" + panel.getSubType() + "][" + ObjectUtil.getPath(panel, '/') + "][cut]";
        }
    }

    /**
     * The note actions are disabled for multi-selections and otherwise follow the panel's note,
     * as in the popup menu.
     */
    void updateActions() {
        // The done actions follow the done property and are both off when the tile has no data.
        if(getData()!=null) {
            markAsDoneAction.setEnabled(!isReady((IObject) getData()));
            markAsNotDoneAction.setEnabled(isReady((IObject) getData()));
        } else {
            markAsDoneAction.setEnabled(false);
            markAsNotDoneAction.setEnabled(false);
        }
        renameAction.setEnabled(panelEditor.selection.size() < 2);
        if(panelEditor.selection.size() >= 2){
            insertNoteAction.setEnabled(false);
            editNoteAction.setEnabled(false);
            deleteNoteAction.setEnabled(false);
        } else if (getData() != null) {
            boolean note = MyNotesDialog.hasNote((IObject) getData());
            insertNoteAction.setEnabled(!note);
            editNoteAction.setEnabled(note);
            deleteNoteAction.setEnabled(note);
        }
        // Lets the registry refresh edit actions after the enabled states change.
        ActionRegistry.updateEditActions();
    }

    /*****************************************************************************************
     * ACTION
     ****************************************************************************************/

    /**
     * Mark selected objects as done
     */
    public class MarkAsDoneAction extends Action implements IMarkAsDoneAction {

        /*
         * (non-Javadoc)
         * 
         * @see com.zennotec.ipp.core.actions.IMarkAsDoneAction#markAsDone(org.eclipse.swt.widgets.Control)
         */
        public void markAsDone(Control c) {
            PanelComposite.this.markAsDone(c);

        }

        /**
         * The control argument is null; the marking acts on the editor's selection, not on a
         * control.
         */
        public void run() {
            markAsDone(null);
        }
    }

    /**
     * Mark selected object as not done
     */
    public class MarkAsNotDoneAction extends Action implements IMarkAsNotDoneAction {

        /*
         * (non-Javadoc)
         * 
         * @see com.zennotec.ipp.core.actions.IMarkAsNotDoneAction#markAsNotDone(org.eclipse.swt.widgets.Control)
         */
        public void markAsNotDone(Control c) {
            PanelComposite.this.markAsNotDone(c);
        }

        /**
         * Runs with a null control, which markAsNotDone does not use.
         */
        public void run() {
            markAsNotDone(null);
        }
    }

    /**
     * Insert Note for selected object
     */
    public class InsertNoteAction extends Action implements IInsertNoteAction {

        /*
         * (non-Javadoc)
         * 
         * @see com.zennotec.ipp.core.actions.IInsertNoteAction#insertNote(org.eclipse.swt.widgets.Control)
         */
        public void insertNote(Control c) {
            PanelComposite.this.insertNote(c);

        }

        /**
         * Runs with a null control, which insertNote does not use.
         */
        public void run() {
            insertNote(null);

        }
    }

    /**
     * Edit Note for selected object
     */
    public class EditNoteAction extends Action implements IEditNoteAction {

        /*
         * (non-Javadoc)
         * 
         * @see com.zennotec.ipp.core.actions.IEditNoteAction#editNote(org.eclipse.swt.widgets.Control)
         */
        public void editNote(Control c) {
            PanelComposite.this.editNote(c);

        }

        /**
         * Runs with a null control, which editNote does not use.
         */
        public void run() {
            editNote(null);
        }
    }

    /**
     * Delete Note for selected object
     */
    public class DeleteNoteAction extends Action implements IDeleteNoteAction {

        /*
         * (non-Javadoc)
         * 
         * @see com.zennotec.ipp.core.actions.IDeleteNoteAction#deleteNote(org.eclipse.swt.widgets.Control)
         */
        public void deleteNote(Control c) {
            PanelComposite.this.deleteNote(c);

        }

        /**
         * Runs with a null control, which deleteNote does not use.
         */
        public void run() {
            deleteNote(null);
        }
    }

    /**
     * Rename selected object
     */
    public class RenameAction extends Action implements IRenameAction {

        public void run() {
            rename(null);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.zennotec.ipp.core.actions.IRenameAction#rename(org.eclipse.swt.widgets.Control)
         */
        public void rename(Control c) {
            // Renaming means moving focus to the title editor, as in PanelComposite.rename.
            ActionRegistry.focusTitleChange();
        }
    }

    /**
     * Undoable change of one object's done property; execute refreshes its tile directly, while
     * redo and undo fire a repaint event to the object's listeners.
     */
    private class MarkAsDoneOperation extends AbstractOperation implements IDoManagerOperation {
        private IObject obj;

        public MarkAsDoneOperation(String label, IObject obj) {
            super(label);
            this.addContext(DoManager.getDefaultContext());
            this.obj = obj;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                // Any non-null value marks the object as done; "done" is the value stored.
                this.obj.setIppProperty("done", "done");
                // Looks up the object's tile in the reverse map, re-reads it, then asks the editor
                // to update its objects.
                panelEditor.reverse.get(obj).processData(obj);
                panelEditor.updateObjects();
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "execute() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                this.obj.setIppProperty("done", "done");
                // The repaint event reaches each listener of the object, including its tile, whose
                // iObjectStateChanged re-reads it.
                IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj,
                        IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());

            } catch (Throwable th) {
                LogUtil.logError(getClass(), "redo() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;

        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                // Setting the property to null is how the done mark is cleared.
                this.obj.setIppProperty("done", null);
                IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj,
                        IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());

            } catch (Throwable th) {
                LogUtil.logError(getClass(), "undo() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {

            return null;
        }

        public List<IObject> getRemovedIObjects() {
            // Reports no removed objects, since only a property changes.
            return null;
        }

        public String toString() {
            return "[" + obj.getSubType() + "][" + ObjectUtil.getPath(obj, '/') + "][set ipp propery][done=true]";
        }
    }

    /**
     * Mirror of MarkAsDoneOperation: execute and redo clear the done property, undo sets it back
     * to "done".
     */
    private class MarkAsNotDoneOperation extends AbstractOperation implements IDoManagerOperation {
        private IObject obj;

        public MarkAsNotDoneOperation(String label, IObject obj) {
            super(label);
            this.addContext(DoManager.getDefaultContext());
            this.obj = obj;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                this.obj.setIppProperty("done", null);
                // Refreshes the object's tile through the reverse map, then the editor's objects.
                panelEditor.reverse.get(obj).processData(obj);
                panelEditor.updateObjects();
            } catch (Throwable th) {
                LogUtil.logError(getClass(), "execute() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                this.obj.setIppProperty("done", null);
                IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj,
                        IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());

            } catch (Throwable th) {
                LogUtil.logError(getClass(), "redo() " + this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;

        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                // Undo restores the done value that isReady tests for.
                this.obj.setIppProperty("done", "done");
                IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj,
                        IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());

            } catch (Throwable th) {
                LogUtil.logError(getClass(), "undo() " + this, th);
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
            return "[" + obj.getSubType() + "][" + ObjectUtil.getPath(obj, '/') + "][set ipp propery][done=false]";
        }
    }

    /**
     * Fills the selection with every non-null cell of the grid, row by row, then makes the editor
     * repaint.
     */
    public void selectAll() {

        panelEditor.selection.clear();
        for (int i = 0; i < panelEditor.rows_columns.size(); i++) {
            for (int j = 0; j < panelEditor.rows_columns.get(i).size(); j++) {
                if (panelEditor.rows_columns.get(i).get(j) != null) {
                    panelEditor.selection.add(panelEditor.rows_columns.get(i).get(j));
                }
            }
        }
        panelEditor.setRedraw(false);
        panelEditor.setRedraw(true);
    }

    public class SelectAllAction extends Action implements ISelectAllAction {

        /*
         * (non-Javadoc)
         * 
         * @see com.zennotec.ipp.core.actions.ISelectAllAction#selectAll(org.eclipse.swt.widgets.Control)
         */
        public void selectAll(Control c) {
            // Forwards to PanelComposite.selectAll, which ignores the control.
            PanelComposite.this.selectAll();
        }

        public void run() {
            selectAll(null);
        }
    }

    /**
     * Shows the note tooltip while the pointer is inside the note icon and hides it elsewhere.
     */
    public void mouseMove(MouseEvent e) {
        
        IObject data = (IObject) getData();
        int notesFlag = hasNotes(data) ? 1 : 0;
        int doneFlag = isReady(data) ? 1 : 0;
        int crossRefFlag = data.isCrossReference() ? 1 : 0;
        int width = getSize().x;
        int height = getSize().y;
        
        // Hovering over the note icon shows the note text as a tooltip
        if ( e.x > width - 16*(notesFlag + doneFlag + crossRefFlag) +2 &&  
                e.x < width - 16*(notesFlag + doneFlag + crossRefFlag) + notesImage.getImageData().width &&  
                e.y > height - 33 && 
                e.y < height - 33 + notesImage.getImageData().height){
            // The tooltip is created again if something disposed it.
            if(tt == null || tt.isDisposed()) {
                tt = new ToolTip(getShell(), SWT.NONE);
            }
        // The note text is read from the "my notes constant" property; a missing note shows as an
        // empty message.
        String notes = (String)data.getIppProperty("my notes constant");
        tt.setMessage(notes==null?"":notes);
        tt.setLocation (toDisplay(180, 105).x, toDisplay(180, 105).y);

        tt.setVisible (true);
        } else{
            // A tooltip is still ensured here only so it can be hidden; this one belongs to the
            // display's active shell.
            if(tt == null || tt.isDisposed()) {
                tt = new ToolTip(Display.getDefault().getActiveShell(), SWT.NONE);
            }
            tt.setVisible (false);
        }
     }
    
    /**
     * Acts only on note events whose updated object is this tile's own object, compared by
     * identity.
     */
    public void iObjectStateChanged(MetaDataEvent evt) {
        // A note open request opens the dialog at the tile's bottom-right corner, as insertNote
        // does.
        if (evt.getType().equals(MetaDataEvent.Type.NOTE_OPEN_EVENT) && evt.getUpdated() != null && !isDisposed() && getData() == evt.getUpdated()){
            Rectangle r = new Rectangle(toDisplay(180, 105).x, toDisplay(180, 105).y, 260, 100);
            MyNotesDialog.openNoteDialog(evt.getUpdated(), r);
            // Checked again because the tile may have been disposed while the dialog was open.
            if(!isDisposed()){
            redraw();
            }
        } else if (evt.getType().equals(MetaDataEvent.Type.NOTE_EDITED_EVENT) && evt.getUpdated() != null && !isDisposed() && getData() == evt.getUpdated()){
            redraw();
        }
    }

}
