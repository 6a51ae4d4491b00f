/*
 * Exposes a Rectangle to script as an object with four integer properties, dispatching reads,
 * writes and lookups on JSConstants.jsHash of the property name. get, put and has all switch on
 * the same four hash values, each routed to one getter or setter. Any other name falls through to
 * the ScriptableObject behaviour.
 */
package com.zalnoren.mbs.impl.browser.core.js;

import com.zalnoren.mgui.gfx.Rectangle;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ClientBounds extends ScriptableObject {
   
   public static String className = "ClientBounds";
   /**
    * The constructor keeps the caller's Rectangle reference, so every setter writes into that
    * object and changes made elsewhere show up in later reads.
    */
   private Rectangle rect; // each side is stored in x, y, width and height.
   
   public ClientBounds(Rectangle rect) {
      this.rect = rect;
   }
   
   // ScriptableObject overridden methods
   
   public String getClassName() {
      return className;
   }
   
   // property hashes: 3317767 left, 115029 top, 108511772 right, -1383228885 bottom
   public Object get(String name, Scriptable start) {
      // Each recognised value is boxed as a new Integer from the matching getter; unknown names
      // are answered by the superclass.
      Object ret = NOT_FOUND;
      switch (JSConstants.jsHash(name)) {
         case 3317767:     ret = new Integer(getLeft());   break; 
         case 115029:      ret = new Integer(getTop());    break;
         case 108511772:   ret = new Integer(getRight());  break;
         case -1383228885: ret = new Integer(getBottom()); break; 
         default: ret = super.get(name, start);
      }
      return ret;
   }
   
   public void put(String name, Scriptable start, Object value) {
      switch (JSConstants.jsHash(name)) {
         // Recognised names need a Number and store its intValue, so 3.9 becomes 3; a non-Number
         // value throws ClassCastException and null throws NullPointerException.
         case 3317767:     setLeft(((Number) value).intValue());   break; 
         case 115029:      setTop(((Number) value).intValue());    break;
         case 108511772:   setRight(((Number) value).intValue());  break;
         case -1383228885: setBottom(((Number) value).intValue()); break; 
         default: super.put(name, start, value);
      }
   }
   
   public boolean has(String name, Scriptable start) {
      boolean ret;
      // The four names report true without consulting the superclass, so they are present even
      // though they are never stored as slots.
      switch (JSConstants.jsHash(name)) {
         case 3317767:
         case 115029:
         case 108511772:
         case -1383228885: ret = true; break; 
         default: ret = super.has(name, start);
      }
      return ret;
   }
   
   public int getLeft() {
      return rect.x;
   }
   
   public int getTop() {
      return rect.y;
   }

   public int getRight() {
      // Reads the width field, which this class uses to hold the right side.
      return rect.width;
   }

   public int getBottom() {
      return rect.height;
   }
   
   public void setLeft(int left) {
      rect.x = left;
   }
   
   public void setTop(int top) {
      rect.y = top;
   }

   public void setRight(int right) {
      rect.width = right;
   }

   public void setBottom(int bottom) {
      rect.height = bottom;
   }
   
   public String toString() {
      return rect.toString();
   }
   
}
