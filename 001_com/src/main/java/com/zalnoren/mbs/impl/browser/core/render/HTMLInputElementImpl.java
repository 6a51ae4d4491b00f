/*
 * Backs the INPUT element: the type attribute, read anew on each call through getInputType,
 * chooses which mgui widget init builds and how value, checked and the submitted name/value pairs
 * are answered. Until init runs, or for a hidden input that never gets a widget, state lives in
 * the attributes and in the value, checked and checkedSet fields; once a widget exists, getters
 * read it directly and setters update both. A form given to construct registers the input, groups
 * its radio buttons and drives submission through getNumValues, getNameByNumber and
 * getValueByNumber. Widget actions, keys, focus and mouse presses become script events when
 * JavaScript is enabled, and get, put and has expose the DOM properties to Rhino by hashed name.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLAccessKeyListener;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInForm;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.PCheckBox;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PRadioButton;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.text.PPasswordField;
import com.zalnoren.mgui.text.PTextField;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;

/**
 * The INPUT element. Its type attribute makes it a text field, a password field, a check box, a
 * radio button (grouped by name within its form), a hidden value, a submit, reset, image or plain
 * button, or a file name field, shown by the matching mgui widget.
 */
public class HTMLInputElementImpl extends HTMLRenderingElementImpl implements HTMLElementInForm,
		HTMLElementWithNative, HTMLElementInBody, HTMLAccessKeyListener, HTMLImageLoader,
		ActionListener, FocusListener, KeyListener, MouseListener {

	/**
	 * Values returned by getInputType; each is also the index of the matching word in TYPES, so
	 * the order of the constants and of that array must stay in step.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PASSWORD = 1;
	public static final int TYPE_CHECKBOX = 2;
	public static final int TYPE_RADIO = 3;
	public static final int TYPE_HIDDEN = 4;
	public static final int TYPE_SUBMIT = 5;
	public static final int TYPE_RESET = 6;
	public static final int TYPE_BUTTON = 7;
	public static final int TYPE_IMAGE = 8;
	public static final int TYPE_FILE = 9;

	/** The type attribute values, indexed by input type. */
	private static final String[] TYPES = {
		"text", "password", "checkbox", "radio", "hidden", "submit", "reset", "button", "image", "file"
	};

	// attribute ids
	private static final int ATTR_TYPE = 4710547;
	private static final int ATTR_VALUE = 4555413;
	private static final int ATTR_NAME = 4587661;
	private static final int ATTR_CHECKED = 3218562;
	private static final int ATTR_DISABLED = 3197064;
	private static final int ATTR_READONLY = 25624932;
	private static final int ATTR_SIZE = 5021842;
	private static final int ATTR_MAXLENGTH = 7494848;
	private static final int ATTR_ACCESSKEY = 25758018;
	private static final int ATTR_SRC = 2672722;
	private static final int ATTR_ALT = 20284000;

	/**
	 * The widget built by init for every type but hidden; it is null before init, after
	 * removeNativeComponent and after destroyed, and each null check below treats that as an input
	 * without a widget.
	 */
	private PComponent nativeComponent = null;
	/**
	 * Set only by construct with a non-null form; setChecked, click, init and setExecutionScope
	 * all skip their form work while it is null.
	 */
	private HTMLFormElementImpl elementForm = null;

	/** The value of a text, password or file field, null while it is the value attribute. */
	private String value = null;

	/** The state of a check box or radio button, used once checkedSet. */
	private boolean checked = false;
	/**
	 * False means the checked attribute decides; reset clears it so the default rules again, while
	 * resetObject also clears checked itself.
	 */
	private boolean checkedSet = false;

	/** Where an image button was pressed; set while it submits its form. */
	private boolean clicked = false;
	/**
	 * Widget-relative point of the last mouse press, recorded by mousePressed for every type but
	 * sent only by an image button while clicked is true.
	 */
	private int clickX = 0;
	private int clickY = 0;

	public static int[] jsaMethods = {-906021636};
	/**
	 * Returned by getClassName as the script class name of every input.
	 */
	public static String className = "Input";

	/**
	 * Creates the input and registers it with the form at once; a null form gives a standalone
	 * input.
	 */
	public static Node getInstance(HTMLFormElementImpl elementForm) {
		HTMLInputElementImpl input = new HTMLInputElementImpl();
		input.construct(elementForm);
		return input;
	}

	public HTMLInputElementImpl() {
		super();
	}

	public void construct(HTMLFormElementImpl elementForm) {
		// A null form leaves the input standalone; it is then never submitted.
		if (elementForm != null) {
			this.elementForm = elementForm;
			elementForm.addFormElement(this);
		}
	}

	/**
	 * Clears the state set by scripts and users; the widget and form references are left for
	 * destroyed to drop.
	 */
	public void resetObject() {
		value = null;
		checked = false;
		checkedSet = false;
		clicked = false;
	}

	public void destroyed() {
		nativeComponent = null;
		elementForm = null;
		super.destroyed();
	}

	// ----------------------------- type -----------------------------

	/**
	 * @return one of the TYPE_ constants; an unknown or missing type attribute gives TYPE_TEXT
	 */
	public int getInputType() {
		// Read on every call, so changing the type attribute after init changes what the getters
		// report but not the widget already built.
		String type = getAttributeByID(ATTR_TYPE);
		for (int i = 0; i < TYPES.length; i++) {
			// equalsIgnoreCase lets "CHECKBOX" match; a null attribute matches nothing and falls
			// through to text.
			if (TYPES[i].equalsIgnoreCase(type)) {
				return i;
			}
		}
		return TYPE_TEXT;
	}

	public String getType() {
		return TYPES[getInputType()];
	}

	/**
	 * Types whose current value lives in a text field rather than in the value attribute.
	 */
	private boolean isTextType(int type) {
		return type == TYPE_TEXT || type == TYPE_PASSWORD || type == TYPE_FILE;
	}

	/**
	 * Types shown as a PButton; reset leaves their widget selection alone and accessKeyPressed
	 * clicks them.
	 */
	private boolean isButtonType(int type) {
		return type == TYPE_SUBMIT || type == TYPE_RESET || type == TYPE_BUTTON || type == TYPE_IMAGE;
	}

	// ----------------------------- properties -----------------------------

	public String getName() {
		return getAttributeByID(ATTR_NAME);
	}

	public void setName(String name) {
		setAttributeByID(ATTR_NAME, name);
	}

	public String getDefaultValue() {
		return getAttributeByID(ATTR_VALUE);
	}

	public void setDefaultValue(String defaultValue) {
		// The old default is read before it is overwritten so a field still showing it can be told
		// apart from one the user has edited.
		String oldDefault = getDefaultValue();
		setAttributeByID(ATTR_VALUE, defaultValue);
		// The field follows the new default only while no value has been set by script and, when a
		// text field exists, its text still equals the old default: a field showing default "a"
		// untouched follows a change to "b", but text "ax" typed by the user stays.
		if (isTextType(getInputType()) && value == null && (!(nativeComponent instanceof PTextField)
				|| oldDefault.equals(((PTextField) nativeComponent).getText()))) {
			setNativeText(defaultValue);
		}
	}

	/**
	 * @return the text of a text field, "on" for a check box or radio button without a value
	 *         attribute, otherwise the value attribute
	 */
	public String getValue() {
		int type = getInputType();
		if (isTextType(type)) {
			// A live text field wins over the stored value, so typing is seen without any event;
			// before init the script-set value, then the attribute, is used.
			if (nativeComponent instanceof PTextField) {
				return ((PTextField) nativeComponent).getText();
			}
			return value != null ? value : getDefaultValue();
		}
		// A check box or radio button without a value attribute submits "on"; one with value=""
		// keeps the empty string.
		if ((type == TYPE_CHECKBOX || type == TYPE_RADIO) && !hasAttribute(ATTR_VALUE)) {
			return "on";
		}
		return getDefaultValue();
	}

	public void setValue(String newValue) {
		// Text types keep the current value in the field and leave the default attribute untouched
		// so reset can restore it; other types have no separate current value and rewrite the
		// attribute, refreshing a button caption.
		if (isTextType(getInputType())) {
			value = newValue;
			setNativeText(newValue);
		} else {
			setAttributeByID(ATTR_VALUE, newValue);
			if (nativeComponent instanceof PButton) {
				((PButton) nativeComponent).setText(getButtonText());
			}
		}
	}

	private void setNativeText(String text) {
		if (nativeComponent instanceof PTextField) {
			((PTextField) nativeComponent).setText(text);
		}
	}

	public boolean getDefaultChecked() {
		return hasAttribute(ATTR_CHECKED);
	}

	public void setDefaultChecked(boolean defaultChecked) {
		if (defaultChecked) {
			setAttributeByID(ATTR_CHECKED, "checked");
		} else {
			removeAttributeByID(ATTR_CHECKED);
		}
	}

	public boolean getChecked() {
		// Once a widget exists its selection is the answer; the fields only count before init or
		// after the widget is removed.
		if (nativeComponent instanceof AbstractButton) {
			return ((AbstractButton) nativeComponent).isSelected();
		}
		return checkedSet ? checked : getDefaultChecked();
	}

	/**
	 * Checking a radio button unchecks the others of the same name in its form.
	 */
	public void setChecked(boolean isChecked) {
		// Recorded even without a widget, so a state set by script before init is picked up by
		// init through getChecked.
		checked = isChecked;
		checkedSet = true;
		if (nativeComponent instanceof AbstractButton) {
			((AbstractButton) nativeComponent).setSelected(isChecked);
		}
		// Only checking clears the siblings; unchecking a radio button leaves the rest of its
		// group as it is.
		if (isChecked && getInputType() == TYPE_RADIO && elementForm != null) {
			HTMLCollectionImpl elements = elementForm.getElements();
			for (int i = 0; i < elements.getLength(); i++) {
				Object other = elements.item(i);
				// Siblings are the radio inputs of this form's elements with an equal name; they
				// get an explicit unchecked state.
				if (other != this && other instanceof HTMLInputElementImpl
						&& ((HTMLInputElementImpl) other).getInputType() == TYPE_RADIO
						&& ((HTMLInputElementImpl) other).getName().equals(getName())) {
					((HTMLInputElementImpl) other).checked = false;
					((HTMLInputElementImpl) other).checkedSet = true;
				}
			}
		}
	}

	public boolean getDisabled() {
		return hasAttribute(ATTR_DISABLED);
	}

	public void setDisabled(boolean disabled) {
		if (disabled) {
			setAttributeByID(ATTR_DISABLED, "disabled");
		} else {
			removeAttributeByID(ATTR_DISABLED);
		}
		// Attribute and widget change together; before init only the attribute changes, and init
		// reads it when it adds the widget to an owner.
		if (nativeComponent != null) {
			nativeComponent.setEnabled(!disabled);
		}
	}

	public boolean getReadOnly() {
		return hasAttribute(ATTR_READONLY);
	}

	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			setAttributeByID(ATTR_READONLY, "readOnly");
		} else {
			removeAttributeByID(ATTR_READONLY);
		}
		// Only text-field types have an editable widget to follow the flag.
		if (nativeComponent instanceof PTextField) {
			((PTextField) nativeComponent).setEditable(!readOnly);
		}
	}

	public String getAccessKey() {
		return getAttributeByID(ATTR_ACCESSKEY);
	}

	public void setAccessKey(String accessKey) {
		setAttributeByID(ATTR_ACCESSKEY, accessKey);
	}

	public String getSize() {
		return getAttributeByID(ATTR_SIZE);
	}

	public String getMaxLength() {
		return getAttributeByID(ATTR_MAXLENGTH);
	}

	public String getSrc() {
		return getAttributeByID(ATTR_SRC);
	}

	public String getAlt() {
		return getAttributeByID(ATTR_ALT);
	}

	/**
	 * Always 0; the tabindex attribute is not consulted.
	 */
	public int getTabIndex() {
		return 0;
	}

	/**
	 * The caption of a button: its value, or for a submit or reset button without one the usual
	 * caption, for an image button its alt text.
	 */
	private String getButtonText() {
		// A non-empty value attribute always wins, so value="Go" on a submit button gives "Go".
		String text = getDefaultValue();
		if (text.length() != 0) {
			return text;
		}
		switch (getInputType()) {
			case TYPE_SUBMIT:
				return "Submit";
			case TYPE_RESET:
				return "Reset";
			case TYPE_IMAGE:
				// An image button without alt text, like the default case, gets a single space as
				// caption.
				return getAlt().length() != 0 ? getAlt() : " ";
			default:
				return " ";
		}
	}

	// ----------------------------- HTMLElementInForm -----------------------------

	public HTMLFormElementImpl getForm() {
		return elementForm;
	}

	/**
	 * An input without a name sends nothing. A check box or radio button sends its value while
	 * checked, an image button its click position (name.x, name.y) when it submits, a submit
	 * button its value; reset and plain buttons send nothing.
	 */
	public int getNumValues() {
		// An empty name sends nothing whatever the type or state.
		if (getName().length() == 0) {
			return 0;
		}
		switch (getInputType()) {
			case TYPE_CHECKBOX:
			case TYPE_RADIO:
				return getChecked() ? 1 : 0;
			case TYPE_IMAGE:
				// clicked is true only inside click's submit call, so an image button adds its two
				// pairs to that submission alone and nothing to one started by another button.
				return clicked ? 2 : 0;
			case TYPE_RESET:
			case TYPE_BUTTON:
				return 0;
			default:
				// Text, password, file, hidden and submit inputs send one pair.
				return 1;
		}
	}

	public String getNameByNumber(int number) {
		if (getInputType() == TYPE_IMAGE) {
			// Number 1 gives the x name and any other number the y name, matching
			// getValueByNumber.
			return getName() + (number == 1 ? ".x" : ".y");
		}
		return getName();
	}

	public String getValueByNumber(int number) {
		if (getInputType() == TYPE_IMAGE) {
			return String.valueOf(number == 1 ? clickX : clickY);
		}
		return getValue();
	}

	/**
	 * Drops the script-set value and checked state so the attributes rule again, then pushes the
	 * defaults into the widget; button types keep their widget selection.
	 */
	public void reset() {
		value = null;
		checkedSet = false;
		setNativeText(getDefaultValue());
		if (nativeComponent instanceof AbstractButton && !isButtonType(getInputType())) {
			((AbstractButton) nativeComponent).setSelected(getDefaultChecked());
		}
	}

	/**
	 * Presses the button: runs onclick and, unless it returns false, submits or resets the form,
	 * or toggles a check box or radio button.
	 */
	public void click() {
		// The toggle happens before onclick runs, so the handler sees the new state; a false
		// result stops only the form action and does not undo the toggle.
		int type = getInputType();
		if (type == TYPE_CHECKBOX) {
			setChecked(!getChecked());
		} else if (type == TYPE_RADIO) {
			setChecked(true);
		}
		boolean go = true;
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			// Only a Boolean result counts: any other result lets the action go on.
			Object res = executeEvent("ONCLICK", 10859598);
			if (res instanceof Boolean) {
				go = ((Boolean) res).booleanValue();
			}
		}
		// Inputs outside a form still toggle and run onclick but never submit or reset.
		if (!go || elementForm == null) {
			return;
		}
		if (type == TYPE_SUBMIT) {
			elementForm.submited(this);
		} else if (type == TYPE_IMAGE) {
			// The flag is raised just for the submit call and lowered in finally, so a failing
			// submit cannot leave the image pairs in later submissions.
			clicked = true;
			try {
				elementForm.submited(this);
			} finally {
				clicked = false;
			}
		} else if (type == TYPE_RESET) {
			elementForm.reset();
		}
	}

	/**
	 * Selects the text of a text field.
	 */
	public void select() {
		// Registers the input with the focus manager for automatic focus, then selects all text of
		// a text field; other types only get the focus call.
		HTMLFocusManager.setAutoFocus(this, true);
		if (nativeComponent instanceof PTextField) {
			((PTextField) nativeComponent).selectAll();
		}
	}

	// ----------------------------- native component -----------------------------

	public void init(PComponent ownerComponent) {
		// super.init runs on every call; a second call then returns early and keeps the existing
		// widget.
		super.init();
		if (nativeComponent != null) {
			return;
		}
		int type = getInputType();
		switch (type) {
			case TYPE_HIDDEN:
				// Hidden inputs count as initialised but get no widget, so layout, paint and focus
				// code skip them.
				setInited(true);
				return;
			case TYPE_PASSWORD:
			case TYPE_TEXT:
			case TYPE_FILE:
				int cols = ParserTools.toPointParam(getSize(), 0, 0);
				// Any size result below 1 falls back to a 20-column field.
				if (cols < 1) {
					cols = 20;
				}
				PTextField field = type == TYPE_PASSWORD ? new PPasswordField(cols) : new PTextField(cols);
				// getValue runs while nativeComponent is still null, so it yields the script-set
				// value or else the default attribute.
				field.setText(getValue());
				if (getReadOnly()) {
					field.setEditable(false);
				}
				field.addActionListener(this);
				nativeComponent = field;
				break;
			case TYPE_CHECKBOX:
			case TYPE_RADIO:
				// Read before the widget is assigned, since afterwards getChecked would ask the
				// fresh, unselected widget.
				boolean isChecked = getChecked();
				AbstractButton box = type == TYPE_CHECKBOX ? (AbstractButton) new PCheckBox() : new PRadioButton();
				// Radio widgets join the form's button group for their name; radio buttons outside
				// a form stay ungrouped.
				if (type == TYPE_RADIO && elementForm != null) {
					elementForm.getButtonGroup(getName()).add(this, box);
				}
				box.setSelected(isChecked);
				box.addActionListener(this);
				nativeComponent = box;
				break;
			default:
				// Submit, reset, plain and image buttons all get a PButton.
				PButton button = new PButton();
				button.setText(getButtonText());
				button.addActionListener(this);
				nativeComponent = button;
				if (type == TYPE_IMAGE) {
					// The image arrives later through setImage; until then the button shows
					// getButtonText.
					loadButtonImage();
				}
				break;
		}
		nativeComponent.setFont(calculateFont());
		nativeComponent.addFocusListener(this);
		nativeComponent.addKeyListener(this);
		nativeComponent.addMouseListener(this);
		// Without an owner the widget is built and wired but not added, and the disabled state is
		// not applied to it.
		if (ownerComponent != null) {
			if (getDisabled()) {
				nativeComponent.setEnabled(false);
			}
			// Hidden until paintElement shows it according to the element's visibility.
			nativeComponent.setVisible(false);
			ownerComponent.add(nativeComponent);
		}
		setInited(true);
	}

	private void loadButtonImage() {
		String src = getSrc();
		// Nothing loads for an empty src or when image loading is off for this view; load errors
		// are printed only when image error reporting is on.
		if (src.length() == 0 || !AdvancedPanel.isLoadImageEnable(getViewContext())) {
			return;
		}
		WindowImpl window = getWindow();
		if (window == null) {
			return;
		}
		try {
			// src is resolved against the window's parsed address, so a relative path loads from
			// the page's location.
			ParseURL url = ParseURL.resolveURLForParse(window.getParsedURL(), src);
			window.loadImage(this, url.toString(), url.getScheme());
		} catch (Exception e) {
			if (HTMLImageElementImpl.IMAGES_ERRORS) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The image of an image button, shown on the button.
	 */
	public void setImage(Image image) {
		// When an image arrives the caption is cleared so only the icon shows, and the window's
		// render is asked to update this element.
		super.setImage(image);
		if (image != null && nativeComponent instanceof PButton) {
			((PButton) nativeComponent).setIcon(image);
			((PButton) nativeComponent).setText("");
			WindowImpl window = getWindow();
			if (window != null && window.getRender() != null) {
				window.getRender().needUpdate(this);
			}
		}
	}

	public PComponent getNativeComponent() {
		return nativeComponent;
	}

	/**
	 * The widget is removed, disposed and dropped; a later init builds a fresh one from the
	 * attributes and the stored state.
	 */
	public void removeNativeComponent(PComponent parent) {
		if (nativeComponent != null) {
			parent.remove(nativeComponent);
			nativeComponent.dispose();
			nativeComponent = null;
		}
	}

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

	/**
	 * Moves focus to the widget whatever isMarked says, passing along the focus manager's
	 * geometric mode.
	 */
	public void markIt(boolean isMarked) {
		if (nativeComponent != null) {
			nativeComponent.requestFocus(HTMLFocusManager.isGeometric());
		}
	}

	public void accessKeyPressed(KeyEvent event) {
		String accessKey = getAccessKey();
		// Only the first character of the access key is compared, with exact case; button types
		// are also pressed.
		if (accessKey.length() > 0 && event.getKeyChar() == accessKey.charAt(0) && nativeComponent != null) {
			nativeComponent.requestFocus();
			if (isButtonType(getInputType())) {
				click();
			}
		}
	}

	// ----------------------------- layout & paint -----------------------------

	public void layoutElement(ContainerGeometry containerGeometry) {
		// Layout waits for init and skips inputs without a widget, such as hidden ones.
		if (!isInited() || nativeComponent == null) {
			return;
		}
		if (!getUpdatedFromCSS()) {
			updateFromCSS(containerGeometry);
		}
		// Nothing is placed when getDisplayType is false.
		if (!getDisplayType()) {
			return;
		}
		nativeComponent.setPreferredSize(null); // forces its recalculation
		int widthWithoutPadding = containerGeometry.getContainerWidthWithoutIdents();
		// 7447158 is the id ParserConstants gives "width"; width resolves against the container's
		// inner width and height against its height.
		Dimension preferredSize = PGUIUtilities.getDimension(
				ParserTools.toPointParam(getCSSPropertyValue(7447158), widthWithoutPadding, this),
				ParserTools.toPointParam(getCSSPropertyValue(20123879), containerGeometry.getContainerHeight(), this));
		// -30000 means not set by CSS: the widget's own size is used
		if (preferredSize.width == -30000 || preferredSize.height == -30000) {
			Dimension nativeSize = nativeComponent.getPreferredSize();
			if (preferredSize.width == -30000) {
				preferredSize.width = nativeSize.width;
			}
			if (preferredSize.height == -30000) {
				preferredSize.height = nativeSize.height;
			}
		}
		// In a fixed-width container the widget is never wider than the inner width: a 300-wide
		// field in a 240-wide container becomes 240.
		if (containerGeometry.isFixedWidth() && preferredSize.width > widthWithoutPadding) {
			preferredSize.width = widthWithoutPadding;
		}
		nativeComponent.setPreferredSize(preferredSize);
		int width = preferredSize.width;
		int height = preferredSize.height;
		// The Dimension goes back to the Recycler after its values are copied out, so it must not
		// be read afterwards.
		Recycler.recycle(preferredSize);

		int cssLeft = ParserTools.toPointParam(getCSSPropertyValue(20091499), widthWithoutPadding, this);
		int cssTop = ParserTools.toPointParam(getCSSPropertyValue(16207347), containerGeometry.getContainerHeight(), this);
		// Absolute inputs use CSS left and top or the current flow point and stay out of the row;
		// relative ones take their row slot and are then shifted by left and top, 0 when unset;
		// static ones take their slot and widen the container's static extent.
		switch (getPositionType()) {
			case 1: // absolute
				if (cssLeft == -30000) {
					cssLeft = containerGeometry.getCurrentX();
				}
				if (cssTop == -30000) {
					cssTop = containerGeometry.getCurrentY();
				}
				setElementBounds(cssLeft, cssTop, width, height);
				updateBodyMax();
				break;
			case 2: // relative
				if (cssLeft == -30000) {
					cssLeft = 0;
				}
				if (cssTop == -30000) {
					cssTop = 0;
				}
				placeInRow(containerGeometry, width, height);
				moveElement(cssLeft, cssTop);
				updateBodyMax();
				break;
			case 0: // static
				placeInRow(containerGeometry, width, height);
				containerGeometry.updateStaticMaxX(getElementLeft() + getElementWidth());
				containerGeometry.updateStaticMaxY(getElementTop() + getElementHeight());
				break;
			default:
				break;
		}
		// Every position type ends with this input recorded as the row's last node.
		containerGeometry.rowLastNode = this;
	}

	private void placeInRow(ContainerGeometry containerGeometry, int width, int height) {
		// Wraps to a new row when the width does not fit, unless nowrap is set in a container
		// whose width is not fixed.
		if ((!getNoWrap() || containerGeometry.isFixedWidth()) && containerGeometry.outOfRowWith(width)) {
			containerGeometry.goToNextRow(0, this);
			containerGeometry.rowFirstNode = this;
		}
		setElementBounds(containerGeometry.getCurrentX(), containerGeometry.getCurrentY(), width, height);
		containerGeometry.goRight(getElementWidth());
		containerGeometry.updateRowHeight(this, 0);
	}

	/**
	 * Absolute and relative inputs widen the body's own extent instead of the container's static
	 * one.
	 */
	private void updateBodyMax() {
		HTMLBodyElementImpl body = (HTMLBodyElementImpl) ((HTMLDocumentImpl) getOwnerDocument()).getBody();
		body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
		body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
	}

	public void paintElement(Graphics graphics, Rectangle clip) {
		if (!isInited() || !getDisplayType() || nativeComponent == null) {
			return;
		}
		// The widget's visibility follows the CSS visibility on each paint; this is what first
		// shows a widget that init added hidden.
		if (getVisibilityType() && !nativeComponent.isVisible()) {
			nativeComponent.setVisible(true);
		} else if (!getVisibilityType() && nativeComponent.isVisible()) {
			nativeComponent.setVisible(false);
		}
	}

	/**
	 * The widget takes the element's coordinates, so it moves with every relayout.
	 */
	public void setElementBounds(int left, int top, int width, int height) {
		super.setElementBounds(left, top, width, height);
		if (nativeComponent != null) {
			nativeComponent.setBounds(left, top, width, height);
		}
	}

	public void updateFont() {
		if (nativeComponent != null) {
			nativeComponent.setFont(calculateFont());
		}
	}

	public String getTagName() {
		return "INPUT";
	}

	public int getTagNameCode() {
		return 5881256;
	}

	/**
	 * Like the other form controls, the element is also found by its name attribute.
	 */
	public boolean hasAttribute(int attrId, String attrValue) {
		// Either the given attribute or the name attribute matching, case ignored, counts: asking
		// any attribute for "q" is true for an input named q.
		if (attrValue.equalsIgnoreCase(getAttributeByID(attrId))) {
			return true;
		}
		return attrValue.equalsIgnoreCase(getName());
	}

	// ----------------------------- events -----------------------------

	public void actionPerformed(ActionEvent event) {
		int type = getInputType();
		// The widget has already toggled, so its state is copied into the fields and onclick runs
		// without calling click, which would toggle again.
		if (type == TYPE_CHECKBOX || type == TYPE_RADIO) {
			checked = ((AbstractButton) nativeComponent).isSelected();
			checkedSet = true;
			if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
				executeEvent("ONCLICK", 10859598);
			}
		} else if (isButtonType(type)) {
			// Buttons go through click, so onclick can stop a submit or reset.
			click();
		} else if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			// a text field reports the end of an edit
			executeEvent("onchange", 4196557);
		}
	}

	public void focusGained(FocusEvent event) {
		// Focus is passed to the focus manager only when scripts are on and the element is not
		// already focused.
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext()) && !isFocused()) {
			HTMLFocusManager.setFocus(this, event.isTemporary());
		}
	}

	public void focusLost(FocusEvent event) {
	}

	public void keyPressed(KeyEvent event) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			Object res = executeEvent("onkeydown", 14428621);
			// A handler returning false consumes the key event.
			if (res instanceof Boolean && !((Boolean) res).booleanValue()) {
				event.consume();
			}
		}
	}

	public void keyTyped(KeyEvent event) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			Object res = executeEvent("onkeypress", 19376269);
			if (res instanceof Boolean && !((Boolean) res).booleanValue()) {
				event.consume();
			}
		}
	}

	public void keyReleased(KeyEvent event) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			executeEvent("onkeyup", 15873678);
		}
	}

	public void mouseClicked(MouseEvent event) {
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void mousePressed(MouseEvent event) {
		// The point is stored before scripts run and is sent later by an image button; for other
		// types it is recorded but not used.
		clickX = event.getX();
		clickY = event.getY();
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			executeEvent("onmousedown", 14234061);
		}
	}

	public void mouseReleased(MouseEvent event) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			executeEvent("onmouseup", 16396429);
		}
	}

	// ----------------------------- JavaScript -----------------------------

	public String getClassName() {
		return className;
	}

	public Object get(String name, Scriptable start) {
		// Properties are matched by their JSConstants hash; names not listed go to the base
		// element.
		switch (JSConstants.jsHash(name)) {
			case -2115058085: // accessKey
				return getAccessKey();
			case 742313895: // checked
				return BrowserUtils.getBooleanValueOf(getChecked());
			case -1548536282: // defaultChecked
				return BrowserUtils.getBooleanValueOf(getDefaultChecked());
			case -659125328: // defaultValue
				return getDefaultValue();
			case 270940796: // disabled
				return BrowserUtils.getBooleanValueOf(getDisabled());
			case 3148996: // form
				return elementForm;
			case -791400086: // maxLength
				return getMaxLength();
			case 3373707: // name
				return getName();
			case -867683742: // readOnly
				return BrowserUtils.getBooleanValueOf(getReadOnly());
			case 3530753: // size
				return getSize();
			case 114148: // src
				return getSrc();
			case 96681: // alt
				return getAlt();
			case -927470019: // tabIndex
				return new Integer(getTabIndex());
			case 3575610: // type
				return getType();
			case 111972721: // value
				return getValue();
			default:
				return super.get(name, start);
		}
	}

	public void put(String name, Scriptable start, Object jsValue) {
		switch (JSConstants.jsHash(name)) {
			case -2115058085: // accessKey
				setAccessKey(jsValue.toString());
				break;
			case 742313895: // checked
				setChecked(Context.toBoolean(jsValue));
				break;
			case -1548536282: // defaultChecked
				setDefaultChecked(Context.toBoolean(jsValue));
				break;
			case -659125328: // defaultValue
				// Script values go through optimizeNumber before becoming the value string.
				setDefaultValue(optimizeNumber(jsValue));
				break;
			case 270940796: // disabled
				setDisabled(Context.toBoolean(jsValue));
				break;
			case 3373707: // name
				setName(jsValue.toString());
				break;
			case -867683742: // readOnly
				setReadOnly(Context.toBoolean(jsValue));
				break;
			case 111972721: // value
				setValue(optimizeNumber(jsValue));
				break;
			default:
				super.put(name, start, jsValue);
				break;
		}
	}

	public boolean has(String name, Scriptable start) {
		// Keep this list matching the names that get answers.
		switch (JSConstants.jsHash(name)) {
			case -2115058085: // accessKey
			case 742313895: // checked
			case -1548536282: // defaultChecked
			case -659125328: // defaultValue
			case 270940796: // disabled
			case 3148996: // form
			case -791400086: // maxLength
			case 3373707: // name
			case -867683742: // readOnly
			case 3530753: // size
			case 114148: // src
			case 96681: // alt
			case -927470019: // tabIndex
			case 3575610: // type
			case 111972721: // value
				return true;
			default:
				return super.has(name, start);
		}
	}

	/**
	 * Script scope: input, then its form, then the window.
	 */
	public void setExecutionScope() {
		// The form gets the window as parent only when it has none yet, so names resolve through
		// input, form and window without replacing a scope the form already has.
		WindowImpl window = getWindow();
		if (elementForm != null) {
			if (elementForm.getParentScope() == null) {
				elementForm.setParentScope(window);
			}
			setParentScope(elementForm);
		} else {
			setParentScope(window);
		}
	}

	public String toString() {
		return super.toString() + ", type=" + getType() + ", name=" + getName();
	}
}
