package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInForm;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection of all descendants of root with a given tag. No list is stored, so every length or
 * index lookup walks the subtree again and sees the current DOM.
 */
public class HTMLTagCollection extends JSGenericObject implements NodeList, Function {
    /**
     * Lower-cased tag name, for example: "img", "div"...
     */
    String tagName;
    
    /**
     * The root node whose descendants are searched.
     */
    Node root;
    
    public HTMLTagCollection() {}
    /**
     * @param root root node
     * @param tagName tag name
     */
    public HTMLTagCollection(Node root, String tagName) {
        this.root = root;
        // The name is lower-cased once, but matching still uses equalsIgnoreCase.
        this.tagName = tagName.toLowerCase();
    }
    
    /**
     * @return int
     */
    public int getLength() {
        return getCount(root.getFirstChild());
    }
    
    /**
     * Counts matches in n, its descendants and all of its following siblings. The recursion depth
     * grows with tree depth only.
     */
    private int getCount(Node n) {
        int count = 0;

        for (; n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (((Element)n).getTagName().equalsIgnoreCase(tagName)) {
                    count++;
                }
            }

            count += getCount(n.getFirstChild());
        }

        return count;
    }
    
    /**
     * @param index int
     * @return Node
     */
    public Node item(int index) {
        // The index is wrapped in a one-element array so the recursive search shares one
        // decrementing counter. A negative index never reaches 0, so the result is null.
        return getNodeByTagName(root.getFirstChild(),  new int[]{index});
    }
    
    /**
     * Script entry point. A String argument is looked up by id or name; any other argument must be
     * a Double.
     */
    public static Object item(Context cx, Scriptable thisObj, Object[] frame, Function func) {
        HTMLTagCollection tagCol = (HTMLTagCollection)thisObj;       
        if (frame[0] instanceof String) {
            return tagCol.getNodeByTagName(tagCol.root.getFirstChild(), frame[0].toString());
        }else {
            return tagCol.getNodeByTagName(tagCol.root.getFirstChild(),  new int[]{((Double)frame[0]).intValue()});
        }
    }
    
    /**
     * This method retrieve tag element which is in index position.
     * @param node Node
     * @param index ref int[]
     * @return Node
     */
    private Node getNodeByTagName(Node node, int[] index) {
        for (; node != null; node = node.getNextSibling()) {
            // Only element nodes are descended into; for other nodes only the following siblings are
            // searched.
            if (node instanceof Element) {
                if (((Element)node).getTagName().equalsIgnoreCase(tagName)) {
                    if (index[0] == 0) {
                        return node;
                    }
                    index[0]--;
                }

                Node n = getNodeByTagName(node.getFirstChild(), index);
                if (n != null) {
                    return n;
                }
            }
            //it is text node or ...
        }
        return null;
    }

    /**
     * Matches elements of this tag by id, ignoring case. For forms, form members, maps, images and
     * anchors, attribute 4587661 is consulted in place of the id.
     */
    private Node getNodeByTagName(Node node, String id) {
        for (; node != null; node = node.getNextSibling()) {
            //elements
            if (node instanceof Element) {
                HTMLElementImpl e = (HTMLElementImpl)node;
                //it is element with required tag
                if (((ElementImpl) e).getTagName().equalsIgnoreCase(tagName)) {
                    //searched id
                    String eId = e.getId();
                     //check for names
                    if (eId == "" && ((e instanceof HTMLFormElementImpl) || (e instanceof HTMLElementInForm) ||
                      (e instanceof HTMLMapElementImpl) || (e instanceof HTMLImageElementImpl) || (e instanceof HTMLAnchorElementImpl))) {
                        eId = ((ElementImpl) e).getAttributeByID(4587661);
                    }
                    if ((eId != "") && eId.equalsIgnoreCase(id)) {
                        return e;
                    }
                }

                Node n = getNodeByTagName(node.getFirstChild(), id);
                if (n != null) {
                    return n;
                }
            }
            //it is text node or ...
        }
        return null;
    }
    
    public String getClassName() {
        return className;
    }
    
    /**
     * One property hash returns the current count. Any other name is tried as an id or name, and
     * the inherited lookup is used when nothing matches. Without a root only the inherited lookup
     * is used.
     */
    public Object get(String name, Scriptable start) {
        if (root == null) {
            return super.get(name, start);
        }
        
        Object o;
        switch (JSConstants.jsHash(name)) {
          case -1106363674:
            o = new Integer(getLength());break;
          default:
            //It may be an element ID
            o = getNodeByTagName(root.getFirstChild(), name);
        }
            
        return (o == null || o == Scriptable.NOT_FOUND)? super.get(name, start) : o;
                
    }

    public Object get(int index, Scriptable start) {
        if (root != null) {
            Node n = getNodeByTagName(root.getFirstChild(), new int[]{index});
            if (n != null) {
                return n;
            }
        }
        return Scriptable.NOT_FOUND;
    }
      
    /**
     * Runs the full lookup, so each check costs a tree walk.
     */
    public boolean has(String name, Scriptable start) {
        return get(name, start) != Scriptable.NOT_FOUND;
    }
    
    public String toString() {
        return super.toString();
    }
    public Scriptable construct(Context cx, Scriptable scope, Object[] args) throws JavaScriptException {
        //the collection cannot be constructed
        return null;
    }
        
    /**
     * Requires at least one argument and a non-null root.
     */
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] frm) throws JavaScriptException {
        if (frm[0] instanceof Number) {
            //a number is passed so an indexed item should be returned
            return item(((Number)frm[0]).intValue());
        }
        //the argument could be an ID, so try to get an element with the specified ID
        return getNodeByTagName(root.getFirstChild(), frm[0].toString());
    }

    public void dump() {
        if (root != null) {
            System.out.println("[" + tagName + "]{ ");
            dump(root.getFirstChild());
            System.out.print(" }");
            System.out.println();
        } else {
            System.out.println("[" + tagName + "] Doc is null");
        }
    }

    private void dump(Node n) {
        if (n != null) {
            if (n instanceof Element) {
                if (((Element) n).getTagName().equalsIgnoreCase(tagName)) {
                    System.out.println(n + ", ");
                }
                dump(n.getFirstChild());
            }
            dump(n.getNextSibling());
        }
    }
        
    public static int[] jsaMethods = { 3242771,
    };
    
    public static String className = "TagCollection";
}
