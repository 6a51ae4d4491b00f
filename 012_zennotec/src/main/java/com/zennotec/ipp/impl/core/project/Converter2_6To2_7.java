package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.KnxUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * This class converts from IPP version 2.6 to IPP version 2.7. The minor version upto which this converter does the
 * conversion is 7. The following operations will be effected on the payloadfile by this converter:
 * <ul>
 * <li>For eib objects with UINT8 in any DP8,9 or 10, delete the DP</li>
 * <li>If the data type for DP7 is not set, set it to 5.
 * <li>If the value format for DP7 is not set, set it to 2.
 * </ul>
 *
 */
public class Converter2_6To2_7 extends AbstractConverter2 {

	/**
	 * The minor version up to which the conversion has been done
	 */
	private final static int MINOR_VERSION = 7;

	/**
	 * The name of the file containing eib data
	 */
	private final static String CP_EIB_FILE = "../eib.bin";

	/**
	 * The name file containing settings
	 */
	private final static String CP_SYS_PREFS_FILE = "configuration/always_present/applications/CP-SYS-PREFS/config.xml";

	/**
	 * If true, two-digits group addresses should be used
	 */
	private boolean twoDigitsEib = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getMinorVersion() {
		return MINOR_VERSION;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processPanel(File panel) throws IOException {
		// Load the eib.bin file (as a ConfigNode)
		File eib = new File(panel, CP_EIB_FILE);
		// Panels with no eib.bin, or an empty one, are skipped entirely, so neither the DP7
		// defaults nor the DP8 to DP10 cleanup is applied to them.
		if (!(eib.isFile() && eib.length() != 0)) {
			return;
		}
		ConfigNode eibNode = ConverterUtil.loadConfigNode(eib);

		// If loading yields null, an empty node stands in so that the later group address lookups
		// have a node to run against.
		if (eibNode == null) {
			eibNode = new ConfigNode();
		} else {
			// we need to recognize if 2-digits or 3-digits group addresses have been used
			if (eibNode.getChildrenCount() > 0) {
				// Only the first child's name decides the format for the whole panel. For example,
				// "1/234" has one slash with text after it, so it is two-digit; "1/2/3" has a
				// second slash, so it is not.
				String someGaName = eibNode.getChildAt(0).getName();
				int index = someGaName.indexOf('/');
				// The field is only assigned here, so a panel with no children keeps the value
				// left by the previous panel.
				twoDigitsEib = index > 0 && (someGaName.length() - 1) > index && someGaName.indexOf('/', index + 1) < 0;
			}
		}

		File cpSysPrefs = new File(panel, CP_SYS_PREFS_FILE);
		if (cpSysPrefs.exists()) {
			ConfigNode node = ConverterUtil.loadConfigNode(cpSysPrefs);
			boolean toStore = processDP7Props(node);
			// The non-short-circuit |= makes the DP8 to DP10 pass run even when the DP7 pass
			// already asked for a store.
			toStore |= processDP8_9_10(node, eibNode);
			if (toStore) {
				ConverterUtil.storeConfigNode(node, cpSysPrefs);
			}
		}
	}

	/**
	 * Checks for {@code $DP7_DATATYPE} and {@code $DP7_VALUE_FORMAT} properties in the sys-prefs node. If not present,
	 * the props will be set with the values: 5 and 2 respectively.
	 *
	 * @param node
	 *            The node containing all related configurations.
	 * @return true if the changes need to be written.
	 */
	private boolean processDP7Props(ConfigNode node) {
		boolean toStore = false;
		Object dp7Type = node.getProperty("$DP7_DATATYPE");
		Object dp7Format = node.getProperty("$DP7_VALUE_FORMAT");
		if (dp7Type == null) {
			node.setProperty("$DP7_DATATYPE", (byte) 5);
			toStore = true;
		}
		if (dp7Format == null) {
			node.setProperty("$DP7_VALUE_FORMAT", (byte) 2);
			toStore = true;
		}
		return toStore;
	}

	/**
	 * Checks for dps 8-10 for GAs with one UINT8, if present, they'll be removed.
	 *
	 * @param node
	 *            The system preferences node.
	 * @param eibNode
	 *            The EIB configuration node.
	 * @return True if the changes need to be written.
	 */
	private boolean processDP8_9_10(ConfigNode node, ConfigNode eibNode) {
		boolean toStore = false;
		ConfigNode dpNode = node.getChild("DATA_POINTS");
		if (dpNode != null) {
			for (int i = 8; i <= 10; i++) {
				toStore |= processNextDP(dpNode, i, eibNode);
			}
		}

		return toStore;
	}

	/**
	 * Do the specific processing for DP8,9,10. If a DP is removed, {@code toStore} will be set to {@code true}.
	 *
	 * @param dpNode
	 *            The {@code DATA_POINTS} node.
	 * @param i
	 *            The DP number.
	 * @param eibNode
	 *            The EIB config node.
	 * @return {@code true} if repository is changed.
	 */
	private boolean processNextDP(ConfigNode dpNode, int i, ConfigNode eibNode) {
		boolean toStore = false;
		ConfigNode nextNode = dpNode.getChild("DP" + i);

		if (nextNode != null) {
			Hashtable<String, Object> props = nextNode.getProperties();

			if (props != null) {
				// The loop runs over a copy of the key set, not over the properties table itself.
				HashSet<String> keys = new HashSet<String>(props.keySet());

				for (String nextKey : keys) {
					if (nextKey.startsWith("$ADDR")) {
						String ga = (String) props.get(nextKey);
						// The part after "//" is the group address. For example, "x//1/2/3" gives
						// "1/2/3".
						String eibForm = ga.substring(ga.indexOf("//") + 2);
						if (twoDigitsEib) {
							// The address is reshaped to the two-digit form so that it matches the
							// child names in the eib node.
							eibForm = KnxUtil.to2DigitsString(KnxUtil.toAddress(eibForm));
						}

						ConfigNode eibGANode = eibNode.getChild(eibForm);
						if (eibGANode != null) {
							String type = (String) eibGANode.getProperty("$TYPE");

							// A single UINT8 group address is enough to drop the whole DP, so
							// scanning stops here.
							if (type.equals("UINT8")) {
								toStore = true;
								break;
							}
						}
					}
				}
			}

			// The DP is removed only after the key scan has finished.
			if (toStore) {
				dpNode.remove(nextNode);
			}
		}
		return toStore;
	}

}
