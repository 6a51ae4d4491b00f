/*
 * Brings up the shell and config store first, registers a SimpleLogin only when none exists at
 * start, and then tracks HttpService. Each HttpService gets four servlets sharing one
 * BJEHttpContext. If a registration fails, all four aliases are undone and the service is not
 * tracked. CPWebAccess is registered on the first success and withdrawn when a tracked HttpService
 * goes away. On stop, closing the tracker removes the servlets before the shell stops.
 */
package com.zennotec.cp.impl.app.web;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.wgui.BJEHttpContext;
import com.zennotec.cp.impl.app.shell.ShellActivator;
import com.zennotec.cp.impl.app.web.jsp.Main;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.welnetra.services.webfw.channel.ChannelServlet;
import org.welnetra.services.wgui.WEventServlet;

/**
 * Starts the web access: while an HttpService is present it serves the frames, the Main page, the
 * widget event servlet and the channel behind the web access login, and registers the
 * CPWebAccess service the web applications wait for. The panel's shell and config store, which
 * live in the same bundle, start and stop with it.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

    private BundleContext bc;
    private ServiceTracker tracker;
    /**
     * The same object serves the pages and is the CPWebAccess service, so applications registered
     * through the service appear in its index page.
     */
    private final WebAccess webAccess = new WebAccess();
    private ServiceRegistration loginReg;
    private ServiceRegistration webAccessReg;
    private final ShellActivator shell = new ShellActivator();

    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        shell.start(bc);
        // This check runs only at start. A SimpleLogin registered later does not replace this one.
        if (bc.getServiceReference(SimpleLogin.class.getName()) == null) {
            loginReg = bc.registerService(SimpleLogin.class.getName(), new WebAccessLogin(), null);
        }
        tracker = new ServiceTracker(bc, HttpService.class.getName(), this);
        tracker.open();
    }

    public void stop(BundleContext bc) throws Exception {
        // Closing the tracker calls removedService for each tracked HttpService, so the servlets
        // and CPWebAccess are gone before the shell stops.
        tracker.close();
        shell.stop(bc);
        if (loginReg != null) {
            loginReg.unregister();
            loginReg = null;
        }
    }

    /**
     * Returning null leaves the service untracked, so removedService never runs for it. That is
     * why the service is released here on failure.
     */
    public Object addingService(ServiceReference ref) {
        HttpService http = (HttpService) bc.getService(ref);
        HttpContext context = new BJEHttpContext();
        try {
            http.registerServlet(WebAccess.ALIAS, webAccess, null, context);
            http.registerServlet(WebAccess.MAIN_ALIAS, new Main(), null, context);
            http.registerServlet(WEventServlet.ALIAS, new WEventServlet(), null, context);
            http.registerServlet(WebAccess.CHANNEL_ALIAS, new ChannelServlet(WebAccess.CHANNEL_ALIAS), null, context);
        } catch (Exception e) {
            e.printStackTrace();
            // The aliases are undone in reverse order. An alias that was never registered makes
            // unregister throw IllegalArgumentException, which is ignored.
            String[] aliases = {WebAccess.CHANNEL_ALIAS, WEventServlet.ALIAS, WebAccess.MAIN_ALIAS, WebAccess.ALIAS};
            for (int i = 0; i < aliases.length; i++) {
                try {
                    http.unregister(aliases[i]);
                } catch (IllegalArgumentException iae) {
                }
            }
            bc.ungetService(ref);
            return null;
        }
        // Only the first HttpService that succeeds registers CPWebAccess. Later ones find
        // webAccessReg already set.
        if (webAccessReg == null) {
            webAccessReg = bc.registerService(CPWebAccess.class.getName(), webAccess, null);
        }
        return http;
    }

    public void modifiedService(ServiceReference ref, Object service) {
    }

    public void removedService(ServiceReference ref, Object service) {
        if (webAccessReg != null) {
            webAccessReg.unregister();
            webAccessReg = null;
        }
        HttpService http = (HttpService) service;
        String[] aliases = {WebAccess.CHANNEL_ALIAS, WEventServlet.ALIAS, WebAccess.MAIN_ALIAS, WebAccess.ALIAS};
        for (int i = 0; i < aliases.length; i++) {
            try {
                http.unregister(aliases[i]);
            } catch (IllegalArgumentException e) {
            }
        }
        bc.ungetService(ref);
    }
}
