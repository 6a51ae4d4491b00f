package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Receives the configuration events of the manager's application type
 * (com/zennotec/config/&lt;appType&gt;) and reloads the web application of the changed instance,
 * named by the event property "appId" (-1 when absent).
 */
public class ConfigHandler implements EventHandler {

    private WebAppManager manager;

    public ConfigHandler(WebAppManager manager) {
        this.manager = manager;
    }

    public void handleEvent(Event event) {
        WebAppManager m = manager;
        if (m == null) {
            return;
        }
        CPConfigurable configuration = WebAppActivator.getCPConfigurable(m.getAppType(), getAppId(event));
        if (configuration != null) {
            m.updateCPWebApplication(configuration);
        }
    }

    static int getAppId(Event event) {
        Object id = event.getProperty("appId");
        if (id instanceof Number) {
            return ((Number) id).intValue();
        }
        if (id != null) {
            try {
                return Integer.parseInt(id.toString());
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    public void release() {
        manager = null;
    }
}
