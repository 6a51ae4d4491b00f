package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.js.ClientBounds;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.gfx.Rectangle;

import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Node;

public class HTMLRenderingElementImpl extends HTMLElementImpl implements HTMLRenderingElement, HTMLImageLoader, ImageObserver
{

	private int elementLeft = 0;

	private int elementTop = 0;

	private int elementWidth = 0;

	private int elementHeight = 0;

	private int iFlags = 0;

	/**
	 * This is read once from a system property when the class loads.
	 */
	public final static boolean STOP_ANIMATOR = Boolean
			.getBoolean("browser.images.animation.stop");

	public final static boolean DUMP = Boolean
			.getBoolean("browser.render.paint.exceptions");

	public void destroyed()
	{
		// The element is marked destroyed first, so a later checkForBackgroundImage will not
		// repaint it.
		setDestroyed(true);

		if (backgroundImage != null)
		{
			backgroundImage = null;
		}

		// Without an owner document, the method returns here and super.destroyed() is not called.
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

		// The node is removed from the render before the superclass teardown runs.
		super.destroyed();
	}

	public ClientBounds getBoundingClientRect()
	{
		return new ClientBounds(new Rectangle(elementLeft, elementTop, elementWidth,
										elementHeight));
	}

	public int getClientWidth()
	{
	    // This waits for pending layout of this element, so the size reflects current changes.
	    // getBoundingClientRect does not wait and returns the last stored values.
	    getWindow().getRenderView().waitForUpdate(this);
		return elementWidth;
	}

	public int getClientHeight()
	{
	    getWindow().getRenderView().waitForUpdate(this);
		return elementHeight;
	}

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
	 * This always reports 0, and setScrollTop ignores its argument.
	 */
	public int getScrollTop()
	{
		return 0;
	}

	public void setScrollTop(int lheight)
	{
	}

	public URL getFrameURL()
	{
		return ((HTMLDocumentImpl) (getOwnerDocument())).getFrameInfo()
				.getURL();
	}

	/**
	 * The order matters: base init comes first, then events, then CSS, and then the background
	 * image check, which reads a CSS value.
	 */
	public void init()
	{
		super.init();
		createEventFromAttr();
		updateFromCSS(null);
		checkForBackgroundImage();
	}

	public void initPseudoBefore(Vector cssProperties)
	{
		// The properties are copied into an array. Any later change to the vector does not reach
		// this element.
		cssPropertiesLow = new CSSProperties[cssProperties.size()];
		cssProperties.copyInto(cssPropertiesLow);

		String pseudoContent =
			((HTMLElementImpl) this)
					.getCSSPropertyValue(20560290);

		// A generated text child is added only for a non-empty value.
		if (pseudoContent != null && !pseudoContent.equals(""))
		{
			appendChild((HTMLText) (((HTMLDocumentImpl) getOwnerDocument())
					.createTextNode(pseudoContent.toCharArray())));
		}
	}

	public void preInitPseudoAfter(CSSProperties[] cssProperties)
	{
		// First phase: the properties are only stored. postInitPseudoAfter builds the node from
		// them.
		pseudoAfterCSSPropertiesArray = cssProperties;
	}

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
			// The generated node is appended as the last child at the time of the call.
			appendChild(node);

			String pseudoContent =
				((HTMLElementImpl) node)
						.getCSSPropertyValue(20560290);

			if (pseudoContent != null && !pseudoContent.equals(""))
			{
				node
						.appendChild((HTMLText) (doc.createTextNode(pseudoContent
								.toCharArray())));
			}

			// The stored array is cleared, so repeated calls add at most one node.
			pseudoAfterCSSPropertiesArray = null;
		}
	}

	protected CSSProperties[] pseudoAfterCSSPropertiesArray;

	protected Image backgroundImage = null;

	/**
	 * This returns true only when an image load was requested. It returns false when images are
	 * disabled, when the value is empty, or on a URL error.
	 */
	protected boolean checkForBackgroundImage()
	{
		if (AdvancedPanel.isLoadImageEnable(getViewContext()))
		{
			WindowImpl winfo =
				((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo();
			String bckImg =
				getCSSPropertyValue(4626818);

			if (bckImg.length() == 0)
			{
				backgroundImage = null;
				// A repaint is requested only for an element that is initialized and not yet
				// destroyed.
				if (isInited() && !isDestroyed())
				{
					winfo.getRender().repaintNode(this);
				}
			}
			else
			{
				String hrefbase =
					((HTMLDocumentImpl) getOwnerDocument()).getBaseHref();
				try
				{
					// The base href is applied first, and the result is then resolved against the
					// frame's parsed URL.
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
					// Errors are printed only when HTMLImageElementImpl.IMAGES_ERRORS is set.
					// Otherwise the failure just returns false.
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
	 * Every bounds setter goes through here. The values are stored as given, without any checks.
	 */
	public void setElementBounds(int x, int y, int w, int h)
	{
		elementLeft = x;
		elementTop = y;
		elementWidth = w;
		elementHeight = h;
	}

	public void recalculateElementBoundsWithStaticChilds(
			ContainerGeometry container)
	{
		Node child = getFirstChild();

		// With no children, the element collapses to zero size at the container's current pen
		// position.
		if (child == null)
		{
			setElementBounds(container.getCurrentX(),
					container.getCurrentY(), 0, 0);
			return;
		}

		// The min values start at MAX_VALUE and the max values at 0, so the first static child
		// sets all four.
		int minElementLeft = Integer.MAX_VALUE;
		int maxElementRight = 0;
		int minElementTop = Integer.MAX_VALUE;
		int maxElementBottom = 0;

		// One pooled rectangle is reused for every child and handed back after the loop. No
		// reference to it may be kept.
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

	public int getElementMostRight()
	{
		// an element of zero width has no last pixel to subtract
		return elementLeft + elementWidth
				- ((elementWidth == 0) ? 0 : 1);
	}

	public int getElementMostBottom()
	{
		// an element of zero height has no last pixel to subtract
		return elementTop + elementHeight
				- ((elementHeight == 0) ? 0 : 1);
	}

	public void getElementBounds(Rectangle rect)
	{
		// A null rectangle is ignored.
		if (rect != null)
		{
			rect.x = elementLeft;
			rect.y = elementTop;
			rect.width = elementWidth;
			rect.height = elementHeight;
		}
	}

	public void moveElement(int dx, int dy)
	{
		// A zero move returns early, so the subtree walk is skipped.
		if (dx == 0 && dy == 0)
		{
			return;
		}
		moveElement2(dx, dy);
	}

	/**
	 * This moves the whole subtree whatever its positioning. Children are called through
	 * moveElement2 directly, so the zero check is done only once, at the top.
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

	public void moveElementStaticOrRelative(int dx, int dy)
	{
		if (dx == 0 && dy == 0)
		{
			return;
		}
		moveElementStaticOrRelative2(dx, dy);
	}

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
				// Children go through the checking entry point, so a positioned descendant and
				// everything below it keep their place.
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

	public void alignLastRow(Node lastRowNode, ContainerGeometry container)
	{
		// While the container is in min/max mode, rows are left where they are.
		if (container.isInMinMax())
		{
			return;
		}
		int dx = 0;
		int dy = 0;
		switch (getHorAlign())
		{
			// The row is shifted by all the free width that is left. For example, with a width of
			// 300, currentX 250, containerX 10 and a left ident of 0, dx is 60. Case 2 halves the
			// same value to 30. A negative result is clamped, so an overfull row is never moved
			// left.
			case 1:

				dx = container.getContainerWidthWithoutIdents()
						- container.getCurrentX() + container.getContainerX()
						+ container.getLeftIdentOffset();

				if (dx < 0)
				{
					dx = 0;
				}
				break;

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

		if (container.lastRowTextNode != null
				&& container.lastRowTextNode.getDisplayType())
		{
			int ba = container.lastRowTextNode.getFontAscent();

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

					// If the row has no regular ascent or descent and holds only scripted text,
					// the sup and sub ascents are used as the reference top instead.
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

			if (dy < 0)
			{
				dy = 0;
			}

			// Only the row at index getRowCount() - 1 of the multi-row text node is moved. A node
			// with zero rows is not moved.
			int height = container.lastRowTextNode.getRowCount();

			if (height > 0)
			{
				container.lastRowTextNode.moveElement(dx, dy, height - 1);
				// dx and dy are clamped to be non-negative, so a shift can only grow the static
				// extents. They are updated only when something actually moved.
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

		Node child = container.rowFirstNode;

		while (child != null)
		{
			// This descends into static inline containers that have children, so that alignment
			// shifts the leaves. The containers themselves get new bounds on the way back up.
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
				if (renderingElement.canAlign())
				{
					if (renderingElement instanceof HTMLText)
					{
						HTMLText text = (HTMLText) renderingElement;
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
										.getElementHeight());
							}
						}
					}
					else
					{
						int height;

						height = renderingElement.getElementHeight();

						if (renderingElement instanceof HTMLImageElementImpl)
						{
							HTMLImageElementImpl imgElem =
								(HTMLImageElementImpl) renderingElement;
							int mpt =
								ParserTools.toPointParam(
										imgElem
												.getCSSPropertyValue(16172640),
										-100, this);
							// A negative result from toPointParam is clamped, so only non-negative
							// extra space is added to the image height before alignment.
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

						renderingElement.moveElementStaticOrRelative(dx, dy);
					}
				}
			}

			// After a leaf is aligned, this climbs while the node is the last sibling. On the way
			// up it recomputes the bounds of static inline containers whose children may just have
			// moved. It stops below container.layoutContainer, so the layout container itself is
			// never recalculated here.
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

			// The row ends at container.rowLastNode or at lastRowNode, whichever is reached first.
			// If the climb leaves a node with no next sibling, the next step makes child null and
			// ends the loop.
			if (child == container.rowLastNode || child != null
					&& child == lastRowNode)
			{
				break;
			}

			child = child.getNextSibling();
		}

		// The row markers are cleared so that the next row starts with its own first and last
		// node.
		container.rowFirstNode = null;
		container.rowLastNode = null;

		// A value above -1 marks one row of lastRowNode as still pending. lastRowNode is then cast
		// to HTMLText, so callers must pass a text node whenever textRowToAlign is set. The marker
		// is reset once that row is moved.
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

				text.moveElement(dx, dy, container.textRowToAlign);
				container.textRowToAlign = -1;
			}
		}

		// The container's inline vertical alignment is reset after every row, so a value set in
		// this row does not carry over into the next one.
		container.setInlineVerticalAlign(2);
	}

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

		// Index 0 of each IdentStack is skipped. Only idents with a positive height that reach
		// past the child's margin are imported, with the margin subtracted. For example, an offset
		// of 120 and a margin of 20 give the child an ident of 100.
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

	static Color BROWSER_RENDER_ELEMENTS_BOUNDS_COLOR = Color.blue;
	/**
	 * The color property is read only when bounds drawing is enabled. Any Throwable is caught, so
	 * a bad property value cannot stop the class from initializing.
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

}
