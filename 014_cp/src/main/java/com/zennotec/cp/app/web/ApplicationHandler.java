package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Receives the application events of the manager's application type (com/zennotec/app/&lt;appType&gt;)
 * for the instance named by the event property "appId": an instance that exists gets a new web
 * application, one that is gone loses its web application.
 */
public class ApplicationHandler implements EventHandler {

    private WebAppManager manager;

    public ApplicationHandler(WebAppManager manager) {
        this.manager = manager;
    }

    public void handleEvent(Event event) {
        WebAppManager m = manager;
        if (m == null) {
            return;
        }
        int appId = ConfigHandler.getAppId(event);
        CPConfigurable configuration = null;
        CPConfigurable[] applications = WebAppActivator.getApplications(m.getAppType());
        for (int i = 0; applications != null && i < applications.length; i++) {
            if (applications[i].getInstanceId() == appId) {
                configuration = applications[i];
            }
        }
        m.destroyCPWebApplication(appId);
        if (configuration != null) {
            m.createCPWebApplication(configuration);
        }
    }
}
