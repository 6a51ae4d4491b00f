package com.zalnoren.mbs.impl.browser.core.render.interfaces;

import com.zalnoren.mbs.impl.browser.core.render.ContainerGeometry;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

public interface HTMLRenderingElement extends Node {
    public final static String ALIGN_NONE = "none";
    public final static String ALIGN_LEFT = "left";
    public final static String ALIGN_RIGHT = "right";
    public final static String ALIGN_CENTER = "center";
    public final static String ALIGN_MIDDLE = "middle";
 
    public final static String VALIGN_NONE = "none";
    public final static String VALIGN_TOP = "top";
    public final static String VALIGN_BOTTOM = "bottom";
    public final static String VALIGN_CENTER = "center";
    public final static String VALIGN_MIDDLE = "middle";
    public final static String VALIGN_SUB = "sub";
    public final static String VALIGN_SUPER = "super";
    
    public final static String VISIBILITY_VISIBLE = "visible";
    public final static String VISIBILITY_HIDDEN = "hidden";
    
    public final static String DISPLAY_NONE = "none";
    
    public final static String POSITION_STATIC = "static";
    public final static String POSITION_ABSOLUTE = "absolute";
    public final static String POSITION_RELATIVE = "relative";
    public final static String POSITION_FIXED = "fixed";
    
    public final static String BORDER_STYLE_NONE = "none";
    public final static String BORDER_STYLE_HIDDEN = "hidden";
    public final static String BORDER_STYLE_DOTTED = "dotted";
    public final static String BORDER_STYLE_DASHED = "dashed";
    public final static String BORDER_STYLE_SOLID = "solid";
    public final static String BORDER_STYLE_DOUBLE = "double";    
    public final static String BORDER_STYLE_GROOVE = "groove";
    public final static String BORDER_STYLE_RIDGE = "ridge";
    public final static String BORDER_STYLE_INSET = "inset";
    public final static String BORDER_STYLE_OUTSET = "outset";
    public final static String BORDER_STYLE_TABLE = "table";
    
    public final static String CLEAR_LEFT = "left";
    public final static String CLEAR_RIGHT = "right";
    public final static String CLEAR_ALL = "all";    
    public final static String CLEAR_BOTH = "both";
    
    
    
    public static final int INT_BORDER_STYLE_NONE = 0;
    public static final int INT_BORDER_STYLE_HIDDEN = 1;
    public static final int INT_BORDER_STYLE_SOLID = 2;
    public static final int INT_BORDER_STYLE_DOUBLE = 3;
    public static final int INT_BORDER_STYLE_DOTTED = 4;
    public static final int INT_BORDER_STYLE_DASHED = 5;
    public static final int INT_BORDER_STYLE_GROOVE = 6;
    public static final int INT_BORDER_STYLE_RIDGE = 7;
    public static final int INT_BORDER_STYLE_INSET = 8;
    public static final int INT_BORDER_STYLE_OUTSET = 9;
    public static final int INT_BORDER_STYLE_TABLE = 10;    

	/**
	 * Method called for finding width and tries to set 
	 * size and position
	 * @param parent the parent
	 */
	public void layoutElement(ContainerGeometry parent);
	
	/**
	 * Tries to set size and position and alignment in same
	 * width as before.
	 * @return the node to continue with or null if
	 * whole subtree should go on
	 */
	public Node tryLayoutInSameSize();
	
    /**
     * Imports some identifications to the element's child.
     * Used for example, if we updating a cell but some
     * another cell in same row has changed its height
     * we need to import the new height ident 
     * to above childs of that cell
     * @param parent the parent
     * @param child the child
     * @param firstId the id where to start
     * @param lastId the last id (inclusive)
     */
    public void importIdentsFromParentToChild(ContainerGeometry parent, ContainerGeometry child, int firstId, int lastId);

    /**
     * Exports some identifications from the element's child.
     * Used for example, 
     * if we updating a cell but some
     * another cell in same row has changed its height
     * we need to give the new height ident to parent row
     * @param parent the parent
     * @param child the child
     * @param firstId the id where to start
     * @param lastId the last id (inclusive)
     */    
    public void exportIdentsFromChildToParent(ContainerGeometry parent, ContainerGeometry child, int firstId, int lastId);
    
    /**
     * Called on end of layouting the deepest container
     * to align the last row 
     * @param lastRow the last row node
     * @param parent the parent container
     */
    public void alignLastRow(Node lastRow, ContainerGeometry parent);
	
	/**
	 * Paints the element
	 * @param g - the graphics to paint on
	 * @param clip - visual part of the page that will be painted
	 */
	public void paintElement(Graphics g, Rectangle clip);

    public void paintDownlineBackgroundColor(Graphics g, Color c);
    public Image getBackgroundImage();
    public void paintDownlineBackgroundImage(Graphics g, Image img, Rectangle clip);
   
	/**
	 * sets element left edge
	 * @param x element left edge
	 */
	public void setElementLeft(int x);
   
	/**
	 * set element top edge
	 * @param y element top edge
	 */	
	public void setElementTop(int y);
	
	/**
	 * set element coords
	 * @param x element left edge
	 * @param y element top edge
	 */	
	public void setElementLocation(int x, int y);
	
	/**
	 * set element width
	 * @param width element width
	 */	
	public void setElementWidth(int width);
	
	/**
	 * set element height
	 * @param height element height
	 */	
	public void setElementHeight(int height);
	
	/**
	 * set element width height
	 * @param width element width
	 * @param height element height
	 */	
	public void setElementSize(int width, int height);
	
	/**
	 * set element size and location
	 * @param x element left edge
	 * @param y element top edge
	 * @param width element width
	 * @param height element height
	 */	
	public void setElementBounds(int x, int y, int width, int height);


    public void recalculateElementBoundsWithStaticChilds(ContainerGeometry parent);

    /**
	 * @return Element's left edge
	 */
	public int getElementLeft();
   
	/**
	 * @return Element's top edge
	 */
	public int getElementTop();
	
	/**
	 * @return Element's width
	 */
	public int getElementWidth();
	
	/**
	 * @return Element's height
	 */
	public int getElementHeight();
	
	/**
	 * fill bounds with values of element coords and size
	 * @param bounds bounds object to be filled
	 */	
	public void getElementBounds(Rectangle bounds);
	
	/**
	 * Moves the element <tt>dx</tt> pixels along X
	 * and <tt>dy</tt> pixels along Y
	 * @param dx 
	 * @param dy
	 */
	public void moveElement(int dx, int dy);
	public void moveElement2(int dx, int dy);

    /**
     * Moves only static and relative elements
     * @param dx
     * @param dy
     */
    public void moveElementStaticOrRelative(int dx, int dy);
    public void moveElementStaticOrRelative2(int dx, int dy);


    public boolean isElementIntersecting(Rectangle region);
	
	/**
	 * @param x
	 * @param y
	 * @return Is point <x, y> inside element contour
	 */
	public boolean isElementInside(int x, int y);
	
	public boolean isElementBefore(int x, int y);
	
	public boolean isElementAfter(int x, int y);
	
	public boolean hasSelection();
	
	public void clearSelection();
	
	public void setSelectionBounds(int x1, int y1, int x2, int y2);
	
	public void setSelectionAll();
    
    public boolean getNeedUpdateSelection();

    public boolean isFloat();
    
    public int getFloatType();
    
    public void setFloatType(int Float);
    
    public int getHorAlign();

    public void setHorAlign(int horAlign);

    public int getVerAlign();

    public void setVerAlign(int verAlign);
    
    public void createEventFromAttr();
	
	public void resetUpdateFromCSS();
	
	public void updateFromCSS(ContainerGeometry container);
	
	public void propertyChange(int propertyId, String oldValue, String newValue);    

    public boolean getDisplayType();

    public boolean getVisibilityType();

    public int getPositionType();

    public int getZIndex();

    public int getElementMostRight();

    public int getElementMostBottom();

    public boolean canReceiveFocus();

    public void setFocused(boolean focus, boolean doAction);

    public boolean getNoWrap();

    public void setNoWrap(boolean noWrap);

    public boolean getBeginAtCurrentRow();

    public void setBeginAtCurrentRow(boolean beginAt);

        
    public Node getFirstNonInlineChild();
    public Node getLastNonInlineChild();
    public boolean canAlign();
    
    public boolean isDisplayBlock();
    public boolean isDisplayInline();

}
