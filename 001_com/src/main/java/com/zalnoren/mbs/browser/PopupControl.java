package com.zalnoren.mbs.browser;

/**
 * Consulted with the url, name and features of each window open request.
 */
public interface PopupControl {
    /*
     * Accepts or not the window open request
     * @param url
     * @param name
     * @param features
     * @return
     */
    public boolean accept(String url, String name, String features);
       
    public BrowserView findView(String url, String name);
}
