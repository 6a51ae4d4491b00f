package com.zennotec.cp.sys.utils;

import com.zennotec.cp.impl.sys.lib.ConfigDefaultHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.impl.core.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.SAXException;

/**
 * This class is used to provide utilities for XML serialisation for ConfigNodes.
 * It also modifies (homogenises) any dpe/address properties to a standard format. 
 * 
 * 
 */
public class XMLUtils {
	// static literals
	public static final String NEW_LINE = "\r\n";
	public static final String TAB = "\t";
	public static final char SINGLE_QUOTE = '"';
	public static final String START_CONFIG_TAG = "<config";
	
	public static final String START_PROPERTY_TAG = "<property";
	
	/**
	 * Written after the children of each node, so it is encoded once up front.
	 */
	public static final byte[] END_CONFIG_TAG_BYTES = "</config>\r\n".getBytes();
	
	public static final String DP_PROP_START = "$ADDR";
	public static final String DP_PROP_FEEDBACK = "$FEEDBACK";
	public static final String GA_HEADER = "knx://";
	
	private static SAXParser parser;
	/**
	 * One handler is shared by every parseXML call, just as the parser is.
	 */
	public static ConfigDefaultHandler dh = new ConfigDefaultHandler();

	/**
	 * Creates a new SAX Parser - or gets the existing
	 */	
	public static SAXParser getParser() {
		// Failures are logged inside getParserExc and swallowed here, so callers get null when no
		// parser could be built.
		try {
			getParserExc();
		} catch (Exception e) {
		}
		return parser;
	}
	
	/**
	 * Creates a new SAX Parser - or gets the existing
	 */
	public static SAXParser getParserExc() throws ParserConfigurationException,
			SAXException {
		ParserConfigurationException pce = null;
		SAXException se = null;
		try {
			// The parser is built once and reused. After a failure it stays null, so the next call
			// tries again.
			if (XMLUtils.parser == null) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				XMLUtils.parser = factory.newSAXParser();
			}
		} catch (ParserConfigurationException e) {
			pce = e;
			Activator.log(IStatus.ERROR, XMLUtils.class.getName()
					+ " failed to instantiate parser", e);
		} catch (SAXException e) {
			se = e;
			Activator.log(IStatus.ERROR, XMLUtils.class.getName()
					+ " failed to instantiate parser", e);
		}
		
		// Rethrown only after logging, so each failure is logged before it reaches the caller.
		if (pce != null)
			throw pce;
		if (se != null)
			throw se;
		return parser;
	}
	
	/**
	 * Reads XML from the specified InputStream and builds a tree
	 * of ConfigNode objects from the contents. 
	 */
	public static ConfigNode parseXML(InputStream io) throws IOException {
		// first, ensure we have a parser
		try {
			getParserExc();
		} catch (Exception e) {
			// The original exception was already logged. Only its message is carried on.
			throw new IOException(e.getMessage());
		}
		
		try {
			// now parse the xml from the input stream 
			XMLUtils.parser.parse(io, dh);
			return dh.getConfigNode();
		} catch (SAXException e) {
			Activator.log(IStatus.ERROR, XMLUtils.class.getName() + " failed to parse stream", e);
			// The parse error itself appears only in the log. Callers see this fixed message.
			throw new IOException("No SAXParser!");
		}
	}
	
	/**
	 * Serialises the specified ConfigNode, and all it's children to the specified
	 * output stream. Any address values of datapoint properties are normalised
	 * to the "knx://" form before writing.
	 */
	public static void writeXML(OutputStream out, ConfigNode configNode) throws IOException {
		// A null node writes nothing, not even an empty config element.
		if(configNode == null)
			return;
		
		// start config tag
		StringBuffer sb = new StringBuffer();
		sb.append(START_CONFIG_TAG);
		
		String name = configNode.getName();
		if(name != null)
			sb.append(" name=").append(SINGLE_QUOTE).append(ConfigUtils.escapeText(name)).append(SINGLE_QUOTE);
		sb.append(">").append(NEW_LINE);
		
		
		// iterate through properties looking for dp types, generate grp address
		if(configNode.propertiesSize() > 0) {
			Enumeration<String> e = configNode.propertyKeys();
			while(e.hasMoreElements()) {
				String key = e.nextElement();

				Object value = configNode.getProperty(key); 
				// Check that we have a dp property and have a addr value
				if( (key.startsWith(DP_PROP_START) || key.equals(DP_PROP_FEEDBACK))
						&& value != null ) {
					String strVal = null;
					
					// If a goup address object used extract the string value
					if(value instanceof GroupAddress) {
						// Group addresses are written in the 3 tuple form produced by
						// KnxUtil.toString.
						value = KnxUtil.toString( ((GroupAddress)value).getAddress() ); 
						strVal = (String)value;
					} else {
						// Any other address value must be a String, since another type fails this
						// cast.
						strVal = ((String)value).trim();
					}
					
					// Truncate at the first space
					int space = strVal.indexOf(' ');
					if(space != -1)
						strVal = strVal.substring(0, space);
					
					// Add prefix if missing
					if( strVal.indexOf(GA_HEADER) == -1)
						strVal = GA_HEADER + strVal;
					
					value = strVal;
				}

				// The type is taken from the normalised value, not from the stored property.
				String type = ConfigUtils.getPropertyTypeAsString(value);
				String valueStr;
				if( type == "byte[]" ){
					valueStr = ConfigUtils.toHex( (byte[])value );
				} else if ( type == "DP2Bit" ) {
					valueStr = ((DP2Bit) value).getAsString();
				} else if (type == "DPDate") {
					valueStr = ((DPDate) value).toString();
				} else if (type == "DPDimming") {
					valueStr = ((DPDimming) value).getAsString();
				} else if (type == "DPScene") {
					valueStr = ((DPScene) value).getAsString();
				} else if (type == "DPTime") {
					valueStr = ((DPTime) value).getAsString();
				} else if (type == "DPLanguage") {
					valueStr = ((DPLanguage) value).getAsString();
				} else if (type == "DPColor") {
					valueStr = ((DPColor) value).getAsString();
				} else {
					valueStr = value.toString();
				}
				
				sb.append(START_PROPERTY_TAG);
				sb.append(" key=").append(SINGLE_QUOTE).append(ConfigUtils.escapeText(key)).append(SINGLE_QUOTE);
				sb.append(" value=").append(SINGLE_QUOTE).append(ConfigUtils.escapeText(valueStr)).append(SINGLE_QUOTE);
				sb.append(" type=").append(SINGLE_QUOTE).append(type).append(SINGLE_QUOTE);
				sb.append("/>").append(NEW_LINE);
			}
		}
		
		// Header and properties go out before the children, so the children nest inside this
		// element. The closing tag follows them.
		out.write(sb.toString().getBytes("utf-8"));
		
		// iterate through children, serialising each
		for (int i = 0; i < configNode.getChildrenCount(); i++) {
			ConfigNode child = configNode.getChildAt(i);
			// Null children are skipped.
			if(child != null)
				ConfigNode.toXML(child, out);
	    }
		
		// end config tag
		out.write(END_CONFIG_TAG_BYTES);
	}
}
