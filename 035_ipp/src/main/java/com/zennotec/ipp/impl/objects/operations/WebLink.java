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
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

/**
 * The "Web Link" operation is used to open a chosen bookmark.
 */
public class WebLink extends BasicOperation {
  private static final String GENERIC_ID = "WebLink";

  /**
   * Suffix passed to getID when resolving GENERAL_TEXT_2_PD.
   */
  private static final String GENERAL_TEXT_2_PD = "LINK";

  private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

  static {
    // [ipp metadata] loading property descriptors definition
    MetaDataManager.load(
        GENERIC_ID,
        WebLink.class
            .getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/WebLink_properties.xml"), // primary
                                                                                                 // definition
        WebLink.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/WebLink_"
            + MetaDataManager.getLocalizationLanguage() + ".properties") // localization
        );
    // [ipp metadata] loading cache mutators for faster access to labels
    fillGuiMutators(
        (PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID),
        guiMutators);
  }

  /**
   * Constructor calling the super constructor of the Basic Operation with an internal default parent, id and instance
   * value.
   * 
   * @throws IPPObjectOperationException if the operation cannot be created.
   */
  public WebLink() throws IPPObjectOperationException {
    this(null, -1, true);
  }

  /**
   * Constructor calling the super constructor of the Basic Operation with given parent, id and instance value.
   * 
   * @throws IPPObjectOperationException if the operation cannot be created.
   */
  public WebLink(IGenericContainer aParent, int aId, boolean aGenericTemplate) throws IPPObjectOperationException {
    super(aParent, aId, -1, aGenericTemplate);
    // Registered per instance, so each WebLink resizes from its own FRAME_SIZE.
    addSizeMutator((PropertyDescriptor) MetaDataManager.get("CP-WEBLINK.FRAME_SIZE"));

    // set initial values without recording them in the undo history
    DoManager.getInstance().stopAddToHistoryState();
    setProperty("$DP0_VALUE_FORMAT", Byte.valueOf((byte) 0x01));
    setProperty("DATATYPE", Byte.valueOf((byte) 0x02));
    setProperty("$DP0_DATATYPE", Byte.valueOf((byte) 0x05));
    // Anything set after history is restarted is recorded as an undoable change.
    DoManager.getInstance().startAddToHistoryState();
  }

  @Override
  protected void init() {
    this.pkgPath = "/com/zennotec/ipp/impl/objects/operations";
    this.genericId = GENERIC_ID;
    this.subType = OperationConstants.GROUP_WEBLINK;
    this.nameKey = "HEADLINE_TEXT";
    this.cfgName = "CP-WEBLINK";
    setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png");
    // hide it from being explicitly selected in the IPP editor
    setIppProperty("IPP.HideInEditor", Boolean.TRUE);
  }

  @Override
  public Object getPropertyDescriptor(IOperation.PDKeys aInternalKey, int aWhich) {
    String key = null;

    // Only button 2 has a static button kind and text; other indices get null.
    if (aWhich == 2) {
      if (aInternalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
        return IOperation.PDKeys.STATIC_BUTTON_TEXT;
      }
      if (aInternalKey == IOperation.PDKeys.STATIC_BUTTON_TEXT) {
        key = getID("BUTTON_TEXT_STATIC");
      }
    }

    return ((key == null) ? null : MetaDataManager.get(key));
  }

  public void saveInClipboard(ZipFile out) {
    // do nothing
  }

  // additional check: the panel needs a web browser application with enough bookmarks
  @Override
  public Status isValid() {
    String errorMsg = "";

    // Without a parent panel there are no applications, and the check reports a missing browser.
    final IPanel parent = ObjectUtil.getParentPanel(this);

    IApplication bookmark = null;

    if (parent != null) {
      List<IApplication> appList = parent.getApplications();
      for (IApplication tempApp : appList) {
        // The first application whose node is named CP-BROWSER is used.
        if (tempApp.getNode().getName().equals("CP-BROWSER")) {
          bookmark = tempApp;
          break;
        }
      }
    }

    if (bookmark == null) {
      errorMsg += Messages.getString("consistency.check.missing.webbrowser"); //$NON-NLS-1$
      // Returns at once, so the link checks run only when a browser exists.
      return new Status(IStatus.ERROR, "dummy", errorMsg, this);
    }

    Object webTemp = getProperty("CP-WEBLINK.LINK");
    Object bookmarkTemp = bookmark.getProperty("CP-BROWSER.BOOKMARK");

    // A missing bookmark count alone adds no message; only a missing link does.
    if ((bookmarkTemp == null) || (webTemp == null)) {
      if (webTemp == null) {
        errorMsg += Messages.getString("consistency.check.error.notlinked.web.link");
      }
    } else {
      int bookmarkI = ((Byte) bookmarkTemp).byteValue();
      int webTempI = ((Byte) webTemp).byteValue();
      // The link may not exceed the browser's bookmark count: with 5 bookmarks, link 5 passes and
      // link 6 fails.
      if (bookmarkI < webTempI) {
        errorMsg += Messages.format(
            "consistency.check.error.invalid.web.link",
            new String[] {"" + webTemp});
      }
    }

    if (!"".equals(errorMsg)) {
      return new Status(IStatus.ERROR, "dummy", errorMsg, this);
    }

    return Status.OK_STATUS;
  }

  @Override
  public String getDefaultButtonText(int which) {
    if (which == 2) {
      // Button 2 has an empty default text.
      return ""; //$NON-NLS-1$
    }
    return super.getDefaultButtonText(which);
  }

  @Override
  public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys aGeneralKey) {
    String key = null;

    switch (aGeneralKey) {
    case GENERAL_TEXT_1_PD:
      key = getID("BUTTON_TEXT_STATIC");
      break;
    case GENERAL_TEXT_2_PD:
      key = getID(GENERAL_TEXT_2_PD);
      break;
    default:
      break;
    }

    return (PropertyDescriptor) MetaDataManager.get(key);
  }

  @Override
  protected List<PropertyDescriptor> getGuiMutators() {
    return guiMutators;
  }

  @Override
  public IObject load(final IPanel parent, ZipFile zin, int id, Properties ippProps) throws IllegalArgumentException,
      IOException {
    IObject res;
    // For id 7 this reads configuration/multiples/<cfgName>/7.xml.
    ZipEntry ze = zin.getEntry("configuration/multiples/" + cfgName + '/' + id + ".xml");
    ConfigNode cfg = ConfigNode.fromXML(zin.getInputStream(ze));

    // The shift is written back into cfg before getSavedCrossReference reads it. Saved index 3
    // with a count of 10 becomes 13.
    if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD) {
      // on panel download the saved cross reference index is shifted by the current cross reference count
      if (cfg.getProperty("CROSS_REFERENCE") != null) {
        int childRef = (Integer) cfg.getProperty("CROSS_REFERENCE");
        cfg.setProperty("CROSS_REFERENCE", childRef + BoardUtil.crossReferenceCount);
      }
    }
    res = this.getSavedCrossReference(this.configuration.getName(), parent, id, ippProps, cfg);

    // A cross-reference hit returns the shared or wrapped object, and no new instance is built
    // here.
    if (res == null) {
      // create object with definition data from the configuration
      try {
        // WEBLINK_TYPE 2 is the value WebLinkImage.init writes, so image links come back as
        // WebLinkImage.
        if ((cfg.getProperty("WEBLINK_TYPE") != null) && (((Byte) cfg.getProperty("WEBLINK_TYPE")) == 2)) {
          res = new WebLinkImage();
        } else {
          res = new WebLink();
        }
      } catch (IPPObjectOperationException e) {
        // ignored
      }

      ((WebLink) res).instanceId = IObjectManager.getInstance().getNextID(res, id);
      ((WebLink) res).configuration = cfg;
      if (cfg != null) {
        Integer uid = (Integer) cfg.getProperty("IPP_UID");
        if (uid != null) {
          ((WebLink) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
        }
      }

      // load resources specific for one instance
      ((WebLink) res).loadResources(parent);
    }

    // IS_ROOT is set only when absent, so a stored value is kept.
    Object obj = res.getProperty("IS_ROOT");
    if (obj == null) {
      // mark as root object when not set
      res.setProperty("IS_ROOT", true);
    }

    return res;
  }

  /**
   * Gets the saved cross reference.
   * 
   * @param type the type
   * @param parent the parent
   * @param id the id
   * @param ippProps the ipp props
   * @param resCfg the res cfg
   * 
   * @return the saved cross reference
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private IObject getSavedCrossReference(String type, IPanel parent, int id, Properties ippProps, ConfigNode resCfg)
      throws IOException {
    int crossRefIndex = -1;
    IObject res = null;

    // use the dedicated cross reference index of the configuration when present
    if (resCfg.getProperty("CROSS_REFERENCE") != null) {
      crossRefIndex = (Integer) resCfg.getProperty("CROSS_REFERENCE");
    } else {
      if (ippProps == null) {
        return null;
      }
      // Comma-separated tokens of the form type=id;index. For type T, the token T=7;3 matches id 7
      // and yields index 3. A later matching token overrides an earlier one, and a non-numeric
      // part throws NumberFormatException.
      String crossReferences = ippProps.getProperty("cross.references");
      if (crossReferences != null) {
        String searchPattern = type + "=";
        if (crossReferences.contains(searchPattern)) {
          StringTokenizer st = new StringTokenizer(crossReferences, ",");
          while (st.hasMoreTokens()) {
            String crossReference = st.nextToken();
            if (crossReference.startsWith(searchPattern) &&
                (id == Integer.valueOf(crossReference.substring(
                    crossReference.indexOf(type) + type.length() + 1,
                    crossReference.indexOf(";"))))) {
              crossRefIndex = Integer.valueOf(crossReference.substring(
                  crossReference.indexOf(";") + 1,
                  crossReference.length()));
            }
          }
        }
      }
    }

    // -1 means no cross reference; the caller then builds a plain instance.
    if (crossRefIndex != -1) {
      Project project = Project.getActiveProject();
      Map<Integer, List<IObject>> crossRef = project.getCrossReferences();

      // The first list element is the shared original. It is unwrapped first so that wrappers
      // never nest.
      if ((crossRef.get(crossRefIndex) != null) && !(crossRef.get(crossRefIndex).isEmpty())) {
        // Cross reference object exists
        IObject tempRes = (crossRef.get(crossRefIndex).get(0));

        // Get the real operation object if it is wrapped.
        // we need this later when wrapping it again with OperationWrapper
        if (tempRes instanceof IWrapper) {
          tempRes = ((IWrapper) tempRes).getRealObject();
        }

        // Wrap the object
        res = new OperationWrapper((BasicOperation) tempRes);

        // Add this wrapper to cross reference that is being managed by project too
        project.addCrossReference(res);
      } else {
        // Create the object
        WebLink tempRes = null;
        // First occurrence of this index: the new object starts the list and is flagged
        // crossReference, so later loads with the same index wrap it.
        try {
          if ((resCfg.getProperty("WEBLINK_TYPE") != null) && (((Byte) resCfg.getProperty("WEBLINK_TYPE")) == 2)) {
            tempRes = new WebLinkImage();
          } else {
            tempRes = new WebLink();
          }
        } catch (IPPObjectOperationException e) {
          // ignored
        }

        tempRes.instanceId = IObjectManager.getInstance().getNextID(tempRes, id);
        tempRes.configuration = resCfg;
        tempRes.crossReference = true;
        if (tempRes.configuration != null) {
          Integer uid = (Integer) tempRes.configuration.getProperty("IPP_UID");
          if (uid != null) {
            tempRes.ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
          }
        }

        // load resources specific for one instance
        tempRes.loadResources(parent);

        List<IObject> newCrossRefList = new ArrayList<IObject>();
        newCrossRefList.add(tempRes);

        // Put it in the map
        crossRef.put(crossRefIndex, newCrossRefList);
        res = tempRes;
      }

      return res;
    }

    return null;
  }

  @Override
  public IObject loadFromClipboard(File source) {
    IObject res = null;
    FileInputStream fis = null;
    ConfigNode resCfg = null;
    try {
      fis = new FileInputStream(source);
      resCfg = ConfigNode.fromXML(fis);

      // get saved cross reference
      res = this.getSavedCrossReference(this.configuration.getName(), null, -1, null, resCfg);
    } catch (IOException ioe) {
      Util.log(IStatus.ERROR, "Error loading from clipboard for WebLink", ioe);
      return null;
    } finally {
      MetaDataManager.tryClosing(fis);
    }

    if (res == null) {
      // create object with definition data from the configuration
      try {
        if ((resCfg.getProperty("WEBLINK_TYPE") != null) && (((Byte) resCfg.getProperty("WEBLINK_TYPE")) == 2)) {
          res = new WebLinkImage();
        } else {
          res = new WebLink();
        }
      } catch (IPPObjectOperationException e) {
        // ignored
      }
      ((WebLink) res).instanceId = IObjectManager.getInstance().getNextID(res, -1);
      if (resCfg != null) {
        ((WebLink) res).configuration = resCfg;
        Integer uid = (Integer) resCfg.getProperty("IPP_UID");
        if (uid != null) {
          ((WebLink) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
        }
      }
    }
    return res;
  }

  @Override
  public IObject loadFromTemplate(File source) throws IllegalArgumentException {
    ZipFile zin = null;
    try {
      zin = new ZipFile(source);
      // The archive holds an entry named like the file itself, plus a "<name>_props" entry with
      // translations.
      ZipEntry ze = zin.getEntry(source.getName());
      InputStream is = zin.getInputStream(ze);
      ConfigNode resCfg = ConfigNode.fromXML(is);
      WebLink res = null;

      if (resCfg != null) {
        // create object with definition data from the configuration
        try {
          if ((resCfg.getProperty("WEBLINK_TYPE") != null) && (((Byte) resCfg.getProperty("WEBLINK_TYPE")) == 2)) {
            res = new WebLinkImage();
          } else {
            res = new WebLink();
          }
        } catch (IPPObjectOperationException e) {
          // ignored
        }
        Integer uid = (Integer) resCfg.getProperty("IPP_UID");
        if (uid != null) {
          res.ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
        }
      }

      // A fresh node filled by copying, so the template object does not share resCfg.
      res.configuration = new ConfigNode();
      // copy the config node
      Util.copyConfigNode(resCfg, res.getNode());

      // load the translations
      ze = zin.getEntry(source.getName() + "_props");
      InputStream propsin = zin.getInputStream(ze);
      Util.loadLocalizationProps(res, propsin);

      if (resCfg != null) {
        res.template = true;
      }

      PropertyDescriptorGroup parent = getPropertyDescriptors();
      if (parent != null) {
        extractAndRegisterResources(res, zin, parent, null);
      }
      zin.close();
      // Loading a template changes the project, so it is marked dirty.
      Project.getActiveProject().setDirty(true);
      return res;
    } catch (IOException e) {
      Util.log(IStatus.ERROR, "Error loading template for WebLink", e);
      if (zin != null) {
        try {
          zin.close();
        } catch (IOException ce) {
          // ignored
        }
      }
      return null;
    }

  }

  @Override
  public String getName() {
    return Messages.getString("WebLink");
  }

}
