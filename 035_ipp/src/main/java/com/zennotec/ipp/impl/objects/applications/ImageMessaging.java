/*
 * Describes the image-messaging application, saved under singletons with the configuration name
 * CP-GFXMSG; the static block loads its metadata and localized texts once. Each new instance
 * writes the default pen width into its own configuration without adding an undo step. isValid
 * requires a recipient count of at least one, and resetConfiguration clears the configuration
 * through the DoManager.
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

public class ImageMessaging extends BasicApplication {

   private static final String GENERIC_ID = "ImageMessaging";
   private static final String[] ADD_CFGS = {"imagemsg"};

   static {

		MetaDataManager.load(GENERIC_ID,ImageMessaging.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/"+GENERIC_ID+"_properties.xml"),
										ImageMessaging.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/"+GENERIC_ID+"_"+MetaDataManager.getLocalizationLanguage()+".properties"));
	}
   
   public ImageMessaging() throws IPPObjectOperationException {
      this(null,false);
   }
   
   public ImageMessaging(IGenericContainer parent,
										boolean      libraryTemplate) throws IPPObjectOperationException {

   	super(parent,libraryTemplate);
		// The pen width is set explicitly to its default value, so it is present in the
		// configuration from the start.
		PropertyDescriptor storeAlwaysPD = (PropertyDescriptor)MetaDataManager.get("CP-GFXMSG.PEN_WIDTH");

		//store the default pen width without recording it in the undo history
		DoManager.getInstance().stopAddToHistoryState();
		// finally turns history recording back on, so later edits are recorded even if setValue
		// throws.
		try {
			storeAlwaysPD.setValue(this,storeAlwaysPD.getDefaultValue(null));
		} finally {
			DoManager.getInstance().startAddToHistoryState();
		}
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
		return (PropertyDescriptor)MetaDataManager.get(cfgName+"."+"TITLE");
	}
   
   @Override
   protected String getCfgName() {
      return "CP-GFXMSG";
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

      Object  mandatoryProperty;

      // The recipient count must parse as an integer of at least 1. A null value, text such as abc
      // (NumberFormatException) and 0 all produce the same error, while 3 passes.
      mandatoryProperty = getProperty("CP-GFXMSG.$RECIPIENT_COUNT");
      String errorMessage = "";

      if (mandatoryProperty != null) {
         try {
            
            if (Integer.parseInt(mandatoryProperty.toString()) < 1) {
               errorMessage = Messages.getString("consistency.check.error.im.invalid.recipient.count");
            }
         } catch(NumberFormatException e) {
            errorMessage = Messages.getString("consistency.check.error.im.invalid.recipient.count");
         }
      } else {
         errorMessage = Messages.getString("consistency.check.error.im.invalid.recipient.count");
      }

      if (!"".equals(errorMessage)) {
         return new Status(IStatus.ERROR,"dummy",errorMessage,this);
      } else {
         return Status.OK_STATUS;
      }
   }

   public boolean hasCustomEditor() {
      return false;
   }

   /**
    * Deletes resources, then clears the configuration inside a DoManager batch; nothing is written
    * back, not even the pen width that the constructor sets.
    */
   public void resetConfiguration() {

      CPResourceManager.delete(this);

      Runnable op = new Runnable() {
         public void run() {
            configuration.clearAll();
         };
      };

      DoManager.getInstance().startBackwardBatch();
      DoManager.getInstance().execute(new ConfigurationUpdateOperation(this,op,true));
      DoManager.getInstance().stopBackwardBatch();
   };

   @Override
   public List<String> getAdditionalConfigurations() {

      return Arrays.asList(ADD_CFGS);
   }
}
