/*
 * Defines a PB1-based operation whose property metadata is loaded once per class from an XML file
 * and a language-specific properties file, with its GUI descriptors kept in one static list. Each
 * instance makes sure its configuration has a VALUE child, sets two decimal-place settings there
 * to -1, and sets an icon for each of the two button states without adding to undo history.
 * Descriptor lookups turn general and internal keys into ids through getID. Validation without a
 * panel turns the text from calcWidth into an error status.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Image;

/**
 *
 * The operation PB1Value 
 */
public class PB1Value extends PB1
{
    /**
     * Key under which the class metadata is registered and later fetched to fill guiMutators.
     */
    private static final String GENERIC_ID = "PB1Value";

    /**
     * Static and shared by every instance; filled once by the static block and returned as is by
     * getGuiMutators.
     */
    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
	
    static {
        // Runs once when the class loads; the second resource name depends on the localization
        // language, e.g. "en" gives PB1Value_en.properties.
        MetaDataManager.load(
                GENERIC_ID,
                PB1Value.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB1Value_properties.xml"),
                PB1Value.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB1Value_"+MetaDataManager.getLocalizationLanguage()+".properties"));
        // Assumes the entry registered under GENERIC_ID is a PropertyDescriptorGroup.
        fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
    }
    
    /**
     * Creates a library template instance.
     */
    public PB1Value() throws IPPObjectOperationException {
        // Null parent and id -1, with the library-template flag set.
        this(null, -1,true);
    }


    public PB1Value(IGenericContainer parent, int id, boolean libraryTemplate) throws IPPObjectOperationException
    {
        super(parent, id, libraryTemplate);
        // An existing VALUE child is reused, so building the object never adds a second one.
        ConfigNode typeChild = this.configuration.getChild("VALUE");
        if (typeChild == null) {
        	typeChild = new ConfigNode();
        	typeChild.setName("VALUE");
        	this.configuration.addChild(typeChild);
        }
        
        // Both values are written as byte -1 on every construction, replacing whatever the VALUE
        // child held before.
        typeChild.setProperty("$DP0_DEC_PLACES", (byte)-1);
        typeChild.setProperty("$DP1_DEC_PLACES", (byte)-1);
        
        // The two icon writes sit between stop and start on the shared DoManager, so they are not
        // added to the undo history.
        DoManager.getInstance().stopAddToHistoryState();
        PropertyDescriptor state1 = (PropertyDescriptor)MetaDataManager.get(getID("BUTTON_ICON_STATE1"));
        // State 1 starts as "001/2", the same image id that getDefaultButtonImage returns; state 2
        // starts as "001/0".
        state1.setValue(this, "001/2");
        PropertyDescriptor state2 =  (PropertyDescriptor)MetaDataManager.get(getID("BUTTON_ICON_STATE2"));
        state2.setValue(this, "001/0");
    	DoManager.getInstance().startAddToHistoryState();

    }
    
    /**
     * Sets the identity fields, the library and room-view icon names and the bubble size limits
     * for this operation type.
     */
    protected void init()
    {
        pkgPath = "/com/zennotec/ipp/impl/objects/operations";
        genericId = "PB1Value";
        subType = OperationConstants.GROUP_VAL_TXT;
        nameKey = "HEADLINE_TEXT";
        cfgName = "CP-PB1";
        setIppProperty("com.zennotec.ipp.objects.operations.libicon","IP_LB_CF_neutral_2col.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.libicon","IP_LIB_CF_room_view_neutral_3.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1","IP_CF_room_view_size_1_neutral.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon2","IP_CF_room_view_size_3_neutral.png");
        
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.min.size",IOperation.BubbleSize.SIZE_46_46);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.max.size",IOperation.BubbleSize.SIZE_143_46);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.min.size",IOperation.BubbleSize.SIZE_70_70);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.max.size",IOperation.BubbleSize.SIZE_246_70);
    }
    
	public PropertyDescriptor getPropertyDescriptor(
			IOperation.GeneralPDKeys generalKey) {
		String id = null;
		// Each listed key maps to a descriptor id built by getID; a key not listed leaves id null
		// for the lookup.
		switch (generalKey) {
		case GENERAL_NAME_PD:
			id = getID("HEADLINE_TEXT");
			break;
		case GENERAL_ICON_TYPE_PD:
			id = getID("BUTTON_ICON_TYPE");
			break;
		case GENERAL_ICON_STATE1_PD:
			id = getID("BUTTON_ICON_STATE1");
			break;
		case GENERAL_ICON_STATE2_PD:
			id = getID("BUTTON_ICON_STATE2");
			break;
		case GENERAL_TEXT_1_PD:
			id = getID("BUTTON_TEXT_STATE1");
			break;
		case GENERAL_TEXT_2_PD:
			id = getID("BUTTON_TEXT_STATE2");
			break;
		}

		return (PropertyDescriptor)MetaDataManager.get(id);
	}

	/**
	 * Only button index 2 gives a result: STATIC_BUTTON_KIND returns the STATIC_BUTTON_ICON key
	 * itself, and STATIC_BUTTON_ICON returns the state-1 icon descriptor. Every other pair returns
	 * null.
	 */
	@Override
	public Object getPropertyDescriptor(IOperation.PDKeys internalKey,
			int buttonIndex) {
		String id = null;
		if (buttonIndex == 2) {
	    	if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
	    		return IOperation.PDKeys.STATIC_BUTTON_ICON;
	    	}
	    	if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON) {
	    		id = getID("BUTTON_ICON_STATE1");
	    	}
    	}
		
		if (id == null) {
			return null;
		}
		return MetaDataManager.get(id);
	}

	/**
	 * The panel-based check always reports OK.
	 */
	public Status isValid(IPanel panel)
	{
		/*
		 * Nothing to be done...
		 */
		
		return Status.OK_STATUS;
	}


	@Override
	public Status isValid()
	{
		IPanel panel = ObjectUtil.getParentPanel(this);
		// An empty message means no error; any other text becomes an ERROR status with this object
		// attached.
		String errorMessage = calcWidth(panel, this.parent);
		if(!"".equals(errorMessage))
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		else
			return Status.OK_STATUS;
	}
	
	protected List<PropertyDescriptor> getGuiMutators()
	{
		return guiMutators;
	}
    
	/**
	 * buttonIndex is ignored; every button gets image "001/2" from group "IP_CF_HCF".
	 */
	@Override
	public Image getDefaultButtonImage(int buttonIndex) {
		return ImageGroupHolder.getImage("001/2","IP_CF_HCF");
	}
	
    public void iObjectStateChanged (MetaDataEvent evt) {
		// The base class handles the event first, before the icons are set again.
		super.iObjectStateChanged(evt);

		/* Re-apply both state icons when the icon type or the switch edge changes */
		if (evt.getSourceType() == MetaDataEvent.Source.PD) {
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			// Reacts only when this object is the one updated. The switch-edge id is a literal and
			// is not built through getID.
			if ((src != null) && (evt.getUpdated() == this) && 
					(src.getId().equals(getID("BUTTON_ICON_TYPE")) || 
						src.getId().equals("CP-PB1.SWITCH.EDGE"))) {
			PropertyDescriptor state1 = (PropertyDescriptor)MetaDataManager.get(getID("BUTTON_ICON_STATE1"));
		    // Each state descriptor gets back its own current value, so setValue runs again after
		    // the icon type or edge has changed.
		    state1.setValue(this, state1.getCurrentValue(this));
		    PropertyDescriptor state2 =  (PropertyDescriptor)MetaDataManager.get(getID("BUTTON_ICON_STATE2"));
		    state2.setValue(this, state2.getCurrentValue(this));
			}
		}
    }
    
}
