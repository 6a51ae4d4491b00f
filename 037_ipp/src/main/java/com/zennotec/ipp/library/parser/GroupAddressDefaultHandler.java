/*
 * Builds a tree of KNX group-address elements from a SAX stream, checking it as it goes and
 * converting between two-level and three-level address layouts. The root tag sets the file's
 * layout (addressForm) and reads the active project's layout (gaType), and each later decision
 * depends on that pair. Start tags fill the shared mainEl, middleEl and adrsEl fields, and each
 * sub address attaches to whichever parent is current. End tags check per-group rules, add each
 * finished main group to allGroups and clear the flags. Main, middle and sub tags are only acted
 * on between the GrpAddrList start and end tags.
 */
package com.zennotec.ipp.library.parser;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.AddressesElement;
import com.zennotec.ipp.library.actions.base.AddressesElementImpl;
import com.zennotec.ipp.library.core.LibraryView;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance can serve many parses, because startDocument replaces the result vector and clears
 * the parsing flags.
 */
public class GroupAddressDefaultHandler extends DefaultHandler 
{
	/**
	 * Layout codes: 2 builds sub addresses as "main/sub" and 3 as "main/middle/sub". Both the
	 * file's AddrForm attribute and the project's group address type are compared against them.
	 */
	public static final int MAIN_FORM = 2;
	public static final int MIDDLE_FORM = 3;
	
	public static final String EIB_PROJECT_TAG = "EIBProject";
	public static final String ADDRESS_FORM = "AddrForm";
	public static final String ADDRESS_LIST_TAG = "GrpAddrList";
	public static final String MAIN_GROUP_TAG = "MainGrp";
	public static final String MIDDLE_GROUP_TAG = "MiddleGrp";
	public static final String SUB_ADDRESS_TAG = "SubAddr";
	public static final String TOOL_FORM = "ToolForm";
	
	public static final String NAME = "Name";
	public static final String ADDRESS = "Addr";
	public static final String TYPE = "Type";
	
	public static final String CONFIG_TAG = "config";
	public static final String PROPERTY_TAG = "property";
	
	// Fix middle group name.
	public static final String FIX_MIDDLE_GROUP = Messages.getString("XMLParser.MiddleGroupName");
	/**
	 * Holds the finished main groups in document order. A group is added only when its closing tag
	 * passes the duplicate check, and this is the vector that getAddressesElements returns.
	 */
	private Vector<AddressesElement> allGroups = new Vector<AddressesElement>();
	private Vector<String> eibTypes = new Vector<String>();
	// Keep main/middle tags.
	private AddressesElement mainEl, middleEl;
	/**
	 * Holds the sub address element being built by parseSubAddr.
	 */
	private AddressesElement adrsEl;
	/**
	 * mainFlag is set between a MainGrp start and end. middleFlag is set while a middle group,
	 * read or synthesized, is current. addrFlag records that a SubAddr was parsed in the current
	 * group.
	 */
	private boolean mainFlag, middleFlag, addrFlag;
	/**
	 * Set when a MiddleGrp closes inside the current main group. MainGrp's end tag uses it to
	 * require at least one middle group when a three-level file feeds a two-level project.
	 */
	private boolean closeMiddleFlag;
	// GrpAddrList tag flag.
	private boolean flag;
	/**
	 * Layout of the file being read, taken from AddrForm. Missing, unparsable or unknown values
	 * fall back to 3.
	 */
	private int addressForm = MIDDLE_FORM; 
	// Keep the address of main group tag. 
	private String mainAddress = null;
	// Keep the address of middle group tag.
	private String middleAddress = null;	

	/**
	 * Layout of the active project, read at EIBProject. It decides whether sub addresses are
	 * stored as two-level or three-level numbers.
	 */
	private int gaType = MIDDLE_FORM;

	/**
	 * Returns the live vector. The next startDocument replaces it rather than clearing it.
	 */
	public Vector<AddressesElement> getAddressesElements()
	{
		return allGroups;
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		
		// A fresh vector, so a result returned by an earlier parse is not changed by this one.
		allGroups = new Vector<AddressesElement>();
		
		String[] types = LibraryView.getEIBTypes();
		if (types != null)
		{
			int size = types.length;
			for (int i = 0; i < size; i++)
			{
				eibTypes.addElement(types[i]);
			}
		}
		
		// The flags are cleared here because the same handler instance is reused for every parse.
		flag = false;
		mainFlag = false;
		middleFlag = false;
		addrFlag = false;
		closeMiddleFlag = false;
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		if (qName.equals(EIB_PROJECT_TAG))
		{
			String form = attributes.getValue(ADDRESS_FORM);
			String type = attributes.getValue(TYPE);
			// Type must be "Export" or empty. A missing attribute gives null, which matches
			// neither, so it throws too.
			if((!"Export".equals(type)) && !"".equals(type))
			{
				throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
						new String[]{type, TYPE, EIB_PROJECT_TAG}));
			}
			String toolForm = attributes.getValue(TOOL_FORM);
			// ToolForm must be "ETS", "PP" or empty. As with Type, a missing attribute throws.
			if((!"ETS".equals(toolForm)) && (!"PP".equals(toolForm)) && !"".equals(toolForm))
			{
				throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
						new String[]{toolForm, TOOL_FORM, EIB_PROJECT_TAG}));
			}
			AddressUtils.setToolForm(toolForm);
			try
			{
				// Example: AddrForm="2" gives 2. A missing attribute makes parseInt throw, which
				// gives 3. "4" parses but is reset to 3 below.
				addressForm = Integer.parseInt(form);
			}
			catch (NumberFormatException e)
			{
				addressForm = MIDDLE_FORM;
			}
			if (addressForm != GroupAddressDefaultHandler.MIDDLE_FORM &&
					addressForm != GroupAddressDefaultHandler.MAIN_FORM)
			{
				addressForm = GroupAddressDefaultHandler.MIDDLE_FORM;
			}
			// The project's layout is read once per document, at the root tag.
			gaType = Project.getActiveProject().getGroupAddressType();
		}
		else if (qName.equals(ADDRESS_LIST_TAG))
		{
			flag = true;			
		}		
		else if (qName.equals(MAIN_GROUP_TAG))
		{
			if (flag)
			{
				parseMainGrp(attributes);		
				mainFlag = true;
			}
		}
		else if (qName.equals(MIDDLE_GROUP_TAG))
		{
			if (flag)
			{
				parseMiddleGrp(attributes);
				middleFlag = true;
			}
		}
		else if (qName.equals(SUB_ADDRESS_TAG))
		{
			if (flag)
			{
				parseSubAddr(attributes);
				addrFlag = true;
			}
		}
		else
		{
			if (flag)
			{
				// Covers qNames that begin with a known tag name and equal it after trim(). So
				// "MainGrp " is handled, while "MainGrpX" is ignored.
				if (qName.startsWith(MAIN_GROUP_TAG))
				{
					qName = qName.trim();
					if (qName.equals(MAIN_GROUP_TAG))
					{
						parseMainGrp(attributes);		
						mainFlag = true;
					}
				}
				else if(qName.startsWith(MIDDLE_GROUP_TAG))
				{
					qName = qName.trim();
					if (qName.equals(MIDDLE_GROUP_TAG))
					{
						parseMiddleGrp(attributes);
						middleFlag = true;
					}
				}
				else if(qName.startsWith(SUB_ADDRESS_TAG))
				{
					qName = qName.trim();
					if (qName.equals(SUB_ADDRESS_TAG))
					{
						parseSubAddr(attributes);
						addrFlag = true;
					}
				}
			}
		}
	}
	
	// Parse main group tag.
	private void parseMainGrp(Attributes attributes) throws SAXException
	{
		// Get GroupAddress orginal name. 
		String name = attributes.getValue(NAME);
		// The address must parse as an integer. A group already in allGroups with the same number
		// but a different name is rejected.
		mainEl = new AddressesElementImpl(null, name, AddressesElement.GROUP_MAIN_LEVEL);
		String addr = attributes.getValue(ADDRESS);
		// The raw text is kept because it prefixes every sub address string built under this
		// group.
		this.mainAddress = addr;
		int mainAddr = 0;
		try
		{
			mainAddr = Integer.parseInt(addr);
		}
		catch (NumberFormatException e)
		{
			throw new SAXException(Messages.format("XMLParser.NotValidProperty", 
					new String[] {MAIN_GROUP_TAG, name}));
		}
		// Check if has the same address with other main group.
		if (hasAddressesElement(allGroups, name, mainAddr))
		{
			throw new SAXException(Messages.format("XMLParser.NotValidAddress", 
					new String[] {MAIN_GROUP_TAG, 
				Messages.getString("XMLParser.Project")}));
		}
		// Set imported flag.
		mainEl.setImported(true);
		mainEl.setAddresses(mainAddr, true, true, false);
	}	
	
	// Parse middle group tag.
	private void parseMiddleGrp(Attributes attributes) throws SAXException
	{
		// Get GroupAddress orginal name. 
		String name = attributes.getValue(NAME);
		middleEl = new AddressesElementImpl(null, name, AddressesElement.GROUP_MIDDLE_LEVEL);
		String addr = attributes.getValue(ADDRESS);
		int middleAddr = 0;
		try
		{
			middleAddr = Integer.parseInt(addr);
		}
		catch (NumberFormatException e)
		{
			throw new SAXException(Messages.format("XMLParser.NotValidProperty", 
					new String[] {MIDDLE_GROUP_TAG, name}));
		}		
		// In a three-level project the middle group becomes a real element under mainEl, rejected
		// if a sibling already has its number. In a two-level project only its address text is
		// kept, to build the three-part strings of its sub addresses.
		if (this.gaType == MIDDLE_FORM) 
		{
			Vector<AddressesElement> children = mainEl.getChildren();
			this.middleAddress = addr;
			for (int i = 0; i < children.size(); i++)
			{
				AddressesElement element = children.elementAt(i);
				int tmpAdrs = element.getAddresses();				
				if (tmpAdrs == middleAddr)
				{
					throw new SAXException(Messages.format("XMLParser.NotValidGroupAddress", 
							new String[] {FIX_MIDDLE_GROUP, element.getName()}));	
				}
			}		
			// Set parent and imported flag.
			middleEl.setParent(mainEl);
			middleEl.setImported(true);
			middleEl.setAddresses(middleAddr, true, true, false);
			middleFlag = true;
		}
		else
		{
			this.middleAddress = addr;			
		}
	}
	
	// Sub functions.
	// Check if an element has the same address as the input but a different name.
	private boolean hasAddressesElement(Vector<AddressesElement> vector, String name, int adrs)
	{
		// Only a matching number under a different name counts. For example, ("Light", 1) against
		// an existing ("Light", 1) returns false, but against ("Heat", 1) it returns true.
		for (int i = 0; i < vector.size(); i++)
		{
			AddressesElement element = vector.elementAt(i);
			String name2 = element.getName();
			int addresses = element.getAddresses();
			if (addresses == adrs)
			{
				if (!name2.equals(name))
				{
					return true;					
				}
			}
		}
		return false;
	}
	
	// Parse sub address tag.
	private void parseSubAddr(Attributes attributes) throws SAXException
	{
		// Get GroupAddress orginal name. 
		String name = attributes.getValue(NAME);
		
		// A two-level file needs an open main group before a sub address, and a three-level file
		// needs an open middle group.
		if (!mainFlag && addressForm == GroupAddressDefaultHandler.MAIN_FORM)
		{		
			throw new SAXException(Messages.format("XMLParser.NotValidMiddleTag", 
					new String[]{SUB_ADDRESS_TAG, name, MAIN_GROUP_TAG}));
		}
		if (!middleFlag && addressForm == GroupAddressDefaultHandler.MIDDLE_FORM)
		{		
			throw new SAXException(Messages.format("XMLParser.NotValidMiddleTag", 
					new String[]{SUB_ADDRESS_TAG, name, MIDDLE_GROUP_TAG}));
		}
		
		adrsEl = new AddressesElementImpl(null, name, AddressesElement.GROUP_ADDRESS);
		String addr = attributes.getValue(ADDRESS);				
		try
		{
			// The parse only checks the value. The text itself is what gets joined below.
			Integer.parseInt(addr);
		}
		catch (NumberFormatException e)
		{
			throw new SAXException(Messages.format("XMLParser.NotValidProperty", 
					new String[] {SUB_ADDRESS_TAG, name}));
		}
		String createdAddr = "";
		// Example: main "1", middle "2", sub "3" gives "1/2/3" in a three-level file and "1/3" in
		// a two-level file.
		if (this.addressForm == GroupAddressDefaultHandler.MAIN_FORM)
		{
			createdAddr = createdAddr + mainAddress + "/" + addr;			
		}
		else if (this.addressForm == GroupAddressDefaultHandler.MIDDLE_FORM)
		{
			createdAddr = createdAddr + mainAddress + "/" + middleAddress + "/" + addr;			
		}
		int adrs = 0;
		// Two-level project: a two-level file is converted directly. A three-level file goes
		// through a three-level number, then a two-level string, then a two-level number.
		if (this.gaType == GroupAddressDefaultHandler.MAIN_FORM)
		{
			if (this.addressForm == GroupAddressDefaultHandler.MAIN_FORM)
			{
				adrs = KnxUtil.toAddress2Digits(createdAddr);
			}
			else if (this.addressForm == GroupAddressDefaultHandler.MIDDLE_FORM)
			{
				// Convert grpAddr from 3-level to 2-level.
				int tmpAdrs = KnxUtil.toAddress(createdAddr);
				createdAddr = KnxUtil.to2DigitsString(tmpAdrs);
				adrs = KnxUtil.toAddress2Digits(createdAddr);
			}
		}
		else if (this.gaType == GroupAddressDefaultHandler.MIDDLE_FORM)
		{
			if (this.addressForm == GroupAddressDefaultHandler.MAIN_FORM)
			{
				// Two-level file into a three-level project: the number is rendered as a
				// three-part string, and its middle part names a fixed middle group that is reused
				// or created under mainEl.
				int tmpAdrs = KnxUtil.toAddress2Digits(createdAddr);
				createdAddr = KnxUtil.toString(tmpAdrs);
				// Get middle addr.
				int middleAddr = 0;
				// The middle part is the text between the first and last '/'. "1/2/3" gives "2".
				// With fewer than two slashes, index equals lastIndex and it stays "0".
				int index = createdAddr.indexOf('/');
				int lastIndex = createdAddr.lastIndexOf('/');
				String middleAddrStr = "0";
				if (index < lastIndex)
				{
					middleAddrStr = createdAddr.substring(index + 1, lastIndex);					
				}
				try
				{
					middleAddr = Integer.parseInt(middleAddrStr);
				}
				catch (NumberFormatException nfe)
				{
					middleAddr = 0;
				}
				middleEl = new AddressesElementImpl(null,FIX_MIDDLE_GROUP, AddressesElement.GROUP_MIDDLE_LEVEL);				
				Vector<AddressesElement> children = mainEl.getChildren();
				boolean addMiddle = true;
				// An existing child is reused only when both its address and its name
				// (FIX_MIDDLE_GROUP) match. Otherwise a new middle group is attached.
				for (int i = 0; i < children.size(); i++)
				{
					AddressesElement el = children.elementAt(i);
					if (el.getAddresses() == middleAddr && el.getName().equals(FIX_MIDDLE_GROUP))
					{
						addMiddle = false;
						middleFlag = true;
						middleEl = el;
						break;
					}
				}
				if (addMiddle)
				{
					middleEl.setImported(true);
					middleEl.setParent(mainEl);
					middleEl.setAddresses(middleAddr, true, true, false);
					middleFlag = true;					
				}
				adrs = KnxUtil.toAddress(createdAddr);
			}
			else if (this.addressForm == GroupAddressDefaultHandler.MIDDLE_FORM)
			{
				adrs = KnxUtil.toAddress(createdAddr);
			}
		}
		String type = attributes.getValue(TYPE);
		// A missing Type is stored as an empty string.
		if (type == null)
		{
			type = "";
		}
		adrsEl.setImported(true);
		if (middleFlag)
		{
			// In a two-level project the sub address hangs directly under the main group, even
			// when the file had a middle group.
			if (this.gaType == GroupAddressDefaultHandler.MAIN_FORM)
			{
				if (hasAddressesElement(mainEl.getChildren(), name, adrs))
				{
					throw new SAXException(Messages.format("XMLParser.NotValidAddress", 
							new String[] {SUB_ADDRESS_TAG, 
							"MainGrp " + mainEl.getName()}));
				}
			 	adrsEl.setParent(mainEl);
			}
			else
			{
				if (hasAddressesElement(middleEl.getChildren(), name, adrs))
				{
					throw new SAXException(Messages.format("XMLParser.NotValidAddress", 
							new String[] {SUB_ADDRESS_TAG, 
							"MiddleGrp " + middleEl.getName()}));
				}
				// A second check rejects any child with the same number, even one with the same
				// name, which hasAddressesElement allowed.
				Vector<AddressesElement> children = middleEl.getChildren();
				for (int i = 0; i < children.size(); i++)
				{
					AddressesElement element = children.elementAt(i);
					int tmpAdrs = element.getAddresses();
					if (tmpAdrs == adrs)
					{
						throw new SAXException(Messages.format("XMLParser.NotValidGroupAddress", 
								new String[] {Messages.getString("XMLParser.GroupAddress") ,element.getName()}));
					}
				}
				adrsEl.setParent(middleEl);
			}			
			adrsEl.setAddresses(adrs, true,false,false);
			adrsEl.setEIBType(type);
		}
		else
		{
			// With no current middle group the sub address goes under the main group. It is
			// checked against getChildrenAddresses as well as the different-name rule.
			if (hasAddressesElement(mainEl.getChildren(), name, adrs))
			{
				throw new SAXException(Messages.format("XMLParser.NotValidAddress", 
						new String[] {SUB_ADDRESS_TAG,
				"MainGrp " + mainEl.getName()})); 
			}
			Vector<AddressesElement> children = mainEl.getChildrenAddresses();
			for (int i = 0; i < children.size(); i++)
			{
				AddressesElement element = children.elementAt(i);
				int tmpAdrs = element.getAddresses();
				if (tmpAdrs == adrs)
				{
					throw new SAXException(Messages.format("XMLParser.NotValidGroupAddress", 
							new String[] {Messages.getString("XMLParser.GroupAddress"),element.getName()}));
				}
			}
			adrsEl.setParent(mainEl);
			adrsEl.setAddresses(adrs, true,false,false);
			adrsEl.setEIBType(type);			
		}		
	}	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		if (qName.equals(ADDRESS_LIST_TAG))
		{
			// flag is cleared before the check, so later group tags are ignored either way. The
			// parse fails if mainFlag is still set here.
			flag = false;			
			if (mainFlag)
			{
				throw new SAXException(Messages.format("XMLParser.NotValidTag", 
						new String[] {ADDRESS_LIST_TAG}) + " \n" + 
						Messages.format("XMLParser.MinOneOccueredTag", 
								new String[] {MAIN_GROUP_TAG}));
			}
		}
		else if (qName.equals(MAIN_GROUP_TAG))
		{
			if (flag)
			{
				// A stricter check than parseMainGrp's: any earlier main group with this number
				// fails, whatever its name.
				int adrs = mainEl.getAddresses();
				for (int i = 0; i < allGroups.size(); i++)
				{
					AddressesElement element = allGroups.elementAt(i);
					int tmpAdrs = element.getAddresses();
					if (tmpAdrs == adrs)
					{
						throw new SAXException(Messages.format("XMLParser.NotValidGroupAddress", 
								new String[] {Messages.getString("XMLParser.MainGroup"),element.getName()}));
					}
				}
				allGroups.addElement(mainEl);
				// A three-level project built from a two-level file needs at least one SubAddr per
				// main group.
				if ((this.gaType == GroupAddressDefaultHandler.MIDDLE_FORM) &&
					(this.addressForm == GroupAddressDefaultHandler.MAIN_FORM))
				{
					if (!addrFlag)
					{
						throw new SAXException(Messages.format("XMLParser.NotValidTag", 
								new String[] {MAIN_GROUP_TAG}) + " \n" + 
								Messages.format("XMLParser.MinOneOccueredTag", 
										new String[] {SUB_ADDRESS_TAG}));						
					}
				}
				else 
				{
					// A two-level project built from a three-level file needs at least one closed
					// MiddleGrp per main group.
					if ((this.gaType == GroupAddressDefaultHandler.MAIN_FORM) &&
						!(this.addressForm == GroupAddressDefaultHandler.MAIN_FORM))
					{
						if (!closeMiddleFlag)
						{
							throw new SAXException(Messages.format("XMLParser.NotValidTag", 
									new String[] {MAIN_GROUP_TAG}) + " \n" + 
									Messages.format("XMLParser.MinOneOccueredTag", 
											new String[] {MIDDLE_GROUP_TAG}));
						}
					}
					addrFlag = false;
				}
				mainFlag = false;
				addrFlag = false;
				closeMiddleFlag = false;
				mainAddress = null;
				// Only in this combination does middleFlag belong to the synthesized middle group,
				// so it ends with the main group. In the other cases it is cleared at the
				// MiddleGrp end tag.
				if ((gaType == GroupAddressDefaultHandler.MIDDLE_FORM) &&
						(this.addressForm == GroupAddressDefaultHandler.MAIN_FORM))
				{
					middleFlag = false;
				}
			}			
		}		
		else if (qName.equals(MIDDLE_GROUP_TAG))
		{
			if (flag)
			{
				// Marks that this main group contained a middle group, and ends the current middle
				// group's scope for the sub addresses that follow.
				this.closeMiddleFlag = true;
				addrFlag = false;
				middleFlag = false;
				middleAddress = null;
			}
		}
	}		
}
