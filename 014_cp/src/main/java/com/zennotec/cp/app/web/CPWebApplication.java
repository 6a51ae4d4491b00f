package com.zennotec.cp.app.web;

/**
 * A page of the web access, registered with {@link CPWebAccess}.
 */
public interface CPWebApplication {

    /**
     * @return the alias of the page with its instance, e.g. "/web/apps/pin?iId=-1"
     */
    public String getAlias();

    /**
     * @return the group of the page (0 system, 1 language, 2 applications, 4 screens)
     */
    public int getGroup();

    public int getPreferedPosition();

    public String getApplicationType();

    public int getInstanceId();
}
