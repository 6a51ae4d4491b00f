package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLAccessKeyListener;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mgui.event.KeyEvent;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * HTMLOptionElementImpl represents an <code>OPTION</code> element.
 */
public class HTMLOptionElementImpl extends HTMLRenderingElementImpl
				 implements HTMLContainer, HTMLElementInBody, HTMLAccessKeyListener {

    // reference to the element's form
    HTMLFormElementImpl elementForm = null;

    //text for this option
    String text = ""; 

    //index
    int index = 0;

	/**
	 * resets the object for reuse
	 */
	public void resetObject() {
		// The form link is kept for reuse and cleared only in destroyed.
		this.text = "";
		this.index = 0;
	}

    /**
    * Called when the element is destroyed.
    */
    public void destroyed() {
		this.elementForm = null;
		super.destroyed();
    }


   /**
    *  Get new instance of this class.
    *
    *  @return HTMLOptionElementImpl
    */
    public static Node getInstance()
    {
        return new HTMLOptionElementImpl();
    }
  
  
   /**
    *  Get new instance of this class and associate it with specified form.
    *
    *  @return HTMLOptionElementImpl
    */
    public static Node getInstance(HTMLFormElementImpl form)
    {
        HTMLOptionElementImpl elem = new HTMLOptionElementImpl();

        // Registers the option with the form immediately; a null form registers nothing.
        elem.construct(form);

        return elem;
    }
    /**
    * Constructs the Option element with the specified form, containing this
    * option.
    *
    * @param form the form containing this option.
    */
    public void construct(HTMLFormElementImpl form) {
        
        elementForm = form;
        if(elementForm != null)
            elementForm.addFormElement(this);
    }

    /**
     *  Only TEXT nodes are added as text. Nested options are appended to the
     *  parent node; anything else is ignored.
     *
     *  @param newChild Node
     *  @return Node
     *  @exception DOMException
     */
    public Node appendChild(Node newChild)
     throws DOMException
    {
       if (newChild instanceof HTMLText) {
           super.appendChild(newChild);

           // Text nodes accumulate, so "A" then "B" yields "AB", appended after any text given to
           // the script constructor.
           text = text + ((HTMLText)newChild).getData();

           // Each text node makes the enclosing select revalidate this option.
           setText(text);

           return newChild;
       } else if (newChild instanceof HTMLOptionElementImpl) {
            // Moves a nested option up to be a sibling. This requires a parent node.
            getParentNode().appendChild(newChild);

           return newChild;
       }

       // Nodes other than text or option are dropped and null is returned.
       return null;
    }

	/**
	 * Get the form, containing this element or null otherwise.
	 *
	 * @return parent form element
	 */
	public HTMLFormElementImpl getForm() {
		return elementForm;
	}

	/**
	 * Set the form, containing this element.
	 *
	 * @param elementForm the form containing this element
	 */
	protected void setForm(HTMLFormElementImpl elementForm) {
		this.elementForm = elementForm;
	}

    public boolean getDefaultSelected()
    {
        // Shares its attribute with getSelected and setSelected, so changing either one changes
        // both.
        return getAttributeByID(3222660).length() != 0;
    }
  
    public void setDefaultSelected(boolean value)
    {
        if(value)
            setAttributeByID(3222660,
							 "selected");
        else  
            removeAttributeByID(3222660);

    }
    
    public String getText() 
    {
        
        return text;
    }
  
    
    /**
     * Return parent select or null otherwise.
     *
     * @return HTMLSelectElementImpl
     */
    protected HTMLSelectElementImpl getParentSelect() {
        // Stops at the body. Options outside any select get null.
        Node parent = getParentNode();
      
        while(parent != null && 
			  (!(parent instanceof HTMLBodyElementImpl))) {
		  
            if(parent instanceof HTMLSelectElementImpl) {
                return (HTMLSelectElementImpl)parent;
            }
            
			parent = parent.getParentNode();
		}
        return null;
    }


    private void setText(String newValue)
    {
        // Assigns directly without merging. A later text node appends to this new value.
        text = newValue;

        HTMLSelectElementImpl parent = getParentSelect();
        if(parent != null)
            parent.validateOption(this);
    }

    public int getIndex()
    {
        // Stays -1 when the option is not inside a select.
        int result = -1;
		HTMLSelectElementImpl parent = getParentSelect();
		if(parent != null)
            result = parent.findOptionIndex(this);

        return result;
    }

    public boolean getDisabled()
    {
        return hasAttribute(3197064);
    }
  

    public void setDisabled(boolean new_value)
    {
        if(new_value)
            setAttributeByID(3197064,
							 "disabled");
        else
            removeAttributeByID(3197064);

    }
  

    public String getLabel()
    {
        return getAttributeByID(11567243);
    }

    public void setLabel(String new_value)
    {
        setAttributeByID(11567243, new_value);
    }

    public boolean getSelected()
    {
        return hasAttribute(3222660);
    }
  
    public void setSelected(boolean new_value)
    {
        if(new_value)
            setAttributeByID(3222660,
							 "selected");
        else
            removeAttributeByID(3222660);

    }

	public String getValue() {
		return getAttributeByID(4555413);
    }
  
	public void setValue(String newValue) {
		setAttributeByID(4555413, newValue);
    }

    /**
    * Returns the name of this element.
    */
    public String getTagName() {
	return "OPTION";
    }


    /**
    *  Return the hash code of the element name.
    *
    *  @return int
    */
    public int getTagNameCode() {

        return 6737390;
    }

    /**
    * Checks if it equals to the end of this element.
    */
    public boolean equalsEndTag(int elementID){

        return elementID == 7781851;
    }

	/**
	 * Returns <code>text</code> for this element
	 *
	 * @return text for this element
	 */
	public String toString() {

		return getText();
	}

    /**
     * Selects this option if the access key is pressed.
     *
     * @param keyEvent is the KeyEvent
     */
    public void accessKeyPressed(KeyEvent keyEvent) {
        String accessKey = getAttributeByID(25758018);

        if(accessKey.length() > 0) {
        
            // Compares only the first character of the key, exactly as typed, so case must match.
            if((int)accessKey.charAt(0) == keyEvent.getKeyChar()){
                HTMLSelectElementImpl select = getParentSelect();
                
				if(select != null)
                    select.setSelectedIndex(select.findOptionIndex(this));
            }
        }
    }
    ///////////////// methods and data for Javascript support //////////////////////

    public static int[] jsaMethods = new int[] {
    };

    public static String className = "Option";

    public HTMLOptionElementImpl() {
    }

    public HTMLOptionElementImpl(Context jsCntx, Object[] jsArgs,
                                    Function jsCntc, boolean con) {

		// Arguments are positional and optional: text, value, disabled, selected. Disabled and
		// selected must be Boolean or the cast throws.
		int arg_n = 0;

		if(jsArgs.length > arg_n) /* text */
			text = optimizeNumber(jsArgs[arg_n++]);
		if(jsArgs.length > arg_n) /* value*/
			setValue(optimizeNumber(jsArgs[arg_n++]));
		if(jsArgs.length > arg_n) /* disabled*/
			setDisabled(((Boolean) jsArgs[arg_n++]).booleanValue());
		if(jsArgs.length > arg_n) /* selected*/
			setSelected(((Boolean) jsArgs[arg_n++]).booleanValue());
    }

    public String getClassName() {
        return className;
    }

    /**
    *  Returns the value of the property with the specified name.
    *
    *  @param name java.lang.String
    *  @param start org.mozilla.javascript.Scriptable
    *  @return java.lang.Object
    */
    public Object get(String name, Scriptable start) {
        Object result;
        // Property names are dispatched by hash. Any name added here must also be added to has,
        // and to put if it is writable.
        switch(JSConstants.jsHash(name)) {
        	case 111972721: // value
				result = getValue();
				break;
        	case 270940796: // disabled
				result = BrowserUtils.getBooleanValueOf(getDisabled());
				break;
        	case 3148996: // form
				result = getForm();
				break;
        	case -1105306628: // defaultSelected
				result = BrowserUtils.getBooleanValueOf(getDefaultSelected());
				break;
        	case 1191572123: // selected
				result = BrowserUtils.getBooleanValueOf(getSelected());
				break;
        	case 3556653: // text
				result = getText();
				break;
        	case 100346066: // index
				// Yields -1 when the option has no enclosing select.
				result = new Integer(getIndex());
				break;
        	case 102727412: // label
				result = getLabel();
				break;
		default:
			result = super.get(name, start);
			break;
		}
        
        return result;
    }

    /**
    *  Set the value of the property with the specified name.
    *
    *  @param name java.lang.String
    *  @param start org.mozilla.javascript.Scriptable
    *  @param value java.lang.Object
    */
    public void put(String name, Scriptable start, Object value) {
        // form and index have no case here, so writes to them go to the superclass.
        switch(JSConstants.jsHash(name)) {
        	case 111972721: // value
				setValue(optimizeNumber(value));
				break;
        	case 270940796: // disabled
				setDisabled(Context.toBoolean(value));
				break;
        	case -1105306628: // defaultSelected
				setDefaultSelected(Context.toBoolean(value));
				break;
        	case 1191572123: // selected
				setSelected(Context.toBoolean(value));
				break;
        	case 3556653: // text
				// Goes through setText so the enclosing select revalidates the option.
				setText(optimizeNumber(value));
				break;
        	case 102727412: // label
				setLabel(optimizeNumber(value));
				break;
		default:
			super.put(name, start, value);
			break;
        }
    }

    /**
    *  Determines whether a property with the given name is present.
    *
    *  @param name java.lang.String
    *  @param start org.mozilla.javascript.Scriptable
    *  @return boolean
    */
    public boolean has(String name, Scriptable start) {
        boolean result;
        switch(JSConstants.jsHash(name)) {
			// Same hashes as get, so every readable property reports as present.
			case 111972721:
			case 270940796:
			case 3148996:
			case -1105306628:
			case 1191572123:
			case 3556653:
			case 100346066:
			case 102727412:
				result = true;
				break;
			default:
				result = super.has(name, start);
				break;
        }
        
        return result;
    }
}
