package com.zennotec.ipp.impl.energy;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.energy.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;

/**
 * The CP-ENERGY application configuration object.
 */
public class Energy extends BasicApplication {
	private static final String GENERIC_ID = "Energy"; //$NON-NLS-1$
	public static final String PKG_PATH = "/com/zennotec/ipp/impl/energy"; //$NON-NLS-1$
	
	static final String APP_SAVE_PATH = "singletons"; //$NON-NLS-1$
	static final String CONFIG_NAME = "CP-ENERGY";
	/**
	 * Extra configuration names placed on the device config, returned by
	 * getAdditionalConfigurations.
	 */
	private static final String[] ADD_CFGS = {"energy"};

	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

	static {
		// Load our resources
		MetaDataManager.load(
				GENERIC_ID,
				Energy.class.getResourceAsStream(PKG_PATH + '/' + "Energy_properties.xml"),
				Energy.class.getResourceAsStream(PKG_PATH + '/' + "Energy_" + MetaDataManager.getLocalizationLanguage() + ".properties")
		);
		// Must run after MetaDataManager.load above, because it reads the descriptors that load
		// registers.
		fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
	}
	
	/**
	 * No parent, and not a library template.
	 */
	public Energy() throws IPPObjectOperationException {
		this(null, false);
	}
	
	public Energy(IGenericContainer parent, boolean libraryTemplate) 
			throws IPPObjectOperationException {
		super(parent, libraryTemplate);
		initConfiguration();
	}
	
	/**
	 * Get the id of the plugin that provides this feature.
	 * @return the bundle Id.
	 */
	public String getPluginId() {
		return Activator.PLUGIN_ID;
	}
	
	/**
	 * resetConfiguration calls this right after clearAll, so any defaults set here come back on
	 * reset.
	 */
	private void initConfiguration() {
	}

	@Override
	protected String getAppSavePath() {
		return APP_SAVE_PATH;
	}

	@Override
	protected String getCfgName() {
		return CONFIG_NAME;
	}

	@Override
	protected String getGenericID() {
		return GENERIC_ID;
	}

	@Override
	protected PropertyDescriptor getNamePD() {
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
	}

	@Override
	public String getGroup() {
		return "app.group.extras";
	}

	@Override
	public String getLocalizedGroup() {
		return Messages.getString("Energy.localizedGroup");
	}

	/**
	 * @return a list of additionnal configurations to put on the device config
	 */
	@Override
	public List<String> getAdditionalConfigurations() {
		return Arrays.asList(ADD_CFGS);
	}

	@Override
	public boolean hasCustomEditor() {
		return false;
	}

	@Override
	public boolean isCompact() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#isValid()
	 */
	@Override
	public Status isValid() {
		
		// This variable is reused for each property checked below.
		Object mandatoryProperty = getProperty("CP-ENERGY.MUC_IP");
		String errorMessage = ""; //$NON-NLS-1$
		String warningMessage = ""; //$NON-NLS-1$
				
		// check for empty IP-Address
		errorMessage = errorMessage + getEmptyFieldMessage("CP-ENERGY.MUC_IP", "Energy.consistency.noIP");
		
		// other mandatory fields
		errorMessage = errorMessage + checkProperty("CP-ENERGY.MUC_PORT");
		// Each check adds one line-terminated message or nothing, so an empty errorMessage means
		// every check passed.
		errorMessage = errorMessage + checkProperty("CP-ENERGY.MUC_USERNAME");
		errorMessage = errorMessage + checkProperty("CP-ENERGY.MUC_PASSWORD");

		// mandatory OBIS-Codes
		errorMessage = errorMessage + checkErrorMissingProperties();
		
		// mandatory OBIS-Codes for non-heat-meter
		warningMessage = warningMessage + checkWarningMissingProperties();
		
		// check for number of active meters
		mandatoryProperty = getProperty("CP-ENERGY.METER");
		// METER must hold a Byte; any other type throws ClassCastException here.
		Byte metersNum = ((Byte) mandatoryProperty);
		Vector<Byte> activeMeters = new Vector<Byte>();
		// Error when METER is unset or the active-meter count is outside 1..8. As a side effect,
		// this call fills activeMeters with the type of each active meter.
		if ((mandatoryProperty == null) || (!hasCorrectActiveMetersNumber(mandatoryProperty, activeMeters))) {
			errorMessage = errorMessage 
			+ Messages.getString("Energy.consistency.metersnumber")
			+ System.getProperty("line.separator"); //$NON-NLS-1$
		}
		
		// check if meters are specified double
		boolean twice = false;
		// Duplicates are judged by METER_TYPE, not by meter id. E.g. active types [1, 3, 1] set
		// twice.
		if (activeMeters.size() > 1) {
		
			for (int i=0; i<activeMeters.size()-1; i++) {
				for (int j=i+1; j<activeMeters.size(); j++) {
					if (activeMeters.elementAt(i).equals(activeMeters.elementAt(j))) {
						twice = true;
						break;
					}
				}
				if (twice) break;
			}
		}
		
		// check fields in MeterTypes for not-empty values
		// (meterId)
		for (byte i = 1; metersNum != null && i <= metersNum; i++) {
			// Children are METER1..METERn. The scan stops at the first missing child, so later
			// meters are not checked.
			ConfigNode next = getNode().getChild("METER" + i);
			if (next == null) 
				break;
			Object active = next.getProperty("METER_ACTIVE");
			if ((active != null) && (((Boolean) active).equals(Boolean.TRUE))) {
				// E.g. i = 2 reads "CP-ENERGY.METER2.METER_ID". A null or "" id is an error.
				mandatoryProperty = getProperty("CP-ENERGY.METER" + i + ".METER_ID");
				if ((mandatoryProperty == null) || ("".equals(mandatoryProperty))) {
					errorMessage = errorMessage
					+ Messages.getString("Energy.meter.id.label") + " "
					+ Messages.getString("Energy.consistency.missing.property") + " " + i + System.getProperty("line.separator");									
				}
			}
		}
		
		// The duplicate message comes after the per-meter id messages.
		if (twice) {
			errorMessage = errorMessage 
			+ Messages.getString("Energy.consistency.meter.used.twice")
			+ System.getProperty("line.separator"); //$NON-NLS-1$	
		}
		
		// export
		if (Boolean.TRUE.equals(getProperty("CP-ENERGY.EXPORT_ACTIVE"))) {
			// export path
			mandatoryProperty = (String) getProperty("CP-ENERGY.EXPORT_PATH");
			if ((mandatoryProperty != null) && !"".equals(mandatoryProperty)) {
				// The export path prefix decides the check. SHARE paths must name a child node of
				// the CP-FILE application. USB and SD paths are checked against the storage flags
				// of CP-FILE apps in the parent panel.
				if (((String) mandatoryProperty).startsWith("SHARE")) {
					List<IApplication> apps = getRoot(this)
							.getApplications();
					IApplication fBrowser = null;
					for (IApplication app : apps) {
						IApplication tmp = Util.getRealApp(app);
						if ("CP-FILE".equals(tmp.getNode().getName())) {
							fBrowser = app;
							break;
						}
					}
					if (fBrowser == null || fBrowser.getNode().getChild((String) mandatoryProperty) == null)
						errorMessage = errorMessage
								+ Messages.getString("Energy.consistency.invalid.exportpath")
								+ System.getProperty("line.separator"); //$NON-NLS-1$						
				} else if (((String) mandatoryProperty).startsWith("USB")
						|| ((String) mandatoryProperty).startsWith("SD")) {
					IPanel p = getParentPanel(this);
					List<IApplication> applications = p.getApplications();
					if (applications != null) {
						for (IApplication app : applications) {
							ConfigNode appNode = app.getNode();
							if ("CP-FILE".equals(appNode.getName())) {
								String value = "";
								if (((String) mandatoryProperty).startsWith("USB")) {
									value = getValue("CP-FILE.STORAGE_USB_ENABLE", app).toString();
								}
								if (((String) mandatoryProperty).startsWith("SD")) {
									value = getValue("CP-FILE.STORAGE_SD_ENABLE", app).toString();
								}
								if (value.equals("1")) {
									errorMessage = errorMessage
												+ Messages.getString("Energy.consistency.invalid.exportpath")
												+ System.getProperty("line.separator"); //$NON-NLS-1$		
								}
							}
						}
					}

				}
			} else
				errorMessage = errorMessage + Messages.getString("Energy.consistency.invalid.exportpath")
						+ System.getProperty("line.separator"); //$NON-NLS-1$
						
			// check filename
			mandatoryProperty = getProperty("CP-ENERGY.EXPORT_FILENAME");
			// Filename and extension both reject null, blank after trimming, or reserved file-name
			// characters. A non-String value throws ClassCastException.
			if ((mandatoryProperty == null) || ("".equals(mandatoryProperty.toString().trim()))
					|| (hasWrongUserSymbols((String) mandatoryProperty))) {
				errorMessage = errorMessage + Messages.getString("Energy.consistency.invalid.filename")
						+ System.getProperty("line.separator"); //$NON-NLS-1$
			}
			
			// check file extension
			mandatoryProperty = getProperty("CP-ENERGY.EXPORT_FILENAME_EXTENSION");
			if ((mandatoryProperty == null) || ("".equals(mandatoryProperty.toString().trim()))
					|| (hasWrongUserSymbols((String) mandatoryProperty))) {
				errorMessage = errorMessage
				+ Messages.getString("Energy.consistency.invalid.fileext")
				+ System.getProperty("line.separator"); //$NON-NLS-1$	
			}
		}
		
		// OK only when both are empty; warnings alone still give a non-OK Status.
		if (("".equals(errorMessage)) && ("".equals(warningMessage))) {
			return Status.OK_STATUS;
		}
		return new Status("dummy", errorMessage, warningMessage, this);
	}

	private String getEmptyFieldMessage(String id, String msgKey) {
		String result = "";
		Object mandatoryProperty = getProperty(id);
		if ((mandatoryProperty == null) || ("".equals(mandatoryProperty))) {
			result = result +
			Messages.getString(msgKey) + System.getProperty("line.separator");
		}
		return result;
	}

	/**
	 * Rejects the characters " * / : < > ? \ |. null gives false, so callers check null
	 * separately.
	 */
	private boolean hasWrongUserSymbols(String toCheck) {
		if (toCheck != null) {
			for (int i = 0; i < toCheck.length(); i++) {
				char next = toCheck.charAt(i);
				if ((next == '"') || (next == '*') || (next == '/') || (next == ':') || (next == '<') || (next == '>')
						|| (next == '?') || (next == '\\') || (next == '|'))
					return true;
			}
		}
		return false;
	}

	/**
	 * Find the {@link IPanel} which contains the given <code>object</code>.
	 * 
	 * @param object
	 * @return the {@link IPanel} which contains the given <code>object</code>
	 *         or <code>null</code> if there is no {@link IPanel} above
	 *         <code>object</code> in the hierarchy.
	 */
	private IPanel getParentPanel(IObject object) {
		// The object itself counts as its own panel.
		if (object instanceof IPanel)
			return (IPanel) object;

		IGenericContainer panelParent = object.getParent();
		while (panelParent != null && !(panelParent instanceof IPanel))
			panelParent = panelParent.getParent();

		// null when no panel lies above the object.
		return (IPanel) panelParent;
	}
	
	/**
	 * Get the value of the specified property. If the property has no value,
	 * the default value for the desired resource is returned.
	 * 
	 * @param key
	 *            the property key.
	 * @param resource
	 *            the resource.
	 * 
	 * @return the property value.
	 */
	public Object getValue(String key, IObject resource) {
		// null when the key has no descriptor. The default is used only when the current value is
		// null.
		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(key);
		if (pd != null) {
			Object value;
			value = pd.getCurrentValue(resource);
			if (value == null) {
				return pd.getDefaultValue(resource);
			} else {
				return value;
			}
		}
		return null;
	}

	private boolean hasCorrectActiveMetersNumber(Object property, Vector<Byte> activeMeters) {
		Byte meters = (Byte) property;
		byte counter = 0;
		ConfigNode node = getNode();
		// Counts only meters whose METER_ACTIVE is TRUE, stopping at the first missing METERi
		// child.
		for (byte i = 1; i <= meters; i++) {
			ConfigNode next = node.getChild("METER" + i);
			
			if ( next == null )  {
				break;
			}

			Object active = next.getProperty("METER_ACTIVE");
			if ((active != null) && (((Boolean) active).equals(Boolean.TRUE))) {
				counter++;
				Byte nexttype = (Byte) next.getProperty("METER_TYPE");
				// A missing type counts as 0x01, so two untyped active meters are reported as used
				// twice.
				if (nexttype == null) nexttype = 0x01; 
				activeMeters.addElement(nexttype);
			}
		}
		// Valid only for 1 to 8 active meters inclusive.
		return ((counter > 0) && (counter <= 8));
	}
	
	/**
	 * Check all obis codes that must be set.
	 * @return the error message, empty if all are set.
	 */
	private String checkErrorMissingProperties() {
		String errorMessage = ""; //$NON-NLS-1$
		
		//check obis code for hour then Obis code for days then weeks and months and years
		errorMessage = errorMessage + checkProperty("CP-ENERGY.OBIST_HOURS");
		errorMessage = errorMessage + checkProperty("CP-ENERGY.OBIST_DAYS");
		errorMessage = errorMessage + checkProperty("CP-ENERGY.OBIST_WEEKS");
		errorMessage = errorMessage + checkProperty("CP-ENERGY.OBIST_MONTHS");
		errorMessage = errorMessage + checkProperty("CP-ENERGY.OBIST_YEARS");
		
		return errorMessage;
	}

	/**
	 * Check all obis codes that MAY be set. only a warning is shown if it is not set.
	 * @return the warning message, empty if all are set.
	 */
	private String checkWarningMissingProperties() {
		
		String warnMessage = "";
		
		// The OBIS_* codes only produce warnings; validation still reports a Status, but not as
		// errors.
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_ELECTRICITY_COUNTER");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_ELECTRICITY_MOMENTARY");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_CAR_COUNTER");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_CAR_MOMENTARY");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_REFLUX_COUNTER");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_REFLUX_MOMENTARY");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_GAS_COUNTER");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_WATER_COLD_COUNTER");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_WATER_WARM_COUNTER");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_HEATING_OIL_COUNTER");
		warnMessage = warnMessage + checkProperty("CP-ENERGY.OBIS_DISTRICT_HEATING_COUNTER");
		
		return warnMessage;
	}

	/**
	 * Check if the property for the given id is not empty.
	 * @param id
	 * @return an empty string, or the message for the missing property.
	 */
	private String checkProperty(String id) {		
		Object mandatoryProperty = getProperty(id);
		// Whitespace-only counts as missing. toString lets non-String values pass.
		if ((mandatoryProperty != null) && !"".equals(mandatoryProperty.toString().trim())) {
			return "";
		} else {
			return getDisplayName(id) + " "
				+ Messages.getString("Energy.consistency.missing.property") + System.getProperty("line.separator");
		}
	}
	
	/**
	 * Get the display name of the property with the given <code>id</code>
	 * on the energy settings dialog.
	 * @param id
	 * @return the display name, or the id if no property is found.
	 */
	private String getDisplayName(String id) {
		// The first dialog subgroup that holds id supplies the name; otherwise the raw id is used.
		ListIterator<PropertyDescriptorGroup> iterator = this.getPropertyDescriptors().getDialogSubGroups().listIterator();
		while ( iterator.hasNext() ) {
			PropertyDescriptorGroup next = iterator.next();
			PropertyDescriptor pd = next.getProperty(id);
			if ( pd != null ) {
				return pd.getDescriptionKey( this );
			}
		}
		return id;
	}

	/**
	 * Force configuration reset for this object. 
	 */
	public void resetConfiguration() {
		// Delete any persistent configuration for this object
		CPResourceManager.delete(this);
		
		// Clear property values as an undoable operation
		Runnable op = new Runnable() {
			@Override
			public void run() {
				// Clear first, then initConfiguration re-applies whatever it sets.
				Energy.this.configuration.clearAll();
				Energy.this.initConfiguration();
			}
		};
		// Only the property clear runs inside this DoManager batch. The CPResourceManager.delete
		// above runs directly, outside it.
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();
	}
	
    /* (non-Javadoc)
     * @see com.zennotec.ipp.core.objects.IObject#getParamsComposite(org.eclipse.swt.widgets.Composite, com.zennotec.ipp.core.objects.IObject)
     */
    @Override
    public DefaultExpandComposite getParamsComposite(Composite parent, IObject wrapper) {
    	// A new composite is created on every call.
    	return new EnergyParamsComposite(parent, this);
    }
}
