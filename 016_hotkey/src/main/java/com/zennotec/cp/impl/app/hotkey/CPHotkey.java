/*
 * Turns hotkey events into screen navigation. On construction the object registers itself as a
 * configurable (appType CP-SYS-HKEY, appId -1) and as an event handler. Each event's integer "key"
 * selects the configuration child "KEY<key>", whose $LINK_TYPE and $LINK_ID go to the shell's
 * showScreen. The shell is looked up through the ApplicationManager service on every event, and
 * clear() removes both registrations and disposes the configurable.
 */
package com.zennotec.cp.impl.app.hotkey;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class CPHotkey extends DefaultCPConfigurable implements EventHandler {
    public static final String APP_TYPE = "CP-SYS-HKEY";
	private BundleContext bc = null;
	private ServiceRegistration cpHotkeyConfigReg = null;
	private ServiceRegistration hotkeyHandlerReg = null;
	
    /**
     * Constructor
     * @param bc
     */
    public CPHotkey(BundleContext bc) {
        // The -1 here matches the appId property published in register().
        super(APP_TYPE, -1, false);
        this.bc = bc;
        register();
    }
    
    /**
     * Handle hotkey events
     * @param event the event
     */
    public void handleEvent(Event event) {
        try {
            if (Logger.isDebugOn()) {
                Logger.debug("Received hotkey event...");
            }
            // A missing "key" property is ignored; a non-Integer value throws ClassCastException,
            // which the catch below prints.
            Integer keyObj = (Integer)event.getProperty("key");
            if (keyObj != null) {
                proccessHotkeyEvent(keyObj.intValue());
            }
        } catch (Exception e) {
            // Exceptions are printed rather than thrown back to the event dispatcher; Errors such
            // as the NoClassDefFoundError from loadClass are not caught here.
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.sys.config.DefaultCPConfigurable#configurationUpdated()
     */
    protected void configurationUpdated() {
    }
    
    /**
     * Clear all resources
     */
    public void clear() {
        unregister();
    }
    
    private static final int DEFAULT_BITMASK = 30;
    
    private void register() {
        Dictionary props = new Hashtable(2);
        props.put("appType", APP_TYPE);
        // These properties identify this configurable with the same type and id passed to the
        // super constructor.
        props.put("appId", new Integer(-1));

        // register as CP configurable
        this.cpHotkeyConfigReg = bc.registerService((configurableClass == null ?
        configurableClass = loadClass("com.zennotec.cp.sys.config.CPConfigurable") : 
        configurableClass).getName(), this, props);
        
        // register as hotkey event handler
        Dictionary props2 = new Hashtable(2);
        // Only events on the "com/zennotec/hotkey" topic are delivered here.
        props2.put("event.topics", new String[]{"com/zennotec/hotkey"});
        // The class is loaded by name once and cached in a static field; only its name is used as
        // the service interface.
        this.hotkeyHandlerReg = bc.registerService((eventHandlerClass == null ?
        eventHandlerClass = loadClass("org.osgi.service.event.EventHandler") : 
        eventHandlerClass).getName(), this, props2);
    }
    
    private void unregister() {
        // Fields are nulled after unregistering so a second call skips the unregister calls.
        if (cpHotkeyConfigReg != null) {
            cpHotkeyConfigReg.unregister();
            cpHotkeyConfigReg = null;
        }
        if (this.hotkeyHandlerReg != null) {
            hotkeyHandlerReg.unregister();
            hotkeyHandlerReg = null;
        }
        super.dispose();
    }
    
    private void proccessHotkeyEvent(int key) {
        // Without a configuration root no hotkey can be resolved, so the event is dropped without
        // logging.
        if (super.root == null) return;
        
        if (Logger.isDebugOn()) {
            Logger.debug("Process hotkey: " + key);
        }

    	com.zennotec.cp.app.shell.KShell shell = getKShellService();
    	if (shell == null) {
            if (Logger.isDebugOn()) {
                Logger.debug("No Shell service. Skip hotkey event");
            }
        	return;
        }

        // For example key 3 looks up child "KEY3"; a key without a child is treated as disabled.
        ConfigNode hotkeyConfig = super.root.getChild("KEY" + key);
        if (hotkeyConfig == null) {
            Logger.error("Hotkey '" + key + "' is not enabled. Skip hotkey event");
            return;
        }
        
        String linkType;
        int linkId;
        try {
            linkType = (String)hotkeyConfig.getProperty("$LINK_TYPE");
            // A missing $LINK_ID yields a NullPointerException and a wrong type a
            // ClassCastException; both are caught and the screen is not shown.
            linkId = ((Integer)hotkeyConfig.getProperty("$LINK_ID")).intValue();
        } catch (Exception e) {
            Logger.error("Failed to get hotkey '" + key + 
            "'  configuration properties. Reason: " + e.getMessage());
            return;
        }
        
        if (Logger.isDebugOn()) {
            Logger.debug("Show screen: " + linkType + " " + linkId);
        }
        
        shell.showScreen(linkType, linkId);
    }
    
    private com.zennotec.cp.app.shell.KShell getKShellService() {
        ServiceReference serviceRef = bc.getServiceReference(
                (appManagerClass == null ?
                appManagerClass = loadClass("com.zennotec.cp.app.appmodel.ApplicationManager") : 
                appManagerClass).getName());
        if (serviceRef != null) {
            ApplicationManager appManager = (ApplicationManager)bc.getService(serviceRef);
            // The service is released right after it is obtained, so the returned object is used
            // without an outstanding service reference.
            bc.ungetService(serviceRef);
            // The ApplicationManager service object must also implement KShell, otherwise this
            // cast throws and handleEvent catches it.
            return (com.zennotec.cp.app.shell.KShell)appManager;
        }
        return null;
    }
    
    // cached class objects, loaded on first use
    static Class configurableClass, eventHandlerClass, appManagerClass;
    
    /**
     * Helper method
     * @param className the class name
     * @return the class object
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an Error, so callers need not declare it; during
            // construction it propagates out of the constructor.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
