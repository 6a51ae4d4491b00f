package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInForm;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.handler.base.Connection;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.ButtonGroup;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * HTMLFormElementImpl Class.
 * 
 */
public class HTMLFormElementImpl extends HTMLRenderingElementImpl implements HTMLContainer, HTMLElementInBody {

	/**
	 * Read once from a system property when the class loads, so changing the property later has no
	 * effect.
	 */
	public static final boolean DUMP_PARAMS = Boolean.getBoolean("browser.general.form.debug");

	private String method;

	private String action;

	private String enctype;

	private HTMLCollectionImpl htmlCollection = new HTMLCollectionImpl();

	private WindowImpl frame;

	private Hashtable buttonGroups;

	public static String className = "HTMLFormElement";

	/**
	 * Values are left as they are; they are not derived from anything shown here.
	 */
	public static int[] jsaMethods = {-891535336, 108404047, 3242771, 1237221868};

	/**
	 * Constructor
	 */
	public HTMLFormElementImpl() {
		super();
	}

	public static Node getInstance() {
		return new HTMLFormElementImpl();
	}

	public boolean equalsEndTag(int end) {
		return end == 5650619;
	}

	/**
	 * The form is registered under its id and, when the name differs, under its name too, so
	 * script can reach it by either.
	 */
	protected void addNameInScope() {
		final String objectName = getAttributeID();
		if (objectName != null && objectName != "") {
			DocumentImpl htmlDocument = (DocumentImpl) getOwnerDocument();
			htmlDocument.getFrameInfo().addNamedElement(objectName, this);
		}
		String name = getAttributeByID(4587661); // NAME
		if (name != "" && !name.equals(objectName)) {
			DocumentImpl htmlDocument = (DocumentImpl) getOwnerDocument();
			htmlDocument.getFrameInfo().addNamedElement(name, this);
		}
	}

	/**
	 * Function to initialize the element. Must be called after creating the element
	 */
	public void init() {
		super.init();
		// Trimmed so that a value made only of blanks counts as empty in submited and the form
		// posts to the current URL.
		action = getAttributeByID(13896128).trim();
		method = getAttributeByID(3379660);
		// Upper-cased here only; setMethod stores what it is given unchanged.
		method = method.toUpperCase();
		// An absent or empty attribute means GET. getMethod reports POST only while method is
		// null, that is before init or after destroyed.
		if (method.length() == 0) {
			method = "GET";
		}
	}

	/**
	 * Returns the controls that belong to this form.
	 * 
	 * @return collection of the form controls
	 */
	public HTMLCollectionImpl getElements() {
		return htmlCollection;
	}

	/**
	 * Adds a control to this form.
	 * 
	 * @param child
	 *                the control
	 */
	public void addFormElement(Node child) {
		// Nodes that are not HTMLElementInForm are ignored, so the collection only ever holds form
		// controls.
		if (child instanceof HTMLElementInForm) {
			htmlCollection.addNode(child);
		}
	}

	// --- START of Methods ---

	public int getLength() {
		// Counts the controls whose type is not "image". get(int) uses this count as the upper
		// bound for indexed access.
		int count = 0;
		int len = getElements().getLength();
		for (int i = 0; i < len; i++) {
			Object inp = htmlCollection.item(i);
			if (!(inp instanceof HTMLInputElementImpl) || !((HTMLInputElementImpl) inp).getType().equals("image")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Gets the character set for this form.
	 * 
	 * @return form server CS
	 */
	public String getAcceptCharset() {
		return getAttributeByID(19993122);
	}

	/**
	 * Sets the character set this form will use.
	 * 
	 * @param acceptCharset
	 *                CS form will use
	 */
	public void setAcceptCharset(String acceptCharset) {
		setAttributeByID(19993122, acceptCharset);
	}

	/**
	 * Gets the encoding type to use to submit content.
	 * @return encoding type
	 */
	public String getEnctype() {
		// Only setEnctype fills this field. Until it is called, the urlencoded default is
		// reported.
		if (enctype == null) {
			return "application/x-www-form-urlencoded";
		}
		return enctype;
	}

	/**
	 * Sets the encoding type to use to submit content.
	 * @param enctype encoding type
	 */
	public void setEnctype(String enctype) {
		this.enctype = enctype;
	}

	/**
	 * Gets the form name
	 * 
	 * @return form name
	 */
	public String getName() {
		return getAttributeByID(4587661);
	}

	/**
	 * Sets the name for the form.
	 * 
	 * @param name
	 *                form name
	 */
	public void setName(String name) {
		setAttributeByID(4587661, name);
	}

	/**
	 * Gets the URI to submit this form to.
	 * 
	 * @return URI to submit this form
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Sets the URI to submit this form to.
	 * 
	 * @param action
	 *                URI to submit this form
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Gets the method for sending the form.
	 * 
	 * @return method for sending form
	 */
	public String getMethod() {
		if (method == null) {
			return "POST";
		}
		return method;
	}

	/**
	 * Sets the method (POST or GET) for sending the form.
	 * 
	 * @param method
	 *                method for sending form
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Get short tag name
	 * 
	 * @return Short Tag Name
	 */
	public String getTagName() {
		return "FORM";
	}

	/**
	 * Return the tag code of the current HTML element
	 * 
	 * @return tag code.
	 */
	public int getTagNameCode() {
		return 4605381;
	}

	// --- END of Methods ---

	/**
	 * Function to submit form
	 */
	public void submit() {
		submited(null);
	}

	/**
	 * clickedImageButton is the button the user activated, or null for a scripted submit().
	 */
	public void submited(HTMLInputElementImpl clickedImageButton) {
		boolean lastInside = getLastInside();
		// The onsubmit handler runs only when JavaScript is enabled and lastInside is not already
		// set. Only an explicit Boolean false cancels; any other result, including null, goes on
		// to submit.
		if (!lastInside && AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			setLastInside(true);
			Object obj = executeEvent("ONSUBMIT", 19974413);
			if (obj instanceof Boolean && !((Boolean) obj).booleanValue()) {
				return;
			}
		}
		HTMLCollectionImpl children = getElements();
		int len = children.getLength();

		// A flat list of alternating entries, name then value, e.g. [q, abc, lang, en].
		Vector params = new Vector();
		if (DUMP_PARAMS) {
			System.out.println("form: submit from " + clickedImageButton);
		}

		for (int i = 0; i < len; i++) {
			HTMLElementInForm child = (HTMLElementInForm) children.item(i);
			if (child instanceof HTMLInputElementImpl) {
				if (((HTMLInputElementImpl) child).getInputType() == HTMLInputElementImpl.TYPE_SUBMIT) {
					if (child != clickedImageButton) {
						if (clickedImageButton != null) {
							if (DUMP_PARAMS) {
								System.out.println("form: skip another submit button " + child);
							}
							continue;
						} else {
							clickedImageButton = (HTMLInputElementImpl) child;
						}
					}
				}
			}
			int numValMax = child.getNumValues();
			// Value numbers are 1-based; a control can contribute several name/value pairs.
			for (int numVal = 1; numVal <= numValMax; numVal++) {
				String name = child.getNameByNumber(numVal);
				// Controls without a name are never sent. A null value is skipped too, but an
				// empty string value is sent.
				if (name == null || name.length() == 0) {
					if (DUMP_PARAMS) {
						System.out.println("form: skip input without name " + child + ", numValue = " + numVal);
					}
					continue;
				}
				String value = child.getValueByNumber(numVal);
				if (value == null) {
					if (DUMP_PARAMS) {
						System.out.println("form: skip input without value for " + name + "  " + child + ", numValue = " + numVal);
					}
					continue;
				}
				// A repeated name replaces the earlier pair, so the last value wins and moves to
				// the end. Example: [a, 1, b, 2] plus a=3 gives [b, 2, a, 3].
				int index = params.indexOf(name);
				while (index >= 0 && index % 2 != 0) {
					index = params.indexOf(name, index + 1);
				}
				if (index >= 0) {
					params.removeElementAt(index);
					params.removeElementAt(index);
				}
				params.addElement(name);
				params.addElement(value);
				if (DUMP_PARAMS) {
					System.out.println("form: param = '" + name + "', value = '" + value + "'");
				}
			}
		}

		try {
			frame = ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo();
			// without an action the form is submitted to the current document URL
			URL url = frame.getURL();
			if (action.length() > 0) {
				// A relative action is resolved against the frame's parsed URL.
				url = ParseURL.makeURL(frame.getParsedURL(), action);
			}
			if (DUMP_PARAMS) {
				System.out.println("form: submit by " + method + ", to " + url + ", at " + getTarget());
			}
			frame.getBrowserView().setURLString(url.toString(), getTarget(), params,
					method, Connection.RELOAD_RESPONSE, frame.getURL().toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// The error is shown as a page in the same frame instead of navigating.
			frame.parse(
				"<HTML><BODY><h2>Cannot submit the form</h2>"
					+ e + "</BODY></HTML>",
				"text/html", true, "Error", false);
		}
	}

	public void reset() {
		// The onreset result is not checked; the controls are reset whatever the handler returns.
		executeEvent("ONRESET", 20067470);
		HTMLCollectionImpl children = getElements();
		int len = children.getLength();
		for (int i = 0; i < len; i++) {
			((HTMLElementInForm) children.item(i)).reset();
		}
	}

	/**
	 * Created lazily. One group exists per name, so every call with the same name returns the same
	 * group.
	 */
	public BrowserCheckboxGroup getButtonGroup(String name) {
		if (buttonGroups == null) {
			buttonGroups = new Hashtable(3);
		}
		BrowserCheckboxGroup res = (BrowserCheckboxGroup) buttonGroups.get(name);
		if (res == null) {
			res = new BrowserCheckboxGroup(new ButtonGroup());
			buttonGroups.put(name, res);
		}
		return res;
	}

	public void updateCSS() {
	}

	/**
	 * Recreates the collection of form controls.
	 */
	public void resetObject() {
		// Replaces the collection; the old one is not destroyed here.
		htmlCollection = new HTMLCollectionImpl();
	}

	/**
	 * Removes this Node object from its parent and from the DOM tree
	 */
	public void destroyed() {
		method = null;
		action = null;
		enctype = null;
		frame = null;
		if (htmlCollection != null) {
			htmlCollection.destroyed();
		}
		if (buttonGroups != null) {
			buttonGroups.clear();
			buttonGroups = null;
		}
		// References are dropped before the superclass teardown runs.
		super.destroyed();
	}

	/**
	 * Returns the form control with the given name.
	 * 
	 * @param name
	 *                The name of the control
	 * 
	 * @return The control, a collection if several controls share the name, or null if there is none
	 */
	public Object item(String name) {
		Element inp = null;
		HTMLCollectionImpl multi = null;
		Object back = null;
		Object choice = null;

		if (buttonGroups != null) {
			choice = buttonGroups.get(name);
		}
		if (choice != null) {
			return choice;
		}

		// controls sharing a name are returned as a collection
		HTMLCollectionImpl children = getElements();
		int len = children.getLength();
		for (int i = 0; i < len; i++) {
			HTMLElementInForm child =
				(HTMLElementInForm) children.item(i);
			// Only the first name of each control is compared, ignoring case. A single match
			// returns the element and no match returns null.
			if (name.equalsIgnoreCase(child.getNameByNumber(1))) {
				if (inp == null) {

					inp = (Element) child;
				} else {
					if (multi == null) {

						multi = new HTMLCollectionImpl();
						multi.addNode(inp);
					}
					multi.addNode((Node) child);
				}
			}
		}

		back = multi != null ? (Object) multi : (Object) inp;
		return back;
	}

	/**
	 * JavaScript item(): looks the argument up as a property name or index.
	 */
	public static Object item(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// A string is looked up as a property name. A number is truncated to an int index.
		// Anything else, or a wrong argument count, gives NOT_FOUND.
		if (args.length == 1) {
			if (args[0] instanceof String) {
				return thisObj.get((String) args[0], thisObj);
			} else if (args[0] instanceof Number) {
				return thisObj.get(((Number) args[0]).intValue(), thisObj);
			}
		}
		return Scriptable.NOT_FOUND;
	}

	public Object namedItem(String name) {
		return get(name, this);
	}

	/**
	 * Return whether atribute(id) or the name matches (ignoring case) the value
	 * 
	 * @param id
	 * @param value
	 * 
	 * @return true if one of them matches
	 */
	public boolean hasAttribute(int id, String value) {
		// check for identifier or name, ...
		if (value.equalsIgnoreCase(getAttributeByID(id))) {
			return true;
		} else {
			// A match on the name also counts, whatever id is passed.
			return value.equalsIgnoreCase(getAttributeByID(4587661));
		}
	}

	/**
	 * Adds default style informations for this element node.
	 */
	public void addDefaultTable(StyleCoupleList styleCouples) {
		styleCouples.addElement(CSSDefaultTables.formTable);
	}

	public String getClassName() {
		return className;
	}

	// --- START of JS Funktions ---

	public Object get(String name, Scriptable start) {
		Object res = NOT_FOUND;
		switch (JSConstants.jsHash(name)) {
			case -1607197932 : // js_enctype
				res = getEnctype();
				break;
			case -880905839 : // js_target
				res = getTarget();
				break;
			case 3373707 : // js_name
				res = getName();
				break;
			case -1422950858 : // js_action
				res = getAction();
				break;
			case -1077554975 : // js_method
				res = getMethod();
				break;
			case -8339209 : // js_elements
				res = getElements();
				break;
			case -1106363674 : // js_length
				res = new Integer(getLength());
				break;
			case -838726876: // js_acceptCharset
				res = getAcceptCharset();
				break;
			default :
				res = super.get(name, start);
				break;
		}
		// Form controls are reachable as properties, e.g. form.q. The form's own properties shadow
		// controls with the same name.
		if (res == NOT_FOUND) {
			res = htmlCollection.get(name, htmlCollection);
		}

		return res;
	}

	public Object get(int index, Scriptable start) {
		Object res = NOT_FOUND;
		// Indices within getLength go to the controls; all others go to the superclass.
		if (index >= 0 && index < getLength()) {
			int len = htmlCollection.getLength();
			for (int i = 0; i < len; i++) {
				Object inp = htmlCollection.item(i);
				if (!(inp instanceof HTMLInputElementImpl) || !((HTMLInputElementImpl) inp).getType().equals("image")) {
					if (index-- == 0) {
						res = inp;
						break;
					}
				}
			}
		} else {
			res = super.get(index, start);
		}
		return res;
	}

	public void put(String name, Scriptable start, Object value) {
		switch (JSConstants.jsHash(name)) {
			case 3373707 : // js_name
				setName(value.toString());
				break;
			case -880905839 : // js_target
				setTarget(value.toString());
				break;
			case -1422950858 : // js_action
				setAction(value.toString());
				break;
			case -1077554975 : // js_method
				setMethod(value.toString());
				break;
			// enctype, acceptCharset, elements and length are readable but not handled here;
			// writes to them go to super.put.
			default :
				super.put(name, start, value);
				break;
		}
	}

	public boolean has(String name, Scriptable start) {
		// These names must stay in step with the cases in get so that script sees them as present.
		switch (JSConstants.jsHash(name)) {
			case 3373707 : // js_name
			case -880905839 : // js_target
			case -1607197932 : // js_enctype
			case -838726876 : // js_acceptCharset
			case -1422950858 : // js_action
			case -1077554975 : // js_method
			case -8339209 : // js_elements
			case -1106363674 : // js_length
				return true;

			default :
				return super.has(name, start);

		}
	}

	// --- END of JS Funktions ---

}
