/*
 * Wraps a DOM attribute implementation so script can read its name, value and specified flag and
 * assign its value, while Java callers use it as a DomLevel3Attr. Script property access is
 * dispatched in get, put and has on JSConstants.jsHash of the name, and names outside the handled
 * set go to ScriptableObject. The Node and Attr methods forward to the wrapped AttrImpl, so the
 * wrapper holds no DOM state of its own and every change lands on that instance.
 */
package com.zalnoren.mbs.impl.browser.core.js;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DomLevel3Attr;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JSAttr extends ScriptableObject implements DomLevel3Attr  {
   public static String className = "Attr";
   /**
    * Source of every value this wrapper reports; set once in the constructor.
    */
   private AttrImpl attr;

   public AttrImpl getAttribute() {
      // Gives Java code the underlying attribute behind this script-side object.
      return attr;
   }

   public JSAttr(AttrImpl attr) {
      this.attr = attr;
   }

   // ScriptableObject overridden methods

   public String getClassName() {
      return className;
   }

   // property hashes: 3373707 name, 111972721 value, -1694614096 specified
   public Object get(String name, Scriptable start) {
      Object ret = NOT_FOUND;
      switch (JSConstants.jsHash(name)) {
         // Name and value come straight from the attribute.
         case 3373707:   ret = getName();        break;
         case 111972721: ret = getValue();       break;
         case -1694614096:
              // The specified flag is passed through BrowserUtils.getBooleanValueOf before it is
              // returned to script.
              ret = BrowserUtils.getBooleanValueOf(getSpecified());   break;
         default: ret = super.get(name, start);
      }
      return ret;
   }

   public void put(String name, Scriptable start, Object value) {
      switch (JSConstants.jsHash(name)) {
         // Only value is writable here, and it stores the script value's toString, so the number 5
         // becomes "5"; null throws NullPointerException. Assignments to name or specified go to
         // the superclass.
         case 111972721: setValue(value.toString()); break;
         default: super.put(name, start, value);
      }
   }

   public boolean has(String name, Scriptable start) {
      boolean ret;
      switch (JSConstants.jsHash(name)) {
         case 3373707:
         case 111972721:
         // The three handled names report true without asking the superclass.
         case -1694614096: ret = true; break;
         default: ret = super.has(name, start);
      }
      return ret;
   }

   public String getName() {
      return attr.getName();
   }

   public boolean getSpecified() {
      // With no wrapped attribute this answers false instead of delegating.
      if (attr == null) {
         return false;
      }
      return attr.getSpecified();
   }

   public String getValue() {
      return attr.getValue();
   }

   public void setValue(String value) throws DOMException {
      attr.setValue(value);
   }

   public Element getOwnerElement() {
      return attr.getOwnerElement();
   }
   
// ------------------- Node methods __________________

   public String getNodeName() {
      // From here each Node method passes its arguments to the wrapped AttrImpl and returns its
      // result unchanged, including any DOMException it throws.
      return attr.getNodeName();
   }

   public String getNodeValue() throws DOMException {
      return attr.getNodeValue();
   }

   public void setNodeValue(String value) throws DOMException {
      attr.setNodeValue(value);
   }
   
   public short getNodeType() {
      return attr.getNodeType();
   }

   public Node getParentNode() {
      return attr.getParentNode();
   }

   public NodeList getChildNodes() {
      return attr.getChildNodes();
   }

   public Node getFirstChild() {
      return attr.getFirstChild();
   }

   public Node getLastChild() {
      return attr.getLastChild();
   }

   public Node getPreviousSibling() {
      return attr.getPreviousSibling();
   }

   public Node getNextSibling() {
      return attr.getNextSibling();
   }

   public NamedNodeMap getAttributes() {
      return attr.getAttributes();
   }

   public Document getOwnerDocument() {
      return attr.getOwnerDocument();
   }

   public Node insertBefore(Node newChild, Node refChild) throws DOMException {
      return attr.insertBefore(newChild, refChild);
   }

   public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
      return attr.replaceChild(newChild, oldChild);
   }

   public Node removeChild(Node oldChild) throws DOMException {
      return attr.removeChild(oldChild);
   }

   public Node appendChild(Node newChild) throws DOMException {
      return attr.appendChild(newChild);
   }

   public boolean hasChildNodes() {
      return attr.hasChildNodes();
   }

   public Node cloneNode(boolean deep) {
      return attr.cloneNode(deep);
   }

   public void normalize() {
      attr.normalize();
   }

   public boolean isSupported(String feature, String version) {
      return attr.isSupported(feature, version);
   }

   public String getNamespaceURI() {
      return attr.getNamespaceURI();
   }

   public String getPrefix() {
      return attr.getPrefix();
   }

   public void setPrefix(String prefix) throws DOMException {
      attr.setPrefix(prefix);
   }

   public String getLocalName() {
      return attr.getLocalName();
   }
   
   public boolean hasAttributes() {
      return attr.hasAttributes();
   }
   
   public String toString() {
      // Printing this object shows only the attribute name, not its value.
      return getName();
   }
   
   public void dump(String ident) {
      attr.dump(ident);
   }
}
