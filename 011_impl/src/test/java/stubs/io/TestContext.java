/*
 * Implements BundleContext through a dynamic proxy whose invoke dispatches on the method name.
 * Registrations are kept as entries in a vector. Each entry gets its own ServiceReference and
 * ServiceRegistration proxies, backed by the same property table, and registering or unregistering
 * fires events to the listeners whose filter matches. Lookups select entries by objectClass and an
 * optional LDAP filter. Methods not handled answer false, 0 or null.
 */
package stubs.io;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Test stand-in for the framework's BundleContext: an in-memory service registry with service
 * listeners and filters, enough to start the bundle activators of 010 and 011 in one JVM.
 */
public class TestContext implements InvocationHandler {
  /**
   * One Entry per registration, in registration order; getServiceReference therefore yields the
   * earliest matching service.
   */
  private final Vector services = new Vector();
  /**
   * Each element is {listener, Filter or null}.
   */
  private final Vector listeners = new Vector();
  /**
   * Source of service.id, counting up from 1.
   */
  private long nextId = 1;

  public static BundleContext create() {
    return (BundleContext) Proxy.newProxyInstance(TestContext.class.getClassLoader(),
        new Class[] {BundleContext.class}, new TestContext());
  }

  public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
    String n = m.getName();
    if (n.equals("registerService")) {
      // Accepts either form of registerService: one class name or an array of them.
      String[] classes = a[0] instanceof String ? new String[] {(String) a[0]} : (String[]) a[0];
      return register(classes, a[1], (Dictionary) a[2]);
    } else if (n.equals("getServiceReference")) {
      ServiceReference[] refs = find((String) a[0], null);
      // find returns null rather than an empty array when nothing matches, hence the check before
      // taking the first.
      return refs == null ? null : refs[0];
    } else if (n.equals("getServiceReferences") || n.equals("getAllServiceReferences")) {
      return find((String) a[0], (String) a[1]);
    } else if (n.equals("getService")) {
      Entry e = entry((ServiceReference) a[0]);
      return e == null ? null : e.service;
    } else if (n.equals("ungetService")) {
      return Boolean.TRUE;
    } else if (n.equals("addServiceListener")) {
      // The filter is parsed once here. An invalid filter string fails the call with the exception
      // from createFilter.
      Filter f = a.length > 1 && a[1] != null ? FrameworkUtil.createFilter((String) a[1]) : null;
      listeners.addElement(new Object[] {a[0], f});
      return null;
    } else if (n.equals("removeServiceListener")) {
      // Runs backwards so that removing an element does not skip the next one. It removes every
      // entry of that listener, compared by identity.
      for (int i = listeners.size() - 1; i >= 0; i--) {
        if (((Object[]) listeners.elementAt(i))[0] == a[0]) {
          listeners.removeElementAt(i);
        }
      }
      return null;
    } else if (n.equals("createFilter")) {
      return FrameworkUtil.createFilter((String) a[0]);
    } else if (n.equals("getProperty")) {
      return System.getProperty((String) a[0]);
    } else if (n.equals("getBundle")) {
      // Builds a new bundle proxy on each call. Only getSymbolicName is answered ("test");
      // everything else gives null.
      return Proxy.newProxyInstance(TestContext.class.getClassLoader(), new Class[] {Bundle.class},
          new InvocationHandler() {
            public Object invoke(Object bundle, Method bm, Object[] ba) {
              return bm.getName().equals("getSymbolicName") ? "test" : null;
            }
          });
    } else if (n.equals("hashCode")) {
      // Proxy identity stands in for hashCode and equals, so the context can be a key in a hash
      // map.
      return Integer.valueOf(System.identityHashCode(proxy));
    } else if (n.equals("equals")) {
      return Boolean.valueOf(proxy == a[0]);
    } else if (n.equals("toString")) {
      return "TestContext";
    }
    Class r = m.getReturnType();
    // A proxy may not return null for a primitive result, so boolean, long and int get false or 0.
    // Other results get null.
    return r == boolean.class ? Boolean.FALSE : r == long.class ? Long.valueOf(0)
        : r == int.class ? Integer.valueOf(0) : null;
  }

  private ServiceRegistration register(String[] classes, Object service, Dictionary props) {
    final Entry e = new Entry();
    e.service = service;
    // Copies the caller's properties into a table of the entry's own. objectClass and service.id
    // are set after the copy, so they replace any given values.
    e.props = new Hashtable();
    if (props != null) {
      for (Enumeration k = props.keys(); k.hasMoreElements();) {
        Object key = k.nextElement();
        e.props.put(key, props.get(key));
      }
    }
    e.props.put("objectClass", classes);
    e.props.put("service.id", Long.valueOf(nextId++));
    // The reference reads the entry's live table, so getProperty returns whatever the entry holds
    // at the time of the call.
    e.ref = (ServiceReference) Proxy.newProxyInstance(TestContext.class.getClassLoader(),
        new Class[] {ServiceReference.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] a) {
            String n = m.getName();
            if (n.equals("getProperty")) {
              return e.props.get(a[0]);
            } else if (n.equals("getPropertyKeys")) {
              return e.props.keySet().toArray(new String[0]);
            } else if (n.equals("hashCode")) {
              return Integer.valueOf(System.identityHashCode(proxy));
            } else if (n.equals("equals")) {
              return Boolean.valueOf(proxy == a[0]);
            } else if (n.equals("compareTo")) {
              // Every pair of references compares as equal, so sorting leaves them in their given
              // order.
              return Integer.valueOf(0);
            }
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        });
    // Stored before the event fires, so a listener that looks the service up in its callback finds
    // it.
    services.addElement(e);
    fire(ServiceEvent.REGISTERED, e);
    return (ServiceRegistration) Proxy.newProxyInstance(TestContext.class.getClassLoader(),
        new Class[] {ServiceRegistration.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] a) {
            if (m.getName().equals("unregister")) {
              // UNREGISTERING fires while the entry is still stored, so listeners can still get
              // the service before it goes.
              fire(ServiceEvent.UNREGISTERING, e);
              services.removeElement(e);
            } else if (m.getName().equals("getReference")) {
              return e.ref;
            }
            return null;
          }
        });
  }

  private ServiceReference[] find(String clazz, String filter) throws Exception {
    Filter f = filter == null ? null : FrameworkUtil.createFilter(filter);
    Vector found = new Vector();
    // Works on a snapshot, so registrations made by other threads or callbacks do not disturb the
    // loop.
    Object[] all = services.toArray();
    for (int i = 0; i < all.length; i++) {
      Entry e = (Entry) all[i];
      // A null class matches every entry. The filter is matched against all properties,
      // objectClass and service.id included.
      if ((clazz == null || java.util.Arrays.asList((String[]) e.props.get("objectClass")).contains(clazz))
          && (f == null || f.match(e.props))) {
        found.addElement(e.ref);
      }
    }
    return found.isEmpty() ? null : (ServiceReference[]) found.toArray(new ServiceReference[0]);
  }

  private Entry entry(ServiceReference ref) {
    Object[] all = services.toArray();
    for (int i = 0; i < all.length; i++) {
      if (((Entry) all[i]).ref == ref) {
        return (Entry) all[i];
      }
    }
    return null;
  }

  private void fire(int type, Entry e) {
    // Snapshot, so a listener may add or remove listeners during its callback.
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      Object[] l = (Object[]) ls[i];
      if (l[1] == null || ((Filter) l[1]).match(e.props)) {
        ((ServiceListener) l[0]).serviceChanged(new ServiceEvent(type, e.ref));
      }
    }
  }

  static class Entry {
    Object service;
    Hashtable props;
    ServiceReference ref;
  }
}
