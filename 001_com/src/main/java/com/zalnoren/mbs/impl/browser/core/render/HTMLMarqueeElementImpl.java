/*
 * Renders a scrolling box: init reads the element's attributes into direction, loop count, step
 * size and delay and creates a timer, and layoutElement lays the children out in a pooled nested
 * ContainerGeometry and sizes the box from them. paintElement starts the timer on the first paint
 * after layout, paints the children clipped to the box, then shifts them by one step and wraps
 * them back to the start once they have left the box. Each timer tick calls actionPerformed, which
 * only asks the render to repaint this node, so all motion happens inside paintElement. Calls must
 * run init, then layoutElement, then paintElement: layout and paint do nothing until the earlier
 * step has set its flag. Script code can read and write scrollAmount through get, put and has, and
 * start and stop toggle the timerStop flag that paint checks.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;

/**
    Rendering implementation of the MARQUEE element.
 */
public class HTMLMarqueeElementImpl extends HTMLRenderingElementImpl implements HTMLContainer, ActionListener
{
    /**
     * Returns a new, uninitialised instance; layoutElement and paintElement do nothing until init
     * has run on it.
     */
    public static Node getInstance(){
        return new HTMLMarqueeElementImpl();
    }

    /** Variable used for "dump" mode enabling. */
    public static final boolean DUMP = Boolean.getBoolean("browser.render.paint.exceptions");


    /**
     * Stays at scroll unless init finds one of the two other recognised values, compared
     * case-insensitively.
     */
    private int behavior = BEHAVIOR_SCROLL;
    private static final int BEHAVIOR_SCROLL    = 0;
    private static final int BEHAVIOR_ALTERNATE = 1;
    private static final int BEHAVIOR_SLIDE     = 2;

    /**
     * Compared by equality in layout and paint; only the four constants below are handled there,
     * and any other value would leave the layout box size at 0.
     */
    private int direction = DIRECTION_LEFT;
    private static final int DIRECTION_LEFT  = 0;
    private static final int DIRECTION_RIGHT = 1;
    private static final int DIRECTION_UP    = 3;
    private static final int DIRECTION_DOWN  = 4;

    /**
     * -1 means no limit: the wrap code counts down only when loopCounter is not -1.
     */
    private int loop = -1; 
    /**
     * Pixels the children move on each paint after the timer has started.
     */
    private int scrollAmount = 6; 
    /**
     * Interval passed to the timer; init raises anything below 60 to 60.
     */
    private int scrollDelay = 85; 

    /**
     * Created in init with this as its listener, so each tick calls actionPerformed.
     */
    private Timer timer;
    /**
     * Copied from loop at the end of each layout and decremented at each wrap; once it is 0 the
     * timer is stopped and paint will not start it again.
     */
    private int loopCounter;

    /** content with */
    private int internalWidth = 0;
    /** content height */
    private int internalHeight = 0;
    /** current left */
    private int leftPos = 0;
    /** current top */
    private int topPos = 0;
    /** indicates that timer is created and run */
    private boolean timerStarted = false;
    /** indicates that timer is stopped from script */
    private boolean timerStop = false;
    /**
        class name; please keep it the same as the element name.
        It is used in JavaScript DOM classes
     */
    public static String className = "Marquee";
    /**
        Javascript defined methods (start, stop).
     */
    public static int[] jsaMethods = {
        109757538,
        3540994
    };


    /**
        initialize element
     */
    public void init(){
        // Parent initialisation runs before any attribute is read here.
        super.init();

        // An empty value keeps the default, and any unrecognised value also leaves behavior at
        // scroll.
        String val = getAttributeByID(18521540);
        if(val.length() != 0){
            if(val.equalsIgnoreCase("alternate"))
                this.behavior = BEHAVIOR_ALTERNATE;
            else if(val.equalsIgnoreCase("slide"))
                this.behavior = BEHAVIOR_SLIDE;
        }

        // "left", an empty value or any unrecognised value keeps DIRECTION_LEFT.
        val = getAttributeByID(13714696);
        if(val.length() != 0){
            if(val.equalsIgnoreCase("right"))
                this.direction = DIRECTION_RIGHT;
            else if(val.equalsIgnoreCase("up"))
                this.direction = DIRECTION_UP;
            else if(val.equalsIgnoreCase("down"))
                this.direction = DIRECTION_DOWN;
        }

        // Any negative parse result becomes -1, so an unusable value falls back to unlimited
        // looping.
        val = getAttributeByID(16202219);
        if(val.length() != 0){
            this.loop = ParserTools.toPointParam(val, 0xFFFFFF9C, this);
            if(this.loop < 0)
                this.loop = -1;
        }
        val = getAttributeByID(19937922);
        if(val.length() != 0){
            // A negative result falls back to the default step of 6.
            this.scrollAmount = ParserTools.toPointParam(val, 0xFFFFFF9C, this);
            if(this.scrollAmount < 0)
                this.scrollAmount = 6;
        }
        val = getAttributeByID(25544034);
        if(val.length() != 0){
            // A negative result falls back to the default of 85 before the lower clamp below.
            this.scrollDelay = ParserTools.toPointParam(val, 0xFFFFFF9C, this);
            if(this.scrollDelay < 0)
                this.scrollDelay = 85;
        }

        // Applies to defaults and parsed values alike: for example 20 becomes 60, while 85 is
        // kept.
        if(this.scrollDelay < 60)
            this.scrollDelay = 60;


        // The timer is created but not started; paintElement starts it on the first paint after a
        // layout.
        this.timer = new Timer(this.scrollDelay, this);
        // Setting this flag is what allows layoutElement and paintElement to proceed.
        setInited(true);
    }
    /**
        layout element

        @param container container geometry
     */
    public void layoutElement(ContainerGeometry container){
        // Layout needs the fields set by init.
        if(!this.isInited())
            return;
        // Cleared first so paint is skipped until this layout completes; a layout cut short by the
        // document's stop request leaves it false.
        this.setLayouted(false);
        // A running animation is stopped so the next paint re-seeds leftPos and topPos from the
        // new bounds and moves the children to the start again.
        if(this.timerStarted){
            this.timerStarted = false;
            this.timer.stop();
        }
        int ml, mr, mt, mb;
        int pl, pr, pt, pb;
        int bl, br, bt, bb;
        int w, min_w, min_h, container_w;
        // Horizontal values below are resolved against this width, vertical ones against the
        // container height.
        container_w = container.getContainerWidthWithoutIdents();

        // margins
        w = ParserTools.toPointParam(getCSSPropertyValue(20366464), container_w, this);
        // A result of -30000 is treated as no value and gives 0; any other result is scaled.
        ml = (w == -30000)?0:useScaleFactorOn(w);
        w = ParserTools.toPointParam(getCSSPropertyValue(20715712), container_w, this);
        mr = (w == -30000)?0:useScaleFactorOn(w);
        w = ParserTools.toPointParam(getCSSPropertyValue(16172640), container.getContainerHeight(), this);
        mt = (w == -30000)?0:useScaleFactorOn(w);
        w = ParserTools.toPointParam(getCSSPropertyValue(13376096), container.getContainerHeight(), this);
        mb = (w == -30000)?0:useScaleFactorOn(w);

        // paddings
        w = ParserTools.toPointParam(getCSSPropertyValue(20122752), container_w, this);
        pl = (w == -30000)?0:useScaleFactorOn(w);
        w = ParserTools.toPointParam(getCSSPropertyValue(20122880), container_w, this);
        pr = (w == -30000)?0:useScaleFactorOn(w);
        w = ParserTools.toPointParam(getCSSPropertyValue(16158304), container.getContainerHeight(), this);
        pt = (w == -30000)?0:useScaleFactorOn(w);
        w = ParserTools.toPointParam(getCSSPropertyValue(13373024), container.getContainerHeight(), this);
        pb = (w == -30000)?0:useScaleFactorOn(w);

        // borders
        bl = ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this);
        if(bl == -30000)
            bl = 4;
        bl = useScaleFactorOn(bl);
        w = getBorderStyleAsInt(getCSSPropertyValue(4330065));
        if(w == -30000 || w == 0 || w == 1)
            bl = 0;

        br = ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this);
        if(br == -30000)
            br = 4;
        br = useScaleFactorOn(br);
        w = getBorderStyleAsInt(getCSSPropertyValue(4395601));
        if(w == -30000 || w == 0 || w == 1)
            br = 0;

        bt = ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this);
        if(bt == -30000)
            bt = 4;
        bt = useScaleFactorOn(bt);
        w = getBorderStyleAsInt(getCSSPropertyValue(4657777));
        if(w == -30000 || w == 0 || w == 1)
            bt = 0;

        bb = ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this);
        if(bb == -30000)
            bb = 4;
        bb = useScaleFactorOn(bb);
        w = getBorderStyleAsInt(getCSSPropertyValue(4821585));
        if(w == -30000 || w == 0 || w == 1)
            bb = 0;

        // These read the same property IDs that getCSSPropertiesFromAttributes fills from the
        // element's own attributes, so those attributes feed the box size.
        min_w = ParserTools.toPointParam(getCSSPropertyValue(7447158), container_w, this);
        if(min_w != -30000)
            min_w = useScaleFactorOn(min_w);
        min_h = ParserTools.toPointParam(getCSSPropertyValue(20123879), container.getContainerHeight(), this);
        if(min_h != -30000)
            min_h = useScaleFactorOn(min_h);

        int width, height;
        // Width comes from min_w; when it is missing, or a fixed-width container is narrower, the
        // container width is used.
        width = min_w;
        height = min_h;

        if(width == -30000 || (container.isFixedWidth() && width > container_w))
            width = container_w;

        // Margins, borders and paddings are removed on both sides and the result is clamped at 0;
        // for example width 300 with borders 4 and paddings 2 and no margins gives 288.
        int contentWidth = width - ml - bl - pl - pr - br - mr;
            if(contentWidth < 0)
                contentWidth = 0;

        int contentHeight;
        // Without a height the content height is 0 and the box height later follows the children;
        // margins are not removed vertically, so height 100 with borders 4 and paddings 2 gives
        // 88.
        if(height == -30000)
            contentHeight = 0;
        else{
            contentHeight = height - bt - pt - pb - bb;
            if(contentHeight < 0)
                contentHeight = 0;
        }

        // With no width given the element takes a row of its own: the row is broken before it and
        // the top margin is applied unless it floats; the code after the float switch does the
        // same after it.
        if(min_w == -30000){
            container.goToNextRow(0, this);
            container.rowFirstNode = this;
            container.rowLastNode = this;
            if(!isFloat()){
                container.doVerticalMargin(mt);
            }
        }

        // The content origin adds margin, border and padding on the left but only border and
        // padding on top; the top margin is handled by doVerticalMargin.
        int contentX = container.getCurrentX() + ml + bl + pl;
        int contentY = container.getCurrentY() + bt + pt;
        // Taken from the pool and returned to it on the early stop path and after the bounds are
        // set.
        ContainerGeometry cg = PoolManager.getCG();
        cg.init(contentWidth, contentHeight, contentX, contentY, contentX, contentY);

        cg.layoutContainer = this;

        // The nested rows start at the first child, which is also where the loop below begins.
        cg.rowFirstNode = this.getFirstChild();
        cg.rowLastNode = this.getFirstChild();
        cg.currentNode = this.getFirstChild();

        HTMLDocumentImpl htmlDocImpl = (HTMLDocumentImpl)this.getOwnerDocument();
        try{
            // Children are laid out in sibling order; a child that is not a rendering element
            // raises ClassCastException, which is handled, and the loop moves on.
            while(cg.currentNode != null){
                try{
                    ((HTMLRenderingElement)cg.currentNode).layoutElement(cg);
                }
                catch(ClassCastException e){

                    this.handleLayoutClassCastException(cg.currentNode, e);
                }
                // On a stop request the geometry is returned and layout ends with isLayouted still
                // false and the timer stopped.
                if(htmlDocImpl != null && htmlDocImpl.getShouldLayoutStop()){
                    PoolManager.recycleCG(cg);
                    return;
                }
                cg.currentNode = cg.currentNode.getNextSibling();
            }

            // After the loop currentNode is null, so a row that is still open is aligned;
            // otherwise a pending text node row is aligned.
            if(cg.rowFirstNode != cg.currentNode)
                alignLastRow(null, cg);
            else if(cg.lastRowTextNode != null)
                alignLastRow(cg.lastRowTextNode, cg);
        }
        catch(Exception e){
            this.handleLayoutException(e, this, cg, htmlDocImpl);
        }

        // Full content size is the furthest static or float extent minus the content origin; for
        // example origin x 10, static max 410 and float max 300 give 400.
        this.internalWidth = cg.getStaticMaxX();
        if(this.internalWidth < cg.getFloatMaxX())
            this.internalWidth = cg.getFloatMaxX();
        this.internalWidth -= contentX;
        this.internalHeight = cg.getStaticMaxY();
        if(this.internalHeight < cg.getFloatMaxY())
            this.internalHeight = cg.getFloatMaxY();
        this.internalHeight -= contentY;

        int height_w = 0, height_h = 0;

        // A horizontal marquee keeps the content width and takes its height from the children; a
        // vertical one takes its width from the children and keeps the content height.
        if(this.direction == DIRECTION_LEFT || this.direction == DIRECTION_RIGHT){
            height_w = contentWidth;
            height_h = this.internalHeight;
        }
        else if(this.direction == DIRECTION_UP || this.direction == DIRECTION_DOWN){
            height_w = this.internalWidth;
            height_h = contentHeight;
        }

        // Outside a min/max measuring pass the box is never smaller than the computed content box.
        if(cg.isInMinMax() == false){
            if(height_w < contentWidth)
                height_w = contentWidth;
            if(height_h < contentHeight)
                height_h = contentHeight;
        }

        // Applies only when the box is taller than the content: vAlign 1 shifts by the whole gap,
        // 2 by half; for example height 100, content 40 and vAlign 2 give dY 30.
        int vAlign = this.getVerAlign();
        if((vAlign != 0) && (height_h > 0 && this.internalHeight > 0 && height_h > this.internalHeight)){
            int dY = 0;
            if(vAlign == 1)
                dY = height_h - this.internalHeight;
            else if(vAlign == 2)
                dY = (height_h - this.internalHeight)/2;

            if(dY > 0){
                // Only rendering-element children are shifted, through their static-or-relative
                // move.
                Node n = this.getFirstChild();
                while(n != null){
                    if(n instanceof HTMLRenderingElement)
                        ((HTMLRenderingElement)n).moveElementStaticOrRelative(0, dY);
                    n = n.getNextSibling();
                }
            }
        }

        // Bounds take in padding and border but not margins, which the float switch adds.
        this.setElementBounds(
            contentX - pl - bl,
            contentY - pt - bt,
            height_w + bl + pl + pr + br,
            height_h + bt + pt + pb + bb
        );
        // The geometry is no longer needed once the bounds are set.
        PoolManager.recycleCG(cg);

        // Type 0 advances along the row; type 1 also reserves a left indent and updates float
        // extents; type 2 moves to the right edge and reserves a right indent without advancing;
        // other values change nothing in the container.
        switch(this.getFloatType()){
            case 0:
                container.goRight(getElementWidth() + ml + mr);
                container.updateRowHeight(this, 0);
                container.updateStaticMaxX(getElementLeft() + getElementWidth() + mr);
                container.updateStaticMaxY(getElementTop() + getElementHeight() + mb);
            break;
            case 1:
                container.goRight(getElementWidth() + ml + mr);
                container.updateRowHeight(this, 0);
                container.updateStaticMaxX(getElementLeft() + getElementWidth() + mr);
                container.updateStaticMaxY(getElementTop() + getElementHeight() + mb);

                container.setLeftIdent(getElementWidth() + ml + mr, getElementHeight(), 0);
                container.updateFloatMaxX(getElementLeft() + getElementWidth() + mr);
                container.updateFloatMaxY(getElementTop() + getElementHeight() + mb);
            break;
            case 2:
                // Moves the element by the free width left on the row so that its right margin
                // meets the container's right edge.
                moveElementStaticOrRelative(container.getContainerWidthWithoutIdents() - container.getCurrentX() - getElementWidth() - ml - mr, 0);
                container.setRightIdent(getElementWidth() + ml + mr, getElementHeight(), 0);
                // In a min/max pass the float extent grows by the element's width instead of being
                // taken from its position.
                if(container.isInMinMax()){
                    container.updateFloatMaxX(container.getFloatMaxX() + getElementWidth() + mr);
                }
                else
                    container.updateFloatMaxX(getElementLeft() + getElementWidth() + mr);
                container.updateFloatMaxY(getElementTop() + getElementHeight() + mb);
            break;
        }

        // Mirrors the row break before the element: the next row starts at the following sibling
        // and the bottom margin is applied unless it floats.
        if(min_w == -30000){
            container.goToNextRow(0, this);
            container.rowFirstNode = getNextSibling();
            container.rowLastNode = getNextSibling();
            if(!isFloat())
                container.doVerticalMargin(mb);
        }
        // Restarts the loop count on every completed layout.
        this.loopCounter = this.loop;
        // Set last so paint runs only against finished bounds and sizes.
        this.setLayouted(true);
    }
    /**
        paint element

        @param g graphics object
        @param clip clipping rectangle
     */
    public void paintElement(Graphics g, Rectangle clip){
        // Paint needs both init and a completed layout.
        if(!this.isInited())
            return;
        if(!this.isLayouted())
            return;
        // Starts the animation once per layout unless script stopped it or the loops are used up.
        // leftPos and topPos track the content origin and are seeded from the box, then the
        // children are moved just outside it: past the right edge for left, before the left edge
        // for right, below for up, above for down.
        if(!this.timerStop)
            if(!this.timerStarted && this.loopCounter != 0){
                this.timerStarted = true;
                this.leftPos = getElementLeft();
                this.topPos = getElementTop();

                if(this.direction == DIRECTION_LEFT){
                    // For example, with left 50 and width 200 the children move by 200 and leftPos
                    // becomes 250.
                    moveChilds(this.getElementWidth(), 0);
                    this.leftPos += this.getElementWidth();
                }
                else if(this.direction == DIRECTION_RIGHT){
                    moveChilds(-this.internalWidth, 0);
                    this.leftPos -= this.internalWidth;
                }
                else if(this.direction == DIRECTION_UP){
                    moveChilds(0, this.getElementHeight());
                    this.topPos += this.getElementHeight();
                }
                else if (this.direction == DIRECTION_DOWN){
                    moveChilds(0, -this.internalHeight);
                    this.topPos -= this.internalHeight;
                }
                else
                    this.loopCounter = this.loop;

                // From here each tick repaints this node, and that paint advances the content one
                // step.
                this.timer.start();
            }

        // Children are painted clipped to the element bounds so the content outside the box stays
        // hidden.
        Rectangle nClip = PoolManager.getRectangle();
        this.getElementBounds(nClip);
        g.clipRect(nClip.x, nClip.y, nClip.width, nClip.height);

        super.paintElement(g, nClip);

        // The caller's clip is restored before the pooled rectangle goes back to the pool.
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        PoolManager.recycleRectangle(nClip);

        // After painting, the content is moved for the next frame; any repaint of this node, not
        // only a timer tick, advances it one step.
        if(!this.timerStop){
            if(this.direction == DIRECTION_LEFT){
                // Content that has left past the left edge is moved back to the right edge; for
                // example left 50, width 200, leftPos -360 and width 400 give an end of 40, below
                // 50, so dX is 610 and leftPos becomes 250.
                if(this.leftPos + this.internalWidth < getElementLeft()){
                    int dX = getElementLeft() - this.leftPos + getElementWidth();
                    moveChilds(dX, 0);
                    this.leftPos += dX;

                    // With -1 nothing is counted; otherwise the counter drops by one and at 0 the
                    // timer stops, which also skips the step below.
                    if(this.loopCounter != -1){
                        if(this.loopCounter > 0)
                            --this.loopCounter;
                        if(this.loopCounter == 0){
                            this.timerStarted = false;
                            this.timer.stop();
                        }
                    }
                }


                // Each step moves the children left and keeps leftPos in line with them.
                if(this.timerStarted){
                    moveChilds(-this.scrollAmount, 0);
                    this.leftPos -= this.scrollAmount;
                }
            }
            else if(this.direction == DIRECTION_RIGHT){
                // Content that has passed the right edge is placed with its right end at the left
                // edge; for example left 50, width 200, leftPos 260 and content width 400 give dX
                // -610 and leftPos -350.
                if(this.leftPos > getElementLeft() + getElementWidth()){
                    int dX = getElementLeft() - (this.leftPos + this.internalWidth);
                    moveChilds(dX, 0);
                    this.leftPos += dX;

                    if(this.loopCounter != -1){
                        if(this.loopCounter > 0)
                            --this.loopCounter;
                        if(this.loopCounter == 0){
                            this.timerStarted = false;
                            this.timer.stop();
                        }
                    }
                }

                if(this.timerStarted){
                    moveChilds(this.scrollAmount, 0);
                    this.leftPos += this.scrollAmount;
                }
            }
            else if(this.direction == DIRECTION_UP){
                // Same as the left case with tops and heights: content above the box top is moved
                // back to just below its bottom edge.
                if(this.topPos + this.internalHeight < getElementTop()){
                    int dY = getElementTop() - this.topPos + getElementHeight();
                    moveChilds(0, dY);
                    this.topPos += dY;

                    if(this.loopCounter != -1){
                        if(this.loopCounter > 0)
                            --this.loopCounter;
                        if(this.loopCounter == 0){
                            this.timerStarted = false;
                            this.timer.stop();
                        }
                    }
                }


                if(this.timerStarted){
                    moveChilds(0, -this.scrollAmount);
                    this.topPos -= this.scrollAmount;
                }
            }
            else if (this.direction == DIRECTION_DOWN){
                // Same as the right case with tops and heights: content below the box is placed
                // with its bottom end at the box top.
                if(this.topPos > getElementTop() + getElementHeight()){
                    int dY = getElementTop() - (this.topPos + this.internalHeight);
                    moveChilds(0, dY);
                    this.topPos += dY;

                    if(this.loopCounter != -1){
                        if(this.loopCounter > 0)
                            --this.loopCounter;
                        if(this.loopCounter == 0){
                            this.timerStarted = false;
                            this.timer.stop();
                        }
                    }
                }

                if(this.timerStarted){
                    moveChilds(0, this.scrollAmount);
                    this.topPos += this.scrollAmount;
                }
            }
        }
    }
    /**
        timer method
        repaint view
     */
    public void actionPerformed(ActionEvent action){
        // The repaint request goes through the owning document, its frame and its render; if any
        // of these is missing the tick does nothing.
        HTMLDocumentImpl htmlDoc = (HTMLDocumentImpl)this.getOwnerDocument();
        if(htmlDoc == null)
            return;
        WindowImpl frame = htmlDoc.getFrameInfo();
        if(frame == null)
            return;
        Render render = frame.getRender();
        if(render == null)
            return;
        render.repaintNode(this);
    }
    /**
        move all childs object
        
        @param dX delta x 
        @param dY delta y 
     */
    private void moveChilds(int dX, int dY){
        // Moves only rendering-element children and leaves leftPos and topPos alone; each caller
        // adjusts them itself.
        if(dX == 0 && dY == 0)
            return;
        Node n = this.getFirstChild();
        while(n != null){
            if(n instanceof HTMLRenderingElement)
                ((HTMLRenderingElement)n).moveElement(dX, dY);
            n = n.getNextSibling();
        }
    }
    /**
        move whole node
        
        @param dX delta x 
        @param dY delta y 
     */
    public void moveElement(int dX, int dY){
        // Moving the whole element also shifts the tracked content origin, so the wrap tests in
        // paint stay relative to the moved box.
        if(dX == 0 && dY == 0)
            return;
        super.moveElement(dX, dY);
        this.leftPos += dX;
        this.topPos += dY;
    }
    /**
        move whole node static or relative
        
        @param dX delta x 
        @param dY delta y 
     */
    public void moveElementStaticOrRelative(int dX, int dY){
        // Only position types 0 and 2 are moved, together with the tracked origin; any other type
        // is left in place.
        if(dX == 0 && dY == 0)
            return;
        int type = getPositionType();
        if(type == 0 || type == 2){
            super.moveElement(dX, dY);
            this.leftPos += dX;
            this.topPos += dY;
        }
    }
    /**
        return CSSProperties from attributes
        @return CSSProperties from attributes
     */
    public CSSProperties getCSSPropertiesFromAttributes(){
        // Starts from the parent's properties and creates a set only when a matching non-empty
        // attribute exists; the first two attributes keep their own IDs, the third is stored under
        // a different property ID.
        CSSProperties res = super.getCSSPropertiesFromAttributes();
        AttrImpl at = this.firstAttribute;
        while(at != null){
            String val;
            val = at.getValue();
            switch(at.getIntName()){
                case 7447158: {
                    if(val.length() != 0){
                        if(res == null)
                            res = new CSSProperties();
                        res.put(7447158, val, null, false);
                    }
                }
                break;
                case 20123879: {
                    if(val.length() != 0){
                        if(res == null)
                            res = new CSSProperties();
                        res.put(20123879, val, null, false);
                    }
                }
                break;
                case 18291137: {
                    if(val.length() != 0){
                        if(res == null)
                            res = new CSSProperties();
                        res.put(18258370, val, null, false);
                    }
                }
                break;
            }
            at = at.getNextAttr();
        }
        return res;
    }
    /**
        Render element - return a tag name
        
        @return tag name
    */
    public String getTagName(){
        // Tag name reported for this element.
        return "MARQUEE";
    }
    /**
        Render element - return tag name code
        
        @return tag name code
    */
    public int getTagNameCode(){
        // Numeric code paired with getTagName.
        return 7488524;
    }
    /**
        return if element requires equal end tag to check
        Used to create Render nodes

        @param a_endTagCode end tag code
     */
    public boolean equalsEndTag(int a_endTagCode){
        // Only this one end tag code closes the element.
        return (a_endTagCode == 8520091);
    }

    /**
        start marquee animation
     */
    public void start(){
        // Only clears the flag; paint then starts the timer if it is not already started and loops
        // remain.
        this.timerStop = false;
    }
    /**
        stop marquee animation
     */
    public void stop(){
        // Only sets the flag; the timer is not stopped here, but paint no longer starts or
        // advances the content, so it stays where it is.
        this.timerStop = true;
    }
    /**
        get scrollAmount attribute
        
        @return scrollAmount attribute
     */
    public int getScrollAmount(){
        // Current step size used by paint.
        return scrollAmount;
    }
    /**
        set scrollAmount attribute
        
        @param a_value new value
     */
    public void setScrollAmount(int a_value){
        // Stored as given and used on the next paint; a value of 0 leaves the content in place.
        this.scrollAmount = a_value;
    }
    /**
        Fill the styles hash table with default styles
        These default styles are presentale attributes
        and overriden tags
        
        @param a_defTable couples list from the css cache
     */
    public void addDefaultTable(StyleCoupleList a_defTable){
        // Adds the shared default style table for this element to the list.
        a_defTable.addElement(CSSDefaultTables.marqueTable);

    }
    /**
        return class name to JavaScript
        
        @return class name to JavaScript
    */
    public String getClassName(){
        // Returns the static className shared by all instances.
        return className;
    }
    /**
        get property by name
        service is used by JavaScript interpreter.
        
        @param a_name property name
        @param a_scope prototype that defines property
        @return property
    */
    public Object get(String a_name, Scriptable a_scope){
        // Only scrollAmount is handled here, returned boxed; every other name goes to the parent.
        switch(JSConstants.jsHash(a_name)){
            case -1260513915: // scrollAmount
                return new Integer(getScrollAmount());
            default:
                return super.get(a_name, a_scope);
        }
    }
    /**
        put property by name
        service is used by JavaScript interpreter.
        
        @param a_name property name
        @param a_scope prototype that defines property
        @param a_property property
    */
    public void put(String a_name, Scriptable a_scope, Object a_property){
        // The value must be a Number, or the cast throws ClassCastException; other names go to the
        // parent.
        switch(JSConstants.jsHash(a_name)){
            case -1260513915: // scrollAmount
                setScrollAmount(((Number)a_property).intValue());
            break;
            default:
                super.put(a_name, a_scope, a_property);
            break;
        }
    }
    /**
        has property by name
        return true is property is defined
        service is used by JavaScript interpreter.
        
        @param a_name property name
        @param a_scope prototype that defines property
        @return true is property is defined
    */
    public boolean has(String a_name, Scriptable a_scope){
        // Reports scrollAmount as defined and defers every other name to the parent.
        switch(JSConstants.jsHash(a_name)){
            case -1260513915: // scrollAmount
                return true;
        }
        return super.has(a_name, a_scope);
    }
}
