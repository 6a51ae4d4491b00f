/*
 * Implements an HTML select control that keeps its options as DOM children and in an option
 * collection, and mirrors them into a native widget. That widget is a combo box when the size
 * value is at most 1 and the multiple attribute is absent, otherwise a list inside a scroll pane,
 * and init builds it. Options arrive through appendChild, add and indexed put, all of which call
 * addOption to update the DOM and the native model together; validateOption then widens the widget
 * and sets the selection. layoutElement sizes and places the element in the row geometry, and
 * setElementBounds and paintElement move and show the widget. Native events fire script handlers,
 * and get, put and has expose the properties to Rhino scripts; most accessors expect init to have
 * run.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLAccessKeyListener;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInForm;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.settings.ColorPanel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.ItemEvent;
import com.zalnoren.mgui.event.ItemListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.menu.PComboBox;
import com.zalnoren.mgui.menu.PPopupMenu;
import com.zalnoren.mgui.text.Editor;

import java.util.Arrays;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class HTMLSelectElementImpl extends HTMLRenderingElementImpl
implements HTMLElementInForm, HTMLElementWithNative, ActionListener, 
HTMLContainer, ItemListener, FocusListener, HTMLElementInBody, 
ListSelectionListener, MouseListener, HTMLAccessKeyListener {
	
	/**
	 * Only the list variant uses this: it wraps the list and is what gets added, bounded, shown
	 * and disabled in place of the list itself.
	 */
	private PScrollPane scrollPane = null;
	/**
	 * Either a PComboBox or a PList, chosen once in init; null before init. Methods that cast it
	 * to PList in their else branch expect init to have run.
	 */
	private PComponent nativeComponent = null;
	/**
	 * The owning form, or null when the select is outside a form; it is also used as the script
	 * parent scope.
	 */
	private HTMLFormElementImpl elementForm = null;
	/**
	 * Option elements in document order; indexes here line up with the native model's rows because
	 * addOption and remove change both in step.
	 */
	private HTMLCollectionImpl htmlCollection = 
		new HTMLCollectionImpl(this);
	/**
	 * Widest option text measured so far for the combo box; addText only resizes when a new text
	 * exceeds it, and nothing here lowers it.
	 */
	private int minimumTextWidth = 0;
	
	// hashes of "add" and "remove"
	public static int jsaMethods[] = { 96417, -934610812 };
	public static String className = "Select";

	/**
	 * Factory that creates the element and registers it with the form in one step.
	 */
	public static Node getInstance(HTMLFormElementImpl form) {
		HTMLSelectElementImpl el = new HTMLSelectElementImpl();
		el.construct(form);

		return el;
	}
	
	/**
	 * Links the element to its form and adds it to the form's element list; a null form leaves the
	 * element unregistered.
	 */
	public void construct(HTMLFormElementImpl form) {
		this.elementForm = form;
		if (this.elementForm != null) {
			this.elementForm.addFormElement(this);
		}
	}
	
	/**
	 * Swaps in a fresh, empty option collection built without a reference to this select.
	 */
	public void resetObject() {
		htmlCollection = new HTMLCollectionImpl();
	}

	/**
	 * Drops the native widgets, form and option collection before the superclass teardown, so any
	 * later call that uses them fails.
	 */
	public void destroyed() {
		scrollPane = null;
		nativeComponent = null;

		elementForm = null;
		htmlCollection = null;
		super.destroyed();
	}

	/**
	 * Only option elements are accepted: they go through addOption without redraw, so no row is
	 * selected except a combo box's first item. Any other child is not attached and null is
	 * returned.
	 */
	public Node appendChild(Node newChild) throws DOMException {
		if (newChild instanceof HTMLOptionElementImpl) {
			addOption(((HTMLOptionElementImpl)newChild), -1, false, false);
		} else {
			return null;
		}
		
		return newChild;
	}

	/**
	 * The result depends only on the multiple attribute, not on which widget init built.
	 */
	public String getType() {
		if (getMultiple()) {
			return "select-multiple";
		} else {
			return "select-one";
		}
	}
	
	/**
	 * For a list this is the highest selected row, while getValue reads the lowest one, so in a
	 * multi-select the two can refer to different options.
	 */
	public int getSelectedIndex() {
		if (nativeComponent instanceof PComboBox) {
			return ((PComboBox)nativeComponent).getSelectedItemIndex();
		} else {
			return ((PList)nativeComponent).getMaxSelectionIndex();
		}
	}
	
	public void setSelectedIndex(int index) {
		if (nativeComponent instanceof PComboBox) {
			((PComboBox)nativeComponent).setSelectedItemIndex(index);
		} else {
			((PList)nativeComponent).setSelectionInterval(index, index);
		}
	}
	
	/**
	 * Returns an empty string before init; otherwise the value of the first selected option,
	 * falling back to its text when the value is empty.
	 */
	public String getValue() {
		String ret = "";
		if (nativeComponent instanceof PComboBox) {
			ret = getValueAt(((PComboBox)nativeComponent).getSelectedItemIndex());
		} else if (nativeComponent != null) {
			ret = getValueAt(((PList)nativeComponent).getMinSelectionIndex());
		}

		return ret;
	}
	
	public int getLength() {
		return htmlCollection.getLength();
	}

	/**
	 * Truncates from the end: with 5 options, setLength(2) removes indexes 4, 3 and 2. A length at
	 * or above the current count removes nothing.
	 */
	public void setLength(int length) {
		for (int i = getLength() - 1; i > length - 1; i--) {
			remove(i);
		}
	}
	
	public HTMLFormElementImpl getForm() {
		return elementForm;
	}
	
	public HTMLCollectionImpl getOptions() {
		return htmlCollection;
	}

	public boolean getDisabled() {
		return hasAttribute(3197064);
	}

	/**
	 * The widget enabled here is the scroll pane for a list and the combo box otherwise; before
	 * init only the attribute changes.
	 */
	public void setDisabled(boolean disabled) {
		if (disabled) {
			setAttributeByID(3197064, "disabled");
		} else {
			removeAttributeByID(3197064);
		}
		if (scrollPane != null) {
			scrollPane.setEnabled(!disabled);
		} else if (nativeComponent != null) {
			nativeComponent.setEnabled(!disabled);
		}
	}

	public boolean getMultiple() {
		return hasAttribute(4468084);
	}

	public void setMultiple(boolean multiple) {
		// The selection mode changes only once init built a list; a combo box is not turned
		// into a list here.
		if (multiple) {
			setAttributeByID(4468084, "multiple");
			if (nativeComponent instanceof PList) {
				((PList)nativeComponent).setSelectionMode(2);
			}
		} else {
			removeAttributeByID(4468084);
			if (nativeComponent instanceof PList) {
				((PList)nativeComponent).setSelectionMode(0);
			}
		}
	}

	public String getName() {
		return getAttributeByID(4587661);
	}

	public void setName(String name) {
		setAttributeByID(4587661, name);
	}

	/**
	 * Raw value of the size attribute as parsed by ParserTools; init compares it with 1 to choose
	 * between combo box and list.
	 */
	public int getSize() {
		return ParserTools.toIntParam(getAttributeByID(5021842)); 
	}

	public void setSize(int size) {
		setAttributeByID(5021842, "" + size);
	}
	
	/**
	 * Number of rows the list shows at once: the size attribute when positive, else 4.
	 */
	public int getListSize() {
		int listSize = ParserTools.toIntParam(getAttributeByID(5021842)); 
		
		if (listSize > 0) {
			return listSize;
		}
		
		return 4;
	}
	
	public int getTabIndex() {
		String tabIndex = getAttributeByID(24544384);
		
		return ParserTools.toIntParam(tabIndex);
	}

	public void setTabIndex(int tabIndex) {
		setAttributeByID(24544384, "" + tabIndex);
	}

	/**
	 * Inserts before the given option; when before is not an option, or is not in this select,
	 * findOptionIndex or the ternary yields -1 and the option is appended. Redraw is on, so the
	 * new option is selected.
	 */
	public void add(HTMLElementImpl element, HTMLElementImpl before) {
		addOption((HTMLOptionElementImpl)element, before instanceof HTMLOptionElementImpl ?
			findOptionIndex((HTMLOptionElementImpl)before) : -1, true, false);
	}
	
	/**
	 * Script entry for select.add(option, before): the second argument may be a row index or an
	 * option element. Any other type, or a missing argument, leaves index at -1 and appends.
	 */
	public static void add(Context ctx, Scriptable thisObj, Object[] args, Function funObj) {
		HTMLSelectElementImpl select = (HTMLSelectElementImpl)thisObj;
		int len = args.length;
		HTMLOptionElementImpl option = null;
		int index = -1;
        if (len > 0) {
        	option = (HTMLOptionElementImpl)args[0];
        }
        if (len > 1) {
        	// A numeric index past the end also appends, because addOption treats any index at or
        	// beyond the model size like -1.
        	if (args[1] instanceof Number) {
        		index = ((Number)args[1]).intValue();
        	} else if (args[1] instanceof HTMLOptionElementImpl) {
        		index = select.findOptionIndex((HTMLOptionElementImpl)args[1]);
        	}
        }
        select.addOption(option, index, true, false);
	}

	public ListModel getListModel() {
		ListModel listModel = null;
		if (nativeComponent instanceof PComboBox) {
			listModel = ((PComboBox)nativeComponent).getModel();
		} else {
			listModel = ((PList)nativeComponent).getModel();
		}
		return listModel;
	}
	
	/**
	 * Out-of-range indexes are ignored. Otherwise the row leaves the native model first and then
	 * the DOM, and the selection is reset to the first item (combo) or cleared (list).
	 */
	public void remove(int index) {
		if (index < 0 || index >= htmlCollection.getLength()) {
			return;
		}
		
		ListModel listModel = getListModel();
		Node opt = (Node)(listModel.elementAt(index));
		listModel.removeElementAt(index);
		if (opt != null) {
			removeChild(opt);
			if (nativeComponent instanceof PComboBox) {
				((PComboBox)nativeComponent).setSelectedItemIndex(0);
			} else {
				((PList)nativeComponent).clearSelection();
			}
		}
	}
	
	public void blur() {
		HTMLFocusManager.removeFocus(this);
	}
	
	public void focus() {
		HTMLFocusManager.setAutoFocus(this, false);
	}
	
	public String getTagName() {
		return "SELECT";
	}
	
	public int getTagNameCode() {
		return 6925458;
	}
	
	public boolean equalsEndTag(int tagNameCode) {
		return tagNameCode == 7967323;
	}

	/**
	 * Index -1 or any index at or past the model size appends; otherwise replace swaps out the
	 * option at index, else the new option is inserted before it. The DOM children and the native
	 * model are updated in step so their indexes keep matching.
	 */
	public void addOption(HTMLOptionElementImpl option, 
		int index, boolean redraw, boolean replace) {
		if (nativeComponent instanceof PComboBox) {
			ListModel listModel = ((PComboBox)nativeComponent).getModel();
			// Only this path sets the option's owner document; the inserting and replacing paths
			// rely on the DOM calls below.
			if (index == -1 || index >= listModel.size()) {
	    		((NodeImpl)option).setOwnerDocument(((NodeImpl)this).getOwnerDocument());
	    		super.appendChild(option);
				listModel.addElement(option);
				// update popup list row count
				PPopupMenu popupMenu = ((PComboBox)nativeComponent).getPopupMenu();
				// Grows the popup's visible row count to the option count so the dropdown shows
				// every option; it is never reduced here.
				if (popupMenu.getList().getVisibleRowCount() 
						< listModel.size()) {
					popupMenu.getList().setVisibleRowCount(listModel.size());
				}
			}
			else {
				Node opt = (Node)(listModel.elementAt(index));
				if (replace) {
					replaceChild(option, opt);
					listModel.setElementAt(option, index);
				}
				else {
					insertBefore(option, opt);
					listModel.insertElementAt(option, index);
				}
			}
		} else {
			ListModel listModel = ((PList)nativeComponent).getModel();
			if (index == -1 || index >= listModel.size()) {
				super.appendChild(option);
				listModel.addElement(option);
			} else {
				Node opt = (Node)(listModel.elementAt(index));
				if (replace) {
					replaceChild(option, opt);
					listModel.setElementAt(option, index);
				}
				else {
					insertBefore(option, opt);
					listModel.insertElementAt(option, index);
				}
			}
		}
		
		// The original index is passed on, so -1 and out-of-range values make validateOption
		// select the last row.
		validateOption(option, index, redraw);
	}
	
	/**
	 * Resizes the native widget so the given option text fits; called for every option with
	 * non-empty text.
	 */
	private void addText(String text) {
		if (nativeComponent instanceof PComboBox) {
			PComponent editor = ((PComboBox)nativeComponent).getEditor().getEditor();
			int curWidth = editor.getFont().getStringWidth(text);
			
			if (curWidth > minimumTextWidth) {
				minimumTextWidth = curWidth;
				Insets ins = editor.getInsets();
				int arrowBtW = LookAndFeel.getLFInt("PArrowButton",
						"Preferred size");
				Insets popUpLstOuts = LookAndFeel.getLookAndFeel().getInsets(
					"PopupList", "Outsets");
				int outsetsOfElement = popUpLstOuts == null ? 0 : 
					popUpLstOuts.left + popUpLstOuts.right;
				
				Dimension newSize = PGUIUtilities.getDimension(0, 0);
				// Example: text width 80, editor insets 2 and 2, arrow button 12, popup outsets 1
				// and 1 gives a preferred width of 98.
				newSize.width = curWidth + ins.left + ins.right + arrowBtW + outsetsOfElement;
				newSize.height = nativeComponent.getPreferredSize().height;
				
				nativeComponent.invalidateTree();
				nativeComponent.setPreferredSize(newSize);
				
				setElementSize(newSize.width, newSize.height);
				nativeComponent.validate();
				
				Recycler.recycle(newSize);
			}
		} else {
			ListModel listModel = ((PList)nativeComponent).getModel();
			Dimension newSize = nativeComponent.getPreferredSize();
			int curWidth = nativeComponent.getFont().getStringWidth(text) + 2;
			// The list's preferred width only ever grows to the text width plus 2; its height is
			// always rows times the fixed cell height.
			if (newSize.width < curWidth) {
				newSize.width = curWidth;
			}
			newSize.height = listModel.size() * ((PList)nativeComponent).getFixedCellHeight();
			nativeComponent.setPreferredSize(newSize);
			
			Dimension size = PGUIUtilities.getDimension(newSize.width, 0);
			int listSize = getListSize();
			int itemsCount = listSize;
			
			// With 10 options and a list size of 4 the viewport needs a vertical scroll bar, so
			// its width is added.
			if (listModel.size() > listSize) {
				// there is scroll bar. We must consider it.
				size.width += (scrollPane.getScrollBar(1)).getPreferredSize().width;
			}
			// The viewport height counts visible rows, not options: size 4 and cell height 16 give
			// 64 plus the scroll pane insets.
			size.height = itemsCount * ((PList)nativeComponent).getFixedCellHeight();
			Insets insets = scrollPane.getInsets();
			size.width += insets.left + insets.right;
			size.height += insets.top + insets.bottom;
			((PList)nativeComponent).setPreferredScrollableViewportSize(size);
			setElementSize(size.width, size.height);
			Recycler.recycle(size);
			nativeComponent.setSize(newSize);
		}
	}
	
	/**
	 * Selects the option at index, or the newest item when index is -1 or past the end, without
	 * firing onchange, because the listener is detached while the
	 * selection is set by code. A combo box also does this for its first item even when redraw is
	 * false, so it never starts with nothing chosen.
	 */
	public void validateOption(HTMLOptionElementImpl option, int index, boolean redraw) {
		if (option.getText().length() > 0) {
	    	addText(option.getText());
		}
		
		if (nativeComponent instanceof PComboBox) {
			ListModel listModel = ((PComboBox)nativeComponent).getModel();
			if (redraw || listModel.size() == 1) {
				((PComboBox)nativeComponent).removeItemListener(this);
				((PComboBox)nativeComponent).setSelectedItemIndex(index < 0 || index >= listModel.size() ?
					listModel.size() - 1 : index);
				((PComboBox)nativeComponent).addItemListener(this);
			}
		} else {
			if (redraw) {
				((PList)nativeComponent).removeListSelectionListener(this);
				// Adds the option's row to any existing selection and scrolls it into view.
				int selectionIndex = ((PList)nativeComponent).getModel().size() - 1;
				// Example: with 5 rows and index 2 row 2 is selected; with index -1 or 7 the last
				// row, 4, is selected.
				if (index >= 0 && index < selectionIndex) {
					selectionIndex = index;
				}
				((PList)nativeComponent).addSelectionInterval(
					selectionIndex, selectionIndex);
				((PList)nativeComponent).scrollRowToVisible(selectionIndex);
				((PList)nativeComponent).addListSelectionListener(this);
			}
		}
	}
	
	/**
	 * Expects init to have run; the direction check is case-insensitive, so "rtl" also flips the
	 * widget.
	 */
	public void setDir(String newDir) {
		super.setDir(newDir);
		boolean rtl = newDir.equalsIgnoreCase("RTL");
		nativeComponent.setRightToLeft(rtl);
		nativeComponent.revalidate();
		nativeComponent.repaint();
	}
	
	/**
	 * Builds the native widget into the given container. Colors come from CSS values when present,
	 * otherwise from ColorPanel defaults, and a direction value of RTL (any case) sets
	 * right-to-left.
	 */
	public void init(PComponent cont) {
		super.init();
		
		Color elementBackground = null;
		String CSSProperty = getCSSPropertyValue(18258370);
		if (CSSProperty.length() != 0) {
			elementBackground = BrowserUtils.getColor(CSSProperty);
		} else {
			elementBackground = ColorPanel.SELECT_BACKGROUND_COLOR;
		}		
		Color elementForeground = null;
		// The foreground uses the non-inherited lookup, which may return null, so both null and
		// empty fall back to the default.
		CSSProperty = getCSSPropertyValueNoInherit(18201026);
		if (CSSProperty != null && CSSProperty.length() != 0) {
			elementForeground = BrowserUtils.getColor(CSSProperty);
		} else {
			elementForeground = ColorPanel.MGUI_FOREGROUND_COLOR;
		}
		int dir = 0;
		CSSProperty = getCSSPropertyValue(13714696);
		if (CSSProperty.length() != 0 && CSSProperty.equalsIgnoreCase("RTL")) {
			dir = 1;
		}
		// A size of 1 or less without the multiple attribute gives a combo box; any other case
		// gives a scrolling list.
		if (getSize() <= 1 && !hasAttribute(4468084)) {
			nativeComponent = new PComboBox();
			 
			if (dir != 0) {
				nativeComponent.setRightToLeft(true);
			}
			
			if (elementBackground != null) {
				((Editor)(((PComboBox)nativeComponent).getEditor())).
					setNonEditableBackground(elementBackground);
				((PComponent)((PComboBox)nativeComponent).getPopupMenu().getList()).
					setBackground(elementBackground);
			}
			if (elementForeground != null) {
				((PComponent)((PComboBox)nativeComponent).getPopupMenu().getList()).
					setForeground(elementForeground);
				((Editor)(((PComboBox)nativeComponent).getEditor())).
					setForeground(elementForeground);
				((Editor)(((PComboBox)nativeComponent).getEditor())).
					setNonEditableForeground(elementForeground);
			}
			((PComboBox)nativeComponent).setEditable(false);
			
			((PComboBox)nativeComponent).getModel().setListData(htmlCollection.getElements());
			
			((PComboBox)nativeComponent).getEditor().getEditor().setOpaque(false);
			
			((PComboBox)nativeComponent).addItemListener(this);
			nativeComponent.addFocusListener(this);
			// The widget starts hidden; paintElement makes it visible once the element is painted
			// and visible.
			nativeComponent.setVisible(false);
			cont.add(nativeComponent);
		} else {
			nativeComponent = new PList();
			if (dir != 0) {				
				nativeComponent.setRightToLeft(true);
			}

			((PList)nativeComponent).getModel().setListData(htmlCollection.getElements());
			nativeComponent.addFocusListener(this);
			nativeComponent.addMouseListener(this);
			((PList)nativeComponent).addListSelectionListener(this);
			
			if (elementBackground != null) {				
				nativeComponent.setBackground(elementBackground);
			}
			if (elementForeground != null) {
				nativeComponent.setForeground(elementForeground);
			}
			nativeComponent.setOpaque(true);
			// The list's selection mode follows the same attribute that getMultiple reads: 2 when
			// it is present, 0 otherwise.
			if (hasAttribute(4468084)) {				
				((PList)nativeComponent).setSelectionMode(2);
			} else {				
				((PList)nativeComponent).setSelectionMode(0);
			}
			scrollPane = new PScrollPane(nativeComponent);
			scrollPane.setVisible(false);
			cont.add(scrollPane);
		}
		Font font = calculateFont();
		nativeComponent.setFont(font);

		// Marking the element as inited is what lets layoutElement and paintElement run.
		setInited(true);
	}
		
	public void actionPerformed(ActionEvent evt) {
	}
	
	public String getNameByNumber(int number) {
		return getAttributeByID(4587661);
	}
	
	/**
	 * number counts from 1 over the selected rows of a multi-select list: with rows 1 and 3
	 * selected, number 2 gives the value of option 3, and number 3 gives null. A combo box or a
	 * single-select list ignores number.
	 */
	public String getValueByNumber(int number) {
		String returnValue = null;
		if (nativeComponent instanceof PComboBox) {
			returnValue = getValueAt(((PComboBox)nativeComponent).getSelectedItemIndex());
		} else {
			if (hasAttribute(4468084)) {
				int[] selectedIndices = ((PList)nativeComponent).getSelectedIndices(); 
				if (number - 1 >= selectedIndices.length) {
					return null;
				}
				returnValue = getValueAt(selectedIndices[number - 1]);
			} else {
				returnValue = getValueAt(getSelectedIndex());
			}
		}

		return returnValue;
	}
	
	/**
	 * Returns the option's value, or its text when the value is empty; null when no option is
	 * found at index.
	 */
	private String getValueAt(int index) {
		String val = null;
		
		if (getSelectedIndex() < htmlCollection.getLength()) {
			Object opt = htmlCollection.item(index);
			if (opt != null) {
				val = ((HTMLOptionElementImpl)opt).getValue();
				if (val.length() == 0) {
					val = ((HTMLOptionElementImpl)opt).getText();
				}
			}
		}
		
		return val;
	}
	
	/**
	 * Number of values the select submits: always 1 for a combo box, the selected row count for a
	 * multi-select list, else 1 or 0.
	 */
	public int getNumValues() {
		if (nativeComponent instanceof PComboBox) {
			return 1;
		}
		
		if (hasAttribute(4468084)) {
			return ((PList)nativeComponent).getSelectedIndices().length;
		} else {
			return getSelectedIndex() != -1 ? 1 : 0;
		}
	}
	
	/**
	 * Restores the default selection: the first option whose selected flag is set wins and the
	 * loop stops there. Listeners stay attached, so this can fire onchange.
	 */
	public void reset() {
		for (int i = 0; i < htmlCollection.getLength(); i++) {
			Object option = htmlCollection.item(i);
			if (((HTMLOptionElementImpl)option).getSelected()) {
				if (nativeComponent instanceof PComboBox) {
					((PComboBox)nativeComponent).setSelectedItemIndex(i);
				} else {
					((PList)nativeComponent).setSelectionInterval(i, i);
					((PList)nativeComponent).scrollRowToVisible(i);
				}
				return; 
			}
		}
		
		// No option is marked selected: the combo box falls back to its first item, and the list
		// is cleared and scrolled to the top.
		if (nativeComponent instanceof PComboBox) {
			((PComboBox)nativeComponent).setSelectedItemIndex(0);
		} else {
			((PList)nativeComponent).clearSelection();
			((PList)nativeComponent).scrollRowToVisible(0);
		}
	}
	
	/**
	 * Does nothing until init has run. CSS is applied once, and an element whose display type is
	 * off takes no space. Otherwise a size is worked out and the element is placed in the row
	 * flow.
	 */
	public void layoutElement(ContainerGeometry geometry) {
		if (!isInited()) {
			return;
		}
		// first update element CSS
		if (!getUpdatedFromCSS()) {
			updateFromCSS(geometry);
		}
		
		if (!getDisplayType()) {
			return;
		}
		
		Dimension preferredSize = null;
		
		// get preferred size of list from properties. 
		Font font = nativeComponent.getFont();
		int fontSize = font.getSize();

		final int mainContainerWidth = geometry.getContainerWidthWithoutIdents();
		
		// -30000 marks a value not given in CSS
		preferredSize = PGUIUtilities.getDimension(0, 0); 
		preferredSize.width = ParserTools.toPointParam(
			getCSSPropertyValue(7447158), mainContainerWidth, fontSize);
		preferredSize.height = ParserTools.toPointParam(
			getCSSPropertyValue(20123879), geometry.getContainerHeight(), fontSize);
		// For a list, earlier preferred sizes are cleared first so the values below are recomputed
		// from the current options.
		if (!(nativeComponent instanceof PComboBox)) {
			nativeComponent.setPreferredSize(null);
			scrollPane.setPreferredSize(null);
		
			Dimension listPreferredSize = nativeComponent.getPreferredSize();	
			// set minimum width equal widest option text 
		
			int maxWidth = 0;
			Vector vector = htmlCollection.getElements();  
			int size = vector.size();
			
			for (int i = 0; i < size; i++) {
				int w = font.getStringWidth(vector.elementAt(i).toString());
				if (maxWidth < w) {
					maxWidth = w;
				}
			}
			
			// The list's own width is the widest option text plus 2, whatever the CSS width; the
			// CSS value sizes only the scroll pane.
			listPreferredSize.width = maxWidth + 2;
			
			Insets ins = scrollPane.getInsets();
			
			if (preferredSize.width == -30000) {
				preferredSize.width = listPreferredSize.width;
				preferredSize.width += ins.left + ins.right;
				
				// Example: 6 options with a list size of 4 need a scroll bar, so its preferred
				// width is added to the computed width.
				if (size > getListSize()) {
					// there is scroll bar. We must consider it.
					preferredSize.width += (scrollPane.getScrollBar(1)).getPreferredSize().width;
				}
			}
			
			if (preferredSize.height == -30000) {
				// With a list size of 4 and cell height 16 the default height is 64 plus the
				// scroll pane's top and bottom insets.
				preferredSize.height = getListSize() * ((PList)nativeComponent).getFixedCellHeight();
				preferredSize.height += ins.top + ins.bottom;
			}
			nativeComponent.setPreferredSize(listPreferredSize);
			scrollPane.setPreferredSize(preferredSize);
		} else {
			nativeComponent.setPreferredSize(null);
			if (preferredSize.width == -30000) {
				// 12 is used as the button width when the combo box has no component at index 1.
				int buttonWidth = 12;
				PComponent cmp = nativeComponent.getComponent(1);
				if (cmp != null) {
					buttonWidth = cmp.getWidth();
				}
				Insets ins = ((PComboBox)nativeComponent).getEditor().getEditor().getInsets();
				
				int maxWidth = 0;
				int colWidth = 0;
				Vector vector = htmlCollection.getElements();  
				for (int i = 0, size = vector.size(); i < size; i++) {
					Object item = vector.elementAt(i);
					if (item != null) {
						colWidth = font.getStringWidth(vector.elementAt(i).toString());
						if (maxWidth < colWidth) {
							maxWidth = colWidth;
						}
					}
				}
				// Example: widest option 60, editor insets 3 and 3, button width 12 gives a combo
				// box width of 80.
				preferredSize.width = maxWidth + ins.left + ins.right + buttonWidth + 2;
			}
			if (preferredSize.height == -30000) {
				preferredSize.height = nativeComponent.getPreferredSize().height;
			}
			nativeComponent.setPreferredSize(preferredSize);
		}

		setElementSize(preferredSize.width, preferredSize.height);
		Recycler.recycle(preferredSize);
		
		// Offsets for positioned elements; -30000 again means the CSS value is absent.
		int deltaX = ParserTools.toPointParam(
			getCSSPropertyValue(20091499), mainContainerWidth, fontSize);
		int deltaY = ParserTools.toPointParam(
			getCSSPropertyValue(16207347), geometry.getContainerHeight(), fontSize);
		// get position type and use it 
		switch (getPositionType()) {
			// Flow placement: the element moves to a new row when it does not fit in the current
			// one, unless no-wrap applies in a container without fixed width. It then advances the
			// row and extends the static extent.
			case 0:
				if (!getNoWrap() || geometry.isFixedWidth()) {
					// element can be positioned in not complete row
					if (geometry.outOfRowWith(getElementWidth())) {
						geometry.goToNextRow(0, this);
						geometry.rowFirstNode = this;
					}
				}
				
				setElementLocation(geometry.getCurrentX(), 
					geometry.getCurrentY());
				
				geometry.goRight(getElementWidth());
				geometry.updateRowHeight(this, 0);
				geometry.updateStaticMaxX(getElementLeft() + getElementWidth());
				geometry.updateStaticMaxY(getElementTop() + getElementHeight());
				break;
								
			// The offsets are used as the location itself, defaulting to the current flow
			// position. The row is not advanced, and only the body's absolute/relative extent
			// grows.
			case 1:
				if (deltaX == -30000) {
					deltaX = geometry.getCurrentX();
				}
				if (deltaY == -30000) {
					deltaY = geometry.getCurrentY();
				}
				
				setElementLocation(deltaX, deltaY);
								
				HTMLBodyElementImpl body = (HTMLBodyElementImpl)
					((HTMLDocumentImpl)((NodeImpl)this).getOwnerDocument()).getBody();
				
				body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
				body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
				
				break;
			// Missing offsets count as 0. The element is placed like case 0, then shifted by the
			// offsets, and the body's absolute/relative extent is updated instead of the static
			// one.
			case 2:
				if (deltaX == -30000) {
					deltaX = 0;
				}
				if (deltaY == -30000) {
					deltaY = 0;
				}
				
				// element can be positioned in not complete row
				if (!getNoWrap() || geometry.isFixedWidth()) {
					if (geometry.outOfRowWith(getElementWidth())) {
						geometry.goToNextRow(0, this);
						geometry.rowFirstNode = this;
					}
				}
				
				setElementLocation(geometry.getCurrentX() + deltaX, 
					geometry.getCurrentY() + deltaY);
				
				geometry.goRight(getElementWidth());
				geometry.updateRowHeight(this, 0);
				
				body = (HTMLBodyElementImpl)
					((HTMLDocumentImpl)((NodeImpl)this).getOwnerDocument()).getBody();
				
				body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
				body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
				
				break;
		}
		// Set for every position type, including the absolute case that left the row untouched.
		geometry.rowLastNode = this;
	}
		
	/**
	 * Draws nothing itself; the native widget paints itself. This only keeps the widget's
	 * visibility in step with the element's visibility type.
	 */
	public void paintElement(Graphics g, Rectangle clip) {
		if (!isInited()) {
			return;
		}
		if (!getDisplayType()) {
			return;
		}
		
		if (scrollPane != null) {
			if (getVisibilityType() && !scrollPane.isVisible()) {
				scrollPane.setVisible(true);
			} else if (!getVisibilityType() && scrollPane.isVisible()) {
				scrollPane.setVisible(false);
			}
		} else if (nativeComponent != null) {
			if (getVisibilityType() && !nativeComponent.isVisible()) {
				nativeComponent.setVisible(true);
			} else if (!getVisibilityType() && nativeComponent.isVisible()) {
				nativeComponent.setVisible(false);
			}
		}
	}
	
	/**
	 * The scroll pane, when present, takes the bounds so the list inside it is laid out by the
	 * pane.
	 */
	public void setElementBounds(int x, int y, int w, int h) {
		super.setElementBounds(x, y, w, h);

		if (scrollPane != null) {
			scrollPane.setBounds(x, y, w, h);
		} else if (nativeComponent != null) {
			nativeComponent.setBounds(x, y, w, h);
		}
	}

	/** The list's selection when onchange last fired. */
	private int[] changedSelection;

	public void valueChanged(ListSelectionEvent evt) {
		// The list also reports lead, anchor and adjusting changes, so onchange fires only when
		// the selected rows differ from the last reported ones.
		int[] selection = ((PList)nativeComponent).getSelectedIndices();
		if (!Arrays.equals(selection, changedSelection)) {
			changedSelection = selection;
			executeEvent("onchange", 4196557);
		}
	}
	
	/**
	 * Every item event from the combo box fires onchange; validateOption detaches this listener so
	 * a selection set by code does not.
	 */
	public void itemStateChanged(ItemEvent evt) {
		executeEvent("onchange", 4196557);
	}
	
	/**
	 * Focus is passed to the focus manager only when JavaScript is enabled, and only if this
	 * element is not already focused, which avoids re-entering on repeated focus events.
	 */
	public void focusGained(FocusEvent evt) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			if (!isFocused()) {
				HTMLFocusManager.setFocus(this, evt.isTemporary());
			}
		}
	}

	public void focusLost(FocusEvent evt) {
	}
	
	public void mouseClicked(MouseEvent evt) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			int selectedIndex = getSelectedIndex();
			if (selectedIndex > -1) {
				HTMLOptionElementImpl selected = (HTMLOptionElementImpl)htmlCollection.item(selectedIndex);
				selected.executeEvent("onclick", 10859598);
			}
		}		
	}
	public void mouseEntered(MouseEvent evt) {}
	public void mouseExited(MouseEvent evt) {}
	/**
	 * The row under the pointer is looked up only for a list, so a combo box never fires
	 * onmousedown here. Clicks outside any row give -1 and fire nothing.
	 */
	public void mousePressed(MouseEvent evt) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			int selectedIndex = -1;
			if (!(nativeComponent instanceof PComboBox)) {
				selectedIndex = (((PList)nativeComponent).getRowForXY(
						new Point(evt.getX(), evt.getY())));
			}
			if (selectedIndex > -1) {
				HTMLOptionElementImpl selected = (HTMLOptionElementImpl) (htmlCollection.item(selectedIndex));
				selected.executeEvent("onmousedown", 14234061);
			}
		}		
	}
	
	public void mouseReleased(MouseEvent evt) {
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			int selectedIndex = getSelectedIndex();
			if (selectedIndex > -1) {
				HTMLOptionElementImpl selected = (HTMLOptionElementImpl)htmlCollection.item(selectedIndex);
				selected.executeEvent("onmouseup", 16396429);
			}
		}		
	}

	/**
	 * For a list the scroll pane, which holds the list, is removed and disposed; for a combo box
	 * the widget itself is.
	 */
	public void removeNativeComponent(PComponent container) {
		if (scrollPane != null) {
			container.remove(scrollPane);
			
			scrollPane.dispose();
			scrollPane = null;
		} else if (nativeComponent != null) {
			container.remove(nativeComponent);
			nativeComponent.dispose();
			nativeComponent = null;
		}
	}
	
	/**
	 * Re-syncs an option that changed: it is selected only when its own selected flag is set, at
	 * its current position.
	 */
	protected void validateOption(HTMLOptionElementImpl option) {
		int index = findOptionIndex(option);
		validateOption(option, index, option.getSelected());
	}
	
	/**
	 * Compares by identity, returns the first match, and gives -1 for an option not in this
	 * select.
	 */
	protected int findOptionIndex(HTMLOptionElementImpl option) {
		for (int i = 0; i < htmlCollection.getLength(); i++) {
			if (htmlCollection.item(i) == option) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * For a combo box focus goes to the editor component inside it rather than to the box.
	 */
	public void markIt(boolean isTemporary) {
		if (nativeComponent instanceof PComboBox) {
			PComboBox comboBox = ((PComboBox)nativeComponent);
			comboBox.getEditor().getEditor().requestFocus(HTMLFocusManager.isGeometric());
		} else if (nativeComponent != null) {
			nativeComponent.requestFocus(HTMLFocusManager.isGeometric());
		}
	}
	
	public void unmarkIt() {
		if (nativeComponent != null) {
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
	 * Focuses the widget when the typed character equals the first character of the access-key
	 * attribute; the comparison is case-sensitive and an empty attribute never matches.
	 */
	public void accessKeyPressed(KeyEvent e) {
		String key = getAttributeByID(25758018);
		
		if (key.length() > 0 && e.getKeyChar() == key.charAt(0) && nativeComponent != null) {
			nativeComponent.requestFocus();
		}		
	}

	public String getClassName() {
		return className;
	}
	
	/**
	 * Script property reads: the names listed below are answered here, with numbers boxed as
	 * Integer; any other name goes to the superclass.
	 */
	public Object get(String name, Scriptable start) {
		Object result = null;
		
		switch (JSConstants.jsHash(name)) {
			case 3373707: // "name"
				result = getName();
				break;
			case 3148996: // "form"
				result = getForm();
				break;
			case -1106363674: // "length"
				result = new Integer(getLength());
				break;
			case -1249474914: // "options"
				result = getOptions();
				break;
			case 3575610: // "type"
				result = getType();
				break;
			case 1436069623: // "selectedIndex"
				result = new Integer(getSelectedIndex());
				break;
			case 111972721: // "value"
				result = getValue();
				break;
			case 270940796: // "disabled"
				result = BrowserUtils.getBooleanValueOf(getDisabled());
				break;
			case 3530753: // "size"
				result = new Integer(getSize());
				break;
			case 653829648: // "multiple"
				result = BrowserUtils.getBooleanValueOf(getMultiple());
				break;
			case -927470019: // "tabIndex"
				result = new Integer(getTabIndex());
				break;
			default:
				result = super.get(name, start);
				break;
		}

		return result;
	}

	/**
	 * Indexed reads such as select[2] are delegated to the option collection.
	 */
	public Object get(int index, Scriptable start) {
		return getOptions().get(index, this);
	}

	/**
	 * Script property writes; only name, length, disabled, multiple and tabIndex are handled here,
	 * others go to the superclass.
	 */
	public void put(String name, Scriptable start, Object value) {
		switch (JSConstants.jsHash(name)) {
			case 3373707: // "name"
				setName((String)value);
				break;
			case -1106363674: // "length"
				// A numeric string is parsed; any other string makes Integer.parseInt throw
				// NumberFormatException.
				setLength(value instanceof Number ? 
						((Number)value).intValue() : 
						Integer.parseInt((String)value));
				break;
			case 270940796: // "disabled"
				setDisabled(Context.toBoolean(value));
				break;
			case 653829648: // "multiple"
				// The value must be a Boolean and tabIndex below must be a Number; other types
				// cause a ClassCastException.
				setMultiple(((Boolean)value).booleanValue());
				break;
			case -927470019: // "tabIndex"
				setTabIndex(((Number)value).intValue());
				break;
			default:
				super.put(name, start, value);
				break;
		}
	}
	
	/**
	 * select[i] = option replaces the option at i, or appends when i is at or past the end, and
	 * selects it. The option's form is updated and a render update is requested. Values that are
	 * not options are ignored.
	 */
	public void put(int index, Scriptable start, Object value) {
		if (value instanceof HTMLOptionElementImpl) {
			HTMLOptionElementImpl opt = (HTMLOptionElementImpl)value;
			opt.setForm(getForm());
			addOption(opt, index, true, true);
			
			((HTMLDocumentImpl)((NodeImpl)this).getOwnerDocument()).
				getFrameInfo().getRender().needUpdate();
		}
	}
	
	/**
	 * Reports the same eleven property names that get answers directly, even though put writes
	 * only five of them.
	 */
	public boolean has(String name, Scriptable start) {
		int hash = JSConstants.jsHash(name);
		
		if (hash == 270940796 ||
				hash == 3148996 ||
				hash == -1106363674 ||
				hash == 653829648 ||
				hash == 3373707 ||
				hash == -1249474914 || 
				hash == 1436069623 ||
				hash == 111972721 ||
				hash == 3530753 ||
				hash == -927470019 ||
				hash == 3575610) {
			return true;
		} else {
			return super.has(name, start);
		}	
	}
	
	public PComponent getNativeComponent() {
		return nativeComponent;
	}
	
	/**
	 * Keeps the font's name and style and takes its size from the CSS font size scaled by the new
	 * factor.
	 */
	public void setScaleFactor(int scaleFactor) {
		super.setScaleFactor(scaleFactor);
		if (nativeComponent != null) {
			Font font = nativeComponent.getFont();
			int size = useScaleFactorOn(this.getCSSPropertyValueOfFontSizeMGUI());
			font = BrowserUtils.getFont(font.getName(), font.getStyle(), size);
			nativeComponent.setFont(font);
		}
	}
	
	public void updateFont() {
		if (nativeComponent != null) {
			Font font = calculateFont();
			nativeComponent.setFont(font);
		}
	}
	
	/**
	 * Sets the script scope chain to select, then form, then window: a form without a parent scope
	 * is first attached to the window. A select outside a form hangs directly off the window.
	 */
	public void setExecutionScope() {
		WindowImpl window  = ((NodeImpl)this).getWindow();
		
		if (elementForm != null) {
			if (((ScriptableObject)elementForm).getParentScope() == null) {
				((ScriptableObject)elementForm).setParentScope(window);
			}
			((ScriptableObject)this).setParentScope((ScriptableObject)elementForm);
		} else {
			((ScriptableObject)this).setParentScope(window);
		}
	}	
}
