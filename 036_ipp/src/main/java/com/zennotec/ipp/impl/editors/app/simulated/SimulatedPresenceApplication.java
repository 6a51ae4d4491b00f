package com.zennotec.ipp.impl.editors.app.simulated;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.objects.applications.BasicApplication;

import org.eclipse.swt.widgets.Composite;

/**
 * The simulated presence application (node CP-SIM): up to 20 channels, each a group address that
 * is switched while nobody is at home, with a waiting time in minutes (CP-SIM.TIMEOUT), the number
 * of channels (CP-SIM.NUMBER_CHANNELS) and an active state (CP-SIM.ACTIVE). Data point 0 enables
 * the simulation, data points 1 to n are the channels.
 */
public class SimulatedPresenceApplication extends BasicApplication {

	static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/simulated"; //$NON-NLS-1$

	private static final String XML_ID = "SimulatedPresence"; //$NON-NLS-1$

	private static final String CONFIG_NAME = "CP-SIM"; //$NON-NLS-1$

	private static final String SAVE_PATH = "singletons"; //$NON-NLS-1$

	static {
		try {
			MetaDataManager.load(XML_ID,
					SimulatedPresenceApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"), //$NON-NLS-1$ //$NON-NLS-2$
					SimulatedPresenceApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" //$NON-NLS-1$ //$NON-NLS-2$
							+ MetaDataManager.getLocalizationLanguage() + ".properties")); //$NON-NLS-1$
		} catch (Throwable t) {
			LogUtil.logError(SimulatedPresenceApplication.class, "Error loading configuration XML", t); //$NON-NLS-1$
		}
	}

	public SimulatedPresenceApplication() throws IPPObjectOperationException {
		this(null);
	}

	public SimulatedPresenceApplication(IGenericContainer parent) throws IPPObjectOperationException {
		super(parent, false);
	}

	protected PropertyDescriptor getNamePD() {
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected String getCfgName() {
		return CONFIG_NAME;
	}

	protected String getGenericID() {
		return XML_ID;
	}

	protected String getAppSavePath() {
		return SAVE_PATH;
	}

	public String getGroup() {
		return "app.group.homeControl"; //$NON-NLS-1$
	}

	public boolean isCompact() {
		return false;
	}

	public boolean hasCustomEditor() {
		return true;
	}

	public Status isValid() {
		return Status.OK_STATUS;
	}

	/**
	 * Opens the simulated presence editor.
	 */
	public void createComponent(Composite parent) {
		try {
			new SimulatedPresenceEditor(parent.getShell(), this).open();
		} catch (RuntimeException e) {
			LogUtil.logError(getClass(), "createComponent()", e); //$NON-NLS-1$
		}
	}

	public void resetConfiguration() {
		configuration.clearAll();
	}
}
