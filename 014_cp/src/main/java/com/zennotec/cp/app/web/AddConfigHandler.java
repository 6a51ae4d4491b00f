package com.zennotec.cp.app.web;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Passes the events of the additional configuration topics of a web application to it.
 */
public class AddConfigHandler implements EventHandler {

    private BaseWebApplication application;

    public AddConfigHandler(BaseWebApplication application) {
        this.application = application;
    }

    public void handleEvent(Event event) {
        BaseWebApplication app = application;
        if (app != null) {
            app.additionalConfigurationUpadated(event.getTopic());
        }
    }

    public void release() {
        application = null;
    }
}
