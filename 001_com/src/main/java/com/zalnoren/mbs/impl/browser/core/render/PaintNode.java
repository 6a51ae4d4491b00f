package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;

import java.util.Vector;

/**
 * This class represents a node in the tree, that divides the HTMLElements. This is used for ZIndex
 * purpose.
 */
public class PaintNode {

  /**
   * Null until the first addChild, so getChilds() returns null for a node that never had children.
   */
  private Vector childs;
  private HTMLRenderingElement element;
  private PaintNode parent;

  public PaintNode(HTMLRenderingElement element, PaintNode parent) {
    this.element = element;
    this.parent = parent;
  }

  public HTMLRenderingElement getElement() {
    return element;
  }

  public int getZIndex() {
    return element.getZIndex();
  }

  public void addChild(PaintNode node) {
    if (childs == null) {
      childs = new Vector();
      childs.addElement(node);
    } else {
      int i = 0;
      // sort the Z Index, the lowest one is first in the vector
      while (i < childs.size()) {
        // The strict comparison puts a new node after existing ones with the same z-index. For
        // example, adding 3 to 1,3,3,5 inserts it just before 5.
        if (((PaintNode) childs.elementAt(i)).getZIndex() > node.getZIndex()) {
          break;
        }
        i++;
      }
      childs.insertElementAt(node, i);
    }
  }

  public void removeChild(PaintNode node) {
    if (childs != null) {
      childs.removeElement(node);
    }
  }

  public void removeAllChilds() {
    if (childs != null) {
      childs.removeAllElements();
    }
  }

  public Vector getChilds() {
    // Returns the live vector, not a copy, or null.
    return childs;
  }

  public PaintNode getParent() {
    return parent;
  }

  /**
   * Creates string representation of the paint node
   */
  public String toString() {
    return "PaintNode - element:" + element + " parent:" + parent + " childs:"
        + (childs == null ? "null" : "" + childs.size());
  }
}
