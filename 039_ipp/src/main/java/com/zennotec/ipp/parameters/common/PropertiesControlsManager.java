/*
 * Builds and refreshes SWT editor controls for the property descriptors of one IObject, with one
 * CTabFolder tab per descriptor group and extra tabs for numbered nodes, and writes user edits
 * back through the descriptors. Creation methods append each editor's controls to the flat
 * swtControls list in a fixed count and order. updateComponents later walks the same descriptors
 * with the swtIndex cursor and consumes the same counts, so the create and update branches must
 * stay in step. The class is its own listener for selections, keys, focus, text changes and mouse
 * tracking, and many edits end in updateProperties, which re-reads every value. inInit suppresses
 * combo events while controls are built or refreshed, and the mark, clear and revert methods open,
 * commit or cancel a gathered DoManager group for the object.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.CPResourceDescriptor;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.CPResourceManager.ResourceType;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor.PropertyEditor;
import com.zennotec.ipp.core.properties.PropertyDescriptor.TimeFormat;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.VarLenListPropertyDescriptor;
import com.zennotec.ipp.core.properties.table.DPTablePropertyDescriptor;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.CopyFromOperation;
import com.zennotec.ipp.core.util.ImageUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.parameters.Activator;
import com.zennotec.ipp.library.core.LibraryView;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
* Creates and updates the editor controls for the properties of an object, grouped in tabs.
*/
public class PropertiesControlsManager implements SelectionListener, KeyListener, FocusListener, ModifyListener, PropertiesUpdateManager, MouseTrackListener {
	/**
	 * Preset widths in pixels. The setter methods below switch the current max-width fields
	 * between the long and short value of each pair; for example setComboMaxWith(false) makes new
	 * combos 165 pixels wide instead of 200.
	 */
	private static final int COMBO_LONG_WIDTH = 200;
	private static final int COMBO_SHORT_WIDTH = 165;
	private static final int LABEL_COMBO_LONG_WIDTH = 270;
	private static final int LABEL_COMBO_SHORT_WIDTH = 220;
	private static final int LABEL_RANGE_LONG_WIDTH = 270;
	private static final int LABEL_RANGE_SHORT_WIDTH = 220;
	/**
	 * Lower bounds for the minimum scroll size computed in forceResizeControl; DEFAULT_WIDTH is
	 * also the width hint of scrolled tabs.
	 */
	private static final int DEFAULT_WIDTH = 200;
	private static final int DEFAULT_HEIGHT = 200;
	/**
	 * Widths applied when combos, combo labels and range labels are created; changing them affects
	 * only controls built afterwards.
	 */
	private int comboMaxWidth = COMBO_LONG_WIDTH;
	private int labelComboMaxWidth = LABEL_COMBO_LONG_WIDTH;
	private int labelRangeMaxWidth = LABEL_RANGE_LONG_WIDTH;
	private Button selectedButton = null;
	
	/**
	 * Top-level groups given to the constructor; updateProperties falls back to them when no
	 * sub-group list was installed through createTabItems.
	 */
	private List<PropertyDescriptorGroup> dialogProps;
	/**
	 * Tabs created for numbered nodes, in creation order. updateNumberedTabItem compares this size
	 * with the node's current count and trims or extends from the end.
	 */
	private List<CTabItem> numberedTabs = new ArrayList<CTabItem>();
	/**
	 * Copied from IPPCore.BJE_PROPS; when false, groups marked BJE-only get neither a tab nor an
	 * update pass.
	 */
	private boolean isBje = false;
	/**
	 * Set by createTabItems(List); when not null, updateProperties refreshes these groups instead
	 * of dialogProps.
	 */
	private List<PropertyDescriptorGroup> dialogSubProps = null;
	private IObject object;
	private Color background;
	private Shell shell;
	private CTabFolder tabFolder;
	/**
	 * Flat list of every editor control in creation order. Each editor type adds a fixed number of
	 * entries (check box 1, text 2, password 4, time 3, colour 4, choosers 3, separator 0), and
	 * the update code reads them back purely by position, so adding or skipping a control in one
	 * create method shifts every later editor.
	 */
	private List<Object> swtControls = new ArrayList<Object>();
	/**
	 * Compared in changeEditorComponentsIfNeeded to detect that a property's editor type has
	 * changed since its controls were built.
	 */
	private HashMap<String, PropertyEditor> propEditors = new HashMap<String, PropertyEditor>(); //holds property id and property editor type
	/**
	 * Properties whose release version is above this number are skipped both when building and
	 * when refreshing.
	 */
	private int releaseNumber = 1;
	/**
	 * -1 by default; the value 1 gives labels the group font, the panel background and right
	 * alignment in createLabel.
	 */
	private int style = -1;
	
	
	/**
	 * Reads the BJE flag and release from IPPCore without building controls. The release string
	 * loses its first character and the rest is parsed, so a remainder of "3" gives releaseNumber
	 * 3 and a property with release version 4 gets no controls; a non-numeric remainder throws
	 * NumberFormatException.
	 */
	public PropertiesControlsManager(Shell parent, List<PropertyDescriptorGroup> dialogProps, IObject objectData, Color background) {
		this.shell = parent;
		this.dialogProps = dialogProps;
		this.object = objectData;
		this.background = background;
		this.isBje = IPPCore.BJE_PROPS;
		this.releaseNumber = new Integer(IPPCore.BJE_RELEASE.substring(1));		
	}	
	
	
	
	/**
	 * Same as the four-argument constructor, then sets the label style read by createLabel.
	 */
	public PropertiesControlsManager(Shell parent, List<PropertyDescriptorGroup> dialogProps,
			IObject objectData, Color background, int style) {
		this(parent, dialogProps, objectData, background);		
		this.style = style;
	}
	
	/**
	 * Starts gathering DoManager operations for the object so the edits that follow can be
	 * committed with clearMarkedState or dropped with revertState as one group.
	 */
	public void markState() {
		DoManager.getInstance().startGatherOperations(object);
	}
	
	
	/**
	 * Executes the operations gathered since markState; skipped when the manager was built without
	 * top-level groups.
	 */
	public void clearMarkedState() {
		if (dialogProps != null) {
			DoManager.getInstance().executeGatheredOperations(object); 
		}
	}
	
	/**
	 * Cancels the gathered operations, dropping the edits made since markState.
	 */
	public void revertState() {
		DoManager.getInstance().cancelGatheredOperations(object);
	}
	
	/**
	 * The application list is not used; this method and the two below only forward to the
	 * single-object versions.
	 */
	public void markApplicationsState(List<IApplication> applications) {
		markState();
	}
	
	
	public void clearApplicationsMarkedState(List<IApplication> applications) {
		clearMarkedState();
	}

	public void revertApplicationsState(List<IApplication> applications) {
		revertState();
	}
	
	/**
	 * Builds one tab per top-level group and selects the first. inInit stays true during the build
	 * so combo modify events raised while values are filled in do not write back to the object.
	 */
	public void createTabPane(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 5;
		gd.horizontalSpan = 3;
		tabFolder.setLayoutData(gd);
		
		tabFolder.setBackground(background);
		inInit = true;
		numberedTabs.clear();
		for(int i = 0; i < dialogProps.size(); i++) {
	    	createTabItem(tabFolder, dialogProps.get(i));
	    }
		tabFolder.setSelection(0);
		inInit = false;
	}
	
	
	/**
	 * Creates only the folder, spanning four columns with its own three-column grid; tabs are
	 * added later through createTabItems.
	 */
	public void createEmptyTabPane(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 5;
		gd.horizontalSpan = 4;
		tabFolder.setLayoutData(gd);
		
		GridLayout tabLayout = new GridLayout();
		tabLayout.marginWidth = 0;
		tabLayout.marginHeight = 0;
		tabLayout.numColumns = 3;
		tabFolder.setLayout(tabLayout);		
		tabFolder.setBackground(background);
	}
	
	
	public void setComboMaxWith(boolean useLongWidth) {
		comboMaxWidth = useLongWidth ? COMBO_LONG_WIDTH : COMBO_SHORT_WIDTH;
	}
	
	public void setLabelComboMaxWidth(boolean useLongWidth) {
		labelComboMaxWidth = useLongWidth ? LABEL_COMBO_LONG_WIDTH : LABEL_COMBO_SHORT_WIDTH;
	}
	
	public void setLabelRangeMaxWidth(boolean useLongWidth) {
		labelRangeMaxWidth = useLongWidth ? LABEL_RANGE_LONG_WIDTH : LABEL_RANGE_SHORT_WIDTH;
	}
	
	/**
	 * Refuses to rebuild while a pending password confirmation fails the isCompleted check;
	 * otherwise clears the folder, switches to the new object and builds tabs for the given
	 * groups.
	 */
	public boolean createTabItems(List<PropertyDescriptorGroup> props, IObject object) {
		
	    if (!isCompleted()) return false;
	    clearTabs();
	    setObjectData(object);
	    createTabItems(props);
	    return true;
	}
	
	
	/**
	 * Rebuilds tabs for a new group list and records it in dialogSubProps so later refreshes walk
	 * the same list that created the controls. Returns false when clearTabs refuses; a null list
	 * leaves the folder empty but still selects index 0.
	 */
	public boolean createTabItems(List<PropertyDescriptorGroup> props) {
	    
	    
	    if (!clearTabs()) return false;
		
	    inInit = true;
	    dialogSubProps = props;
	    if (props != null) {
	    	for(int i = 0; i < props.size(); i++) {
	    		createTabItem(tabFolder, props.get(i));
	    	}
	    }
		
		tabFolder.setSelection(0);
		inInit = false;
		return true;
	}
	
	/**
	 * Disposes all tab content and items and empties numberedTabs, swtControls and propEditors so
	 * the next build indexes from zero again; refuses while isCompleted reports a failing password
	 * confirmation.
	 */
	public boolean clearTabs() {
	    if (!isCompleted()) return false;
	    
	    numberedTabs.clear();	    
	    
	    Control[] tabList = tabFolder.getTabList();
	    if(tabList != null) {
			for(Control control : tabList) {
				// the folder's own chevron and minimize/maximize tool bars stay
				if(control instanceof ToolBar) continue;
		  		control.dispose();
		  }
		}
		
		// Items are disposed after the controls they hosted.
		CTabItem[] tabItems = tabFolder.getItems();
		if(tabItems != null) {
			for(CTabItem tabItem : tabItems) {
				tabItem.dispose();
			}									
		}
	
		// The lists are emptied together with the widgets, otherwise the next update pass would
		// index into disposed controls.
		propEditors.clear();
	    swtControls.clear();	    
	    return true;
	}
	
	/**
	 * Skips BJE-only groups outside BJE mode and groups without properties; updateComponents
	 * applies the same two skips, which keeps creation and update order aligned. The tab's content
	 * goes into a scrolled composite through createComponents.
	 */
	private void createTabItem(CTabFolder tabFolder, PropertyDescriptorGroup propertyGroup) {
		
		if(!isBje && propertyGroup.isBjeOnly()) {
			return;
		}		
		
		List<PropertyDescriptor> props = propertyGroup.getProperties();		
				
		if(props == null || props.size() == 0) {
			return;
		}
								
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);	
		item.setText(propertyGroup.getNameKey());
		item.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		
		Composite tabComposite = new Composite(tabFolder, SWT.NONE);
		tabComposite.setLayout(new FillLayout());
		item.setControl(tabComposite);
								
		createComponents(tabComposite, props, -1, false);
		
	}
	
	/**
	 * Creates one tab per unit of the node's current value, which must be a Number; a value of 3
	 * makes tabs for indexes 0, 1 and 2.
	 */
	private void createNumberedTabItems(CTabFolder tabFolder, PropertyDescriptor property) {
				
		int size = ((Number)property.getCurrentValue(object)).intValue();
		for(int i=0; i<size; i++) {
			createNumberedTabItem(tabFolder, property, i);
		}
	}
	
	/**
	 * The tab title is the description plus the 1-based index, so index 0 is shown as 1. The
	 * number of controls appended to swtControls while building the tab is stored as the item
	 * data, which updateNumberedTabItem later uses to remove exactly that many entries.
	 */
	private void createNumberedTabItem(CTabFolder tabFolder, PropertyDescriptor property, int index) {
				
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);	
		item.setText(property.getDescriptionKey(object) + " " + (index + 1));
				
		Composite tabComposite = new Composite(tabFolder, SWT.NONE);
		tabComposite.setLayout(new FillLayout());			
		item.setControl(tabComposite);				
		List<PropertyDescriptor> props = property.getSubProperties(index);
		numberedTabs.add(item);
		// Marks where this tab's controls begin in swtControls.
		int startNumber = swtControls.size();
		createComponents(tabComposite, props, index, false);		
		item.setData(new Integer(swtControls.size() - startNumber));
							
	}
	
	/**
	 * Read by modifyText; createTabPane, createTabItems and updateComponents set it around their
	 * work.
	 */
	protected boolean inInit = false; // will be true while we populate the tab folder		
	
	int swtNumberedTabControls = 0;
	/**
	 * Builds a tab whose content is a four-column client inside a ScrolledComposite that
	 * recomputes its minimum size on every resize.
	 */
	private Composite createScrolledTab(CTabFolder parent, String tabLabel) {
		
 
		final ScrolledComposite scrolledPanel = new ScrolledComposite(parent, SWT.V_SCROLL|SWT.H_SCROLL);
	
		GridData data = new GridData(GridData.GRAB_HORIZONTAL|
	                 				GridData.GRAB_VERTICAL|
	                 				GridData.FILL_BOTH);
		data.widthHint = DEFAULT_WIDTH;
	
		scrolledPanel.setLayoutData(data);
		scrolledPanel.setBackground(new Color(null, 200, 5, 200));
	
		CTabItem tabItem = new CTabItem(parent, SWT.NONE);
				
		tabItem.setText(tabLabel);
		tabItem.setControl(scrolledPanel);
	
		// Create a container for the tab
		final Composite client = new Composite(scrolledPanel, SWT.NO_BACKGROUND);

		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();		
		layout.marginTop = 10;
		layout.marginLeft = 5;
		layout.numColumns = 4;
		layout.verticalSpacing = 10;
		client.setLayout(layout);		

		client.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL|
                						  GridData.GRAB_VERTICAL|
                						  GridData.FILL_BOTH));
	  
		scrolledPanel.setExpandHorizontal(true);
		scrolledPanel.setExpandVertical(true);
		scrolledPanel.setContent(client);		
     
		scrolledPanel.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e){
				forceResizeControl(scrolledPanel, client);
			}
		});
		
		
		return client;		
	}
	
	/**
	 * Scroll container for a tab; each scroll bar step moves 20 pixels.
	 */
	private ScrolledComposite createScrollComposite(Composite parent) {
		ScrolledComposite scrollComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		GridLayout gridLayout = new GridLayout();
		 gridLayout.marginHeight = 0;
		   gridLayout.marginWidth = 0;
		   scrollComposite.setLayout(gridLayout);
		scrollComposite.getVerticalBar().setIncrement(20);
		scrollComposite.getHorizontalBar().setIncrement(20);
		
		return scrollComposite;
	}
	
	
	/**
	 * Four-column grid for editor rows: a one-column label with a field spanning three, or a check
	 * box spanning all four, fills one row.
	 */
	private Composite createScrolledComposite(ScrolledComposite scrollComposite) {
		Composite innerComposite = new Composite(scrollComposite, SWT.NO_BACKGROUND);
		innerComposite.setSize(innerComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	
		GridLayout layout = new GridLayout();		
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginTop = 10;
		layout.marginLeft = 5;
		layout.numColumns = 4;
		innerComposite.setLayout(layout);		

		innerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return innerComposite;
	}
	
	
	/**
	 * With noScroll the controls go straight into parent; otherwise they go into an inner
	 * composite placed in a new ScrolledComposite whose minimum size forceResizeControl
	 * recalculates on every resize. A null list creates nothing.
	 */
	public void createComponents(Composite parent, List<PropertyDescriptor> props, int subPropIndex, boolean noScroll) {
		if(props != null) {
			if(noScroll) {
				createComponents(parent, props, subPropIndex);
			} else {
				ScrolledComposite scrollComposite = createScrollComposite(parent);
				Composite innerComposite = createScrolledComposite(scrollComposite);				
				createComponents(innerComposite, props, subPropIndex);				
				scrollComposite.setContent(innerComposite);			
				scrollComposite.setExpandHorizontal(true);
				scrollComposite.setExpandVertical(true);
				scrollComposite.addControlListener(new ControlAdapter() {
					public void controlResized(ControlEvent e){
						forceResizeControl(scrollComposite, innerComposite);
					}
				});
			}
		}
	}

	/**
	 * Dispatches each property to its create method and records its editor type in propEditors.
	 * Properties above releaseNumber get nothing. The order and count of controls each create
	 * method appends to swtControls must match what updateComponents1 reads for the same editor
	 * type.
	 */
	private void createComponents(Composite parent, List<PropertyDescriptor> props, int subPropIndex) {
		for(int i = 0; i < props.size(); i++) {
			PropertyDescriptor prop = props.get(i);
			PropertyEditor editorType = prop.getEditorType(object);
			if (prop.getReleaseVersion() <= releaseNumber) {
				// A numbered node gets a range field only when its editor is RANGE_NUMBER, and
				// extra tabs only when getCreateTab is true.
				if(prop.isNumberedNode()) {
					if(editorType == PropertyEditor.RANGE_NUMBER) {
						createRangeNumberField(parent, prop);				
					}
					if(prop.getCreateTab()) {
						// The folder is found by walking up from the inner composite through the
						// ScrolledComposite and the tab composite, which holds only when this runs
						// inside a scrolled tab built by createTabItem.
						createNumberedTabItems((CTabFolder)parent.getParent().getParent().getParent(), prop);
					}
				} else if(editorType == PropertyEditor.CHECK_BOX) {
					createCheckButton(parent, prop);
				} else if(editorType == PropertyEditor.TEXT) {
					createTextField(parent, prop, false);
				} else if(editorType == PropertyEditor.PASSWORD) {
					createPasswordFields(parent, prop);
				} else if(editorType == PropertyEditor.TEXT_AREA || editorType == PropertyEditor.HEX_TEXT_AREA) {
					createTextField(parent, prop, true);
				}  else if(editorType ==  PropertyEditor.RANGE_NUMBER) {			
					createRangeNumberField(parent, prop);
				} else if(editorType == PropertyEditor.COMBO_BOX) {
					createComboBox(parent, "", prop, labelComboMaxWidth, comboMaxWidth);				
				} else if(prop.getEditorType(object) == PropertyEditor.RADIO) {
					createRadioButton(parent, prop);
				} else if(prop.getEditorType(object) == PropertyEditor.ICON) {
					// ICON and IMAGE share one chooser and differ only in preview size and
					// alignment: 26 pixels centred versus 42 pixels right-aligned.
					createImageChooser(parent, prop, 26, SWT.CENTER);
				} else if(prop.getEditorType(object) == PropertyEditor.IMAGE) {
					createImageChooser(parent, prop, 42, SWT.RIGHT);
				} else if(prop.getEditorType(object) == PropertyEditor.COLOR_CHOOSER) {
					createColorChooser(parent, prop);
				} else if(prop.getEditorType(object) == PropertyEditor.SEPARATOR) {
					// Separators add nothing to swtControls, so the update pass skips them without
					// moving the cursor.
					createSeparator(parent);
				} else if(editorType == PropertyEditor.TIME) {
					createTimeField(parent, prop);
				} else if(editorType == PropertyEditor.LIST) {
					createListComposite(parent, prop);
				} else if(editorType == PropertyEditor.TABLE) {
					createTableComposite(parent, prop);
				} else if(editorType == PropertyEditor.CP_RESOURCE_CHOOSER) {
					createResourceChooser(parent, prop);
				} else if(editorType == PropertyEditor.APPLICATION_CHOOSER) {
					createIObjectChooser(parent, prop, PropertyData.APPLICATION_TYPE);
				} else if(editorType == PropertyEditor.SCREEN_CHOOSER) {
					createIObjectChooser(parent, prop, PropertyData.SCREEN_TYPE);
				} else if(editorType == PropertyEditor.IP) {
					createIPInputComposite(parent, prop);
				} else if (editorType == PropertyEditor.DIALOG) {
					createDialogButton(parent, prop, subPropIndex);
				}
				propEditors.put(prop.getId(), editorType);
			}				
		}	
	}
	
	/**
	 * The minimum scroll size is the content's preferred size raised to at least 200 by 200; a
	 * preferred 150 by 300 becomes 200 by 300, and the client's computed size for that hint
	 * becomes the minimum, so smaller views show scroll bars.
	 */
	public void forceResizeControl(ScrolledComposite scrollComposite, Composite client) {
	    Point area = scrollComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
	    int width = area.x;
	    int height = area.y;
	    if(width < DEFAULT_WIDTH){
			width = DEFAULT_WIDTH;
	    }
	    if(height < DEFAULT_HEIGHT){
			height = DEFAULT_HEIGHT;
	    }
	    
	    scrollComposite.setMinSize(client.computeSize(width, height));
		client.layout(true);
		client.redraw();
	}
	
	/**
	 * Shared cursor into swtControls during a refresh; updateComponents1, updateNumberedTabItem
	 * and changeEditorComponentsIfNeeded all read and advance it.
	 */
	int swtIndex = 0;
	/**
	 * Re-reads every property value into the existing controls. swtIndex restarts at zero and runs
	 * across all groups in creation order, while inInit blocks combo events raised by the refresh.
	 */
	public void updateComponents(List<PropertyDescriptorGroup> props, int subPropIndex) { 
		inInit = true;
		swtIndex = 0;
		
		for(int i = 0; i < props.size(); i++) {
			// Same skips as createTabItem, so the cursor stays aligned with the creation order.
			if(!isBje && props.get(i).isBjeOnly()) {
				continue;
			}		
			List<PropertyDescriptor> properties = props.get(i).getProperties();
			if(properties == null || properties.size() == 0) {
				continue;
			}	
			// updateComponents1 returns the advanced cursor, and the next group continues from it.
			swtIndex = updateComponents1(properties, -1);
		}
		
		inInit = false;
	}	
		
	
	/**
	 * Consumes each property's controls from swtControls starting at swtIndex, in the same counts
	 * the create methods appended, after first rebuilding the field if the editor type changed. An
	 * exception for one property is logged and the loop goes on with the next; the cursor is
	 * returned to the caller.
	 */
	private int updateComponents1(List<PropertyDescriptor> props, int subPropIndex) {
		if(props != null) {
			for(int i = 0; i < props.size(); i++) {
				PropertyDescriptor prop = props.get(i);
				if (prop.getReleaseVersion() <= releaseNumber) {
					PropertyEditor editorType = prop.getEditorType(object);
					// Runs before the dispatch because a type change can swap the field control or
					// change the entry count at the cursor: TIME uses 3 entries, while TEXT,
					// RANGE_NUMBER and COMBO_BOX use 2.
					changeEditorComponentsIfNeeded(prop, editorType);
					try {
				         
					// Numbered nodes with tabs refresh their range field and sub-tabs; without
					// tabs they fall through to the plain editor branches below.
					if(prop.isNumberedNode() && prop.getCreateTab()) {
						updateNumberedTabItem(prop);
					} else if(editorType == PropertyEditor.CHECK_BOX) {
						updateCheckButton(prop, swtControls.get(swtIndex++));
					} else if(editorType == PropertyEditor.TEXT) {
						updateTextField(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), false);
					} else if(editorType == PropertyEditor.TEXT_AREA || editorType == PropertyEditor.HEX_TEXT_AREA) {
						updateTextField(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), true);
					} else if(editorType == PropertyEditor.PASSWORD || editorType == PropertyEditor.TEXT) {
						updatePasswordFields(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if(editorType == PropertyEditor.RANGE_NUMBER) {			
						updateRangeNumberField(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if(editorType == PropertyEditor.COMBO_BOX) {
					    updateComboBox(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++));									
					} else if(prop.getEditorType(object) == PropertyEditor.RADIO) {
						// A radio button occupies one entry, which is stepped over without being
						// refreshed.
						swtIndex++; //NOT YET
					} else if(prop.getEditorType(object) == PropertyEditor.ICON) {
						updateImageChooser(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if(prop.getEditorType(object) == PropertyEditor.IMAGE) {
						updateImageChooser(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if(prop.getEditorType(object) == PropertyEditor.COLOR_CHOOSER) {
						updateColorChooser(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if(editorType == PropertyEditor.TIME) {
						updateTimeField(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++),
																swtControls.get(swtIndex++));
					} else if(prop.getEditorType(object) == PropertyEditor.SEPARATOR) {
						// continue leaves the cursor where it is, matching the zero entries a
						// separator adds.
						continue;
					} else if(editorType == PropertyEditor.LIST) {
						updateListComposite(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if(editorType == PropertyEditor.TABLE) {
						updateTableComposite(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if(editorType == PropertyEditor.CP_RESOURCE_CHOOSER) {
						updateResourceChooser(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++));
						
					} else if(editorType == PropertyEditor.APPLICATION_CHOOSER) {
						updateIObjectChooser(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if(editorType == PropertyEditor.SCREEN_CHOOSER) {
						updateIObjectChooser(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if (editorType == PropertyEditor.IP) { 
						updateIPInputComposite(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					} else if (editorType == PropertyEditor.DIALOG) {
						updateDialogButton(prop, swtControls.get(swtIndex++), swtControls.get(swtIndex++), swtControls.get(swtIndex++));
					}	
					} catch (Exception e) {
						LogUtils.log(IStatus.ERROR, "Error in updateComponents1()", e);
					}
				}
			}
			// Lays out the parent of the first control in swtControls after the values change.
			Composite composite = ((Control)swtControls.get(0)).getParent();
			composite.layout(true);
		}
		return swtIndex;
	}
	
	
	/**
	 * Replaces the field control at swtIndex + 1 when the property's editor type differs from the
	 * one recorded in propEditors, keeping the label at swtIndex. Only TEXT, RANGE_NUMBER,
	 * COMBO_BOX and TIME sources are handled. A property with no recorded type only gets its type
	 * recorded. Each new control is moved below the label so the grid keeps the row order.
	 */
	private void changeEditorComponentsIfNeeded(PropertyDescriptor propData, PropertyEditor toEditor) {
		
		PropertyEditor fromEditor = propEditors.get(propData.getId());
		if (fromEditor == null) {
			propEditors.put(propData.getId(), toEditor);
		} else if (fromEditor == toEditor) {
			return;
		}
		// These three source types each use a label plus one field, two entries.
		if(fromEditor == PropertyEditor.TEXT || 
				fromEditor == PropertyEditor.RANGE_NUMBER ||
				fromEditor == PropertyEditor.COMBO_BOX) {
			
			Label propName = (Label)swtControls.get(swtIndex);
			Control propField = (Control)swtControls.get(swtIndex + 1);
			Composite composite = propName.getParent();
			// The replacement combo registers this class as listener and carries the descriptor,
			// so modifyText writes its selection back.
			if(toEditor == PropertyEditor.COMBO_BOX) {
				Combo combo = ControlUtils.createCombo(composite, this);
				combo.setData(propData);
				combo.moveBelow(propName);
				GridData layoutComboGridData = new GridData();
				layoutComboGridData.horizontalSpan = 3;
				layoutComboGridData.heightHint = 20;
				layoutComboGridData.widthHint = 80;
				combo.setLayoutData(layoutComboGridData);
				combo.setBackground(background);
				propField.dispose();
				swtControls.set(swtIndex + 1, combo);
			} else if(toEditor == PropertyEditor.RANGE_NUMBER || toEditor == PropertyEditor.TEXT) {
				boolean isRangeNumber = toEditor == PropertyEditor.RANGE_NUMBER;			
				Text text = ControlUtils.createText(composite, isRangeNumber ? null : this);
				text.moveBelow(propName);
				text.addModifyListener(this);
				if(isRangeNumber) {
					RangeNumberListener rnl = new RangeNumberListener(text, propData, object, this);
				}
				text.setData(propData);
				GridData data = new GridData();		
				data.horizontalSpan = 3;
				data.widthHint = 150;
				text.setLayoutData(data);
				propField.dispose();
				swtControls.set(swtIndex + 1, text);
				composite.pack();	
			} else if(toEditor == PropertyEditor.TIME) {
				DateTime time = ControlUtils.createTime(composite, this, true);
				time.moveBelow(propName);
				propField.dispose();
				swtControls.set(swtIndex + 1, time);
				GridData data = new GridData();
				data.horizontalSpan = 2;
				data.widthHint = 100;
				time.setLayoutData(data);
				// the time editor has an extra format label after the field
				Label extralabel = createLabel(composite, "", -1, -1, 1);
				extralabel.moveBelow(time);
				swtControls.add(swtIndex + 2, extralabel);
				extralabel.pack();
			}
			propEditors.put(propData.getId(), toEditor);
		} else if(fromEditor == PropertyEditor.TIME) {
			Label propName = (Label)swtControls.get(swtIndex);
			DateTime propField = (DateTime)swtControls.get(swtIndex + 1);
			Label timeFormat = (Label)swtControls.get(swtIndex + 2);
			Composite composite = propName.getParent();
			if(toEditor == PropertyEditor.TEXT || toEditor == PropertyEditor.RANGE_NUMBER) {
				Text text = ControlUtils.createText(composite, this);
				text.moveBelow(propName);
				text.addModifyListener(this);
				if(toEditor == PropertyEditor.RANGE_NUMBER) {
					RangeNumberListener rnl = new RangeNumberListener(text, propData, object, this);
				}
				text.setData(propData);
				GridData data = new GridData();		
				data.horizontalSpan = 3;
				data.widthHint = 150;
				text.setLayoutData(data);
				propField.dispose();
				swtControls.set(swtIndex + 1, text);
				timeFormat.dispose();
				swtControls.remove(swtIndex + 2);
			} else if(toEditor == PropertyEditor.COMBO_BOX) {
				Combo combo = ControlUtils.createCombo(composite, this);
				combo.setData(propData);
				combo.moveBelow(propName);
				GridData layoutComboGridData = new GridData();
				layoutComboGridData.horizontalSpan = 3;
				layoutComboGridData.heightHint = 20;
				layoutComboGridData.widthHint = 80;
				combo.setLayoutData(layoutComboGridData);
				combo.setBackground(background);
				propField.dispose();
				swtControls.set(swtIndex + 1, combo);
				timeFormat.dispose();
				swtControls.remove(swtIndex + 2);
				
			}
			propEditors.put(propData.getId(), toEditor);
		}
	}
	
		
	/**
	 * Refreshes a numbered node: first its range field if it has one, then the sub-properties of
	 * the tabs that exist under both the old and new counts, then adds or removes tabs at the end.
	 * With 2 existing tabs and a new value of 4, tabs 0 and 1 are refreshed and tabs for indexes 2
	 * and 3 are created.
	 */
	private int updateNumberedTabItem(PropertyDescriptor property) {
		
		int newSize = ((Number)property.getCurrentValue(object)).intValue();
    	int currentTabsSize = numberedTabs.size();
    	// The smaller of the existing tab count and the new count.
    	int arrayLimit = currentTabsSize > newSize ? newSize : currentTabsSize;
    	
    	if(property.getEditorType(object) == PropertyEditor.RANGE_NUMBER) {						
    		updateRangeNumberField(property, swtControls.get(swtIndex++), swtControls.get(swtIndex++));				
		}
    	for(int i = 0; i < arrayLimit; i++) {
			List<PropertyDescriptor> props = property.getSubProperties(i);			
			swtIndex = updateComponents1(props, i); //update components' data on existed tabs
		}
	
		if(currentTabsSize != newSize) {
			// Walks from the last tab down and drops each tab's stored control count from the end
			// of swtControls, which requires those tabs' controls to be the last entries. Three
			// tabs of 4 controls each, cut to 1, remove the last 8 entries.
			if(currentTabsSize > newSize) { //dispose extra components
				for(int i = currentTabsSize - 1; i >= newSize; i--) {
					CTabItem tab = numberedTabs.get(i);
					int swtComponents = ((Integer) tab.getData()).intValue();
					int swtSize = swtControls.size();
					for(int j = 1; j < swtComponents + 1; j++) {
						swtControls.remove(swtSize - j);
					}
					tab.dispose();					
					numberedTabs.remove(i);
				}											
			} else { //we have less tabs than should be - create them and their components
				// New tabs append their controls at the end of swtControls, after everything
				// created so far.
				for(int i = currentTabsSize; i<newSize; i++) {
					createNumberedTabItem(tabFolder, property, i);
				}
			}
		} 		
		return swtIndex;	
	}
	
	private void createSeparator(Composite parent) {
		ControlUtils.createSeparator(parent, SWT.HORIZONTAL, 4);
	}
	
	/**
	 * The selection is on only when the value equals the localized true string; a null value
	 * leaves it off.
	 */
	private void createRadioButton(Composite parent, PropertyDescriptor propertyData) {
		Button btn = new Button(parent, SWT.RADIO);				
		String text = (propertyData.getDescriptionKey(object) != null ? propertyData.getDescriptionKey(object) : propertyData.getId());
		btn.setText(text);
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		Object value = ControlUtils.getValue(propertyData, object); 
		btn.setSelection(value == null ? 
										false 
										: 
										Messages.getString("PropertiesControlsManager.true").equals(value) ? 
																						true 
																						: 
																						false);
		btn.addSelectionListener(this);
		btn.setBackground(background);
		
		GridData data = new GridData();		
		data.horizontalSpan = 4;
		btn.setLayoutData(data);
			
		swtControls.add(btn);
	}
	
	
	/**
	 * The selection comes from ControlUtils.isChecked on the stored value, and null leaves it
	 * unchecked. The descriptor is kept as data so widgetSelected can write the new state. A
	 * property that is not visible disables the box rather than removing it.
	 */
	private void createCheckButton(Composite parent, PropertyDescriptor propertyData) {
		
		Button btn = new Button(parent, SWT.CHECK);
		btn.setText(propertyData.getDescriptionKey(object));
		btn.setToolTipText(propertyData.getDescriptionKey(object));
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		btn.setData(propertyData);
		Object value = ControlUtils.getValue(propertyData, object); 
		btn.setSelection(value == null ? 
										false 
										: 
										ControlUtils.isChecked(value) ? 
																	true 
																	: 
																	false);
		btn.setEnabled(propertyData.isVisible(object));										
		GridData data = new GridData();		
		data.horizontalSpan = 4;
		btn.setLayoutData(data);
		btn.addSelectionListener(this);
		ControlUtils.setButtonBackground(btn, background);
			
		swtControls.add(btn);
	}
	
/**
 * Refreshes text, selection and enabled state; a control of another class is ignored.
 */
private void updateCheckButton(PropertyDescriptor propData, Object swtControl) {
		
		Button btn = null;
		if(swtControl instanceof Button) {
			btn = (Button) swtControl;
			btn.setText(propData.getDescriptionKey(object));
			Object value = ControlUtils.getValue(propData, object); 
			btn.setSelection(value == null ? 
											false 
											: 
											ControlUtils.isChecked(value) ? 
																		true 
																		: 
																		false);
			btn.setEnabled(propData.isVisible(object));
		}
	}
	
	
	/**
	 * Adds a label and a text field. For areas, a maximum value that parses as an integer string
	 * limits the length; otherwise the limit stays -1. Hex areas attach a HexInputListener, and
	 * their tooltip shows the value only when it passes that listener's range check.
	 */
	private void createTextField(Composite parent, PropertyDescriptor propertyData, boolean isArea) {
		String name = (propertyData.getDescriptionKey(object) != null ? propertyData.getDescriptionKey(object) : propertyData.getId());		

		Label label = createLabel(parent, name);
		
		Text text;
		HexInputListener hil = null;
		if(isArea) {
			Object maxValue = propertyData.getMaxValue(object);
			int textLimit = -1;
			if(maxValue != null) {
				try {
					textLimit = new Integer((String)maxValue).intValue();
				} catch (Exception e) {
					// do nothing
				}
			}
			text = ControlUtils.createTextArea(parent, this, textLimit);
			text.addModifyListener(this);
			if (propertyData.getEditorType(object) == PropertyEditor.HEX_TEXT_AREA) {
				hil = new HexInputListener(text, propertyData, object, this);
			}
		} else {
			text = ControlUtils.createText(parent, this);
		}		
		
		text.setData(propertyData);
		Object value = null;
		try {
			value = ControlUtils.getValue(propertyData, object);
		} catch (Exception e) {
			LogUtils.log(IStatus.ERROR, "Error in createTextField()", e);
		}
		String textValue = value == null ? "" : value.toString();
		text.setText(textValue);
		if (hil != null) {
			text.setToolTipText(hil.validateRange(textValue) ? textValue : null);
		} else {
			text.setToolTipText(textValue);
		}
		// The label takes one column and the field three; areas also span five rows at 100 pixels
		// high.
		GridData data = new GridData();		
		data.horizontalSpan = 3;
		if(isArea) {
			data.verticalSpan = 5;
			data.heightHint = 100;
		}
		data.widthHint = 160;
		text.setLayoutData(data);
		
		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		text.setEnabled(visibleState);		
		
		swtControls.add(label);
		swtControls.add(text);
	}
	
	/**
	 * Writes label, value, tooltip and enabled state; the descriptor is attached again as data so
	 * modifyTextField writes to the current descriptor.
	 */
	private void updateTextField(PropertyDescriptor propData, Object swtContol1, Object swtContol2, boolean isArea) {
		
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof Text || swtContol2 instanceof Combo)) {
			return; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		Label label = (Label)swtContol1;
		Text text = (Text)swtContol2;
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());
		label.setText(name);
		
		
		text.setData(propData);
		
		Object value = ControlUtils.getValue(propData, object);
		String textValue = value == null ? "" : value.toString();
		text.setText(textValue);
		text.setToolTipText(textValue);
		
		boolean visibleState = propData.isVisible(object);
		
		label.setEnabled(visibleState);
		text.setEnabled(visibleState);
	}
	
	/**
	 * Adds four entries: password label and field, then confirmation label and field. The first
	 * field carries a PropertyData that points to the confirmation field, and the confirmation
	 * field carries the first field, which is how modifyTextField tells the two apart. The parent
	 * composite also reports mouse exits, so a pending confirmation is checked when the pointer
	 * leaves.
	 */
	private void createPasswordFields(Composite parent, PropertyDescriptor propertyData) {
		parent.addMouseTrackListener(this);
		String name = (propertyData.getDescriptionKey(object) != null ? propertyData.getDescriptionKey(object) : propertyData.getId());		

		Label label = createLabel(parent, name);
		Text text = ControlUtils.createText(parent, this);
		text.setEchoChar('*');
		Object value = null;
		try {
			value = ControlUtils.getValue(propertyData, object);
		} catch (Exception e1) {
			LogUtils.log(IStatus.ERROR, "Error in createPasswordFields()", e1);
		}
		text.setText(value == null ? "" : value.toString());		

		GridData data = new GridData();		
		data.horizontalSpan = 3;
		data.widthHint = 150;		
		text.setLayoutData(data);
		
		Label label2 = createLabel(parent, Messages.getString("PropertiesControlsManager.ConfirmPassword"));
		Text text2 = ControlUtils.createText(parent, this);
		text2.setEchoChar('*');
		// checkPasswords reaches the password field through this data.
		text2.setData(text);
		// Both fields share one GridData, so they get the same three-column span and 150-pixel
		// width.
		text2.setLayoutData(data);		
		text2.setText(value == null ? "" : value.toString());
		
		text.setData(new PropertyData(propertyData, text2));
				
		
		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		text.setEnabled(visibleState);
		label2.setEnabled(visibleState);
		text2.setEnabled(visibleState);
			
		swtControls.add(label);
		swtControls.add(text);
		swtControls.add(label2);
		swtControls.add(text2);
	}
	
	/**
	 * Refreshes both fields with the stored value and rebuilds the PropertyData link from the
	 * password field to the confirmation field.
	 */
	private void updatePasswordFields(PropertyDescriptor propData, Object swtContol1, Object swtContol2, Object swtContol3, Object swtContol4) {
		
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof Text) 
				|| !(swtContol3 instanceof Label) || !(swtContol4 instanceof Text)) {
			return; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		Label label = (Label)swtContol1;
		Text text = (Text)swtContol2;
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());
		
		label.setText(name);	
		
		
		text.setData(new PropertyData(propData, (Text)swtContol4));
		
		
		Object value = ControlUtils.getValue(propData, object); 
		text.setText(value == null ? "" : value.toString());
		((Text)swtContol4).setText(value == null ? "" : value.toString());
		boolean visibleState = propData.isVisible(object);
		
		label.setEnabled(visibleState);
		text.setEnabled(visibleState);
		((Control)swtContol3).setEnabled(visibleState);
		((Control)swtContol4).setEnabled(visibleState);
	}
	
	
	/**
	 * Adds a label, a time field and a format label. When both bounds exist, the label gets the
	 * allowed range appended, formatted as times. Short times use an hh:mm pattern; others use the
	 * pattern ControlUtils reports for the folder. Hours and minutes are zeroed before
	 * ControlUtils sets the stored value.
	 */
	private void createTimeField(Composite parent, PropertyDescriptor propertyData) {
		String name = (propertyData.getDescriptionKey(object) != null ? propertyData.getDescriptionKey(object) : propertyData.getId());
		
		boolean isShortTime = propertyData.getTimeFormat() == TimeFormat.SHORT;
		
		String timeType = isShortTime ? "hh:mm" : ControlUtils.getTimeFormat(tabFolder);
		if(propertyData.getMinValue(object) != null && propertyData.getMaxValue(object) != null) {		
			name += " (" + formatTime((Integer)propertyData.getMinValue(object), propertyData.getTimeFormat(), timeType, isShortTime)
					 + " - " + formatTime((Integer)propertyData.getMaxValue(object), propertyData.getTimeFormat(), timeType, isShortTime) + ")";
		}			
				
		Label label = createLabel(parent, name);		
		DateTime time = ControlUtils.createTime(parent, this, isShortTime);
		time.setData(propertyData);		
		
		time.setHours(0);
		time.setMinutes(0);
		
		ControlUtils.setTimerValue(propertyData, object, time);
		
		GridData data = new GridData();		
		data.horizontalSpan = 1;
		data.widthHint = 100;
		time.setLayoutData(data);
		
		// Name label 1, time field 1 and format label 2 fill the four-column row.
		Label formatLabel = createLabel(parent, " [" + timeType + "]", -1, -1, 2); 
			
		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		time.setEnabled(visibleState);
		
		swtControls.add(label);
		swtControls.add(time);
		swtControls.add(formatLabel);	
	}
	
	
	/**
	 * Turns a count of seconds into hh:mm, adding :ss for long formats whose pattern contains
	 * "ss". For 3725 with LONG: sec 5, min (3720 / 60) % 60 = 2, hours 1, giving "01:02" or
	 * "01:02:05". SHORT leaves seconds out of the minute math. Null gives an empty string.
	 */
	private String formatTime(Integer time, TimeFormat timeFormat, String timeType, boolean isShort) {
		
		if(time == null) {
			return "";
		}
		
		int timeInSec = time.intValue();
		int sec = timeFormat == TimeFormat.LONG ? timeInSec % 60 : 0;
		int min = (timeInSec - sec) / 60 % 60;
		int hours = timeInSec / 3600;
		String result = (hours > 9 ? hours : "0" + hours) + ":" + (min > 9 ? min : "0" + min);
		return isShort || !timeType.contains("ss") ? result : result + ":" + (sec > 9 ? sec : "0" + sec);
	}
	
	
	/**
	 * Refreshes the label with its range, the format text and the value; as at creation, the time
	 * is zeroed before the stored value is applied.
	 */
	private void updateTimeField(PropertyDescriptor propData, Object swtContol1, Object swtContol2, Object swtContol3) {
		
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof DateTime)) {
			return; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		Label label = (Label)swtContol1;
		DateTime time = (DateTime)swtContol2;
		Label formatLabel = (Label)swtContol3;
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());
		boolean isShortTime = propData.getTimeFormat() == TimeFormat.SHORT;
		String timeType = isShortTime ? "hh:mm" : ControlUtils.getTimeFormat(tabFolder);
		if(propData.getMinValue(object) != null && propData.getMaxValue(object) != null) {		
			name += " (" + formatTime((Integer)propData.getMinValue(object), propData.getTimeFormat(), timeType, isShortTime) 
					+ " - " + formatTime((Integer)propData.getMaxValue(object), propData.getTimeFormat(), timeType, isShortTime) + ")";
		}
		label.setText(name);	
		formatLabel.setText(" [" + timeType + "]");
		time.setData(propData);		
		
		time.setHours(0);
		time.setMinutes(0);
		
		ControlUtils.setTimerValue(propData, object, time);
		
		boolean visibleState = propData.isVisible(object);
		
		label.setEnabled(visibleState);
		time.setEnabled(visibleState);		
		
	}
		
	
	/**
	 * The label shows the name and the formatted bounds, for example "Name (0, 100)" for 0 and
	 * 100. createText gets no listener; the modify listener and a RangeNumberListener are attached
	 * separately. On cross-reference objects, numbered properties marked getCrossRefDisabled are
	 * disabled, and disabled properties with getHideInvisible are also hidden.
	 */
	private void createRangeNumberField(Composite parent, PropertyDescriptor propertyData) {
		String name = (propertyData.getDescriptionKey(object) != null ? propertyData.getDescriptionKey(object) : propertyData.getId());
		
		String range = " (" + ControlUtils.formatNumber(propertyData.getMinValue(object), propertyData) + 
						", " + ControlUtils.formatNumber(propertyData.getMaxValue(object), propertyData) + ")";
	
		boolean visibleState = propertyData.isVisible(object);
		Label label = createLabel(parent, name + range, labelRangeMaxWidth, -1);		
		
		Text text = ControlUtils.createText(parent, null);
		text.addModifyListener(this);
		RangeNumberListener rnl = new RangeNumberListener(text, propertyData, object, this);
		
		text.setData(propertyData);		
		Object value = ControlUtils.getValue(propertyData, object);
		text.setText(value == null ? "" : ControlUtils.formatValue(propertyData, value));
		GridData data = new GridData();		
		data.horizontalSpan = 3;
		data.widthHint = 150;
		
		text.setLayoutData(data);
		if(propertyData instanceof NumberedPropertyDescriptor
				&& object.isCrossReference()
				&& ((NumberedPropertyDescriptor)propertyData).getCrossRefDisabled()) {
			visibleState = false;
		}
		label.setEnabled(visibleState);
		text.setEnabled(visibleState);		
		
		swtControls.add(label);
		swtControls.add(text);
		// Visibility is set after both controls are in swtControls; hidden controls keep their
		// entries, so indexing does not change.
		if (!visibleState && propertyData.getHideInvisible()){
			label.setVisible(false);			 
			text.setVisible(false);			 
		} else {
			label.setVisible(true);			 
			text.setVisible(true);			 
		}
	}
	
	/**
	 * Mirrors createRangeNumberField: rewrites the label and tooltip with the range, replaces the
	 * text, then applies the cross-reference, enable and hide rules again.
	 */
	private void updateRangeNumberField(PropertyDescriptor propData, Object swtContol1, Object swtContol2) {
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof Text)) {
			return; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		Label label = (Label)swtContol1;
		Text text = (Text)swtContol2;
		
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());		
		
		String range = " (" + ControlUtils.formatNumber(propData.getMinValue(object), propData) + 
				", " + ControlUtils.formatNumber(propData.getMaxValue(object), propData) + ")";				
		
		label.setText(name + range);
		label.setToolTipText(name + range);
	
		text.setData(propData);
		
		
		Object value = ControlUtils.getValue(propData, object);
		text.selectAll();
		text.setText(value == null ? "" : ControlUtils.formatValue(propData, value));
		
		boolean visibleState = propData.isVisible(object);
		if(propData instanceof NumberedPropertyDescriptor
				&& object.isCrossReference()
				&& ((NumberedPropertyDescriptor)propData).getCrossRefDisabled()) {
			visibleState = false;
		}
		if (!visibleState && propData.getHideInvisible()){
			label.setVisible(false);			 
			text.setVisible(false);			 
		} else {
			label.setVisible(true);			 
			text.setVisible(true);
		}
		
		label.setEnabled(visibleState);
		text.setEnabled(visibleState);
		}
	
	/**
	 * Default label: 220 pixels wide, one column.
	 */
	private Label createLabel(Composite parent, String name){
		return createLabel(parent, name, 220, -1);
	}
	
	private Label createLabel(Composite parent, String name, int widthHint, int heightHint) {
		return createLabel(parent, name, widthHint, -1, 1);
	}
	
	
	/**
	 * Labels are packed after their layout data is set. With style 1 the group font replaces the
	 * basic font set above.
	 */
	private Label createLabel(Composite parent, Object name, int widthHint, int heightHint, int horizontalSpan) {
		Label result = new Label(parent, SWT.NONE);
		result.setText(name == null ? "" : name.toString());
		result.setToolTipText(name == null ? "" : name.toString());
		
		result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData data = new GridData();		
		if(widthHint != -1) {
			data.widthHint = widthHint;
		}		
		if(heightHint != -1) {
			data.heightHint = heightHint;
		}
		data.horizontalSpan = horizontalSpan;
		result.setLayoutData(data);
		
		if(style == 1) {
			result.setFont(FontsHolder.BASIC_GROUP_FONT);
			result.setBackground(background);
			result.setAlignment(SWT.RIGHT);
		} else {
			result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		}			
		result.pack();
		return result;
	}
	
	
	/**
	 * @param propertyData - please note that propertyData can be null (then only a label and an empty combo are created)
	 */
	public Combo createComboBox(Composite parent, String name, PropertyDescriptor propertyData, int nameWidth, int comboWidth) { 
		// The descriptor's name replaces the passed name when present. Only with a descriptor do
		// the label and combo enter swtControls and get values, taken from the numbered helper
		// when one exists. A combo width of -1 falls back to 80.
		if(propertyData !=null ) {
			name = (propertyData.getDescriptionKey(object) != null ? propertyData.getDescriptionKey(object) : propertyData.getId());
		}
		Label label = createLabel(parent, name, nameWidth, -1);
		Combo combo = ControlUtils.createCombo(parent, this);
		combo.setData(propertyData);				
		
		if(propertyData != null) {
			boolean visibleState = propertyData.isVisible(object);
			label.setEnabled(visibleState);
			combo.setEnabled(visibleState);			
			
			swtControls.add(label);
			swtControls.add(combo);			
				
			NumberedPropertyDescriptor numberedHelper = propertyData.getNumberedHelper();
			if(numberedHelper != null) {
				String numberedHelperProperty = propertyData.getNumberedHelperProperty();
				ControlUtils.setDependantComboValues(propertyData, numberedHelper, object, combo, numberedHelperProperty);
			} else {
				ControlUtils.setComboValues(propertyData, object, combo, true);
			}
		}
		GridData layoutComboGridData = new GridData();
		layoutComboGridData.horizontalSpan = 3;
		layoutComboGridData.heightHint = 20;
		if(comboWidth == -1) {
			comboWidth = 80;
		}
		layoutComboGridData.widthHint = comboWidth;
		combo.setLayoutData(layoutComboGridData);		
		combo.setBackground(background);
		return combo;
	}
	
	
	/**
	 * Checks for a Label and a Combo, then refreshes the label, the combo values and their enabled
	 * state; always returns null.
	 */
	public Combo updateComboBox(PropertyDescriptor propData, Object swtContol1, Object swtContol2) {
		
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof Combo)) {
			return null; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		if(swtContol2 instanceof Text) {
		}
		Label label = (Label)swtContol1;
		Combo combo = (Combo)swtContol2;
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());
		label.setText(name);
			
		combo.setData(propData);		
		
		if(propData != null) {
			NumberedPropertyDescriptor numberedHelper = propData.getNumberedHelper();
			if(numberedHelper != null) {
				String numberedHelperProperty = propData.getNumberedHelperProperty();
				ControlUtils.setDependantComboValues(propData, numberedHelper, object, combo, numberedHelperProperty);
			} else {
				ControlUtils.setComboValues(propData, object, combo, true);
			}
			boolean visibleState = propData.isVisible(object);
			label.setEnabled(visibleState);
			combo.setEnabled(visibleState);
		}
		return null;
	}
	
		
	/**
	 * Adds four entries: name label, bordered swatch, a push button and a Default check box, the
	 * last two inside a helper composite spanning two columns. A null value means default: the
	 * swatch takes the panel background, the check box is selected, and the swatch and button are
	 * disabled.
	 */
	private void createColorChooser(Composite parent, PropertyDescriptor propertyData) {
		String name = propertyData.getDescriptionKey(object) != null ? 
															propertyData.getDescriptionKey(object) 
															: 
															propertyData.getId();
		Label label = createLabel(parent, name);		
		
		
		Label colorLabel = ControlUtils.createBorderLabel(parent, 15, 15, SWT.CENTER);
		
		Object value = ControlUtils.getValue(propertyData, object);
		
		boolean isDefault = false;
		//use default color
		if(value == null) {
			isDefault = true;			
			colorLabel.setBackground(background);
		}
		//use value from properties 
		else {
			Color color = null;
			if(value != null) {
				// Values are either "r, g, b" strings or a Byte that ControlUtils converts to such
				// a string; "255, 0, 128" yields three trimmed tokens. Any other token count keeps
				// the panel background.
				String strValue = value instanceof String ? 
														(String)value 
														: 
														ControlUtils.convertByteToStringColor(((Byte)value).byteValue());
				StringTokenizer rgb = new StringTokenizer(strValue, ",");
				if(rgb.countTokens() == 3) {
					color = new Color(null, new Integer(rgb.nextToken().trim()).intValue(), new Integer(rgb.nextToken().trim()).intValue(), new Integer(rgb.nextToken().trim()).intValue());
				}
			}
			colorLabel.setBackground(color == null ? background : color);
		}
		
		
		Composite helpComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth=0;
		layout.numColumns = 2;
		layout.horizontalSpacing = 10;
		helpComposite.setLayout(layout);
		GridData checkData = new GridData(SWT.LEFT);
		checkData.horizontalSpan = 2;
		helpComposite.setLayoutData(checkData);
		
		Button btn = new Button(helpComposite, SWT.PUSH);				
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		btn.setText(Messages.getString("PropertiesControlsManager.ChooseColor"));
		// PropertyData with COLOR_TYPE routes a click to chooseColor with the swatch as its
		// target.
		btn.setData(new PropertyData(propertyData, colorLabel, PropertyData.COLOR_TYPE));
		GridData data = new GridData(SWT.LEFT);		
		data.widthHint = 100;
		data.heightHint = 20;
		btn.setLayoutData(data);
		btn.addSelectionListener(this);
		
		Button checkBtn = new Button(helpComposite, SWT.CHECK);
		checkBtn.setText(Messages.getString("PropertiesControlsManager.Default"));
		checkBtn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		// The plain descriptor as data sends clicks to the check box branch of widgetSelected.
		checkBtn.setData(propertyData);										
		
		checkBtn.setSelection(isDefault);
		checkBtn.setEnabled(propertyData.isVisible(object));
		checkBtn.addSelectionListener(this);
		
		
		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		colorLabel.setEnabled(visibleState && !isDefault);
		btn.setEnabled(visibleState && !isDefault);

		swtControls.add(label);
		swtControls.add(colorLabel);
		swtControls.add(btn);
		swtControls.add(checkBtn);
	}
	
	
	/**
	 * Refreshes the swatch from the stored value. The Color made for the swatch is kept as its
	 * data and the previous one is disposed, so each swatch holds one allocated colour. The
	 * Default box is shown checked whenever the choose button ends up disabled.
	 */
	public void updateColorChooser(PropertyDescriptor propData, Object swtContol1, Object swtContol2, Object swtContol3, Object swtContol4) {
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof Label) || !(swtContol3 instanceof Button)) {
			return;
		}
		
		Label label = (Label)swtContol1;
		Label colorLabel = (Label)swtContol2;
		Button btn = (Button)swtContol3;
		Button checkBtn = (Button)swtContol4;
		
		
		String name = propData.getDescriptionKey(object) != null ? 
				  propData.getDescriptionKey(object) 
				  : 
				  propData.getId();
		label.setText(name);
		
		boolean isDefault = false;
		Object value = ControlUtils.getValue(propData, object);
		
		
		//use default color
		if(value == null) {
			isDefault = true;			
			colorLabel.setBackground(background);
		}
		//use value from properties 
		else {
			Color color = null;
			if(value != null) {
				String strValue = value instanceof String ? 
														(String)value 
														: 
														ControlUtils.convertByteToStringColor(((Byte)value).byteValue());
				StringTokenizer rgb = new StringTokenizer(strValue, ",");
				if(rgb.countTokens() == 3) {
					color = new Color(null, new Integer(rgb.nextToken().trim()).intValue(), new Integer(rgb.nextToken().trim()).intValue(), new Integer(rgb.nextToken().trim()).intValue());
				}
			}
			Object oldColor = colorLabel.getData();
			colorLabel.setBackground(color == null ? background : color);
			colorLabel.setData(color);
			if(oldColor instanceof Color) {
				((Color)oldColor).dispose();
			}
		}
		
		
		boolean visibleState = propData.isVisible(object);
		label.setEnabled(visibleState);
		colorLabel.setEnabled(visibleState && !isDefault);
		btn.setEnabled(visibleState && !isDefault);		
		checkBtn.setSelection(!btn.isEnabled());
		checkBtn.setEnabled(visibleState);
	}
	
	
	
	/**
	 * Adds three entries: a label, a bordered preview of size by size pixels, and a Browse button
	 * spanning two columns whose PropertyData routes clicks to chooseIcon.
	 */
	private void createImageChooser(Composite parent, PropertyDescriptor propertyData, int size, int alignment) {
		String name = propertyData.getDescriptionKey(object) != null ? 
															propertyData.getDescriptionKey(object) 
															: 
															propertyData.getId();
		Label label = createLabel(parent, name);		
		
		Label iconLabel = ControlUtils.createBorderLabel(parent, size, size, alignment);
		
		setImage(iconLabel, propertyData);
				
		
		Button btn = new Button(parent, SWT.PUSH);				
		btn.setText(Messages.getString("PropertiesControlsManager.Browse"));
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		btn.setData(new PropertyData(propertyData, iconLabel, PropertyData.ICON_TYPE));
		btn.setEnabled(propertyData.getAllowedValues() != null);
		GridData data = new GridData();		
		data.widthHint = 100;
		data.heightHint = 20;
		data.horizontalSpan = 2;
		btn.setLayoutData(data);	
		btn.addSelectionListener(this);
		
		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		iconLabel.setEnabled(visibleState);
		btn.setEnabled(visibleState);

		swtControls.add(label);
		swtControls.add(iconLabel);
		swtControls.add(btn);
	}
	
	
	public void updateImageChooser(PropertyDescriptor propData, Object swtContol1, Object swtContol2, Object swtContol3) {
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof Label) || !(swtContol3 instanceof Button)) {
			return;
		}
		
		Label label = (Label)swtContol1;
		Label iconLabel = (Label)swtContol2;
		Button btn = (Button)swtContol3;		
		
		String name = propData.getDescriptionKey(object) != null ? 
				  propData.getDescriptionKey(object) 
				  : 
				  propData.getId();
		label.setText(name);	
		
		setImage(iconLabel, propData);
		
		boolean visibleState = propData.isVisible(object);
		label.setEnabled(visibleState);
		iconLabel.setEnabled(visibleState);
		btn.setEnabled(visibleState);
	}
	
	
	/**
	 * Loads the image named by the stored value through ObjectUtil with the descriptor and scales
	 * it to fit the label.
	 */
	private void setImage(Label label, PropertyDescriptor propData) {
		Object value = ControlUtils.getValue(propData, object); 
		String imageValue = null;
		if(value != null) {
			imageValue = value.toString();
		}
		label.setImage(ControlUtils.imageFitIn(label, ObjectUtil.getImage(imageValue, propData)));
	}
	
	
	/**
	 * Adds a label and a ListViewerComposite. The help id passed to the list depends on whether
	 * the object is an application, an operation, a panel or something else. The descriptor must
	 * be a VarLenListPropertyDescriptor; a null object type selects the strings viewer, otherwise
	 * the IObject viewer.
	 */
	private void createListComposite(Composite parent, PropertyDescriptor propertyData) {
		String name = propertyData.getDescriptionKey(object) != null ? 
																		propertyData.getDescriptionKey(object) 
																		: 
																		propertyData.getId();
		
		
		Label label = new Label(parent, SWT.NONE);
		label.setText(name);
		label.setToolTipText(name);
		label.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);		
		data.widthHint = 220;
		label.setLayoutData(data);	
		label.pack();
				
		String helpId = "";
		if (object instanceof IApplication) {
			helpId = "modal_appprogramming";
		} else if (object instanceof IOperation) {
			helpId = "modal_advancedsettings";
		} else if (object instanceof IPanel) {
				helpId = "modal_defaultpanelsettings";
		} else {
			helpId = "modal_index";
		}
				
		
		ListViewerComposite listComposite = new ListViewerComposite(parent, name, helpId);
		IObject.Type objectType = ((VarLenListPropertyDescriptor)propertyData).getObjectType();
		int type = objectType == null ? ListViewerComposite.STRINGS_INPUT_VIEWER : ListViewerComposite.IOBJECTS_INPUT_VIEWER;
		listComposite.setProperty(propertyData, object, type);

		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		listComposite.setEnabled(visibleState);		

		swtControls.add(label);
		swtControls.add(listComposite);
	}
	
	
	private void updateListComposite(PropertyDescriptor propData, Object swtContol1, Object swtContol2) {
		
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof ListViewerComposite)) {
			return; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		Label nameLabel = (Label)swtContol1;
		ListViewerComposite list = (ListViewerComposite)swtContol2;
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());
		nameLabel.setText(name);
			
		IObject.Type objectType = ((VarLenListPropertyDescriptor)propData).getObjectType();
		int type = objectType == null ? ListViewerComposite.STRINGS_INPUT_VIEWER : ListViewerComposite.IOBJECTS_INPUT_VIEWER;
		list.setProperty(propData, object, type);
		
		boolean visibleState = propData.isVisible(object);
				
		nameLabel.setEnabled(visibleState);
		list.setEnabled(visibleState);
	}
	
	
	/**
	 * The label spans all four columns, so the table starts on its own row. DP table descriptors
	 * get the DP viewer subclass.
	 */
	private void createTableComposite(Composite parent, PropertyDescriptor propertyData) {
		String name = propertyData.getDescriptionKey(object) != null ? 
				propertyData.getDescriptionKey(object) 
				: 
				propertyData.getId();			
		
		
		Label label = new Label(parent, SWT.NONE);
		label.setText(name);
		label.setToolTipText(name);
		label.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);		
		data.widthHint = 220;
		data.horizontalSpan = 4;
		label.setLayoutData(data);	
		label.pack();	
		
		TableViewerComposite tableComposite = propertyData instanceof DPTablePropertyDescriptor ? 
																								new DPTableViewerComposite(parent, name) 
																								: 
																								new TableViewerComposite(parent, name);
		tableComposite.setProperty(propertyData, object, -1);
		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		tableComposite.setEnabled(visibleState);		
		

		swtControls.add(label);
		swtControls.add(tableComposite);
	}
	
	private void updateTableComposite(PropertyDescriptor propData, Object swtContol1, Object swtContol2) {
		
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof TableViewerComposite)) {
			return; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		Label nameLabel = (Label)swtContol1;
		TableViewerComposite list = (TableViewerComposite)swtContol2;
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());
		nameLabel.setText(name);
			
		list.setProperty(propData, object, -1);
		
		boolean visibleState = propData.isVisible(object);
				
		nameLabel.setEnabled(visibleState);
		list.setEnabled(visibleState);

	}
	
	
	/**
	 * Adds three entries: a name label, a label with the current file name spanning two columns,
	 * and a "..." button routed to chooseResource. getHideInvisible hides all three regardless of
	 * the visible state.
	 */
	private void createResourceChooser(Composite parent, PropertyDescriptor propertyData) {
		String name = (propertyData.getDescriptionKey(object) != null ? propertyData.getDescriptionKey(object) : propertyData.getId());

		Label label = createLabel(parent, name);
		
		// The current value must be a String or null.
		String currentValue = (String) propertyData.getCurrentValue(object);
		
		Label selectedLabel = createLabel(parent, currentValue, comboMaxWidth, -1, 2); 
		selectedLabel.setToolTipText(currentValue);
		
		Button btn = new Button(parent, SWT.PUSH);				
		btn.setText("...");
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		btn.setData(new PropertyData(propertyData, selectedLabel, PropertyData.RESOURCE_TYPE));
		btn.setEnabled(propertyData.getAllowedValues() != null);
		GridData data = new GridData(GridData.END);		
		data.heightHint = 20;
		btn.setLayoutData(data);
		btn.addSelectionListener(this);
		
		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		selectedLabel.setEnabled(visibleState);
		btn.setEnabled(visibleState);
								
		
		swtControls.add(label);
		swtControls.add(selectedLabel);
		swtControls.add(btn);
		
		boolean hidden = propertyData.getHideInvisible();
		label.setVisible(!hidden);
		selectedLabel.setVisible(!hidden);
		btn.setVisible(!hidden);

	}
	
	
	/**
	 * Refreshes the file name. If a check box click caused this refresh, that box's descriptor is
	 * this property's helper, the helper is now FALSE and no file is set, the file dialog opens at
	 * once.
	 */
	private void updateResourceChooser(PropertyDescriptor propData, Object swtContol1, Object swtContol2, Object swtContol3) {
		
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof Label) || !(swtContol3 instanceof Button)) {
			return; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		Label nameLabel = (Label)swtContol1;
		Label resLabel = (Label)swtContol2;
		Button btn = (Button)swtContol3;
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());
		
		nameLabel.setText(name);
			
		String value = propData.getCurrentValue(object) != null ? propData.getCurrentValue(object).toString() : "";
		
		resLabel.setText(value);
		resLabel.setToolTipText(value);

		PropertyDescriptor propHelper = propData.getHelper();
		if (propHelper != null && "".equals(value) && lastCheckButton != null && ((Object)propHelper).equals(lastCheckButton.getData())  && propHelper.getCurrentValue(object) == Boolean.FALSE){
			chooseResource((PropertyData) btn.getData());
		}
				
		boolean visibleState = propData.isVisible(object);		
		
		nameLabel.setEnabled(visibleState);
		resLabel.setEnabled(visibleState);
		btn.setEnabled(visibleState);
		
		boolean hidden = propData.getHideInvisible();
		nameLabel.setVisible(!hidden);
		resLabel.setVisible(!hidden);
		btn.setVisible(!hidden);	
		
	}
	
	
	/**
	 * Adds three entries like the resource chooser. The middle label shows the name of the object
	 * found through the companion _TYPE and _ID properties, and the button's PropertyData carries
	 * the application or screen type code.
	 */
	private void createIObjectChooser(Composite parent, PropertyDescriptor propertyData, byte type) {
		String name = (propertyData.getDescriptionKey(object) != null ? propertyData.getDescriptionKey(object) : propertyData.getId());

		Label label = createLabel(parent, name);
		
		IObject iobject = getIObject(propertyData);		
		
		String currentValueText = iobject == null ? "" : iobject.getName(); 
		// getIObject leaves its result in browsedIObject; clearing it here keeps the next lookup
		// from returning this object.
		browsedIObject = null;
		Label selectedLabel = createLabel(parent, currentValueText, comboMaxWidth, -1, 2);
		
		Button btn = new Button(parent, SWT.PUSH);				
		btn.setText("...");
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		btn.setData(new PropertyData(propertyData, selectedLabel, type));
		btn.setEnabled(propertyData.getAllowedValues() != null);
		GridData data = new GridData(GridData.END);		
		data.heightHint = 20;
		btn.setLayoutData(data);
		btn.addSelectionListener(this);
		
		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		selectedLabel.setEnabled(visibleState);
		btn.setEnabled(visibleState);
								
		
		swtControls.add(label);
		swtControls.add(selectedLabel);
		swtControls.add(btn);
	}
	
	
	private void updateIObjectChooser(PropertyDescriptor propData, Object swtContol1, Object swtContol2, Object swtContol3) {
		
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof Label) || !(swtContol3 instanceof Button)) {
			return; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		Label nameLabel = (Label)swtContol1;
		Label resLabel = (Label)swtContol2;
		Button btn = (Button)swtContol3;
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());
		
		nameLabel.setText(name);
				
		IObject iobject = getIObject(propData);		
					
		String currentValueText = iobject == null ? "" : iobject.getName(); 
		browsedIObject = null;
		resLabel.setText(currentValueText);
		
		boolean visibleState = propData.isVisible(object);
				
		nameLabel.setEnabled(visibleState);
		resLabel.setEnabled(visibleState);
		btn.setEnabled(visibleState);
	}
	
	/**
	 * Hides the shell.
	 */
	protected void okPressed() {		
		shell.setVisible(false);
	}
	
	/**
	 * Opens the icon dialog, then reloads the preview from the value it may have changed and
	 * redraws it.
	 */
	private void chooseIcon(PropertyData data) {
		
		new IconChooserPropertiesDialog(shell, data.getProp(), object).open();
		setImage((Label)data.getSwtControl(), data.getProp());		
		data.getSwtControl().redraw();
	}	
	
	public Object getSelectedData() {
		return selectedButton == null ? null : selectedButton.getData();
	} 
	
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	/**
	 * Set only while updateProperties runs after a check box click, so updateResourceChooser and
	 * chooseResource can see which box caused the refresh.
	 */
	private Button lastCheckButton = null;
	/**
	 * Result slot written by searchIObject and read by getIObject.
	 */
	private IObject browsedIObject;
	/**
	 * Buttons carrying PropertyData open the chooser for their type code. Check boxes carrying a
	 * descriptor write their state: for colour properties, checked means default (null) and
	 * unchecked restores the IPP default or else the first allowed value; any other check box
	 * stores a Boolean. The object is refreshed after each check box change.
	 */
	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();
		if(src instanceof Button) {
			Button btn = (Button)src;
			Object btnData = btn.getData();
			if(btnData instanceof PropertyData) {
				PropertyData data = (PropertyData)btnData;
				// Type codes come from the create methods; ICON_TYPE also covers images.
				byte type = data.getType(); 
				if(type == PropertyData.COLOR_TYPE) {
					chooseColor(data);
				} else if(type == PropertyData.ICON_TYPE) {
					chooseIcon(data);		
				} else if(type == PropertyData.RESOURCE_TYPE) {
					chooseResource(data);				
				} else if(type == PropertyData.APPLICATION_TYPE || type == PropertyData.SCREEN_TYPE) {
					chooseIObject(data, type);
				} else if (type == PropertyData.DIALOG_TYPE) {
					// parentIndex is the sub-property index stored when the button was built, -1
					// outside numbered tabs; it goes to the dialog together with the combo's
					// current selection index.
					openPropertiesDialog(data, (Integer) btn.getData("parentIndex"),
							((Combo) data.getSwtControl()).getSelectionIndex());
				}
			} else if((btn.getStyle() & SWT.CHECK) != 0) {
				if(btnData instanceof PropertyDescriptor) {
					PropertyDescriptor descr = (PropertyDescriptor) btnData;
					if(descr.getEditorType(object) == PropertyEditor.COLOR_CHOOSER) {
						
						if(btn.getSelection()) {
							descr.setValue(object, null);
						} else		{
							Object value = descr.getIppDefaultValue();
							if (value == null) {
								List<Object> allValues = descr.getAllowedValues(object);
								if(allValues != null && allValues.size() > 0) {
									value = allValues.get(0);
								}
							}							
							descr.setValue(object, value);		
						}
						
					} else {
						descr.setValue(object,new Boolean(btn.getSelection()));
					}	
					lastCheckButton = btn;
					updateProperties();
					lastCheckButton = null;
				}
			}
		}		
	}

	
	/**
	 * When the dialog returns a colour, disposes the swatch's previous Color, stores the new one
	 * as its data and writes the value as "r, g, b", for example "255, 0, 128". Cancel changes
	 * nothing.
	 */
	@SuppressWarnings("boxing")
	private void chooseColor(PropertyData data){
		Label colorLabel = (Label) data.getSwtControl();
		ColorDialog dlg = new ColorDialog(shell, SWT.CENTER);
		dlg.setText(Messages.getString("PropertiesControlsManager.ChooseColorLabel"));
	    RGB rgb = dlg.open();
	    if (rgb != null) {
	    	Object color = colorLabel.getData();
	    	if(color != null) {
	    		((Color)color).dispose();
	    	}
	    	Color newColor = new Color(shell.getDisplay(), rgb);
	    	colorLabel.setData(newColor);
	    	colorLabel.setBackground(newColor);
	    	String value = rgb.red + ", " + rgb.green + ", " + rgb.blue;
	    	data.getProp().setValue(object, value);
	    }
	}
	
	/**
	 * Picks a file with a FileDialog and stores it as the property value. Files outside the base
	 * directory are checked: names of provided resources are refused, images may be scaled to a
	 * size limit after confirmation, a same-named file in the base directory needs overwrite
	 * consent, and images are first written to a temp_scaled folder whose copy becomes the stored
	 * path. Afterwards the stored name is verified in the base directory.
	 */
	@SuppressWarnings("boxing")
	private void chooseResource(PropertyData data){
		CPResourceDescriptor pd = (CPResourceDescriptor)data.getProp();
		FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL | SWT.OPEN);
		dialog.setFilterExtensions(pd.getFilters());
        dialog.setFilterNames(pd.getResourceType().descriptionKeys);
        File baseDir = pd.getBaseDirectory(object);
                
        
       // Descriptors without an IPP default open in the base directory; others open at the shared
       // custom path, which is updated after each pick.
       if(data.getProp().getIppDefaultValue() == null) {
        	dialog.setFilterPath(baseDir.getAbsolutePath());
        } else {
        	dialog.setFilterPath(IPPCore.CUSTOM_FILE_PATH);
        }
        
        String result = dialog.open();
        boolean overwrite = false;
        if(result != null) {
        	File f = new File(result);
        	
        	// A choice that is not an existing file aborts with a message.
        	if(!f.isFile()) {
        		ParamUtils.showMessage(shell, f.getName(), "PropertiesControlsManager.file.not.exist", 3);
        		return;
        	}
        	
        	//check if file does not exists in resources yet
        	boolean resize = false;
        	int maxImageWidth = 0;
			int maxImageHeight = 0;
			// Files already in the base directory are stored as chosen, with no checks or copies.
			if(!baseDir.equals(f.getParentFile())) {
				
				//check if default file selected
				if(CPResourceManager.getAllProvidedResources(pd.getResourceType()).contains(f.getName())) {
        		
					ParamUtils.showMessage(shell, f.getName(), "PropertiesControlsManager.overwrite.default.not.allowed", 3);
        			return;
				}

				// For image resources the minimum and maximum values hold the width and height
				// limits as strings; "320" and "240" give a 320 by 240 limit.
				if (pd.getResourceType() == ResourceType.IMAGE && pd.getMinValue(object) != null) {
					maxImageWidth = new Integer((String)pd.getMinValue(object));
					maxImageHeight = new Integer((String)pd.getMaxValue(object));
					
					if (ControlUtils.imageResizeNeeded(f, shell, maxImageWidth, maxImageHeight, false)) {
						int res = MessageDialog.openQuestionDialog(shell, Messages.getString("PanelParamComposite.Warning"), Messages.getString("ImageResizeConfirmation"));						
						// CANCEL and NO cancel the whole pick.
						if(res == MessageDialog.CANCEL || res == MessageDialog.NO) {
							return;
						}
						resize = true;
					}
				} else if ("CP-SCR.IMAGE".equals(pd.getId())) {
					maxImageWidth = ((IPanel)object).getPanelType().getCPWidth();
					maxImageHeight = ((IPanel)object).getPanelType().getCPHeight();
					
					if (ControlUtils.imageResizeNeeded(f, shell, maxImageWidth, maxImageHeight, false)) {
						int res = MessageDialog.openQuestionDialog(shell, Messages.getString("PanelParamComposite.Warning"), Messages.getString("ImageResizeConfirmation"));						
						if(res == MessageDialog.CANCEL || res == MessageDialog.NO) {
							return;
						}
						resize = true;
					}
				} 
				
				
				
				// A same-named file already in the base directory needs consent; yes sets
				// overwrite for setValue.
				if(new File(baseDir, f.getName()).exists()) {
					
					
					int res = ParamUtils.showMessage(shell, f.getName(), "PropertiesControlsManager.ask.for.overwrite", 2);			
					if(res == MessageDialog.CANCEL || res == MessageDialog.NO) {
						return;
					} else {
						overwrite = true;
					}
				}
				
				if (pd.getResourceType() == ResourceType.IMAGE && pd.getMinValue(object) != null) {
				
					String tempDir = Activator.getTempFile().getPath() + File.separator + "temp_scaled";				
					File targetDir = new File(tempDir);
					if(!targetDir.exists()) {
						targetDir.mkdirs();
					}				
					// -1 is passed for both sizes when no resize was agreed.
					int newWidth = resize ? maxImageWidth : -1;
					int newHeight = resize ? maxImageHeight : -1;
									
					boolean success = ImageUtil.createImage(result, tempDir + File.separator + f.getName(), newWidth, newHeight);
					if (success) {
						result = tempDir + File.separator + f.getName();					
					}
				} else if ("CP-SCR.IMAGE".equals(pd.getId())) {
					String tempDir = Activator.getTempFile().getPath() + File.separator + "temp_scaled";				
					File targetDir = new File(tempDir);
					if(!targetDir.exists()) {
						targetDir.mkdirs();
					}				
					int newWidth = resize ? maxImageWidth : -1;
					int newHeight = resize ? maxImageHeight : -1;
									
					boolean success = ImageUtil.createImage(result, tempDir + File.separator + f.getName(), newWidth, newHeight, true);
					if (success) {
						result = tempDir + File.separator + f.getName();					
					}
				}
			}
		
			
			pd.setValue(object, result, overwrite);
			if(data.getProp().getIppDefaultValue() != null) {
				IPPCore.CUSTOM_FILE_PATH = result;
			}
        }
        
        // Runs after every dialog, cancelled or not: a stored name missing from the base directory
        // is cleared with history recording paused, so the clearing is not an undo step, and the
        // label is refreshed.
        String currentValue = (String)pd.getCurrentValue(object);
        if(currentValue != null && currentValue.length() > 0) {
        	File f = new File(baseDir, currentValue);
        	if(!f.isFile()) {
        		ParamUtils.showMessage(shell, f.getName(), "PropertiesControlsManager.file.not.exist", 0);
        		
        		DoManager.getInstance().stopAddToHistoryState();
        		pd.setValue(object, null);
        		currentValue = (String)pd.getCurrentValue(object);
        		DoManager.getInstance().startAddToHistoryState();
        	}
        	Label fileLabel = (Label)data.getSwtControl();
        	if(currentValue == null) {
        		currentValue = "";        		
        	}        	
        	fileLabel.setText(currentValue);        	
        	fileLabel.setToolTipText(currentValue);
        }
        // When a check box caused this call, its selection is reset from its descriptor's Boolean
        // value.
        if (lastCheckButton != null)
        	lastCheckButton.setSelection(((Boolean)((PropertyDescriptor)lastCheckButton.getData()).getCurrentValue(object)).booleanValue());
	}
	
	/**
	 * Searches the library for a screen or application under the parent panel. On a selection it
	 * stores the name in the main property, the node name in the companion property with suffix
	 * _TYPE, and the instance ID relative to the panel in the one with suffix _ID; both companions
	 * must be registered in MetaDataManager.
	 */
	@SuppressWarnings("boxing")
	private void chooseIObject(PropertyData data, byte type){		
		IPanel parentPanel = ObjectUtil.getParentPanel(object);		
				
		IObject selectedObj = null;
		if(type == PropertyData.SCREEN_TYPE) {
			selectedObj = LibraryView.doSearch(shell, Messages.getString("ControlFrameParamComposite.BrowseScreen"), 5, parentPanel,false, true, true);
				
		} else if(type == PropertyData.APPLICATION_TYPE) {			
			selectedObj = LibraryView.doSearch(shell, Messages.getString("ControlFrameParamComposite.BrowseApplication"), 4, parentPanel,false, true, false);
		}
		if(selectedObj != null) {
			Label objectLabel = (Label)data.getSwtControl();
			objectLabel.setText(selectedObj.getName());			
			PropertyDescriptor mainProp = data.getProp();
			mainProp.setValue(object, selectedObj.getName());
			PropertyDescriptor typeProp = (PropertyDescriptor)MetaDataManager.get(mainProp.getId() + "_TYPE");
			typeProp.setValue(object, selectedObj.getNode().getName());
			PropertyDescriptor idProp = (PropertyDescriptor)MetaDataManager.get(mainProp.getId() + "_ID");
			idProp.setValue(object, selectedObj.getInstanceID(parentPanel));
			
		}
	}
	
	/**
	 * Opens PropertiesEditorDialog for the object with the button's PropertyData and both indexes.
	 */
	private void openPropertiesDialog(PropertyData data, int parentIndex, int selectionIndex) {		
		PropertiesEditorDialog dialog = new PropertiesEditorDialog(shell, object, data, parentIndex, selectionIndex);
		dialog.open();
	}
	
	/**
	 * Reverses chooseIObject: reads the _TYPE and _ID companions and returns the parent panel's
	 * welcome screen when it matches, otherwise the result of a depth-first search of the panel's
	 * children. Callers clear browsedIObject after each call, so a search that finds nothing
	 * yields null.
	 */
	private IObject getIObject(PropertyDescriptor mainProp) {
		PropertyDescriptor typeProp = (PropertyDescriptor)MetaDataManager.get(mainProp.getId() + "_TYPE");
		Object type = typeProp.getCurrentValue(object);
		PropertyDescriptor idProp = (PropertyDescriptor)MetaDataManager.get(mainProp.getId() + "_ID");
		int instenceId = (Integer)idProp.getCurrentValue(object);
		IPanel parentPanel = ObjectUtil.getParentPanel(object);
		IScreen screen = parentPanel.getWelcomeScreen();
		if (screen.getNode().getName().equals(type) && instenceId == screen.getInstanceID(parentPanel)) {
			return screen;
		}
		
		Vector<IObject> children = parentPanel.getChildren();
		searchIObject(children, type, instenceId, parentPanel);
		
		return browsedIObject;
	}
	
	/**
	 * Depth-first walk that sets browsedIObject on a node-name and instance-ID match. The return
	 * leaves only the current level, so a later match elsewhere in the tree replaces an earlier
	 * one.
	 */
	private void searchIObject(Vector<IObject> children, Object type, int instenceId, IPanel parentPanel) {
		if(children  != null) {
			for(IObject child : children) {
				if (child.getNode().getName().equals(type) && instenceId == child.getInstanceID(parentPanel)) {
					browsedIObject = child;
					return;
				}
				searchIObject(child.getChildren(), type, instenceId, parentPanel);
			}
		}
	}
	
	/**
	 * Adds a label and an IPInputComposite that gets this class as listener and the descriptor and
	 * object through setProperty.
	 */
	private void createIPInputComposite(Composite parent, PropertyDescriptor propertyData) {
		String name = propertyData.getDescriptionKey(object) != null ? 
																		propertyData.getDescriptionKey(object) 
																		: 
																		propertyData.getId();

		
		
		Label label = new Label(parent, SWT.NONE);
		label.setText(name);
		label.setToolTipText(name);
		label.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);		
		data.widthHint = 220;
		label.setLayoutData(data);	
		label.pack();		
		
		IPInputComposite ipComposite = new IPInputComposite(parent,  name, this);		
		ipComposite.setProperty(propertyData, object);

		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		ipComposite.setEnabled(visibleState);		

		swtControls.add(label);
		swtControls.add(ipComposite);
		
	}
	
	private void updateIPInputComposite(PropertyDescriptor propData, Object swtContol1, Object swtContol2) {
		
		if(!(swtContol1 instanceof Label) || !(swtContol2 instanceof IPInputComposite)) {
			return; //something wrong and all other components will be wrong too since all of them uses similar check
		}		
		Label label = (Label)swtContol1;
		IPInputComposite ipConrol = (IPInputComposite)swtContol2;
		
		String name = (propData.getDescriptionKey(object) != null ? propData.getDescriptionKey(object) : propData.getId());
		label.setText(name);
			
		ipConrol.setIPInputValue();
		
		boolean visibleState = propData.isVisible(object);
				
		label.setEnabled(visibleState);
		ipConrol.setEnabled(visibleState);

	}
		
	/**
	 * Adds three entries: a name label, a combo without listener filled from the numbered helper,
	 * and an edit-icon button whose PropertyData links to the combo and which stores subPropIndex
	 * under "parentIndex". Label 1, combo 2 and button 1 fill the row.
	 */
	private void createDialogButton(Composite parent, PropertyDescriptor propertyData, int subPropIndex) {
		String name = propertyData.getDescriptionKey(object) != null ? 
																propertyData.getDescriptionKey(object) 
																: 
																propertyData.getId();
		Label label = createLabel(parent, name);
		
		Combo combo = ControlUtils.createCombo(parent, null);
		NumberedPropertyDescriptor numberedHelper = propertyData.getNumberedHelper();
		if(numberedHelper != null) {
			String numberedHelperProperty = propertyData.getNumberedHelperProperty();
			ControlUtils.setDependantComboValues(null, numberedHelper, object, combo, numberedHelperProperty);
		}
		GridData layoutComboGridData = new GridData();
		layoutComboGridData.horizontalSpan = 2;
		layoutComboGridData.heightHint = 20;
		layoutComboGridData.widthHint = 165;
		combo.setLayoutData(layoutComboGridData);		
		combo.setBackground(background);
		
		Button btn = new Button(parent, SWT.PUSH);				
		btn.setImage(ImageHolder.DES_EDIT_ICON);
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		btn.setData(new PropertyData(propertyData, combo, PropertyData.DIALOG_TYPE));
		btn.setData("parentIndex", Integer.valueOf(subPropIndex));
		btn.setEnabled(propertyData.getAllowedValues() != null);
		GridData data = new GridData(GridData.END);		
		data.heightHint = 24;
		data.widthHint = 24;
		btn.setLayoutData(data);
		btn.addSelectionListener(this);
		
		boolean visibleState = propertyData.isVisible(object);
		label.setEnabled(visibleState);
		combo.setEnabled(visibleState);
		btn.setEnabled(visibleState);
								
		
		swtControls.add(label);
		swtControls.add(combo);
		swtControls.add(btn);
		
	}
	
	/**
	 * Refills the combo from the numbered helper and applies the enabled state again; the label
	 * text is left as built.
	 */
	private void updateDialogButton(PropertyDescriptor propData, Object swtControl1, Object swtControl2, Object swtControl3) {
		if (!(swtControl1 instanceof Label) || !(swtControl2 instanceof Combo) || !(swtControl3 instanceof Button)) {
			return;
		}
		
		Label nameLabel = (Label)swtControl1;
		Combo combo = (Combo)swtControl2;
		Button btn = (Button)swtControl3;
		
		NumberedPropertyDescriptor numberedHelper = propData.getNumberedHelper();
		if(numberedHelper != null) {
			String numberedHelperProperty = propData.getNumberedHelperProperty();
			ControlUtils.setDependantComboValues(null, numberedHelper, object, combo, numberedHelperProperty);
		}
		boolean visibleState = propData.isVisible(object);
		nameLabel.setEnabled(visibleState);
		combo.setEnabled(visibleState);
		btn.setEnabled(visibleState);		
	}
	
	/**
	 * Confirmation field still waiting to be checked against its password field; set by
	 * modifyTextField and cleared once checkPasswords has run.
	 */
	Text confirmPassToGetFocus = null;
	
	/**
	 * Checks a pending password confirmation when another control gets the focus.
	 */
	public void focusGained(FocusEvent e) {
		// Focus moving to any control other than the pending confirmation field triggers the check
		// and a refresh.
		Object src = e.getSource();
		if(confirmPassToGetFocus != null && !confirmPassToGetFocus.isDisposed() && !src.equals(confirmPassToGetFocus)) {
			checkPasswords(confirmPassToGetFocus, true);
			confirmPassToGetFocus = null;
		}
	}

	/**
	 * Leaving a text field commits it through modifyTextField; leaving a time field writes it
	 * through modifyTimeField.
	 */
	public void focusLost(FocusEvent e) {
		Object src = e.getSource();
		if(src instanceof Text && object != null) {			
			Text text = (Text)src;
			modifyTextField(text);			
		}
		if(src instanceof DateTime && object != null) {			
			modifyTimeField((DateTime)src);
		}
	}

	/**
	 * Enter in a text field commits it like a focus loss; the duplicate check in modifyTextField
	 * keeps the later focus loss from writing it again.
	 */
	public void keyPressed(KeyEvent e) {
		Object src = e.getSource();
		if(src instanceof Text && e.character == '\r') {			
			modifyTextField((Text)src);
		}
	} 	
	
	public void keyReleased(KeyEvent e) {		
	}
	/**
	 * Text and data of the last commit; the same pair again is ignored.
	 */
	private String lastEventText = null;
	private Object lastEventData = null;
	/**
	 * For plain descriptors the text is written, with an empty string becoming null when the
	 * descriptor resets with its default, and the object is refreshed. The password field only
	 * marks its confirmation field as pending. The confirmation field is checked at once.
	 */
	private void modifyTextField(Text textField) {
		
		String name = textField.getText();
		Object data = textField.getData();
		if(name.equals(lastEventText) && data.equals(lastEventData)) {
			return;
		}
		lastEventText = name;
		lastEventData = data;
		
		if (data instanceof PropertyDescriptor) {					
			PropertyDescriptor pd = (PropertyDescriptor)data;
			pd.setValue(object, "".equals(name) && pd.resetWithDefault() ? null : name);
			// Clearing lastEventText lets a following empty commit on the same field pass the
			// duplicate check.
			if("".equals(name)) { //to update values
				lastEventText = null;
			}
			updateProperties();
		}	
		else if(data instanceof PropertyData) {			
			PropertyData propData = (PropertyData)data;
			if(propData.getProp().getEditorType(object) == PropertyEditor.PASSWORD) {
				confirmPassToGetFocus = (Text)propData.getSwtControl();			
			}
		} else if(data instanceof Text) {
			confirmPassToGetFocus = textField;
			checkPasswords(textField, true);				
		}
	}
	//store last checked pair to prevent multiple error for one pair
	private String lastPasswordPair = "";
	
	/**
	 * Compares the confirmation text with the password and does nothing unless a confirmation is
	 * pending. A mismatch shows an error, drops the pending state and refreshes, which reloads
	 * both fields from the stored value. A match writes the password through the password field's
	 * PropertyData and refreshes when update is true. Returns false only after the error dialog.
	 */
	private boolean checkPasswords(Text confirmText, boolean update) {
		boolean isOK = true;
		String name = confirmText.getText();
		Text passwordText = (Text)confirmText.getData();
		// Confirmation "abc" and password "abd" form the pair "abc/abd".
		String newPassPair = name + "/" + passwordText.getText();
		if(confirmPassToGetFocus != null) {						
			if(!name.equals(passwordText.getText())) {
				if(!newPassPair.equals(lastPasswordPair)) {
					lastPasswordPair = newPassPair;
					MessageDialog.openErrorDialog(passwordText.getShell(), Messages.getString("ControlUtils.IncorrectValue"), Messages.getString("ControlUtils.PasswordsNotMatch"));
					isOK = false;
					confirmPassToGetFocus = null;
					lastPasswordPair = "";
				} else {
					lastPasswordPair= "";
					confirmText.setText("");
				}
				updateProperties();
			} else {
				((PropertyData)passwordText.getData()).getProp().setValue(object, name);
				confirmPassToGetFocus = null;
				lastPasswordPair= "";
				if(update) {
					updateProperties();				
				}
			}
		}
		return isOK;		
		
		
	}
	
	/**
	 * ControlUtils checks and stores the time; on failure the user is told and the control goes
	 * back to the stored value.
	 */
	private void modifyTimeField(DateTime timeField) {
		PropertyDescriptor propDscrData = (PropertyDescriptor)timeField.getData();
		boolean secceed = ControlUtils.setPropTimeValue(propDscrData, object, timeField);
		if(!secceed) {
			MessageDialog.openInformationDialog(timeField.getShell(), Messages.getString("RangeNumberListener.IncorrectValue"), 
							propDscrData.getDescriptionKey(object) + ": " + Messages.getString("RangeNumberListener.PreviousWillBeUsed"));
			ControlUtils.setTimerValue(propDscrData, object, timeField);													
		}
	}
	
	private void setObjectData(IObject object) {
		this.object = object;
	}	
	
	/**
	 * Last combo property id and text that caused a refresh; the same pair again still writes the
	 * value but skips the refresh.
	 */
	String lastComboEventID = "";
	String lastComboEventValue = "";
	
	/**
	 * Ignored while inInit is set. A combo whose data is a Vector is a copy-from list: entry 0 is
	 * not an object, so selection n copies from element n - 1, and selection 3 copies from element
	 * 2. Any other combo carries a descriptor and writes its selection.
	 */
	public void modifyText(ModifyEvent e) {
		Object src = e.getSource();
		if(!inInit && src instanceof Combo) {	
							
			Combo combo = (Combo)src;
			
			if(combo.getData() instanceof Vector) {
				if(combo.getSelectionIndex() > 0) {			
					IObject dataObject = (IObject)((Vector<?>)combo.getData()).get(combo.getSelectionIndex() - 1);	
					copyFromObject(dataObject, object, combo);
				}
			} else {				
				ControlUtils.setPropertySelectedValue((PropertyDescriptor)combo.getData(), object, combo, true);
				String newId = ((PropertyDescriptor)combo.getData()).getId();
				String newText = combo.getText();
				if(!newId.equals(lastComboEventID) || !newText.equals(lastComboEventValue)) {
					lastComboEventID = ((PropertyDescriptor)combo.getData()).getId();
					lastComboEventValue = combo.getText();
					updateProperties();					
				}
			}
		}		
	}
	
	/**
	 * Refreshes the groups that built the current tabs: the sub-group list from createTabItems if
	 * one was set, else the constructor's groups.
	 */
	public void updateProperties() {
		if(dialogSubProps != null) {
			updateComponents(dialogSubProps, -1);
		} else {
			updateComponents(dialogProps, -1);
		}				
	}

	/**
	 * Copies settings from source to dist: panels use CopyFromPanelOperation with the source's
	 * descriptors, other objects use CopyFromOperation. If the operation cannot execute, the combo
	 * returns to entry 0. Copy and refresh run inside one recursive backward batch, and the
	 * controls are refreshed afterwards.
	 */
	private void copyFromObject(IObject source, IObject dist, Combo combo) {
		
		Object o;
		if(source instanceof IPanel) {
			o = new CopyFromPanelOperation(source, dist, source.getPropertyDescriptors());
		} else {
			o = new CopyFromOperation(source, dist, shell);
		}
		if(!((IDoManagerOperation)o).canExecute()) {
			combo.select(0);
			return;
		}
		DoManager.getInstance().startRecursiveBackwardBatch();
		DoManager.getInstance().execute((IDoManagerOperation)o);
		if(!(source instanceof IPanel)) {
			RefreshOperation refresh = new RefreshOperation(source, dist);
			DoManager.getInstance().execute(refresh);
		}		
		DoManager.getInstance().stopRecursiveBackwardBatch();
		updateProperties();
	}
	
	/**
	 * Undo-only companion of a copy: execute and redo do nothing, while undo fires a repaint
	 * request for operations or a name-change event for other objects, so views follow when the
	 * copy is undone.
	 */
	class RefreshOperation extends AbstractOperation implements IDoManagerOperation{
		IObject obj;
		AbstractObject aoView;

		/**
		 * aoView is the target itself or the object its wrapper holds, when either is an
		 * AbstractObject. The label is the copy operation name plus the source name.
		 */
		public RefreshOperation(IObject src, IObject obj) {
			super(com.zennotec.ipp.core.Messages.getString("CopyFromOperation.CopyFromOpName") + ' ' + src.getName());
			this.obj = obj;
			if(obj instanceof AbstractObject) {
				aoView = (AbstractObject)obj;
			} else if(obj instanceof IWrapper && (Object)((IWrapper)obj).getRealObject() instanceof AbstractObject) {
				aoView = (AbstractObject)(Object)((IWrapper)obj).getRealObject();
			}
			addContext(DoManager.getDefaultContext());

		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			
			return Status.OK_STATUS;
		}		
		
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            return Status.OK_STATUS;
		}
		
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			aoView.fireIObjectEvent((obj instanceof IOperation) ? new IObjectEvent(obj, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null) : new IObjectEvent(obj, IObjectEvent.Type.IOBJECT_NAME_CHANGE, null, obj.getName()));
			return Status.OK_STATUS;
		}
		
		public IObject getChangedIObject() {
			return null;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}		
		
	}
	
	/**
	 * Checks a pending password confirmation, if any.
	 * 
	 * @return true if there is no pending input or the input is valid
	 */
	public boolean isCompleted() {
		// The pending state is cleared whether or not the check passed.
		boolean result = true;
		if(confirmPassToGetFocus != null && !confirmPassToGetFocus.isDisposed()) {
			result = checkPasswords(confirmPassToGetFocus, false);
			confirmPassToGetFocus = null;
		}
		return result;
	}
	
	/**
	 * Disposes every tracked control, numbered tab and remaining tab content, skipping ToolBar
	 * entries as clearTabs does, then nulls the lists, after which the manager can no longer build
	 * or refresh. The duplicate trackers are reset only when a folder existed.
	 */
	public void dispose() {
		

		if(swtControls != null) {			
			for(Object control : swtControls) {
				if(control instanceof Control) {
					((Control)control).dispose();
				}
			}
			swtControls.clear();
			swtControls = null;
		}
		
		if(propEditors != null) {
			propEditors.clear();
			propEditors = null;
		}
		
		if(numberedTabs != null) {
			for(CTabItem tab : numberedTabs) {
				tab.dispose();
			}
			numberedTabs.clear();
			numberedTabs = null;
		}
		
		if(tabFolder != null) {
			Control[] tabList = tabFolder.getTabList();
			if(tabList != null) {
				for(Control control : tabList) {
					if(control instanceof ToolBar) continue;
					control.dispose();
				}
			}
			
			CTabItem[] tabItems = tabFolder.getItems();
			if(tabItems != null) {
				for(CTabItem tabItem : tabItems) {
					tabItem.dispose();
				}									
			}
			tabFolder = null;
			lastEventData = null;
			lastEventText = null;	
			lastComboEventID = null;
			lastComboEventValue = null;
		}								
	}

	public void mouseEnter(MouseEvent e) {
		
	}

	/**
	 * Password composites register this listener, so moving the pointer out of one checks a
	 * pending confirmation.
	 */
	public void mouseExit(MouseEvent e) {
		if(confirmPassToGetFocus != null && !confirmPassToGetFocus.isDisposed()) {
			checkPasswords(confirmPassToGetFocus, true);
			confirmPassToGetFocus = null;
		}		
	}

	public void mouseHover(MouseEvent e) {
	}

	
}
