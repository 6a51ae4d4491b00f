package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * An ordered list in HTML document.
 */
public class HTMLOListElementImpl extends HTMLRenderingElementImpl
 implements HTMLContainer, HTMLElementInBody
{
    /**
     * Index passed to the first item; inheritOrdering adds one after each item.
     */
    private int    listStartValue;
    /**
     * Marker code: 0 disc, 1 circle, 2 square, 3 decimal, 4 lower alpha, 5 upper alpha, 6 lower
     * roman, 7 upper roman, 8 none, 9 image marker.
     */
    private int    listStyleType;  
    private int    listItemCounter;
 	/**
 	 * Items that are not LI are appended here once it is set. It is set only through
 	 * setItemPointer and cleared by resetObject.
 	 */
 	private HTMLLIElementImpl lastItem = null;    
 	private boolean removeTopBottom = false;
   

   /**
    *  Get new instance of this class.
    *
    *  @return HTMLOListElementImpl
    */
    public static Node getInstance()
    {
        return new HTMLOListElementImpl();
    }

	/**
	 * Clears only the last item pointer. Counters and marker type are set again by init.
	 */
	public void resetObject()
	{
		lastItem    =	null;
	}

    /**
    *  Initialize custom attributes for this class.
    */
    public void init()
    {
        super.init();

        listStartValue   =  1;
        listItemCounter  =  1;
        // HTMLUListElementImpl instances default to code 0 (disc) and all others to code 3
        // (decimal), before any attribute or CSS value is applied.
        if (this instanceof HTMLUListElementImpl) {
            listStyleType    =  0;
        }
        else {
            listStyleType    =  3;
        }

        String sStart = getAttributeByID(19942962);

        // An empty attribute keeps start and counter at 1.
        if (sStart.length() != 0) {
            listStartValue = ParserTools.toPointParam(sStart, 100, this);
            // When toPointParam returns -30000 the start falls back to 1 and the counter stays 1.
            // Any other result becomes both the start and the first item number, e.g. 5 numbers
            // items 5, 6, 7.
            if(listStartValue == -30000) {
                listStartValue = 1;
            } else {
                listItemCounter = listStartValue;
            }
        }

        /* Load the list marker image only when image loading is enabled */
        if (AdvancedPanel.isLoadImageEnable(getViewContext()))
        {
            String imgURL = getCSSPropertyValue(4579730);
            // no image to load for "none"
            if (imgURL.length() != 0 && !imgURL.equals("none"))
            {

                // Code 9 also makes paintDownlineBackgroundImage skip the element background.
                listStyleType = 9;

                // Remove "url(" at the start of the URL
                if (imgURL.startsWith("url(") && imgURL.endsWith(")"))
                {
                    // "url(a.png)" becomes "a.png". A value without both the prefix and the
                    // closing parenthesis is used as it stands.
                    imgURL=imgURL.substring(4, imgURL.length() - 1);
                }

                WindowImpl window = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
                // Relative URLs resolve against the URL of the frame that owns this document.
                ParseURL parsedURL = ParseURL.resolveURLForParse(window.getParsedURL(), imgURL);
                // Start loading the image
                window.loadImage(this, parsedURL.toString(), parsedURL.getScheme());

                // Code 9 is kept, because the keyword switch below is skipped for it and would
                // otherwise overwrite it.
            }
        }

        String value = getCSSPropertyValue(5000808);

        // The empty check guards charAt(0). An empty value keeps the default from above.
        if (value.length() != 0 && listStyleType != 9)
        {
            // Lowercasing first makes keyword matching case-insensitive.
            value = value.toLowerCase();

            // The first character only narrows the choice. The full equals decides, and an unknown
            // keyword leaves the default code.
            switch (value.charAt(0)) {
				case 'c':
					if (value.equals("circle"))
						listStyleType = 1;
					break;
				case 'd':
					if (value.equals("disc"))
						listStyleType = 0;
					else if (value.equals("decimal"))
						listStyleType = 3;
					break;
				case 'l':
					if (value.equals("lower-alpha"))
						listStyleType = 4;
					else if (value.equals("lower-latin"))
						listStyleType = 4;
					else if (value.equals("lower-roman"))
						listStyleType = 6;
					break;
				case 'n':
					if (value.equals("none"))
						listStyleType = 8;
					break;
				case 's':
					if (value.equals("square"))
						listStyleType = 2;
					break;
				case 'u':
					if (value.equals("upper-alpha"))
						listStyleType = 5;
					else if (value.equals("upper-latin"))
						listStyleType = 5;
					else if (value.equals("upper-roman"))
						listStyleType = 7;
					break;
            }
        }
		// Walks up until the body or the root. Any ancestor of this list type marks the list as
		// nested, and only the first match matters.
		Node parentNode = getParentNode();
		while(parentNode != null && (!(parentNode instanceof HTMLBodyElementImpl)))
		{
			if(parentNode instanceof HTMLOListElementImpl)
			{
				setRemoveTopBottom(true);
				break;
			}
			parentNode = parentNode.getParentNode();
		}
    }

	/**
	 * Checks is any part of this ol list visible. Should be overrided
	 * because of nested li elements.
	 *
	 * @param view	visible rectangle
	 * @return true	if must be painted
	 */
	public boolean isElementIntersecting(Rectangle view)
	{
		// Only children are tested, not the list's own box, so an empty list never counts as
		// visible.
		Node curChild = getFirstChild();
		while(curChild != null)
		{
			if(curChild instanceof HTMLRenderingElementImpl && ((HTMLRenderingElementImpl)curChild).isElementIntersecting(view))
				return true;
			curChild = curChild.getNextSibling();
		}
		return false;
	}

	public void setRemoveTopBottom(boolean topBottom)
	{
		removeTopBottom = topBottom;
	}

	public boolean getRemoveTopBottom()
	{
		return removeTopBottom;
	}

    /* **********************************************************************
    *  Methods
    ************************************************************************/
	
    /**
     * Returns the background image of the element.
     */
    public Image getItemImage() {
        return super.backgroundImage;
    }
	
    /**
     * Paints the element background image unless it is used as the list marker.
     *
     * @param g graphics to paint to
     * @param image the background image
     * @param bounds the area to paint
     */
    public void paintDownlineBackgroundImage(Graphics g, Image image, Rectangle bounds)
    {
        // With an image marker (code 9) the background image is the marker itself, so it is not
        // also painted as background.
        if ( listStyleType != 9 ) {
            super.paintDownlineBackgroundImage( g, image, bounds );
        }
    }


    /* **********************************************************************
    *  Methods
    ************************************************************************/

   /**
    *  If OL appended to LI element, OL is added separately; other then LI
    *  elements are added to last LI.
    *
    *  @param newChild Node
    *  @return Node
    *  @exception DOMException
    */
    public Node appendChild(Node newChild)
     throws DOMException
    {
        // Nested lists always stay direct children of this list, even after an item exists.
        if (newChild instanceof HTMLOListElementImpl)
        {
            return super.appendChild(newChild);
        } else if (!(newChild instanceof HTMLLIElementImpl) && lastItem != null) {

            // Text and other elements after the first item go into the latest item. Before any
            // item exists they are appended directly.
            return lastItem.appendChild(newChild);
        }
        return super.appendChild( newChild );
    }

    /**
     *  Whether the compact attribute is present.
     */
    public boolean getCompact()
    {
        return hasAttribute(20428866);
    }

    /**
     *  Sets or removes the compact attribute.
     *  @param compact boolean
     */
    public void setCompact(boolean compact)
    {
        if (compact)
        {
            setAttributeByID(20428866, "compact");
        }
        else
        {
            removeAttributeByID(20428866);
        }
    }

    /**
     *  Returns the start value of the list.
     */
    public int getStart()
    {
        return listStartValue;
    }

    /**
     *  Sets the start value of the list.
     *  @param start int
     */
    public void setStart(int start)
    {
        listStartValue = start;
    }

    /**
     *  Returns the type attribute.
     */
    public String getType()
    {
        return getAttributeByID(4710547);
    }

    /**
     *  Sets the type attribute.
     *  @param type String
     */
    public void setType(String type)
    {
        setAttributeByID(4710547, type);
    }

    /**
     *  Inherits list style and enumeration to item.
     *
     *  @param item HTMLLIElementImpl
     */
    public void inheritOrdering(HTMLLIElementImpl item)
    {
        // Each call uses the current number and then advances it. With start 3, the first three
        // items get 3, 4 and 5.
        item.setTypeAndValue(listStyleType, listItemCounter);
        ++listItemCounter;
    }

    /**
     *  Sets list item counter to given value.
     *
     *  @param counter int
     */
    public void setListCounter(int counter)
    {
        // Resets numbering for the items that follow. Items already numbered keep their values.
        listItemCounter = counter;
    }

    /**
     *  Sets the last HTMLLIElementImpl appended to this ordered list.
     *
     *  @param item HTMLLIElementImpl
     */
    public void setItemPointer(HTMLLIElementImpl item) {
        lastItem = item;
    }

   /**
    *  Creates new <code>CSSProperties</code> object with values from element's
    * attributes.
    *
    *  @return CSSProperties
    */
    public CSSProperties getCSSPropertiesFromAttributes()
    {
        // The superclass may return null. The object is created only when a type value matches, so
        // the result can still be null.
        CSSProperties css = super.getCSSPropertiesFromAttributes();

        // Matching is exact and case-sensitive: "a" and "A" give different styles. Unmatched
        // values add nothing.
        String typeVal = getAttributeByID(4710547);

        if (typeVal.length() != 0) {

            switch (typeVal.charAt(0)) {
                case '1':
                    if (typeVal.equals( "1" )) {
                        if (css == null)
                            css = new CSSProperties();

                        // Uses the same property ID that init reads for the keyword switch, so
                        // this value flows into listStyleType.
                        css.put( 5000808
                               , "decimal"
                               , null
                               , false
                               );
                    }
                    break;

                case 'a':
                    if (typeVal.equals( "a" )) {
                        if (css == null)
                            css = new CSSProperties();

                        css.put( 5000808
                               , "lower-alpha"
                               , null
                               , false
                               );
                    }
                    break;

                case 'A':
                    if (typeVal.equals( "A" )) {
                        if (css == null)
                            css = new CSSProperties();

                        css.put( 5000808
                               , "upper-alpha"
                               , null
                               , false
                               );
                    }
                    break;

                case 'i':
                    if (typeVal.equals( "i" )) {
                        if (css == null)
                            css = new CSSProperties();

                        css.put( 5000808
                               , "lower-roman"
                               , null
                               , false
                               );
                    }
                    break;

                case 'I':
                    if (typeVal.equals( "I" )) {
                        if (css == null)
                            css = new CSSProperties();

                        css.put( 5000808
                               , "upper-roman"
                               , null
                               , false
                               );
                    }
                    break;

                case 's':
                    if (typeVal.equals( "square" )) {
                        if (css == null)
                            css = new CSSProperties();

                        css.put( 5000808
                               , "square"
                               , null
                               , false
                               );
                    }
                    break;

                case 'c':
                    if (typeVal.equals( "circle" )) {
                        if (css == null)
                            css = new CSSProperties();

                        css.put( 5000808
                               , "circle"
                               , null
                               , false
                               );
                    }
                    break;

                case 'd':
                    if (typeVal.equals( "disc" )) {
                        if (css == null)
                            css = new CSSProperties();

                        css.put( 5000808
                               , "disc"
                               , null
                               , false
                               );
                    }
                    break;
            }
        }

        return css;
    }

    /**
     *  Adds default table to the given style coupleList.
     *
     *  @param list StyleCoupleList
     */
    public void addDefaultTable(StyleCoupleList list)
    {
        // Elements where isCreatedByUs is true get olUserTable; all others get olTable.
        if(isCreatedByUs())
            list.addElement(CSSDefaultTables.olUserTable);
        else
            list.addElement(CSSDefaultTables.olTable);
    }

    public String getTagName() {
        return "OL";
    }

    /**
    * Returns the hash code of the element name.
    */
    public int getTagNameCode() {
        return 2486638;
    }

    /**
    * Checks if it equals to the end of this element.
    */
    public boolean equalsEndTag(int elementID) {
        return elementID == 3517915;
    }
}
