package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * This interface is implemented by components used 
 * together with PViewport. The interface allows an 
 * accurate and flexible control over determining the viewport's 
 * layout. Even more it participates in determining whether viewport's 
 * scroll bars should appear during the layout.
 */

public interface Scrollable {

    /**
     * Returns the preferred size of the viewport for a view
     * component. This is most often the same as 
     * getPreferredSize().
     *
     * @return The preferred size of the viewport.
     * @see PComponent#getPreferredSize()
     */
    
    public Dimension getScrollableSize();
    
    /**
     * Components that display logical rows or columns should compute the scroll
     * increment that will completely expose one block of rows or columns,
     * depending on the value of orientation.
     * <p>
     * Scrolling containers, like PViewport, will use this method each time 
     * the viewport is scrolled.
     *
     * @param visibleRect The view area visible within the viewport.
     * @param orientation Either PUIConstants.HORIZONTAL or PUIConstants.VERTICAL
     * @return The "block" increment for scrolling in the specified direction.
     *         This value should always be positive.
     * @see PScrollBar#setBlockIncrement(int)
     */
    
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation);

    /**
     * Return true if a viewport should always force the width of this Scrollable
     * to match the width of the viewport.  For example a normal
     * text view that supported line wrapping would return true here, since it
     * would be undesirable for wrapped lines to disappear beyond the right
     * edge of the viewport.  Note that returning true for a Scrollable
     * whose ancestor is a PScrollPane effectively disables horizontal scrolling.
     * <p>
     * Scrolling containers, like PViewport, will use this method each time
     * they are validated. 
     *
     * @return True if a viewport should force the Scrollable's width to match its own.
     */
    
    public boolean getScrollableFitsWidth(int orientation);
    
    /**
     * Return true if a viewport should always force the height of this
     * Scrollable to match the height of the viewport.  For example a
     * columnar text view that flowed text in left to right columns
     * could effectively disable vertical scrolling by returning
     * true here.
     * <p>
     * Scrolling containers, like PViewport, will use this method each time
     * they are validated. 
     *
     * @return True if a viewport should force the Scrollable's height to match its own.
     */

    public boolean getScrollableFitsHeight(int orientation);

    /**
     * Components that display logical rows or columns should compute 
     * the scroll increment that will completely expose one new row
     * or column, depending on the value of orientation.  Ideally,
     * components should handle a partially exposed row or column by
     * returning the distance required to completely expose the item.
     * <p>
     * Scrolling containers, like PViewport, will use this method each time 
     * the viewport is scrolled.
     *
     * @param visibleRect The view area visible within the viewport
     * @param orientation Either PUIConstants.HORIZONTAL or PUIConstants.VERTICAL
     * @return The "unit" increment for scrolling in the specified direction.
     *         This value should always be positive.
     * @see PScrollBar#setUnitIncrement(int)
     */
   
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation);  
}
