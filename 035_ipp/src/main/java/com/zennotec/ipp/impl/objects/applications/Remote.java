/*
 * Defines an always-present system service on the "CP-REMOTE" configuration, with the extra
 * "rdesktop" configuration, and hides it from the library. The static block loads its metadata.
 * isValid limits the characters of the desktop user and password. resetConfiguration clears
 * resources and configuration through DoManager. appEnabled takes the display name from the
 * enabler descriptor while history recording is paused.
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
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;

import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

public class Remote extends AlwaysPresentApplication
{

   private static final String GENERIC_ID = "Remote";
   /**
    * Descriptor on the additional-apps configuration that turns this service on; getPDName returns
    * it and appEnabled reads it.
    */
   private static final String ENABLER_PD_ID = "CP-ADDAPPS.REMOTE_ACTIVE";

   private static final String[] ADD_CFGS = { "rdesktop" };

   static
   {
      // Loads the descriptor XML and the localized properties once per class load, so the lookups
      // in getNamePD and appEnabled can find them.
      MetaDataManager.load(GENERIC_ID, Remote.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/Remote_properties.xml"), Remote.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/Remote_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
   }

   public Remote() throws IPPObjectOperationException
   {
      this(null, false);
   }

   public Remote(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException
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
      return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
   }

   protected String getCfgName()
   {
      return "CP-REMOTE";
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
      Object property;
      String errorMessage = "";

      // The user and the password are each checked only when set. Both messages can be reported
      // together, one per line.
      property = getProperty("CP-REMOTE.DESKTOP_USER");
      if (property != null)
      {
         if (!isValidUserOPassword(property.toString()))
         {
            errorMessage += Messages.getString("consistency.check.error.mail.user.id.special.chars") + System.getProperty("line.separator");
         }
      }

      property = getProperty("CP-REMOTE.DESKTOP_PWD");
      if (property != null)
      {
         if (!isValidUserOPassword(property.toString()))
         {
            errorMessage += Messages.getString("consistency.check.error.mail.pass.special.chars") + System.getProperty("line.separator");
         }
      }

      if (!"".equals(errorMessage))
      {
         return new Status(IStatus.ERROR, "dummy", errorMessage, this);
      }
      else
      {
         return Status.OK_STATUS;
      }
   }

   /**
    * Accepts only character codes 32 to 127 inclusive. An empty string passes; a tab (9) or "é"
    * (233) fails.
    */
   private boolean isValidUserOPassword(String value)
   {
      for (int i = 0; i < value.length(); i++)
      {
         char ch = value.charAt(i);
         if (ch < 32 || ch > 127)
         {
            return false;
         }
      }
      return true;
   }

   public boolean hasCustomEditor()
   {
      return false;
   }

   public void resetConfiguration()
   {
      // Resources are deleted directly, then the clear runs as one ConfigurationUpdateOperation
      // between paired batch start and stop calls.
      CPResourceManager.delete(this);

      Runnable op = new Runnable()
      {
         public void run()
         {
            configuration.clearAll();
         }
      };
      DoManager.getInstance().startBackwardBatch();
      DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
      DoManager.getInstance().stopBackwardBatch();
   }

   protected void appEnabled()
   {
      PropertyDescriptor enablerPd = (PropertyDescriptor) MetaDataManager.get(ENABLER_PD_ID);
      if (enablerPd != null)
      {
         // History recording is stopped while the name is set from the enabler's description key,
         // then started again.
         DoManager.getInstance().stopAddToHistoryState();
         setName(enablerPd.getDescriptionKey(null));
         DoManager.getInstance().startAddToHistoryState();
      }
   }

   public List<String> getAdditionalConfigurations()
   {
      return Arrays.asList(ADD_CFGS);
   }
}
