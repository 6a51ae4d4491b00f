package com.zennotec.ipp.impl.branemex.operations;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.branemex.Messages;
import com.zennotec.ipp.objects.containers.BasicContainer;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.objects.screens.ControlScreenWrapper;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;

/**
 * Operation for a Branemex appliance.
 */
@SuppressWarnings("unchecked")
public class BranemexOp1 extends BasicOperation {
	

	private static final String GENERIC_ID = "BranemexOp1";
	
	/**
	 * The path to the package, relative to the jar file
	 */
	static final String PKG_PATH = "/com/zennotec/ipp/impl/branemex/operations";
    
    /**
     * Name of the config module
     */
    public static final String CONFIG_NAME = "CP-BRANEMEX";
	
	// Metadata IDs - used in order to keep the code readable
	static final String FRAME_SIZE = "FRAME_SIZE";
	
	static final String NAME_PROP = "HEADLINE_TEXT";	

	/*
	 * Localized group name, used as sub type
	 */
    static final String GROUP_MIELEOP1 = Messages.getString("Branemex.localizedGroup");


	/**
	 * Shared by all instances and filled once, by the static initializer below.
	 */
	private static final List<PropertyDescriptor> guiMutators  = new ArrayList<PropertyDescriptor>();

	
	static {	
	
		// Load MetaData
		MetaDataManager.load(
				GENERIC_ID, 
				BranemexOp1.class.getResourceAsStream(PKG_PATH + "/" + GENERIC_ID + "_properties.xml"),
				BranemexOp1.class.getResourceAsStream(PKG_PATH + "/" + GENERIC_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
	
		// Fill lookup
		fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
	}
	

	// Default constructor, creates a library template
	public BranemexOp1() throws IPPObjectOperationException  {
		this(null, -1, true);
	}

	/**
	 * 
	 * @param parent the parent container
	 * @param pointInTable
	 * @param libraryTemplate
	 * @throws IPPObjectOperationException
	 */
	public BranemexOp1(IGenericContainer parent,
			int pointInTable, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, pointInTable, -1, libraryTemplate);
		
		// Register the size mutator for the configured frame size
		addSizeMutator((PropertyDescriptor) MetaDataManager.get(CONFIG_NAME + "." + FRAME_SIZE));

		// Registration is what routes datapoint add and remove events to iObjectStateChanged.
		MetaDataManager.addMetaDataListener(this);
		if (parent != null) {
			panel = ObjectUtil.getParentPanel(this);
			// BRANEMEX_ACTIVE 1 on the parent panel hides the operation in the library; any other
			// value clears the flag. A template with no parent is always hidden.
			if ((new Byte((byte) 1)).equals(
					((PropertyDescriptor) MetaDataManager.get("CP-ADDAPPS.BRANEMEX_ACTIVE"))
							.getCurrentValue(panel))) {
				setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
			}
			else {
				setIppProperty("IPP.HideInLibrary", null);
			}
		}
		else {
			setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
		}
		
		//set name from appliance type
		PropertyDescriptor applTypePD = (PropertyDescriptor) MetaDataManager
				.get("CP-BRANEMEX.APPLIANCE_TYPE");
		Object value = ControlUtils.getValue(applTypePD, this);
		if (value != null) {
			List allowedValues = applTypePD.getAllowedValues();
			// Allowed values are zero based while the stored type starts at 1, so type 1 names
			// from index 0 and type 3 from index 2.
			Object name = allowedValues.get(((Byte) value).byteValue() - 1);// - 1
																			// because
																			// values
																			// start
																			// at
																			// 1
			DoManager.getInstance().stopAddToHistoryState();
			setName((String) name);
			DoManager.getInstance().startAddToHistoryState();
		}

		// Reset all button icons to their defaults without recording history
		DoManager.getInstance().stopAddToHistoryState();
		// Resets BUTTON_ICON1 through BUTTON_ICON9 to their defaults; like the name above, none of
		// this reaches undo history.
		for (int i = 1; i <= 9; i++) {
			PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager
					.get(getID("BUTTON_ICON" + i));
			pd.setValue(this, pd.getDefaultValue(this));
		}
		DoManager.getInstance().startAddToHistoryState();

	}
	
	
	protected void init() {
		
		pkgPath = PKG_PATH;
		genericId = GENERIC_ID;
		subType = GROUP_MIELEOP1;
		nameKey = NAME_PROP;
		
		cfgName = CONFIG_NAME;

		// Additional properties
		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png");
	}
	
	/**
	 * Validity checking
	 */
	public Status isValid() {
	
		return Status.OK_STATUS;
	}
	
	
	public IObject create(IGenericContainer parent) throws IPPObjectOperationException {
		// Clear the UID of every new object
		IObject object = super.create(parent);
		// Cross references keep their UID; only standalone copies have it cleared.
		if (!object.isCrossReference()) {
			object.setProperty("UID", null);
		}
		
		return object;
	}
	
	public IObject createTemplate() {
		// Clear the UID of every new object
		IObject object = super.createTemplate();
		object.setProperty("UID", null);
		
		return object;
	}

	// Show static button text
	public Object getPropertyDescriptor(IOperation.PDKeys aButPropKey, int aButIndex) {
	
		// Only button 2 asks for static text, and only for the STATIC_BUTTON_KIND key; every other
		// pair returns null.
		if (aButIndex == 2) {
		
			if (aButPropKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
			
				return IOperation.PDKeys.STATIC_BUTTON_TEXT;
			}
		}
		return null;
	}
	
	
	/**
	 * Layout kind, button size etc
	 */
	public IOperation.LTKeys getLayoutKind() {
		return IOperation.LTKeys.WIDE_BUTTON_LAYOUT;
	}
	
	
	/**
	 * Returns the property descriptor for the given general key; the
	 * appliance type descriptor is used by default.
	 */
	public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys generalKey) {

		String id = null;
		
		if (generalKey != null) {
			
			switch (generalKey) {
			
			case GENERAL_NAME_PD :
				id = getID(NAME_PROP);
				break;
			}
		}
		// Only GENERAL_NAME_PD maps to the headline text; a null or any other key falls back to
		// APPLIANCE_TYPE.
		if (id == null) {
			//Return the default property
			id = getID("APPLIANCE_TYPE");
		}
		
		return (PropertyDescriptor) MetaDataManager.get(id);	
		
	}
	
	
	/**
	 * Localized nameKey and parameters shown to user
	 */
	public String getDisplayableOperationName() {
	
		String result = null;
		
		if (genericId != null) {
		
			String name = Messages.getString(genericId);
			
			// Without a translation for the generic id, the id itself is shown.
			result = name == null? genericId : name;
			
		} else {
			
			result = this.getName();
		}
				
		return result;
	}
	
	
	@Override
	protected List<PropertyDescriptor> getGuiMutators() {
		return guiMutators;
	}
    
   
    /**
     * Override super method to provide new special composite
     */
    public DefaultExpandComposite getParamsComposite(Composite parent, IObject wrapper) {
    	
    	// Provide our special composite
    	return new BranemexOpParamsComposite(parent, this, wrapper);
    }
    
    /**
     * Visible only when BRANEMEX_ACTIVE is 2 for the panel
     */    
	public boolean isVisible(IPanel panel) {
		// Visible only for BRANEMEX_ACTIVE 2, while 1 hides the operation in the library, so the two
		// states do not overlap.
		return (new Byte((byte) 2)).equals(((PropertyDescriptor) MetaDataManager.get("CP-ADDAPPS.BRANEMEX_ACTIVE")).getCurrentValue(panel));
	}
	
    /**
     * The hide flag is computed on each call instead of read back as stored. It is TRUE when the
     * screen open in the active editor belongs to any panel whose BRANEMEX_ACTIVE is 1, otherwise
     * null.
     */
    public Object getIppProperty(String key) {
    	if (key != null  && key.equals("IPP.HideInLibrary")) {
    		IObject obj = EditorChanger.getActiveEditorObject();
    		if (obj instanceof ControlScreenWrapper) {
    			// Unwrap so the comparison below is against the real screen, not its wrapper.
    			obj = ((ControlScreenWrapper)obj).getRealObject();
    		}
    		Project project = Project.getActiveProject();
    		Vector<String> v = project.getLevels();
    		if (v != null && v.size() != 0) {
    			for (String level : v) {
    				Vector<IPanel> panels = project.getPanels(level);
    				if (panels != null && panels.size() != 0) {
    					for (IPanel nextPanel : panels) {
    						if (contains(nextPanel, obj) && (new Byte((byte) 1)).equals(((PropertyDescriptor) MetaDataManager.get("CP-ADDAPPS.BRANEMEX_ACTIVE")).getCurrentValue(nextPanel))) {
    							return Boolean.TRUE;
    						}
    					}
    				}
    			}
    		}
    		return null;
    	}
    	else {
    		return super.getIppProperty(key);
    	}
    }
	
    /**
     * Searches the panel's direct children, one level into BasicContainer children, and the
     * welcome screen; deeper nesting is not searched.
     */
    private boolean contains(IPanel panel, IObject obj) {
    	Vector<IObject> elements = panel.getChildren();
    	for (int i=0; i<elements.size(); i++) {
    		IObject el = elements.get(i);
    		if (el instanceof BasicContainer) {    			
    			Vector<IObject> children = el.getChildren();
    			for (int j = 0; j < children.size(); j++) {
    				IObject el2 = children.get(j);
    				if (checkScreen(el2, obj)) {
    					return true;
    				}
    			}
    		}
    		else {
    			if (checkScreen(el, obj)) {
        			return true;
        		}
    		}
    	}
    	IScreen welcome = panel.getWelcomeScreen();
    	if (checkScreen(welcome, obj)) {
			return true;
		}
    	return false;
    }

    private boolean checkScreen(IObject element, IObject obj) {
    	if (element instanceof IScreen && element.equals(obj)) {
			return true;
		}
		// A wrapper matches when the screen it wraps equals the object.
		if (element instanceof ControlScreenWrapper && ((ControlScreenWrapper) element).getRealObject().equals(obj)) {
			return true;
		}
    	
    	return false;
    }
    
	/**
	 * A meta data event occurred.
	 */
	public void iObjectStateChanged(MetaDataEvent aMetaDataEvent) {
	
		// Only events aimed at this operation adjust its format properties; every event still
		// reaches the superclass.
		if (this == aMetaDataEvent.getUpdated()) {
			
			
			if (aMetaDataEvent.getSourceType() == MetaDataEvent.Source.DATAPOINT && aMetaDataEvent.getSource() instanceof DataPointDescriptor) {
				
			

				if (aMetaDataEvent.getType() == MetaDataEvent.Type.GA_ADDED_EVENT) {
					
					DataPointDescriptor dpd = (DataPointDescriptor)aMetaDataEvent.getSource();
					
				
					// Adding a datapoint sets its display format: DP0, DP16, DP17 and DP18 get 1
					// decimal place, DP1 and DP19 get 0, and DP13 gets value format 1. Suffixes
					// are matched exactly, so DP1 does not catch DP16.
					if (dpd.getId().endsWith("DP0")) {
					
						setProperty("$DP0_DEC_PLACES", new Byte((byte) 1));
						
					}	else if (dpd.getId().endsWith("DP16")) {
						
						setProperty("$DP16_DEC_PLACES", new Byte((byte) 1));
						
					} else if (dpd.getId().endsWith("DP17")) {
						
						setProperty("$DP17_DEC_PLACES", new Byte((byte) 1));
						
					} else if (dpd.getId().endsWith("DP18")) {
						
						setProperty("$DP18_DEC_PLACES", new Byte((byte) 1));
						
					} else if (dpd.getId().endsWith("DP1")) {
						
						setProperty("$DP1_DEC_PLACES", new Byte((byte) 0));
						
					} else if (dpd.getId().endsWith("DP19")) {
						
						setProperty("$DP19_DEC_PLACES", new Byte((byte) 0));
						
					} else if (dpd.getId().endsWith("DP13")) {
						
						setProperty("$DP13_VALUE_FORMAT", new Byte((byte) 1));
						
					}
					
				} else if (aMetaDataEvent.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT) {
		
					DataPointDescriptor dpd = (DataPointDescriptor)aMetaDataEvent.getSource();
					
				
					// Removal clears the same properties set on add; keep both chains listing the
					// same datapoints.
					if (dpd.getId().endsWith("DP0")) {
					
						setProperty("$DP0_DEC_PLACES", null);
						
					}	else if (dpd.getId().endsWith("DP16")) {
						
						setProperty("$DP16_DEC_PLACES", null);
						
					} else if (dpd.getId().endsWith("DP17")) {
						
						setProperty("$DP17_DEC_PLACES", null);
						
					} else if (dpd.getId().endsWith("DP18")) {
						
						setProperty("$DP18_DEC_PLACES", null);
						
					} else if (dpd.getId().endsWith("DP1")) {
						
						setProperty("$DP1_DEC_PLACES", null);
						
					} else if (dpd.getId().endsWith("DP19")) {
						
						setProperty("$DP19_DEC_PLACES", null);
						
					} else if (dpd.getId().endsWith("DP13")) {
						
						setProperty("$DP13_VALUE_FORMAT", null);
						
					}
					
				}
				
			}
			
		}
		
		super.iObjectStateChanged(aMetaDataEvent);
	}

	
	private IPanel panel;
}
