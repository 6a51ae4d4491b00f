/*
 * Defines a light operation on top of BasicOperation whose metadata and GUI descriptors are loaded
 * once per class. Each instance gets its display name and two state icons when it is built,
 * without adding to undo history. Three load paths read a ConfigNode: a project zip, a template
 * zip and a clipboard file. Each picks the concrete class from the IS_NEUTRAL and IS_ROCKER flags,
 * testing neutral first, then rocker, and otherwise building PB2Light. The project and clipboard
 * paths first call getSavedCrossReference, which finds a cross-reference index and either wraps
 * the object already registered under it in the active project or creates and registers a new one.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.objects.operations.OperationWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Image;

public class PB2Light extends BasicOperation {
    /**
     * Key for loading and fetching this class's metadata group.
     */
    private static final String GENERIC_ID = "PB2Light";

    /**
     * Static list shared by all instances, filled once by the static block.
     */
    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
	
    static {
        // Runs once at class load; the properties file name carries the localization language,
        // e.g. PB2Light_en.properties.
        MetaDataManager.load(
                GENERIC_ID,
                PB2Light.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB2Light_properties.xml"),
                PB2Light.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB2Light_"+MetaDataManager.getLocalizationLanguage()+".properties"));
        fillGuiMutators((PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID), guiMutators);
    }
    
    /**
     * Creates a library template instance.
     */
    public PB2Light() throws IPPObjectOperationException {
        // Only the no-argument constructor sets $DP0_DEC_PLACES, and it sets it on the object
        // itself rather than in a child node.
        this(null, -1,true);
        this.setProperty("$DP0_DEC_PLACES", (byte)-1);
    }

    public PB2Light(IGenericContainer parent, int id, boolean libraryTemplate) throws IPPObjectOperationException {
        super(parent, id,-1, libraryTemplate);
        
        // The frame-size descriptor id is a fixed literal, so every instance registers the same
        // descriptor as a size mutator.
        addSizeMutator((PropertyDescriptor)MetaDataManager.get("CP-PB2.FRAME_SIZE"));

        // setName and both icon writes fall inside this stop/start pair, so none of them go into
        // undo history.
        DoManager.getInstance().stopAddToHistoryState();
        // The CP-PB2 controls share one headline descriptor, so each starts with its own name.
        setName(getDisplayableOperationName());
        // State 1 starts as "001/2", matching getDefaultButtonImage; state 2 starts as "001/0".
        PropertyDescriptor state1 = (PropertyDescriptor)MetaDataManager.get(getID("BUTTON_ICON_STATE1"));
        state1.setValue(this, "001/2");
        PropertyDescriptor state2 =  (PropertyDescriptor)MetaDataManager.get(getID("BUTTON_ICON_STATE2"));
        state2.setValue(this, "001/0");
    	DoManager.getInstance().startAddToHistoryState();

    }
    
    /**
     * cfgName "CP-PB2" also sets the zip folder that load reads from,
     * configuration/multiples/CP-PB2/.
     */
    protected void init()
    {
        pkgPath = "/com/zennotec/ipp/impl/objects/operations";
        genericId = "PB2Light";
        subType = OperationConstants.GROUP_PB1;
        nameKey = "HEADLINE_TEXT";
        cfgName = "CP-PB2";
        setIppProperty("com.zennotec.ipp.objects.operations.libicon","IP_LB_CF_light_1col.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.libicon","IP_LIB_CF_room_view_rocker_light_3.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1","IP_CF_room_view_size_1_light.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon2","IP_CF_room_view_size_3_light.png");
        
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.min.size",IOperation.BubbleSize.SIZE_46_46);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.max.size",IOperation.BubbleSize.SIZE_143_46);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.min.size",IOperation.BubbleSize.SIZE_70_70);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.max.size",IOperation.BubbleSize.SIZE_246_70);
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
		// An empty string from calcWidth means no error; any other text becomes an ERROR status
		// for this object.
		String errorMessage = calcWidth(panel, this.parent);
		if(!"".equals(errorMessage))
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		else
			return Status.OK_STATUS;
	}
	
	public PropertyDescriptor getPropertyDescriptor(
			IOperation.GeneralPDKeys generalKey) {
		String id = null;
		// A key not listed in the switch leaves id null for the lookup.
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
	
	protected List<PropertyDescriptor> getGuiMutators()
	{
		return guiMutators;
	}

	
	@Override
	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IllegalArgumentException, IOException {
		ZipEntry entry = file.getEntry("configuration/multiples/"+this.cfgName +'/'+ id + ".xml");
		ConfigNode configuration = ConfigNode.fromXML(file.getInputStream(entry));

		CPResourceManager.SaveContext context = CPResourceManager.getSaveContext();
		// Only during PANEL_DOWNLOAD is a stored CROSS_REFERENCE shifted by
		// BoardUtil.crossReferenceCount, e.g. 3 with a count of 10 becomes 13.
		if (context == CPResourceManager.SaveContext.PANEL_DOWNLOAD) {
			if (configuration.getProperty("CROSS_REFERENCE") != null) {
				configuration.setProperty("CROSS_REFERENCE",
						(Integer)configuration.getProperty("CROSS_REFERENCE") + BoardUtil.crossReferenceCount);
			}
		}
		
		// The type passed in is the name of this object's own configuration node, not the loaded
		// one.
		IObject res = getSavedCrossReference(this.configuration.getName(), panel, id, ippProps, configuration);
		
		// A null result means no cross-reference applied. IS_NEUTRAL is tested before IS_ROCKER,
		// so a configuration with both set to true builds PB2LightNeutral.
		if (res == null) {
			try {
				Object isNeutral = configuration.getProperty("IS_NEUTRAL");
				Object isRocker = configuration.getProperty("IS_ROCKER");
				if (isNeutral != null && (Boolean)configuration.getProperty("IS_NEUTRAL")) {
					res = new PB2LightNeutral();
				} else if (isRocker != null && (Boolean)configuration.getProperty("IS_ROCKER")) {
					res = new PB2Rocker();
				} else {
					res = new PB2Light();
				}
			} catch (IPPObjectOperationException e) {
			}
			
			((PB2Light)res).instanceId = IObjectManager.getInstance().getNextID(res, id);
			((PB2Light)res).configuration = configuration;
			
			// When IPP_UID is present, the uid goes to getNextIppInstanceId instead of being
			// assigned directly.
			if (configuration != null) {
				Integer uid = (Integer)configuration.getProperty("IPP_UID");
				if (uid != null) {
					((PB2Light)res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
				}
			}
			
			((PB2Light)res).loadResources(panel);
		}
		
		// IS_ROOT is set to true only when it is absent, so a stored false is kept. This also
		// applies to objects from getSavedCrossReference.
		Object isRootProperty = res.getProperty("IS_ROOT");
		if(isRootProperty == null) res.setProperty("IS_ROOT",true);
		
		return res; 
	}
	
    /**
     * Reads the configuration from the zip entry named after the file itself and the localization
     * from that name plus "_props", e.g. file a.tpl reads a.tpl and a.tpl_props. An IOException is
     * logged and yields null.
     */
    public IObject loadFromTemplate(File file) throws IllegalArgumentException {
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            ZipEntry configEntry = zip.getEntry(file.getName());
            ConfigNode configuration = ConfigNode.fromXML(
                    zip.getInputStream(configEntry));
            
            IObject res = null;
            if(configuration != null){
            	try {
    				Object isNeutral = configuration.getProperty("IS_NEUTRAL");
    				Object isRocker = configuration.getProperty("IS_ROCKER");
    				if (isNeutral != null && (Boolean)configuration.getProperty("IS_NEUTRAL")) {
    					res = new PB2LightNeutral();
    				} else if (isRocker != null && (Boolean)configuration.getProperty("IS_ROCKER")) {
    					res = new PB2Rocker();
    				} else {
    					res = new PB2Light();
    				}
    			} catch (IPPObjectOperationException e) {
    			}
            	// The uid is read from the parsed configuration before the node below replaces the
            	// new object's configuration.
            	Integer uid = (Integer)configuration.getProperty("IPP_UID");
            	if(uid != null) ((PB2Light)res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
            }
            ((PB2Light)res).configuration = new ConfigNode();
            
            // The parsed configuration is the source and the fresh node set just above, reached
            // through getNode, is the target.
            Util.copyConfigNode(configuration, ((PB2Light)res).getNode());
            
            ZipEntry propsEntry = zip.getEntry(file.getName()+"_props");
            Util.loadLocalizationProps(res,  zip.getInputStream(propsEntry));
            
            ((PB2Light)res).template = true;
            
            // Register the resources stored in the template
            PropertyDescriptorGroup root = getPropertyDescriptors();
            // Resources are looked up through this object's descriptor tree; a null root skips
            // registration.
            if(root != null) extractAndRegisterResources(((PB2Light)res), zip, root, null);

            zip.close();
    		Project prj = Project.getActiveProject();
    		// A template load marks the active project dirty.
    		prj.setDirty(true);
    		return res;
        } catch (IOException e) {
            Util.log(IStatus.ERROR, "Error loading template for PB2Light", e);
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ce) {
                }
            }
        }                
    }
    
    /**
     * No panel or ippProps is passed on, so a cross-reference is found only from a CROSS_REFERENCE
     * property in the file. The stream is closed in finally whether or not parsing succeeds.
     */
    public IObject loadFromClipboard(File file) {
    	IObject res = null;
        FileInputStream in = null;
        ConfigNode configuration = null;
        try {
        	in = new FileInputStream(file);
            configuration = ConfigNode.fromXML(in);
            res = getSavedCrossReference(this.configuration.getName(), null, -1, null, configuration);
        } catch (IOException ioe) {
            Util.log(IStatus.ERROR, "Error loading from clipboard for PB2Light", ioe);
            return null;
            
        } finally {
            MetaDataManager.tryClosing(in);
        }
        // When no cross-reference object was returned, the class is picked from the same flags as
        // in load, and the instance id is requested with -1.
        if (res == null) {
			try {
				Object isNeutral = configuration.getProperty("IS_NEUTRAL");
				Object isRocker = configuration.getProperty("IS_ROCKER");
				if (isNeutral != null && (Boolean)configuration.getProperty("IS_NEUTRAL")) {
					res = new PB2LightNeutral();
				} else if (isRocker != null && (Boolean)configuration.getProperty("IS_ROCKER")) {
					res = new PB2Rocker();
				} else {
					res = new PB2Light();
				}
			} catch (IPPObjectOperationException e) {
			}

			((PB2Light)res).instanceId = IObjectManager.getInstance().getNextID(res, -1);
			
			// The parsed configuration and its uid are applied only when parsing returned a node.
			if(configuration != null){
				((PB2Light)res).configuration = configuration;
				Integer uid = (Integer)configuration.getProperty("IPP_UID");
				if(uid != null) ((PB2Light)res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
			}

		}			

        return res;
    }
    
    /**
     * Gives the cross-reference index found for this configuration, or -1 for none. E.g. type
     * "CP-PB2", id 4 and cross.references "CP-PB2=4;12,CP-PB1=4;9": the first token starts with
     * "CP-PB2=", the text between "=" and ";" is 4, which equals id, so the index is 12. The
     * second token does not match the pattern. A later matching token overwrites an earlier one.
     */
    private IObject getSavedCrossReference(String type, IPanel panel, int id, Properties ippProps, ConfigNode resCfg) throws IOException {
    	int crossRefIndex = -1;
    	PB2Light bRes = null;
    	IObject res = null;
    	// A CROSS_REFERENCE property takes precedence. The project properties are read only when
    	// it is absent, and a null ippProps returns null at once.
    	if (resCfg.getProperty("CROSS_REFERENCE") != null) {
    		crossRefIndex = (Integer)resCfg.getProperty("CROSS_REFERENCE");
    	} else {
    		if (ippProps == null) return null;
    	    String crossReferences = ippProps.getProperty("cross.references");
    	    if (crossReferences != null) {
    	    	String searchPattern = type+"=";
    	    	// This contains check avoids tokenizing when no entry for the type exists at all.
    	    	if (crossReferences.contains(searchPattern)) {
    	    		StringTokenizer tokenizer = new StringTokenizer(crossReferences, ",");
    	    		while (tokenizer.hasMoreTokens()) {
    	    			String crossReference = tokenizer.nextToken();
    	    			if (crossReference.startsWith(searchPattern)) {
    	    				if (id == Integer.valueOf(crossReference.substring(crossReference.indexOf(type)+type.length()+1, crossReference.indexOf(";")))) {
    	    					crossRefIndex = Integer.valueOf(crossReference.substring(crossReference.indexOf(";")+1,crossReference.length()));
    	    				}
    	    			}
    	    		}
    	    	}
    	    }
    	}
    	// With no index found, bRes stays null and null is returned.
    	if (crossRefIndex != -1) {
			Project active = Project.getActiveProject();
			Map<Integer , List<IObject>> map = active.getCrossReferences();
			// For an index that already has objects, the first one is unwrapped if it is an
			// IWrapper and placed in a new OperationWrapper. That wrapper is added to the
			// project's cross-references and returned, so later loads with the same index wrap the
			// same underlying object.
			if (map.get(crossRefIndex) != null && !map.get(crossRefIndex).isEmpty()) {
				IObject temp = map.get(crossRefIndex).get(0);
				res = new OperationWrapper(
							(BasicOperation)(temp instanceof IWrapper? 
											 ((IWrapper)temp).getRealObject() : 
												 temp));
				active.addCrossReference(res);
				return res;
			}
			// Only IS_NEUTRAL is read here, so any other configuration yields a plain PB2Light.
			try {
				Object isNeutral = resCfg.getProperty("IS_NEUTRAL");
				if (isNeutral != null && (Boolean)resCfg.getProperty("IS_NEUTRAL")) {
					bRes = new PB2LightNeutral();
				} else {
					bRes = new PB2Light();
				}
			} catch (IPPObjectOperationException e) {
			}
			bRes.instanceId = IObjectManager.getInstance().getNextID(bRes, id);
    		bRes.configuration = resCfg;
    		// Marks this instance as the first holder registered for the index.
    		bRes.crossReference = true;
    		
    		if (bRes.configuration != null) {
    			Integer uid = (Integer)bRes.configuration.getProperty("IPP_UID");
    			if(uid != null) bRes.ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
	    	}
			
	    	bRes.loadResources(panel);
    		
	    	// A new one-element list is put under the index, replacing any empty list there, in
	    	// the map taken from the active project.
	    	List<IObject> newCrossRefList = new ArrayList<IObject>();
	    	newCrossRefList.add(bRes);
	    	map.put(crossRefIndex, newCrossRefList);
    	}	
    	return bRes;
    }
    
	
	@Override
	public Image getDefaultButtonImage(int buttonIndex) {
		return ImageGroupHolder.getImage("001/2","IP_CF_HCF");
	}
	
	/**
	 * Answers only for button index 2: the kind key returns STATIC_BUTTON_ICON itself, and the
	 * icon key returns the state-1 icon descriptor. Anything else returns null.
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
	 * Re-applies both state icons when the BUTTON_ICON_TYPE of this
	 * operation changes.
	 * 
	 * @param evt 
	 */
    public void iObjectStateChanged (MetaDataEvent evt) {
		// The base handling runs first; only a change of the icon-type descriptor on this object
		// follows, and the switch edge is not watched here.
		super.iObjectStateChanged(evt);

		if (evt.getSourceType() == MetaDataEvent.Source.PD) {
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			if ((src != null) && (evt.getUpdated() == this) && (src.getId().equals(getID("BUTTON_ICON_TYPE")))) {
			PropertyDescriptor state1 = (PropertyDescriptor)MetaDataManager.get(getID("BUTTON_ICON_STATE1"));
		    // Writing each state its own current value runs setValue again with the new icon type.
		    state1.setValue(this, state1.getCurrentValue(this));
		    PropertyDescriptor state2 =  (PropertyDescriptor)MetaDataManager.get(getID("BUTTON_ICON_STATE2"));
		    state2.setValue(this, state2.getCurrentValue(this));
			}
		}
    }
    
}
