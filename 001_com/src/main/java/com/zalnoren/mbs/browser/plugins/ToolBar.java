/*
 * Declares a toolbar whose buttons are added with a name, tooltip, listener, two ints and normal
 * and pressed images, given as Image objects or strings, removed by name, plus three boolean
 * appearance flags.
 */
package com.zalnoren.mbs.browser.plugins;

import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Image;

public interface ToolBar {
    PButton addButton(String name, String toolTipText, ActionListener actionListener, int l, int t, Image normalImage, Image pressedImage);

    PButton addButton(String name, String toolTipText, ActionListener actionListener, int l, int t, String normalImage, String pressedImage);

    void removeButton(String name);

    public boolean isUsedBgImage();

    public boolean isUsedButtonBorders();

    public boolean isUsedLogoBg();
}
