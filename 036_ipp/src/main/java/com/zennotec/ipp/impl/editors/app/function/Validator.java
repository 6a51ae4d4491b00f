/*
 * Checks a panel configuration and gathers the problems it finds into one error status. Every
 * child scheme whose name does not start with "IPP-" has its logic elements, IP commands and
 * data-point addresses checked, and its IP condition entries are counted. Each element is checked
 * by creating its class from the "OP" code and calling isValid. Failing results are added to a
 * shared buffer as "scheme:message" lines, so calls are synchronized on the class and the buffer
 * is reset at the start of each call.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.Type;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.IPOUTElement;
import com.zennotec.ipp.impl.objects.Util;

import java.util.Hashtable;

import org.eclipse.core.runtime.IStatus;

public class Validator {
	/**
	 * Shared across calls; it is emptied at the start of isValid and again once its text has been
	 * turned into a status.
	 */
	private static final StringBuffer message = new StringBuffer();

	/**
	 * Running total of IP_CONDITIONS entries over every checked scheme; it is reset on each
	 * isValid call.
	 */
	private static int inputIPCounter = 0;

	/**
	 * @param config
	 *            panel configuration to be verified
	 * @return {@link Status#OK_STATUS} if it is valid and extensive error
	 *         message otherwise.
	 */
	public static synchronized Status isValid(ConfigNode config, IObject app) {
		message.setLength(0);
		inputIPCounter = 0;
		for (int i = 0; i < config.getChildrenCount(); i++) {
			ConfigNode scheme = config.getChildAt(i);
			if (!scheme.getName().startsWith("IPP-")) {
				parseScheme(scheme, app);
				parseIPCommands(scheme, app);
			}
		}
		// A count above 20 adds its own error line with the total, e.g. 21 inputs across all
		// schemes.
		if (inputIPCounter > 20) {
			message.append(Constants.LINE_SEPARATOR).append(
					Resources.getString("cons.check.IPInputs.number")
							+ inputIPCounter);
		}
		Status status = Status.OK_STATUS;
		// Status.OK_STATUS is returned only when no line at all was added; the text is trimmed,
		// which drops the leading line separator.
		if (!"".equals(message.toString())) {
			status = Util.makeStatus(IStatus.ERROR, message.toString().trim(),
					app);
			message.setLength(0);
		}
		return status;
	}

	private static void parseIPCommands(ConfigNode scheme, IObject app) {
		ConfigNode ipNodes = scheme.getChild("CP-AUTOMATION")
				.getChild("COMMANDS").getChild("IP_COMMAND");
		for (int i = 0; i < ipNodes.getChildrenCount(); i++) {
			// The element is configured from a copy, so setting "OP" below leaves the original
			// command node unchanged.
			ConfigNode ipNode = new ConfigNode();
			ipNodes.getChildAt(i).copyTo(ipNode);
			// IP command nodes are checked as IPOUTElement by giving them that element's type
			// code.
			ipNode.setProperty("OP", Constants.OP_CLASS_TYPE.get(IPOUTElement.class.getName()));
			Status status = parseElement(ipNode);
			// Statuses are compared by identity with OK_STATUS, so only the shared OK instance
			// counts as a pass.
			if (Status.OK_STATUS != status) {
				message.append(Constants.LINE_SEPARATOR).append(
						scheme.getName()).append(':').append(
						status.getMessage());
			}
		}
	}

	private static void parseScheme(ConfigNode scheme, IObject app) {
		ConfigNode ipConditions = scheme.getChild("CP-AUTOMATION").getChild(
				"CONDITIONS").getChild("IP_CONDITIONS");
		// The IP conditions are only counted here; the limit is checked once, in isValid.
		inputIPCounter += (ipConditions.getChildrenCount());

		ConfigNode logicNode = scheme.getChild("CP-AUTOMATION").getChild(
				"COMMANDS").getChild("LOGIC");
		for (int i = 0; i < logicNode.getChildrenCount(); i++) {
			Status status = parseElement(logicNode.getChildAt(i));
			if (Status.OK_STATUS != status) {
				message.append(Constants.LINE_SEPARATOR).append(
						scheme.getName()).append(':').append(
						status.getMessage());
			}
		}
		// validating the Group Addresses
		ConfigNode dpsNode = scheme.getChild("DATA_POINTS");
		Status status = parseDataPoints(dpsNode, app);
		if (Status.OK_STATUS != status) {
			message.append(Constants.LINE_SEPARATOR).append(scheme.getName())
					.append(':').append(status.getMessage());
		}
	}

	/**
	 * For each data point, compares the EIB type and function type of every further address with
	 * the first one, and returns an error status at the first mismatch in any data point. Data
	 * points without a GroupAddress in $ADDR0 are skipped.
	 */
	private static Status parseDataPoints(ConfigNode dpsNode, IObject app) {
		Status status = Status.OK_STATUS;
		for (int i = 0; i < dpsNode.getChildrenCount(); i++) {
			ConfigNode dpNode = dpsNode.getChildAt(i);
			// processing the first address
			Object gaProp = dpNode.getProperty("$ADDR" + 0);
			GroupAddress ga = null;
			if (gaProp instanceof GroupAddress) {
				ga = (GroupAddress) gaProp;
			}
			if (ga != null) {
				Type.EIBType type = Type.EIBType.valueOf(ga.getType());
				String f = ga.getFunction();
				int func = ObjectUtil.getFunctionType(f);
				Hashtable<String, Object> gas = dpNode.getProperties();
				boolean found = true;
				// iterating over other GA's gathering their type and function
				// and compare them with the first ones
				for (int j = 1; found; j++) {
					// Addresses are read in order, $ADDR1, $ADDR2 and so on, until the first
					// missing index; with $ADDR0, $ADDR1 and $ADDR3 present, $ADDR3 is never
					// compared.
					GroupAddress currGA = (GroupAddress) gas.get("$ADDR" + j);
					if (currGA == null) {
						found = false;
					} else {
						String f2 = currGA.getFunction();
						int func2 = ObjectUtil.getFunctionType(f2);
						if (!type.equals(Type.EIBType.valueOf(currGA.getType()))
								|| func != func2) {
							status = Util.makeStatus(IStatus.ERROR, Resources
									.getString("GATypeError"), app); //$NON-NLS-1$
							return status;
						}
					}
				}
			}
		}

		return status;
	}

	/**
	 * Creates the element class mapped from the node's "OP" code, loads the node into it and
	 * returns its own isValid result.
	 */
	private static Status parseElement(ConfigNode elementNode) {
		Status status = Status.OK_STATUS;
		String clazz = Constants.OP_TYPE_CLASS.get(elementNode
				.getProperty("OP"));
		Element element;
		try {
			element = (Element) Class.forName(clazz).newInstance();
			element.setConfiguration(elementNode, false);
			// If the class cannot be found, instantiated or accessed, the error is logged and the
			// OK status set above is returned.
			status = element.isValid();
		} catch (InstantiationException e) {
			LogUtil.logError(Validator.class, "parseElement() " + elementNode,
					e);
		} catch (IllegalAccessException e) {
			LogUtil.logError(Validator.class, "parseElement() " + elementNode,
					e);
		} catch (ClassNotFoundException e) {
			LogUtil.logError(Validator.class, "parseElement() " + elementNode,
					e);
		}

		return status;
	}
}
