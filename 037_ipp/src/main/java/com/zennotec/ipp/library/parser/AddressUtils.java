/*
 * Builds an XML project document as one string by plain concatenation, with fixed indentation
 * written into each tag. createEIBProjectTag writes the root element and then calls
 * createDevListTag and createGroupAddressListTag. Devices, panels and their communication objects
 * come from PanelElement lists, and a separate group-address tree is built for each object type.
 * Group addresses are written in a three-level form when the active project's group address type
 * is 3 and in a two-level form otherwise. That type is read from Project.getActiveProject() at
 * each call, so an active project must be set first. The static toolForm value is set separately
 * and is read only when the root tag is written.
 */
package com.zennotec.ipp.library.parser;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.AddressesElement;
import com.zennotec.ipp.library.actions.base.AddressesElementFolder;
import com.zennotec.ipp.library.actions.base.AddressesElementImpl;
import com.zennotec.ipp.library.actions.base.PanelElement;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * This class should contain utility functions for creating addresses tags.
 */
public class AddressUtils {

	/**
	 * Used as the Panel attribute name and also as an argument to the invalid-attribute error
	 * messages in createDeviceTag.
	 */
	private static final String PHYS_ADDR = "PhysAddr";
	private static final String PANEL_TAG = "Panel";
	public static String XMLNS = "http://www.vendor.example/xsd/ipp-project.xsd";
	public static String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * A schemaLocation value holds pairs of namespace and location, so the namespace is followed
	 * by a space and then the schema file name.
	 */
	public static String XSI_LOCATION = "http://www.vendor.example/xsd/ipp-project.xsd"
			+ " "
			+ "ipp-project.xsd";
	/**
	 * Shared static state that setToolForm writes and createEIBProjectTag reads into the ToolForm
	 * attribute. It stays empty until setToolForm is called, and it persists across documents.
	 */
	private static String toolForm = "";


	public static void setToolForm(String aToolForm){
		toolForm = aToolForm;
	}

	/**
	 * Returns an empty string for any kind other than a group address, so callers can pass any child.
	 */
	public static String createSubAddressTag(AddressesElement element){
		String res = "";
		int kind = element.getAddressesKind();
		if(kind == AddressesElement.GROUP_ADDRESS
				|| kind == AddressesElement.INTERNAL_GROUP_ADDRESS){
			//we must create this tag
			int addressType = Project.getActiveProject()
				.getGroupAddressType();
			// Indentation puts the tag at the depth of its parent. In the three-level form SubAddr
			// sits inside MiddleGrp, so it gets two more spaces.
			String tabStart = "      ";
			// address type 3 uses main/middle/sub addresses
			if(addressType == 3)
				tabStart += "  ";
			int address = element.getAddresses();
			String addressStr = ""+address;
			if(addressType == 3)
				addressStr = KnxUtil.toString(address);
			else
				addressStr = KnxUtil.to2DigitsString(address);
			// Only the last segment of the formatted address is written, because the enclosing
			// group tags already carry the higher parts. If the formatted string were "1/2/3",
			// lastIndexOf gives 3 and "3" is kept. With no slash, the whole string is kept.
			int index = addressStr.lastIndexOf('/');
			if(index != -1)
				addressStr = addressStr.substring(index + 1);
			res = tabStart + "<SubAddr Name=\"" + replaceSpecialSimbols(element.getName()) + "\""
					+ " Addr=\"" + addressStr + "\""
					+ " Type=\"" + element.getEIBType() + "\"/>\n";
		}
		return res;
	}

	/**
	 * Emits nothing unless the project uses the three-level form and the element is a middle-level
	 * kind. Children are handed to createSubAddressTag, which drops any child that is not a group
	 * address.
	 */
	public static String createMiddleGroupTag(AddressesElement element) throws Exception{
		String res = "";
		int addressType = Project.getActiveProject()
			.getGroupAddressType();
		if(addressType != 3)
			return res;
		int kind = element.getAddressesKind();
		if(kind == AddressesElement.GROUP_MIDDLE_LEVEL
				|| kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL){
			//we must create this tag
			int address = element.getAddresses();
			String tabStart = "      ";
			res = tabStart + "<MiddleGrp Name=\"" + replaceSpecialSimbols(element.getName()) + "\""
				+ " Addr=\"" + address + "\">\n";
			Vector<AddressesElement> children = element.getChildren();
			for(int i = 0; i < children.size(); i++){
				AddressesElement childEl = children.elementAt(i);
				res += createSubAddressTag(childEl);
			}
			res += tabStart + "</MiddleGrp>\n";
		}
		return res;
	}

	/**
	 * In the three-level form each child must not be a group address. In the other form each child
	 * must not be a middle group. A violation aborts the whole export with an exception. Other
	 * child kinds fall through to helpers that return an empty string for them.
	 */
	public static String createMainGroupTag(AddressesElement element) throws Exception{
		String res = "";
		int addressType = Project.getActiveProject()
			.getGroupAddressType();
		int kind = element.getAddressesKind();
		if(kind == AddressesElement.GROUP_MAIN_LEVEL
				|| kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL){
			//we must create this tag
			int address = element.getAddresses();
			String tabStart = "    ";
			res = tabStart + "<MainGrp Name=\"" + replaceSpecialSimbols(element.getName()) + "\""
				+ " Addr=\"" + address + "\">\n";
			Vector<AddressesElement> children = element.getChildren();
			for(int i = 0; i < children.size(); i++){
				AddressesElement childEl = children.elementAt(i);
				int adrsKind = childEl.getAddressesKind();
				if(addressType == 3){
					if(adrsKind == AddressesElement.GROUP_ADDRESS
							|| adrsKind == AddressesElement.INTERNAL_GROUP_ADDRESS){
						throw new Exception(Messages.getString("AddressUtils.GAInMiddleGroup")); //$NON-NLS-1$
					} else {
						res += createMiddleGroupTag(childEl);
					}
				} else {
					if(adrsKind == AddressesElement.GROUP_MIDDLE_LEVEL
							|| adrsKind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL){
						throw new Exception(Messages.getString("AddressUtils.MainGroupMiddleGroupError")); //$NON-NLS-1$
					} else {
						res += createSubAddressTag(childEl);
					}
				}
			}
			res += tabStart + "</MainGrp>\n";
		}
		return res;
	}

	/**
	 * Each non-null top element is a container whose direct children must all be main groups, or
	 * an exception is thrown. Null entries are skipped, and an empty vector yields only the
	 * opening and closing GrpAddrList tags.
	 */
	public static String createGroupAddressListTag(Vector<AddressesElement> elements) throws Exception{
		String res = "  <GrpAddrList>\n";
		for(int i = 0; i < elements.size(); i++){
			AddressesElement element = elements.elementAt(i);
			if(element == null)
				continue;
			Vector<AddressesElement> children = element.getChildren();
			for(int j = 0; j < children.size(); j++){
				AddressesElement child = children.elementAt(j);
				int kind = child.getAddressesKind();
				if(kind != AddressesElement.GROUP_MAIN_LEVEL
						&& kind != AddressesElement.INTERNAL_GROUP_MAIN_LEVEL){
					throw new Exception(Messages.getString("AddressUtils.WrongGrpAddrList")); //$NON-NLS-1$
				}
				res += createMainGroupTag(child);
			}
		}
		res += "  </GrpAddrList>\n";
		return res;
	}

	/**
	 * Writes the main groups under one type folder built by createPanelTag. Main groups whose
	 * address is 16 or more are skipped silently, and so are middle groups with no children.
	 */
	public static String createMainGroupPanelTag(AddressesElement element)
			throws Exception{
		String res = "";
		Project project = Project.getActiveProject();
		int groupType = project.getGroupAddressType();
		String string = "";
		String tabStart = "              ";
		Vector<AddressesElement> mainChildren = element.getChildren();
		for(int i = 0; i < mainChildren.size(); i++){
			AddressesElement mainChild = mainChildren.elementAt(i);
			int mainAddress = mainChild.getAddresses();
			// Only main addresses below 16 are written. A main child with address 20, for example,
			// produces no output at all.
			if(mainAddress < 16){
				res += (tabStart + "<MainGrp Name=\""
						+ replaceSpecialSimbols(mainChild.getName())
						+ "\" Addr=\""
						+ mainChild.getAddresses()
						+ "\">\n");
				Vector<AddressesElement> children = mainChild.getChildren();
				for(int j = 0; j < children.size(); j++){
					AddressesElement child = children.elementAt(j);
					int kind = child.getAddressesKind();
					// Only middle groups and group addresses are written here, and any other kind
					// among the main group's children is ignored.
					if(kind == AddressesElement.GROUP_MIDDLE_LEVEL){
						Vector<AddressesElement> gas = child.getChildren();
						if(gas == null || gas.size() == 0)
							continue;
						res += (tabStart + "  <MiddleGrp Name=\""
								+ replaceSpecialSimbols(child.getName())
								+ "\" Addr=\""
								+ child.getAddresses()
								+ "\">\n");
						for(int k = 0; k < gas.size(); k++){
							AddressesElement ga = gas.elementAt(k);
							int addresses = ga.getAddresses();
							// Middle-group children are always formatted in the three-level form,
							// whatever the project's group type. Two slashes are required, and the
							// text after the second one becomes Addr. For "1/2/3", index is 1,
							// middleIndex is 3, and "3" is written.
							string = KnxUtil.toString(addresses);
							int index = string.indexOf('/');
							if(index == -1)
								throw new Exception(Messages.getString("AddressUtils.NoMainGroup")); //$NON-NLS-1$
							int middleIndex = string.indexOf('/', index + 1);
							if(middleIndex == -1)
								throw new Exception(Messages.getString("AddressUtils.NoMiddleGroup")); //$NON-NLS-1$
							String addressStr = "" + addresses;
							addressStr = string.substring(middleIndex + 1);
							res += (tabStart
									+ "    <SubAddr Name=\""
									+ replaceSpecialSimbols(ga.getName())
									+ "\" Addr=\""
									+ addressStr
									+ "\" Type=\""
									+ ga.getEIBType()
									+"\"/>\n");
						}
						res += (tabStart + "  </MiddleGrp>\n");
					} else if (kind == AddressesElement.GROUP_ADDRESS) {
						int addresses = child.getAddresses();
						// A group address directly under a main group is formatted by the
						// project's type. In the two-level form the text after the first slash is
						// kept, so "2/5" gives "5". In the three-level form the text after the
						// second slash is kept instead.
						if(groupType == 3){
							string = KnxUtil.toString(addresses);
						} else {
							string = KnxUtil.to2DigitsString(addresses);
						}
						int index = string.indexOf('/');
						if(index == -1)
							throw new Exception(Messages.getString("AddressUtils.NoMainGroup")); //$NON-NLS-1$
						if(groupType == 3){
							index = string.indexOf('/', index + 1);
							if(index == -1)
								throw new Exception(Messages.getString("AddressUtils.NoMiddleGroup")); //$NON-NLS-1$
						}
						String addressStr = "" + addresses;
						addressStr = string.substring(index + 1);
						res += (tabStart
								+ "    <SubAddr Name=\""
								+ replaceSpecialSimbols(child.getName())
								+ "\" Addr=\""
								+ addressStr
								+ "\" Type=\""
								+ child.getEIBType()
								+"\"/>\n");
					}
				}
				res += (tabStart + "</MainGrp>\n");
			}
		}
		return res;
	}

	/**
	 * Wraps one type's address tree in a CommObj element. The ObjID comes from getObjId, and the
	 * raw type string goes into Type.
	 */
	public static String createCommObjTag(String key, AddressesElement address) throws Exception {
		String res = "          <CommObj ";
		res += "ObjID=\"" + getObjId(key) + "\" Type=\"" + key + "\">\n";
		res += "            <LinkedAddr>\n";
		res += createMainGroupPanelTag(address);
		res += "            </LinkedAddr>\n";
		res += "          </CommObj>\n";
		return res;
	}

	public static String createPanelTag(PanelElement element) throws Exception{
		String res = "        <Panel ";
		res += PHYS_ADDR
			+ "=\"" + element.getPhysAddr()
			+ "\" Ref=\"" + element.getRef()
			+ "\" Media=\"" + element.getMedia()
			 + ("PN".equals(element.getMedia()) ? ("\" SysID=\"" + element.getSysId()) : "")
			 + ("PN".equals(element.getMedia()) ? ("\" Repeater=\"" + (element.getRepeater().booleanValue() ? "Yes" : "No")) : "")
			+ "\" FilterTab=\"" + element.getFilterTab()
			+ "\">\n";
		// Without addresses the panel is written as an empty Panel element. Otherwise the
		// addresses become one CommObj per type that has at least one usable address.
		if(element.getAddresses() != null){
			Project project = Project.getActiveProject();
			int gaType = project.getGroupAddressType();
			Hashtable<String, Vector<GroupAddress>> commObjs = new Hashtable<String, Vector<GroupAddress>>();
			//divide addresses by types
			for(GroupAddress address: element.getAddresses()){
				// Internal addresses are left out. The rest are grouped by type, and an address
				// already present in its type's vector (by equals) is not added twice.
				if(address.isInternal() == false){
					String type = address.getType();
					Vector<GroupAddress> vector = commObjs.get(type);
					if(vector == null)
						vector = new Vector<GroupAddress>();
					if(vector.indexOf(address) == -1)
						vector.addElement(address);
					commObjs.put(type, vector);
				}
			}
			//create address tree for each type
			Hashtable<String, AddressesElement> addressEls = new Hashtable<String, AddressesElement>();
			// Hashtable key order is unspecified, so CommObj elements for different types may come
			// out in any order, not in input order.
			for(Enumeration<String> keys = commObjs.keys(); keys.hasMoreElements();){
				String key = keys.nextElement();
				AddressesElement typeEl = addressEls.get( key );
				if(typeEl == null){
					// A fresh folder is the root of this type's tree. Each new node below is
					// created with its parent as the first constructor argument, and nothing else
					// here adds it to the parent's children.
					typeEl = new AddressesElementFolder(null, key);
				}
				Vector<GroupAddress> vector = commObjs.get(key);
				for(GroupAddress address: vector){
					int addressValue = address.getAddress();
					String kind = address.getKind();
					// Addresses of kind "CP" are never placed in the tree. A type whose addresses
					// are all "CP" ends up with an empty folder and is skipped when output is
					// written.
					if(kind.equals("CP") ){ //$NON-NLS-1$
						continue;
					}
					if(gaType == 3){
						// Main and middle numbers are parsed from the slash-separated form. For
						// "1/2/3", ind is 1 and lastInd is 3, giving main 1 and middle 2.
						// Addresses without a slash are skipped.
						String string = KnxUtil.toString(addressValue);
						int mainGr = -1;
						int middleGr = -1;
						int ind = string.indexOf('/');
						if(ind == -1){
							continue;
						}
						int lastInd = string.lastIndexOf('/');
						if(lastInd == -1){
							continue;
						}
						mainGr = new Integer(string.substring(0, ind)).intValue();
						middleGr = new Integer(string.substring(ind + 1, lastInd)).intValue();
						Vector<AddressesElement> children = typeEl.getChildren();
						AddressesElement mainEl = null;
						AddressesElement middleEl = null;
						AddressesElement gaEl = null;

						// An existing main node with the same number is reused, so addresses
						// sharing a main group end up under one MainGrp.
						if(children != null){
							for(int j = 0; j < children.size(); j++){
								AddressesElement el = children.elementAt(j);
								if(el.getAddresses() == mainGr){
									mainEl = el;
									break;
								}
							}
						}
						if(mainEl == null){
							String mainName = address.getMainName();
							// An empty or missing main name falls back to the literal "Main
							// Group". The middle level below does the same with "Middle Group".
							mainName = (mainName == null || mainName.equals("") ? "Main Group" : mainName); //$NON-NLS-1$
							mainEl = new AddressesElementImpl(typeEl, mainName, AddressesElement.GROUP_MAIN_LEVEL);
							mainEl.setAddresses(mainGr);
						}

						Vector<AddressesElement> mainChildren = mainEl.getChildren();

						if(mainChildren != null){
							for(int j = 0; j < mainChildren.size(); j++){
								AddressesElement el = mainChildren.elementAt(j);
								if(el.getAddresses() == middleGr){
									middleEl = el;
									break;
								}
							}
						}

						if(middleEl == null){
							String middleName = address.getMiddleName();
							middleName = ((middleName == null || middleName.equals(""))?"Middle Group":middleName); //$NON-NLS-1$
							middleEl = new AddressesElementImpl(mainEl, middleName, AddressesElement.GROUP_MIDDLE_LEVEL);
							middleEl.setAddresses(middleGr);
						}

						Vector<AddressesElement> middleChildren = middleEl.getChildren();

						// Matching on the full address value keeps one leaf per address within a
						// middle group. A second address with the same value is not added again.
						if(middleChildren != null){
							for(int j = 0; j < middleChildren.size(); j++){
								AddressesElement el = middleChildren.elementAt(j);
								if(el.getAddresses() == addressValue){
									gaEl = el;
									break;
								}
							}
						}

						if(gaEl == null){
							gaEl = new AddressesElementImpl(middleEl, address.getName(), AddressesElement.GROUP_ADDRESS);
							gaEl.setEIBType(key);
							gaEl.setAddresses(addressValue, false, true);
						}
					} else {
						// In the two-level form only the main number before the first slash is
						// parsed. Group addresses hang directly under the main node.
						String string = KnxUtil.to2DigitsString(addressValue);
						int mainGr = -1;
						int ind = string.indexOf('/');
						if(ind == -1){
							continue;
						}
						mainGr = new Integer(string.substring(0, ind)).intValue();
						Vector<AddressesElement> children = typeEl.getChildren();
						AddressesElement mainEl = null;
						AddressesElement gaEl = null;
						if(children != null){
							for(int j = 0; j < children.size(); j++){
								AddressesElement el = children.elementAt(j);
								if(el.getAddresses() == mainGr){
									mainEl = el;
									break;
								}
							}
							if(mainEl == null){
								String mainName = address.getMainName();
								mainName = (mainName == null || mainName.equals("") ? "Main Group" : mainName); //$NON-NLS-1$
								mainEl = new AddressesElementImpl(typeEl, mainName, AddressesElement.GROUP_MAIN_LEVEL);
								mainEl.setAddresses(mainGr);
							}
							Vector<AddressesElement> mainChildren = mainEl.getChildren();
							if(mainChildren != null){
								for(int j = 0; j < mainChildren.size(); j++){
									AddressesElement el = mainChildren.elementAt(j);
									if(el.getAddresses() == addressValue){
										gaEl = el;
										break;
									}
								}
							}
							if(gaEl == null){
								gaEl = new AddressesElementImpl(mainEl, address.getName(), AddressesElement.GROUP_ADDRESS);
								gaEl.setAddresses(addressValue);
								gaEl.setEIBType(key);
							}
						} else {
							String mainName = address.getMainName();
							mainName = (mainName == null || mainName.equals("") ? "Main Group" : mainName); //$NON-NLS-1$
							mainEl = new AddressesElementImpl(typeEl, mainName, AddressesElement.GROUP_MAIN_LEVEL);
							mainEl.setAddresses(mainGr);
							gaEl = new AddressesElementImpl(mainEl, address.getName(), AddressesElement.GROUP_ADDRESS);
							gaEl.setAddresses(addressValue);
							gaEl.setEIBType(key);
						}
					}
				}
				addressEls.put(key, typeEl);
			}
			// Only type folders with at least one main child produce a CommObj. Like the first
			// loop, the order follows Hashtable iteration.
			for(Enumeration<String> keys = addressEls.keys(); keys.hasMoreElements();){
				String key = keys.nextElement();
				AddressesElement addressesEl = addressEls.get( key);
				Vector<AddressesElement> children = addressesEl.getChildren();
				if(children == null || children.size() == 0){
					continue;
				}
				res += createCommObjTag(key, addressesEl);
			}
		}
		res += "        </Panel>\n";
		return res;
	}

	/**
	 * The elements must be non-empty, because the first panel supplies the device attributes for
	 * the whole group. createDevListTag only passes groups that already hold at least one panel.
	 */
	public static String createDeviceTag(Vector<PanelElement> elements) throws Exception{
		//there are 3 levels of tags:
		//1) 'Device' containes some device's parameters
		//2) 'PanelList' a set of Panels belonged to device
		//3) 'Panel' contains information of every Panel
		String res = "    <Device ";
		PanelElement template = elements.get(0);
		res += "Name=\"" + replaceSpecialSimbols(template.getDevName())
			+ "\" ManfacID=\"" + template.getManfacID()
			+ "\" ApplName=\"" + replaceSpecialSimbols(template.getApplName())
			+ "\" DevType=\"" + template.getDevType()
			+ "\" OrderID=\"" + template.getOrderId() + "\">\n";
		res += "      <PanelList>\n";
		Vector<String> physAddresses = new Vector<String>(); //this vector contains all Physical addresses
		for(PanelElement panel: elements){
			String physAddr = panel.getPhysAddr();
			// A non-empty physical address must have exactly three dot-separated numeric parts.
			// The first two must be 0 to 15 and the third 0 to 255. For example, "1.1.300" fails
			// on 300 and "1.1" fails the count check. A "-" part clears the local address and sets
			// the count to 3, so validation stops without an error.
			if(!"".equals(physAddr)){
				StringTokenizer tokenizer = new StringTokenizer(physAddr, ".");
				int i = 0;
				while (tokenizer.hasMoreTokens()){
					i++;
					String token = tokenizer.nextToken();
					if("-".equals(token)){
						physAddr = "";
						i = 3;
						break;
					}
					try{
						if(i < 3) {
							if(Integer.valueOf(token).intValue() < 0
									|| Integer.valueOf(token).intValue() > 15){
								throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", //$NON-NLS-1$
										new String[]{physAddr, PHYS_ADDR, PANEL_TAG}));
							}
						} else if(i == 3){
							if(Integer.valueOf(token).intValue() < 0
									|| Integer.valueOf(token).intValue() > 255){
								throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", //$NON-NLS-1$
										new String[]{physAddr, PHYS_ADDR, PANEL_TAG}));
							}
						}
					}catch(NumberFormatException nfe){
						throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", //$NON-NLS-1$
								new String[]{physAddr, PHYS_ADDR, PANEL_TAG}));
					}
				}
				if(i != 3){
					throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", //$NON-NLS-1$
							new String[]{physAddr, PHYS_ADDR, PANEL_TAG}));
				}
			}

			// Physical addresses must be unique within one device. The check uses the panel's
			// stored value, so two panels with empty addresses also count as duplicates and abort
			// the export.
			if(physAddresses.contains(panel.getPhysAddr()))
				throw new Exception(Messages.format("AddressUtils.PanelPhysicalAddressesError", //$NON-NLS-1$
									new String[]{panel.getPhysAddr(), panel.getDevName()}));
			physAddresses.add(panel.getPhysAddr());
			res += createPanelTag(panel);
		}
		res += "      </PanelList>\n";
		res += "    </Device>\n";
		return res;
	}

	/**
	 * Panels are grouped into devices with putPanelInDeviceList, and one Device element is written
	 * per group. Null or empty input gives a self-closing DevList. Device order follows Hashtable
	 * iteration, not input order.
	 */
	public static String createDevListTag(Vector<PanelElement> elements) throws Exception{
		if(elements == null || elements.isEmpty())
			return "  <DevList/>\n";
		String res = "  <DevList>\n";
		Hashtable<PanelElement, Vector<PanelElement>> deviceList = new Hashtable<PanelElement, Vector<PanelElement>>();
		for(PanelElement panel: elements){
			putPanelInDeviceList(panel, deviceList);
		}
		for(Vector<PanelElement> device: deviceList.values()){
			res += createDeviceTag(device);
		}
		res += " </DevList>\n";
		return res;

	}

	public static String createEIBProjectTag(Vector<AddressesElement> addresses, Vector<PanelElement> panels) throws Exception{
		Project activePrj = Project.getActiveProject();
		GregorianCalendar cal = new GregorianCalendar();
		// Calendar months start at 0, hence the +1. Month and day are zero-padded to two digits,
		// so month 3 and day 5 become "-03-05".
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String res = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
				+ "<EIBProject Name=\""
				+ replaceSpecialSimbols(activePrj.getName())
				+ "\" Version=\"1.3\" Date=\""
				+ cal.get(Calendar.YEAR) + "-"
				+ (month < 10 ? ("0" + month) : Integer.valueOf(month)) + "-"
				+ (day < 10 ? ("0" + day) : Integer.valueOf(day))
				+ "\" Type=\"Import\" AddrForm=\""
				+ activePrj.getGroupAddressType()
				+ "\" ToolForm=\""
				+ toolForm
				+ "\" "
				+ "xmlns=\"" + XMLNS + "\" "
				+ "xmlns:xsi=\"" + XSI + "\" "
				+ "xsi:schemaLocation=\"" + XSI_LOCATION + "\">\n";
		// The device list is written before the group address list. An exception from either one
		// aborts the whole document, and nothing partial is returned.
		res += createDevListTag(panels);
		res += createGroupAddressListTag(addresses);
		res += "</EIBProject>";
		return res;
	}

	/**
	 * Each panel joins the first existing group whose key panel isSameType reports as matching. If
	 * none matches, the panel becomes the key of a new group. The key is therefore the first panel
	 * of its group, which createDeviceTag uses as the template.
	 */
	private static void putPanelInDeviceList(PanelElement panel, Hashtable<PanelElement, Vector<PanelElement>> deviceList){
		if(!deviceList.isEmpty()){
			for(PanelElement key: deviceList.keySet()){
				if(panel.isSameType(key)){
					Vector<PanelElement> device = deviceList.get(key);
					device.add(panel);
					return;
				}
			}
		}
		Vector<PanelElement> newVector = new Vector<PanelElement>();
		newVector.add(panel);
		deviceList.put(panel, newVector);
	}

	/**
	 * Maps a fixed set of type names to ObjID strings. Any other type, including an unknown one,
	 * is returned unchanged as its own ObjID.
	 */
	private static String getObjId(String type){
		if("UINT1".equals(type))
			return "0";
		if("UINT2".equals(type))
			return "1";
		if("UINT4".equals(type))
			return "3";
		if("UINT8".equals(type))
			return "7";
		if("UINT16".equals(type))
			return "8";
		if("BYTE3".equals(type))
			return "9";
		if("FLOAT".equals(type))
			return "10";
		if("MAXDATA".equals(type))
			return "14";
		return type;
	}

	/**
	 * Replaces characters that are special in xml code with
	 * their entities. An '&amp;' that already starts one of the
	 * handled entities is left as it is.
	 * @param name name to change
	 * @return name with changed special symbols
	 */
	private static String replaceSpecialSimbols(String name){
		// The name must be non-null, because replaceAll is called on it directly.
		String res = name;
		res = res.replaceAll("\"", "&quot;");
		res = res.replaceAll("<", "&lt;");
		res = res.replaceAll(">", "&gt;");
		res = res.replaceAll("'", "&apos;");
		int index = 0;
		// Quotes, angle brackets and apostrophes are replaced first. After that, every remaining
		// '&' becomes "&amp;" unless it already starts "&lt;", "&gt;", "&apos;", "&quot;" or
		// "&amp;". Example: a&b<c becomes a&amp;b&lt;c, and a name already holding "&amp;" keeps
		// it unchanged.
		index = res.indexOf('&', index);
		String string = "";
		while (index != -1){
			string = res.substring(index);
			boolean change = true;
			// Skipping a recognised entity moves index onto its closing ';'. The search at the end
			// of the loop starts one past that. For "&lt;", index + 3 lands on ';' and the search
			// resumes after it.
			if(string.startsWith("&lt;") || string.startsWith("&gt;")){
				change = false;
				index += 3;
			} else if(string.startsWith("&apos;") || string.startsWith("&quot;")){
				change = false;
				index += 5;
			} else if(string.startsWith("&amp;")){
				change = false;
				index += 4;
			}
			// After splicing in "&amp;", index moves onto the new 'a', so the next search starts
			// at the 'm'. This keeps the inserted entity from being examined again.
			if(change){
				res = res.substring(0, index)
						+ "&amp;"
						+ res.substring(index + 1);
				index++;
			}
			index = res.indexOf('&', index + 1);
		}
		return res;
	}

}
