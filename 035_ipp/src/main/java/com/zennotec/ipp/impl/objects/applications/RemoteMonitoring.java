/*
 * Defines a system application kept as a singleton and hidden from the library, using the same
 * "CP-REMOTE" configuration name as Remote. Its static block loads its own metadata under
 * "RemoteMonitoring". isValid has no checks and always reports OK, and resetConfiguration deletes
 * its resources and then clears its configuration through DoManager.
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
import com.zennotec.ipp.objects.applications.BasicApplication;

public class RemoteMonitoring extends BasicApplication
{
   private static final String GENERIC_ID = "RemoteMonitoring";

   static {
      // Loads the descriptor XML and the localized properties once per class load, before
      // getNamePD looks up the title descriptor.
      MetaDataManager.load(GENERIC_ID, RemoteMonitoring.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/RemoteMonitoring_properties.xml"), RemoteMonitoring.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/RemoteMonitoring_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
   }

   public RemoteMonitoring() throws IPPObjectOperationException
   {
      this(null, false);
   }

   public RemoteMonitoring(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException
   {
      super(parent, libraryTemplate);

      // Keeps the object out of the library view.
      setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
   }

   protected String getAppSavePath()
   {
      return "singletons";
   }

   protected String getGenericID()
   {
      return GENERIC_ID;
   }

   protected PropertyDescriptor getNamePD()
   {
      return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
   }

   protected String getCfgName()
   {
      // Shares this configuration name with Remote.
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
      return Status.OK_STATUS;
   }

   public boolean hasCustomEditor()
   {
      return false;
   }

   public void resetConfiguration()
   {
      // Resources are removed directly, then the clear runs as one ConfigurationUpdateOperation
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
}
