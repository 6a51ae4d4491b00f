/*
 * Defines a multimedia application stored as a singleton on "CP-MP3", with the extra "mplayer"
 * configuration. Most of its logic is in isValid, which checks up to five favorite paths. Share
 * paths are checked against the first file-browser application in the root. USB and SD paths are
 * checked against the storage-enable flags of file applications on the same panel, with getValue
 * and getParentPanel serving that check. resetConfiguration clears the configuration through
 * DoManager and restores the $DP5 format byte that the constructor sets.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

public class Mp3Player extends BasicApplication
{
   private static final String GENERIC_ID = "Mp3Player";

   private static final String[] ADD_CFGS = { "mplayer" };

   static
   {
      MetaDataManager.load(GENERIC_ID, Mp3Player.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/Mp3Player_properties.xml"), Mp3Player.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/Mp3Player_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
   }

   public Mp3Player() throws IPPObjectOperationException
   {
      this(null, false);
   }

   public Mp3Player(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException
   {
      super(parent, libraryTemplate);
      // resetConfiguration sets this value again after clearAll, so both places must agree.
      setProperty("$DP5_VALUE_FORMAT", (byte) 2);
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
      return "CP-MP3";
   }

   public String getGroup()
   {
      return "app.group.multimedia";
   }

   public boolean isCompact()
   {
      return false;
   }

   public Status isValid()
   {
      String errorMessage = "";

      // Checks favorites 1 to 5, from "CP-MP3.$FAVORITE1_PATH" to "$FAVORITE5_PATH"; a null path
      // passes both checks.
      for (int i = 1; i < 6; ++i)
      {
         String favoritePath = (String) getProperty("CP-MP3.$FAVORITE" + i + "_PATH");
         if (favoritePath != null && favoritePath.startsWith("SHARE"))
         {
            // The root's applications are searched again for each share favorite.
            List<IApplication> apps = getRoot(this).getApplications();
            IApplication fBrowser = null;
            for (IApplication app : apps)
            {
               IApplication tmp = Util.getRealApp(app);
               // Compares the exact class of the unwrapped app, so a FileBrowser subclass does not
               // match. The wrapped app is kept for the node lookup below.
               if (tmp.getClass() == FileBrowser.class)
               {
                  fBrowser = app;
                  break;
               }
            }

            // The favorite path is used as a child name under the browser's node. If the root has
            // no file browser, every share favorite is an error.
            if (fBrowser == null || fBrowser.getNode().getChild(favoritePath) == null)
            {
               errorMessage += Messages.getString("consistency.check.error.invalid.favorite.path") + " " + i + System.getProperty("line.separator");
            }
         }

         if (favoritePath != null && (favoritePath.startsWith("USB") || favoritePath.startsWith("SD")))
         {
            // Only applications on the panel containing this player are checked.
            IPanel p = getParentPanel(this);
            List<IApplication> applications = p.getApplications();
            if (applications != null)
            {
               for (IApplication app : applications)
               {
                  ConfigNode appNode = app.getNode();
                  // Each matching CP-FILE application can add the message again for the same
                  // favorite.
                  if ("CP-FILE".equals(appNode.getName()))
                  {
                     String value = "";
                     if (favoritePath.startsWith("USB"))
                     {
                        // getValue falls back to the descriptor default when no current value is
                        // set.
                        value = getValue("CP-FILE.STORAGE_USB_ENABLE", app).toString();
                     }

                     if (favoritePath.startsWith("SD"))
                     {
                        value = getValue("CP-FILE.STORAGE_SD_ENABLE", app).toString();
                     }

                     // A flag string equal to "1" makes the favorite an error. For example,
                     // favorite 3 set to "USB/music" with STORAGE_USB_ENABLE at 1 appends the
                     // message followed by " 3".
                     if (value.equals("1"))
                     {
                        errorMessage += Messages.getString("consistency.check.error.invalid.favorite.path") + " " + i + System.getProperty("line.separator");
                     }
                  }
               }
            }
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
    * Returns the object itself if it is a panel, otherwise the nearest panel among its ancestors.
    * If no ancestor is a panel, the loop ends on null and null is returned.
    */
   private static IPanel getParentPanel(IObject object)
   {
      if (object instanceof IPanel)
         return (IPanel) object;
      IGenericContainer panelParent = object.getParent();
      while (panelParent != null)
      {
         if (panelParent instanceof IPanel)
         {
            break;
         }
         panelParent = panelParent.getParent();
      }

      return (IPanel) panelParent;
   }

   public Object getValue(String key, IObject resource)
   {
      // Returns the current value for the resource, or the descriptor default when that value is
      // null, or null when the key has no descriptor.
      PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(key);
      if (pd != null)
      {
         Object value = pd.getCurrentValue(resource);
         if (value == null)
         {
            return pd.getDefaultValue(resource);
         }
         else
         {
            return value;
         }
      }
      else
      {
         return null;
      }
   }

   public boolean hasCustomEditor()
   {
      return false;
   }

   public void resetConfiguration()
   {
      CPResourceManager.delete(this);

      Runnable op = new Runnable()
      {
         public void run()
         {
            configuration.clearAll();
            setProperty("$DP5_VALUE_FORMAT", (byte) 2);
         }
      };
      DoManager.getInstance().startBackwardBatch();
      DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
      DoManager.getInstance().stopBackwardBatch();
   }

   public List<String> getAdditionalConfigurations()
   {
      return Arrays.asList(ADD_CFGS);
   }
}
