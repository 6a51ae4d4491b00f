/*
 * Tracks four kinds of OSGi service with one ServiceTracker and keeps each in a field as it
 * arrives. When the application manager, web access and resource provider are all present, it
 * creates a CFPagesManager and registers an UpdateHandler for two event topics. Losing any one of
 * those three releases the handler and the manager. The HttpService is handled on its own: its
 * arrival registers the Cfpages servlet under JSP_ALIAS, and its removal unregisters it. Static
 * helpers, which need start to have run, look up CPConfigurable services and cache a user level
 * table read from the CP-PIN configuration.
 */
package com.zennotec.cp.impl.app.web.cfpages;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.wgui.BJEHttpContext;
import com.zennotec.cp.impl.app.web.cfpages.jsp.Cfpages;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The tracker built in start calls addingService and removedService on this instance for each
 * service that matches FILTER.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
  //filter for the start tracking services
  public static final String FILTER = 
  new StringBuffer()
      .append("(|")
      .append("(objectClass=")
      .append(getApplicationManagerClass().getName())
      .append(")")
      .append("(objectClass=")
      .append(getCPWebAccessClass().getName())
      .append(")")
      .append("(objectClass=")
      .append(getResourceProviderClass().getName())
      .append(")")
      .append("(objectClass=")
      .append(getHttpServiceClass().getName())
      .append(")")
      .append(")")
      .toString();

  
  //alias for the jsp pages
  public static final String JSP_ALIAS = "/web/pages/screen";
  
  //BJE access and service
  public static ApplicationManager appManager = null;
  public static ResourceProvider resProviderService = null;

  /**
   * Static fields are shared by every caller in the bundle, and they hold whichever service of
   * each type was added most recently.
   */
  static CPWebAccess webAccess = null;
  
  /**
   * Set in start and read by the static getCPConfigurable, so the lookup helpers work only after
   * start.
   */
  public static BundleContext bc = null;
  
  private ServiceTracker tracker = null;
  private ServiceRegistration updateHandlerReg = null;
  private UpdateHandler updateHandler = null;

  private HttpService httpService;
  
  /**
   * Starts false, so the first handleRemoving does its work. Later calls do nothing until
   * handleAdding sets it back to false, so the three required services can each leave without
   * releasing twice.
   */
  private boolean handlersUnregistered = false;
  
  private CFPagesManager cfManager = null;  
  private Logger logger = null;
 
  /*
   * Called by framework when the bundle starts
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext bc) throws Exception {
    // Assigned before the tracker opens, because opening can call addingService at once for
    // services already registered, and that method uses bc.
    Activator.bc = bc;    
    // Created before any tracking so that Logger.isDebugOn in registerUpdateHandler has a log to
    // check.
    logger = new Logger(bc);

    try {
      // The OR filter matches a service registered under any one of the four interface names.
      tracker = new ServiceTracker(bc, bc.createFilter(FILTER) , this);
      tracker.open();
    }
    catch (InvalidSyntaxException e) {
    }
  }
  
  /*
   * Called by framework when the bundle stop
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext bc) throws Exception {
    // Clears the cached user levels so that the next start reads the CP-PIN configuration again.
    userLevels = null;
      
    //release the services
    if (tracker != null) {
      // Closing the tracker calls removedService for each tracked service, which tears down the
      // manager, the handler and the servlet.
      tracker.close();
      tracker = null;
    }
    logger.close();
    logger = null;
  }
  
  /*
   * Track the bje services 
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
   */
  public Object addingService(ServiceReference ref) {
    // The object returned from here is the one the tracker later passes to removedService.
    // Returning null makes the tracker ignore that reference.
    Object service = bc.getService(ref);
    
    // Only the first matching branch runs, so an object that implements several of these types is
    // stored only as the first one.
    if (service instanceof ApplicationManager) {
      appManager = (ApplicationManager)service;
      // Called after each of the three required services arrives, but it acts only once all three
      // fields are set.
      handleAdding();
      return service;
    }
    else if (service instanceof CPWebAccess) {
    	webAccess = (CPWebAccess)service; 
      handleAdding();
      return service;
    }
    else if (service instanceof ResourceProvider){
      resProviderService = (ResourceProvider)service;
      handleAdding();
      return service;
    }
    else if (service instanceof HttpService){
      httpService = (HttpService) service;
      registerJSP();
      return service;
    }
    return null;
  }
  /*
   * Tracked services update
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(
   * org.osgi.framework.ServiceReference, java.lang.Object)
   */
  public void modifiedService(ServiceReference ref, Object service) {
    // not used
  }
  
  /*
   * Tracked service is unregistered or is unavailable
   * 
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
   */
  public void removedService(ServiceReference ref, Object service) {
    // Each removal clears its field, so handleAdding waits for a replacement before it builds a
    // new manager.
    if (service instanceof ApplicationManager) {
      handleRemoving();
      appManager = null;
    }
    else if (service instanceof CPWebAccess) {
      handleRemoving();
      webAccess = null;
    }
    else if (service instanceof ResourceProvider){
      handleRemoving();
      resProviderService = null;
    }
    else if (service instanceof HttpService){
      // Unregisters before clearing the field, because unregisterJSP goes through httpService.
      unregisterJSP();
      httpService = null;
    }
  }

  /*
   * Register the update handler with the topics for detecting when 
   * the shell is inited or the pin configuration is changed 
   */
  private void registerUpdateHandler() {
    // The handler is given the current manager, so this must run after the manager is created in
    // handleAdding.
    updateHandler = new UpdateHandler(cfManager);
    String [] topic = new String[2];
    topic[0] = "com/zennotec/shell/inited";
    topic[1] = "com/zennotec/config/CP-PIN"; 
    
    Hashtable props = new Hashtable(2);
    // The event.topics property holds the topic array, and it selects which events are delivered
    // to the handler.
    props.put("event.topics", topic);
    
    if (Logger.isDebugOn()) Logger.debug("Register ShellInited handler with topic(" + topic[0] + ")");
    updateHandlerReg = bc.registerService(getEventHandlerClass().getName(), updateHandler, props);
  }
  
  /*
   * Unregister the update handler 
   */
  private void unregisterUpdateHandler() {
    if (updateHandlerReg != null) {
      updateHandlerReg.unregister();
    }
    if (updateHandler != null) {
      updateHandler = null;
    }
  }
  /*
   * Register the servlet which displays and handles the cf pages.
   */
  private void registerJSP() {
    try {
      // Registered with no init parameters. Any failure, such as the alias already being in use,
      // is printed and swallowed, and the bundle keeps running without the page.
      httpService.registerServlet(JSP_ALIAS, new Cfpages(), null, new BJEHttpContext());
    } 
    catch (Exception e) {
      e.printStackTrace();
    }    
  }
  /*
   * Unregister the cf pages servlet
   */
  private void unregisterJSP() {
    httpService.unregister(JSP_ALIAS);    
  }
  /*
   * Handle the adding of bje services, when all the required services are
   * available the manager is created and the update handler is registered to
   * trigger updates when the pin configuration is changed or the shell is inited.
   */
  private void handleAdding() {
    // The first of the three services to arrive, and the second, pass through here without effect.
    if (appManager != null && webAccess != null && resProviderService != null) {
      // Release any manager and handler left from an earlier set of services.
      handleRemoving();
      //create the manager
      cfManager = new CFPagesManager();
      
      //register the handler for updating content
      registerUpdateHandler();
               
      // Re-arms handleRemoving so that the manager created here is released when a required
      // service leaves.
      handlersUnregistered = false;
    }
  }
  /*
   * A required service is gone, so the update handler is unregistered and
   * the manager is released 
   */
  private void handleRemoving() {
    // Tears down the handler before releasing the manager that the handler was built around.
    if (!handlersUnregistered) {
      unregisterUpdateHandler();
      if (cfManager != null) {
        cfManager.release();
      }
      cfManager = null;

      handlersUnregistered = true;
    }
  }

  /**
   * Asks the application manager for the given type and instance first. Otherwise it falls back to
   * any service registered as CPConfigurable whose appType property matches. It returns null when
   * neither lookup finds one; readUserLevels calls it with ("CP-PIN", -1).
   */
  public static CPConfigurable getCPConfigurable(String appType, int instanceId){
    if (appManager != null){
      CPConfigurable app = appManager.getApplication(appType, instanceId);
      if (app != null){
        return app;
      }
    }
    
    try {
      // For appType CP-PIN this builds (&(appType=CP-PIN)). The type is inserted unescaped, so
      // parentheses in it make a bad filter, and the exception lands in the catch below, which
      // returns null.
      String filter = 
          new StringBuffer()
          .append("(&")
          .append("(appType=").append(appType).append(")")
          .append(")")
          .toString();
      
      // getServiceReferences returns null when nothing matches, hence the null check.
      ServiceReference [] refs = bc.getServiceReferences(getCPConfigurableClass().getName(), filter);
      if (refs != null && refs.length > 0){
        // When several services match, only the first reference is used.
        return (CPConfigurable)bc.getService(refs[0]);
      }
    }
    catch (Exception e){
      e.printStackTrace();
    }
    return null;
  }
  
  //cache the user levels
  protected static String [][] userLevels;
  
  /**
   * Reads the table on first use and returns the cached one until userLevels is set back to null,
   * as stop does.
   */
  public static String [][] getUserLevels(){
    if (userLevels == null){
      userLevels = readUserLevels();
    }
    return userLevels;
  }
  
  /**
   * Row 0 holds level values and row 1 holds their labels, at the same indexes. For example,
   * children LEVEL0, LEVEL2 and LEVEL5 give {"0","2","5"}, each label taken from $NAME or built
   * from its index.
   */
  public static String [][] readUserLevels(){
    String [][] userLevels = new String[2][];
    CPConfigurable config = Activator.getCPConfigurable("CP-PIN", -1);
    
    if (config != null){
      ConfigNode accessPinConfiguration = config.getConfig();
      Vector levels = new Vector(10);
      Vector labels = new Vector(10);
  
      ConfigNode child = null;
      String label = null;
      
      // Level 0 is always included, even when no LEVEL0 child exists; its label then comes from
      // the fallback.
      levels.addElement("0");
      child = accessPinConfiguration.getChild("LEVEL0");
      label = getUserLevelLabel(child, 0);
      labels.addElement(label);
      
      // Only LEVEL1 through LEVEL8 are checked, and absent ones are skipped, leaving gaps in the
      // numbering.
      for (int i = 1; i < 9; i++){
        child = accessPinConfiguration.getChild("LEVEL" + i);
        if (child != null){
          // Drops the first five characters of the child's name, so a child named LEVEL3 yields
          // "3".
          levels.addElement(child.getName().substring(5));
          
          label = getUserLevelLabel(child, i);
          labels.addElement(label);
        }
      }
      userLevels[0] = new String[levels.size()];
      levels.toArray(userLevels[0]);
      userLevels[1] = new String[labels.size()];
      labels.toArray(userLevels[1]);
    }
    else {
      // With no configuration found, the table has the single level "0" and its fallback label.
      userLevels[0] = new String[]{"0"};
      userLevels[1] = new String[]{getUserLevelLabel(null, 0)};
    }
    
    return userLevels;
  }
  
  protected static String getUserLevelLabel(ConfigNode child, int index){
    String value = null;
    
    if (child != null){
      value = (String)child.getProperty("$NAME");
    }
    
    if (value == null){
      // A missing node or missing $NAME gives a name built from the index, such as
      // $user_level_option4.
      value = "$user_level_option" + index;
    }
    
    return value;
  }
  
  /**
   * These fields have no initializer, so values stored while FILTER is built during class
   * initialization are not reset by later initializers.
   */
  static Class applicationManagerClass;
  static Class getApplicationManagerClass(){
      if (applicationManagerClass == null){
          applicationManagerClass = lookupClass("com.zennotec.cp.app.appmodel.ApplicationManager");
      }
      return applicationManagerClass;
  }
  
  static Class cpWebAccessClass;
  static Class getCPWebAccessClass(){
      if (cpWebAccessClass == null){
          cpWebAccessClass = lookupClass("com.zennotec.cp.app.web.CPWebAccess");
      }
      return cpWebAccessClass;
  }
  
  static Class resourceProviderClass;
  static Class getResourceProviderClass(){
      if (resourceProviderClass == null){
          resourceProviderClass = lookupClass("com.zalnoren.util.resprovider.ResourceProvider");
      }
      return resourceProviderClass;
  }
  
  static Class httpServiceClass;
  static Class getHttpServiceClass(){
      if (httpServiceClass == null){
          httpServiceClass = lookupClass("org.osgi.service.http.HttpService");
      }
      return httpServiceClass;
  }
  static Class eventHandlerClass;
  static Class getEventHandlerClass(){
      if (eventHandlerClass == null){
          eventHandlerClass = lookupClass("org.osgi.service.event.EventHandler");
      }
      return eventHandlerClass;
  }
  
  static Class cpConfigurableClass;
  static Class getCPConfigurableClass(){
      if (cpConfigurableClass == null){
          cpConfigurableClass = lookupClass("com.zennotec.cp.sys.config.CPConfigurable");
      }
      return cpConfigurableClass;
  }
  
  /**
   * A missing class becomes NoClassDefFoundError. Because FILTER calls these lookups, that error
   * happens while the class is being initialized.
   */
  static Class lookupClass(String className){
      try {
          return Class.forName(className);
      } 
      catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }
}
