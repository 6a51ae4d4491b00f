package com.zalnoren.mgui.tab;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.gfx.Image;

/**
 * <code>TabRenderer</code> is abstract class that can
 * be used to render data for the appropriate tab in
 * <code>PTabScroll</code> and <code>PTabbedPane</code>.
 * <p>
 * Inner rendering of tab is totally guaranteed by the
 * implementation of this class.
 *  
 */
public abstract class TabRenderer extends AbstractButton {

    /**
     * Constant indicating that the tab is currently not selected.
     */
    public final static int TAB_UNSELECTED = 0;

    /**
     * Constant indicating that the tab is not currently "pressed".
     */
    public final static int TAB_UNPRESSED = 1;

    /**
     * Constant indicating that the tab is currently "pressed".
     */
    public final static int TAB_PRESSED = 2;

    /**
     * Must return instance of an <code>TabRenderer</code> subclass. 
     * The new returned instance must represent the chosen tab (described by its parameters),
     * which will be placed in the PTabScroll that is passed as the first argument.
     * Tab icon, caption, selection, placement, etc, can be obtained from the
     * supplied parameters.
     * <p>
     * 
     * @param tabScroll -
     *            The PTabScroll this renderer should be prepared for.
     * @param tabText -
     *            A string to display as the content of the tab.
     * @param currentIndex -
     *            The index of the current tab being created.
     * @param isSelected -
     *            true if the current tab should be prepared selected.
     * @param placeAt -
     *            The place of the tab (top bottom left or right).
     * @param iconImage -
     *            The icon image to display as the content of the tab
     * @return a new instance of TabRenderer
     */
    public abstract TabRenderer getTabRendererInstance(PTabScroll tabScroll,
            final Object tabText, final int currentIndex, final boolean isSelected, final int placeAt,
            final Image iconImage);

    /**
     * Get the selected or unselected state of the renderer.
     * <p>
     * 
     * @return true if this renderer is selected.
     */
    public abstract boolean isTabSelected();
    
    /**
     * Sets the selected or unselected state of the renderer.
     * It can change either the rendering or the state of the instance.
     * <p>
     * 
     * @param isSelected -
     *            The value indicating whether the tab is selected.
     */
    public abstract void setTabSelected(boolean isSelected);

}
