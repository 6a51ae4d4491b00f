/*
 * Graphic variant of the value-text operation, chosen by the ValTxt loaders whenever the stored
 * display type is present and not 1. Its static block registers the descriptor metadata once and
 * caches the area-2 min/max descriptors that isValid reads for each instance. A new instance
 * writes display type 2, and getDefaultButtonImage picks the gauge icon only for that value.
 * Configuration keeps a GFX child node, and getNode strips any PLAIN child.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Image;

/**
 * Gauge block type of VALUE_TEXT_AREA.
 * 
 */
public class ValTxtGfx extends ValTxt {
	private static final String GENERIC_ID = "ValTxtGfx";
	private static final String SUB_NODE = "GFX"; // this is the ConfigNode child
												// node name
	private static final byte DISPLAY_TYPE_GAUGE = 2; // when this is the value of the
												// DISPLAY_TYPE property, then
												// it is a gauge block.
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
	
	// PropertyDescriptors used by the min/max consistency check
	private static final PropertyDescriptor VALUE_MIN;
	private static final PropertyDescriptor VALUE_MAX;
	private static final PropertyDescriptor DISPLAY_MIN;
	private static final PropertyDescriptor DISPLAY_MAX;

	// The properties-descriptor XML is part of the code for this subclass.

	static {
		// Registers the descriptor XML together with a properties file chosen by the current
		// localization language, both under GENERIC_ID.
		MetaDataManager.load(GENERIC_ID, ValTxt.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/ValTxtGfx_properties.xml"),
				ValTxt.class.getResourceAsStream(
						"/com/zennotec/ipp/impl/objects/operations/ValTxtGfx_" + 
						MetaDataManager.getLocalizationLanguage() + ".properties"));
		PropertyDescriptorGroup pdg = (PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID);
		fillGuiMutators(pdg, guiMutators);
		// These cached descriptors all refer to area 2, whereas ValTxtPlain uses area 1.
		VALUE_MIN = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.GFX.AREA2_VALUE_MIN");
		VALUE_MAX = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.GFX.AREA2_VALUE_MAX");
		DISPLAY_MIN = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.GFX.AREA2_DSP_MIN");
		DISPLAY_MAX = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.GFX.AREA2_DSP_MAX");
	}

	public ValTxtGfx() throws IPPObjectOperationException {
		this(null, -1, true);
	}

	public ValTxtGfx(IGenericContainer parent, int id, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, id, libraryTemplate);
		// This runs after ValTxt's constructor has already called fixConfiguration. The loaders
		// assign the stored node as configuration afterwards.
		setProperty(DISPLAY_TYPE_PROP, Byte.valueOf(DISPLAY_TYPE_GAUGE));
	}

	public IOperation.LTKeys getLayoutKind() {
		return IOperation.LTKeys.VALUE_TEXT_LAYOUT;
	}

	/**
	 * Remove the plain child of the config node
	 */
	public ConfigNode getNode() {
		// Removing the PLAIN child changes configuration itself, so the removal persists after the
		// call. loadFromTemplate copies template contents into the node returned here.
		ConfigNode plainChild = configuration.getChild(ValTxtPlain.SUB_NODE);
		if (plainChild != null) configuration.remove(plainChild);
		return configuration;
	}

	protected void init() {
		// Shares CONFIG_NAME, the subtype group and the name key with ValTxtPlain, so both
		// variants are read from the same configuration folder in load. They differ in genericId
		// and in the library icon.
		pkgPath = "/com/zennotec/ipp/impl/objects/operations";
		genericId = GENERIC_ID;
		subType = OperationConstants.GROUP_VAL_TXT;
		nameKey = "HEADLINE_TEXT";
		cfgName = CONFIG_NAME;
		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_notice_1col.png");
	}

	public Image getDefaultButtonImage(int buttonIndex) {
		Image result = null;
		if (buttonIndex == 6) {
			// The display type is read through its descriptor. Value 2 gets the gauge icon and any
			// other value gets the graphic window icon, while slots other than 6 get null.
			byte displayType = (Byte)((PropertyDescriptor)MetaDataManager.get(DISPLAY_TYPE_PROP)).getCurrentValue(this);
			if (displayType == DISPLAY_TYPE_GAUGE) result = ResourceManager.getImage("/icons/IP_CF_HCF/IP_CF_HCF_gauge_def.png", null);
			else result = ResourceManager.getImage("/icons/IP_CF_HCF/IP_CF_HCF_graphic_wind_def.png", null);
		}
		return result;
	}

	public int getHeight() {
		// Two rows high, against one row for ValTxtPlain.
		return 2;
	}

	public String getDefaultButtonText(int buttonIndex) {
		// Only slot 2 has text, and the index is spliced into the keys, so they read AREA2. For
		// example, a minimum of 0 and a unit of bar give "0 bar".
		if (buttonIndex != 2) return "";
		String str = "CP-VALTXT.GFX.AREA" + buttonIndex + "_VALUE_MIN";
		PropertyDescriptor descr = (PropertyDescriptor)MetaDataManager.get(str);
		str = "CP-VALTXT.GFX.AREA" + buttonIndex + "_UNIT";
		PropertyDescriptor descrUnit = (PropertyDescriptor)MetaDataManager.get(str);
		return descr.getCurrentValue(this) + " " + descrUnit.getCurrentValue(this);
	}

	protected List<PropertyDescriptor> getGuiMutators() {
		return guiMutators;
	}

	void fixConfiguration() {
		// Configuration can be null during construction. The child is added once, and later calls
		// find it already present.
		if (configuration == null) return;
		ConfigNode typeChild = configuration.getChild(SUB_NODE);
		if (typeChild == null) { // donot have this subtype child, so add it
			typeChild = new ConfigNode();
			typeChild.setName(SUB_NODE);
			configuration.addChild(typeChild);
		}
	}

	/**
	 * Check if min and max are correct order
	 */
	public Status isValid() {
		Number vmin = (Number)VALUE_MIN.getCurrentValue(this);
		Number vmax = (Number)VALUE_MAX.getCurrentValue(this);
		Number dmin = (Number)DISPLAY_MIN.getCurrentValue(this);
		Number dmax = (Number)DISPLAY_MAX.getCurrentValue(this);
		
		String error = "";
		// Values are compared as longs, so fractions are cut off: a min of 1.2 and a max of 1.7
		// both become 1 and fail. Equal limits also fail.
		if (vmin.longValue() >= vmax.longValue()) {
			error = error + Messages.getString("consistency.check.min.max.objvalue.error");
		}
		
		if (dmin.longValue() >= dmax.longValue()) {
			// When both checks fail, the two messages are joined by CRLF in one ERROR status.
			if (!error.equals("")) error = error + "\r\n";
			error = error + Messages.getString("consistency.check.min.max.dspvalue.error");
		}
		
		return error.equals("") ? Status.OK_STATUS : Util.makeStatus(IStatus.ERROR, error, null);
	}
}
