/*
 * Provides an SWT editor that shows the active project's panels grouped by level in a four-column
 * grid on one tab, and the same panels as collapsible object trees on a second tab. setData, which
 * also runs on project add and remove events, rebuilds the panels tab. The objects tab is rebuilt
 * lazily through updateObjects whenever invalidObjects is set and that tab is shown. Each mouse
 * press records an insertion point (pressedLevel, pressedIndex) from the v_level and v_index data
 * stored on the laid-out widgets. Paste, from the popup menu or the registered PasteAction, then
 * inserts clipboard panels at that point through an undoable PastePanelOperation.
 */
package com.zennotec.ipp.editors.core.panel;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.actions.ISelectAllAction;
import com.zennotec.ipp.core.editor.IEditorChanger;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.Editor;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import com.zennotec.ipp.editors.core.screen.ObjectTreeItem;
import com.zennotec.ipp.gui.print.IPPPrintDocument;
import com.zennotec.ipp.gui.print.PrintImageData;
import com.zennotec.ipp.widgets.custom.CLabel;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Listens to its own widgets: resize events on the two scrolled areas, selections from the tab
 * folder, popup items and expand arrows, presses on the panels grid, and project change events
 * once setData has registered it.
 */
public class PanelEditor extends Editor implements ControlListener, SelectionListener, IObjectListener, MouseListener{
    /**
     * Shared by every instance; the constructor creates these only while tabsBackground is still
     * null, so they are built on the first construction and reused afterwards.
     */
    static Color tabsBackground = null;
    static Color tabsSelectionBackground = null;
    static Color tabsAbsoluteBackground = null;
    static Color tabContentsBackground = null;
    static Font tabFont = null;
    static Font pageHeadLineFont = null;
    /**
     * Maps a panel object to its PanelComposite; setSelection reads it to pick the control that
     * receives focus, and falls back to the editor when an object has no entry.
     */
    Hashtable<IObject, PanelComposite> reverse = new Hashtable<IObject, PanelComposite>();

    static Font levelHeadLineFont = null;
    /**
     * Grid content of the panels tab; calculatePanelPosition scans its children and the print
     * action paints it, at its current size, into the printed image.
     */
    Composite panelsContent;
    Composite objectsContent;
    
    /**
     * Controls of the objects and panels tab items; their children are disposed and rebuilt on
     * every refresh, while these two composites themselves stay.
     */
    Composite objects = null;
    Composite topPanels = null;
    
    public PanelEditor(Composite parent){
        super(parent, SWT.NONE);
        if (tabsBackground==null){
            tabsBackground = new Color(getDisplay(), 176, 181, 184);
            tabsSelectionBackground = new Color(getDisplay(), 122, 131, 136);
            tabsAbsoluteBackground = new Color(getDisplay(), 255, 255, 255);
            tabContentsBackground = new Color(getDisplay(), 241, 241, 241);
            tabFont = FontsHolder.ARIAL_9_BOLD;
            pageHeadLineFont = FontsHolder.ARIAL_18_NONE;
            levelHeadLineFont = FontsHolder.ARIAL_12_BOLD;
            
        }
        // All margins and spacings are zeroed so the tab folder fills the editor edge to edge.
        GridLayout gl = new GridLayout(1, false);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginTop = 0;
        gl.marginBottom = 0;
        gl.marginLeft = 0;
        gl.marginRight = 0;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        
        
        setLayout(gl);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        
        // Tab index 0 shows panels and index 1 shows objects; setActiveTab, setData and
        // widgetSelected rely on these indexes.
        tabs = new CTabFolder(this, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH|GridData.FILL_HORIZONTAL);
        tabs.setLayoutData(gd);
        tabs.setSimple(true);
        tabs.setBorderVisible(false);
        tabs.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        tabs.setSelectionForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        tabs.setFont(tabFont);
        tabs.setBackground(new Color[]{tabsBackground, tabsBackground}, new int[]{100}, true);
        tabs.setBackground(tabsAbsoluteBackground);
        tabs.setSelectionBackground(tabsSelectionBackground);
        tabs.marginWidth = 0;
        
        CTabItem panelsItem = new CTabItem(tabs, SWT.NONE);
        panelsItem.setText(Messages.getString("editors.core.panel.PanelEditor.panelsItem"));
        // Both tab items are registered with ActionRegistry as navigation targets; setData later
        // marks the panels item as the last keyboard-navigated one.
        ActionRegistry.setNavigatedComponent(panelsItem, 5, 1, 1, 1, 1);
        CTabItem objectsItem = new CTabItem(tabs, SWT.NONE);
        objectsItem.setText(Messages.getString("editors.core.panel.PanelEditor.objectsItem"));
        objects = new Composite(tabs, SWT.NONE);
        objectsItem.setControl(objects);
        ActionRegistry.setNavigatedComponent(objectsItem, 5, 1, 1, 2, 1);
        topPanels = new Composite(tabs, SWT.NONE);
        panelsItem.setControl(topPanels);
        // A failure while laying out panels is logged rather than thrown, so the editor is still
        // created even if its panels tab is incomplete.
        try{
            layoutPanels(topPanels);
        }
        catch(Throwable t){
            LogUtil.logError(this.getClass(), "error in constructor " + topPanels, t);
        }
        // The objects tab starts stale and is built only when it is first shown.
        invalidObjects = true;
        
        tabs.setSelection(0);
        tabs.addSelectionListener(this);
        
        // The three actions are registered against this editor. Select-all is always enabled,
        // while paste is enabled on each mouse press and each setData according to the clipboard
        // contents.
        pasteAction = new PasteAction();
        printAction = new PrintActionImpl();
        selectAllAction = new SelectAllAction();
        selectAllAction.setEnabled(true);
        ActionRegistry.registerAction(this, pasteAction, IPasteAction.class);
        ActionRegistry.registerAction(this, printAction, IPrintAction.class);
        ActionRegistry.registerAction(this, selectAllAction, ISelectAllAction.class);
        
    }
    /**
     * Currently selected objects. internalPasteAsCopy replaces this reference with the pasted
     * vector and printing swaps it temporarily, so a reference taken earlier may no longer be the
     * live selection.
     */
    Vector<IObject> selection = new Vector<IObject>();
    
    /**
     * Panels as laid out, row by row with at most four per row; filled by addPanel during
     * layoutPanels and walked in that order by selectAll.
     */
    Vector<Vector<IPanel>> rows_columns = new Vector<Vector<IPanel>>();
    
    ScrolledComposite scrolledObjects;
    private CTabFolder tabs;
    
    /**
     * Builds the panels tab. It adds a header with the project name, then a scrolled four-column
     * grid where each level gets a heading, its panels, filler cells to finish the last row, and a
     * separator before an unrelated next level. Every grid child gets v_index and v_level data
     * describing where a paste would insert if a press lands on it.
     */
    private void layoutPanels(Composite topPanels){
        // rows_columns is rebuilt from scratch on every layout, so it always matches the widgets
        // just created.
        rows_columns.clear();
        GridLayout gl = new GridLayout(1, false);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginTop = 0;
        gl.marginBottom = 1;
        gl.marginLeft = 0;
        gl.marginRight = 0;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        
        
        topPanels.setLayout(gl);
        topPanels.setBackground(tabContentsBackground);
        topPanels.setBackgroundMode(SWT.INHERIT_FORCE);
        
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.heightHint = 42;
        
        
        // Header bar showing the project name. It has no v_level data, so a press on it leaves
        // calculatePanelPosition to its coordinate scan.
        descriptionCompositePanels = new CLabel(topPanels, SWT.NONE);
        descriptionCompositePanels.setBackground(tabsSelectionBackground);
        descriptionCompositePanels.setLayoutData(gd);
        descriptionCompositePanels.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        descriptionCompositePanels.setFont(pageHeadLineFont);
        descriptionCompositePanels.setText(Project.getActiveProject().getName());
        descriptionCompositePanels.setBottomMargin(13);
        descriptionCompositePanels.setLeftMargin(11);
        descriptionCompositePanels.addMouseListener(this);
        
            ScrolledComposite scrolledPanels = new ScrolledComposite(topPanels, SWT.H_SCROLL | SWT.V_SCROLL);
            scrolledPanels.setExpandHorizontal(true);
            scrolledPanels.setExpandVertical(true);
            panelsContent = new Composite(scrolledPanels, SWT.NONE);
            panelsContent.addMouseListener(this);
            // Content narrower than 756 pixels is scrolled horizontally rather than squeezed.
            scrolledPanels.setMinWidth(740 + 16);
            // controlResized keeps the page increments of this scrolled area equal to its visible
            // size.
            scrolledPanels.addControlListener(this);

        scrolledPanels.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.FILL_HORIZONTAL));
        scrolledPanels.setContent(panelsContent);
        scrolledPanels.getVerticalBar().setIncrement(20);
        scrolledPanels.getHorizontalBar().setIncrement(20);
        
        panelsContent.setBackground(tabContentsBackground);
        panelsContent.setBackgroundMode(SWT.INHERIT_FORCE);
        
        // Headings and separators span all four columns; panels and fillers take one cell each.
        gl = new GridLayout(4, false);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginTop = 0;
        gl.marginBottom = 0;
        gl.marginLeft = 6;
        gl.marginRight = 6;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 8;
        
        
        panelsContent.setLayout(gl);
        
        // Levels are path-like strings. A leading slash is stripped for display only, while
        // v_level keeps the unstripped string, so a paste targets the level exactly as the project
        // names it.
        Vector<String> levels = Project.getActiveProject().getLevels();
        Vector<IPanel> panelsInLevel = new Vector<IPanel>();

        if (levels!=null){
            // y counts grid rows across all levels, so rows_columns indexes rows for the whole tab
            // rather than per level.
            int y = 0;
            for(int i=0; i<levels.size(); i++){
                String levelName = levels.elementAt(i);
                
                panelsInLevel = getPanelsForLevel(levelName);
                
                if (levelName.startsWith("/")){
                    levelName = levelName.substring(1);
                }
                
                // The empty level (original "" or "/") is titled with the project name and kept in
                // the levelDescription field so a project rename can update it; named levels use a
                // local label.
                if (levelName.equals("")){
                    levelDescription = new CLabel(panelsContent, SWT.NONE);
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.horizontalSpan = 4;
                    gd.heightHint = 24;
                    levelDescription.setLayoutData(gd);
                    levelDescription.setBottomMargin(8);
                    levelDescription.setLeftMargin(0);
                    levelDescription.setText(Project.getActiveProject().getName());
                    levelDescription.setFont(levelHeadLineFont);
                    // A press on a heading inserts at index 0, the start of that level.
                    levelDescription.setData("v_index", Integer.valueOf(0));
                    levelDescription.setData("v_level", levels.elementAt(i));
                    levelDescription.addMouseListener(this);
                }
                else{
                    CLabel levelDescription = new CLabel(panelsContent, SWT.NONE);
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.horizontalSpan = 4;
                    gd.heightHint = 44;
                    levelDescription.setLayoutData(gd);
                    levelDescription.setBottomMargin(8);
                    levelDescription.setLeftMargin(0);
                    levelDescription.setText(levelName);
                    levelDescription.setFont(levelHeadLineFont);
                    levelDescription.setData("v_index", Integer.valueOf(0));
                    levelDescription.setData("v_level", levels.elementAt(i));
                    levelDescription.addMouseListener(this);
                }
                int count = panelsInLevel.size();
                // Each panel goes into rows_columns at row y, and y moves on after every fourth
                // panel (j = 3, 7, ...).
                for(int j=0; j<count; j++){
                    gd = new GridData();
                    PanelComposite panel = new PanelComposite(panelsContent, panelsInLevel.elementAt(j), this);
                    addPanel(panelsInLevel.elementAt(j), y, panel);
                    if (j%4==3){
                        y++;
                    }
                    gd.heightHint = 108;
                    gd.verticalAlignment = GridData.FILL;
                    // Rows after the first row of a level get an 8-pixel top indent; the first row
                    // sits directly under the heading.
                    if (j>3){
                        gd.verticalIndent = 8;
                    }
                    panel.setLayoutData(gd);
                    
                    // A press on a panel inserts after it, so its index is its position plus one;
                    // for the third panel (j = 2) a paste goes to index 3.
                    panel.setData("v_index", Integer.valueOf(j+1));
                    panel.setData("v_level", levels.elementAt(i));
                }
                // Worked example for 6 panels: the loop advanced y once at j = 3, and 6 % 4 = 2
                // advances it again so the next level starts on a fresh row; 4 - 2 = 2 fillers
                // then complete the row. With 8 panels the remainder is 0, y was already advanced
                // at j = 7, and no fillers are added.
                count = count%4;
                if (count!=0){
                    y++;
                }
                count = count==0?0:4-count;
                for(int j=0; j<count; j++){
                    GridData gd2 = new GridData();
                    gd2.heightHint = 108;
                    gd2.widthHint = 180;
                    gd2.verticalAlignment = GridData.FILL;
                    // Fillers copy the indent of the last panel so the row keeps one height. gd is
                    // that panel's GridData, because fillers exist only when the level has panels.
                    gd2.verticalIndent = gd.verticalIndent;
                    Composite sep = new Composite(panelsContent, SWT.NONE);
                    // A press on a filler appends to the end of its level.
                    sep.setData("v_index", panelsInLevel.size());
                    sep.setData("v_level", levels.elementAt(i));
                    sep.addMouseListener(this);
                    sep.setLayoutData(gd2);
                }
                // A separator precedes the next level unless its name starts with the current one,
                // as with "/A" followed by "/A/B"; the root level always gets one. It carries the
                // next level with index 0, so a press on it inserts at the start of that level.
                if ((i<levels.size()-1)&&(levelName.equals("") || !levels.elementAt(i+1).startsWith(levels.elementAt(i)))){
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.horizontalSpan = 4;
                    gd.heightHint = 1;
                    gd.verticalIndent = 10;
                    Label sep = new Label(panelsContent, SWT.SEPARATOR | SWT.HORIZONTAL);
                    sep.setLayoutData(gd);
                    sep.setData("v_index", 0);
                    sep.setData("v_level", levels.elementAt(i+1));
                    sep.addMouseListener(this);
                }
            }
        }       
        // The minimum size comes from the fully built grid, so scroll bars appear once the visible
        // area is smaller.
        scrolledPanels.setMinSize(panelsContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }
    /**
     * Appends the panel to row y, creating the row when y equals the row count. Rows are created
     * in order, because layoutPanels only advances y after row y has a panel. The column is the
     * position within the row: the third panel in row 1 gets column 2 and navigation index 4 * 1 +
     * 2 = 6. Column and row are also written to the panel as its panelX and panelY properties.
     */
    private void addPanel(IPanel panel, int y, PanelComposite panelComposite) {
        Vector<IPanel> rowY = rows_columns.size()<=y?null:rows_columns.get(y);
        if (rowY==null){
            rowY = new Vector<IPanel>();
            rows_columns.add(rowY);
        }
        rowY.add(panel);
        ActionRegistry.setNavigatedComponent(panelComposite, 5, 2, 4*y+(rowY.size()-1), rowY.size()-1, y);
        panel.setIppProperty("panelX", rowY.size()-1);
        panel.setIppProperty("panelY", y);
    }
    /**
     * Builds the objects tab with the same grid and level order as the panels tab. Each level
     * heading carries an arrow button, and each panel is shown as a PanelObjectTreeItem inside a
     * white composite that stores the tree under the data key "tree". Saved collapse state is
     * reapplied to each level after its trees exist.
     */
    private void layoutObjects(Composite topPanels){
        GridLayout gl = new GridLayout(1, false);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginTop = 0;
        gl.marginBottom = 1;
        gl.marginLeft = 0;
        gl.marginRight = 0;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        
        
        topPanels.setLayout(gl);
        topPanels.setBackground(tabContentsBackground);
        topPanels.setBackgroundMode(SWT.INHERIT_FORCE);
        
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.heightHint = 42;
        
        
        descriptionCompositeObjects = new CLabel(topPanels, SWT.NONE);
        descriptionCompositeObjects.setBackground(tabsSelectionBackground);
        descriptionCompositeObjects.setLayoutData(gd);
        descriptionCompositeObjects.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        descriptionCompositeObjects.setFont(pageHeadLineFont);
        descriptionCompositeObjects.setText(Project.getActiveProject().getName());
        descriptionCompositeObjects.setBottomMargin(13);
        descriptionCompositeObjects.setLeftMargin(11);
        descriptionCompositeObjects.addMouseListener(this);
        scrolledObjects = new ScrolledComposite(topPanels, SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledObjects.setExpandHorizontal(true);
        scrolledObjects.setExpandVertical(true);
        objectsContent = new Composite(scrolledObjects, SWT.NONE);
        scrolledObjects.setMinWidth(740 + 16);
        scrolledObjects.addControlListener(this);
        scrolledObjects.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.FILL_HORIZONTAL));
        scrolledObjects.setContent(objectsContent);
        scrolledObjects.getVerticalBar().setIncrement(20);
        scrolledObjects.getHorizontalBar().setIncrement(20);
        
        
        objectsContent.setBackground(tabContentsBackground);
        objectsContent.setBackgroundMode(SWT.INHERIT_FORCE);
        
        gl = new GridLayout(4, false);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginTop = 0;
        gl.marginBottom = 0;
        gl.marginLeft = 6;
        gl.marginRight = 6;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 8;
        
        
        objectsContent.setLayout(gl);
        
        
        Vector<String> levels = Project.getActiveProject().getLevels();
        Vector<IPanel> panelsInLevel = new Vector<IPanel>();
        // Two-column layout shared by every heading composite: the arrow sits in the first column
        // and the label in the second.
        GridLayout lgl = new GridLayout(2, false);
        lgl.horizontalSpacing = 0;
        lgl.verticalSpacing = 0;
        lgl.marginTop = 0;
        lgl.marginBottom = 0;
        lgl.marginLeft = 0;
        lgl.marginRight = 0;
        lgl.marginHeight = 0;
        lgl.marginWidth = 0;
        lgl.verticalSpacing = 0;
        lgl.horizontalSpacing = 8;
        
        if (levels!=null){
            for(int i=0; i<levels.size(); i++){
                String levelName = levels.elementAt(i);
                
                panelsInLevel = getPanelsForLevel(levelName);
                
                if (levelName.startsWith("/")){
                    levelName = levelName.substring(1);
                }
                Button expand = null;
                if (levelName.equals("")){
                    Composite labelComposite = new Composite(objectsContent, SWT.NONE);
                    labelComposite.setLayout(lgl);
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.horizontalSpan = 4;
                    gd.heightHint = 24;
                    labelComposite.setLayoutData(gd);
                    expand = new Button(labelComposite, SWT.ARROW | SWT.FLAT);
                    // An arrow pointing down means expanded; switchExpanded flips between DOWN and
                    // RIGHT and reads this alignment to know the state.
                    expand.setAlignment(SWT.DOWN);
                    expand.addSelectionListener(this);
                    // The root heading label is kept in levelDescription2 so a project rename can
                    // update it.
                    levelDescription2 = new CLabel(labelComposite, SWT.NONE);
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.heightHint = 24;
                    levelDescription2.setLayoutData(gd);
                    levelDescription2.setBottomMargin(8);
                    levelDescription2.setLeftMargin(0);
                    levelDescription2.setFont(levelHeadLineFont);
                    levelDescription2.setText(Project.getActiveProject().getName());
                }
                else{
                    Composite labelComposite = new Composite(objectsContent, SWT.NONE);
                    labelComposite.setLayout(lgl);
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.horizontalSpan = 4;
                    gd.heightHint = 44;
                    labelComposite.setLayoutData(gd);
                    
                    expand = new Button(labelComposite, SWT.ARROW | SWT.FLAT);
                    expand.setAlignment(SWT.DOWN);
                    expand.addSelectionListener(this);
                    gd = new GridData(); 
                    gd.verticalAlignment = GridData.BEGINNING;
                    // Pushes the arrow down to sit near the bottom of the 44-pixel heading; a
                    // 16-pixel-high button, for example, gets an indent of 20.
                    gd.verticalIndent = 36-expand.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
                    expand.setLayoutData(gd);
                    
                    CLabel levelDescription = new CLabel(labelComposite, SWT.NONE);
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.heightHint = 44;
                    levelDescription.setLayoutData(gd);
                    levelDescription.setBottomMargin(8);
                    levelDescription.setLeftMargin(0);
                    levelDescription.setText(levelName);
                    levelDescription.setFont(levelHeadLineFont);
                }
                int count = panelsInLevel.size();
                for(int j=0; j<count; j++){
                    gd = new GridData();
                    Composite treeComposite = new Composite(objectsContent, SWT.NONE);
                    treeComposite.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
                    GridLayout layout = new GridLayout(1, false);
                    
                    layout.marginTop=0;
                    layout.marginBottom=0;
                    layout.marginRight=0;
                    layout.marginLeft=0;
                    layout.marginHeight = 0;
                    layout.marginWidth = 0;
                    layout.horizontalSpacing = 0;
                    layout.verticalSpacing = 0;
                    treeComposite.setLayout(layout);
                    
                    // A tree that fails to build is logged and leaves an empty white cell, so the
                    // rest of the tab is still built.
                    try{
                        treeComposite.setData("editor", "Panel Editor");
                        ObjectTreeItem panel = new PanelObjectTreeItem(treeComposite,ColorHolder.neutralFunctionlineColor,panelsInLevel.elementAt(j));
                        // The "tree" key is how switchExpanded recognises which siblings after a
                        // heading belong to that level.
                        treeComposite.setData("tree", panel);
                        panel.setTreeVisible(false);
                    }
                    catch(Exception e){
                        LogUtil.logError(this.getClass(), "layoutObjects()", e);
                    }
                    gd.verticalAlignment = GridData.FILL;
                    // The height follows the tree's preferred size; switchExpanded sets it to 13
                    // when collapsed and back to SWT.DEFAULT when expanded.
                    gd.heightHint = SWT.DEFAULT;
                    gd.widthHint = 180;
                    if (j>3){
                        gd.verticalIndent = 8;
                    }
                    treeComposite.setLayoutData(gd);
                }
                count = count%4;
                count = count==0?0:4-count;
                // Fillers are 180 by 13, the width of a tree cell and the height of a collapsed
                // one. They carry no "tree" data, so switchExpanded stops at them.
                for(int j=0; j<count; j++){
                    Composite hidden = new Composite(objectsContent, SWT.NONE);
                    gd = new GridData(180, 13);
                    hidden.setLayoutData(gd);
                }
                // Same separator rule as the panels tab, but here the next level is compared
                // against the name with its leading slash removed.
                if ((i<levels.size()-1)&&(levelName.equals("") || !levels.elementAt(i+1).startsWith(levelName))){
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.horizontalSpan = 4;
                    gd.verticalIndent = 10;
                    gd.heightHint = 1;
                    Label sep = new Label(objectsContent, SWT.SEPARATOR | SWT.HORIZONTAL);
                    sep.setLayoutData(gd);
                }
                
                // The stripped level name keys the project property expanded.<level>, which holds
                // "no" while the level is collapsed and null while it is expanded.
                expand.setData("level", levelName);
                // A stored value means the level was collapsed. Calling switchExpanded here, after
                // the level's trees exist, flips the new down arrow to collapsed and collapses
                // those trees.
                if (Project.getActiveProject().getIppProperty("expanded."+levelName)!=null){
                    switchExpanded(expand);
                }
                
            }
        }    
        
        scrolledObjects.setMinSize(objectsContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Returns the project's panels for the level, or an empty vector when the project returns
     * null, so callers can take size() without a null check.
     */
    private Vector<IPanel> getPanelsForLevel(String levelDescription) {
        Vector<IPanel> results  = Project.getActiveProject().getPanels(levelDescription);
        if (results==null){
            return new Vector<IPanel>();
        }
        return results;
    }
    
    /**
     * The same ID is passed to EditorArea.setActiveEditor after a paste to return to this editor.
     */
    @Override
    public String getID() {
        return "panels.editor";
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.ipp.editors.core.Editor#supportsScratchArea()
     */
    public boolean supportsScratchArea(){
        return false;
    }
////////////////////////////////////////////
////////////////////////////////////////////
////////////////ControlListener////////////
////////////////////////////////////////////
////////////////////////////////////////////
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse.swt.events.ControlEvent)
     */
    public void controlMoved(ControlEvent e) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt.events.ControlEvent)
     */
    public void controlResized(ControlEvent e) {
        // Page increments follow the visible client area, so one page step scrolls by exactly one
        // screen; this listener is attached to both scrolled composites.
        Object source = e.getSource();
        if (source instanceof ScrolledComposite){
            ScrolledComposite sc = (ScrolledComposite)source;
            ScrollBar verticalBar = sc.getVerticalBar();
            if (verticalBar != null){
                verticalBar.setPageIncrement(sc.getClientArea().height);
            }
            ScrollBar horBar = sc.getHorizontalBar();
            if (horBar != null){
                horBar.setPageIncrement(sc.getClientArea().width);
            }
        }
    }
    /**
     * Switches to the navigation editor with the given panel as its data.
     */
    public void panelDoubleClicked(IPanel data){
        EditorArea.setActiveEditor("navigation.editor", data);
    }
////////////////////////////////////////////
////////////////////////////////////////////
/**************SelectionListener***********/
////////////////////////////////////////////
////////////////////////////////////////////

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.editors.core.Editor#setData(java.lang.Object)
     */
    public void setData(Object data) {
        // Nothing is done once the editor is disposed.
        if (isDisposed()){
            return;
        }
        // add listener to reflect modifications
        if (data == null){
            // A null argument means the active project; any other argument must be a Project,
            // since it is cast without a check.
            data = Project.getActiveProject();
        }
        // Stores the project, then registers for its change events so that adds, removes and
        // renames reach iObjectStateChanged.
        super.setData(data);
        ((Project)data).addIObjectChangeListener(this);
        super.setData("editor", "Panel Editor");
        
        tabs.setSelection(0);
        
        // The previous selection is dropped and ActionRegistry is told about the focus and the
        // empty selection before the panels tab is rebuilt.
        selection.clear();
        
        ActionRegistry.setFocusedComponent(this);
        ActionRegistry.sendSelectionChangedEvent(this);
        
        // The panels tab is disposed and laid out again from the project, so every refresh
        // recreates all PanelComposites and rows_columns.
        Control[] children = topPanels.getChildren();
        for(int i=0; i<children.length; i++){
            children[i].dispose();
        }
        layoutPanels(topPanels);
        
        // The objects tab is only marked stale here and is rebuilt when it is next shown.
        invalidObjects = true;
        if (tabs.getSelectionIndex()==1){
            updateObjects();
        }
        topPanels.layout(true);
        objects.layout(true);
        ActionRegistry.setLastKeyBoardNavigated(tabs.getItem(0));
        
        // Paste is enabled only when the clipboard holds at least one object and the first one is
        // an IPanel.
        Vector<IObject> toPaste = ActionRegistry.getPasteIObject();
        boolean canPaste = (toPaste!=null)&&(toPaste.size()>0)&&(toPaste.get(0) instanceof IPanel);
        pasteAction.setEnabled(canPaste);
        
        ActionRegistry.updateEditActions();
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.ipp.editors.core.Editor#clear()
     */
    public void clear() {
        // Disposes the contents of both tabs and detaches the data, leaving the editor empty until
        // the next setData.
        Control[] children = topPanels.getChildren();
        for(int i=0; i<children.length; i++){
            children[i].dispose();
        }
        children = objects.getChildren();
        for(int i=0; i<children.length; i++){
            children[i].dispose();
        }
        super.setData(null);
    }
    /**
     * Rebuilds the objects tab while keeping the scroll position. The origin is read before the
     * old scrolled composite is disposed and applied to the new one, which layoutObjects stores in
     * the same field.
     */
    void updateObjects(){
        Point origin = null;
        if (scrolledObjects!=null&&!scrolledObjects.isDisposed()){
            origin = scrolledObjects.getOrigin();
        }
        Control[] children = objects.getChildren();
        for(int i=0; i<children.length; i++){
            children[i].dispose();
        }
        layoutObjects(objects);
        if (origin!=null){
            scrolledObjects.setOrigin(origin);
        }
        topPanels.layout(true);
        objects.layout(true);
        // Cleared last, so a failure inside layoutObjects leaves the tab marked stale.
        invalidObjects = false;
    }
    /**
     * True while project changes are not yet reflected in the objects tab; it is checked before
     * that tab is shown.
     */
    boolean invalidObjects = true;
    private CLabel levelDescription;
    private CLabel descriptionCompositePanels;
    private CLabel descriptionCompositeObjects;
    private CLabel levelDescription2;
    /**
     * One handler serves every selection source: popup menu items, the tab folder and the expand
     * arrows. Each known source returns early; anything else is taken to be an expand arrow from
     * the objects tab and cast to Button.
     */
    public void widgetSelected(SelectionEvent e) {
        if ((e.getSource()==paste)||(e.getSource()==pasteAsCopy)){
            pasteAsCopyInternal();
            return;
        }
        if ((e.getSource()==pasteAsCrossReference)){
            pasteAsReferenceInternal();
            return;
        }
        // Printing goes through whichever IPrintAction ActionRegistry currently holds, with the
        // focused control as the argument.
        if (e.getSource()==print){
            ((IPrintAction)ActionRegistry.getCurrentAction(IPrintAction.class)).print(ActionRegistry.getFocusedControl());
            return;
        }
        if (e.getSource()==help){
            help();
            return;
        }
        // Switching to the objects tab by clicking always rebuilds it, whereas setActiveTab
        // rebuilds only when the tab is stale.
        if (e.getSource()==tabs){
            if (tabs.getSelectionIndex()==1){
                updateObjects();
                objects.layout(true);
            }
            return;
        }
        Button b = (Button)e.getSource();
        switchExpanded(b);
    }
    /**
     * Flips a level between expanded and collapsed. The arrow sits in a heading composite inside
     * objectsContent, and every following sibling that carries "tree" data belongs to that level.
     * Expanded trees get their natural height and collapsed ones a height of 13. Redraw and layout
     * stay suspended for the whole change and are restored in finally, on the early return as
     * well.
     */
    private void switchExpanded(Button b) {
        try{
        setRedraw(false);
        setLayoutDeferred(true);
        Composite parent = b.getParent();
        Control[] siblings = parent.getParent().getChildren();
        int i=0;
        // Finds the heading composite's index among its siblings; i ends at the array length if it
        // is not found.
        for(i=0; i<siblings.length&&siblings[i]!=parent; i++){ }
        // The arrow flips before the bounds check, so a heading with nothing after it only changes
        // its arrow and stores no state.
        b.setAlignment(b.getAlignment()==SWT.DOWN?SWT.RIGHT:SWT.DOWN);
        if (i>=siblings.length-1){
            return;
        }
        i++;
        boolean expanded = b.getAlignment()==SWT.DOWN;
        // A collapsed level stores "no"; expanding sets the property to null, which layoutObjects
        // reads as expanded.
        Project.getActiveProject().setIppProperty("expanded."+b.getData("level"), expanded?null:"no");
        // Walks forward until a child without "tree" data: a filler, a separator or the next
        // heading.
        while((i<siblings.length)&&(null!=siblings[i].getData("tree"))){
            if (expanded){
                ((ObjectTreeItem)siblings[i].getData("tree")).treeExpanded(null);
                ((GridData)siblings[i].getLayoutData()).heightHint = SWT.DEFAULT;
            }
            else{
                ((ObjectTreeItem)siblings[i].getData("tree")).treeCollapsed(null);
                ((GridData)siblings[i].getLayoutData()).heightHint = 13;
            }
            i++;
        }
        
        // After the heights change, the grid is laid out again and the minimum size is recomputed
        // so the scroll range matches the new height.
        parent.getParent().layout(true);
        scrolledObjects.setMinSize(objectsContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));}
        finally{
        setLayoutDeferred(false);
        setRedraw(true);
        }
    }
    /**
     * Delegates to pasteAsCopyInternal, so both paste choices insert the clipboard panels the same
     * way.
     */
    private void pasteAsReferenceInternal() {
        pasteAsCopyInternal();
    }
    /**
     * Runs the paste as one undoable PastePanelOperation inside a DoManager backward batch. A
     * thrown error cancels the batch, and stopBackwardBatch runs in every case.
     */
    private void pasteAsCopyInternal() {
        DoManager.getInstance().startBackwardBatch();
        try{
             
             PastePanelOperation operation = new PastePanelOperation(Messages.getString("Action.PastePanel")); //NON-NLS-1$
                                             
             DoManager.getInstance().execute(operation);
             
        }
        catch(Throwable t){
            LogUtil.logError(getClass(), "pasteAsCopyInternal()", t); //NON-NLS-1$
            DoManager.getInstance().cancelBackwardBatch();
        }
        finally{
            DoManager.getInstance().stopBackwardBatch();                                                    
        }
        
    }
    private void help() {
        HelpUtil.openHelp("context_panelEditor"); //NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.editors.core.Editor#setActiveTab(int)
     */
    public void setActiveTab(int tab) {
        // TAB_TOGGLE switches between the two tabs; 1 minus the index gives the other one. The
        // object tab is rebuilt only if stale.
        if (tab==IEditorChanger.TAB_TOGGLE){
            if (1-tabs.getSelectionIndex()==IEditorChanger.TAB_OBJECTS&&invalidObjects){
                updateObjects();
                objects.layout(true);
            }
            tabs.setSelection(1-tabs.getSelectionIndex());
        }
        else{
            // An explicit request for the objects tab rebuilds it first when it is stale; any
            // other index is selected as given.
            if (tab==IEditorChanger.TAB_OBJECTS&&invalidObjects){
                updateObjects();
                objects.layout(true);
            }
            tabs.setSelection(tab);
        }
    }
///////////////////////////////////////////////
///////////////////////////////////////////////
///////////////IObjectListener/////////////////
///////////////////////////////////////////////
///////////////////////////////////////////////   
    
    public void iObjectStateChanged(IObjectEvent evt) {
        // A rename only rewrites the labels that show the project name, while adds and removes
        // rebuild the panels tab through setData. Other event types are ignored.
        if (evt.getType()==IObjectEvent.Type.IOBJECT_NAME_CHANGE){
            String name = Project.getActiveProject().getName();
            // The root-level labels exist only when the project has an empty level and may have
            // been disposed by a rebuild, so both are checked first.
            if (levelDescription!=null&&!levelDescription.isDisposed()){
                levelDescription.setText(name);
            }
            if (levelDescription2!=null&&!levelDescription2.isDisposed()){
                levelDescription2.setText(name);
            }
            if (descriptionCompositeObjects!=null){
                descriptionCompositeObjects.setText(name);
            }
            descriptionCompositePanels.setText(name);
            // Toggling redraw forces the editor to repaint with the new text.
            setRedraw(false);
            setRedraw(true);
        }
        else if ((evt.getType()==IObjectEvent.Type.IOBJECT_ADD)||(evt.getType()==IObjectEvent.Type.IOBJECT_REMOVE)){
            setData(Project.getActiveProject());
        }
        
    }

/////////////////////////////////////////////////
/////////////////////////////////////////////////
///////////////MouseListener/////////////////////
////////////////////////////////////////////////
////////////////////////////////////////////////
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
     */
    public void mouseDoubleClick(MouseEvent e) {
        
    }
    /**
     * Insertion point for the next paste. -1 means append to the end of pressedLevel;
     * calculatePanelPosition sets both fields on every press.
     */
    int pressedIndex = -1;
    String pressedLevel = "";   
    /**
     * The popup and its items are recreated on each non-left press, and widgetSelected compares
     * event sources against these fields.
     */
    private Menu popup;
    private MenuItem paste;
    private Menu pasteMenu;
    private MenuItem pasteAsCopy;
    private MenuItem pasteAsCrossReference;
    private MenuItem print;
    private MenuItem help;
    private PasteAction pasteAction;
    private PrintActionImpl printAction;
    /**
     * Every press records the insertion point, refreshes paste enablement and clears the
     * selection. Only a button other than the first opens the popup menu, which is built fresh and
     * placed at the pointer in display coordinates.
     */
    public void mouseDown(MouseEvent e){
        calculatePanelPosition(e);
        Vector<IObject> toPaste = ActionRegistry.getPasteIObject();
        boolean canPaste = (toPaste!=null)&&(toPaste.size()>0)&&(toPaste.get(0) instanceof IPanel);
        pasteAction.setEnabled(canPaste);
        
        selection.clear();
        setRedraw(false);
        setRedraw(true);
        ActionRegistry.sendSelectionChangedEvent(this);
        if (e.button!=1){
            if (popup!=null&&!popup.isDisposed()){
                popup.dispose();
            }
            popup = new Menu(this);
            paste = new MenuItem(popup, SWT.NONE);
            paste.setText(Messages.getString("editors.common.paste"));
            paste.addSelectionListener(this);
            paste.setEnabled(canPaste);
            
            new MenuItem(popup, SWT.SEPARATOR);
            
            print = new MenuItem(popup, SWT.NONE);
            print.setText(Messages.getString("editors.common.print"));
            print.addSelectionListener(this);
            new MenuItem(popup, SWT.SEPARATOR);
            help = new MenuItem(popup, SWT.NONE);
            help.setText(Messages.getString("editors.common.help"));
            help.addSelectionListener(this);
            popup.setLocation(((Control)e.widget).toDisplay(e.x, e.y));
            popup.setVisible(true);
        }
    }
    /**
     * A widget laid out with v_level data gives the insertion point directly. Otherwise the grid
     * children are scanned from last to first, and the current row spans from its top y down to
     * lasty, the top of the row below or the content height. A press outside that row picks the
     * first scanned child whose bottom lies above the press. A press inside it picks the rightmost
     * child whose horizontal centre is at or left of the press.
     */
    private void calculatePanelPosition(MouseEvent e) {
        if (e.widget.getData("v_level")!=null){
            this.pressedIndex = ((Integer)e.widget.getData("v_index")).intValue();
            this.pressedLevel = (String)e.widget.getData("v_level");
            return;
        }
        Control[] children = panelsContent.getChildren();
        int lasty = panelsContent.getSize().y;
        int y = lasty;
        for(int i=children.length-1; i>=0; i--){
            Rectangle bnds = children[i].getBounds();
            
            // A change of top edge means a new row has started: the old top becomes the lower
            // bound and this child's top the upper one.
            if (y != bnds.y){
                lasty = y;
                y=bnds.y;
            }
            
            // Worked example: rows at tops 0 and 116, each 108 high, and a press at y 130 left of
            // every centre in the lower row. No lower-row child matches. At the upper row lasty
            // becomes 116, the press lies below it, and that row's rightmost cell is picked
            // because 130 > 0 + 108.
            if (e.y>lasty||e.y<y){
                if (e.y>bnds.y+bnds.height){
                    this.pressedIndex = ((Integer)children[i].getData("v_index")).intValue();
                    this.pressedLevel = (String)children[i].getData("v_level");
                    return;
                }
            }
            else{
                if (e.x>=(bnds.x+bnds.width/2)){
                    this.pressedIndex = ((Integer)children[i].getData("v_index")).intValue();
                    this.pressedLevel = (String)children[i].getData("v_level");
                    return;
                }
            }
        }
        // Fallback when no child matched, such as a press above every row: index 0 of the first
        // level, if there is one.
        this.pressedIndex = 0;
        Vector<String> levels = Project.getActiveProject().getLevels();
        if (levels!=null && !levels.isEmpty()){
            this.pressedLevel = levels.get(0);
        }
        
    }
    public void mouseUp(MouseEvent e) {
        
    }
    
    /**
     * Action form of paste registered as IPasteAction; both paste(Control) and run ignore the
     * control and insert at the last recorded press position.
     */
    public class PasteAction extends Action implements IPasteAction{

        public void paste(Control c) {
            pasteAsCopyInternal();
        }

        public void run() {
            paste(null);
        }
        
    }
    /**
     * Inserts the clipboard panels into the project at pressedLevel, starting at pressedIndex and
     * keeping their order: with pressedIndex 2 and three panels they land at 2, 3 and 4. Null is
     * returned with no change when the clipboard is null or holds any non-panel. The inserted
     * vector becomes the selection and is returned, or null when it is empty.
     */
    @SuppressWarnings("unchecked")
    private Vector<IObject> internalPasteAsCopy(){
        Vector<IObject> source = ActionRegistry.getPasteIObject();
        if (source==null){
            return null;
        }
        for (Iterator<IObject> sIter = source.iterator(); sIter.hasNext();) {
            IObject obj = sIter.next();
            if (!(obj instanceof IPanel)){
                return null;
            }
        }
        
        // The clipboard content is taken through usePasteIObject, and the vector it returns, not
        // the one checked above, is what gets inserted.
        source = ActionRegistry.usePasteIObject(null);
        // -1 means no press has set a position, so the level's current panel count is used and the
        // paste appends.
        if (pressedIndex==-1){
            List<IPanel> atLevel = Project.getActiveProject().getPanels(pressedLevel);
            pressedIndex = atLevel==null?0:atLevel.size();
        }
        for(int i=0; i<source.size(); i++){
            Project.getActiveProject().addPanel((IPanel)source.get(i), pressedLevel, pressedIndex+i);
        }
        ActionRegistry.sendSelectionChangedEvent(this);
        EditorArea.setActiveEditor("panels.editor", Project.getActiveProject());        
        // selection now refers to the same vector that is returned, which is why
        // PastePanelOperation copies it.
        selection = source;
        return (source.size()>0)?source:null;
    }
    /**
     * Undoable record of one paste. execute performs the paste and snapshots the panel list of
     * each level that received a panel. undo removes the pasted panels from the project. redo
     * writes the snapshots back with setPanels instead of calling internalPasteAsCopy again.
     */
    private class PastePanelOperation extends AbstractOperation implements IDoManagerOperation{
    
        private Vector<IObject> pastedPanels;
        private IGenericContainer parent;
        private Hashtable<String, Vector<IPanel>> levels = new Hashtable<String, Vector<IPanel>>();
        public PastePanelOperation(String label) {
            super(label);
            // Joins the default undo context and binds to the project that is active when the
            // operation is created.
            addContext(DoManager.getDefaultContext());
            parent = Project.getActiveProject();
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException{
            try{
                // If internalPasteAsCopy returns null, the addAll below throws and the catch
                // reports CANCEL_STATUS.
                pastedPanels = internalPasteAsCopy();
                // A private copy is kept because the returned vector is also the editor's
                // selection, which later presses and setData clear.
                Vector<IObject> temp = new Vector<IObject>();
                temp.addAll(pastedPanels);
                pastedPanels = temp;
                for (Iterator<IObject> panels = this.pastedPanels.iterator(); panels.hasNext();) {
                    IObject panel = panels.next();
                    // Each pasted panel's level property names the level list to snapshot; several
                    // panels on one level overwrite the same map entry with the same final list.
                    String level = (String) panel.getIppProperty("level");
                    Vector<IPanel> levelPanels = new Vector<IPanel>(((Project)parent).getPanels(level));
                    levels.put(level, levelPanels);
                }
            }
            catch(Throwable th){
                LogUtil.logError(this.getClass(), "execute() "+this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
        public IStatus redo(IProgressMonitor monitor, IAdaptable info)throws ExecutionException {
            try{
                // Puts back each snapshotted level list as it stood right after the paste.
                for (Iterator<String> levelsIter = levels.keySet().iterator(); levelsIter.hasNext();) {
                    String level = levelsIter.next();
                    ((Project)parent).setPanels(levels.get(level), level);
                }
            }
            catch(Throwable th){
                LogUtil.logError(this.getClass(), "redo() "+this, th);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
            
        }
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)throws ExecutionException {
            try{
                // Removes each pasted panel from the project the operation was bound to.
                for (Iterator<IObject> objIter = pastedPanels.iterator(); objIter.hasNext();) {
                    IObject obj = objIter.next();
                    parent.remove(obj, false);
                }
            }
            catch(Throwable th){
                LogUtil.logError(this.getClass(), "undo() "+this, th);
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
         * Text listing each pasted panel's subtype and slash-separated path; execute, redo and
         * undo append it to their error log messages.
         */
        public String toString(){
            String result = "[paste]\n";
            if (pastedPanels!=null){
                for (Iterator<IObject> objs = pastedPanels.iterator(); objs.hasNext();) {
                    IObject obj = objs.next();
                    result+= "\t["+obj.getSubType()+"]["+ObjectUtil.getPath(obj, '/')+"][paste]\n";
                }
            }
            result += "[paste end]";
            return result;
        }
        
    }
    /**
     * Returns the live selection vector, not a copy, so callers see later changes and their own
     * changes affect the editor.
     */
    @SuppressWarnings("unchecked")
    public Vector<IObject> getCurrentSelection() {
        return selection;
    }

    /**
     * Prints a snapshot of the whole panels grid, whatever control is passed in. The grid paints
     * itself into a 24-bit image the size of panelsContent, and the image goes into an
     * IPPPrintDocument titled with the project name. The selection is replaced by an empty vector
     * while this runs and restored in finally.
     */
    class PrintActionImpl implements IPrintAction{
        public void print(Control c) {
            c = panelsContent;
            Point size = c.getSize();
            Vector<IObject> lastSelection = selection;
            selection = new Vector<IObject>();
            try{
                GC gc = null;
                // 24 bits per pixel, with the red, green and blue masks in the low, middle and
                // high byte.
                ImageData id = new ImageData(size.x, size.y, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000));
                Image printImage = new Image(getDisplay(), id);
                gc = new GC(printImage);
                // The control paints itself and its children into the image.
                c.print(gc);
                
                while(c.getDisplay().readAndDispatch());
                
                // The GC is released only after the loop above has drained the pending event
                // queue.
                gc.dispose();
                
                IPPPrintDocument printDoc = new IPPPrintDocument(c.getShell(), false);
                String sProject = Messages.getString("print.view.project");
                // The title joins the localised project label and the name of the editor's data,
                // which setData sets to the project.
                printDoc.addSnapshot(new PrintImageData(sProject+": "+((IObject)getData()).getName(), null, printImage));
                printDoc.print();
            }
            finally{
                selection = lastSelection;
            }
        }
    }
    /**
     * Selects every panel in layout order by walking rows_columns, then toggles redraw so the view
     * repaints.
     */
    public void selectAll() {
        selection.clear();
        for(int i=0; i<this.rows_columns.size(); i++){
            for(int j=0; j<rows_columns.get(i).size(); j++){
                selection.add(rows_columns.get(i).get(j));
            }
        }
        setRedraw(false);
        setRedraw(true);
    }
    /**
     * Registered as ISelectAllAction; the control argument is ignored.
     */
    public class SelectAllAction extends Action implements ISelectAllAction{

        public void selectAll(Control c) {
            PanelEditor.this.selectAll();
        }

        public void run() {
            selectAll(null);
        }
        
    }
    private SelectAllAction selectAllAction;
    /**
     * Copies the given objects into the editor's own vector, so later changes to the argument do
     * not affect it. The focus target is the last object's PanelComposite, or the editor when the
     * selection is empty or the object has no entry in reverse. It holds focus only long enough to
     * send the selection event and update actions, then the previously focused control is
     * restored.
     */
    public void setSelection(Vector<IObject> selection) {
        this.selection.clear();
        this.selection.addAll(selection);
        Control old = ActionRegistry.getFocusedControl();
        Control c = selection.isEmpty()?this:((reverse.get(selection.lastElement()))==null)?this:(Composite)reverse.get(selection.lastElement());
        ActionRegistry.setFocusedComponentSimple(c);
        ActionRegistry.sendSelectionChangedEvent(c);
        if (c instanceof PanelComposite){
            ((PanelComposite)c).updateActions();
        }
        ActionRegistry.updateProjectActions();
        ActionRegistry.setFocusedComponentSimple(old);
        setRedraw(false);
        setRedraw(true);
        
    }
}
