/*
 * Stores a DOM node's character data as a char array and makes every change by building a new
 * array, then telling the owner document's renderer that it needs an update. Index errors from the
 * array copies are rethrown as DOMException INDEX_SIZE_ERR. The get, put and has overrides expose
 * the text and its length to Rhino scripts by switching on JSConstants.jsHash of the property
 * name, and pass every other name on to NodeImpl.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

/**
 * Simple implementation of the W3C DOM CharacterData interface.
 */
public class CharacterDataImpl extends NodeImpl implements CharacterData {

	// hashes of the JavaScript method names
	public static int[] jsaMethods   = {	1255031195,
											-2139875868,
											965681667,
											1764105205,
											429694078,
											-75605984
										};
	/**
	 * getClassName() reports this name as the JavaScript class name.
	 */
	public static String className = "CharacterData";

	/**
	 * Null until data is first set, so getData() returns null and getLength() returns 0 in that
	 * state.
	 */
	protected char[] theText;

	/**
	 * Empty constructor.
	 */
	public CharacterDataImpl() {
	}

	/**
	 * Constructor.
	 */
	public CharacterDataImpl( String data ) {
		setData(data);
	}

	/**
	 * W3C DOM CharacterData interface methods implementation.
	 */
	public String getData() throws DOMException {
		return theText !=  null ?  String.valueOf(theText) : null;
	}

	/**
	 * Calling this with null data throws a NullPointerException from toCharArray. When an owner
	 * document exists, it is cast to HTMLDocumentImpl so its renderer can be marked for update.
	 */
	public void setData(String data) throws DOMException {
		theText = data.toCharArray();
		// notify of possible change
		HTMLDocumentImpl owner = (HTMLDocumentImpl)getOwnerDocument();
		if(owner != null)
		{
			owner.getFrameInfo().getRender().needUpdate();
		}
	}

	public int getLength() {
		return theText != null  ?  theText.length : 0;
	}

	/**
	 * Example: with "hello", offset 3 and count 10, count is cut to 2 and the result is "lo".
	 */
	public String substringData( int offset, int count )
								throws DOMException{

		try {
			// A count running past the end is clipped there. An out-of-range offset or a negative
			// count makes String.valueOf throw, and that is reported as INDEX_SIZE_ERR.
			if(count > theText.length - offset)
				count = theText.length - offset;
			return String.valueOf(theText, offset, count);
		}
		catch (IndexOutOfBoundsException ex) {
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
	"Offset is negative or greater than the number of 16-bit units in data, "
    + "or if the specified count is negative.");
		}
	}

	/**
	 * A null argument is ignored and causes no render update. Otherwise the old text and the
	 * argument are copied into a new array, so "ab" plus "cd" gives "abcd".
	 */
	public void appendData( String arg ) throws DOMException{
		if(arg == null)
			return;
		
		if(theText!=null){

			char[] cData = this.theText;
			char[] cArg = arg.toCharArray();
			this.theText = new char[cData.length + arg.length()];
			System.arraycopy(cData, 0, this.theText, 0, cData.length);
			System.arraycopy(cArg, 0, this.theText, cData.length, cArg.length);
		} else
			theText = arg.toCharArray();
		
		HTMLDocumentImpl owner = (HTMLDocumentImpl)getOwnerDocument();
		if(owner != null)
			owner.getFrameInfo().getRender().needUpdate();
	}

	/**
	 * Unset text is treated as empty. The text is copied into three parts, so inserting "l" at
	 * offset 2 in "hed" gives "held". An offset outside 0 to length makes a copy fail, which is
	 * reported as INDEX_SIZE_ERR.
	 */
	public void insertData( int offset, String arg )
									throws DOMException{
		try {
			char[] argCh = arg.toCharArray();
			char[] text = theText != null ? theText : new char[0];
			char[] buffer = new char[text.length+arg.length()];

			System.arraycopy(text, 0, buffer, 0, offset);
			System.arraycopy(argCh, 0, buffer, offset, argCh.length);
			System.arraycopy(text, offset, buffer, offset+argCh.length,
				text.length-offset);

			theText = buffer;
			HTMLDocumentImpl owner = (HTMLDocumentImpl)getOwnerDocument();
			if(owner != null)
				owner.getFrameInfo().getRender().needUpdate();
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
				"Offset is negative or greater than the number of 16-bit units in data.");
		}
	}

	/**
	 * A count that runs past the end is cut to the end. For example, "hello" with offset 1 and
	 * count 3 gives "ho", and the same offset with count 10 is cut to 4 and gives "h".
	 */
	public void deleteData( int offset, int count )
									throws DOMException{
		try {
			if(offset+count>theText.length)
				count = theText.length - offset;

			char[] buffer = new char[theText.length-count];

			System.arraycopy(theText, 0, buffer, 0, offset);
			System.arraycopy(theText, offset+count, buffer, offset,
								theText.length - (offset+count));

			theText = buffer;
			HTMLDocumentImpl owner = (HTMLDocumentImpl)getOwnerDocument();
			if(owner != null)
				owner.getFrameInfo().getRender().needUpdate();
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
	"Offset is negative or greater than the number of 16-bit units in "
	+ "data, or if the specified count is negative.");
		}
	}

	/**
	 * When offset plus count runs past the end, only the text before offset is kept and arg
	 * follows it: "hello" with offset 3, count 5 and "p" gives "help". Otherwise the tail after
	 * the range is kept too: "hello" with offset 1, count 3 and "ipp" gives "hippo".
	 */
	public void replaceData( int offset, int count, String arg )
									throws DOMException{
		try {
			char[] buffer;
			if(offset+count>theText.length){
				buffer = new char[offset+arg.length()];
				System.arraycopy(theText, 0, buffer, 0, offset);
				System.arraycopy(arg.toCharArray(), 0, buffer, offset, arg.length());
			} else {
				buffer = new char[theText.length-count+arg.length()];
				System.arraycopy(theText, 0, buffer, 0, offset);
				System.arraycopy(arg.toCharArray(), 0, buffer, offset, arg.length());
				System.arraycopy(theText, offset+count, buffer, offset+arg.length(),
					theText.length - offset-count);
			}
			theText = buffer;
			HTMLDocumentImpl owner = (HTMLDocumentImpl)getOwnerDocument();
			if(owner != null)
				owner.getFrameInfo().getRender().needUpdate();
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
	"Offset is negative or greater than the number of 16-bit units in "
	+ "data, or if the specified count is negative.");
		}
	}

	/**
	 * JavaScript interface
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * Constructor used by the script engine. Data is set only when exactly one argument is passed,
	 * and that argument is cast to String.
	 */
	public CharacterDataImpl(Context cx, Object[] args, Function ctorObj,
                             boolean inNewExpr) {
        this();
        if (args.length == 1) setData((String) args[0]);
    }
	
	
	/**
	 * The first case returns getData() and the second returns getLength() wrapped as an Integer;
	 * any other hash goes to NodeImpl.
	 */
	public Object get(String name, Scriptable start) {
		Object result = NOT_FOUND;
		switch (JSConstants.jsHash(name)) {
		case 3076010:
			return getData(); 
		case -1106363674: 
			return new Integer(getLength());
		default:
			result = super.get(name, start); 
		}
		return result;
	}
	
	public void put(String name, Scriptable start, Object value) {
		switch (JSConstants.jsHash(name)) {
		case 3076010:
			// The value is converted through NodeImpl's optimizeNumber before it is stored with
			// setData.
			setData(optimizeNumber(value));
			break;
		default:
			super.put(name, start, value);
		}
	}
	
	/**
	 * Both hashed properties are always reported as present, even when the text is unset.
	 */
	public boolean has(String name, Scriptable start) {
		switch (JSConstants.jsHash(name)) {
		case 3076010:
		case -1106363674: 
			return true;
		default:
			return super.has(name, start);
		}
	}
	
}
