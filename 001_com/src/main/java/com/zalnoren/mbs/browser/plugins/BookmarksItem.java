/*
 * Declares a bookmark entry as a title and a URL, each with a getter and setter.
 */
package com.zalnoren.mbs.browser.plugins;

public interface BookmarksItem {
    void setTitle(String title);
    String getTitle();
    void setURL(String URL);
    String getURL();
}
