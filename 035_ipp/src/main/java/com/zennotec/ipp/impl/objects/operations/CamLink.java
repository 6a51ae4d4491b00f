/*
 * Implements the camera link operation, whose metadata and shared GUI mutator list are set up once
 * in a static block. The constructors write starting data type values while undo history is
 * paused. isValid requires a camera application on the parent panel, and its CP-CAM.CAMERA value
 * must not be below the link's camera id. load, loadFromClipboard and loadFromTemplate rebuild
 * instances from saved XML, and the first two route through getSavedCrossReference so that
 * repeated cross references share a single real object held in the active project's map.
 * iObjectStateChanged turns the FRAME_SIZE choice into separate X and Y sizes.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.objects.operations.OperationWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

public class CamLink extends BasicOperation {
  
  private static final String GENERIC_ID = "CamLink";  
  private static final String GENERAL_TEXT_2_PD     = "$CAMERA_ID";  
  /**
   * Static and filled once from the CamLink descriptor group, so every instance returns this same
   * list from getGuiMutators.
   */
  private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
  
  static {    
    MetaDataManager.load(GENERIC_ID, CamLink.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/CamLink_properties.xml"),
                         CamLink.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/CamLink_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
    // Must follow the load call, because it reads the descriptor group that load registers.
    fillGuiMutators( (PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID), guiMutators );
  }
  
  public CamLink() throws IPPObjectOperationException {
    // The default instance has no parent and instance id -1, and it is a library template.
    this(null, -1, true);
  }
  
  public CamLink(IGenericContainer parent, int id, boolean libraryTemplate) throws IPPObjectOperationException {
    super(parent, id, -1, libraryTemplate);
    height = 2;
    // throwing out undo information
    DoManager.getInstance().stopAddToHistoryState();
    
    // These values are written while history is paused, so building a CamLink adds no undo entries
    // for them.
    setProperty( "$DP0_VALUE_FORMAT", Byte.valueOf((byte)1 ) );
    setProperty( "DATATYPE", Byte.valueOf((byte)2 ) );
    setProperty( "$DP0_DATATYPE", Byte.valueOf((byte)5 ) );
    
    // continuing to add to undo information
    DoManager.getInstance().startAddToHistoryState();

  }
  
  @Override
  protected void init() {
    // The cfgName "CP-CAMLINK" is the prefix of the property ids read in isValid and
    // iObjectStateChanged, and it forms part of the zip path in load.
    pkgPath = "/com/zennotec/ipp/impl/objects/operations";
    genericId = GENERIC_ID;
    subType = "Camera";
    nameKey = "HEADLINE_TEXT";
    cfgName = "CP-CAMLINK";

    setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png");
    setIppProperty("IPP.HideInEditor", Boolean.TRUE);
  }
  
  @Override
  public Status isValid() {
    String errorMessage = "";
    // Only the first application whose node name is "CP-CAM" is used. With no parent panel, camera
    // stays null.
    IPanel parent = ObjectUtil.getParentPanel(this);
    IApplication camera = null;
    if (parent != null) {
      List<IApplication> apps = parent.getApplications();
      for (Iterator iterator = apps.iterator(); iterator.hasNext();) {
        IApplication next = (IApplication) iterator.next();
        if (next.getNode().getName().equals("CP-CAM")) {
          camera = next;
          break;
        }        
      }
    }
    // Returns early because the checks below read properties of the camera.
    if (camera == null) {
    	errorMessage = errorMessage + Messages.getString("consistency.check.missing.camera");
    	return new Status(IStatus.ERROR, "dummy", errorMessage, this);
    }
    Object mandatoryProperty = getProperty( "CP-CAMLINK.$CAMERA_ID" );
    Object cameraProp = camera.getProperty("CP-CAM.CAMERA");
    // Both values are read as Bytes. For example, CAMERA 2 with a camera id of 3 gives the invalid
    // link error, while an id of 2 passes.
    if (cameraProp != null && mandatoryProperty != null) {
    	if(((Byte)cameraProp).byteValue() < ((Byte)mandatoryProperty).byteValue()) {
    		errorMessage = errorMessage + Messages.format("consistency.check.error.invalid.camera.link", new String[] { "" + mandatoryProperty}); 
    	}    	
    } else if (mandatoryProperty == null) {
    	errorMessage = errorMessage + Messages.format("consistency.check.notlinked", new String[] { "" + mandatoryProperty}); 
    }
    if (!"".equals(errorMessage)) {
      return new Status(IStatus.ERROR, "dummy", errorMessage, this); 
    } else {
      return Status.OK_STATUS;
    }
        
  }
  
  @Override
  public String getDefaultButtonText(int buttonIndex) {
    // Button index 2 has empty default text, and every other index is passed to the superclass.
    if (buttonIndex == 2) {
      return "";
    }
    return super.getDefaultButtonText(buttonIndex);
  }
  
  @Override
  public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys generalKey) {
    String id = null;
    // Only GENERAL_TEXT_2_PD is mapped. Any other key leaves id null, and that null is passed to
    // MetaDataManager.get.
    switch (generalKey) {
      case GENERAL_TEXT_2_PD: {
        id = getID(GENERAL_TEXT_2_PD);
        break;
      }
      default: break;
    }
    return (PropertyDescriptor)MetaDataManager.get(id);
  }

  protected List<PropertyDescriptor> getGuiMutators() {
    return guiMutators;
  }

  public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IllegalArgumentException, IOException {
    
    // The entry path is built from cfgName and the id. For example, CP-CAMLINK with id 7 gives
    // "configuration/multiples/CP-CAMLINK/7.xml".
    ZipEntry entry = file.getEntry("configuration/multiples/" + cfgName + '/' + id + ".xml");
    ConfigNode configuration = ConfigNode.fromXML(file.getInputStream(entry));
    
    // During a panel download, an absolute cross reference is shifted by
    // BoardUtil.crossReferenceCount. For example, a stored 3 with a count of 10 becomes 13.
    if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD && configuration.getProperty("CROSS_REFERENCE") != null)      {
      configuration.setProperty("CROSS_REFERENCE", ((Integer)configuration.getProperty("CROSS_REFERENCE")).intValue() + BoardUtil.crossReferenceCount) ;       
    }
   
    // this checks for cross references ...
    IObject res = getSavedCrossReference( this.configuration.getName(), panel, id, ippProps, configuration );
    // Without a cross reference, a fresh real CamLink is built. It gets a new instance id derived
    // from the saved id, takes the loaded configuration and, when IPP_UID is present, an ipp
    // instance id from it. Its resources are then loaded for the panel.
    if(res == null){
      
      try {
        res = new CamLink();
      } catch (IPPObjectOperationException e) {}
      ((CamLink)res).instanceId = IObjectManager.getInstance().getNextID(res, id);
      ((CamLink)res).configuration = configuration;
      if(configuration != null){
        Integer uid = (Integer)configuration.getProperty("IPP_UID");
        if(uid != null){
          ((CamLink)res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
        }
      }
      
      ((CamLink)res).loadResources(panel);
    }
    
    // IS_ROOT is set to TRUE only when absent, so a saved value is kept.
    Object isRootProperty = res.getProperty( "IS_ROOT" );
    if( isRootProperty == null ) {
      res.setProperty( "IS_ROOT", Boolean.TRUE );
    }

    return res;
  }
  
  /**
   * convenience method
   * looks for a saved crossreference, either stored in the configuration itself or
   * listed in the ipp properties, and resolves it against the cross references of
   * the active project.
   * 
   * @param type - the type indicator used in the cross reference entries
   * @param panel - the parent panel
   * @param id - the instance id
   * @param ippProps - the main ipp property file
   * @param resCfg - the loaded configuration
   * @return a real or a wrapper object depending on what the cross reference is, or null if there is none
   * @throws IOException
   * @see OperationWrapper
   */
  private IObject getSavedCrossReference(String type, IPanel panel, int id, Properties ippProps, ConfigNode resCfg) throws IOException {
    
    // A value of -1 means no cross reference was found, and in that case the method returns null.
    int crossRefIndex = -1;
    
    IObject res = null;
       // check for absolute crossreference
    if (resCfg.getProperty("CROSS_REFERENCE") != null) {
      crossRefIndex = ((Integer)resCfg.getProperty("CROSS_REFERENCE")).intValue();
      
    } else {      

      // look him up for a relative saved crossreference in ipp props ...
      if (ippProps == null) return null;
      
      // Entries are comma-separated tokens of the form type=id;index. For example, with type
      // CP-CAMLINK, the tokens "CP-CAMLINK=7;3,CP-CAMLINK=8;5" and id 8, the text between "=" and
      // ";" is "8", so the index is 5. The loop does not stop at a match, so the last matching
      // token wins.
      String crossReferences = ippProps.getProperty("cross.references");
      if (crossReferences != null) {
        String searchPattern = type + "=";
        // A quick contains test skips tokenizing when no entry for this type exists.
        if (crossReferences.contains(searchPattern)) {
          StringTokenizer tokenizer = new StringTokenizer(crossReferences, ",");
          String crossReference;
          while (tokenizer.hasMoreTokens()) {
            crossReference = tokenizer.nextToken();
            if( crossReference.startsWith( searchPattern ) 
             && id == Integer.valueOf( crossReference.substring( crossReference.indexOf( type ) + type.length() + 1, crossReference.indexOf( ";" ) ) ).intValue() ){
              crossRefIndex = Integer.valueOf(crossReference.substring(crossReference.indexOf(";") + 1, crossReference.length()));
            }
          }
        }
      }
    }

    // If the project already lists objects for this index, the first one is unwrapped when it is a
    // wrapper. A new OperationWrapper around that real object is then registered, so all copies
    // share one real CamLink.
    if (crossRefIndex != -1) {
      // now we check for the relevant cross references in the active project
      Project active = Project.getActiveProject();
      Map<Integer, List<IObject>> map = active.getCrossReferences();
      if (map.get(crossRefIndex) != null && !map.get(crossRefIndex).isEmpty()) {
        IObject temp = map.get(crossRefIndex).get(0);
        res = new OperationWrapper((BasicOperation) (temp instanceof IWrapper 
                                                          ? ((IWrapper) temp).getRealObject() 
                                                          : temp));
        active.addCrossReference(res);
      } else {    
        // The first occurrence of an index becomes a real CamLink flagged as a cross reference. It
        // is stored as the only entry of a new list under that index, so later loads of the same
        // index get wrappers.
        CamLink cRes = null;
        try {
          cRes = new CamLink();
        } catch (IPPObjectOperationException e) {}
        cRes.instanceId = IObjectManager.getInstance().getNextID( cRes, id);
        cRes.configuration = resCfg;
        cRes.crossReference = true;
        if(cRes.configuration != null){
          Integer uid = (Integer)cRes.configuration.getProperty("IPP_UID");
          if(uid != null){
            cRes.ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
          }
        }
        cRes.loadResources(panel);   
        List<IObject> newCrossRefList = new ArrayList<IObject>();
        newCrossRefList.add(cRes);
        map.put(crossRefIndex, newCrossRefList);
        res = cRes;        
      }
    }
    
    return res;
  }
  
  public IObject loadFromClipboard(File file) {
    
    IObject res = null;    
    FileInputStream in = null;
    ConfigNode configuration = null;

    try {
      in = new FileInputStream(file);
      configuration = ConfigNode.fromXML(in);    
      // Passes a null panel, id -1 and null ipp properties. Only an absolute CROSS_REFERENCE in
      // the clipboard XML can resolve here, and any other case returns null.
      res = getSavedCrossReference(this.configuration.getName(), null, -1, null, configuration);
    } catch (IOException ioe) {
      Util.log(IStatus.ERROR, "Error loading from clipboard for CameraLink", ioe);
    } finally {
      MetaDataManager.tryClosing(in);
    }
    
    // The fallback covers both an unresolved reference and an IOException. Unlike load, it loads
    // no panel resources, and it assigns the configuration only if parsing succeeded.
    if(res == null){
      try {
        res = new CamLink();
      } catch (IPPObjectOperationException e) {}
      ((CamLink)res).instanceId = IObjectManager.getInstance().getNextID( res, -1);
      if(configuration != null){
        ((CamLink)res).configuration = configuration;
        Integer uid = (Integer)configuration.getProperty("IPP_UID");
        if(uid != null){
          ((CamLink)res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
        }
      }    
    }
    return res;
  }
  
  public IObject loadFromTemplate(File file) throws IllegalArgumentException {
    ZipFile zip = null;
    try {
      zip = new ZipFile(file);
      // The template zip holds the configuration under the file's own name and the localization
      // properties under that name plus "_props".
      ZipEntry configEntry = zip.getEntry(file.getName());
      ConfigNode configuration = ConfigNode.fromXML(zip.getInputStream(configEntry));

      IObject res = null;      
      if (configuration != null) {
        try {
          res = new CamLink();
        } catch (IPPObjectOperationException e) { }
        Integer uid = (Integer)configuration.getProperty("IPP_UID");
        if(uid != null){
          ((CamLink)res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
        }
      } else {
        throw new IllegalArgumentException("No configuration in template " + file);
      }
      ((CamLink)res).configuration = new ConfigNode();
      // The parsed configuration is copied into a new empty node rather than being assigned
      // directly.
      Util.copyConfigNode(configuration, ((CamLink)res).getNode());
      
      ZipEntry propsEntry = zip.getEntry(file.getName() + "_props");
      Util.loadLocalizationProps(res, zip.getInputStream(propsEntry));

      // Resources are extracted using this object's descriptor tree and registered on the new
      // template instance.
      PropertyDescriptorGroup root = getPropertyDescriptors();
      ((CamLink)res).template = true;
      if (root != null) {
        extractAndRegisterResources( ((CamLink)res), zip, root, null); 
      }
      zip.close();
      
      // Loading a template marks the active project dirty. After an IOException the error is
      // logged and the method returns null.
      Project.getActiveProject().setDirty(true);
      return res;
    } catch (IOException e) {
      Util.log(IStatus.ERROR, "Error loading template for CameraLink", e);
    } finally {
      if (zip != null) {
        try {
          zip.close();
        } catch (IOException e) { }
      }
    }    
    return null;
  }
  
  /**
   * override so we can change the extenal frame when the user changes the size
   */
  public void iObjectStateChanged(MetaDataEvent evt) {
    
    // Events about other objects are ignored, as are events whose source is not a property
    // descriptor.
    if (evt.getUpdated() != this) return;
    if (evt.getSourceType() == MetaDataEvent.Source.PD) {
      PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
      
      if (src == null)
        return;
      
      // Descriptors other than Z mutators go to the superclass handler. Among Z mutators, only
      // FRAME_SIZE is handled here.
      if( src.getSizeMutator() != PropertyDescriptor.SizeMutator.Z_MUTATOR) {
        // only child events
        super.iObjectStateChanged(evt);
        return;
      } 
      
      if (! src.getId().equals("CP-CAMLINK.FRAME_SIZE")) return;
      
      int x = 1;
      int y = 2;
      byte val = ((Byte)evt.getNewValue()).byteValue();
      
      // The mapping is 1 to 1x2, 2 to 2x2, 3 to 1x4 and 4 to 1x5. Any other value keeps the
      // defaults of 1 and 2, so for example 3 gives X=1 and Y=4.
      switch(val) {
        case 1:
          // 1x2
          x = 1;
          y = 2;
          break;
        case 2:
          // 2x2
          y = 2;
          x = 2;
          break;
        case 3:
          // 1x4
          x = 1;
          y = 4;
          break;
        case 4:
          // 1x5
          x = 1;
          y = 5;
          break;        
      }
      
      // Both sizes are written through their descriptors' setValue, as bytes.
      PropertyDescriptor FRAME_SIZE_X_PD = (PropertyDescriptor)MetaDataManager.get("CP-CAMLINK.FRAME_SIZE_X");
      FRAME_SIZE_X_PD.setValue(this, (byte)x);

      PropertyDescriptor FRAME_SIZE_Y_PD = (PropertyDescriptor)MetaDataManager.get("CP-CAMLINK.FRAME_SIZE_Y");
      FRAME_SIZE_Y_PD.setValue(this, (byte)y);            
    }
  }
  
  public String getName() {
    // The display name is the localized message for the GENERIC_ID key.
    return Messages.getString(GENERIC_ID);
  }

///////////////////////////////////////////////////////////////////////////////
//  GUI OPERATION PD HANDLERS
///////////////////////////////////////////////////////////////////////////////

  public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex) {
    String id = null;
    // Only button 2 is handled. Asking for its kind returns the STATIC_BUTTON_TEXT key itself, and
    // asking for its text returns the BUTTON_TEXT_STATIC descriptor. Every other combination
    // returns null.
    if (buttonIndex == 2) {
      if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) return IOperation.PDKeys.STATIC_BUTTON_TEXT;
      if (internalKey == IOperation.PDKeys.STATIC_BUTTON_TEXT) id = getID("BUTTON_TEXT_STATIC");
    }
    if (id == null) return null;
    return MetaDataManager.get(id); 
  }

}
