package com.zalnoren.mgui.ui;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;

/**
 * Defines the delegate for UI rendering, changing the look and feel for a respective
 * component. The delegate methods <code>update()</code>, <code>paint()</code>
 * <code>getPreferredSize()</code>, <code>getMaximumSize()</code>,
 * <code>getMinimumSize()</code>, or <code>contains()</code> may be empty
 * implemented if they are not used in the delegate instance.
 *
 * @see ComponentUIImpl
 */
public interface ComponentUI {

    /**
     * ComponentUIImpl treats x and y as relative to the component's own origin.
     */
    public boolean contains(PComponent p, int x, int y);
    public Dimension getMinimumSize(PComponent p);
    public Dimension getMaximumSize(PComponent p);
    public Dimension getPreferredSize(PComponent p);
    /**
     * installUI and uninstallUI are called when this delegate is attached to and removed from a
     * component.
     */
    public void installUI(PComponent p);
    public void paint(Graphics g, PComponent p);
    public void uninstallUI(PComponent p);
    public void update(Graphics g, PComponent p);
}
