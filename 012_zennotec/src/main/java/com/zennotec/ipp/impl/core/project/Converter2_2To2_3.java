package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.impl.core.Activator;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import org.eclipse.core.runtime.IStatus;

/**
 * Updates the configuration to version 2.3. This involves modifying:
 * <ul>
 * <li>CP-SYS-PREFS config to change the Date format from 'yyyy' to 'yy'</li>
 * <li>CP-SYS-PREFS config to remove a child node (DATA_POINTS/DP1), if
 * present</li>
 * <li>CP-SYS-PREFS config to change property 'OVERFLOW_BHVR' from boolean to
 * byte, replaced the Boolean value with the byte representation</li>
 * <li>CP-SYS-PREFS config to change property 'DEFAULT_VOL' from int to byte
 * (if found)</li>
 * <li>CP-LOGIC to add a Decimal Places property for the datatypes 9 and 12</li>
 * <li>CP-LOGIC to change Date formatting from dots ('.') to slashes in the
 * range and constant values of date typed elements</li>
 * <li>CP-LOGIC to change KNX_DATA_TYPE for string telegrams</li>
 * <li>CP-LOGIC to add OUT_DATA_TYPE for boolean OUT_VALUE properties</li>
 * <li>Add a datatype property to CP-LOG datapoint nodes (if possible)</li>
 * <li>CP-PB1 and CP-PB2 to add a decimal places property to all datapoints
 * that have a datatype.</li>
 * </ul>
 *
 */
public class Converter2_2To2_3 extends AbstractConverter2 {

	private static final int MINOR_VERSION = 3;

	private static final String CP_SYS_PREFS_FILE = "configuration/always_present/applications/CP-SYS-PREFS/config.xml"; //$NON-NLS-1$
	private static final String CP_LOGIC_FILE = "configuration/always_present/services/CP-LOGIC/config.xml"; //$NON-NLS-1$

	static final String DATALOGGER_FILE = "configuration/singletons/CP-LOG/config.xml"; //$NON-NLS-1$
	static final String DL_CHANNEL = "CHANNEL"; //$NON-NLS-1$
	static final String DL_DATATYPE = "DATATYPE"; //$NON-NLS-1$
	static final String[] DL_VAL_PROPS = { "VALUE_MAX", "VALUE_MIN", "DISPLAY_MAX", "DISPLAY_MIN", "VALUE_FORMAT" }; //$NON-NLS-1$

	private static final String CP_PB1_DIR = "/configuration/multiples/CP-PB1/"; //$NON-NLS-1$
	private static final String CP_PB2_DIR = "/configuration/multiples/CP-PB2/"; //$NON-NLS-1$
	private static final String DATA_POINTS_NODE = "DATA_POINTS"; //$NON-NLS-1$
	private static final String VALUE_NODE = "VALUE"; //$NON-NLS-1$
	private static final String DP1_NODE = "DP1"; //$NON-NLS-1$
	// CP-SYS-PREFS
	private static final String DATE_VALUE_PROP = "DATE_VALUE"; //$NON-NLS-1$
	private static final String DATE_FORMAT_PROP = "DATE_FORMAT"; //$NON-NLS-1$
	// CP-LOGIC
	private static final String KNX_DATA_TYPE = "KNX_DATA_TYPE"; //$NON-NLS-1$
	private static final String OVERFLOW_BHVR = "OVERFLOW_BHVR"; //$NON-NLS-1$
	private static final String OUT_VALUE = "OUT_VALUE"; //$NON-NLS-1$
	private static final String OUT_DATA_TYPE = "OUT_DATA_TYPE"; //$NON-NLS-1$
	private static final String DEFAULT_VOL = "DEFAULT_VOL"; //$NON-NLS-1$
	private static final String OP = "OP"; //$NON-NLS-1$
	private static final String RANGE_MAX = "RANGE_MAX"; //$NON-NLS-1$
	private static final String RANGE_MIN = "RANGE_MIN"; //$NON-NLS-1$
	private static final String RANDOM_EL_NAME = "LOG-RANDOM-1_0"; //$NON-NLS-1$
	private static final String CONST_EL_NAME = "LOG-CONST-1_0"; //$NON-NLS-1$
	private static final String RANDOM_EL_TYPEPROP = "INT_DATA_TYPE"; //$NON-NLS-1$
	private static final int DATE_DATA_TYPE = 4;
	// CP-PB1/CP-PB2
	private static final String DPx_PREFIX = "$DP"; //$NON-NLS-1$
	private static final String DATATYPE_SUFIX = "_DATATYPE"; //$NON-NLS-1$
	private static final String DEC_PLACES_SUFIX = "_DEC_PLACES"; //$NON-NLS-1$

	@Override
	protected void processPanel(File panel) throws IOException {
		// CP-SYS-PREFS
		File cpSysPrefs = new File(panel,CP_SYS_PREFS_FILE);
		if(cpSysPrefs.exists()) {
			ConfigNode node = ConverterUtil.loadConfigNode(cpSysPrefs);
			if(node != null) {
				if(node.getProperty(DATE_VALUE_PROP) != null) {
					// first get the type of date format
					byte dateFormat = 1;
					// A missing DATE_FORMAT counts as format 1, the '-' separator. When present,
					// it must hold a Byte for this cast.
					if(node.getProperty(DATE_FORMAT_PROP) != null) {
						dateFormat = ((Byte)node.getProperty(DATE_FORMAT_PROP)).byteValue();
					}
					String separator = ""; //$NON-NLS-1$
					switch(dateFormat) {
					case 1 :
						separator = "-"; //$NON-NLS-1$
						break;
					case 2 :
						separator = "/"; //$NON-NLS-1$
						break;
					case 3 :
						separator = "."; //$NON-NLS-1$
						break;
					default :
						separator = "-"; // gracefully continue //$NON-NLS-1$
						break;
					}
					// then get the current date across our tokenizer
					String dateValue = (String)node.getProperty(DATE_VALUE_PROP);
					// StringTokenizer merges runs of separators, so empty fields vanish:
					// "01--2010" is read as two tokens.
					StringTokenizer tokenizer = new StringTokenizer(dateValue,separator);
					String newDate = ""; //$NON-NLS-1$
					String year = ""; //$NON-NLS-1$
					// The last token is taken as the year and every earlier token is rejoined with
					// the separator. For example, "01-02-2010" gives newDate "01-02-" and year
					// "2010".
					while(tokenizer.hasMoreTokens()) {
						year = tokenizer.nextToken();
						if(tokenizer.hasMoreTokens()) {
							newDate += year + separator;
						}
					}
					// now change the last part (i.e. the year) to only 2 digits
					if(year.length() == 4) {
						newDate += year.substring(2);
						node.setProperty(DATE_VALUE_PROP, newDate);
					}
				}
				// delete data points node if present
				if(node.getChild(DATA_POINTS_NODE) != null) {
					ConfigNode dpNode = node.getChild(DATA_POINTS_NODE);
					if(dpNode.getChild(DP1_NODE) != null) {
						dpNode.remove(dpNode.getChild(DP1_NODE));
					}
				}
				// and now change over OVERFLOW_BHVR, if present
				if(node.getProperty(OVERFLOW_BHVR) != null && node.getProperty(OVERFLOW_BHVR) instanceof Boolean) {
					if(((Boolean)node.getProperty(OVERFLOW_BHVR)).booleanValue()) {
						// The boolean is mapped to a byte: true becomes 2 and false becomes 1.
						node.setProperty(OVERFLOW_BHVR, Byte.valueOf("2")); // was true //$NON-NLS-1$
					} else {
						node.setProperty(OVERFLOW_BHVR, Byte.valueOf("1")); // was false //$NON-NLS-1$
					}
				}
				// and change over int to byte for DEFAULT_VOL
				if(node.getProperty(DEFAULT_VOL) != null && node.getProperty(DEFAULT_VOL) instanceof Integer) {
					// byteValue keeps only the low 8 bits, so values outside -128..127 wrap; for
					// example, 200 becomes -56.
					node.setProperty(DEFAULT_VOL, ((Integer)node.getProperty(DEFAULT_VOL)).byteValue());
				}
				// The file is rewritten whenever it loaded, even if nothing was changed.
				ConverterUtil.storeConfigNode(node, cpSysPrefs);
			}
		}
		// CP-LOGIC
		File cpLogic = new File(panel,CP_LOGIC_FILE);
		if(cpLogic.exists()) {
			ConfigNode node = ConverterUtil.loadConfigNode(cpLogic);
			if(node != null) {
				processLogicNode(node);
				ConverterUtil.storeConfigNode(node, cpLogic);
			}
		}
		// CP-LOG
		processDataLogger(panel);
		// CP-PB1
		File cpPB1dir = new File(panel,CP_PB1_DIR);
		if(cpPB1dir.exists() && cpPB1dir.isDirectory()) {
			File[] files = cpPB1dir.listFiles();
			for(File file : files) {
				if(file.getName().endsWith(".xml")) { //$NON-NLS-1$
					// get the file and process the child VALUE node
					ConfigNode node = ConverterUtil.loadConfigNode(file);
					if(node != null) {
						ConfigNode value = node.getChild(VALUE_NODE);
						if(value != null) {
							Hashtable<String, Object> properties = value.getProperties();
							if(properties != null) {
								/* go through all properties and set them */
								// need to copy set to avoid concurrent modification exception
								HashSet<String> keys = new HashSet<String>(properties.keySet());
								for(String key : keys) {
									if(key.startsWith(DPx_PREFIX) && key.endsWith(DATATYPE_SUFIX)) {
										// The 3 skips the "$DP" prefix, so "$DP7_DATATYPE" gives
										// index "7" and new key "$DP7_DEC_PLACES". Every datapoint
										// with a datatype gets -1, whatever the datatype value is,
										// and any existing decimal places entry is overwritten.
										String dpIndex = key.substring(3,key.indexOf(DATATYPE_SUFIX));
										String newKey = DPx_PREFIX + dpIndex + DEC_PLACES_SUFIX;
										properties.put(newKey, Byte.valueOf("-1")); //$NON-NLS-1$
									}
								}
							}
						}
						// The file is rewritten even when there is no VALUE child.
						ConverterUtil.storeConfigNode(node, file);
					}
				}
			}
		}
		// CP-PB2
		File cpPB2dir = new File(panel,CP_PB2_DIR);
		if(cpPB2dir.exists() && cpPB2dir.isDirectory()) {
			File[] files = cpPB2dir.listFiles();
			for(File file : files) {
				if(file.getName().endsWith(".xml")) { //$NON-NLS-1$
					// load in the CP-PB2 file and process
					ConfigNode node = ConverterUtil.loadConfigNode(file);
					if(node != null) {
						Hashtable<String, Object> properties = node.getProperties();
						if(properties != null) {
							/* go through all properties and set them */
							// need to copy set to avoid concurrent modification exception
							HashSet<String> keys = new HashSet<String>(properties.keySet());
							for(String key : keys) {
								if(key.startsWith(DPx_PREFIX) && key.endsWith(DATATYPE_SUFIX)) {
									// The same key mapping as for CP-PB1 is applied, but here to
									// the root node's properties.
									String dpIndex = key.substring(3,key.indexOf(DATATYPE_SUFIX));
									String newKey = DPx_PREFIX + dpIndex + DEC_PLACES_SUFIX;
									properties.put(newKey, Byte.valueOf("-1")); //$NON-NLS-1$
								}
							}
						}
						ConverterUtil.storeConfigNode(node, file);
					}
				}
			}
		}
	}

	/**
	 * Helper method to process a top level CP-LOGIC ConfigNode (or its sub-tree)
	 * @param node a CP-LOGIC ConfigNode
	 * @return true if any property of the node or its sub-tree was changed,
	 * false otherwise.
	 */
	static boolean processLogicNode(ConfigNode node) {
		boolean changed = false;
		Hashtable<String, Object> properties = node.getProperties();
		if(properties != null) {
			/* go through all properties and set them */
			// need to copy set to avoid concurrent modification exception
			HashSet<String> keys = new HashSet<String>(properties.keySet());
			for (String key : keys) {
				// Need to add 'Decimal places' to the datatypes 9 and 12
				if(key.startsWith(DPx_PREFIX) && key.endsWith(DATATYPE_SUFIX)) {
					// Only Byte values match, so an Integer 9 or 12 would not get a decimal places
					// property.
					if(Byte.valueOf("9").equals(properties.get(key)) ||  //$NON-NLS-1$
							Byte.valueOf("12").equals(properties.get(key))) { //$NON-NLS-1$
						// The key is mapped as for CP-PB1, for example "$DP12_DATATYPE" to
						// "$DP12_DEC_PLACES", with -1 as the value.
						String dpIndex = key.substring(3,key.indexOf(DATATYPE_SUFIX));
						String newKey = DPx_PREFIX + dpIndex + DEC_PLACES_SUFIX;
						properties.put(newKey, Byte.valueOf("-1")); //$NON-NLS-1$
						changed = true;
					}
				}
				// need to change over 0x10 (old) to 0xFE (new) for the KNX_DATA_TYPE
				else if(KNX_DATA_TYPE.equals(key)) {
					if(properties.get(key) != null && properties.get(key).equals(Byte.valueOf("16"))) { //$NON-NLS-1$
						changed = true;
						// (byte)0xFE is stored as the signed byte -2.
						properties.put(key, Byte.valueOf((byte)0xFE));
					}
				}
				// now add the OUT_DATA_TYPE field for boolean OUT_VALUE properties
				else if(OUT_VALUE.equals(key)) {
					if(properties.get(key) != null && properties.get(key) instanceof Boolean) {
						changed = true;
						// Because the keys were copied first, this new key is not visited by the
						// loop. A constant element whose OUT_VALUE is boolean gets type 1, so the
						// date fix below does not apply to it.
						properties.put(OUT_DATA_TYPE, Byte.valueOf("1")); //$NON-NLS-1$
					}
				}
			}
			// change the date separators of Range Min and Max and of constant values
			String op = (String)properties.get(OP);
			if(RANDOM_EL_NAME.equals(op)) {
				Number type = (Number)properties.get(RANDOM_EL_TYPEPROP);
				if(type != null && type.intValue() == DATE_DATA_TYPE) {
					String min = (String)properties.get(RANGE_MIN);
					String max = (String)properties.get(RANGE_MAX);
					// |= does not short-circuit, so both RANGE_MIN and RANGE_MAX are fixed even
					// when the first one changed.
					changed |= fixDate(properties, min, RANGE_MIN);
					changed |= fixDate(properties, max, RANGE_MAX);
				}
			} else if(CONST_EL_NAME.equals(op)) {
				Number type = (Number)properties.get(OUT_DATA_TYPE);
				if(type != null && type.intValue() == DATE_DATA_TYPE) {
					String val = (String)properties.get(OUT_VALUE);
					changed |= fixDate(properties, val, OUT_VALUE);
				}
			}
		}
		// now process all children
		int childrenCount = node.getChildrenCount();
		for (int i = 0; i < childrenCount; i++) {
			// The plain | makes sure every child is processed even after a change has already been
			// seen.
			changed = changed | processLogicNode(node.getChildAt(i));
		}
		return changed;
	}

	/**
	 * Adds datatype properties to the channel nodes of the CP-LOG config.
	 * @param panel the panel directory
	 */
	private void processDataLogger(File panel) throws IOException {
		File dataLogger = new File(panel,DATALOGGER_FILE);
		// Unlike the other files, this one is checked with isFile, so a directory at this path is
		// skipped.
		if(dataLogger.isFile()) {
			ConfigNode node = ConverterUtil.loadConfigNode(dataLogger);
			if(node != null) {
				for (int i = 0; i < node.getChildrenCount(); i++) {
					ConfigNode child = node.getChildAt(i);
					// Any child whose name starts with "CHANNEL" is handled. The rest of the name
					// must parse as an int for the base property to be set.
					if(child.getName().startsWith(DL_CHANNEL)) {
						processDLChannelNode(node, child);
					}
				}
				ConverterUtil.storeConfigNode(node, dataLogger);
			}
		}
	}

	/**
	 * Sets the datatype of a channel node that has values but no datatype, and
	 * the matching datapoint datatype on the base node.
	 * @param base the CP-LOG root node
	 * @param node the channel node
	 */
	private void processDLChannelNode(ConfigNode base, ConfigNode node) {
		// A channel that already has a datatype is left untouched, and so is the base node for it.
		if(node.getProperty(DL_DATATYPE) != null) return; // already set
		// ignore data points that don't have values set
		boolean update = false;
		for (String key: DL_VAL_PROPS) {
			if(node.getProperty(key) != null) {
				update = true;
				break;
			}
		}
		if(update) {
			// The channel gets datatype 2 and its matching base datapoint gets datatype 5.
			node.setProperty(DL_DATATYPE, (byte)2);
			// now add a property to the DATALOGGER_FILE node (if possible)
			int channelNum = -1;
			try {
				channelNum = Integer.parseInt(node.getName().substring(DL_CHANNEL.length()));
			} catch (NumberFormatException nfe) {
				// The channel's DATATYPE set above stays in place. Only the base node property is
				// skipped.
				Activator.log(IStatus.ERROR, "Bad DataLogger node name: " + node.getName() + ", skipping node", null); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			--channelNum; // decrement because the first channel is $DP0 not $DP1
			// For example, "CHANNEL3" sets "$DP2_DATATYPE" to 5 on the root node.
			base.setProperty(DPx_PREFIX + channelNum + DATATYPE_SUFIX, (byte)5);
		}
	}

	/**
	 * Replaces the dots in a date value with slashes and stores the result
	 * under key in map
	 * @param map
	 * @param toFix the date value to fix
	 * @param key
	 * @return true if the modification was succesful and changes were
	 * made to the map, false otherwise
	 */
	private static boolean fixDate(Map<String, Object> map, String toFix, String key) {
		// A missing value leaves the map unchanged and reports no change.
		if(toFix == null) return false;
		boolean res = false;
		StringBuilder sb = new StringBuilder(toFix);
		for (int i = 0; i < sb.length(); i++) {
			if(sb.charAt(i) == '.') { // if an old separator, change to new separator
				sb.setCharAt(i, '/');
				res = true;
			}
		}
		// The map is written only if a dot was replaced. For example, "01.02.2010" is stored as
		// "01/02/2010".
		if(res) {
			map.put(key, sb.toString());
		}
		return res;
	}

	@Override
	protected int getMinorVersion() {
		return MINOR_VERSION;
	}

}
