/*
 * Extends ComponentUI with three queries for a button's icon, text and combined icon-text
 * rectangles.
 */
package com.zalnoren.mgui.ui;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Rectangle;

public interface ButtonUI extends ComponentUI {
    public Rectangle getIconRect(PComponent button);
    public Rectangle getTextRect(PComponent button);
    public Rectangle getTextIconRect(PComponent button);
}
