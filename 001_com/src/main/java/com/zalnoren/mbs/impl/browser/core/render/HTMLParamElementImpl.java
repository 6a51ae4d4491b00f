package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

/**
 * This element defines the run-time parameters for the element in which it is
 * contained: OBJECT or APPLET. There can be any number or PARAM elements for 
 * single OBJECT. 
 */
public class HTMLParamElementImpl extends HTMLRenderingElementImpl
{

    /**
     *  Get new instance of this class.
     *
     *  @return HTMLParamElementImpl
     */
    public static Node getInstance()
    {
        return new HTMLParamElementImpl();
    }

    /**
     * The name of an input parameter for an object.
     */
    public String getName()
    {
        return getAttributeByID(4587661);
    }

    public void setName(String name)
    {
        setAttributeByID(4587661, name);
    }

    /**
     * The type of an input parameter for an object.
     */
    public String getType()
    {
        return getAttributeByID(4710547);
    }

    public void setType(String type)
    {
        setAttributeByID(4710547, type);
    }

    /**
     * The value of an input parameter for an object.
     */
    public String getValue()
    {
        return getAttributeByID(4555413);
    }

    public void setValue(String value)
    {
        setAttributeByID(4555413, value);
    }

    public String getValueType()
    {
        return getAttributeByID(4337408);
    }

    public void setValueType(String value)
    {
        setAttributeByID(4337408, value);
    }

    /**
     *  Override methods of HTMLRenderingElementImpl
     */
    public void layoutElement(ContainerGeometry cg)
    {
    }

    /**
     * Empty on purpose: a parameter draws nothing.
     */
    public void paintElement(Graphics g, Rectangle view)
    { 
    }

    /**
    * Returns the name of this element.
    */
    public String getTagName() {
        return "PARAM";
    }

    /**
    * Returns the hash code of the element name.
    */
    public int getTagNameCode() {
        return 5653519;
    }
}
