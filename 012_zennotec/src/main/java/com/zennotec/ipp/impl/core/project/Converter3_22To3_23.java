package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.impl.core.Activator;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import org.eclipse.core.runtime.IStatus;

/**
 * 3.22 to 3.23 converter. Performs changes for CP-SIMTPRG.
 * 
 * 
 */
public class Converter3_22To3_23 extends AbstractConverter2
{
	/**
	 * Version constants
	 */
	private static final int MINOR_VERSION = 23;
	
	/**
	 * SIMTPRG file
	 */
	private static final String SIMTPRG_FILE = "configuration/singletons/CP-SIMTPRG/config.xml";
	
	/**
	 * Group address functions
	 */
	private Hashtable<String,String> groupAddressFunctions = null;

	/**
	 * Constructor
	 */
	public Converter3_22To3_23()
	{
		super();
	}

	/**
	 * Gets the minor version.
	 * 
	 * @return the minor version
	 */
	protected int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	/**
	 * Processes the panel.
	 * 
	 * @param panel
	 *            the panel
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void processPanel(File panel) throws IOException
	{
		// Load EIB group address file
		loadGroupAddresses(panel.getParentFile());
		
		// Process CP-SIMTPRG
		File configFile = new File(panel, SIMTPRG_FILE);
		if (configFile.exists())
		{
			ConfigNode node = ConverterUtil.loadConfigNode(configFile);
			boolean toStore = processApp(node);
			if (toStore)
			{
				ConverterUtil.storeConfigNode(node, configFile);
			}
		}
	}
		
	/**
	 * Processes data point properties.
	 * 
	 * @param node
	 *            the node
	 * @return if changed
	 */
	private boolean processApp(ConfigNode node)
	{
		boolean toStore = false;
		
		// Get properties
		Hashtable<String,Object> props = node.getProperties();
		Hashtable<String,Object> newProps = new Hashtable<String,Object>();
		
		// Check each property
		if (props != null)
		{
			for (String key : props.keySet())
			{
				int suffIndex = key.indexOf("_DATATYPE");
				if (suffIndex != -1)
				{
					// Only data type 5 gets a value format
					Object typeValue = props.get(key);
					// Compared with a boxed Byte, so an Integer 5 does not match.
					if (typeValue != null && typeValue.equals((byte) 5))
					{
						// get DPID and check if there is not format defined
						String preffix = key.substring(0, suffIndex);
						// For example, key "$DP3_DATATYPE" gives "$DP3_VALUE_FORMAT" and, below,
						// child "DP3".
						String formatKey = preffix + "_VALUE_FORMAT";
						Object formatValue = props.get(formatKey);
						if (formatValue == null)
						{
							// Knx address is needed to get
							// function and deduct format
							ConfigNode dpNode = node.getChild("DATA_POINTS");
							if (dpNode != null)
							{
								ConfigNode dp = dpNode.getChild(preffix.substring(1));
								if (dp != null)
								{
									Object knxValue = dp.getProperty("$ADDR0");
									if (knxValue != null && knxValue instanceof String)
									{
										String knx = ((String)knxValue).substring("knx://".length());
										String function = groupAddressFunctions.get(knx);
										if (function != null)
										{
											byte format = getFormat(function);
											// Format 2 is never written, so the property stays
											// absent.
											if (format != 2)
											{
												newProps.put(formatKey, Byte.valueOf(format));
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Add the new properties back
		for (String key : newProps.keySet())
		{
			// Added after the loop rather than while the property table is being iterated.
			node.setProperty(key, newProps.get(key));
			toStore = true;
		}
		
		return toStore;
	}
	
	/**
	 * Gets the format from function
	 * @param function the function
	 * @return the format
	 */
	private static byte getFormat(String function)
	{
		// Matched by prefix, e.g. "5.010 ..." gives 1. Unknown functions give 2.
		if (function.startsWith("5.001"))
		{
			return 2;
		}
		if (function.startsWith("5.003"))
		{
			return 3;
		}
		if (function.startsWith("5.004"))
		{
			return 1;
		}
		if (function.startsWith("5.010"))
		{
			return 1;
		}
		return 2;
	}
	
	/**
	 * Loads the group addresses and functions.
	 * @param parent the parent dir
	 */
	private void loadGroupAddresses(File parent)
	{
		// The table is filled once per converter and reused for later panels, so eib.xml is read
		// only from the first panel's parent directory.
		if (groupAddressFunctions != null)
		{
			return;
		}
		groupAddressFunctions = new Hashtable<String,String>();
		
		File eibFile = new File(parent, "eib.xml");
		// Without eib.xml the table stays empty and no format is added.
		if (eibFile.exists())
		{
			ConfigNode parsedNode = ConverterUtil.loadConfigNode(eibFile);
			try
			{
				int childrenCount = parsedNode.getChildrenCount();
				for (int i = 0; i < childrenCount; i++)
				{
					ConfigNode child = parsedNode.getChildAt(i);
					// A child without $FUNCTION is skipped, as Hashtable.put does not accept a
					// null value.
					String func = (String)child.getProperty("$FUNCTION");
					if ("HVAC-Status".equals(func))
					{
						// "-" matches no prefix in getFormat, so such addresses get format 2 and
						// nothing is written.
						func = "-";
					}
					if (func != null)
					{
						groupAddressFunctions.put(child.getName(), func);
					}
				}
			} catch (Exception ex)
			{
				// 4 is the error severity
				Activator.log(IStatus.ERROR, "Loading Group addresses failed", ex);
			}
		}
	}
}
