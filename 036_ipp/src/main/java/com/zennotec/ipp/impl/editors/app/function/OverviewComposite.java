/*
 * Shows the logic editor's worksheets as children of a single root item in a tree and keeps them
 * in step with the editor's worksheet list, where child index i matches list element i and an
 * active index of -1 means the root is selected. Toolbar buttons, a context menu and Ctrl+C/X/V
 * feed one selection handler and one key handler, which dispatch to the new, delete, cut, copy,
 * paste, save and load operations; any other selection event is treated as a tree selection.
 * Operations that switch sheets first store the current sheet's diagram state, then add or remove
 * the tree item and list element together, set the active index and call setActiveWorkspace. The
 * copy index and cut worksheet are fields shared by the cut, copy, paste and delete operations.
 * Names are the worksheet prefix, a 1-based position, a colon and a suffix, and the positions are
 * renumbered after removals.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.gui.expand.ToolBarView;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.app.function.actions.CopyAction;
import com.zennotec.ipp.editors.app.function.actions.CutAction;
import com.zennotec.ipp.editors.app.function.actions.DeleteAction;
import com.zennotec.ipp.editors.app.function.actions.PasteAction;

import java.io.File;
import java.io.FileInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The class is the resize listener of the expand area, the selection listener of the tree, the
 * buttons and the menu items, and the key and mouse listener of the tree, so each handler must
 * tell its event sources apart.
 */
public class OverviewComposite extends DefaultExpandComposite implements ControlListener, SelectionListener, KeyListener, MouseListener {
	private ScrolledComposite scrolledComp;

	private Composite overviewComposite;
	private Tree tree;
	/**
	 * The only top-level item; its children are the worksheets, and selecting it means no
	 * worksheet is active.
	 */
	private TreeItem rootNode;

	private ToolBarView toolbarView;
	private Button newButton,deleteButton,saveButton,loadButton;
	private Image saveImage, openImage;

	private Menu menu;
	private MenuItem cutItem,copyItem,pasteItem,deleteItem,saveItem, loadItem;

	public OverviewComposite(Composite parent) {
		super(parent);
		initGUI();
	}

	private void initGUI() {
		scrolledComp = new ScrolledComposite(expandComposite,SWT.H_SCROLL|SWT.V_SCROLL);
		scrolledComp.setBackground(ColorHolder.libraryBackgroundColor);
		expandComposite.setBackground(ColorHolder.libraryBackgroundColor);
		GridLayout layout = new GridLayout(1,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		scrolledComp.setLayout(layout);
		scrolledComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);

		overviewComposite = new Composite(scrolledComp,SWT.NONE);
		layout = new GridLayout(1,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 16;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		overviewComposite.setLayout(layout);
		overviewComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		overviewComposite.setBackground(ColorHolder.libraryBackgroundColor);

		tree = new Tree(overviewComposite,SWT.NONE);
		// Starts at the tree's preferred size; controlResized recomputes the size each time the
		// expand area changes size.
		tree.setSize(tree.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		rootNode = new TreeItem(tree,SWT.NONE);
		rootNode.setText(Resources.getString("Logic_root_node"));

		tree.addSelectionListener(this);
		tree.addKeyListener(this);

		// Starting with the root selected means performNew and performPaste, which read element 0
		// of the selection, find an item there.
		tree.setSelection(rootNode);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree.setBackground(ColorHolder.libraryBackgroundColor);

		rootNode.setExpanded(true);
		
		// The parent's size is used only to give the toolbar its starting width, with
		// footBarHeight as its height.
		Point size = expandComposite.getParent().getSize();
		Composite toolbarComposite = new Composite(expandComposite,SWT.NONE);
		GridLayout toolbarLayout = new GridLayout();
		toolbarLayout.numColumns = 1;
		toolbarLayout.marginHeight = 0; 
		toolbarLayout.marginWidth = 0;
		toolbarLayout.verticalSpacing = 0;
		toolbarComposite.setLayout(toolbarLayout);
		toolbarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		toolbarComposite.setSize(size.x,footBarHeight);
		
		toolbarView = new ToolBarView(toolbarComposite);
		newButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_new_def.png", null));
		deleteButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_delete_def.png", null));
		saveImage = ResourceManager.IMAGE_DESCRIPTOR_SAVE.createImage();
		openImage = ResourceManager.IMAGE_DESCRIPTOR_OPEN.createImage();
		saveButton = toolbarView.createButton(saveImage);
		loadButton = toolbarView.createButton(openImage);
		
		overviewComposite.setSize(200,120);

		expandComposite.layout();
		expandComposite.addControlListener(this);

		newButton.addSelectionListener(this);
		deleteButton.addSelectionListener(this);
		saveButton.addSelectionListener(this);
		loadButton.addSelectionListener(this);

		// The menu must exist before the createItem calls, because createItem attaches each item
		// to this field.
		menu = new Menu(tree);
		cutItem = createItem(Resources.getString("Cut"),CutAction.image);
		copyItem = createItem(Resources.getString("Copy"),CopyAction.image);
		pasteItem = createItem(Resources.getString("Paste"),PasteAction.image);
		deleteItem = createItem(Resources.getString("Delete"),DeleteAction.image);
		saveItem = createItem(Messages.getString("menu.edit.saveastemplate"), saveImage);
		loadItem = createItem(Messages.getString("menu.edit.loadfromtemplate"), openImage);

		tree.addMouseListener(this);
	}

	/**
	 * Creates a push item in the context menu and routes its clicks to widgetSelected, which tells
	 * items apart by identity.
	 */
	private MenuItem createItem(String text, Image image) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.setImage(image);
		item.addSelectionListener(this);
		return item;
	}

	public void controlMoved(ControlEvent e){}

	/**
	 * Takes the larger of the tree's preferred size and the visible area on each axis. For
	 * example, a tree wanting 150x400 in a 200x300 area gets p = 200x400, and a minimum height of
	 * 400 then makes the scrolled area scroll vertically.
	 */
	public void controlResized(ControlEvent e){
		Point p = tree.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		p.x = Math.max(expandComposite.getSize().x, p.x);
		p.y = Math.max(expandComposite.getSize().y, p.y);
		Point expSize = expandComposite.getSize();
		expSize.y -= 10;
		overviewComposite.setSize(expSize);
		tree.setSize(p);
		scrolledComp.setMinHeight(p.y);
		scrolledComp.setMinWidth(p.x);
		scrolledComp.setSize(p);		
		expandComposite.layout(true, true);
	}

	public void widgetDefaultSelected(SelectionEvent e) {}

	/**
	 * The delete, save and load operations are each reached from both a button and a menu item; a
	 * tree selection matches none of the sources and falls into the final branch.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() == newButton) {
			performNew();
		} else if (e.getSource() == deleteButton || e.getSource() == deleteItem) {
			performDelete();
		} else if (e.getSource() == copyItem) {
			performCopy();
		} else if (e.getSource() == cutItem) {
			performCut();
		} else if (e.getSource() == pasteItem) {
			performPaste();
		} else if (e.getSource() == saveItem || e.getSource() == saveButton) {
			performSave();
		} else if (e.getSource() == loadItem || e.getSource() == loadButton) {
			performLoad();
		} else {
			performSelect();
		}
	}

	/**
	 * Returns without writing anything when the dialog is cancelled and open yields null.
	 */
	private void performSave() {
		FileDialog fd = new FileDialog(parent.getShell(), SWT.SAVE);
		fd.setText("Save worksheet");
		fd.setFilterExtensions(new String[] {"*.xml"});
		String selected = fd.open();
		if (selected == null) return;

		// prompt for overwrite
		File file = new File(selected);
		// An existing file is written only when the question dialog returns YES. Any other answer
		// leaves it untouched.
		if (file.exists()) {
			int overwrite = MessageDialog.openQuestionDialog(parent.getShell(), 
					Messages.getString("project.overwrite.title"),
					Messages.getString("project.overwrite.msg"));

			if (overwrite == MessageDialog.YES) {
				LogicEditorApplication.editor.exportWorksheet(selected);
			}
		} else {
			LogicEditorApplication.editor.exportWorksheet(selected);
		}
	}

	/**
	 * If the file cannot be opened or parsed, the stack trace is printed and config stays null, so
	 * no worksheet is added.
	 */
	private void performLoad() { 
		FileDialog fd = new FileDialog(parent.getShell(), SWT.OPEN);
		fd.setText("Load worksheet");
		fd.setFilterExtensions(new String[] {"*.xml"});
		String selected = fd.open();
		if (selected == null) return;

		FileInputStream fin = null;
		ConfigNode config = null;
		try {
			fin = new FileInputStream(selected);
			config = ConfigNode.fromXML(fin);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {	if (fin != null) try { fin.close(); } catch (Exception closeException) { }  }

		if (config == null) return;

		// The diagram state of the sheet being left is stored only when a worksheet rather than
		// the root is selected.
		boolean store = tree.getSelection()[0] != rootNode;
		if (store) LogicEditorApplication.editor.storeDiagramState();

		TreeItem item = new TreeItem(rootNode,SWT.NONE);
		// Only the first worksheet in the returned list is used.
		WorksheetData worksheetData = LogicEditorApplication.editor.loadWorksheetFromTemplate(config).get(0);
		LogicEditorApplication.editor.worksheets.addElement(worksheetData);
		LogicEditorApplication.editor.activeWorksheet = LogicEditorApplication.editor.worksheets.size()-1;

		// getItemCount already counts the item created above, so with two sheets loaded the new
		// one is numbered 3, with nothing after the colon.
		worksheetData.name = LogicFunctionEditor.WORKSHEET+rootNode.getItemCount()+':';

		item.setText(worksheetData.name);
		rootNode.setExpanded(true);
		tree.setSelection(item);
		LogicEditorApplication.editor.setActiveWorkspace();
	}

	/**
	 * Stores the state of the current sheet before switching, then maps the selection to an index:
	 * the root becomes -1 and disables saving, and a child becomes its position under the root.
	 */
	private void performSelect() {
		TreeItem[] selection = tree.getSelection();
		if (selection==null || selection.length<=0) return;	
		if(LogicEditorApplication.editor.activeWorksheet != -1)
			LogicEditorApplication.editor.storeDiagramState();

		if (selection[0]==rootNode) {
			LogicEditorApplication.editor.activeWorksheet = -1;
			LogicEditorApplication.editor.setActiveWorkspace();
			saveButton.setEnabled(false);
		} else {
			// A child's position under the root is also its index in the editor's worksheet list.
			int index = rootNode.indexOf(selection[0]);

			// Reactivates the workspace only when the index actually changes.
			if (LogicEditorApplication.editor.activeWorksheet != index) {
				LogicEditorApplication.editor.activeWorksheet = index;
				LogicEditorApplication.editor.setActiveWorkspace();
			}
			saveButton.setEnabled(true);
		}
	}

	/**
	 * Removes the worksheet at the editor's active index, which performSelect sets to the selected
	 * child's position, so the list element and the disposed tree item match.
	 */
	private void performDelete() {
		TreeItem[] selection = tree.getSelection();
		if (selection!=null && selection.length>0 && selection[0]!=rootNode) {
			LogicEditorApplication.editor.removeWorksheet(LogicEditorApplication.editor.activeWorksheet);
			selection[0].dispose();
		}
		// Keeps the copy index pointing at the same sheet. Deleting the copied sheet clears it,
		// and deleting sheet 1 while copy is 3 makes it 2.
		if (copy != -1 && selection!=null && selection.length>0 && selection[0]!=rootNode) {
			if (copy==LogicEditorApplication.editor.activeWorksheet) {
				copy = -1;
			} else if (copy>LogicEditorApplication.editor.activeWorksheet) {
				copy--;
			}
		}
		// recalc worksheet number
		TreeItem[] items = rootNode.getItems();
		// Keeps the text after the first colon. For example, deleting the middle one of W1:a,
		// W2:b, W3:c leaves W1:a, W2:c.
		for (int i = 0; i < items.length; i++) {
			String oldName = LogicEditorApplication.editor.worksheets.elementAt(i).name;
			String newName = LogicFunctionEditor.WORKSHEET+(i+1)+':'+oldName.substring(oldName.indexOf(':')+1);
			items[i].setText(newName);
			LogicEditorApplication.editor.worksheets.elementAt(i).name = newName;
		}
		// After a delete, the root is selected and no worksheet is active.
		tree.setSelection(rootNode);
		LogicEditorApplication.editor.activeWorksheet = -1;
		LogicEditorApplication.editor.setActiveWorkspace();
	}

	/**
	 * Appends an empty worksheet as the last child and list element and makes it active and
	 * selected; it reads element 0 of the selection, so a selection must exist.
	 */
	private void performNew() {
		boolean store = tree.getSelection()[0] != rootNode;
		if (store)
			LogicEditorApplication.editor.storeDiagramState();

		TreeItem item = new TreeItem(rootNode,SWT.NONE);
		WorksheetData worksheetData = new WorksheetData();
		LogicEditorApplication.editor.worksheets.addElement(worksheetData);
		LogicEditorApplication.editor.activeWorksheet = LogicEditorApplication.editor.worksheets.size()-1;


		// The count includes the item just created, so with two sheets the new one is number 3.
		worksheetData.name = LogicFunctionEditor.WORKSHEET+rootNode.getItemCount()+':';

		item.setText(worksheetData.name);
		rootNode.setExpanded(true);
		tree.setSelection(item);
		LogicEditorApplication.editor.setActiveWorkspace();	
	}

	/**
	 * Reads the first selected item, which is the root when no worksheet is selected.
	 */
	public String getSelectedWorksheetName() {
		return tree.getSelection()[0].getText();
	}

	/**
	 * Item 0 of the tree is the root, so index counts worksheets from 0.
	 */
	public String getWorksheetName(int index) {
		return tree.getItem(0).getItem(index).getText();
	}

	public void setSelectedWorksheetName(String newName) {
		tree.getSelection()[0].setText(newName);
	}

	public void setWorksheetName(int index, String newName) {
		tree.getItem(0).getItem(index).setText(newName);
	}

	/**
	 * Adds only the tree item; the tree stays aligned with the editor list only if the caller adds
	 * the matching list element.
	 */
	public void addWorksheet(String name) {
		TreeItem item = new TreeItem(rootNode,SWT.NONE);
		item.setText(name);
		rootNode.setExpanded(true);   	  	
	}

	/**
	 * With no worksheets it creates one through performNew; otherwise it selects the first
	 * worksheet and runs performSelect.
	 */
	public void selectWorkspace(int index) {
		if(tree.getItem(0).getItemCount() == 0) {
			performNew();
			return;
		}
		tree.setSelection(tree.getItem(0).getItem(0));
		performSelect();
	}

	// KeyListener
	public void keyPressed(KeyEvent e) {}
	/**
	 * The state mask must equal SWT.CONTROL exactly, so Ctrl+Shift+C or Ctrl+Alt+V do nothing.
	 */
	public void keyReleased(KeyEvent e) {
		if ((e.keyCode == 'c' || e.keyCode == 'C') && (e.stateMask == SWT.CONTROL)) {
			performCopy();
		} else if ((e.keyCode == 'x' || e.keyCode == 'X') && (e.stateMask == SWT.CONTROL)) {
			performCut();
		} else if ((e.keyCode == 'v' || e.keyCode == 'V') && (e.stateMask == SWT.CONTROL)) {
			performPaste();
		}
	}

	/**
	 * Index of the copied worksheet, or -1 when none; performDelete adjusts it when sheets before
	 * it are removed.
	 */
	private int copy = -1;
	/**
	 * Worksheet taken out by a cut and waiting to be pasted; a cut clears copy and a copy clears
	 * this field.
	 */
	private WorksheetData cutData = null;

	/**
	 * Does nothing while the root is active. Otherwise the active sheet is taken out of the list
	 * and kept in cutData, and the remaining sheets are renumbered as in performDelete.
	 */
	private void performCut() {
		if (LogicEditorApplication.editor.activeWorksheet==-1) return;
		TreeItem[] selection = tree.getSelection();
		if (selection!=null && selection.length>0 && selection[0]!=rootNode) {
			copy = -1;
			cutData = LogicEditorApplication.editor.worksheets.elementAt(LogicEditorApplication.editor.activeWorksheet);
			LogicEditorApplication.editor.worksheets.removeElementAt(LogicEditorApplication.editor.activeWorksheet);

			selection[0].dispose();
		}
		// recalc worksheet number
		TreeItem[] items = rootNode.getItems();
		for (int i = 0; i < items.length; i++) {
			String oldName = LogicEditorApplication.editor.worksheets.elementAt(i).name;
			String newName = LogicFunctionEditor.WORKSHEET+(i+1)+':'+oldName.substring(oldName.indexOf(':')+1);
			items[i].setText(newName);
			LogicEditorApplication.editor.worksheets.elementAt(i).name = newName;
		}
		tree.setSelection(rootNode);
		LogicEditorApplication.editor.activeWorksheet = -1;
		LogicEditorApplication.editor.setActiveWorkspace();
	}

	/**
	 * Records only the index, so paste reads the sheet's content when it runs, not when it is
	 * copied.
	 */
	private void performCopy() {
		if (LogicEditorApplication.editor.activeWorksheet==-1) return;
		copy = LogicEditorApplication.editor.activeWorksheet;
		cutData = null;
	}

	/**
	 * Appends either the cut worksheet itself or a new one that takes commentsTemp from the copied
	 * sheet, then names it from the next position and the source's suffix.
	 */
	private void performPaste() {
		if (copy==-1 && cutData == null) return;
		boolean store = tree.getSelection()[0] != rootNode;
		if (store)
			LogicEditorApplication.editor.storeDiagramState();

		TreeItem item = new TreeItem(rootNode,SWT.NONE);

		WorksheetData worksheetData=null;
		if (cutData != null) worksheetData = cutData;
		else {
			worksheetData = new WorksheetData();
			worksheetData.commentsTemp = LogicEditorApplication.editor.worksheets.get(copy).commentsTemp;
		}
		LogicEditorApplication.editor.worksheets.addElement(worksheetData);
		LogicEditorApplication.editor.activeWorksheet = LogicEditorApplication.editor.worksheets.size()-1;

		String name = null;
		// The suffix is the text after the first colon, so a cut sheet named W2:pump, pasted when
		// one sheet remains, becomes W2:pump again.
		if(cutData != null) name = cutData.name.substring(cutData.name.indexOf(':') + 1);
		else name = rootNode.getItem(copy).getText().substring(rootNode.getItem(copy).getText().indexOf(':') + 1);
		worksheetData.name = LogicFunctionEditor.WORKSHEET+rootNode.getItemCount()+':'+name;

		item.setText(worksheetData.name);
		rootNode.setExpanded(true);
		tree.setSelection(item);
		LogicEditorApplication.editor.setActiveWorkspace();
		// After a cut is pasted, performCopy marks the pasted sheet, now active, as copied and
		// clears cutData, so a second paste duplicates it rather than adding the same object
		// again. A copy is completed by the editor's pasteWorksheet after the new sheet is active.
		if (cutData != null) {
			performCopy();
		} else LogicEditorApplication.editor.pasteWorksheet(copy);
	}

	public void mouseDoubleClick(MouseEvent e) {}
	public void mouseDown(MouseEvent e) {}
	/**
	 * Any button other than the left one opens the context menu, with cut, copy, delete and save
	 * enabled only while a worksheet is active and paste enabled only while a copy or cut is
	 * pending; load is never disabled.
	 */
	public void mouseUp(MouseEvent e) {
		if (e.button != 1) {
			cutItem.setEnabled(LogicEditorApplication.editor.activeWorksheet!=-1);
			copyItem.setEnabled(LogicEditorApplication.editor.activeWorksheet!=-1);
			pasteItem.setEnabled(copy!=-1 || cutData != null);
			deleteItem.setEnabled(LogicEditorApplication.editor.activeWorksheet!=-1);
			saveItem.setEnabled(LogicEditorApplication.editor.activeWorksheet!=-1);
			menu.setVisible(true);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		cutItem.removeSelectionListener(this);
		copyItem.removeSelectionListener(this);
		pasteItem.removeSelectionListener(this);
		deleteItem.removeSelectionListener(this);
		saveItem.removeSelectionListener(this);
		loadItem.removeSelectionListener(this);
		menu.dispose();
		saveImage.dispose();
		openImage.dispose();
	}
}
