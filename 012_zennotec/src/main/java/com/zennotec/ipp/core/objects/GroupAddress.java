package com.zennotec.ipp.core.objects;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * A GROUP ADDRESS
 * 
 */
public class GroupAddress {
    // GA kinds
    public static final String EIB_KIND = "EIB";
    /**
     * Only these three strings are accepted as a kind; the constructor and setKind fall back to
     * EIB_KIND for anything else.
     */
    public static final String CP_KIND = "CP";
    public static final String COMBINE_KIND = "CP+EIB";

    // property that can be set.
    public static final String NAME_PROPERTY = "name";
    /**
     * Names passed to firePropertyChangedEvent. A type change is reported under FUNCTION_PROPERTY,
     * not TYPE_PROPERTY, because setType fires for the function it replaced.
     */
    public static final String ADDRESS_PROPERTY = "address";
    public static final String FUNCTION_PROPERTY = "function";
    public static final String TYPE_PROPERTY = "type";
    public static final String RELEASED_PROPERTY = "released";

    // all known subTypes.
    public final static int BIT1 = 1;
    /**
     * Subtypes run from 1 to 15. getSubFunction returns 0 when nothing matches, so 0 must stay
     * unused here.
     */
    public static final int BIT2 = 2;
    public static final int BIT4 = 3;
    public static final int BYTE1_SIGNED = 4;
    public static final int BYTE1_UNSIGNED = 5;
    public static final int BYTE1_SCENE = 6;
    public static final int BYTE2_SIGNED = 7;
    public static final int BYTE2_UNSIGNED = 8;
    public static final int BYTE2_FLOAT = 9;
    public static final int BYTE4_SIGNED = 10;
    public static final int BYTE4_UNSIGNED = 11;
    public static final int BYTE4_FLOAT = 12;
    public static final int TEXT = 13;
    public static final int TIME = 14;
    public static final int DATE = 15;

    // XML TAGs
    public static final String INFO_PROP = "$INFO";
    public static final String KIND_PROP = "$KIND";
    public static final String TYPE_PROP = "$TYPE";
    public static final String FUNCTION_PROP = "$FUNCTION";
    public static final String RELEASED_PROP = "$RELEASED";
    public static final String MAIN_NAME_PROP = "$MAINNAME";
    public static final String MIDDLE_NAME_PROP = "$MIDDLENAME";

    /************************************************************************************************
     * Variables
     ***********************************************************************************************/
    private String name;
    private int address;

    // the KNX data type, e.g. UINT1, UINT8, FLOAT
    private String type;

    private String function;

    // GA kind, one of EIB_KIND, CP_KIND, COMBINE_KIND
    private String kind = EIB_KIND;
    // indicates if GA is used(assigned to any object)
    private boolean isUsed = false;

    // indicates if GA is imported from index
    private boolean isImported = false;

    // indicates if GA is dummy adress created internally
    private boolean isInternal = false;
    /**
     * Changes go out as RELEASED_PROPERTY events through setReleased.
     */
    private boolean isReleased = false;
    /**
     * Localized default labels, kept until setMainName or setMiddleName replaces them.
     */
    private String mainName = Messages.getString("GroupAddress.mainGroup");
    private String middleName = Messages.getString("GroupAddress.middleGroup");

    // A {@link ArrayList} of Items addresses are assigned to
    ArrayList<IObject> assignedTo = new ArrayList<IObject>();
    // objects this address was unassigned from, which may still reference it
    ArrayList<WeakReference<?>> zombies = new ArrayList<WeakReference<?>>();

    // works like a reference counter. if an address is assigned, we add a +1 to this integer and if
    // it is unassigned we decrement it
    Hashtable<IObject, Integer> assignCount = new Hashtable<IObject, Integer>();

    // variable to fire property changed event on metadata
    private boolean doFireEvent = true;
    /**
     * Maps a type name to its default function, e.g. "UINT8" to "5.010". Types not listed get null
     * from getDefaultFunction.
     */
    public static Hashtable<String, String> defaultFunctions = new Hashtable<String, String>();
    static {
        defaultFunctions.put("UINT1", "1.001");
        defaultFunctions.put("UINT2", "2.001");
        defaultFunctions.put("UINT4", "3.007");
        defaultFunctions.put("UINT8", "5.010");
        defaultFunctions.put("UINT16", "8.001");
        defaultFunctions.put("BYTE3", "11.001");
        defaultFunctions.put("BYTE8", "29.010");
        defaultFunctions.put("FLOAT", "13.001");
        defaultFunctions.put("MAXDATA", "16.001");
    }

    /**
     * Display size per type name, e.g. "FLOAT" shows as "4 Byte". It uses the same keys as
     * defaultFunctions.
     */
    public static Hashtable<String, String> knxTypeNames = new Hashtable<String, String>();
    static {
        knxTypeNames.put("UINT1", "1 Bit");
        knxTypeNames.put("UINT2", "2 Bit");
        knxTypeNames.put("UINT4", "4 Bit");
        knxTypeNames.put("UINT8", "1 Byte");
        knxTypeNames.put("UINT16", "2 Byte");
        knxTypeNames.put("BYTE3", "3 Byte");
        knxTypeNames.put("BYTE8", "8 Byte");
        knxTypeNames.put("FLOAT", "4 Byte");
        knxTypeNames.put("MAXDATA", "14 Byte");
    }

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
     *            The type of the group address, can be {@link #EIB_KIND}, {@link #CP_KIND},
     *            {@link #COMBINE_KIND}.
     */
    public GroupAddress(String name, int address, String type, String function, String kind) {
        this.name = name;
        this.address = address;
        this.type = type;
        // A null function is treated as empty so the next line can pick the type's default.
        if (function == null) {
            function = "";
        }
        // For example, type "UINT1" with an empty function gives "1.001". An unlisted type leaves
        // the function null.
        function = function.equals("") ? getDefaultFunction(type) : function;
        this.function = function;
        if (kind != null && (kind.equals(EIB_KIND) || kind.equals(CP_KIND)
                || kind.equals(COMBINE_KIND))) {
            this.kind = kind;
        } else {
            // Only the parameter is overwritten here. this.kind keeps its EIB_KIND default, so a
            // null or unknown kind ends up as EIB_KIND.
            kind = EIB_KIND;
        }
    }

    /**
     * The kind is always EIB_KIND.
     */
    public GroupAddress(String name, int address, String type, String function) {
        this(name, address, type, function, EIB_KIND);
    }

    /***********************************************************************************************
     * Public methods
     **********************************************************************************************/

    /**
     * add a object to the list of the assigned objects.
     * 
     * @param object
     *            The object to add. must not be SCREEN is a FLOOR_PLAN_SCREEN
     * @param stacker
     *            the panel the object is assigned on; must have a parent
     */
    public void assignTo(IObject object, IPanel stacker) {
        // floor plan screens do not have real group addresses, only symbols
        if (stacker != null && (stacker == null || stacker.getParent() != null)) {
            // check if it is an Iscreen and if that IScreen is NOT a floor plan screen
            if (object instanceof IScreen) {
                // Reached only when stacker is non-null and has a parent; otherwise assignTo
                // changes nothing. Floor plan screens return before any bookkeeping, so they never
                // show up in assignedTo or assignCount.
                IScreen.Types type = ((IScreen) object).getScreenType();
                if (type == IScreen.Types.FLOOR_PLAN_SCREEN) {
                    return;
                }
            }

            // Duplicates are allowed. Assigning the same object twice adds a second list entry and
            // raises its count to 2.
            assignedTo.add(object);
            // check if it isnt a weakRef, else remove it from the zombie objects because this one
            // is being used!
            for (WeakReference<?> weakRef : zombies) {
                Object obj = weakRef.get();
                IObject realObj = null;
                if (obj instanceof IObject) {
                    realObj = (IObject) obj;
                } else if (obj instanceof IWrapper) {
                    realObj = ((IWrapper) obj).getRealObject();
                }

                if (realObj != null && realObj == object) {
                    // Breaking right after the remove keeps the for-each loop from throwing
                    // ConcurrentModificationException. At most one zombie entry is dropped.
                    zombies.remove(weakRef);
                    break;
                }
            }

            // now we add this object to the assign count
            // if it is a wrapper, unwrap it!!
            if (object instanceof IWrapper) {
                // assignCount is keyed by the unwrapped object, so a wrapper and its real object
                // share one count. assignedTo keeps the wrapper itself.
                object = ((IWrapper) object).getRealObject();
            }

            Integer tru = assignCount.get(object);
            // if already in the hashtable, get its value if not, make new one.
            if (tru != null) {
                tru = new Integer(tru + 1);
            } else {
                tru = new Integer(1);
            }
            // store the new value
            assignCount.put(object, tru);
            // This caches the list state only; isUsed() recomputes it and also checks the counts.
            isUsed = assignedTo.size() != 0 ? true : false;
        }
    }

    /**
     * remove the object from the assigned {@link ArrayList}
     * 
     * @param object
     *            The object to remove.
     */
    public void unassignFrom(IObject object) {
        // Only the first matching entry is removed, so an object assigned twice stays listed once.
        // An object not in the list changes nothing except the isUsed refresh at the end.
        if (assignedTo.remove(object)) {
            // if the selected object is a wrapper, unwrap!
            IObject objectToRemove = object instanceof IWrapper ? ((IWrapper) object)
                    .getRealObject() : object;

            Integer tru = assignCount.get(objectToRemove);
            // if already in the hashtable, get its value and decrement it
            if (tru != null && tru >= 1) {
                // A count never goes below 0, and an entry that reaches 0 stays in the table.
                // internalIsUsed ignores zero counts.
                tru = new Integer(tru - 1);
                // store the new value
                assignCount.put(objectToRemove, tru);
            }

            // now we also check if the zombie objects do not contain this object
            boolean isInZombieRefs = false;
            for (WeakReference<?> weakRef : zombies) {
                Object obj = weakRef.get();
                IObject realObj = null;
                if (obj instanceof IObject) {
                    realObj = (IObject) obj;
                } else if (obj instanceof IWrapper) {
                    realObj = ((IWrapper) obj).getRealObject();
                }

                if (realObj != null && realObj == object) {
                    isInZombieRefs = true;
                    break;
                }
            }

            // Each unassigned object is remembered once, as a weak reference. removeFromReferences
            // can then strip this address from its descriptors while it is still reachable.
            if (!isInZombieRefs) {
                // it is not yet in zombies objects, so we add it.
                zombies.add(new WeakReference<IObject>(object));
            }
        }
        // Runs even when the object was not in the list.
        isUsed = assignedTo.size() != 0 ? true : false;
    }

    /**
     * get a list of all the objects this Gaddress is assigned to
     * 
     * @return The objects it is assigned to. an {@link ArrayList} of {@link IObject}s
     */
    public ArrayList<IObject> getAssignments() {
        // This is the live list, not a copy. Changing it directly bypasses assignCount and
        // zombies.
        return assignedTo;
    }

    /**
     * Enables or disables firing metadata events when this {@link GroupAddress} changes.
     * 
     * @param fire
     *            fire events true or false?
     */
    public void setFireEvent(boolean fire) {
        // When false, the setters still change their fields but send no MetaDataEvent.
        doFireEvent = fire;
    }

    /**
     * get the root panel/screen etc. of this object.
     * 
     * @return IPanel is Roots panel/screen
     */
    public IPanel getRoot(IObject object) {
        // Walks parent and object up in step until a PANEL is reached. A cross-referenced step is
        // redirected to one of its references that has a parent, preferring one equal to the
        // object and matching it in being a wrapper or not. Returns null if the chain ends without
        // a panel.
        IObject parent = object;
        while (parent != null && parent.getType() != IObject.Type.PANEL) {
            if (parent.isCrossReference()) {
                List<IObject> crossRef = Project.getActiveProject().getAllCrossReferencesByType(
                        parent);

                if (crossRef != null) {
                    for (IObject ref : crossRef) {
                        // check is default parent is a valid one and not deleted, else loop through
                        // all and take first one
                        IObject defaultParent = ref.getParent();
                        if (defaultParent != null) {
                            // If no reference matches, the last reference with a parent is kept.
                            parent = ref;
                            // stop at the cross reference matching the object itself
                            if (((object instanceof IWrapper && parent instanceof IWrapper) || (!(object instanceof IWrapper) && !(parent instanceof IWrapper)))
                                    && object.equals(parent)) {
                                break;
                            }
                        }
                    }
                }
            }
            // The walk continues from the chosen reference's parent, not from the cross-referenced
            // object's own parent.
            parent = parent.getParent();
            object = object.getParent();
        }
        return (IPanel) parent;
    }

    /**
     * get the name of this {@link GroupAddress}
     * 
     * @return name of the {@link GroupAddress} as a {@link String}
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        String tmp = this.name;
        this.name = name;
        // The event carries the old name and is skipped when the name is unchanged.
        if (!tmp.equals(name)) {
            firePropertyChangedEvent(NAME_PROPERTY, tmp);
        }
    }

    /**
     * get the main name of this {@link GroupAddress}
     * 
     * @return main name of the {@link GroupAddressFolder} as a {@link String}
     */
    public String getMainName() {
        return mainName;
    }

    public void setMainName(String name) {
        mainName = name;
    }

    /**
     * get the middle name of this {@link GroupAddress}
     * 
     * @return middle name of the {@link GroupAddressFolder} as a {@link String}
     */
    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String name) {
        middleName = name;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        // a is unboxed in the comparison below, so the values compare numerically.
        Integer a = new Integer(this.address);
        this.address = address;
        if (a != address) {
            firePropertyChangedEvent(ADDRESS_PROPERTY, a);
        }
    }

    /**
     * get address formatted correctly as a string of this object
     * 
     * @return formatted address as {@link String}
     */
    public String getAddressAsString() {
        int groupAddressType = Project.getActiveProject().getGroupAddressType();
        // The project value 3 selects KnxUtil.toString; every other value uses to2DigitsString.
        if (groupAddressType == 3) {
            return KnxUtil.toString(address);
        }
        return KnxUtil.to2DigitsString(address);
    }

    /**
     * Get the address type of the address
     * 
     * @return the type name
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        String oldType = this.type;
        this.type = type;
        // Setting the first type over null keeps the function. A real change replaces the function
        // with the new type's default (null for unlisted types) and reports the old function, or
        // "" if it was null.
        if (oldType != null && !oldType.equals(type)) {
            String tmp = function;
            if (tmp == null) {
                tmp = "";
            }
            function = getDefaultFunction(type);
            firePropertyChangedEvent(FUNCTION_PROPERTY, tmp);
        }
    }

    public String getFunction() {
        // Fills a missing function from the type's default on first read and stores it.
        if ((function == null || function.equals("")) && !type.equals("")) {
            function = getDefaultFunction(type);
        }
        if (function == null) {
            function = "";
        } else {
            // cut of the user defined function name.
            int ind = function.indexOf(" ");
            // Only the part before the first space is returned, e.g. "1.001 Light" gives "1.001".
            // The field keeps the full text, which toString and getSubFunction see.
            if (ind != -1) {
                return function.substring(0, ind);
            }
        }
        return function;
    }

    public void setFunction(String function) {
        String tmp = this.function;
        this.function = function;
        // Moving away from a null function fires no event.
        if (tmp != null && !tmp.equals(function)) {
            firePropertyChangedEvent(FUNCTION_PROPERTY, tmp);
        }
    }

    /**
     * Check if the group address is in use.
     * 
     * @return true if in use, false if not
     */
    public boolean isUsed() {
        // Recomputed on every call and cached. toString prints the last cached value.
        isUsed = assignedTo.size() != 0 || internalIsUsed();
        return isUsed;
    }

    /**
     * convenience method to fetch list containing integers(counter) and check if there is any
     * integer bigger then 0.
     * 
     * @return true if there is any integer in list which is bigger then 0, false if not
     */
    private boolean internalIsUsed() {
        // this address is used if there are still entries in this hashtable with values bigger then
        // 0
        Collection<Integer> values = assignCount.values();
        for (Integer val : values) {
            // Zero counts left behind by unassignFrom are ignored here.
            if (val > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the group address was imported from index file.. or got downloaded
     * 
     * @return true if imported, false if not.
     */
    public boolean isImported() {
        return isImported;
    }

    /**
     * set if group address was imported from index file.
     * 
     * @param isImported
     *            true if imported/downloaded, false if its not.
     */
    public void setImported(boolean isImported) {
        this.isImported = isImported;
        // Importing forces EIB_KIND. Either call clears isInternal, so setInternal has to come
        // after setImported to keep an internal flag.
        if (isImported) {
            kind = EIB_KIND;
        }
        isInternal = false;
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
     * set if the group address is a group address which is internally CP created.
     * 
     * @param isInternal
     *            true if and internal address CP created, false if imported.
     */
    public void setInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    /**
     * check if there were zombies reference. this is if address is not used on all the objects he
     * was imported in but also not completely destroyed on the remaining zombie objects who are
     * still referencing this object.
     * 
     * @return true if there are zombie references, false if not
     */
    public boolean hasZombies() {
        // Counts entries even when their referents have already been collected.
        return zombies.size() != 0;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        // kind must not be null; any unknown value falls back to EIB_KIND.
        if (!(kind.equals(EIB_KIND) || kind.equals(CP_KIND))
                && !kind.equals(COMBINE_KIND)) {
            kind = EIB_KIND;
        }
        this.kind = kind;
    }

    /**
     * Get the subFunction of this address, one of the subType constants, 0 if unknown.
     */
    public int getSubFunction() {
        // Needs a non-null function and type. It matches by type first, then by the function's
        // text prefix, e.g. "UINT16" with "9.001" gives BYTE2_FLOAT. A blank function or no
        // matching branch gives 0.
        String f = function.trim();
        if (!f.equals("")) {
            if (type.equals("UINT1")) {
                return BIT1;
            } else if (type.equals("UINT2")) {
                return BIT2;
            } else if (type.equals("UINT4")) {
                return BIT4;
            } else if (type.equals("UINT8")) {
                if (f.startsWith("4.")) {
                    return BYTE1_UNSIGNED;
                } else if (f.startsWith("5.")) {
                    return BYTE1_UNSIGNED;
                } else if (f.startsWith("6.010")) {
                    return BYTE1_SIGNED;
                }
            } else if (type.equals("UINT16")) {
                if (f.startsWith("7.")) {
                    return BYTE2_UNSIGNED;
                } else if (f.startsWith("8.")) {
                    return BYTE2_SIGNED;
                } else if (f.startsWith("9.")) {
                    return BYTE2_FLOAT;
                }
            } else if (type.equals("BYTE3")) {
                if (f.startsWith("10.")) {
                    return TIME;
                } else if (f.startsWith("11.")) {
                    return DATE;
                }
            } else if (type.equals("FLOAT")) {
                if (f.startsWith("12.")) {
                    return BYTE4_UNSIGNED;
                } else if (f.startsWith("13.")) {
                    return BYTE4_SIGNED;
                } else if (f.startsWith("14.")) {
                    return BYTE4_FLOAT;
                }
            } else if (type.equals("MAXDATA") || type.equals("BYTE14")) {
                if (f.startsWith("16.")) {
                    return TEXT;
                }
            }
        }
        return 0;
    }

    /**
     * get a {@link String} representation of this {@link GroupAddress}
     */
    public String toString() {
        // Prints the raw function field, including any text after the space that getFunction
        // strips.
        return "GA name : " + name + ", address : " + getAddressAsString() + ", function : "
                + function + ", type : " + type + ", isImported : " + isImported
                + ", isInternal : " + isInternal + ", isUsed : " + isUsed + ", kind : " + kind;
    }

    /**
     * Sets whether this address is released.
     * 
     * @param released
     *            true if released, false if not
     */
    public void setReleased(boolean released) {
        boolean old = isReleased;
        isReleased = released;

        // Fires only on an actual change, passing the previous value.
        if ((old && !isReleased) || (!old && isReleased)) {
            firePropertyChangedEvent(RELEASED_PROPERTY, old);
        }
    }

    /**
     * Check if this address is released or not
     * 
     * @return true if released, false if not
     */
    public boolean isReleased() {
        return isReleased;
    }

    /**
     * Actually removes this address from all live objects it is also in and also removes it from
     * its internal zombie list that is referenced.
     * 
     */
    public void removeAddress() {
        // Walks backwards. assignedTo itself is not modified here, because removeGroupAddress only
        // edits descriptors.
        for (int i = assignedTo.size() - 1; i >= 0; i--) {
            IObject obj = assignedTo.get(i);
            // we need to unwrap if wrappers are used!
            if (obj instanceof IWrapper) {
                obj = ((IWrapper) obj).getRealObject();
            }

            // check if it is a multi assigned object, that is the same object is stored into the
            // assignedTo list multiple times! we dont need to delete it as often as it is added, we
            // should delete as much as the assignCount has registered..if it is 0 it is just 1 in
            // the assignedTo list
            int addCount = 0;
            Integer integer = assignCount.get(obj);
            if (integer != null) {
                addCount = (int) integer;
            }
            removeGroupAddress(obj);
            if (addCount > 1) {
                // Skips copies of the same object that sit directly below index i, at most
                // addCount - 1 of them. Copies further away are visited again and find nothing
                // left to remove. Counts of 0 or 1 leave i alone.
                while (addCount > 1 && i > 0) {
                    IObject prev = assignedTo.get(i - 1);
                    if (prev instanceof IWrapper) {
                        prev = ((IWrapper) prev).getRealObject();
                    }
                    if (prev != obj) {
                        break;
                    }
                    i--;
                    addCount--;
                }
            }
        }

        // After the live objects, the zombies are stripped as well.
        removeFromReferences();
    }

    /**
     * Removes the assigned address from the object. and this address from the list used by the
     * ACTUAL loaded object(loops through all dynamic properties)
     * 
     * @param obj
     *            object to remove address from.
     */
    private void removeGroupAddress(IObject obj) {
        // Panels keep their datapoints in editor subgroups; other objects keep them directly in
        // their descriptor group. Null descriptors mean there is nothing to remove.
        PropertyDescriptorGroup propDescriptors = obj.getPropertyDescriptors();
        if (propDescriptors != null) {
            List<DataPointDescriptor> dps = null;
            if (obj instanceof IPanel) {
                List<PropertyDescriptorGroup> editorSubGroups = propDescriptors
                        .getEditorSubGroups();
                for (int k = editorSubGroups.size() - 1; k >= 0; k--) {
                    dps = editorSubGroups.get(k).getDps();
                    removeGAFromObject(dps, obj);
                }
            } else {
                dps = propDescriptors.getDps();
                removeGAFromObject(dps, obj);
            }
        }
    }

    /**
     * @param dps
     *            the dps to loop..
     * @param changedObject
     *            the object to modify address from
     */
    private void removeGAFromObject(List<DataPointDescriptor> dps, IObject changedObject) {
        if (dps != null) {
            DataPointDescriptor dpd;
            for (int i = 0; i < dps.size(); i++) {
                dpd = dps.get(i);
                List<GroupAddress> addresses = dpd.getAddresses(changedObject);
                if (addresses != null) {
                    // Goes backwards so that removing index j does not shift the indices still to
                    // be checked.
                    for (int j = addresses.size() - 1; j >= 0; j--) {
                        if (addresses.get(j) == this) {
                            dpd.remove(changedObject, j);
                        }
                    }
                }
            }
        }
    }

    /**
     * zombies are objects that still use this address. we will loop over all of them and remove
     * their references.
     * 
     */
    public void removeFromReferences() {
        // Goes backwards by index so removing the current entry keeps lower indices valid. Entries
        // whose referent is gone, or is neither IObject nor IWrapper, stay in the list.
        for (int i = zombies.size() - 1; i >= 0; i--) {
            WeakReference<?> weakRef = zombies.get(i);
            Object obj = weakRef.get();
            IObject weakObj = null;
            if (obj instanceof IObject) {
                weakObj = (IObject) obj;
            } else if (obj instanceof IWrapper) {
                weakObj = ((IWrapper) obj).getRealObject();
            }
            if (weakObj != null) {
                removeGroupAddress(weakObj);
                // now finally remove the an entry from the zombieList when we referenced the zombie
                // object ;-)
                zombies.remove(weakRef);
            }
        }
    }

    public void removeFromReferences(IObject removedObject) {
        for (int i = zombies.size() - 1; i >= 0; i--) {
            WeakReference<?> weakRef = zombies.get(i);
            Object obj = weakRef.get();
            IObject weakObj = null;
            if (obj instanceof IObject) {
                weakObj = (IObject) obj;
            } else if (obj instanceof IWrapper) {
                weakObj = ((IWrapper) obj).getRealObject();
            }
            // Matches by identity against the unwrapped referent.
            if (weakObj != null && weakObj == removedObject) {
                removeGroupAddress(weakObj);
                // now finally remove the an entry from the zombieList when we referenced the zombie
                // object ;-)
                zombies.remove(weakRef);
            }
        }
    }

    /**
     * Change the address of this ga address for all assigned object.
     * 
     * @param oldAddress
     *            The old address, in case we need it
     */
    public void changeAddress(int oldAddress) {
        // get user,
        for (int i = 0; i < assignedTo.size(); i++) {
            // get all assigned objects, so we can find all groupaddress descriptor objects
            IObject obj = assignedTo.get(i);
            if (obj != null) {
                PropertyDescriptorGroup propDescriptors = obj.getPropertyDescriptors();
                // getPropertyDescriptors must not return null for assigned objects here;
                // removeGroupAddress checks for null, this does not.
                List<DataPointDescriptor> dps = propDescriptors.getDps();
                // only special stackable components can save more then just one sub panels GAs
                // if dps is not null ==> take it! -> dp
                if (dps != null) {
                    // set old GA, with new GA, do NOT create new GA, only change address only, this
                    // way we keep all the reference gasimalteanously in all objects it is used and
                    // assigned to.
                    DataPointDescriptor dp;
                    GroupAddress ga;
                    for (Iterator<DataPointDescriptor> iter = dps.iterator(); iter.hasNext();) {
                        dp = iter.next();

                        List<GroupAddress> addresses = dp.getAddresses(obj);
                        // important to go backwards, because we change things inside the dp by
                        // removal which will cause a problem going forward in the list
                        for (int j = addresses.size() - 1; j >= 0; j--) {
                            ga = addresses.get(j);
                            if (ga == this) {
                                // Putting this same instance back at index j keeps its position.
                                // No new GroupAddress is created, so every object keeps sharing
                                // this one with its new address.
                                dp.remove(obj, j);
                                dp.insert(obj, this, j);
                            }
                        }
                    }
                } else {
                    List<PropertyDescriptorGroup> editorSubGroups = propDescriptors
                            .getEditorSubGroups();
                    // no dps and no editor sub groups: go to the next object
                    if (editorSubGroups == null) {
                        // Only this object is skipped; objects later in assignedTo are still
                        // updated.
                        continue;
                    }
                    for (int k = 0; k < editorSubGroups.size(); k++) {
                        dps = editorSubGroups.get(k).getDps();
                        if (dps != null) {
                            DataPointDescriptor dp;
                            GroupAddress ga;
                            for (Iterator<DataPointDescriptor> iter = dps.iterator(); iter
                                    .hasNext();) {
                                dp = iter.next();

                                List<GroupAddress> addresses = dp.getAddresses(obj);
                                // important to go backwards, because we change things inside
                                // the
                                // dp by
                                // removal which will cause a problem going forward in the list
                                for (int j = addresses.size() - 1; j >= 0; j--) {
                                    ga = addresses.get(j);
                                    if (ga == this) {
                                        dp.remove(obj, j);
                                        dp.insert(obj, this, j);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove an address from an object. from both the real and the loaded object. it will be
     * removed from the {@link DataPointDescriptor} from the object.
     * 
     * @param removed
     */
    public void removedAddress(int removed) {
        // get user,
        for (int i = assignedTo.size() - 1; i >= 0; i--) {
            // the list can shrink while looping, so cap i so it wont become bigger then
            // the size minus 1
            if (i >= assignedTo.size()) {
                if (assignedTo.size() == 0) {
                    break;
                }
                // For example, with i = 3 and a list that has shrunk to 2 entries, i becomes 1.
                i = assignedTo.size() - 1;
            }
            // get all assigned objects, so we can find all groupaddress descriptor objects
            IObject obj = assignedTo.get(i);
            if (obj != null) {
                PropertyDescriptorGroup propDescriptors = obj.getPropertyDescriptors();
                List<DataPointDescriptor> dps = propDescriptors.getDps();
                // only special stackable components can save more then just one sub panels GAs
                // if dps is not null ==> take it! -> dp
                if (dps != null) {
                    // remove this GA from every dp of the object
                    DataPointDescriptor dp;
                    GroupAddress ga;
                    for (Iterator<DataPointDescriptor> iter = dps.iterator(); iter.hasNext();) {
                        dp = iter.next();

                        List<GroupAddress> addresses = dp.getAddresses(obj);
                        // important to go backwards, because we change things inside the dp by
                        // removal which will cause a problem going forward in the list
                        for (int j = addresses.size() - 1; j >= 0; j--) {
                            ga = addresses.get(j);
                            if (ga == this) {
                                dp.remove(obj, j);
                            }
                        }
                    }
                } else {
                    List<PropertyDescriptorGroup> editorSubGroups = propDescriptors
                            .getEditorSubGroups();
                    // if obj is no panel AND also no sub editor composite with gas isnt returned,
                    // then we go to the next object
                    if (editorSubGroups != null) {
                        for (int k = 0; k < editorSubGroups.size(); k++) {
                            dps = editorSubGroups.get(k).getDps();
                            if (dps != null) {
                                DataPointDescriptor dp;
                                GroupAddress ga;
                                for (Iterator<DataPointDescriptor> iter = dps.iterator(); iter
                                        .hasNext();) {
                                    dp = iter.next();

                                    List<GroupAddress> addresses = dp.getAddresses(obj);
                                    // important to go backwards, because we change things inside
                                    // the dp by
                                    // removal which will cause a problem going forward in the list
                                    for (int j = addresses.size() - 1; j >= 0; j--) {
                                        ga = addresses.get(j);
                                        if (ga == this) {
                                            dp.remove(obj, j);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // After the assigned objects, the address is also stripped from any reachable zombie
        // objects.
        removeFromReferences();
    }

    /**
     * Get a {@link String} representation of this {@link GroupAddress}
     * 
     * @return the {@link String}
     */
    public static String getAsLabel(GroupAddress ga) {
        // A null address gives an empty label instead of throwing.
        if (ga == null) {
            return ""; //$NON-NLS-1$
        }
        // The formatted address, a space, then the name.
        return ga.getAddressAsString() + " " + ga.getName(); //$NON-NLS-1$
    }

    /**
     * get a standard function for a specific type
     */
    public static String getDefaultFunction(String type) {
        // Returns null for types missing from defaultFunctions.
        return defaultFunctions.get(type);
    }

    /**
     * Fire a property changed event. to let metadata know the address has changed for location on
     * the bus.
     * 
     * @param propertyName
     *            the name of the 'changed' property
     * @param oldValue
     *            the old value
     */
    public void firePropertyChangedEvent(String propertyName, Object oldValue) {
        if (doFireEvent) {
            // because it is sent to metadata we need to use the MetaDataListener.
            MetaDataEvent evt = new MetaDataEvent(this, propertyName, oldValue);
            // Start and end back to back send this change as a single update of its own.
            MetaDataManager.startPropertyUpdate(evt);
            MetaDataManager.endPropertyUpdate();
        }
    }

    /**
     * Get the {@link ArrayList} of fake/zombie objects which are not existing but their references
     * remaining
     * 
     * @return {@link ArrayList} of {@link WeakReference}s
     */
    public ArrayList<WeakReference<?>> getFakeUsedObjects() {
        // This is the live list, so removing from it also changes hasZombies.
        return zombies;
    }
}
