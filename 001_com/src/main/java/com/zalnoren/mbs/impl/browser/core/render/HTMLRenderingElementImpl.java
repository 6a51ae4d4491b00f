/*
 * Base behaviour for rendered HTML elements: each instance keeps pixel bounds plus a packed int of
 * layout flags, lays itself and its children out into a ContainerGeometry, paints background,
 * children and borders, and answers CSS property changes. layoutElement dispatches on position
 * type to static, inline, absolute or relative layout. Block layout lays the children into a
 * pooled child geometry, aligns the last row, then writes the bounds and float idents back to the
 * parent geometry. The document's needMorePixels and shouldLayoutStop values are shared through
 * this recursion, so a child can ask for more width or stop the layout. Background images arrive
 * later through setImage and imageUpdate.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.js.ClientBounds;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.gfx.Rectangle;

import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Implements HTMLImageLoader and ImageObserver so that a CSS background image can be delivered
 * through setImage after checkForBackgroundImage starts a load, and so that arriving image data
 * can trigger repaints through imageUpdate.
 */
public class HTMLRenderingElementImpl extends HTMLElementImpl implements HTMLRenderingElement, HTMLImageLoader, ImageObserver
{

	/**
	 * The four bound fields hold the border box in document pixels as last set by layout. Every
	 * write goes through setElementBounds, and moveElement2 and moveElementStaticOrRelative2 shift
	 * them together with the bounds of descendants. The plain getters read them directly, while
	 * the script-facing size getters first call the render view's waitForUpdate.
	 */
	private int elementLeft = 0;

	private int elementTop = 0;

	private int elementWidth = 0;

	private int elementHeight = 0;

	/**
	 * Packed state, read and written through the bit accessors near the end of the class and by
	 * canAlign. Bits 0-2 hold the float type, 3-5 the horizontal align, 6-8 the vertical align,
	 * 0x200 nowrap, 0x400 last inside, 0x800 updated from CSS, 0x1000 display hidden, 0x2000
	 * visibility hidden and bits 14-15 the position type; bits 0x10000 to 0x8000000 hold one flag
	 * each. Display and visibility are stored inverted, so a new element with 0 here is displayed,
	 * visible, static, unfloated and unaligned.
	 */
	private int iFlags = 0;

	/**
	 * Read once from a system property when the class loads. When true, imageUpdate returns false
	 * instead of true once it has done its repaint work.
	 */
	public final static boolean STOP_ANIMATOR = Boolean
			.getBoolean("browser.images.animation.stop");

	/**
	 * System property switch read once when the class loads. When it is false,
	 * handleLayoutException, handleLayoutClassCastException, the child loop in paintElement and
	 * setImage drop the failures they catch without printing anything.
	 */
	public final static boolean DUMP = Boolean
			.getBoolean("browser.render.paint.exceptions");

	/**
	 * Sets the destroyed bit first, which makes imageUpdate, repaintImage, setImage and
	 * propertyChange return early from then on. It then drops the background image reference and
	 * removes this node from the frame's Render when a frame and a Render both exist. The
	 * superclass teardown runs last and is reached only when an owner document is present, because
	 * of the early return below.
	 */
	public void destroyed()
	{
		setDestroyed(true);

		if (backgroundImage != null)
		{
			backgroundImage = null;
		}

		if (getOwnerDocument() == null)
		{
			return;
		}

		WindowImpl winfo =
			((DocumentImpl) (getOwnerDocument())).getFrameInfo();
		if (winfo != null)
		{
			Render render = winfo.getRender();

			if (render != null)
			{
				render.removeNode(this);
			}
		}

		super.destroyed();
	}

	/**
	 * Built from the stored bounds as they stand now. Unlike getClientWidth and the other size
	 * getters, it does not call waitForUpdate first. Each call returns a new ClientBounds.
	 */
	public ClientBounds getBoundingClientRect()
	{
		return new ClientBounds(new Rectangle(elementLeft, elementTop, elementWidth,
										elementHeight));
	}

	/**
	 * Calls the render view's waitForUpdate for this element before reading. Client and offset
	 * sizes both return the full border-box width, padding and border included, as set by
	 * layoutStaticContainer and the other layout routines.
	 */
	public int getClientWidth()
	{
	    getWindow().getRenderView().waitForUpdate(this);
		return elementWidth;
	}

	public int getClientHeight()
	{
	    getWindow().getRenderView().waitForUpdate(this);
		return elementHeight;
	}

	/**
	 * Same value as getClientWidth; this class makes no distinction between client sizes and
	 * offset sizes.
	 */
	public int getOffsetWidth()
	{
		getWindow().getRenderView().waitForUpdate(this);
		return elementWidth;
	}

	public int getOffsetHeight()
	{
		getWindow().getRenderView().waitForUpdate(this);
		return elementHeight;
	}

	/**
	 * Scrolling is not modelled: the top is reported as 0, and setScrollTop discards its argument.
	 */
	public int getScrollTop()
	{
		return 0;
	}

	public void setScrollTop(int lheight)
	{
	}

	/**
	 * Needs an owner document that is an HTMLDocumentImpl with a frame info; if either one is
	 * missing, the call throws.
	 */
	public URL getFrameURL()
	{
		return ((HTMLDocumentImpl) (getOwnerDocument())).getFrameInfo()
				.getURL();
	}

	/**
	 * Order matters. The superclass init runs first, then the event listeners are built from the
	 * attributes. Next, updateFromCSS fills the float, align, position, display, visibility and
	 * nowrap bits. checkForBackgroundImage runs last and starts loading any background image now
	 * that the CSS is resolved.
	 */
	public void init()
	{
		super.init();
		createEventFromAttr();
		updateFromCSS(null);
		checkForBackgroundImage();
	}

	/**
	 * Makes the given rule list this element's own low-level style by copying it into
	 * cssPropertiesLow, keeping the Vector's order. It then reads property 20560290 through this
	 * element; a non-empty value becomes a text child created by the owner document.
	 */
	public void initPseudoBefore(Vector cssProperties)
	{
		cssPropertiesLow = new CSSProperties[cssProperties.size()];
		cssProperties.copyInto(cssPropertiesLow);

		String pseudoContent =
			((HTMLElementImpl) this)
					.getCSSPropertyValue(20560290);

		// An empty or missing value adds no child, so the element stays empty.
		if (pseudoContent != null && !pseudoContent.equals(""))
		{
			appendChild((HTMLText) (((HTMLDocumentImpl) getOwnerDocument())
					.createTextNode(pseudoContent.toCharArray())));
		}
	}

	/**
	 * Only stores the rules. The child that shows them is built later by postInitPseudoAfter,
	 * which layoutElement calls once, the first time this element is laid out.
	 */
	public void preInitPseudoAfter(CSSProperties[] cssProperties)
	{
		pseudoAfterCSSPropertiesArray = cssProperties;
	}

	/**
	 * Creates an extra child with HTMLInlineContainerImpl.getInstance(23) and gives it this
	 * document, the document's scale factor and the stored rules as its style. The child is
	 * appended as the last child, and it gets the text of property 20560290 when that value is
	 * non-empty. Clearing the stored array at the end turns any later call into a no-op.
	 */
	public void postInitPseudoAfter()
	{
		if (pseudoAfterCSSPropertiesArray != null)
		{
			HTMLRenderingElementImpl node =
				(HTMLRenderingElementImpl) HTMLInlineContainerImpl.getInstance(23);

			HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
			node.setOwnerDocument(doc);
			node.setScaleFactor(doc.scaleFactorValue);
			node.cssPropertiesLow = pseudoAfterCSSPropertiesArray;
			appendChild(node);

			String pseudoContent =
				((HTMLElementImpl) node)
						.getCSSPropertyValue(20560290);

			// The value is read through the new child only after its style array is set, so it
			// reflects the stored rules rather than this element's own.
			if (pseudoContent != null && !pseudoContent.equals(""))
			{
				node
						.appendChild((HTMLText) (doc.createTextNode(pseudoContent
								.toCharArray())));
			}

			pseudoAfterCSSPropertiesArray = null;
		}
	}

	/**
	 * Rules waiting for postInitPseudoAfter; null when nothing is pending.
	 */
	protected CSSProperties[] pseudoAfterCSSPropertiesArray;

	/**
	 * Current background image as delivered through setImage. It is null until one arrives, after
	 * the property becomes empty, and after destroyed.
	 */
	protected Image backgroundImage = null;

	/**
	 * Returns true only when a load was started; with image loading disabled, nothing changes and
	 * false is returned. An empty property value clears the image. Otherwise the value is turned
	 * into a URL, which winfo.loadImage receives together with this element as the loader, and the
	 * image arrives later through setImage. Any exception while the URL is being built is
	 * swallowed; it is printed only when IMAGES_ERRORS is on.
	 */
	protected boolean checkForBackgroundImage()
	{
		if (AdvancedPanel.isLoadImageEnable(getViewContext()))
		{
			WindowImpl winfo =
				((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo();
			String bckImg =
				getCSSPropertyValue(4626818);

			// An empty value clears the image. A repaint is requested only once the element is
			// inited and not destroyed.
			if (bckImg.length() == 0)
			{
				backgroundImage = null;
				if (isInited() && !isDestroyed())
				{
					winfo.getRender().repaintNode(this);
				}
			}
			else
			{
				// When the document has a base href, the value is first joined to it, and only the
				// result is resolved against the frame's parsed URL. The load is keyed by the
				// resolved string and its scheme.
				String hrefbase =
					((HTMLDocumentImpl) getOwnerDocument()).getBaseHref();
				try
				{
					if (hrefbase != null)
					{
						bckImg =
							BrowserUtils.combineURLtoString(hrefbase, bckImg);
					}
					ParseURL url =
						ParseURL.resolveURLForParse(winfo.getParsedURL(),
								bckImg);

					winfo.loadImage(this, url.toString(), url.getScheme());

					return true;
				}
				catch (Exception e)
				{
					if (HTMLImageElementImpl.IMAGES_ERRORS)
					{
						System.out.println("image URL error "
								+ (winfo != null ? winfo.getURL() + ""
										: " no window") + " ---- " + bckImg);
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Each partial setter keeps the other three stored values and delegates, so setElementBounds
	 * stays the single writer of the bound fields.
	 */
	public void setElementLeft(int left)
	{
		setElementBounds(left, elementTop, elementWidth, elementHeight);
	}

	public void setElementTop(int top)
	{
		setElementBounds(elementLeft, top, elementWidth, elementHeight);
	}

	public void setElementLocation(int x, int y)
	{
		setElementBounds(x, y, elementWidth, elementHeight);
	}

	public void setElementWidth(int width)
	{
		setElementBounds(elementLeft, elementTop, width, elementHeight);
	}

	public void setElementHeight(int height)
	{
		setElementBounds(elementLeft, elementTop, elementWidth, height);
	}

	public void setElementSize(int width, int height)
	{
		setElementBounds(elementLeft, elementTop, width, height);
	}

	/**
	 * Plain assignment. Sizes are not clamped, nothing is repainted and the children keep their
	 * own bounds; moveElement is the call that shifts a whole subtree.
	 */
	public void setElementBounds(int x, int y, int w, int h)
	{
		elementLeft = x;
		elementTop = y;
		elementWidth = w;
		elementHeight = h;
	}

	/**
	 * Wraps this element around the union box of its direct rendering children whose position type
	 * is 0; absolute, relative, fixed and non-rendering children are ignored. With no children at
	 * all, it collapses to a zero-size box at the container's current pen. Example: static
	 * children at (10,5,20,8) and (40,5,15,10) give a right edge of 55 and a bottom edge of 15, so
	 * the bounds become left 10, top 5, width 45, height 10.
	 */
	public void recalculateElementBoundsWithStaticChilds(
			ContainerGeometry container)
	{
		Node child = getFirstChild();

		if (child == null)
		{
			setElementBounds(container.getCurrentX(),
					container.getCurrentY(), 0, 0);
			return;
		}

		int minElementLeft = Integer.MAX_VALUE;
		int maxElementRight = 0;
		int minElementTop = Integer.MAX_VALUE;
		int maxElementBottom = 0;

		// A scratch rectangle is borrowed from the pool once and returned after the loop.
		// getElementBounds fills it for each child, so nothing is allocated per child.
		Rectangle rect = PoolManager.getRectangle();
		while (child != null)
		{
			if (child instanceof HTMLRenderingElement)
			{
				HTMLRenderingElement hre = (HTMLRenderingElement) child;
				// only statically positioned children count
				if (hre.getPositionType() == 0)
				{
					hre.getElementBounds(rect);
					if (minElementLeft > rect.x)
					{
						minElementLeft = rect.x;
					}
					if (minElementTop > rect.y)
					{
						minElementTop = rect.y;
					}
					int right = rect.x + rect.width;
					if (maxElementRight < right)
					{
						maxElementRight = right;
					}
					int bottom = rect.y + rect.height;
					if (maxElementBottom < bottom)
					{
						maxElementBottom = bottom;
					}
				}
			}
			child = child.getNextSibling();
		}
		PoolManager.recycleRectangle(rect);

		setElementBounds(minElementLeft, minElementTop, maxElementRight
				- minElementLeft, maxElementBottom - minElementTop);
	}

	public int getElementLeft()
	{
		return elementLeft;
	}

	public int getElementTop()
	{
		return elementTop;
	}

	public int getElementWidth()
	{
		return elementWidth;
	}

	public int getElementHeight()
	{
		return elementHeight;
	}

	/**
	 * Gives the last pixel column inside the element, the inclusive form that the static maximum
	 * updates use. Example: left 10 and width 5 give 14, while width 0 gives 10.
	 */
	public int getElementMostRight()
	{
		// an element of zero width has no last pixel to subtract
		return elementLeft + elementWidth
				- ((elementWidth == 0) ? 0 : 1);
	}

	/**
	 * Last pixel row, inclusive. Example: top 20 and height 3 give 22, while height 0 gives 20.
	 */
	public int getElementMostBottom()
	{
		// an element of zero height has no last pixel to subtract
		return elementTop + elementHeight
				- ((elementHeight == 0) ? 0 : 1);
	}

	/**
	 * Fills a rectangle owned by the caller, usually one borrowed from PoolManager, so that
	 * recalculateElementBoundsWithStaticChilds and paintElement avoid allocation. A null rectangle
	 * is ignored.
	 */
	public void getElementBounds(Rectangle rect)
	{
		if (rect != null)
		{
			rect.x = elementLeft;
			rect.y = elementTop;
			rect.width = elementWidth;
			rect.height = elementHeight;
		}
	}

	/**
	 * Returns at once for a zero move. Otherwise it shifts this element's bounds, and recursively
	 * each rendering child's through moveElement2, whatever their position type. Example:
	 * moveElement(5, 0) on a box at x 10 with a child at x 12 puts them at 15 and 17.
	 */
	public void moveElement(int dx, int dy)
	{
		if (dx == 0 && dy == 0)
		{
			return;
		}
		moveElement2(dx, dy);
	}

	/**
	 * The recursion calls the children's moveElement2 directly, so the zero check in moveElement
	 * runs only once, at the top. Children that are not rendering elements are skipped, together
	 * with their subtrees.
	 */
	public void moveElement2(int dx, int dy)
	{
		setElementBounds(elementLeft + dx, elementTop + dy,
				elementWidth, elementHeight);

		Node child = getFirstChild();

		while (child != null)
		{
			if (child instanceof HTMLRenderingElement)
			{
				((HTMLRenderingElement) child).moveElement2(dx, dy);
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * Like moveElement, but only elements with position type 0 or 2 move; an element of type 1 or
	 * 3 stays where it is, together with its whole subtree. Row alignment and vertical content
	 * shifts use this variant, so absolutely positioned descendants keep the place their own
	 * layout gave them.
	 */
	public void moveElementStaticOrRelative(int dx, int dy)
	{
		if (dx == 0 && dy == 0)
		{
			return;
		}
		moveElementStaticOrRelative2(dx, dy);
	}

	/**
	 * Children are moved through the checked entry point moveElementStaticOrRelative, and each
	 * decides by its own position type whether it moves. dx and dy stay the same all the way down.
	 */
	public void moveElementStaticOrRelative2(int dx, int dy)
	{
		int pos = getPositionType();

		// static or relative positioning
		if (pos == 0
				|| pos == 2)
		{
			setElementBounds(elementLeft + dx, elementTop + dy,
					elementWidth, elementHeight);

			Node child = getFirstChild();

			while (child != null)
			{
				if (child instanceof HTMLRenderingElement)
				{
					((HTMLRenderingElement) child)
							.moveElementStaticOrRelative(dx, dy);
				}
				child = child.getNextSibling();
			}

			return;
		}
	}

	/**
	 * Finishes one row of inline content in the given geometry. It computes a horizontal shift
	 * from this element's horizontal align and, for each item, a vertical shift from the
	 * container's inline vertical align and row metrics. It then moves the items, rebuilds the
	 * bounds of inline containers that end on this row and clears the row markers. lastRowNode,
	 * when given, also marks the end of the row and is the text node whose row is chosen by
	 * textRowToAlign.
	 */
	public void alignLastRow(Node lastRowNode, ContainerGeometry container)
	{
		// While the geometry reports min/max measurement, nothing is moved and the row markers are
		// left as they are.
		if (container.isInMinMax())
		{
			return;
		}
		// dx is fixed for the whole row. dy is recomputed for each item and clamped to 0 each
		// time.
		int dx = 0;
		int dy = 0;
		switch (getHorAlign())
		{
			// Horizontal align 1, which updateFromCSS sets for right and RTL, shifts the row by
			// all the remaining free width. Example: a row width without idents of 300, current x
			// 250, container x 10 and left ident offset 20 give dx = 300 - 250 + 10 + 20 = 80. A
			// row wider than its space would give a negative shift, which is clamped to 0.
			case 1:

				dx = container.getContainerWidthWithoutIdents()
						- container.getCurrentX() + container.getContainerX()
						+ container.getLeftIdentOffset();

				if (dx < 0)
				{
					dx = 0;
				}
				break;

			// Align 2, set for center and middle, shifts by half of the same free width. With the
			// numbers above, dx = 80 / 2 = 40; integer division drops an odd pixel.
			case 2:

				dx = (container.getContainerWidthWithoutIdents() - container
						.getCurrentX()
						+ container.getContainerX() + container
						.getLeftIdentOffset()) / 2;

				if (dx < 0)
				{
					dx = 0;
				}
				break;
		}

		// A text node carried over from earlier in the row (lastRowTextNode) is handled first.
		// Only its row with index rowCount - 1 is shifted, and the static maximum extents grow
		// only when something actually moved. The marker is then cleared so the next row does not
		// move that text again.
		if (container.lastRowTextNode != null
				&& container.lastRowTextNode.getDisplayType())
		{
			int ba = container.lastRowTextNode.getFontAscent();

			// The scripting type picks the metrics. Type 0 aligns against the row ascent and adds
			// the sup descent. Type 1 stacks below the combined row height, then subtracts the
			// font's own ascent and descent. Type 2 uses the sup ascent only. The same three
			// formulas appear again for single-row text in the loop below and for textRowToAlign
			// at the end, so a change to one belongs in all three.
			switch (container.lastRowTextNode.getScriptingType())
			{
				case 0:
					dy = calcInitialVerticalOffset(container
							.getInlineVerticalAlign(), container
							.getRowAscent(), ba)
							+ container.getRowSupDescent();
					break;
				case 1:
					int tmpSUB =
						calcInitialVerticalOffset(container
								.getInlineVerticalAlign(), container
								.getRowSubAscent(), ba);

					int topsSUB;

					// When the row has no ascent or descent of its own, the sup and sub ascents
					// are used as the row height instead.
					if (container.getRowAscent() + container.getRowDescent() == 0)
					{
						topsSUB =
							tmpSUB + container.getRowSupAscent()
									+ container.getRowSubAscent();
					}
					else
					{
						topsSUB =
							tmpSUB + container.getRowAscent()
									+ container.getRowDescent();
					}

					dy =
						topsSUB + container.getRowSupDescent()
								+ container.getRowSubDescent() - ba
								- container.lastRowTextNode.getFontDescent();
					break;
				case 2:
					dy =
						calcInitialVerticalOffset(container
								.getInlineVerticalAlign(), container
								.getRowSupAscent(), ba);
					break;
			}

			// Items are only ever moved down: a negative dy, which comes from text taller than the
			// row metric, is clamped to 0.
			if (dy < 0)
			{
				dy = 0;
			}

			// moveElement with a row index moves that single row of the text. A text with no rows
			// is left alone.
			int height = container.lastRowTextNode.getRowCount();

			if (height > 0)
			{
				container.lastRowTextNode.moveElement(dx, dy, height - 1);
				if (dx > 0 || dy > 0)
				{
					container
							.updateStaticMaxX(container.lastRowTextNode
									.getElementMostRight());
					container
							.updateStaticMaxY(container.lastRowTextNode
									.getElementMostBottom());
				}
			}

			container.lastRowTextNode = null;
		}

		// Walks the row starting at rowFirstNode. The inner loop descends into static inline
		// containers that have children, so their leaf content is aligned, and the container's own
		// box is rebuilt from it afterwards.
		Node child = container.rowFirstNode;

		while (child != null)
		{
			while (child instanceof HTMLContainer)
			{
				HTMLRenderingElement re =
					(HTMLRenderingElement) child;
				if (re
						.getPositionType() == 0
						&& re.isDisplayInline()
								&& child.getFirstChild() != null)
				{
					child = child.getFirstChild();
				}
				else
				{
					break;
				}
			}

			if (child instanceof HTMLRenderingElement)
			{
				HTMLRenderingElement renderingElement =
					(HTMLRenderingElement) child;
				// canAlign tests the float bits and the display-hidden bit together, so floated or
				// undisplayed items keep their place on the row.
				if (renderingElement.canAlign())
				{
					if (renderingElement instanceof HTMLText)
					{
						HTMLText text = (HTMLText) renderingElement;
						// Only text that sits on one row is moved here; text spread over several
						// rows is not touched by this loop.
						if (text.isOnOneRow())
						{
							int ascent = text.getFontAscent();
							switch (text.getScriptingType())
							{
								case 0:
									dy =
										calcInitialVerticalOffset(container
												.getInlineVerticalAlign(),
												container.getRowAscent(),
												ascent)
												+ container
														.getRowSupDescent();
									break;
								case 1:
									int tmp2 =
										calcInitialVerticalOffset(container
												.getInlineVerticalAlign(),
												container.getRowSubAscent(),
												ascent);

									int tops2;

									if (container.getRowAscent()
											+ container.getRowDescent() == 0)
									{
										tops2 =
											tmp2
													+ container
															.getRowSupAscent()
													+ container
															.getRowSubAscent();
									}
									else
									{
										tops2 =
											tmp2 + container.getRowAscent()
													+ container.getRowDescent();
									}

									dy =
										tops2 + container.getRowSupDescent()
												+ container.getRowSubDescent()
												- ascent
												- text.getFontDescent();
									break;
								case 2:
									dy =
										calcInitialVerticalOffset(container
												.getInlineVerticalAlign(),
												container.getRowSupAscent(),
												ascent);
									break;
							}

							if (dy < 0)
							{
								dy = 0;
							}

							text.moveElement(dx, dy);
							if (dx > 0 || dy > 0)
							{
								container.updateStaticMaxX(text
										.getElementMostRight());
								container.updateStaticMaxY(text
										.getElementMostBottom());
							}
						}
					}
					else
					{
						int height;

						height = renderingElement.getElementHeight();

						// Images count their two margin properties into the height being aligned.
						// toPointParam results below 0, including the -30000 failure value, count
						// as 0.
						if (renderingElement instanceof HTMLImageElementImpl)
						{
							HTMLImageElementImpl imgElem =
								(HTMLImageElementImpl) renderingElement;
							int mpt =
								ParserTools.toPointParam(
										imgElem
												.getCSSPropertyValue(16172640),
										-100, this);
							if (mpt < 0)
							{
								mpt = 0;
							}
							int mpb =
								ParserTools.toPointParam(
										imgElem
												.getCSSPropertyValue(13376096),
										-100, this);
							if (mpb < 0)
							{
								mpb = 0;
							}
							int calculatedHeight = height + mpt + mpb;
							int verticalAlign = imgElem.getInlineVerticalAlign();

							// the image has no vertical alignment of its own
							if (verticalAlign == -30000)
							{
								dy =
									calcInitialVerticalOffset(container
											.getInlineVerticalAlign(),
											container.getRowAscent(),
											calculatedHeight);
							}
							else
							{
								// Example: an image 20 high with margins 2 and 3, in a row of
								// ascent 40, gets dy 15 with align 2 and (40 - 25) / 2 = 7 with
								// align 1.
								dy =
									calcInitialVerticalOffset(verticalAlign,
											container.getRowAscent(),
											calculatedHeight);
							}
						}
						else
						{
							dy =
								calcInitialVerticalOffset(container
										.getInlineVerticalAlign(), container
										.getRowAscent(), height);
						}

						if (dy < 0)
						{
							dy = 0;
						}

						// Non-text items move through moveElementStaticOrRelative, so absolutely
						// positioned content inside them keeps its place.
						renderingElement.moveElementStaticOrRelative(dx, dy);
					}
				}
			}

			// After a leaf, the walk climbs while the node is the last child of its parent and
			// that parent is not layoutContainer. Each displayed static inline container it leaves
			// gets its bounds rebuilt so that they wrap its moved children. The layout container
			// itself is never resized here.
			while (child.getNextSibling() == null
					&& child.getParentNode() != null
					&& child.getParentNode() != container.layoutContainer)
			{
				if (child instanceof HTMLContainer)
				{
					HTMLRenderingElement re =
						(HTMLRenderingElement) child;
					if (re.getDisplayType()
							&& re
									.getPositionType() == 0
							&& re.isDisplayInline())
					{
						re.recalculateElementBoundsWithStaticChilds(container);
					}
				}

				child = child.getParentNode();
			}

			// The node reached by the climb can itself be an inline container whose last child was
			// just handled, so it gets the same rebuild.
			if (child instanceof HTMLContainer)
			{
				HTMLRenderingElement re =
					(HTMLRenderingElement) child;
				if (re.getDisplayType()
						&& re
								.getPositionType() == 0
						&& re.isDisplayInline())
				{
					re.recalculateElementBoundsWithStaticChilds(container);
				}
			}

			// The walk ends at rowLastNode or at the explicit lastRowNode. Otherwise it continues
			// with the next sibling at the level the climb reached.
			if (child == container.rowLastNode || child != null
					&& child == lastRowNode)
			{
				break;
			}

			child = child.getNextSibling();
		}

		// The row markers are cleared so the next row starts fresh. When textRowToAlign is above
		// -1, lastRowNode is cast to HTMLText, so callers must pass that text node in this case.
		container.rowFirstNode = null;
		container.rowLastNode = null;

		if (container.textRowToAlign > -1)
		{
			HTMLText text = (HTMLText) lastRowNode;
			if (text.getDisplayType())
			{
				int ascent = text.getFontAscent();
				switch (text.getScriptingType())
				{
					case 0:
						dy =
							calcInitialVerticalOffset(container
									.getInlineVerticalAlign(), container
									.getRowAscent(), ascent)
									+ container.getRowSupDescent();
						break;
					case 1:
						int tmp2 =
							calcInitialVerticalOffset(container
									.getInlineVerticalAlign(), container
									.getRowSubAscent(), ascent);

						int tops2;

						if (container.getRowAscent()
								+ container.getRowDescent() == 0)
						{
							tops2 =
								tmp2 + container.getRowSupAscent()
										+ container.getRowSubAscent();
						}
						else
						{
							tops2 =
								tmp2 + container.getRowAscent()
										+ container.getRowDescent();
						}

						dy =
							tops2 + container.getRowSupDescent()
									+ container.getRowSubDescent() - ascent
									- text.getFontDescent();
						break;
					case 2:
						dy =
							calcInitialVerticalOffset(container
									.getInlineVerticalAlign(), container
									.getRowSupAscent(), ascent);
						break;
				}
				if (dy < 0)
				{
					dy = 0;
				}

				// Moves only the row whose index is held in textRowToAlign, then resets it to -1
				// so that a later call does not repeat the shift.
				text.moveElement(dx, dy, container.textRowToAlign);
				container.textRowToAlign = -1;
			}
		}

		// Each finished row leaves the inline vertical align at 2, which calcInitialVerticalOffset
		// treats as bottom alignment, as the default for the next row.
		container.setInlineVerticalAlign(2);
	}

	/**
	 * Copies the parent's float idents into a child geometry, translated into the child's
	 * coordinates by subtracting the child's inset on that side. Entry 0 of each stack is skipped,
	 * as are entries with no height left and entries the inset already clears. Imported idents get
	 * type 1, which exportIdentsFromChildToParent skips, so they are not copied back to the
	 * parent. Example: a parent left ident offset of 120 and a child inset of 20 give a child
	 * ident of 100; an inset of 130 drops it.
	 */
	public void importIdentsFromParentToChild(ContainerGeometry parent,
											  ContainerGeometry child,
											  int marginLeft,
											  int marginRight)
	{
		if (parent == null || child == null)
		{
			return;
		}

		IdentStack left = parent.getLeftIdents();
		int i;
		int count = left.size();

		for (i = 1; i < count; i++)
		{
			if (left.getHeight(i) > 0 && marginLeft < left.getOffset(i))
			{
				child.importLeftIdent(left.getOffset(i) - marginLeft,
						left.getHeight(i),
						1);
			}
		}
		IdentStack right = parent.getRightIdents();
		count = right.size();

		for (i = 1; i < count; i++)
		{
			if (right.getHeight(i) > 0 && marginRight < right.getOffset(i))
			{
				child.importRightIdent(right.getOffset(i) - marginRight,
						right.getHeight(i),
						1);
			}
		}
	}

	/** Toggles drawing of the render element bounds for debugging. */
	static boolean BROWSER_RENDER_ELEMENTS_BOUNDS_VISIBLE = false;

	/**
	 * Outline color for the debug bounds drawn by paintElement. It is blue unless the static block
	 * below replaces it.
	 */
	static Color BROWSER_RENDER_ELEMENTS_BOUNDS_COLOR = Color.blue;
	/**
	 * Reads the debug properties once when the class loads. The color name is lower-cased before
	 * BrowserUtils.getColor is called, and any Throwable only prints a trace, leaving the earlier
	 * values in place.
	 */
	static
	{
		try
		{
			// Show bounds of the render elements?
			if (Boolean.getBoolean("browser.render.elements.bounds.visible"))
			{
				BROWSER_RENDER_ELEMENTS_BOUNDS_VISIBLE = true;
				String color =
					System.getProperty("browser.render.elements.bounds.color");
				if (color != null)
				{
					BROWSER_RENDER_ELEMENTS_BOUNDS_COLOR =
						BrowserUtils.getColor(color.toLowerCase());
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Copies the float idents of a child container into the parent container,
	 * shifting them by the given left and right offsets. The first stack entry
	 * and entries of type 1 are skipped.
	 */
	public void exportIdentsFromChildToParent(final ContainerGeometry parent,
			final ContainerGeometry child, final int leftOffset, final int rightOffset) {
		// Copied idents get type 0 in the parent, so a later export from the parent to its own
		// parent passes them on. The offsets are the child's insets and turn child coordinates
		// back into parent ones. Example: a child ident of 100 with an inset of 20 returns as 120.
		// Entry 0 and entries with no height are skipped, as in the import.
		if (parent != null && child != null) {
			final IdentStack leftIdents = child.getLeftIdents();
			final int leftCount = leftIdents.size();
			for (int idx = 1; idx < leftCount; idx++) {
				if (leftIdents.getHeight(idx) > 0 && leftIdents.getType(idx) != 1) {
					parent.importLeftIdent(leftIdents.getOffset(idx) + leftOffset,
							leftIdents.getHeight(idx), 0);
				}
			}

			final IdentStack rightIdents = child.getRightIdents();
			final int rightCount = rightIdents.size();
			for (int idx = 1; idx < rightCount; idx++) {
				if (rightIdents.getHeight(idx) > 0 && rightIdents.getType(idx) != 1) {
					parent.importRightIdent(rightIdents.getOffset(idx) + rightOffset,
							rightIdents.getHeight(idx), 0);
				}
			}
		}
	}

	/**
	 * Carries the child geometry's float extents into the parent, so floats that stick out of a
	 * block still count toward the parent's float maxima. layoutStaticContainer calls it for every
	 * float type.
	 */
	private void updateFloatMaxXY(final ContainerGeometry parent, final ContainerGeometry child) {
		if (parent != null && child != null) {
			parent.updateFloatMaxX(child.getFloatMaxX());
			parent.updateFloatMaxY(child.getFloatMaxY());
		}
	}

	// align: 0 = top, 1 = middle, 2 = bottom
	private int calcInitialVerticalOffset(final int align, final int containerHeight,
			final int contentHeight) {
		// Example: a container of 40 and content of 10 give 0, 15 or 30 for align 0, 1 or 2.
		// Content taller than the container yields a negative offset, which the callers clamp to
		// 0. Unknown modes fall back to top.
		switch (align) {
		case 0:
			return 0;
		case 1:
			return (containerHeight - contentHeight) / 2;
		case 2:
			return containerHeight - contentHeight;
		default:
			return 0;
		}
	}

	/**
	 * Lays out a non-floated inline element inside the parent's own geometry instead of creating a
	 * geometry of its own. It advances the parent's pen by its left margin and left offset, lets
	 * each child lay out into the parent, wraps its bounds around the static children and then
	 * advances by its right offset and right margin. It finally records its extent in the parent's
	 * static maxima and marks itself as the row end.
	 */
	protected void layoutStaticInlineContainer(final ContainerGeometry cg) {

		final int contWidth = cg.getContainerWidthWithoutIdents();

		// 0 = none, 1 = left, 2 = right, 3 = both
		int floatMode = 0;
		// Reads the property that layoutStaticContainer parses as its clear value and maps it to 1
		// for left, 2 for right and 3 for all or both. The mode is used below only when this
		// element is not a float.
		String floatStr = getCSSPropertyValue(17968130);

		if (floatStr.length() != 0) {
			if (floatStr == "left") {
				floatMode = 1;
			} else if (floatStr == "right") {
				floatMode = 2;
			} else if (floatStr == "all") {
				floatMode = 3;
			} else if (floatStr == "both") {
				floatMode = 3;
			}
		}

		// -30000 marks a value that could not be parsed
		int elementLeftMargin = ParserTools.toPointParam(getCSSPropertyValue(
				20366464), contWidth, this);
		// Margins and offsets are scaled only when present; a missing value (-30000) becomes 0
		// without scaling. Percentages use the parent's width between idents.
		if (elementLeftMargin == -30000) {
			elementLeftMargin = 0;
		} else {
			elementLeftMargin = useScaleFactorOn(elementLeftMargin);
		}

		int elementRightMargin = ParserTools.toPointParam(getCSSPropertyValue(
				20715712), contWidth, this);
		if (elementRightMargin == -30000) {
			elementRightMargin = 0;
		} else {
			elementRightMargin = useScaleFactorOn(elementRightMargin);
		}

		int elementLeftOffset = ParserTools.toPointParam(getCSSPropertyValue(
				20122752), contWidth, this);
		if (elementLeftOffset == -30000) {
			elementLeftOffset = 0;
		} else {
			elementLeftOffset = useScaleFactorOn(elementLeftOffset);
		}
		// A positive left offset is written into property 19941585, with false as the third
		// argument. paintDownlineBackgroundColor reads it back to fill a strip of that width
		// before the first non-inline child. The right offset is stored the same way in 20040465,
		// for the strip after the last child.
		if (elementLeftOffset > 0) {
			setCSSPropertyValue(
					19941585,
					"" + elementLeftOffset, false);
		}

		int elementRightOffset = ParserTools.toPointParam(getCSSPropertyValue(
				20122880), contWidth, this);
		if (elementRightOffset == -30000) {
			elementRightOffset = 0;
		} else {
			elementRightOffset = useScaleFactorOn(elementRightOffset);
		}
		if (elementRightOffset > 0) {
			setCSSPropertyValue(
					20040465,
					"" + elementRightOffset, false);
		}

		// A non-floated inline element restores the full ident on the chosen sides before placing
		// anything.
		if (!isFloat()) {
			switch (floatMode) {
			case 1:
				cg.restoreFullLeftIdent();
				break;

			case 2:
				cg.restoreFullRightIdent();
				break;

			case 3:
				cg.restoreFullLeftIdent();
				cg.restoreFullRightIdent();
				break;
			}
		}

		// Each horizontal step first wraps to a new row when it would not fit, then advances the
		// pen. On the left, the margin comes before the offset; on the right, the offset comes
		// first.
		if (elementLeftMargin != 0) {
			if (cg.outOfRowWith(elementLeftMargin)) {
				cg.goToNextRow(0, null);
			}
			cg.goRight(elementLeftMargin);
		}

		if (elementLeftOffset != 0) {
			if (cg.outOfRowWith(elementLeftOffset)) {
				cg.goToNextRow(0, null);
			}
			cg.goRight(elementLeftOffset);
		}

		final HTMLDocumentImpl ownerDocument = (HTMLDocumentImpl) getOwnerDocument();

		// Children are laid out straight into the parent geometry, so they share its rows and
		// wrapping with this element's siblings.
		Node currentChild = getFirstChild();
		try {
			while (currentChild != null) {
				try {
					((HTMLRenderingElement) currentChild)
							.layoutElement(cg);
				} catch (final ClassCastException cce) {
					handleLayoutClassCastException(cg.currentNode, cce);
				}

				// Returns at once when the document asks to stop or a descendant has requested
				// more pixels. The bounds and the trailing margin steps are then skipped, and the
				// pending request is left for the enclosing block to act on.
				if (ownerDocument != null) {
					if (ownerDocument.getShouldLayoutStop()
							|| ownerDocument.getNeedMorePixels() != 0) {
						return;
					}
				}

				currentChild = currentChild.getNextSibling();
			}
		} catch (final Exception re) {
			handleLayoutException(re, this, cg, ownerDocument);
		}

		// Bounds are rebuilt from the children once they are placed, so they cover the content but
		// not this element's own margins or offsets. With no children, the box is empty at the
		// current pen.
		recalculateElementBoundsWithStaticChilds(cg);

		if (elementRightOffset != 0) {
			if (cg.outOfRowWith(elementRightOffset)) {
				cg.goToNextRow(0, null);
			}
			cg.goRight(elementRightOffset);
		}

		if (elementRightMargin != 0) {
			if (cg.outOfRowWith(elementRightMargin)) {
				cg.goToNextRow(0, null);
			}
			cg.goRight(elementRightMargin);
		}

		// The right margin counts toward the parent's static width so that it stays free, though
		// the element's bounds exclude it.
		cg.updateStaticMaxX(getElementLeft()
				+ getElementWidth() + elementRightMargin);
		cg.updateStaticMaxY(getElementTop()
				+ getElementHeight());
		// This element becomes the current row end, which alignLastRow uses to stop its walk.
		cg.rowLastNode = this;
	}

	/**
	 * Entry point for laying out any rendering element. It refreshes the flag bits from CSS when
	 * they are marked stale, builds the :after child once and returns at once for display none;
	 * otherwise it dispatches on position type. Non-floated inline elements flow inside the
	 * parent's geometry. Floats and blocks get a block geometry of their own, and absolute
	 * elements get one detached from the parent's flow.
	 */
	public void layoutElement(final ContainerGeometry cg) {
		// The updated-from-CSS bit is cleared by resetUpdateFromCSS after class or property
		// changes. updateFromCSS only writes values it recognises, which is why propertyChange
		// zeroes the float, position or align bits before resetting.
		if (!getUpdatedFromCSS()) {
			updateFromCSS(cg);
		}

		if (!isPseudoAfterInited()) {
			setPseudoAfterInited(true);
			postInitPseudoAfter();
		}

		// A display-none element returns before any layout, so it keeps whatever bounds it had and
		// takes no space in the row.
		if (!getDisplayType()) {
			return;
		}

		// 0 = static, 1 = absolute, 2 = relative, 3 = laid out as static
		switch (getPositionType()) {
		// Static: inline non-floats flow in the parent's geometry, while floats and blocks go to
		// layoutStaticContainer with margins enabled.
		case 0:
			if (isDisplayInline()) {
				if (isFloat()) {
					layoutStaticContainer ( cg, false );
				} else {
					layoutStaticInlineContainer(cg);
				}
			} else {
				if (isFloat()) {
					layoutStaticContainer ( cg, false );
				} else {
					layoutStaticContainer ( cg, false );
				}
			}
			break;

		case 1:
			layoutAbsoluteContainer(cg);
			break;

		case 2:
			if (isDisplayInline()) {
				if (isFloat()) {
					layoutRelativeContainer(cg);
				} else {
					layoutRelativeInlineContainer(cg);
				}
			} else {
				layoutRelativeContainer(cg);
			}
			break;

		// Type 3, which updateFromCSS sets for fixed, is laid out exactly as static.
		case 3:
			if (isDisplayInline()) {
				layoutStaticInlineContainer(cg);
			} else {
				layoutStaticContainer(cg, false);
			}
			break;

		default:
			break;
		}
	}

	/** Lays out this element and its children as a block container inside the parent geometry. */
	protected void layoutStaticContainer(ContainerGeometry cgParent, boolean isTableCell) {
		// An ordered list can report that its top and bottom margins are dropped; the flag zeroes
		// them when the margins are resolved below.
		boolean lcRemoveTopBottom = false;
		if (this instanceof HTMLOListElementImpl) {
			lcRemoveTopBottom = ((HTMLOListElementImpl)this).getRemoveTopBottom();
		}

		HTMLDocumentImpl owner = (HTMLDocumentImpl)getOwnerDocument();

		/** Width of the parent's row without the left and right idents. */
		int indexX = cgParent.getContainerWidthWithoutIdents();

		/// BEG PARSING CLEAR
		int clearType = 0; // none
		// PENDING: handle "inherit" value
		String clearStr = getCSSPropertyValue(17968130);

		if(clearStr.length() != 0) {
			if(clearStr == "left") 
				clearType = 1; // left
			else if(clearStr == "right") 
				clearType = 2; // right
			else if(clearStr == "all") 
				clearType = 3; // both sides
			else if(clearStr == "both") 
				clearType = 3; // both sides
		}
		/// END PARSING CLEAR

		// ---- properties initialization ----------------------------------
		// -30000 marks an unknown dimension
		int lcMarginLeft = -30000;
		int lcMarginRight = -30000;
		int lcMarginTop = -30000;
		int lcMarginBottom = -30000;

		/// BEG margin
		if (!isTableCell) {
			// percentages are taken from the width of the containing block
			int percentSize = cgParent.getContainerWidth();
			// Every margin, top and bottom included, takes its percentages from the parent's full
			// container width. Example: a 10% top margin in a 500 wide container gives 50 before
			// scaling.
			lcMarginLeft = ParserTools.toPointParam(getCSSPropertyValue(20366464), percentSize, this);
			if(lcMarginLeft == -30000) 
				lcMarginLeft = 0; // ignore it
			else 
				lcMarginLeft = useScaleFactorOn(lcMarginLeft);

			percentSize = cgParent.getContainerWidth();
			lcMarginRight = ParserTools.toPointParam(getCSSPropertyValue(20715712), percentSize, this);
			if(lcMarginRight == -30000) 
				lcMarginRight = 0; // ignore it
			else 
				lcMarginRight = useScaleFactorOn(lcMarginRight);

			// On vertical direction is calculated relative to the width of the containing block!!
			percentSize = cgParent.getContainerWidth();
			lcMarginTop = ParserTools.toPointParam(getCSSPropertyValue(16172640), percentSize, this);
			
			if(lcMarginTop == -30000) 
				lcMarginTop = 0; // ignore it
			else 
				lcMarginTop = useScaleFactorOn(lcMarginTop);
			
			if (lcRemoveTopBottom) {
				lcMarginTop = 0;
			}
			
			// On vertical direction is calculated relative to the width of the containing block!!
			percentSize = cgParent.getContainerWidth();
			lcMarginBottom = ParserTools.toPointParam(getCSSPropertyValue(13376096), percentSize, this);

			if(lcMarginBottom == -30000) 
				lcMarginBottom = 0; // ignore it
			else 
				lcMarginBottom = useScaleFactorOn(lcMarginBottom);

			if (lcRemoveTopBottom) {
				lcMarginBottom = 0;
			}
		}
		/// END margin

		/// BEG width
		// For floated container we use CG's full width
		int containerWidth = isFloat() ? cgParent.getContainerWidth() : indexX; 
		// Floats resolve a percentage width against the full container, other elements against the
		// width left between idents. A missing width falls back to the container width minus both
		// margins. An explicit width is capped at the container width only when the parent
		// geometry has a fixed width.
		int cssWidth = ParserTools.toPointParam(getCSSPropertyValue(7447158), containerWidth, this);

		if(cssWidth != -30000) {
			cssWidth = useScaleFactorOn(cssWidth);
		}

		int elementWidth = cssWidth;
		if (elementWidth == -30000) {
			elementWidth = cgParent.getContainerWidth() - lcMarginLeft - lcMarginRight;
		}
		else if (cgParent.isFixedWidth()) {
			// scale down to containers width if in need
			int containerMaxWidth = cgParent.getContainerWidth();
			if (elementWidth > containerMaxWidth)
				elementWidth = containerMaxWidth;
		}
		/// END width

		/// BEG height
		int elementHeight = ParserTools.toPointParam(getCSSPropertyValue(20123879), cgParent.getContainerHeight(), this);
		if(elementHeight != -30000) {
			elementHeight = useScaleFactorOn(elementHeight);
		} else {
			// unknown height: the content decides it
			elementHeight = 0;
		}

		/** Read padding. */

		int lcPaddingLeft = ParserTools.toPointParam(getCSSPropertyValue(20122752), elementWidth, this);
		if(lcPaddingLeft == -30000) {
			lcPaddingLeft = 0; // ignore it
		} else {
			lcPaddingLeft = useScaleFactorOn(lcPaddingLeft);
		}

		int lcPaddingRight = ParserTools.toPointParam(getCSSPropertyValue(20122880), elementWidth, this);
		if(lcPaddingRight == -30000) {
			lcPaddingRight = 0; // ignore it
		} else {
			lcPaddingRight = useScaleFactorOn(lcPaddingRight);
		}

		int lcPaddingTop = ParserTools.toPointParam(getCSSPropertyValue(16158304), elementWidth, this);
		if(lcPaddingTop == -30000) {
			lcPaddingTop = 0; // ignore it
		} else {
			lcPaddingTop = useScaleFactorOn(lcPaddingTop);
		}

		int lcPaddingBottom = ParserTools.toPointParam(getCSSPropertyValue(13373024), elementWidth, this);
		if(lcPaddingBottom == -30000) {
			lcPaddingBottom = 0; // ignore it
		} else {
			lcPaddingBottom = useScaleFactorOn(lcPaddingBottom);
		}

		// ---- border initialization ----------------------------------
		/// Read border style
		int lcBorderLeft = 0;
		// A side's border takes space only when its style maps to one of the visible codes 2 to
		// 10. A visible side whose width fails to parse falls back to 4 before scaling.
		// drawElementBorder repeats this calculation, so the painted border matches the space
		// reserved here.
		String currentBorderStyle = getCSSPropertyValue(4330065);
		int borderStyle = getBorderStyleAsInt(currentBorderStyle);
		boolean isVisible = isBorderVisible(borderStyle);

		// only visible borders take space
		if(isVisible) {
			int tmpBorder = ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this);
			if(tmpBorder == -30000) {
				// Default value is 4
				lcBorderLeft = useScaleFactorOn(4);
			} else {
				lcBorderLeft = useScaleFactorOn(tmpBorder);
			}
		}

		currentBorderStyle = getCSSPropertyValue(4395601);
		borderStyle = getBorderStyleAsInt(currentBorderStyle);
		isVisible = isBorderVisible(borderStyle);

		int lcBorderRight = 0;
		if(isVisible) {
			int tmpBorder = ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this);
			if(tmpBorder == -30000) {
				// Default value is 4
				lcBorderRight = useScaleFactorOn(4);
			} else {
				lcBorderRight = useScaleFactorOn(tmpBorder);
			}
		}

		currentBorderStyle = getCSSPropertyValue(4657777);
		borderStyle = getBorderStyleAsInt(currentBorderStyle);
		isVisible = isBorderVisible(borderStyle);

		int lcBorderTop = 0;
		if(isVisible) {
			int tmpBorder = ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this);
			if(tmpBorder == -30000) {
				// Default value is 4
				lcBorderTop = useScaleFactorOn(4);
			} else {
				lcBorderTop = useScaleFactorOn(tmpBorder);
			}
		}

		currentBorderStyle = getCSSPropertyValue(4821585);
		borderStyle = getBorderStyleAsInt(currentBorderStyle);
		isVisible = isBorderVisible(borderStyle);

		int lcBorderBottom = 0;
		if(isVisible) {
			int tmpBorder = ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this);
			if(tmpBorder == -30000) {
				// Default value is 4
				lcBorderBottom = useScaleFactorOn(4);
			} else {
				lcBorderBottom = useScaleFactorOn(tmpBorder);
			}
		}


		/** Calculate content width. */

		int contentWidth = elementWidth - lcBorderLeft - lcPaddingLeft - lcPaddingRight - lcBorderRight;
		// Example: width 200, borders 2 and 2 and paddings 10 and 10 give a content width of 176.
		// A negative result means the box is too narrow. With a CSS width, during min/max, for
		// floats or without a document, the content width simply becomes 0.
		if (contentWidth < 0) {
			// The surrounding element is too small for the content. Unless the width is fixed,
			// the element floats or min/max is measured, ask the document for more pixels.
			if (cssWidth != -30000 || cgParent.isInMinMax() || isFloat() || owner == null) {
				contentWidth = 0;
			} else {
				// Otherwise the shortfall is requested from the document, and this layout is
				// abandoned without touching the bounds or the parent's pen. An enclosing block
				// with a CSS width widens its content by that much and lays out again.
				owner.setNeedMorePixels(-contentWidth);
				return;
			}
		}

		/** Calculate content height. */
		int contentHeight = elementHeight - lcBorderTop - lcPaddingTop - lcPaddingBottom - lcBorderBottom;
		if (contentHeight < 0) contentHeight = 0;

		int lastNonStaticOffsetX = 0;
		int lastNonStaticOffsetY = 0;
		// For relative position, the left and top properties offset the origin that the children
		// see as their last non-static origin. Left percentages use the width between idents, and
		// top percentages use the container height.
		if(getPositionType() == 2) { // relative position
			// read left and top offsets
			int offsetValue = ParserTools.toPointParam(getCSSPropertyValue(20091499), indexX, this);
			if(offsetValue == -30000) {
				lastNonStaticOffsetX = 0;
			} else {
				lastNonStaticOffsetX = useScaleFactorOn(offsetValue);
			}

			offsetValue = ParserTools.toPointParam(getCSSPropertyValue(16207347), cgParent.getContainerHeight(), this);
			if(offsetValue == -30000) {
				lastNonStaticOffsetY = 0;
			} else {
				lastNonStaticOffsetY = useScaleFactorOn(offsetValue);
			}
		}

		/// BEG CLEAR (takes care of margins)
		boolean hasJustCleared = false;
		// With no clear, a new row is started in the parent. Clearing restores the full ident on
		// the chosen sides and records whether a float was actually passed. That record suppresses
		// this element's top and bottom vertical margins below.
		switch(clearType) {
		case 0:
			cgParent.goToNextRow(0, this); // on clear="none"
			break;
		case 1:
			hasJustCleared = cgParent.restoreFullLeftIdent();
			break;
		case 2:
			hasJustCleared = cgParent.restoreFullRightIdent();
			break;
		case 3:
			hasJustCleared = cgParent.restoreFullLeftIdent();
			if(cgParent.restoreFullRightIdent()) hasJustCleared = true;
			break;
		default: break; // NOP
		}
		/// END CLEAR

		cgParent.rowFirstNode = this;
		// The parent's row now holds this block alone. The markers move on to the next sibling at
		// the end of the method.
		cgParent.rowLastNode = this;

		// Floats start at the parent's current y plus their own top margin. Non-floats hand the
		// top margin to doVerticalMargin, which is skipped right after a clear, and then start at
		// the parent's current y. Border and padding are added in both cases.
		int lcContainerY = 0;
		if(isFloat()) 
			// if float is set starting from current y
			lcContainerY = cgParent.getCurrentY() + lcMarginTop + lcBorderTop + lcPaddingTop;
		else {
			// ------ starting from container's y
			if(!hasJustCleared && lcMarginTop > 0) {
				cgParent.doVerticalMargin(lcMarginTop);
			}
			lcContainerY = cgParent.getCurrentY() + lcBorderTop + lcPaddingTop;
		}

		// Floats start at the current x in the row and blocks at the container's left edge; both
		// add margin, border and padding to reach the content origin. Example: container x 8,
		// margin 10, border 2 and padding 5 give content x 25.
		int lcContainerX = 0;
		if(isFloat()) {
			// if float is set starting from current x
			lcContainerX = cgParent.getCurrentX() + lcMarginLeft + lcBorderLeft + lcPaddingLeft;
		}
		else {
			// ------ starting from container's x
			lcContainerX = cgParent.getContainerX() + lcMarginLeft + lcBorderLeft + lcPaddingLeft;
		}

		/** Prepare idents. */

		int identSpaceLeft = lcMarginLeft + lcBorderLeft + lcPaddingLeft;
		// Total insets on each side between the parent's content edge and this element's content
		// edge, used to translate idents in both directions.
		int identSpaceRight = lcPaddingRight + lcBorderRight + lcMarginRight;

		// Pooled geometry owned by this call. The stop exit and the more-pixels exit recycle it
		// before returning, as does the normal end.
		ContainerGeometry cg = PoolManager.getCG();

		// Repeats the child layout with a wider content area each time a descendant asks for more
		// pixels and this element has a CSS width; without a CSS width, the request is passed
		// upward instead. Each pass resets and re-initialises the geometry, so nothing from the
		// abandoned pass carries over.
		for (boolean recalculatingNeeded = true; recalculatingNeeded; ) {

			recalculatingNeeded = false;

			// ------ CG PLACING ----------------
			cg.reset();
			cg.init(contentWidth, contentHeight, lcContainerX, lcContainerY, lcContainerX, lcContainerY);

			// Float mode is inherited, so everything nested anywhere inside a float is laid out as
			// float content.
			if(isFloat() || cgParent.isFloatCG()) {
				cg.setFloatCG(true);
			}

			// Floats do not take over the parent's idents. Blocks import them, so surrounding
			// floats still narrow their rows, and then start on a fresh row.
			if(!isFloat()){
				// the child geometry takes over the parent's idents
				importIdentsFromParentToChild(cgParent, cg, identSpaceLeft, identSpaceRight);
				cg.goToNextRow(0, null);
			}

			/**
			// In case of relative position the origin is this element (offset by left/top),
			// otherwise we take the values set by the last container.
			 */ 
			if (getPositionType() == 2) { // relative position
				// Example: content x 25, border 2, padding 5 and a left offset of 10 give an
				// origin x of 25 - 2 - 5 + 10 = 28.
				cg.setLastNonStaticX(lcContainerX - lcBorderLeft - lcPaddingLeft + lastNonStaticOffsetX);	
				cg.setLastNonStaticY(lcContainerY - lcBorderTop - lcPaddingTop + lastNonStaticOffsetY);
			}
			else {
				cg.setLastNonStaticX(cgParent.getLastNonStaticX());	
				cg.setLastNonStaticY(cgParent.getLastNonStaticY());				
			}


			/** 
			 * Inherits params from it's parent.
			 */
			cg.setFixedWidth(cgParent.isFixedWidth());

			cg.setInMin(cgParent.isInMin());
			cg.setInMax(cgParent.isInMax());

			// layoutContainer bounds the upward climb in alignLastRow, and the three node markers
			// all start at the first child.
			cg.layoutContainer = this;

			cg.rowFirstNode = getFirstChild();
			cg.rowLastNode = getFirstChild();
			cg.currentNode = getFirstChild();

			/** In any cases of layout interrupt stop it immediate. */

			try {
				while(cg.currentNode != null) {	
					try {
						((HTMLRenderingElement)cg.currentNode).layoutElement(cg);
					}
					catch (ClassCastException ex) {
						handleLayoutClassCastException(cg.currentNode, ex);
					}

					if(owner != null) {
						if (owner.getShouldLayoutStop()) {
							// recycle created CG
							PoolManager.recycleCG(cg);
							return;
						}

						if (owner.getNeedMorePixels() != 0) {
							if (cssWidth == -30000) {
								// the request is passed on to the outer container
								PoolManager.recycleCG(cg);
								return;
							}

							// recalculate
							int addedPixels = owner.getNeedMorePixels();
							// The request is cleared before the retry so that the new pass starts
							// clean. Example: content width 176 and a request of 24 give 200 on
							// the next pass.
							owner.setNeedMorePixels(0);
							contentWidth += addedPixels;
							recalculatingNeeded = true;
							break;
						}
					}

					cg.currentNode = cg.currentNode.getNextSibling();
				} // END WHILE(used for traveling through node list)

				// A row marker still set means a row is open, and it is aligned. If the row was
				// already closed but a carried text node is pending, only that node's row is
				// aligned.
				if (cg.rowFirstNode != cg.currentNode) {
					alignLastRow(null, cg);
				} else if (cg.lastRowTextNode != null) {
					alignLastRow(cg.lastRowTextNode, cg);
				}
				cg.goToNextRow(0, null);
			} catch (Exception ex) {
				// A failed child ends the loop. recalculatingNeeded is still false unless it was
				// set just before, so the outer loop ends and the bounds are computed from what
				// was placed.
				handleLayoutException(ex, this, cg, owner);
			}
		}
		// ------ CG PLACING END ----------------

		/** Calculates container's content dimensions. */

		int contentX = cg.getContainerX();
		int contentY = cg.getContainerY();

		// Real content sizes come from the inclusive static maxima. Example: static max x 124 with
		// content x 25 gives a width of 100. Floats can reach further and widen it through
		// getFloatMaxX.
		int realContentWidth = cg.getStaticMaxX() - contentX + 1;
		if (realContentWidth < 0) realContentWidth = 0;

		// Float elements may be very long. Take it into account when calculating realContentWidth
		int tmpMaxContWidth = cg.getFloatMaxX() - contentX;
		if (realContentWidth < tmpMaxContWidth)
			realContentWidth = tmpMaxContWidth;

		int realContentHeight = cg.getStaticMaxY() - contentY + 1;
		if (realContentHeight < 0) realContentHeight = 0;

		// A trailing vertical margin collected inside is removed from the content height, but only
		// when it is smaller than that height.
		int tmpVert = cg.getVerticalMargin();

		// PENDING: countered the influence only of container's margins  
		if(tmpVert > 0 && tmpVert < realContentHeight) {
			realContentHeight -= tmpVert;
		}
		
		/** In case that content is smaller than calculated it is scaled up to the calculated size. */
		int verticalShift = 0;
		// Outside min/max measurement, narrow content is stretched to the computed width: always
		// when a CSS width is set, and for unknown widths only outside floats. Floats and their
		// content therefore shrink to fit.
		if (!cg.isInMinMax()) {
			if (realContentWidth < contentWidth) {
				if (cssWidth == -30000) {
					// with unknown CSS width floated content keeps its real width
					if (!isFloat() && !cgParent.isFloatCG())
						realContentWidth = contentWidth;	
				}
				else {
					realContentWidth = contentWidth;	
				}

			}

			// Content shorter than the computed height is shifted down inside it by vertical align
			// 1 (bottom) or 2 (center), then padded to the full height. Example: content height
			// 100, real height 40 and align 2 give a shift of 30.
			if (realContentHeight < contentHeight) {
				// align content vertically
				int vAlign = getVerAlign();
				if(vAlign != 0 && realContentHeight > 0 && contentHeight > 0) { // not top
					if(vAlign == 1) { // bottom
						verticalShift = contentHeight - realContentHeight;
					}
					else if(vAlign == 2) { // center
						verticalShift = (contentHeight - realContentHeight) / 2;
					}

					if(verticalShift > 0) {
						// move the children down by the shift
						for(Node tmpChild = getFirstChild(); tmpChild != null; tmpChild = tmpChild.getNextSibling()) {
							if(tmpChild instanceof HTMLRenderingElement) {
								((HTMLRenderingElement)tmpChild).moveElementStaticOrRelative(0, verticalShift);
							}
						}
					}
				}

				cg.goToNextRow(contentHeight - realContentHeight, null);
				realContentHeight = contentHeight;
			}
		}

		/** Sets element bounds. */

		int tmpBaseIndentX, tmpBaseIndentY;

		// Set element's sizes and manipulate with cg idents
		boolean isChanged = false;
		// The float type decides how the finished box is committed to the parent. With 0 it flows
		// as a block; with 1 or 2 it is placed against the left or right ident.
		switch(getFloatType()) {

		case 0: { // not floated

			// First calculate top left corner of element
			int realElementX = contentX - lcPaddingLeft - lcBorderLeft;
			// Box edges are recovered from the content origin by stepping back over padding and
			// border. Example: content x 25, padding 5 and border 2 give x 18.
			int realElementY = contentY - lcPaddingTop - lcBorderTop;

			// Calculate element size
			int realElementWidth = lcBorderLeft + lcPaddingLeft + realContentWidth + lcPaddingRight + lcBorderRight;
			int realElementHeight = lcBorderTop + lcPaddingTop + realContentHeight + lcPaddingBottom + lcBorderBottom;

			// ------  update idents -------------
			cgParent.goRight(lcMarginLeft + realElementWidth + lcMarginRight);
			// The parent's pen passes the whole margin box, the row takes the border-box height
			// and the row is closed, so the next sibling starts below.
			cgParent.updateRowHeight(null, realElementHeight);
			cgParent.goToNextRow(0, null);

			// Static maxima are inclusive last pixels and include the right and bottom margins.
			cgParent.updateStaticMaxX(realElementX + realElementWidth - 1 + lcMarginRight);
			cgParent.updateStaticMaxY(realElementY + realElementHeight - 1 + lcMarginBottom);

			setElementBounds(realElementX, realElementY, realElementWidth, realElementHeight);

			// The bottom margin goes through doVerticalMargin unless a clear just happened. After
			// that, the floats started inside the block are exported to the parent, so that
			// content following in the parent flows around them too.
			if (!hasJustCleared && (lcMarginBottom > 0))
				cgParent.doVerticalMargin(lcMarginBottom);

			// Export cg's new idents from internal to external.(level above)
			exportIdentsFromChildToParent(cgParent, cg, identSpaceLeft, identSpaceRight);
			cgParent.goToNextRow(0, null);
			break;
		}
		case 1: { // floated left
			// The float moves down past existing floats one ident band at a time, until its margin
			// box fits or no ident is left on either side. The smaller of the two ident heights is
			// used as the step, so no band is skipped.
			cgParent.goToNextRow(0, this);

			// First calculate top left corner of element
			int realElementX = contentX - lcPaddingLeft - lcBorderLeft;
			int realElementY = contentY - lcPaddingTop - lcBorderTop;

			// Calculate element size
			int realElementWidth = lcBorderLeft + lcPaddingLeft + realContentWidth + lcPaddingRight + lcBorderRight;
			int realElementHeight = lcBorderTop + lcPaddingTop + realContentHeight + lcPaddingBottom + lcBorderBottom;

			setElementBounds(realElementX, realElementY, realElementWidth, realElementHeight);		

			// go down until the element fits in the row
			while((cgParent.outOfRowWith(lcMarginLeft+realElementWidth+lcMarginRight)
					&& (cgParent.getLeftIdentOffset()>0 || cgParent.getRightIdentOffset()>0))) {

				int nextIdentHeight = 0;
				int leftIdent = cgParent.getLeftIdentHeight();
				int rightIdent = cgParent.getRightIdentHeight();

				if (leftIdent > 0 && rightIdent > 0) {
					nextIdentHeight = BrowserUtils.min(leftIdent, rightIdent);	
				}
				else if (leftIdent > 0) {
					nextIdentHeight = leftIdent;	
				}
				else if (rightIdent > 0) {
					nextIdentHeight = rightIdent;	
				}

				cgParent.goToNextRow(nextIdentHeight, this);
				isChanged = true;
			}

			// If the float moved down, the element and its static descendants are shifted to the
			// new pen position plus the margins.
			if(isChanged) {
				tmpBaseIndentX = cgParent.getCurrentX() - elementLeft;
				tmpBaseIndentY = cgParent.getCurrentY() - elementTop;
				moveElementStaticOrRelative(tmpBaseIndentX + lcMarginLeft, tmpBaseIndentY + lcMarginTop);
			}

			// Make ident for new left floated element in parent's cg
			cgParent.setLeftIdent(lcMarginLeft + realElementWidth + lcMarginRight, lcMarginTop + realElementHeight + lcMarginBottom, 0);

			// Update the float extent in parent's cg
			cgParent.updateFloatMaxX(getElementLeft() + getElementWidth() + lcMarginRight);
			cgParent.updateFloatMaxY(getElementTop() + getElementHeight() + lcMarginBottom);

			// Left floats then advance the pen past their margin box, so inline content continues
			// to their right.
			cgParent.goRight(lcMarginLeft + realElementWidth + lcMarginRight);
			break;
		}
		case 2: { // floated right
			cgParent.goToNextRow(0, this);

			// First calculate top left corner of element
			int realElementX = contentX - lcPaddingLeft - lcBorderLeft;
			int realElementY = contentY - lcPaddingTop - lcBorderTop;

			// Calculate element size
			int realElementWidth = lcBorderLeft + lcPaddingLeft + realContentWidth + lcPaddingRight + lcBorderRight;
			int realElementHeight = lcBorderTop + lcPaddingTop + realContentHeight + lcPaddingBottom + lcBorderBottom;

			setElementBounds(realElementX, realElementY, realElementWidth, realElementHeight);

			// go down until the element fits in the row
			while((cgParent.outOfRowWith(lcMarginLeft+realElementWidth+lcMarginRight)&&(cgParent.getLeftIdentOffset()>0||cgParent.getRightIdentOffset()>0))) {

				int nextIdentHeight = 0;
				int leftIdent = cgParent.getLeftIdentHeight();
				int rightIdent = cgParent.getRightIdentHeight();

				if (leftIdent > 0 && rightIdent > 0) {
					nextIdentHeight = BrowserUtils.min(leftIdent, rightIdent);	
				}
				else if (leftIdent > 0) {
					nextIdentHeight = leftIdent;	
				}
				else if (rightIdent > 0) {
					nextIdentHeight = rightIdent;	
				}

				cgParent.goToNextRow(nextIdentHeight, this);
				isChanged = true;
			}

			// move the element to the right edge of the row
			tmpBaseIndentX = cgParent.getContainerWidthWithoutIdents() - realElementWidth;
			tmpBaseIndentY = 0;
			if( isChanged) {
				// Right floats are pushed to the end of the row. Example: a 300 wide row and an 80
				// wide box shift the box right by 220. After moving down, the shift is measured
				// from the new pen position instead.
				tmpBaseIndentX = cgParent.getCurrentX() - elementLeft + cgParent.getContainerWidthWithoutIdents() - realElementWidth;
				tmpBaseIndentY = cgParent.getCurrentY() - elementTop;
			}
			// The right ident is then built from the width and height read after this move.
			moveElementStaticOrRelative(tmpBaseIndentX, tmpBaseIndentY);

			// Make ident for new right floated element in parent's cg
			cgParent.setRightIdent(lcMarginLeft + getElementWidth()+ lcMarginRight, lcMarginTop + getElementHeight() + lcMarginBottom, 0);

			// Update the float extent in parent's cg
			cgParent.updateFloatMaxX(getElementLeft() + getElementWidth() + lcMarginRight);
			cgParent.updateFloatMaxY(getElementTop() + getElementHeight() + lcMarginBottom);
			break;
		}
		default : break;

		}

		// Float extents from inside this element are carried to the parent for every float type,
		// and then the row markers point at the next sibling.
		updateFloatMaxXY(cgParent, cg);
		cgParent.rowFirstNode = getNextSibling();
		cgParent.rowLastNode = getNextSibling();

		// recycle created CG
		PoolManager.recycleCG(cg);
	}

  /**
   * Lays out an absolutely positioned element in a geometry of its own that leaves the parent's
   * pen alone. It resolves offsets, margins, size, padding and border, then lays the children out
   * from an origin relative to the parent's last non-static origin. The box is sized to at least
   * its CSS size, shifted for right or bottom anchoring and added to the body's absolute/relative
   * extent.
   */
  protected void layoutAbsoluteContainer(ContainerGeometry cg) {
    final HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
    // A percentage width resolves against the parent's width between idents, independent of what
    // the contents need.
    final int PARENT_WIDTH_INDEPENDENT_OF_CONTENTS =
      cg.getContainerWidthWithoutIdents();

    // The offsets are kept as parsed and may hold -30000 until they are used, when they are
    // scaled. Left and right resolve against the container width, top and bottom against the
    // container height.
    int left       = ParserTools.toPointParam(getCSSPropertyValue( 20091499 ),
                                                     cg.getContainerWidth(),
                                                     this); //from left border
    int top        = ParserTools.toPointParam(getCSSPropertyValue( 16207347 ),
                                                     cg.getContainerHeight(),
                                                     this); //from top border
    int right      = ParserTools.toPointParam(getCSSPropertyValue( 20127985 ),
                                                     cg.getContainerWidth(),
                                                     this); //from right border
    int bottom     = ParserTools.toPointParam(getCSSPropertyValue( 13220289 ),
                                                     cg.getContainerHeight(),
                                                     this); //from bottom border
    int marginLeft = ParserTools.toPointParam(getCSSPropertyValue( 20366464 ),
                                              cg.getContainerWidth(), this);
    if (marginLeft == -30000)
      marginLeft = 0;
    else
      marginLeft = useScaleFactorOn(marginLeft);
    // The top margin also takes its percentages from the container width.
    int marginTop = ParserTools.toPointParam(getCSSPropertyValue( 16172640 ),
                                             cg.getContainerWidth(), this);
    if (marginTop == -30000)
      marginTop = 0;
    else
      marginTop = useScaleFactorOn(marginTop);
    int width = ParserTools.toPointParam(getCSSPropertyValue( 7447158 ),
                                         PARENT_WIDTH_INDEPENDENT_OF_CONTENTS, this);
    if (width != -30000)
      width = useScaleFactorOn(width);
    // A missing width, or a width over a fixed-width container, becomes the container width minus
    // the left offset when one is given. Example: container 600 and left 100 give 500. A negative
    // result becomes 0.
    int twidth = width;
    if (twidth == -30000 ||
        cg.isFixedWidth() &&
        twidth > cg.getContainerWidth())
      twidth = cg.getContainerWidth() - (left == -30000 ? 0 : left);
    if (twidth < 0)
      twidth = 0;

    int height = ParserTools.toPointParam(getCSSPropertyValue( 20123879 ),
                                          cg.getContainerHeight(), this);
    if (height != -30000)
      height = useScaleFactorOn(height);
    int theight = height;
    if (theight == -30000)
      theight = 0;


    // Padding percentages use the resolved box width twidth.
    int paddingLeft  =
        ParserTools.toPointParam(getCSSPropertyValue( 20122752 ),
                                 twidth, this);
    if (paddingLeft == -30000)
      paddingLeft = 0;
    else
      paddingLeft = useScaleFactorOn(paddingLeft);

    int paddingRight =
        ParserTools.toPointParam(getCSSPropertyValue( 20122880 ),
                                 twidth, this);
    if (paddingRight == -30000)
      paddingRight = 0;
    else
      paddingRight = useScaleFactorOn(paddingRight);

    int paddingTop =
        ParserTools.toPointParam(getCSSPropertyValue( 16158304 ),
                                 twidth, this);
    if (paddingTop == -30000)
      paddingTop = 0;
    else
      paddingTop = useScaleFactorOn(paddingTop);

    int paddingBottom =
        ParserTools.toPointParam(getCSSPropertyValue( 13373024 ),
                                 twidth, this);
    if (paddingBottom == -30000)
      paddingBottom = 0;
    else
      paddingBottom = useScaleFactorOn(paddingBottom);
    int borderLeft = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue( 4330065 )))) {
      borderLeft = ParserTools.filterBorderWidth(getCSSPropertyValue( 7475921 ),
                                                 this);
      if (borderLeft == -30000)
        borderLeft = useScaleFactorOn(4); // no usable width given: fall back to a default
      else
        borderLeft = useScaleFactorOn(borderLeft);
    }
    int borderRight = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue( 4395601 )))) {
      borderRight = ParserTools.filterBorderWidth(getCSSPropertyValue( 7541457 ),
                                                  this);
      if (borderRight == -30000)
        borderRight = useScaleFactorOn(4); // no usable width given: fall back to a default
      else
        borderRight = useScaleFactorOn(borderRight);
    }
    int borderTop = 0;

    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue( 4657777 )))) {
      borderTop = ParserTools.filterBorderWidth(getCSSPropertyValue( 7803153 ),
                                                this);
      if (borderTop == -30000)
        borderTop = useScaleFactorOn(4); // no usable width given: fall back to a default
      else
        borderTop = useScaleFactorOn(borderTop);
    }
    int borderBottom = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue( 4821585 )))) {
      borderBottom = ParserTools.filterBorderWidth(getCSSPropertyValue( 7967441 ),
          this);
      if (borderBottom == -30000)
        borderBottom = useScaleFactorOn(4); // no usable width given: fall back to a default
      else
        borderBottom = useScaleFactorOn(borderBottom);
    }
    // Inner content size. Example: twidth 500, borders 1 and 1 and paddings 4 and 4 give 490.
    // Negative sizes become 0.
    int innerTwidth = twidth - borderLeft - paddingLeft - paddingRight - borderRight;
    if (innerTwidth < 0)
      innerTwidth = 0;
    int innerTheight = theight - borderTop - paddingTop - paddingBottom - borderBottom;
    if (innerTheight < 0)
      innerTheight = 0;

    // Horizontal start: the left offset when given, 0 when only right is given (the right
    // anchoring below adjusts it), otherwise the parent's current x. Margin, border and padding
    // are added to reach the content origin, and the result is taken relative to the parent's last
    // non-static origin.
    int startX = 0;
    if (left != -30000)
      startX = useScaleFactorOn(left);
    else
      if (right != -30000)
        startX = 0; // actually -unknown
      else
        startX = cg.getCurrentX();

    startX += marginLeft + borderLeft + paddingLeft;

    int startY = 0;
    if (top != -30000)
      startY = useScaleFactorOn(top);
    else
      if (bottom != -30000)
        startY = 0; // actually -unknown
      else
        startY = cg.getCurrentY();
    startY += marginTop + borderTop + paddingTop;

    //move startX and Y relatively to last non-static element origin
    startX += cg.getLastNonStaticX();
    startY += cg.getLastNonStaticY();

    // Lay out the contents, again with more width while the document asks for more pixels
    ContainerGeometry extCG = PoolManager.getCG();
    boolean layoutAgain = true;
    // Any request for more pixels widens this box and repeats, whatever the CSS width. The request
    // is cleared here, so it does not reach the parent's layout.
    while (layoutAgain) {
      layoutAgain = false;

      extCG.reset();
      extCG.init(innerTwidth, innerTheight, startX, startY, startX, startY);
      // Children see this box's content origin as their last non-static origin.
      extCG.setLastNonStaticX(startX);
      extCG.setLastNonStaticY(startY);
      extCG.setInMin(cg.isInMin());
      extCG.setInMax(cg.isInMax());
      extCG.setFixedWidth(cg.isFixedWidth());

      extCG.layoutContainer = this;
      extCG.rowFirstNode = getFirstChild();
      extCG.rowLastNode = getFirstChild();
      extCG.currentNode = getFirstChild();
      try {
        while (extCG.currentNode != null) {
          try {
            ((HTMLRenderingElement) extCG.currentNode).layoutElement(extCG);
          } catch (ClassCastException cce) {
            handleLayoutClassCastException(extCG.currentNode, cce);
          }

          if (doc != null && doc.getShouldLayoutStop()) {
            PoolManager.recycleCG(extCG);
            return;
          }
          if (doc == null ||
              doc.getNeedMorePixels() == 0) {
            extCG.currentNode = extCG.currentNode.getNextSibling();
          } else {
            layoutAgain = true;
            innerTwidth += doc.getNeedMorePixels();
            doc.setNeedMorePixels(0);
            break;
          }
        }
        if (extCG.rowFirstNode != extCG.currentNode) {
          alignLastRow(null, extCG);
        } else {
          if (extCG.lastRowTextNode != null) {
            alignLastRow(extCG.lastRowTextNode, extCG);
          }
        }
      } catch (Exception e) {
        handleLayoutException(e, this, extCG, doc);
      }
    }

    // The extent is the larger of the static and float maxima, turned back into a border-box
    // width, with the CSS width as a minimum; a missing width (-30000) never wins. Example: max x
    // 589, start x 100, borders 1 and 1 and paddings 4 and 4 give 499.
    int extTwidth = extCG.getStaticMaxX();
    if (extTwidth < extCG.getFloatMaxX())
      extTwidth = extCG.getFloatMaxX();
    extTwidth = extTwidth - startX + borderLeft + paddingLeft +
                paddingRight + borderRight;

    if (extTwidth < width)
      extTwidth = width;

    int extTheight = extCG.getStaticMaxY();
    if (extTheight < extCG.getFloatMaxY())
      extTheight = extCG.getFloatMaxY();
    extTheight = extTheight - startY + borderTop + paddingTop +
                 paddingBottom + borderBottom;
    // The content-only height is kept so that vertical alignment can be measured against a taller
    // CSS height.
    int extTheightForStaticElement = extTheight;
    if (extTheight < height) {
      extTheight = height;
    }
    int horizontalShift = 0;
    int verticalShift = 0;
    int verAlign = getVerAlign();
    if (verAlign != 0 &&
        extTheightForStaticElement > 0 && extTheight > 0 &&
        extTheightForStaticElement < extTheight) {

      if (verAlign == 1)
        verticalShift = extTheight - extTheightForStaticElement;
      else if (verAlign == 2)
        verticalShift = (extTheight - extTheightForStaticElement) / 2;

      if (verticalShift < 0)
        verticalShift = 0;
      moveElementStaticOrRelative(0, verticalShift);
      verticalShift = 0;
    }
    // Bounds are the border box: the content origin minus padding and border.
    setElementBounds( startX - paddingLeft - borderLeft,
                      startY - paddingTop - borderTop,
                      extTwidth, extTheight);

    // Right anchoring applies only when left is missing. The box moves from x 0 toward the
    // container's right edge, body horizontal margins included. Example: container 600, body
    // margins 16, a box 200 wide, margins 0 and right 10 give a shift of 406.
    if (right != -30000 &&
        left == -30000) {
      right = useScaleFactorOn(right);
      int rightMargin =
          ParserTools.toPointParam(getCSSPropertyValue( 20715712 ),
                                   PARENT_WIDTH_INDEPENDENT_OF_CONTENTS, this);
      if (rightMargin == -30000)
        rightMargin = 0;
      else
        rightMargin = useScaleFactorOn(rightMargin);
      // move absolute box to left
      horizontalShift = cg.getContainerWidth() + cg.getBodyHorizontalMargins() -
                        getElementWidth() - marginLeft - rightMargin - right;
    }

    // Bottom anchoring mirrors this with the container height, the body vertical margins and the
    // bottom margin, and only when top is missing.
    if (bottom != -30000 &&
        top == -30000) {
      bottom = useScaleFactorOn(bottom);
      int bottomMargin =
          ParserTools.toPointParam(getCSSPropertyValue( 13376096 ),
                                   cg.getContainerHeight(), this);
      if (bottomMargin == -30000)
        bottomMargin = 0;
      else
        bottomMargin = useScaleFactorOn(bottomMargin);
      // move absolute box up
      verticalShift = cg.getContainerHeight() + cg.getBodyVerticalMargins() -
                      getElementHeight() - marginTop - bottomMargin - bottom;
    }
    // moveElement moves the whole subtree, absolutely positioned descendants included; a zero
    // shift in both directions is skipped.
    moveElement( horizontalShift, verticalShift);


    // extend the body's absolute/relative extent
    HTMLBodyElementImpl body = (HTMLBodyElementImpl) doc.getBody();
    // Grows the body's absolute/relative maximum to this box's right and bottom edge. This needs a
    // document whose body is an HTMLBodyElementImpl.
    body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
    body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());

    PoolManager.recycleCG(extCG);
    // Only rowFirstNode moves on; rowLastNode keeps the value the parent had.
    cg.rowFirstNode = getNextSibling();
  }

  /**
   * Relative inline: lays out exactly as static inline, then shifts the element and its static or
   * relative descendants by left and top. The parent's pen has already moved on, so the offsets
   * change only where the box is drawn. Missing offsets count as 0. The body extent includes the
   * right margin but no bottom margin.
   */
  protected void layoutRelativeInlineContainer(ContainerGeometry cg) {
    layoutStaticInlineContainer(cg);
    final int PARENT_WIDTH_INDEPENDENT_OF_CONTENTS =
      cg.getContainerWidthWithoutIdents();

    int rightMargin = ParserTools.toPointParam(getCSSPropertyValue( 20715712 ),
                                         PARENT_WIDTH_INDEPENDENT_OF_CONTENTS,
                                         this);
    if (rightMargin != -30000)
      rightMargin = useScaleFactorOn(rightMargin);
    else
      rightMargin = 0;
    int left = ParserTools.toPointParam(getCSSPropertyValue( 20091499 ),
                                        PARENT_WIDTH_INDEPENDENT_OF_CONTENTS,
                                        this);
    if (left != -30000)
      left = useScaleFactorOn(left);
    else
      left = 0;
    int top = ParserTools.toPointParam(getCSSPropertyValue( 16207347 ),
                                       cg.getContainerHeight(), this);
    if (top != -30000)
      top = useScaleFactorOn(top);
    else
      top = 0;

    moveElementStaticOrRelative(left, top);

    final HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
    final HTMLBodyElementImpl body = (HTMLBodyElementImpl) doc.getBody();
    body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth() + rightMargin);
    body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
  }

  /**
   * Relative block: laid out as a static block first, so the parent's flow reserves the unshifted
   * space, and then moved by left and top. The body's extent includes the right and bottom
   * margins. The bottom margin is dropped for ordered lists that remove their top and bottom
   * margins.
   */
  protected void layoutRelativeContainer(ContainerGeometry cg) {
    layoutStaticContainer(cg, false);

    boolean skipCorrection = false;
    if (this instanceof HTMLOListElementImpl) {
      skipCorrection = ((HTMLOListElementImpl)this).getRemoveTopBottom();
    }
    final int PARENT_WIDTH_INDEPENDENT_OF_CONTENTS =
      cg.getContainerWidthWithoutIdents();

    int left = ParserTools.toPointParam(getCSSPropertyValue( 20091499 ),
                                        PARENT_WIDTH_INDEPENDENT_OF_CONTENTS,
                                        this);
    if (left != -30000)
      left = useScaleFactorOn(left);
    else
      left = 0;
    int top = ParserTools.toPointParam(getCSSPropertyValue( 16207347 ),
                                       cg.getContainerHeight(), this);
    if (top != -30000)
      top = useScaleFactorOn(top);
    else
      top = 0;
    int rightMargin = ParserTools.toPointParam(getCSSPropertyValue( 20715712 ),
                                         PARENT_WIDTH_INDEPENDENT_OF_CONTENTS,
                                         this);
    if (rightMargin != -30000)
      rightMargin = useScaleFactorOn(rightMargin);
    else
      rightMargin = 0;
    int bottomMargin = ParserTools.toPointParam(getCSSPropertyValue( 13376096 ),
                                          cg.getContainerHeight(), this);
    if (bottomMargin != -30000)
      bottomMargin = useScaleFactorOn(bottomMargin);
    else
      bottomMargin = 0;

    if (skipCorrection)
      bottomMargin = 0;

    moveElementStaticOrRelative(left, top);

    final HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
    final HTMLBodyElementImpl body = (HTMLBodyElementImpl) doc.getBody();
    body.updateAbsoluteRelativeMaxX(getElementLeft() +
                                    getElementWidth() + rightMargin);
    body.updateAbsoluteRelativeMaxY(getElementTop() +
                                    getElementHeight() + bottomMargin);
  }

  /**
   * Only prints diagnostics, and only when DUMP is on and the document has a frame. Otherwise the
   * exception is dropped and layout continues with whatever was already placed. The printout lists
   * the current node, the chain of element ancestors and a dump of this element's children.
   */
  protected void handleLayoutException(Exception e, HTMLElementImpl el, ContainerGeometry cg, HTMLDocumentImpl doc) {
    if (DUMP && doc != null && ((DocumentImpl) doc).getFrameInfo() != null) {
      System.out.println("cannot layout current element " + cg.currentNode);
      Node el1 = el;
      while (el1 instanceof HTMLElementImpl) {
        System.out.println("  parent element " + el1);
        el1 = el1.getParentNode();
      }
      System.out.println("at " + ((DocumentImpl)doc).getFrameInfo());
      System.out.println("children:");
      el.dump("  ");
      e.printStackTrace();
    }
  }

  /**
   * Silent unless DUMP is on. The calling loops then simply go on to the next child.
   */
  protected void handleLayoutClassCastException(Node part, Exception e) {
    if (DUMP) {
      System.out.println("Layout ClassCastException in " + this);
      System.out.println("The element was " + part);
      e.printStackTrace();
    }
  }

  /**
   * Tries to lay out again in place. The nearest block container redoes its children inside its
   * current bounds, and if the result fits, the old bounds are restored and this element is
   * returned as the node to repaint. If it grows, the attempt moves to the nearest rendering
   * ancestor. Non-containers, inline elements and the body return null at once, and table rows,
   * sections and captions go straight to their ancestor; null means a full update is needed.
   */
  public Node tryLayoutInSameSize() {
    if (!(this instanceof HTMLContainer)) return null;
    if (isDisplayInline()) return null;
    if (this instanceof HTMLBodyElementImpl) return null;

    if (this instanceof HTMLTableRowElementImpl ||
        this instanceof HTMLTableSectionElementImpl ||
        this instanceof HTMLTableCaptionElementImpl) {
      for (Node p = getParentNode(); p != null; p = p.getParentNode()) {
        if (p instanceof HTMLRenderingElement)
          return ((HTMLRenderingElement) p).tryLayoutInSameSize();
      }
      return null;
    }

    final int startX = getElementLeft();
    final int startY = getElementTop();
    final int boundsWidth = getElementWidth();
    final int boundsHeight = getElementHeight();
    ContainerGeometry extCG = PoolManager.getCG();
    // A fresh pooled geometry with the old size and origin. Tables lay out through layoutElement;
    // other elements use the table-cell form of static layout, which skips margins.
    extCG.init(boundsWidth, boundsHeight, startX, startY, startX, startY);

    extCG.layoutContainer = this;
    extCG.rowFirstNode = getFirstChild();
    extCG.rowLastNode = getFirstChild();
    extCG.currentNode = getFirstChild();

    if (this instanceof HTMLTableElementImpl) {
      layoutElement(extCG);
    } else {
      layoutStaticContainer(extCG, true);
    }
    PoolManager.recycleCG(extCG);

    // Fitting content keeps exactly the old bounds, even when it came out smaller.
    if (getElementWidth() <= boundsWidth &&
        getElementHeight() <= boundsHeight) {
      setElementBounds( startX, startY, boundsWidth, boundsHeight);
      return this;
    }

    for (Node p = getParentNode(); p != null; p = p.getParentNode()) {
      if (p instanceof HTMLRenderingElement)
        return ((HTMLRenderingElement) p).tryLayoutInSameSize();
    }
    return null;
  }

    /**
     * Paint this element.
     *
     * @param g             the graphics
     * @param clip          the clip
     */
    public void paintElement(Graphics g, Rectangle clip) {
        // Elements hidden through display paint nothing, children included. The painting order is
        // background color, background image clipped to the element, optional debug outline,
        // children and then the border on top of them.
        if (!getDisplayType()) {
            return;
        }
        if (getVisibilityType()) {
            // The body's background color is not filled here.
            if (!(this instanceof HTMLBodyElementImpl)) {
                Color __backgroundColor = BrowserUtils.getColor(((HTMLElementImpl)this).getCSSPropertyValue(18258370));
                if (__backgroundColor != null) {
                    paintDownlineBackgroundColor(g, __backgroundColor);
                }
            }
            if (getBackgroundImage() != null) {
                Rectangle __clip = PoolManager.getRectangle();
                // The clip is narrowed to the part of the element inside the requested clip and
                // restored afterwards; nothing is drawn when they do not intersect.
                if (BrowserUtils.createIntersection(
                        elementLeft, elementTop, elementWidth, elementHeight,
                        clip, __clip)) {
                    g.setClip(__clip.x, __clip.y, __clip.width, __clip.height);
                    Rectangle r = PoolManager.getRectangle();
                    getElementBounds(r);
                    paintDownlineBackgroundImage(g, getBackgroundImage(), r);
                    PoolManager.recycleRectangle(r);
                    g.setClip(clip.x, clip.y, clip.width, clip.height);
                }
                PoolManager.recycleRectangle(__clip);
            }
        }

        if (BROWSER_RENDER_ELEMENTS_BOUNDS_VISIBLE) {
            g.setColor(BROWSER_RENDER_ELEMENTS_BOUNDS_COLOR);
            g.drawRect(getElementLeft(), getElementTop(), getElementWidth(),
                    getElementHeight());
        }

        // Children outside the clip, floated children and positioned children are skipped here. A
        // failure in one child is caught, so the remaining siblings still paint.
        for (Node __child = getFirstChild(); __child != null; __child = __child
                .getNextSibling()) {
            try {
                HTMLRenderingElement __element = (HTMLRenderingElement) __child;
                if (__element.isElementIntersecting(clip)) {
                    if (__element.getPositionType() == 0
                            && !__element.isFloat()) {
                        __element.paintElement(g, clip);
                    }
                }
            } catch (Exception ex) {
                if (DUMP && getOwnerDocument() != null
                        && ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo() != null) {

                    System.out.println("cannot paint " + __child + " in container " + this + " because : " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        // While the element is focused, its border is drawn only if the shared FocusManager
        // reports that focus is painted.
        if (getVisibilityType() && (!isFocused() || FocusManager.getShared().isFocusPainted())) {
            drawElementBorder(g, elementLeft, elementTop, elementWidth,
                                  elementHeight);
        }
    }

    /**
     * Walks from the first child past inline containers and returns the
     * first node that is not one, or null if there is none.
     *
     * @return the first non-inline node, or null
     */
    public Node getFirstNonInlineChild() {
        Node __start = getFirstChild();
        // Depth first: into the first child of each inline container, across to the next sibling
        // when a container is empty, and up one level to the parent's sibling when a branch ends.
        // Reaching the end of this element's own children gives null.
        while (__start instanceof HTMLContainer && ((HTMLRenderingElement) __start).isDisplayInline()) {
            if (__start.getFirstChild() != null) {
                __start = __start.getFirstChild();
            } else if (__start.getNextSibling() != null) {
                __start = __start.getNextSibling();
            } else if (__start.getParentNode() == this) {
                __start = null;
            } else {
                Node __parent = __start.getParentNode();
                if (__parent.getNextSibling() != null) {
                    __start = __parent.getNextSibling();
                } else {
                    __start = null;
                }
            }
        }
        return __start;
    }

    /**
     * Mirror image of getFirstNonInlineChild, walking last children and previous siblings.
     */
    public Node getLastNonInlineChild() {
        Node __start = getLastChild();
        while (__start instanceof HTMLContainer && ((HTMLRenderingElement) __start).isDisplayInline()) {
            if (__start.getLastChild() != null) {
                __start = __start.getLastChild();
            } else if (__start.getPreviousSibling() != null) {
                __start = __start.getPreviousSibling();
            } else if (__start.getParentNode() == this) {
                __start = null;
            } else {
                Node __parent = __start.getParentNode();
                if (__parent.getPreviousSibling() != null) {
                    __start = __parent.getPreviousSibling();
                } else {
                    __start = null;
                }
            }
        }
        return __start;
    }

    /**
     * Inline containers fill their own box only when they are absolutely positioned. Otherwise the
     * color is pushed down to each child, plus two strips for the offsets stored by
     * layoutStaticInlineContainer: one before the first non-inline descendant and one after the
     * last. Any other element fills its bounds.
     */
    public void paintDownlineBackgroundColor(Graphics g, Color c) {
        if (this instanceof HTMLContainer && isDisplayInline()) {
            if (getPositionType() == 1) {
                g.setColor(c);
                g.fillRect(elementLeft, elementTop, elementWidth,
                           elementHeight);
            }
            String __padding = ((HTMLElementImpl)this).getCSSPropertyValue(19941585);
            if (__padding.length() != 0) {
                // The stored value was written already scaled by layoutStaticInlineContainer; a
                // zero or negative width paints no strip.
                int         __width = ParserTools.toPointParam(__padding, 0, 0);
                if (__width > 0) {
                    Node        __firstNonInlineChild = getFirstNonInlineChild();
                    if (__firstNonInlineChild instanceof HTMLRenderingElement) {
                        int     __left, __top, __height;

                        // Text uses its first row's left edge and the font height, so the strip
                        // sits against the first line rather than the whole text box.
                        __top = ((HTMLRenderingElement)__firstNonInlineChild).getElementTop();
                        if (__firstNonInlineChild instanceof HTMLText) {
                            __left = ((HTMLText)__firstNonInlineChild).getFirstRowLeft();
                            __height = ((HTMLText)__firstNonInlineChild).getFontHeight();
                        } else {
                            __left = ((HTMLRenderingElement)__firstNonInlineChild).getElementLeft();
                            __height = ((HTMLRenderingElement)__firstNonInlineChild).getElementHeight();
                        }
                        g.setColor(c);
                        g.fillRect(__left - __width, __top, __width, __height);
                    }
                }
            }
            for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof HTMLRenderingElement) {
                    ((HTMLRenderingElement) n).paintDownlineBackgroundColor(g, c);
                }
            }
            String __padding2 = ((HTMLElementImpl)this).getCSSPropertyValue(20040465);
            if (__padding2.length() != 0) {
                int         __width = ParserTools.toPointParam(__padding2, 0, 0);
                if (__width > 0) {
                    Node        __lastNonInlineChild = getLastNonInlineChild();
                    if (__lastNonInlineChild instanceof HTMLRenderingElement) {
                        int     __left, __top, __height;

                        if (__lastNonInlineChild instanceof HTMLText) {
                            // The trailing strip starts one pixel after the last row's right edge,
                            // which is an inclusive coordinate.
                            __left = ((HTMLText)__lastNonInlineChild).getLastRowRight() + 1;
                            __top = ((HTMLText)__lastNonInlineChild).getLastRowTop();
                            __height = ((HTMLText)__lastNonInlineChild).getFontHeight();
                        } else {
                            __left = ((HTMLRenderingElement)__lastNonInlineChild).getElementLeft() + ((HTMLRenderingElement)__lastNonInlineChild).getElementWidth();
                            __top = ((HTMLRenderingElement)__lastNonInlineChild).getElementTop();
                            __height = ((HTMLRenderingElement)__lastNonInlineChild).getElementHeight();
                        }
                        g.setColor(c);
                        g.fillRect(__left, __top, __width, __height);
                    }
                }
            }
            return;
        } else {
            g.setColor(c);
            g.fillRect(elementLeft, elementTop, elementWidth, elementHeight);
        }
    }

    /**
     * Returns the background image of the element.
     *
     * @return  the background image of the element
     */
    public com.zalnoren.mgui.gfx.Image getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Inline containers forward the call to their children with the same bounds, so every piece is
     * drawn against the container's own box. Other elements draw within the Graphics' current
     * clip.
     */
    public void paintDownlineBackgroundImage(Graphics g, Image i, Rectangle bounds) {
        if (this instanceof HTMLContainer && isDisplayInline()) {
            for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof HTMLRenderingElement) {
                    ((HTMLRenderingElement) n).paintDownlineBackgroundImage(g, i, bounds);
                }
            }
        } else {
            Rectangle   __clip = PoolManager.getRectangle();

            g.getClipBounds(__clip);
            drawBackgroundImage(g, i, __clip, bounds);
            PoolManager.recycleRectangle(__clip);
        }
    }

    /**
     * Any repeat value other than empty or repeat goes to the drawTiledImage overload that takes
     * the repeat mode and the position. Otherwise the overload without a repeat mode is used with
     * the position. Both receive the current clip bounds and this element's scale factor.
     */
    protected void drawBackgroundImage(Graphics g, Image i,
            Rectangle clip, Rectangle bounds) {
        String __backgroundRepeat = ((HTMLElementImpl)this).getCSSPropertyValue(20355202);
        String __backgroundPosition = ((HTMLElementImpl)this).getCSSPropertyValue(13736194);

        if (__backgroundRepeat.length() != 0 && !__backgroundRepeat.equals("repeat")) {
            Rectangle __clip0 = PoolManager.getRectangle();

            g.getClipBounds(__clip0);
            BrowserUtils.drawTiledImage(g, i, __clip0, bounds,
                    __backgroundRepeat, __backgroundPosition, ((HTMLElementImpl)this).getScaleFactor());
            PoolManager.recycleRectangle(__clip0);
        } else if (__backgroundPosition.length() != 0 && __backgroundRepeat.equals("no-repeat")) {
            BrowserUtils.drawImage(g, i, bounds, __backgroundPosition, ((HTMLElementImpl)this).getScaleFactor());
        } else {
            Rectangle __clip0 = PoolManager.getRectangle();
            g.getClipBounds(__clip0);
            BrowserUtils.drawTiledImage(g, i, __clip0, bounds,
                            __backgroundPosition, ((HTMLElementImpl)this)
                            .getScaleFactor());
            PoolManager.recycleRectangle(__clip0);
        }
    }

    /**
     * Draws scanline i of a horizontal border band as one slice of a trapezoid. The start x lies
     * on the line through (x1,y1) and (x2,y2), and the end x on the line through (x3,y3) and
     * (x4,y4), both solved at y = top + i. A line whose two points share a y cannot be solved for
     * x, so the band's own end is used instead. Example: the line (0,0)-(3,3) gives xFrom 2 at i
     * 2, a 45 degree corner.
     */
    private void drawHorizontalBorder(int left, int top, int i, int width,
            int x1, int y1, int x2, int y2, int x3, int y3,
            int x4, int y4, Graphics g) {
        int xFrom, xTo;

        if (y1 == y2) {
            xFrom = left;
        } else {
            xFrom = ((top + i) * (x1 - x2) - x1 * y2 + x2 * y1) / (y1 - y2);
        }
        if (y3 == y4) {
            xTo = left + width - 1;
        } else {
            xTo = ((top + i) * (x3 - x4) - x3 * y4 + x4 * y3) / (y3 - y4);
        }
        g.drawLine(xFrom, top + i, xTo, top + i);
    }

    /**
     * Same idea for vertical bands: scanline i is the column x = left + i, and yFrom and yTo come
     * from the two edge lines solved for y. A line whose points share an x falls back to the
     * band's top or last row.
     */
    private void drawVerticalBorder(
            int left, int top, int i, int height,
            int x1, int y1, int x2, int y2, int x3, int y3,
            int x4, int y4, Graphics g) {
        int yFrom, yTo;

        if (x1 == x2) {
            yFrom = top;
        } else {
            yFrom = ((left + i) * (y1 - y2) + x1 * y2 - x2 * y1) / (x1 - x2);
        }
        if (x3 == x4) {
            yTo = top + height - 1;
        } else {
            yTo = ((left + i) * (y3 - y4) + x3 * y4 - x4 * y3) / (x3 - x4);
        }
        g.drawLine(left + i, yFrom, left + i, yTo);
    }

    /**
     * width is the band's length along the edge and height its thickness. depth and depthOffset
     * are the widths of the two neighbouring borders and set how far the diagonal ends run in.
     * close selects the right or bottom side, where the diagonals slope the other way. Vertical
     * bands swap the axes, so the length runs down the element.
     */
    private void drawSolidBorder(
            int left, int top, int width, int height,
            boolean vertical, boolean close, int depth, int depthOffset,
            Graphics g, Color c) {
        // Tables default to white. Other elements take the color in property 18201026 and then
        // black.
        if (this instanceof HTMLTableElementImpl) {
            if (c == null) {
                c = Color.white;
            }
        } else {
            if (c == null) {
                c = BrowserUtils.getColor(((HTMLElementImpl) this).getCSSPropertyValue(18201026));
            }
            if (c == null) {
                c = Color.black;
            }
        }
        g.setColor(c);
        if (!vertical) {
            if (!close) {
                int x1 = left;
                int y1 = top;
                int x2 = left + depth;
                // With a neighbour width of 0 the corner point sits on the band end itself, so the
                // slice stays square; otherwise the inner point is pulled back one pixel so that
                // it stays inclusive.
                if (depth > 0) {
                    x2--;
                }
                int y2 = top + height - 1;
                int x3 = left + width - 1;
                int y3 = top;
                int x4 = left + width - depthOffset - 1;
                if (depthOffset > 0) {
                    x4++;
                }
                int y4 = top + height - 1;
                for (int i = 0; i < height; i++) {
                    drawHorizontalBorder(left, top, i, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                int x1 = left + depth;
                if (depth > 0) {
                    x1--;
                }
                int y1 = top;
                int x2 = left;
                int y2 = top + height - 1;
                int x3 = left + width - depthOffset - 1;
                if (depthOffset > 0) {
                    x3++;
                }
                int y3 = top;
                int x4 = left + width - 1;
                int y4 = top + height - 1;
                for (int i = 0; i < height; i++) {
                    drawHorizontalBorder(left, top, i, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        } else {
            if (!close) {
                int x1 = left;
                int y1 = top;
                int x2 = left + height - 1;
                int y2 = top + depth;
                if (depth > 0) {
                    y2--;
                }
                int x3 = left + height - 1;
                int y3 = top + width - depthOffset - 1;
                if (depthOffset > 0) {
                    y3++;
                }
                int x4 = left;
                int y4 = top + width - 1;
                for (int i = 0; i < height; i++) {
                    drawVerticalBorder(left, top, i, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                int x1 = left;
                int y1 = top + depth;
                if (depth > 0) {
                    y1--;
                }
                int x2 = left + height - 1;
                int y2 = top;
                int x3 = left;
                int y3 = top + width - depthOffset - 1;
                if (depthOffset > 0) {
                    y3++;
                }
                int x4 = left + height - 1;
                int y4 = top + width - 1;
                for (int i = 0; i < height; i++) {
                    drawVerticalBorder(left, top, i, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        }
    }

    /**
     * Splits the thickness into three stripes and draws the outer two, leaving the middle one
     * empty. The remainder of thickness / 3 goes first to the stripe on the element's outer edge.
     * Example: thickness 7 gives rows 3 drawn, 2 empty, 2 drawn on a left or top band and 2, 2, 3
     * on a right or bottom band; thickness 8 gives 3, 2, 3.
     */
    private void drawDoubleBorder(
            int left, int top, int width, int height,
            boolean vertical, boolean close, int depth, int depthOffset,
            Graphics g, Color c) {
        if (this instanceof HTMLTableElementImpl) {
            if (c == null) {
                c = Color.white;
            }
        } else {
            if (c == null) {
                c = BrowserUtils.getColor(((HTMLElementImpl) this).getCSSPropertyValue(18201026));
            }
            if (c == null) {
                c = Color.black;
            }
        }
        g.setColor(c);
        // __counter counts down the rows left in the current stripe, and __isDrawn toggles between
        // drawing and skipping each time it reaches 0.
        int __borderWidth = height / 3;
        int __rest = height % 3;
        int __isDrawn = 0;
        int __counter = __borderWidth;
        if (!vertical) {
            if (!close) {
                if (__rest > 0) {
                    __counter++;
                    __rest--;
                }
                int x1 = left;
                int y1 = top;
                int x2 = left + depth;
                if (depth > 0) {
                    x2--;
                }
                int y2 = top + height - 1;
                int x3 = left + width - 1;
                int y3 = top;
                int x4 = left + width - depthOffset - 1;
                if (depthOffset > 0) {
                    x4++;
                }
                int y4 = top + height - 1;
                for (int i = 0; i < height; i++) {
                    if (__isDrawn == 0) {
                        drawHorizontalBorder(
                                left, top, i, width,
                                x1, y1, x2, y2, x3, y3, x4, y4, g
                                );
                    }
                    if (--__counter == 0) {
                        __counter = __borderWidth;
                        __isDrawn = (__isDrawn == 0 ? 1 : 0);
                        if (__isDrawn == 0) {
                            if (__rest > 0) {
                                __counter++;
                            }
                        }
                    }
                }
            } else {
                // On the close side the first stripe is the inner one, so it takes an extra row
                // only when the remainder is 2.
                if (__rest == 2) {
                    __counter++;
                    __rest--;
                }
                int x1 = left + depth;
                if (depth > 0) {
                    x1--;
                }
                int y1 = top;
                int x2 = left;
                int y2 = top + height - 1;
                int x3 = left + width - depthOffset - 1;
                if (depthOffset > 0) {
                    x3++;
                }
                int y3 = top;
                int x4 = left + width - 1;
                int y4 = top + height - 1;
                for (int i = 0; i < height; i++) {
                    if (__isDrawn == 0) {
                        drawHorizontalBorder(
                                left, top, i, width,
                                x1, y1, x2, y2, x3, y3, x4, y4, g
                                );
                    }
                    if (--__counter == 0) {
                        __counter = __borderWidth;
                        __isDrawn = (__isDrawn == 0 ? 1 : 0);
                        if (__isDrawn == 0) {
                            if (__rest > 0) {
                                __counter++;
                            }
                        }
                    }
                }
            }
        } else {
            if (!close) {
                if (__rest > 0) {
                    __counter++;
                    __rest--;
                }
                int x1 = left;
                int y1 = top;
                int x2 = left + height - 1;
                int y2 = top + depth;
                if (depth > 0) {
                    y2--;
                }
                int x3 = left + height - 1;
                int y3 = top + width - depthOffset - 1;
                if (depthOffset > 0) {
                    y3++;
                }
                int x4 = left;
                int y4 = top + width - 1;
                for (int i = 0; i < height; i++) {
                    if (__isDrawn == 0) {
                        drawVerticalBorder(
                                left, top, i, width,
                                x1, y1, x2, y2, x3, y3, x4, y4, g
                                );
                    }
                    if (--__counter == 0) {
                        __counter = __borderWidth;
                        __isDrawn = (__isDrawn == 0 ? 1 : 0);
                        if (__isDrawn == 0) {
                            if (__rest > 0) {
                                __counter++;
                            }
                        }
                    }
                }
            } else {
                if (__rest == 2) {
                    __counter++;
                    __rest--;
                }
                int x1 = left;
                int y1 = top + depth;
                if (depth > 0) {
                    y1--;
                }
                int x2 = left + height - 1;
                int y2 = top;
                int x3 = left;
                int y3 = top + width - depthOffset - 1;
                if (depthOffset > 0) {
                    y3++;
                }
                int x4 = left + height - 1;
                int y4 = top + width - 1;
                for (int i = 0; i < height; i++) {
                    if (__isDrawn == 0) {
                        drawVerticalBorder(
                                left, top, i, width,
                                x1, y1, x2, y2, x3, y3, x4, y4, g
                                );
                    }
                    if (--__counter == 0) {
                        __counter = __borderWidth;
                        __isDrawn = (__isDrawn == 0 ? 1 : 0);
                        if (__isDrawn == 0) {
                            if (__rest > 0) {
                                __counter++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Places delta + 1 circles of diameter depth, at a pitch of 2 * depth, after reserving one dot
     * at the end. The leftover length is spread as skip extra pixels per gap, plus one more for
     * each of the first extra gaps. Example: length 50 and depth 4 give usable 46, delta 5, rest
     * 6, skip 1 and extra 1, so six dots at 0, 10, 19, 28, 37 and 46. Edges too short for two dots
     * draw nothing.
     */
    private void drawDottedBorder(
            int left, int top, int length, int depth, boolean vertical,
            Graphics g, Color c) {
        if (c == null) {
            c = BrowserUtils.getColor(((HTMLElementImpl) this).getCSSPropertyValue(18201026));
        }
        if (c == null) {
            c = Color.black;
        }
        g.setColor(c);
        length = length - depth;
        if (length < 0)
            return;
        int delta = length / (2 * depth);
        if (delta < 1)
            return;
        int rest = length % (2 * depth);
        int skip = 0;
        int extra = 0;
        if (rest > 0 && delta > 0) {
            skip = rest / delta;
            extra = rest % delta;
        }
        int count = delta + 1;
        int pos = 0;
        if (!vertical) {
            pos = left;
        } else {
            pos = top;
        }
        for (int i = 0; i < count; i++) {
            if (!vertical) {
                g.fillOval(pos, top, depth, depth);
            } else {
                g.fillOval(left, pos , depth, depth);
            }
            pos += 2 * depth + skip;
            if (extra > 0) {
                pos++;
                extra--;
            }
        }
    }

    /**
     * Dashes are 2 * depth long at a pitch of 3 * depth, after reserving one dash at the end, with
     * the same spreading of the remainder. Example: length 50 and depth 4 give usable 42, delta 3,
     * rest 6, skip 2 and extra 0, so four dashes at 0, 14, 28 and 42.
     */
    private void drawDashedBorder(
            int left, int top, int length, int depth, boolean vertical,
            Graphics g, Color c) {
        if (c == null) {
            c = BrowserUtils.getColor(((HTMLElementImpl) this).getCSSPropertyValue(18201026));
        }
        if (c == null) {
            c = Color.black;
        }
        g.setColor(c);
        length = length - 2 * depth;
        if (length < 0)
            return;
        int delta = length / (3 * depth);
        if (delta < 1)
            return;
        int rest = length % (3 * depth);
        int skip = 0;
        int extra = 0;
        if (rest > 0 && delta > 0) {
            skip = rest / delta;
            extra = rest % delta;
        }
        int count = delta + 1;
        int pos = 0;
        if (!vertical) {
            pos = left;
        } else {
            pos = top;
        }
        for (int i = 0; i < count; i++) {
            if (!vertical) {
                g.fillRect(pos, top, 2 * depth, depth);
            } else {
                g.fillRect(left, pos, depth, 2 * depth);
            }
            pos += 3 * depth + skip;
            if (extra > 0) {
                pos++;
                extra--;
            }
        }
    }

        /**
         * Draws the same mitred band as drawSolidBorder in two halves, switching color at half the
         * thickness rounded up. The first half uses the dark color and the rest the light one:
         * gray and white without a color, otherwise black and the color itself. Rows count from x
         * or y, so on right and bottom bands the dark half is the inner one. Example: thickness 5
         * gives rows 0-2 dark and 3-4 light.
         */
        private void drawGrooveBorder(int x, int y, int width, int height, boolean vertical,
            boolean upperleft, int lbound, int rbound, Graphics g, Color color) {
        // the second colour starts halfway through the border thickness
        int second = height / 2;
        if (height % 2 != 0) {
            second++;
        }
        int first = 1;
        Color color_dark = null;
        if (color == null) {
            color_dark = Color.gray;
            color = Color.white;
        } else {
            color_dark = Color.black;
        }
        g.setColor(color_dark);
        if (!vertical) {
            int x1;
            int y1;
            int x2;
            int y2;
            int x3;
            int y3;
            int x4;
            int y4;
            if (!upperleft) {
                x1 = x;
                y1 = y;
                x2 = x + lbound;
                y2 = y + height - 1;
                x3 = x + width - 1;
                y3 = y;
                x4 = x + width - rbound - 1;
                y4 = y + height - 1;
                if (lbound > 0) {
                    --x2;
                }
                if (rbound > 0) {
                    ++x4;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == second) {
                        g.setColor(color);
                    }
                    drawHorizontalBorder(x, y, index, width,
                        x1, y1, x2, y2, x3, y3, x4, y4, g);

                }
            } else {
                x1 = x + lbound;
                if (lbound > 0) {
                    --x1;
                }
                y1 = y;
                x2 = x;
                y2 = y + height - 1;
                x3 = x + width - rbound - 1;
                if (rbound > 0) {
                    ++x3;
                }
                y3 = y;
                x4 = x + width - 1;
                y4 = y + height - 1;
                for (int index = 0; index < height; ++index) {
                    if (index == second) {
                        g.setColor(color);
                    }
                    drawHorizontalBorder(x,y, index, width, x1, y1,x2, y2,x3, y3,x4,y4, g);
                }
            }
        } else {
            int x1;
            int y1;
            int x2;
            int y2;
            int x3;
            int y3;
            int x4;
            int y4;
            if (!upperleft) {
                x1 = x;
                y1 = y;
                x2 = x + height - 1;
                y2 = y + lbound;
                if (lbound > 0) {
                    --y2;
                }
                x3 = x + height - 1;
                y3 = y + width - rbound - 1;
                if (rbound > 0) {
                    ++y3;
                }
                x4 = x;
                y4 = y + width - 1;        
                for (int index = 0; index < height; ++index) {
                    if (index == second){
                        g.setColor(color);
                    }
                    drawVerticalBorder(x,y, index, width, x1, y1,x2,y2,x3,y3,x4,y4, g);
                }
            } else {
                x1 = x;
                y1 = y + lbound;
                if (lbound > 0) {
                    --y1;
                }
                x2 = x + height - 1;
                y2 = y;
                x3 = x;
                y3 = y + width - rbound - 1;
                if (rbound > 0) {
                    ++y3;
                }
                x4 = x + height - 1;
                y4 = y + width - 1;
                for (int index = 0; index < height; ++index) {
                    if (index == second) {
                        g.setColor(color);
                    }
                    drawVerticalBorder(x,y, index, width, x1, y1,x2,y2,x3,y3,x4,y4, g); 
                }
            }
        }
    }

    /**
     * Two halves like drawGrooveBorder, split at half the thickness rounded up. The first half is
     * color.darker() and the second two steps darker; with no color they are light gray and then
     * black.
     */
    private void drawRidgeBorder(int x, int y, int width, int height,
        boolean vertical, boolean topleft, int lbound, int rbound, Graphics g, Color color){
        int halt = height / 2;
        if (height % 2 != 0) {
            halt++;
        }
        if (color == null) {
            g.setColor(Color.lightGray);
        } else {           
            g.setColor(color.darker());
        }
        if (!vertical) {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                x1=x;y1=y;x2=x+lbound;y2=y+height-1;
                if (lbound > 0) {
                    --x2;
                }
                x3=x+width-1;y3=y;x4=x+width-rbound-1;y4=y+height-1;
                if (rbound > 0) {
                    ++x4;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halt) {
                        if (color != null) {
                            g.setColor(color.darker().darker());
                        } else {
                            g.setColor(Color.black);
                        }
                    }
                    drawHorizontalBorder(x, y, index, width,x1, y1,x2, y2,x3, y3,x4,y4, g);
                }
            } else {
                x1=x+lbound;y1=y;x2=x;y2=y+height-1;
                if (lbound > 0) {
                    --x1;
                }
                x3 = x + width - rbound - 1;
                y3 = y;
                x4 = x + width - 1;
                y4 = y + height - 1;
                if (rbound > 0) {
                    ++x3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halt) {
                        if (color != null) {
                            g.setColor(color.darker().darker());
                        } else {
                            g.setColor(Color.black);
                        }
                    }
                    drawHorizontalBorder(x, y, index, width,x1, y1,x2, y2,x3, y3,x4,y4, g);
                }
            }
        } else {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                x1=x;y1=y;x2=x+height-1;y2=y+lbound;
                if (lbound > 0) {
                    --y2;
                }
                x3=x+height-1;y3=y+width-rbound-1;
                if (rbound > 0) {
                    ++y3;
                }
                x4=x;y4=y+width-1;          
                for (int index = 0; index < height; ++index) {
                    if (index == halt) {
                        if (color != null) {
                            g.setColor(color.darker().darker());
                        } else {
                            g.setColor(Color.black);
                        }
                    }
                    drawVerticalBorder(x, y, index, width,x1, y1,x2,y2,x3, y3,x4,y4, g); 
                }
            } else {
                x1=x;y1=y+lbound;x2=x+height-1;y2 = y;
                if (lbound > 0) {
                    --y1;
                }
                x3 = x;
                y3 = y + width - rbound - 1;
                x4 = x + height - 1;
                y4 = y + width - 1;
                if (rbound > 0) {
                    ++y3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halt) {
                        if (color != null) {
                            g.setColor(color.darker().darker());
                        } else {
                            g.setColor(Color.black);
                        }
                    }
                    drawVerticalBorder(x, y, index, width,x1, y1,x2,y2,x3, y3,x4,y4, g); 
                }
            }
        }
    }

    /**
     * The flag passed as topleft is true for the right and bottom sides in drawElementBorder. Left
     * and top bands use the color three steps darker, then two steps darker. Right and bottom
     * bands use one step darker, then the color itself. Without a color the pairs are gray and
     * black, and light gray and white. The switch happens at half the thickness rounded up.
     */
    private void drawInsetBorder(int x, int y, int width, int height,
            boolean vertical, boolean topleft, int lbound, int rbound, Graphics g, Color color){
        int distance = height / 2;
        if (height % 2 != 0) {
            distance++;
        }
        
        if(color == null) {
            if (!topleft) {
                g.setColor(Color.gray);
            } else {
                g.setColor(Color.lightGray);
            }
        } else {
            if (!topleft) {
                g.setColor(color.darker().darker().darker());
            } else {
                g.setColor(color.darker());
            }

        }
        
        if (!vertical) {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                x1=x;y1=y;x2=x+lbound;y2=y+height-1;
                if (lbound > 0) {
                    --x2;
                }
                x3=x+width-1;y3=y;x4=x+width-rbound-1;y4=y+height-1;
                if (rbound > 0) {
                    ++x4;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == distance) {
                        if (color == null) {
                             g.setColor(Color.black);
                        } else {
                            g.setColor(color.darker().darker());
                        }
                    }
                    drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                x1=x+lbound;y1=y;x2=x;y2=y+height-1;
                if (lbound > 0) {
                    --x1;
                }
                x3 = x + width - rbound - 1;
                y3 = y;
                x4 = x + width - 1;
                y4 = y + height - 1;
                if (rbound > 0) {
                    ++x3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == distance) {
                        if (color == null) {
                            g.setColor(Color.white);
                        } else {
                            g.setColor(color);
                        }
                    }
                    drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        } else {
            if (!topleft) {
                int x1=x;int y1=y;int x2=x+height-1;int y2=y+lbound;
                if (lbound > 0) {
                    --y2;
                }
                int x3=x+height-1;int y3=y+width-rbound-1;
                if (rbound > 0) {
                    ++y3;
                }
                int x4=x;int y4=y+width-1;
                for (int index = 0; index < height; ++index) {
                    if (index == distance) {
                        if (color == null) {
                            g.setColor(Color.black);
                        } else {
                            g.setColor(color.darker().darker());
                        }
                    }
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                int x1=x;int y1=y+lbound;int x2=x+height-1;int y2 = y;
                if (lbound > 0) {
                    --y1;
                }
                int x3 = x;
                int y3 = y + width - rbound - 1;
                int x4 = x + height - 1;
                int y4 = y + width - 1;
                if (rbound > 0) {
                    ++y3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == distance) {
                        if (color == null) {
                            g.setColor(Color.white);
                        } else {
                            g.setColor(color);
                        }
                    }
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        }
    }

    /**
     * Shading opposite to drawInsetBorder. Left and top bands (flag false) start one step darker
     * and switch to the color. Right and bottom bands start three steps darker and switch to two
     * steps darker. Without a color the pairs are light gray and white, and gray and black.
     */
    private void drawOutsetBorder(int x, int y, int width, int height, boolean vertical,
        boolean topleft, int lbound, int rbound, Graphics g, Color  color){
        int halve = height / 2;
        if (height % 2 != 0) {
            halve++;
        }
        if(color == null){
            if (!topleft) {
                g.setColor(Color.lightGray);
            } else {
                g.setColor(Color.gray);
            }
        } else {
            if (!topleft) {
               g.setColor(color.darker());
            } else {
               g.setColor(color.darker().darker().darker());
            }
        }
        
        if (!vertical) {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                x1=x;y1=y;x2=x+lbound;y2=y+height-1;
                if (lbound > 0) {
                    --x2;
                }
                x3=x+width-1;y3=y;x4=x+width-rbound-1;y4=y+height-1;
                if (rbound > 0) {
                    ++x4;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halve) {
                        if(color == null){
                            g.setColor(Color.white);
                        } else {
                            g.setColor(color);
                        }
                    }
                    drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                x1=x+lbound;y1=y;x2=x;y2=y+height-1;
                if (lbound > 0) {
                    --x1;
                }
                x3 = x + width - rbound - 1;
                y3 = y;
                x4 = x + width - 1;
                y4 = y + height - 1;
                if (rbound > 0) {
                    ++x3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halve) {
                        if (color == null) {
                            g.setColor(Color.black);
                        } else {
                            g.setColor(color.darker().darker());
                        }
                    }
                    drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        } else {
            if (!topleft) {
                int x1=x;int y1=y;int x2=x+height-1;int y2=y+lbound;
                if (lbound > 0) {
                    --y2;
                }
                int x3=x+height-1;int y3=y+width-rbound-1;
                if (rbound > 0) {
                    ++y3;
                }
                int x4=x;int y4=y+width-1;
                for (int index = 0; index < height; ++index) {
                    if (index == halve) {
                        if (color == null) {
                            g.setColor(Color.white);
                        } else {
                            g.setColor(color);
                        }
                    }
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                int x1=x;int y1=y+lbound;int x2=x+height-1;int y2 = y;
                if (lbound > 0) {
                    --y1;
                }
                int x3 = x;
                int y3 = y + width - rbound - 1;
                int x4 = x + height - 1;
                int y4 = y + width - 1;
                if (rbound > 0) {
                    ++y3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halve) {
                        if (color == null) {
                            g.setColor(Color.black);
                        } else {
                            g.setColor(color.darker().darker());
                        }

                    }
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        }
    }

    /**
     * Returns false here. drawTableBorder uses it to choose which sides get the light default
     * color and which the gray one.
     */
    public boolean isThisTableCell() {
        return false;
    }

    /**
     * Single-color mitred band. Without a color, an element that is not a table cell gets light
     * left and top bands (light gray on a white body background, otherwise white) and gray right
     * and bottom bands. A table cell swaps the sides. The lookup needs the document body to be an
     * HTMLBodyElementImpl.
     */
    private void drawTableBorder(int x, int y, int width, int height,
        boolean vertical, boolean topleft, int lbound, int rbound,
          Graphics g, Color color){
        if(color == null) {
        	if(isThisTableCell()) {
		        if (topleft) {
		            if(((HTMLBodyElementImpl) ((HTMLDocumentImpl) ((NodeImpl) this).getOwnerDocument()).getBody()).isBackgroundWhite()) {
						g.setColor(Color.lightGray);
					} else {
					    g.setColor(Color.white);
					}
		        } else {
		        	g.setColor(Color.gray);
		        }
        	} else {
        		if (!topleft) { 
        			if(((HTMLBodyElementImpl)((HTMLDocumentImpl)((NodeImpl)this).getOwnerDocument()).getBody()).isBackgroundWhite()) {
        				g.setColor(Color.lightGray);
        			} else {
        				g.setColor(Color.white);
        			}
		        } else {
		        	g.setColor(Color.gray);
		        }
        	}
        } else {
        	g.setColor(color);
        }
        
        if (!vertical) {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                 x1=x;y1=y;x2=x+lbound;y2=y+height-1;
                 if (lbound > 0) {
                     --x2;
                 }
                 x3=x+width-1;y3=y;x4=x+width-rbound-1;y4=y+height-1;
                 if (rbound > 0) {
                    ++x4;
                 }
                 for (int index = 0; index < height; ++index) {
                     drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                 }
            } else {
                 x1=x+lbound;y1=y;x2=x;y2=y+height-1;
                 if (lbound > 0) {
                    --x1;
                 }
                 x3 = x + width - rbound - 1;
                 y3 = y;
                 x4 = x + width - 1;
                 y4 = y + height - 1;
                 if (rbound > 0) {
                    ++x3;
                 }
                 for (int index = 0; index < height; ++index) {
                 drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                 }
             }
        } else {
            if (!topleft) {
                 int x1=x;int y1=y;int x2=x+height-1;int y2=y+lbound;
                 if (lbound > 0) {
                    --y2;
                 }
                 int x3=x+height-1;int y3=y+width-rbound-1;
                 if (rbound > 0) {
                    ++y3;
                 }
                 int x4=x;int y4=y+width-1;
                 for (int index = 0; index < height; ++index){
                     drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g); 
                 }
            } else {
                 int x1=x;int y1=y+lbound;int x2=x+height-1;int y2 = y;
                 if (lbound > 0){
                    --y1;
                 }
                 int x3 = x;
                 int y3 = y + width - rbound - 1;
                 int x4 = x + height - 1;
                 int y4 = y + width - 1;
                 if (rbound > 0) {
                    ++y3;
                 }
                 for (int index = 0; index < height; ++index) {
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                 }
            }
        }
        }

        /**
         * Maps a style keyword to a code: 0 none, 1 hidden, 2 solid, 3 double, 4 dotted, 5 dashed,
         * 6 groove, 7 ridge, 8 inset, 9 outset and 10 table. Null, empty or unknown values give
         * -30000. drawElementBorder dispatches on these same codes.
         */
        public int getBorderStyleAsInt(String style) {

                    if (style != null && style.length() != 0) {
                        if (style == "none") {
                            return 0;
                        } else if (style == "hidden") {
                            return 1;
                        } else if (style == "solid") {
                            return 2;
                        } else if (style == "double") {
                            return 3;
                        } else if (style == "dotted") {
                            return 4;
                        } else if (style == "dashed") {
                            return 5;
                        } else if (style == "groove") {
                            return 6;
                        } else if (style == "ridge") {
                            return 7;
                        } else if (style == "inset") {
                            return 8;
                        } else if (style == "outset") {
                            return 9;
                        } else if (style == "table") {
                            return 10;
                        } else {
                            return -30000;
                        }
                    } else {
                        return -30000;
                    }
        }

        /**
         * Codes 2 to 10 take space and are drawn; none, hidden and unknown styles do not.
         */
        public boolean isBorderVisible(int toRender) {
                if( toRender>=2 && toRender<=10){
                return true;
                }else{
                return false;}
        }

    /**
     * Draws the left, right, top and bottom borders of the element inside the given rectangle.
     *
     * @param gr graphics to draw on
     * @param coordX left X coordinate of the rectangle
     * @param coordY top Y coordinate of the rectangle
     * @param width width of the rectangle
     * @param height height of the rectangle
     */
    public void drawElementBorder(Graphics gr, int coordX, int coordY, int width, int height) {
        // Each side's width is resolved the same way layout resolves it, then left, right, top and
        // bottom are drawn in that order, each with its own color property and style. Vertical
        // sides span the full height and pass the top and bottom widths as corner depths.
        // Horizontal sides span the full width with the left and right widths, so corners meet
        // along diagonals.
        int rightStyle, leftStyle, topStyle, bottomStyle;
        int rightWidth, leftWidth, topWidth, bottomWidth;
        int currentWidth = 0;
        Color currentColor = null;
        leftStyle = getBorderStyleAsInt(getCSSPropertyValue(4330065));
        if (isBorderVisible(leftStyle)) {
            currentWidth = ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this);
            if (currentWidth == -30000) {
                currentWidth = useScaleFactorOn(4);
            } else {
                currentWidth = useScaleFactorOn(currentWidth);
            }
        }
        leftWidth = currentWidth;

        currentWidth = 0;
        rightStyle = getBorderStyleAsInt(getCSSPropertyValue(4395601));
        if (isBorderVisible(rightStyle)) {
            currentWidth = ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this);
            if (currentWidth == -30000) {
                currentWidth = useScaleFactorOn(4);
            } else {
                currentWidth = useScaleFactorOn(currentWidth);
            }
        }
        rightWidth = currentWidth;

        currentWidth = 0;
        topStyle = getBorderStyleAsInt(getCSSPropertyValue(4657777));
        if (isBorderVisible(topStyle)) {
            currentWidth = ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this);
            if (currentWidth == -30000) {
                currentWidth = useScaleFactorOn(4);
            } else {
                currentWidth = useScaleFactorOn(currentWidth);
            }
        }
        topWidth = currentWidth;

        currentWidth = 0;
        bottomStyle = getBorderStyleAsInt(getCSSPropertyValue(4821585));
        if (isBorderVisible(bottomStyle)) {
            currentWidth = ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this);
            if (currentWidth == -30000) {
                currentWidth = useScaleFactorOn(4);
            } else {
                currentWidth = useScaleFactorOn(currentWidth);
            }
        }

        bottomWidth = currentWidth;

        if (leftWidth > 0) {
            currentColor = BrowserUtils.getColor(getCSSPropertyValue(17961041));
            switch (leftStyle) {
                case 2:
                    drawSolidBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 3:
                    drawDoubleBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 4:
                    drawDottedBorder(coordX, coordY, height, leftWidth, true, gr, currentColor);
                    break;
                case 5:
                    drawDashedBorder(coordX, coordY, height, leftWidth, true, gr, currentColor);
                    break;
                case 6:
                    drawGrooveBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 7:
                    drawRidgeBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 8:
                    drawInsetBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 9:
                    drawOutsetBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 10:
                    drawTableBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
            }
        }

        // Right and bottom bands start their own thickness in from the far edge, so all four lie
        // inside the given rectangle. Example: x 10, width 100 and a right width of 3 put the
        // right band at x 107.
        if (rightWidth > 0) {
            currentColor = BrowserUtils.getColor(getCSSPropertyValue(18026577));
            switch (rightStyle) {
                case 2:
                    drawSolidBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 3:
                    drawDoubleBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 4:
                    drawDottedBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            gr, currentColor);
                    break;
                case 5:
                    drawDashedBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            gr, currentColor);
                    break;
                case 6:
                    drawGrooveBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 7:
                    drawRidgeBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 8:
                    drawInsetBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 9:
                    drawOutsetBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 10:
                    drawTableBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
            }
        }

        if (topWidth > 0) {
            currentColor = BrowserUtils.getColor(getCSSPropertyValue(18289105));
            switch (topStyle) {
                case 2:
                    drawSolidBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 3:
                    drawDoubleBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 4:
                    drawDottedBorder(coordX, coordY, width, topWidth, false, gr, currentColor);
                    break;
                case 5:
                    drawDashedBorder(coordX, coordY, width, topWidth, false, gr, currentColor);
                    break;
                case 6:
                    drawGrooveBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 7:
                    drawRidgeBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 8:
                    drawInsetBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 9:
                    drawOutsetBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 10:
                    drawTableBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
            }
        }

        if (bottomWidth > 0) {
            currentColor = BrowserUtils.getColor(getCSSPropertyValue(18452561));
            switch (bottomStyle) {
                case 2:
                    drawSolidBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 3:
                    drawDoubleBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 4:
                    drawDottedBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, gr, currentColor);
                    break;
                case 5:
                    drawDashedBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, gr, currentColor);
                    break;
                case 6:
                    drawGrooveBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 7:
                    drawRidgeBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 8:
                    drawInsetBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 9:
                    drawOutsetBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 10:
                    drawTableBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
            }
        }
    }

    /**
     * does the element make float ?
     * @return true if the element makes float
     */
    public boolean isFloat() {
        // Any nonzero float type counts, including 3, which updateFromCSS sets for center and
        // middle.
        int value = getFloatType();
        if (value == 0) {
            return false;
        }
        return true;
    }

    /**
     * Defines the way in which the element floats.
     *
     * @return float type
     */
    public int getFloatType() {
        // Bits 0-2: 0 for none, 1 left, 2 right, 3 center or middle.
        return (iFlags & 0x07);
    }

    /**
     * Sets the float type of the element.
     * @param type float type
     */
    public void setFloatType(int type) {
        // The value is masked to three bits before it is stored, so values above 7 wrap (8 becomes
        // 0) instead of touching other flags.
        type &= 0x07;
        iFlags &= ~0x07;
        iFlags |= type;
    }

    /**
     * Gets the horizontal align of the element.
     * @return the horizontal align
     */
    public int getHorAlign() {
        // Bits 3-5. updateFromCSS sets 1 for right or RTL and 2 for center or middle, and
        // alignLastRow acts only on those two values.
        return (iFlags >> 3) & 0x07;
    }

    /**
     * Sets the horizontal align type.
     * @param hAlign horizontal align type
     */
    public void setHorAlign(int hAlign) {
        hAlign &= 0x07;
        iFlags &= ~0x38;
        iFlags |= (hAlign << 3);
    }

    /**
     * Gets the vertical align of the object.
     * @return the vertical align of the object.
     */
    public int getVerAlign() {
        // Bits 6-8. updateFromCSS sets 0 for top, 1 for bottom and 2 for center or middle; layout
        // shifts content only for 1 and 2.
        return (iFlags >> 6) & 0x07;
    }

    /**
     * Sets the vertical align type of the element.
     * @param vAlign vertical align type
     */
    public void setVerAlign(int vAlign) {
        vAlign &= 0x07;
        iFlags &= ~0x1C0;
        iFlags |= (vAlign << 6);
    }

    /**
     * Returns the state of NOWRAP in the element.
     *
     * @return true if NOWRAP is set
     */
    public boolean getNoWrap() {
        // Bit 0x200. updateFromCSS sets it for nowrap but never clears it; only setNoWrap(false)
        // does.
        return (iFlags & 0x200) != 0;
    }

    /**
     * Sets the current value to NOWRAP for this layouting element.
     * @param noWrap flag
     */
    public void setNoWrap(boolean noWrap) {
        if (noWrap) {
            iFlags |= 0x200;
        } else {
            iFlags &= ~0x200;
        }
    }

    /**
     * Returns whether this tag is the last one added in a container's
     * inner structure.
     *
     * @return true if it is the last one added
     */
    public boolean getLastInside() {
        return (iFlags & 0x400) != 0;
    }

    /**
     * Sets the property that shows whether this element is the last one
     * added to a container.
     *
     * @param value true if it is the last one added
     */
    public void setLastInside(boolean value) {
        if (value) {
            iFlags |= 0x400;
        } else {
            iFlags &= ~0x400;
        }
    }

    /**
     * Bit 0x800. layoutElement re-reads the CSS while it is clear.
     */
    public boolean getUpdatedFromCSS() {
        return (iFlags & 0x800) != 0;
    }

    public void setUpdatedFromCSS(boolean value) {
        if (value) {
            iFlags |= 0x800;
        } else {
            iFlags &= ~0x800;
        }
    }

    /**
     * Stored inverted in bit 0x1000, so an element with no flags counts as displayed. canAlign
     * tests the same bit.
     */
    public boolean getDisplayType() {
        return (iFlags & 0x1000) == 0;
    }

    /**
     * Private: only updateFromCSS and the display case of propertyChange change it.
     */
    private void setDisplayType(boolean value) {
        if (value) {
            iFlags &= ~0x1000;
        } else {
            iFlags |= 0x1000;
        }
    }

    /**
     * Stored inverted in bit 0x2000, like display.
     */
    public boolean getVisibilityType() {
        return (iFlags & 0x2000) == 0;
    }

    protected void setVisibilityType(boolean value) {
        if (value) {
            iFlags &= ~0x2000;
        } else {
            iFlags |= 0x2000;
        }
    }

    /**
     * Visible only if this element is visible and displayed and every rendering ancestor is
     * displayed. The ancestors' visibility bits are not consulted, and the walk stops at the first
     * ancestor that is not an HTMLRenderingElementImpl.
     */
    public boolean isVisible() {
        boolean result = getVisibilityType() && getDisplayType();
        if (result) {
            Node p = this.getParentNode();
            while (p instanceof HTMLRenderingElementImpl) {
                result = result && ((HTMLRenderingElementImpl) p).getDisplayType();
                p = p.getParentNode();
            }
        }
        return result;
    }

    /**
     * Bits 14-15: 0 static, 1 absolute, 2 relative, 3 fixed, as set by updateFromCSS.
     * layoutElement treats 3 like 0.
     */
    public int getPositionType() {
        return (iFlags >> 14) & 0x03;
    }

    /**
     * Two bits only, so 4 wraps to 0.
     */
    public void setPositionType(int position) {
        position &= 0x03;
        iFlags &= ~0xC000;
        iFlags |= (position << 14);
    }

    public boolean isReload() {
        return (iFlags & 0x10000) != 0;
    }

    public void setReload(boolean value) {
        if (value) {
            iFlags |= 0x10000;
        } else {
            iFlags &= ~0x10000;
        }
    }

    public boolean isInited() {
        return (iFlags & 0x20000) != 0;
    }

    public void setInited(boolean value) {
        if (value) {
            iFlags |= 0x20000;
        } else {
            iFlags &= ~0x20000;
        }
    }

    public boolean isInAnchor() {
        return (iFlags & 0x40000) != 0;
    }

    public void setInAnchor(boolean value) {
        if (value) {
            iFlags |= 0x40000;
        } else {
            iFlags &= ~0x40000;
        }
    }

    public boolean isAnchorVisited() {
        return (iFlags & 0x80000) != 0;
    }

    public void setAnchorVisited(boolean value) {
        if (value) {
            iFlags |= 0x80000;
        } else {
            iFlags &= ~0x80000;
        }
    }

    public boolean isCreatedByUs() {
        return (iFlags & 0x100000) != 0;
    }

    public void setCreatedByUs(boolean value) {
        if (value) {
            iFlags |= 0x100000;
        } else {
            iFlags &= ~0x100000;
        }
    }

    public boolean isLayouted() {
        return (iFlags & 0x200000) != 0;
    }

    public void setLayouted(boolean value) {
        if (value) {
            iFlags |= 0x200000;
        } else {
            iFlags &= ~0x200000;
        }
    }

    public boolean isFocused() {
        return (iFlags & 0x400000) != 0;
    }

    /**
     * The bit is changed before markIt or unmarkIt runs, so an override of those hooks already
     * sees the new isFocused value. Both hooks are empty in this class.
     */
    public void setFocused(boolean value, boolean doRepaint) {
        if (value) {
            iFlags |= 0x400000;
            markIt(doRepaint);
        } else {
            iFlags &= ~0x400000;
            unmarkIt();
        }
    }

    public boolean getBeginAtCurrentRow() {
        return (iFlags & 0x800000) != 0;
    }

    public void setBeginAtCurrentRow(boolean value) {
        if (value) {
            iFlags |= 0x800000;
        } else {
            iFlags &= ~0x800000;
        }
    }

    public boolean isInTable() {
        return (iFlags & 0x1000000) != 0;
    }

    public void setInTable(boolean value) {
        if (value) {
            iFlags |= 0x1000000;
        } else {
            // 0xFEFFFFFF equals ~0x1000000 and clears only this bit; the same pattern is used for
            // the destroyed, named anchor and pseudo-after bits below.
            iFlags &= 0xFEFFFFFF;
        }
    }

    public boolean isDestroyed() {
        return (iFlags & 0x2000000) != 0;
    }

    public void setDestroyed(boolean value) {
        if (value) {
            iFlags |= 0x2000000;
        } else {
            iFlags &= 0xFDFFFFFF;
        }
    }

    public boolean isNamedAnchor() {
        return (iFlags & 0x4000000) != 0;
    }

    public void setNamedAnchor(boolean value) {
        if (value) {
            iFlags |= 0x4000000;
        } else {
            iFlags &= 0xFBFFFFFF;
        }
    }

    /**
     * Defines whether :after pseudo element has been initialized if necessary
     */
    public boolean isPseudoAfterInited() {
        return (iFlags & 0x8000000) != 0;
    }

    /**
     * @see #isPseudoAfterInited
     */
    public void setPseudoAfterInited(boolean value) {
        if (value) {
            iFlags |= 0x8000000;
        } else {
            iFlags &= 0xF7FFFFFF;
        }
    }

    /**
     * Parses the property as a decimal int; empty or unparsable values give 0. propertyChange
     * files the element again in the document's non-static list when this property changes.
     */
    public int getZIndex() {
        String zIndex = getCSSPropertyValue(24567961);
        if (zIndex.length() != 0) {
            try {
                return Integer.parseInt(zIndex);
            } catch (NumberFormatException ex) {
            }
        }
        return 0;
    }

    /**
     * Calls getZIndex and the display lookup, so every call reads CSS values.
     */
    public String toString() {
        return (super.toString() + "' "
                + "x:" + getElementLeft() + " y:" + getElementTop()
                + " w:" + getElementWidth() + " h:" + getElementHeight()
                + " position:" + getPositionType()
                + " float:" + getFloatType()
                + " visibility:" + getVisibilityType()
                + " display:" + getCSSPropertyValueOfDisplay()
                + " z:" + getZIndex()
                + " destroyed: " + isDestroyed()
        );
    }

    public void mouseRightButtonClicked(MouseEvent event) {
    }

    /**
     * Hit test with the right and bottom edges excluded; example: left 10 and width 5 hit x 10 to
     * 14. An inline container with children is hit only through its children. A childless one uses
     * its own box.
     */
    public boolean isElementInside(int x, int y) {
        HTMLRenderingElement rendElem = null;
        Node child = null;
        boolean result = false;
        if (this instanceof HTMLContainer && isDisplayInline()) {

            child = getFirstChild();
            if (child != null) {
                while (child != null) {
                    if (child instanceof HTMLRenderingElement) {
                        rendElem = (HTMLRenderingElement) child;
                        if (rendElem.isElementInside(x, y)) {
                            result = true;
                            break;
                        }
                    }
                    child = child.getNextSibling();
                }
            } else {
                result =
                    ((x >= elementLeft) && (x < elementLeft + elementWidth) &&
                    (y >= elementTop) && (y < elementTop + elementHeight));
            }
        } else {
            result =
                ((x >= elementLeft) && (x < elementLeft + elementWidth) &&
                (y >= elementTop) && (y < elementTop + elementHeight));
        }
        return result;
    }

    /**
     * True when the point lies past this element in reading order: below its bottom edge, or below
     * its top and right of its right edge. setSelectionBounds uses it with the selection start to
     * skip elements that end before it.
     */
    public boolean isElementBefore(int x, int y) {
        if (y > elementTop + elementHeight) {
            return true;
        }
        if ((y > elementTop) && (x > elementLeft + elementWidth)) {
            return true;
        }

        return false;
    }

    /**
     * Mirror test, used with the selection end: the point lies above the top edge, or within the
     * element's height and left of its left edge.
     */
    public boolean isElementAfter(int x, int y) {
        if (y < elementTop) {
            return true;
        }
        if ((y < elementTop + elementHeight) && (x < elementLeft)) {
            return true;
        }
        return false;
    }

    public boolean hasSelection() {
        return false;
    }

    /**
     * This class holds no selection of its own, so it only recurses into its rendering children.
     */
    public void clearSelection() {
        HTMLRenderingElement rendEl;
        Node child = this.getFirstChild();
        while (child != null) {
            if (child instanceof HTMLRenderingElement) {
                rendEl = (HTMLRenderingElement) child;
                rendEl.clearSelection();
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Children lying entirely before the start or after the end are skipped. Table rows are always
     * recursed into, even then.
     */
    public void setSelectionBounds(int x1, int y1, int x2, int y2) {
        Node child = this.getFirstChild();
        HTMLRenderingElement rendEl = null;
        while (child != null) {
            if (child instanceof HTMLRenderingElement) {
                rendEl = (HTMLRenderingElement) child;
                if (rendEl.isElementBefore(x1, y1) || rendEl.isElementAfter(x2, y2)) {
                    if (!(rendEl instanceof HTMLTableRowElementImpl)) {
                        child = child.getNextSibling();
                        continue;
                    }
                }
                rendEl.setSelectionBounds(x1, y1, x2, y2);
            }
            child = child.getNextSibling();
        }
    }

    public void setSelectionAll() {
        HTMLRenderingElement rendEl;
        Node child = this.getFirstChild();
        while (child != null) {
            if (child instanceof HTMLRenderingElement) {
                rendEl = (HTMLRenderingElement) child;
                rendEl.setSelectionAll();
            }
            child = child.getNextSibling();
        }
    }

    public boolean getNeedUpdateSelection() {
        return false;
    }

	/**
	 * Callback for the load started in checkForBackgroundImage. It detaches this element from the
	 * previous image, stores the new one and, unless destroyed, reports the load to the frame,
	 * increments the browser view's progress and repaints. A non-null image also gets this element
	 * as its observer, so imageUpdate hears about later data. Errors are swallowed and printed
	 * only with DUMP.
	 */
	public void setImage(Image image) {
		if (backgroundImage != null) {
			backgroundImage.removeObserver(this);
		}
		backgroundImage = image;

        try {
			if(!isDestroyed()) {
				WindowImpl frameInfo = ((HTMLDocumentImpl)(getOwnerDocument())).getFrameInfo();
                if(frameInfo == null) return;
				frameInfo.imageLoaded(this);
				frameInfo.getBrowserView().incProgress();

				Render r = frameInfo.getRender();
                if(r == null) return;

				if(image == null) {
					r.repaintNode(this);
				} else {
					image.addObserver(this);
					repaintImage(image);
				}
			}
        } catch (Exception e) {
            if(DUMP) {
                System.out.println("exception in loaded image " + this);
                e.printStackTrace();
            }
        }
    }

    public Image getImage() {
		return backgroundImage;
	}

    /**
     * Appends the text of the given node and its following siblings, including
     * the contents of containers and the alt text of images, to the buffer.
     */
    void getText(Node start, StringBuffer text) {
        // The recursion into a container runs before the node's own checks, so text comes out in
        // document order. Images add their alt text, and each node's following siblings are
        // visited as well.
        while (start != null) {
            if (start instanceof HTMLContainer) {
                getText(start.getFirstChild(), text);
            }
            if (start instanceof HTMLText) {
                char[] charH = ((HTMLText) start).getCharArray();
                if (charH != null) {
                    text.append(charH);
                }
            }
            if (start instanceof HTMLImageElementImpl) {
                text.append(((HTMLImageElementImpl) start).getAlt());
            }
            start = start.getNextSibling();
        }
    }

    /**
     *
     * @param dumpMessage
     */
    public void renderDump(String dumpMessage) {

        final boolean DUMP = true;

        if (DUMP) {
            if (this instanceof HTMLBodyElementImpl) {
                System.out.println(dumpMessage);
            }
        }

    }

    /**
     * -1 when there is no owner document or no frame.
     */
    public int getFrameID() {
        int frameID = -1;
        HTMLDocumentImpl document = null;
        WindowImpl window = null;

        document =  ((HTMLDocumentImpl)(getOwnerDocument()));
        if (document != null) {
            window = document.getFrameInfo();
            if (window != null) {
                frameID = window.getID();
            }
        }
        return frameID;
    }

    /**
     * @see HTMLElementImpl#setElementClassName(java.lang.String)
     */
    public void setElementClassName(String className) {
        // Captures six computed property values, applies the new class, reads them again and
        // compares each pair with ==, so only a different String instance counts as a change. A
        // changed background value restarts image loading. A change in 18201026 asks for a text
        // layout update, and a change in any of the other four for an attribute update.
        String oldBackgroundValue =
                getCSSPropertyValue(4626818);
        String oldTextAlign =
                getCSSPropertyValue(18201026);
        String oldFontStyleValue =
                getCSSPropertyValue(25343246);
        String oldFontWeightValue =
                getCSSPropertyValue(4994318);
        String oldHeightPixelsValue =
                getCSSPropertyValue(20657358);
        String oldFontNameValue =
                getCSSPropertyValue(4798222);

        super.setElementClassName(className);

        String backgroundValue =
                getCSSPropertyValue(4626818);
        String textAlign =
                getCSSPropertyValue(18201026);
        String fontStyleValue =
                getCSSPropertyValue(25343246);
        String fontWeightValue =
                getCSSPropertyValue(4994318);
        String heightPixelsValue =
                getCSSPropertyValue(20657358);
        String fontNameValue =
                getCSSPropertyValue(4798222);

        // The CSS flag is reset after the values are read and before the window is notified, so a
        // layout triggered from here re-reads the flags.
        resetUpdateFromCSS();

        if (oldBackgroundValue != backgroundValue) {
            checkForBackgroundImage();
        }

        HTMLDocumentImpl doc = ((HTMLDocumentImpl)(getOwnerDocument()));
        if (doc != null && doc.getFrameInfo() != null) {
            WindowImpl frameInfo = doc.getFrameInfo();

            boolean layoutNeeded = false;
            if (oldTextAlign != textAlign) {
                layoutNeeded = true;
            }

            boolean attributesNeeded = false;
            if ((oldFontStyleValue != fontStyleValue)
                    || (oldFontWeightValue != fontWeightValue)
                    || (oldHeightPixelsValue != heightPixelsValue)
                    || (oldFontNameValue != fontNameValue)) {
                attributesNeeded = true;
            }

            if (layoutNeeded || attributesNeeded) {
                frameInfo.updateTextAndLinks(this, layoutNeeded, attributesNeeded);
            }

            // A partial layout is requested whenever the element has a document with a window,
            // even if none of the compared values changed.
            requestPartialLayout(frameInfo.getRender());
        }
    }

	/**
	 * Only marks the flags as stale; they are refreshed at the next layoutElement.
	 */
	public void resetUpdateFromCSS() {
		setUpdatedFromCSS(false);
	}

	/**
	 * Sets the flag bits from the computed CSS. Float, horizontal align, vertical align, position
	 * and nowrap are set only for values they recognise and are never reset here. Display and
	 * visibility are always set, and they default to shown and visible when empty. The cg argument
	 * is not used.
	 */
	public void updateFromCSS(ContainerGeometry cg) {
		setUpdatedFromCSS(true);
		
		// FLOATS
		String value = getCSSPropertyValue(20392965);
		if(value.length()!=0){
			if(value=="left"){
				setFloatType(1);
			}
			else if(value=="right"){
				setFloatType(2);
			}
			else if(value=="center") {
				setFloatType(3);
			}
			else if(value=="middle") {
				setFloatType(3);
			}
		}
		
		// TEXT_ALIGN
		value = getCSSPropertyValue(13655300);
		if (value.length()!=0){
			if(value.equals("right")){
				setHorAlign(1);
			}
			else if(value.equals("center")){
				setHorAlign(2);
			}
			else if(value.equals("middle")) {
				setHorAlign(2);
			}
		}
		
		// right-to-left direction aligns to the right
		value = getCSSPropertyValue(13714696);
		// This runs after the text alignment check, so RTL overrides an explicit center.
		if (value.length()!=0 && value.equalsIgnoreCase("RTL")){
			setHorAlign(1);
		}
		
		// Vertical align
		value = getCSSPropertyValue(14011748);
		if (value.length()!=0){
			if(value.equals("top")){
				setVerAlign(0);
			}
			else if(value.equals("bottom")){
				setVerAlign(1);
			}
			else if(value.equals("center")){
				setVerAlign(2);
			}
			else if(value.equals("middle")) {
				setVerAlign(2);
			}
			else {
				// An unrecognised vertical value sets center only on table cells; other elements
				// keep their current align.
				if(this instanceof HTMLTableCellElementImpl){
					setVerAlign(2); 
				}
			}
		}
		
		// Position type
		value = getCSSPropertyValue(14272974);
		if (value.length()!=0){
			if(value.equals("absolute")){
				setPositionType(1);
			}
			else if(value.equals("relative")){
				setPositionType(2);
			}
			else if(value.equals("fixed")){
				setPositionType(3);
			}
		}
		
		// Display
		value = getCSSPropertyValue(25665539);
		if(value.length() != 0){
			if(value.equals("none")){
				setDisplayType(false);
			}
			else {
				setDisplayType(true);
			}
		}
		else {
			setDisplayType(true);
		}
		
		// Visibility
		value = getCSSPropertyValue(25446664);
		if(value.length() != 0){
			if(value.equals("hidden")){
				setVisibilityType(false);
			}
			else {
				setVisibilityType(true);
			}
		}
		else {
			setVisibilityType(true);
		}
		
		// white space
		value = getCSSPropertyValue(4988935);
		if (value.length()!=0){
			if(value.equals("nowrap")){
				setNoWrap(true);
			}
		}
	}

	public void setRecursiveInside(boolean value) {
	    setLastInside(value);
	    for(org.w3c.dom.Node child=getFirstChild(); child!=null; child=child.getNextSibling()){
	        if(child instanceof HTMLRenderingElementImpl){
	            ((HTMLRenderingElementImpl)child).setRecursiveInside(value);
	        }
	    }
	}

	/**
	 * Returns false after destruction, when a data notification cannot be repainted, on the error
	 * or abort bits, and whenever STOP_ANIMATOR is set; otherwise it returns true.
	 */
	public boolean imageUpdate(Image image, int infoFlags, int x, int y, int width, int height) {
		if (isDestroyed()) {
			return false;
		}
		// some bits, a frame or the whole image arrived
		if((infoFlags & 0x38)!=0 && !repaintImage(image)){
			return false;
		}	
		// loading failed or was aborted
		if((infoFlags & 0xc0)!=0){
			return false;
		}
		
		if(STOP_ANIMATOR){
			return false;
		}
		
		return true;
	}

	/**
	 * Asks the frame's Render to repaint this node. It returns false when destroyed, without a
	 * frame, or when anything throws. The image argument is not used.
	 */
	protected boolean repaintImage(Image image) {
		try {
			if (isDestroyed()) {
				return false;
			}
			WindowImpl winInfo = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
			if (winInfo == null) {
				return false;
			}
			Render render = winInfo.getRender();
			render.repaintNode(this);
			return true;
		}
		catch (Throwable th) {
			if (!isDestroyed() && HTMLImageElementImpl.IMAGES_ERRORS) {
				th.printStackTrace();
			}
		}
		return false;
	}

	public void observerStateChanged(Image source, boolean isActive) {
	    // doesn't matter ...
	}

	/**
	 * Reacts to one changed property ID. It returns without action when destroyed or when the
	 * document, frame or Render is missing. Depending on the ID it repaints, schedules a full
	 * update, moves the box in place, or asks for a partial relayout. Any Throwable is printed and
	 * swallowed.
	 */
	public void propertyChange(int event_id, String newValue, String oldValue) {
		
		try {
			if (isDestroyed()) {
				return;
			}
			HTMLDocumentImpl doc = null;
			WindowImpl winInfo = null;
			Render render = null;
					
			doc = (HTMLDocumentImpl)(((NodeImpl)this).getOwnerDocument());
			if (doc == null) {
				return;
			}
			winInfo = ((DocumentImpl)doc).getFrameInfo();
			if (winInfo == null) {
				return;
			}
			render = winInfo.getRender();
			if (render == null) {
				return;
			}
			String value;
			switch(event_id){
				// Align, position and float are zeroed before the reset because updateFromCSS only
				// writes values it recognises. Position and float changes also remove the node
				// from the Render and add it again.
				case 13655300:
					// text-align
					setHorAlign(0);
					resetUpdateFromCSS();
					render.needUpdate();					
					break;
				case 14272974:
					// reset the position type so that it is taken from CSS again
					setPositionType(0);
					resetUpdateFromCSS();
					render.removeNode(this);
					render.addNode(this);
					render.needUpdate();
					break;
				case 20392965:
					// reset the float type so that it is taken from CSS again
					setFloatType(0);
					resetUpdateFromCSS();
					render.removeNode(this);
					render.addNode(this);
					render.needUpdate();
					break;
				// A left change on an absolute or relative element moves the box in place without
				// relayout; static and fixed elements ignore it. The new offset is scaled and,
				// unless the parent is the body, the parent's left is added. Absolute boxes move
				// by the difference to their current x. Example: parent left 100, new left 30 and
				// current x 120 give a move of 10 when scaling leaves 30 unchanged. The union of
				// the old and new bounds is repainted.
				case 20091499:
					// left
					if (getPositionType() == 0
							|| getPositionType() == 3) {
						break;
					}
					Rectangle old_bounds = PoolManager.getRectangle();
					old_bounds.setBounds(elementLeft, elementTop, elementWidth, elementHeight);
					resetUpdateFromCSS();
					// A -30000 result counts as 0. The parent's left is added unless the parent
					// is the body.
					int offset = ParserTools.toPointParam(getCSSPropertyValue(20091499), 100, this);
					if(offset != -30000){
						offset = useScaleFactorOn(offset);
					}
					else {
						offset = 0;
					}
					
					Node n = this.getParentNode();
					if (n != null && 
						n instanceof HTMLRenderingElement && 
						!(n instanceof HTMLBodyElementImpl)) {
						offset += ((HTMLRenderingElement)n).getElementLeft();
					}
					int delta;
					if(getPositionType() == 1) {
						delta = offset - old_bounds.x;
					}
					else {
						int old_offset = ParserTools.toPointParam(oldValue, 100, this);
						if(old_offset == -30000) {
							old_offset = 0;
						}
						delta = offset - old_offset;
					}
					if (delta == 0) {
						PoolManager.recycleRectangle(old_bounds);
						break;
					}
					
					this.moveElement(delta, 0);
					
					Rectangle new_bounds = PoolManager.getRectangle();
					new_bounds.setBounds(elementLeft, elementTop, elementWidth, elementHeight);
					Rectangle r = PoolManager.getRectangle();
					BrowserUtils.computeUnion(old_bounds, new_bounds, r);
					render.repaintRectangle(r);
					PoolManager.recycleRectangle(old_bounds);
					PoolManager.recycleRectangle(new_bounds);
					PoolManager.recycleRectangle(r);
					
					break;
				// Same steps as for left, applied vertically with the parent's top.
				case 16207347:
					// top
					if (getPositionType() == 0
							|| getPositionType() == 3) {
						break;
					}
					old_bounds = PoolManager.getRectangle();
					old_bounds.setBounds(elementLeft, elementTop, elementWidth, elementHeight);
					resetUpdateFromCSS();
					offset = ParserTools.toPointParam(getCSSPropertyValue(16207347), 100, this);
					if(offset != -30000){
						offset = useScaleFactorOn(offset);
					}
					else {
						offset = 0;
					}
					
					n = this.getParentNode();
					if (n != null && n instanceof HTMLRenderingElement
							&& !(n instanceof HTMLBodyElementImpl)) {
						offset += ((HTMLRenderingElement)n).getElementTop();
					}
					if(getPositionType() == 1) {
						delta = offset - old_bounds.y;
					}
					else {
						int old_offset = ParserTools.toPointParam(oldValue, 100, this);
						if(old_offset == -30000) {
							old_offset = 0;
						}
						delta = offset - old_offset;
					}
					if (delta == 0) {
						PoolManager.recycleRectangle(old_bounds);
						break;
					}
					this.moveElement(0, delta);
					
					new_bounds = PoolManager.getRectangle();
					new_bounds.setBounds(elementLeft, elementTop, elementWidth, elementHeight);
					r = PoolManager.getRectangle();
					BrowserUtils.computeUnion(old_bounds, new_bounds, r);
					render.repaintRectangle(r);
					PoolManager.recycleRectangle(old_bounds);
					PoolManager.recycleRectangle(new_bounds);
					PoolManager.recycleRectangle(r);
					
					break;
				// These three IDs only schedule a full update.
				case 6390191:
				case 16158304:
				case 20122752:
					render.needUpdate();
					break;
				// Display changes also hide or show native widgets in the subtree. Absolute and
				// relative elements get a needUpdate for this node; others ask for a partial
				// relayout through their ancestors.
				case 25665539:
					// display
					if (newValue.equalsIgnoreCase("none")) {
						setDisplayType(false);
						hideNatives(this);
					}
					else {
						setDisplayType(true);
						showNatives(this);
					}
					int posType = getPositionType();
					if (posType == 1 || posType == 2) {
						render.needUpdate(this);
					}
					else {
						requestPartialLayout(render);
					}
					break;
					
				// Width and height changes make the same choice as display, after marking the CSS
				// flags stale.
				case 7447158:
				case 20123879:
					resetUpdateFromCSS();
					int pos_type = this.getPositionType();
					if (pos_type != 1 && pos_type != 2) {
						requestPartialLayout(render);
					}
					else {
						render.needUpdate(this);
					}
					break;
					
					
				// Re-runs checkForBackgroundImage, which either starts a new load or clears the
				// image and repaints when the value became empty.
				case 4626818:
					this.checkForBackgroundImage();
					break;
					
				// Explicit hidden and visible values are applied directly. Anything else,
				// including the empty value sent by propertyChangeOnChilds, re-reads the computed
				// value. The children are then notified so the change cascades, native widgets
				// follow, and the node is repainted.
				case 25446664:
					// visibility
					if(newValue.equals("hidden")){
						setVisibilityType(false);
					}
					else if (newValue.equals("visible")){
						setVisibilityType(true);
					}
					else {
						value = getCSSPropertyValue(25446664);
						if(value.length() != 0){
							if(value.equals("hidden")){
								setVisibilityType(false);
							}
							else {
								setVisibilityType(true);
							}
						}
						else {
							setVisibilityType(true);
						}
					}
					propertyChangeOnChilds(25446664);
					
					if (getVisibilityType()) {
						showNatives(this);
					} else {
						hideNatives(this);
					}
					
					render.repaintNode(this);
					break;
				// The body updates its background color and repaints its bounds widened by its
				// four margins; other elements repaint their own node.
				case 3705472:
				case 18258370:
					if(this instanceof HTMLBodyElementImpl){
						HTMLBodyElementImpl body = (HTMLBodyElementImpl)this;
						body.updateBackgroundColor();
						// repaint the body together with its margins
						Rectangle rect = PoolManager.getRectangle();
						getElementBounds(rect);
						
						rect.x -= body.getBodyMarginLeft();
						rect.y -= body.getBodyMarginTop();
						
						rect.width += body.getBodyMarginLeft() + body.getBodyMarginRight();
						rect.height += body.getBodyMarginTop() + body.getBodyMarginBottom();
						
						
						render.repaintRectangle(rect);
						PoolManager.recycleRectangle(rect);
						
						
					}
					else {
						render.repaintNode(this);
					}
					break;
					
				// 4994318 and 25343246 request an attribute update plus a full update, while
				// 18201026 requests a text layout update and only repaints.
				case 4994318:
					winInfo.updateTextAndLinks(this, false, true);
					render.needUpdate();
					break;
					
				case 18201026:
					winInfo.updateTextAndLinks(this, true, false);
					render.repaintNode(this);
					break;

				// Files the element again in the document's non-static list so that its new
				// getZIndex value takes effect, then repaints it.
				case 24567961:
					doc.removeNonStatic(this);
					doc.addNonStatic(this);
					render.repaintNode(this);
					
					break;
				case 25343246:
					winInfo.updateTextAndLinks(this, false, true);
					render.needUpdate();
					break;
					
				default:
					render.repaintNode(this);
					break;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
	}

	protected Object executeEvent(JSEvent ev) {
	    return super.executeEvent(ev);
	}

	/**
	 * Recurses over the whole DOM subtree, including non-rendering nodes, so native widgets are
	 * reached under any kind of wrapper. hideNatives walks the same way.
	 */
	private void showNatives(Node node) {
		if (node instanceof HTMLElementWithNative) {
			((HTMLElementWithNative)node).showNative();
		}
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()){
			showNatives(child);
		}
	}

	private void hideNatives(Node node) {
		if (node instanceof HTMLElementWithNative) {
			((HTMLElementWithNative)node).hideNative();
		}
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()){
			hideNatives(child);
		}		
	}

	/**
	 * Asks only the nearest rendering ancestor to lay out again within its current size; that
	 * ancestor climbs further itself inside tryLayoutInSameSize. If a node comes back, only that
	 * node is repainted; otherwise the Render schedules a full update.
	 */
	private void requestPartialLayout(Render render) {
		
		Node parent = this.getParentNode();
		Node parentToRelayout = null;
		while (parent != null) {
			if (parent instanceof HTMLRenderingElement) {
				HTMLRenderingElement r_elem = (HTMLRenderingElement)parent;
				parentToRelayout = r_elem.tryLayoutInSameSize();
				break;
			}
			parent = parent.getParentNode();
		}
		
		if (parentToRelayout != null) {
			render.repaintNode(parentToRelayout);
		}
		else {
			render.needUpdate();
		}
	}

	/**
	 * Sends an empty new value and a null old value, which the visibility case treats as a request
	 * to re-read the computed value.
	 */
	private void propertyChangeOnChilds(int eventID){
		for(Node child=getFirstChild(); child!=null; child=child.getNextSibling()){
			if(child instanceof HTMLRenderingElementImpl){
				((HTMLRenderingElementImpl)child).propertyChange(eventID, "", null);
			}
		}
	}

	/**
	 * Get the document that owns this element.
	 * @return the owner document
	 */
	public Object getDocument() {
		return ((NodeImpl)this).getOwnerDocument();
	}

	/**
	 * Check whether this element intersects the given rectangle.
	 * @param r the rectangle to test
	 * @return true if this element intersects the rectangle
	 */
	
	public boolean isElementIntersecting(Rectangle r) {
		// Inclusive overlap test of the element box against r, using last-pixel coordinates on
		// both. Example: an element covering x 10 to 19 overlaps r starting at 19 but not at 20.
		// Inline containers with children are tested through their children, and non-inline
		// elements of zero width or height never intersect.
		if (r == null)
			return false;
		if (this instanceof HTMLContainer && this.isDisplayInline()) {
			Node child = getFirstChild();
			if (child != null) {
				while (child != null) {
					if (child instanceof HTMLRenderingElement ) {
						if (((HTMLRenderingElement) child).isElementIntersecting(r))
							return true;					
					}
					child = child.getNextSibling();
				}
				return false;
			} else {
				return (elementLeft + elementWidth - 1 >= r.x)
						&& (elementTop + elementHeight - 1 >= r.y)
						&& (elementLeft <= r.x + r.width - 1)
						&& (elementTop <= r.y + r.height - 1);
			}
		}
		if ((elementWidth == 0) || (elementHeight == 0))
			return false;
		return (elementLeft + elementWidth - 1 >= r.x)
				&& (elementTop + elementHeight - 1 >= r.y)
				&& (elementLeft <= r.x + r.width - 1)
				&& (elementTop <= r.y + r.height - 1);
	}

	/**
	 * Get the top offset to its offsetParent.
	 * @return offset top
	 */
	public int getOffsetTop()
	{
		// Returns 0 when there is no offset parent. Otherwise it calls waitForUpdate and subtracts
		// the offset parent's top from this element's top.
		HTMLRenderingElement offsetParent = getOffsetParent();
		if(offsetParent!=null){
			getWindow().getRenderView().waitForUpdate(this);
			return getElementTop() - offsetParent.getElementTop();
		}
		return 0;
	}

	/**
	 * Gets the left offset to its offsetParent.
	 * @return offset left
	 */
	public int getOffsetLeft()
	{
		HTMLRenderingElement offsetParent = getOffsetParent();
		if(offsetParent!=null){
			getWindow().getRenderView().waitForUpdate(this);
			return getElementLeft() - offsetParent.getElementLeft();
		}
		return 0;
	}

	/**
	 * Get the width of the left border, or 0 if the border is not visible.
	 * @return client left
	 */
	
	public int getClientLeft(){
		
		// The left border width as layout computes it, with 4 as the fallback before scaling, or 0
		// when the left style is not visible.
		int border_left_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this);
		if(border_left_width == -30000)
			border_left_width = 4;
		
		border_left_width = useScaleFactorOn(border_left_width);
		
		String value = getCSSPropertyValue(4330065);
		if (!isBorderVisible(getBorderStyleAsInt(value))) {
			border_left_width = 0;
		}			
		
		return border_left_width;
	
	}

	/**
	 * Get the width of the top border, or 0 if the border is not visible.
	 * @return client top
	 */

	public int getClientTop(){
		this.getCSSPropertyValueOfFontSize();
		
		int border_top_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this);
		if(border_top_width == -30000)
			border_top_width = 4;
		border_top_width = useScaleFactorOn(border_top_width);
		
		String value = getCSSPropertyValue(4657777);
		if (!isBorderVisible(getBorderStyleAsInt(value))) {
			border_top_width = 0;
		}
		
		return border_top_width;
	}

	/**
	 * With FINALIZE_DUMP on, the collection is counted in RenderViewImpl before chaining to
	 * super.finalize, and anything thrown is printed; otherwise it just chains.
	 */
	public void finalize() throws Throwable{
	    if(WindowImpl.FINALIZE_DUMP){
            try {
                RenderViewImpl.objectsCollected++;
                RenderViewImpl.objectCollected(super.toString());
                super.finalize();
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
	    }
	    else {
	        super.finalize();	        
	    }
	}

	/**
	 * With FINALIZE_DUMP on, creations are counted. super.toString() is used because this class's
	 * toString reads CSS values.
	 */
	public HTMLRenderingElementImpl() {
		if(WindowImpl.FINALIZE_DUMP){
			RenderViewImpl.objectsCreated++;
			RenderViewImpl.objectCreated(super.toString());
		}
	}

	/**
	 * Compares the computed display string exactly, so values such as inline-block count as
	 * neither block nor inline.
	 */
	public boolean isDisplayBlock() {
		if (getCSSPropertyValueOfDisplay().equals("block")) {
			return true;
		}
		return false;
	}

	public boolean isDisplayInline() {
		if (getCSSPropertyValueOfDisplay().equals("inline")) {
			return true;
		}
		return false;
	}

	/**
	 * Builds an event mask from six attribute IDs and registers one listener object for this
	 * element when any of them is present; several attributes set overlapping bits, combined with
	 * OR. Example: the first and fourth attributes together give 0xe | 0x30 = 0x3e.
	 */
	public void createEventFromAttr() {
		HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
		int eventMask = 0;
		if (getAttributeByID(10859598) != "") {
			eventMask |= 0xe;
		}
		if (getAttributeByID(14234061) != "") {
			eventMask |= 2;
		}
		if (getAttributeByID(16396429) != "") {
			eventMask |= 4;
		}
		if (getAttributeByID(18428589) != "") {
			eventMask |= 0x30;
		}
		if (getAttributeByID(4796877) != "") {
			eventMask |= 0x10;
		}
		if (getAttributeByID(20525517) != "") {
			eventMask |= 0x50;
		}
		if (eventMask > 0) {
			doc.addEventListenerObject(new EventListenerObject(eventMask, this));
		}
	}

	/**
	 * Needs visibility and a positive laid-out width; display and the ancestors' state are not
	 * checked here.
	 */
	public boolean canReceiveFocus() {
		return getVisibilityType() && elementWidth > 0;
	}

	public void unmarkIt() {
	}

	public void markIt(boolean mark) {
	}

	/**
	 * The style starts at 0, adds 2 when property 4798222 is set and not normal, and adds 1 when
	 * BrowserUtils.isBold accepts the weight value, so 3 means both. All values are read without
	 * inheritance, and the size is scaled.
	 */
	protected Font calculateFont() {
		String fontFamily = getCSSPropertyValueOfFontFamilyNoInherit();
		int style = 0;
		// anything but a normal font style counts as italic
		String fontStyle = getCSSPropertyValueNoInherit(4798222);
		if (fontStyle != null && fontStyle.length() != 0
				&& !fontStyle.equalsIgnoreCase("normal")) {
			style += 2;
		}
		String fontWeight = getCSSPropertyValueNoInherit(20657358);
		if (fontWeight != null && fontWeight.length() != 0
				&& BrowserUtils.isBold(fontWeight, this)) {
			style++;
		}
		return BrowserUtils.getFont(fontFamily, style, useScaleFactorOn(getCSSPropertyValueOfFontSizeMGUI()));
	}

	public void updateFont() {
	}

	/**
	 * False when any float bit (0x7) or the display-hidden bit (0x1000) is set.
	 */
	public boolean canAlign() {
		return (iFlags & 0x1007) == 0;
	}

	public void blur() {
		HTMLFocusManager.removeFocus(this);
	}

	public void focus() {
		HTMLFocusManager.setAutoFocus(this, false);
	}

}
