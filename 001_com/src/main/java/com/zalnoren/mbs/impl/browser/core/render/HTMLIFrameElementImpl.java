/*
 * Embeds a nested browsing context for an iframe: init builds a child browser view and window
 * under the owning document's window, then either starts loading the resolved src or hands a
 * javascript: or about: address straight to the child view. getCSSPropertiesFromAttributes turns a
 * few attributes into CSS entries and adds a default "1px inset" entry when the matching attribute
 * is absent. layoutElement depends on init having run, since it returns early until the element is
 * marked inited, and then sizes the frame and places it in the parent's row flow. setElementBounds
 * passes bounds changes on to the child window, and destroyed drops all three view references.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.LoadAddressThread;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.WindowParam;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class HTMLIFrameElementImpl extends HTMLContainerImpl
{

	/**
	 * Window of the child browser view; it stays null until init gets that far and is null again
	 * after destroyed, so setElementBounds checks it before resizing.
	 */
	private WindowImpl objectWindow = null;

	/**
	 * Browser view of the owning document's window; init adds the child view to it as a child.
	 */
	private BrowserViewImpl rootbrowserView = null;

	/**
	 * Child view created once per init, named from "iFrame" plus this element's hashCode.
	 */
	private BrowserViewImpl objectBrowserView = null;

	/**
	 * Fallback used by both init and layoutElement when the CSS value resolves to the -30000
	 * "undefined" marker; DEFAULT_HEIGHT works the same way.
	 */
	private static int DEFAULT_WIDTH = 300;

	private static int DEFAULT_HEIGHT = 150;

	public static Node getInstance()
	{
		return new HTMLIFrameElementImpl();
	}

	public HTMLIFrameElementImpl()
	{
		super(-1);

	}

	public String getTagName()
	{
		return "IFRAME";
	}
	
	public int getTagNameCode()
	{
		return 6440104;
	}

	public boolean equalsEndTag(int code)
	{
		return code == 7476507;
	}

	/**
	 * Children are dropped: nothing is attached and null is returned, so content between the
	 * iframe tags adds nothing to this node.
	 */
	public Node appendChild(Node newChild) throws DOMException
	{
		return null;
	}

	/**
	 * References are cleared before the superclass teardown; init's catch block checks isDestroyed
	 * so it stays quiet when teardown overlaps a failing init.
	 */
	public void destroyed()
	{
		objectWindow = null;
		rootbrowserView = null;
		objectBrowserView = null;

		super.destroyed();
	}

	public void init()
	{
		super.init();

		// src attribute
		String iFrameObjAdress = this.getAttributeByID(2672722);

		try
		{
			// Any Throwable from here on, including a failed cast, is caught below, and
			// setInited(true) still runs afterwards, so layout proceeds even after a failed setup.
			HTMLDocumentImpl iFrameDoc = (HTMLDocumentImpl)this.getOwnerDocument();

			// retrieve the window of the document
			WindowImpl documentWindow = iFrameDoc.getFrameInfo();

			int scrolling = 0;
			// scrolling attribute
			String tempScroll = this.getAttributeByID(6669570);
			// The attribute string is used without a null check. Matching ignores case, so "No"
			// gives 2, "YES" gives 1 and any other non-empty value leaves 0.
			if (tempScroll.length() != 0)
			{
				if (tempScroll.equalsIgnoreCase("no"))
				{
					scrolling = 2;
				}
				else if (tempScroll.equalsIgnoreCase("yes"))
				{
					scrolling = 1;
				}
			}

			// The reference size passed here is 0, whereas layoutElement passes the container's
			// dimensions for the same two property codes.
			int width = ParserTools.toPointParam(this.getCSSPropertyValue(7447158), 0, this);
			int height = ParserTools.toPointParam(this.getCSSPropertyValue(20123879), 0, this);

			// -30000 marks an undefined size
			if (width == -30000)
			{
				width = DEFAULT_WIDTH;
			}

			if (height == -30000)
			{
				height = DEFAULT_HEIGHT;
			}

			// Inset by one pixel on each side, so the defaults give (1, 1, 298, 148).
			Rectangle bounds = new Rectangle(1, 1, width - 2, height - 2);

			// True only for a non-empty src that does not start with '#'; for example "page.html"
			// gives true, while "#top" or "" gives false.
			boolean async = iFrameObjAdress.length() > 0 && iFrameObjAdress.charAt(0) != '#';

			String getMarginWidth = this.getAttributeByID(7783520);
			String getMarginHeight = this.getAttributeByID(20158656);

			Browser browser = com.zalnoren.mbs.browser.Browser.getInstance();
			rootbrowserView = documentWindow.getBrowserView();

			// The child view draws into the parent render view's container and is registered in
			// both directions, with addChild and setParent, before its window is fetched.
			objectBrowserView = new BrowserViewImpl(false, "iFrame" + hashCode());
			objectBrowserView.setComponent(documentWindow.getRenderView().getRenderViewContainer());
			rootbrowserView.addChild(objectBrowserView);
			objectBrowserView.setParent(rootbrowserView);
			objectWindow = objectBrowserView.getWindow();

			// The raw attribute strings are passed here, and the next line passes the raw
			// scrolling attribute rather than the local scrolling value.
			objectWindow.setMargins(getMarginWidth, getMarginHeight);
			//we have to pass the scrolling param to the iframe window
			objectWindow.setScrollingType(this.getAttributeByID(6669570));

			objectWindow.setParentScope(documentWindow);

			/*
			 * iframe src. Can be "javascript:..." or "about:..." or normal HTTP
			 * request.
			 */
			if (!iFrameObjAdress.startsWith("javascript:") && !iFrameObjAdress.startsWith("about:"))
			{
				Object inform = null;

				// Frame contents queued on the parent window are handed out in document order:
				// each iframe takes the entry at currentChild and advances the index. With two
				// entries, the third iframe gets a fresh WindowParam, as does every iframe when no
				// contents are queued.
				if (documentWindow.wp.frameContents != null)
				{
					// there are still frame contents to be loaded in this window
					if (documentWindow.wp.currentChild < documentWindow.wp.frameContents.length)
					{
						inform = documentWindow.wp.frameContents[documentWindow.wp.currentChild];
						documentWindow.wp.currentChild++;
					}
					else
					{
						inform = new WindowParam();
					}
				}
				else
				{
					inform = new WindowParam();
				}

				((WindowParam)inform).url = ParseURL.makeURL(documentWindow.getParsedURL(), iFrameObjAdress);
				((WindowParam)inform).reloadCondition = documentWindow.getReloadCondition();
				LoadAddressThread.startLoadAddressThread(objectWindow, (WindowParam)inform, async);
			}
			else
			{
				//just directly acsess the url of the window to load the specific contents
				objectBrowserView.setURLString(iFrameObjAdress);
			}
		}
		catch (Throwable th1)
		{
			// Stack traces are printed only while the element is alive, so failures caused by a
			// teardown during init are silent.
			if (!isDestroyed())
			{
				th1.printStackTrace();
			}
		}

		/*! Set inited */
		this.setInited(true);
	}

	/**
	 * Walks the attribute list and creates css only when a non-empty value needs storing. The
	 * third case stores its value under a different property code, 8129646, and records that it
	 * was seen. Empty values are skipped as if absent.
	 */
	public CSSProperties getCSSPropertiesFromAttributes()
	{
		CSSProperties css = super.getCSSPropertiesFromAttributes();
		boolean borderIsSet = false;
		AttrImpl value = firstAttribute;

		while (value != null)
		{
			int code = value.getIntName();
			String val = value.getValue();

			switch (code)
			{
				case 7447158 :
					if (val.length() != 0)
					{
						if (css == null)
						{
							css = new CSSProperties();
						}

						css.put(7447158, val, null, false);
					}

					break;
				case 20123879 :
					if (val.length() != 0)
					{
						if (css == null)
						{
							css = new CSSProperties();
						}

						css.put(20123879, val, null, false);
					}

					break;
				case 17858673 :
					if (val.length() != 0)
					{
						if (css == null)
						{
							css = new CSSProperties();
						}

						css.put(8129646, val, null, false);
						borderIsSet = true;
					}

					break;
			}

			value = value.getNextAttr();
		}

		// Reached when that attribute is missing or empty; in that case a default "1px inset" is
		// stored under property 17938561, creating css if needed.
		if (!borderIsSet)
		{
			if (css == null)
			{
				css = new CSSProperties();
			}

			css.put(17938561, "1px inset", null, false);
		}

		return css;
	}

	/**
	 * Computes the frame size, wraps to the next row when the frame does not fit, advances the
	 * cursor and row height, and extends the static maxima. The child window is resized only
	 * through setElementBounds.
	 */
	public void layoutElement(ContainerGeometry cg)
	{
		if (!this.isInited())
		{
			//this element is not initialized. 
			//We don't know anything about its css properties.
			//That's why we cannot calculate the bounds 
			return;
		}

		if (!this.getUpdatedFromCSS())
		{
			//if this element is not updated from CSS do it now.
			this.updateFromCSS(cg);
		}

		int containerWidth = cg.getContainerWidthWithoutIdents();

		// Unlike init, values here resolve against the container width without indents and the
		// container height.
		int widthFromCSS = ParserTools.toPointParam(this.getCSSPropertyValue(7447158), containerWidth, this);
		int heightFromCSS = ParserTools.toPointParam(this.getCSSPropertyValue(20123879), cg.getContainerHeight(), this);

		if (widthFromCSS == -30000)
		{
			//width of frame isn't defined. Set default size
			widthFromCSS = DEFAULT_WIDTH;
		}

		if (heightFromCSS == -30000)
		{
			//height of frame isn't defined. Set default size
			heightFromCSS = DEFAULT_HEIGHT;
		}

		// Returns before setElementSize, so a zero in either dimension leaves the previous size
		// and location untouched and does not advance the row.
		if (heightFromCSS == 0 || widthFromCSS == 0)
		{
			//There is no place where the frame can be placed
			return;
		}

		/*! Set the width and the height for this element */
		this.setElementSize(widthFromCSS, heightFromCSS);

		int cgX = cg.getCurrentX();
		int cgY = cg.getCurrentY();

		//create new ContainerGeometry for layout the items in this iFrame
		ContainerGeometry iFrameCG = PoolManager.getCG();
		iFrameCG.setInMin(cg.isInMin());
		iFrameCG.setInMax(cg.isInMax());
		iFrameCG.setContainerWidth(widthFromCSS);
		iFrameCG.setContainerHeight(heightFromCSS);

		this.setElementLocation(cgX, cgY);

		// A tentative location is set first; if the width overflows the row, the cursor wraps and
		// the element is moved to the new current position.
		if (cg.outOfRowWith(this.getElementWidth()))
		{
			cg.goToNextRow(0, this);
		}

		this.setElementLocation(cg.getCurrentX(), cg.getCurrentY());

		cg.goRight(this.getElementWidth());
		cg.updateRowHeight(this, 0);

		/*! Recycle */
		PoolManager.recycleCG(iFrameCG);

		// Extends the static extent to the frame's far edges; for example, left 10 with width 300
		// gives a maximum X of 310.
		cg.updateStaticMaxX(this.getElementLeft() + this.getElementWidth());
		cg.updateStaticMaxY(this.getElementTop() + this.getElementHeight());
	}

	/**
	 * Compares position and size before and after the superclass update and resizes the child
	 * window only when one of them changed. The child window receives the arguments as passed, not
	 * the values read back afterwards.
	 */
	public void setElementBounds(int cgX, int cgY, int width, int height)
	{
		int currentX = this.getElementLeft();
		int currentY = this.getElementTop();
		int currentWidth = this.getElementWidth();
		int currentHeigth = this.getElementHeight();

		super.setElementBounds(cgX, cgY, width, height);

		int newX = this.getElementLeft();
		int newY = this.getElementTop();
		int newWidth = this.getElementWidth();
		int newHeigth = this.getElementHeight();

		if (currentX != newX || currentY != newY || currentWidth != newWidth || currentHeigth != newHeigth)
		{
			if (objectWindow != null)
			{
				objectWindow.setBounds(cgX, cgY, width, height);
			}
		}
	}
}
