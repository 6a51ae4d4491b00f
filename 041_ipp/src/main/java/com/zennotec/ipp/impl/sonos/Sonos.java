/*
 * Represents the Sonos add-on application and keeps its room settings in a configuration node
 * tree. The static initializer loads the property metadata, and the first constructed instance
 * builds the per-room data point descriptors and room properties. isValid checks the configured
 * rooms for duplicate addresses and blank names. iObjectStateChanged turns data point
 * group-address changes into datatype properties and asks for a repaint. Room settings are read
 * through getRoomConfigurations and written through setRoomConfigurations, which runs a
 * StoreConfigurationOperation that snapshots the whole node tree so that undo can restore it.
 */
package com.zennotec.ipp.impl.sonos;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.Type;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;
import com.zennotec.ipp.sonos.Messages;
import com.zennotec.ipp.sonos.RoomData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

public class Sonos extends AlwaysPresentApplication {

	/**
	 * Serves both as the MetaDataManager key and as the resource file prefix, e.g. PKG_PATH +
	 * "/Sonos_properties.xml".
	 */
	private static final String GENERIC_ID = "Sonos";
	public static final String PKG_PATH = "/com/zennotec/ipp/impl/sonos";
	static final String APP_SAVE_PATH = "singletons";
	public static final String CONFIG_NAME = "CP-SONOS";
	public static final String ENABLER_PD_ID = "CP-ADDAPPS.SONOS_ACTIVE";

	public static final String ROOM = "ROOM";
	public static final String NAME = "NAME";
	private static final String ADDRESS = "ADDRESS";

	/**
	 * Filled once by the static initializer; iObjectStateChanged requests a repaint when a changed
	 * descriptor is in this list.
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

	/**
	 * Its length is cut off the front of a data point id to get the number part, e.g.
	 * "CP-SONOS.DATA_POINTS.DP11" gives "DP11" and then the property "$DP11_DATATYPE".
	 */
	private static final String DP_PREFIX = "CP-SONOS.DATA_POINTS.";

	static {
		// Load the Project's internal PDs into the CP MetaData Manager with ID GENERIC_ID
		MetaDataManager.load(GENERIC_ID, Sonos.class.getResourceAsStream(PKG_PATH + "/" + GENERIC_ID + "_properties.xml"),
				Sonos.class.getResourceAsStream(PKG_PATH + "/" + GENERIC_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
		// Must run after MetaDataManager.load, because it reads the group that load registers
		// under GENERIC_ID.
		fillGuiMutators((PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID), guiMutators);
		PropertyDescriptorGroup extAppsGroup = (PropertyDescriptorGroup)MetaDataManager.get("AdditionalApplications.dialog.externalapps");
		// Adds the enabler property to the external applications dialog group, so the app can be
		// switched on there.
		extAppsGroup.addProperty(ENABLER_PD_ID);
	}

	/**
	 * getAdditionalConfigurations wraps this array with Arrays.asList, so the returned list is
	 * fixed-size and backed by the array.
	 */
	private static final  String[] ADD_CFGS = { "sonos" };

	public Sonos() throws IPPObjectOperationException {
		this(null, false);
	}

	/**
	 * Static, so only the first Sonos constructed builds the data point descriptors and room
	 * properties; every later instance skips that step.
	 */
	private static boolean initedDPS = false;

	public Sonos(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, libraryTemplate);
		setIppProperty("IPP.HideInLibrary", Boolean.TRUE);

		initConfiguration();
		if (!initedDPS) {
			// Data points are created before the room properties; both read the maximum room count
			// from the ROOM descriptor.
			initDataPointDescriptors();
			initRoomPDs();
			initedDPS = true;
		}
	}

	protected String getAppSavePath() {
		return APP_SAVE_PATH;
	}

	protected String getCfgName() {
		return CONFIG_NAME;
	}

	protected String getGenericID() {
		return GENERIC_ID;
	}

	public String getPDName() {
		return ENABLER_PD_ID;
	}

	protected PropertyDescriptor getNamePD() {
		return (PropertyDescriptor)MetaDataManager.get(cfgName + "." + "TITLE");
	}

	public String getGroup() {
		return "Sonos.localizedGroup";
	}

	public String getLocalizedGroup() {
		return getGroup() == null? null : Messages.getString(getGroup());
	}

	public boolean hasCustomEditor() {
		return false;
	}

	public boolean isCompact() {
		return false;
	}

	public Status isValid() {
		// The room count property must be present and parse as an integer; a null value would make
		// toString throw.
		int roomCount = Integer.parseInt(getProperty(CONFIG_NAME + "." + ROOM).toString());
		String errorMessage = "";
		List<String> addresses = new LinkedList<String>();
		// Rooms are numbered from 1, so loop index i checks the properties of ROOM(i+1).
		for (int i=0; i<roomCount; i++) {
			Object property = getProperty(CONFIG_NAME + "." + ROOM + (i+1) + "." + ADDRESS);

			if (property!=null) {
				property = ((String)property).trim();
				// Blank addresses are skipped, so several rooms may leave the address empty
				// without an error.
				if (!property.equals("")) {
					// Only later duplicates are reported. If rooms 1 and 3 share an address, the
					// error names room 3 only.
					if (addresses.contains(property)) {
						errorMessage += Messages.format("consistency.check.error.duplicate.address", new Object[]{(Integer)(i+1)});
						errorMessage += System.getProperty("line.separator");
					} else {
						addresses.add((String)property);
					}
				}
			}

			property = getProperty(CONFIG_NAME + "." + ROOM + (i+1) + "." + NAME);
			if ((property == null) || ((String)property).trim().equals("")) {
				errorMessage += Messages.format("consistency.check.error.invalid.room.name", new Object[]{(Integer)(i+1)});
				errorMessage += System.getProperty("line.separator");
			}
		}
		// Errors for all rooms are gathered into one message before a single ERROR status is
		// returned.
		if (!"".equals(errorMessage)) {
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		}
		return Status.OK_STATUS;
	}

	public void resetConfiguration() {

		// Remove any associated data
		CPResourceManager.delete(this);

		// Replace configuration
		Runnable op = new Runnable() {
			public void run() {
				configuration.clearAll();
				initConfiguration();
			}
		};
		// The backward batch brackets the update operation so the DoManager groups it as one step.
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();
	}

	public String getPluginId() {
		return "com.zennotec.ipp.sonos";
	}

	public List<String> getAdditionalConfigurations() {
		return Arrays.asList(ADD_CFGS);
	}

	public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
		// The AND gives 0 or 128, so the bit test works out like this: infoToPrint 0x81 prints the
		// table, while 0x01 returns null.
		if ((infoToPrint & 0x80) < 1) {
			return null;
		}
		List<IPrintData> printableTables = new ArrayList<IPrintData>();
		String tableHeader = getSubType() + " : " + ObjectUtil.getPath(this, '/');
		PrintTableData result = new PrintTableData(tableHeader, new String[] {com.zennotec.ipp.core.Messages.getString("printAll.property"), com.zennotec.ipp.core.Messages.getString("printAll.value")});
		// Widths for the property and value columns, in header order.
		result.setColWidths(new byte[] {70, 30});
		PropertyDescriptorGroup propDscrs = getPropertyDescriptors();
		// Fills the table from the dialog sub-groups of this object's descriptors.
		ObjectUtil.getGroupsData(this, propDscrs.getDialogSubGroups(), result, (byte) 2);
		printableTables.add(result);
		return printableTables;
	}

	public DefaultExpandComposite getParamsComposite(Composite parent, IObject wrapper) {
		return new SonosComposite(parent, this);
	}

	/**
	 * Handles two separate cases. Group-address changes on this object's data points update
	 * datatype properties. Descriptor changes on this object fire a repaint.
	 */
	@Override public void iObjectStateChanged(MetaDataEvent evt) {
		super.iObjectStateChanged(evt);
		if (evt.getSource() == null) return;

		if (evt.getSource() instanceof DataPointDescriptor && evt.getUpdated() == this &&
				(evt.getType() == MetaDataEvent.Type.GA_ADDED_EVENT || evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT)) {
			boolean add = evt.getType() == MetaDataEvent.Type.GA_ADDED_EVENT;
			DataPointDescriptor dpd = (DataPointDescriptor)evt.getSource();
			// On removal the datatype properties are kept while the data point still has at least
			// one address.
			if (!add && dpd.getAddresses(this).size() > 0) {
				return;
			}
			String dpNumber = dpd.getId().substring(DP_PREFIX.length());
			com.zennotec.ipp.core.properties.Type type = dpd.getDataType(this);
			com.zennotec.ipp.core.properties.Type.EIBType eibType = type.getEibType();
			// Only UINT8 and UINT16 data points get a datatype property; other EIB types leave the
			// properties untouched.
			if (eibType == com.zennotec.ipp.core.properties.Type.EIBType.UINT8 || eibType == com.zennotec.ipp.core.properties.Type.EIBType.UINT16) {
				setProperty("$" + dpNumber + "_DATATYPE", add? Byte.valueOf(type.getEibSubType()) : null);
				if (eibType == com.zennotec.ipp.core.properties.Type.EIBType.UINT8) {
					// The value format is 1 when the type's maximum is 255 and 2 for any other
					// maximum, e.g. 100; removal sets it to null.
					setProperty("$" + dpNumber + "_VALUE_FORMAT", add? Byte.valueOf((byte)(type.getMaxValue().intValue() == 255? 1 : 2)) : null);
				}
			}
		}

		if (!(evt.getSource() instanceof PropertyDescriptor)) {
			return;
		}
		PropertyDescriptor src = (PropertyDescriptor)evt.getSource();
		// Only descriptor-sourced events that update this object go on.
		if (evt.getUpdated() != this || evt.getSourceType() != MetaDataEvent.Source.PD) return;
		// A repaint is requested for listed GUI mutators and for numbered (per-room)
		// sub-properties; all other descriptors are ignored.
		if (!guiMutators.contains(src) && src.getNumberedParent() == null) {
			return;
		}

		IObjectEvent evt1 = new IObjectEvent(this, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
		fireIObjectEvent(evt1);
	}

	private void initConfiguration() {}

	/**
	 * Calls getSubProperties with a zero-based index for each possible room so that the ROOMn
	 * descriptors exist before initDefaultRoomName looks up ROOM(i+1).NAME.
	 */
	private void initRoomPDs() {
		PropertyDescriptor roomPD = (PropertyDescriptor)MetaDataManager.get(CONFIG_NAME + "." + ROOM);
		byte roomMax = (Byte)roomPD.getMaxValue(this);
		for (int i=0; i<roomMax; i++) {
			// Force associated instances to exist
			roomPD.getSubProperties(i);

			initDefaultRoomName(i+1);
		}
	}

	/**
	 * Index is 1-based. A name descriptor without a default gets e.g. "<Room3>" for index 3;
	 * exceptions from setDefaultValue are ignored.
	 */
	private void initDefaultRoomName(int index) {
		PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(CONFIG_NAME + "." + ROOM + index + "." + NAME);
		// Returns quietly when no descriptor exists for this room.
		if (pd == null) {
			return;
		}
		if (pd.getDefaultValue(this) == null) {
			try {
				pd.setDefaultValue("<Room" + index + ">");
			} catch (Exception e) {}
		}
	}

	/**
	 * Data points are numbered as 10 non-room points followed by one block of 50 per room, of
	 * which the first 28 are created. Room 2, item 1 gets 10 + 50 + 1 = 61; room 1, item 28 gets
	 * 38.
	 */
	private void initDataPointDescriptors() {
		List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
		int nonRoomDdps = 10;
		int dpdsPerRoomUsed = 28;
		int dpdsPerRoomTotal = 50;

		PropertyDescriptor roomPD = (PropertyDescriptor)MetaDataManager.get(CONFIG_NAME + "." + ROOM);
		byte roomMax = (Byte)roomPD.getMaxValue(this);

		for (int i=1; i<=roomMax; i++) {
			for (int k=1; k<=dpdsPerRoomUsed; k++) {

				int dpNumber = nonRoomDdps + ((i-1)*dpdsPerRoomTotal) + k;
				String dpName = getNode().getName() + ".DATA_POINTS.DP" + dpNumber;
				DataPointDescriptor dpd = ObjectUtil.getDescriptor(dps, dpName);
				// Descriptors that already exist in the list are kept as they are, so a second
				// call adds nothing new.
				if (dpd != null) {
					continue;
				}

				dpd = new DataPointDescriptor();
				dpd.setId(dpName);
				dpd.setDpNumber(dpNumber);
				// The display name combines the localized room prefix, the room number and the
				// per-item name key "data.point.name.k".
				dpd.setDataPointNameKey(Messages.getString("search.room.prefix") + " " + i + " " + Messages.getString("data.point.name." + k));

				dpd.setKnxFlagsEx(getKnxFlags(k));
				dpd.setType(DataPointDescriptor.DataPointType.IN);
				dpd.setDefaultDataType(getDefaultDataType(k));

				// The data point is only shown while the configured room count is at least this
				// room's number.
				dpd.setVisibleCondition("(${" + CONFIG_NAME + "." + ROOM + "} >= " + i + ")");

				dps.add(dpd);
			}
		}
	}

	/**
	 * Maps the per-room item index 1..28 to a KNX flag string; indices outside the listed cases
	 * get "T_PRI".
	 */
	private String getKnxFlags(int dpIndex) {
		switch (dpIndex) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 9:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			return "T_PRI | C_EN | W_EN";
		case 6:
		case 7:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			return "T_PRI | C_EN | R_EN | T_EN";
		case 8:
		case 10:
		case 27:
		case 28:
			return "T_PRI | C_EN | R_EN | W_EN | T_EN";
		default:
			return "T_PRI";
		}
	}

	/**
	 * Each index from 1 to 28 matches one case; any other index leaves typeName null before the
	 * MetaDataManager lookup.
	 */
	private com.zennotec.ipp.core.properties.Type getDefaultDataType(int dpIndex) {
		String typeName = null;
		switch (dpIndex) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 10:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
			typeName =  "TYPE.BIT";
			break;
		case 6:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			typeName = "TYPE.BYTE1.UNSIGNED";
			break;
		case 8:
			typeName = "TYPE.BYTE1.PERCENTAGE.UNSIGNED";
			break;
		case 9:
			typeName =  "TYPE.4BIT";
			break;
		case 11:
		case 12:
		case 13:
			typeName =  "TYPE.BYTE14.TEXT";
			break;
		case 14:
		case 15:
			typeName =  "TYPE.2BYTE.UNSIGNED";
			break;
		}
		return (com.zennotec.ipp.core.properties.Type)MetaDataManager.get(typeName);
	}

	/**
	 * Returns a map from room number (1-based) to address and name, using a count of 1 when the
	 * node has no ROOM property.
	 */
	protected Map<Integer, RoomData> getRoomConfigurations() {
		Map<Integer, RoomData> rooms = new HashMap<Integer, RoomData>();
		ConfigNode root = getNode();
		byte roomCount = 1;
		Object roomProperty = root.getProperty(ROOM);
		if (roomProperty != null) {
			// The count is stored as a Byte; internalStore writes it that way.
			roomCount = (Byte)roomProperty;
		}
		for (int i=1; i<=roomCount; i++) {
			ConfigNode roomNode = root.getChild(ROOM + i);
			// Reading has a side effect: missing ROOMn child nodes are created and attached to the
			// root.
			if (roomNode == null) {
				roomNode = new ConfigNode();
				roomNode.setName(ROOM + i);
				root.addChild(roomNode);
			}
			String ip = (String)roomNode.getProperty(ADDRESS);
			if (ip == null) {
				ip = "";
			}

			PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(CONFIG_NAME + "." + ROOM + i + "." + NAME);
			// The name comes from the descriptor's current value, not from the node, and a null
			// name becomes "".
			String name = (String)pd.getCurrentValue(this);
			if (name == null) {
				name = "";
			}

			RoomData data = new RoomData();
			data.ip = ip;
			data.name = name;

			rooms.put(i, data);
		}
		return rooms;
	}

	protected void setRoomConfigurations(Map<Integer, RoomData> toStore) {
		// The store operation runs between startGatherOperations and executeGatheredOperations, so
		// it is collected for this object.
		DoManager.getInstance().startGatherOperations(this);
		DoManager.getInstance().execute(new StoreConfigurationOperation(Messages.getString("store.rooms.operation"), this, toStore));
		DoManager.getInstance().executeGatheredOperations(this);
	}

	/**
	 * Writes each map entry into its ROOMn node, then sets the room count to the number of
	 * entries, so the keys are expected to run from 1 to n: keys {1,2,3} give a count of 3.
	 */
	private void internalStore(Map<Integer, RoomData> toStore, IObject obj) {
		ConfigNode root = obj.getNode();
		List<DataPointDescriptor> dps = obj.getPropertyDescriptors().getDps();
		PropertyDescriptor roomPD = (PropertyDescriptor)MetaDataManager.get(CONFIG_NAME + "." + ROOM);
		Set<Integer> indeces = toStore.keySet();
		for (Integer index : indeces) {
			RoomData data = toStore.get(index);
			ConfigNode node = root.getChild(ROOM + index);
			if (node == null) {
				node = new ConfigNode();
				node.setName(ROOM + index);
				root.addChild(node);
			}
			// Sub-properties use zero-based indexes, while map keys are room numbers, hence
			// index-1.
			roomPD.getSubProperties(index-1);
			overwriteConfiguration(node, data, dps, obj);
		}
		roomPD.setValue(obj, (byte)toStore.size());
	}

	private void overwriteConfiguration(ConfigNode node, RoomData data, List<DataPointDescriptor> dps, IObject obj) {

		// The address is written straight to the node, while the name goes through its
		// descriptor's setValue.
		node.setProperty(ADDRESS, data.ip);
		PropertyDescriptor namePD = (PropertyDescriptor)MetaDataManager.get(CONFIG_NAME + "." + node.getName() + "." + NAME);
		namePD.setValue(obj, data.name);

	}

	/*
	 * Undoable operation that overwrites the room configuration.
	 */
	class StoreConfigurationOperation extends AbstractOperation implements IDoManagerOperation {

		/**
		 * The operation owns the map passed in and reads it again on redo, so later changes to
		 * that map affect redo.
		 */
		private Sonos app;
		private Map<Integer, RoomData> toStore;
		/**
		 * A snapshot taken on execute and restored by undo.
		 */
		private ConfigNode oldConfiguration;

		public StoreConfigurationOperation(String label, Sonos app, Map<Integer, RoomData> toStore) {
			super(label);
			this.app = app;
			this.toStore = toStore;
			this.addContext(DoManager.getDefaultContext());
		}

		/**
		 * The snapshot must come before internalStore, otherwise undo would restore the new
		 * values.
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			storeData();
			internalStore(toStore, app);
			IObjectEvent evt1 = new IObjectEvent(app, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
			// fireIObjectEvent resolves to the enclosing Sonos instance, while the event names app
			// as its source.
			fireIObjectEvent(evt1);
			return Status.OK_STATUS;
		}

		/**
		 * Redo does not take a new snapshot, so a later undo restores the copy taken by the first
		 * execute.
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			internalStore(toStore, app);
			IObjectEvent evt1 = new IObjectEvent(app, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
			fireIObjectEvent(evt1);
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			resetData();
			IObjectEvent evt1 = new IObjectEvent(app, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
			fireIObjectEvent(evt1);
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return app;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			sb.append(app.getNode().getName());
			sb.append(']').append('[');
			sb.append(ObjectUtil.getPath(app, '/'));
			sb.append(']').append('[');
			sb.append("Overwrites room configuration");
			sb.append(']');
			return sb.toString();
		}

		/**
		 * The copy includes the DATA_POINTS subtree because copyDPs is true.
		 */
		private void storeData() {
			oldConfiguration = new ConfigNode();
			copy(app.getNode(), oldConfiguration, true);
		}

		private void resetData() {

			// Restore the saved configuration including its data points
			app.getNode().clearAll();
			// The snapshot holds the DATA_POINTS subtree, and the restore copies it back, so undo
			// rebuilds rooms, properties and the data point nodes.
			copy(oldConfiguration, app.getNode(), true);
		}

		/**
		 * Copies recursively by name, properties and children. A source with a null name returns
		 * before setName, so the destination keeps a null name.
		 */
		private void copy(ConfigNode src, ConfigNode dst, boolean copyDPs) {

			// Data points are only copied when requested
			if (!copyDPs && (src.getName() == null || src.getName().equals("DATA_POINTS"))) return;

			// Skip unnamed nodes
			if (src.getName() == null) return;
			dst.setName(src.getName());
			Enumeration<String> sourceProps = src.propertyKeys();
			if (sourceProps != null) {
				while (sourceProps.hasMoreElements()) {
					String key = sourceProps.nextElement();
					dst.setProperty(key, src.getProperty(key));
				}
			}
			int children = src.getChildrenCount();
			if (children > 0) {
				for (int i=0; i<children; i++) {
					ConfigNode srcChild = src.getChildAt(i);
					ConfigNode dstChild = new ConfigNode();
					copy(srcChild, dstChild, copyDPs);
					// Children left unnamed by the early returns in copy are dropped instead of
					// being attached.
					if (dstChild.getName() != null) {
						dst.addChild(dstChild);
					}
				}
			}
		}
	}
}
