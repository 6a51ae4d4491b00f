/*
 * Defines a voice message application that loads its property metadata once per class and checks
 * that its recipient count is a positive integer. It can also reset its configuration as an
 * undoable step. It saves under the singletons path and reports one extra configuration name.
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

public class VoiceMessage extends BasicApplication {

    private static final String[] ADD_CFGS = new String[] { "voicemsg" };

    static {
        // Loads the descriptors under the literal "VoiceMessage", the same value as GENERIC_ID,
        // with labels for the current localization language.
        MetaDataManager.load("VoiceMessage", VoiceMessage.class
                .getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/VoiceMessage_properties.xml"),
                VoiceMessage.class
                .getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/VoiceMessage_"
                        + MetaDataManager.getLocalizationLanguage() + ".properties")); //$NON-NLS-1$
    }
    private static final String GENERIC_ID = "VoiceMessage";

    public VoiceMessage() throws IPPObjectOperationException {
        this(null, false);
    }

    public VoiceMessage(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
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
        return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
    }

    @Override
    protected String getCfgName() {
        return "CP-VOICEMSG";
    }

    @Override
    public String getGroup() {
        return "app.group.messages";
    }

    @Override
    public boolean isCompact() {
        return false;
    }

    @Override
    public Status isValid() {

        Object mandatoryProperty = getProperty("CP-VOICEMSG.$RECIPIENT_COUNT");
        // An empty message means no problem was found. Every failing branch sets the same message
        // text.
        String errorMessage = "";
        if (mandatoryProperty != null) {
            try {
                if (Integer.parseInt(mandatoryProperty.toString()) < 1) {
                    errorMessage = Messages.getString("consistency.check.error.vm.invalid.recipient.count");
                }
            } catch (NumberFormatException e) {
                errorMessage = Messages.getString("consistency.check.error.vm.invalid.recipient.count");
            }

        } else {
            errorMessage = Messages.getString("consistency.check.error.vm.invalid.recipient.count");

        }

        if (!"".equals(errorMessage)) {
            return new Status(IStatus.ERROR, "dummy", errorMessage, this);

        } else {

            return Status.OK_STATUS;
        }

    }

    public boolean hasCustomEditor() {
        return false;
    }

    /**
     * Deletes the resources, then clears the configuration inside a DoManager operation between
     * the paired batch calls. No default tree is rebuilt afterwards.
     */
    public void resetConfiguration() {
        CPResourceManager.delete(this);

        Runnable op = new Runnable() {
            public void run() {
                VoiceMessage.this.configuration.clearAll();
            }
        };

        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
        DoManager.getInstance().stopBackwardBatch();
    }

    @Override
    public List<String> getAdditionalConfigurations()
    {
        // Wraps the fixed name array as a fixed-size list.
        return Arrays.asList(ADD_CFGS);
    }
}
