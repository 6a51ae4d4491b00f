/*
 * The contract for nodes of the group-address tree: folders at main and middle levels and address
 * leaves, each in a plain or internal variant. A node links to its parent and children and carries
 * an address number, a name, a type and a function. It also holds used, imported and released
 * flags and an editor-use count, and can be tied to a core GroupAddress or GroupAddressFolder.
 */
package com.zennotec.ipp.library.actions.base;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.GroupAddressFolder;

import java.util.Vector;

public interface AddressesElement {
	/** This is constant for an Address-Element.
	 * The level is 3*/
	public final static int GROUP_ADDRESS = 1;

	/** This is constant for a top-level from an address.
	 */
	public final static int GROUP_MAIN_LEVEL = 2;

	/** This is constant for a middle-level from an address
	 */
	public final static int GROUP_MIDDLE_LEVEL = 3;

	/** This is constant for an Address-Element.
	 * The level is 3*/
	public final static int INTERNAL_GROUP_ADDRESS = 4;

	/** This is constant for a top-level from an address.
	 */
	public final static int INTERNAL_GROUP_MAIN_LEVEL = 5;

	/** This is constant for a middle-level from an address
	 */
	public final static int INTERNAL_GROUP_MIDDLE_LEVEL = 6;

	
	/**
	 * Numeric limits, with MIN_NUMBER as the shared lower limit. The internal main limit is larger
	 * than the plain main limit.
	 */
	public final static int MIN_NUMBER = 0;
	public final static int MAIN_MAX = 15;
	public final static int MAIN_INTERNAL_MAX = 31;
	public final static int MIDDLE_MAX = 7;
	public final static int ADDRESS_MAIN_MAX = 2047;
	public final static int ADDRESS_MIDDLE_MAX = 255;     
	
	/**
	 * The constant names read UNIT while most values read UINT. The string values are what gets
	 * stored and compared.
	 */
	public final static String UNIT1 = "UINT1";
	public final static String UNIT2 = "UINT2";
	public final static String UNIT3 = "UINT3";
	public final static String UNIT4 = "UINT4";
	public final static String UNIT5 = "UINT5";
	public final static String UNIT6 = "UINT6";
	public final static String UNIT7 = "UINT7";
	public final static String UNIT8 = "UINT8";
	public final static String UNIT16 = "UINT16";
	public final static String BYTE3 = "BYTE3";
	public final static String BYTE6 = "BYTE6";
	public final static String BYTE8 = "BYTE8";
	public final static String BYTE10 = "BYTE10";
	public final static String BYTE14 = "BYTE14";
	public final static String FLOAT = "FLOAT";
	public final static String MAXDATA = "MAXDATA";
	
	public AddressesElement getParent();
	public void setParent(AddressesElement parent);
	
	public int getAddresses();
	public void setAddresses(int addr);
	/**
	 * The extra overloads take flags for internal addresses and for formatting.
	 */
	public void setAddresses(int addr, boolean internal, boolean main128);
	public void setAddresses(int addr, boolean internal, boolean main128, boolean prettyPrint);
	
	public String getName();
	public void setName(String name);

	public String getEIBType();
	public void setEIBType(String eibType);

	public String getFunction();
	public void setFunction(String function);

	//Childhandling
	public boolean hasChildren();
	/**
	 * May return null; AddressesContentProvider treats null as no children.
	 */
	public Vector<AddressesElement> getChildren();
	public void removeChildren();
	public void setChildren(Vector<AddressesElement> children, boolean isGroupAddress);
	
	public Vector<AddressesElement> getChildrenAddresses();
	public boolean hasChildrenAddresses(AddressesElement middle);
	public Vector<AddressesElement> getMiddleAddresses();
	
	public void removeFromParent();
	public void dispose();
	public void addAddressesElement(AddressesElement element);
	/**
	 * Returns one of the kind constants above; AddressesElementFolder.canAddLevel checks it
	 * against the main-level kinds.
	 */
	public int getAddressesKind();
	public Vector<AddressesElement> getAddressesElementFolders(int kind);
	
	public boolean isUsed();
	public void setUsed(boolean bool);
	public boolean isInternal();
	/**
	 * AddressesElementFolder works this out from its children instead of keeping its own flag.
	 */
	public boolean isImported();
	public void setImported(boolean bool);
	
	public String toString();

	/**
	 * Makes a new element of the same contract under the given parent.
	 */
	public AddressesElement createAddressesElement(AddressesElement parent);

	public void setGroupAddress(GroupAddress groupAddress);
	public GroupAddress getGroupAddress();
	
	public GroupAddressFolder getGAFolder();
	public void setGAFolder(GroupAddressFolder gaFolder);

	/**
	 * The count is given as an int; isUsedFromEditors and getUsedFromEditorsCount read it back.
	 */
	public void setUsedFromEditors(int editorsCount);	
	public boolean isUsedFromEditors();
	public void removeUsedFromEditors();
	public int getUsedFromEditorsCount();

	public void setFireEvent(boolean fireEvent);
	
	public void setReleased(boolean released);
	public boolean isReleased();	
	public String getAddressPath();
	/**
	 * The extra arguments describe a pending change, such as a new name or parent, together with
	 * an event flag.
	 */
	public String getAddressPath( final AddressesElement changedElement, final int action, final String newName, AddressesElement newParent, AddressesElement removedParent, boolean changedFireEvent );	
}
