/*
 * Menu item marked as a separator, backed by an empty default action.
 */
package com.zalnoren.mgui.menu;

public class PMenuSeparator extends PMenuItem {

    public PMenuSeparator() {
        this.separator = true;
    }
}
