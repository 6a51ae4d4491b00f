package com.zennotec.cp.app.web;

/**
 * The web access service: the pages register here to be offered to the browser.
 */
public interface CPWebAccess {

    public void registerCPWebApplication(CPWebApplication application);

    public void unregisterCPWebApplication(CPWebApplication application);
}
