package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.TextImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.settings.ColorPanel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Text node used by the renderer for laying out, painting and selecting text.
 */
public class HTMLText extends TextImpl implements Text, HTMLRenderingElement, HTMLElementInBody {

	public static String className = "HTMLText";

	// CSS values for text decoration and styling
	public static final String HTMLTEXT_NORMAL = "normal";
	public static final String HTMLTEXT_BOLD = "bold";
	public static final String HTMLTEXT_ITALIC = "italic";
	public static final String HTMLTEXT_NOWRAP = "nowrap";
	public static final String HTMLTEXT_NONE = "none";
	public static final String HTMLTEXT_UNDERLINE = "underline";
	public static final String HTMLTEXT_OVERLINE = "overline";
	public static final String HTMLTEXT_LINE_THROUGH = "line-through";
	public static final String HTMLTEXT_SUB = "sub";
	public static final String HTMLTEXT_SUBSCRIPT = "subscript";
	public static final String HTMLTEXT_SUPER = "super";
	public static final String HTMLTEXT_SUPERSCRIPT = "superscript";
	public static final String HTMLTEXT_UPPERCASE = "uppercase";
	public static final String HTMLTEXT_LOWERCASE = "lowercase";
	public static final String HTMLTEXT_SMALL_CAPS = "small-caps";

	public static final boolean QUOTES_DEBUG = Boolean.getBoolean("browser.quotes.debug"); //$NON-NLS-1$

	/** Constants for the array of rectangles */
	private static final int RECT_X = 0;
	private static final int RECT_Y = 1;
	private static final int RECT_W = 2;
	private static final int RECT_I = 3;

	/** Font and color of the current text element. */
	private Font iFont = null;
	private Color iColor = null;

	/** Array with the onscreen rectangles of this text. */
	private int rects[];

	/** The minimal width of a single text row in this text element. */
	private int minWidth = -1;

	/** The char index in the text where the selection starts. */
	private int selectionStartChar = 0;

	/** The char index in the text where the selection ends. */
	private int selectionEndChar = 0;

	/** Flags: decorations, nowrap, scripting type, in anchor etc. */
	private int iFlags = 0;

	/** The height of the font for this text element */
	private int fontHeight = 0;

	/**
	 * Scale factors in percent: the low 16 bits hold the general scale, the
	 * high bits the text-only scale. Both default to 100.
	 */
	private int scaleFactors = 6553700;

	/**
	 * The decoration for all texts in the anchor ( see HTMLAnchorElementImpl for
	 * details). It is a value with the same format as the styling decoration.
	 */
	private int defaultLinkDecoration;

	private boolean isSpaceText;

	/** This is a testing code for text in browser */
	static boolean BROWSER_RENDER_TEXT_BOUNDS_VISIBLE = false;
	static Color BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.green;
	static {
		// Any failure while reading the properties only prints a stack trace. A color name outside
		// this list keeps the default green.
		try {
			if (Boolean.getBoolean("browser.render.text.bounds.visible")) { //$NON-NLS-1$
				BROWSER_RENDER_TEXT_BOUNDS_VISIBLE = true;
				String str = System.getProperty("browser.render.text.bounds.color"); //$NON-NLS-1$
				if (str != null) {
					str = str.toLowerCase();
					if (str.equals("white")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.white;
					} else if (str.equals("lightgray")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.lightGray;
					} else if (str.equals("gray")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.gray;
					} else if (str.equals("darkgray")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.darkGray;
					} else if (str.equals("black")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.black;
					} else if (str.equals("red")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.red;
					} else if (str.equals("pink")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.pink;
					} else if (str.equals("orange")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.orange;
					} else if (str.equals("yellow")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.yellow;
					} else if (str.equals("green")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.green;
					} else if (str.equals("magenta")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.magenta;
					} else if (str.equals("cyan")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.cyan;
					} else if (str.equals("blue")) { //$NON-NLS-1$
						BROWSER_RENDER_TEXT_BOUNDS_COLOR = Color.blue;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static Node getInstance(char[] aTheText, boolean fromAnchorChild) {
		HTMLText newTextNode = new HTMLText();
		newTextNode.construct(aTheText, fromAnchorChild);
		return newTextNode;
	}

	public void construct(char[] aTheText, boolean fromAnchorChild) {
		theText = aTheText;
		rects = PoolManager.getInt4Array();
		setInAnchor(fromAnchorChild);
		// A text of exactly one space is marked so that layout can skip it next to floats and drop
		// it where it would wrap.
		if ((theText.length == 1) && (theText[0] == ' ')) {
			isSpaceText = true;
			if (HTMLParser.SPACE_DEBUG) {
				System.out.println("!!!>> creating One-Space text");
			}
		}
	}

	public void resetObject() {
		// rects, the font and the text itself are not reset here.
		minWidth = -1;
		selectionStartChar = 0;
		selectionEndChar = 0;
		iFlags = 0;
		fontHeight = 0;
	}

	public void destroyed() {
		// Only a 4-int array came from the pool, so only such an array is recycled. A longer array
		// is left to the garbage collector.
		if ((rects != null) && (rects.length == 4)) {
			PoolManager.recycleInt4Array(rects);
		}
		iFont = null;
		rects = null;
		iColor = null;
		theText = null;
		super.destroyed();
	}

	/**
	 * Reloads color, font and text styles from the parent element. Returns true
	 * if the font changed.
	 */
	protected boolean loadStyleProperties() {
		boolean needFullRenderUpdate = false;
		HTMLElementImpl parentBlockElement = (HTMLElementImpl) getParentNode();
		if (parentBlockElement != null) {
			Object style = null;
			// The walk goes up to the nearest anchor ancestor. Without one, defaultLinkDecoration
			// keeps its previous value.
			if (getInAnchor()) { // get the <A> element style
				Node parent = parentBlockElement;
				while ((parent != null) && !(parent instanceof HTMLAnchorElementImpl)) {
					parent = parent.getParentNode();
				}
				if (parent != null) {
					defaultLinkDecoration = ((HTMLAnchorElementImpl) parent).getCurrentAnchorStyle();
				}
			}
			iColor = BrowserUtils.getColor(parentBlockElement.getCSSPropertyValue(18201026));

			String styleValue = parentBlockElement.getCSSPropertyValue(12602532);
			if (styleValue.length() != 0) {
				if (styleValue.equals(HTMLTEXT_UPPERCASE)) {
					// This rewrites theText in place, so the original case is lost. Switching back
					// to another transform cannot restore it.
					setToUpperLowerCase(true);
				} else if (styleValue.equals(HTMLTEXT_LOWERCASE)) {
					setToUpperLowerCase(false);
				}
			}

			styleValue = parentBlockElement.getCSSPropertyValue(19942414);
			if (styleValue.length() != 0) {
				if (styleValue.equals(HTMLTEXT_SMALL_CAPS)) {
					setToUpperLowerCase(true);
				}
			}

			if (QUOTES_DEBUG) {
				if (parentBlockElement != null) {
					if (((NodeImpl) parentBlockElement).getParentNode() == null) {
						System.out.println("NO PARENT NODE for " + parentBlockElement + " at "+ this);					
					}
				}
			}
			
			String theFont = parentBlockElement.getCSSPropertyValueOfFontFamily();

			int theStyle = Font.PLAIN;
			styleValue = parentBlockElement.getCSSPropertyValue(4798222);
			if (styleValue.length() != 0 && !styleValue.equals(HTMLTEXT_NORMAL)) {
				// Style bits: 2 for italic and 1 for bold, so bold italic is 3.
				theStyle += Font.ITALIC; // italic
			}
			styleValue = parentBlockElement.getCSSPropertyValue(20657358);
			if (styleValue.length() != 0 && BrowserUtils.isBold(styleValue, parentBlockElement)) {
				theStyle++; // bold
			}
			int theSize = parentBlockElement.getCSSPropertyValueOfFontSize();
			// scaleFactors defaults to (100 << 16) | 100 = 6553700. With a font size of 16, a
			// general scale of 150 and a text-only scale of 100, this gives 16*150/100 = 24 and
			// then 24*100/100 = 24.
			theSize = theSize * (scaleFactors&0xffff)/100; // size in percent
			theSize = theSize * ((scaleFactors&0x7fff0000) >> 16)/100; // special text
			                                                           // scale

			if (iFont != null) {
				// On the first load iFont is null, so the method reports no font change.
				needFullRenderUpdate = (iFont.getSize() != theSize) || (iFont.getStyle() != theStyle) || (!iFont.getName().equals(theFont));
			}
			iFont = BrowserUtils.getFont(theFont, theStyle, theSize);
			if (iFont != null) {
				fontHeight = iFont.getAscent() + iFont.getDescent();
			}

			// All decoration bits are cleared before the value is parsed again, so a decoration
			// removed from the style does not linger.
			setTextDocationNone(false);
			setTextDocationUnderline(false);
			setTextDocationLineThrough(false);
			setTextDocationOverline(false);
			styleValue = parentBlockElement.getCSSPropertyValueOfTextDecoration();
			if (styleValue.length() != 0) {
				if (styleValue.indexOf(" ") != -1) { //$NON-NLS-1$
					String[] styles = BrowserUtils.parseStrings(styleValue);
					for (int i = 0; i < styles.length; i++) {
						if (styles[i].equals(HTMLTEXT_NONE)) {
							setTextDocationNone(true);
						} else if (styles[i].equals(HTMLTEXT_UNDERLINE)) {
							setTextDocationUnderline(true);
						} else if (styles[i].equals(HTMLTEXT_LINE_THROUGH)) {
							setTextDocationLineThrough(true);
						} else if (styles[i].equals(HTMLTEXT_OVERLINE)) {
							setTextDocationOverline(true);
						}
					}
				} else {
					if (styleValue.equals(HTMLTEXT_NONE)) {
						setTextDocationNone(true);
					} else if (styleValue.equals(HTMLTEXT_UNDERLINE)) {
						setTextDocationUnderline(true);
					} else if (styleValue.equals(HTMLTEXT_LINE_THROUGH)) {
						setTextDocationLineThrough(true);
					} else if (styleValue.equals(HTMLTEXT_OVERLINE)) {
						setTextDocationOverline(true);
					}
				}
			}
			styleValue = parentBlockElement.getCSSPropertyValue(4988935);
			if (styleValue.length() != 0) {
				setNoWrap(styleValue.equals(HTMLTEXT_NOWRAP));
			}
			
			styleValue = parentBlockElement.getCSSPropertyValue(224);
			if (styleValue.length() != 0) {
				if (styleValue.equals(HTMLTEXT_SUBSCRIPT)) {
					setScriptingType(1);
				}
				if (styleValue.equals(HTMLTEXT_SUPERSCRIPT)) {
					setScriptingType(2);
				}
			}				
			
			styleValue = parentBlockElement.getCSSPropertyValue(14011748);
			if (styleValue.length() != 0) {
				if (styleValue.equals(HTMLTEXT_SUB)
						|| styleValue.equals(HTMLTEXT_SUBSCRIPT)) {
					setScriptingType(1);
				}
				// The second property is read after the first, so its sub or super value overrides
				// the one set above.
				if (styleValue.equals(HTMLTEXT_SUPER)
						|| styleValue.equals(HTMLTEXT_SUPERSCRIPT)) {
					setScriptingType(2);
				}
			}
			
		}
		// This also applies when there is no parent at all.
		if (iColor == null) {// no direct style, use the default text color
			iColor = ColorPanel.getTEXT_COLOR(getViewContext());
		}
		return needFullRenderUpdate;
	}

	private void setToUpperLowerCase(boolean toUpperCase) {
		if (toUpperCase) {
			for (int i = 0; i < theText.length; i++) {
				theText[i] = Character.toUpperCase(theText[i]);
			}
		} else {
			for (int i = 0; i < theText.length; i++) {
				theText[i] = Character.toLowerCase(theText[i]);
			}
		}
	}

	public void init() {
		updateFromCSS(null);//we want all style props
		if ((theText.length > 1) && (theText[0] == ' ')) {
			Node currentNode = this;
			Node prevSibling = currentNode.getPreviousSibling();
			do {
				// && binds tighter than ||. The leading space is kept when the previous sibling is
				// non-null and is neither a BR nor a container, or when it is an inline container.
				if (prevSibling != null && !(prevSibling instanceof HTMLBRElementImpl)
						&& !(prevSibling instanceof HTMLContainer) || prevSibling instanceof HTMLContainer
						&& ((HTMLRenderingElement) prevSibling).isDisplayInline()) {
					// inline content precedes this text, keep the leading space
					setOnOneRow(true);
					setInitialized(true);
					return;
				}
				// look at what precedes the parent
				currentNode = currentNode.getParentNode();
				prevSibling = currentNode.getPreviousSibling();
			} while (!(currentNode instanceof HTMLContainer) || ((HTMLRenderingElement) currentNode).isDisplayInline());
			if (HTMLParser.SPACE_DEBUG) {
				System.out.println("trim begining space in text "
						+ new String(theText));
			}
			// No inline content comes before this text inside its block, so the leading space is
			// dropped. Text of length 1 never reaches here, which keeps one-space texts intact.
			char[] trimedArray = new char[theText.length - 1];
			System.arraycopy(theText, 1, trimedArray, 0, trimedArray.length);
			theText = trimedArray;
		}
		setOnOneRow(true);
		setInitialized(true);
	}

	public void alignLastRow(Node aFirstLeftNode, ContainerGeometry geom) {
	}

	public void importIdentsFromParentToChild(ContainerGeometry aParentGeom,
			ContainerGeometry aChildGeom, int aXOff, int aYOff) {
		// do nothing. This element is not container
	}

	public void exportIdentsFromChildToParent(ContainerGeometry aChildGeom,
			ContainerGeometry aParentGeom, int aXOff, int aYOff) {
		// do nothing. This element is not container
	}

	public void layoutElement(ContainerGeometry geom) {
		if (!getInitialized()) {
			return;
		}
		if (!getUpdatedFromCSS()) {
			updateFromCSS(geom);
		}
		
		// A one-space text next to a float is skipped. This return comes before
		// setLayouted(false), so the layouted flag keeps its previous value.
		if (isSpaceText && (geom.getLeftIdentOffset() > 0 || geom.getRightIdentOffset() > 0)) {
			if (HTMLParser.SPACE_DEBUG) {
				System.out.println("!!! float left|right ignores One-SpaceText " + this);
			}
			return;
		}
		
		setLayouted(false);
		setOnOneRow(true);
		int i = 0;
		HTMLDocumentImpl htmlDoc = (HTMLDocumentImpl) getOwnerDocument();

		// nowrap text stays on the current row
		if (getNoWrap() && !(geom.isFixedWidth())) {
			// Nowrap text is placed on the current row whatever its width, unless the container
			// has a fixed width.
			int theWidth = BrowserUtils.computeCharsWidth(iFont, theText, 0, theText.length);

			// add now a rect there
			rects[0 + RECT_X] = geom.getCurrentX();
			rects[0 + RECT_Y] = geom.getCurrentY();
			rects[0 + RECT_W] = theWidth;
			rects[0 + RECT_I] = 0;
			setRectsCount(4);
			geom.goRight(theWidth);
			geom.updateRowHeight(this, 0);
			geom.updateStaticMaxX(geom.getCurrentX());
			geom.updateStaticMaxY(geom.getCurrentY() + fontHeight);
			if (geom.rowFirstNode == null) {
				geom.rowFirstNode = this;
			}
			geom.rowLastNode = this;
			setLayouted(true);
			return;
		}

		// first check if the text could continue on the current row
		int theWidth = BrowserUtils.computeCharsWidth(iFont, theText, 0, theText.length);
		// add now a rect there
		if (!geom.outOfRowWith(theWidth)) {
			rects[i + RECT_X] = geom.getCurrentX();
			rects[i + RECT_Y] = geom.getCurrentY();
			rects[i + RECT_W] = theWidth;
			rects[i + RECT_I] = 0;
			setRectsCount(4);
			geom.goRight(theWidth);
			geom.updateRowHeight(this, 0);
			geom.updateStaticMaxX(geom.getCurrentX());
			geom.updateStaticMaxY(geom.getCurrentY() + fontHeight);
			if (geom.rowFirstNode == null) {
				geom.rowFirstNode = this;
			}
			geom.rowLastNode = this;
			setLayouted(true);
			return;
		}

		// it is out of row .. could continue on the next row
		int beginsAt = 0;
		boolean spaceFound = false;
		if (minWidth == -1) {
			// does not fit on a single line, so compute the widest unbreakable part
			for (int index = 0; index < theText.length; index++) {
				int segmentWidth;
				if (theText[index] == ' ') {
					if (index + 1 < theText.length) {
						// space in the middle of the text
						spaceFound = true;
						continue;
					}
					segmentWidth = BrowserUtils.computeCharsWidth(iFont, theText, beginsAt, theText.length);
				} else if (index + 1 == theText.length) {
					// break at the end
					segmentWidth = BrowserUtils.computeCharsWidth(iFont, theText, beginsAt, theText.length);
				} else {
					if (!spaceFound) {
						// no space found for now, continue loop
						continue;
					}
					segmentWidth = BrowserUtils.computeCharsWidth(iFont, theText, beginsAt, index);
				}
				if (minWidth < segmentWidth) {
					minWidth = segmentWidth;
				}
				beginsAt = index;
				spaceFound = false;
			}
			beginsAt = 0;
			spaceFound = false;
		}

		// now do the real loop
		int rectI = 0;
		boolean firstRow = true;
		boolean rectOpen = false;

		// lets check if the element could fit in the document
		if ((minWidth > geom.getContainerWidth()) && (htmlDoc != null)) {
			if (isSpaceText && HTMLParser.SPACE_DEBUG) {
				System.out.println("!!! resize document for One-SpaceText " + this);
			}
			htmlDoc.setNeedMorePixels(minWidth - geom.getContainerWidth());
			return;
		}

		for (int index = 0; index < theText.length; index++) {
			int segmentWidth;
			if (theText[index] == ' ') {
				if (index + 1 < theText.length) {
					// space in the middle of the text
					spaceFound = true;
					continue;
				}
				segmentWidth = BrowserUtils.computeCharsWidth(iFont, theText, beginsAt, theText.length);
			} else if (index + 1 == theText.length) {
				// break at the end
				segmentWidth = BrowserUtils.computeCharsWidth(iFont, theText, beginsAt, theText.length);
			} else {
				if (!spaceFound) {
					// no space found for now, continue loop
					continue;
				}
				segmentWidth = BrowserUtils.computeCharsWidth(iFont, theText, beginsAt, index);
			}

			// One extra pixel is required between words before a piece still counts as fitting on
			// the row.
			if (geom.outOfRowWith(segmentWidth + 1)) { // one pixel extra between words
				if (isSpaceText) {
					if (HTMLParser.SPACE_DEBUG) {
						System.out.println("!! outOfRow One-SpaceText " + this);
					}
					// A one-space text that would wrap is dropped. It stays unlayouted and is not
					// painted.
					return;
				}
				if (rectOpen == true) { // close the last rectangle
					// The row's width is measured from its start to the current pen position, plus
					// one pixel. A row opened at x=10 and closed with the pen at x=60 gets width
					// 51.
					rects[rectI + RECT_W] = (geom.getCurrentX() - rects[rectI
							+ RECT_X] + 1);
					
					// remember the row so the parent can align it
					geom.textRowToAlign = rectI/4;
					
					rectI += 4;
					// increase rects array
					if (rectI == rects.length) {
						setRectsCount(rects.length * 2);
					}
					rectOpen = false;
				}
				// we add a new line
				if (firstRow == false) {
					setOnOneRow(false);
				}
				
				// goToNewLine
				if ((geom.getLeftIdentOffset() == 0) && (geom.getRightIdentOffset() == 0)) {
					geom.goToNextRow(0, this);
				} else {
					int leftIdentHeight = geom.getLeftIdentHeight();
					int rightIdentHeight = geom.getRightIdentHeight();
					int toIdentBy = 0;
					// it can be -1 (no ident) or definite number
					if (leftIdentHeight != -1) {
						toIdentBy = leftIdentHeight;
					}
					if ((rightIdentHeight != -1)
							&& ((toIdentBy == 0) || (toIdentBy > rightIdentHeight))) {
						toIdentBy = rightIdentHeight;
					}
					if (toIdentBy > 0) {
						geom.goToNextRow(toIdentBy, this);
					}
				}
				
				geom.rowFirstNode = this;
				geom.rowLastNode = this;
			}

			// if not started, start it
			if (rectOpen == false) {
				rects[rectI + RECT_X] = geom.getCurrentX();
				rects[rectI + RECT_Y] = geom.getCurrentY();
				rects[rectI + RECT_I] = beginsAt;
				rectOpen = true;
			}
			
			geom.goRight(segmentWidth);
			geom.updateStaticMaxX(geom.getCurrentX());
			geom.updateRowHeight(this, 0);
			
			firstRow = false;
			beginsAt = index;
			spaceFound = false;
		}
		if (rectOpen == true) { // close the last rectangle
			rects[rectI + RECT_W] = (geom.getCurrentX() - rects[rectI + RECT_X] + 1);
			
			// For wrapped text, the last row is handed to the container for alignment, and the
			// next row's first node becomes the following sibling.
			if (isOnOneRow() == false) {
				geom.lastRowTextNode = this;
				
				geom.rowFirstNode = this.getNextSibling();
			}
		}

		// The static bottom is the last row's top plus the font height.
		geom.updateStaticMaxY(rects[rectI + RECT_Y] + fontHeight);
		// Unused slots from the doubling are cut off, so rects.length / 4 equals the row count.
		if (rects.length > rectI + 4) {
			setRectsCount(rectI + 4);
		}
		
		setLayouted(true);
		if (isSpaceText && HTMLParser.SPACE_DEBUG) {
			System.out.println("3 layouted One-SpaceText " + this);
		}
	}

	public org.w3c.dom.Node tryLayoutInSameSize() {
		// do nothing here
		return null;
	}

	/**
	 * Paints this text with its selection and decorations.
	 * 
	 * @param g
	 *            the graphics object for this element.
	 * @param clip
	 *            the clipped area
	 */
	public void paintElement(Graphics g, Rectangle clip) {

		if (!getInitialized()) {
			return;
		}

		if (!isLayouted()) {
			return;
		}

		if (!getDisplayType()) {
			return;
		}

		if (!getVisibilityType()) {
			return;
		}

		g.setFont(iFont);
		int fontAscent = iFont.getAscent();
		int fontDescent = iFont.getDescent();

		int selStartCharLocal = selectionStartChar;
		int selEndCharLocal = selectionEndChar;
		int index = 0;
		int x = rects[0 + RECT_X];
		int y = rects[0 + RECT_Y];
		int len;

		// Text on one row is painted as up to three runs: before the selection in the text color,
		// the selection in white on blue, and after the selection in the text color again.
		if (isOnOneRow()) {
			// paint in one line
			if (BROWSER_RENDER_TEXT_BOUNDS_VISIBLE) {
				g.setColor(BROWSER_RENDER_TEXT_BOUNDS_COLOR);
				g.drawRect(rects[0 + RECT_X], rects[0 + RECT_Y], rects[0 + RECT_W], fontHeight);
			}
			if (hasSelection()) {
				// draw with selection
				if (selStartCharLocal != 0) {
					// When the selection starts at char 0 there is no run before it.
					len = BrowserUtils.computeCharsWidth(iFont, theText, 0, 
							selStartCharLocal);

					g.setColor(iColor);
					g.drawChars(theText, 0, selStartCharLocal, x, y + fontAscent);
					drawTextLines(g, x, y, fontAscent, fontDescent, len);
					x += len;
				}
				len = BrowserUtils.computeCharsWidth(iFont, theText, selStartCharLocal, 
						selEndCharLocal);
				g.setColor(Color.blue);
				g.fillRect(x, y, len, fontAscent + fontDescent);
				g.setColor(Color.white);
				g.drawChars(theText, selStartCharLocal, selEndCharLocal - selStartCharLocal, x,
						y + fontAscent);
				drawTextLines(g, x, y, fontAscent, fontDescent, len);
				x += len;
				if (selEndCharLocal != theText.length) {
					len = BrowserUtils.computeCharsWidth(iFont, theText, selEndCharLocal, 
							theText.length);
					g.setColor(iColor);
					g.drawChars(theText, selEndCharLocal, theText.length - selEndCharLocal, x, y
							+ fontAscent);
					drawTextLines(g, x, y, fontAscent, fontDescent, len);
				}
			} else {
				g.setColor(iColor);
				g.drawChars(theText, index, theText.length, x, y + fontAscent);
				drawTextLines(g, x, y, fontAscent, fontDescent, rects[0 + RECT_W]);
			}
		} else {
			// paint on multiple lines
			int rectI = 0;
			boolean hasSelectionTag = false;
			int rectX = 0;
			int rectY = 0;
			int rectWidth = 0;
			int currentRectLength = 0;
			index = 0;
			len = 0;
			hasSelectionTag = false;

			for (rectI = 0; rectI < rects.length; rectI += 4) {
				rectX = rects[rectI + RECT_X];
				rectY = rects[rectI + RECT_Y];
				rectWidth = rects[rectI + RECT_W];
				index = rects[rectI + RECT_I];

				if (rectI + 4 == rects.length) {
					// last rect
					currentRectLength = theText.length - index;
				} else {
					// The characters drawn on this row run from its start index up to the next
					// row's start index; on the last row they run to the end of the text.
					currentRectLength = rects[rectI + 4 + RECT_I] - index;
				}
				
				if (hasSelection()) {
					// selection starts and ends inside this rect
					if ((selStartCharLocal >= index) && (selStartCharLocal <= index + currentRectLength) && 
							(selEndCharLocal >= index) && (selEndCharLocal <= index + currentRectLength)) {
							// draw current rect only partially
							if (selStartCharLocal != index) {
								// draw a portion before the real text
								len = BrowserUtils.computeCharsWidth(iFont, theText, index, 
										selStartCharLocal);
								g.setColor(iColor);
								g.drawChars(theText, index, selStartCharLocal - index, rectX, rectY
										+ fontAscent);
								drawTextLines(g, rectX, rectY, fontAscent, fontDescent, len);
								rectX += len;
							}
							len = BrowserUtils.computeCharsWidth(iFont, theText, selStartCharLocal, 
									selEndCharLocal);
							g.setColor(Color.blue);
							g.fillRect(rectX, rectY, len, fontAscent + fontDescent);
							g.setColor(Color.white);
							g.drawChars(theText, selStartCharLocal, selEndCharLocal - selStartCharLocal, rectX, rectY + fontAscent);
							drawTextLines(g, rectX, rectY, fontAscent, fontDescent, len);
							rectX += len;
							if (selEndCharLocal != index + currentRectLength) {
								// we have to print also the end
								len = BrowserUtils.computeCharsWidth(iFont, theText, selEndCharLocal, 
										index + currentRectLength);
								g.setColor(iColor);
								g.drawChars(theText, selEndCharLocal, index + currentRectLength - selEndCharLocal,
										rectX, rectY + fontAscent);
								drawTextLines(g, rectX, rectY, fontAscent, fontDescent, len);
							}
					} else if ((selStartCharLocal >= index) && 
							      (selStartCharLocal < index + currentRectLength)) {
							// selection starts inside this rect and continues in the next ones
							if (selStartCharLocal != index) {
								// draw a portion before the real text
								len = BrowserUtils.computeCharsWidth(iFont, theText, index, 
										selStartCharLocal);
								g.setColor(iColor);
								g.drawChars(theText, index, (selStartCharLocal - index), rectX, rectY
										+ fontAscent);
								drawTextLines(g, rectX, rectY, fontAscent, fontDescent, len);
								rectX += len;
							}
							len = BrowserUtils.computeCharsWidth(iFont, theText, selStartCharLocal, 
									index + currentRectLength);
							g.setColor(Color.blue);
							g.fillRect(rectX, rectY, len, fontAscent + fontDescent);
							g.setColor(Color.white);
							g.drawChars(theText, selStartCharLocal, index + currentRectLength
										- selStartCharLocal, rectX, rectY + fontAscent);
							drawTextLines(g, rectX, rectY, fontAscent, fontDescent, len);
							hasSelectionTag = true;
					} else if ((selEndCharLocal >= index)
								&& (selEndCharLocal <= index + currentRectLength)) {
							// selection ends inside this rect
							len = BrowserUtils.computeCharsWidth(iFont, theText, index, 
									selEndCharLocal);
							g.setColor(Color.blue);
							g.fillRect(rectX, rectY, len, fontAscent + fontDescent);
							g.setColor(Color.white);
							g.drawChars(theText, index, selEndCharLocal - index, rectX, rectY
										+ fontAscent);
							drawTextLines(g, rectX, rectY, fontAscent, fontDescent, len);
							rectX += len;
							if (selEndCharLocal != index + currentRectLength) {
								// we have to print also the end
								len = BrowserUtils.computeCharsWidth(iFont, theText, selEndCharLocal, 
										index + currentRectLength);
								g.setColor(iColor);
								g.drawChars(theText, selEndCharLocal, index + currentRectLength
										- selEndCharLocal, rectX, rectY + fontAscent);
								drawTextLines(g, rectX, rectY, fontAscent, fontDescent, len);
							}
							hasSelectionTag = false;
					} else if (hasSelectionTag) {
							len = BrowserUtils.computeCharsWidth(iFont, theText, index, 
									index + currentRectLength);
							g.setColor(Color.blue);
							g.fillRect(rectX, rectY, len, fontAscent + fontDescent);
							g.setColor(Color.white);
							g.drawChars(theText, index, currentRectLength, rectX, rectY+ fontAscent);
							drawTextLines(g, rectX, rectY, fontAscent, fontDescent, len);

					} else {
							g.setColor(iColor);
							g.drawChars(theText, index, currentRectLength, rectX, rectY
									+ fontAscent);
							drawTextLines(g, rectX, rectY, fontAscent, fontDescent, rectWidth);
					}
				} else {

					if (BROWSER_RENDER_TEXT_BOUNDS_VISIBLE) {
						g.setColor(BROWSER_RENDER_TEXT_BOUNDS_COLOR);
						g.drawRect(rectX, rectY, rectWidth, fontHeight);
					}
						// paint one after another
						g.setColor(iColor);
						g.drawChars(theText, index, currentRectLength, rectX, rectY + fontAscent);

						drawTextLines(g, rectX, rectY, fontAscent, fontDescent, rectWidth);

				}
			}// end for
		}
	}

	public void paintDownlineBackgroundColor(Graphics g, Color colorToPaint) {
		// set the color or the whole string
		g.setColor(colorToPaint);
		for (int rectI = 0; rectI < rects.length; rectI += 4) {
			g.fillRect(rects[rectI + RECT_X], rects[rectI + RECT_Y],
					rects[rectI + RECT_W], fontHeight);
		}
	}

	public Image getBackgroundImage() {
		return null;
	}

	public void paintDownlineBackgroundImage(Graphics g, Image imageToPaint,
			Rectangle initialClip) {
		// The current clip is saved and restored after each row was painted under its own clip.
		// Both rectangles go back to the pool.
		Rectangle anotherClip = PoolManager.getRectangle();
		g.getClipBounds(anotherClip);
		Rectangle intClip = PoolManager.getRectangle();
		for (int rectI = 0; rectI < rects.length; rectI += 4) {
			if (BrowserUtils.createIntersection(rects[rectI + RECT_X],
					rects[rectI + RECT_Y], rects[rectI + RECT_W], fontHeight,
					anotherClip, intClip)) {
				g.setClip(intClip.x, intClip.y, intClip.width, intClip.height);

				BrowserUtils.drawTiledImage(g, imageToPaint, intClip, initialClip, "",
						scaleFactors&0xffff);
			}
		}
		PoolManager.recycleRectangle(intClip);
		// back to the defaut clip
		g.setClip(anotherClip.x, anotherClip.y, anotherClip.width, anotherClip.height);
		PoolManager.recycleRectangle(anotherClip);
	}

	private void drawTextLines(Graphics g, int x, int y, int fontAscent, int fontDescent, int size) {
		if (getInAnchor()) { // if we are in an anchor use the styling of the
		// anchor
			// when no explicit styling of <a> is requested
			if (defaultLinkDecoration != -30000) {
				// -30000 marks that no anchor style was read. In that case the anchor text is
				// always underlined (see the else branch). Otherwise bits 2, 4 and 8 pick
				// underline, line-through and overline.
				if ((defaultLinkDecoration & 2) != 0) { // underline
					// With y=10, ascent 12 and descent 4, the underline lies at 10+12+2 = 24 and a
					// line-through at 10+16/2 = 18. Each line covers the pixels x to x+size-1.
					int yPos = y + fontAscent + fontDescent / 2;
					g.drawLine(x, yPos, x + size - 1, yPos);
				}
				if((defaultLinkDecoration & 4) != 0){ // line-through
					int yPos = y + (fontAscent + fontDescent) / 2;
					g.drawLine(x, yPos, x + size - 1, yPos);
				}
				if((defaultLinkDecoration & 8) != 0){ // overline
					int yPos = y;
					g.drawLine(x, yPos, x + size - 1, yPos);
				}
			} else {
				int yPos = y + fontAscent + fontDescent / 2;
				g.drawLine(x, yPos, x + size - 1, yPos);
			}
			if (getTextDecorationUnderline()) {
				int yPos = y + fontAscent + fontDescent / 2;
				g.drawLine(x, yPos, x + size - 1, yPos);
			}
			if (getTextDecorationLineThrough()) {
				int yPos = y + (fontAscent + fontDescent) / 2;
				g.drawLine(x, yPos, x + size - 1, yPos);
			}
			if (getTextDecorationOverline()) {
				int yPos = y;
				g.drawLine(x, yPos, x + size - 1, yPos);
			}
		} else {
			if (getTextDecorationUnderline()) {
				int yPos = y + fontAscent + fontDescent / 2;
				g.drawLine(x, yPos, x + size - 1, yPos);
			}
			if (getTextDecorationLineThrough()) {
				int yPos = y + (fontAscent + fontDescent) / 2;
				g.drawLine(x, yPos, x + size - 1, yPos);
			}
			if (getTextDecorationOverline()) {
				int yPos = y;
				g.drawLine(x, yPos, x + size - 1, yPos);
			}

		}
	}

	/**
	 * Checks if point(x,y) is inside this text element.
	 * 
	 * @param x
	 */
	public boolean isInside(int x, int y) {
		int rectI = 0;
		for (rectI = 0; rectI < rects.length; rectI += 4) {
			// The hit test accepts one pixel past the row width, while isElementInside stops one
			// pixel short of it.
			if ((x >= rects[rectI + RECT_X])
					&& (x <= rects[rectI + RECT_X] + rects[rectI + RECT_W] + 1)
					&& (y >= rects[rectI + RECT_Y])
					&& (y <= rects[rectI + RECT_Y] + fontHeight - 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves all rectangle borders with dx and dy. dx - the horisontal distance
	 * and dy - the vertical distance
	 * 
	 * @param dx
	 * @param dy
	 */
	public void moveElement(int dx, int dy) {
		if ((dx == 0) && (dy == 0)) {
			return;
		}
		moveElement2(dx, dy);
	}

	public void moveElement2(int dx, int dy) {
		for (int rectI = 0; rectI != rects.length; rectI += 4) {
			rects[rectI + RECT_X] += dx;
			rects[rectI + RECT_Y] += dy;
		}
	}

	/**
	 * Moves only one of the rectangle borders - with index i, with dx and dy dx -
	 * the horisontal distance and dy - the vertical distance, i - the index of the
	 * rectangle to be moved.
	 * 
	 * @param dx
	 * @param dy
	 * @param i
	 */
	public void moveElement(int dx, int dy, int i) {
		if ((dx == 0) && (dy == 0)) {
			return;
		}
		// i is a row index, and a row that does not exist is ignored.
		if ((rects.length / 4) > i) {
			rects[i * 4 + RECT_X] += dx;
			rects[i * 4 + RECT_Y] += dy;
		}
	}

	/**
	 * move elements statically or relatively.
	 * 
	 * @param dx
	 *            the x - to move
	 * @param dy
	 *            the y - to move
	 */
	public void moveElementStaticOrRelative(int dx, int dy) {
		moveElement(dx, dy);
	}

	public void moveElementStaticOrRelative2(int dx, int dy) {
		moveElement2(dx, dy);
	}

	/* Following functions are needed as inner implementation of border */
	public boolean isFloat() {
		return false;
	}

	public int getFloatType() {
		return 0;
	}

	public void setFloatType(int aFloatType) {
		// do nothing
	}

	public int getHorAlign() {
		return 0;
	}

	public void setHorAlign(int aHorAlign) {
		// do nothing
	}

	public int getVerAlign() {
		return 0;
	}

	public void setVerAlign(int aVerAlign) {
		// do nothing
	}

	public int getRowCount() {
		if (rects == null) {
			return 0;
		}
		return (rects.length / 4);
	}

	public int getFirstRowLeft() {
		if (rects == null) {
			return 0;
		}
		return rects[0 + RECT_X];
	}

	public int getLastRowRight() {
		if (rects == null) {
			return 0;
		}
		int rI = rects.length;
		// The last row's right edge is its x plus width minus one.
		return (rects[rI - 4] + rects[rI - 2] - 1);
	}

	public int getLastRowTop() {
		if (rects == null) {
			return 0;
		}
		return rects[rects.length - 3];
	}

	public void setElementLeft(int value) {
		// Every row is shifted by the distance between the new left and the first row's x, so the
		// rows keep their positions relative to each other.
		int offs = (value - rects[0 + RECT_X]);
		for (int rectI = 0; rectI < rects.length; rectI += 4) {
			rects[rectI + RECT_X] = rects[rectI + RECT_X] + offs;
		}
	}

	public void setElementTop(int value) {
		int offs = (value - rects[0 + RECT_Y]);
		for (int rectI = 0; rectI < rects.length; rectI += 4) {
			rects[rectI + RECT_Y] = rects[rectI + RECT_Y] + offs;
		}
	}

	public void setElementLocation(int dX, int dY) {
		setElementLeft(dX);
		setElementTop(dY);
	}

	public void setElementWidth(int value) {
		// do nothing
	}

	public void setElementHeight(int value) {
		// do nothing
	}

	public void setElementSize(int dX, int dY) {
		// do nothing
	}

	/**
	 * Only the location is applied, because text size comes from layout.
	 */
	public void setElementBounds(int left, int top, int dX, int dY) {
		setElementLeft(left);
		setElementTop(top);
	}

	public void recalculateElementBoundsWithStaticChilds(ContainerGeometry geom) {
		// do nothing
	}

	public int getElementLeft() {
		// lets compute
		int elLeft = rects[0 + RECT_X];
		for (int rectI = 4; rectI < rects.length; rectI += 4) {
			if (elLeft > rects[rectI + RECT_X]) {
				elLeft = rects[rectI + RECT_X];
			}
		}
		return elLeft;
	}

	public int getElementTop() {
		return rects[0 + RECT_Y];
	}

	public int getElementMostRight() {
		// lets compute
		int elRight = rects[0 + RECT_X] + rects[0 + RECT_W] - 1;
		for (int rectI = 4; rectI < rects.length; rectI += 4) {
			int elR2 = rects[rectI + RECT_X] + rects[rectI + RECT_W] - 1;
			// lets check next rect
			if (elRight < elR2) {
				elRight = elR2;
			}
		}
		return elRight;
	}

	public int getElementMostBottom() {
		// lets compute
		return (rects[rects.length - 3] + fontHeight);
	}

	public int getElementWidth() {
		// lets compute
		int elLeft = rects[0 + RECT_X];
		int elRight = rects[0 + RECT_X] + rects[0 + RECT_W] - 1;
		for (int rectI = 4; rectI < rects.length; rectI += 4) {
			if (elLeft > rects[rectI + RECT_X]) {
				elLeft = rects[rectI + RECT_X];
			}
			int elR2 = rects[rectI + RECT_X] + rects[rectI + RECT_W] - 1;
			// lets check next rect
			if (elRight < elR2) {
				elRight = elR2;
			}
		}
		return elRight - elLeft + 1;
	}

	public int getElementHeight() {
		// lets compute
		return (rects[rects.length - 3] + fontHeight - rects[0 + RECT_Y]);
	}

	public void getElementBounds(Rectangle current) {
		if (current == null) {
			return;
		}
		// lets compute
		current.y = rects[0 + RECT_Y];
		current.height = rects[rects.length - 3] + fontHeight - rects[0 + RECT_Y];

		current.x = rects[0 + RECT_X];
		current.width = rects[0 + RECT_X] + rects[0 + RECT_W];
		for (int rectI = 4; rectI < rects.length; rectI += 4) {
			int elX = rects[rectI + RECT_X];
			if (current.x > elX) {
				current.x = elX;
			}
			int elXW = rects[rectI + RECT_X] + rects[rectI + RECT_W];
			// lets check next rect
			if (current.width < elXW) {
				current.width = elXW;
			}
		}
		current.width -= current.x;
	}

	public String toString() {
		return "#text \"" + (theText != null ? new String(theText).intern() : null)
				+ "\"" + " hash: " + hashCode() + " - nowrap:" + getNoWrap() 
                + " onerow:" + isOnOneRow() + " script:" + getScriptingType()
                + " s-start:" +selectionStartChar
                + " s-end:" +selectionEndChar
                + (rects != null ? (" x:" + getElementLeft() + " y:"
				+ getElementTop() + " w:" + getElementWidth() + " h:"
				+ getElementHeight()) : null);
	}

	public void setColor(Color aColor) {
		iColor = aColor;
	}

	/**
	 * Return the array of chars of this text element. <br>
	 * <br>
	 * 
	 * @return char[]
	 */
	public char[] getCharArray() {
		return theText;
	}

	/**
	 * This node keeps the first offset chars and the new node gets the rest. The new node is
	 * linked directly after this one under the same parent, and the render is told to update.
	 */
	public Text splitText(int offset) throws DOMException {
		int len = getLength();
		String text = substringData(offset, len - offset);
		deleteData(offset, len - offset);

		HTMLText newElement = (HTMLText) getOwnerDocument().createTextNode(text);

		((NodeImpl) newElement).setParentNode((NodeImpl) getParentNode());
		Node next = getNextSibling();
		setNextSibling(newElement);
		newElement.setNextSibling((NodeImpl) next);

		((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo().getRender().needUpdate();
		return newElement;
	}

	// METHODS NECESSARY FOR THE SELECTION CODE

	/**
	 * Checks if point(x,y) is inside this text element. <br>
	 * Like isInside(), but without the extra pixel at the right edge of each
	 * row; used by the selection code.
	 * 
	 * @param x
	 */
	public boolean isElementInside(int x, int y) {
		int rectI = 0;
		for (rectI = 0; rectI < rects.length; rectI += 4) {
			if ((x >= rects[rectI + RECT_X])
					&& (x <= rects[rectI + RECT_X] + rects[rectI + RECT_W] - 1)
					&& (y >= rects[rectI + RECT_Y])
					&& (y <= rects[rectI + RECT_Y] + fontHeight - 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if point(x,y) is before this text element. <br>
	 * The method correctly checks if the element and the point are on the same
	 * text row.
	 * 
	 * @param x
	 */
	public boolean isElementBefore(int x, int y) {
		int rectI = rects.length - 4;
		// The test uses the last row. A point above the last row's bottom that is either above its
		// top or left of its right edge does not count as after the text.
		if ((y <= rects[rectI + RECT_Y] + fontHeight - 1)
				&& ((y <= rects[rectI + RECT_Y]) || (x <= rects[rectI + RECT_X]
						+ rects[rectI + RECT_W] - 1))) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if point(x,y) is after this text element. <br>
	 * The method correctly checks if the element and the point are on the same
	 * text row.
	 * 
	 * @param x
	 */
	public boolean isElementAfter(int x, int y) {
		// The test uses the first row's top and the first row's x.
		if ((y >= rects[1])
				&& ((y >= rects[1] + fontHeight - 1) || (x >= rects[RECT_X]))) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if there is a portion of the current text intended to be
	 * selected.
	 * 
	 * @return
	 */
	public boolean hasSelection() {
		return (selectionStartChar != selectionEndChar);
	}

	/**
	 * Clears the selection inside the current text.
	 */
	public void clearSelection() {
		if (!hasSelection()) {
			return;
		}
		selectionStartChar = 0;
		selectionEndChar = 0;
		setUpdateSelection(true);
	}

	/**
	 * Selects all text in the current element.
	 */
	public void setSelectionAll() {
		// No redraw is requested when the whole text is already selected.
		if ((selectionStartChar == 0) && (selectionEndChar == theText.length)) {
			return;
		}
		selectionStartChar = 0;
		selectionEndChar = theText.length;
		setUpdateSelection(true);
	}

	/**
	 * Sets selection from point1(x1,y1) to point2(x2,y2).
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public void setSelectionBounds(int x1, int y1, int x2, int y2) {
		if (RenderImpl.selectionStartNode==null) {
			RenderImpl.selectionStartNode = this;
		}
		RenderImpl.selectionEndNode = this;
		
		int beforeSelStartChar = selectionStartChar;
		int beforeSelEndChar = selectionEndChar;
		setSelectionStartChar(x1, y1);
		setSelectionEndChar(x2, y2);
		// The nodes are recorded above even when nothing changes. The redraw flag is set only when
		// an index moved, and the swap keeps start <= end for painting and getSelectedString.
		if ((selectionStartChar == beforeSelStartChar) && (selectionEndChar == beforeSelEndChar)) {
			return;
		}
		if (selectionStartChar > selectionEndChar) {
			int tmp = selectionStartChar;
			selectionStartChar = selectionEndChar;
			selectionEndChar = tmp;
		}
		setUpdateSelection(true);
	}

	/**
	 * Sets the selectionStartChar at given index.
	 * 
	 * @param index
	 */
	public void setSelectionStartIndex(int index) {
		if (selectionStartChar != index) {
			selectionStartChar = index;
			setUpdateSelection(true);
		}
	}

	/**
	 * Returns the selection start index.
	 * 
	 * @return
	 */
	public int getSelectionStartIndex() {
		return selectionStartChar;
	}

	/**
	 * Sets the selectionEndChar at given index.
	 * 
	 * @param index
	 */
	public void setSelectionEndIndex(int index) {
		if (selectionEndChar != index) {
			selectionEndChar = index;
			setUpdateSelection(true);
		}
	}

	/**
	 * Returns the selection end index.
	 * 
	 * @return
	 */
	public int getSelectionEndIndex() {
		return selectionEndChar;
	}

	/**
	 * Returns true if the current text selection should redrawn.
	 * 
	 * @return
	 */
	public boolean getNeedUpdateSelection() {
		// Reading the flag clears it, so a second call returns false until the selection changes
		// again.
		if (!getUpdateSelection()) {
			return false;
		}
		setUpdateSelection(false);
		return true;
	}

	/**
	 * Sets the pixel coordinates where the selection starts.
	 * 
	 * @param x
	 * @param y
	 */
	private void setSelectionStartChar(int x, int y) {
		if (isInside(x, y)) {
			// we should found the char from x and y
			int len = 0;
			for (int i = 0; i < rects.length; i += 4) {
				if ((y >= rects[i + 1]) && (y <= rects[i + 1] + fontHeight - 1)) {
					// The pixel offset is summed over the widths of the rows above the hit row and
					// then turned into a char index. A total of 0 leaves the selection start
					// unchanged.
					len += (x - rects[i + 0]);
					break;
				} else {
					len += rects[i + 2];
				}
			}
			// A pixel offset of 0 leaves the selection end unchanged.
			if (len != 0) {
				selectionStartChar = BrowserUtils.computeCharsOffset(iFont, theText, len);
			}
			return;
		}
		// A point outside the text but before it makes the selection start at char 0. Any other
		// point leaves the start unchanged.
		if (isElementAfter(x, y)) {
			selectionStartChar = 0;
		}
	}

	/**
	 * Sets the pixel coordinates where the selection ends.
	 * 
	 * @param x
	 * @param y
	 */
	private void setSelectionEndChar(int x, int y) {
		if (isInside(x, y)) {
			// we should found the char from x and y
			int len = 0;
			for (int i = 0; i < rects.length; i += 4) {
				if ((y >= rects[i + 1]) && (y <= rects[i + 1] + fontHeight - 1)) {
					len += (x - rects[i + 0]);
					break;
				} else {
					len += rects[i + 2];
				}
			}
			if (len != 0) {
				selectionEndChar = BrowserUtils.computeCharsOffset(iFont, theText, len);
			}
			return;
		}
		// A point past the text makes the selection end at the text length.
		if (isElementBefore(x, y)) {
			selectionEndChar = theText.length;
		}
	}

	/**
	 * Gets a point p(x,y) from given index of a character.
	 * 
	 * @param index
	 * @param p
	 * @return
	 */
	public boolean getLocationOfIndex(int index, Point p) {
		if ((index >= 0) && (index < theText.length)) {
			int len = BrowserUtils.computeCharsWidth(iFont, theText, 0, index);
			// find the current rect
			int rI = 0;
			int iWidth = 0;
			while (rI < rects.length) {
				// Each row's width minus one is taken off the pixel offset until the offset falls
				// inside a row. The result is false when the index is outside the text or past the
				// last row.
				iWidth = rects[rI + 2] - 1;
				if (iWidth > len) {
					break;
				}
				len -= iWidth;
				rI += 4;
			}
			if (rI < rects.length) {
				p.x = rects[rI + 0] + len;
				p.y = rects[rI + 1];
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if there is an intersection between the current text and a given
	 * rectangle.
	 * 
	 * @param clip
	 * @return
	 */
	public boolean isElementIntersecting(Rectangle clip) {
		if (clip == null) {
			return false;
		}
		Rectangle elRect = PoolManager.getRectangle();
		for (int rI = 0; rI < rects.length; rI += 4) {
			elRect.x = rects[rI + 0];
			elRect.y = rects[rI + 1];
			elRect.width = rects[rI + 2];
			elRect.height = fontHeight;
			if (intersects(clip, elRect)) {
				PoolManager.recycleRectangle(elRect);
				return true;
			}
		}
		PoolManager.recycleRectangle(elRect);
		return false;
	}

	/**
	 * Checks if two rectangles intersect.
	 * 
	 * @param c1
	 * @param c2
	 * @return
	 */
	public boolean intersects(Rectangle c1, Rectangle c2) {
		if ((c1 == null) || (c2 == null)) {
			return false;
		}
		// The left and top edges of c1 are compared inclusively, the right and bottom edges
		// exclusively.
		return (c1.x + c1.width >= c2.x)
				&& (c1.y + c1.height >= c2.y)
				&& (c1.x < c2.x + c2.width)
				&& (c1.y < c2.y + c2.height);
	}

	/**
	 * Returns a string that is sublstring of the current text. The returned string
	 * is the equivalent of the current selection.
	 * 
	 * @return
	 */
	public String getSelectedString() {
		if (hasSelection()) {
			return new String(theText, selectionStartChar, selectionEndChar
					- selectionStartChar).intern();
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Sets the array of rectangles to be with given length.
	 * 
	 * @param length
	 */
	private void setRectsCount(int length) {
		// Arrays of length 4 are taken from and returned to the PoolManager int4 pool, while any
		// other length is allocated with new. A resize copies as many leading ints as both arrays
		// hold. Only a 4-int array is handed back to the pool.
		if (length != rects.length) {
			int[] old = null;
			if (length == 4) {
				old = PoolManager.getInt4Array();
			} else {
				old = new int[length];
			}
			int minLen = Math.min(rects.length, old.length);
			System.arraycopy(rects, 0, old, 0, minLen);
			if (rects.length == 4) {
				PoolManager.recycleInt4Array(rects);
			}
			rects = old;
		}
	}

	/** START methods for getting and setting flags */
	private boolean getTextDecorationNone() {
		// iFlags bits: 0x01 none, 0x02 underline, 0x04 line-through, 0x08 overline, 0x10 nowrap,
		// 0x20 initialized, 0x40 one row, 0x80 selection needs redraw, 0x100 in anchor, 0x200
		// updated from CSS, 0xC00 scripting type, 0x1000 begin at current row, 0x2000 layouted.
		// The decoration bits share their values with defaultLinkDecoration.
		return ((iFlags & 0x01) != 0);
	}

	private void setTextDocationNone(boolean textStyleNone) {
		if (textStyleNone) {
			iFlags |= 0x01;
		} else {
			iFlags &= ~0x01;
		}
	}

	private boolean getTextDecorationUnderline() {
		return ((iFlags & 0x02) != 0);
	}

	private void setTextDocationUnderline(boolean textStyleUnderline) {
		if (textStyleUnderline) {
			iFlags |= 0x02;
		} else {
			iFlags &= ~0x02;
		}
	}

	private boolean getTextDecorationLineThrough() {
		return ((iFlags & 0x04) != 0);
	}

	private void setTextDocationLineThrough(boolean textStyleLineThrough) {
		if (textStyleLineThrough) {
			iFlags |= 0x04;
		} else {
			iFlags &= ~0x04;
		}
	}

	private boolean getTextDecorationOverline() {
		return ((iFlags & 0x08) != 0);
	}

	private void setTextDocationOverline(boolean textStyleOverline) {
		if (textStyleOverline) {
			iFlags |= 0x08;
		} else {
			iFlags &= ~0x08;
		}
	}

	/** Gets or sets the style property for the text element. (nowrap) */
	public boolean getNoWrap() {
		return ((iFlags & 0x10) != 0);
	}

	public void setNoWrap(boolean aNoWrap) {
		if (aNoWrap) {
			iFlags |= 0x10;
		} else {
			iFlags &= ~0x10;
		}
	}

	/** Gets or sets the flag showing whether the element is initialized properly. */
	private boolean getInitialized() {
		return ((iFlags & 0x20) != 0);
	}

	private void setInitialized(boolean aInitialized) {
		if (aInitialized) {
			iFlags |= 0x20;
		} else {
			iFlags &= ~0x20;
		}
	}

	/** Gets or sets the flag showing whether the element is on one row of text. */
	public boolean isOnOneRow() {
		return ((iFlags & 0x40) != 0);
	}

	private void setOnOneRow(boolean aOnOneRow) {
		if (aOnOneRow) {
			iFlags |= 0x40;
		} else {
			iFlags &= ~0x40;
		}
	}

	/**
	 * Gets or sets the flag showing whether the element selection should be
	 * updated.
	 */
	private boolean getUpdateSelection() {
		return ((iFlags & 0x80) != 0);
	}

	private void setUpdateSelection(boolean aUpdateSelection) {
		if (aUpdateSelection) {
			iFlags |= 0x80;
		} else {
			iFlags &= ~0x80;
		}
	}

	public boolean getInAnchor() {
		return ((iFlags & 0x100) != 0);
	}

	public void setInAnchor(boolean aInAnchor) {
		if (aInAnchor) {
			iFlags |= 0x100;
		} else {
			iFlags &= ~0x100;
		}
	}

	private boolean getUpdatedFromCSS() {
		return ((iFlags & 0x200) != 0);
	}

	private void setUpdatedFromCSS(boolean aUpdatedFromCSS) {
		if (aUpdatedFromCSS) {
			iFlags |= 0x200;
		} else {
			iFlags &= ~0x200;
		}
	}

	public int getScriptingType() {
		return ((iFlags & 0xC00) >> 10);
	}

	private void setScriptingType(int aScriptingType) {
		// The type is a 2-bit field at bits 10-11: 1 is subscript, 2 is superscript. For example,
		// 2 is stored as 0x800.
		int value = aScriptingType & 0x03;
		iFlags &= ~0xC00;
		iFlags |= (value << 10);
	}

	public boolean getBeginAtCurrentRow() {
		return ((iFlags & 0x1000) != 0);
	}

	public void setBeginAtCurrentRow(boolean aValue) {
		if (aValue) {
			iFlags |= 0x1000;
		} else {
			iFlags &= ~0x1000;
		}
	}

	public boolean isLayouted() {
		return ((iFlags & 0x2000) != 0);
	}

	public void setLayouted(boolean aValue) {
		if (aValue) {
			iFlags |= 0x2000;
		} else {
			iFlags &= ~0x2000;
		}
	}

	/** END methods for getting and setting flags */

	public void setFocused(boolean aFocused, boolean aMouseDrivenFocus) {
		// do nothing
	}

	/*
	 * will set Color or size and font for this text element
	 */
	public void updateText(boolean theColorChanged, boolean theSizeChanged) {
		HTMLElementImpl parentBlockElement = (HTMLElementImpl) getParentNode();
		if (parentBlockElement != null) {
			if (theColorChanged) {
				iColor = BrowserUtils.getColor(parentBlockElement.getCSSPropertyValue(18201026));
				if (iColor == null) {// no direct style, use the default text color
					iColor = ColorPanel.getTEXT_COLOR(getViewContext());
				}
			}

			if (theSizeChanged) {
				// -30000 stands for "no font yet", so any real size counts as changed.
				int oldTextSize = -30000;
				if (iFont != null) {
					oldTextSize = iFont.getSize();
				}
				String theFont = parentBlockElement.getCSSPropertyValueOfFontFamily();
				int theSize = parentBlockElement.getCSSPropertyValueOfFontSize();
				if (theSize != oldTextSize) {
					// A changed text size resets the min/max widths of every enclosing table cell
					// up to the body.
					Node tableCell = getParentNode();
					while (tableCell != null) {
						if (tableCell instanceof HTMLBodyElementImpl) break;
						if (tableCell instanceof HTMLTableCellElementImpl) {
							((HTMLTableCellElementImpl) tableCell).resetMinMaxWidth();
						}
						tableCell = tableCell.getParentNode();
					}
				}
				int theStyle = Font.PLAIN;
				String styleValue = parentBlockElement.getCSSPropertyValue(4798222);
				if ((styleValue.length() != 0) && !styleValue.equals(HTMLTEXT_NORMAL)) {
					theStyle += Font.ITALIC; // italic
				}
				styleValue = parentBlockElement.getCSSPropertyValue(20657358);
				if ((styleValue.length() != 0) && BrowserUtils.isBold(styleValue, parentBlockElement)) {
					theStyle++; // bold
				}
				theSize = theSize * (scaleFactors&0xffff) /100; // size in percent
				theSize = theSize * ((scaleFactors&0x7fff0000) >> 16)/100; // special text
				                                                           // scale
				iFont = BrowserUtils.getFont(theFont, theStyle, theSize);
				if (iFont != null) {
					fontHeight = iFont.getAscent() + iFont.getDescent();
				}
			}
		}
	}

	public int getFontHeight() {
		if (iFont == null) {
			return 0;
		}
		return (iFont.getAscent() + iFont.getDescent());
	}

	public int getFontAscent() {
		if (iFont == null) {
			return 0;
		}
		return iFont.getAscent();
	}

	public int getFontDescent() {
		if (iFont == null) {
			return 0;
		}
		return iFont.getDescent();
	}

	public void resetUpdateFromCSS() {
		setUpdatedFromCSS(false);
	}

	public void updateFromCSS(ContainerGeometry geom) {
		// The flag is set first, so layoutElement does not load the style a second time.
		setUpdatedFromCSS(true);
		loadStyleProperties();
	}

	public int getPositionType() {
		return 0;
	}

	public boolean getDisplayType() {
		// the display type of the nearest rendering ancestor applies
		Node parent = getParentNode();
		// Text takes the display type of its nearest rendering ancestor, and is displayed when it
		// has none. Visibility and z-index below follow the same rule.
		while(parent!=null){
			if(parent instanceof HTMLRenderingElement){
				return ((HTMLRenderingElement)parent).getDisplayType();
			}
			parent = parent.getParentNode();
		}
		return true;
	}

	public boolean getVisibilityType() {
		Node parent = getParentNode();
		while(parent!=null){
			if(parent instanceof HTMLRenderingElement){
				return ((HTMLRenderingElement) parent).getVisibilityType();
			}
			parent = parent.getParentNode();
		}
		return true;
	}

	public int getZIndex() {
		Node parent = getParentNode();
		while(parent!=null){
			if(parent instanceof HTMLRenderingElement){
				return ((HTMLRenderingElement) parent).getZIndex();
			}
			parent = parent.getParentNode();
		}
		return 0;
	}

	/**
	 * Set the scale in percent.
	 */
	public void setScaleFactor(int percent) {
		// Only the low 16 bits are replaced, and the font is rebuilt at once with the new scale.
		scaleFactors &= ~0xffff;
		scaleFactors |= (percent&0xffff);
		updateText(false, true); // update font scale
	}
	
	/**
	 * Special zoom for only text elements.
	 */
	public void setTextOnlyScaleFactor(int percent) {
		// The general scale in the low 16 bits is kept. The font is not reloaded here, so the new
		// value takes effect at the next style load.
		scaleFactors &= 0xffff;
		scaleFactors |=  (percent<<16);
	}

	/**
	 * Text has no children.
	 * 
	 * @return always <code>null</code>
	 */
	public Node getFirstNonInlineChild() {
		return null;
	}

	/**
	 * Text has no children.
	 * 
	 * @return always <code>null</code>
	 */
	public Node getLastNonInlineChild() {
		return null;
	}

	public void propertyChange(int prop, String newValue, String oldValue) {
		// do nothing
	}

	public void createEventFromAttr() {
		// do nothing
	}

	/**
	 * Text never receives focus.
	 * 
	 * @return false
	 */
	public boolean canReceiveFocus() {
		return false;
	}

	/**
	 * Text can always be aligned.
	 */
	public boolean canAlign() {
		return true;
	}

	/**
	 * Text is not a block element.
	 */
	public boolean isDisplayBlock() {
		return false;
	}

	/**
	 * Always false for text.
	 */
	public boolean isDisplayInline() {
		return false;
	}

	// JSClass
	public String getClassName() {
		return className;
	}

	/**
	 * get JavaScript property value
	 */
	public Object get(String paramString, Scriptable paramScriptable) {
		Object obj;
		switch (JSConstants.jsHash(paramString)) {
		case 109780401: // style
			// "style" returns the parent element's style, because text has none of its own.
			obj = ((HTMLElementImpl) getParentNode()).getStyle();
			break;
		case 456942735: // nodeValue
			obj = getData();
			break;
		case 1122880429: // nodeName
			obj = "#text";
			break;
		default:
			obj = super.get(paramString, paramScriptable);
		}
		return obj;
	}

	public void put(String paramString, Scriptable paramScriptable, Object paramObject) {
		switch (JSConstants.jsHash(paramString)) {
		case 456942735: // nodeValue
			setData(optimizeNumber(paramObject));
			break;
		default:
			super.put(paramString, paramScriptable, paramObject);
		}
	}

	/**
	 * These are the same three hashes that get handles.
	 */
	public boolean has(String paramString, Scriptable paramScriptable) {
		switch (JSConstants.jsHash(paramString)) {
		case 1122880429:
		case 456942735:
		case 109780401:
			return true;
		}
		return super.has(paramString, paramScriptable);
	}
}
