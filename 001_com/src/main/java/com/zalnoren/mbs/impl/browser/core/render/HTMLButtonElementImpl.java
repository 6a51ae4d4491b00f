/*
 * Implements the HTML button element: it builds a native PButton, keeps it in step with the
 * element's attributes, text and layout box, and turns user input into script events and form
 * reset or submit. init creates the native component and must run before layout, painting or
 * setValue use it. layoutElement sizes the component from CSS or from its own preferred size and
 * places it in the container's row flow, and setElementBounds copies the box onto the component.
 * Clicks, mouse presses and focus changes arrive through the listeners that init registers; they
 * run script handlers when JavaScript is enabled and then act on the owning form. get, put and has
 * expose the button's properties to Rhino scripts by hashing property names.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInForm;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class HTMLButtonElementImpl extends HTMLRenderingElementImpl 
	implements HTMLElementInForm, HTMLElementWithNative, HTMLContainer, HTMLElementInBody, ActionListener, FocusListener, MouseListener {

	/**
	 * Button kinds; init derives one from the type attribute, and actionPerformed and getType read
	 * it.
	 */
	public static final int TYPE_BUTTON = 0;
	public static final int TYPE_RESET = 1;
	public static final int TYPE_SUBMIT = 2;
	/**
	 * Stays TYPE_BUTTON when the type attribute is missing or unrecognised; resetObject restores
	 * this default.
	 */
	private int buttonType = TYPE_BUTTON;
	/**
	 * Created by init and null before that and after destroyed or removeNativeComponent, which is
	 * why several methods test it before use.
	 */
	private PComponent nativeComponent = null;

	/**
	 * Owning form, set only by construct when a form is given; while null, clicks still fire
	 * script events but nothing is reset or submitted, and the script scope falls back to the
	 * window.
	 */
	private HTMLFormElementImpl elementForm = null;
	
	/**
	 * Restores only the button kind; the native component and the form link are left as they are.
	 */
	public void resetObject() {
		buttonType = TYPE_BUTTON;
	}

	/**
	 * Creates the button and registers it with the form in one step; a null form gives a button
	 * with no form.
	 */
	public static Node getInstance(HTMLFormElementImpl elementForm) {
		HTMLButtonElementImpl renew = new HTMLButtonElementImpl();
		renew.construct(elementForm);
		return renew;
	}

	/**
	 * Registers this button with the form so the form can collect its name and value; a null form
	 * leaves elementForm unchanged.
	 */
	public void construct (HTMLFormElementImpl elementForm) {
		if (elementForm != null) {
			this.elementForm = elementForm;
			elementForm.addFormElement(this);
		}
	}
	
	/**
	 * Drops the native component and form references before the superclass teardown runs.
	 */
	public void destroyed() {
		nativeComponent = null;
		elementForm = null;
		super.destroyed();
	}

	
	public HTMLButtonElementImpl() {
		super();
	}
	
	/**
	 * Builds the native button and registers this element as its action, focus and mouse listener.
	 * The text starts as a single space, which getValue reports as empty. With an owner component,
	 * the button is added hidden, and disabled as well if the attribute is set; paintElement later
	 * shows it according to CSS visibility. setInited(true) comes last, so layout and painting
	 * skip the element until everything is wired.
	 */
	public void init(PComponent ownerComponent) {
		super.init();
		nativeComponent = new PButton();
		// "type" attribute
		String vtype = getAttributeByID(4710547);
		// Matching ignores case, so type="Submit" also selects TYPE_SUBMIT.
		if (vtype.equalsIgnoreCase("reset")) { // $NON-NLS-1$
			buttonType = TYPE_RESET;
		} else if (vtype.equalsIgnoreCase("submit")) { // $NON-NLS-1$
			buttonType = TYPE_SUBMIT;
		} else { // "button", "" or anything else
			buttonType = TYPE_BUTTON;
		}
		((PButton)nativeComponent).setText(" "); // $NON-NLS-1$
		
		if (ownerComponent != null) {
			if (this.getDisabled()) {
				nativeComponent.setEnabled(false);
			}
			nativeComponent.setVisible(false);
			ownerComponent.add(nativeComponent);
		}
		((PButton)nativeComponent).addActionListener(this);
		((PButton)nativeComponent).addFocusListener(this);
		((PButton)nativeComponent).addMouseListener(this);
		setInited(true);
	}
	
	////////////////////////// HTMLElementInForm interface methods //////////////////////////
	public HTMLFormElementImpl getForm() {
		return elementForm;
	}

	public String getAccessKey() {
		return getAttributeByID(25758018);
	}

	public void setAccessKey(String accessKey) {
		setAttributeByID(25758018, accessKey);
	}

	/**
	 * The attribute's presence alone counts, whatever its value; setDisabled writes or removes
	 * this same attribute.
	 */
	public boolean getDisabled() {
		return hasAttribute(3197064);
	}

	/**
	 * Keeps the attribute and the native enabled state in step; before init only the attribute
	 * changes, and init reads it when the component is added to an owner.
	 */
	public void setDisabled(boolean disabled) {
		if (disabled) {
			setAttributeByID(3197064, "disabled"); // $NON-NLS-1$
		} else {
			removeAttributeByID(3197064);
		}
		if (nativeComponent != null) {
			nativeComponent.setEnabled(!disabled);
		}
	}

	/**
	 * Tab index is not stored: the getter returns 0 and setTabIndex ignores its argument.
	 */
	public int getTabIndex() {
		return 0;
	}

	public void setTabIndex(int tabIndex) {
	}

	/**
	 * Maps the stored kind back to its keyword; null comes back only if buttonType holds something
	 * other than the three constants.
	 */
	public String getType() {
		switch (buttonType) {
			case TYPE_BUTTON:
				return "button"; // $NON-NLS-1$
			case TYPE_RESET:
				return "reset"; // $NON-NLS-1$
			case TYPE_SUBMIT:
				return "submit"; // $NON-NLS-1$
			default:
				return null;
		}
	}

	public String getName() {
		return getAttributeByID(4587661);
	}

	public void setName(String name) {
		setAttributeByID(4587661, name);
	}

	/**
	 * The value is read from the native button's text, not from an attribute. The lone space set
	 * by init maps to "", so an empty button reports an empty value; before init a placeholder
	 * text is returned.
	 */
	public String getValue() {
		String s = nativeComponent == null ? "<button not created>" : ((PButton)nativeComponent).getText(); // $NON-NLS-1$
		if (s.length() == 1 && s.charAt(0) == ' ') {
			return ""; // $NON-NLS-1$
		} else {
			return s;
		}
	}

	/**
	 * Trims the text and converts it to ASCII when a bitmap font is in use. It then resizes the
	 * element to the button's new preferred size. It uses nativeComponent directly, so init must
	 * have run first.
	 */
	public void setValue(String value) {
		String s = value.trim();
		if (BrowserUtils.isBitmapFont()) {
			s = PGUIUtilities.toASCIIString(s);
		}
		((PButton)nativeComponent).setText(s);
		Dimension dimension = nativeComponent.getPreferredSize();
		setElementSize(dimension.width, dimension.height);
	}

	/**
	 * A button contributes at most one name/value pair, so every index maps to that same pair.
	 */
	public String getNameByNumber(int i){
		return getName();
	}
	
	public String getValueByNumber(int i) {
		return getValue();
	}
	
	/**
	 * A button without a name reports zero values, and one with a name reports exactly one.
	 */
	public int getNumValues() {
		if (getName().length() != 0) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * A form reset leaves the button unchanged.
	 */
	public void reset() {
	}
	
	/**
	 * Attaches an extra listener directly to the native component, so it must be called after
	 * init.
	 */
	public void addAwtFocusListener(FocusListener paramFocusListener) {
		nativeComponent.addFocusListener(paramFocusListener);
	}
	
	////////////////////ActionListener methods/////////////////////
	public void actionPerformed(ActionEvent paramActionEvent) {
		boolean returnValue = true;
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			Object res = executeEvent("ONCLICK", 10859598); // $NON-NLS-1$
			if (res instanceof Boolean) {
				returnValue = ((Boolean) res).booleanValue();
			}
		}
		
		if ((elementForm != null) && returnValue) {
			if (buttonType == TYPE_RESET) {
				elementForm.reset();
			} else if (buttonType == TYPE_SUBMIT) {
				elementForm.submit();
			} else {
				// Plain TYPE_BUTTON buttons reach this branch and only log.
				System.out.println("no action of unknown button " + this); // $NON-NLS-1$
			}
		}
	}

	/**
	 * Sizes the native button and places the element in the container's flow. It returns early
	 * before init or when the element is not displayed, and it applies CSS first if that has not
	 * been done yet.
	 */
	public void layoutElement(ContainerGeometry containerGeometry) {
		if (!isInited()) {
			return;
		}
		if (!getUpdatedFromCSS()) {
			updateFromCSS(containerGeometry);
		}
		if (!getDisplayType()) {
			return;
		}
		// set size & position of native component
		nativeComponent.setPreferredSize(null); // we need to force its recalculation
		// The font size goes through the scale factor, so the native preferred size used below
		// follows the scaling.
		Font font = BrowserUtils.getFont("Arial", Font.PLAIN, useScaleFactorOn(9));
		nativeComponent.setFont(font);
		Dimension preferredSize = PGUIUtilities.getDimension(0, 0);
		// Width and left resolve against this indent-free container width, height and top against
		// the container height.
		int widthWithoutPadding = containerGeometry.getContainerWidthWithoutIdents();
		// CSS width
		preferredSize.width = ParserTools.toPointParam(
				getCSSPropertyValue(7447158), 
				widthWithoutPadding, this);
		// CSS height
		preferredSize.height = ParserTools.toPointParam(
				getCSSPropertyValue(20123879), 
				containerGeometry.getContainerHeight(), this);
			// -30000 means the value is not set; fall back to the native component's preferred size
			if ((preferredSize.width == -30000) || (preferredSize.height == -30000)) {
				//get preferred size for native component
				Dimension compPrefSize = nativeComponent.getPreferredSize();
				//get the correct width and height which are not defined by CSS
				
				if (preferredSize.width == -30000) {
					preferredSize.width = compPrefSize.width;
				}
				if (preferredSize.height == -30000) {
					// The fallback height, like the fallback width, is used as the
					// component reports it.
					preferredSize.height = compPrefSize.height;
				}
			}
		// In a fixed-width container the button never grows past the available width; for example,
		// a CSS width of 300 in a 200-wide container is cut to 200.
		if (containerGeometry.isFixedWidth()) {
			if (preferredSize.width > widthWithoutPadding) { 
				preferredSize.width = widthWithoutPadding;
			}
		}
		nativeComponent.setPreferredSize(preferredSize);
		setElementSize(preferredSize.width, preferredSize.height);
		// The recycled Dimension is returned only after its width and height have been applied to
		// the element.
		Recycler.recycle(preferredSize);
		
		// CSS left
		int cssLeft = ParserTools.toPointParam(
				getCSSPropertyValue(20091499), 
				widthWithoutPadding, this);
		// CSS top
		int cssTop = ParserTools.toPointParam(
				getCSSPropertyValue(16207347), 
				containerGeometry.getContainerHeight(), this);
		// Static flows in the current row; absolute uses CSS left/top or the current pen position;
		// relative flows like static and then shifts by left/top.
		switch (getPositionType()) {
			case 0: // static
				// Wraps to a new row when the button would overflow the row, unless nowrap is set
				// in a container that is not fixed-width.
				if (((!getNoWrap()) || containerGeometry.isFixedWidth()) && containerGeometry.outOfRowWith(getElementWidth())) {
					containerGeometry.goToNextRow(0, this);
					containerGeometry.rowFirstNode = this;
				}
				int x = containerGeometry.getCurrentX(); 
				int y = containerGeometry.getCurrentY();
				setElementLocation(x, y);
				containerGeometry.goRight(getElementWidth());
				containerGeometry.updateRowHeight(this, 0);
				containerGeometry.updateStaticMaxX(getElementLeft() + getElementWidth());
				containerGeometry.updateStaticMaxY(getElementTop() + getElementHeight());
				break;
			case 1: // absolute
				// Missing offsets default to the current pen position, but the pen is not
				// advanced, so content after it ignores this button.
				if (cssLeft == -30000) {
					cssLeft = containerGeometry.getCurrentX();
				}
				if (cssTop == -30000) {
					cssTop = containerGeometry.getCurrentY();
				}
				setElementLocation(cssLeft, cssTop);
				HTMLBodyElementImpl body = 
					(HTMLBodyElementImpl)(
						(HTMLDocumentImpl)getOwnerDocument()
						).getBody();
				// An absolute box widens only the body's absolute/relative extents, not the
				// container's static ones.
				body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
				body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
				break;
			case 2: // relative
				if (cssLeft == -30000) {
					cssLeft = 0;
				}
				if (cssTop == -30000) {
					cssTop = 0;
				}
				if (((!getNoWrap()) || containerGeometry.isFixedWidth()) && containerGeometry.outOfRowWith(getElementWidth())) {
					containerGeometry.goToNextRow(0, this);
					containerGeometry.rowFirstNode = this;
				}
				// For example, a pen at (40, 10) with left 5 and top 0 puts the button at (45,
				// 10).
				x = containerGeometry.getCurrentX() + cssLeft; 
				y = containerGeometry.getCurrentY() + cssTop;
				setElementLocation(x, y);
				containerGeometry.goRight(getElementWidth());
				containerGeometry.updateRowHeight(this, 0);
				// Subtracting the shift records the unshifted position in the static extents,
				// while the body's extents below use the shifted box.
				containerGeometry.updateStaticMaxX(getElementLeft() - cssLeft + getElementWidth());
				containerGeometry.updateStaticMaxY(getElementTop() - cssTop + getElementHeight());
				body = 
					(HTMLBodyElementImpl)(
						(HTMLDocumentImpl)getOwnerDocument()
						).getBody();
				body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
				body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
				break;
			default:
				break;
		}
		// Reached by all three position types and by unknown ones.
		containerGeometry.rowLastNode = this;
	}
	
	/**
	 * Painting only brings the native component's visibility in line with CSS visibility, and it
	 * calls setVisible only when the two differ.
	 */
	public void paintElement(Graphics paramGraphics, Rectangle paramRect) {
		if (!isInited()) return;
		if (!getDisplayType()) return;
		if (nativeComponent != null) {
			if ((getVisibilityType()) && (!nativeComponent.isVisible())) {
				nativeComponent.setVisible(true);
			} else if ((!getVisibilityType()) && (nativeComponent.isVisible())) {
				nativeComponent.setVisible(false);
			}
		}
	}
	
	public String getTagName() {
		return "BUTTON"; // $NON-NLS-1$
	}

	public int getTagNameCode() {
		return 6737537;
	}

	/**
	 * The closing tag is matched by numeric code rather than by name.
	 */
	public boolean equalsEndTag(int tagNameCode) {
		return (tagNameCode == 7786555);
	}
	
	/**
	 * Copies the element box onto the native component so the button sits over the laid-out area.
	 */
	public void setElementBounds(int left, int top, int width, int height) {
		super.setElementBounds(left, top, width, height);
		if (nativeComponent != null) {
			nativeComponent.setBounds(left, top, width, height);
		}
	}
	//---------------------------------HTMLContainer interface------------------------------//
	public void removeNativeComponent(PComponent paramPComponent) {
		paramPComponent.remove(nativeComponent);
		nativeComponent.dispose();
		nativeComponent = null;
	}
	
	/**
	 * A text child becomes the button's label through setValue before the normal DOM append; other
	 * children are only appended.
	 */
	public Node appendChild(Node newChild) throws DOMException {
		if (newChild instanceof HTMLText) {
			setValue(((HTMLText)newChild).getData());
		}
		return super.appendChild(newChild);
	}

	/**
	 * Marking the element moves keyboard focus to its native component.
	 */
	public void markIt(boolean isMarked) {
		if (nativeComponent != null) {
			nativeComponent.requestFocus(HTMLFocusManager.isGeometric());
		}
	}
	
	///////////////// FocusListener methods /////////////////
	public void focusGained(FocusEvent paramFocusEvent) {
		// The focus manager is told only when scripting is on and the element is not already
		// marked focused.
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())
				&& !isFocused()) {
			HTMLFocusManager.setFocus(this, paramFocusEvent.isTemporary());
		}
	}
	public void focusLost(FocusEvent paramFocusEvent) {
	}

	/**
	 * Marks the current element as focused.
	 * 
	 * @param isFocused
	 * 		<code>true</code> if the element is focused; 
	 * 		<code>false</code> otherwise.
	 */
	public void setFocused(boolean isFocused, boolean isTemporary) {
		super.setFocused(isFocused, isTemporary);
	}	
	
	////////////////// MouseListener methods //////////////////
	public void mouseClicked(MouseEvent paramMouseEvent) {	}
	public void mouseEntered(MouseEvent paramMouseEvent) {	}
	public void mouseExited(MouseEvent paramMouseEvent) {	}
	
	/**
	 * Mouse press and release run the onmousedown and onmouseup handlers, and their results are
	 * ignored.
	 */
	public void mousePressed(MouseEvent paramMouseEvent) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			executeEvent("onmousedown", 14234061); // $NON-NLS-1$
		}	
	}
	
	public void mouseReleased(MouseEvent paramMouseEvent) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			executeEvent("onmouseup", 16396429); // $NON-NLS-1$
		}		
	}

	
	//////////////  HTMLElementWithNative interface methods  ///////////////////
	
	public void showNative() {
		if (nativeComponent != null) {
			nativeComponent.setVisible(true);
		}
	}

	public void hideNative() {
		if (nativeComponent != null) {
			nativeComponent.setVisible(false);
		}
	}

	//------------------------------JavaScript properties--------------------------------//
	
	public Object get(String name, Scriptable start) {
		Object result;
		// Names are matched by hash, with each hash labelled by its property; any other name is
		// passed to the superclass.
		switch (JSConstants.jsHash(name)) {
			case -2115058085: // accessKey
				result = this.getAccessKey();
				break;
			case 270940796: // disabled
				result = BrowserUtils.getBooleanValueOf(
						this.getDisabled());
				break;
			case 3148996: // form
				result = this.elementForm;
				break;
			case 3373707: // name
				result = this.getName();
				break;
			case -927470019: // tabIndex
				result = new Integer(this.getTabIndex());
				break;
			case 3575610: // type
				result = this.getType();
				break;
			case 111972721: // value
				result = this.getValue();
				break;
			default:
				result = super.get(name, start);
				break;
		}
		
		return result;
	}
	
	public void put(String name, Scriptable start, Object value) {
		BrowserUtils.makeHash(name);
		
		// form and type have no case here, so writes to them go to the superclass, while reads
		// still come from get above.
		switch (JSConstants.jsHash(name)) {
			case -2115058085: // accessKey
				this.setAccessKey(value.toString());
				break;
			case 270940796: // disabled
				this.setDisabled(((Boolean) value).booleanValue());
				break;
			case 3373707: // name
				this.setName(value.toString());
				break;
			case -927470019: // tabIndex
				this.setTabIndex(((Number) value).intValue());
				break;
			case 111972721: // value
				// optimizeNumber turns the script value into the string that setValue trims and
				// displays.
				this.setValue(optimizeNumber(value));
				break;
			default:
				super.put(name, start, value);
				break;
		}
	}
	
	public boolean has(String name, Scriptable start) {
		int hash = JSConstants.jsHash(name);

		// These are the same seven names that get serves, so scripts see them as own properties
		// before the superclass is asked.
		boolean isOwn = (hash == -2115058085)
			|| (hash == 270940796)
			|| (hash == 3148996)
			|| (hash == 3373707)
			|| (hash == -927470019)
			|| (hash == 3575610)
			|| (hash == 111972721);

		if (isOwn) {
			return true;
		}
		return super.has(name, start);
	}
	
	public String toString() {
		return super.toString() + ", value=" + getValue(); // $NON-NLS-1$
	}

	public PComponent getNativeComponent() {
		return nativeComponent;
	}
	
	/**
	 * Checks if the current element has a specified attribute value.
	 * This method also checks the <code>NAME</code> attribute which 
	 * for some elements overlaps the <code>ID</code> in its function.
	 * 
	 * @param attrAid
	 * 		The attribute's id.
	 * @param attrValue
	 * 		The value which to look for.
	 * 
	 * @return
	 * 		<code>true</code> if element has the specified attribute value;
	 * 		otherwise <code>false</code>.
	 */
	public boolean hasAttribute(int attrAid, String attrValue) {
		
		// Compares ignoring case, first with the requested attribute and then with the name
		// attribute, so a lookup also matches a button whose name holds the value.
		if (attrValue.equalsIgnoreCase(getAttributeByID(attrAid))) {
			return true;
		}
		
		// additionally check for "name=..."
		return attrValue.equalsIgnoreCase(
				getAttributeByID(4587661));
	}
	
	
	/**
	 * Sets the execution scope for this element's properties.
	 */
	public void setExecutionScope() {
		// Scripts on a button inside a form resolve names through the form and then the window; if
		// the form has no parent scope yet, it is given the window.
		WindowImpl window = getWindow();
		if (this.elementForm != null) {
			if (this.elementForm.getParentScope() == null) {
				this.elementForm.setParentScope(window);
			}
			setParentScope(this.elementForm);
		} else {
			setParentScope(window);
		}
	}
	
}
