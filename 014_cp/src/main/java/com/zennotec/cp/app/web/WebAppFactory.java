package com.zennotec.cp.app.web;

/**
 * Creates the web application of one configuration instance.
 */
public interface WebAppFactory {

    public BaseWebApplication newInstance();
}
