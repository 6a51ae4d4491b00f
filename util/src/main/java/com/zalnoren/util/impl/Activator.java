/*
 * Creates the timer and the thread pool when the bundle starts and registers each as an OSGi
 * service under its interface name, with no properties. On stop it withdraws both registrations
 * and then closes the objects. The fields carry the instances and registrations from start to
 * stop.
 */
package com.zalnoren.util.impl;

import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.threadpool.ThreadPoolManagerImpl;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the Timer and ThreadPoolManager services of the util bundle.
 */
public class Activator implements BundleActivator {

  private TimerImpl timer;
  private ThreadPoolManagerImpl threadPool;
  private ServiceRegistration timerReg;
  private ServiceRegistration threadPoolReg;

  public void start(BundleContext bc) throws Exception {
    timer = new TimerImpl();
    timerReg = bc.registerService(Timer.class.getName(), timer, null);
    threadPool = new ThreadPoolManagerImpl();
    threadPoolReg = bc.registerService(ThreadPoolManager.class.getName(), threadPool, null);
  }

  public void stop(BundleContext bc) throws Exception {
    // Unregistering comes first so no bundle can look up a closed timer, which drops
    // notifications, or a closed pool, whose executor rejects new jobs.
    timerReg.unregister();
    threadPoolReg.unregister();
    timer.close();
    threadPool.close();
  }
}
