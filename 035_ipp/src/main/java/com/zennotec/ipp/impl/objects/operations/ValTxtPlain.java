/*
 * Plain variant of the value-text operation, chosen by the ValTxt loaders when the stored display
 * type is missing or 1. Its static block registers the descriptor metadata once and caches the
 * area-1 descriptors that drive the default button text and the min/max check. Both of those skip
 * data types 1 and 10. Instances keep a PLAIN child in their configuration, and the
 * package-visible SUB_NODE lets ValTxtGfx strip that child.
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
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Image;

/**
 * Subclass of Operation for the VALUE_TEXT_AREA plain type
 * 
 */
public class ValTxtPlain extends ValTxt {
	private static final String GENERIC_ID = "ValTxtPlain";
	/**
	 * Package-visible so that ValTxtGfx.getNode can find and remove this child.
	 */
	static final String SUB_NODE = "PLAIN"; // this is the ConfigNode child node name

	/**
	 * Filled once in the static block and shared by every instance.
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

	// PropertyDescriptors used for the default button text and the min/max consistency check
	private static final PropertyDescriptor DATATYPE;
	private static final PropertyDescriptor UNIT;
	private static final PropertyDescriptor VALUE_MIN;
	private static final PropertyDescriptor VALUE_MAX;
	private static final PropertyDescriptor DISPLAY_MIN;
	private static final PropertyDescriptor DISPLAY_MAX;

	// The properties-descriptor XML is part of the code for this subclass.

	static {
		// Texts come from ValTxt_<language>.properties, not from a variant-specific file as in
		// ValTxtGfx.
		MetaDataManager.load(GENERIC_ID, ValTxt.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/ValTxtPlain_properties.xml"),
				ValTxt.class.getResourceAsStream(
						"/com/zennotec/ipp/impl/objects/operations/ValTxt_" + 
						MetaDataManager.getLocalizationLanguage() + ".properties"));
		PropertyDescriptorGroup pdg = (PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID);
		fillGuiMutators(pdg, guiMutators);
		// All cached descriptors refer to area 1, whereas ValTxtGfx uses area 2.
		DATATYPE = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.PLAIN.DATATYPE_AREA1");
		UNIT = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.PLAIN.AREA1_UNIT");
		VALUE_MIN = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.PLAIN.AREA1_VALUE_MIN");
		VALUE_MAX = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.PLAIN.AREA1_VALUE_MAX");
		DISPLAY_MIN = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.PLAIN.AREA1_DSP_MIN");
		DISPLAY_MAX = (PropertyDescriptor)MetaDataManager.get("CP-VALTXT.PLAIN.AREA1_DSP_MAX");
	}

	public ValTxtPlain() throws IPPObjectOperationException {
		this(null, -1, true);
	}

	public ValTxtPlain(IGenericContainer parent, int id, boolean libraryTemplate) throws IPPObjectOperationException {
		// Unlike ValTxtGfx, this constructor writes no display type.
		super(parent, id, libraryTemplate);
		
	}

	public IOperation.LTKeys getLayoutKind() {
		return IOperation.LTKeys.WIDE_BUTTON_LAYOUT;
	}

	protected void init() {
		// Uses the same configuration name and subtype group as ValTxtGfx. Beyond the library
		// icon, it also sets room-view icons and min/max bubble sizes for views 9 and 12.
		pkgPath = "/com/zennotec/ipp/impl/objects/operations";
		genericId = GENERIC_ID;
		subType = OperationConstants.GROUP_VAL_TXT;
		nameKey = "HEADLINE_TEXT";
		cfgName = CONFIG_NAME;
		// set properties
		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_2col.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_neutral_3.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_3_neutral.png");
		// room view bubble sizes
		setIppProperty("com.zennotec.ipp.objects.operations.room.view9.min.size", IOperation.BubbleSize.SIZE_95_46);
		setIppProperty("com.zennotec.ipp.objects.operations.room.view9.max.size", IOperation.BubbleSize.SIZE_143_46);
		setIppProperty("com.zennotec.ipp.objects.operations.room.view12.min.size", IOperation.BubbleSize.SIZE_140_70);
		setIppProperty("com.zennotec.ipp.objects.operations.room.view12.max.size", IOperation.BubbleSize.SIZE_246_70);
	}

	public Image getDefaultButtonImage(int buttonIndex) {
		// Plain buttons have no default image.
		return null;
	}

	public int getHeight() {
		// A single row high.
		return 1;
	}

	public String getDefaultButtonText(int buttonIndex) {
		// Every button index gets the same text, the area-1 minimum and the unit. For example, 5
		// and % give "5 %".
		Number dataType = (Number)DATATYPE.getCurrentValue(this);
		
		//no default text for data types 1 and 10
		if (dataType.equals((byte)1) || dataType.equals((byte)10)) return "";
		
		return VALUE_MIN.getCurrentValue(this) + " " + UNIT.getCurrentValue(this);
	}

	protected List<PropertyDescriptor> getGuiMutators() {
		return guiMutators;
	}

	/**
	 * Adds the PLAIN child once and skips a null configuration during construction.
	 */
	void fixConfiguration() {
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
		String error = "";
		Number dataType = (Number)DATATYPE.getCurrentValue(this);
		
		//data types 1 and 10 have no min/max range to check
		if (!dataType.equals((byte)1) && !dataType.equals((byte)10)) {
			Number vmin = (Number)VALUE_MIN.getCurrentValue(this);
			Number vmax = (Number)VALUE_MAX.getCurrentValue(this);
			Number dmin = (Number)DISPLAY_MIN.getCurrentValue(this);
			Number dmax = (Number)DISPLAY_MAX.getCurrentValue(this);
			
			// Equal limits fail. Values are compared after truncation to long, so a min of 2.1 and
			// a max of 2.9 also fail.
			if (vmin.longValue() >= vmax.longValue()) {
				error = error + Messages.getString("consistency.check.min.max.objvalue.error");
			}
			
			if (dmin.longValue() >= dmax.longValue()) {
				// Both messages are joined by CRLF into one ERROR status.
				if (!error.equals("")) error = error + "\r\n";
				error = error + Messages.getString("consistency.check.min.max.dspvalue.error");
			}
		}
		
		return error.equals("") ? Status.OK_STATUS : Util.makeStatus(IStatus.ERROR, error, null);
	}

}
