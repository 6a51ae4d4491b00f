/*
 * Abstract base for dimmer operations: a static block loads the dimmer metadata once and collects
 * the shared GUI mutators, and the constructor records the dimmer type and seeds default icons
 * without adding undo history. Three loaders (panel zip, template zip, clipboard file) each read
 * the stored type and build the matching concrete subclass through newOfDimType. The panel and
 * clipboard loaders first ask getSavedCrossReference, which may return a wrapper around an
 * instance already shared in the active project. The remaining methods validate the value and
 * display ranges, describe a three-button layout, and react to data-type and icon-type property
 * changes.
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
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Messages;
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

/**
 * This class represents the generic Dimmer IObjectInstance.
 * 
 * 
 */
public abstract class Dimming extends BasicOperation {
	/**
	 * Key under which the metadata is registered and the mutators are collected; init also stores
	 * it as genericId, which getDisplayableOperationName uses as a message-key prefix.
	 */
	private static final String GENERIC_ID = "Dimming";
	
	/**
	 * Boxed type used by the no-argument constructor.
	 */
	private static final Byte DEFAULT_DIM_TYPE = 1; /* 1Button */
	
	/**
	 * Load paths strip everything up to and including the first dot, so this yields "PB_DIM_TYPE",
	 * the key read from a stored ConfigNode.
	 */
	protected static final String DIM_TYPE_PD = "CP-DIM.PB_DIM_TYPE";
	
	/**
	 * Suffix joined with "CP-DIM." in the constructor and passed to getID for button 1 in
	 * getPropertyDescriptor; the up suffix serves button 3 the same way.
	 */
	private static final String BUTTON_ICON_DOWN = "ICON_DECREMENT";
	private static final String BUTTON_ICON_UP = "ICON_INCREMENT";

	/**
	 * Static and shared by every instance; it is filled once in the static block and returned by
	 * getGuiMutators.
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
	
	/**
	 * Range descriptors read by isValid, looked up once after the metadata load, which must have
	 * registered these ids.
	 */
	private static final PropertyDescriptor VALUE_MIN;
	private static final PropertyDescriptor VALUE_MAX;
	private static final PropertyDescriptor DISPLAY_MIN;
	private static final PropertyDescriptor DISPLAY_MAX;

	static {
		// The second stream's resource name depends on the current localization language; this
		// load must run before the lookups below.
		MetaDataManager.load(GENERIC_ID, Dimming.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/Dimming_properties.xml"), 
				Dimming.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/Dimming_"+MetaDataManager.getLocalizationLanguage()+".properties"));
		fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID),guiMutators);

		VALUE_MIN =(PropertyDescriptor)MetaDataManager.get("CP-DIM.VALUE_MIN");
		VALUE_MAX =(PropertyDescriptor)MetaDataManager.get("CP-DIM.VALUE_MAX");
		DISPLAY_MIN =(PropertyDescriptor)MetaDataManager.get("CP-DIM.DISPLAY_MIN");
		DISPLAY_MAX =(PropertyDescriptor)MetaDataManager.get("CP-DIM.DISPLAY_MAX");
	}
	
	/** the current dimmer type defined in this class */
	private Byte dimType;

	/**
	 * @throws IPPObjectOperationException 
	 */
	public Dimming() throws IPPObjectOperationException {
		// No parent, id -1, library template.
		this(null,-1,true,DEFAULT_DIM_TYPE);
	}
	
	/**
	 * the constructor of Dimming
	 * @param parent parent object
	 * @param id id for this object
	 * @param libraryTemplate is this a library template
	 * @param dim_type dimmer type of this object
	 * @throws IPPObjectOperationException 
	 */
	public Dimming(IGenericContainer parent, int id, boolean libraryTemplate, Byte dim_type) throws IPPObjectOperationException {
		super(parent,id, -1, libraryTemplate);
		
		// The field is what getWidth and getDisplayableOperationName read, while
		// internalIObjectStateChanged reads the property set just below.
		dimType = dim_type;
		
		// Recording is suspended so that the default values set below do not become undo steps; it
		// is resumed at the end of the constructor.
		DoManager.getInstance().stopAddToHistoryState();

		// Dim Type
		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(DIM_TYPE_PD);
		pd.setValue(this, dim_type);

		// BUTTON_ICON_STATE{1-2}
		PropertyDescriptor bis = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE1"));
		// State defaults; "001/2" is also the default image of button 2 in getDefaultButtonImage.
		bis.setValue(this, "001/2");
		bis = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE2"));
		bis.setValue(this, "001/0");
		
		// "050" and "051" match the default images of buttons 3 and 1 in getDefaultButtonImage.
		PropertyDescriptor di = (PropertyDescriptor) MetaDataManager.get("CP-DIM." + BUTTON_ICON_UP);
		di.setValue(this, "050");
		di = (PropertyDescriptor) MetaDataManager.get("CP-DIM." + BUTTON_ICON_DOWN);
		di.setValue(this, "051");	        
		
		DoManager.getInstance().startAddToHistoryState();
	}
	
	/**
	 * 
	 * @see com.zennotec.ipp.core.objects.AbstractObject#init()
	 */
	@Override
	protected void init() {		
		// cfgName also forms the zip entry path in load.
		pkgPath = "/com/zennotec/ipp/impl/objects/operations";
		genericId = GENERIC_ID;
		subType = OperationConstants.GROUP_DIMMER;
		nameKey = "HEADLINE_TEXT";
		cfgName = "CP-DIM";
	}
	
	/**
	 * 
	 * @see com.zennotec.ipp.core.objects.IOperation#getPropertyDescriptor(com.zennotec.ipp.core.objects.IOperation.GeneralPDKeys)
	 */
	@Override
	public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys generalKey) {
		// A key without a case leaves id null, and that null is passed unchanged to the lookup.
		String id = null;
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
		case GENERAL_ICON_STATE3_PD:
			id = getID("BUTTON_ICON_STATE3");
			break;
		}
		return (PropertyDescriptor) MetaDataManager.get(id);
	}
	
	/**
	 * @return a new dimmer of the saved type, or null for a type other than 1, 2 or 3
	 */
	private static Dimming newOfDimType(byte dimType) throws IPPObjectOperationException {
		// Compares primitive byte values, so a stored Byte matches regardless of which boxed
		// instance it is.
		if (dimType == Dimming1.DIM_TYPE.byteValue()) {
			return new Dimming1();
		}
		if (dimType == Dimming2.DIM_TYPE.byteValue()) {
			return new Dimming2();
		}
		if (dimType == Dimming3.DIM_TYPE.byteValue()) {
			return new Dimming3();
		}
		return null;
	}

	/**
	 * Load a configuration and return a new dimmer instance.
	 * @param panel the parent panel object
	 * @param file the configuration file
	 * @param id the object id
	 * @param ippProps the ipp properties of the panel
	 * @return the loaded dimmer instance
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	@Override
	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IllegalArgumentException, IOException {
		// With cfgName "CP-DIM" and id 7 this reads "configuration/multiples/CP-DIM/7.xml".
		ZipEntry entry = file.getEntry("configuration/multiples/" + cfgName + '/' + id + ".xml");
		IObject res = null;
		String dimTypeProp = DIM_TYPE_PD.substring(DIM_TYPE_PD.indexOf(".") + 1, DIM_TYPE_PD.length());

		ConfigNode resCfg = ConfigNode.fromXML(file.getInputStream(entry));
		Byte resDimTypeWrapper = (Byte) resCfg.getProperty(dimTypeProp);

		// A configuration without a stored type falls back to the descriptor's default.
		if (resDimTypeWrapper == null) {
			resDimTypeWrapper = (Byte) ((PropertyDescriptor) MetaDataManager.get(DIM_TYPE_PD)).getDefaultValue(this);
		}

		byte resDimType = (resDimTypeWrapper).byteValue();

		// When downloading a panel, the stored index is offset before getSavedCrossReference reads
		// it: stored 2 with BoardUtil.crossReferenceCount 5 becomes 7.
		if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD && resCfg.getProperty("CROSS_REFERENCE") != null) {
			resCfg.setProperty("CROSS_REFERENCE", ((Integer) resCfg.getProperty("CROSS_REFERENCE")).intValue() + BoardUtil.crossReferenceCount);
		}
		
		// Returns a wrapper of a shared instance, a newly registered shared instance, or null when
		// no cross-reference index applies.
		res = getSavedCrossReference(configuration.getName(), panel, id, ippProps, resCfg, resDimType);
		if (res == null) {
			try {
				// Only type codes 1, 2 and 3 are accepted. Any other value throws, naming the zip
				// entry.
				res = newOfDimType(resDimType);
				if (res == null) {
					throw new IllegalArgumentException("Illegal value "+dimTypeProp+"="+resDimType+" in "+entry.getName());
				}
			} catch (IPPObjectOperationException e) {
				Util.log(IStatus.ERROR, "Error loading template for dimmer", e); //$NON-NLS-1$
				throw new IOException("Error loading template for dimmer", e); //$NON-NLS-1$
			}

			((Dimming) res).instanceId = IObjectManager.getInstance().getNextID(res, id);
			((Dimming) res).configuration = resCfg;

			if (resCfg != null) {
				// When present, the stored IPP_UID determines the new ippInstanceId.
				Integer uid = (Integer) resCfg.getProperty("IPP_UID");
				if (uid != null) {
					((Dimming) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
				}
			}
			((Dimming)res).loadResources(panel);
		}

		// Applies to cross-referenced results too; a stored IS_ROOT value is kept and only an
		// absent one is set to true.
		Object isRootProperty = res.getProperty("IS_ROOT");
		if (isRootProperty == null)
			res.setProperty("IS_ROOT", true);
		
		return res;
	}
	
	/**
	 * return a reference of a dimmer operation
	 * @param type the configuration name
	 * @param panel the panel object
	 * @param id the object id
	 * @param ippProps the ipp properties of a panel
	 * @param resCfg the configuration
	 * @param resDimType the dimmer type
	 * @return the new dimmer instance
	 * @throws IOException
	 */
	private IObject getSavedCrossReference(String type, IPanel panel, int id, Properties ippProps, ConfigNode resCfg, byte resDimType) throws IOException {
		// -1 means that no cross-reference index was found.
		int crossRefIndex = -1;
		IObject res = null;
		// A CROSS_REFERENCE property in the configuration takes precedence over ippProps.
		if (resCfg.getProperty("CROSS_REFERENCE") != null) {
			crossRefIndex = (Integer) resCfg.getProperty("CROSS_REFERENCE");
		} else {
			if (ippProps == null) {
				return null;
			}
			// Parsed as comma-separated "type=id;index" entries. For type "CP-DIM" and the entry
			// "CP-DIM=7;3", the text between "=" and ";" is "7"; if it equals id, the index
			// becomes 3. When several entries match, the last one wins.
			String crossReferences = ippProps.getProperty("cross.references"); //$NON-NLS-1$
			if (crossReferences != null) {
				String searchPattern = type+"="; //$NON-NLS-1$
				if (crossReferences.contains(searchPattern)) {
					StringTokenizer tokenizer = new StringTokenizer(crossReferences, ",");
					while (tokenizer.hasMoreTokens()) {
						String crossReference = tokenizer.nextToken();
						if (crossReference.startsWith(searchPattern)) {
							if (id == Integer.valueOf(crossReference.substring(crossReference.indexOf(type) + type.length() + 1, crossReference.indexOf(";")))) { //$NON-NLS-1$
								crossRefIndex = Integer.valueOf(crossReference.substring(crossReference.indexOf(";") + 1, crossReference.length())); //$NON-NLS-1$
							}
						}
					}
				}
			}
		}

		// If the project already holds objects under this index, the first one is wrapped and the
		// wrapper is registered. Otherwise a fresh instance is built, marked as a cross reference,
		// and stored as the only entry, so later loads with the same index receive wrappers of it.
		if (crossRefIndex != -1) {
			Project active = Project.getActiveProject();
			Map<Integer,List<IObject>> map = active.getCrossReferences();
			if (map.get(crossRefIndex) != null && !map.get(crossRefIndex).isEmpty()) {
				IObject temp = map.get(crossRefIndex).get(0);
				// The object is unwrapped first, so the new OperationWrapper always wraps a real
				// dimmer rather than another wrapper.
				res = new OperationWrapper((Dimming)(temp instanceof IWrapper ? ((IWrapper)temp).getRealObject() : temp));
				active.addCrossReference(res);
				return res;
			} else {
				try {
					res = newOfDimType(resDimType);
				} catch (IPPObjectOperationException e) {
					throw new IOException("Error loading template for dimmer", e); //$NON-NLS-1$
				}

				((Dimming) res).instanceId = IObjectManager.getInstance().getNextID(res, id);
				((Dimming) res).configuration = resCfg;
				// Same IPP_UID handling as in load.
				Integer uid = (Integer) resCfg.getProperty("IPP_UID");
				if (uid != null) {
					((Dimming) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
				}
				((Dimming) res).crossReference = true;
				
				((Dimming)res).loadResources(panel);
				
				// A new list replaces any empty list that was stored under this index.
				List<IObject> newCrossRefList = new ArrayList<IObject>();
				newCrossRefList.add(res);
				map.put(crossRefIndex, newCrossRefList);
				
				return res;
			}
		}
		
		return null;
	}

	/**
	 * load the dimmer instance from a template file
	 * @param file the template file
	 * @return the new Dimmer instance
	 * @throws IllegalArgumentException
	 */
	@Override
	public IObject loadFromTemplate(File file) throws IllegalArgumentException {
		// Reads the configuration from an entry named like the file itself and the localization
		// from "<name>_props". Both IO and operation failures are logged, and null is returned.
		ZipFile zip = null;
		try {
			IObject res = null;
			String dimTypeProp = DIM_TYPE_PD.substring(DIM_TYPE_PD.indexOf(".") + 1, DIM_TYPE_PD.length());

			zip = new ZipFile(file);
			ZipEntry configEntry =  zip.getEntry(file.getName());
			ConfigNode resCfg = ConfigNode.fromXML(zip.getInputStream(configEntry));
			Byte resDimTypeWrapper = (Byte) resCfg.getProperty(dimTypeProp);

			if (resDimTypeWrapper == null) {
				resDimTypeWrapper = (Byte) ((PropertyDescriptor) MetaDataManager.get(DIM_TYPE_PD)).getDefaultValue(this);
			}

			byte resDimType = (resDimTypeWrapper).byteValue();
			res = newOfDimType(resDimType);
			
			((Dimming) res).configuration = new ConfigNode();
			// Copies the stored values into a fresh node instead of adopting resCfg as the
			// configuration.
			Util.copyConfigNode(resCfg, res.getNode());
			
			ZipEntry propsEntry =  zip.getEntry(file.getName()+"_props");
			Util.loadLocalizationProps(res, zip.getInputStream(propsEntry));
			((Dimming) res).template = true;
			// Uses this object's descriptor tree to extract and register the template's resources
			// into res.
			PropertyDescriptorGroup root = getPropertyDescriptors();
			if (root != null) {
				extractAndRegisterResources((Dimming) res, zip, root, null);
			}
			
			// The finally block closes the file again; ZipFile.close has no effect on a file that
			// is already closed.
			zip.close();
			Project.getActiveProject().setDirty(true);
			return res;
		} catch (IOException e) {
			Util.log(IStatus.ERROR, "Error loading template for dimmer", e); //$NON-NLS-1$
		} catch (IPPObjectOperationException e) {
			Util.log(IStatus.ERROR, "Error loading template for dimmer", e); //$NON-NLS-1$
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					Util.log(IStatus.ERROR, "Error loading template for dimmer", e); //$NON-NLS-1$
				}
			}
		}
		return null;
	}
	
	/**
	 * load the dimmer instance from a clipboard file
	 * @param file the clipboard file
	 * @return the new Dimmer instance
	 */
	@Override
	public IObject loadFromClipboard(File file) {
		// A read failure is only logged: resCfg stays null, the default type is used, and the new
		// instance keeps its own configuration.
		IObject res = null;
		String dimTypeProp = DIM_TYPE_PD.substring(DIM_TYPE_PD.indexOf(".") + 1, DIM_TYPE_PD.length());

		FileInputStream in = null;
		ConfigNode resCfg = null;
		
		try {
			in = new FileInputStream(file);
			resCfg = ConfigNode.fromXML(in);
		} catch (IOException ioe) {
			Util.log(IStatus.ERROR, "Error loading dimmer from clipboard", ioe); //$NON-NLS-1$
		} finally {
			MetaDataManager.tryClosing(in);
		}
		
		Byte resDimTypeWrapper = resCfg != null ? (Byte) resCfg.getProperty(dimTypeProp) : null;

		if (resDimTypeWrapper == null) {
			resDimTypeWrapper = (Byte) ((PropertyDescriptor) MetaDataManager.get(DIM_TYPE_PD)).getDefaultValue(this);
		}

		byte resDimType = (resDimTypeWrapper).byteValue();
		
		try {
			if (resCfg != null) {
				// With ippProps null, only a CROSS_REFERENCE property stored in the clipboard data
				// can yield a shared instance; panel is passed as null to any resource loading.
				res = getSavedCrossReference(configuration.getName(), null, -1, null, resCfg, resDimType);
			}
		} catch (IOException ioe) {
			Util.log(IStatus.ERROR, "Error loading dimmer from clipboard", ioe); //$NON-NLS-1$
		}
				
		if (res == null) {
			try {
				res = newOfDimType(resDimType);
			} catch (IPPObjectOperationException e) {
				Util.log(IStatus.ERROR, "Error loading dimmer from clipboard", e); //$NON-NLS-1$
				return null;
			}

			((Dimming) res).instanceId = IObjectManager.getInstance().getNextID(res, -1);
			if (resCfg != null) {
				((Dimming) res).configuration = resCfg;
				Integer uid = (Integer) resCfg.getProperty("IPP_UID");
				if (uid != null) {
					((Dimming) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * 
	 * @see com.zennotec.ipp.core.objects.IOperation#isValid()
	 */
	@Override
	public Status isValid() {
		// Both pairs are compared as longs and equal bounds count as an error: vmin 0 with vmax 0
		// fails. When both checks fail, the two messages are joined by CRLF.
		Number vmin = (Number) VALUE_MIN.getCurrentValue(this);
		Number vmax = (Number) VALUE_MAX.getCurrentValue(this);
		Number dmin = (Number) DISPLAY_MIN.getCurrentValue(this);
		Number dmax = (Number) DISPLAY_MAX.getCurrentValue(this);

		String error = "";
		if (vmin.longValue()>=vmax.longValue()) {
			error += Messages.getString("consistency.check.min.max.objvalue.error");
		}
		if (dmin.longValue()>=dmax.longValue()) {
			if (!error.equals("")) {
				error += "\r\n";
			}
			error += Messages.getString("consistency.check.min.max.dspvalue.error");
		}
		
		return (error.equals("")) ? Status.OK_STATUS : Util.makeStatus(IStatus.ERROR, error, null);
	}
	
	/**
	 * 
	 * @see com.zennotec.ipp.core.objects.IOperation#getLayoutKind()
	 */
	@Override
	public IOperation.LTKeys getLayoutKind() {
		// Buttons are indexed 1 to 3 in the two methods below.
		return IOperation.LTKeys.THREE_BUTTON_LAYOUT;
	}

	/**
	 * 
	 * @see com.zennotec.ipp.core.objects.IOperation#getDefaultButtonImage(int)
	 */
	@Override
	public Image getDefaultButtonImage(int buttonIndex) {
		// Button 1 is the decrement icon, 2 the first state icon, and 3 the increment icon; any
		// other index gets null.
		switch (buttonIndex) {
			case 1:
				return ImageGroupHolder.getImage("051", "IP_CF_HCF");
			case 2:
				return ImageGroupHolder.getImage("001/2", "IP_CF_HCF");
			case 3:
				return ImageGroupHolder.getImage("050", "IP_CF_HCF");
		}
		
		return null;		
	}

	/**
	 * 
	 * @see com.zennotec.ipp.core.objects.IOperation#getPropertyDescriptor(int, int)
	 */
	@Override
	public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex) {
		// For buttons 1 to 3, STATIC_BUTTON_KIND reports an icon button and STATIC_BUTTON_ICON
		// returns the icon descriptor (decrement, state 1, increment). Other keys or indices
		// return null.
		String id = null;
			
		if (buttonIndex == 1) {
			if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
				return IOperation.PDKeys.STATIC_BUTTON_ICON;
			} else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON)
				id = getID(BUTTON_ICON_DOWN);
		} else if (buttonIndex == 2) {
			if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
				return IOperation.PDKeys.STATIC_BUTTON_ICON;
			} else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON)
				id = getID("BUTTON_ICON_STATE1");
		} else if (buttonIndex == 3) {
			if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
				return IOperation.PDKeys.STATIC_BUTTON_ICON;
			} else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON)
				id = getID(BUTTON_ICON_UP);
				
		}
		
		if (id == null)
			return null;

		return MetaDataManager.get(id);
	}
	
	/**
	 * Return the width of the dimmer.
	 * @see com.zennotec.ipp.core.objects.IOperation#getWidth()
	 */
	@Override
	public int getWidth() {
		// Types other than Dimming1's add one to the frame size: a size of 2 gives 3.
		int v = ((Byte)((PropertyDescriptor)MetaDataManager.get("CP-DIM.CTRL_FRAME_SIZE")).getCurrentValue(this)).byteValue();
		if (dimType != Dimming1.DIM_TYPE) {
			v += 1;
		}

		return v;
	}
	
	/**
	 * 
	 * @see com.zennotec.ipp.core.objects.AbstractObject#getDisplayableOperationName()
	 */
	@Override
	public String getDisplayableOperationName() {
		String result = null;
		if (genericId != null) {
			// The key is genericId followed by the type, for example "Dimming" and 2 give
			// "Dimming2"; when no message exists, that key is itself the result.
			String name = Messages.getString(genericId + dimType);
			result = name == null ? genericId + dimType : name;
		} else {
			result = getName();
		}
		
		return result;
	}
	
	/**
	 * 
	 * @see com.zennotec.ipp.objects.operations.BasicOperation#getGuiMutators()
	 */
	@Override
	protected List<PropertyDescriptor> getGuiMutators() {
		return guiMutators;
	}
	
	/**
	 * 
	 * @see com.zennotec.ipp.core.objects.AbstractObject#iObjectStateChanged(com.zennotec.ipp.core.properties.MetaDataEvent)
	 */
	@Override
	public void iObjectStateChanged(MetaDataEvent evt) {
		// Runs the inherited handling before the dimmer-specific reactions.
		super.iObjectStateChanged(evt);
		internalIObjectStateChanged(evt);
	}

	/**
	 * 
	 * @see com.zennotec.ipp.core.objects.AbstractObject#iObjectStateChanged(com.zennotec.ipp.core.properties.MetaDataEvent)
	 */
	protected void internalIObjectStateChanged(MetaDataEvent evt) {
		// Only descriptor changes made on this instance are handled.
		if (evt.getUpdated() == this && evt.getSourceType() == MetaDataEvent.Source.PD) {
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			if (src == null)
				return;

			// Reads the type from the property rather than the field. For type 1, any data type
			// other than 2 forces RAISE_REACTION to 3, while data type 2 restores its default;
			// other dimmer types are left unchanged.
			if (src.getId().equals("CP-DIM.DATATYPE")) {
				byte number = ((Byte) src.getCurrentValue(this)).byteValue();
				byte dimType = ((Byte) ((PropertyDescriptor) MetaDataManager.get("CP-DIM.PB_DIM_TYPE")).getCurrentValue(this)).byteValue();
				PropertyDescriptor raiseReaction = (PropertyDescriptor) MetaDataManager.get("CP-DIM.RAISE_REACTION");
				if (dimType == 1) {
					if (number != 2) {
						/* change that property only for 1Button */
						setProperty("CP-DIM.RAISE_REACTION", Byte.valueOf((byte) 3));
					} else {
						/* set it to the default value */
						raiseReaction.setValue(this, raiseReaction.getDefaultValue(this));
					}
				}
			} else if (src.getId().equals("CP-DIM.BUTTON_ICON_TYPE")) {
				// After the icon type changes, both state icons are written back with their
				// current values, so each one passes through setValue again.
				PropertyDescriptor src2 = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE1"));
				src2.setValue(this, src2.getCurrentValue(this));
				src2 = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE2"));
				src2.setValue(this, src2.getCurrentValue(this));
			}
		}
	}
	
}
