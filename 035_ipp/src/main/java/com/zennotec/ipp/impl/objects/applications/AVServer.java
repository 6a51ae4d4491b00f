/*
 * Defines an always-present system service application on the "CP-AV-SERVER" configuration and
 * hides it from the library. The static block registers property metadata before any instance
 * exists. The getters give the inherited framework its save path, group and descriptor keys.
 * resetConfiguration deletes stored resources and clears the configuration through DoManager.
 * appEnabled copies the enabler descriptor's title into the name, and its current value into the
 * dependent descriptor on this object.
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
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;
import org.eclipse.core.runtime.IStatus;

public class AVServer extends AlwaysPresentApplication
{
   private static final String GENERIC_ID = "AVServer";
   /**
    * Descriptor on the additional-apps configuration that turns this service on; getPDName returns
    * it and appEnabled reads it.
    */
   private static final String ENABLER_PD_ID = "CP-ADDAPPS.CAMERA_INSTALLED";
   /**
    * Descriptor on this service's own configuration; appEnabled sets it to the enabler's value.
    */
   private static final String DEPENDENT_PD_ID = "CP-AV-SERVER.CAMERA_INSTALLED";

   static
   {
      // Loads the descriptor XML and the properties file for the current localization language
      // under GENERIC_ID, once per class load, so that later MetaDataManager.get calls in
      // getNamePD and appEnabled can find these descriptors.
      MetaDataManager.load(GENERIC_ID, AVServer.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/AVServer_properties.xml"), AVServer.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/AVServer_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
   }

   public AVServer() throws IPPObjectOperationException
   {
      this(null, false);
   }

   public AVServer(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException
   {
      super(parent, libraryTemplate);

      // Keeps the object out of the library view.
      setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
   }

   protected String getAppSavePath()
   {
      return "always_present/services";
   }

   protected String getGenericID()
   {
      return GENERIC_ID;
   }

   public String getPDName()
   {
      return ENABLER_PD_ID;
   }

   protected PropertyDescriptor getNamePD()
   {
      // Builds the key from the inherited cfgName field plus ".TITLE".
      return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
   }

   protected String getCfgName()
   {
      return "CP-AV-SERVER";
   }

   public String getGroup()
   {
      return "app.group.system";
   }

   public boolean isCompact()
   {
      return false;
   }

   public Status isValid()
   {
      String errorMessage = "";

      if (!"".equals(errorMessage))
      {
         return new Status(IStatus.ERROR, "dummy", errorMessage, this);
      }
      else
      {
         return Status.OK_STATUS;
      }
   }

   public boolean hasCustomEditor()
   {
      return true;
   }

   public void resetConfiguration()
   {
      // Resources are removed directly; only the configuration clear goes through DoManager.
      CPResourceManager.delete(this);

      Runnable op = new Runnable()
      {
         public void run()
         {
            configuration.clearAll();
         }
      };
      // The batch start and stop calls bracket the single update and must stay paired.
      DoManager.getInstance().startBackwardBatch();
      DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
      DoManager.getInstance().stopBackwardBatch();
   }

   protected void appEnabled()
   {
      PropertyDescriptor enablerPd = (PropertyDescriptor) MetaDataManager.get(ENABLER_PD_ID);
      PropertyDescriptor dependentPd = (PropertyDescriptor) MetaDataManager.get(DEPENDENT_PD_ID);
      if (enablerPd != null)
      {
         // History recording is stopped around the rename and the value copy, then started again.
         DoManager.getInstance().stopAddToHistoryState();
         setName(enablerPd.getDescriptionKey(null));
         // The enabler value is read against the parent container and written onto this object.
         dependentPd.setValue(this, enablerPd.getCurrentValue(parent));
         DoManager.getInstance().startAddToHistoryState();
      }
   }
}
