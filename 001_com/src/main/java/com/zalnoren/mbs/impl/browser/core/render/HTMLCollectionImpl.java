/*
 * Keeps an ordered Vector of DOM nodes, windows or other objects and exposes it to Rhino scripts
 * both as a Java collection and as a callable JavaScript object. Script reads go through get:
 * integer indexes return stored entries, one hashed property name reports the count, and any other
 * name goes to namedItem. namedItem matches an entry's id, frame name or name attribute and
 * returns one object, or a new collection when several match. When built for a select element,
 * setLength calls reach that element first, and indexed writes go to it instead of the local list
 * when it is Scriptable.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInForm;

import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

/**
 * Implements HTMLCollection as an array
 *
 */

public class HTMLCollectionImpl extends JSGenericObject implements Function
{
  /**
   * Backing list; entries may be any object, and null slots appear after setLength grows it.
   */
  private Vector names;
  /**
   * Set only by the select-element constructor; when present it receives setLength calls and, if
   * Scriptable, indexed puts.
   */
  private HTMLSelectElementImpl ownerNode;
  
  public static int[] jsaMethods = new int[]
  {
  	3242771,
  	1237221868,
  	3552281
  };

  public static String className = "Collection";

  public HTMLCollectionImpl()
  {
    this(10);
  }

  public HTMLCollectionImpl(int initialSize) 
  {
    names = new Vector(initialSize);
  }

  /**
   * Stores the given vector itself, so later changes through this collection show in the caller's
   * vector and the other way round.
   */
  public HTMLCollectionImpl(Vector v)
  {
    names = v;
  }

  public HTMLCollectionImpl(HTMLSelectElementImpl holder)
  {
    ownerNode = holder;
    names = new Vector();
  }
  
  public void destroyed()
  {
  	names.removeAllElements();
  }

  public void resetObject()
  {
  }

  public void addNode(Object o)
  {
    names.addElement(o); 
  }

  /**
   * An out-of-range index appends instead of padding: with three entries, index 7 puts the object
   * at index 3.
   */
  public void setNode(Object o, int index)
  {
    if (index >= 0 && index < names.size()) names.setElementAt(o, index);
    else names.addElement(o);
  }

  public void insertElementAt(Object o, int pos)
  {
    names.insertElementAt(o, pos);
  }

  public void removeElementAt(int pos)
  {
    names.removeElementAt(pos);
  }

  public void removeElement(Object o)
  {
    names.removeElement(o);
  }

  public int getLength() 
  {
    return names.size();
  }

  /**
   * The owner is told first, then Vector.setSize truncates or pads with nulls; e.g. size 2 set to
   * 5 adds three null entries.
   */
  public void setLength(int val) 
  {
    if (ownerNode != null) ownerNode.setLength(val);
    names.setSize(val);
  }

  /**
   * Out-of-range indexes give null rather than throwing.
   */
  public Object item(int index) 
  {
    if (index < names.size() && index >= 0) return names.elementAt(index); else return null;
  }

  /**
   * Returns the live backing vector, not a copy.
   */
  public Vector getElements()
  {
    return names;
  }

  /**
   * Compares name with both getName's value and the name attribute of the listed element kinds.
   * The first match is returned as is, a second match wraps both in a new collection, and later
   * matches are appended to it; e.g. entries with ids a, b and a give a two-element collection for
   * a, and no match gives null.
   */
  public Object namedItem(String name) 
  {
    if(names==null) {
    	return null;
    }
    
    int s = names.size();
    Object result = null;
    for (int i = 0; i < s; i++) {
      Object o = names.elementAt(i);
      String name2 = getName(o);

      // also match the name attribute of named elements
      String name3 = null;
      if (o instanceof HTMLFormElementImpl) name3 = ((HTMLFormElementImpl)o).getName();
      // When an entry passes several of these checks, the last one that applies sets name3.
      if (o instanceof HTMLElementInForm) name3 = ((HTMLElementImpl)o).getAttributeByID(4587661);
      if (o instanceof HTMLMapElementImpl) name3 = ((HTMLMapElementImpl)o).getAttributeByID(4587661);
      if (o instanceof HTMLImageElementImpl) name3 = ((HTMLImageElementImpl)o).getAttributeByID(4587661);
      if (o instanceof HTMLAnchorElementImpl) name3 = ((HTMLAnchorElementImpl)o).getAttributeByID(4587661);
      if (o instanceof HTMLFrameElementImpl) name3 = ((HTMLFrameElementImpl)o).getAttributeByID(4587661);

      if (name.equals(name2) || name.equals(name3)) {
        if (result == null) result = o;
        else {
          if (result instanceof HTMLCollectionImpl) {
            ((HTMLCollectionImpl)result).addNode(o);
          }
          else {
            HTMLCollectionImpl coll = new HTMLCollectionImpl();
            coll.addNode(result);
            coll.addNode(o);
            result = coll;
          }
        }
      }
    }
    return result;
  }

  /**
   * Matches tag names case-insensitively, skips entries that are not DOM Elements, and returns a
   * new collection that is empty when nothing matches.
   */
  public Object tags(String name) 
  {
    HTMLCollectionImpl r = new HTMLCollectionImpl(10);
    int s = getLength();
    for (int i = 0; i < s; i++) {
      Object o = names.elementAt(i);
      if (o instanceof Element) {
        Element el = (Element)o;
        if (name.equalsIgnoreCase(el.getTagName())) r.addNode(el);
      }
    }
    return r; 
  }
  
  /**
   * Windows are named by frame name, HTML elements by id, anything else by toString; null stays
   * null.
   */
  private String getName(Object o)
  {
  	String val;
    if (o instanceof WindowImpl) {
      val = ((WindowImpl)o).getFrameName();
    }
    else {
      if (o instanceof HTMLElementImpl) val = ((HTMLElementImpl)o).getId();
      else val = o != null ? o.toString() : null;
    }
    return val;
  }

  /**
   * Replaces the first entry whose getName equals that of o; if none matches, or o has no name, o
   * is appended.
   */
  public void set(Object o)
  {
  	String name = getName(o);
  	if(name != null) {
  		int s = names.size();
  		for (int i = 0; i < s; i++) {
        if (name.equals(getName(names.elementAt(i)))) {
        	names.setElementAt(o, i);
          return;
        }
  		}	  	
  	}
  	names.addElement(o);
  }

  public String getClassName() 
  {
    return className;
  }

  /**
   * Names other than the count property go to namedItem, and the superclass lookup runs only when
   * that finds nothing.
   */
  public Object get(String name, Scriptable start)
  {
    Object o;
    switch (JSConstants.jsHash(name)) {
      case -1106363674:
        o = new Integer(getLength());
        break;
      default:
        o = namedItem(name);
    }
    if (o != null) return o; else return super.get(name, start);
  }

  /**
   * Null slots and out-of-range indexes both report NOT_FOUND to scripts.
   */
  public Object get(int index, Scriptable start) 
  {
    if (names != null && index >= 0 && index < names.size()) {
      Object o = names.elementAt(index);
      if (o != null) return o;
    }
    return Scriptable.NOT_FOUND;
  }
  
  /**
   * With a Scriptable owner, the write goes to the owner and the local list is left unchanged.
   */
  public void put(int index, Scriptable start, Object val)
  {
   	if (ownerNode != null && ownerNode instanceof Scriptable) {
   		((Scriptable)ownerNode).put(index, start, val);
   	} else {
			super.put(index, start, val);
		}
	}

  /**
   * Writing the count property resizes through setLength; a String value goes through
   * Integer.parseInt, which throws NumberFormatException on non-numeric text.
   */
  public void put(String name, Scriptable start, Object val)
  {
    switch (JSConstants.jsHash(name)) {
      case -1106363674:
      	int len = val instanceof Number ? ((Number)val).intValue() : Integer.parseInt(((String)val));
        setLength(len);
        break;
      default:
        super.put(name, start, val);
    }
  }

  /**
   * The count property is reported present even for an empty collection.
   */
  public boolean has(String name, Scriptable start)
  {
  	if(JSConstants.jsHash(name) == -1106363674) 
  		return true;
  	else
  		return super.has(name, start);
  }

  public String toString() 
  {
  	return super.toString() + (names != null ? " size="+names.size()+", content: "+names : " destroyed");
  }

  /**
   * Calling the collection as a function looks up by index when the first argument is a Number,
   * otherwise by its string form through namedItem.
   */
  public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException 
  {
    if (args[0] instanceof Number) return item(((Number)args[0]).intValue());
    else return namedItem(args[0].toString());
  }

  public Scriptable construct(Context cx, Scriptable scope, Object[] args) throws JavaScriptException
  {
    return null;
  }

  public void dump()
  {
    System.out.println("Collection "+names);
  }
}
