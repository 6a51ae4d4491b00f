/*
 * Creates the logger used by the network code. getLog first builds the framework-backed log
 * implementation by reflection, passing the bundle context and the log name. If any Exception
 * occurs, it builds the plain implementation from the category alone. The resolved Class objects
 * for BundleContext and String are cached in static fields that both paths share.
 */
package com.zalnoren.mprm.net.impl;

import java.lang.reflect.Constructor;

import org.osgi.framework.BundleContext;

/**
 * A wrapper class for log methods. Depending on the environment it will
 * instantiate an instance of the appropriate log class.
 *
 */
public abstract class Log {
  public abstract void debug(String string);

  public abstract void debug(String string, Throwable throwable);

  public abstract void warning(String string, Throwable throwable);

  public abstract void error(String string, Throwable throwable);

  public abstract void debugArray(String string, byte[] data);

  public abstract boolean isDebugOn();

  public abstract void close();

  public static Log getLog(BundleContext bc, String category, String name)
      throws Exception {
    try {
      // A ClassNotFoundException here is an Exception, so a missing framework class sends control
      // to the fallback below.
      Class logClass = Class.forName("com.zalnoren.mprm.net.impl.log.fw.LogImpl");
      Class contextParam = bundleContextClass != null ? bundleContextClass
          : (bundleContextClass = classForName("org.osgi.framework.BundleContext"));
      Class nameParam = stringClass != null ? stringClass
          : (stringClass = classForName("java.lang.String"));
      Constructor constr = logClass.getConstructor(new Class[] {contextParam,
          nameParam});
      Object[] constrParams = new Object[] {bc, name};
      return (Log) constr.newInstance(constrParams);
    } catch (Exception e) {
      // Framework log is not available, fall back to the plain log
      Class fallbackClass = Class.forName("com.zalnoren.mprm.net.impl.log.be.LogImpl");
      Class paramClass = stringClass != null ? stringClass
          : (stringClass = classForName("java.lang.String"));
      // Exceptions from the fallback construction are not caught here and reach the caller through
      // the throws clause.
      Constructor constr = fallbackClass.getConstructor(new Class[] {paramClass});
      Object[] constrParams = new Object[] {category};
      return (Log) constr.newInstance(constrParams);
    }
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      // Rethrowing as an Error means a missing class escapes the catch (Exception) in getLog
      // instead of triggering the fallback.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class bundleContextClass;
  static Class stringClass;
}
