/*
 * Tracks CPWebAccess services with an OSGi ServiceTracker opened in the constructor, and builds
 * web applications around whichever one is present. When a CPWebAccess arrives, handleAdding first
 * registers an ApplicationHandler (configType 1) or a ServiceHandler (configType 0), then a
 * ConfigHandler. Then, unless the com.zennotec.update system property is true, it creates one web
 * application per configuration returned by WebAppActivator. Each application is made by the
 * factory, initialised, kept in webApplications under its instance id and passed to the
 * CPWebAccess service. The JSP servlet is registered with the HttpService as the first application
 * is stored and unregistered once the last is removed. Removal of the CPWebAccess service,
 * including through release(), undoes these steps in reverse order.
 */
package com.zennotec.cp.app.web;

import com.zennotec.cp.app.web.wgui.BJEHttpContext;
import com.zennotec.cp.sys.config.CPConfigurable;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class WebAppManager implements WebAppService, ServiceTrackerCustomizer {

    public final static String SLASH = "/";

    public final static String CP_PIN = "CP-PIN";

    /**
     * LDAP filter matching services registered under the CPWebAccess class name. As a field
     * initializer it is built before the constructor body uses it to create the tracker.
     */
    public String filter = "(objectClass="+cpWebAccessClass().getName()+")";


    private CPWebAccess webAccess = null;

    private ServiceRegistration configHandlerReg = null;
    private ConfigHandler configHandler = null;
    private ServiceRegistration appHandlerReg = null;
    private ApplicationHandler appHandler = null;
    private ServiceHandler serviceHandler = null;

    /**
     * Maps Integer instance id to BaseWebApplication. Its size going from 0 to 1, and back to 0,
     * drives JSP servlet registration, and a repeated instance id replaces the earlier entry.
     */
    private Hashtable webApplications = null;

    private BundleContext bc = null;
    // 0: service based, 1: application (configuration) based
    private int group = 0;
    /**
     * Selects the mode. 1 uses an ApplicationHandler and bulk creation from WebAppActivator. 0
     * uses a ServiceHandler and makes registerAllApplications and unregisterAllApplications return
     * at once. Any other value registers neither handler.
     */
    private int configType = 0;
    private String appType = null;
    private String jspAlias = null;
    private WebAppFactory webAppFactory = null;
    private String resourceType = null;
    private int startIndex = 0;
    private Servlet jsp = null;
    private ServiceTracker tracker = null;
    // Reference last obtained by getHttpService, and the one held while the JSP servlet is registered
    private ServiceReference httpServiceRef = null;
    private ServiceReference jspHttpServiceRef = null;

    public WebAppManager(BundleContext bc,
                         int configType,
                         String appType,
                         WebAppFactory webAppFactory,
                         String jspAlias,
                         Servlet jsp,
                         int group,
                         String resourceType,
                         int startIndex) {
        this.bc = bc;
        this.group = group;
        this.configType = configType;
        this.appType = appType;
        this.jspAlias = jspAlias;
        this.jsp = jsp;
        this.webAppFactory = webAppFactory;
        this.resourceType = resourceType;
        this.startIndex = startIndex;

        this.webApplications = new Hashtable();

        try {
            // If the filter does not parse, the exception is dropped and tracker stays null. No
            // CPWebAccess is then ever tracked and release() does nothing.
            tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
            // All fields are set above because open() calls addingService for CPWebAccess services
            // already registered, so handleAdding can run before the constructor returns.
            tracker.open();
        } catch (InvalidSyntaxException e) {
        }
    }

    public String getAppType() {
        return appType;
    }

    /**
     * Returns appType, the same value as getAppType.
     */
    protected String getConfigurationType() {
        return appType;
    }

    public boolean isServiceType() {
        return configType == 0;
    }

    /**
     * Closing the tracker calls removedService for the tracked CPWebAccess, which tears down
     * handlers and applications. Nulling the field makes a second call a no-op.
     */
    public void release() {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
    }


    /**
     * Returning the service makes the tracker keep it and later pass it to removedService.
     * Returning null tells the tracker to ignore the reference.
     */
    public Object addingService (ServiceReference ref) {
        Object service = bc.getService(ref);

        if (service instanceof CPWebAccess) {
            webAccess = (CPWebAccess)service;
            handleAdding();
            return service;
        }
        else
            return null;
    }

    public void modifiedService (ServiceReference ref, Object serice) {
    }

    public void removedService(ServiceReference ref, Object service) {
        if (service instanceof CPWebAccess) {
            // Runs before webAccess is cleared so unregisterCPWebApplication can still hand each
            // application back to the service.
            handleRemoving();
            this.webAccess = null;
            bc.ungetService(ref);
        }
    }

    private void handleAdding() {
        if (configType == 1)
            registerAppHandler();
        else if (configType == 0)
            registerServiceHandler();

        registerConfigHandler();

        // Boolean.getBoolean is true only when the system property holds "true", ignoring case. In
        // that case no applications are created here.
        boolean isFullUpdate = Boolean.getBoolean("com.zennotec.update");
        if (!isFullUpdate)
            registerAllApplications();
    }

    private void handleRemoving() {
        // Reverses handleAdding: handlers first, then the applications.
        unregisterConfigHandler();
        if (configType == 1)
            unregisterAppHandler();
        else if (configType == 0)
            unregisterServiceHandler();
        unregisterAllApplications();
    }

    
    /**
     * Steps run in this order: factory instance, setParams, initComponents, configurationUpdated,
     * JSP registration, storing in the map. The application is passed to CPWebAccess only when all
     * of these succeed. The local appType comes from the configuration and hides the field.
     * Example: instance id 3 gives initComponents(type, "3") and map key Integer 3.
     */
    void createCPWebApplication(CPConfigurable configuration) {
        
        String appType = configuration.getType();
        int instanceId = configuration.getInstanceId();

        BaseWebApplication webApplication = webAppFactory.newInstance();

        try {
            if (Logger.isDebugOn())
                Logger.debug("Create Web Application for [" + appType + "," + instanceId + "]");
            
            webApplication.setParams(bc,
                                     appType,
                                     instanceId,
                                     configuration,
                                     this.jspAlias,
                                     this.group,
                                     this.resourceType,
                                     this.startIndex);

            webApplication.initComponents(appType, instanceId+"");

            webApplication.configurationUpdated();

            // Checked before put, so the JSP servlet is registered exactly when the first
            // application is added.
            if (webApplications.size() == 0)
                registerJSP();

            webApplications.put(new Integer(instanceId), webApplication);   


        }
        catch (Exception e) {
            Logger.error("FAILED to init CPWebApplication [" + appType + ", " + instanceId + "]", e);
            System.out.println("\r\nFAILED to init CPWebApplication [" + appType + ", " + instanceId + "]");
            e.printStackTrace();
            // Because put is the last statement in the try, any step that throws leaves the map
            // unchanged. The partly built application's components are released and it is never
            // registered.
            webApplication.releaseComponents();
            webApplication = null;
            return;
        }
        
        registerCPWebApplication(webApplication);

    }

    
    /**
     * Unknown instance ids are ignored. Components are released and the application is withdrawn
     * from CPWebAccess before it leaves the map, and the JSP servlet goes when the map becomes
     * empty.
     */
    void destroyCPWebApplication(int instanceId) {
        if (webApplications.containsKey(new Integer(instanceId))) {

            if (Logger.isDebugOn())
                Logger.debug("Destroy Web Application for [" + appType + "," + instanceId + "]");

            BaseWebApplication webApplication = (BaseWebApplication)webApplications.get(new Integer(instanceId));

            webApplication.releaseComponents();
            unregisterCPWebApplication(webApplication);
            webApplications.remove(new Integer(instanceId));
            
            if (webApplications.size() == 0)
                unregisterJSP();

            webApplication = null;
        }
    }

    
    void updateCPWebApplication(CPConfigurable configuration) {
        String appType = configuration.getType();
        int instanceId = configuration.getInstanceId();

        // Only instance ids already in the map are refreshed; any other id is just logged as an
        // error.
        if (webApplications.containsKey(new Integer(instanceId))) {

            if (Logger.isDebugOn())
                Logger.debug("Configuration updated for [" + appType + "," + instanceId + "]");

            BaseWebApplication webApplication = (BaseWebApplication)webApplications.get(new Integer(instanceId));

            webApplication.configurationUpdated();

        }
        else
            Logger.error("Received Configuration updated event is not for " + appType);
    }

    
    public void updateCPWebApplication() {
        // The no-argument form always targets the entry stored under instance id -1.
        Integer instanceId = new Integer(-1);
        
        if (webApplications.containsKey(instanceId)) {

            if (Logger.isDebugOn())
                Logger.debug("Configuration updated for [" + appType + "," + instanceId + "]");

            BaseWebApplication webApplication = (BaseWebApplication)webApplications.get(instanceId);

            webApplication.configurationUpdated();

        }
        else
            Logger.error("Received Configuration updated event is not for " + appType);
    }

    public void registerAllApplications() {
        // Service-based mode (0) does not create applications from WebAppActivator. A null array
        // from getApplications also creates nothing.
        if (this.configType == 0)
            return;

        
        CPConfigurable[] applications = WebAppActivator.getApplications(appType);
        if (applications != null) {
            if (Logger.isDebugOn())
                System.out.println("Create all CPWebApplications for " + appType + ": " + applications.length);

            for (int i = 0; i < applications.length; i++)
                createCPWebApplication(applications[i]);
        }
    }

    public void unregisterAllApplications() {
        if (this.configType == 0)
            return;

        if (Logger.isDebugOn())
            System.out.println("Destroy all CPWebApplications for " + appType);

        // Each element is destroyed by its own instance id, which removes it from the map and
        // unregisters the JSP servlet after the last one.
        Enumeration webApps = webApplications.elements();
        while (webApps.hasMoreElements()) {
            BaseWebApplication webApp = (BaseWebApplication)webApps.nextElement();
            destroyCPWebApplication(webApp.getInstanceId());
        }
    }


    
    private void registerConfigHandler() {

        configHandler = new ConfigHandler(this);


        // The handler receives Event Admin events on the topic "com/zennotec/config/" plus appType, set
        // through the event.topics property.
        String[] topic =
            new String[] { "com/zennotec/config/" + appType };

        Hashtable props = new Hashtable(2);
        props.put("event.topics", topic);

        if (Logger.isDebugOn())
            Logger.debug("Register CONFIGURATION handler for " + appType);

        // Registered under the EventHandler interface name so Event Admin delivers events for the
        // topic. The registration is kept so unregisterConfigHandler can withdraw it.
        configHandlerReg = bc.registerService(eventHandlerClass().getName(), configHandler, props);
    }

    
    private void unregisterConfigHandler() {
        // Withdraws the event registration before releasing the handler.
        if (configHandlerReg != null)
            configHandlerReg.unregister();

        if (configHandler != null) {
            configHandler.release();
            configHandler = null;
        }
    }

    
    private void registerServiceHandler() {
        // Created only once; a later call while a handler exists reuses it.
        if (serviceHandler == null) {
            if (Logger.isDebugOn())
                Logger.debug("Register SERVICE handler for " + appType);

            serviceHandler = new ServiceHandler(bc, this);
        }
    }

    
    private void unregisterServiceHandler() {
        if (serviceHandler != null) {
            serviceHandler.release();
            serviceHandler = null;
        }
    }

    
    private void registerAppHandler() {

        appHandler = new ApplicationHandler(this);

        // Same scheme as the configuration handler but on the app topic. For example, appType
        // "mail" gives com/zennotec/app/mail.
        String[] topic =
            new String[] { "com/zennotec/app/" + appType };

        Hashtable props = new Hashtable(2);
        props.put("event.topics", topic);

        if (Logger.isDebugOn())
          Logger.debug("Register APPLICATION handler for " + appType);

        appHandlerReg = bc.registerService(eventHandlerClass().getName(), appHandler, props);
    }

    
    private void unregisterAppHandler() {

        if (appHandlerReg != null)
            appHandlerReg.unregister();

        if (appHandler != null)
            appHandler = null;
    }

    /**
     * Without a current CPWebAccess service the application is neither registered nor queued.
     */
    private void registerCPWebApplication(CPWebApplication app) {
        if (this.webAccess != null) {
            if (Logger.isDebugOn())
                Logger.debug("Register CPWebApplication [" + app.getApplicationType() + ", " + app.getInstanceId() + "]");

            this.webAccess.registerCPWebApplication(app);
        }
    }

    private void unregisterCPWebApplication(CPWebApplication app) {
        if (this.webAccess != null) {
            if (Logger.isDebugOn())
                Logger.debug("Unregister CPWebApplication [" + app.getApplicationType() + ", " + app.getInstanceId() + "]");

            this.webAccess.unregisterCPWebApplication(app);
        }
    }


    
    private void registerJSP() {
        HttpService httpService = getHttpService();
        if (httpService != null) {
            try {
                // The alias combines group and jspAlias through WebAppActivator.getFullAlias, with
                // a new BJEHttpContext for each registration.
                httpService.registerServlet(WebAppActivator.getFullAlias(this.group, this.jspAlias), this.jsp, null, new BJEHttpContext());
                // Keeps the reference whose service usage stays open while the servlet is
                // registered, so unregisterJSP can release it.
                jspHttpServiceRef = httpServiceRef;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the usage taken by getHttpService is released at once.
                bc.ungetService(httpServiceRef);
            }
        }
    }

    
    private void unregisterJSP() {
        // getHttpService takes a fresh usage of the HttpService, which the ungetService after the
        // try releases. The usage held since registerJSP is released separately through
        // jspHttpServiceRef.
        HttpService httpService = getHttpService();
        if (httpService != null) {
            try {
                httpService.unregister(WebAppActivator.getFullAlias(this.group, this.jspAlias));
            } catch (Exception e) {
                e.printStackTrace();
            }
            bc.ungetService(httpServiceRef);
        }
        if (jspHttpServiceRef != null) {
            bc.ungetService(jspHttpServiceRef);
            jspHttpServiceRef = null;
        }
    }

    
    /**
     * Looks up the current HttpService reference, stores it in httpServiceRef as a side effect and
     * gets the service, so each non-null result needs a matching ungetService by the caller.
     * Returns null when no HttpService is registered.
     */
    private HttpService getHttpService()
    {
        httpServiceRef = bc.getServiceReference(httpServiceClass().getName());
        if (httpServiceRef != null)
            return (HttpService)bc.getService(httpServiceRef);
        else
            return null;
    }


	static Class cpWebAccessClass;
	/**
	 * Loaded by name on the first call and cached in the static field. The same pattern backs
	 * eventHandlerClass and httpServiceClass.
	 */
	static Class cpWebAccessClass() {
		return (cpWebAccessClass != null) ? cpWebAccessClass : (cpWebAccessClass = classForName("com.zennotec.cp.app.web.CPWebAccess"));
	}
	
	
	static Class eventHandlerClass;
	static Class eventHandlerClass() {
		return (eventHandlerClass != null) ? eventHandlerClass : (eventHandlerClass = classForName("org.osgi.service.event.EventHandler"));
	}
	
	
	static Class httpServiceClass;
	static Class httpServiceClass() {
		return (httpServiceClass != null) ? httpServiceClass : (httpServiceClass = classForName("org.osgi.service.http.HttpService"));
	}

	/**
	 * A missing class is turned into a NoClassDefFoundError carrying the original message.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException unwrapped) {
			throw new NoClassDefFoundError(unwrapped.getMessage());
		}
	}
}
