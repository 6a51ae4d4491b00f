package com.zennotec.cp.app.imagemsg.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The Graphic Message Application activator.
 */
public class Activator extends ApplicationFactory
    implements BundleActivator, ServiceListener
{
  private static final String[] APP_TYPES = new String[] { "CP-GFXMSG" };

  BundleContext bc;
  private ServiceRegistration eventHandler;

  private static final String FILTER =
      "(objectClass=" + ApplicationManager.class.getName() + ")";

  /**
   * The status bar of the shell.
   */
  private KStatusBar sb = null;

  /**
   * The application management service if any.
   */
  private ApplicationManager appman = null;

  /**
   * The reference of the application management service held, if any.
   */
  private ServiceReference appmanRef = null;

  /**
   * The application wrapper.
   */
  private IMControl wrapper;

  /**
   * The full screen view created.
   */
  private IMFullScreenView sv;

  /**
   * The managed logger.
   */
  private Logger logger = null;

  /**
   * The storage path.
   */
  String storagePath;
  
  public void start(BundleContext context)
  {
    bc = context;

    logger = new com.zennotec.cp.app.imagemsg.impl.Logger(bc);

    // ----
    // Monitor the availability of an Application Manager.
    // ----
    try
    {
      // The listener is registered before the lookup below, so a manager that appears between the
      // two steps is still reported through serviceChanged.
      context.addServiceListener((ServiceListener) this, FILTER);
    }
    catch (InvalidSyntaxException iie)
    {
      // never thrown
    }

    ServiceReference ref = context.getServiceReference(ApplicationManager.class.getName());

    if (ref != null)
      appman = (ApplicationManager) context.getService(ref);
    appmanRef = ref;
    if (appman != null)
      sb = ((KShell) appman).getStatusBar();

    super.init(context);
    storagePath = context.getDataFile("").getPath();
  }

  /**
   * This bundle shall be stopped.
   * 
   * @param context context
   */
  public void stop(BundleContext context)
  {
    super.destroy(context);
    sb = null;
    wrapper = null;
    sv = null;
  	// Close and dispose the logger.
  	logger.close();
  	// The logger is set only in start, so stop must not run without a preceding start.
  	logger = null;
  	// Dispose variables.
  	bc = null;
  }

  /**
   * Implement the getApplicationTypes() method.
   * {@inheritDoc}
   */
  public String[] getApplicationTypes()
  {
    return APP_TYPES;
  }

  /**
   * Implement the createApplication() method.
   * {@inheritDoc}
   */  
  public KApplication createApplication(String applicationType, int dpBase)
  {
    for (int i = 0; i < APP_TYPES.length; i++)
    {
      if (APP_TYPES[i].equals(applicationType))
      {
        // createApplicationWrapper must have run first, or this throws NullPointerException.
        // Attaching the view also deletes any unsaved draft held by the wrapper.
        sv = new IMFullScreenView(wrapper);
        wrapper.setFullScreenView(sv);
        return sv;
      }
    }
    // Unknown application types yield null.
    return null;
  }

  /**
   * Implement the createApplicationWrapper() method.
   * {@inheritDoc}
   */  
  public ApplicationWrapper createApplicationWrapper(String applicationType,
      int dpBase)
  {
    // Only the most recent wrapper is kept, and createApplication attaches its view to that one.
    wrapper = new IMControl(applicationType, dpBase, this);
    return wrapper;
  }

  /**
   * Monitor the availability of application manager services.
   * @param event the service change event.
   */
  public void serviceChanged(final ServiceEvent event)
  {
    Object eventService;

    switch (event.getType())
    {
      case ServiceEvent.REGISTERED:
        eventService = bc.getService(event.getServiceReference());
        if (eventService instanceof ApplicationManager) {
          releaseAppman();
          appmanRef = event.getServiceReference();
          appman = (ApplicationManager) eventService;
          sb = ((KShell) appman).getStatusBar();
        }
        break;
      case ServiceEvent.MODIFIED:
        eventService = bc.getService(event.getServiceReference());
        if (eventService instanceof ApplicationManager) {
          releaseAppman();
          appmanRef = event.getServiceReference();
          appman = (ApplicationManager) eventService;
          sb = ((KShell) appman).getStatusBar();
        }
        break;
      case ServiceEvent.UNREGISTERING:
        eventService = bc.getService(event.getServiceReference());
        bc.ungetService(event.getServiceReference());
        // Only the removal of the manager currently held clears the status bar. Other managers
        // leaving are ignored.
        if (eventService.equals(appman)) {
          releaseAppman();
          appman = null;
          sb = null;
        }
        break;
    }
  }

  /**
   * Release the application management service held, if any.
   */
  private void releaseAppman()
  {
    if (appmanRef != null)
      bc.ungetService(appmanRef);
    appmanRef = null;
  }

  /**
   * Access to the status bar, used by the wrapper.
   * @return the shell status bar object used to create message notification.
   */
  public KStatusBar getStatusBar()
  {
    // This is null while no application manager is available, so callers must check.
    return sb;
  }
}
