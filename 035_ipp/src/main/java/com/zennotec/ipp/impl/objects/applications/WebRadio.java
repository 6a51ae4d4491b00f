/*
 * Models the web radio application as a configuration object with numbered station child nodes. A
 * static block loads this type's metadata and localized texts from the classpath, then caches the
 * property descriptors that affect the GUI. Construction sets two datapoint properties and adds a
 * default STATION1 node. resetConfiguration repeats part of that setup as an undoable operation.
 * isValid gathers per-station URL warnings and an error when no CP-INTERNET application sits in
 * the same parent panel.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents the Web Radio app
 */
public class WebRadio extends BasicApplication
{
	private static final String GENERIC_ID = "WebRadio";
	/**
	 * Shared by every instance; filled once in the static block and refilled each time a listed
	 * descriptor changes in iObjectStateChanged.
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
	private static final String[] ADD_CFGS = { "radio" };

	static
	{
		// Resource names are built from GENERIC_ID, giving "WebRadio_properties.xml" and
		// "WebRadio_<language>.properties" in this package's folder; loading must come before
		// fillGuiMutators, which reads the group stored under GENERIC_ID.
		MetaDataManager.load(GENERIC_ID, WebRadio.class
				.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/"
						+ GENERIC_ID + "_properties.xml"), WebRadio.class
				.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/"
						+ GENERIC_ID + "_"
						+ MetaDataManager.getLocalizationLanguage()
						+ ".properties"));

		fillGuiMutators((PropertyDescriptorGroup) MetaDataManager
				.get(GENERIC_ID), guiMutators);
	}

	/**
	 * Default constructor
	 * 
	 * @throws IPPObjectOperationException
	 */
	public WebRadio() throws IPPObjectOperationException
	{
		this(null, false);
	}

	/**
	 * Constructor taking parent as parameter
	 * 
	 * @param parent
	 * @param libraryTemplate
	 * @throws IPPObjectOperationException
	 */
	public WebRadio(IGenericContainer parent, boolean libraryTemplate)
			throws IPPObjectOperationException
	{
		super(parent, libraryTemplate);
		// Both properties are set before initConfiguration; only the value format is reapplied by
		// resetConfiguration after clearAll.
		setProperty("$DP0_DATATYPE", Byte.valueOf((byte) 5));
		setProperty("$DP0_VALUE_FORMAT", Byte.valueOf((byte) 2));
		initConfiguration();
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getAppSavePath()
	{
		return "singletons";
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getGenericID()
	{
		return GENERIC_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	protected PropertyDescriptor getNamePD()
	{
		// The key is cfgName plus ".TITLE", so a cfgName of "CP-RADIO" looks up "CP-RADIO.TITLE".
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getCfgName()
	{
		return "CP-RADIO";
	}

	/**
	 * {@inheritDoc}
	 */
	public String getGroup()
	{
		return "app.group.multimedia";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCompact()
	{
		return false;
	}

	/**
	 * Consistency check specific to this object Check if :
	 * <ul>
	 * <li>Each stations URL is valid</li>
	 * <li>Web Browser app exists</li>
	 * </ul>
	 * 
	 * @return status
	 */
	@Override
	public Status isValid()
	{
		Object value = getProperty("CP-RADIO.STATION");
		String msg = "";
		String tmp = "";
		Object url;

		if (value != null)
		{
			// The count must be a Byte; stations are numbered from 1, so a count of 3 checks
			// STATION1 to STATION3, and zero or a negative count checks none.
			int nbStations = ((Byte) value).byteValue();
			for (int i = 1; i <= nbStations; i++)
			{
				ConfigNode alarm = getNode().getChild("STATION" + i);
				// A missing station node gives the same warning as an empty URL, one line per bad
				// station.
				if (alarm == null)
				{
					tmp = tmp
							+ Messages
									.getString("consistency.check.warn.invalid.station.url")
							+ System.getProperty("line.separator");
				}
				else
				{
					url = alarm.getProperty("URL");

					// A URL of only whitespace counts as empty.
					if (url == null || "".equals(url.toString().trim()))
					{
						tmp = tmp
								+ Messages
										.getString("consistency.check.warn.invalid.station.url")
								+ System.getProperty("line.separator");
					}
				}
			}
		}

		// Check if the web browser exist in parent panel
		boolean isMissing = true;
		IPanel parent = ObjectUtil.getParentPanel(this);

		// Without a parent panel isMissing stays true, so the browser error is reported.
		if (parent != null)
		{
			List<IApplication> apps = parent.getApplications();
			for (IApplication app : apps)
			{
				// The browser is recognised only by its configuration node name.
				if (app.getNode().getName().equals("CP-INTERNET"))
				{
					isMissing = false;
					break;
				}
			}
		}

		if (isMissing)
		{
			msg = msg
					+ Messages
							.getString("consistency.check.error.missing.webbrowser");
		}

		// OK is returned only when there are no warnings and no error; otherwise the error text
		// goes in msg and the warnings in tmp of one Status.
		if ("".equals(tmp) && "".equals(msg))
		{
			return Status.OK_STATUS;
		}

		// Return status containing error AND warning messages
		return new Status("dummy", msg, tmp, this);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasCustomEditor()
	{
		return false;
	}

	/**
	 * Initializes the default configuration of the Web Radio
	 */
	private void initConfiguration()
	{
		ConfigNode appNode = getNode();
		// The default configuration holds one station node with no URL, which isValid warns about
		// while the station count is at least 1.
		ConfigNode stationNode = new ConfigNode();
		stationNode.setName("STATION1");
		appNode.addChild(stationNode);
	}

	/**
	 * {@inheritDoc}
	 */
	public void resetConfiguration()
	{
		// delete resources of this object
		CPResourceManager.delete(this);

		// clearAll wipes the configuration, so the value format must be set again before
		// initConfiguration rebuilds the default station.
		Runnable addConfigEditRunnable = new Runnable()
		{
			public void run()
			{
				// reset configuration
				configuration.clearAll();
				setProperty("$DP0_VALUE_FORMAT", Byte.valueOf((byte) 2));
				// initialize default values
				initConfiguration();
			}
		};

		// The start and stop calls bracket the single update operation so that DoManager batches
		// the reset.
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(
				new ConfigurationUpdateOperation(this, addConfigEditRunnable,
						true));
		DoManager.getInstance().stopBackwardBatch();
	}

	/**
	 * Called to track changes on properties Used here to repaint the GUI to
	 * adapt to the change
	 * 
	 * @param evt
	 *            Object State Change Event containing source info
	 */
	public void iObjectStateChanged(MetaDataEvent evt)
	{
		// Only descriptor-sourced events about this very object are handled; a null descriptor is
		// ignored.
		if (evt.getUpdated() == this
				&& evt.getSourceType() == MetaDataEvent.Source.PD)
		{
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();

			if (src == null)
			{
				return;
			}
			if (guiMutators.contains(src))
			{
				IObjectEvent evt2 = new IObjectEvent(this,
						IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
				fireIObjectEvent(evt2);
				// The cache is rebuilt from the metadata group after the repaint request.
				fillGuiMutators(
						(PropertyDescriptorGroup) MetaDataManager
								.get(GENERIC_ID), guiMutators);
			}
		}
	}

	/**
	 * Additional config supported by this object
	 */
	public List<String> getAdditionalConfigurations()
	{
		// Arrays.asList returns a fixed-size list backed by the shared ADD_CFGS array, so add and
		// remove fail and set writes into that array.
		return Arrays.asList(ADD_CFGS);
	}
}
