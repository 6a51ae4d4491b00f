/*
 * Exposes a fixed set of CSS properties of one HTML element to script, reading and writing them
 * through the element's CSS property accessors. get, put and has each hash the script name with
 * ParserConstants.cssHash and act only when it equals one of four accepted values. Other names are
 * absent: they read as NOT_FOUND and writes to them are ignored, with no fallback to
 * ScriptableObject storage. convertName turns a camelCase name into its hyphenated lowercase form.
 */
package com.zalnoren.mbs.impl.browser.core.js;

import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSClip extends ScriptableObject {
   private HTMLElementImpl elm;
   public static String className = "Clip";
   
   public JSClip(HTMLElementImpl elm) {
      super();
      this.elm = elm;
   }
   
   public String getClassName() {
      return className;
   }
   
   // only the four supported CSS property hashes are mapped, anything else becomes -1
   public Object get(String name, Scriptable start) {
      int id = ParserConstants.cssHash(name);
      switch (id) {
         case 13220289: id = 13220289; break;
         case 16207347: id = 16207347; break;
         case 20091499: id = 20091499; break;
         case 20127985: id = 20127985; break;
         default: id = -1;
      }
      // The literal "" marks that nothing was read, so an unaccepted name returns NOT_FOUND.
      Object ret = "";
      if (id != -1) {
         String val = elm.getCSSPropertyValue(id);
         try {
            // Numeric text comes back as an Integer, so "12" gives 12, while "12px" stays a
            // String; a null value also lands in the catch and is returned as null.
            Integer v = new Integer(val);
            ret = v;
         } catch (java.lang.NumberFormatException nfe) {
            ret = val;
         }
      }
      return ret == "" ? NOT_FOUND : ret;
   }
   
   public void put(String name, Scriptable start, Object value) {
      int id = ParserConstants.cssHash(name);
      switch (id) {
         case 13220289: id = 13220289; break;
         case 16207347: id = 16207347; break;
         case 20091499: id = 20091499; break;
         case 20127985: id = 20127985; break;
         default: id = -1;
      }
      // Names outside the accepted set are dropped silently rather than stored on the object.
      if (id != -1) {
         String val;
         if (value instanceof Number) {
            // Numbers are truncated to int first, so 12.7 is written as "12".
            val = String.valueOf(((Number) value).intValue());
         } else {
            val = value.toString();
         }
         elm.setCSSPropertyValue(id, val, true);
      }
   }
   
   public boolean has(String name, Scriptable start) {
      int id = ParserConstants.cssHash(name);
      switch (id) {
         case 13220289: ;
         case 16207347: ;
         case 20091499: ;
         // The empty cases fall through, so each of the four accepted hashes gives true.
         case 20127985: id = 1; break;
         default: id = -1;
      }
      return id != -1;
   }
   
   public String convertName(String name) {
      StringBuffer sb = new StringBuffer(name);
      int len = name.length();
      char currentChar;
      for (int i = 0; i < len; i++) {
         currentChar = sb.charAt(i);
         // The range '@' < c < '[' is exactly 'A' to 'Z'; each such letter is lowercased by adding
         // 32 and preceded by a hyphen.
         if ((currentChar > '@') && (currentChar < '[')) {
            sb.setCharAt(i, (char) (currentChar + 32));
            // The post-increment inserts at the letter's old index and moves i onto the letter,
            // and len grows by one, so the pair is skipped. For example, "clipTop" becomes
            // "clip-top", and a leading capital as in "Top" gives "-top".
            sb.insert(i++, '-');
            len++;
         }
      }
      return sb.toString();
   }
}
