/*
 * One class serves several block element kinds, and every type-dependent method switches on the
 * containerType code fixed at construction to pick the tag name, tag code, end-tag match, default
 * style table, script class name and the attributes that apply. Child insertion goes through
 * appendChild2, which repairs the tree during parsing: certain block children placed in a p are
 * moved up to the p's parent, a dd or dt placed in a dd or dt becomes its sibling, and a pre drops
 * a br that arrives first. After a move, the HTML parser's last container is set to the parent,
 * using the parser from the frame's window info or else the one passed in.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Implements the following containers:
 *  address, blockquote, dd, div, dl, dt, p, pre and headers
 *
 */

public class HTMLContainerImpl extends HTMLRenderingElementImpl implements HTMLContainer, HTMLElementInBody 
{
  /**
   * Type codes passed to the constructor; the six heading codes must stay consecutive from H1 to
   * H6 because isHeadingContainer tests them as a range.
   */
  public static final int CONTAINER_ADDRESS    = 0;
  public static final int CONTAINER_BLOCKQUOTE = 1;
  public static final int CONTAINER_DD         = 2;
  public static final int CONTAINER_DIV        = 3;
  public static final int CONTAINER_DL         = 4;
  public static final int CONTAINER_DT         = 5;
  public static final int CONTAINER_P          = 6;
  public static final int CONTAINER_PRE        = 7;
  public static final int CONTAINER_H1         = 8;
  public static final int CONTAINER_H2         = 9;
  public static final int CONTAINER_H3         = 10;
  public static final int CONTAINER_H4         = 11;
  public static final int CONTAINER_H5         = 12;
  public static final int CONTAINER_H6         = 13;
      
  private int containerType;
  /**
   * Becomes true once a pre has dropped its leading br and is never reset, so at most one br is
   * dropped per element.
   */
  private boolean tag = false;
  
  static public Node getInstance(int containerType)
  {
    return new HTMLContainerImpl(containerType);
  }
  
  public HTMLContainerImpl(int containerType)
  {
  	this.containerType = containerType;
  }

  public int getContainerType()
  {
    return containerType;
  }
  
  public boolean isHeadingContainer()
  {
    // Relies on H1 through H6 being the consecutive codes 8 to 13.
    return containerType >= CONTAINER_H1 && containerType <= CONTAINER_H6;
  }

  /**
   * For headings, p and div, a non-empty value of the attribute getAlign reads is copied into the
   * CSS properties under ID 13655300, creating them when the superclass returned none; an empty
   * value adds nothing, and other types return the superclass result unchanged.
   */
  public CSSProperties getCSSPropertiesFromAttributes()
  {
    CSSProperties result = super.getCSSPropertiesFromAttributes();
    String val = null;

    switch (containerType)
    {
      case CONTAINER_H1: case CONTAINER_H2: case CONTAINER_H3: case CONTAINER_H4:
      case CONTAINER_H5: case CONTAINER_H6: case CONTAINER_P: case CONTAINER_DIV:
      	val = ((ElementImpl)this).getAttributeByID(13905088);
      	if (val.length() != 0) {
      		if (result == null) result = new CSSProperties();
      		result.put(13655300, val, null, false);
      	}
      	break;
    }

    return result;
  }
  
  /**
   * Adds one default style table per known type, with div and dt sharing the plain block table; an
   * unknown type adds none.
   */
  public void addDefaultTable(StyleCoupleList l)
  {
    switch (containerType) {
      case CONTAINER_H1 :
        l.addElement(CSSDefaultTables.h1Table);
        break;
      case CONTAINER_H2 :
        l.addElement(CSSDefaultTables.h2Table);
        break;
      case CONTAINER_H3 :
        l.addElement(CSSDefaultTables.h3Table);
        break;
      case CONTAINER_H4 :
        l.addElement(CSSDefaultTables.h4Table);
        break;
      case CONTAINER_H5 :
        l.addElement(CSSDefaultTables.h5Table);
        break;
      case CONTAINER_H6 :
        l.addElement(CSSDefaultTables.h6Table);
        break;
      case CONTAINER_ADDRESS :
        l.addElement(CSSDefaultTables.addressTable);
        break;
      case CONTAINER_BLOCKQUOTE :
        l.addElement(CSSDefaultTables.bqTable);
        break;
      case CONTAINER_P :
        l.addElement(CSSDefaultTables.pTable);
        break;
      case CONTAINER_PRE :
        l.addElement(CSSDefaultTables.preTable);
        break;
      case CONTAINER_DIV :
      case CONTAINER_DT :
        l.addElement(CSSDefaultTables.plainBlockTable);
        break;
      case CONTAINER_DL:
        l.addElement(CSSDefaultTables.dlTable);
        break;
      case CONTAINER_DD:
        l.addElement(CSSDefaultTables.ddTable);
        break;
    }
  }

    /**
     * An unknown type code yields an empty string.
     */
    public String getTagName()
  {
    switch (containerType) {
      case CONTAINER_ADDRESS    : return "ADDRESS";
      case CONTAINER_BLOCKQUOTE : return "BLOCKQUOTE";
      case CONTAINER_DD         : return "DD";
      case CONTAINER_DIV        : return "DIV";
      case CONTAINER_DL         : return "DL";
      case CONTAINER_DT         : return "DT";
      case CONTAINER_P          : return "P";
      case CONTAINER_PRE        : return "PRE";
      case CONTAINER_H1         : return "H1";
      case CONTAINER_H2         : return "H2";
      case CONTAINER_H3         : return "H3";
      case CONTAINER_H4         : return "H4";
      case CONTAINER_H5         : return "H5";
      case CONTAINER_H6         : return "H6";
      default                   : return "";
    }
  }

  /**
   * Each type maps to a fixed code; an unknown type yields 0.
   */
  public int getTagNameCode()
  {
    switch (containerType) {
      case CONTAINER_ADDRESS    : return 7933024;
      case CONTAINER_BLOCKQUOTE : return 10631521;
      case CONTAINER_DD         : return 2224227;
      case CONTAINER_DIV        : return 3855619;
      case CONTAINER_DL         : return 2486627;
      case CONTAINER_DT         : return 2749027;
      case CONTAINER_P          : return 1569679;
      case CONTAINER_PRE        : return 3281455;
      case CONTAINER_H1         : return -505;
      case CONTAINER_H2         : return -473;
      case CONTAINER_H3         : return -441;
      case CONTAINER_H4         : return -409;
      case CONTAINER_H5         : return -377;
      case CONTAINER_H6         : return -345;
      default                   : return 0;
    }
  }

  /**
   * Every heading level accepts all six listed codes, so a heading can be closed by any of them;
   * an unknown type matches nothing.
   */
  public boolean equalsEndTag(int tagNameCode)
  {
    switch (containerType) {
      case CONTAINER_ADDRESS    : return tagNameCode == 8981531;
      case CONTAINER_BLOCKQUOTE : return tagNameCode == 11676731;
      case CONTAINER_DD         : return tagNameCode == 3247227;
      case CONTAINER_DIV        : return tagNameCode == 4890747;
      case CONTAINER_DL         : return tagNameCode == 3517563;
      case CONTAINER_DT         : return tagNameCode == 3787899;
      case CONTAINER_P          : return tagNameCode == 2617851;
      case CONTAINER_PRE        : return tagNameCode == 4343291;
      case CONTAINER_H1         :
      case CONTAINER_H2         :
      case CONTAINER_H3         :
      case CONTAINER_H4         :
      case CONTAINER_H5         : 
      case CONTAINER_H6         : return tagNameCode == -16133  || tagNameCode == -15109 ||
                                         tagNameCode == -14085  || tagNameCode == -13061 ||
                                         tagNameCode == -12037  || tagNameCode == -11013;
      default                   : return false;
    }
  }

  /**
   * Plain DOM appends pass no parser, so the moves in appendChild2 can only update a parser found
   * through the document's frame info.
   */
  public Node appendChild(Node newChild) throws DOMException
  {
    return appendChild2(newChild, null);
  }

  /**
   * Appends <tt>newChild</tt> to this container
   * @param newChild node to be appended
   * @param parser parser used when the frame has none
   * @return appended node
   * @throws DOMException 
   */
  public Node appendChild2(Node newChild, HTMLParser parser) throws DOMException
  {
  	// Any Throwable below, including one from a null parent node, is printed and turns into a null
  	// return.
  	Node	result = null;

  	try {
    switch (containerType)
    {
      case CONTAINER_P:
      
        // The child is appended first and only then checked, so a block child sits here briefly
        // before being moved.
        result = super.appendChild(newChild);
        
        // HTMLContainerImpl children that are not HTMLIFrameElementImpl, and children of the other
        // listed classes, are taken out of the paragraph.
        if ((newChild instanceof HTMLContainerImpl && !(newChild instanceof HTMLIFrameElementImpl)) ||
            newChild instanceof HTMLHRElementImpl || 
            newChild instanceof HTMLFormElementImpl ||
            newChild instanceof HTMLUListElementImpl ||
            newChild instanceof HTMLOListElementImpl ||
            newChild instanceof HTMLMarqueeElementImpl 
        ) {
          // remove the block element from the <p>
          removeChild(newChild);
        
          // append the element at the parent node after the <p>
          Node parent = getParentNode();
        	if (HTMLParser.DOM_TREE_FIX_DEBUG) System.out.println("extracting the element "+newChild+" outside the P, appeding it in the "+parent);
          result = parent.appendChild(newChild);

          // If no window info or no parser is found, null is returned although the child has
          // already been moved to the parent.
          HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
          WindowImpl wfi = doc.getFrameInfo();
          if(wfi == null) {
          	return null;
          }
          HTMLParser p1 = (HTMLParser)wfi.getParser();
          if (p1 == null) p1 = parser;
          if (p1 == null) return null;
          p1.setLastContainer((ElementImpl)parent);
        }
        
        break;

      case CONTAINER_DD :
      case CONTAINER_DT :
        // A dd or dt appended to a dd or dt is placed in this element's parent instead, making the
        // two siblings; e.g. a dt followed by a dd with no end tags ends up side by side under the
        // same parent.
        if (newChild instanceof HTMLContainerImpl && (((HTMLContainerImpl)newChild).getContainerType() == CONTAINER_DD || ((HTMLContainerImpl)newChild).getContainerType() == CONTAINER_DT)) {
          
        		Node parent = getParentNode();
            
            HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
            WindowImpl wfi = doc.getFrameInfo();
            if(wfi == null) {
            	// Without frame info the child is appended to the parent and no last container is set.
            	return parent.appendChild(newChild);
            }
            HTMLParser p1 = (HTMLParser)wfi.getParser();
            if (p1 == null) p1 = parser;
            // Here the parser's last container is set before the append, and a missing parser
            // returns null without appending the child.
            if (p1 == null) return null;
            p1.setLastContainer((ElementImpl)parent);
            result = parent.appendChild(newChild);            
        }
        else result = super.appendChild(newChild);
        break;

      case CONTAINER_PRE:
        // Only a br arriving while the pre is still empty, with none dropped yet, is discarded and
        // null is returned for it; e.g. br, text, br keeps the text and the second br.
        if (newChild instanceof HTMLBRElementImpl && !tag && getFirstChild() == null) {
          tag = true; 
        }
        else result = super.appendChild(newChild);
        break;

      default:
        result = super.appendChild(newChild);
    }
	} catch(Throwable e) {
		e.printStackTrace();
		return null;
	}
	return result;
  }

  public String getAlign()
  {
    // Only div, p and headings carry this attribute; other types report an empty string.
    return containerType == CONTAINER_DIV || containerType == CONTAINER_P || isHeadingContainer() ? ((ElementImpl)this).getAttributeByID(13905088) : "";
  }

  public void setAlign(String value)
  {
    // Other types ignore the new value.
    if (containerType == CONTAINER_DIV || containerType == CONTAINER_P || isHeadingContainer()) {
      ((ElementImpl)this).setAttributeByID(13905088, value);
    }
  }

  public boolean getCompact()
  {
    // Compact is true when the attribute is present, whatever its value, and false for any type
    // other than dl.
    return containerType == CONTAINER_DL ? ((ElementImpl)this).hasAttribute(20428866) : false;
  }

  public void setCompact(boolean compact)
  {
    if (containerType == CONTAINER_DL) {
      // True stores the value compact; false removes the attribute.
      if (compact) ((ElementImpl)this).setAttributeByID(20428866, "compact");
      else ((ElementImpl)this).removeAttributeByID(20428866);
    }
  }

  public int getWidth()
  {
    return containerType == CONTAINER_PRE ? 0 : 0;
  }

  public void setWidth(int val)
  {
    if (containerType == CONTAINER_PRE) {

    }
  }

  public String getClassName() 
  {
    // All six heading levels share one script class name; an unknown type falls back to the
    // generic element class name.
    switch (containerType) 
    {
      case CONTAINER_ADDRESS: return "HTMLAddressElement";
      case CONTAINER_BLOCKQUOTE : return "HTMLBlockquoteElement";
      case CONTAINER_DD : return "HTMLDdElement";
      case CONTAINER_DIV : return "HTMLDivElement";
      case CONTAINER_DL : return "HTMLDlElement";
      case CONTAINER_DT : return "HTMLDtElement";
      case CONTAINER_P : return "HTMLParagraphElement";
      case CONTAINER_PRE : return "HTMLPreElement";
      case CONTAINER_H1 :
      case CONTAINER_H2 :
      case CONTAINER_H3 :
      case CONTAINER_H4 :
      case CONTAINER_H5 :
      case CONTAINER_H6 : return "HTMLHeadingElement";
      default : return HTMLElementImpl.className;
    }
  }
}
