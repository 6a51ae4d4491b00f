/*
 * Holds the configuration of hue bridges and their bulbs as numbered BRIDGEn and BULBm child nodes
 * under the application's config node, with matching property and data point descriptors. The
 * static block loads the metadata once, and the first constructed instance builds the data point
 * descriptors and default bridge names that every instance then shares. isValid walks the bridges
 * and bulbs and reports blank names, user names and ids, plus duplicate addresses.
 * setBridgeConfigurations writes discovered access points through an undoable operation, which
 * snapshots the node tree before writing and copies it back on undo. iObjectStateChanged mirrors
 * data point types into properties and asks for repaints.
 */
package com.zennotec.ipp.impl.philips;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.table.DPTablePropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;
import com.zennotec.ipp.philips.Messages;
import com.zennotec.ipp.philips.hue.AccessPoint;
import com.philips.lighting.model.PHLight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

/**
 * Application for Philips hue bridges and bulbs.
 */
 public class Philips extends AlwaysPresentApplication {
    /**
     * Key used to load and fetch this application's metadata, and the base of the resource names,
     * as in PKG_PATH + "/Philips_properties.xml".
     */
    private static final String GENERIC_ID = "Philips";
    public static final String PKG_PATH = "/com/zennotec/ipp/impl/philips";
    static final String APP_SAVE_PATH = "singletons";
    /**
     * Prefix of every property id here, so bridge 2's address is read as
     * CP-PHILIPSH.BRIDGE2.ADDRESS.
     */
    public static final String CONFIG_NAME = "CP-PHILIPSH";
    public static final String ENABLER_PD_ID = "CP-ADDAPPS.PHILIPS_ACTIVE";

    // PD names
    private static final String BRIDGE = "BRIDGE";
    /**
     * BRIDGE and BULB serve both as descriptor names and, with a 1-based index appended, as child
     * node names such as BRIDGE1 or BULB3.
     */
    private static final String BULB = "BULB";

    // Sub-PD names
    private static final String NAME = "NAME";
    private static final String USERNAME = "USER_NAME";

    // Sub-Sub-PD names
    private static final String ADDRESS = "ADDRESS";
    private static final String ID = "ID";

    /**
     * Descriptors whose change on this object makes iObjectStateChanged fire a repaint request;
     * filled once in the static block.
     */
    private static final List<PropertyDescriptor> guiMutators =
                                                      new ArrayList<PropertyDescriptor>();

   /**
    * Returned by getAdditionalConfigurations as a fixed-size list view.
    */
   private static final String[] ADD_CFGS;

   /**
    * Static, so the descriptor setup in the constructor runs for the first instance only, and all
    * later instances share its result.
    */
   private static boolean initedDPS;

   /**
    * The data point id prefix.
    */
   private static final String DP_PREFIX = CONFIG_NAME + ".DATA_POINTS.";

   static {
      // Load the meta-data: the .xml file and the localized bundle.
      MetaDataManager.load(GENERIC_ID,
           Philips.class.getResourceAsStream(PKG_PATH + "/" + GENERIC_ID + "_properties.xml"),
           Philips.class.getResourceAsStream(PKG_PATH + "/" + GENERIC_ID +
                                   "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));

      // Passes the loaded group and the guiMutators list to fillGuiMutators; iObjectStateChanged
      // later tests membership in this list.
      fillGuiMutators(
                   (PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);

      // Registers the enabler property id in the external applications dialog group; the cast
      // assumes that key maps to a PropertyDescriptorGroup.
      PropertyDescriptorGroup extAppsGroup = (PropertyDescriptorGroup)
                     MetaDataManager.get("AdditionalApplications.dialog.externalapps");
      extAppsGroup.addProperty(ENABLER_PD_ID);

      ADD_CFGS = new String [] { "philips" };

      // Starts unset so the first constructor call runs initDataPointDescriptors and
      // initBridgePDs.
      initedDPS = false;
   }

   /**
    * No container and not a library template.
    */
   public Philips() throws IPPObjectOperationException {
      this(null, false);
   }

   /**
    * The superclass must be built first, because initConfiguration needs getNode() and the
    * descriptor setup reads getPropertyDescriptors().
    */
   public Philips(IGenericContainer iobject, boolean libraryTemplate)
                                                   throws IPPObjectOperationException {
      super(iobject, libraryTemplate);

      // Hide in library
      setIppProperty("IPP.HideInLibrary", Boolean.TRUE);

      // Every new instance starts with one BRIDGE1 child node.
      initConfiguration();

      // Data point descriptors must exist before default bridge names are set; the flag is raised
      // only after both succeed, so a throw leaves the setup to be retried by the next instance.
      if (!initedDPS) {
         initDataPointDescriptors();
         initBridgePDs();
         initedDPS = true;
      }
  }

  @Override
  protected String getAppSavePath() {
     return APP_SAVE_PATH;
  }

  @Override
  protected String getCfgName() {
    return CONFIG_NAME;
  }
  @Override
  protected String getGenericID() {
    return GENERIC_ID;
  }

  /**
   * Returns the enabler property id, not a name.
   */
  public String getPDName() {
   return ENABLER_PD_ID;
  }

  protected PropertyDescriptor getNamePD() {
    // Relies on the inherited cfgName field; the title descriptor is looked up as cfgName +
    // ".TITLE".
    return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
  }

   @Override
   public String getGroup() {
     return "Philips.localizedGroup";
   }

   @Override
   public String getLocalizedGroup() {
     // The group key is always non-null here, so the localized text is always looked up.
     return getGroup() == null ? null : com.zennotec.ipp.philips.Messages.getString(getGroup());
   }

   @Override
   public boolean hasCustomEditor() {
     return false;
   }

  @Override
  public boolean isCompact() {
    return false;
  }

  @Override
  public Status isValid() {
    // The bridge count comes from the string form of the BRIDGE property, and bridges 1 to that
    // count are checked; all messages are gathered before any status is built.
    int bridgeCount = Integer.parseInt(this.getProperty("CP-PHILIPSH.BRIDGE").toString());
    String errorMessage = "";
    // Trimmed, non-blank addresses already seen. A repeat is reported under the later bridge's
    // number: if bridges 1 and 3 share an address, only bridge 3 gets the duplicate message.
    List<String> addresses = new LinkedList<String>();

    for (int i=0; i<bridgeCount; i++) {
      Object mandatoryProperty = this.getProperty(
                            CONFIG_NAME + "." + BRIDGE + (i+1) + "." + ADDRESS);

      if (mandatoryProperty != null) {
        mandatoryProperty = ((String) mandatoryProperty).trim();

        // A blank address is allowed; only repeats of a non-blank one count as errors.
        if (!mandatoryProperty.equals("")) {
          if (addresses.contains(mandatoryProperty)) {
            // Duplicate bridge address
            errorMessage += Messages.format(
               "consistency.check.error.duplicate.address", new Object[] { i+1 });
            errorMessage += System.getProperty("line.separator");
          } else {
            addresses.add((String) mandatoryProperty);
          }
        }
      }

      mandatoryProperty = this.getProperty(CONFIG_NAME + "." + BRIDGE + (i+1) + "." + NAME);
      // A missing or blank name is an error, reported with the 1-based bridge number.
      if (mandatoryProperty == null ||
           ((String) mandatoryProperty).trim().equals("")) {
        // Invalid bridge name
        errorMessage += Messages.format(
         "consistency.check.error.invalid.bridge.name", new Object[] { i+1 });
        errorMessage += System.getProperty("line.separator");
      }

      mandatoryProperty = this.getProperty(CONFIG_NAME + "." + BRIDGE + (i+1) + "." + USERNAME);
      if (mandatoryProperty == null ||
            ((String) mandatoryProperty).trim().equals("")) {
          // Invalid bridge username
          errorMessage += Messages.format(
          "consistency.check.error.invalid.bridge.username", new Object[] { i+1 });
          errorMessage += System.getProperty("line.separator");
       }

      // The number of bulbs to check is the child count of this bridge's node, and bulb j+1 is
      // looked up under the node's own name.
      ConfigNode bridge = getNode().getChild(BRIDGE + (i+1));

      for (int j=0; j<bridge.getChildrenCount(); j++) {
        mandatoryProperty = this.getProperty(CONFIG_NAME + "." + bridge.getName()
                                                  + "." + BULB + (j+1) + "." + NAME);
        if (mandatoryProperty == null ||
             ((String) mandatoryProperty).trim().equals("")) {
          // Invalid bulb name
          errorMessage += Messages.format(
           "consistency.check.error.invalid.bulb.name", new Object[] { j+1, i+1 });
          errorMessage += System.getProperty("line.separator");
        }

        mandatoryProperty = this.getProperty(CONFIG_NAME + "." + bridge.getName()
                                                 + "." + BULB + (j+1) + "." + ID);
        if (mandatoryProperty == null ||
                ((String) mandatoryProperty).trim().equals("")) {
          // Invalid bulb id
           errorMessage += Messages.format(
            "consistency.check.error.invalid.bulb.id", new Object[] { j+1, i+1 });
           errorMessage += System.getProperty("line.separator");
        }
      }
    }

    // Any message turns into one ERROR status that carries the whole text and this object; with no
    // messages the shared OK status is returned.
    if (!"".equals(errorMessage)) {
      return new Status(IStatus.ERROR, "dummy", errorMessage, this);
    } else {
      return Status.OK_STATUS;
    }
  }

  @Override
  public void resetConfiguration() {
    // Resources tied to this object are deleted first, outside the undoable operation.
    CPResourceManager.delete(this);

    // Clears the configuration and recreates the first bridge node
    Runnable op = new Runnable() {
      public void run() {
        // The node is cleared and then re-seeded, so after a reset exactly BRIDGE1 exists again.
        configuration.clearAll();
        initConfiguration();
     }
    };

    // The update runs between the start and stop backward-batch calls on the shared DoManager.
    DoManager.getInstance().startBackwardBatch();
    DoManager.getInstance().execute(
               new ConfigurationUpdateOperation(this, op, true));
    DoManager.getInstance().stopBackwardBatch();
  }

  public String getPluginId() {
    return "com.zennotec.ipp.philips";
  }

  public List<String> getAdditionalConfigurations() {
    return Arrays.asList(ADD_CFGS);
  }

  @Override
  public List<IPrintData> getPrintInfo(boolean childrenInfo, int props) {
    // Only bit 0x80 of props matters; the masked value is 0 or 128, so when the bit is clear no
    // print data is produced and null is returned.
    if ((props & 0x80) < 1) return null;

    List<IPrintData> printableTables = new ArrayList<IPrintData>();
    // Header has the form "subtype : path", where the path uses '/' separators.
    String tableHeader = getSubType() +  " : " + ObjectUtil.getPath(this, '/');
    PrintTableData result = new PrintTableData(tableHeader, new String[] {
                com.zennotec.ipp.core.Messages.getString("printAll.property"),
                com.zennotec.ipp.core.Messages.getString("printAll.value") });
    // Widths for the property and value columns, in that order.
    result.setColWidths(new byte[] { 70, 30 });

    PropertyDescriptorGroup propDscrs = getPropertyDescriptors();

    // Fills the one table from the dialog subgroups of this object's descriptors; the method
    // returns a list holding just this table.
    ObjectUtil.getGroupsData(this, propDscrs.getDialogSubGroups(), result,
                                                       (byte) 2);

    printableTables.add(result);
    return printableTables;
  }

  @Override
  public DefaultExpandComposite getParamsComposite(Composite parent, IObject wrapper) {
    // The wrapper argument is not used; the composite is built over this object.
    return new PhilipsComposite(parent, this);
  }

  @Override
  public void iObjectStateChanged(MetaDataEvent evt) {
    // The superclass sees every event first; events without a source stop here.
    super.iObjectStateChanged(evt);
    if (evt.getSource() == null) return;

    if (evt.getSource() instanceof DataPointDescriptor) {
      // Only address added or removed events on this object's own data points are handled.
      if (evt.getUpdated() == this &&
         (evt.getType() == MetaDataEvent.Type.GA_ADDED_EVENT ||
           evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT)) {
        boolean add = (evt.getType() == MetaDataEvent.Type.GA_ADDED_EVENT);
        DataPointDescriptor dpd = (DataPointDescriptor)evt.getSource();

        // A removal is ignored while the data point still has addresses
        if (!add && dpd.getAddresses(this).size() > 0) {
           return;
        }

        // Strips DP_PREFIX, so an id of CP-PHILIPSH.DATA_POINTS.DP25 gives DP25 and the properties
        // $DP25_DATATYPE and $DP25_VALUE_FORMAT.
        String dpNumber = dpd.getId().substring(DP_PREFIX.length());

        // Store the data point subtype and value format as properties
        com.zennotec.ipp.core.properties.Type type = dpd.getDataType(this);
        com.zennotec.ipp.core.properties.Type.EIBType eibType = type.getEibType();

        // Only UINT8 and BYTE3 types are mirrored; an add stores the EIB subtype and a removal
        // sets the property to null.
        if ((eibType == com.zennotec.ipp.core.properties.Type.EIBType.UINT8) ||
              (eibType == com.zennotec.ipp.core.properties.Type.EIBType.BYTE3)) {
          setProperty("$" + dpNumber + "_DATATYPE", add ? Byte.valueOf(type.getEibSubType()) : null);

          // UINT8 data points also get a value format of 1 on add, set to null on removal.
          if (eibType == com.zennotec.ipp.core.properties.Type.EIBType.UINT8) {
            setProperty("$" + dpNumber + "_VALUE_FORMAT", add ? Integer.valueOf(1) : null);
          }
        }
      }
    }

    // Property changes on this object ask for a repaint when the descriptor is in guiMutators or
    // has a numbered parent.
    if (!(evt.getSource() instanceof PropertyDescriptor)) return;

    PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
    if ((evt.getUpdated() == this) && (evt.getSourceType() == MetaDataEvent.Source.PD)) {
       if (guiMutators.contains(src) ||
            src.getNumberedParent() != null) {
          IObjectEvent evt1 = new IObjectEvent(this, IObjectEvent.Type.CF_REPAINT_REQUEST,
                                                                              null, null);
          fireIObjectEvent(evt1);
       }
    }
  }

   //////////////////////////////////////////////
   // Private Support Methods and Members

   private void initConfiguration() {
     // Adds a BRIDGE1 child to the root node; used both at construction and after
     // resetConfiguration clears the node.
     ConfigNode node = getNode();
     ConfigNode bridge1 = new ConfigNode();
     bridge1.setName(BRIDGE + "1");
     node.addChild(bridge1);
   }

   private void initBridgePDs() {
     PropertyDescriptor bridgePD = (PropertyDescriptor)
                                 MetaDataManager.get(CONFIG_NAME + "." + BRIDGE);

     // The maximum bridge count comes from the descriptor's max value, unboxed as a Byte, so a max
     // of another type fails the cast.
     byte bridgeMax = (Byte) bridgePD.getMaxValue(this);

     for (int i=0; i<bridgeMax; i++) {
       // The returned sub-properties are discarded; the call is made for each bridge index from 0
       // to max-1, before that bridge's default name is set.
       bridgePD.getSubProperties(i);
       initDefaultBridgeName(i+1);
     }
   }

   private void initDefaultBridgeName(int index) {
     PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(CONFIG_NAME + "." + BRIDGE + index
                                                                                           + "." + NAME);
     // Only fills an empty default, giving bridge 2 the default name <Bridge2>; any exception
     // thrown by setDefaultValue is ignored.
     if (pd != null && pd.getDefaultValue(this) == null) {
       try { pd.setDefaultValue("<Bridge" + index + ">"); } catch (Exception e) { /* Ignore */ }
     }
   }

   private void initDataPointDescriptors() {
     // New descriptors are added straight into this list, so they join the shared descriptors.
     List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
     // Each bulb slot reserves 20 data point numbers but uses only indices 0 to 11; the gaps stay
     // free.
     int totalReservedDpds = 20;
     int usedDpds = 12;

     PropertyDescriptor bridgePD = (PropertyDescriptor)
         MetaDataManager.get(CONFIG_NAME + "." + BRIDGE);

     byte bridgeMax = (Byte) (bridgePD.getMaxValue(this));

     for (int i=1; i<=bridgeMax; i++) {
        // The same generic bulb descriptor is fetched for each bridge, so every bridge gets the
        // same bulb maximum.
        PropertyDescriptor bulbPD = (PropertyDescriptor)
            MetaDataManager.get(CONFIG_NAME + "." + BRIDGE + "." + BULB);

        int bulbMax = (Integer) (bulbPD.getMaxValue(this));

        for (int j=1; j<=(bulbMax); j++) {
           for (int k=0; k<usedDpds; k++) {
              // Slots are numbered bridge-major: with a bulb maximum of 10, bridge 2, bulb 3,
              // index 4 gives ((1*10)+2)*20+4 = 244, so the id ends in DP244.
              int dpNumber = ((i-1) * (bulbMax) + (j-1)) * totalReservedDpds + k;
              String dpName = getNode().getName() + ".DATA_POINTS." + "DP" + dpNumber;
              DataPointDescriptor dpd = ObjectUtil.getDescriptor(dps, dpName);
              // Existing descriptors with the same id are kept as they are; only missing ones are
              // created, so no duplicates are added.
              if (dpd == null) {
                 dpd = new DataPointDescriptor();
                 dpd.setId(dpName);
                 dpd.setDpNumber(dpNumber);
                 dpd.setDataPointNameKey(getBulbName(i, j, k));
                 dpd.setKnxFlagsEx(getKnxFlags(k));
                 dpd.setType(DataPointDescriptor.DataPointType.IN);
                 dpd.setDefaultDataType(getDefaultDataType(k));

                 // The data point shows only when the matching bulb has an ID or a NAME property.
                 dpd.setVisibleCondition("((exists ${" + CONFIG_NAME + "." + BRIDGE + i + "." + BULB + j + "." + ID + "})" +
                                          " || " + "(exists ${" + CONFIG_NAME + "." + BRIDGE + i + "." + BULB + j + "." + NAME + "}))");
                 dps.add(dpd);
              }
           }
        }
     }
   }

   private String getBulbName(int bridge, int bulb, int dpIndex) {
     String result = null;

     // Index 0 is on/off, 1 to 10 map to the type0 to type9 keys, and 11 is enable; any other
     // index yields null.
     if (dpIndex == 0) {
       result = Messages.format("data.point.name", new Object[] { new Integer(bridge), new Integer(bulb),
                                                                Messages.getString("data.point.name.on.off") });
     } else  {
       int typeIndex = -1;

       if (dpIndex >=1 && dpIndex <=10) {
       typeIndex = dpIndex-1;
       result = Messages.format("data.point.name", new Object[] { new Integer(bridge), new Integer(bulb),
                                                               Messages.getString("data.point.name.type" + typeIndex) });
       } else if (dpIndex == 11) {
       result = Messages.format("data.point.name", new Object[] { new Integer(bridge), new Integer(bulb),
                                                                 Messages.getString("data.point.name.enable") });
       }
     }

     return result;
   }

   private String getKnxFlags(int dpIndex) {
     String result = null;

     // Indices 0, 1, 5, 6 and 11 carry T_EN; 2 to 4 and 7 to 10 omit it; 11 alone omits W_EN.
     // Other indices get null.
     if (dpIndex == 0 || dpIndex == 1 || dpIndex == 5 || dpIndex == 6) {
       result = "T_PRI | T_EN | W_EN | C_EN";
     } else if (dpIndex >= 2 && dpIndex <= 10) {
       result = "T_PRI | W_EN | C_EN";
     } else if (dpIndex == 11) {
       result = "T_PRI | T_EN | C_EN";
     }

     return result;
   }

   private com.zennotec.ipp.core.properties.Type getDefaultDataType(int dpIndex) {
     // Default data type by data point index

     String typeName = null;

     // Index 0 and 11 are one bit, 1 is a three-byte color, 2 to 7 and 9 are an unsigned byte, and
     // 8 and 10 are 14-byte text.
     if (dpIndex == 0 || dpIndex == 11) {
       typeName = "TYPE.BIT";
     }

     if (dpIndex == 1) {
       typeName = "TYPE.3BYTE.COLOR";
     }

     if ((dpIndex >= 2 && dpIndex <=7) ||
          dpIndex == 9) {
       typeName = "TYPE.BYTE1.UNSIGNED";
     }

     if (dpIndex == 8 || dpIndex == 10) {
       typeName = "TYPE.BYTE14.TEXT";
     }

     return (com.zennotec.ipp.core.properties.Type)(MetaDataManager.get(typeName));
   }

   protected List<String> getBridgeConfigurations() {
     List<String> bridges = new LinkedList<String>();
     ConfigNode root = getNode();

     // Defaults to one bridge when the BRIDGE property is unset; when set, it must be a Byte.
     byte bridgeCount = 1;
     Object bridgeProperty = root.getProperty(BRIDGE);

     if (bridgeProperty != null) {
       bridgeCount = ((Byte) bridgeProperty).byteValue();
     }

     for (int i=1; i<=bridgeCount; i++) {
       // The list has one entry per bridge in order, so entry i-1 belongs to BRIDGEi, and a
       // missing address becomes an empty string.
       ConfigNode bridgeNode = root.getChild(BRIDGE + i);
       String ip = (String) bridgeNode.getProperty(ADDRESS);
       if (ip == null) ip = "";
       bridges.add(ip);
     }

     return bridges;
   }

   protected void setBridgeConfigurations(Map<AccessPoint, Integer> toStore) {
     // The store runs between the start and the execution of the gathered operations for this
     // object.
     DoManager.getInstance().startGatherOperations(this);
     DoManager.getInstance().execute(
              new StoreConfigurationOperation(
                      Messages.getString("store.bridges.operation"), this, toStore));
     DoManager.getInstance().executeGatheredOperations(this);
   }

   /**
    * Each map value names the target bridge. A value from 1 to the current count overwrites that
    * bridge; any other value appends a new bridge. For example, with two bridges and entries
    * valued 1 and 0, BRIDGE1 is overwritten, BRIDGE3 is created, and BRIDGE is set to 3.
    */
   private void internalStore(Map<AccessPoint, Integer> toStore, IObject obj) {
     ConfigNode root = obj.getNode();
     List<DataPointDescriptor> dps = obj.getPropertyDescriptors().getDps();

     boolean addNewBridge = false;
     PropertyDescriptor bridgePD = (PropertyDescriptor) MetaDataManager.get(CONFIG_NAME + "." + BRIDGE);
     byte bridgeCount = (Byte) bridgePD.getCurrentValue(obj);

     Set<AccessPoint> aps = toStore.keySet();
     // When several access points are new, keySet iteration order decides which one gets which new
     // number.
     for (AccessPoint ap : aps) {
       int value = toStore.get(ap);
       if (value >= 1 && value <= bridgeCount) {
         ConfigNode node = root.getChild(BRIDGE + value);
         // Calls getSubProperties for the bridge's zero-based index before writing its node, as
         // initBridgePDs does.
         bridgePD.getSubProperties(value - 1);
         overwriteConfiguration(dps, node, ap, value, obj, true);
       } else {
         bridgeCount++;
         ConfigNode node = new ConfigNode();
         node.setName(BRIDGE + bridgeCount);
         root.addChild(node);
         bridgePD.getSubProperties(bridgeCount - 1);
         overwriteConfiguration(dps, node, ap, bridgeCount, obj, false);
         addNewBridge = true;
       }
     }

     // The bridge count property is written only when a bridge was appended.
     if (addNewBridge) {
       bridgePD.setValue(obj, bridgeCount);
     }
   }

   private void overwriteConfiguration(List<DataPointDescriptor> dps, ConfigNode node,
                 AccessPoint ap, int bridge, IObject obj, boolean clean) {
      // Bridge address, name and user name are overwritten from the access point.
      node.setProperty(ADDRESS, ap.ip);
      node.setProperty(NAME, ap.name);
      node.setProperty(USERNAME, ap.username);
      DPTablePropertyDescriptor bulbPd = (DPTablePropertyDescriptor)
            MetaDataManager.get(CONFIG_NAME + "." + BRIDGE + bridge + "." + BULB);
      int bulbMax = (Integer) bulbPd.getMaxValue(obj);

      // Only for an existing bridge: the data points of each bulb slot from 1 to the bulb maximum
      // are cleaned before the new lights are written.
      if (clean) {
        for (int i = 1; i <= bulbMax; i++) {
           bulbPd.cleanDataPoints(obj, bridge, i);
        }
      }

      int lightsCount = 0;
      List<PHLight> lights = ap.lights;
      if (lights != null) {
        lightsCount = lights.size();

        // Light i-1 goes to node BULBi, which is created when missing; existing nodes just get a
        // new ID and NAME.
        for (int i=1; i<=lightsCount; i++) {
           PHLight light = lights.get(i-1);
           ConfigNode bulb = node.getChild(BULB + i);

           if (bulb == null) {
              bulb = new ConfigNode();
              bulb.setName(BULB + i);
              node.addChild(bulb);
           }

           bulb.setProperty(ID, light.getIdentifier());
           bulb.setProperty(NAME, light.getName());
        }
      }

      // Bulb nodes past the new light count are removed: with 5 old bulbs and 3 lights, BULB4 and
      // BULB5 go. A new bridge's node is fresh, so it skips this.
      if (clean) {
        // Remove the bulbs beyond the new light count
        for (int i=lightsCount + 1; i<=bulbMax; i++) {
           ConfigNode bulb = node.getChild(BULB + i);
           if (bulb != null) node.remove(bulb);
        }
      }
   }

   /**
     * The undo/redo-able operation that overwrites
     * the bridge configuration.
     */
   class StoreConfigurationOperation extends AbstractOperation implements IDoManagerOperation {
      /**
       * State kept between execute, redo and undo.
       */
      private Philips app;
      private Map<AccessPoint, Integer> toStore;
      /**
       * Snapshot of the whole node tree, taken in execute.
       */
      private ConfigNode oldConfiguration;

      public StoreConfigurationOperation(String label, Philips app,
             Map<AccessPoint, Integer> toStore) {
         super(label);
         this.app = app;
         this.toStore = toStore;
         // Joins the DoManager's default undo context.
         addContext(DoManager.getDefaultContext());
      }

      @Override
      public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                                                   throws ExecutionException {
         // Backup for undo
         storeData();

         // The snapshot is taken before writing. Redo takes none, so undo after a redo restores
         // this first snapshot.
         internalStore(toStore, app);

         IObjectEvent evt1 = new IObjectEvent(app, IObjectEvent.Type.CF_REPAINT_REQUEST,
                                                                             null, null);
         // Calls the outer object's fireIObjectEvent with a repaint request whose source is app.
         fireIObjectEvent(evt1);

         return Status.OK_STATUS;
      }

      @Override
      public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                                                   throws ExecutionException {
         // Writes the same map again over the current tree.
         internalStore(toStore, app);

         IObjectEvent evt1 = new IObjectEvent(app, IObjectEvent.Type.CF_REPAINT_REQUEST,
                                                                          null, null);
         fireIObjectEvent(evt1);

         return Status.OK_STATUS;
      }

      @Override
      public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                                                   throws ExecutionException {
         // Restores the snapshot, then asks for a repaint.
         resetData();

         IObjectEvent evt1 = new IObjectEvent(app, IObjectEvent.Type.CF_REPAINT_REQUEST,
                                                                             null, null);
         fireIObjectEvent(evt1);

         return Status.OK_STATUS;
      }

      @Override
      public IObject getChangedIObject() {
         return app;
      }

      @Override
      public List<IObject> getRemovedIObjects() {
         // No objects are removed by this operation.
         return null;
      }

      @Override
      public String toString() {
         // Produces "[node name][path][Overwrites bridge configuration]".
         StringBuffer sb = new StringBuffer();
         sb.append('[');
         sb.append(app.getNode().getName());
         sb.append(']').append('[');
         sb.append(ObjectUtil.getPath(app, '/'));
         sb.append(']').append('[');
         sb.append("Overwrites bridge configuration");
         sb.append(']');
         return sb.toString();
      }

      private void storeData() {
         // The snapshot includes the DATA_POINTS subtree.
         oldConfiguration = new ConfigNode();
         copy(app.getNode(),  oldConfiguration, true);
      }

      private void resetData() {
         // Clears the live node, then copies the snapshot back without DATA_POINTS, so data point
         // nodes are not restored.
         app.getNode().clearAll();
         copy(oldConfiguration, app.getNode(), false);
      }

      private void copy(ConfigNode src, ConfigNode dst, boolean copyDPs) {
         // When copyDPs is false, a node named DATA_POINTS is skipped along with its whole
         // subtree.
         if (!copyDPs &&
             (src.getName() == null || src.getName().equals("DATA_POINTS")))
            return;

         // A node with no name is never copied, whatever the flag.
         if (src.getName() == null) {
            return;
         }

         // The destination takes the source name, and each property is set to the source's value
         // under the same key.
         dst.setName(src.getName());

         Enumeration<String> sourceProps = src.propertyKeys();
         if (sourceProps != null) {
            while (sourceProps.hasMoreElements()) {
               String key = sourceProps.nextElement();
               dst.setProperty(key, src.getProperty(key));
            }
         }

         int children = src.getChildrenCount();
         if (children > 0) {
            for (int i=0; i<children; i++) {
               ConfigNode srcChild = src.getChildAt(i);
               ConfigNode dstChild = new ConfigNode();
               copy(srcChild, dstChild, copyDPs);
               // A skipped child leaves its new node unnamed, so it is not attached; this is how
               // excluded subtrees drop out.
               if (dstChild.getName() != null) {
                  dst.addChild(dstChild);
               }
            }
         }
      }
  }
}
