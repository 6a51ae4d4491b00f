/*
 * Answers BundleContext calls through a dynamic proxy backed by a list of entries, each holding
 * the service's names, the service object and its properties. register adds an entry and builds a
 * ServiceReference proxy that reads those properties. It keeps the reference under "fake.ref" and,
 * once store is set, passes a CPConfigurable reference to store.addingService. getServiceReference
 * and getService find an entry by name or by that reference, and unregister removes it.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.sys.config.CPConfigurable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * A service registry for the tests: a BundleContext that keeps the services registered through
 * it, and hands each CPConfigurable to the configuration store as its tracker would.
 */
class FakeContext implements InvocationHandler {

  /**
   * Each entry is {List of names, service, Dictionary of properties}. Lookups scan in registration
   * order, so the earliest match wins.
   */
  final Vector<Object[]> services = new Vector<Object[]>();
  /**
   * Null until a test sets it; services registered before that are never passed to the store.
   */
  ConfigStore store;

  BundleContext context() {
    return (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {BundleContext.class}, this);
  }

  ServiceReference register(String[] names, Object service, Dictionary props) {
    // A null property table is replaced, so getProperty and the "fake.ref" entry always have a
    // Dictionary to use.
    final Object[] entry = {Arrays.asList(names), service, props != null ? props : new Hashtable()};
    services.add(entry);
    ServiceReference ref = (ServiceReference) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {ServiceReference.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getName().equals("getProperty")) {
              return ((Dictionary) entry[2]).get(args[0]);
            }
            // equals and hashCode work by identity, matching the == comparison that find uses.
            if (m.getName().equals("equals")) {
              return Boolean.valueOf(proxy == args[0]);
            }
            return m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy)) : null;
          }
        });
    ((Dictionary) entry[2]).put("fake.ref", ref);
    // Only the first name is checked, so a service registered under several names reaches the
    // store only when CPConfigurable comes first.
    if (store != null && names[0].equals(CPConfigurable.class.getName())) {
      store.addingService(ref);
    }
    return ref;
  }

  private Object[] find(Object key) {
    for (Object[] entry : services) {
      // Matches a class name, as getServiceReference(String) passes, or the reference itself, as
      // getService(ServiceReference) passes.
      if (((List) entry[0]).contains(key) || ((Dictionary) entry[2]).get("fake.ref") == key) {
        return entry;
      }
    }
    return null;
  }

  public Object invoke(Object proxy, Method m, Object[] args) {
    String name = m.getName();
    if (name.equals("registerService")) {
      // registerService has a single-name form and a names-array form; both become an array here.
      String[] names = args[0] instanceof String ? new String[] {(String) args[0]} : (String[]) args[0];
      final ServiceReference ref = register(names, args[1], (Dictionary) args[2]);
      return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ServiceRegistration.class},
          new InvocationHandler() {
            public Object invoke(Object p, Method rm, Object[] a) {
              if (rm.getName().equals("unregister")) {
                // For an entry already removed, find returns null, and Vector.remove(null) then
                // removes nothing because no entry is null.
                services.remove(find(ref));
              }
              return rm.getName().equals("getReference") ? ref : null;
            }
          });
    }
    if (name.equals("getServiceReference")) {
      Object[] entry = find(args[0]);
      return entry != null ? ((Dictionary) entry[2]).get("fake.ref") : null;
    }
    if (name.equals("getService")) {
      Object[] entry = find(args[0]);
      return entry != null ? entry[1] : null;
    }
    if (name.equals("ungetService")) {
      // Reports success without counting uses.
      return Boolean.TRUE;
    }
    // Every other BundleContext method, such as getBundle or getProperty, returns null.
    return null;
  }
}
