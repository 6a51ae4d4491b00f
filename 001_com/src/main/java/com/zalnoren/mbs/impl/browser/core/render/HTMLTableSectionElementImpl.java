/*
 * Represents one table section, whose kind (THEAD, TBODY or TFOOT) lives in sectionType and
 * decides its tag name, tag code and matching end tag. Most row work walks the direct children and
 * counts only HTMLTableRowElementImpl nodes, so other children never shift a row index.
 * appendChild moves misplaced children during parsing, and fixTableStructure later moves non-row
 * children out in front of the table. Bounds come from the union of the rows' bounds. Align-style
 * attributes become CSS properties, and rows are exposed to scripts through get and has.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DOMExceptionImpl;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mgui.gfx.Rectangle;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class HTMLTableSectionElementImpl extends HTMLRenderingElementImpl
  implements HTMLContainer, HTMLElementInBody {

  public static final int THEAD    = 0;
  public static final int TBODY    = 1;
  public static final int TFOOT    = 2;

  /**
   * Defaults to 0, which is THEAD, when the object is built without getInstance. A value outside
   * the three constants makes getTagName return "", getTagNameCode return 0 and equalsEndTag
   * return false.
   */
  private int sectionType;

  public static Node getInstance(int type) {
    HTMLTableSectionElementImpl result = new HTMLTableSectionElementImpl();
    result.setSectionType(type);
    return result;
  }

  public String getAlign() {
    return getAttributeByID(13905088);
  }

  public void setAlign(String value) {
    setAttributeByID(13905088, value);
  }

  public String getCh() {
    return getAttributeByID(17833506);
  }

  public void setCh(String value) {
    setAttributeByID(17833506, value);
  }

  public String getChOff() {
    return getAttributeByID(5807266);
  }

  public void setChOff(String value) {
    setAttributeByID(5807266, value);
  }

  public String getVAlign() {
    return getAttributeByID(13893845);
  }

  public void setVAlign(String value) {
    setAttributeByID(13893845, value);
  }

  /**
   * Builds a new collection on every call from direct children only, so rows nested deeper are not
   * included.
   */
  public HTMLCollectionImpl getRows() {
    HTMLCollectionImpl result = new HTMLCollectionImpl();
    Node n = getFirstChild();
    while (n != null) {
      if (n instanceof HTMLTableRowElementImpl) {
        result.addNode(n);
      }
      n = n.getNextSibling();
    }
    return result;
  }

  /**
   * A negative index is clamped to 0, and only row children are counted. With three rows, i=1
   * inserts before the second row, i=3 appends, and i=5 throws NOT_FOUND_ERR.
   */
  public HTMLElementImpl insertRow(int i) throws DOMException {
    if (i < 0) {
      i = 0;
    }
    int count = 0;

    Node n = getFirstChild();
    while (n != null) {
      if (n instanceof HTMLTableRowElementImpl) {
        if (i == count) {
          HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
          HTMLElementImpl tr = (HTMLElementImpl) doc.createElementByTagID(2683443);
          ((HTMLRenderingElementImpl) tr).setCreatedByUs(true);
          insertBefore(tr, n);
          ((DocumentImpl) doc).getFrameInfo().getRender().needUpdate();
          return tr;
        }
        count++;
      }
      n = n.getNextSibling();
    }
    if (i == count) {
      HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
      HTMLElementImpl tr = (HTMLElementImpl) doc.createElementByTagID(2683443);
      ((HTMLRenderingElementImpl) tr).setCreatedByUs(true);
      appendChild(tr);
      ((DocumentImpl) doc).getFrameInfo().getRender().needUpdate();
      return tr;
    }

    throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, "Specified index not found : " + i);
  }

  /**
   * Unlike insertRow, a negative index is not clamped: count starts at 0 and never matches it, so
   * it throws NOT_FOUND_ERR.
   */
  public void deleteRow(int index) throws DOMException {
    int count = 0;

    Node n = getFirstChild();
    while (n != null) {
      if (n instanceof HTMLTableRowElementImpl) {
        if (index == count) {
          NodeImpl no = (NodeImpl) removeChild(n);
          if (no != null) {
            // Calls destroyed on the detached node as soon as it is removed from the section.
            no.destroyed();
          }
          return;
        }
        count++;
      }
      n = n.getNextSibling();
    }
    throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, "Specified index not found : " + index);
  }

  public void setSectionType(int type) {
    sectionType = type;
  }

  public int getSectionType() {
    return sectionType;
  }


  @Override
  public Node appendChild(Node n) throws DOMException {
    // A section nested in a section is handed to the parent, and the parent's result is returned.
    if (n instanceof HTMLTableSectionElementImpl) {
      return getParentNode().appendChild(n);
    } else if (n instanceof HTMLTableCellElementImpl) {
      //add tr immediately
      WindowImpl window = ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo();
      // A bare cell gets a new wrapping element from tag ID 2683443. That element becomes the
      // parser's last container, so the cells that follow go into the same wrapper instead of each
      // making a new one.
      HTMLElementImpl tr = (HTMLElementImpl)((HTMLDocumentImpl)window.getDocument()).createElementByTagID(2683443);
      ((HTMLRenderingElementImpl) tr).setCreatedByUs(true);
      super.appendChild(tr);
      ((HTMLParser) window.getParser()).setLastContainer((ElementImpl)tr);
      return tr.appendChild(n);
    } else if (n instanceof HTMLFormElementImpl) {
      // A form is initialised but not attached, and null is returned. Making this section the last
      // container keeps the parser adding the following content here.
      HTMLParser parser = (HTMLParser) ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo().getParser();
      ((HTMLFormElementImpl) n).init();
      parser.setLastContainer(this);
      return null;
    } else {
      // The HTMLContainerImpl check must come first, because the cast to read getContainerType is
      // only valid after it.
      if ((n instanceof HTMLContainerImpl) && ((HTMLContainerImpl) n).getContainerType() == 3) {
        //containers of type 3 are not added here
        return null;
      } else {
        return super.appendChild(n);
      }
    }
  }

  /**
   * Requires a grandparent, meaning the section sits in a table that has a parent; a null
   * grandparent would throw on insertBefore.
   */
  public void fixTableStructure() {
    //remove all 'non tr' childs and add them before table
    Node tableParent = getParentNode().getParentNode();
    Node child = getFirstChild();
    while (child != null) {
      if (child instanceof HTMLTableRowElementImpl) {
        ((HTMLTableRowElementImpl) child).fixTableStructure();
        child = child.getNextSibling();
      } else {
        // The next sibling is saved before removeChild, because after removal the node's sibling
        // link can no longer lead on through this section.
        Node tmp = child.getNextSibling();
        removeChild(child);
        // getParentNode() is the table, so each moved child lands just before the table in
        // document order.
        tableParent.insertBefore(child, getParentNode());
        child = tmp;
      }
    }
  }

  @Override
  public String getTagName() {
    switch (sectionType) {
      case THEAD:
        return "THEAD";  //NOI18N
      case TBODY:
        return "TBODY";  //NOI18N
      case TFOOT:
        return "TFOOT";  //NOI18N
    }
    return "";  //NOI18N
  }

  @Override
  public int getTagNameCode() {
    switch (sectionType) {
      case THEAD:
        return 5345523;
      case TBODY:
        return 6043699;
      case TFOOT:
        return 5879987;
    }
    return 0;
  }

  @Override
  public boolean equalsEndTag(int tagCode) {
    switch (sectionType) {
      case THEAD:
        return tagCode == 6397563;
      case TBODY:
        return tagCode == 7079547;
      case TFOOT:
        return tagCode == 6919803;
    }
    return false;
  }

  @Override
  public String toString() {
    return super.toString().concat(" type:").concat(getTagName());  //NOI18N
  }

  public void calcSelfBounds() {
    // The pooled rectangle is taken only at the first row and recycled at the end. A section
    // without rows leaves its existing bounds unchanged.
    Rectangle r = null;
    Node child = getFirstChild();
    while (child != null) {
      if (child instanceof HTMLTableRowElementImpl) {
        ((HTMLTableRowElementImpl) child).calcSelfBounds();
        if (r == null) {
          r = PoolManager.getRectangle();
          ((HTMLTableRowElementImpl)child).getElementBounds(r);
        } else {
          BrowserUtils.computeUnion(((HTMLTableRowElementImpl) child).getElementLeft(), ((HTMLTableRowElementImpl) child).getElementTop(), ((HTMLTableRowElementImpl) child).getElementWidth(), ((HTMLTableRowElementImpl) child).getElementHeight(), r);
        }
      }
      child = child.getNextSibling();
    }
    if (r != null) {
      setElementBounds(r.x, r.y, r.width, r.height);
      PoolManager.recycleRectangle(r);
    }
  }

  @Override
  public CSSProperties getCSSPropertiesFromAttributes() {
    // The attributes with empty values are skipped. The CSSProperties object is created only when
    // the first usable attribute is found, so null may be returned.
    CSSProperties result = super.getCSSPropertiesFromAttributes();
    AttrImpl a = firstAttribute;
    int name;
    while (a != null) {
      name = a.getIntName();
      String value = a.getValue();
      switch (name) {
        // Uses the same attribute ID as getVAlign and setVAlign.
        case 13893845:
          if (value.length() == 0) {
            break;
          }
          if (result == null) {
            result = new CSSProperties();
          }
          result.put(14011748, value, null, false);
          break;
        // Uses the same attribute ID as getAlign and setAlign.
        case 13905088:
          if (value.length() == 0) {
            break;
          }
          if (result == null) {
            result = new CSSProperties();
          }
          result.put(13655300, value, null, false);
          break;
        case 18291137:
          if (value.length() == 0) {
            break;
          }
          if (result == null) {
            result = new CSSProperties();
          }
          result.put(18258370, value, null, false);
          break;
        case 18400622:
          if (value.length() == 0) {
            break;
          }
          if (result == null) {
            result = new CSSProperties();
          }
          result.put(18615662, value, null, false);
          break;
      }
      a = a.getNextAttr();
    }
    return result;
  }

  @Override
  public String getCSSPropertyValue(int prName) {
    // For property 14011748, which getCSSPropertiesFromAttributes fills from the vertical-align
    // attribute, a missing value on this element is taken from the parent's own lookup. The parent
    // must be an HTMLElementImpl, or the cast fails.
    switch (prName) {
      case 14011748:
        String result = getCSSPropertyValueNoInherit(prName);
        if (result == null) {
          result = ((HTMLElementImpl) getParentNode()).getCSSPropertyValue(prName);
        }
        return result;
      default:
        return super.getCSSPropertyValue(prName);
    }
  }

  @Override
  public Object get(String s, Scriptable scriptable) {
    // Answers the one script property whose hash is 3506649 with a fresh rows collection. Other
    // names go to the superclass.
    switch (JSConstants.jsHash(s)) {
      case 3506649 : return getRows();
      default:
        return super.get(s, scriptable);
    }
  }

  @Override
  public boolean has(String s, Scriptable scriptable) {
    // Kept in step with get, so scripts see the rows property as present.
    if (JSConstants.jsHash(s) == 3506649) {
      return true;
    }
    return super.has(s, scriptable);
  }

}
