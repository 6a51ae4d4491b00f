package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.impl.sys.lib.ConfigDefaultHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.project.Converter;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.impl.core.Activator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

/**
 * Rewrites a project archive to version 2.1. It extracts the archive, edits the panel
 * configuration files in place, and archives the result with a version manifest.
 */
public class Converter2_0To2_1 implements Converter
{
   /**
    * Every conversion extracts into this one shared directory, which is removed again when the
    * conversion ends.
    */
   private static final File TMP_DIR = Activator.getTempFile("convert");
   
   private static final String UNCMP_EXT         = "uncmp";
   private static final int MAJOR_VERSION = 2;
   private static final int MINOR_VERSION = 1;
   
   private static final String CP_SYS_PREFS_FILE = "/configuration/always_present/applications/CP-SYS-PREFS/config.xml";
   private static final String CP_LOGIC_FILE     = "configuration/always_present/services/CP-LOGIC/config.xml";

   private static final String ASTRO_LONGITUDE_PROP = "ASTRO_LONGITUDE";
   private static final String ASTRO_LATITUDE_PROP  = "ASTRO_LATITUDE";

   private static final String CONFIGURATION_DIR = "configuration";
   private static final String DPx_PREFIX    = "$DP";
   private static final String DATATYPE_SUFIX   = "_DATATYPE";
   private static final String DP = "DP";
   private static final String ADDRESS_PROPERTY = "$ADDR0";
   private static final String TYPE_PROPERTY = "$TYPE";
   private static final String FUNCTION_PROPERTY = "$FUNCTION";
   private static final String CP_EIB_FILE      = "configuration/always_present/services/CP-EIB/config.bin";
   private static final String EIB_BIN_FILE_NAME = "eib.bin";
   
   private static final String IPP_WORKSHEET_NODE_PREFIX = "IPP-Worksheet";
   private static final String CP_AUTOMATION             = "CP-AUTOMATION";
   private static final String COMMANDS                  = "COMMANDS";
   private static final String LOGIC                     = "LOGIC";
   
   private static final String INCOUNT_PROPERTY = "incount";
   private static final String INPUT_COUNT_PROPERTY = "INPUT_COUNT";
   private static final String SMALL_NAME_PROPERTY      = "name";
   private static final String NAME_PROPERTY        = "NAME";
   private static final String XOR         = "-XOR-";
   private static final String OR          = "-OR-";
   private static final String INPUTS         = "INPUTS";   //tags
   private static final String OUTPUTS         = "OUTPUTS";
   
   private String            oldName;
   private String            newName;
   private ConfigNode eibNode;
   
   public Converter2_0To2_1()
   {
      super();
   }

   public void convert(String project, String newProject) throws Exception
   {
      oldName = project;
      newName = newProject;
      ZipFile src = new ZipFile(oldName);
      try {
         // Switched off only while the conversion loads config files. The finally block switches
         // it back on even when the conversion fails.
         ConfigDefaultHandler.parseDPs = false;
         
         ConverterUtil.extractToTemp(src);
         File[] files = TMP_DIR.listFiles();

         parseProjectData(files);
         
         // Closed and nulled here so the finally block does not close the archive a second time.
         src.close();
         src = null;

         File target = new File(newName);
         // An existing target is replaced. If it cannot be deleted, the conversion stops before
         // anything is written.
         if (target.exists() && !target.delete()) {
            throw new Exception("Failed to delete existing target file before convert");
         }
         Manifest manifest = new Manifest();
         manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
         // Written as "2.1", built from MAJOR_VERSION and MINOR_VERSION.
         manifest.getMainAttributes().putValue("IPP-Project-Version", MAJOR_VERSION + "." + MINOR_VERSION);
         JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
         try {
            ConverterUtil.archiveNewZip(dst, TMP_DIR);
         } finally {
            dst.close();
         }
      } catch (Exception e) {
         // Failures are logged at level 4 and passed on to the caller.
         Activator.log(IStatus.ERROR, "Failed to convert project: " + project, e);
         throw e;
      } finally {
         if (src != null) {
            src.close();
         }
         // Runs on success and on failure, so no extracted files are left behind.
         CPResourceManager.remove(TMP_DIR);
         ConfigDefaultHandler.parseDPs = true;
      }
      
   }
   
   /**
    *  {@inheritDoc}
    */
   public void convert(String project, String newProject, List<Converter> chain) 
      throws Exception 
   {
      oldName = project;
      newName = newProject;
      ZipFile src = new ZipFile(oldName);
      try {
         ConfigDefaultHandler.parseDPs = false;
         
         ConverterUtil.extractToTemp(src);
         File[] files = TMP_DIR.listFiles();

         parseProjectData(files);    //process the given project as much as you can
         
         src.close();
         src = null;

      } catch (Exception e) {
         Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: " + project, e);
         throw e;
      } finally {
         if (src != null) {
            src.close();
         }
         ConfigDefaultHandler.parseDPs = true;
      }
      
      //chain processing
      if (chain != null && !chain.isEmpty()) {
         // The next converter is taken off the head of the list, which shortens the caller's list.
         // It receives the same extracted directory and becomes responsible for archiving and
         // cleanup, so TMP_DIR is not removed here.
         chain.remove(0).convert(TMP_DIR, newProject, chain);
      } else {
         // Only the last converter in a chain writes the archive.
         try {
            File target = new File(newName);
            if (target.exists() && !target.delete()) {
               throw new Exception("Failed to delete existing target file before convert");
            }
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue("IPP-Project-Version", MAJOR_VERSION + "." + MINOR_VERSION);
            JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
            try {
               ConverterUtil.archiveNewZip(dst, TMP_DIR);
            } finally {
               dst.close();
            }
         } catch (Exception e) {
            Activator.log(IStatus.ERROR, "Failed to convert project: " + project, e);
            throw e;
         } finally {
            CPResourceManager.remove(TMP_DIR);
         }
      }
   }

   /**
    *  {@inheritDoc}
    */
   public void convert(File extractedProject, String newProject, List<Converter> chain)
         throws Exception 
   {
      // oldName is not set here, because the project is already extracted.
      newName = newProject;
      
      File[] files = extractedProject.listFiles();
      try {
         ConfigDefaultHandler.parseDPs = false;
         
         parseProjectData(files);    //process the given project as much as you can
         
      } catch (Exception e) {
         Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: " + extractedProject, e);
         throw e;
      } finally {
         ConfigDefaultHandler.parseDPs = true;
      }
      
      //chain processing
      if (chain != null && !chain.isEmpty()) {
         // Passes the same directory along, so all converters in a chain edit one set of extracted
         // files.
         chain.remove(0).convert(extractedProject, newProject, chain);
      } else {
         try {
            File target = new File(newName);
            if (target.exists() && !target.delete()) {
               throw new Exception("Failed to delete existing target file before convert");
            }
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue("IPP-Project-Version", MAJOR_VERSION + "." + MINOR_VERSION);
            JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
            try {
               ConverterUtil.archiveNewZip(dst, extractedProject);
            } finally {
               dst.close();
            }
         } catch (Exception e) {
            Activator.log(IStatus.ERROR, "Failed to convert project: " + extractedProject, e);
            throw e;
         } finally {
            // The extracted directory is removed even if archiving failed.
            CPResourceManager.remove(extractedProject);
         }
      }
   }
   
   /**
    *  Parse only: eib.bin - first, only once. And then:
    *   
    *  
    *  for all the central panels in the project:
    *    -parse CP-SYS-PREFS and convert ASTRO_LATITUDE and ASTRO_LONGITUDE from float to double
    *    -parse configuration directory and sublevels (recursively) 
    *     for each config.xml file:
    *     -for each configNode in that file:
    *       -if property $DPx_DATATYPE exists and is 0:
    *         -retrieve $ADDR0 value
    *         -if address does not exist skip it
    *         -use eib.bin to get $type from address and use that to calculate datatype
    *         -set $DPx_DATATYPE to calculated value
    *   
    * @param files files to parse
    * @throws IOException any IOException
    */
   private void parseProjectData(File[] files) throws IOException
   {
      
      // Only the first eib.bin in the project root is read. If there is none, eibNode keeps its
      // previous value, which is null on a fresh instance.
      for (File file : files) {
         if (EIB_BIN_FILE_NAME.equals(file.getName())) {
            
            DataInputStream dis = null;
            try {
               eibNode = new ConfigNode();
               dis = new DataInputStream(new FileInputStream(file));
               eibNode.readExternal(dis);
            }
            finally {
               MetaDataManager.tryClosing(dis);
            }
            break;            
         }
      }
      
      // A panel is an entry whose path ends in "zip.uncmp" and that contains
      // configuration/always_present. Example: "panel1.zip.uncmp".
      String tmp = "zip." + UNCMP_EXT;
      for (File file : files) {
         String name = file.getPath();
         if (name.endsWith(tmp) && new File(file, "configuration/always_present").isDirectory()) {
            processPanel(file);
         }
      }
   }
   
   
   /**
    *  Steps:
    *  
    *  -parse CP-SYS-PREFS and convert ASTRO_LATITUDE and ASTRO_LONGITUDE from float to double
    *  -parse configuration directory and sublevels (recursively) 
    *   for each config.xml file:
    *   -for each configNode in that file:
    *     -if property $DPx_DATATYPE exists and is 0:
    *       -retrieve $ADDR0 value
    *       -if address does not exist skip it
    *       -use eib.bin to get $type from address and use that to calculate datatype
    *       -set $DPx_DATATYPE to calculated value
    *
    * @param panel panel located in the project root directory
    * @throws IOException any IOException
    */
   private void processPanel(File panel) throws IOException
   {
      File sysPrefs = new File(panel, CP_SYS_PREFS_FILE);
      ConfigNode sysPrefsNode = ConverterUtil.loadConfigNode(sysPrefs);
      
      // Only Float values are widened, so values that are already Double are left alone. Widening
      // keeps the float's rounding: 48.1f becomes 48.099998474121094, not 48.1.
      if (sysPrefsNode.getProperty(ASTRO_LATITUDE_PROP) instanceof Float) {
         sysPrefsNode.setProperty(ASTRO_LATITUDE_PROP, ((Float)sysPrefsNode.getProperty(ASTRO_LATITUDE_PROP)).doubleValue());
      }
      if (sysPrefsNode.getProperty(ASTRO_LONGITUDE_PROP) instanceof Float) {
         sysPrefsNode.setProperty(ASTRO_LONGITUDE_PROP, ((Float)sysPrefsNode.getProperty(ASTRO_LONGITUDE_PROP)).doubleValue());
      }
      
      // The file is written back whether or not a value changed.
      ConverterUtil.storeConfigNode(sysPrefsNode, sysPrefs);
      
      
      File logic = new File(panel, CP_LOGIC_FILE);
      ConfigNode logicNode = ConverterUtil.loadConfigNode(logic);
      
      // The CP-LOGIC file is optional and is rewritten only when it loads.
      if (logicNode != null) {
         processLogicNode(logicNode);

         ConverterUtil.storeConfigNode(logicNode, logic);
      }
      
      File configurationDir = new File(panel, CONFIGURATION_DIR);
      // Must run after the stores above. This walk reloads every xml file from disk, the two files
      // just saved included, so their changes are kept.
      processConfigDir(panel, configurationDir);
   }

   /**
    * Only files ending in ".xml" are touched. Other files, such as config.bin, are skipped, and
    * subdirectories are walked recursively.
    */
   private void processConfigDir(File panel, File dir) throws IOException {
      File[] files = dir.listFiles();
      for (File file : files) {
         if (file.isFile() && file.getName().endsWith(".xml")) {
            ConfigNode configNode = ConverterUtil.loadConfigNode(file);
            // The file's root is passed as both arguments so that DP nodes are searched for across
            // the whole file.
            processConfigNode(panel, configNode, configNode);
            
            ConverterUtil.storeConfigNode(configNode, file);
         }
         else if (file.isDirectory()) {
            processConfigDir(panel, file);
         }
      }
   }

   /**
    * elementNode stays the file's root through the recursion, while node walks every descendant.
    */
   private void processConfigNode(File panel, ConfigNode elementNode, ConfigNode node) throws IOException {
      Hashtable<String, Object> properties = node.getProperties();
      if (properties != null) {
         // Only existing keys are overwritten, so iterating the live key set is not disturbed.
         for (String key : properties.keySet()) {            
            if (key.startsWith(DPx_PREFIX) && key.endsWith(DATATYPE_SUFIX)) {
               
               // Only datatypes stored as a zero Byte are recomputed. Other values are kept.
               if (((Byte)properties.get(key)).byteValue() == (byte)0) {
                  // Takes everything between "$DP" and "_DATATYPE". Example: "$DP3_DATATYPE" gives "DP3".
                  String dpNodeName = DP + key.substring(DPx_PREFIX.length(), key.length() - DATATYPE_SUFIX.length());
                  ConfigNode dpNode = ConverterUtil.searchNode(dpNodeName, elementNode);  
                  if (dpNode != null) {
                     String address = (String)dpNode.getProperty(ADDRESS_PROPERTY);
                     if (address != null) {
                        // The panel's own CP-EIB table is reread for every matching property.
                        File eibFile = new File(panel, CP_EIB_FILE);
                        FileInputStream fis = null;
                        DataInputStream dis = null;
                        ConfigNode parsedNode = new ConfigNode();
                        try {
                           fis = new FileInputStream(eibFile);
                           dis = new DataInputStream(fis);
                           parsedNode.readExternal(dis);
                        } finally {
                           MetaDataManager.tryClosing(fis);
                           MetaDataManager.tryClosing(dis);
                        }
                        // we need to substring because addresses are stored in eibNode with that reduntand part at begining
                        ConfigNode addressNode = parsedNode.getChild(address.substring(6));
                        // Falls back to the project-wide eib.bin when the panel's table lacks the
                        // address.
                        if (addressNode == null && eibNode != null) {
                           addressNode = eibNode.getChild(address.substring(6));
                        }
                        if (addressNode == null) {
                           continue;
                        }
                        String type = (String)addressNode.getProperty(TYPE_PROPERTY);
                        String function = (String)addressNode.getProperty(FUNCTION_PROPERTY);
                        if (function == null) function = "";
                        // An empty or absent function is replaced by the default function for the
                        // address type.
                        function = function.equals("") ? GroupAddress.getDefaultFunction(type) : function;
                        
                        byte datatype = (byte)0;
                        // Keeps the part before the first ".". Example: "9.001" gives 9, which is
                        // then mapped to a datatype.
                        String trimmedFunction = function.trim();
                        int dotIndex = trimmedFunction.indexOf(".");
                        datatype = Byte.parseByte(dotIndex < 0 ? trimmedFunction : trimmedFunction.substring(0, dotIndex));      //takes the first part of the type
                        datatype = DataTypePropertyDescriptor.convertEibTypeToDataType(datatype);
                        
                        properties.put(key, Byte.valueOf(datatype));
                     }  
                  }
               }
            }
            
         }
      }
      // Recurses so nested nodes get the same datatype fix.
      int childrenCount = node.getChildrenCount();
      for (int i = 0; i < childrenCount; i++) {
         processConfigNode(panel, elementNode, node.getChildAt(i));
      }
   }

   /**
    * Converts the logic nodes of every IPP-Worksheet and its matching worksheet node.
    * 
    * @param logicNode root node of the CP-LOGIC config file
    */
   private void processLogicNode(ConfigNode logicNode)
   {
      // Each "IPP-WorksheetN" node is paired with "WorksheetN", its name without the first four
      // characters "IPP-".
      int childrenCount = logicNode.getChildrenCount();
      for (int i = 0; i < childrenCount; i++) {
         if (logicNode.getChildAt(i).getName().startsWith(IPP_WORKSHEET_NODE_PREFIX)) {
            
            //get the relevant ippWorksheet node
            ConfigNode ippWorksheetNode = logicNode.getChildAt(i);
            
            //use it's name (without the "IPP-" part) to find worksheet node - contains all the control objects (ie. inSwitch1 etc.)
            String worksheetNodeName = ippWorksheetNode.getName().substring(4);
            // Looked up before either node is renamed, because the lookup uses the name without
            // ":".
            ConfigNode worksheetNode = logicNode.getChild(worksheetNodeName);
            
            //set names to contain the ":"
            if (worksheetNode != null) {
               worksheetNode.setName(worksheetNodeName + ":");
            }
            // Renaming keeps the "IPP-Worksheet" prefix. The loop counts children by index, so a
            // renamed node is not visited twice.
            ippWorksheetNode.setName(ippWorksheetNode.getName() + ":");            
            
            //go down to get node which contains COMMANDS info
            ConfigNode automation = ippWorksheetNode.getChild(CP_AUTOMATION);
            if (automation != null) {
               ConfigNode commands = automation.getChild(COMMANDS);
               if (commands != null) {
                  
                  ConfigNode logic = commands.getChild(LOGIC);
                  if (logic != null) {
                     
                     //iterator over logic node, get name and corresponding node from both sources (ie. IPP-Worksheet node and standard - worksheet)
                     int childrenCountLogic = logic.getChildrenCount();	//how many logic children they got (not and1, and2 ... - those are descriptive, not child nodes)
                     // Only children of ippChild are removed below, so the count of LOGIC children
                     // stays valid.
                     for (int j = 0; j < childrenCountLogic; j++) {
                        ConfigNode ippChild = logic.getChildAt(j);       //get child of LOGIC node from IPP-Worksheet node (j-th one)
                        String name = ippChild.getName();    //get it's name
                        // The worksheet node with the same name. It may be null, and each use
                        // below checks for that.
                        ConfigNode child = getChildPath(worksheetNode, CP_AUTOMATION, COMMANDS, LOGIC, name);
                        
                        //incount --> input_count
                        Byte incountProperty = (Byte)ippChild.getProperty(INCOUNT_PROPERTY);    //get the property and set it's new (INPUT_COUNT) one
                        // incount is moved: it is removed from the IPP side and copied as
                        // INPUT_COUNT onto the worksheet counterpart. Without a counterpart it is
                        // dropped.
                        if (incountProperty != null) {
                           ippChild.remove(INCOUNT_PROPERTY);
                           if (child != null)
                              child.setProperty(INPUT_COUNT_PROPERTY, incountProperty);
                        }
                        
                        //kill the name property (small n), name --> NAME
                        String nameProperty = (String)ippChild.getProperty(SMALL_NAME_PROPERTY);    //small name property
                        // Same move for "name" to "NAME". Without a counterpart the value is
                        // dropped.
                        if (nameProperty != null) {
                           ippChild.remove(SMALL_NAME_PROPERTY);
                           if (child != null)
                              child.setProperty(NAME_PROPERTY, nameProperty);   //large NAME property
                        }
                        
                        //remove editor and dialog tags
                        if (ippChild.getChild("editor") != null)
                           ippChild.remove(ippChild.getChild("editor"));    //editor child tag
                        if (ippChild.getChild("dialog") != null)
                           ippChild.remove(ippChild.getChild("dialog"));    //dialog child tag
                        
                        //finds INPUTS and OUTPUTS tags and remaps OUT5/OUT6 to OUT8/OUT9
                        ConfigNode inputs = ippChild.getChild(INPUTS);
                        ConfigNode outputs = ippChild.getChild(OUTPUTS);
                        // Applied to both sides of the pair. Either node may lack INPUTS or
                        // OUTPUTS.
                        processInputOutput(inputs, outputs);
                        
                        // for both: IPP-Worksheet and worksheet directory (for a node with name) - IPP-Worksheet/CP-AUTOMATION/COMMANDS/LOGIC/node branch
                        if (child != null) {
                           inputs = child.getChild(INPUTS);
                           outputs = child.getChild(OUTPUTS);
                           processInputOutput(inputs, outputs);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private static ConfigNode getChildPath(ConfigNode node, String... names) {
      for (String n : names) {
         if (node == null) {
            return null;
         }
         node = node.getChild(n);
      }
      return node;
   }

   /**
    * Renumbers OUT5 to OUT8 and OUT6 to OUT9. In INPUTS this applies to values; in OUTPUTS it
    * applies to keys. Example: the value "x-OR-OUT5" becomes "x-OR-OUT8".
    */
   private void processInputOutput(ConfigNode inputs, ConfigNode outputs) {
      if (inputs != null) {
         Hashtable<String, Object> props = inputs.getProperties();   //give the hash of values
         if (props != null) {
            // A copy is iterated because props is written inside the loop.
            Hashtable<String, Object> copy = new Hashtable<String, Object>(props);
            for (String key: copy.keySet()) {
               if (props.get(key) instanceof String) {
                  String value = (String)props.get(key);                     //get the value of the property
                  // Both checks are needed, because "-XOR-" does not contain "-OR-".
                  if (value.contains(XOR) || value.contains(OR)) {     //if the value has -OR- or -XOR- in it
                     if (value.endsWith("OUT5")) {
                        value = value.substring(0, value.length()-4) + "OUT8";
                        props.put(key, value);
                     } else if (value.endsWith("OUT6")) {
                        value = value.substring(0, value.length()-4) + "OUT9";
                        props.put(key, value);
                     }
                  }
               }
            }
         }
      }
      if (outputs != null) {
         Hashtable<String, Object> props = outputs.getProperties();
         if (props != null) {
            // A copy is iterated because keys are removed and added inside the loop. The live key
            // set's iterator would fail on that.
            Hashtable<String, Object> copy = new Hashtable<String, Object>(props);
            for (String key: copy.keySet()) {
               // If an OUT8 or OUT9 key already exists, its value is replaced by the moved one.
               if (key.equals("OUT5")) {
                  //have to remove it because properties are stored in a hashtable using hash key which is not replaced when the hash key value
                  //is replaced, for example OUT5 -> OUT8.
                  Object value = props.remove(key);
                  props.put("OUT8", value);
               } else if (key.equals("OUT6")) {
                  //same as previous
                  Object value = props.remove(key);
                  props.put("OUT9", value);
               }
            }
         }
      }
   }
}
