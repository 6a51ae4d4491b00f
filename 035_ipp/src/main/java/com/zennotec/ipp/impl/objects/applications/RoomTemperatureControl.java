/*
 * Implements an always-present room temperature control application. Its static block loads the
 * property metadata once, from a bundled XML file and a properties file for the current
 * localization language, then passes the resulting group to fillGuiMutators. The constructor and
 * resetConfiguration both set the status bar flag in the configuration and call RTC to initialize
 * decimal places and value format. Property events keep the display sensor in step with the base
 * setpoint mode and request repaints. isValid checks one setting against the system indoor
 * temperature preference.
 */
package com.zennotec.ipp.impl.objects.applications;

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
import com.zennotec.ipp.impl.objects.operations.RTC;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

public class RoomTemperatureControl extends AlwaysPresentApplication {
	private static final String GENERIC_ID = "RTC";
	private static final String ENABLER_PD_ID = "CP-ADDAPPS.RTC_ACTIVE";
	private static final String STATUS_BAR_PROP = "$STATUS_BAR";  // $NON-NLS-1$
	private static final String[] ADD_CFGS = { "rtc" };     // $NON-NLS-1$
	
	/**
	 * Shared by all instances; iObjectStateChanged asks for a repaint whenever the changed
	 * descriptor is in this list.
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
	
	static {
		MetaDataManager.load("RTC",      // $NON-NLS-1$
				RoomTemperatureControl.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/RTC_properties.xml"),   // $NON-NLS-1$
				RoomTemperatureControl.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/RTC_" + MetaDataManager.getLocalizationLanguage() + ".properties"));   // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		// Must run after load so that the "RTC" entry exists; the cast requires that entry to be a
		// PropertyDescriptorGroup.
		fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get("RTC"), guiMutators); // $NON-NLS-1$
	}

	/**
	 * Constructor for RoomTemperatureControl
	 * @throws IPPObjectOperationException 
	 */
	public RoomTemperatureControl() throws IPPObjectOperationException {
		this(null, false);
	}

	/**
	 * Constructor for RoomTemperatureControl
	 * @param parent
	 * @param libraryTemplate 
	 * @throws IPPObjectOperationException 
	 */
	public RoomTemperatureControl(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, libraryTemplate);

		setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
		// The same setup is repeated in resetConfiguration's runnable, so the two must change
		// together.
		configuration.setProperty(STATUS_BAR_PROP, Boolean.TRUE);
		RTC.initDecPlaces(this);
		RTC.initValFormat(this);
	}

	@Override
	public int getInstanceID(IPanel panel) {
		// Returns the same ID whatever the panel; getSaveName builds its file name from this
		// value, giving "2147483647.xml".
		return Integer.MAX_VALUE;
	}

	// Subclass overrides
	@Override
	protected String getAppSavePath() {
		return "multiples"; // $NON-NLS-1$
	}

	@Override
	protected String getGenericID() {
		return GENERIC_ID;
	}

	@Override
	protected PropertyDescriptor getNamePD() {
		// Builds the descriptor id from cfgName plus ".TITLE"; if nothing is registered under that
		// id, null is returned.
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
	}

	@Override
	protected String getCfgName() {
		return "CP-RTC";
	}

	@Override
	public String getGroup() {
		return "app.group.system";
	}

	@Override
	public boolean isCompact() {
		return false;
	}
	
	@Override
	public Status isValid() {
		String errorMessage = "";
		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get("CP-RTC.MSM_TEMP");

		if (pd != null) {
			Object value = pd.getCurrentValue(this);
			IPanel panel = ObjectUtil.getParentPanel(this);
			PropertyDescriptor tempIndoorPD = (PropertyDescriptor) MetaDataManager.get("CP-SYS-PREFS.TEMP_INDOOR");
			if (tempIndoorPD != null) {
				Byte tempIndoor = (Byte) tempIndoorPD.getCurrentValue(panel);
				// Reports an error only when the indoor preference is 2 and MSM_TEMP is not 2.
				// Both values are cast to Byte and unboxed, so a null value here throws.
				if (tempIndoor.byteValue() == 2 && ((Byte)value).byteValue() != 2) {					
					String msmTempTitle = pd.getDescriptionKey(panel);
					// Index 1 of the allowed values fills both the wanted and the current value in
					// the message, so each descriptor needs at least two allowed values.
					Object wantedMsmTemp = pd.getAllowedValues().get(1);
					String tempIndoorTitle = tempIndoorPD.getDescriptionKey(panel);
					Object currentTempIndoor = tempIndoorPD.getAllowedValues().get(1);
					PropertyDescriptorGroup userPrefsGroup = (PropertyDescriptorGroup) MetaDataManager.get("UserPreferences");
					String userPrefsTitle = userPrefsGroup.getNameKey();
					
					errorMessage += Messages.format("consistency.check.error.rtc.wrong.msm.temp", new Object[] { msmTempTitle, wantedMsmTemp, userPrefsTitle, tempIndoorTitle, currentTempIndoor } );
				}
			}
		}
		
		// An empty message means the check did not fail, so the shared OK status is returned.
		if (!"".equals(errorMessage)) {
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		} else {
			return Status.OK_STATUS;
		}
	}

	public boolean hasCustomEditor() {
		return false;
	}

	@Override
	public String getPDName() {
		return ENABLER_PD_ID;
	};
	@Override
	protected String getSaveName() {
		return Integer.toString(Integer.MAX_VALUE) + ".xml";
	}
	
	@Override
	public void iObjectStateChanged(MetaDataEvent evt) {
		super.iObjectStateChanged(evt);
		if (evt.getUpdated() == this && evt.getSourceType() == MetaDataEvent.Source.PD) {
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			// Events without a descriptor source are ignored, including the repaint check below.
			if(src == null) return;
			if (src.getId().equals("CP-RTC.BASE_SETP_MODE")) {
				Object value = src.getCurrentValue(this);
				if (value != null) {
					// Mode 1 sets the display sensor to 1 and mode 2 sets it to 2; any other mode
					// leaves it unchanged.
					if (((Byte)value).equals((byte) 0x01)) {
						setProperty("CP-RTC.TEMP_DSP_SEN", Byte.valueOf((byte) 0x01));
					}
					else if (((Byte)value).equals((byte) 0x02)) {
						setProperty("CP-RTC.TEMP_DSP_SEN", Byte.valueOf((byte) 0x02));
					}
				}
			}
			// Runs for any descriptor in guiMutators, including BASE_SETP_MODE if it is in that
			// list.
			if (guiMutators.contains(src)) {
				IObjectEvent evt1 = new IObjectEvent(this, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
				fireIObjectEvent(evt1);
			}
		}
	}

	public void resetConfiguration() {
		// Resources are deleted directly, before and outside the undoable operation that follows.
		CPResourceManager.delete(this);
		Runnable op = new Runnable() {
			@Override
			public void run() {
				configuration.clearAll();
				configuration.setProperty(STATUS_BAR_PROP, Boolean.TRUE);
				RTC.initDecPlaces(RoomTemperatureControl.this);
				RTC.initValFormat(RoomTemperatureControl.this);
			}
		};
		// The start and stop calls bracket the single configuration update so it forms one undo
		// batch.
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();
	}
	
	@Override
	public void appEnabled() {
		PropertyDescriptor enablerPd = (PropertyDescriptor) MetaDataManager.get(ENABLER_PD_ID);
		if (enablerPd != null) {
			// History recording is paused only around setName, so the automatic rename is not
			// added to history.
			DoManager.getInstance().stopAddToHistoryState();
			setName(enablerPd.getDescriptionKey(null));
			DoManager.getInstance().startAddToHistoryState();
		}
	}

	@Override
	public List<String> getAdditionalConfigurations() {
		// Arrays.asList returns a fixed-size list backed by ADD_CFGS, so it cannot grow or shrink.
		return Arrays.asList(ADD_CFGS);
	}
	
	@Override
	public String getIppName() {
		return Messages.getString("RTC");
	}

}
