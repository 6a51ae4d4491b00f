package com.zennotec.ipp.library.actions.base;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.GroupAddressFolder;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

/**
 * The group addresses model
 */
public class AddressesModel
{

    /** Group addresses */
    public final static int GROP_ADDRESSES_KIND = 0;
    
    /** Internal group addresses */
    public final static int INTERNAL_GROP_ADDRESSES_KIND = 1;

    /** The message about wrong address */
    public final static String WRONG_ADDRESS = Messages
            .getString("GroupAddress.WrongAddressMessage"); //$NON-NLS-1$

    /** The message about wrong count addresses in folder */
    public final static String WRONG_COUNT_ADDRESS = Messages
            .getString("GroupAddress.WrongCountAddressMessage"); //$NON-NLS-1$

    /** The count of 2-nd level (main) folders (0..15) */
    public final static int MAIN_GROUP_MAX = 15;

    /** The count of 3-rd level (middle) folders (0..7) */
    public final static int MIDDLE_GROUP_MAX = 7;

    /**
     * Highest address index in a main folder of a two-level project.
     */
    public final static int ADDR_MAIN_GROUP_MAX = 2047;

    /**
     * Highest address index in a middle folder of a three-level project.
     */
    public final static int ADDR_MIDDLE_GROUP_MAX = 255;

    /** The model type */
    private int kind = GROP_ADDRESSES_KIND;

    /** The project name */
    private String prjName = ""; //$NON-NLS-1$

    /** The project element */
    private AddressesElementFolder project;

    /**
     * Maps each unused group address element to the folder it was inserted into.
     */
    private Hashtable<AddressesElement, AddressesElement> notUsedGAs = null;

    /**
     * The constructor with default project and default content
     */
    public AddressesModel()
    {
        this(Project.getActiveProject().getName(), GROP_ADDRESSES_KIND);
    }

    /**
     * The constructor with specified kind and default project
     * @param kind - the type of the loaded model (GROP_ADDRESSES_KIND)
     */
    public AddressesModel(int kind)
    {
        this(Project.getActiveProject().getName(), kind);
    }

    /**
     * The constructor with default kind and specified project
     * @param root - the project name
     */
    public AddressesModel(String root)
    {
        this(root, GROP_ADDRESSES_KIND);
    }

    /**
     * The constructor
     * @param root - the project name
     * @param kind - the type of the loaded model (GROP_ADDRESSES_KIND)
     */
    public AddressesModel(String root, int kind)
    {
        super();
        // prjName only labels the root folder; the content is always read from the active project.
        prjName = root;
        this.kind = kind;
        // Must exist before init(), because loading fills it.
        notUsedGAs = new Hashtable<>();
        init();
    }

    /**
     * The model initialization
     */
    private void init()
    {
        // The root folder must exist before loadRefreshGAs, which adds everything under it.
        project = new AddressesElementFolder(null, Messages.getString("AddressesModel.Project_Label")
                + prjName); //$NON-NLS-1$
        loadRefreshGAs(true);
    }

    /**
     * Reload model
     */
    public void loadRefreshGAs(boolean checkPath)
    {
        Project prj = Project.getActiveProject();
        
        // A reload clears the tree first so addresses are not added twice; the first load starts
        // from a fresh root folder.
        if (!checkPath)
        {
            project.removeChildren();
            notUsedGAs.clear();
        }

        if (kind == GROP_ADDRESSES_KIND)
        {
            String groupAddressesPath = prj.getGroupAddressesPath();
            // On the first load (checkPath true), group addresses are read only when the project
            // has no group addresses path. A reload always reads them, and the internal model
            // ignores the path.
            if ((checkPath && (groupAddressesPath == null)) || !checkPath)
            {
                loadGAs(prj);
            }

        } else
        {
            // loading of internal addresses
            loadGAs(prj);
        }
        // shows empty folders
        loadEmptyGAFolders(prj);
    }

    /**
     * Loads group addresses; addresses with a main group of 16 or more
     * are marked as internal
     * 
     * @param prj
     *            Active project
     */
    private void loadGAs(Project prj)
    {
        HashMap<Integer, GroupAddress> allGroupAddress = prj.getAllGroupAddress();

        if (allGroupAddress.size() != 0)
        {
            int addressType = prj.getGroupAddressType();
            // get the vector of the group addresses
            Vector<GroupAddress> gas = new Vector<GroupAddress>();
            Object[] gaArray = allGroupAddress.values().toArray();
            for (int i = 0; i < gaArray.length; i++)
            {
                GroupAddress ga = (GroupAddress) gaArray[i];
                StringTokenizer tokenizer = new StringTokenizer(ga.getAddressAsString(), "/");
                String nextElement = (String) tokenizer.nextElement();
                int first = new Integer(nextElement);
                // A main group of 16 or more is turned into an internal "CP" address on the
                // GroupAddress itself, before filtering, so it shows only in the internal model. A
                // non-numeric first segment throws NumberFormatException here.
                if (first >= 16)
                {
                    // it's not possible to import such an address to a physical device, so - mark it as internal!
                    if (!ga.getKind().equals("CP"))
                    {
                        ga.setKind("CP");
                    }
                }
                if (checkGAType(ga.getKind()))
                    gas.addElement(ga);
            }
            loadGroupAddresses(gas, addressType);
        }
    }

    /**
     * Checks a kind
     * @param gaKind - the group address kind
     * @return if this kind is handled here
     */
    private boolean checkGAType(String gaKind)
    {
        // && binds tighter than ||, so the common model shows "EIB" and "CP+EIB" addresses and the
        // internal model only "CP".
        return kind == GROP_ADDRESSES_KIND && (gaKind.equals("EIB") 
                || gaKind.equals("CP+EIB"))
                || kind == INTERNAL_GROP_ADDRESSES_KIND && gaKind.equals("CP");
    }

    /**
     * Finds element in list by specified address
     * @param element - the model element
     * @param address - the address value
     * @return the sub-element with the specified address
     */
    public static AddressesElement findElement(AddressesElement element, int address)
    {
        Vector<AddressesElement> children = element.getChildren();

        for (int i = 0; i < children.size(); i++)
        {
            AddressesElement groupAddress = children.elementAt(i);
            // First match wins. Only the stored address value is compared, so folders and
            // addresses at one level share one number space.
            if (groupAddress.getAddresses() == address)
                return groupAddress;
        }

        return null;
    }

    /**
     * Loads empty group addresses folder
     * @param prj
     *            Active project
     */
    public void loadEmptyGAFolders(Project prj)
    {
        Vector<GroupAddressFolder> emptyGAFolders = prj.getEmptyGAFolders();
        if (emptyGAFolders != null) {
            // A copy is iterated, so changes to the project's list while folders are added do not
            // affect the loop.
            emptyGAFolders = (Vector<GroupAddressFolder>)emptyGAFolders.clone();
        } else {
            return;
        }

        // the search element
        AddressesElement findElement;
        // the group address type
        int gaType = prj.getGroupAddressType();

        for (int i = 0; i < emptyGAFolders.size(); i++)
        {
            GroupAddressFolder folder = emptyGAFolders.elementAt(i);
            int address = folder.getAddress();
            String name = folder.getName();
            int type = folder.getType();
            String folderKind = folder.getKind();
            GroupAddressFolder mainGroup = folder.getMainGroup();
            findElement = null;
            if (mainGroup != null)
            {
                // Only middle folders in three-level projects are placed under a main group; any
                // other folder with a main group is skipped.
                if (type == GroupAddressFolder.MIDDLE
                        && gaType == 3)
                {
                    // searching main folder (always the only one)
                    findElement = findElement(project, mainGroup.getAddress());
                    if (findElement == null)
                    {
                        // in case of 2-or-3 level - creating main group folder
                        int mainKind = AddressesElement.GROUP_MAIN_LEVEL;
                        int mainType = mainGroup.getType();
                        if (kind == GROP_ADDRESSES_KIND)
                        {
                            // The common model creates main folders only for non-internal groups,
                            // and the internal model only for internal ones. Otherwise findElement
                            // stays null and the folder is skipped.
                            if (!mainGroup.isInternal())
                            {
                                
                                mainKind = mainType == GroupAddressFolder.MAIN
                                        ? AddressesElement.GROUP_MAIN_LEVEL
                                        : AddressesElement.GROUP_MIDDLE_LEVEL;
                                findElement = new AddressesElementFolder(project,
                                        mainGroup.getName(), mainKind);
                                findElement.setAddresses(mainGroup.getAddress());
                            }

                        } else if (mainGroup.isInternal())
                        {
                            mainKind = mainType == GroupAddressFolder.MAIN
                                    ? AddressesElement.INTERNAL_GROUP_MAIN_LEVEL
                                    : AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL;
                            findElement = new AddressesElementFolder(project,
                                    mainGroup.getName(), mainKind);
                            findElement.setAddresses(mainGroup.getAddress());
                        }
                    }

                    if (findElement != null)
                    {
                        // Also attaches the folder object to a main folder that was created
                        // earlier from an address.
                        findElement.setGAFolder(mainGroup);
                    }
                }
            }
            else
            {
                // the folder is in the root
                findElement = project;
            }
            if (findElement != null)
            {
                AddressesElement findFolder = findElement(findElement, address);
                if (findFolder == null)
                {
                    int folKind = AddressesElement.INTERNAL_GROUP_MAIN_LEVEL;
                    // creating new folder
                    if (kind == INTERNAL_GROP_ADDRESSES_KIND)
                    {
                        // internal case
                        if (folderKind.equals("CP"))
                        {
                            folKind = type == GroupAddressFolder.MAIN
                                    ? AddressesElement.INTERNAL_GROUP_MAIN_LEVEL
                                    : AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL;
                            findFolder = new AddressesElementFolder(
                                    findElement, name, folKind);
                            findFolder.setAddresses(address);
                        }
                    } else
                    {
                        // common shows non-internal folder
                        if (!folderKind.equals("CP"))
                        {
                            folKind = type == GroupAddressFolder.MAIN
                                    ? AddressesElement.GROUP_MAIN_LEVEL
                                    : AddressesElement.GROUP_MIDDLE_LEVEL;
                            findFolder = new AddressesElementFolder(
                                    findElement, name, folKind);
                            findFolder.setAddresses(address);
                        }

                    }
                    if (findFolder != null)
                        findFolder.setGAFolder(folder);
                }
            }
        }
    }

    /**
     * Loads group addresses
     * @param gas
     *            array gropadresses
     * @param addressType
     */
    private void loadGroupAddresses(Vector<GroupAddress> gas, int addressType)
    {
        // the search elements
        AddressesElement findElement;
        AddressesElement addressEl;
        // the main folders counter
        int mainCount = 1;
        // the middle folders counter
        int middleCount = 1;
        
        for (int i = 0; i < gas.size(); i++)
        {
            GroupAddress ga = gas.elementAt(i);
            int address = ga.getAddress();
            // get the string representation of addres
            String addressStr = (addressType == 3) ? KnxUtil
                    .toString(address) : KnxUtil.to2DigitsString(address);
            int firstIndex = addressStr.indexOf('/');
            // Stays -1 when the string has no slash or the main part is not a number. Such
            // addresses gather under one folder with address -1.
            int mainInt = -1;
            if (firstIndex != -1)
            {
                // hurrah! The slash is founded
                String mainAddress = addressStr.substring(0, firstIndex);
                try
                {
                    mainInt = Integer.valueOf(mainAddress).intValue();
                }
                catch (NumberFormatException nfe)
                {
                    Activator.getDefault().getLog().log(
                            new Status(IStatus.ERROR,
                                    "com.zennotec.ipp.library", nfe.getMessage(), null,
                                    nfe));
                }

            }
            // searching main folder in list
            findElement = findElement(project, mainInt);
            // The main folder's kind is fixed by whichever address creates it first.
            if (findElement == null)
            {
                // in case of 2-or-3 level - creating main group folder
                String name = ga.getMainName();
                // Default names are numbered in creation order, not by address.
                if (name == null)
                {
                    name = Messages.getString("GroupAddress.MainLevel") //$NON-NLS-1$
                            + " " + mainCount; //$NON-NLS-1$
                }
                // internal addresses get their own folder kind
                findElement = new AddressesElementFolder(project, name, ga
                        .getKind().equals("CP") ? AddressesElement.INTERNAL_GROUP_MAIN_LEVEL
                        : AddressesElement.GROUP_MAIN_LEVEL);
                findElement.setAddresses(mainInt);
                mainCount++;
            }
            addressEl = null;
            // for 3-levels
            if (addressType == 3)
            {
                int lastIndex = addressStr.lastIndexOf('/');
                int middleInt = -1;
                // Needs two distinct slashes; with only one, addressEl stays null and the address
                // is not shown.
                if (lastIndex != -1 && lastIndex != firstIndex)
                {
                    // hurrah! The slash is founded
                    String middleAddress = addressStr.substring(
                            firstIndex + 1, lastIndex);
                    try
                    {
                        middleInt = Integer.valueOf(middleAddress).intValue();
                    }
                    catch (NumberFormatException nfe)
                    {
                        Activator.getDefault().getLog().log(
                                new Status(IStatus.ERROR, 
                                        "com.zennotec.ipp.library", nfe.getMessage(),
                                        null, nfe));
                    }

                    // searching middle folder in list
                    AddressesElement middleEl = findElement(findElement,
                            middleInt);
                    if (middleEl == null)
                    {
                        // creating middle group folder
                        String name = ga.getMiddleName();
                        // middleCount is not reset per main folder, so default middle names are
                        // numbered across the whole tree.
                        if (name == null)
                        {
                            name = Messages
                                    .getString("GroupAddress.MiddleLevel") //$NON-NLS-1$
                                    + " " + middleCount; //$NON-NLS-1$
                        }
                        middleEl = new AddressesElementFolder(findElement,
                                name, ga.getKind().equals(
                                        "CP") ? AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL
                                        : AddressesElement.GROUP_MIDDLE_LEVEL);
                        middleEl.setAddresses(middleInt);
                        middleCount++;
                    }
                    addressEl = new AddressesElementImpl(middleEl, ga.getName(),
                            AddressesElement.GROUP_ADDRESS);

                }

            } else
            {
                // for 2-level
                addressEl = new AddressesElementImpl(findElement,
                        ga.getName(), AddressesElement.GROUP_ADDRESS);
            }

            if (addressEl != null)
            {
                addressEl.setGroupAddress(ga);
                addressEl.setEIBType(ga.getType());
                addressEl.setFunction(ga.getFunction());
                boolean used = ga.isUsed();
                
                addressEl.setUsed(used);
                // Unused addresses are recorded together with their parent folder as the point of
                // insert.
                if (!used)
                    notUsedGAs.put(addressEl, addressEl.getParent());
                
                addressEl.setAddresses(ga.getAddress());
                // Only pure "EIB" addresses are marked imported; "CP+EIB" ones are not.
                if (ga.getKind().equals("EIB"))
                    addressEl.setImported(true);
            }

        }
    }

    /**
     * Adds the AddressesElement to the model
     * @param addressEl - the AddressesElement
     * @param parent - the parent AddressesElement
     */
    public void addAddressesElement(AddressesElement addressEl, AddressesElement parent)
    {
        int parentKind = parent.getAddressesKind();
        int kind = addressEl.getAddressesKind();
        
        // Only main and middle parents are handled; other parent kinds, including internal
        // folders, add nothing.
        if (parentKind == AddressesElement.GROUP_MAIN_LEVEL)
        {
            if (kind == AddressesElement.GROUP_MAIN_LEVEL)
            {
                if (addressEl instanceof AddressesElementFolder)
                {
                    // The main folder will be added to project folder
                    project.addAddressesElement(addressEl);
                }
            } else if (kind == AddressesElement.GROUP_MIDDLE_LEVEL)
            {
                // get main folders vector
                Vector<AddressesElement> children = project.getChildren();
                
                AddressesElement parentPar = parent;
                // The element is inserted only when the parent is a top-level folder.
                // It then goes into every top-level folder with that address.
                if (children.indexOf(parentPar) != -1)
                {
                    int parentAdrs = parentPar.getAddresses();
                    // look before parent folder and insert new one
                    for (int i = 0; i < children.size(); i++)
                    {
                        AddressesElement element = children.elementAt(i);
                        if (element.getAddresses() == parentAdrs)
                            element.addAddressesElement(addressEl);
                    }
                }
            } else if (kind == AddressesElement.GROUP_ADDRESS)
            {
                // get main folders vector
                Vector<AddressesElement> children = project.getChildren();

                AddressesElement parentPar = parent;
                if (children.indexOf(parentPar) != -1)
                {
                    int parentAdrs = parentPar.getAddresses();
                    // look before parent folder and insert new one
                    for (int i = 0; i < children.size(); i++)
                    {
                        AddressesElement element = children.elementAt(i);
                        if (element.getAddresses() == parentAdrs)
                        {
                            element.addAddressesElement(addressEl);
                            GroupAddress ga = addressEl.getGroupAddress();
                            if (ga != null && !ga.isUsed())
                                notUsedGAs.put(addressEl, element);    
                        }
                    }
                }
            }
        }
        else if (parentKind == AddressesElement.GROUP_MIDDLE_LEVEL)
        {
            // A middle folder under a middle folder is ignored; only group addresses are placed
            // here.
            if (kind != AddressesElement.GROUP_MIDDLE_LEVEL)
            {
                // this kind is in the middle folder
                if (kind == AddressesElement.GROUP_ADDRESS)
                {
                    // get main folders vector
                    Vector<AddressesElement> children = project.getChildren();
                    
                    AddressesElement parentPar = parent.getParent();
                    if (children.indexOf(parentPar) != -1)
                    {
                        int parentAdrs = parentPar.getAddresses();
                        // look before parent folder and insert new one
                        for (int i = 0; i < children.size(); i++)
                        {
                            AddressesElement element = children.elementAt(i);
                            if (element.getAddresses() == parentAdrs)
                            {
                                Vector<AddressesElement> middleChildren = element.getChildren();
                                // The address goes into every middle folder with the parent's
                                // address, but only within main folders matching the parent's
                                // parent.
                                if (middleChildren.indexOf(parent) != -1)
                                {
                                    parentAdrs = parent.getAddresses();
                                    for (int j = 0; j < middleChildren.size(); j++)
                                    {
                                        AddressesElement midElement = middleChildren.elementAt(j);
                                        if (midElement.getAddresses() == parentAdrs)
                                        {
                                            midElement.addAddressesElement(addressEl);
                                            GroupAddress ga = addressEl.getGroupAddress();
                                            if (ga != null && !ga.isUsed())
                                                notUsedGAs.put(addressEl, midElement);
                                        }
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
     * Returns the element's children
     * @return Array of children objects
     */
    public static Object[] getAddressesChildren(AddressesElement adrEl) 
    {
        // Non-folders yield an empty array, never null.
        if (adrEl instanceof AddressesElementFolder)
        {
            return adrEl.getChildren().toArray();
        }
        return new Object[0];
    }


    /**
     * Returns all children
     * @return Array of children objects
     */
    public Object[] getAllChildren() 
    {
        return getAddressesChildren(project);
    }

    
    /**
     * Returns project
     * @return Array holding the project element
     */
    public Object[] getAddresses()
    {
        return new AddressesElement[] { project };
    }

    /**
     * Returns the model element
     * @return the model element
     */
    public AddressesElement getAddressesElement() {
        return project;
    }
    

    /**
     * Sets the addresses element
     * @param addressEl - the addresses element
     */
    public void setAddressesElement(AddressesElement addressEl) {
        // Throws ClassCastException unless addressEl is an AddressesElementFolder.
        this.project = (AddressesElementFolder)addressEl;
    }

    
    
    /**
     * Gets the free addresses for folder
     * @param el - the parent folder
     * @return the next possible addres
     */
    public int getFreeAddressesInElement(AddressesElement el, Vector<AddressesElement> elements)
    {
        return getFreeAddressesInElement(el, elements, 0);
    }

    /**
     * Gets the free addresses for folder
     * @param el - the parent folder
     * @param type - 1 to search above the main group range
     * @return the next possible addres
     */
    public int getFreeAddressesInElement(AddressesElement el, Vector<AddressesElement> elements, int type)
    {
        int res = -1;
        // The project offers main groups 0..15. A main folder offers middle groups 0..7 in
        // three-level projects or addresses 0..2047 in two-level ones. A middle folder offers
        // addresses 0..255, and any other kind returns -1.
        if (el.equals(project))
            res = getNextAddress(el, MAIN_GROUP_MAX, elements, type);
        else
        {
            int kind = el.getAddressesKind();
            if (kind == AddressesElement.GROUP_MAIN_LEVEL
                    || kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL)
            {
                int addressType = Project.getActiveProject().getGroupAddressType();
                if (addressType == 3)
                    res = getNextAddress(el, MIDDLE_GROUP_MAX, elements, type);
                else
                    res = getNextAddress(el, ADDR_MAIN_GROUP_MAX, elements, type);
            }
            else if (kind == AddressesElement.GROUP_MIDDLE_LEVEL
                    || kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL)
                res = getNextAddress(el, ADDR_MIDDLE_GROUP_MAX, elements, type);
        }
            

        return res;
    }

    /**
     * Gets the next address for specified folder
     * @param el - the addresses folder
     * @param maxIndex - the maximum address
     * @param elements - the catalog to check
     * @param type - 1 to search above the main group range
     * @return the next address
     */
    private int getNextAddress(AddressesElement el, int maxIndex, Vector<AddressesElement> elements, int type)
    {
        int res = -1;
        int empty = -1;
        // Zero addresses are allowed unless the system property is exactly "false"; an unset
        // property allows them.
        boolean allowZeroGA = !"false".equals(System.getProperty("IPP.allowCreateZeroGA"));
       
        
        Vector<AddressesElement> children = el.getChildren();
        // Rejects a folder that already holds maxIndex + 2 children or more. With maxIndex 15 the
        // dialog appears once the project holds 17 main folders.
        if (children.size() >= maxIndex + 2)
        {
            LibraryArea.showErrorDialog(WRONG_COUNT_ADDRESS);
            return -1;
        }
        int address;
        AddressesElement child;
        int elKind = el.getAddressesKind();
        int addressType = Project.getActiveProject().getGroupAddressType();
        // check unique addresses of added and existing elements
        Vector<Integer> allAddresses = new Vector<>();
        // When el is itself a group address, normal or internal, the taken addresses come from the
        // caller's elements and all their child addresses, and duplicates are merged without
        // complaint. Otherwise they come from the folder's own children, and a duplicate among
        // them ends with an error dialog and -1.
        if (!el.equals(project)
                && (elKind == AddressesElement.GROUP_ADDRESS 
                        || elKind == AddressesElement.INTERNAL_GROUP_ADDRESS))
        {
            if (elements != null)
            {
                for (int i = 0; i < elements.size(); i++)
                {
                    AddressesElement element = 
                        elements.elementAt(i);
                    address = element.getAddresses();
                    Integer integer = new Integer(address);
                    if (allAddresses.indexOf(integer) == -1)
                        allAddresses.addElement(integer);
                    if (element.hasChildren())
                    {
                        // i need to go deeper
                        Vector<AddressesElement> childrenAddresses = element.getChildrenAddresses();
                        for (int j = 0; j < childrenAddresses.size(); j++)
                        {
                            AddressesElement childEl = 
                                childrenAddresses.elementAt(j);
                            int childAddress = childEl.getAddresses();
                            Integer childInteger = new Integer(childAddress);
                            if (allAddresses.indexOf(childInteger) == -1)
                                allAddresses.addElement(childInteger);
                        }
                    }
                }
            }
        }
        else
        {
            for (int i = 0; i < children.size(); i++)
            {
                child = children.elementAt(i);
                address = child.getAddresses();
                Integer integer = new Integer(address);
                if (allAddresses.indexOf(integer) != -1)
                {
                    LibraryArea.showErrorDialog(WRONG_ADDRESS);
                    return res;
                }
                allAddresses.addElement(integer);
            }
        }
        // check unique addresses of existing elements
        Vector<Integer> usedAddresses = new Vector<>();
        String mainGroupStr = "";//$NON-NLS-1$
        for (int i = 0; i < children.size(); i++)
        {
            child = children.elementAt(i);
            address = child.getAddresses();
            int childKind = child.getAddressesKind();
            String addressStr = ""; //$NON-NLS-1$
            if (childKind == AddressesElement.GROUP_ADDRESS 
                    || childKind == AddressesElement.INTERNAL_GROUP_ADDRESS)
            {
                // the address is in the main string representation
                if (addressType == 3)
                {
                    addressStr = KnxUtil.toString(address);
                }
                else
                {
                    addressStr = KnxUtil.to2DigitsString(address);
                }
                int lastIndex = addressStr.lastIndexOf('/');
                if (lastIndex != -1)
                {
                    // hurrah! The slash is founded
                    //  get the main string address
                    if (mainGroupStr.equals(""))//$NON-NLS-1$
                    {
                        // The prefix is taken from the first address child only, e.g. "1/2/3"
                        // gives "1/2/". Later address children are assumed to share it.
                        mainGroupStr = addressStr.substring(0, lastIndex + 1);
                    }
                    String lastNumber = addressStr.substring(lastIndex + 1);
                    // The child counts by its last segment, so "1/2/3" counts as 3 and is compared
                    // with the loop index below.
                    address = new Integer(lastNumber).intValue();
                }
            }
            Integer integer = new Integer(address);
            // Two children with the same index, whether folders or addresses, end the search with
            // an error dialog and -1.
            if (usedAddresses.indexOf(integer) != -1)
            {
                LibraryArea.showErrorDialog(WRONG_ADDRESS);
                return -1;
            }
            usedAddresses.addElement(integer);
            if (res != address)
            {
                res = address;
            }
        }

        // now searching empty addresses
        if (mainGroupStr.equals(""))//$NON-NLS-1$
        {
            if (addressType == 3)
            {
                if (elKind == AddressesElement.GROUP_MIDDLE_LEVEL 
                        || elKind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL)
                {
                    int parentAddresses = el.getParent().getAddresses();
                    mainGroupStr = parentAddresses + "/"
                            + el.getAddresses() + "/";
                }

            } else
            {
                if (elKind == AddressesElement.GROUP_MAIN_LEVEL 
                        || elKind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL)
                    mainGroupStr = el.getAddresses() + "/";
               }
        }

        int i = 0;
        // Only the project-level search passes MAIN_GROUP_MAX, so type 1 changes nothing when
        // searching inside main, middle or address folders.
        if (type == 1 && maxIndex == MAIN_GROUP_MAX)
        {
            // there is an internal process
            i= maxIndex + 1;
            // For internal main groups the search window moves above the normal range: i starts at
            // 16 and maxIndex becomes 15 + 15 + 1 = 31, so only 16..31 are offered. This matches
            // loadGAs, which treats any main group of 16 or more as internal.
            maxIndex += maxIndex + 1;
        }
        for (; i <= maxIndex && empty == -1; i++)
        {
            Integer integer = new Integer(i);
            if (usedAddresses.indexOf(integer) == -1)
            {
                if (!mainGroupStr.equals(""))//$NON-NLS-1$
                {
                    // the full address is built from the folder prefix
                    String tmpAddress = mainGroupStr + i;
                    int tmpInt = 0;
                    boolean checkForZeroZeroZero = false; 
                    if (addressType == 3)
                    {
                        if (!allowZeroGA)
                            checkForZeroZeroZero = "0/0/0".equals(tmpAddress);
                        // The candidate, e.g. "1/2/" + 4 = "1/2/4", is encoded so it can be
                        // compared with the full addresses in allAddresses.
                        tmpInt = KnxUtil.toAddress(tmpAddress);
                    }
                    else
                    {
                        if (!allowZeroGA)
                            checkForZeroZeroZero = "0/0".equals(tmpAddress);
                        tmpInt = KnxUtil.toAddress2Digits(tmpAddress);
                    }
                    integer = new Integer(tmpInt);
                    if (allAddresses.indexOf(integer) == -1)
                    {
                        if (!checkForZeroZeroZero)
                        {
                            // free address found
                            empty = i;
                            break;
                        }
                    }
                }
                else
                {
                    // free address for inside folder is defined
                    if (allAddresses.indexOf(integer) == -1)
                    {
                        // free address found
                        empty = i;
                        break;
                    }
                }
            }
        }

        // -1 when every index in the range is taken.
        res = empty;
        return res;
    }

    /**
     * Checks that group with the specified address exists into catalog
     * @param ae - the AddressesElement
     * @return always <code>false</code>
     */
    public static boolean checkExists(AddressesElement ae)
    {
        return false;
    }

    
    /**
     * Renames the AddressesElement
     */
    public boolean renameAddressElement(AddressesElement adrsEl, String newName)
    {
        int kind = adrsEl.getAddressesKind();
        int addresses = adrsEl.getAddresses();
        String addressStr = addresses + " "; //$NON-NLS-1$

        if (kind == AddressesElement.GROUP_ADDRESS 
                || kind == AddressesElement.INTERNAL_GROUP_ADDRESS)
        {
            int addressType = Project.getActiveProject().getGroupAddressType();
            if (addressType == 3)
            {
                addressStr = KnxUtil.toString(addresses);
            } else
            {
                addressStr = KnxUtil.to2DigitsString(addresses);
            }
        }
        // Strips the address shown in front of the name, e.g. "1/2/3 Light" becomes "Light"; the
        // one separator character after the address is dropped too.
        if (newName.startsWith(addressStr) && newName.length() > addressStr.trim().length() + 1)
            newName = newName.substring(addressStr.trim().length() + 1);

        String oldName = adrsEl.getName();
        // Returns true only when the name actually changed.
        if (!oldName.equals(newName))
        {
            adrsEl.setName(newName);
            return true;
        }
        return false;
    }

    public void removeGA(AddressesElement el)
    {
        if (el.getAddressesKind() == AddressesElement.INTERNAL_GROUP_ADDRESS
                || el.getAddressesKind() == AddressesElement.GROUP_ADDRESS)
        {
            int addresses = el.getAddresses();
            // Only the first address with the same value is removed.
            Vector<AddressesElement> children = project.getChildrenAddresses();
            for (int i = 0; i < children.size(); i++)
            {
                AddressesElement element = children
                        .elementAt(i);
                if (element.getAddresses() == addresses)
                {
                    removeFromUnused(element);
                    element.removeFromParent();
                    return;
                }
            }
        }
    }

    /**
     * Removes group address from list of unused addresses 
     * if group address is used
     * @param element - the addresses element (group address)
     */
    public void removeFromUnused(AddressesElement element)
    {
        removeFromUnused(element, true);
    }

    /**
     * Removes group address from list of unused addresses
     * @param element - the addresses element (group address)
     * @param check - if set, removes only a group address that is used
     */
    public void removeFromUnused(AddressesElement element, boolean check)
    {
        GroupAddress ga = element.getGroupAddress();
        // With check set, the entry goes only if the address is in use; without it, always.
        // Elements without a GroupAddress are never removed.
        if (ga != null && (check && ga.isUsed() || !check))
            notUsedGAs.remove(element);
    }

    /**
     * Adds group address to list of unused addresses
     * @param element - the addresses element (group address)
     * @param parent - the parent element (point of insert)
     */
    public void addToUnused(AddressesElement element, AddressesElement parent)
    {
        GroupAddress ga = element.getGroupAddress();
        // Hashtable rejects null, so parent must not be null here.
        if (ga != null && !ga.isUsed())
            notUsedGAs.put(element, parent);
    }

    /**
     * Returns the model's own table, so changes made by callers alter the model.
     */
    public Hashtable<AddressesElement, AddressesElement> getUnusedAddresses()
    {
        return notUsedGAs;
    }

    public void removeAddressElement(AddressesElement el)
    {
        if (el.getAddressesKind() == AddressesElement.INTERNAL_GROUP_ADDRESS
                || el.getAddressesKind() == AddressesElement.GROUP_ADDRESS)
        {
            removeGA(el);
        }
        else
        {
            // For a folder, each contained address is removed; the folder itself stays in place.
            Vector<AddressesElement> childrenAddresses = el.getChildrenAddresses();
            for (int i = 0; i < childrenAddresses.size(); i++)
            {
                removeGA(childrenAddresses.elementAt(i));
            }
        }                
    }
    
    /**
     * Group addresses are placed by parsing their address string, and nothing is added if the
     * matching main or middle folder is missing. Middle folders go under the main folder of their
     * GroupAddressFolder's main group, only in three-level projects. Main folders go straight
     * under the project.
     */
    public void addAddressesElement(AddressesElement addressEl)
    {
        int kind = addressEl.getAddressesKind();
        int address = addressEl.getAddresses();
        int gaType =  Project.getActiveProject().getGroupAddressType();
        // The string representation of the address
        String addressStr = "";
        if (kind == AddressesElement.GROUP_ADDRESS 
                || kind == AddressesElement.INTERNAL_GROUP_ADDRESS)
        {
            // the string form depends on the address type
            if (gaType == 3)
            {
                addressStr = KnxUtil.toString(address);
            } else
            {
                addressStr = KnxUtil.to2DigitsString(address);
            }
            int index = addressStr.indexOf("/");
            if (index != -1)
            {
                // A non-numeric main part throws NumberFormatException.
                int mainAdr = new Integer(addressStr.substring(0, index)).intValue();
                int lastIndex = addressStr.indexOf("/", index + 1);
                // The vector of main folders
                Vector<AddressesElement> children = project.getChildren(); 
                if (lastIndex != -1)
                {
                    int middleAdr = new Integer(addressStr.substring(index + 1, lastIndex)).intValue();
                    // in case of three-level address
                    for (int i = 0; i < children.size(); i++)
                    {
                        AddressesElement mainEl = children.elementAt(i);
                        if (mainEl.getAddresses() == mainAdr)
                        {
                            // get the vector of middle folders
                            Vector<AddressesElement> middleVec = mainEl.getChildren();
                            
                            for (int j = 0; j < middleVec.size(); j++)
                            {
                                AddressesElement middleEl = 
                                    middleVec.elementAt(j);
                                if (middleEl.getAddresses() == middleAdr)
                                {
                                    middleEl.addAddressesElement(addressEl);
                                    addressEl.setParent(middleEl);
                                    return;
                                }
                            }
                            // the middle folder was not found
                            return;
                        }
                    }
                }
                else
                {
                    // in case of two-level address
                    for (int i = 0; i < children.size(); i++)
                    {
                        AddressesElement mainEl = 
                            children.elementAt(i);
                        if (mainEl.getAddresses() == mainAdr)
                        {
                            mainEl.addAddressesElement(addressEl);
                            addressEl.setParent(mainEl);
                            return;
                        }
                    }
                    // the main folder was not found
                    return;
                }
                
                
            }

        } else if (kind == AddressesElement.GROUP_MIDDLE_LEVEL
                || kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL)
        {
            // middle folder for three-level address, uses
            // the GAFolder objects from addressEl
            if (gaType == 3)
            {
                // Relies on the element carrying its GroupAddressFolder, as loadEmptyGAFolders
                // sets.
                GroupAddressFolder mainGroup = addressEl.getGAFolder().getMainGroup();
                int mainAdr = mainGroup.getAddress();
                // The vector of main folders
                Vector<AddressesElement> children = project.getChildren(); 
                for (int i = 0; i < children.size(); i++)
                {
                    AddressesElement mainEl = children.elementAt(i);
                    if (mainEl.getAddresses() == mainAdr)
                    {
                        mainEl.addAddressesElement(addressEl);
                        addressEl.setParent(mainEl);
                        return;
                    }
                }
                // the main folder was not found
                return;
            }
        }
        else
        {
            if (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL
                || kind == AddressesElement.GROUP_MAIN_LEVEL)
            {
                    project.addAddressesElement(addressEl);
                    addressEl.setParent(project);
            }
        }
    }
    
}
