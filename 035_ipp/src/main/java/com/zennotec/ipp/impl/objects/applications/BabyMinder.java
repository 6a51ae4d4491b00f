/*
 * Defines a safety application, stored as a singleton on "CP-BABY" plus the extra "babyminder"
 * configuration, that names other panels as receivers. The static block loads its metadata and
 * fills the shared guiMutators list from the loaded group. The constructor and resetConfiguration
 * set the same two DP1 bytes, so a reset returns to the constructor's state. isValid checks each
 * receiver name against the panels that also hold this application. save calls prepareForPreview
 * first, so the stored $RECIPIENT_LIST matches the panels at save time.
 */
package com.zennotec.ipp.impl.objects.applications;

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
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipOutputStream;
import org.eclipse.core.runtime.IStatus;

public class BabyMinder extends BasicApplication
{
   private static final String GENERIC_ID = "BabyMinder";
   public static final String ENABLER_PD_ID = "CP-ADDAPPS.BABY_ACTIVE";

   private static final String[] ADD_CFGS = { "babyminder" };
   /**
    * Shared by all instances and filled once, in the static block, from this class's descriptor
    * group.
    */
   private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

   static
   {
      MetaDataManager.load(GENERIC_ID, BabyMinder.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/BabyMinder_properties.xml"), BabyMinder.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/BabyMinder_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
      // Must follow the load on the line above, because it reads the group that load registers
      // under GENERIC_ID.
      fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
   }

   public BabyMinder() throws IPPObjectOperationException
   {
      this(null, false);
   }

   public BabyMinder(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException
   {
      super(parent, libraryTemplate);
      // resetConfiguration sets the same values again after clearAll; keep the two in step.
      setProperty("$DP1_DATATYPE", (byte) 5);
      setProperty("$DP1_VALUE_FORMAT", (byte) 2);
   }

   protected String getAppSavePath()
   {
      return "singletons";
   }

   protected String getCfgName()
   {
      return "CP-BABY";
   }

   protected String getGenericID()
   {
      return GENERIC_ID;
   }

   protected PropertyDescriptor getNamePD()
   {
      return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
   }

   public String getGroup()
   {
      return "app.group.safety";
   }

   public boolean hasCustomEditor()
   {
      return false;
   }

   public boolean isCompact()
   {
      return false;
   }

   public void save(IPanel panel, ZipOutputStream out) throws IOException
   {
      // Writes the recipient list into the node before the inherited save serializes it.
      prepareForPreview(panel);
      super.save(panel, out);
   }

   public Status isValid()
   {
      String allPanelsWithBM;
      Object receiverCount = getProperty("CP-BABY.$RECEIVER_COUNT");
      String warnMessage = "";
      // A missing count, or one of zero or less, gives a single warning and skips every
      // per-receiver check.
      if (receiverCount == null || ((Byte) receiverCount).byteValue() <= 0)
      {
         warnMessage += com.zennotec.ipp.impl.objects.Messages.getString("consistency.check.warn.invilid.count") + System.getProperty("line.separator");
      }
      else
      {
         byte count = ((Byte) receiverCount).byteValue();
         allPanelsWithBM = "";
         Vector<IObject> panels = ObjectUtil.getPanelsWithApp(this, getRoot(this));

         // Each panel name is wrapped in the char 31 delimiter on both sides. With panels Hall and
         // Hallway, a receiver "Hall" then matches only the exact Hall entry and not the start of
         // "Hallway".
         for (int j = 0; j < panels.size(); j++)
            allPanelsWithBM = allPanelsWithBM + (char) 31 + panels.get(j).getName() + (char) 31;

         IPanel parentPanel = ObjectUtil.getParentPanel(this);

         // Receivers are read from $RECEIVER0_NAME to $RECEIVER{count-1}_NAME; a count of 2 reads
         // indices 0 and 1.
         for (int i = 0; i < count; i++)
         {
            String panel_name = (String) getProperty("CP-BABY.$RECEIVER" + i + "_NAME");

            // A receiver naming the panel that holds this application is reported as such and is
            // not checked against the list.
            if (parentPanel != null && panel_name.equals(parentPanel.getName()))
            {
               warnMessage += panel_name + " " + com.zennotec.ipp.impl.objects.Messages.getString("consistency.check.warn.samepanel") + System.getProperty("line.separator");
            }
            else if (allPanelsWithBM.indexOf((char) 31 + panel_name + (char) 31) == -1)
            {
               // The message placeholder "_" is replaced by the receiver name.
               warnMessage += com.zennotec.ipp.impl.objects.Messages.getString("consistency.check.baby.invalid.recipient").replace("_", panel_name) + System.getProperty("line.separator");
            }
         }
      }

      if (!"".equals(warnMessage))
      {
         // Reported as a warning, unlike the errors of the other apps in this package.
         return new Status(IStatus.WARNING, "dummy", warnMessage, this);
      }
      else
      {
         return Status.OK_STATUS;
      }
   }

   public void resetConfiguration()
   {
      // Resources are deleted directly. The clear and the restored DP1 bytes then run as one
      // ConfigurationUpdateOperation between paired batch calls.
      CPResourceManager.delete(this);

      Runnable op = new Runnable()
      {
         public void run()
         {
            configuration.clearAll();
            setProperty("$DP1_DATATYPE", (byte) 5);
            setProperty("$DP1_VALUE_FORMAT", (byte) 2);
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

   public void prepareForPreview(IPanel panel)
   {
      // Joins the names of the panels found for the given panel argument, each followed by a
      // comma. Kitchen and Hall give "Kitchen,Hall,"; a null or empty result gives an empty
      // string.
      Vector<IObject> panels = ObjectUtil.getPanelsWithApp(this, panel);
      StringBuffer buffer = new StringBuffer();
      if (panels != null)
      {
         for (IObject object : panels)
         {
            buffer.append(object.getName());
            buffer.append(',');
         }
      }
      getNode().setProperty("$RECIPIENT_LIST", buffer.toString());
   }
}
