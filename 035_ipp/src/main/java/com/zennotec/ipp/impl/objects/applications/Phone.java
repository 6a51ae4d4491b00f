/*
 * Configures the CP-PHONE application. It loads its metadata once per class, writes two $DP1
 * properties in the constructor and again after a reset, and validates the SIP and STUN settings.
 * isValid runs each check on its own and joins every failing message into one error status, with
 * hasWrongUserSymbols supplying the character rules for the SIP fields.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

/**
 * Phone is one of the IPP singleton applications.
 */
public class Phone extends BasicApplication {

	private static final String GENERIC_ID = "Phone";

	static {
		MetaDataManager.load(GENERIC_ID, Phone.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/" + GENERIC_ID + "_properties.xml"),
				Phone.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/" + GENERIC_ID + "_" + MetaDataManager.getLocalizationLanguage()
						+ ".properties"));
	}

	public Phone() throws IPPObjectOperationException {
		this(null, false);
	}

	public Phone(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, libraryTemplate);

		// The same two values are written again after clearAll in resetConfiguration, so a new
		// object and a reset object start from the same properties.
		setProperty("$DP1_DATATYPE", Byte.valueOf((byte) 5));
		setProperty("$DP1_VALUE_FORMAT", Byte.valueOf((byte) 2));
	}

	@Override
	protected String getAppSavePath() {
		return "singletons";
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
	protected String getCfgName() {
		return "CP-PHONE";
	}

	public String getGroup() {
		return "app.group.telephony";
	}

	public boolean hasCustomEditor() {
		return false;
	}

	public boolean isCompact() {
		return false;
	}

	@Override
	public Status isValid() {
		String errorMessage = "";
		Object mandatoryProperty = getProperty("CP-PHONE.SIP_ID");
		Object sipRegistry = getProperty("CP-PHONE.SIP_REGISTRY");
		// The SIP ID fails when a registry is set and the ID is missing or blank, or when it holds
		// a character the strict check rejects; without a registry, an empty ID passes.
		if ((sipRegistry != null && (mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim())))
				|| hasWrongUserSymbols((String) mandatoryProperty, true)) {
			errorMessage += Messages.getString("consistency.check.error.invalid.sip.id") + System.getProperty("line.separator");
		}
		// The password is checked by the same rule as the ID.
		mandatoryProperty = getProperty("CP-PHONE.SIP_PASSWORD");
		if ((sipRegistry != null && (mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim())))
				|| hasWrongUserSymbols((String) mandatoryProperty, true)) {
			errorMessage += Messages.getString("consistency.check.error.invalid.sip.pass") + System.getProperty("line.separator");
		}

		// The registry fails if it is non-empty but only whitespace, such as "  ", or if it holds
		// any character other than an ASCII letter, digit, dot or hyphen; an empty string passes.
		if ((sipRegistry != null && ((!"".equals(sipRegistry.toString())) && ("".equals(sipRegistry.toString().trim()))))
				|| hasWrongUserSymbols((String) sipRegistry, false)) {
			errorMessage += Messages.getString("consistency.check.error.invalid.sip.reg") + System.getProperty("line.separator");
		}
		Object sipDomain = getProperty("CP-PHONE.SIP_DOMAIN");
		if ((sipDomain != null && ((!"".equals(sipDomain.toString())) && ("".equals(sipDomain.toString().trim()))))
				|| hasWrongUserSymbols((String) sipDomain, false)) {
			errorMessage += Messages.getString("consistency.check.error.invalid.sip.domain") + System.getProperty("line.separator");
		}

		/* If an Stun server is needed but not defined */
		mandatoryProperty = getProperty("CP-PHONE.CONN_TYPE");
		// Only a CONN_TYPE of 3 requires a STUN address, and a null or blank address then adds the
		// error.
		if (mandatoryProperty != null && ((Byte) mandatoryProperty).byteValue() == 3) {
			Object stun = getProperty("CP-PHONE.STUN_ADDR");
			if (stun == null || ((String) stun).trim().equals("")) {
				errorMessage += Messages.getString("consistency.check.error.invalid.stun.server") + System.getProperty("line.separator");
			}
		}

		if (!"".equals(errorMessage)) {
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		}
		return Status.OK_STATUS;
	}

	/**
	 * With checkSymbols true, it rejects characters below 0x20 or above 0x7f and the separators ;
	 * / ? : @. With it false, it accepts only ASCII letters, digits, dot and hyphen, so
	 * "sip.example-1" passes and "a_b" fails. Null or empty input always passes.
	 */
	private boolean hasWrongUserSymbols(String toCheck, boolean checkSymbols) {
		if (toCheck != null) {
			char next;
			for (int i = 0; i < toCheck.length(); i++) {
				next = toCheck.charAt(i);
				if (checkSymbols) {
					if (next < 0x20 || next > 0x7f) {
						return true;
					}
					if (next == ';' || next == '/' || next == '?' || next == ':' || next == '@') {
						return true;
					}

					// check passwd symbols (like sipid)
				} else {
					if (next < 0x20 || next > 0x7f) {
						return true;
					} else if (!((next >= 'a' && next <= 'z') || (next >= 'A' && next <= 'Z') || (next >= '0' && next <= '9') || (next == '.') || (next == '-'))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Deletes the stored resources, then clears the configuration and rewrites the two $DP1
	 * properties in one operation, run between startBackwardBatch and stopBackwardBatch.
	 */
	public void resetConfiguration() {
		CPResourceManager.delete(this);

		Runnable op = new Runnable() {
			public void run() {
				configuration.clearAll();
				setProperty("$DP1_DATATYPE", Byte.valueOf((byte) 5));
				setProperty("$DP1_VALUE_FORMAT", Byte.valueOf((byte) 2));
			}
		};
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();
	}

	private static final String[] ADD_CFGS = { "phone" };

	@Override
	public List<String> getAdditionalConfigurations() {
		// Arrays.asList gives a fixed-size view backed by the shared ADD_CFGS array.
		return Arrays.asList(ADD_CFGS);
	}
}
