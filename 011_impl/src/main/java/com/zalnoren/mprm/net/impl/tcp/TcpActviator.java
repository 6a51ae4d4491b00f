/*
 * Starts the TCP transport: it reads and clamps settings from system properties, has a subclass
 * build the TcpFactory over a pool of MTU-sized byte buffers, and registers that factory as a
 * ConnectionFactory for the "tcp" scheme. The factory is handed a Timer and a ThreadPoolManager
 * taken from the service registry, and a service listener keeps those hand-offs current as
 * services come and go. start must complete before serviceChanged runs, because the listener and
 * the helpers it calls use the factory and bundle context set there.
 */
package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle activator.
 *
 */
public abstract class TcpActviator implements BundleActivator, ServiceListener {
  protected BundleContext bc;
  protected TcpFactory factory;
  protected ServiceRegistration factoryReg;
  protected Log log;
  protected ServiceReference timerRef;
  protected ServiceReference threadPoolRef;

  public static final String LOG_CATEGORY = "GM.NET.TCP";

  public static final String LOG_NAME = "tcp";

  public static final String PORT_PROP = "mprm.tcp.port";
  public static final String MTU_PROP = "mprm.tcp.mtu";
  public static final String POOL_SIZE_PROP = "mprm.tcp.poolsize";
  public static final String PING_TIMEOUT_PROP = "gw.net.timeout";
  public static final String TCP_NO_DELAY = "mprm.tcp.nodelay";

  /**
   * Matches services registered under either the Timer or the ThreadPoolManager class name, with
   * fully qualified names in (|(objectClass=...)(objectClass=...)); serviceChanged relies on this
   * to treat any event that is not a Timer as a thread pool.
   */
  private static final String TRACKED_SERVICES_FILTER =
      new StringBuffer()
      .append("(|(objectClass=")
      .append(
          (TcpActviator.timerClass != null ? TcpActviator.timerClass : (TcpActviator.timerClass = classForName("com.zalnoren.util.timer.Timer"))).getName())
      .append(")")
      .append("(")
      .append("objectClass")
      .append("=")
      .append((TcpActviator.threadPoolManagerClass != null ? TcpActviator.threadPoolManagerClass : (TcpActviator.threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager"))).getName())
      .append("))")
      .toString();

  public void start(BundleContext bc) throws Exception {
    this.bc = bc;

    // The log is created first because setUpInteger reports clamped values through it.
    this.log = Log.getLog(bc, LOG_CATEGORY, LOG_NAME);
        
    int port =  setUpInteger("Port", PORT_PROP, 1502, 0, Integer.MAX_VALUE);
    int mtu = setUpInteger("MTU", MTU_PROP, 4096, 256, 16384);
    // The property is in seconds: the default 90 becomes 90000 ms, and a value of 10 is raised to
    // the minimum 30, giving 30000 ms.
    int pingTimeoutMillis = 1000 * setUpInteger("Ping timeout", PING_TIMEOUT_PROP, 90, 30, Integer.MAX_VALUE);
    int poolSize = setUpInteger("Object pool size", POOL_SIZE_PROP, 8, 2, Integer.MAX_VALUE);
    boolean tcpNoDelay = setUpBoolean(TCP_NO_DELAY, true);
    ObjectPool objectPool = createObjectPool(poolSize, mtu);

    // The factory must exist before getTimer and getThreadPool, which pass the services into it.
    this.factory = createTcpFactory(port, mtu, pingTimeoutMillis, tcpNoDelay, objectPool, this.log);
    
    getTimer(bc.getServiceReference((timerClass != null ? timerClass : (timerClass = classForName("com.zalnoren.util.timer.Timer"))).getName()));
    
    getThreadPool(bc.getServiceReference((threadPoolManagerClass != null ? threadPoolManagerClass : (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager"))).getName()));
    
    // Services already registered are picked up by the lookups above; the listener then handles
    // later registrations and removals.
    bc.addServiceListener(this, TRACKED_SERVICES_FILTER); 
    
    Dictionary props = new Hashtable(1);
    props.put("io.scheme", new String [] { "tcp"});
    this.factoryReg = bc.registerService((connectionFactoryClass != null ? connectionFactoryClass : (connectionFactoryClass = classForName("org.osgi.service.io.ConnectionFactory"))).getName(), this.factory, props);
  }

  public void stop(BundleContext context) {
    // factoryReg is set only at the end of start, so the factory is closed only if start got that
    // far.
    if (this.factoryReg != null) {
      this.factory.close();
      this.factoryReg.unregister();
    }
    
    this.log.close();
  }

  public void serviceChanged(ServiceEvent event) {
    ServiceReference ref = event.getServiceReference();

    switch (event.getType()) {
      case ServiceEvent.MODIFIED :
        break;

      case ServiceEvent.REGISTERED : {
          // Any REGISTERED event that is not a Timer is taken as a thread pool, since the filter
          // lets only these two kinds through; getTimer and getThreadPool ignore it if one is
          // already held.
          if (hasInterface(ref, timerClass != null ? timerClass : (timerClass = classForName("com.zalnoren.util.timer.Timer")))) {
            getTimer(ref);
          } else {
            getThreadPool(ref);
          }
          break;
      }

      case ServiceEvent.UNREGISTERING : {
          if (hasInterface(ref, timerClass != null ? timerClass : (timerClass = classForName("com.zalnoren.util.timer.Timer")))) {
            // Only the service in use is released; its ref is cleared so a later one is taken.
            if (ref.equals(this.timerRef)) {
              // The factory is told first so it stops using the Timer before the service is
              // released; no replacement is looked up here.
              this.factory.unsetTimer();
              this.bc.ungetService(ref);
              this.timerRef = null;
            }
          } else if (ref.equals(this.threadPoolRef)) {
            this.factory.unsetThreadPool();
            this.bc.ungetService(ref);
            this.threadPoolRef = null;
          }
          break;
      }
    }
  }

  /**
   * Obtain the TCP factory object
   */
  protected abstract TcpFactory createTcpFactory(int port, int mtu, int pingTimeoutMillis, boolean tcpNoDelay, ObjectPool objectPool, Log log) throws IOException ;
  
  /**
   * Obtain the object pool
   * 
   */
  protected ObjectPool createObjectPool(final int poolSize, final int mtu) {
    return new ObjectPool(new ObjectCreator() {
                            public Object getInstance() throws Exception {
                              // Each pooled object is a new byte array of exactly mtu bytes, for
                              // example 4096 with the default MTU.
                              return new byte [mtu];
                            }
                          }, poolSize, poolSize, poolSize);
  }

  private void getTimer(ServiceReference ref) {
    // Only the first non-null reference is kept; later calls do nothing until the UNREGISTERING
    // branch clears timerRef.
    if (this.timerRef != null || ref == null) {
      return;
    }
    
    this.timerRef = ref;
    Timer timer = (Timer) this.bc.getService(this.timerRef);
    this.factory.setTimer(timer);
  }
  
  private void getThreadPool(ServiceReference ref) {
    if (this.threadPoolRef != null || ref == null) {
      return;
    }
    
    this.threadPoolRef = ref;
    ThreadPoolManager tp = (ThreadPoolManager) this.bc.getService(this.threadPoolRef);
    this.factory.setThreadPool(tp);
  }  

  private boolean hasInterface(ServiceReference ref, Class intf) {
    if (ref == null || intf == null) {
      return false;
    }

    // The framework stores the registered class names under objectClass as a String array; the
    // match is by exact class name.
    String[] objectClasses = (String[]) ref.getProperty("objectClass");
    String intfName = intf.getName();

    for (int i = 0; i < objectClasses.length; ++i) {
      if (intfName.equals(objectClasses[i])) {
        return true;
      }
    }
    return false;
  }

  protected int setUpInteger(String prop, String propertyName, int defaultValue, int min, int max) {
    // Integer.getInteger returns the default when the property is missing or is not a valid
    // integer; out-of-range values are clamped with a warning, so an MTU of 100 becomes 256.
    int i = Integer.getInteger(propertyName, defaultValue).intValue();
    if (i < min) {
        this.log.warning(new StringBuffer().append(prop).append(" ").append(i).append(" is smaller than the allowed minimum of ").append(min).append(". Using allowed minimum instead.").toString(), null);
      i = min;
    } else if (i > max) {
        this.log.warning(new StringBuffer().append(prop).append(" ").append(i).append(" is larger than the allowed maximum of ").append(max).append(". Using allowed maximum instead.").toString(), null);
      i = max;
    }
    
    return i;
  }
  
  protected boolean setUpBoolean(String propertName, boolean defaultValue) {
    String value = System.getProperty(propertName);
    // A property that is set is parsed with Boolean semantics, so any value other than "true"
    // (ignoring case), such as "yes", yields false rather than the default.
    return (value != null) ? (new Boolean(value)).booleanValue() : defaultValue;
  }
  
  static Class timerClass;
  static Class threadPoolManagerClass;
  static Class connectionFactoryClass;


  /**
   * Converts a missing class into NoClassDefFoundError, so the lookup can run inside field
   * initializers and expressions without a checked exception.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
