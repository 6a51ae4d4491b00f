package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * 3.3 to 3.4 converter. Performs changes for FAM application.
 * Moves email properties from app level to channel level.
 * 
 * 
 */
public class Converter3_3To3_4 extends AbstractConverter2
{
	/**
	 * Version constants
	 */
	private static final int MINOR_VERSION = 4;

	/**
	 * Properties and values
	 */
	private static final String EMAIL_ADDR = "EMAIL_ADDR";
	private static final String EMAIL_ENABLE = "EMAIL_ENABLE";
	private static final String CHANNELS = "CHANNELS";
	private static final String CHANNEL = "CHANNEL";

	/**
	 * CP-FAM file
	 */
	private static final String CP_FAM_FILE = "configuration/singletons/CP-MSGCNTR/config.xml";

	/**
	 * Constructor
	 */
	public Converter3_3To3_4()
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
		File famFile = new File(panel, CP_FAM_FILE);
		if (famFile.exists())
		{
			ConfigNode node = ConverterUtil.loadConfigNode(famFile);
			boolean toStore = processEmailProps(node);
			if (toStore)
			{
				ConverterUtil.storeConfigNode(node, famFile);
			}
		}
	}

	/**
	 * Processes email properties.
	 * 
	 * @param node
	 *            the node
	 * @return if changed
	 */
	private boolean processEmailProps(ConfigNode node)
	{
		boolean toStore = false;
		// Get email address
		Object emailProperty = node.getProperty(EMAIL_ADDR);
		if (emailProperty != null)
		{
			// Set as soon as an app-level address exists, even if no channel takes it. The address
			// is removed from the app either way.
			toStore = true;
			// Remove defined email address
			node.remove(EMAIL_ADDR);
			// Go through all channels
			int channels = ((Integer) node.getProperty(CHANNELS)).intValue();
			for (int i = 0; i < channels; i++)
			{
				// If email enable is set and e-mail address does not exist
				// set its address.
				ConfigNode channel = node.getChild(CHANNEL + i);
				// Any non-null EMAIL_ENABLE counts, and an address already set on the channel is
				// kept.
				if (channel != null && channel.getProperty(EMAIL_ENABLE) != null
						&& channel.getProperty(EMAIL_ADDR) == null)
				{
					channel.setProperty(EMAIL_ADDR, emailProperty);
				}
			}
		}

		return toStore;
	}
}
