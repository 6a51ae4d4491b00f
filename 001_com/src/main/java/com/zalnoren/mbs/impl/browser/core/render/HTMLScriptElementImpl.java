package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * <code>SCRIPT</code> html element implementation.
 */
public class HTMLScriptElementImpl extends HTMLRenderingElementImpl implements HTMLContainer
{
    //script commands
    private String text;
	
    /////////////////////-----Node factory for ObjectPool----////////////////////////

   /**
    *  Get new instance of this class.
    */
    public static Node getInstance()
    {
        return new HTMLScriptElementImpl();
    }

   /**
    *  Children are not kept by the script element; the node is appended to
    * the parent node instead. Returns null when there is no parent.
    *
    *  @param newChild Node to append
    *
    *  @return Node
    *  @exception DOMException
    */
    public Node appendChild(Node newChild)
     throws DOMException
    {
        // Forwarded nodes become siblings of the script element, not its children.
        Node parent = getParentNode();

        if (parent != null) {
            return parent.appendChild(newChild);
        }

        // With no parent the node is dropped. A message is printed only in dump mode.
        if(HTMLParser.DUMP_EXCEPTION)
            System.out.println("not appending " + newChild + " to <SCRIPT>");

        return null;
    }

    /**
     *  Override method of HTMLRenderingElementImpl.
     *
     *  @param cg ContainerGeometry
     */
    public void layoutElement(ContainerGeometry cg)
    {
        // CSS is applied once; getUpdatedFromCSS skips it on later passes.
        if (!getUpdatedFromCSS())
            updateFromCSS(cg);

        // Zero-size box at the current position, so the script never shifts the content around it.
        setElementBounds(cg.getCurrentX(), cg.getCurrentY(), 0, 0);
    }

   /**
    *  Returns the script code.
    *
    *  @return java.lang.String
    */
    public String getText()
    {
        // Null until setText is called.
        return text;
    }

   /**
    *  Sets the script code.
    *
    *  @param parameter String
    */
    public void setText(String parameter)
    {
        text = parameter;
    }

    /**
     *  Returns the <code>for</code> attribute.
     */
    public String getHtmlFor()
    {
        return getAttributeByID(18290213);
    }
    public void setHtmlFor(String forEvent)
    {
        setAttributeByID(18290213, forEvent);
    }

    public String getEvent()
    {
        return getAttributeByID(20075940);
    }
    public void setEvent(String val)
    {
        setAttributeByID(20075940, val);
    }

    public String getCharset()
    {
        return getAttributeByID(20487298);
    }
    public void setCharset(String val)
    {
        setAttributeByID(20487298, val);
    }

    public boolean getDefer()
    {
        return hasAttribute(17993859);
    }
    public void setDefer(boolean val)
    {
        if(val)
            setAttributeByID(17993859, "defer");
        else
            removeAttributeByID(17993859);
    }

    /**
     * Empty, so no event handlers are created from this element's attributes.
     */
    public void createEventFromAttr()
    {
    }

    public boolean canAlign()
    {
        return false;
    }

    /**
     *  Adds default table to the given style coupleList.
     *
     *  @param list StyleCoupleList
     */
    public void addDefaultTable(StyleCoupleList list)
    {
        list.addElement(CSSDefaultTables.plainInlineTable);
    }


    public String toString()
    {
        // concat throws on null, so this relies on getAttributeByID returning a string, which the
        // list code also assumes.
        return super.toString().concat(" FOR=").concat(getHtmlFor()).
                                concat(" EVENT=").concat(getEvent());
    }

    public String getTagName() {

        return "SCRIPT";
    }

    public int getTagNameCode() {

        return 6931538;
    }

    /**
    * Checks if it equals to the end of this element.
    */
    public boolean equalsEndTag(int elementID){

        return elementID == 7965275;
    }

    public static String className = "HTMLScriptElement";

    public String getClassName() {
        return className;
    }


    public HTMLScriptElementImpl() {
    }
    
    /**
     *  Returns URL value of <code>src</code> attribute for this element
     */
    public String getSrc() {

    	return getAttributeByID(2672722);
    }
    /**
     *  Sets <code>src</code> attr
     */
    public void setSrc(String newValue) {

    	setAttributeByID(2672722, newValue);
    }

    /**
     *  Returns content-type value of <code>type</code> attribute
     */
    public String getType() {

    	return getAttributeByID(4710547);
    }
    /**
     *  Sets <code>type</code> attr
     */
    public void setType(String newValue) {

    	setAttributeByID(4710547, newValue);
    }
}
