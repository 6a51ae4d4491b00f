/*
 * Extends ComponentUI with the same three rectangle queries ButtonUI declares, plus two
 * preferred-size calculations specific to labels.
 */
package com.zalnoren.mgui.ui;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

public interface LabelUI extends ComponentUI {
    public Rectangle getIconRect(PComponent p);
    public Rectangle getTextRect(PComponent p);
    public Rectangle getTextIconRect(PComponent p);
    /**
     * Overloads ComponentUI.getPreferredSize, taking the icon, text, font and border insets
     * explicitly alongside the label.
     */
    public Dimension getPreferredSize(PLabel p, Image icon, String text, Font f, Insets borderInsets);
    /**
     * Takes a wrap width as well as the label.
     */
    public Dimension getPreferredWordwrapSize(PLabel p, int wrapWidth);
}
