/*
 * Presents a standard control screen or a floor plan, held as the real object, as the single
 * welcome screen of a panel. Its configuration node is renamed to a fixed config name after
 * construction, copying, loading and type switching, so it is written to and read from one fixed
 * zip entry. Most calls are forwarded to the real object, with compact applications swapped for
 * the panel's matching application. The title is a metadata property rather than a node value, so
 * getting, setting and announcing the name all go through the metadata manager, and this class
 * listens for metadata events on it. An undoable inner operation swaps the real object between the
 * two screen kinds.
 */
package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.ResourceEntry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.panels.Panel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@SuppressWarnings("deprecation")
public class WelcomeScreen9 extends ScreenProxy9 implements MetaDataListener {

  /**
   * The configuration name.
   */
  static final String CONFIG_NAME = "CP-WELCOME";

  /**
   * Relative folder reported by getSavePath and also embedded in SAVE_FILE.
   */
  private static final String SAVE_PATH = "always_present/applications";

  /**
   * Resolves to "configuration/always_present/applications/CP-WELCOME/config.xml"; save and load
   * must both use this entry for a non-floor-plan screen to round-trip.
   */
  private static final String SAVE_FILE = "configuration/" + SAVE_PATH + '/' + CONFIG_NAME + "/config.xml";

  /**
   * Metadata key "CP-WELCOME.TITLE" for the title descriptor that setName, getName and
   * iObjectStateChanged all look up.
   */
  private static final String TITLE_PD_ID = CONFIG_NAME + ".TITLE";

  /**
   * Root save number of the last pass in which this screen wrote itself; starts at 0 and stops
   * save from writing twice in one pass.
   */
  private int savesCount;

  public WelcomeScreen9() throws IPPObjectOperationException {
    this(null);
  }

  /**
   * The my notes constant
   */
  final static String MY_NOTES = "my notes constant";

  /**
   * Creates a welcome screen under the given parent.
   * 
   * @param parent the parent.
   */
  public WelcomeScreen9(final IObject parent) throws IPPObjectOperationException {
    super(CSType.STANDARD, null);
    // A null parent passes the casts; any other parent that is not an IGenericContainer throws
    // ClassCastException.
    this.parent = (IGenericContainer) parent;
    setParentListeners((IGenericContainer) parent);
    // History adding is stopped while the node is renamed, and the finally block restarts it even
    // if the rename throws.
    DoManager.getInstance().stopAddToHistoryState();
    try {
      setRealObjectCfg(true);
    }
    finally {
      DoManager.getInstance().startAddToHistoryState();
    }

  }

  /**
   * Constructor used to copy a configuration.
   * 
   * @param parent the parent object.
   * @param source the welcome screen to copy.
   * @throws IPPObjectOperationException if the operation is not allowed
   */
  private WelcomeScreen9(final IPanel parent, final WelcomeScreen9 source) throws IPPObjectOperationException {
    super(CSType.STANDARD, null);
    this.parent = parent;
    // The copy gets its own real object, created by the source's real object under the new parent.
    realObject = (IScreen) source.realObject.create(parent);
    setParentListeners(parent);
    setRealObjectCfg(true);
    // Children of a control screen are re-parented to this proxy, so their parent is the proxy and
    // not the inner screen.
    if (realObject.getScreenType() == Types.CONTROL_SCREEN) {
      for (IObject element : realObject.getChildren()) {
        element.setParent(this);
      }
    }
    // The real object is linked back to this proxy; only the floor plan case also updates the type
    // field.
    if (realObject instanceof StandardControlScreen) {
      ((StandardControlScreen) realObject).setProxy(this);
    }
    else if (realObject instanceof FloorPlan) {
      ((FloorPlan) realObject).setProxy(this);
      type = Types.FLOOR_PLAN_SCREEN;
    }

    DoManager.getInstance().stopAddToHistoryState();
    try {
      // Resources are copied from the source, and a floor plan reloads its localized
      // configuration, while history adding is stopped.
      CPResourceManager.copy(source, this);
      if (realObject instanceof FloorPlan) {
        ((FloorPlan) realObject).loadLocalizedConfiguration();
      }
    }
    finally {
      DoManager.getInstance().startAddToHistoryState();
    }
    // The weak registration lets iObjectStateChanged receive title changes.
    MetaDataManager.addWeakMetaDataListener(this);
  }

  @Override
  public String getSubType() {
    return Types.WELCOME_SCREEN.toString();
  }

  @Override
  public String getLocalizedSubType() {
    return Messages.getString("printAll.welcome.screen");
  }

  @Override
  public Status addSubPage(String name, int id) {
    IScreen tmp = realObject;
    Status res = super.addSubPage(name, id);
    // The superclass may replace the real object; a new one has its node renamed to the welcome
    // config name.
    if (tmp != realObject) {
      setRealObjectCfg(true);
    }
    return res;
  }

  @Override
  public List<IObject> removeSubPage(int index) throws IPPObjectOperationException {
    IScreen tmp = realObject;
    List<IObject> res = super.removeSubPage(index);
    // Same check as addSubPage: the node of a replaced real object is renamed.
    if (tmp != realObject) {
      setRealObjectCfg(true);
    }
    return res;
  }

  @Override
  public void save(final IPanel panel, final ZipOutputStream out) throws IOException {
    IPanel root = Util.getRoot(this);
    // Example: savesCount 3 and root save number 3 returns at once; save number 4 writes and then
    // records 4. With no root the screen always writes and savesCount is left alone.
    if (root != null && root.getCurrentSaveNumber() <= savesCount) {
      savesCount = root.getCurrentSaveNumber();
      return;
    }
    // The instance id is stored as IPP_UID in the node before writing, so load can restore it; a
    // floor plan writes itself through its own save.
    if (realObject instanceof FloorPlan) {
      realObject.getNode().setProperty("IPP_UID", ippInstanceId);
      realObject.save(panel, out);
    }
    else {
      realObject.getNode().setProperty("IPP_UID", ippInstanceId);
      // Other screens write the node as XML into the fixed entry, then let each child append its
      // own data.
      ZipEntry zEntry = new ZipEntry(SAVE_FILE);
      out.putNextEntry(zEntry);
      
      ConfigNode.toXML(realObject.getNode(), out);
      
      Vector<IObject> children = realObject.getChildren();
      if (children != null) {
        for (IObject child : children) {
          child.save(panel, out);
        }
      }
    }
    // Runs after both branches, closing the zip entry open at that point.
    out.closeEntry();
    out.flush();
    if (root != null) {
      savesCount = root.getCurrentSaveNumber();
    }
  }

  @Override
  public IObject create(final IGenericContainer parent) throws IPPObjectOperationException {
    // The parent must be an IPanel; the copy constructor does the work.
    return new WelcomeScreen9((IPanel) parent, this);
  }

  /**
   * Sets the name of the real object's configuration node to the welcome screen configuration name.
   * 
   * @param setTitle not used.
   */
  private void setRealObjectCfg(final boolean setTitle) {
    ConfigNode node;
    node = realObject.getNode();
    // Only the node name changes; the node's properties and children are kept.
    node.setName(CONFIG_NAME);
  }

  @Override
  public Object getScreenSubType() {
    return realObject.getScreenSubType();
  }

  @Override
  public Types getScreenType() {
    // Always the welcome type, while the type field separately tracks control screen versus floor
    // plan.
    return Types.WELCOME_SCREEN;
  }

  @Override
  public List<IObject> switchType(final Types major, final CSType minor) {
    // Run through the DoManager so the switch can be undone and redone; returns null, and removed
    // cross references travel in the change event instead.
    DoManager.getInstance().execute(new SwitchTypeOperation(com.zennotec.ipp.impl.objects.Messages.getString("ScreenProxy.convert.operation"),
            major, this));
    return null;
  }

  @Override
  public void setName(final String name) {
    // The title is written into the metadata descriptor for this object, then a name change is
    // fired from the real object.
    PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(TITLE_PD_ID);
    pd.setValue(this, name);
    IObjectEvent evt = new IObjectEvent(null, this, IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
    ((AbstractObject) realObject).fireIObjectEvent(evt);
  }

  @Override
  public String getName() {
    // Reads the descriptor's current value for this object as text.
    return ((PropertyDescriptor) MetaDataManager.get(TITLE_PD_ID)).getCurrentValue(this).toString();
  }

  /*
   * (non-JavaDoc)
   * 
   * @see AbstractObject#getInstanceID(IPanel)
   */
  @Override
  public int getInstanceID(final IPanel panel) {
    return -1; // welcome screen should be shown in all panels
  }

  /**
   * Adds <i>element</i> to the real screen, replacing a compact application by its equivalent from the panel.
   * 
   * @param element the element to add.
   * @throws IPPObjectOperationException if the real screen rejects the element.
   */
  public void add(final IObject element) throws IPPObjectOperationException {
    // A compact application is replaced by the panel's equivalent before reaching the real screen.
    realObject.add(getApplicationFromPanel(element));
  }

  public List<IObject> set(final IObject element, final int x, final int y, final boolean allowOverwrite)
      throws IPPObjectOperationException {
    // Applications get the parent panel as change listener before placement; that panel is cast to
    // IObjectListener.
    if (element instanceof IApplication) {
      ((IApplication) element).addIObjectChangeListener((IObjectListener) ObjectUtil.getParentPanel(this));
    }
    return realObject.set(getApplicationFromPanel(element), x, y, allowOverwrite);
  }

  public IObject load(final IPanel panel, final ZipFile file, final int id, final Properties ippProps)
      throws IllegalArgumentException, IOException, NotSupportedFeatureException {
    // The fixed entry is parsed; its first child node's name decides which kind of real object is
    // built.
    ZipEntry entry = file.getEntry(SAVE_FILE);
    ConfigNode configuration = ConfigNode.fromXML(file.getInputStream(entry));
   	
    Integer uid = (Integer) configuration.getProperty("IPP_UID");
    // The stored IPP_UID, when present, is passed through getNextIppInstanceId to set this proxy's
    // instance id.
    if (uid != null) ippInstanceId = AbstractObject.getNextIppInstanceId(uid);

    ConfigNode typeNode = configuration.getChildAt(0);
    String typeNodeName = typeNode.getName();
    try {
      // The standard config name builds a control screen, "PLAN" builds a floor plan, and any
      // other name throws IllegalArgumentException.
      if (typeNodeName.equals(CSType.STANDARD.getConfigName())) {
        realObject = new StandardControlScreen(CSType.STANDARD);
        realObject.setParent(panel);
        ((StandardControlScreen) realObject).loadConfiguration(panel, file, configuration, ippProps);
        ((StandardControlScreen) realObject).setProxy(this);
        type = Types.CONTROL_SCREEN;
        subType = CSType.STANDARD;
        
        String imgPath = getImagePath();
        // A stored image path is registered as a resource used by the control screen.
        if (imgPath != null) {
        	((StandardControlScreen) realObject).updateCpResourceUsage(-1, imgPath, true, panel);
        }
      }
      else if (typeNodeName.equals("PLAN")) {
        // Resources already held by this proxy are dropped before the floor plan loads, then
        // updateCpResMan registers each sub page's image.
        CPResourceManager.delete(this);
        FloorPlan fp = new FloorPlan(CSType.PLAN, null, true);
        realObject = (IScreen) fp.loadConfiguration(panel, null, file, configuration);
        
        realObject.setParent(panel);
        FloorPlan plan = (FloorPlan) realObject;
        plan.setProxy(this);
        updateCpResMan(plan, true, panel);
        
        type = Types.FLOOR_PLAN_SCREEN;
      }
      else {
        throw new IllegalArgumentException("Unknown type: " + typeNodeName);
      }
    }
    catch (IPPObjectOperationException e) {
      // Object operation failures are rethrown as IOException, keeping the cause.
      throw new IOException(e.getMessage(), e);
    }
    
    setRealObjectCfg(false);
    // Operation children of a control screen are re-parented to the proxy after loading.
    if (type == Types.CONTROL_SCREEN) {
      for (IObject child : getChildren()) {
        if (child.getType() == IObject.Type.OPERATION) {
          child.setParent(this);
        }
      }
    }
    Object isRootProperty = getProperty("IS_ROOT");
    // IS_ROOT defaults to true only when absent; a stored value, even false, is kept.
    if (isRootProperty == null) {
      setProperty("IS_ROOT", true);
    }
    
    // Returns the proxy, not the real object, so callers keep working through this wrapper.
    return this;
  }

  @Override
  public String getSavePath() {
    return SAVE_PATH;
  }

  /**
   * Saving as template is forbidden.
   */
  @Override
  public final void saveAsTemplate(final File file) {}

  /**
   * Also a no-op and final, so template saving cannot be enabled in a subclass.
   */
  @Override
  public final void saveAsTemplate(final File file, final boolean editTemplate) {}

  @Override
  public final boolean isTemplate() {
    return false;
  }

  /**
   * If element implements IApplication interface and is compact and it's real object is on screen, return it's equivalent
   * from panel instead
   * 
   * @param element the element to look up.
   * @return the panel's application of the same real type, or <i>element</i> itself.
   */
  public IObject getApplicationFromPanel(IObject element) {
    // Example: a compact application on a STANDARD screen is looked up; a non-compact one, or any
    // element on another subtype, is returned unchanged.
    if (element == null || !(element instanceof IApplication) || !((IApplication) element).isCompact()
            || !(realObject.getScreenSubType() == CSType.STANDARD || realObject.getScreenSubType() == CSType.STANDARD5)) {
      return element;
    }
    IObject parent = getParent();
    // Only a Panel parent holds the applications to compare against.
    if (parent == null || !(parent instanceof Panel)) return element;

    IApplication tmp = null;
    IApplication realElement = Util.getRealApp((IApplication) element);
    // If the element itself is one of the panel's applications it is kept; otherwise the first
    // panel application whose real application has the same class is returned.
    for (IApplication app : ((IPanel) parent).getApplications()) {
      if (app == element) return element;
      if ((tmp = Util.getRealApp(app)).getClass() == realElement.getClass()) {
        return app;
      }
    }
    return element;
  }

  /**
   * Class for moving screen from one type to another.
   */
  private class SwitchTypeOperation extends AbstractOperation implements IDoManagerOperation {

    /**
     * Target screen type for the switch.
     */
    private IScreen.Types major;

    /** The object to perform the switch type on */
    private WelcomeScreen9 screen;

    /** The old screen */
    private IScreen oldScreen;

    /**
     * Type before the switch, set by execute and restored by undo.
     */
    private IScreen.Types oldType;

    /**
     * Real object present when undo ran, reused by redo instead of building a new screen.
     */
    private IScreen newScreen;

    /**
     * Cross references found among the old control screen's children; execute fills it and all
     * three steps attach it to their event.
     */
    private List<IObject> removedCRs = new ArrayList<IObject>();

    /** Used resources */
    private List<ResourceEntry> usedResources = null;

    /** The exception that occurred during processing */
    private Exception exception = null;

    /**
     * Constructor that stores the target type, the screen and its used resources.
     * 
     * @param label the label
     * @param major the major type
     * @param targetScreen the screen to modify.
     */
    public SwitchTypeOperation(final String label, final IScreen.Types major, final WelcomeScreen9 targetScreen) {
      super(label);
      addContext(DoManager.getDefaultContext());
      this.major = major;
      screen = targetScreen;
      // Used resources are captured before any switch so undo can restore them.
      usedResources = CPResourceManager.getUsedResources(targetScreen);
    }

    /**
     * Switches the screen type from major/sub type to this new major.
     */
    public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
      try {
        // Only control screen and floor plan are valid targets; anything else is thrown and caught
        // below, giving a cancel status.
        if (this.major == null || (this.major != Types.CONTROL_SCREEN && this.major != Types.FLOOR_PLAN_SCREEN)) {
          throw new IllegalArgumentException("Bad screen type: " + this.major);
        }

        // Return cancel status if source and destination types are same
        if (screen.type == major) {
          // Switching to the current type does nothing.
          return Status.CANCEL_STATUS;
        }
        IScreen newObject = null;

        // create new object
        if (this.major == Types.CONTROL_SCREEN) {
          // create new screen
          try {
            // The new control screen keeps the current subtype and the real object's instance id.
            newObject = new StandardControlScreen(screen.subType, null, realObject.getInstanceID(null), true, true);
          }
          catch (IPPObjectOperationException e) {
            Util.log(IStatus.ERROR, "Failed to create standard CS", e);
          }
        }
        else {
          // create new screen
          try {
            // The new floor plan is given the proxy's parent at once.
            newObject = new FloorPlan(CSType.PLAN, null, realObject.getInstanceID(null), true, true);
            newObject.setParent(screen.getParent());
          }
          catch (IPPObjectOperationException e) {
            Util.log(IStatus.ERROR, "Failed to create floor plan", e);
          }
        }
        // A creation failure has already been logged, so the switch is cancelled with nothing
        // changed.
        if (newObject == null) {
          return Status.CANCEL_STATUS;
        }
        // Order matters: the old screen is kept for undo, group addresses and used resources are
        // released, listeners move to the new screen, and only then is the real object swapped and
        // renamed.
        oldScreen = realObject;

        Util.releaseGroupAddrresses(WelcomeScreen9.this);
        setListeners(newObject);
        CPResourceManager.setUsedResources(screen, null);
        // if copies screen is cross reference
        if (realObject.isCrossReference()) {
          newObject.setCrossReference(true);
        }
        // set as new screen configuration
        realObject = newObject;
        setRealObjectCfg(true);

        // inform proxied listeners of change
        oldType = screen.type;
        screen.type = major;

        // The event carries both old and new type so listeners can react to the switch.
        IObjectEvent evt = new IObjectEvent(screen, oldType, major, null, null);
        if (oldScreen instanceof StandardControlScreen) {
          for (IObject child : oldScreen.getChildren()) {
            // Non-application children of the old control screen are detached; applications keep
            // their parent.
            if (!(child instanceof IApplication)) child.setParent(null);
            // return also removed CROSS references of source object
            if (child.isCrossReference()) {
              removedCRs.add(child);
            }
          }
          evt.setAdditionalData(removedCRs);
        }
        if (realObject instanceof StandardControlScreen) {
          ((StandardControlScreen) realObject).fireIObjectChangeEvent(evt);
        }
        else {
          ((FloorPlan) realObject).fireIObjectEvent(evt);
        }
        // Non-empty notes stored under MY_NOTES are carried over to the new screen.
        if (oldScreen.getIppProperties() != null && oldScreen.getIppProperty(MY_NOTES) != null
                && !oldScreen.getIppProperty(MY_NOTES).equals("")) {
          realObject.setIppProperty(MY_NOTES, oldScreen.getIppProperty(MY_NOTES));
        }
      }
      catch (Exception e) {
        // The failure is kept for toString and the operation reports cancel.
        exception = e;
        Util.log(IStatus.ERROR, "Switch type from " + oldType + " to " + this.major + " failed.", e);
        return Status.CANCEL_STATUS;
      }

      return Status.OK_STATUS;
    }

    /**
     * Performs a redo by setting the real object to the new object.
     */
    public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
      try {
        // Reuses the screen saved by undo, so redo restores the same object instead of building a
        // new one.
        IScreen newObject = newScreen;
        setListeners(newObject);
        CPResourceManager.setUsedResources(screen, null);
        if (realObject.isCrossReference()) {
          newObject.setCrossReference(true);
        }
        Util.releaseGroupAddrresses(WelcomeScreen9.this);
        realObject = newObject;
        screen.type = major;
        IObjectEvent evt = new IObjectEvent(screen, oldType, major, null, null);
        if (oldScreen instanceof StandardControlScreen) {
          for (IObject child : oldScreen.getChildren()) {
            if (!(child instanceof IApplication)) child.setParent(null);
          }
          evt.setAdditionalData(removedCRs);
        }
        if (realObject instanceof StandardControlScreen) {
          ((StandardControlScreen) realObject).fireIObjectChangeEvent(evt);
        }
        else {
          ((FloorPlan) realObject).fireIObjectEvent(evt);
        }
      }
      catch (Exception e) {
        exception = e;
        Util.log(IStatus.ERROR, "Redo switch type from " + oldType + " to " + this.major + " failed.", e);
        return Status.CANCEL_STATUS;
      }
      return Status.OK_STATUS;
    }

    /**
     * Undo by setting the real object to the saved old object.
     */
    public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
      try {
        // The old screen comes back and the current one is kept in newScreen for redo.
        IScreen newObject = oldScreen;
        newScreen = realObject;

        // Group addresses are reassigned and the captured used resources restored before the old
        // screen is swapped back.
        Util.assignGroupAddrresses(WelcomeScreen9.this);
        setListeners(newObject);
        CPResourceManager.setUsedResources(screen, usedResources);
        if (realObject.isCrossReference()) {
          newObject.setCrossReference(true);
        }
        realObject = newObject;
        screen.type = oldType;
        IObjectEvent evt = new IObjectEvent(screen, major, oldType, null, null);
        Util.assignGroupAddrresses(oldScreen);
        if (oldScreen instanceof StandardControlScreen) {
          // Every child of the old control screen, applications included, is re-parented to the
          // proxy.
          for (IObject child : oldScreen.getChildren()) {
            child.setParent(screen);
          }
          evt.setAdditionalData(removedCRs);
        }
        if (realObject instanceof StandardControlScreen) {
          ((StandardControlScreen) realObject).fireIObjectChangeEvent(evt);
        }
        else {
          ((FloorPlan) realObject).fireIObjectEvent(evt);
        }
      }
      catch (Exception e) {
        exception = e;
        Util.log(IStatus.ERROR, "Undo Switch type from " + oldType + " to " + this.major + " failed.", e);
        return Status.CANCEL_STATUS;
      }
      return Status.OK_STATUS;
    }

    @Override
    public IObject getChangedIObject() {
      return screen;
    }

    @Override
    public List<IObject> getRemovedIObjects() {
      return null;
    }

    @Override
    public String toString() {
      // Format is "[name][path][Switch type][OLD_TYPE=…, NEW_TYPE=…]", with the exception appended
      // in brackets after a failure.
      StringBuffer sb = new StringBuffer();
      // Add object name
      sb.append('[');
      sb.append(screen.getNode().getName());
      // Add object path
      sb.append("][");
      sb.append(ObjectUtil.getPath(screen, '/'));
      // Add operation
      sb.append("][");
      sb.append("Switch type");
      // Add properties
      sb.append("][");
      sb.append("OLD_TYPE=" + (oldType == null ? "null" : oldType.toString()) + ", NEW_TYPE="
              + (major == null ? "null" : major.toString()));
      // Close
      sb.append(']');
      // Add exception
      if (exception != null) {
        sb.append("[" + exception + "]");
      }
      return sb.toString();
    }

  }

  /*
   * (non-JavaDoc)
   * 
   * @see com.zennotec.ipp.core.properties.MetaDataListener#iObjectStateChanged(com.zennotec.ipp.core.properties.MetaDataEvent)
   */
  public void iObjectStateChanged(MetaDataEvent evt) {
    PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(TITLE_PD_ID);
    // Only changes to the title descriptor are re-sent, as name-change events, to this proxy's own
    // listeners.
    if (pd.equals(evt.getSource())) {
      IObjectEvent event = new IObjectEvent(null, this, IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
      IObjectEventDispatcher.fireEvent(event, getListeners());
    }
  }

  /**
   * Passes the translation table reload on to the real object if it is a floor plan.
   */
  @Override
  public void translationTableReloaded() {
    // Only a floor plan receives the reload; control screens ignore it.
    if (realObject instanceof FloorPlan) {
      realObject.translationTableReloaded();
    }
  }
  
  private void updateCpResMan(FloorPlan plan, boolean register, IPanel panel) {
    // getImagePath follows the selected sub page, so each page is selected in turn. Example: 3
    // pages with page 1 selected selects 0, 1, 2, then 1 again.
    String[] pages = plan.getSubPageNames();
    int selectedPage = plan.getSelectedSubPage();
    for (int i = 0; i < pages.length; i++) {
      plan.selectSubPage(null, i);
      if (register) {
        if (plan.getImagePath() != null) {
          // Registering skips pages with no image path; unregistering runs for every page.
          CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), plan.getImageProperty(i), plan.getImagePath(), panel);
        }
      }
      else {
        CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), plan.getImageProperty(i),
        		plan.getImagePath(), panel);
      }
    }
    // Restores the page that was selected before the walk.
    plan.selectSubPage(null, selectedPage);
  }

}
