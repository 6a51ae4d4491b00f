package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

/**
 * KNX audio operation.
 */
public class KNXAudio extends BasicOperation {

	/**
	 * Key under which this object's metadata is loaded and looked up. It is also part of the
	 * localization file name, e.g. language "en" gives "KNXAudio_en.properties".
	 */
	private static final String GENERIC_ID = "KNXAudio";

	// GUI mutator delegates to fill in
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

	/**
	 * Stripped from a data point id to get its short name, e.g. "CP-KNXAUDIO.DATA_POINTS.DP11"
	 * becomes "DP11". It must stay equal to cfgName + ".DATA_POINTS.", the form used to find DP11
	 * below.
	 */
	private static final String DP_PREFIX = "CP-KNXAUDIO.DATA_POINTS.";

	// the meta data for this object
	static {
		// read meta data on this object from XML file located in package
		MetaDataManager.load(
				GENERIC_ID,
				KNXAudio.class
						.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/KNXAudio_properties.xml"),
				KNXAudio.class
						.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/"
								+ GENERIC_ID
								+ "_"
								+ MetaDataManager.getLocalizationLanguage()
								+ ".properties"));
		// Must run after the load above, since it reads the group just registered under
		// GENERIC_ID. The list is static, so all instances share it.
		fillGuiMutators(
				(PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID),
				guiMutators);
	}

	/**
	 * Constructs a new <code>Operation</code>.
	 * 
	 * @throws IPPObjectOperationException
	 */
	public KNXAudio() throws IPPObjectOperationException {
		// Delegates with no parent and id -1 as a library template.
		this(null, -1, true);
	}

	/**
	 * Constructs a new <code>Operation</code> with the given instance id.
	 * 
	 * @param parent
	 *            the parent container
	 * @param id
	 *            the instance id of the object
	 * @param libraryTemplate
	 *            <code>true</code> if this is a template in the library,
	 *            <code>false</code> otherwise.
	 * @throws IPPObjectOperationException
	 */
	public KNXAudio(IGenericContainer parent, int id, boolean libraryTemplate)
			throws IPPObjectOperationException {
		super(parent, id, -1, libraryTemplate);
		height = 4;

		ConfigNode node = getNode();

		// Creates the first source entry. isValid counts sources from 1, so SOURCE1 is the first
		// it reads.
		ConfigNode source1 = new ConfigNode();
		source1.setName("SOURCE1");
		node.addChild(source1);

	}

	@Override
	protected void init() {
		// set the path in the package for %%ID% descriptions, like
		// "operations.0xF1.name:OPERATION_NAME"
		pkgPath = "/com/zennotec/ipp/impl/objects/operations";
		// set the generic id, this is the key to the MetaData (properties)
		// store and is a way to encapsulate the data about this object in
		// one place
		genericId = GENERIC_ID;
		// set the subtype of the operation
		subType = OperationConstants.GROUP_KNX;
		// set the default name key, this usually corresponds to the
		// %%ID property in the unzipped resource file for this object
		// and is the default name of the operation
		nameKey = "HEADLINE_TEXT";

		// set the configuration node prefix which is used to identify properties
		// belonging to this object in the configuration node tree for this
		// instance, this prefix is relative to this instances configuration
		// node and should be the same as the configuration
		// root node.
		cfgName = "CP-KNXAUDIO";

		// determine the icons used in the UI's library panel, room view etc.
		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png");

		setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_neutral_3.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_3_neutral.png");
		// set the default sizes in room view
		setIppProperty("com.zennotec.ipp.objects.operations.room.view9.def.size",
				IOperation.BubbleSize.SIZE_132_46);
		setIppProperty("com.zennotec.ipp.objects.operations.room.view12.def.size",
				IOperation.BubbleSize.SIZE_212_70);
	}

	/**
	 * Check consistency of this operation.<br>
	 * Reports an error for every source name that is longer than 12
	 * characters.
	 */
	@Override
	public Status isValid() {
		IPanel panel = ObjectUtil.getParentPanel(this);
		CPResourceManager manager = CPResourceManager.getInstance(panel);

		String errorMessage = "";

		PropertyDescriptor sourceCountPD = (PropertyDescriptor) MetaDataManager
				.get(cfgName + ".SOURCE");
		// The SOURCE descriptor must hold an Integer for this instance; a null value fails on
		// unboxing.
		int count = (Integer) sourceCountPD.getCurrentValue(this);
		// start from 1 as list fields' index starts from 1
		for (int i = 1; i <= count; i++) {
			// The key for i = 2 is "CP-KNXAUDIO.SOURCE2.NAME".
			String name = manager
					.get(this, cfgName + "." + "SOURCE" + i + ".NAME");

			// List size = 12
			if (name != null && name.length() > 12) {
				// Each overlong name adds its own line, so one status reports all of them.
				errorMessage += Messages.format(
						"consistency.check.error.knx.audio.long.name", new Object[] { name })
						+ " " + System.getProperty("line.separator");
			}
		}

		if (!"".equals(errorMessage)) {
			// All collected errors are returned in a single status.
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		}

		return Status.OK_STATUS;
	}

	/**
	 * Returns the general PropertyDescriptor for the given key, used in the UI
	 * for this object's Properties tab.
	 * 
	 * @param generalKey
	 *            the general key, as defined in
	 *            {@link com.zennotec.ipp.core.objects.IOperation.GeneralPDKeys}
	 * @return the MetaData PropertyDescriptor instance for the given key, or
	 *         <code>null</code> if none exists
	 */
	@Override
	public PropertyDescriptor getPropertyDescriptor(
			IOperation.GeneralPDKeys generalKey) {
		// Only the name key maps to a descriptor. For every other key, id stays null and the
		// lookup is made with null.
		String id = null;
		switch (generalKey) {
		case GENERAL_NAME_PD:
			id = getID("HEADLINE_TEXT");
			break;
		default:
			break;
		}
		return (PropertyDescriptor) MetaDataManager.get(id);
	}

	@Override
	protected List<PropertyDescriptor> getGuiMutators() {
		// Returns the shared static list filled once in the static initializer.
		return guiMutators;
	}

	/**
	 * Returns the object to use for the given property key of the given
	 * element.
	 * 
	 * @param internalKey
	 *            the property key of the property in this object's multiple
	 *            events fields, for example:
	 *            <code>&lt;...>.STATIC_BUTTON_KIND</code>
	 * @param element
	 *            the element identifier (0 = large left, 1 =large right, 2 =
	 *            small left, 3 = small right)
	 * @return <code>STATIC_BUTTON_TEXT</code> for the button kind of element 2,
	 *         <code>null</code> otherwise
	 */
	@Override
	public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int element) {
		// the button kind of element 2 is mapped to the static button text
		if (element == 2 && internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND)
			return IOperation.PDKeys.STATIC_BUTTON_TEXT;
		// in all other cases return null which stands for default behavior
		return null;
	}

	@Override
    public void iObjectStateChanged(MetaDataEvent evt) {
		// The base class handles the event first, even when the source is null.
		super.iObjectStateChanged(evt);

		if (evt.getSource() == null) {
			return;
		}

		// Only handles property changes made on this instance.
		if (evt.getUpdated() == this && evt.getSourceType() == MetaDataEvent.Source.PD) {
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			if (src.getId().equals(cfgName + ".VOLUME_CONTROL_TYPE")) {
				// workaround to allow undoable changing EIB_FLAGS
				// on properties of the received PD in DPS
				DoManager.getInstance().stopAddToHistoryState();
				Byte value = (Byte) src.getCurrentValue(this);
				List<DataPointDescriptor> dps = ((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID)).getDps();
				for (DataPointDescriptor dp : dps) {
					if (dp.getId().equals(cfgName + ".DATA_POINTS.DP11")) {
						// Volume control type 2 gives DP11 transmit, communication and priority
						// flags. Type 3 adds the write flag. Any other value leaves DP11's flags
						// unchanged.
						if (value.byteValue() == 2) {
							dp.setObjectKnxFlags(this,
									new DataPointDescriptor.KnxFlags[] { DataPointDescriptor.KnxFlags.T_EN,
											DataPointDescriptor.KnxFlags.C_EN, DataPointDescriptor.KnxFlags.T_PRI });
							
						}
						else if (value.byteValue() == 3) {
							dp.setObjectKnxFlags(this,
									new DataPointDescriptor.KnxFlags[] { DataPointDescriptor.KnxFlags.T_EN,
											DataPointDescriptor.KnxFlags.W_EN, DataPointDescriptor.KnxFlags.C_EN,
											DataPointDescriptor.KnxFlags.T_PRI });
						}
					}
				}

				DoManager.getInstance().startAddToHistoryState();
			}
		} else if (evt.getSource() instanceof DataPointDescriptor) {
			if (evt.getUpdated() == this &&
					(evt.getType() == MetaDataEvent.Type.GA_ADDED_EVENT || evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT)) {
				boolean add = evt.getType() == MetaDataEvent.Type.GA_ADDED_EVENT;
				DataPointDescriptor dpd = (DataPointDescriptor) evt.getSource();
				// On removal, only continue once the last address is gone. While addresses remain,
				// the data type settings are kept.
				if (!add && dpd.getAddresses(this).size() > 0)
					return;
				String dpNumber = dpd.getId().substring(DP_PREFIX.length());
				com.zennotec.ipp.core.properties.Type type = dpd.getDataType(this);
				com.zennotec.ipp.core.properties.Type.EIBType eibType = type.getEibType();
				
				// Only these data points mirror their data type into properties; all others are
				// ignored.
				if (dpNumber.equals("DP3") | dpNumber.equals("DP4") |dpNumber.equals("DP5") | dpNumber.equals("DP6") |
					dpNumber.equals("DP7") | dpNumber.equals("DP8") | dpNumber.equals("DP11") | dpNumber.equals("DP12") |
					dpNumber.equals("DP14") | dpNumber.equals("DP15") | dpNumber.equals("DP16") | dpNumber.equals("DP17") |
					dpNumber.equals("DP18") | dpNumber.equals("DP19") | dpNumber.equals("DP20") | dpNumber.equals("DP21")) {
					// For DP11 the key is "$DP11_DATATYPE". It is set from the EIB subtype on add
					// and cleared to null when the last address is removed.
					setProperty("$"+dpNumber+"_DATATYPE", add ? Byte.valueOf(type.getEibSubType()) : null);
					// The value format is only touched for UINT8 data points: 1 on add, null on
					// removal.
					if (eibType == com.zennotec.ipp.core.properties.Type.EIBType.UINT8){
						setProperty("$"+dpNumber+"_VALUE_FORMAT", add ? Byte.valueOf((byte)1) : null);
					}
				}
			}
		}
	}

}
