package com.zennotec.cp.impl.app.web.cfpages;

import com.zennotec.cp.impl.app.web.cfpages.wgui.CFContainer;
import com.zennotec.cp.impl.app.web.cfpages.wgui.CFProperty;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Vector;

import org.osgi.framework.ServiceReference;

/**
 * Builds one cf page per screen of the panel (the CP-WELCOME and CP-CS applications): a
 * {@link CFContainer} with a user level row for the screen, for each floor of its plan, each
 * page of its swap screen and each room of its room screen, and registers it with the web
 * access as a {@link CFPagesCPWebApplication} under its own web instance id (1, 2, ...).
 */
public class CFPagesManager {

  public static final String WELCOME = "CP-WELCOME";
  public static final String CS = "CP-CS";

  private Vector pages = new Vector();
  private Vector webApplications = new Vector();
  private Vector serviceRefs = new Vector();

  /** A cf page; gives the manager access to the release of its widgets. */
  private static class Page extends CFContainer {
    Page(Vector cfProperties, String instanceId) {
      super(cfProperties, instanceId);
    }

    void dispose() {
      destroy();
    }
  }

  public CFPagesManager() {
    create();
  }

  /**
   * Builds the pages again, e.g. after the user levels changed.
   */
  public synchronized void update() {
    release();
    create();
  }

  private synchronized void create() {
    ServiceReference[] refs = null;
    try {
      refs = Activator.bc.getServiceReferences(Activator.getCPConfigurableClass().getName(), null);
    }
    catch (Exception e) {
      Logger.error("Failed to get the applications", e);
    }
    int webInstanceId = 1;
    for (int i = 0; refs != null && i < refs.length; i++) {
      Object appType = refs[i].getProperty("appType");
      Object service = Activator.bc.getService(refs[i]);
      if (appType == null || !(service instanceof DefaultCPConfigurable)
          || !(WELCOME.equals(appType) || appType.toString().startsWith(CS))) {
        Activator.bc.ungetService(refs[i]);
        continue;
      }
      DefaultCPConfigurable configuration = (DefaultCPConfigurable)service;
      Vector properties = createProperties(configuration);
      if (properties.isEmpty()) {
        Activator.bc.ungetService(refs[i]);
        continue;
      }
      serviceRefs.addElement(refs[i]);
      pages.addElement(new Page(properties, "" + webInstanceId));
      CFPagesCPWebApplication webApplication = new CFPagesCPWebApplication(
          configuration.getType(), configuration.getInstanceId(), webInstanceId);
      webApplications.addElement(webApplication);
      if (Activator.webAccess != null) {
        Activator.webAccess.registerCPWebApplication(webApplication);
      }
      webInstanceId++;
    }
  }

  /*
   * A plan gives one row per floor; a swap or room screen a row for itself and one per page or
   * room; any other screen one row.
   */
  private Vector createProperties(DefaultCPConfigurable configuration) {
    Vector properties = new Vector();
    String appType = configuration.getType();
    int appId = configuration.getInstanceId();
    ConfigNode root = configuration.getConfig();
    if (root == null) {
      return properties;
    }
    ConfigNode plan = root.getChild("PLAN");
    if (plan != null && plan.getChildrenCount() > 0) {
      byte type = WELCOME.equals(appType) ? CFProperty.CP_WELCOME_PLAN_TYPE : CFProperty.CP_CS_PLAN_TYPE;
      addChildren(properties, configuration, plan, "FLOOR", type);
      return properties;
    }
    properties.addElement(new CFProperty(configuration, CFProperty.STANDART_TYPE, appType, appId, -1));
    addChildren(properties, configuration, root.getChild("SWAP"), "PAGE", CFProperty.CP_CS_SWAP_TYPE);
    addChildren(properties, configuration, root.getChild("ROOM"), "ROOM", CFProperty.CP_CS_ROOM_TYPE);
    return properties;
  }

  private void addChildren(Vector properties, DefaultCPConfigurable configuration, ConfigNode parent,
      String prefix, byte type) {
    for (int i = 0; parent != null && i < parent.getChildrenCount(); i++) {
      String name = parent.getChildAt(i).getName();
      if (name.startsWith(prefix)) {
        try {
          int index = Integer.parseInt(name.substring(prefix.length()));
          properties.addElement(new CFProperty(configuration, type, configuration.getType(),
              configuration.getInstanceId(), index));
        }
        catch (NumberFormatException e) {
          Logger.error("Not a page: " + name);
        }
      }
    }
  }

  /**
   * Unregisters the pages from the web access and releases their widgets.
   */
  public synchronized void release() {
    for (int i = 0; i < webApplications.size(); i++) {
      if (Activator.webAccess != null) {
        Activator.webAccess.unregisterCPWebApplication((CFPagesCPWebApplication)webApplications.elementAt(i));
      }
    }
    webApplications.removeAllElements();
    for (int i = 0; i < pages.size(); i++) {
      ((Page)pages.elementAt(i)).dispose();
    }
    pages.removeAllElements();
    for (int i = 0; i < serviceRefs.size(); i++) {
      Activator.bc.ungetService((ServiceReference)serviceRefs.elementAt(i));
    }
    serviceRefs.removeAllElements();
  }
}
