/*
 * Declares what a web application manager exposes: its type, its mode and bulk application
 * lifecycle calls.
 */
package com.zennotec.cp.app.web;

public interface WebAppService {

    public String getAppType();
    public boolean isServiceType();
    public void registerAllApplications();
    public void unregisterAllApplications();
    public void updateCPWebApplication();
}
