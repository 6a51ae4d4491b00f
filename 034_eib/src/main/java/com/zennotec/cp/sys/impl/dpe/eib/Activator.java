/*
 * Connects a KNX group communication component to an OSGi framework. On start it builds a group
 * address filter, wraps it in a communicator and a configurator, and publishes all three as
 * services. It then tracks a data link, an event admin and, only when createCU is set, a DPT
 * mapper. Existing services and later REGISTERED events both go through addingService, and
 * UNREGISTERING events go through removedService; both re-initialize the filter with whatever is
 * currently bound. The static context is shared with getTimer, which therefore works only between
 * start and stop.
 */
package com.zennotec.cp.sys.impl.dpe.eib;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.lib.KNXRouterStat;
import com.zalnoren.mbs.services.knx.dpt.mapper.DPTMapper;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Activator.
 * Used for initializing, registering and starting the 
 * EIBCommunicator.
 */
public class Activator implements BundleActivator, ServiceListener, Constants, ManagedService {

    /**
     * Read once when the class loads, and only the exact string "true" enables it. Because FILTER
     * is built from it during class initialization, changing the property later has no effect on
     * which services are tracked.
     */
    public static boolean createCU = "true".equals(System.getProperty("bje.dpe.cu"));

    /**
     * Matches any DataLink except the one with the group address filter PID, which this bundle
     * registers itself, so the filter is never bound as its own data link. It also matches
     * EventAdmin, and DPTMapper only when createCU is true.
     */
    private static final String FILTER =
        "(|"
            
        + "(&(" + Constants.OBJECTCLASS + "=com.zalnoren.mbs.services.knx.layerData.DataLink)"
            
        + "(!(service.pid=bje.sys.dpe.eib.gafilter)))"
        
        + (createCU
            ?"(" + Constants.OBJECTCLASS + "=com.zalnoren.mbs.services.knx.dpt.mapper.DPTMapper)"
            :"")
        
        + "(" + Constants.OBJECTCLASS + "=" + EventAdmin.class.getName() + "))";
    
    /**
     * Addresses config key.
     */
    public static String[] ADDRESS_CONFIG_KEY = {"BJE DPE EIB Communicator", "addresses_config"};

    /**
     * Config PID
     */
    public static final String CONFIG_PID = "bje.sys.dpe.eib.config";
    
    /**
     * Group Address Filter PID
     */
    public static final String GAFILTER_PID = "bje.sys.dpe.eib.gafilter";

    /**
     * Static so that getTimer can reach it; it is assigned in start and set back to null in stop.
     */
    private static BundleContext bc;

    private EventAdmin eventAdmin;
    
    /**
     * At most one data link is bound at a time, and dLinkRef keeps its reference so removedService
     * can tell whether an unregistration concerns it; the other two reference fields serve the
     * same purpose.
     */
    private DataLink dLink;
    private ServiceReference dLinkRef;
    private ServiceReference eventAdminRef;
    private DPTMapper dptMapper;
    private ServiceReference dptMapperRef;
    
    private EIBCommunicator eibComm;
    private EIBConfigurator configurator;
    
    private GroupAddressFilter grAddrFilter;


    protected static EIBCommLog log;

    protected static String KNX_TYPE = "knx";

    public void start(BundleContext bc) throws Exception {

        this.bc = bc;
        // Must come before any debug output, because the static debug methods use the log without
        // a null check and only isDebugOn tolerates a missing log.
        log = new EIBCommLog(bc);

        if ( EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL) ) {
            EIBCommLog.debug(EIBCommLog.DPE_EIBCOMM, EIBCommLog.EIB_INIT_LEVEL,
                "\nSTARTING EIB_COMMUNICATOR!!!");
        }

        Hashtable props = new Hashtable();
        
        props = new Hashtable();
        props.put(Constants.SERVICE_PID, Activator.CONFIG_PID);
        // The registered updated method ignores the dictionary, so configuration pushed to
        // CONFIG_PID changes nothing here.
        bc.registerService(ManagedService.class.getName(), this, props);

        props = new Hashtable(2);
        props.put(Constants.SERVICE_PID,GAFILTER_PID);
        
        grAddrFilter = new GroupAddressFilter();
        // The filter is published as a DataLink under GAFILTER_PID, which is the PID FILTER
        // excludes.
        bc.registerService(DataLink.class.getName(), grAddrFilter, props);

        String[] topics = {"com/zalnoren/mbs/services/knx/layerData/FrameEvent"};
        props = new Hashtable(2);
        props.put(EventConstants.EVENT_TOPIC, topics);
        props.put("communicator.type", KNX_TYPE);
        
        eibComm = new EIBCommunicator(grAddrFilter);
        // The communicator receives FrameEvent topics as an event handler and is also published
        // under the protocol communicator interface, tagged with communicator.type "knx".
        bc.registerService(new String[]{
            EventHandler.class.getName(),
            "com.zennotec.cp.sys.dpe.DPProtocolCommunicator"
        },eibComm, props);

        configurator = new EIBConfigurator(eibComm, grAddrFilter, bc);

        bc.registerService(KNXRouterStat.class.getName(), configurator, null);
        
        props = new Hashtable();
        topics = new String[] {"com/zalnoren/mbs/services/knx/layerData/ConnectEvent", 
                               "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent",
                               "com/zennotec/fwh/lan-up", 
                               "com/zennotec/fwh/wlan-up"
        };
        props.put("appType", "CP-EIB");
        props.put("appId", new Integer(-1));
        props.put(EventConstants.EVENT_TOPIC, topics);
        
        // The same configurator object is registered a second time, now for connect/disconnect and
        // LAN/WLAN-up events and as a configurable with appId -1.
        bc.registerService(new String[] {EventHandler.class.getName(), 
                                         CPConfigurable.class.getName()
        }, 
        configurator, props);

        // The listener is added before existing references are queried, so a service registered in
        // between is not missed. A service seen twice is skipped, because addingService binds a
        // kind only while its field is null.
        bc.addServiceListener(this, FILTER);

        ServiceReference[] refs = bc.getServiceReferences(null,FILTER);
        for (int i=0;refs != null && i<refs.length;i++) {

            addingService(refs[i]);
        }
    }

    /**
     * The service is ungot right after being fetched and the object is still returned; null means
     * no Timer is registered. It requires start to have run, because bc is null otherwise.
     */
    public static Timer getTimer() {
                
        ServiceReference ref = bc.getServiceReference(Timer.class.getName());
        
        if ( ref != null ) {
            Timer t = (Timer)bc.getService(ref);
            
            bc.ungetService(ref);
            
            return t;
        }
        
        return null;
    }
    
    public void stop(BundleContext bc) throws Exception {

        // The three components are released before the log is closed, so any logging during
        // release still has a log.
        configurator.release();
        eibComm.release();
        grAddrFilter.release();
        
        if ( EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL) ) {
            EIBCommLog.debug(EIBCommLog.DPE_EIBCOMM, EIBCommLog.EIB_INIT_LEVEL,
                "\nEIB_COMMUNICATOR IS STOPED!!!");
        }

        log.close();
        
        log = null;
        
        bc = null;
    }

    /**
     * Only REGISTERED and UNREGISTERING are handled; MODIFIED events are ignored even if they
     * change the properties FILTER checks.
     */
    public synchronized void serviceChanged(ServiceEvent event) {

        ServiceReference ref = event.getServiceReference();

        switch (event.getType()) {
        case ServiceEvent.REGISTERED:
            addingService(ref);
            break;

        case ServiceEvent.UNREGISTERING:
            removedService(ref);
            break;
        }
    }

    /**
     * Tests the kinds in order: data link, then mapper, then event admin. It binds the first match
     * whose field is still empty, so a second DataLink is ignored while one is bound.
     */
    private synchronized void addingService(ServiceReference ref) {
        
        boolean manualActivate = false;
        
        if ( ref != null ) {
        
            if ( dLink == null && isService(ref, DataLink.class.getName())) {
    
                dLink = (DataLink)bc.getService(ref);
                dLinkRef = ref;
                if ( EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL) ) {
                    EIBCommLog.debug(EIBCommLog.DPE_EIBCOMM, EIBCommLog.EIB_INIT_LEVEL,
                        "\nAdding New DataLink Service: " + ref);
                }
                
                // Only a data link whose driver.type equals this value is handed to the
                // configurator. Any other driver type, or a missing property, leaves the
                // configurator untouched and makes the filter pass all traffic.
                if ("mbs.knx.datalink.weinzierl.fpid".equals(ref.getProperty("driver.type")) ) {
                    configurator.setDataLink(dLink);
                }
                else {
                    manualActivate = true;
                }
            }
            
            else if ( dptMapper == null && isService(ref, DPTMapper.class.getName()) && createCU) {
                // This branch is reached only with createCU true; the mapper is then used at once
                // to map CUs.
                dptMapper = (DPTMapper)bc.getService(ref);
                dptMapperRef = ref;
                
                if ( EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL) ) {
                    EIBCommLog.debug(EIBCommLog.DPE_EIBCOMM, EIBCommLog.EIB_INIT_LEVEL,
                        "\nAdding New DPTMapper Service: " + ref);
                }
                
                configurator.mapCUs(dptMapper);
            }
            
            else if ( eventAdmin == null && isService(ref, EventAdmin.class.getName())) {
                
                eventAdmin = (EventAdmin)bc.getService(ref);
                eventAdminRef = ref;
                
                if ( EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL) ) {
                    EIBCommLog.debug(EIBCommLog.DPE_EIBCOMM, EIBCommLog.EIB_INIT_LEVEL,
                        "\nAdding New EventAdmin Service: " + ref);
                }
                eibComm.ea = eventAdmin;
            }
        }
        
        // Runs on every call, even for a null or non-matching reference, so the filter always gets
        // the current pair, either of which may be null.
        grAddrFilter.init(dLink, eventAdmin);
        
        if ( manualActivate ) {
            // Runs after init, so the unconditional pass-through is set on the already
            // re-initialized filter.
            grAddrFilter.alwaysAllowTraffic();
        }
    }

    /**
     * A field is cleared only if its stored reference equals the departing one, so unregistering
     * an unbound second DataLink changes nothing.
     */
    private void removedService(ServiceReference ref) {
        
        if ( ref != null ) {
        
            if ( dLink != null && ref.equals(dLinkRef) && isService(ref, DataLink.class.getName())) {
    
                bc.ungetService(ref);
                dLink = null;
                dLinkRef = null;
                
                if ( EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL) ) {
                    EIBCommLog.debug(EIBCommLog.DPE_EIBCOMM, EIBCommLog.EIB_INIT_LEVEL,
                        "\nEIBGroupCommunicator Service UNGET: " + ref);
                }
                
                // Called whatever the removed link's driver type was, even if setDataLink was
                // never called for it.
                configurator.setDataLink(null);
            }
            
            else if ( dptMapper != null && ref.equals(dptMapperRef) && isService(ref, DPTMapper.class.getName())) {
                
                bc.ungetService(ref);
                dptMapper = null;
                dptMapperRef = null;
                
                if ( EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL) ) {
                    EIBCommLog.debug(EIBCommLog.DPE_EIBCOMM, EIBCommLog.EIB_INIT_LEVEL,
                        "\nDPTMapper Service UNGET: " + ref);
                }
            }
            
            else if ( eventAdmin != null && ref.equals(eventAdminRef) && isService(ref, EventAdmin.class.getName())) {
                
                bc.ungetService(ref);
                eventAdmin = null;
                eventAdminRef = null;
                eibComm.ea = null;
                
                if ( EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL) ) {
                    EIBCommLog.debug(EIBCommLog.DPE_EIBCOMM, EIBCommLog.EIB_INIT_LEVEL,
                        "\nEventAdmin Service UNGET: " + ref);
                }
            }
        }
        
        grAddrFilter.init(dLink, eventAdmin);
        
        // Runs after any removal, not only the mapper's, whenever CU mapping is enabled and no
        // mapper is bound.
        if ( createCU && dptMapper == null) {
            configurator.unmapCUs();
        }
    }

    /**
     * Scans the objectClass array, so a service registered under several interfaces matches any
     * one of them.
     */
    private static boolean isService(ServiceReference ref, String serviceName) {
        
        String[] classes = (String[])ref.getProperty(Constants.OBJECTCLASS);
        
        int size = classes.length;
        for (int i=0; i<size; i++) {
            if (serviceName.equals(classes[i])) {
                return true;
            }
        }
        
        return false;
    }
    
    public void updated(Dictionary dict) { }
}
