package com.zennotec.ipp.core.objects;

/**
 * A GROUP ADDRESS FOLDER.
 * 
 */
public class GroupAddressFolder {
    // name if the fol has no GAs
    public static final String GA_FOL_NAME = "EmptyGAFol";
    // main group prop
    public static final String MAIN_GROUP_PROP = "$MAINGROUP";
    public static final String MAIN_GROUP_NAME_PROP = "$MAINGROUPNAME";

    // all known groups
    public static final String MAIN_STR = "MAIN";
    public static final String MIDDLE_STR = "MIDDLE";
    /**
     * type holds MAIN or MIDDLE, and setType maps any other value to MAIN.
     */
    public static final int MAIN = 0;
    public static final int MIDDLE = 1;

    /************************************************************************************************
     * Variables
     ***********************************************************************************************/
    private String name;
    private int address;

    // indication if this is a main group(0) or middlegroup(1)
    private int type;

    /**
     * Normalized by setKind to one of the three GroupAddress kinds.
     */
    private String kind = GroupAddress.EIB_KIND;

    // indicates if GA Main is dummy adress created internally
    private boolean isInternal = false;

    // indicates if this GA is middle group
    private boolean isMiddle = false;

    // indicates if this GAF has content(childeren)
    private boolean hasGAs = false;
    private GroupAddressFolder mainGAFol = null;

    /************************************************************************************************
     * Constructors
     ***********************************************************************************************/

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the object.
     * @param address
     *            The knx address.
     * @param kind
     *            the group kind, eib, cp, cp+eib
     */
    public GroupAddressFolder(String name, int address, int type, String kind) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.setKind(kind);
        // kind must be non-null here. isInternal is true only for CP_KIND, judged from the
        // argument as given.
        isInternal = kind.equals(GroupAddress.CP_KIND);
        // isMiddle is derived from type only here. Later, setType and setMiddle each change one
        // without the other.
        isMiddle = type == MIDDLE;
    }

    public GroupAddressFolder(String name, int address, int type) {
        // The kind is EIB, so isInternal starts false.
        this(name, address, type, GroupAddress.EIB_KIND);
    }

    /***********************************************************************************************
     * Public methods
     **********************************************************************************************/

    /**
     * get the name of this {@link GroupAddressFolder}
     * 
     * @return name of the {@link GroupAddressFolder} as a {@link String}
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GroupAddressFolder getMainGroup() {
        // Main folders always report no main group, even if one was stored earlier.
        return isMiddle ? mainGAFol : null;
    }

    public void setMainGroup(GroupAddressFolder mainGroup) {
        if (isMiddle) {
            // Ignored for main folders, so isMiddle must be true before the folder is linked.
            this.mainGAFol = mainGroup;
        }
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    /**
     * Get the folder type, {@link #MAIN} or {@link #MIDDLE}
     * 
     * @return the folder type
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        if (type != MAIN && type != MIDDLE) {
            // For example, 5 becomes 0, which is MAIN.
            type = 0;
        }
        this.type = type;
    }

    /**
     * Check if the group address was imported from index file.. or got downloaded
     * 
     * @return true if imported, false if not.
     */
    public boolean isImported() {
        return GroupAddress.EIB_KIND.equals(kind);
    }

    /**
     * Check if the group address is an internal address CP created.
     * 
     * @return
     */
    public boolean isInternal() {
        return isInternal;
    }

    /**
     * Set if the group address is a group address which is internally CP created.
     * 
     * @param isInternal
     *            true if and internal address CP created, false if imported.
     */
    public void setInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    /**
     * Check if this group address is a middle group address.
     * 
     * @return true if its a middle group address, false if its a main group address
     */
    public boolean isMiddle() {
        return isMiddle;
    }

    /**
     * Set if this group address is a middle group address or not.
     * 
     * @param isMiddle
     *            true if it is middle, false if it is mainaddress
     */
    public void setMiddle(boolean isMiddle) {
        this.isMiddle = isMiddle;
    }

    /**
     * Check if this group address fol has gas
     * 
     * @return true if it is has gas children, false if it hasnt
     */
    public boolean hasGAs() {
        return hasGAs;
    }

    /**
     * Set if this group address fol has ga addresses as its childeren(true) or not(false)
     * 
     * @param hasGAs
     *            true if it is has gas, false if it hasnt
     */
    public void setGAs(boolean hasGAs) {
        this.hasGAs = hasGAs;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        // A null or unknown kind becomes EIB_KIND.
        if (kind == null || !(kind.equals(GroupAddress.EIB_KIND) || kind
                .equals(GroupAddress.CP_KIND))
                && !kind.equals(GroupAddress.COMBINE_KIND)) {
            kind = GroupAddress.EIB_KIND;
        }
        this.kind = kind;
    }

    /**
     * Get the folder address as a string
     * 
     * @return address as {@link String}
     */
    public String getFolderAsString() {
        // Plain decimal, e.g. 3 gives "3", with none of the formatting
        // GroupAddress.getAddressAsString applies.
        return address + "";
    }

    /**
     * get a {@link String} representation of this {@link GroupAddressFolder}
     */
    public String toString() {
        // The hash code is included to tell apart folders whose fields are equal.
        return "GA Folder name : " + name + ", address : " + address + ", "
                + (mainGAFol != null ? "MAIN FOL ADRS : " + mainGAFol.getAddress() : "")
                + ", type : " + type + ", isImported : " + isImported() + ", isInternal : "
                + isInternal + ", kind : " + kind + ", hasChildren : " + hasGAs + ", hash : "
                + hashCode();
    }

}
