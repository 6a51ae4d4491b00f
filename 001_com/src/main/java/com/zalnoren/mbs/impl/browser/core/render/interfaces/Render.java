/*
 * Declares the operations a page renderer offers to the rest of the browser. These cover scroll
 * position and scrollability for each axis, a maximum width, adding and removing DOM nodes,
 * requesting layout updates and repaints, and text selection. It also covers scrolling to a node
 * and access to the components, body element and window the page is rendered into. The interface
 * holds no state of its own, so every behavior comes from the implementing class.
 */
package com.zalnoren.mbs.impl.browser.core.render.interfaces;

import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLImageElementImpl;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

public interface Render {
    
    /**
     * Three distinct codes, 0 to 2, for the adjustable visibility mode; callers pass these values
     * and implementations compare against them.
     */
    public final static int ADJUSTABLE_AUTOMATIC = 0;
    public final static int ADJUSTABLE_VISIBLE = 1;
    public final static int ADJUSTABLE_HIDDEN = 2;

    public void setHorizontalAdjustableValue(int value);
    
    public int getHorizontalAdjustableValue();
    
    public boolean isHorizontalScrollable();
    
    public void setVerticalAdjustableValue(int value);
    
    public int getVerticalAdjustableValue();
    
    public boolean isVerticalScrollable();
    
    public void setMaxWidth(int value);

    public int getMaxWidth();
    
    public void updateAdjustablesVisibility(boolean ajustablesSize);

    public void addNode(Node node);
    public void removeNode(Node node);
	public void updateImage(HTMLImageElementImpl img);
    
    public void needUpdate();
	public void needUpdate(HTMLRenderingElement re);
    public void checkForUpdate();

    public void repaintNode(Node node);
    public void repaintRectangle(Rectangle r);

    public void removeAllNodes();
    
    public boolean isLayoutAwaited();
    public void clearSelection();
    public void setSelectionBounds(int startX, int startY, int endX, int endY);
    
    /**
     * Unlike the other selection methods it returns a Node, which the implementation picks from
     * the selected index range.
     */
    public Node setSelectionBetweenIndexes(int start, int end, boolean takeAll);
    public void setSelectionAll();
    public void updateSelection();
    
    public void scrollToNode(Node node);
    
    public void setRenderContainerSize(int width, int height);
    
    public PComponent getRenderContainer();
    public PComponent getRenderClip();
    public PComponent getRenderView();
    
    public HTMLElementImpl getBody();
    public WindowImpl getFrameInfo();
    public String getFrameAsString();
    
    public void setSmallClip(boolean small);
    public void resetAllMinMaxWidth();
}
