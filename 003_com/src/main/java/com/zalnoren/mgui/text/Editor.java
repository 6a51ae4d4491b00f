package com.zalnoren.mgui.text;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PViewport;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Scrollable;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.clipboard.Clipboard;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.ClipboardListener;
import com.zalnoren.mgui.event.CursorEvent;
import com.zalnoren.mgui.event.CursorListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.TextSelectionEvent;
import com.zalnoren.mgui.event.TextSelectionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The class presents a simple editor. The Editor can be uneditable,
 * singleline, word-wrap and multiline. All those modes depends on the component
 * constructor parameters. By default the component is editable.
 * 
 */
public class Editor extends PComponent implements Scrollable, ClipboardListener {
	/** The <code>PropertyChangeEvent</code> constant */
	public static final String CHANGE_EDITABLE = "editable";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String CHANGE_ENABLE = "enabled";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String CURSOR_COLOR = "cursorColor";

	/**
	 * The <code>PropertyChangeEvent</code> constant.
	 * 
	 */
	public static final String CURSOR_OFFSET = "cursorOffset";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String KEYMAP = "keymap";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String SELECTION = "selection";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String SELECTION_FOREGROUND = "selectionForeground";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String TAB_WIDTH = "tabWidth";

	/**
	 * The <code>PropertyChangeEvent</code> constant.
	 * 
	 */
	public static final String COLUMNS = "columns";

	/**
	 * The <code>PropertyChangeEvent</code> constant.
	 * 
	 */
	public static final String CURSOR_LINE = "cursorLine";

	/**
	 * The <code>PropertyChangeEvent</code> constant.
	 * 
	 */
	public static final String ROWS = "rows";

	/**
	 * The <code>PropertyChangeEvent</code> constant.
	 * 
	 * 
	 */
	public static final String WORDWRAP = "wordwrap";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String EDITABLE_FOREGROUND = "editableForeground";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String DISABLED_FOREGROUND = "disabledForeground";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String NON_EDITABLE_FOREGROUND = "nonEditableForeground";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String EDITABLE_BACKGROUND = "editableBackground";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String NON_EDITABLE_BACKGROUND = "nonEditableBackground";

	/** The <code>PropertyChangeEvent</code> constant */
	public static final String DISABLED_BACKGROUND = "disabledBackground";

	/**
	 * The system property of the line separator.
	 */
	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Characters accepted in mode 2; see isValid(char).
	 */
	public static final char[] numbers = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' };

	/**
	 * Shared zero-length line used for inserted empty lines.
	 */
	public static final char[] EMPTY = new char[] {};

	/**
	 * The data model for the contents.
	 */
	protected Text text = null;

	/**
	 * True while the parent is a PViewport; set in addNotify.
	 */
	protected boolean inViewport;

	private PViewport parentViewport;

	/**
	 * If the editor is in word wrap mode
	 * 
	 */
	protected boolean wordwrap;

	/**
	 * If the editor is in multiline mode
	 * 
	 */
	protected boolean isMultiLine;

	/**
	 * The number of rows of the editor.
	 * <p>
	 * Defaults to 7 for a multiline editor.
	 * 
	 */
	protected int rows;

	/**
	 * The number of columns of the editor.
	 * <p>
	 * Defaults to 40.
	 * 
	 */
	protected int columns;

	/**
	 * The modifiable state.
	 * 
	 */
	protected boolean isEditable;

	/**
	 * If the editor is enabled.
	 * <p>
	 * The default value is true.
	 * 
	 */
	protected boolean isEnabled;

	/**
	 * The editor must select all the text when clicked on it.
	 * 
	 */
	protected boolean selectAllOnFocus;

	/**
	 * True while at least one cursor listener is registered.
	 */
	private boolean thereIsCursorListenr = false;

	/**
	 * If the text of the editor is changed.
	 * 
	 */
	protected boolean textChanged;

	/** Current X positon in pixels. */
	protected int xOffset;

	/** Current Y positon in pixels. */
	protected int yOffset;

	Color selection;

	Color cursorColor;

	Color selectionForeground;

	/** The text color when the editor is disabled */
	protected Color disabledForeground = null;

	/**
	 * The text color when the editor is not editable but enabled
	 */
	protected Color nonEditableForeground = null;

	/** The background color when the editor is editable and enabled */
	protected Color editableBackground = null;

	/**
	 * The background color when the editor is not editable but enabled
	 */
	protected Color nonEditableBackground = null;

	/** The background color when the editor is unenable */
	protected Color disabledBackground = null;

	/** The text color when the component is editable */
	protected Color editableForeground = null;

	/**
	 * If the user can select the text in the editor.
	 * <p>
	 * The default value is true.
	 * 
	 */
	protected boolean enableSelection;

	/** The default name of the Keymap */
	public static String DEFAULT_KEYMAP = "default";

	/**
	 * The working line that is changed instead of the line in text. When the
	 * current line is changed the characters of the new line are set to the
	 * workingLine. This buffer must be used every where for editing instead of
	 * calling <code>getCurrentLineChars()</code>.
	 * 
	 */
	protected CharBuffer workingLine;

	/** The width of the tab in characters */
	protected int tabWidthStore;

	/**
	 * Line the caret was on before the last move; cursorVisibleCheck repaints from it to the caret
	 * line.
	 */
	private int oldCurrentLine;

	/**
	 * Set when a caret scroll had to wait for a size; setBounds runs it.
	 */
	boolean tryToscroll = false;

	private CharBuffer buf = new CharBuffer();

	/**
	 * Characters counted against limitLength; kept only while the limit is non-negative.
	 */
	protected int charCount;

	protected int limitLength;

	protected String emptyText;

	protected Color emptyTextColor;

	protected boolean nonEditableCursorVisible;

	/**
	 * True while a preferred size has been set explicitly.
	 */
	private boolean forceSize;

	/**
	 * Reused for every inset read and recycled in dispose.
	 */
	Insets tempInsets = Insets.getInsets(0, 0, 0, 0);

	ChangeEvent changeEvent;

	static Class textSelectionListenerClass;

	static Class changeListenerClass;

	static Class cursorListenerClass;

	/**
	 * Constructs a Editor with the specified multiline value, wordwrap,
	 * rows, columns.
	 * 
	 * @param isMultiLine
	 *            boolean
	 * @param wordwrap
	 *            boolean
	 * @param rows
	 *            int
	 * @param columns
	 *            int
	 */
	public Editor(boolean isMultiLine, boolean wordwrap, int rows, int columns) {
		// Multiline editors get mode 8 and single-line editors mode 1; setInputSelectableMode
		// accepts these two and 2.
		inputSelectableMode = isMultiLine ? 8 : 1;
		// text and isMultiLine must be set before setWordwrap, which reads isSingleLine() and
		// calls text.estimateWordwrapSplit().
		text = new Text(this);
		this.isMultiLine = isMultiLine;
		// Non-positive sizes fall back to 40 columns, and to 7 rows when multiline or 1 row when
		// single-line.
		this.columns = columns > 0 ? columns : 40;
		this.rows = rows;
		if (rows <= 0) {
			this.rows = isMultiLine ? 7 : 1;
		}
		setWordwrap(wordwrap);
		this.isEditable = true;

		setSelectionEnabled(true);

		setFlag(IS_MANAGING_FOCUS, true);

		registerKeyActions();

		workingLine = new CharBuffer();
		// Tab width in characters; tabWidth() turns it into pixels.
		tabWidthStore = 5 * 2;

		inViewport = false;

		xOffset = 0;
		yOffset = 0;
		this.isEnabled = true;

		this.textChanged = false;
		// -1 means no length limit; charCount is maintained only while the limit is non-negative.
		this.limitLength = -1;
		this.nonEditableCursorVisible = true;
	}

	public int getInputSelectableMode() {
		// Disabled or read-only editors report -1.
		if (isEnabled() && isEditable()) {
			return inputSelectableMode;
		} else {
			return -1;
		}
	}

	protected void registerKeyActions() {
		registerKeyboardAction(EditorKit.commonAction, "cut-to-clipboard", KeyStroke.getKeyStroke(88, KeyEvent.CTRL_MASK), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.commonAction, "copy-to-clipboard", KeyStroke.getKeyStroke(67, KeyEvent.CTRL_MASK), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.commonAction, "paste-from-clipboard", KeyStroke.getKeyStroke(86, KeyEvent.CTRL_MASK), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.commonAction, "delete-previous", KeyStroke.getKeyStroke(8, 0), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.commonAction, "delete-next", KeyStroke.getKeyStroke(127, 0), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.commonAction, "insert-break", KeyStroke.getKeyStroke(KeyEvent.M_VK_ENTER, 0), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.commonAction, "insert-tab", KeyStroke.getKeyStroke(9, 0), WHEN_FOCUSED);

		registerKeyboardAction(EditorKit.navigation, "caret-forward", KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, 0), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.navigation, "caret-backward", KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, 0), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.navigation, "caret-up", KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.navigation, "caret-down", KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0), WHEN_FOCUSED);

		registerKeyboardAction(EditorKit.selectionNavigation, "caret-forward", KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.selectionNavigation, "caret-backward", KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.selectionNavigation, "caret-up", KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.selectionNavigation, "caret-down", KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);

		registerKeyboardAction(EditorKit.navigation, "caret-begin-line", KeyStroke.getKeyStroke(36, 0), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.navigation, "caret-end-line", KeyStroke.getKeyStroke(35, 0), WHEN_FOCUSED);

		registerKeyboardAction(EditorKit.selectionNavigation, "caret-begin-line", KeyStroke.getKeyStroke(36, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.selectionNavigation, "caret-end-line", KeyStroke.getKeyStroke(35, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);

		registerKeyboardAction(EditorKit.navigation, "select-all", KeyStroke.getKeyStroke(65, KeyEvent.CTRL_MASK), WHEN_FOCUSED);

		registerKeyboardAction(EditorKit.navigation, "page-down", KeyStroke.getKeyStroke(34, 0), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.navigation, "page-up", KeyStroke.getKeyStroke(33, 0), WHEN_FOCUSED);

		registerKeyboardAction(EditorKit.selectionNavigation, "page-down", KeyStroke.getKeyStroke(34, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(EditorKit.selectionNavigation, "page-up", KeyStroke.getKeyStroke(33, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
	}

	/**
	 * Returns the size needed to show the configured rows and columns.
	 */
	public Dimension getScrollableSize() {
		// An explicit preferred size wins over the computed one.
		if (forceSize) {
			return super.getPreferredSize();
		}
		
		// The width fits the columns of 'W' plus the insets and one pixel. 40 columns of a 7-pixel
		// 'W' with 2-pixel insets on each side give 1 + 4 + 280 = 285.
		Dimension d = Dimension.getDimension(0, 0);
		Insets in = getInsets(tempInsets);

		int w = in.left + in.right;
		int h = in.top + in.bottom;
		d.width = 1 + w + columns * text.getCharWidth('W', font);
		d.height = 1 + h + rows * font.getHeight();
		return d;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation) {
		int blockIncrement;
		switch (orientation) {
		// Orientation 0 is measured on the width and 1 on the height; other values throw.
		case 0:
			blockIncrement = visibleRect.width / 3;
			break;
		case 1:
			// Vertical paging keeps one line of overlap; a view shorter than one line pages by its
			// full height.
			int prefetch = visibleRect.height - font.getHeight();
			blockIncrement = prefetch > 0 ? prefetch : visibleRect.height;
			break;
		default:
			throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
		return blockIncrement;
	}

	public boolean getScrollableFitsWidth(int visibleWidth) {
		// Wrapped text always follows the viewport width, so it never needs horizontal scrolling.
		if (wordwrap) {
			return true;
		}
		
		// Outside a viewport the fit checks always report false.
		if (inViewport) {
			return visibleWidth >= getPreferredSize().width;
		} else {
			return false;
		}
	}

	public boolean getScrollableFitsHeight(int visibleHeight) {
		if (inViewport) {
			return visibleHeight >= getPreferredSize().height;
		} else {
			return false;
		}
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation) {
		switch (orientation) {
		case 0:
			return text.getCharWidth('W', font);
		case 1:
			return font.getHeight();
		default:
			throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
	}

	public void clipboardDataChanged(Clipboard clipboard, Object contents) {
	}

	/**
	 * Answers if the Editor is in viewport
	 * 
	 * @return boolean
	 */
	public boolean isInViewport() {
		return inViewport;
	}

	/**
	 * Notifies the peer that this component is added to the parent hierarchy.
	 * This implementation finds if the Editor is a part of a viewport and
	 * re-estimates the word wrap if needed.
	 */
	public void addNotify() {
		super.addNotify();
		PComponent p = getParent();
		// inViewport is recomputed on every add, while parentViewport keeps the last viewport
		// parent.
		inViewport = (p != null && p instanceof PViewport);
		if (inViewport) {
			parentViewport = (PViewport) p;
		}

		if (text.wordwrapEstimation) {
			text.estimateWordwrapSplit();
		}
	}

	/**
	 * Sets the editors word-wrap mode.
	 * 
	 * @param wordwrap
	 *            <code>boolean</code> word-wrap
	 */
	public void setWordwrap(boolean wordwrap) {
		// Single-line editors never wrap; the call is ignored and no event fires.
		if (isSingleLine()) {
			return;
		}
		boolean oldValue = this.wordwrap;
		this.wordwrap = wordwrap;
		firePropertyChange(WORDWRAP, oldValue, wordwrap);
		// Turning wrap on re-splits the lines; turning it off only revalidates.
		if (wordwrap) {
			text.estimateWordwrapSplit();
		} else {
			revalidate();
		}
	}

	/**
	 * Returns if the word-wrap mode is on.
	 * 
	 * @return <code>boolean</code> word-wrap
	 */
	public boolean isWordwrap() {
		return wordwrap;
	}

	public final boolean isSingleLine() {
		return !isMultiLine;
	}

	/**
	 * Returns the number of rows.
	 * 
	 * @return <code>int</code> rows
	 */
	public int getRows() {
		return rows;
	}

	/**
	 * Sets the number of rows.
	 * 
	 * @param newrows
	 *            <code>int</code> rows
	 */
	public void setRows(int newrows) {
		// Single-line editors always keep one row, without a property event.
		if (isSingleLine()) {
			rows = 1;
			return;
		}
		
		// Non-positive values fall back to 7.
		if (newrows <= 0) {
			newrows = 7;
		}
		int oldVal = rows;
		rows = newrows;
		firePropertyChange(ROWS, oldVal, newrows);
	}

	/**
	 * Returns the number of columns.
	 * 
	 * @return <code>int</code> columns
	 */
	public int getColumns() {
		return columns;
	}

	/**
	 * Sets the number of columns.
	 * 
	 * @param newcolumns
	 *            <code>int</code> columns
	 */
	public void setColumns(int newcolumns) {
		// Non-positive values fall back to 40.
		if (newcolumns <= 0) {
			newcolumns = 40;
		}
		int oldVal = columns;
		columns = newcolumns;
		firePropertyChange(COLUMNS, oldVal, newcolumns);
	}

	/**
	 * Adds the specified listener to receive text selection changed events from
	 * this component. If l is null, no exception is thrown and no action is
	 * performed.
	 * 
	 * @param l
	 *            the text selection listener.
	 */
	public void addTextSelectionListener(TextSelectionListener l) {
		// Listener class lookups are cached lazily in static fields, and classForName turns a
		// missing class into NoClassDefFoundError.
		listenerList.add(textSelectionListenerClass == null ? (textSelectionListenerClass = classForName("com.zalnoren.mgui.event.TextSelectionListener")) : textSelectionListenerClass, l);
	}

	/**
	 * Removes the specified listener so that it no longer receives
	 * text-selection-changed events from this component. This method performs
	 * no function, nor does it throw an exception, if the listener specified by
	 * the argument was not previously added.
	 * <p>
	 * If listener l is null, no exception is thrown and no action is performed.
	 * 
	 * @param l
	 *            the text selection listener.
	 */
	public void removeTextSelectionListener(TextSelectionListener l) {
		listenerList.remove(textSelectionListenerClass == null ? (textSelectionListenerClass = classForName("com.zalnoren.mgui.event.TextSelectionListener")) : textSelectionListenerClass, l);
	}

	/**
	 * Notifies all selection listeners that the selection has been changed.
	 * 
	 */
	protected void fireTextSelectionChangedEvent() {
		TextSelectionEvent tse = new TextSelectionEvent(this, isSelecting(), getSelectionStart(), getSelectionCharStartOffset(), getSelectionEnd(), getSelectionCharEndOffset());
		Object[] listeners = listenerList.getListenerList();
		// The list holds class and listener pairs. It is walked from the end, so the last added
		// listener is notified first. A throwing listener does not stop the others; the failure is
		// logged only when Env.DEBUG is set.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == (textSelectionListenerClass == null ? (textSelectionListenerClass = classForName("com.zalnoren.mgui.event.TextSelectionListener")) : textSelectionListenerClass)) {
				try {
					((TextSelectionListener) listeners[i + 1]).selectionChanged(tse);
				} catch (Throwable exc) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", exc);
					}
				}
			}
		}
	}

	/**
	 * If the text has been changed.
	 * 
	 * @return <code>true</code> if changed <br>
	 *         <code>false</code> otherwise
	 */
	public boolean isTextChanged() {
		return textChanged;
	}

	public void setTextChanged(boolean textChanged) {
		this.textChanged = textChanged;
	}

	/**
	 * @return the background if the component is editable
	 */
	public Color getEditableBackground() {
		return editableBackground;
	}

	/**
	 * Sets the background if the component is editable
	 * 
	 * @param editableBackground
	 *            the editableBackground in RGB
	 */
	public void setEditableBackground(Color editableBackground) {
		// Colors are compared by reference, so an equal but distinct Color still fires an event.
		if (editableBackground == this.editableBackground) {
			return;
		}
		
		Color oldValue = this.editableBackground;
		this.editableBackground = editableBackground;
		firePropertyChange(EDITABLE_BACKGROUND, oldValue, editableBackground);
		// Repaints only when this color is the one in use for the current state.
		if (isEditable() && isEnabled()) {
			repaint();
		}
	}

	/**
	 * @return the background if the component is uneditable. but enabled
	 */
	public Color getNonEditableBackground() {
		return nonEditableBackground;
	}

	/**
	 * Sets the background if the component is uneditable. but enabled
	 * 
	 * @param nonEditableBackground
	 *            the nonEditableBackground in RGB
	 */
	public void setNonEditableBackground(Color nonEditableBackground) {
		if (nonEditableBackground == this.nonEditableBackground) {
			return;
		}
		
		Color oldValue = this.nonEditableBackground;
		this.nonEditableBackground = nonEditableBackground;
		firePropertyChange(NON_EDITABLE_BACKGROUND, oldValue, nonEditableBackground);
		if (!isEditable() && isEnabled()) {
			repaint();
		}
	}

	/**
	 * @return the background if the component is uneditable and disabled
	 */
	public Color getDisabledBackground() {
		return disabledBackground;
	}

	/**
	 * Sets the background if the component is uneditable. and disabled.
	 * 
	 * @param disabledBackground
	 *            the disabledBackground in RGB
	 */
	public void setDisabledBackground(Color disabledBackground) {
		if (disabledBackground == this.disabledBackground) {
			return;
		}
		
		Color oldValue = this.disabledBackground;
		this.disabledBackground = disabledBackground;
		firePropertyChange(DISABLED_BACKGROUND, oldValue, disabledBackground);
		if (!isEnabled()) {
			repaint();
		}
	}

	/**
	 * @return the text color if the component is editable
	 */
	public Color getEditableForeground() {
		return editableForeground;
	}

	/**
	 * Sets the text color if the component is editable
	 * 
	 * @param editableForeground
	 *            the editableForeground to set
	 */
	public void setEditableForeground(Color editableForeground) {
		Color oldValue = this.editableForeground;
		this.editableForeground = editableForeground;
		firePropertyChange(EDITABLE_FOREGROUND, oldValue, editableForeground);
		if (isEditable() && isEnabled()) {
			repaint();
		}
	}

	/**
	 * @return the text color if the component is uneditable. but enabled
	 */
	public Color getNonEditableForeground() {
		return nonEditableForeground;
	}

	/**
	 * Sets the text color if the component is uneditable. but enabled
	 * 
	 * @param nonEditableForeground
	 *            the nonEditableForeground to set
	 */
	public void setNonEditableForeground(Color nonEditableForeground) {
		if (nonEditableForeground == this.nonEditableForeground) {
			return;
		}
		
		Color oldValue = this.nonEditableForeground;
		this.nonEditableForeground = nonEditableForeground;
		firePropertyChange(NON_EDITABLE_FOREGROUND, oldValue, nonEditableForeground);
		if (!isEditable() && isEnabled()) {
			repaint();
		}
	}

	/**
	 * @return the text color if the component is uneditable and disabled
	 */
	public Color getDisabledForeground() {
		return disabledForeground;
	}

	/**
	 * Sets the text color if the component is uneditable and disabled
	 * 
	 * @param disabledForeground
	 *            the disabledForeground to set
	 */
	public void setDisabledForeground(Color disabledForeground) {
		if (disabledForeground == this.disabledForeground) {
			return;
		}

		Color oldValue = this.disabledForeground;
		this.disabledForeground = disabledForeground;
		firePropertyChange(DISABLED_FOREGROUND, oldValue, disabledForeground);
		if (!isEnabled()) {
			repaint();
		}
	}

	/**
	 * Sets the option, whether the user can select the text in the component.
	 * 
	 * @param enableSelection
	 *            <code>boolean</code> option
	 */
	public void setSelectionEnabled(boolean enableSelection) {
		// The selection is removed before selecting is switched off.
		if (!enableSelection) {
			deselect();
		}
		this.enableSelection = enableSelection;
	}

	/**
	 * Returns, whether the user may select the text in the component.
	 * 
	 * @return <code>boolean</code> selection enabled
	 */
	public boolean isSelectionEnabled() {
		return enableSelection;
	}

	/**
	 * If the component is in selection mode the text can be selected before the
	 * caret. Sets the first point of the selecting.
	 * 
	 * @param lineNum
	 *            selection start line
	 * @param pos
	 *            selection start position
	 */
	public void setSelectionStart(int lineNum, int pos) {
		// Ignored while disabled.
		if (!isEnabled()) {
			return;
		}
		text.setSelectionStart(lineNum, pos);
	}

	/**
	 * If the component is in selection mode the text can be selected after the
	 * caret. Sets the last point of the selecting.
	 * 
	 * @param lineNum
	 *            selection end line
	 * @param pos
	 *            selection end position
	 */
	public void setSelectionEnd(int lineNum, int pos) {
		if (!isEnabled()) {
			return;
		}
		text.setSelectionEnd(lineNum, pos);
	}

	/**
	 * Selects the content of the editor by setting the start and the end of the
	 * selection.
	 * 
	 * @param startLineNum
	 *            the first line of the selection
	 * @param startCharOffset
	 *            the offset in the first line
	 * @param lastLineNum
	 *            the last line of the selection
	 * @param lastCharOffset
	 *            the offset in the last line
	 */
	public void select(int startLineNum, int startCharOffset, int lastLineNum, int lastCharOffset) {
		// Nothing is selected unless both lines exist and both offsets lie in [0, line length].
		int max = text.getNumberOfLines();
		char[] startLine = text.getLineChars(startLineNum);
		char[] lastLine = text.getLineChars(lastLineNum);
		if (startLineNum < 0 || startLineNum > max - 1 || lastLineNum < 0 || lastLineNum > max - 1 || startLine == null || startLine.length < startCharOffset || startCharOffset < 0 || lastLine == null || lastLine.length < lastCharOffset || lastCharOffset < 0) {
			return;
		}
		
		text.setSelecting(true);
		text.setSelectionStart(startLineNum);
		text.setSelectionCharStartOffset(startCharOffset);
		// Right-to-left pixel offsets are measured from the right edge of the bounds.
		text.setSelectionStartOffset(isRightToLeft() ? _bounds.width - text.getRTabbedTextWidth(startLine, startCharOffset) : text.getTabbedTextWidth(startLine, startCharOffset));

		text.setSelectionEnd(lastLineNum);
		text.setSelectionCharEndOffset(lastCharOffset);
		text.setSelectionEndOffset(isRightToLeft() ? _bounds.width - text.getRTabbedTextWidth(lastLine, lastCharOffset) : text.getTabbedTextWidth(lastLine, lastCharOffset));
	}

	/**
	 * Selects the whole content.
	 * 
	 */
	public void selectAll() {
		if (!isSelectionEnabled() || !isEnabled()) {
			return;
		}
		
		text.selectAll();
		// After select all the caret sits at the end of the selection, or at offset 0 in
		// right-to-left mode.
		setNewCursorPosition(text.getSelectionEnd(), rightToLeft ? 0 : text.getSelectionCharEndOffset(), true, false);
		repaint();
	}

	/**
	 * Switches the selection mode on. In this mode the text can be selected by
	 * calling the method setSelectionStart and setSelectionEnd;
	 */
	protected void select() {
		if (!isSelectionEnabled()) {
			return;
		}
		text.select();
	}

	/**
	 * Switches the selection mode off.
	 */
	public void deselect() {
		// Single-line and wrapped editors repaint fully. Otherwise only the rows the selection
		// spans are repainted, taken from min and max because it may run backwards.
		if (isSingleLine() || isWordwrap()) {
			text.deselect();
			repaint();
			return;
		}
		
		int s = text.getSelectionStart();
		int e = text.getSelectionEnd();
		int start = Math.min(s, e);
		int end = Math.max(s, e);

		text.deselect();

		Rectangle r = getVisibleRect();
		int h = font.getHeight();
		repaint(r.x, start * h, r.width, (end - start + 1) * h);
		Recycler.recycle(r);
	}

	/**
	 * Returns the current endPos of the selection.
	 * 
	 */
	public int getSelectionEnd() {
		return text.getSelectionEnd();
	}

	/**
	 * Returns the absolute offset of the last point in selection.
	 * 
	 */
	public int getSelectionEndOffset() {
		return text.getSelectionEndOffset();
	}

	/**
	 * Returns the relative position of the last point in selection.
	 * 
	 */
	public int getSelectionCharEndOffset() {
		return text.getSelectionCharEndOffset();
	}

	/**
	 * Returns the current startPos of the selection.
	 * 
	 */
	public int getSelectionStart() {
		return text.getSelectionStart();
	}

	/**
	 * Returns the absolute offset of the first point in selection.
	 * 
	 */
	public int getSelectionStartOffset() {
		return text.getSelectionStartOffset();
	}

	/**
	 * Returns the relative position of the first point in selection.
	 * 
	 */
	public int getSelectionCharStartOffset() {
		return text.getSelectionCharStartOffset();
	}

	/**
	 * Checks the selection mode.
	 * 
	 * @return boolean
	 */
	public boolean isSelecting() {
		return text.isSelecting();
	}

	/**
	 * Enables or disables the component.
	 */
	public void setEnabled(boolean state) {
		// An unchanged state does nothing; otherwise any selection is removed before the state
		// changes.
		if (isEnabled() == state) {
			return;
		} else {
			deselect();
		}
		boolean old = isEnabled();
		super.setEnabled(state);
		isEnabled = state;
		firePropertyChange(CHANGE_ENABLE, old, isEnabled);
		repaint();
	}

	/**
	 * Adds the specified listener to receive change events from this component.
	 * If the listener is null, no exception is thrown and no action is
	 * performed.
	 * 
	 * @param l
	 *            the <code>ChangeListener</code>.
	 */
	public void addChangeListener(ChangeListener l) {
		listenerList.add(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
	}

	/**
	 * Removes the specified listener so that it no longer receives text change
	 * events from this component. This method performs no function, nor does it
	 * throw an exception, if the listener is null, no exception is thrown and
	 * no action is performed.
	 * 
	 * @param l
	 *            the <code>ChangeListener</code>.
	 */
	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
	}

	/**
	 * Notifies all change listeners that the text has been changed.
	 * 
	 */
	protected void fireChangeEvent() {
		// One ChangeEvent is reused for all notifications.
		changeEvent = changeEvent != null ? changeEvent : new ChangeEvent(this);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == (changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass)) {
				try {
					((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
				} catch (Throwable exc) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", exc);
					}
				}
			}
		}
		// textChanged is set after the listeners ran, so they still see the earlier
		// isTextChanged() value.
		textChanged = true;
	}

	/**
	 * Returns true if the component is enabled.
	 * 
	 * 
	 */
	public boolean isFocusTraversable() {
		return isEnabled();
	}

	/**
	 * Returns the current xOffset.
	 * 
	 */
	public int getXOffset() {
		return xOffset;
	}

	/** Returns the current yOffset. */
	public int getYOffset() {
		return yOffset;
	}

	/**
	 * Changes the border of the component.
	 * 
	 * @param border
	 *            <code>AbstractBorder</code> new border
	 */
	public void setBorder(AbstractBorder border) {
		// Borders are accepted only while isBorderPainted() is true, which it always is here.
		if (isBorderPainted()) {
			super.setBorder(border);
		}
	}

	/**
	 * The Editor paints its border.
	 * 
	 * @return <code>boolean</code> border painted
	 */
	public boolean isBorderPainted() {
		return true;
	}

	/**
	 * Returns the background color of the selected text.
	 * 
	 * @return <code>Color</code> selected text color
	 */
	public Color getSelection() {
		return selection;
	}

	/**
	 * Sets the background color of the selected text.
	 * 
	 * @param selection
	 *            <code>Color</code> selected text color
	 */
	public void setSelection(Color selection) {
		if (selection == this.selection) {
			return;
		} else {
			Color oldColor = this.selection;
			this.selection = selection;
			firePropertyChange(SELECTION, oldColor, selection);
			if (isSelecting()) {
				repaint();
			}
		}
	}

	/**
	 * Returns a color with which the selected text is painted.
	 * 
	 * @return <code>Color</code> selected text color
	 * 
	 */
	public Color getSelectionForeground() {
		return selectionForeground;
	}

	/**
	 * Sets a color with which the selected text is painted.
	 * 
	 * @param selectionForeground
	 *            <code>Color</code> selection foreground
	 * 
	 */
	public void setSelectionForeground(Color selectionForeground) {
		if (selectionForeground == this.selectionForeground) {
			return;
		} else {
			Color oldColor = this.selectionForeground;
			this.selectionForeground = selectionForeground;
			firePropertyChange(SELECTION_FOREGROUND, oldColor, selectionForeground);
			if (isSelecting()) {
				repaint();
			}
		}
	}

	/**
	 * Returns the color of the caret;
	 * 
	 * @return <code>Color</code> caret color
	 */
	public Color getCursorColor() {
		return cursorColor;
	}

	/**
	 * Sets the color of the caret;
	 * 
	 * @param cursorColor
	 *            <code>Color</code> caret color
	 */
	public void setCursorColor(Color cursorColor) {
		if (cursorColor == this.cursorColor) {
			return;
		} else {
			Color oldColor = this.cursorColor;
			this.cursorColor = cursorColor;
			firePropertyChange(CURSOR_COLOR, oldColor, cursorColor);
			repaint();
		}
	}

	/**
	 * Splits the chars at the new line characters and inserts the resulting
	 * lines after the given line.
	 * 
	 * @param lineNum
	 *            the line after which the lines are inserted
	 * @return the index of the last inserted line, or -1 for a single line
	 *         editor
	 */
	protected int parseTextForNewLine(char[] chars, int lineNum) {
		// A single-line editor keeps no line structure; the -1 returned here is not a line index.
		if (isSingleLine()) {
			return -1;
		}

		int currentNum = 0;
		int maxLen = chars.length;
		int i = -1;
		// m and e record which break characters of the current break have been read. end means a
		// further break was read and an empty line is still owed before the next text.
		int m = 1, e = 2, end = 4;
		int mask = m | e;
		currentNum = lineNum + 1;
		int before = i;
		int state = mask;
		boolean first = true;

		// if the text is empty
		if ((maxLen == 0) && lineNum == 0) {
			text.insertLine(chars, currentNum);
			return currentNum;
		}
		// Each line is inserted when the break that ends it is read, and the text after the last
		// break is inserted after the loop. A CR LF or LF CR pair counts as one break, so "a", CR,
		// LF, "b" gives the lines "a" and "b". Two LF in a row leave an empty line between them,
		// so "a", LF, LF, "b" gives "a", "" and "b".
		for (; ++i < maxLen;) {
			char c = chars[i];
			if (c != '\n' && c != '\r') {
				if ((state & end) > 0) {
					text.insertLine(EMPTY, currentNum++);
					state ^= end;
				} else {
					state = 0;
				}
				first = true;
				continue;
			}
			// first is true only while text has been read since the last break, so only that text
			// is cut out as a line. before holds the index of the last break character, or -2
			// right after a line was taken.
			if (first && before > -2) {
				text.insertLine(Text.subchars(chars, before + 1, i - before - 1), currentNum++);
				before = -2;
				state = 0;
				first = false;
			}
			if ((state & end) > 0) {
				text.insertLine(EMPTY, currentNum++);
				state ^= end;
			} else if ((c == '\r' && (state & m) > 0) || (c == '\n' && (state & e) > 0)) {
				state |= end;
			} else if ((state & m) > 0) {
				if (c == '\r') {
					state |= end;
				} else {
					state |= e;
				}
			} else if ((state & e) > 0) {
				if (c == '\n') {
					state |= end;
				} else {
					state |= m;
				}
			} else {
				state = c == '\n' ? e : m;
			}
			before = i;
		}

		// The tail after the last break is always inserted, even when empty, so text ending in a
		// break yields an empty last line.
		if (before > -2) {
			text.insertLine(Text.subchars(chars, before + 1, maxLen - before - 1), currentNum++);
		}
		// Index of the last inserted line, clamped to the last line of the text.
		return Math.min(text.getNumberOfLines() - 1, currentNum - 1);
	}

	/**
	 * Right-to-left variant of <code>parseTextForNewLine</code>: the suffix is
	 * appended to the first inserted line and the prefix is put before the
	 * last one.
	 */
	protected int parseRTextForNewLine(char[] chars, int lineNum, char[] suffix, char[] prefix) {
		// Splits lines the same way as parseTextForNewLine. The suffix is attached to whichever
		// line is inserted first, and the prefix goes before the tail line.
		if (isSingleLine()) {
			return -1;
		}

		int currentNum = 0;
		int maxLen = chars.length;
		int i = -1;
		int m = 1, e = 2, end = 4;
		int mask = m | e;
		currentNum = lineNum + 1;
		int before = i;
		int state = mask;
		boolean first = true;

		// if the text is empty
		if ((maxLen == 0) && lineNum == 0) {
			text.insertLine(chars, currentNum);
			return currentNum;
		}
		for (; ++i < maxLen;) {
			char c = chars[i];
			if (c != '\n' && c != '\r') {
				if ((state & end) > 0) {
					char[] newLine = EMPTY;
					// The suffix is used at most once; it is cleared as soon as it has been
					// attached.
					if (suffix != null && suffix.length > 0) {
						int len = newLine.length;
						if (len > 0) {
							int slen = suffix.length;
							char[] temp = new char[len + slen];
							System.arraycopy(newLine, 0, temp, 0, len);
							System.arraycopy(suffix, 0, temp, len, slen);
							newLine = temp;
						} else {
							newLine = suffix;
						}
						suffix = null;
					}
					text.insertLine(newLine, currentNum++);
					state ^= end;
				} else {
					state = 0;
				}
				first = true;
				continue;
			}
			if (first && before > -2) {
				char[] newLine;
				newLine = Text.subchars(chars, before + 1, i - before - 1);
				if (first && suffix != null && suffix.length > 0) {
					int len = newLine.length;
					if (len > 0) {
						int slen = suffix.length;
						char[] temp = new char[len + slen];
						System.arraycopy(newLine, 0, temp, 0, len);
						System.arraycopy(suffix, 0, temp, len, slen);
						newLine = temp;

					} else {
						newLine = suffix;
					}
					suffix = null;
				}
				text.insertLine(newLine, currentNum++);
				before = -2;
				state = 0;
				first = false;
			}
			if ((state & end) > 0) {
				char[] newLine = EMPTY;
				if (suffix != null && suffix.length > 0) {
					int len = newLine.length;
					if (len > 0) {
						int slen = suffix.length;
						char[] temp = new char[len + slen];
						System.arraycopy(newLine, 0, temp, 0, len);
						System.arraycopy(suffix, 0, temp, len, slen);
						newLine = temp;
					} else {
						newLine = suffix;
					}
					suffix = null;
				}
				text.insertLine(newLine, currentNum++);
				state ^= end;
			} else if ((c == '\r' && (state & m) > 0) || (c == '\n' && (state & e) > 0)) {
				state |= end;
			} else if ((state & m) > 0) {
				if (c == '\r') {
					state |= end;
				} else {
					state |= e;
				}
			} else if ((state & e) > 0) {
				if (c == '\n') {
					state |= end;
				} else {
					state |= m;
				}
			} else {
				state = c == '\n' ? e : m;
			}
			before = i;
		}

		if (before > -2) {
			char[] newLine = Text.subchars(chars, before + 1, maxLen - before - 1);

			// With no break in chars the suffix was never used, so the tail becomes prefix, chars,
			// suffix. For example prefix "ab", chars "X" and suffix "cd" give "abXcd".
			if (prefix != null) {
				boolean suf = (suffix != null);
				int plen = prefix.length;
				int nlen = newLine.length;
				int slen = suf ? suffix.length : 0;
				char[] temp = new char[plen + nlen + slen];
				System.arraycopy(prefix, 0, temp, 0, plen);
				System.arraycopy(newLine, 0, temp, plen, nlen);
				if (suf) {
					System.arraycopy(suffix, 0, temp, plen + nlen, slen);
				}
				newLine = temp;
			}
			text.insertLine(newLine, currentNum++);
		}
		return Math.min(text.getNumberOfLines() - 1, currentNum - 1);
	}

	/**
	 * Returns if the component is in modifiable state.
	 * 
	 * @return <code>boolean</code> editable
	 */
	public boolean isEditable() {
		return isEditable;
	}

	/**
	 * Switches between modifiable state of the TextComponent.
	 * 
	 * @param editable
	 *            <code>boolean</code> editable this component
	 */
	public void setEditable(boolean editable) {
		if (isEditable == editable) {
			return;
		} else {
			boolean old = isEditable;
			isEditable = editable;
			firePropertyChange(CHANGE_EDITABLE, old, editable);
			repaint();
		}
	}

	/**
	 * Firsts check if the cursor is in selecting mode and all the selected text
	 * is deleted.
	 * <p>
	 * Then the newInput is inserted in the text model at the cursor position.
	 * <p>
	 * When the cursor position is 0 and a new line is going to be inserted then
	 * this newLine is inserted before the current line. Else the line is split
	 * as the current line is the array of char until the cursor. The rest is
	 * the new array of char of the newLine.
	 * 
	 * @param newInput
	 */
	public void insert(char newInput) {
		// Line breaks are dropped in a single-line editor, and in mode 2 only characters from
		// numbers are accepted.
		if ((isSingleLine() && (newInput == '\n' || newInput == '\r')) || (inputSelectableMode == 2 && !isValid(newInput)))
			return;
		
		// The selection is deleted before the limit check, so typing over a selection can free the
		// room it needs.
		if (isSelecting()) {
			deleteSelectedText();
		}
		
		if (limitLength >= 0 && charCount >= limitLength) {
			return;
		}
		int currentLineNum = text.getCurrentLineNumber();
		int caretPos = text.getCursorOffset();
		oldCurrentLine = currentLineNum;

		if (newInput == '\n' || newInput == '\r') {
			// A break counts lineSeparator.length() characters against the limit, so with a
			// two-character separator it needs two free places.
			if (limitLength >= 0 && charCount + lineSeparator.length() > limitLength) {
				return;
			}
			// At the line start (the line end when right-to-left) the break only adds an empty
			// line above. Otherwise the line is split at the caret. The part before the caret
			// (after it when right-to-left) becomes the new line above, and the current line keeps
			// the rest.
			if ((!rightToLeft && caretPos == 0) || (rightToLeft && caretPos == workingLine.length())) {
				text.insertLine(EMPTY, currentLineNum);
			} else {
				// the part of the line that stays current
				char[] oldLine = null;
				if (rightToLeft) {
					text.insertLine(workingLine.charsubstring(caretPos, workingLine.length()), currentLineNum);
					oldLine = caretPos > 0 ? workingLine.charsubstring(0, caretPos) : new char[0];
				} else {
					text.insertLine(workingLine.charsubstring(0, caretPos), currentLineNum);
					int l = workingLine.length();
					oldLine = caretPos < l ? workingLine.charsubstring(caretPos, l) : new char[0];
				}
				text.setCurrentLineChars(oldLine);
				// workingLine must mirror the current line after setCurrentLineChars, since all
				// edits go through it.
				workingLine.setLength(0);
				workingLine.append(oldLine);
				text.setCursorOffset(rightToLeft ? workingLine.length() : 0);
			}
			// Every row from the new line down shifts, so everything from there to the last line
			// is repainted.
			int fontHeight = font.getHeight();
			int startY = (currentLineNum + 1) * fontHeight;
			int endY = text.getNumberOfLines() * fontHeight;
			Rectangle visible = getVisibleRect();
			repaint(visible.x, startY, visible.width, endY - startY);

			Recycler.recycle(visible);
			if (limitLength >= 0) {
				charCount += lineSeparator.length();
			}
		} else {
			charCount += limitLength >= 0 ? 1 : 0;
			workingLine.insert(caretPos, newInput);
			text.setCurrentLineChars(workingLine.getValue());
			if (!rightToLeft) {
				text.setCursorOffset(caretPos + 1);
			}
		}
		fireCursorMove(currentLineNum, caretPos, text.getCurrentLineNumber(), text.getCursorOffset());
		fireChangeEvent();

		cursorVisibleCheck(false);
	}

	public void insert(String str, boolean scroll) {
		if (str == null || str.length() == 0 || !isValid(str)) {
			return;
		}

		// The caret is captured before the selection is deleted, so the cursor event reports the
		// move from where the caret stood before the call.
		int currentLineNum = text.getCurrentLineNumber();
		int caretPos = text.getCursorOffset();

		if (isSelecting()) {
			deleteSelectedText();
		}

		// With a limit the string is cut to the room left, and trimTextToCharCount has already
		// advanced charCount; null means there is no room.
		if (limitLength >= 0) {
			str = trimTextToCharCount(str);
			if (str == null) {
				return;
			}
		}

		int caretPosition = text.getCursorOffset();
		int insertLineNum = text.getCurrentLineNumber();

		if (isSingleLine()) {
			// A single-line editor keeps only the text before the first line break.
			char[] newInput = checkedString(str.toCharArray());
			workingLine.insert(caretPosition, newInput);
			text.setCurrentLineChars(workingLine.getValue());
			text.setCursorOffset(caretPosition + newInput.length);
			fireCursorMove(0, caretPosition, 0, text.getCursorOffset());
			if (scroll) {
				cursorVisibleCheck(true);
			}
			fireChangeEvent();
		} else {
			int numOfLines = text.getNumberOfLines();
			// Number of characters after the caret. The caret ends at the same distance from the
			// end of the last resulting line, so it sits right after the inserted text.
			int oldTail = workingLine.length() - caretPosition;

			if (!rightToLeft) {
				workingLine.insert(caretPosition, str.toCharArray());
			}

			char[] wLine = workingLine.getValue();
			// The new lines start at insertLineNum and push the old current line down to lastNum +
			// 1, where it is removed below. For "abcd" with the caret at 2 and "X", LF, "Y"
			// inserted, the lines become "abX" and "Ycd", and the caret goes to 3 - 2 = 1, after
			// the Y.
			int lastNum = rightToLeft ? parseRTextForNewLine(str.toCharArray(), insertLineNum - 1, Text.subchars(wLine, caretPosition, wLine.length - caretPosition), Text.subchars(wLine, 0, caretPosition)) : parseTextForNewLine(workingLine.getValue(), insertLineNum - 1);
			text.setCurrentLine(lastNum);
			workingLine.setLength(0);
			workingLine.append(text.getCurrentLineChars());

			if (!rightToLeft) {
				text.setCursorOffset(workingLine.length() - oldTail);
			}
			// Removes the original current line, which is now a stale copy below the re-split
			// lines.
			text.removeLine(lastNum + 1);

			int newLineNum = text.getCurrentLineNumber();
			caretPosition = text.getCursorOffset();
			// Rows below the insertion are repainted only when the line count changed.
			if (numOfLines != text.getNumberOfLines()) {
				int fontHeight = font.getHeight();
				int startY = (insertLineNum + 1) * fontHeight;
				int endY = text.getNumberOfLines() * fontHeight;
				Rectangle visible = getVisibleRect();
				repaint(visible.x, startY, visible.width, endY - startY);

				Recycler.recycle(visible);
			}

			fireCursorMove(currentLineNum, caretPos, newLineNum, caretPosition);
			fireChangeEvent();

			cursorVisibleCheck(false);
		}
	}

	/**
	 * Copies the selected text to the clipboard and deletes it. The cursor is
	 * set at the starting of the selecting.
	 * 
	 */
	public void cut() {
		if (!isSelecting()) {
			return;
		}
		// getSelectedText(true) deletes the text before it reaches the clipboard; an empty
		// selection leaves the clipboard untouched.
		String selectedText = getSelectedText(true);
		cursorVisibleCheck(true);
		fireChangeEvent();
		if (selectedText != null && selectedText.length() > 0) {
			Env.getShared().getClipboard().setClipboardData(selectedText, this);
		}
	}

	/**
	 * Copies the selected text.
	 * 
	 */
	public void copy() {
		String selectedText = getSelectedText(false);
		if (selectedText != null && selectedText.length() > 0) {
			Env.getShared().getClipboard().setClipboardData(selectedText, this);
		}
	}

	/**
	 * Pastes the clipboard content to the text model.
	 * 
	 */
	public void paste() {
		String str = null;
		Clipboard clipboard = Env.getShared().getClipboard();
		if (clipboard != null) {
			Object data = clipboard.getClipboardData(this);
			if (data instanceof String) {
				str = (String) data;
			}
		}
		// Missing or non-string clipboard data gives null, which insert ignores.
		insert(str, true);
	}

	/**
	 * Returns the selected text.
	 * 
	 * @param delete
	 *            selected text must be deleted.
	 */
	protected String getSelectedText(boolean delete) {
		if (!isSelecting()) {
			return null;
		}
		int start = text.getSelectionStart();
		int endPos = text.getSelectionEnd();
		int startOffset = text.getSelectionCharStartOffset();
		int endOffset = text.getSelectionCharEndOffset();

		// An empty selection returns null, not an empty string.
		if (start == endPos && startOffset == endOffset) {
			return null;
		}
		int tempPos;
		// Ordered so start precedes end; same-line offsets are swapped separately below.
		if (endPos < start) {
			tempPos = start;
			start = endPos;
			endPos = tempPos;
			tempPos = startOffset;
			startOffset = endOffset;
			endOffset = tempPos;
		}
		if (endPos == start && startOffset > endOffset) {
			tempPos = startOffset;
			startOffset = endOffset;
			endOffset = tempPos;
		}
		char[] s = text.getLineChars(start);
		// buf is a shared scratch buffer that every call overwrites.
		buf.setLength(0);
		// Lines are joined with lineSeparator, and no separator follows the last piece.
		if (start == endPos) {
			buf.append(Text.subchars(s, startOffset, endOffset - startOffset));
		} else {
			buf.append(Text.subchars(s, startOffset, s.length - startOffset));
			buf.append(lineSeparator);
			for (int i = start + 1; i < endPos; i++) {
				buf.append(text.getLineChars(i));
				buf.append(lineSeparator);
			}
			buf.append(Text.subchars(text.getLineChars(endPos), 0, endOffset));
		}
		if (delete) {
			deleteSelectedText();
		}

		return buf.toString();
	}

	/**
	 * When the param value is false the current object before the caret is
	 * deleted. When it's true the next object after the caret is deleted.
	 * 
	 * @param next
	 *            the element to be deleted.
	 */
	public void delete(boolean next) {
		int caretPos = text.getCursorOffset();
		int currentLineNumber = text.getCurrentLineNumber();
		boolean newLineJoin = false;
		// A selection is deleted as a whole, whatever the direction.
		if (text.isSelecting()) {
			int charCount = deleteSelectedText();
			fireCursorMove(currentLineNumber, caretPos, text.getCurrentLineNumber(), text.getCursorOffset(), charCount);
			fireChangeEvent();
			cursorVisibleCheck(true);
			return;
		}
		// Right-to-left flips the direction.
		if (rightToLeft) {
			next = !next;
		}

		// When next Object is going to be deleted.
		if (next) {
			// If the end of the line is achieved.
			if (caretPos >= workingLine.length()) {
				// Nothing follows the end of the last line.
				if (currentLineNumber == text.getNumberOfLines() - 1) {
					return;
				}

				// Forward delete at the line end joins the next line into this one; the break
				// counts lineSeparator.length() against the limit.
				workingLine.append(text.getLineChars(currentLineNumber + 1));

				text.setCurrentLineChars(workingLine.getValue());

				text.removeLine(currentLineNumber + 1);
				newLineJoin = true;
				charCount -= limitLength >= 0 ? lineSeparator.length() : 0;
			} else {
				// delete the element
				workingLine.deleteCharAt(caretPos);
				text.setCurrentLineChars(workingLine.getValue());
				charCount -= limitLength >= 0 ? 1 : 0;
			}
		} else {
			if (caretPos <= 0) {
				// if the caret is in the first line.
				if (currentLineNumber == 0) {
					return;
				}

				char[] previousLine = text.getLineChars(currentLineNumber - 1);

				// Backward delete at the line start joins this line onto the previous one, with
				// the caret at the join. "ab" and "cd" become "abcd" with the caret at 2.
				workingLine.insert(0, previousLine);

				// First set the previous line
				text.setLineCharsAt(workingLine.getValue(), currentLineNumber - 1);
				text.setCurrentLine(currentLineNumber - 1);
				text.setCursorOffset(previousLine.length);
				text.removeLine(currentLineNumber);
				newLineJoin = true;
				charCount -= limitLength >= 0 ? lineSeparator.length() : 0;
			} else {
				workingLine.deleteCharAt(caretPos - 1);
				text.setCurrentLineChars(workingLine.getValue());
				text.setCursorOffset(caretPos - 1);
				charCount -= limitLength >= 0 ? 1 : 0;
			}
		}
		fireCursorMove(currentLineNumber, caretPos, text.getCurrentLineNumber(), text.getCursorOffset());

		// A join removed a line, so the whole view is repainted.
		cursorVisibleCheck(newLineJoin);

		fireChangeEvent();
	}

	/**
	 * appends the specified string to the end of the content.
	 * 
	 * @param str
	 *            the string to append.
	 */
	public void append(String str) {
		if (!isValid(str)) {
			return;
		}
		
		if (text.isSelecting()) {
			deselect();
		}

		if (limitLength >= 0) {
			str = trimTextToCharCount(str);
			if (str == null) {
				return;
			}
		}

		// A single-line editor appends only the text before the first break.
		if (isSingleLine()) {
			char[] strChars = checkedString(str.toCharArray());
			workingLine.append(strChars);
			text.setCurrentLineChars(workingLine.getValue());
			fireChangeEvent();
		} else {
			int caretPos = text.getCursorOffset();
			int currentLineNum = text.getCurrentLineNumber();
			int nuofLines = text.getNumberOfLines();
			char[] lastLine = text.getLineChars(nuofLines - 1);
			text.removeLine(nuofLines - 1);
			nuofLines = nuofLines - 2;

			// Join the last line with the appended text.
			char[] value = new char[lastLine.length + str.length()];
			System.arraycopy(lastLine, 0, value, 0, lastLine.length);

			str.getChars(0, str.length(), value, lastLine.length);

			parseTextForNewLine(value, nuofLines);
			if (nuofLines < 0) {
				text.removeLine(text.getNumberOfLines() - 1);
			}

			int numberOfLines = getNumberOfLines();

			// The caret keeps its line and offset, clamped to the new text.
			currentLineNum = (currentLineNum < numberOfLines) ? currentLineNum : numberOfLines - 1;
			text.setCurrentLine(currentLineNum);

			numberOfLines = text.getCurrentLineChars().length;
			caretPos = (numberOfLines > caretPos) ? caretPos : numberOfLines;
			text.setCursorOffset(caretPos);
			workingLine.setLength(0);
			workingLine.append(text.getCurrentLineChars());
		}
		repaint();
	}

	/**
	 * Sets the string as the text of this component.
	 * 
	 * @param msg
	 *            String
	 */
	public void setText(String msg) {
		// null sets empty text.
		String str = msg == null ? "" : msg;

		if (!isValid(str)) {
			return;
		}

		if (text.isSelecting()) {
			deselect();
		}

		if (limitLength >= 0) {
			// The count restarts at zero because all previous text is replaced.
			charCount = 0;
			str = trimTextToCharCount(str);
			if (str == null) {
				return;
			}
		}
		if (isSingleLine()) {
			char[] strChars = checkedString(str.toCharArray());
			workingLine.setLength(0);
			workingLine.append(strChars);
			text.setCurrentLineChars(strChars);
			fireChangeEvent();
			int end = workingLine.length();
			text.setCursorOffset(end);
			fireCursorMove(0, 0, 0, end);
			// In a single-line editor the caret goes to the end and the horizontal scroll is
			// reset.
			xOffset = 0;
			cursorVisibleCheck(true);
		} else {
			// remove all lines;
			text.removeAllLines();
			// parse
			parseTextForNewLine(str.toCharArray(), -1);
			// the last line is generated
			text.removeLine(text.getNumberOfLines() - 1);
			fireChangeEvent();
			int l = text.getNumberOfLines() - 1;
			text.setCurrentLine(l);

			workingLine.setLength(0);
			workingLine.append(text.getCurrentLineChars());
			int end = workingLine.length();
			text.setCursorOffset(end);
			fireCursorMove(0, 0, l, end);
			cursorVisibleCheck(true);
		}
	}

	/**
	 * Remove all text. Will need to call setText after this call in order to
	 * add any text.
	 */
	private void removeAllText() {
		text.removeAllLines();
	}

	/**
	 * Gets a string representation of the text for this component.
	 * 
	 * @return String
	 */
	public String getText() {
		StringBuffer result = new StringBuffer(128);
		
		int max = text.getNumberOfLines();
		// Lines are joined with lineSeparator, with none after the last line.
		for (int i = 0; i < max - 1; i++) {
			result.append(text.getLineChars(i));
			result.append(lineSeparator);
		}

		result.append(text.getLineChars(max - 1));

		return result.toString();
	}

	/**
	 * Gets the number of lines.
	 * 
	 * @return int
	 */
	public int getNumberOfLines() {
		return this.isMultiLine ? text.getNumberOfLines() : 1;
	}

	private void validateParentRoot() {
		PComponent lastValidate = this;
		boolean validated = false;
		PComponent parent = getParent();
		// Each parent up to the first validate root is invalidated. That root is validated, or
		// otherwise the topmost invalidated component is.
		while (parent != null && !parent.getFlag(PComponent.AVOID_REVALIDATE)) {
			parent.invalidate();
			lastValidate = parent;
			if (parent.isValidateRoot()) {
				parent.validate();
				validated = true;
				break;
			}
			parent = parent.getParent();
		}
		if (!validated) {
			lastValidate.validate();
		}
	}

	/**
	 * Brings the caret into view and repaints. Outside a viewport the editor scrolls itself
	 * through xOffset and yOffset; inside one it asks the viewport to scroll. isRemoveLine forces
	 * a full repaint because rows below may have moved.
	 */
	protected void cursorVisibleCheck(boolean isRemoveLine) {
		// Before the component is notified, or while it has no width, nothing can be measured.
		// tryToscroll makes setBounds run this again once the editor has a size.
		if (!isNotified() || getWidth() <= 0) {
			tryToscroll = true;
			return;
		}
		
		tryToscroll = false;
		int fontHeight = font.getHeight();
		Rectangle r;
		if (isInViewport()) {
			r = getVisibleRect();
		} else {
			if (!isSingleLine()) {
				validateParentRoot();
			}
			Insets in = getInsets(tempInsets);
			r = Rectangle.getRectangle(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);

			// A zero-sized area is replaced by the preferred size less the insets.
			if (r.width <= 0 && r.height <= 0) {
				Dimension ps = getPreferredSize();
				r.width = ps.width - in.left - in.right;
				r.height = ps.height - in.top - in.bottom;
			}
			if (r.height < fontHeight) {
				r.height = fontHeight;
			}
		}

		// The area is at least one row high so the caret row can fit.
		r.height = r.height < fontHeight ? fontHeight + 1 : r.height;
		
		boolean scroll = false;
		int caretXOff = getCursorX();
		int fromy = 0, toy = 0;
		int lineNum = text.getCurrentLineNumber();
		
		// In word-wrap mode the caret row is the visual row of the split that holds the caret, and
		// caretXOff is made relative to the start of that split.
		if (wordwrap) {
			int caretPos = text.getCursorOffset();
			int currentFakeLine = text.getFakeLine(lineNum) + 1;
			int[] splits = text.getCurrentLineSplitIndexes();
			int currentSplit = 0;

			int len;
			if(rightToLeft) {
				for (len = splits.length - 2; len > 0; len--) {
					if (caretPos <= splits[len]) {
						currentSplit = len;
						currentFakeLine += currentSplit;
						break;
					}
				}
			} else {
				for (len = 0; len < splits.length - 1; len++) {
					if (caretPos <= splits[len + 1]) {
						currentSplit = len;
						currentFakeLine += currentSplit;
						break;
					}
				}
			}

			toy = currentFakeLine * fontHeight;
			fromy = toy - fontHeight;
			caretXOff -= rightToLeft ? text.getRTabbedTextWidth(workingLine.getValue(), splits[currentSplit]) : text.getTabbedTextWidth(workingLine.getValue(), splits[currentSplit]);
		} else {
			toy = (lineNum + 1) * fontHeight;
			fromy = toy - fontHeight;
		}

		if (isInViewport()) {
			if ((caretXOff < r.x) || (caretXOff >= r.width) || (fromy < r.y) || (toy > r.y + r.height)) {
				scroll = true;
			}
		} else {
			if (rightToLeft) {
				if (caretXOff < xOffset) {
					xOffset = caretXOff - 1;
					scroll = true;
				} else if (caretXOff >= xOffset + r.width) {
					xOffset = caretXOff - r.width;
					scroll = true;
				} 
			} else {
				if (caretXOff < xOffset) {
					// Scrolling left re-centres the caret. For example caret x 30, width 100 and
					// xOffset 80 give xOffset max(0, 30 - 50) = 0.
					xOffset = Math.max(0, caretXOff - (r.width / 2));
					scroll = true;
				} else if (caretXOff >= xOffset + r.width) {
					// Scrolling right puts the caret at the right edge. Caret x 150, width 100 and
					// xOffset 0 give xOffset 51.
					xOffset = caretXOff - r.width + 1;
					scroll = true;
				}
			}
			
			if (toy > r.y + yOffset + r.height) {
				yOffset = toy - r.height;
				scroll = true;
			} else if (fromy < r.y + yOffset) {
				yOffset = fromy;
				scroll = true;
			}
			
			// yOffset is clamped so the view never reaches past the last row; text shorter than
			// the area gives 0.
			int h = (isWordwrap() ? text.getWordwrapNumberOfLines() : text.getNumberOfLines()) * fontHeight;
			if(yOffset + r.height > h) {
				yOffset = Math.max(0, h - r.height);
			}
			
		}
		
		if (scroll) {
			if (isSingleLine() || wordwrap || !isInViewport()) {
				repaint();
			} else {
				// repaint only the lines between the old and the new caret line
				repaint(r.x, Math.min(lineNum * fontHeight, oldCurrentLine * fontHeight), r.width, (Math.abs(oldCurrentLine - lineNum) + 1) * fontHeight);
			}
		} else if (isRemoveLine || wordwrap || !isInViewport() || isSingleLine()) {
			repaint();
		} else {
			repaint(r.x, Math.min(lineNum * fontHeight, oldCurrentLine * fontHeight), r.width, (Math.abs(oldCurrentLine - lineNum) + 1) * fontHeight);
		}

		// Inside a viewport, the viewport is asked to show a two-pixel wide rectangle at the caret
		// row.
		if (scroll && (isInViewport() || isAlwaysScrolling())) {
			r.x = caretXOff;
			r.y = fromy;
			r.width = 2;
			r.height = fontHeight;
			scrollRectToVisible(r);
		}
		Recycler.recycle(r);
	}

	private int setRowActive(int offset, int currentLine, int numberOfLines) {
		// Out-of-range lines leave the caret where it is, and -1 reports this.
		if (offset < 0 || offset > numberOfLines - 1) {
			return -1;
		}

		// A negative column means the end of the target line.
		int charRow = (currentLine < 0) ? text.getLineChars(offset).length : currentLine;

		setNewCursorPosition(offset, charRow, true, false);
		return 0;
	}

	protected void cursorMove(boolean next, boolean selecting) {
		int currentLine = text.getCurrentLineNumber();
		if (selecting) {
			select();
		} else {
			deselect();
		}
		int off = text.getCursorOffset();
		int numberOfLines = text.getNumberOfLines();
		int newOffset;

		switch (next ? 0 : 1) {
		case 0:
			newOffset = off + 1;
			// Moving past the line end goes to offset 0 of the next line (the previous line in
			// right-to-left mode). On the last line setRowActive leaves the caret where it is.
			if (newOffset > workingLine.length()) {
				setRowActive(currentLine + (rightToLeft ? -1 : 1), 0, numberOfLines);
				return;
			} 
			text.setCursorOffset(newOffset);
			break;
		default:
			newOffset = off - 1;
			if (newOffset < 0) {
				// Moving before the start goes to the end of the previous line; the -1 asks
				// setRowActive to use the line length.
				setRowActive(currentLine + (rightToLeft ? 1 : -1), -1, numberOfLines);
				return;
			} 
			text.setCursorOffset(newOffset);
			break;
		}
		fireCursorMove(currentLine, off, text.getCurrentLineNumber(), text.getCursorOffset());

		if (selecting) {
			select();
		}
		if (off != newOffset) {
			cursorVisibleCheck(false);
		}
	}

	protected boolean isAlwaysScrolling() {
		return false;
	}

	protected void cursorMovePgUpDown(boolean pgUp, boolean selecting) {
		if (isSingleLine()) {
			return;
		}
		if (selecting) {
			select();
		} else {
			deselect();
		}

		int offset = text.getCursorOffset();
		int currentLine = text.getCurrentLineNumber();
		Rectangle r = getVisibleRect();
		int fontHeight = font.getHeight();
		// Moving one row less than fits keeps the last visible row in view; a 140-pixel view with
		// a 14-pixel font moves 9 lines.
		int howMuchLines = r.height / fontHeight - 1;
		int numberOfLines = text.getNumberOfLines();

		if (wordwrap) {
			int[] splits = text.getCurrentLineSplitIndexes();
			int wordWrapLevels = splits.length - 1;
			int currentSplit = 0;
			int off = 0;

			int len;
			for (len = 0; len < splits.length - 1; len++) {
				if (offset <= splits[len + 1]) {
					currentSplit = len + 1;
					off = offset - splits[len];
					break;
				}
			}

			// Page moves in word-wrap mode are counted in visual rows and then mapped back to a
			// real line.
			int currentFakeLine = text.getFakeLine(currentLine) + currentSplit - 1;
			int newLine;

			if (pgUp) {
				newLine = text.getRealLine(currentFakeLine - howMuchLines);
			} else {
				newLine = text.getRealLine(currentFakeLine + howMuchLines);
			}

			if (newLine != currentLine) {
				text.setCurrentLine(newLine);
				workingLine.setLength(0);
				workingLine.append(text.getCurrentLineChars());
				splits = text.getCurrentLineSplitIndexes();
			}

			int nextSplit;

			if (pgUp) {
				if (currentLine != newLine) {
					int diff = howMuchLines - currentSplit;

					int lineDif;
					for (lineDif = currentLine - 1; lineDif > newLine; lineDif--) {
						diff -= text.getWordwrapSplitAt(lineDif);
					}

					nextSplit = Math.max(1, text.getCurrentLineSplit() - diff);
				} else {
					nextSplit = Math.max(1, currentSplit - howMuchLines);
				}
			} else {
				if (currentLine != newLine) {
					int diff = howMuchLines - (wordWrapLevels - currentSplit);

					int lineDif;
					for (lineDif = currentLine + 1; lineDif < newLine; lineDif++) {
						diff -= text.getWordwrapSplitAt(lineDif);
					}

					nextSplit = Math.min(splits.length - 1, diff);
				} else {
					nextSplit = Math.min(wordWrapLevels, currentSplit + howMuchLines);
				}
			}

			// The caret keeps its column within the split, or goes to the split's end when that
			// split is shorter.
			int newOffsetOnNextSplit = off < splits[nextSplit] - splits[nextSplit - 1] ? splits[nextSplit - 1] + off : splits[nextSplit];
			text.setCursorOffset(newOffsetOnNextSplit);
		} else {
			if (pgUp) {
				text.setCurrentLine(Math.max(0, currentLine - howMuchLines));
			} else {
				// The new line is clamped to the first and last line.
				text.setCurrentLine(Math.min(numberOfLines - 1, currentLine + howMuchLines));
			}

			workingLine.setLength(0);
			workingLine.append(text.getCurrentLineChars());
			
			int wWorkingLine = workingLine.length();
			// The offset is kept unless the new line is shorter.
			if (offset > wWorkingLine) {
				text.setCursorOffset(wWorkingLine);
			}
		}
	
		if (selecting) {
			select();
		}

		int visibleHieght = howMuchLines * fontHeight;
		int caretXOff = text.getCursorX();

		if (isInViewport() || isAlwaysScrolling()) {
			int currentL = text.getCurrentLineNumber();
			int xOffs1 = r.x;
			if (wordwrap) {
				repaint();
			} else {
				repaint(xOffs1, Math.min(currentL * fontHeight, currentLine * fontHeight), r.width, (Math.abs(currentLine - currentL) + 1) * fontHeight);
			}

			if (pgUp) {
				// The visible rectangle is shifted by one page and handed to the viewport.
				r.y -= visibleHieght;
			} else {
				r.y += visibleHieght;
			}
			r.x = caretXOff < r.x ? caretXOff : r.x;

			scrollRectToVisible(r);
		}

		Recycler.recycle(r);
	}

	protected void cursorMoveHomeEnd(boolean end, boolean selecting) {
		if (selecting) {
			select();
		} else {
			deselect();
		}
		// Without word-wrap, right-to-left mode swaps home and end.
		if (rightToLeft && !wordwrap) {
			end = !end;
		}
		int oldOffset = text.getCursorOffset();
		int currentLineNum = text.getCurrentLineNumber();
		// In word-wrap mode home and end go to the bounds of the visual row that holds the caret.
		if (wordwrap) {
			int[] iArray = text.getCurrentLineSplitIndexes();
			int numOfSplits;
			if(rightToLeft) {
				numOfSplits = 0;
				for (int i = iArray.length - 1; i > 0; i--) {
					if (oldOffset < iArray[i - 1]) {
						numOfSplits = i - 1;
						break;
					}
				}
			} else {
				numOfSplits = 0;
				for (int i = 0; i < iArray.length - 1; i++) {
					if (oldOffset <= iArray[i + 1]) {
						numOfSplits = i;
						break;
					}
				}
			}
			
			int newOffset = end ? iArray[numOfSplits + 1] : iArray[numOfSplits];
			text.setCursorOffset(newOffset);
		} else {
			text.setCursorOffset(end ? workingLine.length() : 0);
		}
		
		if (selecting) {
			select();
		}
		if (oldOffset != text.getCursorOffset()) {
			cursorVisibleCheck(false);
			fireCursorMove(currentLineNum, oldOffset, currentLineNum, text.getCursorOffset());
		}

	}

	protected void cursorMoveUp(boolean selecting) {
		int currentLine = text.getCurrentLineNumber();
		
		if (isSingleLine()) {
			return;
		}
		
		if (selecting) {
			select();
		} else {
			deselect();
		}
		int caretPos = text.getCursorOffset();
		int linesCount = text.getNumberOfLines();
		if (wordwrap) {
			int[] iArray = text.getCurrentLineSplitIndexes();

			int currentSplit = 0;
			if(rightToLeft) {
				for (int i = iArray.length - 1; i > 0; i--) {
					if (caretPos < iArray[i - 1]) {
						currentSplit = i - 1;
						break;
					}
				}
				int diff = iArray[currentSplit] - caretPos;
				if(currentSplit > 0) {
					int newOffsetOnPrevSplit = diff < iArray[currentSplit - 1] - iArray[currentSplit] ? iArray[currentSplit - 1] - diff : iArray[currentSplit];
					setNewCursorPosition(currentLine, newOffsetOnPrevSplit, false, selecting);
				} else if (currentLine > 0) {
					iArray = text.getWordwrapIndexesAt(currentLine - 1);
					int lastSplit = iArray.length - 1;
					int newOffsetOnNewLine = diff < iArray[lastSplit - 1] - iArray[lastSplit] ? iArray[lastSplit - 1] - diff : iArray[lastSplit];
					setNewCursorPosition(currentLine - 1, newOffsetOnNewLine, true, selecting);
				}
				return;
			} else {
				for (int i = 0; i < iArray.length - 1; i++) {
					if (caretPos <= iArray[i + 1]) {
						currentSplit = i;
						break;
					}
				}
			}
			

			// This is the column within the current split. The caret keeps it on the previous
			// split, or goes to that split's end when it is shorter.
			int diff = caretPos - iArray[currentSplit];
			if (currentSplit > 0) {
				int newOffsetOnPrevSplit = diff < iArray[currentSplit] - iArray[currentSplit - 1] ? iArray[currentSplit - 1] + diff : iArray[currentSplit];
				setNewCursorPosition(currentLine, newOffsetOnPrevSplit, false, selecting);
			} else if (currentLine > 0) {
					iArray = text.getWordwrapIndexesAt(currentLine - 1);
					int lastSplit = iArray.length - 1;
					int newOffsetOnNewLine = diff < iArray[lastSplit] - iArray[lastSplit - 1] ? iArray[lastSplit - 1] + diff : iArray[lastSplit];
					setNewCursorPosition(currentLine - 1, newOffsetOnNewLine == iArray[lastSplit - 1] ? newOffsetOnNewLine + 1 : newOffsetOnNewLine, true, selecting);
			}
		} else {
			if (currentLine > 0) {
				if(rightToLeft) {
					// Right-to-left keeps the distance from the line end. Caret 7 on a 10-char
					// line is 3 from the end, so on a 5-char line it goes to 2; a line shorter
					// than the distance gives 0.
					int oldLength = workingLine.length();
					int diff = oldLength - caretPos;
					int newLength = text.getLineChars(currentLine - 1).length;
					caretPos = newLength < diff ? 0 : newLength - diff;
				}
				// Left-to-right keeps the offset, and setNewCursorPosition clamps it to the line
				// length.
				setNewCursorPosition(currentLine - 1, caretPos, true, selecting);
			}
		}
	}

	protected void cursorMoveDown(boolean selecting) {
		int currentLine = text.getCurrentLineNumber();

		if (isSingleLine()) {
			return;
		}

		if (selecting) {
			select();
		} else {
			deselect();
		}
		int caretPos = text.getCursorOffset();
		int linesCount = text.getNumberOfLines();
		if (wordwrap) {
			int[] splits = text.getCurrentLineSplitIndexes();
			int currentSplit = 1;
			int diff;
			if(rightToLeft) {
				
				int lastSplit = splits.length -1;
				for (int i = lastSplit; i > 0; i--) {
					if (caretPos < splits[i - 1]) {
						currentSplit = i;
						break;
					}
				}
				
			    diff = splits[currentSplit - 1] - caretPos;
				if(currentSplit < lastSplit) {
					int newOffsetOnPrevSplit = diff < splits[currentSplit] - splits[currentSplit + 1] ? splits[currentSplit] - diff : splits[currentSplit + 1];
					setNewCursorPosition(currentLine, newOffsetOnPrevSplit, false, selecting);
				} else if (currentLine < linesCount - 1) {
					splits = text.getWordwrapIndexesAt(currentLine + 1);
					//the diff is the new offset, calculated on the NEXT splits
					
					int newOffsetOnNewLine = diff < splits[0] - splits[1] ? splits[0] - diff : splits[1];
					setNewCursorPosition(currentLine + 1, newOffsetOnNewLine, true, selecting);
				}
				return;
			} else {
				for (int i = splits.length - 1; i >= 0; i--) {
					if (caretPos > splits[i]) {
						currentSplit = i + 1;
						break;
					}
				}
			}
			

			// The same column rule as cursorMoveUp applies, toward the next split or the first
			// split of the next line.
			diff = caretPos - splits[currentSplit - 1];
			if (currentSplit < splits.length - 1) {
				int newOffsetOnNextSplit = diff < splits[currentSplit + 1] - splits[currentSplit] ? splits[currentSplit] + diff : splits[currentSplit + 1];

				setNewCursorPosition(currentLine, newOffsetOnNextSplit, false, selecting);
			} else if (currentLine < linesCount - 1) {
				splits = text.getWordwrapIndexesAt(currentLine + 1);
				// the diff is the new offset, calculated on the NEXT splits
				int newOffsetOnNewLine = diff < splits[1] - splits[0] ? splits[0] + diff : splits[1];

				setNewCursorPosition(currentLine + 1, newOffsetOnNewLine, true, selecting);
			}
		} else {
			if (currentLine < linesCount - 1) {
				if(rightToLeft) {
					int oldLength = workingLine.length();
					// The same distance-from-end rule as cursorMoveUp applies.
					int diff = oldLength - caretPos;
					int newLength = text.getLineChars(currentLine + 1).length;
					caretPos = newLength < diff ? 0 : newLength - diff;
				}
				setNewCursorPosition(currentLine + 1, caretPos, true, selecting);
			}
		}
	}

	public void setFont(Font newFont) {
		if (newFont == getFont()) {
			return;
		} else {
			super.setFont(newFont);
			text.revalidateText();
		}
	}

	public Dimension getPreferredSize() {
		// An explicit preferred size applies only outside a viewport; inside one the size follows
		// the content.
		if(forceSize && !inViewport) {
			return super.getPreferredSize();
		}
		
		Dimension d = Dimension.getDimension(0, 0);
		int nuofLines = wordwrap ? text.getWordwrapNumberOfLines() : text.getNumberOfLines();
		Insets in = getInsets(tempInsets);
		int w = in.left + in.right;
		int h = in.top + in.bottom;
		int maxLen = text.getMaxLineLength();
		if (isMultiLine) {
			// The multiline size grows with the content, taking the longer of the longest line and
			// the column width, and the larger of the line count and rows.
			d.width = 1 + w + Math.max(maxLen, columns * text.getCharWidth('W', font));
			d.height = 1 + h + Math.max(nuofLines, rows) * font.getHeight();
		} else {
			d.width = w + columns * text.getCharWidth('W', font);
			d.height = font.getHeight() + h;
		}
		return d;
	}
	
	public void setPreferredSize(Dimension d) {
		// null clears the forced size and returns to the computed one.
		forceSize = d != null;
		super.setPreferredSize(d);
		revalidate();
	}

	/**
	 * Public method for getting a line from the text with a given number.
	 * 
	 * @param lineNum
	 *            Line to return
	 * @return a line to retrieve
	 * 
	 */
	public String getLineAsString(int lineNum) {
		return new String(text.getLineChars(lineNum));
	}

	/**
	 * Public method for getting a lineCount of a line with a given line number.
	 * 
	 * @param lineNum
	 *            Line's lineCount to return
	 * @return Length of line
	 */
	public int getLineLength(int lineNum) {
		// Out-of-range lines give 0 rather than failing.
		return lineNum < text.getNumberOfLines() && lineNum >= 0 ? text.getLineLength(lineNum) : 0;
	}

	/**
	 * Returns the X-Coordinate of the cursor in px.
	 * 
	 * @return int px
	 */
	public int getCursorX() {
		return text.getCursorX();
	}

	protected void processComponentKeyEvent(KeyEvent e) {
		if (!hasTemporaryFocus() || !hasFocus()) {
			if (e.isConsumed() || !isEditable() || !isEnabled()) {
				return;
			}
			if (e.getID() == KeyEvent.KEY_TYPED) {
				char c = e.getKeyChar();
				int mod = e.getModifiers();
				// Characters below 0x20 and 0x7F are not inserted, nor are characters typed with
				// modifier bits 8 or 2 set.
				if (c >= 0x20 && c != 0x7F && ((mod & 8) == 0 && (mod & 2) == 0)) {
					insert(c);
					e.consume();
				}
			}
		}
	}

	protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);
		if (!selectAllOnFocus) {
			repaint();
		}
	}

	/**
	 * Method for getting the current active row in the model.
	 * 
	 * @return current active row.
	 */
	public int getCurrentLineNumber() {
		return text.getCurrentLineNumber();
	}

	/**
	 * Method for getting the current activated line in the model.
	 * 
	 * @return String value of the current active line in the model.
	 */
	public String getCurrentLineText() {
		return new String(text.getCurrentLineChars());
	}

	/**
	 * Gets the selected text in the component.
	 * 
	 * @return a <code>String</code> value of the selected text
	 */
	public String getSelectedText() {
		return getSelectedText(false);
	}

	public void mouseAction(int x, int y, boolean extendSelection) {
		if (extendSelection) {
			select();
		} else {
			deselect();
		}

		// Outside a viewport the scroll offsets are added to map the point into text coordinates;
		// in word-wrap mode only y is shifted.
		if (!isInViewport()) {
			if (!wordwrap) {
				x += xOffset;
			}
			y += yOffset;
		}

		int currentLineNumberB = text.getCurrentLineNumber();
		int caretPosB = text.getCursorOffset();
		int numOfLines = text.getNumberOfLines();
		int lineNum = 0;
		int fakeLine = 0;
		int tabWidth = tabWidth();

		if (isMultiLine) {
			// max(1, ...) keeps the division from failing on a zero font height. Rows past the end
			// select the last line.
			int row = y / Math.max(1, font.getHeight());

			row = row < 0 ? 0 : row;
			if (wordwrap) {
				fakeLine = row;
				lineNum = text.getRealLine(fakeLine);
			} else {
				lineNum = (row < numOfLines) ? row : numOfLines - 1;
			}

			text.setCurrentLine(lineNum);
			workingLine.setLength(0);
			workingLine.append(text.getCurrentLineChars());
		}

		int off = 0;
		if (workingLine.length() > 0) {
			int remainingWidth = 0;
			int currentSplit = 0;
			int[] localIndexes = null;
			
			if (wordwrap) {
				// This is the visual row within the clicked line, clamped to that line's last
				// split.
				int fakeLineDiff = Math.min(fakeLine, text.getWordwrapNumberOfLines()) - text.getFakeLine(lineNum);
				localIndexes = text.getWordwrapIndexesAt(lineNum);
				currentSplit = text.getWordwrapSplitAt(lineNum) - 1;
				currentSplit = Math.min(currentSplit, fakeLineDiff);
				off = rightToLeft ? localIndexes[currentSplit + 1] : localIndexes[currentSplit];
			}
			char newLC = workingLine.charAt(off);
			
			int cw = newLC == '\t' ? tabWidth : text.getCharWidth(newLC, font);
			
			// Right-to-left text is right-aligned, so the walk starts after the unused width on
			// the left.
			if (rightToLeft) {
				if(wordwrap) {
					char[] chars = workingLine.charsubstring(localIndexes[currentSplit + 1], localIndexes[currentSplit]);
					remainingWidth += getWidth() - text.getTabbedTextWidth(chars, chars.length);
				} else {
					remainingWidth += getWidth() - text.getLineLength(text.currentLineNumber);
				}
			}
			
			// The caret moves past a character only when the point lies beyond that character's
			// middle. With 8-pixel characters and x = 13, the checks 0 + 4 < 13 and 8 + 4 < 13
			// advance twice, 16 + 4 does not, and the caret lands at offset 2.
			while (remainingWidth + (cw >> 1) < x) {
				off++;
				if (off >= workingLine.length()) {
					off = workingLine.length();
					break;
				} else if (wordwrap) {
					if(rightToLeft) {
						// In word-wrap mode the caret cannot leave the clicked visual row.
						if (off >= localIndexes[currentSplit]) { 
							 off = localIndexes[currentSplit];
							 break;
						}
						if(off <= localIndexes[currentSplit + 1]) {
							off = localIndexes[currentSplit + 1];
							break;
						}
					} else { 
						if (off >= localIndexes[currentSplit + 1]) { 
							off = localIndexes[currentSplit + 1];
							break;
						}
						if(off <= localIndexes[currentSplit]) {
							off = localIndexes[currentSplit];
							break;
						}
					}
				}
				
				remainingWidth += cw;
				newLC = workingLine.charAt(off);
				cw = newLC == '\t' ? tabWidth : text.getCharWidth(newLC, font);
			}
		}

		text.setCursorOffset(off);

		if (extendSelection) {
			select();
		}

		int currentLineNumberA = text.getCurrentLineNumber();
		int caretPosA = text.getCursorOffset();

		// Events and scrolling happen only if the caret actually moved.
		if (currentLineNumberB != currentLineNumberA || caretPosB != caretPosA) {
			fireCursorMove(currentLineNumberB, caretPosB, currentLineNumberA, caretPosA);
			cursorVisibleCheck(false);
		}
	}

	/**
	 * Return the tabWidth in px.
	 * 
	 * @return tab width
	 */
	public int tabWidth() {
		// Pixels are the tab width in characters times the width of a space; the default 10
		// characters with a 6-pixel space give 60.
		return tabWidthStore * text.getCharWidth(' ', font);
	}

	/**
	 * Return the tabWidth in chars.
	 * 
	 * @return tab width
	 */
	public int getTabWidth() {
		return tabWidthStore;
	}

	/**
	 * Sets the tabWidth in chars.
	 * 
	 * @param charTabWidth
	 *            <code>int</code> tabWidth
	 */
	public void setTabWidth(int charTabWidth) {
		int oldWidth = tabWidthStore;
		tabWidthStore = charTabWidth;
		firePropertyChange(TAB_WIDTH, oldWidth, tabWidthStore);
	}

	/**
	 * Sets the caret offset. The valid range is [0, length]
	 * 
	 * @param off
	 *            int
	 */
	public void setCursorOffset(int off) {
		// Clamped to [0, line length].
		off = off < 0 ? 0 : off;
		off = off > workingLine.length() ? workingLine.length() : off;
		text.setCursorOffset(off);

		cursorVisibleCheck(false);
	}

	/**
	 * Gets the caret offset.
	 * 
	 * @return int
	 */
	public int getCursorOffset() {
		return text.getCursorOffset();
	}

	/**
	 * Sets the caret line and offset. The valid line range is [0,
	 * numberOfLines - 1]
	 * 
	 * @param line
	 *            the line
	 * @param off
	 *            the offset in the line
	 */
	public void setCursorLine(int line, int off) {
		setNewCursorPosition(line, off, true, false);
	}

	/**
	 * Sets the caret line. The valid range is [0, numberOfLines - 1]
	 * 
	 * @param line
	 *            the line
	 */
	public void setCursorLine(int line) {
		setCursorLine(line, 0);
	}

	/**
	 * Gets the caret line.
	 * 
	 * @return int
	 */
	public int getCursorLine() {
		return text.getCurrentLineNumber();
	}

	public int getMaxLineLength() {
		return text.getMaxLineLength();
	}

	/**
	 * Truncates the component content after the given offset. The
	 * offset is considered with the new line characters and the operation is
	 * performed with estimation, that a new line has "line.separator" length of
	 * characters.
	 * 
	 * @param newEndOffset
	 *            int the end offset of the new text.
	 */
	public void truncate(int newEndOffset) {
		int[] iArray = text.estimateLineAndOffset(newEndOffset);
		// -1 marks an offset beyond the text.
		if (iArray[0] == -1) {
			return;
		}
		truncate(iArray[0], iArray[1]);
	}

	/**
	 * Deletes the content from the given position in a line up to the end of
	 * the text.
	 * 
	 * @param firstLine
	 *            int the start line.
	 * 
	 * @param position
	 *            int the offset in the firstLine to delete from.
	 */
	public void truncate(int firstLine, int position) {
		int max = text.getNumberOfLines();
		if (firstLine < 0 || firstLine >= max) {
			return;
		}

		char[] line = text.getLineChars(firstLine);
		if (line == null || line.length < position || position < 0) {
			return;
		}

		if (text.getCurrentLineNumber() > firstLine) {
			text.setCurrentLine(firstLine);
			text.setCursorOffset(position - 1);
			workingLine.setLength(0);
			workingLine.append(text.getCurrentLineChars());
		}

		// The range up to the end of the last line is selected and removed through
		// deleteSelectedText.
		text.setSelecting(true);

		text.setSelectionStart(firstLine);
		text.setSelectionEnd(max - 1);

		text.setSelectionCharStartOffset(position);
		text.setSelectionCharEndOffset(text.getLineChars(max - 1).length);
		deleteSelectedText();
		repaint();
	}

	public void replaceRange(String str, int fromOff, int toOff) {
		if (isSingleLine()) {
			int off = workingLine.length();
			// Single-line offsets are plain indexes into the line and must satisfy 0 <= fromOff <=
			// toOff <= length.
			if (fromOff > toOff || fromOff > off || toOff > off || fromOff < 0 || toOff < 0) {
				return;
			}
			replaceRange(str, 0, fromOff, 0, toOff);
		} else {
			// Multiline offsets are mapped to a line and an offset by text.estimateLineAndOffset,
			// which counts each break as line.separator characters.
			int[] iArray = text.estimateLineAndOffset(fromOff);
			int[] iArray1 = text.estimateLineAndOffset(toOff);
			if (iArray[0] == -1 || iArray1[0] == -1) {
				return;
			}
			replaceRange(str, iArray[0], iArray[1], iArray1[0], iArray1[1]);
		}
	}

	/**
	 * Replaces all text between startOff and endOff inclusive with the new text
	 * to insert.
	 * 
	 * @param input
	 *            the text.
	 * 
	 * @param startLine
	 *            the line to start from.
	 * 
	 * @param startOffset
	 *            the offset in the starting line,
	 * 
	 * @param endLine
	 *            the line to end to.
	 * 
	 * @param endOffset
	 *            the offset in the ending line.
	 */
	public void replaceRange(String input, int startLine, int startOffset, int endLine, int endOffset) {
		int max = text.getNumberOfLines();
		if (startLine < 0 || startLine >= max || endLine < 0 || endLine >= max || !isValid(input)) {
			return;
		}

		char[] sLine = text.getLineChars(startLine);
		char[] eLine = text.getLineChars(endLine);
		if (sLine == null || sLine.length < startOffset || startOffset < 0 || eLine == null || eLine.length < endOffset || endOffset < 0) {
			return;
		}

		// The selection fields are set directly so deleteSelectedText removes exactly this range;
		// the input then goes in at its start.
		text.isSelecting = true;
		text.selectionStart = startLine;
		text.selectionEnd = endLine;
		text.selCharStartOffset = startOffset;
		text.selCharEndOffset = endOffset;

		deleteSelectedText();
		insert(input, startLine, startOffset);
	}

	/**
	 * Sets the component boundaries.
	 * 
	 * @param newx
	 * @param newy
	 * @param newwidth
	 * @param newheight
	 */
	public void setBounds(int newx, int newy, int newwidth, int newheight) {
		int oldWidth = getWidth();
		super.setBounds(newx, newy, newwidth, newheight);

		// Wrapped lines are re-split only when the width really changed and is positive.
		if (wordwrap && oldWidth != getWidth() && getWidth() > 0) {
			text.estimateWordwrapSplit();
		}

		// Runs a caret scroll that was deferred while the editor had no size.
		if (tryToscroll) {
			cursorVisibleCheck(true);
		}
		
		if(!inViewport ) {
			Rectangle visible = getVisibleRect();
			int fontHeight = font.getHeight();
			int textHeight = (wordwrap ? text.getWordwrapNumberOfLines() : text.getNumberOfLines()) * fontHeight;
			// When the text no longer fills the view, yOffset is pulled back so no space is left
			// below it.
			if(visible.height + yOffset > textHeight) {
				yOffset = Math.max(0, textHeight - visible.height);
				
			}
            
			Recycler.recycle(visible);
		}
	}

	/**
	 * Inserts the specified string at the given line position. Nothing is
	 * done if currentLine or currentPos are inappropriate values.
	 * 
	 * @param str
	 *            the string to insert.
	 * 
	 * @param currentLine
	 *            the line to insert at.
	 * @param currentPos
	 *            the offset to insert at.
	 */
	public void insert(String str, int currentLine, int currentPos) {
		if (!isValid(str)) {
			return;
		}
		
		int numberOfLines = text.getNumberOfLines();
		// Nothing happens for an empty string or a position outside the text.
		if (currentLine >= numberOfLines || currentLine < 0 || str == null || str.length() == 0) {
			return;
		}

		char[] line = text.getLineChars(currentLine);

		if (line == null || line.length < currentPos || currentPos < 0) {
			return;
		}

		// Any selection is dropped, not replaced.
		deselect();

		if (limitLength >= 0) {
			str = trimTextToCharCount(str);
			if (str == null) {
				return;
			}
		}

		int oldCurrentLine = text.getCurrentLineNumber();
		int oldPos = text.getCursorOffset();
		buf.setLength(0);
		buf.append(line);
		buf.insert(currentPos, str.toCharArray());
		if (isSingleLine()) {
			int wEnd = buf.indexOf('\n');
			int rEnd = buf.indexOf('\r');
			wEnd = (wEnd < 0 || (rEnd >= 0 && rEnd < wEnd)) ? rEnd : wEnd;
			workingLine.setLength(0);
			if (wEnd < 0) {
				workingLine.append(buf.getValue());
			} else {
				workingLine.append(buf.charsubstring(0, wEnd));
				if (limitLength >= 0) {
					charCount -= buf.length() - wEnd;
				}
			}
			text.setCurrentLineChars(workingLine.getValue());

			text.setCursorOffset(Math.min(oldPos, workingLine.length()));
		} else {
			// The modified line is re-split after currentLine, and the original at currentLine is
			// then removed.
			parseTextForNewLine(buf.getValue(), currentLine);
			text.removeLine(currentLine);
			// An insertion above the caret line shifts that line down by the number of added
			// lines.
			if (currentLine < oldCurrentLine) {
				int nuofLinesDiff = text.getNumberOfLines() - numberOfLines;
				text.setCurrentLine(oldCurrentLine + nuofLinesDiff);
			} 
			
			// On the caret line the caret keeps its offset, clamped to the new first line.
			if (currentLine == oldCurrentLine) {
				text.setCurrentLine(oldCurrentLine);
				workingLine.setLength(0);
				workingLine.append(text.getCurrentLineChars());
				currentPos = Math.min(oldPos, workingLine.length());
				text.setCursorOffset(currentPos);
			}
		}

		fireChangeEvent();
	}

	/**
	 * Replaces the selected text with the specified string.
	 * 
	 * @param str
	 *            the non-null string to insert.
	 */
	public void replaceSelection(String str) {
		if (!isSelecting()) {
			return;
		}
		int start = getSelectionStart();
		int end = getSelectionEnd();
		// The insertion point is the first line of the selection.
		int startIndex = Math.min(start, end);
		int cStart;
		if (start > end) {
			cStart = getSelectionCharEndOffset();
		} else {
			cStart = getSelectionCharStartOffset();
		}

		deleteSelectedText();
		insert(str, startIndex, cStart);
	}

	/*
	 * Moves the caret to the given possition. If the possition is invalid
	 * either set last line or first possition
	 */
	private void setNewCursorPosition(int currentLineNum, int newOff, boolean changeLine, boolean select) {
		int oldPosition = text.getCursorOffset();
		int oldLine = text.getCurrentLineNumber();

		int maxLineNum = text.getNumberOfLines() - 1;

		// The line is clamped to [0, last line].
		currentLineNum = currentLineNum < 0 ? 0 : currentLineNum;
		currentLineNum = currentLineNum > maxLineNum ? maxLineNum : currentLineNum;

		// With changeLine false the current line is kept and only the offset changes.
		if (changeLine) {
			text.setCurrentLine(currentLineNum);
			workingLine.setLength(0);
			workingLine.append(text.getCurrentLineChars());
		}

		// maxLineNum now holds the caret offset, clamped to [0, line length].
		maxLineNum = newOff > workingLine.length() ? workingLine.length() : newOff;
		maxLineNum = maxLineNum < 0 ? 0 : maxLineNum;

		text.setCursorOffset(maxLineNum);

		fireCursorMove(oldLine, oldPosition, currentLineNum, maxLineNum);

		if (select) {
			select();
		}

		cursorVisibleCheck(false);
	}

	/**
	 * Adds the specified caret listener to receive caret-move events from this
	 * component. If l is null, no exception is thrown and no action is
	 * performed.
	 * 
	 * @param l
	 *            the caret listener.
	 */
	public void addCursorListener(CursorListener l) {
		listenerList.add((cursorListenerClass == null ? (cursorListenerClass = classForName("com.zalnoren.mgui.event.CursorListener")) : cursorListenerClass), l);
		// The flag lets fireCursorMove and deleteSelectedText skip character counting while no
		// cursor listener exists.
		thereIsCursorListenr = true;
	}

	/**
	 * Removes the specified caret listener so that it no longer receives
	 * caret-move events from this component. This method performs no function,
	 * nor does it throw an exception, if the listener specified by the argument
	 * was not previously added.
	 * <p>
	 * If listener l is null, no exception is thrown and no action is performed.
	 * 
	 * @param l
	 *            the caret listener.
	 */
	public void removeCursorListener(CursorListener l) {
		listenerList.remove((cursorListenerClass == null ? (cursorListenerClass = classForName("com.zalnoren.mgui.event.CursorListener")) : cursorListenerClass), l);
		if (listenerList.getListenerCount(cursorListenerClass == null ? (cursorListenerClass = classForName("com.zalnoren.mgui.event.CursorListener")) : cursorListenerClass) == 0) {
			thereIsCursorListenr = false;
		}
	}

	/**
	 * Notifies all caret listeners that the caret is changed.
	 * 
	 * @param oldLine
	 * @param oldPos
	 * @param newLine
	 * @param newPos
	 */
	protected void fireCursorMove(int oldLine, int oldPos, int newLine, int newPos) {
		// oldCurrentLine is recorded even without listeners, because cursorVisibleCheck repaints
		// the rows between it and the caret line.
		oldCurrentLine = oldLine;
		// Without listeners the character distance is not computed at all.
		if (!thereIsCursorListenr) {
			return;
		}

		int charCount = 0;
		int lineLength = lineSeparator.length();
		if (oldLine == newLine) {
			// On one line the distance is the offset difference.
			charCount += Math.abs(oldPos - newPos);
		} else {
			// order the positions so the lines are walked forward
			int end = oldLine;
			int start = newLine;
			int fromPos = oldPos;
			int toPos = newPos;
			if (end > start) {
				int temp = end;
				end = start;
				start = temp;
				temp = fromPos;
				fromPos = toPos;
				toPos = temp;
			}

			// Across lines the distance is the rest of the earlier line, then each full line in
			// between plus a separator, then the offset on the later line.
			charCount += text.getLineChars(end).length - fromPos + lineLength;
			end++;
			char[] c;
			while (end < start) {
				c = text.getLineChars(end);
				if (c != null) {
					charCount += c.length + lineLength;
				}
				end++;
			}
			charCount += toPos;
		}
		fireCursorMove(oldLine, oldPos, newLine, newPos, charCount);
	}

	protected void fireCursorMove(int oldLine, int oldPos, int newLine, int newPos, int charCount) {
		CursorEvent e = new CursorEvent(this, oldLine, oldPos, newLine, newPos, charCount);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == (cursorListenerClass == null ? (cursorListenerClass = classForName("com.zalnoren.mgui.event.CursorListener")) : cursorListenerClass)) {
				try {
					((CursorListener) listeners[i + 1]).cursorMoved(e);
				} catch (Throwable exc) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", exc);
					}
				}
			}
		}
	}

	/**
	 * Deletes the selected text and returns the deleted chars count.
	 */
	public int deleteSelectedText() {
		if (!text.isSelecting()) {
			return 0;
		}
		int selectionStart = text.getSelectionStart();
		int selectionEnd = text.getSelectionEnd();

		int selCharStartOffset = text.getSelectionCharStartOffset();
		int selCharEndOffset = text.getSelectionCharEndOffset();

		// The selection is cleared first; its bounds are kept in locals.
		text.deselect();

		int tempPos;
		// The selection may run backwards. It is ordered so start comes before end, and the
		// offsets are swapped with the lines.
		if (selectionStart > selectionEnd) {
			tempPos = selectionStart;
			selectionStart = selectionEnd;
			selectionEnd = tempPos;

			tempPos = selCharStartOffset;
			selCharStartOffset = selCharEndOffset;
			selCharEndOffset = tempPos;
		} else if (selectionStart == selectionEnd && selCharStartOffset > selCharEndOffset) {
			tempPos = selCharStartOffset;
			selCharStartOffset = selCharEndOffset;
			selCharEndOffset = tempPos;
		}
		int charCount = 0;
		// The deleted count is computed only when a cursor listener or a length limit needs it;
		// otherwise 0 is returned.
		if (thereIsCursorListenr || limitLength >= 0) {
			int i = selectionStart;
			int end = selectionEnd;

			int lineLength = lineSeparator.length();

			if (i == end) {
				charCount += Math.abs(selCharStartOffset - selCharEndOffset);
			} else {
				// Each crossed line break counts lineSeparator.length(). Take lines "hello" and
				// "world", a selection from (0, 2) to (1, 3) and a one-character separator: the
				// count is 5 - 2 + 1 + 3 = 7, which is "llo", the break and "wor".
				charCount += text.getLineChars(i).length - selCharStartOffset + lineLength;
				i++;
				char[] c;
				while (i < end) {
					c = text.getLineChars(i);
					if (c != null) {
						charCount += c.length + lineLength;
					}
					i++;
				}
				charCount += selCharEndOffset;
			}
		}

		char[] lastLine = text.getLineChars(selectionEnd);
		// The start line keeps the part before the selection and gets the end line's part after
		// it. In the example above, "he" + "ld" gives "held", which is 2 + 5 - 3 = 4 chars.
		char[] value = new char[selCharStartOffset + lastLine.length - selCharEndOffset];

		char[] firstLine = text.getLineChars(selectionStart);

		System.arraycopy(firstLine, 0, value, 0, selCharStartOffset);

		System.arraycopy(lastLine, selCharEndOffset, value, selCharStartOffset, lastLine.length - selCharEndOffset);

		text.setLineCharsAt(value, selectionStart);

		text.setCurrentLine(selectionStart);
		text.setCursorOffset(selCharStartOffset);

		workingLine.setLength(0);
		workingLine.append(text.getCurrentLineChars());

		// The lines after the start line are removed only after the joined line has been written
		// back.
		if (selectionStart != selectionEnd) {
			text.removeLines(selectionStart + 1, selectionEnd);
		}

		int fontHeight = font.getHeight();
		int startY = selectionStart * fontHeight;
		int height = (selectionEnd - selectionStart + 1) * fontHeight;

		int x = 0;
		int width = getWidth();

		// Lines below the deletion move up, so everything from the start row to the bottom is
		// repainted.
		repaint(x, startY, width, getHeight() - startY);
		if (limitLength >= 0) {
			// The count never goes below zero.
			this.charCount = Math.max(0, this.charCount - charCount);
		}
		return charCount;
	}

	/**
	 * Returns the model for the text.
	 * 
	 * @return <code>Text</code> model
	 * 
	 */
	public Text getTextList() {
		return text;
	}

	/**
	 * Removes all lines from the given range inclusive.
	 * 
	 * @param fromLine
	 * @param toLine
	 */
	public void removeLines(int fromLine, int toLine) {
		if (fromLine > toLine) {
			return;
		}

		int currentLine = text.getCurrentLineNumber();
		text.removeLines(fromLine, toLine);
		if (currentLine >= fromLine) {
			if (currentLine <= toLine) {
				setNewCursorPosition(getNumberOfLines(), 0, true, false);
			} else {
				text.setCurrentLine(currentLine - (toLine - fromLine + 1));
			}
		}
	}

	/**
	 * Returns the SHOWING tabbed width of the char array up to the char
	 * caret position.
	 * 
	 * @param value
	 *            char[]
	 * @param caretCharPosition
	 *            int
	 * @return int
	 */
	public int getTabbedTextWidth(char[] value, int caretCharPosition) {
		return text.getTabbedTextWidth(value, caretCharPosition);
	}

	protected void estimateMaxLength() {
		text.estimateMaxLength();
	}

	/**
	 * Cuts the given chars at the first new line character. With a limit, the chars cut off are
	 * taken back from charCount, which counted the whole input.
	 * 
	 * @param input
	 *            - the input chars.
	 * 
	 * @return the chars before the first new line.
	 */
	protected char[] checkedString(char[] input) {
		int newLineIndex = -1;
		for (int i = 0; i < input.length; i++) {
			if (input[i] == '\n' || input[i] == '\r') {
				newLineIndex = i;
				break;
			}
		}

		// The same array is returned when it has no break; "ab", LF, "cd" gives "ab".
		if (newLineIndex < 0) {
			return input;
		}

		if (limitLength >= 0) {
			charCount -= input.length - newLineIndex;
		}
		char[] temp = new char[newLineIndex];

		System.arraycopy(input, 0, temp, 0, newLineIndex);

		return temp;
	}

	/**
	 * Prepares the Editor to be disposed.
	 */
	public void dispose() {
		// Repeated calls do nothing.
		if (!isDisposed()) {
			text.removeAllLines();
			if (tempInsets != null) {
				Recycler.recycle(tempInsets);
			}
			super.dispose();
		}
	}

	public int getCharCount() {
		return getCharCount(lineSeparator.length());
	}

	public int getCharCount(int lineSeparatorLength) {
		return text.getCharCount(lineSeparatorLength);
	}

	protected boolean isValid(String str) {
		// null and every mode but 2 accept any string.
		if (str == null || inputSelectableMode != 2) {
			return true;
		}
		int len = str.length();
		for (int i = 0; i < len; i++) {
			if (!isValid(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	protected boolean isValid(char charAt) {
		for (int i = 0; i < numbers.length; i++) {
			if (numbers[i] == charAt) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @see com.zalnoren.mgui.PComponent#setInputSelectableValue(java.lang.Object)
	 */
	public void setInputSelectableValue(Object value) {
		setText(value.toString());
	}

	/**
	 * 
	 * @see com.zalnoren.mgui.PComponent#getInputSelectableValue()
	 */
	public Object getInputSelectableValue() {
		if (inputSelectableMode == 1 || inputSelectableMode == 8) {
			return getText();
		}
		return new Integer(LookAndFeel.getInt(getText(), -1));
	}

	/**
	 * Sets the input selectable mode to the component. Only the text,
	 * multiline and digits modes are accepted.
	 */
	public void setInputSelectableMode(int InputSelectableMode) {
		// Other modes are ignored.
		if(InputSelectableMode != 1 
				&& InputSelectableMode != 8
				&& InputSelectableMode != 2) {
			return;
		}
		
		super.setInputSelectableMode(InputSelectableMode);
	}

	public String getEmptyText() {
		return emptyText;
	}

	public void setEmptyText(String str) {
		// Compared by reference; repaints only while the text is empty.
		if (emptyText != str) {
			emptyText = str;
			if (text != null && text.isEmpty()) {
				repaint();
			}
		}
	}

	public Color getEmptyTextColor() {
		return emptyTextColor;
	}

	public void setEmptyTextColor(Color color) {
		if (emptyTextColor != color) {
			emptyTextColor = color;
			if (text != null && text.isEmpty()) {
				repaint();
			}
		}
	}

	/**
	 * Processes mouse events occurring on this component by dispatching them to
	 * any registered MouseListener objects.
	 * 
	 * @param e
	 *            the MouseEvent
	 * @see com.zalnoren.mgui.event.MouseListener
	 */
	protected void processMouseEvent(MouseEvent e) {
		int eID = e.getID();
		// A pending popup trigger first moves the caret to where it was raised, without selecting.
		if (popupTrigger && eID == MouseEvent.MOUSE_RELEASED) {
			mouseAction(popupTriggerLocation.x, popupTriggerLocation.y, false);
			popupTrigger = false;
		}
		super.processMouseEvent(e);
		if (!e.isConsumed() && eID == MouseEvent.MOUSE_PRESSED && (PComponent.FOCUS_REREQUEST_ENABLED || !hasFocus()) && isEnabled()) {
			requestFocus(false, PComponent.FOCUS_REREQUEST_ENABLED);
			// Consume the event if user does not select text and it is not
			// empty
			int selectionStart = this.text.getSelectionStart();
			int selectionEnd = this.text.getSelectionEnd();
			int selectionCharEndOffset = this.text.getSelectionCharEndOffset();
			int selectionCharStartOffset = this.text.getSelectionCharStartOffset();
			
			if ((this.text.isSelecting() && selectionCharEndOffset != selectionCharStartOffset) && selectionStart == selectionEnd  || (selectionCharEndOffset == selectionCharStartOffset && selectionEnd != selectionStart)) {
				e.consume();
			}
		}
		if ((getRedirectInput() == null) && !e.isConsumed() && isEnabled() && eID == MouseEvent.MOUSE_PRESSED) {
			int x = e.getX(), y = e.getY(), count = e.getClickCount();
			// Click counts cycle through 1 to 3, so 4 acts like 1 and 5 like 2. Only a count of 1
			// places the caret, with shift passed as extendSelection.
			count = ((count - 1) % 3) + 1;
			if (count < 3) {
				if (count < 2) {
					mouseAction(x, y, e.isShiftDown());
					e.consume();
				}
			}
		}
	}

	/**
	 * Processes mouse movement events occurring on this component by
	 * dispatching them to any registered MouseMotionListener objects.
	 * 
	 * @param e
	 *            the MouseEvent
	 * @see com.zalnoren.mgui.event.MouseMotionListener
	 */
	public void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
		if ((getRedirectInput() == null) && e.getID() == MouseEvent.MOUSE_DRAGGED && !e.isConsumed() && PGUIUtilities.isLeftMouseButton(e) && isEnabled()) {
			if (popupTrigger) {
				mouseAction(popupTriggerLocation.x, popupTriggerLocation.y, false);
				popupTrigger = false;
			}
			// Dragging with the left button moves the caret with extendSelection set.
			mouseAction(e.getX(), e.getY(), true);
			e.consume();
		}
	}

	public boolean isOpaque() {
		return true;
	}

	public int getLimitLength() {
		return limitLength;
	}

	public void setLimitLength(int limitLength) {
		if (this.limitLength != limitLength) {
			this.limitLength = limitLength;
			String str = getText();
			charCount = str.length();
			// a negative limit means no limit
			if (this.limitLength >= 0 && str.length() > this.limitLength) {
				str = str.substring(0, this.limitLength);
				setText(str);
			}
		}
	}

	private String trimTextToCharCount(String str) {
		// Returns null when the limit is already reached. Otherwise the string is cut to the room
		// left and charCount is advanced, so limit 10, count 7 and "abcdef" give "abc" and count
		// 10. Each character counts 1, break characters included.
		if (charCount >= limitLength) {
			return null;
		}
		int len = str.length();
		if (charCount + len > limitLength) {
			str = str.substring(0, limitLength - charCount);
			charCount = limitLength;
		} else {
			charCount += len;
		}
		return str;
	}

	public void setNonEditableCursorVisible(boolean visible) {
		if (nonEditableCursorVisible != visible) {
			nonEditableCursorVisible = visible;
			repaint();
		}
	}

	public boolean isNonEditableCursorVisible() {
		return nonEditableCursorVisible;
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// The checked exception becomes an error so the lazy lookups need no try blocks.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
