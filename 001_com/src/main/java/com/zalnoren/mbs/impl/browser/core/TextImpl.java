package com.zalnoren.mbs.impl.browser.core;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public  class TextImpl  extends CharacterDataImpl implements Text {

	public static String className = "Text";
	/**
	 * Hashes of script-callable method names, in the same jsHash form used for property dispatch.
	 */
	public static int[] jsaMethods = {
	    404338535, // splitText
	}; 
	/** Empty constructor. */
	public TextImpl() {
	}
	
	/** Creates a TextImpl object and sets the data.*/
	public TextImpl(String data)
	{
		super(data);
	}
	
	/**
	* Breaks this Text node into two Text nodes at the specified offset, keeping both in the tree as siblings. This node then only contains all the content up to the offset point. And a new Text node, which is inserted as the next sibling of this node, contains all the content at and after the offset point.
	* @param offset The offset at which to split, starting from 0.
	* @return The new Text node.
	*/
	public Text splitText(int offset) throws DOMException {
	  
	    // Example: "Hello" split at 2 leaves "He" here and returns a new node holding "llo".
	    int length = getLength();
	    // The tail is copied before deleteData removes it from this node.
	    String text = substringData(offset,length-offset);
	    deleteData(offset,length-offset);
	    TextImpl newText = new TextImpl(text);
	    newText.setParentNode( (NodeImpl) getParentNode());
	    // The old next sibling is captured first, because setNextSibling overwrites it. The new
	    // node is then linked between the two.
	    Node tmp = getNextSibling();
	    setNextSibling(newText);
	    newText.setNextSibling( (NodeImpl) tmp);
	    return newText;
	}
	
	/**
	* Returns the node type. This constant is set as the value of the nodeType field.
	* <P> see getNodeType() in org.w3c.dom.Node
	* @return the value of the field.
	*/
	public short getNodeType() {
		return NodeImpl.TEXT_NODE;
	}
	
	public String getClassName() {
		return className;
	}
  
	// JavaScript constructor; a single argument becomes the text data
	public  TextImpl(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		if (args.length == 1)
		{
			this.setData((String) args[0]);
		}

	}

	// ----------------- DOM level 3 ------------------------

	public String getWholeText() {
		return getData();
	}

	public Text replaceWholeText(String content) throws DOMException {
		setData(content);
		return this;
	}

	public boolean isElementContentWhitespace() {
		return false;
	}
}
