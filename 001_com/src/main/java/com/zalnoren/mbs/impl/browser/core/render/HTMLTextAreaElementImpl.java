/*
 * Backs an HTML textarea with a scrolling native text editor and connects it to layout, painting,
 * form submission and JavaScript. init must run first: it creates the editor and its scroll pane,
 * applies colors, direction and font, registers this element for key and mouse events and marks
 * the element inited, which layoutElement and paintElement require. Layout computes a box from CSS
 * width and height, falling back to the cols and rows attributes, and setElementBounds copies that
 * box onto the scroll pane. Script property reads and writes are dispatched by name hash to the
 * attribute accessors, and key and click events run the element's script handlers.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLAccessKeyListener;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInForm;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.settings.ColorPanel;
import com.zalnoren.mbs.impl.handler.base.Utils;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.text.Editor;
import com.zalnoren.mgui.text.PTextArea;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Node;

public class HTMLTextAreaElementImpl extends HTMLRenderingElementImpl implements HTMLElementInForm,
        HTMLElementWithNative, HTMLElementInBody,
        KeyListener, MouseListener, HTMLAccessKeyListener {

    /**
     * Wraps nativeComponent; it is set to null by removeNativeComponent and destroyed, after which
     * the null checks in showNative, hideNative, paintElement and setElementBounds skip it.
     */
    private PScrollPane scrollPane = null;
    /**
     * Created once by init; getValue, setValue, setDefaultValue, reset and updateFont call it
     * without a null check, so init must have run before them.
     */
    private Editor nativeComponent = null;
    /**
     * The enclosing form, or null; set by construct and used by getForm and as the script parent
     * scope in setExecutionScope.
     */
    private HTMLFormElementImpl elementForm = null;
    /**
     * reset copies this text back into the editor, and resetObject returns it to empty.
     */
    private String defaultValue = "";  // default value before some user entered value

    /**
     * Builds the element and, when a form is given, registers it with that form through construct.
     */
    public static Node getInstance(HTMLFormElementImpl ef) {
        HTMLTextAreaElementImpl ret = new HTMLTextAreaElementImpl();
        ret.construct(ef);
        return ret;
    }

    /**
     * Clears only the default text; the editor, form and scroll pane fields keep their values.
     */
    public void resetObject() {
        defaultValue = "";
    }

    /**
     * A null form leaves elementForm unchanged and registers nothing with any form.
     */
    public void construct(HTMLFormElementImpl ef) {
        if (ef != null) {
            elementForm = ef;
            ef.addFormElement(this);
        }
    }

    /**
     * References are dropped before the superclass teardown runs.
     */
    public void destroyed() {
        elementForm = null;
        scrollPane = null;
        nativeComponent = null;
        super.destroyed();
    }

    /**
     * Returns the name of an object.
     *
     * @return the name of an object.
     * @js_attribute name
     */
    public String getName() {
        return getAttributeByID(4587661);
    }

    /**
     * Sets the name of an object.
     *
     * @param name the name of an object
     * @js_attribute name
     */
    public void setName(String name) {
        setAttributeByID(4587661, name);
    }

    /**
     * Returns the value of an object
     *
     * @return the value of an object
     * @js_attribute value
     */
    public String getValue() {
        // Reads the live editor text, not the value attribute, so it reflects what the user has
        // typed.
        return nativeComponent.getText();
    }

    /**
     * Sets the value of an object
     *
     * @param value the value of an object
     * @js_attribute value
     */
    public void setValue(String value) {
        // The text passes through Utils.convertStringFully before it reaches the editor; the
        // stored default is left unchanged.
        value = Utils.convertStringFully(value);
        nativeComponent.setText(value);
    }

    /**
     * returns the default value of an object
     *
     * @return the default value
     * @js_attribute defaultValue
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * sets the default value of an object
     *
     * @param defaultValue the default value
     * @js_attribute defaultValue
     */
    public void setDefaultValue(String defaultValue) {
        // Besides storing the converted default, it replaces the editor's current text and moves
        // the cursor to the first line, so a script write to defaultValue also discards user
        // input.
        defaultValue = Utils.convertStringFully(defaultValue);
        this.defaultValue = defaultValue;
        nativeComponent.setText(defaultValue);
        nativeComponent.setCursorLine(0);
    }


    /**
     * The index is ignored: a textarea supplies at most one name/value pair, as getNumValues
     * reports.
     */
    public String getNameByNumber(int number) {
        return getName();
    }

    public String getValueByNumber(int number) {
        return getValue();
    }

    /**
     * Returns 1 when the name attribute is non-empty and 0 otherwise, so an unnamed textarea
     * reports no values.
     */
    public int getNumValues() {
        if (getName().length() != 0)
            return 1;
        else
            return 0;
    }

    /**
     * Restores the stored default text; unlike setDefaultValue, the cursor line is not moved.
     */
    public void reset() {
        nativeComponent.setText(getDefaultValue());
    }

    public void setDir(String val) {
        super.setDir(val);
        boolean yes;
        // Only "rtl", in any letter case, turns right-to-left on; any other value, including
        // "ltr", turns it off. The editor is then revalidated and repainted so the new direction
        // shows at once.
        if (val.equalsIgnoreCase("RTL"))
            yes = true;
        else
            yes = false;
        ((PComponent) nativeComponent).setRightToLeft(yes);
        ((PComponent) nativeComponent).revalidate();
        ((PComponent) nativeComponent).repaint();
    }

//***********************************************
//*************Methods to process CSS definitions

    public void init(PComponent parentPanel) {
        // The superclass init runs on every call, but the editor is built only once; a second call
        // returns here without creating new components or adding listeners again.
        super.init();
        if (nativeComponent != null)
            return;
        nativeComponent = new PTextArea(false, 1, 1);
        scrollPane = new PScrollPane(nativeComponent);
        ((PComponent) scrollPane).setVisible(false);
        // The pane starts hidden and paintElement shows it once the element is visible; a null
        // parent leaves the pane unattached.
        if (parentPanel != null)
            parentPanel.add(scrollPane);
        // Disabled and read-only attributes present at this point are copied to the editor;
        // setDisabled also updates the editor afterwards.
        if (getDisabled())
            nativeComponent.setEnabled(false);
        if (getReadOnly())
            nativeComponent.setEditable(false);
        Color color = null;
        // The CSS value read here sets both the plain and the editable background; with none, the
        // ColorPanel default is used, and if that is null too the editor keeps its own background.
        String cssBgColor = getCSSPropertyValue(18258370);
        if (cssBgColor.length() != 0)
            color = BrowserUtils.getColor(cssBgColor);
        else if (ColorPanel.MGUI_BACKGROUND_COLOR != null)
            color = ColorPanel.MGUI_BACKGROUND_COLOR;
        if (color != null) {
            ((PComponent) nativeComponent).setBackground(color);
            nativeComponent.setEditableBackground(color);
        }
        color = null;
        // The non-inherited lookup may return null, so it is null-checked before the length test;
        // otherwise the same ColorPanel fallback applies to both foregrounds.
        String cssColor = getCSSPropertyValueNoInherit(18201026);
        if (cssColor != null &&
                cssColor.length() != 0)
            color = BrowserUtils.getColor(cssColor);
        else if (ColorPanel.MGUI_FOREGROUND_COLOR != null)
            color = ColorPanel.MGUI_FOREGROUND_COLOR;
        if (color != null) {
            ((PComponent) nativeComponent).setForeground(color);
            nativeComponent.setEditableForeground(color);
        }
        // Only an "rtl" value switches the editor to right-to-left here; any other value leaves
        // its default direction.
        String orientation = getCSSPropertyValue(13714696);
        if (orientation.length() != 0) {
            if (orientation.equalsIgnoreCase("RTL"))
                ((PComponent) nativeComponent).setRightToLeft(true);
        }
        // The key and mouse listeners route editor input to this element's script handlers, and
        // setInited(true) comes last so layout and painting start only once everything is set up.
        Font fontObj = calculateFont();
        nativeComponent.setFont(fontObj);
        ((PComponent) nativeComponent).addKeyListener(this);
        ((PComponent) nativeComponent).addMouseListener(this);
        setInited(true);
    }

    public HTMLFormElementImpl getForm() {
        return elementForm;
    }

    public String getAccessKey() {
        return getAttributeByID(25758018);
    }

    public void setAccessKey(String key) {
        setAttributeByID(25758018, key);
    }

    public int getCols() {
        // A missing or non-integer attribute gives the same fallback of 20 that layout uses.
        try {
            return Integer.parseInt(getAttributeByID(19249730));
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    public void setCols(String cols) {
        setAttributeByID(19249730, cols);
        // Changing cols marks this element for update with the window's renderer.
        getWindow().getRender().needUpdate(this);
    }

    public boolean getDisabled() {
        return hasAttribute(3197064);
    }

    public void setDisabled(boolean disabled) {
        if (disabled)
            setAttributeByID(3197064, "disabled");
        else
            removeAttributeByID(3197064);
        if (nativeComponent != null) {
            // When the editor exists it follows the new state at once; otherwise init copies the
            // attribute when it runs.
            nativeComponent.setEnabled(!disabled);
        }
    }

    public boolean getReadOnly() {
        return hasAttribute(25624932);
    }

    public void setReadOnly(boolean readOnly) {
        if (readOnly)
            setAttributeByID(25624932, "readOnly");
        else
            removeAttributeByID(25624932);
    }

    public int getRows() {
        try {
            // A non-integer rows attribute, such as "abc", returns 4, the same fallback layout
            // uses.
            return Integer.parseInt(getAttributeByID(19610193));
        } catch (NumberFormatException e) {
            return 4;
        }
    }

    public void setRows(String rows) {
        setAttributeByID(19610193, rows);
        getWindow().getRender().needUpdate(this);
    }

    /**
     * Tab order is fixed at 0, and setTabIndex discards its argument.
     */
    public int getTabIndex() {
        return 0;
    }

    public void setTabIndex(int value) {
    }

    public String getType() {
        return "textarea";
    }

    public void select() {
        // Registers auto-focus for this element before selecting all text in the editor.
        HTMLFocusManager.setAutoFocus(this, true);
        nativeComponent.selectAll();
    }

    public void layoutElement(ContainerGeometry containerGeometry) {
        // Nothing is laid out before init; CSS is applied first if it has not been yet, before the
        // display check.
        if (!isInited())
            return;
        if (!getUpdatedFromCSS())
            updateFromCSS(containerGeometry);
        if (!getDisplayType())
            return;

        // The editor's font size is the font-relative base for each CSS length conversion, while
        // the container width and height are the bases for the width and height values.
        int fontSize = ((PComponent) nativeComponent).getFont().getSize();
        int containerWidthWithoutIdents = containerGeometry.getContainerWidthWithoutIdents();
        Dimension preferredSize = PGUIUtilities.getDimension(
                ParserTools.toPointParam(getCSSPropertyValue(7447158),
                        containerWidthWithoutIdents, fontSize),
                ParserTools.toPointParam(getCSSPropertyValue(20123879),
                        containerGeometry.getContainerHeight(), fontSize)
        );
        // -30000 marks an unspecified size
        if (preferredSize.width == -30000) {
            // With no CSS width, the cols attribute gives ten units per column before scaling: a
            // result of 30 becomes 300, and a result below 1 falls back to 20, giving 200.
            int width = ParserTools.toPointParam(getAttributeByID(19249730), 100, fontSize);
            if (width < 1)
                width = 20;
            preferredSize.width = 10 * width; // Approximate
        }
        if (preferredSize.height == -30000) {
            // Height is estimated the same way at 16 per row: 5 rows give 80, and a result below 1
            // falls back to 4, giving 64.
            int height = ParserTools.toPointParam(getAttributeByID(19610193), 100, fontSize);
            if (height < 1)
                height = 4;
            preferredSize.height = 16 * height; //Approximate
        }
        // Scaling is applied after the fallbacks, then a fixed-width container clamps the width: a
        // scaled 300 in a container 250 wide becomes 250.
        preferredSize.width = useScaleFactorOn(preferredSize.width);
        preferredSize.height = useScaleFactorOn(preferredSize.height);
        if (containerGeometry.isFixedWidth() &&
                preferredSize.width > containerWidthWithoutIdents)
            preferredSize.width = containerWidthWithoutIdents;
        ((PComponent) scrollPane).setPreferredSize(preferredSize);

        // left and top use the same -30000 marker when unset; each position case picks its own
        // default.
        int left = ParserTools.toPointParam(getCSSPropertyValue(20091499),
                containerWidthWithoutIdents, fontSize);
        int top = ParserTools.toPointParam(getCSSPropertyValue(16207347),
                containerGeometry.getContainerHeight(), fontSize);
        switch (getPositionType()) {
            // This case puts the box at its left/top, defaulting to the current cursor, without
            // advancing the row. Only the body's absolute/relative extent grows.
            case 1:
                if (left == -30000)
                    left = containerGeometry.getCurrentX();
                if (top == -30000)
                    top = containerGeometry.getCurrentY();
                setElementBounds(left, top,
                        preferredSize.width, preferredSize.height);
                HTMLDocumentImpl od = (HTMLDocumentImpl) getOwnerDocument();
                HTMLBodyElementImpl bodyElement = (HTMLBodyElementImpl) od.getBody();
                bodyElement.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
                bodyElement.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
                break;

            // Flows like case 0, wrapping and advancing the row, then shifts the placed box by
            // left and top (default 0) and grows the body's extent instead of the container's
            // static extent.
            case 2:
                if (left == -30000)
                    left = 0;
                if (top == -30000)
                    top = 0;
                // Wrapping applies unless nowrap is set in a container without a fixed width; the
                // element then starts a new row and becomes its first node.
                if ((!getNoWrap() || containerGeometry.isFixedWidth()) &&
                        (containerGeometry.outOfRowWith(getElementWidth()))) {
                    containerGeometry.goToNextRow(0, this);
                    containerGeometry.rowFirstNode = this;
                }
                setElementBounds(containerGeometry.getCurrentX(), containerGeometry.getCurrentY(),
                        preferredSize.width, preferredSize.height);
                containerGeometry.goRight(getElementWidth());
                containerGeometry.updateRowHeight(this, 1);
                // The shift comes after the row cursor has advanced, so following elements are
                // placed as if the box were unshifted.
                moveElement(left, top);
                od = (HTMLDocumentImpl) getOwnerDocument();
                bodyElement = (HTMLBodyElementImpl) od.getBody();
                bodyElement.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
                bodyElement.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
                break;

            // Normal flow: wrap if needed, place at the row cursor, advance it by the width, grow
            // the row height, and extend the container's static extent.
            case 0:
                if ((!getNoWrap() || containerGeometry.isFixedWidth()) &&
                        (containerGeometry.outOfRowWith(getElementWidth()))) {
                    containerGeometry.goToNextRow(0, this);
                    containerGeometry.rowFirstNode = this;
                }
                setElementBounds(containerGeometry.getCurrentX(), containerGeometry.getCurrentY(),
                        preferredSize.width, preferredSize.height);
                containerGeometry.goRight(getElementWidth());
                containerGeometry.updateRowHeight(this, 1);
                containerGeometry.updateStaticMaxX(getElementLeft() + getElementWidth());
                containerGeometry.updateStaticMaxY(getElementTop() + getElementHeight());
                break;

            // Any other position type sets no bounds, but rowLastNode is still updated below.
            default:
                break;
        }
        // Every use of preferredSize comes before it is handed to the recycler.
        Recycler.recycle(preferredSize);
        containerGeometry.rowLastNode = this;
    }


    public void paintElement(Graphics graphics, Rectangle clip) {
        if (!isInited())
            return;
        if (!getDisplayType())
            return;

        if (scrollPane != null) {
            // Painting only keeps the scroll pane's visibility in step with the element's
            // visibility type, calling setVisible only when the state differs.
            if (getVisibilityType() && !((PComponent) scrollPane).isVisible())
                ((PComponent) scrollPane).setVisible(true);
            else if (!getVisibilityType()
                    && ((PComponent) scrollPane).isVisible()) {
                ((PComponent) scrollPane).setVisible(false);
            }
        }
    }

    public void setElementBounds(int x, int y, int width, int height) {
        super.setElementBounds(x, y, width, height);
        // Keeps the scroll pane on the element's box so the editor appears where layout placed it.
        if (scrollPane != null)
            ((PComponent) scrollPane).setBounds(x, y, width, height);
    }

    public String toString() {
        return super.toString();
    }


//********** METHODS TO PROCESS TAGS *********//


    public String getTagName() {
        return "TEXTAREA";
    }

    public int getTagNameCode() {
        return 8412307;
    }

    public boolean equalsEndTag(int tagNameCode) {
        return tagNameCode == 9441915;
    }

    public void updateFromCSS(ContainerGeometry containerGeometry) {
        super.updateFromCSS(containerGeometry);
        // Colors are reapplied only when the editor exists and the CSS value parses to a color;
        // unlike init, there is no ColorPanel fallback and the editable colors stay as they are.
        if (nativeComponent != null) {
            String cssPropValue = getCSSPropertyValue(18258370);
            Color color = BrowserUtils.getColor(cssPropValue);
            if (color != null)
                ((PComponent) nativeComponent).setBackground(color);
            cssPropValue = getCSSPropertyValue(18201026);
            color = BrowserUtils.getColor(cssPropValue);
            if (color != null)
                ((PComponent) nativeComponent).setForeground(color);
        }
    }

    public void removeNativeComponent(final PComponent container) {
        // Afterwards scrollPane is null, so later visibility and bounds calls skip it, while
        // nativeComponent is still referenced.
        container.remove(scrollPane);
        scrollPane.dispose();
        scrollPane = null;
    }

    public void markIt(boolean selected) {
        // The selected flag is ignored; focus is requested with the focus manager's geometric
        // mode.
        if (nativeComponent != null) {
            ((PComponent) nativeComponent).requestFocus(HTMLFocusManager.isGeometric());
        }
    }

    public boolean hasAttribute(int attr, String value) {
        // Matches case-insensitively against the given attribute first, then against the name
        // attribute, so a value equal to the name returns true for any attr.
        if (value.equalsIgnoreCase(getAttributeByID(attr)))
            return true; // For attributes like disabled = "disabled"
        return value.equalsIgnoreCase(getAttributeByID(4587661)); // For name attribute
    }

    public void showNative() {
        if (scrollPane != null)
            ((PComponent) scrollPane).setVisible(true);
    }

    public void hideNative() {
        if (scrollPane != null)
            ((PComponent) scrollPane).setVisible(false);
    }

    public void accessKeyPressed(KeyEvent event) {
        // Only the first character of the accessKey attribute counts, compared exactly with the
        // typed character; an empty key never matches.
        String accessKey = getAttributeByID(25758018);
        if ((accessKey.length() > 0) && (event.getKeyChar() == accessKey.charAt(0)) && (nativeComponent != null)) {
            ((PComponent) nativeComponent).requestFocus();
        }
    }

    //***** GETTERS & SETTERS JS METHODS

    public String getClassName() {
        // Returns the static class name shared by all instances.
        return className;
    }


    public Object get(String name, Scriptable start) {
        Object x;
        // The property is chosen by the hash of its name, as the case comments show, and unknown
        // names go to the superclass; cols and rows come back as Integer objects.
        int hash = JSConstants.jsHash(name);
        switch (hash) {
            case -2115058085: // accessKey
                x = getAccessKey();
                break;

            case 3059443: // cols
                x = new Integer(getCols());
                break;

            case 1671308008: // disabled
                x = BrowserUtils.getBooleanValueOf(getDisabled());
                break;

            case 3148996: // form
                x = getForm();
                break;

            case 3373707: // name
                x = getName();
                break;

            case -867683742: // readOnly
                x = BrowserUtils.getBooleanValueOf(getReadOnly());
                break;

            case 3506649: // rows
                x = new Integer(getRows());
                break;

            case 3575610: // type
                x = getType();
                break;

            case 111972721: // value
                x = getValue();
                break;

            default:
                x = super.get(name, start);
                break;
        }
        return x;
    }

    public void put(String name, Scriptable start, Object value) {
        int hash = JSConstants.jsHash(name);
        // Writes mirror get, except that form and type go to the superclass and defaultValue is
        // handled here; number-like values pass through optimizeNumber to become the stored text.
        switch (hash) {
            case -2115058085: // accessKey
                setAccessKey(value.toString());
                break;

            case 3059443: // cols
                setCols(optimizeNumber(value));
                break;

            case -659125328: // defaultValue
                setDefaultValue(optimizeNumber(value));
                break;

            case 1671308008: // disabled
                // Context.toBoolean applies JavaScript truthiness, so 0 or "" enables the element.
                setDisabled(Context.toBoolean(value));
                break;

            case 3373707: // name
                setName(value.toString());
                break;

            case -867683742: // readOnly
                setReadOnly(Context.toBoolean(value));
                break;

            case 3506649: // rows
                setRows(optimizeNumber(value));
                break;

            case 111972721: // value
                setValue(optimizeNumber(value));
                break;

            default:
                super.put(name, start, value);
                break;
        }
    }

    public boolean has(String name, Scriptable start) {
        int hash = JSConstants.jsHash(name);
        // Reports the same names that get handles; defaultValue is not listed and falls through to
        // the superclass.
        switch (hash) {
            case -2115058085: // accessKey
            case 3059443: // cols
            case 1671308008: // disabled
            case 3148996: // form
            case 3373707: // name
            case -867683742: // readOnly
            case 3575610: // type
            case 111972721: // value
            case 3506649: // rows
                return true;

            default:
                return super.has(name, start);
        }
    }

    public PComponent getNativeComponent() {
        return (PComponent) nativeComponent;
    }

    public void setScaleFactor(int scaleFactor) {
        super.setScaleFactor(scaleFactor);
        if (nativeComponent != null) {
            // Keeps the font's name and style and rebuilds only the size from the CSS font size
            // with the new scale factor.
            Font currentFont = ((PComponent) nativeComponent).getFont();
            int fontSize = useScaleFactorOn(((HTMLElementImpl) this).getCSSPropertyValueOfFontSizeMGUI());
            Font newFont = BrowserUtils.getFont(currentFont.getName(), currentFont.getStyle(), fontSize);
            nativeComponent.setFont(newFont);
        }
    }

    public void updateFont() {
        Font fontObj = calculateFont();
        nativeComponent.setFont(fontObj);
    }


    //***** KEY EVENT HANDLING

    public void keyPressed(KeyEvent event) {
        // The keydown handler runs only when JavaScript is enabled for this view, and only a
        // Boolean false result consumes the key; any other result lets it through.
        if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
            Object res = executeEvent("onkeydown", 14428621);
            if (res instanceof Boolean) {
                Boolean value = (Boolean) res;
                if (!value.booleanValue()) {
                    event.consume(); //do not send event
                }
            }
        }
    }

    public void keyTyped(KeyEvent keyEvent) {
        if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
            // The keypress handler follows the same rule as keydown.
            Object res = executeEvent("onkeypress", 19376269);
            if (res instanceof Boolean) {
                Boolean value = (Boolean) res;
                if (!value.booleanValue()) {
                    keyEvent.consume(); //do not send event
                }
            }
        }
    }

    public void keyReleased(KeyEvent keyEvent) {
        if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
            // The keyup result is ignored.
            executeEvent("onkeyup", 15873678);
        }
    }

    //***** MOUSE EVENTS

    public void mouseClicked(MouseEvent paramMouseEvent) {
        if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
            // Only clicks run a handler; the other mouse callbacks do nothing.
            executeEvent("onclick", 10859598);
        }
    }

    public void mouseEntered(MouseEvent paramMouseEvent) {
    }

    public void mouseExited(MouseEvent paramMouseEvent) {
    }

    public void mousePressed(MouseEvent paramMouseEvent) {
    }

    public void mouseReleased(MouseEvent paramMouseEvent) {
    }

    /**
     * Sets the variable's scope.
     */
    public void setExecutionScope() {
        // Builds the scope chain element, form, window: the form gets the window as parent only
        // when it has none, and an element with no form goes straight to the window.
        WindowImpl window = getWindow();
        if (elementForm != null) {
            if (((ScriptableObject) elementForm).getParentScope() == null)
                ((ScriptableObject) elementForm).setParentScope(window);
            ((ScriptableObject) this).setParentScope(elementForm);
        } else {
            ((ScriptableObject) this).setParentScope(window);
        }
    }

    public static int[] jsaMethods = {-906021636};
    /**
     * Script class name returned by getClassName, shared by every instance.
     */
    public static String className = "Textarea";
}
