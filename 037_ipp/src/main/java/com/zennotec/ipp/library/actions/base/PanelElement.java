package com.zennotec.ipp.library.actions.base;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

/**
 * This class represents a panel element with its EIB properties and group addresses
 */
public class PanelElement {

    /**
     * Constant String which represent the panel manufacturer ID
     */
    private static final String CP_MANFAC_ID = "CP-EIB.MANUFACTURER_ID";
    /**
     * Constant String which represent the panel name of the application
     */
    private static final String CP_APPL_NAME = "CP-EIB.APPL_NAME";
    /**
     * Constant String which represent the type of the device of the panel
     */
    private static final String CP_DEV_TYPE = "CP-EIB.DEVICE_TYPE";
    /**
     * Constant String which represent the name of the device of the panel
     */
    private static final String CP_DEV_NAME = "CP-EIB.DEVICE_NAME";
    /**
     * Constant String which represent the id of the order of the panel
     */
    private static final String CP_ORDER_INFO = "CP-EIB.ORDER_INFO";
    /**
     * Constant String which consist on the physical label of the panel
     */
    private static final String CP_PHYS_ADDR = "CP-EIB.PHYSICAL_ADDR";
    /**
     * Constant String which consist on the physical reference of the panel
     */
    private static final String CP_REF = "CP-EIB.REFERENCE";
    /**
     * Constant String which represent the panel media
     */
    private static final String CP_MEDIA = "CP-EIB.MEDIA";
    /**
     * Constant String which represent the system_id of the panel
     */
    private static final String CP_SYS_ID = "CP-EIB.SYS_ID";
    /**
     * Constant String which represents if the panel is a repeater
     */
    private static final String CP_REPEATER = "CP-EIB.$REPEATER";
    /**
     * Constant String which represents the filter table
     */
    private static final String CP_FILTER_TABLE = "CP-EIB.FILTER_TABLE";
    /**
     * The order info value of the panel type used as default.
     */
    private static final String DEFAULT_PANELTYPE_VALUE = "8136";
    /**
     * List with the properties which cannot be overwritten.
     */
    private static final List<String> READ_ONLY_PANEL_PROPS = Arrays
            .asList(new String[] {"CP-UPNP.FRIENDLY_NAME", PanelElement.CP_REF, "CP-EIB.FRIENDLY_NAME" });//$NON-NLS-1$ //$NON-NLS-2$
    /**
     * A vector of group addresses associated with the panel
     */
    private Vector<GroupAddress> addresses;
    /**
     * String which represents the manufacturer ID of the panel
     */
    private String manfacId;
    /**
     * String which the panel name of the application
     */
    private String applName;
    /**
     * String which the name of the device of the panel
     */
    private String devName;
    /**
     * String which represent the type of the device of the panel
     */
    private String devType;
    /**
     * String which represent the id of the order of the panel
     */
    private String orderId;
    /**
     * String which consist on the physical label of the panel
     */
    private String physAddr;
    /**
     * String which consist on the physical reference of the panel
     */
    private String ref;
    /**
     * String which represent the panel media
     */
    private String media;
    /**
     * String which represent the system_id of the panel
     */
    private String sysId;
    /**
     * Boolean which represents if the panel is a repeater
     */
    private Boolean repeater;
    /**
     * String which represents the filter tab of the panel
     */
    private String filterTab;

    /**
     * Every field stays null until a setter fills it, and updatePanel writes only the fields that
     * are not null.
     */
    public PanelElement() {

    }

    /**
     * This constructor is used to create a panel element which copies the properties of the source panel
     * 
     * @param panel
     *            Source of the copy of the new panel
     */
    public PanelElement(IPanel panel) {
        // A field is read only when its descriptor is registered, otherwise it stays null. A null
        // current value becomes "" so that isSameType can call equals on the five fields it
        // compares.
        PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_MANFAC_ID);
        if (pd != null) {
            this.manfacId = (String) pd.getCurrentValue(panel);
            if (this.manfacId == null) {
                this.manfacId = "";//$NON-NLS-1$
            }
        }
        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_APPL_NAME);
        if (pd != null) {
            this.applName = (String) pd.getCurrentValue(panel);
            if (this.applName == null) {
                this.applName = "";//$NON-NLS-1$
            }
        }
        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_DEV_NAME);
        if (pd != null) {
            this.devName = (String) pd.getCurrentValue(panel);
            if (this.devName == null) {
                this.devName = "";//$NON-NLS-1$
            }
        }
        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_DEV_TYPE);
        if (pd != null) {
            this.devType = (String) pd.getCurrentValue(panel);
            if (this.devType == null) {
                this.devType = "";//$NON-NLS-1$
            }
        }
        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_ORDER_INFO);
        if (pd != null) {
            this.orderId = (String) pd.getCurrentValue(panel);
            if (this.orderId == null) {
                this.orderId = "";//$NON-NLS-1$
            }
        }
        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_PHYS_ADDR);
        if (pd != null) {
            this.physAddr = (String) pd.getCurrentValue(panel);
            if (this.physAddr == null) {
                this.physAddr = "";//$NON-NLS-1$
            }
        }
        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_REF);
        if (pd != null) {
            this.ref = (String) pd.getCurrentValue(panel);
            if (this.ref == null) {
                this.ref = "";//$NON-NLS-1$
            }
        }
        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_MEDIA);
        if (pd != null) {
            this.media = (String) pd.getCurrentValue(panel);
            if (this.media == null) {
                this.media = "";//$NON-NLS-1$
            }
        }
        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_SYS_ID);
        if (pd != null) {
            this.sysId = (String) pd.getCurrentValue(panel);
            if (this.sysId == null) {
                this.sysId = "";//$NON-NLS-1$
            }
        }
        // Unlike the string fields, repeater gets no default. getBooleanFromIndex calls toString
        // on the value, so the current value must not be null here.
        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_REPEATER);
        if (pd != null) {
            this.repeater = getBooleanFromIndex(pd.getCurrentValue(panel));
        }

        pd = (PropertyDescriptor) MetaDataManager.get(PanelElement.CP_FILTER_TABLE);

        if (pd != null) {
            this.filterTab = (String) pd.getCurrentValue(panel);
            if (this.filterTab == null) {
                this.filterTab = "";//$NON-NLS-1$
            }
        }
        // Only the group addresses are kept, not the objects mapped to them. Their order follows
        // the key iteration of the returned map.
        Map<GroupAddress, List<IObject>> mappings = panel.getGroupAddressMappings();
        this.addresses = new Vector<GroupAddress>();
        for (GroupAddress address : mappings.keySet()) {
            GroupAddress groupAddress = address;
            this.addresses.add(groupAddress);
        }
    }

    /**
     * Sets the associate list of group addresses of this panel
     * 
     * @param adds
     *            The addresses vector
     */
    public void setAddresses(Vector<GroupAddress> adds) {
        // The vector is stored as given, so later changes by the caller show up in this element.
        this.addresses = adds;
    }

    /**
     * Set the manufacturer ID of the panel
     * 
     * @param manId
     *            The manufacturer id
     */
    public void setManfacID(String manId) {
        this.manfacId = manId;
    }

    /**
     * Sets the panel application name
     * 
     * @param name
     *            The application name
     */
    public void setApplName(String name) {
        this.applName = name;
    }

    /**
     * Sets the panel device name
     * 
     * @param name
     *            The device name
     */
    public void setDevName(String name) {
        this.devName = name;
    }

    /**
     * Sets the panel device type
     * 
     * @param type
     *            The device type
     */
    public void setDevType(String type) {
        this.devType = type;
    }

    /**
     * Sets the panel Order ID
     * 
     * @param id
     *            The order ID
     */
    public void setOrderId(String id) {
        this.orderId = id;
    }

    /**
     * Sets the panel physical address
     * 
     * @param addrs
     *            The physical address of this panel
     */
    public void setPhysAddr(String addrs) {
        this.physAddr = addrs;
    }

    /**
     * Sets refence of this panel
     * 
     * @param ref
     *            The peference value
     */
    public void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * Sets the panel media
     * 
     * @param media
     *            The media of this panel
     */
    public void setMedia(String media) {
        this.media = media;
    }

    /**
     * Sets the system ID of this panel
     * 
     * @param sysId
     *            The system ID
     */
    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    /**
     * Sets if this panel is a repeater or not
     * 
     * @param repeater
     *            The repeater boolean
     */
    public void setRepeater(Boolean repeater) {
        this.repeater = repeater;
    }

    /**
     * Sets the panel filter table
     * 
     * @param filterTab
     */
    public void setFilterTab(String filterTab) {
        this.filterTab = filterTab;
    }

    /**
     * Return the associated addresses
     * 
     * @return A vector which contains the group addresses
     */
    public Vector<GroupAddress> getAddresses() {
        return this.addresses;
    }

    /**
     * Return the manufacturer Id
     * 
     * @return A string which represents the manufacturer ID of the panel
     */
    public String getManfacID() {
        return this.manfacId;
    }

    /**
     * Return the application name
     * 
     * @return A string which represents the application name of the panel
     */
    public String getApplName() {
        return this.applName;
    }

    /**
     * Return the device name
     * 
     * @return A string which represents the device name of the panel
     */
    public String getDevName() {
        return this.devName;
    }

    /**
     * Return the device type
     * 
     * @return A string which represents the device type of the panel
     */
    public String getDevType() {
        return this.devType;
    }

    /**
     * Return the Order ID
     * 
     * @return A string which represents the Order ID of the panel
     */
    public String getOrderId() {
        return this.orderId;
    }

    /**
     * Return the associated physical address
     * 
     * @return A string which represents the address of the panel
     */
    public String getPhysAddr() {
        return this.physAddr;
    }

    /**
     * Return reference of the panel
     * 
     * @return A string which represents the reference of the panel
     */
    public String getRef() {
        return this.ref;
    }

    /**
     * Return if the media
     * 
     * @return A string which represents the media of the panel
     */
    public String getMedia() {
        return this.media;
    }

    /**
     * Return system ID
     * 
     * @return A string which represents the system ID of the panel
     */
    public String getSysId() {
        return this.sysId;
    }

    /**
     * Return if this panel is a repeater
     * 
     * @return A boolean which confirms if the panel is a repeater or not
     */
    public Boolean getRepeater() {
        return this.repeater;
    }

    /**
     * Return the filter table
     * 
     * @return A string with the filter table of this panel
     */
    public String getFilterTab() {
        return this.filterTab;
    }

    /**
     * Returns whether the current panel and the received one are the same type or not, which only varies in physical address
     * If both panels belong to the same type, this method will return <code>true</code>, otherwise <code>false</code> will be returned
     * 
     * @param panel supposed equal type
     * @return <code>true</code> if the check was ok, <code>false</code> otherwise
     */
    public boolean isSameType(PanelElement panel) {
        // Physical address, reference, media, system ID, repeater and filter table are not
        // compared, so two panels that differ only in these count as the same type. This element's
        // five compared fields must not be null, while a null on the other panel simply gives
        // false.
        return this.devName.equals(panel.getDevName()) && this.manfacId.equals(panel.getManfacID())
                && this.applName.equals(panel.getApplName()) && this.devType.equals(panel.getDevType())
                && this.orderId.equals(panel.getOrderId());
    }

    /**
     * This method is used to update all the properties of the received panel with the doted in this <code>PanelElement</code>
     * The properties will be taken from the received properties, or from the default values defined in the resource file, if the received properties is <code>null</code>
     * 
     * @param panel The panel that will be loaded with the properties doted.
     * @param properties The properties from where to obtain the default values
     */
    public void updatePanel(IPanel panel, Properties properties) {
        // Null fields are skipped, so the panel keeps its current value for them. The order info
        // is written first because the lookup below reads it back from the panel's EIB node.
        if (this.orderId != null) {
            panel.setProperty(PanelElement.CP_ORDER_INFO, this.orderId);
        }
        if (this.manfacId != null) {
            panel.setProperty(PanelElement.CP_MANFAC_ID, this.manfacId);
        }
        if (this.applName != null) {
            panel.setProperty(PanelElement.CP_APPL_NAME, this.applName);
        }
        if (this.devName != null) {
            panel.setProperty(PanelElement.CP_DEV_NAME, this.devName);
        }
        if (this.devType != null) {
            panel.setProperty(PanelElement.CP_DEV_TYPE, this.devType);
        }
        if (this.physAddr != null) {
            panel.setProperty(PanelElement.CP_PHYS_ADDR, this.physAddr);
        }
        if (this.ref != null) {
            panel.setProperty(PanelElement.CP_REF, this.ref);
        }
        if (this.media != null) {
            panel.setProperty(PanelElement.CP_MEDIA, this.media);
        }
        if (this.sysId != null) {
            panel.setProperty(PanelElement.CP_SYS_ID, this.sysId);
        }
        if (this.repeater != null) {
            panel.setProperty(PanelElement.CP_REPEATER, this.repeater);
        }
        if (this.filterTab != null) {
            panel.setProperty(PanelElement.CP_FILTER_TABLE, this.filterTab);
        }

        // see if we were given properties. If not, then load the properties via the panel's order ID.
        // process this then.
        if (properties == null) {
            // When no properties are given, the type is found from the order info just written
            // above. If none matches, the type with DEFAULT_PANELTYPE_VALUE is used instead.
            List<Properties> typeProperties = loadPanelTypeProperties();
            properties = getPanelProperties(panel, typeProperties);
        }
        // The type defaults are applied after the fields. Any key present in the type file, unless
        // it is read-only, overwrites the value set above.
        updatePanelProperties(panel, properties);
    }

    /**
     * Creates a panel which consist on this panel element
     * 
     * @return A IPanel created from this panel element
     */
    public IPanel createrPanel() {

        // load the panel types
        List<Properties> typeProperties = loadPanelTypeProperties();

        // now locate a match based on the order id
        Properties match = null;
        // The first type file in panel_types.ini order whose order info equals this one wins.
        // Files without order info never match, and a null orderId matches nothing.
        for (Properties props : typeProperties) {
            String value = props.getProperty(PanelElement.CP_ORDER_INFO);
            if (value != null && value.equals(this.orderId)) {
                match = props;
                break;
            }
        }
        // if no panel type matches the order id, report the error and create nothing
        if (match == null) {
            MessageDialog.openErrorDialog(
                    LibraryArea.getAnyShell(),
                    Messages.getString("LibraryArea.Error"),
                    Messages.format("error.incorrect.panel.orderId", new String[] {this.devName, this.orderId }));
            Activator.getDefault().getLog().log(
                    new Status(IStatus.ERROR, "com.zennotec.ipp.library", "ORDER_ID: " + this.orderId
                            + " is not supported!", null, null));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return null;
        }
        // ok, now we've got a panel type which should be used to create the panel type.

        // get the panel object ID and construct a panel from the registr.
        String panelObjId = "com.zennotec.ipp.objects.panels.Panel" + match.getProperty("PANEL_TYPE_SIZE");
        IPanel basePanel = (IPanel) ObjectsRegistry.getObject(panelObjId);
        IPanel panel = null;
        try {
            // create(null) passes no listener, so nothing is notified of the new object.
            panel = (IPanel) basePanel.create(null);// no one to inform
        } catch (IPPObjectOperationException e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));//$NON-NLS-1$
            return null;
        }

        // finally update the panel properties
        updatePanel(panel, match);
        return panel;
    }

    /**
     * Returns a <code>Boolean</code> from a value, which may represent an index
     * 
     * @param value <b>Should</b> be a <code>String</code>, which could represent an <code>Integer</code> (or maybe not).
     * @return <code>Boolean.FALSE</code> for the index 1, <code>Boolean.TRUE</code> for the index 2, otherwise the value converted to a <code>Boolean</code>.
     */
    private static Boolean getBooleanFromIndex(Object value) {
        // Index 1 maps to FALSE and index 2 to TRUE. Any other number, and any non-numeric text,
        // goes through convertToType, where Boolean.valueOf gives TRUE only for "true" in any
        // case. For example "0" gives FALSE and "TRUE" gives TRUE. -1 marks "not a number".
        String possibleIndexString = value.toString();
        Boolean res = null;
        int index = -1;
        try {
            index = Integer.parseInt(possibleIndexString);
        } catch (NumberFormatException nfe) {
            // do nothing, handle later.
        }
        switch (index) {
        case 1:
            res = Boolean.FALSE;
            break;
        case 2:
            res = Boolean.TRUE;
            break;
        default:
            // A value that is not a String comes back unchanged from convertToType and must
            // already be a Boolean for this cast.
            res = (Boolean) convertToType(value, PropertyDescriptor.DataType.BOOLEAN);
            break;
        }
        return res;
    }

    /**
     * Converts the received <code>Object</code> to the received <code>DataType</code>.
     * 
     * @param value The value that will be converted.
     * @param type The type to which the value will be converted.
     * @return The received value converted to the given type. If the received value is <code>null</code> then <code>null</code> is returned. If the value is not a <code>String</code>, then the same value is returned, whitout error.
     */
    private static Object convertToType(Object value, PropertyDescriptor.DataType type) {
        // Only Strings are converted. A null value, a value that is not a String, a STRING target
        // or an unlisted type is returned unchanged. Numeric text that cannot be parsed throws
        // NumberFormatException from the Double constructor.
        if (value != null && value.getClass() == String.class && type != PropertyDescriptor.DataType.STRING) {
            // ok, so its a String for which there is a conversion to a certain type.
            switch (type) {
            case BIT:
                value = convertBitToBoolean((String) value);
                break;
            case BYTE:
                // Parsing goes through Double, so "3.7" gives 3. byteValue wraps, e.g. "200" gives
                // -56.
                value = new Double((String) value).byteValue();
                break;
            case UBYTE:
            case SHORT:
            case USHORT:
            case INT:
                // The fraction is truncated toward zero, e.g. "3.9" gives 3 and "-3.9" gives -3.
                value = new Double((String) value).intValue();
                break;
            case UINT:
                // UINT goes to long because its range does not fit an int, e.g. "4294967295" stays
                // positive.
                value = new Double((String) value).longValue();
                break;
            case FLOAT:
            case DOUBLE:
                value = Double.parseDouble((String) value);
                break;
            case BOOLEAN:
                value = Boolean.valueOf((String) value);
                break;
            }
        }
        // anything else will be returned as-is
        return value;
    }

    /**
     * Converts a <code>String</code> to a <code>Boolean</code>.
     * 
     * @param value The value to be converted. Should be <code>"0","1"</code> or a <code>Bolean</code> string.
     * @return <code>Boolean.TRUE</code> if the value is 1, the received value as <code>Boolean</code> object if it is not a number, <code>Boolean.FALSE</code> otherwise.
     */
    private static Boolean convertBitToBoolean(String value) {
        // -1 marks unparsable text, so the string "-1" is also treated as text and
        // Boolean.valueOf("-1") gives FALSE. Every number except 1 gives FALSE, e.g. "2".
        int number = -1;
        try {
            number = Integer.parseInt(value);
        } catch (Exception ex) {}

        Boolean res = null;
        if (number == -1) {
            res = Boolean.valueOf(value);
        } else {
            res = number == 1 ? Boolean.TRUE : Boolean.FALSE;
        }
        return res;
    }

    /**
     * Loads and returns an <code>ArrayList</code> of <code>Properties</code> objects containing the panel type properties.
     * 
     * @return a <code>List</code> containing <code>Properties</code> objecs, one for each panel type file. Never <code>null</code>.
     */
    private static List<Properties> loadPanelTypeProperties() {
        // The index lists one type file per line. Only lines ending in ".properties" are kept, and
        // this check runs before trimming, so a line with trailing blanks is dropped. Any failure
        // while reading the index yields an empty list.
        InputStream fromIni = null;
        List<String> names = null;
        try {
            fromIni = Project.class.getResourceAsStream("/panel_types/panel_types.ini");//$NON-NLS-1$
            names = new ArrayList<String>();
            Scanner s = new Scanner(fromIni);
            String line = null;
            while (s.hasNextLine()) {
                line = s.nextLine();
                if (line.endsWith(".properties")) {//$NON-NLS-1$
                    names.add(line.trim());
                }
            }
        } catch (Exception e) {
            return Collections.emptyList();
        } finally {
            MetaDataManager.tryClosing(fromIni);
        }

        // Each type file is loaded on its own, and one that fails is skipped silently, so the
        // result can be shorter than names. The list keeps index order, which decides which type
        // matches first.
        List<Properties> res = new ArrayList<Properties>(names.size());
        for (String name : names) {
            try {
                fromIni = Project.class.getResourceAsStream("/panel_types/" + name);//$NON-NLS-1$
                Properties p = new Properties();
                
                p.load(fromIni);
                res.add(p);
            } catch (Exception ex) {} finally {
                MetaDataManager.tryClosing(fromIni);
            }
        }

        return res;
    }

    /**
     * Returns the most suitable properties for the panel type, based on the EIB order info of the panel.
     * 
     * @param p The <code>Panel</code> for which to retrieve the panel properties.
     * @param typeProps The list of type properties which to search in.
     * @return <code>Properties</code> object containing meta data suitable for the panel type, or a default type if there is no panel type present which is suitable for this panel. Note this method could return <code>null</code> if there is no panel type loaded in the list.
     */
    private static Properties getPanelProperties(IPanel p, List<Properties> typeProps) {
        // The order info is read directly from the panel's EIB config node. This requires that
        // node name plus a dot to prefix CP_ORDER_INFO: a node named "CP-EIB" turns
        // "CP-EIB.ORDER_INFO" into the key "ORDER_INFO".
        String eibNodeName = PanelConfiguration.EIB.getName();
        ConfigNode eibBase = p.getNode(eibNodeName);

        Properties match = null;
        Properties defaultProps = null;

        String typeKeyInEibNode = PanelElement.CP_ORDER_INFO.substring(eibNodeName.length() + 1);
        String typeValInEibNode = (String) eibBase.getProperty(typeKeyInEibNode);

        // An exact match stops the search at once. The default type is remembered only as a
        // fallback, and if several files carry the default order info, the last one seen before
        // the loop ends is used.
        for (Properties props : typeProps) {
            String value = props.getProperty(PanelElement.CP_ORDER_INFO);
            if (value == null) {
                continue;// skip panel types without an order info
            }
            if (value.equals(typeValInEibNode)) {
                match = props;
                break;
            } else if (DEFAULT_PANELTYPE_VALUE.equals(value)) {
                defaultProps = props;
            }
        }
        if (match == null) {
            match = defaultProps;// this could be null...
        }

        return match;
    }

    /**
     * Sets the given default values into the EIB and UPNP configuration nodes of the panel.
     * 
     * @param p The panel to set into.
     * @param match The default values to set.
     */
    private static void updatePanelProperties(IPanel p, Properties match) {
        // Both nodes get the same properties. Each node takes only the keys that start with its
        // own name.
        updatePanelProperties(p.getNode(PanelConfiguration.EIB.getName()), match);
        updatePanelProperties(p.getNode(PanelConfiguration.UPNP.getName()), match);
    }

    /**
     * Sets the default values found in the properties, into the given configuration node.
     * 
     * @param node The configuration node to use to set the property values.
     * @param props The instructions as to how to set the properties.
     */
    private static void updatePanelProperties(ConfigNode node, Properties props) {
        String cfgName = node.getName();
        for (Object k : props.keySet()) {
            String key = (String) k;
            if (key.startsWith(cfgName)) {
                String value = props.getProperty(key);
                // The node's name and the dot are stripped, e.g. "CP-EIB.MEDIA" becomes "MEDIA"
                // for the node "CP-EIB". The read-only test below uses the full key k, because
                // READ_ONLY_PANEL_PROPS holds prefixed names.
                key = key.substring(cfgName.length() + 1);
                // only set a value if its not in the read-only list.
                if (!READ_ONLY_PANEL_PROPS.contains(k)) {
                    node.setProperty(key, value);
                }
            }
        }
    }
}
