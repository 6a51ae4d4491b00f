/*
 * Defines the e-mail application object: its property metadata is registered once per class under
 * the "EMail" id, and its properties live under the "CP-MAIL" configuration. isValid gathers error
 * lines for empty POP3 server, account name, user id and SMTP server fields, and for credentials
 * that hold characters outside the 32–127 range. The SMTP credentials are checked only for one
 * combination of the authentication settings. resetConfiguration deletes the CP resource and
 * clears the configuration through DoManager.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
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
 * Implementation of Email CP object
 * 
 */
public class EMail extends BasicApplication {
    // short inner CP resource id
    private static final String GENERIC_ID = "EMail";
    // additional configurations
    private static final String[] ADD_CFGS = { "email" };
    
    static {
        // Runs once when the class loads, registering the XML descriptor and the localized
        // properties before any instance looks up descriptors.
        MetaDataManager.load(GENERIC_ID,
                EMail.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/EMail_properties.xml"),
                EMail.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/EMail_"
                               + MetaDataManager.getLocalizationLanguage() + ".properties"));
    }

    public EMail() throws IPPObjectOperationException {
        this(null, false);
    }
    
    public EMail(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
        super(parent, libraryTemplate);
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
        return (PropertyDescriptor)MetaDataManager.get(cfgName + "." + "TITLE");
    }

    @Override
    protected String getCfgName() {
        // This name also prefixes every property key that isValid reads.
        return "CP-MAIL";
    }

    @Override
    public String getGroup() {
        return "app.group.messages";
    }

    @Override
    public boolean isCompact() {
        return false;
    }

    /**
     * Each failed check appends one localized message and a line separator. Any error yields an
     * ERROR status carrying the text; otherwise OK_STATUS is returned. No warnings are produced
     * here.
     */
    @Override
    public Status isValid() {
        // first check that POP3 Server is not empty
        Object mandatoryProperty = getProperty("CP-MAIL.POP3_SERVER");
        String errorMessage = "";
        if(mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) ) {
            errorMessage = errorMessage + Messages.getString("consistency.check.error.incorrect.pop3.server") + System.getProperty("line.separator");
        }
        // check that Account name is not empty
        mandatoryProperty = getProperty("CP-MAIL.ACCOUNT_NAME");
        if(mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) ) {
            errorMessage = errorMessage + Messages.getString("consistency.check.error.incorrect.account.name") + System.getProperty("line.separator");
        }
        // check that User id is not empty
        mandatoryProperty = getProperty("CP-MAIL.USER_ID");
        if(mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) ) {
            errorMessage = errorMessage + Messages.getString("consistency.check.error.incorrect.user.id") + System.getProperty("line.separator");
        } else {
            String value = mandatoryProperty.toString();
            // Rejects any character below 32 or above 127 (so 127 itself passes and 'é' at 233
            // fails); the break keeps the message to one per field however many characters are
            // bad.
            for( int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if( ch < 32 || ch > 127) {
                    errorMessage = errorMessage + Messages.getString("consistency.check.error.mail.user.id.special.chars") + System.getProperty("line.separator");
                    break;
                }
            }
        }
        mandatoryProperty = getProperty("CP-MAIL.USER_PASSWORD");
        // An absent or empty password passes; only the characters of a present value are checked.
        if( mandatoryProperty != null ) {
            String value = mandatoryProperty.toString();
            for( int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if( ch < 32 || ch > 127) {
                    errorMessage = errorMessage + Messages.getString("consistency.check.error.mail.pass.special.chars") + System.getProperty("line.separator");
                    break;
                }
            }
        }

        mandatoryProperty = getProperty("CP-MAIL.SMTP_SERVER");
        if(mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) ) {
            errorMessage = errorMessage + Messages.getString("consistency.check.error.incorrect.smtp.server") + System.getProperty("line.separator");
        }
        
        Object smtpAuth = getValue("CP-MAIL.SMTP_AUTH", this);
        Object smtpAuthSame = getValue("CP-MAIL.SMTP_AUTH_SAME", this);
        // The SMTP credentials are checked only when SMTP_AUTH equals byte 2 and SMTP_AUTH_SAME
        // equals byte 1. Byte.equals matches Byte values only, so an Integer 2 would not qualify.
        if( new Byte((byte)2).equals(smtpAuth) && new Byte((byte)1).equals(smtpAuthSame) ) {      
            mandatoryProperty = getProperty("CP-MAIL.SMTP_USER_ID");
            if(mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) ) {
                errorMessage = errorMessage + Messages.getString("consistency.check.error.incorrect.smtp.user.id") + System.getProperty("line.separator");
            } else {
                String value = mandatoryProperty.toString();
                for( int i = 0; i < value.length(); i++) {
                    char ch = value.charAt(i);
                    if( ch < 32 || ch > 127) {
                        errorMessage = errorMessage + Messages.getString("consistency.check.error.mail.smtp.user.id.special.chars") + System.getProperty("line.separator");
                        break;
                    }
                }
            }
            mandatoryProperty = getProperty("CP-MAIL.SMTP_USER_PASSWORD");
            // As with the POP3 password, the SMTP password may be absent or empty; only its
            // characters are range-checked.
            if( mandatoryProperty != null ) {
                String value = mandatoryProperty.toString();
                for( int i = 0; i < value.length(); i++) {
                    char ch = value.charAt(i);
                    if( ch < 32 || ch > 127) {
                        errorMessage = errorMessage + Messages.getString("consistency.check.error.smtp.mail.pass.special.chars") + System.getProperty("line.separator");
                        break;
                    }
                }
            }
        }
        
        if(!"".equals(errorMessage)) {
            return new Status(IStatus.ERROR, "dummy", errorMessage, this);
        }
        return Status.OK_STATUS;
    }
    
    /**
     * Returns the current value, falls back to the descriptor's default when that value is null,
     * and returns null when the key has no descriptor.
     */
    private Object getValue(String key, IObject resource) {
        PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(key);
        if (pd != null) {
            Object value = pd.getCurrentValue(resource);
            if(value == null) {
                return pd.getDefaultValue(resource);
            }
            return value;
        }
        return null;
    }
    
    private boolean isValidAccount(String account) {
    	return account.matches("[A-Za-z0-9\\._%+-]+@[A-Za-z0-9\\.-]+\\.[A-Za-z]{2,}");
    }

    public boolean hasCustomEditor() {
        return false;
    }
    
    /**
     * Deletes the CP resource, then runs configuration.clearAll as a ConfigurationUpdateOperation
     * inside a DoManager backward batch.
     */
    public void resetConfiguration() {
        // delete resource (filled icon)
        CPResourceManager.delete(this);
        // delete other cfg trees and restore defaults
        Runnable op = new Runnable() {
            public void run() {
                configuration.clearAll();
            }
        };
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
        DoManager.getInstance().stopBackwardBatch();
    }

    @Override
    public List<String> getAdditionalConfigurations() {
        // Returns a fixed-size list view backed by ADD_CFGS.
        return Arrays.asList(ADD_CFGS);
    }
}
