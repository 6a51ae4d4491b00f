package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;

import org.w3c.dom.Node;

/**
 * Geometry class for hosting the layout process calculation environment
 */

public class ContainerGeometry {
    
    /**
     * Vertical alignment flag of inline graphical boxes to be TOP 
     */
    public static final int INLINE_VERTICAL_ALIGN_TOP = 0;

    /**
     * Vertical alignment flag of inline graphical boxes to be MIDDLE
     */
    public static final int INLINE_VERTICAL_ALIGN_MIDDLE = 1;
    
    /**
     * Vertical alignment flag of inline graphical boxes to be BOTTOM
     */
    public static final int INLINE_VERTICAL_ALIGN_BOTTOM = 2;
                
    /**
     * Flag that the container is processing the MIN width.
     */
    private boolean inMin    = false;
    
    /**
     * Flag that the container is processing the MAX width.
     */
    private boolean inMax    = false;
    
    /**
     * Flag for fixed container width.
     */
    private boolean fixedWidth  = false;
    
    /**
     * Vertical margin of the current position; -1 when not set,
     * reset to 0 when a new row is started.
     */
    private int verticalMargin  = -1;
    
    /**
     * The container's width value.
     */           
    private int containerWidth  = 0;
    
    /**
     * Container's height.
     */
    private int containerHeight = 0;
    
    /**
     * Container's absolute position X.
     */
    private int containerX      = 0;
    
    /**
     * Container's absolute position Y.
     */
    private int containerY      = 0;
    
    /**
     * Current x position for current container. 
     */
    private int currentX        = 0;
    
    /**
     * Current y position for current container. 
     */
    private int currentY        = 0;
    
    /**
     * Horizontal margins of the current sub node.
     */
    private int bodyHorizontalMargins = 0;
    
    /**
     * Vertical margins of the current sub node.
     */
    private int bodyVerticalMargins = 0;
    
    /**
     * Accumulated current row ascent
     */
    private int rowAscent      = 0;
    
    /**
     * Accumulated current row descent
     */
    private int rowDescent     = 0;
    
    /**
     * Cumulated current row SUP ascent because in SUP and SUB the descent and ascent are 
     * counted separately and after the both height for them are added to ascent and descent
     */
    private int supAscent      = 0;
    
    /**
     * Cumulated current row SUP descent
     * @see supAscent
     */
    private int supDescent     = 0;
    
    /**
     * Accumulated current row SUB ascent
     * @see supAscent
     */
    private int subAscent      = 0; 
    
    /**
     * Accumulated current row SUB descent
     * @see supAscent
     */
    private int subDescent     = 0;
    
    /**
     * Container's static children max X position
     */
    private int staticMaxX = 0;
    
    /**
     * Container's static children max Y position
     */
    private int staticMaxY = 0;
    
    /**
     * Container's float children max X position
     */
    private int floatMaxX  = 0;
    
    /**
     * Container's float children max Y position
     */
    private int floatMaxY  = 0;
    
    /**
     * Last non-static element absolute X position in the container
     */
    private int lastNonStaticX = 0;
    
    /**
     * Last non-static element absolute Y position in the container
     */
    private int lastNonStaticY = 0;
    
    /**
     * IdentStack for left aligned identation boxes
     */
    private IdentStack leftIdents   = new IdentStack(5, 3);
    
    /**
     * IdentStack for right aligned identation boxes    
     */
    private IdentStack rightIdents  = new IdentStack(5, 3);
    
    /**
     * Vertical alignment for inline graphical boxes
     * Possible values: INLINE_VERTICAL_ALIGN_TOP, 
     * INLINE_VERTICAL_ALIGN_MIDDLE, 
     * INLINE_VERTICAL_ALIGN_BOTTOM - default
     */
    private int inlineVerticalAlign = INLINE_VERTICAL_ALIGN_BOTTOM;
  
    /**
     * float container geometry flag
     */    
    private boolean floatCG = false;

    /**
     * layout Container (on which alignLastRow is called)
     * it is set to null in reset
     */
    public Node layoutContainer = null;

    /**
     * last text Node (HTMLText)
     * it is set to null in reset
     */
    public HTMLText lastRowTextNode = null;
    
    /**
	 * Pointer to the first node on the current text row.
	 */
    public Node rowFirstNode = null;

    /**
	 * Pointer to the last node on the current text row.
	 */
    public Node rowLastNode = null;
    
    /**
     * Node - the child currently being processed
     */
    public Node currentNode = null;
    
    public int textRowToAlign = -1;

    /**
     * Default constructor.
     */
    public ContainerGeometry() {
        // Each stack starts with a base entry of offset 0 and height -1. Heights below 1 are never
        // reduced in goToNextRow, and its pop loops stop at one entry, so they never remove this
        // base entry.
        leftIdents.push(0, -1, 0);
        rightIdents.push(0, -1, 0);
    }

    /**
     * Resets the geometry so that it can be reused.
     */
    public void reset() {
        // floatCG and the body margins are not cleared here and carry over to the next use.
        this.inMin       = false;
        this.inMax       = false;
        this.fixedWidth  = false;
        this.verticalMargin = -1;
        this.containerWidth  = 0;
        this.containerHeight = 0;
        this.containerX      = 0;
        this.containerY      = 0;
        this.currentX        = 0;
        this.currentY        = 0;
        this.rowAscent       = 0;
        this.rowDescent      = 0;
        this.subAscent       = 0;
        this.subDescent      = 0;
        this.supAscent       = 0;
        this.supDescent      = 0;
        this.staticMaxX      = 0;
        this.staticMaxY      = 0;
        this.floatMaxX       = 0;
        this.floatMaxY       = 0;
        this.lastNonStaticX  = 0;
        this.lastNonStaticY  = 0;
        this.leftIdents.resetTo(0);
        this.rightIdents.resetTo(0);
        this.inlineVerticalAlign = INLINE_VERTICAL_ALIGN_BOTTOM;
        this.layoutContainer = null;
        this.lastRowTextNode = null;
        this.rowFirstNode = null;
        this.rowLastNode = null;
        this.currentNode = null;
        this.textRowToAlign = -1;
    }
  
    /**
     * Initializes the container geometry 
     */
    public void init(int containerWidth, int containerHeight, 
                     int containerX, int containerY,
                     int currentX, int currentY) {
        // Sets only size and positions; row metrics, idents and verticalMargin keep their current
        // values.
        this.containerWidth  = containerWidth;
        this.containerHeight = containerHeight;
        this.containerX      = containerX;
        this.containerY      = containerY;
        this.currentX        = currentX;
        this.currentY        = currentY;
    }
    
    /**
     *  Adds the vertical margin for the current element if it is larger
     *  than the margin already applied
     */
    public boolean doVerticalMargin(int margin) {
        // -1 means no margin tracking yet, so nothing is added, and margins below 1 are ignored as
        // well. Margins collapse: only the part above the margin already applied is added.
        if (verticalMargin == -1 || margin < 1) 
            return false;
        if (margin <= verticalMargin) 
            return false;
        // Ends the current row if it has any height, which also sets verticalMargin to 0. On an
        // empty row it only moves currentX back to the left ident.
        goToNextRow(0, null);
        // The difference is taken after the call above. For example, on an empty row with
        // verticalMargin 10, a margin of 15 moves down 5; after a row with content, verticalMargin
        // is 0 and the full 15 is added. The difference is always at least 1, so this call always
        // advances.
        goToNextRow(margin - verticalMargin, null);
        // Set after both calls, because goToNextRow resets verticalMargin to 0.
        verticalMargin = margin;
        return true;
    }

    /**
     *  Moves the current x position right by the given width
     */
    public void goRight(int w) {
        currentX += w;
    }
    
    /**
     * Checks if width of new box will cut the right position of right aligned float
     */
    public boolean outOfRowWith(int w) {
    	// For example, containerX 10, width 200 and a right ident of 50 give a right edge of 160,
    	// so a box of 30 at currentX 140 does not fit in the row.
    	int rightEdge =  containerX + containerWidth - rightIdents.getLastOffset();
    	if (currentX + w > rightEdge) return true;
    	return false;
    }
    
    /**
     * handles the setting of rowAscent mainly dynamic text concern
     */
    public void updateRowHeight(Node c, int hh) {
        // hh is added to the ascent. Each row keeps the largest ascent and descent seen,
        // separately for normal (0), SUB (1) and SUP (2) text; other scripting types are not
        // counted.
        if (c instanceof HTMLText) { 
            HTMLText text = (HTMLText) c;
            int st = text.getScriptingType(); 
            if (st == 0) { // normal text
                int a = text.getFontAscent() + hh; 
                int d = text.getFontDescent();
                if (rowAscent < a) rowAscent = a; 
                if (rowDescent < d) rowDescent = d; 
            } else if (st == 1) { // SUB text
                int a = text.getFontAscent() + hh; 
                int d = text.getFontDescent();
                if (subAscent < a) subAscent = a; 
                if (subDescent < d) subDescent = d; 
            } else if (st == 2) { // SUP text
                int a = text.getFontAscent() + hh; 
                int d = text.getFontDescent();
                if (supAscent < a) supAscent = a; 
                if (supDescent < d) supDescent = d; 
            }
        } else if (c instanceof HTMLRenderingElement) {
            //TODO: handle sub and sup case here too for graphical elements
            //TODO: figure out how to handle the svg descent. In general it can have descent
            // but there is no way to get it in current system ?
            int a = ((HTMLRenderingElement) c).getElementHeight() + hh;
            // Graphical elements add only to the ascent, as their element height plus hh.
            if (rowAscent < a) rowAscent = a; 
        } else if (c == null) {
            // A null node only raises the ascent to hh, which reserves a minimal row height.
            if (rowAscent < hh) rowAscent = hh;
        }
    }
    
    /**
     *  Ends current row and starts new one with starting x position corrected if there are left aligned
     *  floted elements above that has reduce that space
     * @param minimalHeight
     * @param c
     */
    public void goToNextRow(int minimalHeight, Node c) {
        // Row height rule: SUB and SUP descents always count, and the normal ascent plus descent
        // replace the SUB and SUP ascents when the row has normal content. For example, rowAscent
        // 12, rowDescent 3, supAscent 8 and supDescent 2 give 17. getCurrentRowHeight must keep
        // the same formula.
        int ch = supDescent + subDescent;// make the sum of both 
        if (rowAscent + rowDescent==0) ch += supAscent + subAscent; 
        else ch += rowAscent + rowDescent; // otherwise add the normal asc+desc
        if (ch == 0) {
            // An empty row with no minimum only resets currentX; currentY, the idents and
            // verticalMargin stay unchanged.
            if (minimalHeight == 0) {
                currentX = containerX + leftIdents.getLastOffset();  
                return;
            }
            ch = minimalHeight;
        }
        // Marks the start of a new row for doVerticalMargin.
        verticalMargin = 0;
        // The last row is aligned only when both a node and a layout container are set. It runs
        // while currentX, currentY and the row metrics still describe the finished row.
        if (c != null && layoutContainer != null) {
        	((HTMLRenderingElement) layoutContainer).alignLastRow(c, this);
        }
        if (leftIdents.size() > 1) {
            for (int i = 0; i < leftIdents.size(); ++i) {
                // Each ident with a positive height loses the row height, clamped at 0, while the
                // base entry with -1 is left untouched. For example, an ident of 20 after a row of
                // 17 keeps 3.
                if (leftIdents.getHeight(i) >= 1) {
                    leftIdents.setHeight(i, leftIdents.getHeight(i) - ch);
                    if (leftIdents.getHeight(i) < 0) leftIdents.setHeight(i, 0);
                }
            }
            // Only expired idents at the top are popped; an expired one below a live one stays
            // until it is exposed. The base entry is never popped.
            while (leftIdents.size() > 1 && leftIdents.getLastHeight() == 0) 
                leftIdents.pop();
        } 
        if (rightIdents.size() > 1) {
            for (int i = 0; i < rightIdents.size(); ++i) {
                if (rightIdents.getHeight(i) >= 1) {
                    rightIdents.setHeight(i, rightIdents.getHeight(i) - ch);
                    if (rightIdents.getHeight(i) < 0) rightIdents.setHeight(i, 0);
                }
            }
            while (rightIdents.size() > 1 && rightIdents.getLastHeight() == 0) 
                rightIdents.pop();
        } 
        // Taken after popping, so a float that has just run out no longer indents the new row.
        currentX = containerX + leftIdents.getLastOffset();  
        // The sizes were added before the row metrics are cleared below.
        currentY += ch;
        rowAscent = 0;
        rowDescent = 0;
        subAscent = 0;
        subDescent = 0;
        supAscent = 0;
        supDescent = 0;
    }

    //------------------------- Geometry properties (no logical substantial, only getter-setters) ----------------
    /**
     * Setter for container's width.
     */
    public void setContainerWidth(int width) {
        this.containerWidth  = width;
    }

    /**
     * Getter for container's width.
     */
    public int getContainerWidth() {
        return containerWidth;
    }
    
    /**
     * Getter for width available to currentX that is width minus left and right ident if available
     */public int getContainerWidthWithoutIdents() {
        // For example, width 300 with a left ident of 40 and a right ident of 60 leaves 200.
        return containerWidth - leftIdents.getLastOffset() - rightIdents.getLastOffset();  
    }
    /**
     * Seter for container's height.
     */
    public void setContainerHeight(int containerHeight) {
        this.containerHeight = containerHeight;
    }

    /**
     * Getter for container's height.
     */
    public int getContainerHeight() {
        return containerHeight;
    }
    
    /**
     * Setter for container's absolute position X
     */
    public void setContainerX(int containerX) {
        this.containerX = containerX;
    }
    
    /**
     * Getter for container's absolute position X
     */
    public int getContainerX() {
        return containerX;
    }

    /**
     * Setter for container's absolute position Y
     */
    public void setContainerY(int containerY) {
        this.containerY = containerY;
    }
    
    /**
     * Getter for container's absolute position Y
     */
    public int getContainerY() {
        return containerY;
    }

    /**
     * Setter for container's current X
     */
    public void setCurrentX(int currentX) {
        this.currentX = currentX;
    }
    
    /**
     * Getter for container's current X
     */
    public int getCurrentX() {
        return currentX;
    }

    /**
     * Setter for container's current Y
     */
    public void setCurrentY(int currentY) {
        this.currentY = currentY;
    }
    
    /**
     * Getter for container's current Y
     */
    public int getCurrentY() {
        return currentY;
    }
    
    public int getRowAscent() {
        return rowAscent;
    }
    
    public int getRowDescent() {
        return rowDescent;
    }
    
    public int getRowSubAscent() {
        return subAscent;
    }
    
    public int getRowSubDescent() {
        return subDescent;
    }
    
    public int getRowSupAscent() {
        return supAscent;
    }
    
    public int getRowSupDescent() {
        return supDescent;
    }
    
    public int getCurrentRowHeight() {
		// Same formula as the row height in goToNextRow; the two must change together.
		int asc = supDescent + subDescent;// make the sum of both 
		
		if (rowAscent + rowDescent == 0) {
			asc += supAscent + subAscent; 
		} else {
			asc += rowAscent + rowDescent; // otherwise add the normal asc+desc
		}
		
		return asc;
    }
    
    /**
     * Set container's static maxX value 
     */
    public void updateStaticMaxX(int staticMaxX) {
        if (this.staticMaxX < staticMaxX) this.staticMaxX = staticMaxX;
    }
    
    /**
     * Getter for container's static maxX value
     */
    public int getStaticMaxX() {
        return staticMaxX;
    }
    
    public void updateStaticMaxY(int staticMaxY) {
        if (this.staticMaxY < staticMaxY) this.staticMaxY = staticMaxY;
    }
    
    public int getStaticMaxY() {
        return staticMaxY;
    }

    /**
     * Set container's float maxX value 
     */
    public void updateFloatMaxX(int floatMaxX) {
        if (this.floatMaxX < floatMaxX) this.floatMaxX = floatMaxX;
    }
    
    /**
     * Getter for container's float maxX value
     */
    public int getFloatMaxX() {
        return floatMaxX;
    }
    
    public void updateFloatMaxY(int floatMaxY) {
        if (this.floatMaxY < floatMaxY) this.floatMaxY = floatMaxY;
    }
    
    public int getFloatMaxY() {
        return floatMaxY;
    }
    
    /**
     * Set container's last nonStatic element absolute X position 
     */
    public void setLastNonStaticX(int lastNonStaticX) {
        this.lastNonStaticX = lastNonStaticX;
    }
    
    /**
     * Getter for container's last nonStatic element absolute X position
     */
    public int getLastNonStaticX() {
        return lastNonStaticX;
    }

    /**
     * Set container's last nonStatic element absolute Y position 
     */
    public void setLastNonStaticY(int lastNonStaticY) {
        this.lastNonStaticY = lastNonStaticY;
    }
    
    /**
     * Getter for container's last nonStatic element absolute Y position
     */
    public int getLastNonStaticY() {
        return lastNonStaticY;
    }

    /**
     * Sets flag that container is processing MIN node
     */
    public void setInMin(boolean inMin) {
        this.inMin = inMin;
    }
    
    /**
     * Getter for flag that container is processing MIN node
     */
    public boolean isInMin() {
        return inMin;
    }
    
    /**
     * Sets flag that container is processing MAX node
     */
    public void setInMax(boolean inMax) {
        this.inMax = inMax;
    }
    
    /**
     * Getter for flag that container is processing MAX node
     */
    public boolean isInMax() {
        return inMax;
    }
    
    /**
     * Returns whether container is processing MIN or MAX node
     */
    public boolean isInMinMax() {
        return inMin || inMax;
    }
    
    /**
     * Getter for vertical alignment
     */
    public int getInlineVerticalAlign() {
    	return inlineVerticalAlign;
    }
    
    /**
     * Setter for vertical alignment
     */
    public void setInlineVerticalAlign(int align) {
    	inlineVerticalAlign = align;
    }
    
    /**
     * Sets flag for fixed container width
     */
    public void setFixedWidth(boolean fixedWidth) {
        this.fixedWidth = fixedWidth;
    }
    
    /**
     * Gets flag for fixed container width
     */
    public boolean isFixedWidth() {
        return fixedWidth;
    }
    
    /**
     *  Getter for the vertical margin, -1 when not set
     */
    public int getVerticalMargin() {
        return verticalMargin;
    }
    
    /**
     * Sets the float container geometry flag.
     */
    public void setFloatCG(boolean floatCG) {
        this.floatCG = floatCG;
    }
    
    /**
     * Gets the float container geometry flag.
     */
    public boolean isFloatCG() {
        return floatCG;
    }

    /**
     * Sets horizontal sub NodeRenderer margins
     */
    public void setBodyHorizontalMargins(int hleftRightMargins) {
        this.bodyHorizontalMargins = hleftRightMargins;
    }
    
    /**
     * Gets horizontal sub NodeRenderer margins
     */
    public int getBodyHorizontalMargins() {
        return bodyHorizontalMargins;
    }
    
    /**
     * Sets vertical sub NodeRenderer margins
     */
    public void setBodyVerticalMargins(int vtopDownMargins) {
        this.bodyVerticalMargins = vtopDownMargins;
    }
    
    /**
     * Gets vertical sub NodeRenderer margins
     */
    public int getBodyVerticalMargins() {
        return bodyVerticalMargins;
    }
    
    //-------------------------- left identation methods ------------------------
    /**
     * Sets container left ident relative to the current left offset.
     * Ignored unless height is positive.
     */
    public void setLeftIdent( int offset, int height, int numFloat ) {
        // The offset is relative: a last offset of 20 and an offset of 30 push 50. The ident
        // applies to the following rows until its height is used up.
        if (height > 0) {
            int lastOffset = leftIdents.getLastOffset();
            leftIdents.push( offset + lastOffset, height, numFloat );
        }
    }
    
    /**
     * Set left ident applied to sub container geometry
     */
    public void importLeftIdent( int offset, int height, int numFloat ) {
        if (height > 0) {
            // Unlike setLeftIdent, the offset is used as given, not added to the current one.
            leftIdents.push( offset, height, numFloat );
        }
    }
            
    /** Moves to next rows until all left idents above the base one are popped
     * (stops at an ident with height -1). Returns whether any ident was pending.
     */
    public boolean restoreFullLeftIdent() {
        // Each pass raises the ascent to the top ident's height, so the next row is at least that
        // tall and goToNextRow pops that ident.
        boolean has = false;
        while (leftIdents.size() > 1) {
            has = true;
            // A height of -1 stops the loop but still counts as pending.
            if (leftIdents.getLastHeight() == -1) break;
            if (rowAscent < leftIdents.getLastHeight()) rowAscent = leftIdents.getLastHeight();
            goToNextRow( 0, null); 
        }
        return has;
    }
    
    /**
     * Getter for left ident offset
     */
    public int getLeftIdentOffset() {
        return leftIdents.getLastOffset();
    }

    /**
     * Getter for left ident height
     */
    public int getLeftIdentHeight() {
        return leftIdents.getLastHeight();
    }
    
    /**
     * Getter for leftIdents
     */
    public IdentStack getLeftIdents() {
        return leftIdents;
    }
    //-----------------------------end left identation methods ------------------------
    
    //-------------------------- right identation methods ------------------------
    /**
     * Sets container right ident relative to the current right offset.
     * Ignored unless height is positive.
     */
    public void setRightIdent( int offset, int height, int numFloat ) {
        if (height > 0) {
            // The offset is relative: a last offset of 20 and an offset of 30 push 50.
            int lastOffset = rightIdents.getLastOffset();
            rightIdents.push( offset + lastOffset, height, numFloat );
        }
    }
    
    /**
     * Set right ident applied to sub container geometry
     */
    public void importRightIdent( int offset, int height, int numFloat ) {
        // Unlike setRightIdent, the offset is used as given, not added to the current one.
        if (height > 0) {
            rightIdents.push( offset, height, numFloat );
        }
    }
    
    /**
     * Moves to next rows until all right idents above the base one are popped
     * (stops at an ident with height -1). Returns whether any ident was pending.
     */
    public boolean restoreFullRightIdent() {
        boolean has = false;
        while (rightIdents.size() > 1) {
            has = true;
            if (rightIdents.getLastHeight() == -1) break;
            // Makes the next row at least as tall as the top ident, so goToNextRow pops it.
            if (rowAscent < rightIdents.getLastHeight()) rowAscent = rightIdents.getLastHeight();
            goToNextRow( 0, null);  
        }
        return has;
    }
    
    /**
     * Getter for right ident offset
     */
    public int getRightIdentOffset() {
        return rightIdents.getLastOffset();
    }
    
    /**
     * Getter for right ident height
     */
    public int getRightIdentHeight() {
        return rightIdents.getLastHeight();
    }
    
    /**
     * Getter for rightIdents
     */
    public IdentStack getRightIdents() {
        return rightIdents;
    }
  //-----------------------------end right identation methods ------------------------
  
    public String toString() {
        return super.toString() + " w:" + containerWidth  
            + " h:" + containerHeight; 
    }
}
