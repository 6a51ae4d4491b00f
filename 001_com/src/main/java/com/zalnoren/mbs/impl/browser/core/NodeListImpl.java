package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;

import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Implementation of  org.w3c.dom.NodeList
 *    readonly attribute unsigned int length;
 *    Node                item(in unsigned int index);
 *
 */
public class NodeListImpl extends JSGenericObject 
    implements NodeList, Function {

  /**
   * iNodeList
   */
  private Vector iNodeList = null;

  /**
   * Current position used by nextNode(), -1 before the first node.
   */
  
   private int pos = -1;
   
   
  /**
   * The list is created empty; its vector is allocated on the first addNode.
   */
  public NodeListImpl() {
  }
  
   /**
    * Returns the list to its initial state, where a null vector means empty.
    */
   public void clearNodeList(){
     if(iNodeList != null){
       iNodeList.removeAllElements();
     }
     iNodeList = null;
     pos = -1;
   }

  /**
   * Adds a node to the end of the node list.
   * @param newChild node to be added
   */
  public void addNode(Node newChild) {
    if(iNodeList == null) {
      iNodeList = new Vector();
    }
    iNodeList.addElement(newChild);
  }

  /**
   * @return Returns the <code>index</code> th item in the collection. If index
   * is negative or greater than or equal to the number of nodes in the list, this returns
   * <code>null</code>.
   * @param index Index into the collection.
   */
  public Node item(int index) {
    // A null vector is treated as empty, so every index returns null.
    if(iNodeList == null) {
      return null;
    } else {
      if(index < 0 || index >= iNodeList.size()) {
        return null;
      } else {
        return (Node)iNodeList.elementAt(index);
      }
    }
  }

  /** return vector length
    */
  public int getLength() {
    return (iNodeList != null) ? iNodeList.size():0;
  }
  
 
 /**Non-standard method 
  * * @returns next node in vector
  */
 public  Node nextNode() {
   // The cursor is shared by all callers. addNode does not move it, and only reset() and clearNodeList() rewind it.
   if (iNodeList != null && (pos+1) < iNodeList.size()) {
     return  (Node) iNodeList.elementAt(++pos);
   } else {
     return null;
  }
}

  /**  rewinds NodeList
   * This is non-standard method */
  public void reset(){
    pos = -1;
  }

  
  /** 
   * Non standard method. Direct access to the underlying vector,
   * Avoid using it, since it makes this implementation coupled to this one 
   * @return vector objects
   */
  public Vector elements(){
    // Returns null while the list is empty.
    return iNodeList;
  }
  
  /** override default toString method, for debug purposes
        */
  public String toString(){
      if(iNodeList!=null){
          return iNodeList.toString();
      }else{
          // Printed when no node was ever added or after clearNodeList.
          return "NULL";
      }
  }

  public java.lang.String getClassName(){
    return className;
  }
  
  public static String className = "NodeList";

  public static int[] jsaMethods = {
	    3242771,
	    1424227221,
	    108404047,
  };
	/**
	 * Only the length hash is handled here; indexed access goes through get(int, Scriptable).
	 */
	public java.lang.Object get(java.lang.String s, Scriptable scriptable){
    Object rez = null;
	  switch(JSConstants.jsHash(s)){
        case -1106363674:
            rez = new Integer(this.getLength()); break;
      default: rez = super.get(s, scriptable);
    }
    return rez;
	}


	public java.lang.Object get(int i, Scriptable scriptable){
	  // An out-of-range index returns NOT_FOUND, so a script sees undefined rather than an error.
	  if(iNodeList == null || i < 0 || i >= iNodeList.size()){
      return Scriptable.NOT_FOUND;
    } else {
      return iNodeList.elementAt(i);
    }
	}

  /**
   * Must accept the same hash as get(String, Scriptable).
   */
  public boolean has(String s, Scriptable scriptable) {
    boolean rez;
    switch(JSConstants.jsHash(s)){
                    case -1106363674:
        rez = true; break;
      default: rez = super.has(s, scriptable);
    }
    return rez;  
  }


  /**
   * Lets a script call the list like a function. With no arguments it returns the list itself;
   * otherwise the first argument must be a Number, used as an index, e.g. list(2) gives the same
   * result as list[2].
   */
  public Object call(Context context, Scriptable scriptable, Scriptable scriptable1, Object[] ao) throws JavaScriptException {
    if( ao.length == 0){
      return this;
    } else {
      return get(((Number)ao[0]).intValue(), this);
    }
  }

  /**
   * Using the list as a constructor yields null.
   */
  public Scriptable construct(Context context, Scriptable scriptable, Object[] ao) throws JavaScriptException {
    return null;
  }

}
