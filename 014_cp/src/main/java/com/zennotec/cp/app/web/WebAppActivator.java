package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.Servlet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.welnetra.services.webfw.channel.Channel;
import org.welnetra.services.webfw.channel.ChannelException;
import org.welnetra.services.webfw.channel.ChannelServlet;
import org.welnetra.services.webfw.channel.ChannelsManager;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WResource;

/**
 * Activator of a web application bundle. The subclass sets the fields below in its start and
 * then calls super.start, which creates the {@link WebAppManager} of the application type.
 */
public abstract class WebAppActivator implements BundleActivator, WebAppFactory {

    /** The alias of the page servlet, without its group, e.g. "/pin". */
    protected String jspAlias;
    /** 0 system, 1 language, 2 application pages. */
    protected int group;
    protected String appType;
    protected String resourceType;
    /** The first component id of the page. */
    protected int startIndex;
    protected Servlet jsp;
    /** 0 single, 1 multi/single, 2 multi instance. */
    protected int instanceType;
    /** 0 configuration service, 1 managed service factory. */
    protected int configType;
    /** The pid of the log. */
    protected String pid;

    private WebAppManager manager = null;
    private Logger logger = null;

    /** The path of each group, by group number. */
    private static final String[] GROUP_PATHS = {"/web/system", "/web/lang", "/web/apps", null, "/web/pages"};

    public void start(BundleContext bc) throws Exception {
        logger = new Logger(bc, pid);
        manager = new WebAppManager(bc, configType, appType, this, jspAlias, jsp, group, resourceType, startIndex);
    }

    public void stop(BundleContext bc) throws Exception {
        if (manager != null) {
            manager.release();
            manager = null;
        }
        if (logger != null) {
            logger.close();
            logger = null;
        }
    }

    /**
     * @return the alias the page servlet is registered at, e.g. "/web/apps/pin" for group 2
     */
    public static String getFullAlias(int group, String jspAlias) {
        String path = (group >= 0 && group < GROUP_PATHS.length) ? GROUP_PATHS[group] : null;
        if (path == null) {
            path = "/web/" + group;
        }
        return path + jspAlias;
    }

    /**
     * Sends the changes of the widgets to the pages that show them: each channel subscribed to
     * such a page gets the widget as its session sees it.
     */
    public static void notifyChannel() {
        WComponent[] changed = WComponent.takeChanged();
        if (changed.length == 0) {
            return;
        }
        ChannelsManager channels = ChannelServlet.getChannelsManager();
        Vector touched = new Vector();
        for (int i = 0; i < changed.length; i++) {
            WComponent component = changed[i];
            if (!component.isChannelSupport()) {
                continue;
            }
            Enumeration pages = component.getAllPageAliases();
            while (pages != null && pages.hasMoreElements()) {
                Enumeration subscribed = channels.getSubscribedChannels((String) pages.nextElement());
                while (subscribed.hasMoreElements()) {
                    Channel channel = (Channel) subscribed.nextElement();
                    try {
                        channel.sendHTMLEvent(component.getUpdateScript(channel.getChannelID()));
                        if (!touched.contains(channel)) {
                            touched.addElement(channel);
                        }
                    } catch (ChannelException e) {
                        Logger.error("Failed to send to channel", e);
                    } catch (IllegalStateException e) {
                        // the channel was closed meanwhile
                    }
                }
            }
        }
        for (int i = 0; i < touched.size(); i++) {
            ((Channel) touched.elementAt(i)).flush();
        }
    }

    private static BundleContext getContext() {
        Bundle bundle = FrameworkUtil.getBundle(WebAppActivator.class);
        return bundle != null ? bundle.getBundleContext() : null;
    }

    /**
     * @return the CPConfigurable services of the application type (service property appType),
     *         or null when there is none
     */
    public static CPConfigurable[] getApplications(String appType) {
        return getConfigurables("(appType=" + appType + ")");
    }

    /**
     * @return the CPConfigurable service of the application type and instance (service property
     *         appId), else any of the application type, else null
     */
    public static CPConfigurable getCPConfigurable(String appType, int instanceId) {
        CPConfigurable[] found = getConfigurables("(&(appType=" + appType + ")(appId=" + instanceId + "))");
        if (found == null) {
            found = getApplications(appType);
        }
        return found == null ? null : found[0];
    }

    private static CPConfigurable[] getConfigurables(String filter) {
        BundleContext bc = getContext();
        if (bc == null) {
            return null;
        }
        try {
            ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
            if (refs == null || refs.length == 0) {
                return null;
            }
            Vector result = new Vector(refs.length);
            for (int i = 0; i < refs.length; i++) {
                Object service = bc.getService(refs[i]);
                bc.ungetService(refs[i]);
                if (service != null) {
                    result.addElement(service);
                }
            }
            return result.isEmpty() ? null : (CPConfigurable[]) result.toArray(new CPConfigurable[result.size()]);
        } catch (Exception e) {
            Logger.error("Failed to look up " + filter, e);
            return null;
        }
    }

    /**
     * @return the localized text of the key in the resources of the type, or null when there is
     *         none
     */
    public static String getLocaleString(String resourceType, String key) {
        return WResource.getString(resourceType, key);
    }
}
