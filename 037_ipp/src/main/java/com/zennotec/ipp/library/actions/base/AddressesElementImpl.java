/*
 * Implements a node of a group-address tree whose kind marks it as a main folder, a middle folder
 * or a group address, each with an internal (CP-only) variant, and keeps the active Project in
 * step with the tree. Address nodes own a GroupAddress and folder nodes own a GroupAddressFolder,
 * both built in setAddresses when the number first changes or attached later. Renaming, retyping
 * or renumbering pushes the change into that object and registers it again in the project. Folders
 * follow one rule when their children change: the folder is registered in the project while no
 * address sits anywhere below it, and removed with its setGAs flag set once one does. Adding a
 * child, setting a parent, numbering an address and removing children re-run this check for the
 * element and its parent, so these paths read Project.getActiveProject().
 */
package com.zennotec.ipp.library.actions.base;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.GroupAddressFolder;

import java.util.HashMap;
import java.util.Vector;

public class AddressesElementImpl implements AddressesElement {

	/**
	 * Owner in the tree; set by the constructor or setParent and cleared by removeFromParent and
	 * dispose.
	 */
	AddressesElement parent;
	String name;
	/**
	 * Stays -1 until the element is numbered; setAddresses builds the GroupAddress or
	 * GroupAddressFolder the first time the number actually changes, and getChildrenAddresses
	 * skips childless address elements still at -1.
	 */
	int address = -1;
	/**
	 * Only address kinds start with a type and an empty function; folder kinds keep both null.
	 */
	String eibType, function;
	// One of the kind constants of AddressesElement; the INTERNAL_ kinds are CP only.
	int kind = GROUP_ADDRESS;
	/**
	 * isImported skips the folder bookkeeping in addAddressesElement and setAddresses and selects
	 * the untagged GroupAddress constructor.
	 */
	boolean isUsed = false, isImported = false, isInternal = false;
	/**
	 * Created lazily; null and empty both count as no children for hasChildren.
	 */
	Vector<AddressesElement> children;
	/**
	 * Present only for address kinds, after numbering or setGroupAddress; createAddressesElement
	 * hands the same object to the copy.
	 */
	GroupAddress groupAddress = null;
	GroupAddressFolder gaFol = null;
	int usedFromEditor = 0; // Stores the number of editors using the address

	/**
	 * Builds a parentless internal-address element with an empty name; getMiddleAddresses treats
	 * such a parentless address kind as a tree root.
	 */
	public AddressesElementImpl() {
		this(null, "", INTERNAL_GROUP_ADDRESS);
	}

	public AddressesElementImpl(AddressesElement parent, String name) {
		this(parent, name, GROUP_ADDRESS);
	}

	/**
	 * Joining the parent comes last, so the parent's folder check already sees this element's
	 * kind; a non-imported folder parent then reads the active project.
	 */
	public AddressesElementImpl(AddressesElement parent, String name, int kind) {
		this.parent = parent;
		this.name = name;
		this.kind = kind;
		if (kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS) {
			this.eibType = "UINT1";
			this.function = "";
		} else {
			this.eibType = null;
			this.function = null;
		}
		if (parent != null) {
			parent.addAddressesElement(this);
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getName()
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setName(java.lang.String)
	 */
	public void setName(String newName) {
		// Only a non-null name that differs from the current one does anything, which also ends
		// the recursion when the ancestors are renamed below.
		if ((name == null && newName != null) || (name != null && newName != null && !name.equals(newName))) {
			String oldName = name;
			name = newName;
		
			// An address element renames its GroupAddress and registers it again under its number
			// so the project holds the new name.
			if (groupAddress != null) {
				groupAddress.setName(newName);
				
				Project project = Project.getActiveProject();
				project.addGroupAddress(new Integer(groupAddress.getAddress()), groupAddress);
			} else {
				// A folder instead rewrites the main or middle name stored in each address below
				// it that still carries the old name, then brings each address's parent and
				// grandparent names into line with those values.
				int addressType = Project.getActiveProject().getGroupAddressType();
				Vector<AddressesElement> childrenAddresses = getChildrenAddresses();
				
				String middleName = null, mainName = null;
				if (kind == GROUP_MAIN_LEVEL || kind == INTERNAL_GROUP_MAIN_LEVEL) {
					mainName = newName;
				} else if (kind == GROUP_MIDDLE_LEVEL || kind == INTERNAL_GROUP_MIDDLE_LEVEL) {
					middleName = newName;
				}
				
				if (gaFol != null) {
					gaFol.setName(newName);
				}
				// For example, renaming main folder A to B sets main name B on each address whose
				// main name was A; the later setName(B) call on that address's main-level ancestor
				// returns at once because the name already matches.
				for (int i = 0; i < childrenAddresses.size(); i++) {
					AddressesElement element = childrenAddresses.elementAt(i);
					GroupAddress ga = element.getGroupAddress();
					if (ga == null) {
						continue;
					}
					
					// mainName is reloaded from each address, so for a middle folder it holds that
					// address's own main name, not a value set above.
					mainName = ga.getMainName();
					if (kind == GROUP_MAIN_LEVEL || kind == INTERNAL_GROUP_MAIN_LEVEL) {
						if (mainName.equals(oldName)) {
							mainName = newName;
							ga.setMainName(newName);
						}
					} 
					// With address type 3 an address sits under a middle and a main folder, so
					// both parent and grandparent are synced and the grandparent must exist;
					// otherwise only the parent, the main folder, is synced.
					if (addressType == 3) {
						middleName = ga.getMiddleName();
						if (kind == GROUP_MIDDLE_LEVEL || kind == INTERNAL_GROUP_MIDDLE_LEVEL) {
							if (middleName.equals(oldName)) {
								middleName = newName;
								ga.setMiddleName(newName);
							}
						} 
						
						AddressesElement par = element.getParent();
						String parentName = par.getName();
						if (!parentName.equals(middleName)) {
							par.setName(middleName);
						} 
						parentName = par.getParent().getName();
						if (!parentName.equals(mainName)) {
							par.getParent().setName(mainName);
						}
					} else {
						AddressesElement par = element.getParent();
						String parentName = par.getName();
						if (!parentName.equals(mainName)) {
							par.setName(mainName);
						} 
					}
				}
			}
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getParent()
	 */
	public AddressesElement getParent() {
		return parent;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setParent(com.zennotec.ipp.library.actions.base.AddressesElement)
	 */
	public void setParent(AddressesElement parent) {
		// Registers the address's GroupAddress again under its number before joining the new
		// parent; the old parent's children vector is not changed here.
		this.parent = parent;
		if (parent != null) {
			if ((kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS) && groupAddress != null) {
				Project.getActiveProject().addGroupAddress(new Integer(address), groupAddress);
			} 
			parent.addAddressesElement(this);
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#dispose()
	 */
	public void dispose() {
		// Only references are dropped; the project registrations of the GroupAddress or folder
		// stay as they are.
		if (groupAddress != null) {
			groupAddress = null;
		}
		if (gaFol != null) {
			gaFol = null;
		}
		children = null;
		parent = null;
	}
	
	/**
	 * Returns the children of this element.
	 * @return the children of this element.
	 */
	public Vector<AddressesElement> getChildren() {
		// Created on demand so callers always get a non-null live list; changes to it change this
		// element's children directly, which removeFromParent relies on.
		if (children == null) {
			children = new Vector<AddressesElement>(1);
		}
		return children;
	}
	
	/**
	 * Removes the children of this element. 
	 */
	public void removeChildren() {
		if (children == null) {
			return;
		}
		// Walks backwards because each removeFromParent call deletes the child from this same
		// vector, which would skip elements in a forward walk.
		for (int i = children.size()-1; i >= 0; i--) {
			AddressesElement el = children.elementAt(i);
			el.removeFromParent();
		}
		// A folder then re-runs the registration check for itself and its parent's folder, as
		// addAddressesElement does.
		if (!(kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS)) {
			Project project = Project.getActiveProject();
			
			boolean condition = hasChildrenAddresses(this);
			if (!condition) {
				if (gaFol != null) {
					gaFol.setGAs(condition);
					project.addGAFolder(gaFol);
				}
			} else {
				project.removeGAFolder(gaFol);
				gaFol.setGAs(condition);
				
				GroupAddressFolder folder = parent.getGAFolder();
				if (folder != null && folder.getAddress() != -1) {
					if (!hasChildrenAddresses(parent)) {
						project.addGAFolder(folder);
					} else {
						project.removeGAFolder(folder);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the children of this element. If <code>removeAllChildren</code> 
	 * is set to <code>true</code>, the existing children of this element will be removed and 
	 * replaced by <code>newChildren</code>.
	 * 
	 * @param newChildren new children of this element.
	 * @param removeAllChildren whether to remove current children of this element before setting it.
	 */
	public void setChildren(Vector<AddressesElement> newChildren, boolean removeAllChildren) {
		if (children == null) {
			children = new Vector<AddressesElement>();
		}
		// With removeAllChildren, old children are detached first and each new one is reparented
		// through setParent, which already adds it, so the indexOf check only avoids a second
		// entry; without it, new children are appended without changing their parent or running
		// per-child folder checks.
		if (removeAllChildren) {
			removeChildren();
			for (int i = 0; i < newChildren.size(); i++) {
				AddressesElement el = newChildren.elementAt(i);
				el.setParent(this);
				if (children.indexOf(el) == -1) {
					children.addElement(el);
				}
			}
		} else {
			for (int i = 0; i < newChildren.size(); i++) {
				AddressesElement element = newChildren.elementAt(i);
				if (children.indexOf(element) == -1) {
					children.addElement(element);
				}
			}
		}
		// One folder check then runs for the whole batch, here allowing a missing folder or
		// parent.
		if (kind != GROUP_ADDRESS && kind != INTERNAL_GROUP_ADDRESS) {
			Project project = Project.getActiveProject();
			
			boolean condition = hasChildrenAddresses(this);
			if (!condition) {
				if (gaFol != null) {
					gaFol.setGAs(condition);
					project.addGAFolder(gaFol);
				}
			} else {
				if (gaFol != null) {
					project.removeGAFolder(gaFol);
					gaFol.setGAs(condition);
				}
				
				GroupAddressFolder folder = (parent != null) ? parent.getGAFolder() : null;
				if (folder != null && folder.getAddress() != -1) {
					if (!hasChildrenAddresses(parent)) {
						project.addGAFolder(folder);
					} else {
						project.removeGAFolder(folder);
					}
				}
			}
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getMiddleAddresses()
	 */
	public Vector<AddressesElement> getMiddleAddresses() {
		// A middle folder returns only itself, and an address element that has a parent returns an
		// empty vector.
		Vector<AddressesElement> result = new Vector<AddressesElement>();
		int addrsKind = getAddressesKind();
		// The parentless root (an address kind) and a main folder collect their middle folders.
		if ((addrsKind == GROUP_ADDRESS || addrsKind == INTERNAL_GROUP_ADDRESS)
					&& getParent() == null || addrsKind == GROUP_MAIN_LEVEL
							|| addrsKind == INTERNAL_GROUP_MAIN_LEVEL) {
			getMiddleChildrenAddresses(this, result);
		} else if (addrsKind == GROUP_MIDDLE_LEVEL || addrsKind == INTERNAL_GROUP_MIDDLE_LEVEL) {
			result.addElement(this);
		}
		return result;
	}
	
	/**
	 * Depth-first search that stops at each middle folder it meets without looking inside it; a
	 * childless element is kept only if it is a middle folder numbered other than -1.
	 */
	private Vector<AddressesElement> getMiddleChildrenAddresses(AddressesElement el, Vector<AddressesElement> result) {
		if (el.hasChildren()) {
			Vector<AddressesElement> tmpChildren = el.getChildren();
			for (int i = 0; i < tmpChildren.size(); i++) {
				AddressesElement child = tmpChildren.elementAt(i);
				int kind = child.getAddressesKind();
				if (kind == GROUP_MIDDLE_LEVEL || kind == INTERNAL_GROUP_MIDDLE_LEVEL) {
					result.addElement(child);
				} else {
					result = getMiddleChildrenAddresses(child, result);
				}
			}
		} else {
			int kind = el.getAddressesKind();
			if ((kind == GROUP_MIDDLE_LEVEL || kind == INTERNAL_GROUP_MIDDLE_LEVEL) 
											&& el.getAddresses() != -1) {
				result.addElement(el);
			}
		}
		return result;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#hasChildrenAddresses(com.zennotec.ipp.library.actions.base.AddressesElement)
	 */
	public boolean hasChildrenAddresses(AddressesElement element) {
		// Depth-first: returns true at the first address kind at any depth and false for an empty
		// subtree; on AddressesElementImpl nodes the getChildren calls create empty vectors as a
		// side effect.
		Vector<AddressesElement> elChildren = element.getChildren();
		for (int i = 0; i < elChildren.size(); i++) {
			AddressesElement child = elChildren.elementAt(i);
			int kind = child.getAddressesKind();
			if (kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS) {
				return true;
			} else {
				boolean hasChildrenAddresses = hasChildrenAddresses(child);
				if (hasChildrenAddresses) {
					return hasChildrenAddresses;
				}
			}
		}
		return false;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getChildrenAddresses()
	 */
	public Vector<AddressesElement> getChildrenAddresses() {
		// Collects address elements from the whole subtree in depth-first order; a direct child
		// that is a childless address is taken only once numbered, while addresses found under
		// folders are taken whatever their number.
		Vector<AddressesElement> result = new Vector<AddressesElement>();
		if (children == null) {
			return result;
		} else {
			for (int i = 0; i < children.size(); i++) {
				AddressesElement child = children.elementAt(i);
				getChildrenAddresses(child, result);
			}
		}
		return result;
	}
	
	/**
	 * Folder children are searched recursively; the same result vector is passed down and
	 * returned.
	 */
	private Vector<AddressesElement> getChildrenAddresses(AddressesElement el, Vector<AddressesElement> result) {
		if (el.hasChildren()) {
			Vector<AddressesElement> tmpChildren = el.getChildren();
			for (int i = 0; i < tmpChildren.size(); i++) {
				AddressesElement child = tmpChildren.elementAt(i);
				int kind = child.getAddressesKind();
				if (kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS) {
					result.addElement(child);
				} else {
					result = getChildrenAddresses(child, result);
				}
			}
		} else {
			int kind = el.getAddressesKind();
			if ((kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS) 
											&& el.getAddresses() != -1) {
				result.addElement(el);
			}
		}
		return result;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#hasChildren()
	 */
	public boolean hasChildren() {
		if (children != null) {
			return (children.size() != 0);
		}
		return false;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#removeFromParent()
	 */
	public void removeFromParent() {
		// Finds this element by equals, removes it from the parent's live vector and unregisters
		// it from the project: an address by its number, a folder by its GroupAddressFolder.
		if (parent != null) {
			Project prj = Project.getActiveProject();
			Vector<AddressesElement> parentChildren = parent.getChildren();
			for (int i = 0; i < parentChildren.size(); i++) {
				AddressesElement element = parentChildren.elementAt(i);
				if (element.equals(this)) {
					parentChildren.removeElement(element);
					if (kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS) {
						prj.removeGroupAddress(new Integer(address));
					} else {
						prj.removeGAFolder(gaFol);
					}
					// A parent left with no children gets its folder registered again, since
					// nothing below it is an address any more.
					if (parentChildren.size() == 0) {
						if (parent.getGAFolder() != null) {
							prj.addGAFolder(parent.getGAFolder());
						}
					}
					break;
				}
			}
			// The parent link is cleared even when the element was not found among the parent's
			// children.
			parent = null;
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#addAddressesElement(com.zennotec.ipp.library.actions.base.AddressesElement)
	 */
	public void addAddressesElement(AddressesElement child) {
		// A child already present is not added twice, but the folder check below still runs, which
		// is why setAddresses and setParent call this to refresh the bookkeeping.
		if (children == null) {
			children = new Vector<AddressesElement>();
		}
		if (!children.contains(child)) {
			children.addElement(child);
		}

		// Only non-imported folders update registration: with no addresses below, the folder is
		// added to the project; with some, it is removed and flagged, and the parent's folder is
		// added or removed by the same test, unless the parent's folder is numbered -1.
		if ((kind != GROUP_ADDRESS && kind != INTERNAL_GROUP_ADDRESS) 
								&& !isImported) {
			Project project = Project.getActiveProject();
			
			boolean hasChildrenAddresses = hasChildrenAddresses(this);
			if (!hasChildrenAddresses) {
				if (gaFol != null) {
					gaFol.setGAs(hasChildrenAddresses);
					project.addGAFolder(gaFol);
				}
			} else {
				if (gaFol != null) {
					project.removeGAFolder(gaFol);
					gaFol.setGAs(hasChildrenAddresses);
				}
				if (parent != null) {
					GroupAddressFolder folder = parent.getGAFolder();
					if (folder != null && folder.getAddress() != -1) {
						if (!hasChildrenAddresses(parent)) {
							project.addGAFolder(folder);
						} else {
							project.removeGAFolder(folder);
						}
					}
				}
			}
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getAddressesKind()
	 */
	public int getAddressesKind() {
		return kind;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getAddressesElementFolders(int)
	 */
	public Vector<AddressesElement> getAddressesElementFolders(int kind) {
		// Returns null when no direct child has the requested kind, otherwise a vector holding
		// just the first matching child, because the loop returns on its first hit.
		Vector<AddressesElement> res = null;
		if (hasChildren()) {
			for (int i = 0; i < children.size(); i++) {
				AddressesElement el = children.elementAt(i);
				if (el.getAddressesKind() == kind) {
					if (res == null) {
						res = new Vector<AddressesElement>();
					}
					res.addElement(el);
					return res;
				}
			}
		}
		return res;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getAddresses()
	 */
	public int getAddresses() {
		return address;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setAddresses(int)
	 */
	public void setAddresses(int newAddress) {
		// Defaults: addInProject, fireEvent and addFolder are all true.
		setAddresses(newAddress, true);
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setAddresses(int, boolean)
	 */
	public void setAddresses(int newAddress, boolean addInProject) {
		setAddresses(newAddress, addInProject, true);
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setAddresses(int, boolean, boolean)
	 */
	public void setAddresses(int newAddress, boolean addInProject, boolean fireEvent) {
		setAddresses(newAddress, addInProject, fireEvent,true);
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setAddresses(int, boolean, boolean, boolean)
	 */
	public void setAddresses(int newAddress, boolean addInProject, boolean fireEvent, boolean addFolder) {
		if (kind == GROUP_MAIN_LEVEL || kind == INTERNAL_GROUP_MAIN_LEVEL) {
			if (newAddress > 31) {
				newAddress = 15;
			}
		} else {
			// Middle folder numbers above 7 are capped, so 9 is stored as 7.
			if (kind == GROUP_MIDDLE_LEVEL || kind == INTERNAL_GROUP_MIDDLE_LEVEL) {
				if (newAddress > 7) {
					newAddress = 7;
				}
			}
		}
		
		// Nothing is rebuilt when the capped number equals the current one, but the parent refresh
		// at the end still runs.
		if (address != newAddress) {
			int oldAddress = address;
			address = newAddress;
			
			if (kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS) {
				Project project = Project.getActiveProject();
				int addressType = project.getGroupAddressType();
				
				// First numbering builds the GroupAddress: internal addresses are tagged CP,
				// imported ones use the untagged constructor plus the imported flag, and others
				// are tagged CP+EIB.
				if (groupAddress == null) {
					if (kind == INTERNAL_GROUP_ADDRESS) {
						groupAddress = new GroupAddress(name, address, eibType, function, "CP");
					} else {
						if (isImported) {
							groupAddress = new GroupAddress(name, address, eibType, function);
							groupAddress.setImported(isImported);
						} else {
							groupAddress = new GroupAddress(name, address, eibType, function, "CP+EIB");
						}
					}
					// Events fire only when the GroupAddress has assignments; otherwise they are
					// switched off whatever fireEvent says.
					if (!groupAddress.getAssignments().isEmpty()) {
						setFireEvent(fireEvent);
					} else {
						setFireEvent(false); 
					}
					
					// The project key uses KnxUtil.toString for address type 3 and
					// KnxUtil.to2DigitsString otherwise; with addInProject false the GroupAddress
					// is built but not stored in the project.
					String addressStr = (addressType == 3)?KnxUtil.toString(address):KnxUtil.to2DigitsString(address);
					if (addInProject) {
						project.setGroupAddress(addressStr, groupAddress);
					}
					
					if (kind == INTERNAL_GROUP_ADDRESS) {
						groupAddress.setInternal(true);
					}
					
					// Main and middle names come from the ancestors: grandparent and parent for
					// type 3, the parent alone otherwise.
					AddressesElement par = getParent();
					if (par != null) {
						if (addressType == 3) {
							if (par.getParent() != null) {
								groupAddress.setMainName(par.getParent().getName());
							}
							groupAddress.setMiddleName(par.getName());
						} else {
							groupAddress.setMainName(par.getName());
						}
					}
				} else {
					// Renumbering keeps the same GroupAddress, changes its number and moves its
					// entry in the project's map from the old Integer key to the new one, but only
					// when a lookup by the old address string finds an entry and the map holds the
					// old key.
					if (!groupAddress.getAssignments().isEmpty()) {
						setFireEvent(fireEvent);
					} else {
						setFireEvent(false); 
					}
					
					String oldAddressStr = KnxUtil.toString(oldAddress);
					GroupAddress ga = project.getGroupAddress(oldAddressStr);
					groupAddress.setAddress(address);
					if (ga != null) {
						HashMap<Integer, GroupAddress> allGroupAddress = project.getAllGroupAddress();
						Integer oldInteger = new Integer(oldAddress);
						if (allGroupAddress.containsKey(oldInteger)) {
							allGroupAddress.remove(oldInteger);
							allGroupAddress.put(new Integer(address), groupAddress);
						}
					}
				}
				
				// This runs only with a parent, and the grandparent's folder is checked only when
				// a grandparent exists.
				// The parent folder is registered while it has no address descendants and
				// unregistered once it has one.
				if (!isImported && parent != null) {
					GroupAddressFolder gaFolder = parent.getGAFolder();
					if (gaFolder != null) {
						boolean condition = hasChildrenAddresses(parent);
						if (!condition) {
							gaFolder.setGAs(condition);
							project.addGAFolder(gaFolder);
						} else {
							project.removeGAFolder(gaFolder);
							gaFolder.setGAs(condition);
							GroupAddressFolder folder = (parent.getParent() != null) ? parent.getParent().getGAFolder() : null;
							if (folder != null && folder.getAddress() != -1) {
								if (!hasChildrenAddresses(parent.getParent())) {
									project.addGAFolder(folder);
								} else {
									project.removeGAFolder(folder);
								}
							}
						}
					}
				}
			} else {
				// Folder kinds get a GroupAddressFolder of type 0, or 1 for middle folders, whose
				// main group is then set to the parent's folder; the kind tag is CP for internal
				// folders and CP+EIB otherwise.
				int gaFolType = 0;
				String gaFolKind = "EIB";
				GroupAddressFolder mainFol = null;
				if (kind == GROUP_MIDDLE_LEVEL 
						|| kind == INTERNAL_GROUP_MIDDLE_LEVEL) {
					gaFolType = 1;
					if (parent != null) {
						mainFol = parent.getGAFolder();
					}
				} 
				if (kind == INTERNAL_GROUP_MIDDLE_LEVEL 
						|| kind == INTERNAL_GROUP_MAIN_LEVEL) {
					gaFolKind = "CP"; 
				} else {
					gaFolKind = "CP+EIB";
				}
				
				boolean addGAFolder = false;
				// A new folder is registered only when nothing below holds an address and
				// addFolder is true; an existing folder just takes the new number and keeps its
				// registration.
				if (gaFol == null) {
					gaFol = new GroupAddressFolder(name, address, gaFolType, gaFolKind);
					addGAFolder = true;
				} else {
					gaFol.setAddress(address);
				}
				gaFol.setMainGroup(mainFol);
				if (addGAFolder) {
					if (!hasChildrenAddresses(this)) {
						gaFol.setGAs(false);
						if (addFolder) {
							Project.getActiveProject().addGAFolder(gaFol);
						}
					}
				}
			}
		}
		// Re-adding to the parent does not change its child list but reruns the parent's folder
		// check with the new number in place.
		if (parent != null) {
			parent.addAddressesElement(this);
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getEIBType()
	 */
	public String getEIBType() {
		return eibType;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setEIBType(java.lang.String)
	 */
	public void setEIBType(String type) {
		// Accepts a non-null type that differs from the current one, or any non-null type while
		// the current one is null or empty; if the GroupAddress reports a different type after the
		// set, the element adopts it.
		if ((eibType == null || eibType.equals("")) && type != null || (eibType != null && type != null && !eibType.equals(type))) {
			eibType = type;
			if (groupAddress != null) {
				groupAddress.setType(eibType);
				String gaType = groupAddress.getType();
				
				if (!gaType.equals(eibType)) {
					eibType = gaType;
				}
			}
		}
		// Runs even when the type did not change: pulls the function from the GroupAddress and
		// registers it again under its number.
		if (groupAddress != null) {
			setFunction(groupAddress.getFunction());
			Project project = Project.getActiveProject();
			project.addGroupAddress(new Integer(groupAddress.getAddress()), groupAddress);
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getFunction()
	 */
	public String getFunction() {
		return function;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setFunction(java.lang.String)
	 */
	public void setFunction(String newFunction) {
		// Null is ignored; an empty function is accepted only while the current one is null, so a
		// set function cannot be cleared to empty here.
		if ((function == null && newFunction != null) || (function != null && newFunction != null && !newFunction.equals("") && !function.equals(newFunction))) {
			function = newFunction;
			if (groupAddress != null) {
				groupAddress.setFunction(function);
				Project project = Project.getActiveProject();
				project.addGroupAddress(new Integer(groupAddress.getAddress()), groupAddress);
			}
		}
	}
	
	/**
	 * Returns <code>true</code> if the group address is used in 
	 * at least one editor.
	 * 
	 * @return <code>true</code> if the group address is used in 
	 * at least one editor.
	 */
	public boolean isUsed() {
		return isUsed;
	}
	
	/**
	 * Sets whether this group address is used in an editor.
	 * 
	 * @param isUsed whether this group address is used in an editor.
	 */
	public void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#isInternal()
	 */
	public boolean isInternal() {
		return false;
	}

	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#isImported()
	 */
	public boolean isImported() {
		// Reports true when any descendant reports imported, searched depth-first, and otherwise
		// returns this element's own flag.
		if (children == null || children.size() == 0) {
			return isImported;
		} else {
			for (int i = 0; i < children.size(); i++) {
				AddressesElement adrEl = children.elementAt(i);
				if (adrEl.isImported()) {
					return adrEl.isImported();
				}
			}
		}
		return isImported;
	}

	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setImported(boolean)
	 */
	public void setImported(boolean isImported) {
		this.isImported = isImported;
		// The flag is mirrored onto an existing GroupAddress; one built later reads it in
		// setAddresses.
		if (groupAddress != null) {
			groupAddress.setImported(isImported);
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setReleased(boolean)
	 */
	public void setReleased(boolean released) {
		// Without a GroupAddress the released state is neither stored nor reported, and isReleased
		// returns false.
		if (groupAddress != null) {
			groupAddress.setReleased(released);
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#isReleased()
	 */
	public boolean isReleased() {
		if (groupAddress != null) {
			return groupAddress.isReleased();
		}
		return false;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "name : "+getName() + ", address : " + getAddresses()+", type : " + getAddressesKind()+ ", eib Type : " +getEIBType() + ", function : " +getFunction();
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#createAddressesElement(com.zennotec.ipp.library.actions.base.AddressesElement)
	 */
	public AddressesElement createAddressesElement(AddressesElement parent) {
		// Copies name, kind, type, function and flags into a new element under parent, but moves
		// the children instead of copying them: changeChildParent reparents them onto the copy.
		// The number is set without adding to the project, and the original's GroupAddress object
		// is then attached, so both elements share it.
		int elKind = getAddressesKind();
		AddressesElement copyElement = new AddressesElementImpl(parent, getName(), elKind);
		Vector<AddressesElement> copyChildren = changeChildParent(copyElement);
		copyElement.setChildren(copyChildren, false);

		copyElement.setEIBType(getEIBType());
		copyElement.setFunction(getFunction());
		
		copyElement.setImported(isImported());
		copyElement.setUsed(isUsed());
		((AddressesElementImpl)copyElement).setAddresses(getAddresses(), false);
		if (elKind == GROUP_ADDRESS || elKind == INTERNAL_GROUP_ADDRESS) {
			if (groupAddress != null) {
				copyElement.setGroupAddress(getGroupAddress());
			}
		}
		
		return copyElement;
	}
	
	/**
	 * Each direct child that is an address, or has an address child or grandchild, is reparented
	 * onto the copy; the chained getParent calls all lead back to that direct child. Children with
	 * no address within two levels stay put, and the returned vector is this element's own live
	 * children vector, which setParent does not shrink.
	 */
	private Vector<AddressesElement> changeChildParent(AddressesElement copyElement) {
		Vector<AddressesElement> copyChildren = getChildren();
		
		for (int i = 0; i < copyChildren.size(); i++) {
			AddressesElement element = copyChildren.elementAt(i);
			int kind = element.getAddressesKind();
			if (kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS) {
				element.setParent(copyElement);
			} else {
				Vector<AddressesElement> vector = element.getChildren();
				for (int j = 0; j < vector.size(); j++) {
					AddressesElement elVec = vector.elementAt(j);
					int kindPar = elVec.getAddressesKind();
					if (kindPar == GROUP_ADDRESS || kindPar == INTERNAL_GROUP_ADDRESS) {
						elVec.getParent().setParent(copyElement);
					} else {
						Vector<AddressesElement> vectorChildren = elVec.getChildren();
						for (int k = 0; k < vectorChildren.size(); k++) {
							AddressesElement elVecChild = vectorChildren.elementAt(k);
							int kindEl = elVecChild.getAddressesKind();
							if (kindEl == GROUP_ADDRESS || kindEl == INTERNAL_GROUP_ADDRESS) {
								elVecChild.getParent().getParent().setParent(copyElement);
							} 
						}
					}
				}
			}
		}
		return copyChildren;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getGroupAddress()
	 */
	public GroupAddress getGroupAddress() {
		return groupAddress;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getGAFolder()
	 */
	public GroupAddressFolder getGAFolder() {
		return gaFol;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setGroupAddress(GroupAddress)
	 */
	public void setGroupAddress(GroupAddress ga) {
		// A group address is accepted only by address kinds or by an element that already holds
		// one. A non-null one overwrites name, type, function, number and flags, and sets the
		// address kind by whether it is internal.
		if (groupAddress != null || (groupAddress == null && (kind == INTERNAL_GROUP_ADDRESS
				|| kind == GROUP_ADDRESS))) {
			// A null argument clears the reference but leaves name, number and the other fields
			// unchanged.
			groupAddress = ga;
			if (ga != null) {
				name = groupAddress.getName();
				eibType = groupAddress.getType();
				function = groupAddress.getFunction();
				address = groupAddress.getAddress();
				isImported = groupAddress.isImported();
				isUsed = groupAddress.isUsed();
				kind = (groupAddress.isInternal())?INTERNAL_GROUP_ADDRESS:GROUP_ADDRESS;
			}
		}
	}

	public void setGAFolder(GroupAddressFolder gaFol) {
		// Address kinds ignore this. Folder type MAIN gives a main-group kind and any other type a
		// middle-group kind. The folder is registered first, then unregistered at once if address
		// descendants exist.
		if (kind != INTERNAL_GROUP_ADDRESS && kind != GROUP_ADDRESS) {
			this.gaFol = gaFol;
			if (gaFol != null) {
				this.name = gaFol.getName();
				this.address = gaFol.getAddress();
				if ("CP".equals(gaFol.getKind())) {
					this.kind = (gaFol.getType() == GroupAddressFolder.MAIN)?INTERNAL_GROUP_MAIN_LEVEL:INTERNAL_GROUP_MIDDLE_LEVEL;
				} else {
					this.kind = (gaFol.getType() == GroupAddressFolder.MAIN)?GROUP_MAIN_LEVEL:GROUP_MIDDLE_LEVEL;
				}
				Project.getActiveProject().addGAFolder(gaFol);
				
				if (hasChildrenAddresses(this)) {
					Project.getActiveProject().removeGAFolder(gaFol);
					gaFol.setGAs(true);
				}
			}
		}
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setUsedFromEditors(int)
	 */
	public void setUsedFromEditors(int count) {
		// Adds count to the running total rather than replacing it, so a negative count lowers it;
		// removeUsedFromEditors resets it to zero.
		usedFromEditor += count;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#isUsedFromEditors()
	 */
	public boolean isUsedFromEditors() {
		return (usedFromEditor != 0);
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#removeUsedFromEditors()
	 */
	public void removeUsedFromEditors() {
		usedFromEditor = 0;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#getUsedFromEditorsCount()
	 */
	public int getUsedFromEditorsCount() {
		return usedFromEditor;
	}
	
	/**
	 * @see com.zennotec.ipp.library.actions.base.AddressesElement#setFireEvent(boolean)
	 */
	public void setFireEvent(boolean fire) {
		// Does nothing for elements without a GroupAddress.
		if (groupAddress != null) {
			groupAddress.setFireEvent(fire);
		}
	}
	
	/**
	 * Builds the path with names from this element's own number and name plus its parent and
	 * grandparent.
	 */
	public String getAddressPath() {
		AddressesElement parParent = null;
		if (parent != null) {
			parParent = parent.getParent();
		}
		return getAddressPath(this, address, name, parent, parParent, true);
	}
	
	/**
	 * Returns an empty string when nothing matches: an address while this element holds no
	 * GroupAddress, an address whose formatted number has no slash or lacks the needed ancestors,
	 * or a middle folder without a parent. For addresses only the text after the last slash of the
	 * formatted number is used.
	 */
	public String getAddressPath(AddressesElement element, int address, String name, AddressesElement elParent, AddressesElement parParent, boolean hasNames) {
		String string = "";
		
		int kind = element.getAddressesKind();
		if ((kind == GROUP_ADDRESS || kind == INTERNAL_GROUP_ADDRESS)
					&& groupAddress != null) {
			// Type 3 prefixes grandparent and parent as number-name pairs; other types prefix only
			// the parent.
			int addressType = Project.getActiveProject().getGroupAddressType();
			if (addressType == 3) {
				String strAddress = KnxUtil.toString(address);
				if (hasNames) {
					int lastIndex = strAddress.lastIndexOf("/");
					if (lastIndex != -1 && elParent != null && parParent != null) {
						string = parParent.getAddresses() + " " + parParent.getName() + "/" + elParent.getAddresses() + " " + elParent.getName() + "/" + strAddress.substring(lastIndex+1) + " " + name;
					} 					
				} else {
					string = strAddress;
				}
			} else {
				String strAddress = KnxUtil.to2DigitsString(address);
				if (hasNames) {
					int lastIndex = strAddress.lastIndexOf("/");
					if (lastIndex != -1 && elParent != null) {
						string = elParent.getAddresses() + " " + elParent.getName() + "/" + strAddress.substring(lastIndex+1) + " " + name;
					} 
				} else {
					string = strAddress;
				}
			}
		} else if (kind == GROUP_MIDDLE_LEVEL || kind == INTERNAL_GROUP_MIDDLE_LEVEL) {
			// A parent numbered 1 named Ground and this folder numbered 2 named Hall give 1
			// Ground/2 Hall with names and 1/2 without.
			if (elParent != null) {
				if (hasNames) {
					string = elParent.getAddresses() + " " + elParent.getName() + "/" + address + " " + name;
				} else {
					string = elParent.getAddresses() + "/" + address;
				}
			}
		} else if (kind == GROUP_MAIN_LEVEL || kind == INTERNAL_GROUP_MAIN_LEVEL) {
			// A main folder numbered 3 named Lights gives 3 Lights with names and 3 without.
			if (hasNames) {
				string = address + ((hasNames)?" " + name:"");
			} else {
				string = address+"";
			}
		}
		
		return string;
	}
}
