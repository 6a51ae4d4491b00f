package com.zalnoren.mbs.browser.plugins;

import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.menu.PMenuItem;

/**
 * addMenuItem returns the item it created, and that item is the handle later given to
 * removeMenuItem.
 */
public interface BrowserPopUpMenu {
    /**
     * Adds a MenuItem to the plugin popup menu
     * @param title the title of the menu item
     * @param modifier the value that will be returned from PMenuItem.getModifiers
     * @param actionListener the action listener that will react on the action of the added menu item
     * @return the added menu item 
     */
    public PMenuItem addMenuItem(String title, int modifier, ActionListener actionListener);

    /**
     * Removes the used PMenuItem instance from the plugin popup
     * @param pMenuItem the PMenuItem instance to be removed
     */
    public void removeMenuItem(Action pMenuItem);
}
