/*
 * Shows a scene overview for SceneEditor: a scrollable tree plus a toolbar with create, copy, edit
 * and delete buttons. The tree has a root for the editor's own scenes, with an objects entry first
 * when a scene application is present, and a root of special categories built from the
 * applications on the enclosing panel. Each scene leaf stores its index into the matching editor
 * list as item data, and the press, double click, edit and selection handlers use the leaf's
 * parent item to pick that list and open the scene. Create, copy or paste, and delete change
 * editor.getScenes(), insert or dispose tree items, renumber the item data and notify the editor's
 * TreeHolder, which keeps the list, this tree and that holder in step. rename and renumber relabel
 * an existing leaf, and renew discards the tree and rebuilds it from the editor's current lists.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.gui.expand.ToolBarView;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.impl.editors.app.calendar.CalendarApplication;
import com.zennotec.ipp.impl.editors.app.fault.FaultAlarmApplication;
import com.zennotec.ipp.impl.editors.app.weekly.WeeklyTimersApplication;
import com.zennotec.ipp.objects.applications.ApplicationWrapper;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Listens to its own tree, the scrolled composite and the four toolbar buttons, so each handler
 * tells events apart by their source.
 */
public class OverviewBar extends DefaultExpandComposite implements
		ControlListener, SelectionListener, MouseListener, DisposeListener, KeyListener

{
	/**
	 * Holds the tree inside the scrolled area; renew disposes the tree and recreates it in this
	 * same composite.
	 */
	private org.eclipse.swt.widgets.Composite overviewComposite;


	private ScrolledComposite scrolledComp;
	
	/**
	 * Owns the four action buttons created at the end of initialize.
	 */
	private ToolBarView toolbarView;
	
	private org.eclipse.swt.widgets.Button createButton;
	
	private Button copyButton;
	
	private Button editButton;
	
	private Button deleteButton;
	
	

	/**
	 * Owner of the scene lists that tree item data indexes into; every open, create and delete
	 * goes through it.
	 */
	private SceneEditor editor;

	/**
	 * Replaced by renew, so handlers must read this field at event time rather than keep an
	 * earlier reference.
	 */
	private Tree tree;
	/**
	 * Root for the editor's own scenes; when present, the objects entry is child 0 and the scene
	 * at list index k sits at child k+1, which is why several methods add or subtract one.
	 */
	private TreeItem sceneItem;
	/**
	 * Category items under specialItem are created only when their application is on the enclosing
	 * panel and the opened data allows it; until then they stay null, and their children carry
	 * indexes into the matching editor list.
	 */
	private TreeItem faultItem;
	private TreeItem alarmItem;
	private TreeItem timerItem;
	private TreeItem weeklyItem;
	private TreeItem annualItem;
	private TreeItem screenItem;
	private TreeItem objectsItem;
	private TreeItem specialItem;

	/**
	 * Scene picked by the copy button or the first Control key pair; it stays marked, so each
	 * later paste makes another duplicate, until renew clears it.
	 */
	private SceneData markedSceneToCopy = null;

	/**
	 * The editor is stored before initialize runs, because initialize reads the editor's scene
	 * lists and opened data while building the tree.
	 */
	public OverviewBar(Composite parent, SceneEditor editor) {
		super(parent);

		this.editor = editor;
		initialize();

	}

	/**
	 * Finds the scene item whose label was built from oldName and the current scene's number,
	 * tells the TreeHolder, then relabels the item with newName. Returns false for an empty
	 * newName, but that test sits inside the loop, so it runs only if at least one scene item
	 * follows index 0. If no label matches, elemNumber keeps its start value of 1 and that item is
	 * the one relabelled.
	 */
	protected boolean rename(String oldName, String newName) {

		TreeItem[] items = sceneItem.getItems();
		// Index 0 under sceneItem is the objects entry, so the search starts at 1.
		int elemNumber = 1;// skip objects item

		for (int i = 1; i < items.length; i++) {


			if (items[i].getText().equals(
					Messages.getString("editors.scene.scene") + " " + 
							(editor.getCurrentScene().getNumber()+1) + " - "+
							oldName)) {	
				
				elemNumber = i;
				
			}
			if (newName.equals("")) {
				return false;
			}
			
		}

		String newText = Messages.getString("editors.scene.scene") + " " + 
									(editor.getCurrentScene().getNumber()+1)
									+" - "+newName;
		
		
		
		
		// notify the tree holder
		TreeHolder t = editor.getTree();
		if (t != null) {
			// Old parent and item labels are read before setText below, because the TreeHolder
			// identifies its entry by the labels it already has.
			String parent = items[elemNumber].getParentItem().getText();
			String index = items[elemNumber].getText();
			t.editButtonPressed(parent, index, newText);
		}
		
		
		
		items[elemNumber].setText(newText);

		return true;
	}

	/**
	 * Accepts only display numbers 1..64. It rejects a target the current scene's data already
	 * references, checked with newNumber - 1 as the stored number is zero-based, and it rejects a
	 * target another item already shows. Any exception, such as a label whose second
	 * space-separated token is not a number, is logged and turned into false.
	 */
	protected boolean renumber(int oldNumber, int newNumber) {

		try {

			// The range check is written with an empty then-branch; anything outside 1..64 returns
			// false.
			if (newNumber <= 64 && newNumber >= 1) {

			} else {
				return false;
			}

			if (editor.getCurrentScene().getData()
					.containsReference(newNumber - 1)) {
				return false;
			}

			TreeItem[] items = sceneItem.getItems();
			int elemNumber = 1;// skip objects item

			for (int i = 1; i < items.length; i++) {

				// For a label such as X 5 - Name, splitting on spaces gives [X, 5, -, Name], so
				// token 1 parses to 5, the displayed number. A label word containing a space would
				// make parseInt throw and end in the catch block.
				if (Integer.parseInt(items[i].getText().split(" ")[1]) == oldNumber) {
					elemNumber = i;
				}


				// This check runs on every item, so finding the new number anywhere, even after
				// the old one, rejects the change.
				if (Integer.parseInt(items[i].getText().split(" ")[1]) == newNumber) {
					return false;
				}


			}

			// newNumber goes into the label unchanged because it is already one-based; the other
			// label builders add one to a stored number.
			String str = Messages.getString("editors.scene.scene") + " " + newNumber+" - "+editor.getCurrentScene().getName();

			// notify the tree holder
			TreeHolder t = editor.getTree();
			if (t != null) {
				String parent = items[elemNumber].getParentItem().getText();
				String index = items[elemNumber].getText();
				t.editButtonPressed(parent, index, str);
			}

			items[elemNumber].setText(str);

			return true;
		} catch (Exception e) {
			LogUtil.logError(this.getClass(),
					"renumber() from " + oldNumber + " to " + newNumber, e);
			return false;
		}

	}

	/**
	 * Builds the scrolled tree area first, then the toolbar below it in expandComposite. Scene
	 * leaves store their index in editor.getScenes() as data, and each special category's leaves
	 * store their index in that category's list; the open handlers look scenes up with get(data).
	 */
	private void initialize() {

		scrolledComp = new ScrolledComposite(expandComposite,
				SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComp.setLayoutData(new GridData(GridData.FILL,
                GridData.FILL, true, true));
		
		overviewComposite = new Composite(scrolledComp, SWT.NONE);
		GridLayout layout = new GridLayout(1,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;

		overviewComposite.setLayout(layout);

		overviewComposite.setLayoutData(new GridData(GridData.FILL,
                GridData.FILL, true, true));
		
		overviewComposite.setBackground(ColorHolder.libraryBackgroundColor);
		
		
		// The expand flags, together with setMinSize further down, make the content fill the
		// viewport and show scrollbars only once the tree outgrows it.
		scrolledComp.setContent(overviewComposite);
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);
		
		
		// Resizes go to controlResized, which keeps the scroll page increments equal to the
		// visible area.
		scrolledComp.addControlListener(this);
		
		tree = new Tree (overviewComposite, SWT.NONE);
		

		tree.setSize(tree.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		
		
		sceneItem = new TreeItem(tree, SWT.NONE);
		sceneItem.setText(Messages.getString("editors.scene.scenes"));
		sceneItem.setFont(FontsHolder.BOLD_8_FONT);
		sceneItem.setImage(ImageHolder.LIBRARY_SCENE_ICON);
		
		// The objects entry is added only with a scene application, and it is the first child, so
		// scene leaves start at index 1.
		if (editor.containsSceneApplication()){
			
			objectsItem = new TreeItem(sceneItem, SWT.NONE);
			objectsItem.setText(Messages.getString("Editor.Objects"));
			objectsItem.setFont(FontsHolder.BOLD_8_FONT);
			objectsItem.setImage(ImageHolder.LIBRARY_SCENE_ICON);
			
		}

				
		specialItem = new TreeItem(tree, SWT.NONE);
		specialItem.setText(Messages.getString("editors.scene.specials"));
		specialItem.setFont(FontsHolder.BOLD_8_FONT);
		specialItem.setImage(ImageHolder.LIBRARY_SCENE_ICON);
		
		tree.setBackground(ColorHolder.libraryBackgroundColor);
		
		tree.setLayoutData(new GridData(GridData.FILL,
                GridData.FILL, true, true));
		
		tree.addMouseListener(this);
		
		tree.addSelectionListener(this);
		tree.addKeyListener(this);
		
		if (editor.containsSceneApplication()){
			
			for (int i = 0 ; i < editor.getScenes().size(); i++){

				SceneData scene = editor.getScenes().get(i);
				TreeItem item = new TreeItem(sceneItem, SWT.NONE);
				item.setText(Messages.getString("editors.scene.scene") + " "
						+ (scene.getNumber()+1) + " - " + scene.getName());
				item.setImage(ImageHolder.LIBRARY_SCENE_ICON);
				// Data is the list index i, not the scene number, so the open handlers can pass it
				// straight to get.
				item.setData(i);
				
			}
		}
		
		// Walks up the container chain to the first IPanel; if none is found, no special
		// categories are built, not even the screen one.
		IGenericContainer c = editor.data.getParent();
		
		while (c!=null && !(c instanceof IPanel)){
			c = c.getParent();
		}
		
		// Used as a seen-set: wrappers are unwrapped first, so an application listed both directly
		// and through a wrapper counts once and creates one category, not two.
		Hashtable<IApplication, String> h = new Hashtable<IApplication, String>();
		
		if (c!=null) {
		for (IApplication internal: ((IPanel)c).getApplications()){
			
			if (internal instanceof ApplicationWrapper) {
				internal = ((ApplicationWrapper)internal).getRealObject();
			}
			
			if ((h.get(internal))!=null) continue;

			h.put(internal, "ok");
			
			// The weekly category appears when the panel has a weekly timers application and the
			// opened data is either that application type or a scene application; calendar and
			// fault below follow the same rule with their own types.
			if (internal instanceof WeeklyTimersApplication && 

					
					
					( (editor.getOpenedData() instanceof WeeklyTimersApplication) 
							||
							(
							(editor.getOpenedData() instanceof SceneApplication))
							))
			 {
				
					weeklyItem = new TreeItem(specialItem,SWT.NONE);
					
					// Only the weekly list is checked for null; the other category loops call
					// size() on their lists directly.
					if (editor.getWeeklyScenes() != null)
					for (int i = 0; i < editor.getWeeklyScenes().size(); i++){
					
							SceneData scene = editor.getWeeklyScenes().get(i);
							TreeItem item = new TreeItem(weeklyItem, SWT.NONE);
							item.setText(Messages.getString("editors.scene.scene")
									+ " " + (scene.getNumber()+1) + " - " + scene.getName());
							item.setData(i);
							item.setImage(ImageHolder.LIBRARY_SCENE_ICON);

					}
					
					weeklyItem.setText(Messages.getString("editors.weekly.WeeklyTimer"));
					weeklyItem.setFont(FontsHolder.BOLD_8_FONT);
					weeklyItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));
					

					
				
				
			}
			
			
			
			
			if (internal instanceof CalendarApplication && 
					
					((editor.getOpenedData() instanceof CalendarApplication) 
							||
							(
							(editor.getOpenedData() instanceof SceneApplication)))) {
				

					annualItem = new TreeItem(specialItem,SWT.NONE);
					
					for (int i = 0; i < editor.getCalendarScenes().size(); i++){

						SceneData scene = editor.getCalendarScenes().get(i);
						TreeItem item = new TreeItem(annualItem, SWT.NONE);
						item.setText(Messages.getString("editors.scene.scene")
								+ " " + (scene.getNumber()+1) + " - " + scene.getName());
						item.setData(i);
						item.setImage(ResourceManager.getImage("IP_LIB_scene.png", null));
					}
					annualItem.setText(Messages.getString("editors.scene.annual"));
					annualItem.setFont(FontsHolder.BOLD_8_FONT);
					annualItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));

				
			}
			
			if (internal instanceof FaultAlarmApplication && 
					
					((editor.getOpenedData() instanceof FaultAlarmApplication) 
							||
							(
							(editor.getOpenedData() instanceof SceneApplication)))) {
					faultItem = new TreeItem(specialItem,SWT.NONE);
					
						for (int i = 0; i < editor.getFaultScenes().size(); i++){
						
								SceneData scene = editor.getFaultScenes().get(i);
								TreeItem item = new TreeItem(faultItem, SWT.NONE);
								item.setText(Messages.getString("editors.scene.scene")
										+ " " + (scene.getNumber()+1) + " - " + scene.getName());
								item.setData(i);
								item.setImage(ResourceManager.getImage(
										"IP_LIB_scene.png", null));
							
							
						
					}
					
					faultItem
							.setText(Messages.getString("editors.fault.titleBarName")); //$NON-NLS-1$
					faultItem.setFont(FontsHolder.BOLD_8_FONT);
					faultItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));

					
				
				
			}
			
			// Alarm and short timer categories are matched by node name rather than by type, and
			// they are shown only when a scene application is opened.
			if (internal.getNode().getName().equals("CP-ALARM") && 
					(editor.getOpenedData() instanceof SceneApplication) ) {
						alarmItem = new TreeItem(specialItem,SWT.NONE);
				
					for (int i = 0; i < editor.getAlarmClockScenes().size(); i++){
					
							SceneData scene = editor.getAlarmClockScenes().get(i);
							TreeItem item = new TreeItem(alarmItem, SWT.NONE);
							item.setText(Messages.getString("editors.scene.scene")
									+ " " + (scene.getNumber()+1) + " - " + scene.getName());
							item.setData(i);

							item.setImage(ResourceManager.getImage(
									"IP_LIB_scene.png", null));
						
					}
					alarmItem.setText(Messages.getString("editors.scene.alarm"));
					alarmItem.setFont(FontsHolder.BOLD_8_FONT);
					alarmItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));
				
				
			}
			
			if (internal.getNode().getName().equals("CP-SRTTMR") && 
					(editor.getOpenedData() instanceof SceneApplication) ) {
						timerItem = new TreeItem(specialItem,SWT.NONE);
						
							for (int i = 0; i < editor.getShortTimerScenes().size(); i++){
								SceneData scene = editor.getShortTimerScenes().get(i);
							TreeItem item = new TreeItem(timerItem, SWT.NONE);
							item.setText(Messages.getString("editors.scene.scene")
									+ " " + (scene.getNumber()+1) + " - " + scene.getName());
							item.setData(i);

							item.setImage(ResourceManager.getImage(
									"IP_LIB_scene.png", null));

						
					}
					timerItem.setText(Messages.getString("editors.scene.timer"));
					timerItem.setFont(FontsHolder.BOLD_8_FONT);
					timerItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));
					
				
			}
			
			
		}
		
		
		// The screen category depends only on the opened data being a scene application, but it
		// still sits inside the panel check.
		if ((editor.getOpenedData() instanceof SceneApplication ) 
				){
			screenItem = new TreeItem(specialItem,SWT.NONE);
			
				for (int i = 0; i < editor.getScreenScenes().size(); i++){
				
					SceneData scene = editor.getScreenScenes().get(i);
					TreeItem item = new TreeItem(screenItem, SWT.NONE);
					item.setText(Messages.getString("editors.scene.scene")
							+ " " + (scene.getNumber()+1) + " - " + scene.getName());
					item.setData(i);
					item.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));
				
				
			}
			
			screenItem.setText(Messages
					.getString("editors.scene.screen")); //$NON-NLS-1$
			screenItem.setFont(FontsHolder.BOLD_8_FONT);
			screenItem.setImage(ResourceManager.getImage(
					"IP_LIB_scene.png", null));
		}
		}
		
	
		
	
		// The minimum size is taken after all items exist, so the scrollbars cover the full tree.
		scrolledComp.setMinSize(overviewComposite.computeSize(
				SWT.DEFAULT, SWT.DEFAULT));

		// The parent size is used only for the toolbar width; the height comes from footBarHeight.
		Point size = expandComposite.getParent().getSize();
		
		// toolbar-composite with toolbar-view buttons
		Composite toolbarComposite = new Composite(expandComposite, SWT.NONE);
	
		GridLayout toolbarLayout = new GridLayout();
		toolbarLayout.numColumns = 1;
		toolbarLayout.marginHeight = 0;
		toolbarLayout.marginWidth = 0;
		toolbarLayout.verticalSpacing = 0;
		toolbarComposite.setLayout(toolbarLayout);
		toolbarComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	
		toolbarComposite.setSize(size.x, footBarHeight);
		
		toolbarView = new ToolBarView(toolbarComposite, ToolBarView.ACTION_BAR_TYPE);
	
		// Buttons are created in the order create, copy, edit, delete; all four report to
		// widgetSelected, which tells them apart by source.
		createButton = toolbarView.createButton(ResourceManager.getImage(
				"IP_PB_new_def.png", null));
		
		copyButton =  toolbarView.createButton(ResourceManager.getImage(
				"IP_TB_copy_def.png", null));
		
		editButton =   toolbarView.createButton(ResourceManager.getImage(
				"IP_PB_edit_def.png", null));
		
		deleteButton =   toolbarView.createButton(ResourceManager.getImage(
				"IP_PB_delete_def.png", null));
		
		createButton.addSelectionListener(this);
		copyButton.addSelectionListener(this);
		editButton.addSelectionListener(this);
		deleteButton.addSelectionListener(this);
		
		// Create is enabled only when the editor's scene data is non-null, because the create
		// handler builds new scenes from its node name; the other buttons wait for a selection
		// through updateButtons.
		if (editor.getSceneData()!=null){
			createButton.setEnabled(true);
		}else {
			createButton.setEnabled(false);
		}
		copyButton.setEnabled(false);
		editButton.setEnabled(false);
		deleteButton.setEnabled(false);

	}
	@Override
	public void controlMoved(ControlEvent e) {

	}

	// for renewing TreeComposite
	public void renew() {
		
		// Clearing the mark means a paste after renew does nothing until a scene is marked again.
		markedSceneToCopy = null;

		// first remove old items, if they exist
		for (Control c : tree.getChildren()) {
			c.dispose();
		}

		// renew TreeComposite
		tree.dispose();

		// Recreates the same structure as initialize and reassigns the root, objects and category
		// fields to the new items.
		tree = new Tree (overviewComposite, SWT.NONE);
		

		tree.setSize(tree.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		
		sceneItem = new TreeItem(tree, SWT.NONE);
		sceneItem.setText(Messages
				.getString("editors.scene.scenes"));
		sceneItem.setFont(FontsHolder.BOLD_8_FONT);
		sceneItem.setImage(ResourceManager.getImage(
				"IP_LIB_scene.png", null));
		
		if (editor.containsSceneApplication()){
			
			objectsItem = new TreeItem(sceneItem, SWT.NONE);
			objectsItem.setText(Messages.getString("Editor.Objects"));
			objectsItem.setFont(FontsHolder.BOLD_8_FONT);
			objectsItem.setImage(ResourceManager.getImage(
					"IP_LIB_scene.png", null));
			
		}
		
		specialItem = new TreeItem(tree, SWT.NONE);
		specialItem.setText(Messages.getString("editors.scene.specials"));
		specialItem.setFont(FontsHolder.BOLD_8_FONT);
		specialItem.setImage(ResourceManager.getImage(
				"IP_LIB_scene.png", null));
		
		tree.setBackground(ColorHolder.libraryBackgroundColor);
		tree.setLayoutData(new GridData(GridData.FILL,
                GridData.FILL, true, true));


		tree.addMouseListener(this);
		tree.addSelectionListener(this);
		tree.addKeyListener(this);
		

		// fill TreeComposite with scenes
		
		if (editor.containsSceneApplication()){
			
			for (int i = 0 ; i < editor.getScenes().size(); i++){

				SceneData scene = editor.getScenes().get(i);
				TreeItem item = new TreeItem(sceneItem, SWT.NONE);
				item.setText(Messages.getString("editors.scene.scene") + " "
						+ (scene.getNumber()+1) + " - " + scene.getName());
				item.setImage(ResourceManager.getImage("IP_LIB_scene.png", null));
				item.setData(i);
				
			}
		}
		

		
		// Uses the same panel lookup and deduplication as initialize, so the rebuilt categories
		// follow the same rules.
		IGenericContainer parent = editor.data.getParent();
		
		while (parent!=null && !(parent instanceof IPanel)){
			parent = parent.getParent();
		}
		
		Hashtable<IApplication, String> h = new Hashtable<IApplication, String>();
		
		if (parent!=null) {
		for (IApplication internal: ((IPanel)parent).getApplications()){
			
			if (internal instanceof ApplicationWrapper) {
				internal = ((ApplicationWrapper)internal).getRealObject();
			}
			
			if ((h.get(internal))!=null) continue;

			h.put(internal, "ok");
			
			if (internal instanceof WeeklyTimersApplication && 

					
					(((editor.getOpenedData() instanceof WeeklyTimersApplication) 
							||
							((editor.getOpenedData() instanceof SceneApplication))))) {
				
					weeklyItem = new TreeItem(specialItem,SWT.NONE);
					
					if (editor.getWeeklyScenes() != null)
					for (int i = 0; i < editor.getWeeklyScenes().size(); i++){
					
							SceneData scene = editor.getWeeklyScenes().get(i);
							TreeItem item = new TreeItem(weeklyItem, SWT.NONE);
							item.setText(Messages.getString("editors.scene.scene")
									+ " " + (scene.getNumber()+1) + " - " + scene.getName());
							item.setData(i);
							item.setImage(ResourceManager.getImage(
									"IP_LIB_scene.png", null));
				
					}
					
					weeklyItem.setText(Messages.getString("editors.weekly.WeeklyTimer"));
					weeklyItem.setFont(FontsHolder.BOLD_8_FONT);
					weeklyItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));
					
				
				
			}
			
			
			
			
			if (internal instanceof CalendarApplication && 
					
					((editor.getOpenedData() instanceof CalendarApplication) 
							||
							(
							(editor.getOpenedData() instanceof SceneApplication)))) {
				

					annualItem = new TreeItem(specialItem,SWT.NONE);
					
					for (int i = 0; i < editor.getCalendarScenes().size(); i++){
						SceneData scene = editor.getCalendarScenes().get(i);
						TreeItem item = new TreeItem(annualItem, SWT.NONE);
						item.setText(Messages.getString("editors.scene.scene")
								+ " " + (scene.getNumber()+1) + " - " + scene.getName());
						item.setData(i);
						item.setImage(ResourceManager.getImage("IP_LIB_scene.png", null));
					}
					annualItem.setText(Messages.getString("editors.scene.annual"));
					annualItem.setFont(FontsHolder.BOLD_8_FONT);
					annualItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));

				
			}
			
			if (internal instanceof FaultAlarmApplication && 
					
					((editor.getOpenedData() instanceof FaultAlarmApplication) 
							||
							(
							(editor.getOpenedData() instanceof SceneApplication)))) {
					faultItem = new TreeItem(specialItem,SWT.NONE);
					
						for (int i = 0; i < editor.getFaultScenes().size(); i++){
						
								SceneData scene = editor.getFaultScenes().get(i);
								TreeItem item = new TreeItem(faultItem, SWT.NONE);
								item.setText(Messages.getString("editors.scene.scene")
										+ " " + (scene.getNumber()+1) + " - " + scene.getName());
								item.setData(i);
								item.setImage(ResourceManager.getImage(
										"IP_LIB_scene.png", null));
							
							
						
					}
					
					faultItem
							.setText(Messages.getString("editors.fault.titleBarName")); //$NON-NLS-1$
					faultItem.setFont(FontsHolder.BOLD_8_FONT);
					faultItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));

					
				
				
			}
			
			if (internal.getNode().getName().equals("CP-ALARM") && 
					(editor.getOpenedData() instanceof SceneApplication) ) {
						alarmItem = new TreeItem(specialItem,SWT.NONE);
				
					for (int i = 0; i < editor.getAlarmClockScenes().size(); i++){
					
							SceneData scene = editor.getAlarmClockScenes().get(i);
							TreeItem item = new TreeItem(alarmItem, SWT.NONE);
							item.setText(Messages.getString("editors.scene.scene")
									+ " " + (scene.getNumber()+1) + " - " + scene.getName());
							item.setData(i);

							item.setImage(ResourceManager.getImage(
									"IP_LIB_scene.png", null));
						
					}
					alarmItem.setText(Messages.getString("editors.scene.alarm"));
					alarmItem.setFont(FontsHolder.BOLD_8_FONT);
					alarmItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));
				
				
			}
			
			if (internal.getNode().getName().equals("CP-SRTTMR") && 
					(editor.getOpenedData() instanceof SceneApplication) ) {
						timerItem = new TreeItem(specialItem,SWT.NONE);
						
							for (int i = 0; i < editor.getShortTimerScenes().size(); i++){
								SceneData scene = editor.getShortTimerScenes().get(i);
							TreeItem item = new TreeItem(timerItem, SWT.NONE);
							item.setText(Messages.getString("editors.scene.scene")
									+ " " + (scene.getNumber()+1) + " - " + scene.getName());
							item.setData(i);

							item.setImage(ResourceManager.getImage(
									"IP_LIB_scene.png", null));

						
					}
					timerItem.setText(Messages.getString("editors.scene.timer"));
					timerItem.setFont(FontsHolder.BOLD_8_FONT);
					timerItem.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));
					
				
			}
			
			
		}
		
		
		if ((editor.getOpenedData() instanceof SceneApplication ) 
				){
			screenItem = new TreeItem(specialItem,SWT.NONE);
			
				for (int i = 0; i < editor.getScreenScenes().size(); i++){
				
					SceneData scene = editor.getScreenScenes().get(i);
					TreeItem item = new TreeItem(screenItem, SWT.NONE);
					item.setText(Messages.getString("editors.scene.scene")
							+ " " + (scene.getNumber()+1) + " - " + scene.getName());
					item.setData(i);
					item.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));
				
				
			}
			
			screenItem.setText(Messages
					.getString("editors.scene.screen")); //$NON-NLS-1$
			screenItem.setFont(FontsHolder.BOLD_8_FONT);
			screenItem.setImage(ResourceManager.getImage(
					"IP_LIB_scene.png", null));
		}
		}
		
		

		// Sizes the content to its preferred size here, whereas initialize calls setMinSize on the
		// scrolled composite.
		this.overviewComposite.setSize(overviewComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));;

	}

	@Override
	public void controlResized(ControlEvent e) {
		// Only the scrolled composite registers this listener. Setting the page increment to the
		// client area makes one page scroll move by one visible height or width, for example 300
		// pixels in a view 300 pixels high.
		Object eventSource = e.getSource();
		if (eventSource instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) eventSource;
			Rectangle r = sc.getClientArea();
			ScrollBar vBar = sc.getVerticalBar();
			if (vBar != null)
				vBar.setPageIncrement(r.height);
			ScrollBar hBar = sc.getHorizontalBar();
			if (hBar != null)
				hBar.setPageIncrement(r.width);
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		// Any exception in these branches, such as a failed cast or an index out of range, is
		// logged below and does not leave the handler.
		try {


			// edit-Button was pressed
			if (e.getSource().equals(editButton)) {

				// Edit opens the selected leaf: the parent item picks the list that the Integer
				// data indexes. Special scenes open with name change disabled, and the editor's
				// own scenes open with it enabled.
				if (tree.getSelection().length > 0) {

					if (tree.getSelection()[0].getData() != null) {
						// After a create or delete has renumbered the children, the objects entry
						// carries data -1, so it can reach this chain; its parent is sceneItem, so
						// it passes the fault test and is caught by the objects test.
						if (tree.getSelection()[0].getParentItem().equals(
								faultItem)) {

							editor
									.openScene(editor
											.getFaultScenes()
											.get(((Integer) tree.getSelection()[0]
													.getData())));

							editor.disableNameChange();

						} else if (tree.getSelection()[0].equals(objectsItem)){
							
							editor.openObjects();
							
							return;
							
							
						} else if (tree.getSelection()[0].getParentItem()
								.equals(alarmItem)) {

							editor
									.openScene(editor
											.getAlarmClockScenes()
											.get(((Integer) tree.getSelection()[0]
													.getData())));

							editor.disableNameChange();

						} else if (tree.getSelection()[0].getParentItem()
								.equals(weeklyItem)) {

							editor
									.openScene(editor
											.getWeeklyScenes()
											.get(((Integer) tree.getSelection()[0]
													.getData())));

							editor.disableNameChange();

						} else if (tree.getSelection()[0].getParentItem()
								.equals(annualItem)) {
							
							editor
									.openScene(editor
											.getCalendarScenes()
											.get(((Integer) tree.getSelection()[0]
													.getData())));
							
							editor.disableNameChange();
							
						} else if (tree.getSelection()[0].getParentItem()
								.equals(timerItem)) {
							
							editor
									.openScene(editor
											.getShortTimerScenes()
											.get(((Integer) tree.getSelection()[0]
													.getData())));
							
							editor.disableNameChange();
							
						} else if (tree.getSelection()[0].getParentItem()
								.equals(screenItem)) {
							
							editor
							.openScene(editor
									.getScreenScenes()
									.get(((Integer) tree.getSelection()[0]
											.getData())));
							
							editor.disableNameChange();
							
						} else {

							
							editor.openScene(editor.getScenes().get(
									(Integer) tree.getSelection()[0].getData()));

							editor.enableNameChange();

						}

					} else if (tree.getSelection()[0] == objectsItem){
						
						editor.openObjects();
						
						return;
						
					}
					
				
				}
				
				return;  
				
				// click on any tree item
			} else if (e.getSource() == tree) {

				// A selection event from the tree comes with a selected item, so index 0 exists
				// here.
				TreeItem treeItem = tree.getSelection()[0];

				updateButtons(treeItem);

				return;

				// create-Button was pressed
			} else if (e.getSource().equals(createButton)) {

				// Caps the editor's own scene list at 64, matching the range 0..63 searched below.
				if (editor.getScenes().size() < 64) {
					
					editor.enableNameChange();

					int number = 0;

					Vector<SceneData> scenes = editor.getScenes();

					// Picks the smallest number no scene uses: with 0, 1 and 3 taken, i = 2 is
					// chosen and the new scene is labelled 3.
					search: for (int i = 0; i <= 63; i++) {
						for (SceneData sc : scenes) {

							if (sc.getNumber() == i) {
								continue search;
							}
						}

						number = i;
						break search;
					}					
					
					// The new scene is built from the node name of the editor's scene data, which
					// is why create is only enabled when getSceneData() is non-null.
					SceneData data = new SceneData(editor.sceneData
							.getNode().getName(), true);
					
					
					data.setName(Messages.getString("editors.scene.new")+ 
							(number+1) );

					data.setNumber(number);
					// Every number below the chosen one is taken, so index number is where a list
					// ordered by number places the new scene; the tree item goes to number + 1 so
					// it sits after the objects entry.
					editor.getScenes().add(number, data);

					editor.openScene(data);

					editor.defaultSceneAdded(data);

					TreeItem item = new TreeItem(sceneItem, SWT.NONE,
							number + 1);

					String text = Messages.getString("editors.scene.scene") + 
									" " + (number + 1)+" - "+ 
									Messages.getString("editors.scene.new")+(number+1);
					
					item.setText(text);

					item.setData(number);

					item.setImage(ResourceManager.getImage(
							"IP_LIB_scene.png", null));

					// reset Item numbers

					for (int i = 0; i < sceneItem.getItemCount(); i++) {
						// Child i gets data i - 1, so the objects entry gets -1 and each scene
						// leaf gets its index in getScenes(). For example, after an insert at 2,
						// the leaves that held 2 and 3 now hold 3 and 4.
						sceneItem.getItem(i).setData(i - 1);
					}
					
					// notify the tree holder
					TreeHolder t = editor.getTree();
					if (t != null) {
						// The TreeHolder receives the same label, the scene data and the number,
						// so its view of the scenes stays in step with this tree.
						t.createButtonPressed(text, data, number);
					}

					// Selecting and expanding make the new item visible; updateButtons is not
					// called, so the button states are set directly below.
					tree.setSelection(item);

					item.getParentItem().setExpanded(true);
					
					

					if (editor.getSceneData()!=null){
						createButton.setEnabled(true);
					}else {
						createButton.setEnabled(false);
					}
					copyButton.setEnabled(true);
					deleteButton.setEnabled(true);
					editButton.setEnabled(true);
					
					editor.selectObjectsTab(false);

				}

				return;

				// delete-Button was pressed
			} else if (e.getSource().equals(deleteButton)) {

								

				// Delete relies on updateButtons enabling it only for leaves under sceneItem, so
				// the position in the parent minus one is an index into getScenes().
				if (tree.getSelection().length > 0) {

					if (tree.getSelection()[0].getData() != null) {

						// Minus one skips the objects entry at child 0.
						int removeIndex = tree.getSelection()[0].getParentItem()
								.indexOf(tree.getSelection()[0]) - 1;

						// If the scene being deleted is the open one, the workspace is cleared
						// before its data is removed.
						if (editor.getCurrentScene()!= null && editor.getCurrentScene().equals(
								editor.getScenes().get(removeIndex))) {

							editor.setEmptyScreen();

						}

						SceneData toRemove = editor.getScenes().get(removeIndex);
						toRemove.getElementsData();

						// Each reference to the deleted scene inside any scene list, whether own
						// or special, is replaced by a placeholder, so no remaining scene keeps
						// pointing at it.
						for (SceneData sc : editor.getScenes()) {

							removeData(toRemove, sc.getElementsData(), sc
									.getDelayElements());

						}
						
						for (SceneData sc : editor.getWeeklyScenes()) {
							
							removeData(toRemove, sc.getElementsData(), sc
									.getDelayElements());
														
						}
						
						for (SceneData sc : editor.getCalendarScenes()) {
							
							removeData(toRemove, sc.getElementsData(), sc
									.getDelayElements());
														
						}
						
						for (SceneData sc : editor.getFaultScenes()) {

							removeData(toRemove, sc.getElementsData(), sc
									.getDelayElements());
														
						}
						
						for (SceneData sc : editor.getScreenScenes()) {
							
							removeData(toRemove, sc.getElementsData(), sc
									.getDelayElements());
														
						}
						
						for (SceneData sc : editor.getAlarmClockScenes()) {

							removeData(toRemove, sc.getElementsData(), sc
									.getDelayElements());
														
						}
						
						for (SceneData sc : editor.getShortTimerScenes()) {
							
							removeData(toRemove, sc.getElementsData(), sc
									.getDelayElements());
														
						}
						
						
						// Checked again on the current scene's data rather than on the scene
						// itself; on a match the current scene is also cleared.
						if (editor.getCurrentScene()!= null && editor.getCurrentScene().getData().equals(toRemove)){
							
							editor.setCurrentScene(null);
							editor.setEmptyScreen();
							
						}

						editor.getScenes().remove(removeIndex);
						
						
						// The parent and the labels are read before the item is disposed, because
						// a disposed item can no longer be queried and the TreeHolder needs them
						// to find its entry.
						TreeItem parentItem = tree.getSelection()[0].getParentItem();
						
						String parent  =  tree.getSelection()[0]
	                                	.getParentItem().getText();
	                   String index = tree.getSelection()[0].getText();

						
						
						if (editor.getSceneData()!=null){
							createButton.setEnabled(true);
						}else {
							createButton.setEnabled(false);
						}
						
						copyButton.setEnabled(false);
						deleteButton.setEnabled(false);
						editButton.setEnabled(false);
						
						
						// The position minus one is the previous sibling after disposal: deleting
						// child 3 selects child 2, and deleting child 1 gives 0, the objects
						// entry.
						int index1 = sceneItem.indexOf(tree.getSelection()[0]) - 1;
						
						
						tree.getSelection()[0].dispose();

						// Renumbers the data the same way as after a create, so leaves after the
						// removed one point to their shifted list index.
						for (int i = 0; i < sceneItem.getItemCount(); i++) {
							sceneItem.getItem(i).setData(i - 1);
						}
						
						// Reopens the current scene so its view shows the replaced references.
						if (editor.getCurrentScene() != null)
							editor.openScene(
									editor.getCurrentScene().getData());
													
						

						// notify the tree holder
						TreeHolder t = editor.getTree();
						if (t != null) {
							t.deleteButtonPressed(
									parent,
									index);
						}
						
						if (index1>=0) {
							tree.setSelection(sceneItem.getItem(index1));
						} else {
							tree.setSelection(parentItem);
							
						}
						
						// refresh the objects view, keeping the current tab selection
						boolean selectObjectsTab = editor.objectsTabSelected();
						editor.openObjects();
						editor.selectObjectsTab(selectObjectsTab);
					

						// If the open scene is no longer among the editor's own scenes, its name
						// cannot be edited.
						if (editor.getCurrentScene() != null &&
								editor.getScenes().indexOf(
										editor.getCurrentScene().getData()) == -1) {

							
							editor.disableNameChange();
							
													
						} 
											
						return;

					}
					
					

				}
			} else if (e.getSource().equals(copyButton)) {
				
				// The copy button marks the selection and pastes at once; pasting does nothing
				// when the 64-scene limit is reached or no scene is marked.
				markForCopy();
				
				duplicateSceneData(markedSceneToCopy);
				
			}
			
			

		} catch (Exception ex) {
			LogUtil.logError(this.getClass(), "widgetSelected() " + e, ex);
		}

	}
	
	private void markForCopy() {
		
		// check number of scenes
		if (editor.getScenes().size() >= 64) {
			
			return;
			
		}
		
		if (tree.getSelectionCount()>0){
			
			TreeItem ti = tree.getSelection()[0];
			
			// Only the editor's own scene leaves can be marked; the objects entry and special
			// scenes are ignored, and the previous mark stays.
			if (sceneItem.equals(ti.getParentItem()) && !ti.equals(objectsItem)){
				
				markedSceneToCopy = editor.getScenes().get(
						tree.getSelection()[0].getParentItem()
								.indexOf(tree.getSelection()[0]) - 1);
				
			}
			
		}
		
	}
	
	private void duplicateSceneData(SceneData selectedScene) {
			
		// Needs a marked scene and fewer than 64 scenes, then follows the same numbering,
		// insertion, relabelling and notification steps as create, but with a clone of the marked
		// scene.
		if ( selectedScene != null && editor.getScenes().size() < 64 ) {
									
			int number = 0;

			Vector<SceneData> scenes = editor.getScenes();

			search: for (int i = 0; i < 64; i++) {
				for (SceneData sc : scenes) {

					if (sc.getNumber() == i) {
						continue search;
					}
				}

				number = i;
				break search;
			}


			editor.enableNameChange();

			// The clone is given a fresh Hashtable. The label below reuses the marked scene's name
			// with the new free number.
			SceneData data = selectedScene.clone(new Hashtable());
			data.setNumber(number);

			editor.getScenes().add(number, data);

			editor.openScene(data);

			editor.defaultSceneAdded(data);

			TreeItem item = new TreeItem(sceneItem, SWT.NONE, number + 1);

			String text = Messages.getString("editors.scene.scene")
					+ " " + (number + 1)+" - "+ 
					selectedScene.getName();


			item.setText(text);

			item.setData(number);

			item.setImage(ResourceManager.getImage(
					"IP_LIB_scene.png", null));

			// reset Item numbers


			for (int i = 0; i < sceneItem.getItemCount(); i++) {
				sceneItem.getItem(i).setData(i - 1);
			}

			// notify the tree holder
			TreeHolder t = editor.getTree();
			if (t != null) {
				t.createButtonPressed(text, data, number);
			}

			tree.setSelection(item);

			item.getParentItem().setExpanded(true);


			if (editor.getSceneData()!=null){
				createButton.setEnabled(true);
			}else {
				createButton.setEnabled(false);
			}
			copyButton.setEnabled(true);
			deleteButton.setEnabled(true);
			editButton.setEnabled(true);

			editor.selectObjectsTab(false);
			
		}
		
		
	}
	

	/**
	 * Walks an element list and replaces each element equal to sd with a new SceneData keyed by
	 * that element's number, recursing into elements that have element lists of their own. Walking
	 * from the end keeps the indexes valid while items are removed and re-added at the same slot.
	 */
	void removeData(SceneData sd, Vector<SceneData> elementsData,
			Vector<DPTime> delays) {
		for (int i = elementsData.size() - 1; i >= 0; i--) {

			SceneData data = elementsData.get(i);

			if (data.equals(sd)) {

				// Example: a matching element with number 4 becomes a placeholder keyed
				// SEQUENCE.CP-SCN$SEQUENCE4.
				String key = "SEQUENCE.CP-SCN$SEQUENCE" + data.getNumber();

				elementsData.remove(i);

				data = new SceneData(key);

				elementsData.add(i, data);

			} else if (data.getElementsData().size() != 0) {

				// Only elements with a non-empty element list are descended into; a matched
				// element is replaced and not searched further.
				removeData(sd, data.getElementsData(), data.getDelayElements());

			}

		}

	}

	/**
	 * Its body matches removeData step for step, including the placeholder replacement and a
	 * recursion that calls removeData on nested lists.
	 */
	void addData(SceneData sd, Vector<SceneData> elementsData,
			Vector<DPTime> delays) {
		for (int i = elementsData.size() - 1; i >= 0; i--) {

			SceneData data = elementsData.get(i);

			if (data.equals(sd)) {

				String key = "SEQUENCE.CP-SCN$SEQUENCE" + data.getNumber();

				elementsData.remove(i);

				data = new SceneData(key);

				elementsData.add(i, data);

			} else if (data.getElementsData().size() != 0) {

				removeData(sd, data.getElementsData(), data.getDelayElements());

			}

		}

	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {

		// Double click and mouse press both run openWorkspace, so a single press already opens the
		// scene.
		openWorkspace();

	}

	@Override
	public void mouseDown(MouseEvent e) {

		openWorkspace();

	}

	/**
	 * Opens what the pressed item stands for. The objects entry opens the objects view with no
	 * current scene, and a leaf opens the scene at the item's Integer index in its parent's list.
	 * Root and category items carry no data, so pressing them only updates the buttons.
	 */
	private void openWorkspace() {

		if (tree.getSelectionCount() == 0) {
			return;
		}

		TreeItem treeItem = tree.getSelection()[0];

		updateButtons(treeItem);

		if (treeItem.equals(objectsItem)) {
								
			// The objects view is shown without the actions editor and with no current scene.
			editor.setActionsEditorUsed(false);
			editor.setCurrentScene(null);						
			editor.openObjects();
			
			return;
			

		}

		Integer data = (Integer) treeItem.getData();

		if (data != null) {

			editor.setActionsEditorUsed(true);

			// Every item with data is a leaf below a root or a category, so getParentItem is
			// non-null here.
			if (treeItem.getParentItem().equals(faultItem)) {

				editor.openScene(editor.getFaultScenes().get(data));

				editor.disableNameChange();

			} else if (treeItem.getParentItem().equals(alarmItem)) {

				editor.openScene(editor.getAlarmClockScenes().get(data));

				editor.disableNameChange();

			} else if (treeItem.getParentItem().equals(timerItem)) {

				editor.openScene(editor.getShortTimerScenes().get(data));

				editor.disableNameChange();

			} else if (treeItem.getParentItem().equals(weeklyItem)) {

				editor.openScene(editor.getWeeklyScenes().get(data));

				editor.disableNameChange();

			} else if (treeItem.getParentItem().equals(annualItem)) {

				editor.openScene(editor.getCalendarScenes().get(data));

				editor.disableNameChange();

			} else if (treeItem.getParentItem().equals(screenItem)) {

				editor.openScene(editor.getScreenScenes().get(data));

				editor.disableNameChange();

			} else {
				
				editor.openScene(editor.getScenes().get(data));

				editor.enableNameChange();

			}

		}

	}

	/**
	 * Sets the buttons for the kind of item selected. The scenes root and the objects entry allow
	 * create, and the objects entry also allows edit. The specials root and its categories allow
	 * nothing, the editor's own scene leaves allow all four, and special scene leaves allow only
	 * edit. Create is further gated on getSceneData() being non-null.
	 */
	private void updateButtons(TreeItem treeItem) {
		

		if (treeItem.equals(sceneItem)) {

			if (editor.getSceneData()!=null){
				createButton.setEnabled(true);
			}else {
				createButton.setEnabled(false);
			}
			copyButton.setEnabled(false);
			editButton.setEnabled(false);
			deleteButton.setEnabled(false);

		} else if (treeItem.equals(objectsItem)) {
			
			if (editor.getSceneData()!=null){
				createButton.setEnabled(true);
			}else {
				createButton.setEnabled(false);
			}
			editButton.setEnabled(true);
			deleteButton.setEnabled(false);
			copyButton.setEnabled(false);
			
		}else if (treeItem.equals(specialItem)) {

			createButton.setEnabled(false);
			copyButton.setEnabled(false);
			editButton.setEnabled(false);
			deleteButton.setEnabled(false);

		}else if (treeItem.getParentItem().equals(specialItem)) {
			
			createButton.setEnabled(false);
			copyButton.setEnabled(false);
			editButton.setEnabled(false);
			deleteButton.setEnabled(false);
			
			
		} else {

			editButton.setEnabled(true);

			if (treeItem.getParentItem()!=null 
					&&
					treeItem.getParentItem().equals(sceneItem)) {
				
				if (editor.getSceneData()!=null){
					createButton.setEnabled(true);
				}else {
					createButton.setEnabled(false);
				}
				copyButton.setEnabled(true);
				deleteButton.setEnabled(true);

			} else {

				createButton.setEnabled(false);
				copyButton.setEnabled(false);
				deleteButton.setEnabled(false);

			}

		}
		
	}

	@Override
	public void mouseUp(MouseEvent e) {

	}

	
	/**
	 * Maps the opened scene's root to its category, expands the category and selects the child at
	 * the scene's position in the matching list; this works because the category children were
	 * built in list order. Precondition: the matching category item exists and the scene is in its
	 * list, otherwise the field is null or getItem gets an invalid index. Scenes with other roots
	 * leave the selection unchanged.
	 */
	public void selectScene(SceneData opened) {

		if (opened.getRoot().equals("CP-TPRG") ){

			weeklyItem.setExpanded(true);
			tree.setSelection(weeklyItem.getItem(editor.getWeeklyScenes().indexOf(opened)));

			
		}
		
		if (opened.getRoot().equals("CP-CAL")){

			annualItem.setExpanded(true);
			tree.setSelection(annualItem.getItem(editor.getCalendarScenes().indexOf(opened)));

		}
		
		if (opened.getRoot().equals("CP-MSGCNTR")){

			faultItem.setExpanded(true);
			tree.setSelection(faultItem.getItem(editor.getFaultScenes().indexOf(opened)));

		}

		
		if (opened.getRoot().equals("CP-SCR")){

			screenItem.setExpanded(true);

			tree.setSelection(screenItem.getItem(editor.getScreenScenes().indexOf(opened)));

			
		}
		
		if (opened.getRoot().equals("CP-ALARM")){

			alarmItem.setExpanded(true);
			tree.setSelection(alarmItem.getItem(editor.getAlarmClockScenes().indexOf(opened)));

		}
		
		if (opened.getRoot().equals("CP-SRTTMR")){

			timerItem.setExpanded(true);
			tree.setSelection(timerItem.getItem(editor.getShortTimerScenes().indexOf(opened)));

		}
		
	}

	/**
	 * Resets the buttons to the nothing-selected state, except that create is enabled without the
	 * getSceneData() check the other paths make.
	 */
	void clearButtonsState() {
		
		createButton.setEnabled(true);
		copyButton.setEnabled(false);
		deleteButton.setEnabled(false);
		editButton.setEnabled(false);
		
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		
	}

	@Override
	public void keyPressed(KeyEvent e) {
		
		
		
	}

	@Override
	public void keyReleased(KeyEvent e) {
		
		// stateMask must equal SWT.CONTROL exactly, so the shortcut does nothing while another
		// modifier is held; both key codes of each pair are accepted. The first pair only marks
		// the selection, and the second pastes the mark, which can be repeated.
		if ((e.keyCode == 99 || e.keyCode == 67) && e.stateMask == SWT.CONTROL){
			
			markForCopy();
			
		}else if ((e.keyCode == 118 ||e.keyCode == 86) && e.stateMask == SWT.CONTROL) {
			
			duplicateSceneData(markedSceneToCopy);
			
		}
		
	}
}
