/*
 * Models a room drawn on a floor plan screen. It is a property-backed editor object whose outline,
 * name position and state-indicator position live in a RoomData and are mirrored into its
 * configuration node in config-system coordinates. Static converters scale each coordinate between
 * designer and config-system space, and choose the second factor pair only when the type is PLAN5.
 * setRoomGUI pushes GUI geometry into properties, loadRoomData builds a RoomData from a node and
 * then calls setRoomGUI, and saveInClipboard and loadFromClipboard carry a room through an XML zip
 * entry. Metadata is loaded once per class, and metadata events that hit a GUI-mutating descriptor
 * update the state indicators and request a repaint.
 */
package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.impl.objects.operations.PB1Switch;
import com.zennotec.ipp.objects.screens.fp.RoomData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class Room extends AbstractObject implements IOperation, MetaDataListener {

	/**
	 * Starts at -1 and is replaced in the constructor by getNextId; getInstanceID returns it
	 * whatever panel is passed.
	 */
	private int instanceId = -1;
	/**
	 * Null until setRoomGUI runs; getX, getY and the state-change handling dereference it, and
	 * updateRoomData does too when the node holds coordinate keys.
	 */
	private RoomData roomGUI;

	private static final int IPP_IMAGE_WIDTH_9 = 556;
	private static final int IPP_IMAGE_HEIGHT_9 = 295;
	private static final int IPP_IMAGE_WIDTH_12 = 744;
	private static final int IPP_IMAGE_HEIGHT_12 = 370;
	/**
	 * Designer-to-config-system factors: the _9 pair applies to every type except PLAN5, including
	 * null, and the _12 pair only to PLAN5.
	 */
	private static final double X_SCALE_CP_IPP_9 = 1.0593525179856116;
	private static final double Y_SCALE_CP_IPP_9 = 1.0779661016949154;
	private static final double X_SCALE_CP_IPP_12 = 1.3521505376344085;
	private static final double Y_SCALE_CP_IPP_12 = 1.518918918918919;
	/**
	 * Config-system-to-designer factors; with the _9 pair, 106 becomes round(100.06) = 100, giving
	 * back the designer value that produced 106.
	 */
	private static final double X_SCALE_IPP_CP_9 = 0.9439728353140917;
	private static final double Y_SCALE_IPP_CP_9 = 0.9276729559748428;
	private static final double X_SCALE_IPP_CP_12 = 0.7395626242544732;
	private static final double Y_SCALE_IPP_CP_12 = 0.6583629893238434;

	/**
	 * Node property keys: X and Y hold whole outlines as strings made by Util.getIntArrayAsString,
	 * while the name and state positions hold single Integers, as loadRoomData reads them.
	 */
	protected static final String X_COORD = "$X";
	protected static final String Y_COORD = "$Y";
	protected static final String X_NAME = "$NAME_X";
	protected static final String Y_NAME = "$NAME_Y";
	protected static final String X_STATE = "$STATES_X";
	protected static final String Y_STATE = "$STATES_Y";
	/**
	 * Values of the STATES property: 4 shows both indicators, 2 only the left, 3 only the right;
	 * 1, or any other value, shows neither.
	 */
	protected static final byte NO_STATE_DISPLAY = 1;
	protected static final byte LEFT_STATE_ONLY = 2;
	protected static final byte RIGHT_STATE_ONLY = 3;
	protected static final byte BOTH_STATES_DISPLAY = 4;
	/**
	 * STATE_SIZE values; only 2 selects the large indicator size, anything else the small one.
	 */
	protected static final byte SMALL_STATE_SIZE = 1;
	protected static final byte LARGE_STATE_SIZE = 2;
	/**
	 * Key under which the metadata is registered and later fetched by getPropertyDescriptors.
	 */
	protected static String genericId = "Room";
	/**
	 * Shared by all instances; filled once from the static block and used to decide which metadata
	 * events lead to a repaint.
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
	private static final String CFGNAME = "ROOM";
	private static final String NAME_PROP = "NAME";
	final static String GENERAL_TEXT_2_PD = "LINK_ID";

	static {
		// Runs once when the class loads: registers the descriptor XML and the properties file for
		// the current localization language under genericId, then walks the resulting group to
		// collect GUI mutators. Both resources use absolute paths resolved through PB1Switch's
		// class.
		MetaDataManager.load(
				genericId,
				PB1Switch.class
						.getResourceAsStream("/com/zennotec/ipp/objects/screens/Room.xml"),
				PB1Switch.class.getResourceAsStream("/com/zennotec/ipp/objects/screens/Room_"
						+ MetaDataManager.getLocalizationLanguage()
						+ ".properties"));
		setGuiMutators((PropertyDescriptorGroup) MetaDataManager
				.get(genericId));
	}

	protected String id; // the type ID

	/**
	 * Clears IS_ROOT and $UPDATED, names the config node ROOM and gives the room a default name of
	 * the localized prefix plus the next free number, so prefix P and number 2 give P2. The number
	 * comes from the active editor's panel, not from the parent argument, and the room registers
	 * as a weak metadata listener.
	 */
	public Room(IGenericContainer parent) {
		super(parent, -1);
		setProperty("IS_ROOT", null); //$NON-NLS-1$
		setProperty("$UPDATED", null); //$NON-NLS-1$
		// Must come before setName, which appends this number.
		this.instanceId = getNextId();
		configuration.setName(CFGNAME);
		setName(Messages.getString("room.name") + instanceId);
		setIppProperty("com.zennotec.ipp.objects.operations.libicon",
				"IP_LB_CF_compact_1col.png");
		MetaDataManager.addWeakMetaDataListener(this);

	}

	/**
	 * Used by create and loadFromClipboard, which attach the parent or configuration afterwards.
	 */
	public Room() {
		this(null);
	}

	/**
	 * @return the x-coordinate of the room GUI
	 */
	public String getX(CSType type) {
		// Converts each outline x from designer to config-system space with the factors for type,
		// then formats the array as a string.
		int[] res = getCPxArray(type, roomGUI.getX());
		return Util.getIntArrayAsString(res);
	}

	/**
	 * @param roomX
	 *            Coordinates in IPP Designer
	 * @return coordinates in ConfigSystem
	 */
	public static int[] getCPxArray(CSType type, int[] roomX) {
		// The result has the input's length, so an empty array gives an empty array.
		int[] res = new int[roomX.length];
		for (int i = 0; i < roomX.length; i++) {
			res[i] = convertIPPxToCPx(type, roomX[i]);
		}
		return res;
	}

	/**
	 * @param roomXcp
	 * - in config system
	 * @return local version
	 */
	public static int[] getIPPxArray(CSType type, int[] roomXcp) {
		int[] res = new int[roomXcp.length];
		for (int i = 0; i < roomXcp.length; i++) {
			res[i] = convertCPxToIPPx(type, roomXcp[i]);
		}
		return res;

	}

	/**
	 * @param roomYcp
	 * - in config system
	 * @return local version
	 */
	public static int[] getIPPyArray(CSType type, int[] roomYcp) {
		int[] res = new int[roomYcp.length];
		for (int i = 0; i < roomYcp.length; i++) {
			res[i] = convertCPyToIPPy(type, roomYcp[i]);
		}
		return res;

	}

	/**
	 * @return the y-coordinate of the room GUI
	 */
	public String getY(CSType type) {
		int[] res = getCPyArray(type, roomGUI.getY());
		return Util.getIntArrayAsString(res);
	}

	/**
	 * @param roomY
	 *            Coordinates in IPP designer
	 * @return coordinates in ConfigSystem
	 */
	public static int[] getCPyArray(CSType type, int[] roomY) {
		int[] res = new int[roomY.length];
		for (int i = 0; i < roomY.length; i++) {
			res[i] = convertIPPyToCPy(type, roomY[i]);
		}
		return res;
	}

	public void removeControlListener(ControlListener listener) {
	}

	/**
	 * Builds a copy: the parent is attached only when it is a FloorPlan, which also refreshes that
	 * plan's configuration, and the configuration node is copied whenever parent is non-null.
	 * Pasting into this room's own parent clears the copy's data point addresses; a null parent
	 * returns a fresh default room.
	 */
	public IObject create(IGenericContainer parent)
			throws IPPObjectOperationException {
		Room nw = new Room();
		if (parent != null) {

			if (parent instanceof FloorPlan) {
				nw.setParent(parent);
			}
			Util.copyConfigNode(this.getNode(), nw.getNode());

			if (parent == this.getParent()) {
				nw.removeDPs();
			}
		}

		return nw;
	}

	/**
	 * Remove the DPs when copying within the same parent.
	 */
	protected void removeDPs() {
		List<DataPointDescriptor> dps = this.getPropertyDescriptors().getDps();
		for (DataPointDescriptor dpd : dps) {
			int size = dpd.getAddresses(this).size();
			// Removes from the highest index down so the indices still to be removed stay valid as
			// the list shrinks.
			for (int i = size - 1; i >= 0; i--) {
				dpd.remove(this, i);
			}
		}
	}

	public IObject createTemplate() {
		return null;
	}

	/**
	 * A room holds no children; each call returns a new empty vector.
	 */
	public Vector<IObject> getChildren() {
		return new Vector<IObject>(0);
	}

	public String getID() {
		return id;
	}

	public int getInstanceID(IPanel panel) {
		return instanceId;
	}

	public String getName() {
		// The name lives in property ROOM.NAME, the same key setName writes.
		return (String) getProperty(CFGNAME + "." + NAME_PROP);
	}

	public String getIppName() {
		return null;
	}

	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager
				.get(genericId);
	}

	public String getSubType() {
		return Messages.getString("room.name");
	}

	public Type getType() {
		return Type.OPERATION;
	}

	/**
	 * @see com.zennotec.ipp.core.objects.IOperation#isCrossReference()
	 */
	public boolean isCrossReference() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#isTemplate()
	 */
	public boolean isTemplate() {
		return false;
	}

	public void setTemplate(boolean template) {
	}

	@Override
	public Status isValid() {
		// A room without LINK_ID is invalid at once, before any panel lookup.
		if (getProperty(GENERAL_TEXT_2_PD) == null) {
			return Util
					.makeStatus(
							IStatus.ERROR,
							Messages.getString("ErrorMessageInvalidRoomNoLinkId") + " " + getName(), this); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Integer link_id = (Integer) getProperty(GENERAL_TEXT_2_PD);
		IPanel panel = ObjectUtil.getParentPanel(this);
		// Searches the panel's direct children and the children of direct containers; screens
		// nested deeper are not examined before the welcome screen check.
		Vector<IObject> children = panel.getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				IObject next = children.elementAt(i);
				if (next instanceof IScreen) {
					if (next.getInstanceID(panel) == link_id.intValue()) {
						return Status.OK_STATUS;
					}
				}
				if (next instanceof IContainer) {
					Vector<IObject> cChildren = next.getChildren();
					for (int j = 0; j < cChildren.size(); j++) {
						IObject cNext = cChildren.elementAt(j);
						if (cNext instanceof IScreen) {
							if (cNext.getInstanceID(panel) == link_id.intValue()) {
								return Status.OK_STATUS;
							}
						}
					}
				}

			}
		}
		// Check in welcome screen
		if (panel.getWelcomeScreen().getInstanceID(panel) == link_id
				.intValue())
			return Status.OK_STATUS;
		// Reached when no screen examined, the welcome screen included, has the linked instance
		// ID.
		return Util
				.makeStatus(
						IStatus.ERROR,
						Messages.getString("ErrorMessageInvalidRoomNoLinkId") + " " + getName(), this); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps)
			throws IllegalArgumentException {
		return null;
	}

	public IObject loadFromClipboard(File file)
			throws IllegalArgumentException {
		// Starts from a default room so an unreadable file still yields a Room; the IOException is
		// only logged.
		Room res = new Room();
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ConfigNode node = ConfigNode.fromXML(in);
			// Replaces the whole configuration with the parsed node before any property is read
			// from it.
			res.configuration = node;
			if (node != null) {
				Integer uid = (Integer) node
						.getProperty("IPP_UID");
				if (uid != null) {
					// The stored UID is handed to getNextIppInstanceId, which derives this copy's
					// own IPP instance ID from it.
					res.ippInstanceId = AbstractObject.getNextIppInstanceId(uid
							.intValue());
				}
				// Runs while roomGUI is still null, so only the property is written; setRoomGUI
				// inside loadRoomData later pushes the name into the GUI.
				res.setName((String) node.getProperty(NAME_PROP));
				res.setProperty("NAME_FONTSIZE",
						node.getProperty("NAME_FONTSIZE"));
				new StringTokenizer(
						(String) node.getProperty(X_COORD), ","); //$NON-NLS-1$
				// Converts the stored config-system geometry back to designer space with the
				// non-PLAN5 factors and installs the resulting RoomData.
				res.loadRoomData(node);
				Object linkID = node.getProperty(GENERAL_TEXT_2_PD); // LINK_ID
				if (linkID != null) {
					res.setProperty(
							GENERAL_TEXT_2_PD,
							linkID);
				}
				res.setProperty("STATES", node.getProperty("STATES"));
				res.setProperty("NAME_TEXTCOLOR",
						node.getProperty("NAME_TEXTCOLOR"));
				res.setProperty("NAME_ALIGNMENT",
						node.getProperty("NAME_ALIGNMENT"));
			}
		} catch (IOException ioe) {
			Util.log(IStatus.ERROR, "Failed to load from clipboard!", ioe);
		} finally {
			// Reached on success and failure alike, so the stream is closed on both paths.
			MetaDataManager.tryClosing(in);
		}
		return res;
	}

	public IObject loadFromTemplate(File file)
			throws IllegalArgumentException {
		return null;
	}

	public void save(IPanel panel, ZipOutputStream out) throws IOException {
	}

	public void saveAsTemplate(File file) {
	}

	public void saveAsTemplate(File file, boolean editTemplate) {
	}

	public void saveInClipboard(ZipOutputStream out) {
		ZipEntry zEntry = null;
		try {
			// Refreshes the node from the current GUI geometry before it is serialised, so the
			// clipboard entry holds current config-system coordinates.
			// The clipboard copy is converted with the 9-inch factors, which loadFromClipboard
			// reverses; the node's own coordinates are put back once it is written.
			Hashtable<String, Object> liveProperties = new Hashtable<String, Object>(getNode().getProperties());
			updateRoomData(getNode());
			// loadFromClipboard reads this UID to derive the pasted copy's instance ID; the entry
			// is named ROOM/<uid>.xml.
			getNode().setProperty("IPP_UID", ippInstanceId);
			zEntry = new ZipEntry("ROOM/" + ippInstanceId + ".xml");
			out.putNextEntry(zEntry);
			ConfigNode.toXML(getNode(), out);
			// putAll restores every value overwritten since the snapshot but leaves keys added
			// meanwhile, so IPP_UID stays on the node.
			getNode().getProperties().putAll(liveProperties);
			out.closeEntry();
			out.flush();
		} catch (IOException ioe) {
			Util.log(IStatus.ERROR,
					"Failed to save in clipboard CF: " + getNode().getName(), ioe);
		}
	}

	public void setCrossReference(boolean crossReference) {
	}

	public void setCrossReference(IPanel panel, boolean crossReference) {
	}

	/**
	 * @see com.zennotec.ipp.core.objects.IObject#setName(String)
	 */
	public void setName(String name) {
		// The property is always updated; the GUI label only once a RoomData is attached.
		setProperty(CFGNAME + "." + NAME_PROP, name);
		if (roomGUI != null)
			roomGUI.setName(name);
	}

	public void createComponent(Composite parent) {
	}

	public void dispose() {
	}

	/**
	 * Returns the smallest j of at least 1 such that no collected object is named prefix plus j;
	 * names P1 and P3 give 2. Candidates run to size + 1, so n names can never use them all and a
	 * number is found whenever a panel exists; 0 comes back only without an active project or
	 * panel. The method is synchronized on the class.
	 */
	private static synchronized int getNextId() {
		int instance = 0;
		Project active = Project.getActiveProject();
		if (active != null) {
			IObject iObj = EditorChanger.getActiveEditorObject();
			IPanel panel = getRoot(iObj);
			if (panel != null) {
				Vector<IObject> roomsV = new Vector<IObject>();
				// Welcome screen children are counted along with the rooms found in floor plans.
				roomsV.addAll(panel.getWelcomeScreen().getChildren());
				getAllRooms(panel, roomsV);

				for (int j = 1; j < roomsV.size() + 2; j++) { // give some more
																// ids
					boolean found = false;
					for (int i = 0; i < roomsV.size(); i++) {
						if ((Messages.getString("room.name") + j)
								.equals(roomsV.elementAt(i)
										.getName())) {
							found = true;
							break;
						}
					}
					if (found == false) {
						return j;
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Recursively get all the room IObject based on their location
	 * 
	 * @param parent
	 * @param rooms
	 *            collecting vector
	 */
	private static void getAllRooms(IObject parent, Vector<IObject> rooms) {
		// Collects the children of screens whose subtype config name is PLAN; other screens are
		// neither collected nor searched, while non-screen containers are searched recursively.
		for (IObject child : parent.getChildren()) {
			if (child instanceof IScreen) {
				if ("PLAN".equals(((CSType) ((IScreen) child)
						.getScreenSubType()).getConfigName())) {
					rooms.addAll(child.getChildren());
				}
			} else {
				if (child instanceof IContainer) {
					getAllRooms(child, rooms);
				}
			}
		}
	}

	/**
	 * Get the root panel from provided IObject (used for ID generation).
	 * 
	 * @param o
	 *            IObject in the hierarchy
	 * @return the root panel
	 */
	private static IPanel getRoot(IObject o) {
		// Walks up the parent chain to the first panel; returns null when o is null or no ancestor
		// is a panel.
		for (IObject tmp = o; tmp != null; tmp = tmp.getParent()) {
			if (tmp.getType() == Type.PANEL) {
				return (IPanel) tmp;
			}
		}
		return null;
	}

	public IOperation.LTKeys getLayoutKind() {
		return null;
	}

	public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex) {
		return null;
	}

	public String getDefaultButtonText(int buttonIndex) {
		return ""; //$NON-NLS-1$
	}

	public Image getDefaultButtonImage(int buttonIndex) {
		return null;
	}

	public PropertyDescriptor getPropertyDescriptor(
			IOperation.GeneralPDKeys generalKey) {
		// Maps GENERAL_NAME_PD to ROOM.NAME and GENERAL_TEXT_2_PD to ROOM.LINK_ID, then looks the
		// descriptor up by that composed ID.
		String id = null;
		switch (generalKey) {
		case GENERAL_NAME_PD:
			id = getID(NAME_PROP);
			break;
		case GENERAL_TEXT_2_PD:
			id = getID("BUTTON_TEXT_SAVE");
			id = getID(GENERAL_TEXT_2_PD);
			break;
		}
		return (PropertyDescriptor) MetaDataManager.get(id);
	}

	protected String getID(String name) {
		// Prefixes the config name, so NAME becomes ROOM.NAME.
		return CFGNAME + "." + name;
	}

	/**
	 * @see com.zennotec.ipp.core.objects.IObject#getSavePath()
	 */
	public String getSavePath() {
		return "multiples";
	}

	public void setParent(IGenericContainer parent) {
		// After the base class stores the parent, the owning floor plan rebuilds its
		// configuration; a null parent skips that step.
		super.setParent(parent);
		if (this.parent != null) {
			updateParentConfiguration();
		}
	}

	private void updateParentConfiguration() {
		// Handles both a direct FloorPlan parent and a ScreenProxy wrapping a FloorPlan; any other
		// parent is left alone.
		if (parent instanceof FloorPlan) {
			((FloorPlan) parent).updateConfiguration();
		} else if (parent instanceof ScreenProxy
				&& ((ScreenProxy) parent).realObject instanceof FloorPlan) {
			((FloorPlan) ((ScreenProxy) parent).realObject).updateConfiguration();
		}
	}

	/**
	 * @see com.zennotec.ipp.core.objects.IOperation#getDisplayableOperationName()
	 */
	public String getDisplayableOperationName() {
		return getName();
	}

	/**
	 * @see com.zennotec.ipp.core.objects.IOperation#resetConfiguration()
	 */
	public void resetConfiguration() {
		// NOT HERE FOR NOW
	}

	/**
	 * Add the gui mutators items from the descriptor group.
	 */
	private static void setGuiMutators(PropertyDescriptorGroup group) {
		// Depth first through editor subgroups, then dialog subgroups, then the group's own
		// properties; the contains check keeps each descriptor once even when several groups reach
		// it. Null groups and lists are skipped.
		if (group != null) {
			// editor groups
			List<PropertyDescriptorGroup> subGroups = group
					.getEditorSubGroups();
			if (subGroups != null) {
				for (PropertyDescriptorGroup g : subGroups) {
					setGuiMutators(g);
				}
			}
			// dialog groups
			subGroups = group.getDialogSubGroups();
			if (subGroups != null) {
				for (PropertyDescriptorGroup g : subGroups) {
					setGuiMutators(g);
				}
			}
			// properties
			List<PropertyDescriptor> props = group.getProperties();
			if (props != null) {
				for (PropertyDescriptor pd : props) {
					// get all the gui mutators
					if (pd.isGuiMutator() && !guiMutators.contains(pd)) {
						guiMutators.add(pd);
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zennotec.ipp.core.properties.MetaDataListener#iObjectStateChanged(com
	 * .bje.ipp.core.properties.MetaDataEvent)
	 */
	public void iObjectStateChanged(MetaDataEvent evt) {
		// when there is a change from the properties change we repaint the
		// state
		if (evt.getUpdated() == this && evt.getSource() != null
				&& guiMutators.contains(evt.getSource())) {
			// Only events aimed at this room whose source is a collected GUI mutator get here;
			// STATES and STATE_SIZE update the indicators, other mutators only cause the repaint
			// below.
			if (evt.getSource() instanceof PropertyDescriptor) {
				PropertyDescriptor pd = (PropertyDescriptor) evt.getSource();
				if (pd.getId().equals("ROOM.STATES")) {
					Object oValue = pd.getCurrentValue(this);
					if (oValue != null) {
						// Value 3 (right only) sets left false and right true; value 1 clears
						// both.
						byte value = ((Byte) oValue).byteValue();
						roomGUI.setStateLeft(value == Room.BOTH_STATES_DISPLAY
								|| value == Room.LEFT_STATE_ONLY);
						roomGUI.setStateRight(value == Room.BOTH_STATES_DISPLAY
								|| value == Room.RIGHT_STATE_ONLY);
					}
				} else if (pd.getId().equals("ROOM.STATE_SIZE")) {
					Object oValue = pd.getCurrentValue(this);
					if (oValue != null) {
						byte value = ((Byte) oValue).byteValue();
						roomGUI.setStateSize(value == Room.LARGE_STATE_SIZE);
					}
				}
			}
			// Fired for every mutator event on this room, even when the value is null or the
			// descriptor is neither state property.
			fireIObjectEvent(new IObjectEvent(null, this,
					IObjectEvent.Type.CF_REPAINT_REQUEST, -1));
		} else if (evt.getUpdated() == this
				&& evt.getType() == MetaDataEvent.Type.COPY_SETTINGS_EVENT) {
			// for Copy Settings we need to refresh these properties also
			Object oValue = this.getProperty("ROOM.STATES");
			if (oValue != null) {
				byte value = ((Byte) oValue).byteValue();
				roomGUI.setStateLeft(value == Room.BOTH_STATES_DISPLAY
						|| value == Room.LEFT_STATE_ONLY);
				roomGUI.setStateRight(value == Room.BOTH_STATES_DISPLAY
						|| value == Room.RIGHT_STATE_ONLY);
			}
			oValue = this.getProperty("ROOM.STATE_SIZE");
			if (oValue != null) {
				byte value = ((Byte) oValue).byteValue();
				roomGUI.setStateSize(value == Room.LARGE_STATE_SIZE);
			}

		}
	}

	public DefaultExpandComposite getParamsComposite(Composite parent, IObject wrapper) {
		return null;
	}

	public boolean isVisible(IPanel panel) {
		return true;
	}

	public String getPluginId() {
		return "com.zennotec.ipp.objects";
	}

	public boolean isScreenCompatible(IScreen screen) {
		return true;
	}

	/**
	 * Get the GUI rendering of the ROOM.
	 * 
	 * @return the roomGUI
	 */
	public RoomData getRoomGUI() {
		return roomGUI;
	}

	/**
	 * Set the GUI rendering of the ROOM.
	 * 
	 * @param type
	 * @param roomGUI
	 */
	public void setRoomGUI(CSType type, RoomData roomGUI) {
		// Stores the RoomData, then writes its outline, name position and state position into
		// properties in config-system coordinates using the factors for type, and finally pushes
		// the stored name into it. roomGUI must be non-null, since getX and getY dereference it.
		this.roomGUI = roomGUI;
		setProperty(X_COORD, getX(type));
		setProperty(Y_COORD, getY(type));
		setProperty(X_NAME, convertIPPxToCPx(type,
				roomGUI.getNameX()));
		setProperty(Y_NAME, convertIPPyToCPy(type,
				roomGUI.getNameY()));
		setProperty(X_STATE, convertIPPxToCPx(type,
				roomGUI.getStateX()));
		setProperty(Y_STATE, convertIPPyToCPy(type,
				roomGUI.getStateY()));
		roomGUI.setName(getName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IOperation#isPasteboardSupported()
	 */
	public boolean isPasteboardSupported() {
		return true;
	}

	/**
	 * Convert IPP dplan X coordinate to CP fplan X coordinate.
	 * 
	 * @param x
	 *            the X coordinate in IPP dplan
	 * @return the X coordinate in CS fplan
	 */
	protected static int convertIPPxToCPx(CSType type, int x) {
		// Designer x 100 becomes round(105.935) = 106 with the _9 factor, or round(135.215) = 135
		// for PLAN5.
		double X_SCALE = X_SCALE_CP_IPP_9;
		if (type == CSType.PLAN5) {
			X_SCALE = X_SCALE_CP_IPP_12;
		}
		return (int) Math.round(X_SCALE * x);
	}

	/**
	 * Convert IPP dplan Y coordinate to CP fplan Y coordinate.
	 * 
	 * @param y
	 *            the Y coordinate in IPP dplan
	 * @return the Y coordinate in CS fplan
	 */
	protected static int convertIPPyToCPy(CSType type, int y) {
		// Designer y 100 becomes round(107.797) = 108 with the _9 factor.
		double Y_SCALE = Y_SCALE_CP_IPP_9;
		if (type == CSType.PLAN5) {
			Y_SCALE = Y_SCALE_CP_IPP_12;
		}
		return (int) Math.round(Y_SCALE * y);
	}

	/**
	 * Convert CP fplan X coordinate to IPP dplan X coordinate.
	 * 
	 * @param x
	 *            the X coordinate in CP fplan
	 * @return the X coordinate in IPP dplan
	 */
	protected static int convertCPxToIPPx(CSType type, int x) {
		double X_SCALE = X_SCALE_IPP_CP_9;
		if (type == CSType.PLAN5) {
			X_SCALE = X_SCALE_IPP_CP_12;
		}
		// For PLAN5, config x 135 becomes round(99.84) = 100, reversing the PLAN5 example of
		// convertIPPxToCPx.
		return (int) Math.round(X_SCALE * x);
	}

	/**
	 * Convert CP fplan Y coordinate to IPP dplan Y coordinate.
	 * 
	 * @param y
	 *            the Y coordinate in CP fplan
	 * @return the Y coordinate in IPP dplan
	 */
	protected static int convertCPyToIPPy(CSType type, int y) {
		double Y_SCALE = Y_SCALE_IPP_CP_9;
		if (type == CSType.PLAN5) {
			Y_SCALE = Y_SCALE_IPP_CP_12;
		}
		// Config y 108 becomes round(100.19) = 100 with the _9 factor.
		return (int) Math.round(Y_SCALE * y);
	}

	/**
	 * Load info into the room GUI.
	 * 
	 * @param roomNode
	 *            the ROOM CF configuration node
	 */
	private void loadRoomData(ConfigNode roomNode) {
		// The outline arrives as strings, the positions as Integers and the two state values as
		// Bytes; any optional value that is missing leaves RoomData's default.
		String x = (String) roomNode.getProperty(Room.X_COORD);
		String y = (String) roomNode.getProperty(Room.Y_COORD);
		Object xName = roomNode.getProperty(Room.X_NAME);
		Object yName = roomNode.getProperty(Room.Y_NAME);
		Object xState = roomNode.getProperty(Room.X_STATE);
		Object yState = roomNode.getProperty(Room.Y_STATE);
		Object states = roomNode.getProperty("STATES");
		Object stateSize = roomNode.getProperty("STATE_SIZE");
		// convert coordinates
		RoomData rd = new RoomData(getIPPxArray(null, Util.getStringAsIntArray(x)),
				getIPPyArray(null, Util.getStringAsIntArray(y)));
		if (xName != null) {
			rd.setNameX(convertCPxToIPPx(null, ((Integer) xName).intValue()));
		}
		if (yName != null) {
			rd.setNameY(convertCPyToIPPy(null, ((Integer) yName).intValue()));
		}
		if (xState != null) {
			rd.setStateX(convertCPxToIPPx(null, ((Integer) xState).intValue()));
		}
		if (yState != null) {
			rd.setStateY(convertCPyToIPPy(null, ((Integer) yState).intValue()));
		}
		if (states != null) {
			byte value = ((Byte) states).byteValue();
			rd.setStateLeft(value == Room.BOTH_STATES_DISPLAY
					|| value == Room.LEFT_STATE_ONLY);
			rd.setStateRight(value == Room.BOTH_STATES_DISPLAY
					|| value == Room.RIGHT_STATE_ONLY);
		}
		if (stateSize != null) {
			byte value = ((Byte) stateSize).byteValue();
			rd.setStateSize(value == Room.LARGE_STATE_SIZE);
		}
		// A null type writes the geometry back with the same non-PLAN5 factors it was read with,
		// so 106 read as 100 is stored again as 106.
		setRoomGUI(null, rd);
	}

	private void updateRoomData(ConfigNode roomNode) {
		// Only keys already on the node are visited: coordinate keys are recomputed from the GUI
		// with non-PLAN5 factors, missing coordinate keys are not added, and other keys are set to
		// their current value.
		Hashtable<String, Object> props = roomNode.getProperties();
		Enumeration<String> keys = props.keys();
		String key = null;
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			if (key.equals(Room.X_COORD)) {
				int[] ix = roomGUI.getX();
				roomNode.setProperty(Room.X_COORD,
						Util.getIntArrayAsString(getCPxArray(null, ix)));
			} else if (key.equals(Room.Y_COORD)) {
				int[] iy = roomGUI.getY();
				roomNode.setProperty(Room.Y_COORD,
						Util.getIntArrayAsString(getCPyArray(null, iy)));
			} else if (key.equals(Room.X_NAME)) {
				int ixn = roomGUI.getNameX();
				// convert
				roomNode.setProperty(Room.X_NAME, convertIPPxToCPx(null, ixn));
			} else if (key.equals(Room.Y_NAME)) {
				int iyn = roomGUI.getNameY();
				// convert
				roomNode.setProperty(Room.Y_NAME, convertIPPyToCPy(null, iyn));
			} else if (key.equals(Room.X_STATE)) {
				int ixs = roomGUI.getStateX();
				// convert
				roomNode.setProperty(Room.X_STATE, convertIPPxToCPx(null, ixs));
			} else if (key.equals(Room.Y_STATE)) {
				int iys = roomGUI.getStateY();
				// convert
				roomNode.setProperty(Room.Y_STATE, convertIPPyToCPy(null, iys));
			} else {
				roomNode.setProperty(key, props.get(key));
			}
		}
	}

	public void loadResources(IPanel panel) {

	}
}
