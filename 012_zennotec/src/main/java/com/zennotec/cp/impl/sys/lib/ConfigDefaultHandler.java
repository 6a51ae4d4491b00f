/*
 * Builds a ConfigNode tree from the SAX events of a config XML document. startDocument creates a
 * fresh root node. The first config element names that root, and each nested config element
 * becomes a child of the node being filled, with the parent kept on a stack that endElement pops.
 * Property elements become values on the current node. While parseDPs is set, data point keys are
 * resolved to group addresses of the active project. getConfigNode is meant to be read once
 * parsing has ended.
 */
package com.zennotec.cp.impl.sys.lib;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.impl.core.Activator;

import java.util.Stack;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigDefaultHandler extends DefaultHandler {
	public static final String CONFIG_TAG = "config";
	public static final String PROPERTY_TAG = "property";
	private ConfigNode current;
	/**
	 * Set once the root has taken its name, so that later config elements become children instead
	 * of renaming it.
	 */
	private boolean flag;
	private Stack<Object> stack;
	/**
	 * Static, so one setting applies to every handler; when false, data point values stay as
	 * parsed.
	 */
	public static boolean parseDPs = true;

	public ConfigDefaultHandler() {
	}

	public ConfigNode getConfigNode() {
		return current;
	}

	public void startDocument() throws SAXException {
		super.startDocument();
		flag = false;
		stack = new Stack<Object>();
		current = new ConfigNode();
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			// Dispatches on the first character of the tag only. Example: <config name='a'><config
			// name='b'/></config> names the root a, then pushes it and makes b current; b's end
			// tag pops back to a, and a's end tag finds the stack empty, so the root stays current
			// for getConfigNode.
			if (qName.charAt(0) == 'c') {
				String name = attributes.getValue("name");
				if (name == null) {
					throw new SAXException("Not valid <config> tag!");
				}
				name = name.intern();
				if (!flag) {
					current.setName(name);
					flag = true;
				} else {
					ConfigNode child = new ConfigNode();
					child.setName(name);
					try {
						current.addChild(child);
					} catch (IllegalArgumentException e) {
						throw new SAXException("Not valid config node in <config name='" + current.getName()
								+ "'>! Reason: " + e.getMessage());
					}
					stack.push(current);
					current = child;
				}
			} else if (qName.charAt(0) == 'p') {
				String key = attributes.getValue("key");
				if (key == null) {
					throw new SAXException("Not valid <property> tag in <config name='" + current.getName()
							+ "'> Missing 'key' attribute!");
				}
				key = key.intern();
				String valueStr = attributes.getValue("value");
				if (valueStr == null) {
					throw new SAXException("Not valid <property> tag in <config name='" + current.getName()
							+ "'> Missing 'value' attribute!");
				}
				valueStr = valueStr.intern();
				String type = attributes.getValue("type");
				if (type != null)
					type = type.intern();
				Object value = ConfigUtils.createPropertyValue(valueStr, type);
				if (value == null) {
					throw new SAXException("Not valid <property> tag in <config name='" + current.getName()
							+ "'> Unknown 'type' property : " + type);
				}
				if ((key.startsWith(ConfigNode.DP_PROP_START) || key.equals(ConfigNode.DP_PROP_FEEDBACK))) {
					if (value != null)
						if (parseDPs) {
							String strVal = ((String) value).trim();
							if (strVal.indexOf(ConfigNode.GA_HEADER) != -1) {
								strVal = strVal.substring(ConfigNode.GA_HEADER.length());
							}
							final GroupAddress ga = Project.getActiveProject().getGroupAddress(strVal);
							if (ga != null) {
								value = ga;
							} else {
								Activator.log(IStatus.ERROR, "Group Address not present in IPP: " + strVal + " for "
										+ current.getRoot(), null);
								value = null; // don't set onload non linked gas!
							}
						}
				}
				current.setProperty(key, value);
			}
		} catch (SAXException saxe) {
			throw saxe;
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, getClass().getName() + " failed to parse: " + localName, e);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if (qName.equals(CONFIG_TAG)) {
				// The root was never pushed, so its own end tag leaves current on the root.
				if (stack.size() > 0 ) {
					current = (ConfigNode) stack.pop();
				}
			} else if (qName.equals(PROPERTY_TAG)) {
				// do nothing ... at this point property is already set...
			}
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, getClass().getName() + " error in endElement: " + qName, e);
		}
	}

}
