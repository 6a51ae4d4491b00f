/*
 * A DOM comment node built on CharacterDataImpl. It reports COMMENT_NODE and the class name
 * "Comment", and answers the hashed length property itself, giving 0 when the data is unset.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.js.JSConstants;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Comment;

public class CommentImpl extends CharacterDataImpl implements Comment {

	public static String className = "Comment";
	
	public CommentImpl(){
        super();
    }
    
    public CommentImpl(String data){
        super(data);
    }
    
    public short getNodeType(){
        return NodeImpl.COMMENT_NODE;
    }
    
	/**
	 * JavaScript interface
	 */    

	public String getClassName() {
		return className;
	}
	
	
	/**
	 * Same rule as the parent's script constructor: data is set only from a single argument, which
	 * is cast to String.
	 */
	public CommentImpl(Context cx, Object[] args, Function ctorObj,
            boolean inNewExpr) {
		super();
		if (args.length == 1) setData((String) args[0]);
	}
	
	
	
	public Object get(String name, Scriptable start) {
		Object result = NOT_FOUND;
		switch (JSConstants.jsHash(name)) {
		case -1106363674: 
			// Takes the length from the data string, so an unset comment reports 0 rather than
			// failing.
			return new Integer(getData() == null ? 0 : getData().length());
		default:
			result = super.get(name, start); 
		}
		return result;
	}
	
	
	public boolean has(String name, Scriptable start) {
		switch (JSConstants.jsHash(name)) {
		case -1106363674: 
			return true;
		default:
			return super.has(name, start);
		}
	}

}
