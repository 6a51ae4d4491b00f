/*
 * Collects panel entries from a SAX stream in which Panel tags sit inside Device tags. A Device
 * start tag checks its attributes and stores them in fields. Each Panel inside it copies them,
 * plus its own checked attributes, into a new PanelElement that is appended to panels. Panel tags
 * outside a Device are ignored. Any invalid value ends the parse with a SAXException carrying a
 * formatted message.
 */
package com.zennotec.ipp.library.parser;

import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.PanelElement;

import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PanelsDefaultHandler extends DefaultHandler 
{
	private static final String DEVICE_TAG = "Device";	
	private static final String PANEL_TAG = "Panel";
	
	// Device attributes.
	private static final String NAME = "Name";
	private static final String MANFAC_ID = "ManfacID";
	private static final String APPL_NAME = "ApplName";
	private static final String DEV_TYPE = "DevType";
	private static final String ORDER_ID = "OrderID";
	
	// Child tag attributes
	private static final String PHYS_ADDR = "PhysAddr";
	private static final String REF = "Ref";
	private static final String MEDIA = "Media";
	private static final String SYS_ID = "SysID";
	private static final String REPEATER = "Repeater";
	private static final String FILTER_TAB = "FilterTab";
	
	/**
	 * Result vector, replaced by startDocument at every parse and returned as is by getPanels.
	 */
	private Vector<PanelElement> panels = new Vector<PanelElement>();
	
	/**
	 * Set by parseDevice and cleared at the Device end tag. It is the only gate on whether a Panel
	 * is recorded.
	 */
	private boolean inDeviceTag = false;
	
	// device temp info.
	private String manfacId;
	/**
	 * Device attributes, copied into every panel until the next Device tag overwrites them.
	 */
	private String applName;
	private String devName;
	private String devType;
	private String orderId;
	
	public Vector<PanelElement> getPanels()
	{
		return panels;
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		
		// Reset because the handler instance is reused across parses.
		this.panels = new Vector<PanelElement>();
		this.inDeviceTag = false;
		manfacId = null;
		applName = null;
		devType = null;
		orderId = null;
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
		if (qName.equals(DEVICE_TAG))
		{
			parseDevice(attributes);
		}
		else if (qName.equals(PANEL_TAG))
		{
			parsePanel(attributes);
		}						
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if (qName.equals(DEVICE_TAG))
		{
			inDeviceTag = false;
		}
	}

	// Parse Device info and keep it for the panel elements.
	private void parseDevice(Attributes attributes) throws SAXException
	{
		inDeviceTag = true;		
		devName = attributes.getValue(NAME);
		manfacId = attributes.getValue(MANFAC_ID);	
		// A missing or empty ManfacID is accepted. Otherwise it must be an integer from 0 to
		// 0xffff (65535), so "70000" and "abc" both throw.
		if (manfacId != null && (!"".equals(manfacId)))
		{
			try
			{
				if (Integer.valueOf(manfacId).intValue() < 0 || Integer.valueOf(manfacId).intValue() > 0xffff)
				{
					throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
							new String[] {manfacId, MANFAC_ID, DEVICE_TAG}));
				}
			}
			catch(NumberFormatException nfe)
			{
				throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
						new String[] {manfacId, MANFAC_ID, DEVICE_TAG}));
			}
		}
		applName = attributes.getValue(APPL_NAME);
		devType = attributes.getValue(DEV_TYPE);
		orderId = attributes.getValue(ORDER_ID);
	}
	
	private void parsePanel(Attributes attributes) throws SAXException
	{				
		// Panels outside a Device are dropped silently.
		if(inDeviceTag)
		{
			PanelElement panel = new PanelElement();
			panel.setDevName(devName);
			panel.setManfacID(manfacId);
			panel.setApplName(applName);
			panel.setDevType(devType);
			panel.setOrderId(orderId);
			String physAddr = attributes.getValue(PHYS_ADDR);
			if(physAddr != null && !"".equals(physAddr))
			{
				// PhysAddr must be three dot-separated numbers: the first two 0 to 15, the third 0
				// to 255. "1.1.20" passes, while "1.16.3" and "1.1" throw.
				StringTokenizer tokenizer = new StringTokenizer(physAddr, ".");
				int i = 0;
				while(tokenizer.hasMoreTokens())
				{
					i++;
					String token = tokenizer.nextToken();
					if("-".equals(token))
					{
						physAddr = "";
						// A "-" token at any position clears the address to "" and sets the count
						// to 3, so the length check below accepts it.
						i = 3;
						break;
					}
					try
					{
						if(i < 3)
						{
							if((Integer.valueOf(token).intValue() < 0) || (Integer.valueOf(token).intValue() > 15))
							{
								throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
										new String[] {physAddr, PHYS_ADDR, PANEL_TAG}));
							}
						}
						else if(i == 3)
						{
							if((Integer.valueOf(token).intValue() < 0) || (Integer.valueOf(token).intValue() > 255))
							{
								throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
										new String[] {physAddr, PHYS_ADDR, PANEL_TAG}));
							}
						}
					}
					catch(NumberFormatException nfe)
					{
						throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
								new String[] {physAddr, PHYS_ADDR, PANEL_TAG}));
					}
				}
				// Fewer than three tokens fail here, and so do more. Tokens past the third are not
				// range-checked, only counted.
				if(i != 3)
				{
					throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
							new String[] {physAddr, PHYS_ADDR, PANEL_TAG}));
				}
			}
			panel.setPhysAddr(physAddr);
			panel.setRef(attributes.getValue(REF));
			panel.setMedia(attributes.getValue(MEDIA));
			String sysId = attributes.getValue(SYS_ID);
			try
			{
				// SysID is optional. When present and non-empty it must be an integer from 0 to
				// 0xffff.
				if(sysId != null)
				{				
					if(!"".equals(sysId))
					{
						if(Integer.valueOf(sysId).intValue() < 0 || Integer.valueOf(sysId).intValue() > 0xffff)
						{
							throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
									new String[] {sysId, SYS_ID, PANEL_TAG}));
						}
					}
				}
			}
			catch(NumberFormatException nfe)
			{
				throw new SAXException(Messages.format("XMLParser.NotValidAttributeValue", 
						new String[] {sysId, SYS_ID, PANEL_TAG}));
			}
			panel.setSysId(sysId);
			String repeater = attributes.getValue(REPEATER);
			if(repeater != null)
			{
				// "Yes" and "YES" map to true. Anything else goes through Boolean.valueOf, which
				// is true only for "true" in any case, so "yes" gives false. A missing attribute
				// leaves the repeater unset.
				if("Yes".equals(repeater) || "YES".equals(repeater))
				{
					panel.setRepeater(Boolean.TRUE);
				}
				else
				{
					panel.setRepeater(Boolean.valueOf(repeater));
				}
			}
			panel.setFilterTab(attributes.getValue(FILTER_TAB));			
			panels.add(panel);
		}
	}

}
