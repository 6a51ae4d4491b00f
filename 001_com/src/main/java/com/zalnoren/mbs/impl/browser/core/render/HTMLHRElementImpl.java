package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

/**
 *
 * This class describe hr (horizontal rule) tag to be displayed.
 * 
 *
 */
public class HTMLHRElementImpl extends HTMLRenderingElementImpl implements HTMLElementInBody{

    /**
     * Default colours for a rule with no resolved CSS colour: the top and left edges use the dark
     * shade, the right and bottom edges the light one.
     */
    private static final Color darkColor=new Color(0x63,0x63,0x63);
    private static final Color lightColor=new Color(0xc6,0xc6,0xc6);

    /**
     * Vertical space added to the rule's height, before scaling. paintElement starts the line at a
     * scaled offset of 8, which is half of this, so the space is split evenly above and below the
     * rule.
     */
    private static final int verticalSpace=0x10;

    private boolean noShadeValue=false;

    // Rule thickness in pixels
    private int cssSize=0x02;

    // Indicate whenever current hr is in table cell
    private boolean inTableCell=false;

    /**
     *
     * Factory method for creating HR objects.
     *
     */
    public static Node getInstance(){
        return new HTMLHRElementImpl();
    }

    /**
     * 
     * Do own initialization
     * 
     */
    public void init(){
        super.init();
        // Detect if hr is in table cell
        Node parent=getParentNode();
        // Walks every ancestor up to the root. The flag is only ever set here, never cleared.
        while(parent!=null){
            if (parent instanceof HTMLTableCellElementImpl){
                inTableCell=true;
                break;
            }
            parent=parent.getParentNode();
        }
        // Marks this element as initialised; layoutElement and paintElement do nothing until this
        // has been called.
        setInited(true);
    }

    /**
     * 
     * Set property not inherited from DOM node to default value
     * 
     */
    public void resetObject(){
        noShadeValue=false;
    }

    /**
     *
     * This method determines the alignment of the horizontal rule.
     *
     * @return The align attribute's value as a string
     *
     */
    public String getAlign(){
        return getAttributeByID(13905088);
    }

    /**
     *
     * This method is called to set a new align attribute to the horizontal rule.
     *
     * @param align The new align attribute
     *
     */
    public void setAlign( String align ){
        setAttributeByID(13905088, align);
    }

    /**
     *
     * This method determines whether no shade is to be drawn for the horizontal rule.
     *
     * @return true if no shade must be drawn, false if shade must be drawn
     *
     */
    public boolean getNoShade(){
        return noShadeValue;
    }

    /**
     *
     * This method is called to set new noshade attribute to instruct whether no shade must be drawn.
     *
     * @param noShade The new noshade attribute
     *
     */
    public void setNoShade( boolean noShade ){
        this.noShadeValue=noShade;
    }

    /**
     *
     * This method determines the size of the horizontal rule.
     *
     * @return The size attribute's value as a string
     *
     */
    public String getSize(){
        return getAttributeByID(5021842);
    }

    /**
     *
     * This method is called to set a new size attribute to the horizontal rule.
     *
     * @param size The new size attribute
     *
     */
    public void setSize( String size ){
        setAttributeByID(5021842, size);
    }

    /**
     *
     * This method determines the width of the horizontal rule.
     *
     * @return The width attribute's value as a string
     *
     */
    public String getWidth(){
        return getAttributeByID(7447158);
    }

    /**
     *
     * This method is called to set a new width attribute to the horizontal rule.
     *
     * @param width The new width attribute
     *
     */
    public void setWidth( String width ){
        setAttributeByID(7447158, width);
    }

    /*-------------------------------------------------------------------*\
    || Public Implementation of HTMLRenderingElement abstract methods.    ||
    \*-------------------------------------------------------------------*/

    /**
     *
     * Fill all layout element structures before drawing it
     *
     */
    public void layoutElement(ContainerGeometry dim){
        if (!isInited()) return;
        if (!getUpdatedFromCSS()) updateFromCSS(dim);
        if (!getDisplayType()) return;

        // Clear side: 0 = none, 1 = left, 2 = right, 3 = both
        int align=0;
        // If width is percentage it is relative to containerWidth
        int containerWidth=dim.getContainerWidthWithoutIdents();
        
        // A result of -30000 means no width was given. Any other negative result is a percentage
        // of containerWidth.
        int cssWidth=ParserTools.toPointParam(getCSSPropertyValue(7447158),-100,this);

        // Unknown clear values leave align at 0, so no indent is restored.
        String align_value=getCSSPropertyValue(17968130);
        if (align_value.length()!=0){
            if(align_value.equals("left")) align=1;
            else if(align_value.equals("right")) align=2;
            else if(align_value.equals("all")) align=3;
            else if(align_value.equals("both")) align=3;
        }

        // width == none?
        if (cssWidth==-30000){
            // During min/max measurement inside a table cell, the rule counts as 1 pixel wide, so
            // it does not inflate the cell's measured width.
            if (inTableCell) {
                if( dim.isInMinMax() ) cssWidth = 1;
                else cssWidth=containerWidth;
            } else {
                cssWidth = containerWidth;
            }
        }
        else if (cssWidth < 0){
           // Example: a value of -50 with containerWidth 400 gives -(-50)*400/100 = 200.
           if (inTableCell && dim.isInMinMax()) cssWidth = 1;
           else cssWidth=-cssWidth*containerWidth/100;
        }
        // An oversized rule is clipped when the container width is fixed. Otherwise the container
        // grows by the excess, e.g. 350 in a 300 container adds 50, and containerWidth is re-read.
        if (cssWidth>containerWidth){
            if( dim.isFixedWidth()) cssWidth = containerWidth;
            else{
                dim.setContainerWidth(dim.getContainerWidth()+cssWidth-containerWidth);
                containerWidth=dim.getContainerWidthWithoutIdents();
            }
        }
        // Size resolves to the default of 2 when none is given. Values above 100 are capped at 100
        // without scaling. All other values are scaled.
        cssSize=ParserTools.toPointParam(
                    getCSSPropertyValue(5021842),100,
                    this);
        if (cssSize==-30000){
            cssSize = 0x02;
        } else{
            if (cssSize>100){
                cssSize=100;
            }
            else cssSize=useScaleFactorOn(cssSize);
        }
        // Height is the rule plus the scaled vertical space, e.g. size 2 at scale 1 gives 2+16=18.
        setElementSize(cssWidth,cssSize+useScaleFactorOn(verticalSpace));

        // Floats keep their indents; only in-flow rules clear them.
        if (!isFloat()){
            switch (align){
                case 1:
                    dim.restoreFullLeftIdent();
                    break;
                case 2:
                    dim.restoreFullRightIdent();
                    break;
                case 3:
                    dim.restoreFullLeftIdent();
                    dim.restoreFullRightIdent();
                    break;
            }
        }

        // Min/max measurement ignores horizontal alignment and places the rule at the row start.
        if (dim.isInMinMax()){
            dim.goToNextRow(0, this);
            dim.rowFirstNode = this;
            setElementLocation(dim.getCurrentX(),dim.getCurrentY());
            dim.goRight(getElementWidth());
            dim.updateRowHeight(this, 0);
            dim.rowLastNode = this;
            dim.goToNextRow(0, this);
        }
        else{
            // Horizontal alignment: 1 = right, 2 = center, otherwise left
            dim.goToNextRow(0, this);
            dim.rowFirstNode = this;
            int pushRight = 0;
            switch (getHorAlign()){
                case 1:
                    // Example: containerWidth 400 and element width 200 give a push of 200 for
                    // right and 100 for center.
                    pushRight = containerWidth - getElementWidth();
                    break;
                case 2:
                    pushRight = (containerWidth - getElementWidth())/2;
                    break;
            }
            dim.goRight(pushRight);

            setElementLocation(dim.getCurrentX(),dim.getCurrentY());
            dim.goRight(getElementWidth());
            dim.updateRowHeight(this, 0);
            dim.rowLastNode = this;
            dim.goToNextRow(0, this);
        }
        // Reports the rule's right and bottom edges so the container's extent covers it.
        dim.updateStaticMaxX(getElementLeft()+getElementWidth());
        dim.updateStaticMaxY(getElementTop()+getElementHeight());

        // Next content starts a fresh row after the rule. Both fields may be null when this is the
        // last child.
        dim.rowFirstNode = getNextSibling();
        dim.rowLastNode = getNextSibling();
    }

    /**
     *
     * This method is called to paint a representation of the element on a Graphics object
     *
     * @param gr the Graphics object to be used for drawing.
     * @param updateArea the clip area where drawing is allowed.
     *
     */
    public void paintElement(Graphics gr,Rectangle updateArea){
        if (!isInited()) return;
        if (!getDisplayType()) return;
        if (!getVisibilityType()) return;

        // Offset of the rule from the element top
        int topIdent=useScaleFactorOn(8);

        // A null colour selects the dark/light shading. Otherwise every edge is drawn in that
        // single colour, because gr.setColor is only changed when color is null.
        Color color=BrowserUtils.getColor(getCSSPropertyValue(18201026));

        // Draw top border
        if (color==null) gr.setColor(darkColor);
        else gr.setColor(color);
        gr.drawLine(
                getElementLeft(),
                getElementTop()+topIdent,
                getElementLeft()+getElementWidth()-1,
                getElementTop()+topIdent
            );
        // Draw side borders if height > 2
        if (cssSize>2){
            // Left border
            gr.drawLine(getElementLeft(),getElementTop()+topIdent,getElementLeft(),getElementTop()+topIdent+cssSize-1);
            if (color == null) gr.setColor(lightColor);
            gr.drawLine(
                    getElementLeft()+getElementWidth()-1,
                    getElementTop()+topIdent,
                    getElementLeft()+getElementWidth()-1,
                    getElementTop()+topIdent+cssSize-1
                );
        }
        // Bottom border
        if (cssSize > 1) {
            if (color == null) gr.setColor(lightColor);
            gr.drawLine(
                    getElementLeft(),
                    getElementTop()+topIdent+cssSize-1,
                    getElementLeft()+getElementWidth()-1,
                    getElementTop()+topIdent+cssSize-1
                );
        }
    }

    /*-------------------------------------------------------------------*\
    || Public Implementation of abstract Element methods.              ||
    \*-------------------------------------------------------------------*/

    public String getTagName(){
        return "HR";
    }

    public int getTagNameCode(){
        return 2683431;
    }

    public CSSProperties getCSSPropertiesFromAttributes(){
        // The parent result may be null, so css is created lazily on the first non-empty
        // attribute.
        CSSProperties css=super.getCSSPropertiesFromAttributes();
        AttrImpl attr=null;
        for(attr=firstAttribute; attr != null; attr=attr.getNextAttr()) {
            int attrName=attr.getIntName();
            String attrValue=attr.getValue();
            switch(attrName){
                // The align attribute is stored under a different CSS property id than its own
                // attribute id.
                case 13905088: // horizontal align property
                    // Empty attribute values are skipped rather than stored.
                    if(attrValue.length() != 0) {
                        if (css==null) css=new CSSProperties();
                        css.put(13655300, attrValue, null, false);
                    }
                    break;
                case 18201026: // color
                    if(attrValue.length() != 0) {
                        if (css==null) css=new CSSProperties();
                        css.put(18201026, attrValue, null, false);
                    }
                    break;

                case 5021842: // size
                    if(attrValue.length() != 0) {
                        if (css==null) css=new CSSProperties();
                        css.put(5021842, attrValue, null, false);
                    }
                    break;

                case 7447158: // width
                    if(attrValue.length() != 0) {
                        if (css==null) css=new CSSProperties();
                        css.put(7447158, attrValue, null, false);
                    }
                    break;
            }
        }
        return css;
    }

    public void addDefaultTable(StyleCoupleList styles){
        styles.addElement(CSSDefaultTables.hrTable);
    }

    public boolean canAlign(){
        // Always false for rules.
        return false;
    }


    public String getClassName() {
        return className;
    }
    public static String className="HTMLHRElement";
}
