/*
 * Represents a table row and keeps it in a valid table structure. Row and section indexes are
 * found by walking the parent section and the grandparent table. The row's alignment and size
 * attributes become CSS properties, and the alignment values are inherited from the parent when
 * the row has none of its own. Sections, rows and forms appended to a row are sent elsewhere, and
 * fixTableStructure moves non-cell children out in front of the table. Cell insertion and deletion
 * mark the frame's renderer as needing an update, and script can read the cells collection.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLTableRowElementImpl extends HTMLRenderingElementImpl implements HTMLContainer, HTMLElementInBody {
    public static String className = "HTMLTableRow";
    public static int jsaMethods[] = { 965655483, 1764079021 };

    public static Node getInstance() {
        return new HTMLTableRowElementImpl();
    }

    /**
     * @return int
     */
    public int getRowIndex() {
        // The row's parent must not be null. Rows are counted across every section child of the
        // table in document order, and rows placed directly under the table are not counted. For
        // example, with a head section of 2 rows followed by a body section, the second body row
        // gets index 3.
        Node table = getParentNode().getParentNode();
        if (table instanceof HTMLTableElementImpl) {
            int index = 0;


            for (Node section = table.getFirstChild(); section != null; section = section.getNextSibling()) {
                if (section instanceof HTMLTableSectionElementImpl) {
                    for (Node row = section.getFirstChild(); row != null; row = row.getNextSibling()) {
                        if (row instanceof HTMLTableRowElementImpl) {
                            if (row == this) {
                                return index;
                            }
                            index++;
                        }
                    }
                }
            }


        }

        // Reached when the grandparent is not a table or the row is not found, which gives the
        // same 0 as the first row.
        return 0;
    }

    /**
     * @return int
     */
    public int getSectionRowIndex() {
        // Only row siblings are counted, so text or other nodes between rows do not shift the
        // index; a row whose parent is not a section gets 0.
        Node section = getParentNode();
        if (section instanceof HTMLTableSectionElementImpl) {
            int index = 0;

            for (Node row = section.getFirstChild(); row != null; row = row.getNextSibling()) {
                if (row instanceof HTMLTableRowElementImpl) {
                    if (row == this) {
                        return index;
                    }
                    index++;
                }
            }
        }
        return 0;
    }

    /**
     * @return HTMLCollectionImpl
     */
    public HTMLCollectionImpl getCells() {
        // Builds a new collection on each call from every child node, cells or not, so later DOM
        // changes are not reflected in a collection already returned.
        NodeList cells = getChildNodes();
        int nCells = cells.getLength();
        HTMLCollectionImpl hc = new HTMLCollectionImpl();
        if (nCells > 0) {
            for (int i = 0; i < nCells; i++) {
                hc.addNode(cells.item(i));
            }
        }
        return hc;
    }

    /**
     * @return String
     */
    public String getAlign() {
        return getAttributeByID(13905088);
    }

    public void setAlign(String align) {
        setAttributeByID(13905088, align);
    }

    /**
     * @return String
     */
    public String getCh() {
        return getAttributeByID(17833506);
    }

    public void setCh(String ch) {
        setAttributeByID(17833506, ch);
    }

    /**
     * @return String
     */
    public String getChOff() {
        return getAttributeByID(5807266);
    }

    public void setChOff(String chOff) {
        setAttributeByID(5807266, chOff);
    }

    /**
     * @return String
     */
    public String getVAlign() {
        return getAttributeByID(13893845);
    }

    /**
     * Aliases with a lower-case v that delegate to the same attribute ID as getVAlign and
     * setVAlign, so both spellings share one value.
     */
    public String getvAlign() {
        return getVAlign();
    }

    public void setVAlign(String vAlign) {
        setAttributeByID(13893845, vAlign);
    }

    public void setvAlign(String vAlign) {
        setVAlign(vAlign);
    }

    /**
     * The position counts every child node, not only cells. The new element is flagged as created
     * by the browser before insertion. Under the DOM contract, a position past the last child
     * makes item return null, and insertBefore then appends.
     */
    public HTMLElementImpl insertCell(int position) throws DOMException {
        NodeList ns = getChildNodes();
        HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
        HTMLElementImpl newElement = (HTMLElementImpl)doc.createElementByTagID(2224243);
        ((HTMLRenderingElementImpl)newElement).setCreatedByUs(true);
        HTMLElementImpl result = (HTMLElementImpl)insertBefore(newElement, ns.item(position));
        ((DocumentImpl)doc).getFrameInfo().getRender().needUpdate();
        return result;
    }

    public void deleteCell(int pos) throws DOMException {
        // The index counts all child nodes, the same way insertCell does, and the renderer is
        // marked for an update afterwards.
        removeChild(getChildNodes().item(pos));
        HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
        doc.getFrameInfo().getRender().needUpdate();
    }

    /**
     * @see NodeImpl
     */
    public String getTagName() {
        return "TR";
    }

    /**
     * @see NodeImpl
     */
    public int getTagNameCode() {
        return 2683443;
    }

    public boolean equalsEndTag(int tag) {
        return tag == 3720827;
    }

    public CSSProperties getCSSPropertiesFromAttributes() {
        CSSProperties result;
        result = super.getCSSPropertiesFromAttributes();
        // Walks the attribute linked list. Each recognised attribute with a non-empty value adds
        // one CSS property with the value passed through unchanged and no case folding. The result
        // is created only when the first property is added, so this stays null when the superclass
        // gave null and nothing matches.
        AttrImpl attr = firstAttribute;
        while (attr != null) {
            int id = attr.getIntName();
            String value = attr.getValue();
            switch (id) {
                // The align attribute maps to the same property ID that a caption's left or right
                // alignment writes.
                case 13905088:
                    if (value.length() != 0) {
                        if (result == null) {
                            result = new CSSProperties();
                        }
                        result.put(13655300, value, null, false);
                    }
                    break;
                case 18291137:
                    if (value.length() != 0) {
                        if (result == null) {
                            result = new CSSProperties();
                        }
                        result.put(18258370, value, null, false);
                    }
                    break;
                // The vAlign attribute maps to the property that getCSSPropertyValue inherits and
                // that updateFromCSS checks.
                case 13893845:
                    if (value.length() != 0) {
                        if (result == null) {
                            result = new CSSProperties();
                        }
                        result.put(14011748, value, null, false);
                    }
                    break;
                case 7447158:
                    if (value.length() != 0) {
                        if (result == null) {
                            result = new CSSProperties();
                        }
                        result.put(7447158, value, null, false);
                    }
                    break;
                case 18400622:
                    if (value.length() != 0) {
                        if (result == null) {
                            result = new CSSProperties();
                        }
                        result.put(18615662, value, null, false);
                    }
                    break;
                case 20123879:
                    if (value.length() != 0) {
                        if (result == null) {
                            result = new CSSProperties();
                        }
                        result.put(20123879, value, null, false);
                    }
                    break;
            }
            attr = attr.getNextAttr();
        }
        return result;
    }

    public Image getBackgroundImage() {
        if (backgroundImage == null) {
            // With no image of its own, the row takes its parent's image, which can in turn come
            // from further up the chain; the parent must be a rendering element.
            return ((HTMLRenderingElementImpl)getParentNode()).getBackgroundImage();
        }
        else {
            return backgroundImage;
        }
    }

    public String getCSSPropertyValue(int idProperty) {
        switch (idProperty) {
            // alignment properties are inherited from the parent element
            case 13655300:
            case 14011748:
            case 18258370:
                // The row's own value wins. Only when it is null does the lookup go to the parent,
                // whose getCSSPropertyValue may climb further; a detached row returns null.
                String ret = getCSSPropertyValueNoInherit(idProperty);
                if (ret == null) {
                    HTMLElementImpl parent = (HTMLElementImpl)getParentNode();
                    if (parent != null) {
                        ret = parent.getCSSPropertyValue(idProperty);
                    }
                }
                return ret;
            default:
                return super.getCSSPropertyValue(idProperty);
        }
    }

    public void updateFromCSS(ContainerGeometry p) {
        super.updateFromCSS(p);
        // Runs after the superclass update. When the row has no vertical alignment of its own, it
        // copies the nearest table ancestor's vertical alignment, even across several levels, and
        // with no table ancestor it uses 2.
        if (getCSSPropertyValueNoInherit(14011748) == null) {
            Node parent = getParentNode();
            while ((parent != null) && (!(parent instanceof HTMLTableElementImpl))) {
                parent = parent.getParentNode();
            }
            if (parent != null) {
                setVerAlign(((HTMLRenderingElement)parent).getVerAlign());
            }
            else {
                setVerAlign(2);
            }
        }
    }

    public void calcSelfBounds() {
        // Only cell children count. The first cell fills a pooled rectangle, and each later cell
        // is merged into it with BrowserUtils.computeUnion.
        Rectangle result = null;
        Node ch = getFirstChild();
        while (ch != null) {
            if (ch instanceof HTMLTableCellElementImpl) {
                if (result == null) {
                    result = PoolManager.getRectangle();
                    ((HTMLTableCellElementImpl)ch).getElementBounds(result);
                }
                else {
                    BrowserUtils.computeUnion(((HTMLTableCellElementImpl)ch).getElementLeft(), ((HTMLTableCellElementImpl)ch).getElementTop(), ((HTMLTableCellElementImpl)ch).getElementWidth(),
                            ((HTMLTableCellElementImpl)ch).getElementHeight(), result);
                }
            }
            ch = ch.getNextSibling();
        }
        // The rectangle is borrowed only when a cell exists, so it is returned to the pool only
        // here. A row with no cells keeps its previous bounds.
        if (result != null) {
            setElementBounds(result.x, result.y, result.width, result.height);
            PoolManager.recycleRectangle(result);
        }
    }

    public Node appendChild(Node n) throws DOMException {
        // A nested section goes to the table, but only when this row sits in a section inside a
        // table. Otherwise null is returned and the node is attached nowhere.
        if (n instanceof HTMLTableSectionElementImpl) {
            Node table = getParentNode();
            if (table instanceof HTMLTableSectionElementImpl) {
                table = table.getParentNode();
                if (table instanceof HTMLTableElementImpl) {
                    return table.appendChild(n);
                }
            }
            return null;
        }
        else if (n instanceof HTMLTableRowElementImpl) {
            // A nested row becomes a sibling of this row inside the same section, and it is
            // dropped with a null result when the parent is not a section.
            Node table = getParentNode();
            if (table instanceof HTMLTableSectionElementImpl) {
                return table.appendChild(n);
            }
            return null;
        }
        else if (n instanceof HTMLFormElementImpl) {
            // A form is never attached here. It is initialised, and the parser's last container
            // becomes this row, so the owner document must be an HTMLDocumentImpl and its parser
            // an HTMLParser.
            HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
            HTMLParser parser = (HTMLParser)doc.getFrameInfo().getParser();
            HTMLFormElementImpl fChild = (HTMLFormElementImpl)n;
            fChild.init();
            parser.setLastContainer(this);
            return null;
        }
        return super.appendChild(n);
    }

    public void fixTableStructure() {
        // The row must have a parent, a grandparent and a great-grandparent; the grandparent is
        // treated as the table without a type check.
        Node table = getParentNode().getParentNode();
        Node tableParent = table.getParentNode();
        Node child = getFirstChild();
        while (child != null) {
            if (!(child instanceof HTMLTableCellElementImpl)) {
                // The next sibling is read before removeChild so the walk continues over the
                // remaining children.
                Node next = child.getNextSibling();
                removeChild(child);
                // Each moved node is inserted directly before the table, after any nodes moved
                // earlier, so the nodes keep their original order.
                tableParent.insertBefore(child, table);
                child = next;
            }
            else {
                child = child.getNextSibling();
            }
        }
    }

    public String getClassName() {
        return className;
    }

    public Object get(String name, Scriptable start) {
        switch (JSConstants.jsHash(name)) {
            // "cells"
            case 94544721:
                // Returns a freshly built collection on every access, as getCells does.
                return getCells();
            default:
                return super.get(name, start);
        }

    }

    public boolean has(String name, Scriptable start) {
        // The default branch is listed first, but switch order does not change the result; the
        // case uses the same hash as get.
        switch(JSConstants.jsHash(name)) {

            default:
                return super.has(name, start);


            case 94544721:
                return true;
        }
    }


}
