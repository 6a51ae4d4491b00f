/*
 * Renders an OBJECT element along one of four paths chosen from its attributes and content type:
 * an applet child element, an image child element, a nested browser view that loads the element's
 * source into its own window, or a plugin made by a registered PluginFactory. init detects the
 * applet case, and initFinal settles the content type, builds the plugin, nested window or image
 * child, and marks the node inited; layout and paint do nothing before that. Painting activates a
 * plugin on the first paint and reveals its component on later paints, while setElementBounds
 * hides the component whenever the bounds change, so the next paint re-places it. An unsupported
 * object is laid out as a box and painted with a red message unless renderingEnabled is false.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserListener;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.browser.Plugin;
import com.zalnoren.mbs.browser.PluginFactory;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.LoadAddressThread;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.WindowParam;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.ActiveEditor;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * OBJECT element
 */
public class HTMLObjectElementImpl extends HTMLRenderingElementImpl
		implements HTMLElementInBody, HTMLElementWithNative, HTMLContainer, BrowserListener, ActiveEditor {
	/**
	 * Both debug flags are read once, from system properties, when the class loads;
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case.
	 */
	private static boolean DEBUG = Boolean.getBoolean("browser.general.plugin.debug");
	private static boolean BOUNDS_DEBUG = Boolean.getBoolean("browser.general.plugin.size.debug");

	/**
	 * body for object
	 */
	private HTMLBodyElementImpl body;
	/**
	 * html for object
	 */
	private HTMLHtmlElementImpl htmlEl;
	/**
	 * object window for nested document of html
	 */
	private WindowImpl objectWindow;

	/**
	 * view one level up
	 */
	private BrowserViewImpl rootbrowserView;
	/**
	 * object view in which window object to be placed
	 */
	private BrowserViewImpl objectBrowserView;
	/**
	 * shows if this object is supported
	 */
	private boolean isSupported = false;

	/**
	 * if this plugin is visual on first paint hide their component and show
	 * them on the second paint
	 */
	private boolean isFirstPaint = false;
	/**
	 * shows if this object is an applet
	 */
	private boolean isApplet = false;
	/**
	 * if object holds an image
	 */
	private boolean isImage = false;
	/**
	 * plugin for content type
	 */
	private Plugin plugin;
	/**
	 * plugin native container
	 */
	private PComponent nativeContainer;

	/**
	 * active show status
	 */
	private boolean activeShown = true;

	/**
	 * rendering enabled or disabled
	 */
	private boolean renderingEnabled = true;

	/**
	 * Handle for auto start plugins.
	 */
	private boolean autoStart = true;

	/**
	 * Return a new HTMLObjectElementImpl
	 *
	 * @return Node
	 */
	public static Node getInstance() {
		// Each call returns a fresh element that has not yet been through init or initFinal.
		return new HTMLObjectElementImpl();
	}

	@Override
	public void destroyed() {
		// Plugin disposal runs before the destroyed check, so it happens on any call that finds a
		// plugin; clearing the field makes a repeated call skip it.
		if (plugin != null) {
			if (DEBUG) {
				System.out.println("disposing plugin " + plugin);
			}
			plugin.dispose();
			plugin = null;
		}
		// A second destroy only logs a stack trace and returns, so super.destroyed() runs once.
		if (isDestroyed()) {
			System.out.println("already destroyed object " + this);
			Thread.dumpStack();
			return;
		}

		// References to the nested window, both views, body, html element and native container are
		// dropped before the superclass teardown.
		objectWindow = null;
		rootbrowserView = null;
		objectBrowserView = null;
		body = null;
		htmlEl = null;

		nativeContainer = null;

		super.destroyed();
	}

	/**
	 * Check whether this documents is image
	 *
	 * @param contentType
	 * @return boolean
	 */
	private boolean isImage(String contentType) {
		// Matches any type beginning with "image", such as "image/png"; a null type would throw a
		// NullPointerException.
		return contentType.startsWith("image");
	}

	/**
	 * Check whether this objects content is default
	 *
	 * @param contentType
	 * @return boolean
	 */
	private boolean isDefaultContentType(String contentType) {
		// Images and every type beginning with "text" count as handled by the browser itself: each
		// inner check returns true, and so does the fall-through, so "text/foo" is also a default
		// type. Anything else, including an empty string, returns false.
		if (isImage(contentType)) {
			return true;
		}

		if (contentType.startsWith("text")) {
			if (contentType.indexOf("xml") != -1 || contentType.indexOf("xht") != -1) {
				return true;
			}
			if (contentType.indexOf("htm") != -1) {
				return true;
			}
			if (contentType.indexOf("plain") != -1 || contentType.indexOf("css") != -1
					|| contentType.indexOf("x-javascript") != -1) {
				return true;
			}

			return true;
		}

		return false;

	}


	/**
	 * Returns true is content type is supported.
	 *
	 * @param contentType
	 * @return boolean
	 */
	private boolean isSupportedContentType(String contentType) {
		// Default types succeed without a factory search and leave plugin null, which later sends
		// initFinal to the nested-window or image path. Otherwise the factories are scanned in
		// order, and each listed type is compared with exact, case-sensitive equals.
		if (isDefaultContentType(contentType)) {
			return true;
		}

		PluginFactory[] pF = Browser.getInstance().getPluginFactories();
		boolean isContentTypeFound = false;
		// With a null factory array nothing can match, so the result stays false.
		if (pF != null) {
			for (int i = 0; i < pF.length && !isContentTypeFound; i++) {
				PluginFactory plF = pF[i];

				String[] cts = plF.getContentTypes();
				if (cts != null) {
					for (int j = 0; j < cts.length; j++) {
						if (contentType.equals(cts[j])) {
							if (DEBUG) {
								System.out.println("plugin type is supported by " + plF);
							}
							// The break leaves only the inner loop; the outer loop stops once a
							// type is found, so only the first factory that lists this type runs
							// createPlugin.
							createPlugin(contentType, plF);
							isContentTypeFound = true;
							break;
						}
					}
				}

			}

		} else {
			if (DEBUG) {
				System.out.println("no plugin factories ");
			}

		}

		return isContentTypeFound;
	}
	
	
	/**
	 * Builds the plugin for a matched type: PARAM children are collected into parallel name and
	 * value arrays, some params override the source and autoStart, and the plugin is created and
	 * initialized against the owning frame's browser view.
	 */
	private void createPlugin(String contentType, PluginFactory plF) {
		WindowImpl wi = ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo();
		BrowserViewImpl browserViewI = wi.getBrowserView();

		// Children are walked twice, first to count PARAM elements so the arrays are sized
		// exactly, then to fill them in document order.
		int nParams = 0;
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof HTMLParamElementImpl) {
				nParams++;
			}
		}
		// The element's own attribute is the starting source; a matching PARAM replaces it, and
		// when there are several, the last one wins.
		String source = getAttributeByID(622595);
		String[] paramNames = new String[nParams];
		String[] paramValues = new String[nParams];
		int p = 0;
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof HTMLParamElementImpl) {
				paramNames[p] = ((HTMLParamElementImpl) child).getName();
				paramValues[p] = ((HTMLParamElementImpl) child).getValue();
				// Param names are compared ignoring case, so "MOVIE" or "FileName" also set the
				// source.
				if ("movie".equalsIgnoreCase(paramNames[p])) {
					source = paramValues[p];
				} else if ("fileName".equalsIgnoreCase(paramNames[p])) {
					source = paramValues[p];
				} else if ("autoStart".equalsIgnoreCase(paramNames[p])) {
					String as = paramValues[p];
					// Only "false" in any case, or exactly "0", turns autoStart off; any other
					// value, or no such param, keeps the default of true.
					if (as.equalsIgnoreCase("false") || as.equals("0")) {
						autoStart = false;
						if (DEBUG) {
							System.out.println("Plugin will not Auto Start");
						}
					}
				}
				p++;
			}
		}
		if (DEBUG) {
			System.out.println("plugin params : " + nParams);
			for (int i = 0; i < nParams; i++) {
				System.out.println(paramNames[i] + "=" + paramValues[i]);
			}
		}

		// The plugin is created before the URL is resolved, but it receives the URL through
		// setURLString before init, so init runs with the full address.
		plugin = plF.createContentPlugin(contentType, browserViewI, paramNames, paramValues);
		// The source is resolved against the frame's parsed URL, and the resulting string is
		// written back onto this element, where stop() reads it to reinitialize the plugin.
		ParseURL parseURL = ParseURL.resolveURLForParse(wi.getParsedURL(), source);
		String fullSource = parseURL.toString();

		setAttributeByID(2672722, fullSource);

		if (DEBUG) {
			System.out.println("plugin source is " + fullSource);
		}

		// The frame is given the resolved address and its scheme before the plugin is initialized.
		wi.registerFor(fullSource, parseURL.getScheme());

		plugin.setURLString(fullSource);
		plugin.init(browserViewI);
		if (DEBUG) {
			System.out.println("plugin inited ");
		}
	}


	@Override
	public void init() {
		super.init();
		// The class id is lower-cased for matching; getAttributeByID must return a non-null string
		// here and in initFinal, because toLowerCase is called on the result directly.
		String classIdAttr = getAttributeByID(3747074).toLowerCase();
		if (DEBUG) {
			System.out.println("OBJECT plugin classID attribute " + classIdAttr);
		}

		// classIdAttr is already lower-cased, so the class code after "java:" is taken from the
		// attribute itself to keep its case.
		if (classIdAttr.startsWith("java:")) {
			if (DEBUG) {
				System.out.println("!! OBJECT IS APPLET");
			}
			// Applet objects set both flags here, so layout and paint pass them to the superclass
			// whatever content type initFinal later finds.
			isApplet = true;
			isSupported = true;
			String classCode = getAttributeByID(3747074).substring("java:".length());

			// A child element is created by tag id and given the class code plus three attributes
			// copied from this element. Because isApplet is already set, appendChild keeps this
			// child only if it is an ActiveEditor.
			ElementImpl appletEl = (ElementImpl) ((HTMLDocumentImpl) getOwnerDocument())
					.createElementByTagID(6929888);
			// createElementByTagID can give null, and then no child is added.
			if (appletEl != null) {
				appletEl.setAttributeByID(4307074, classCode);

				appletEl.setAttributeByID(4230734, getAttributeByID(4230734));

				appletEl.setAttributeByID(7447158, getAttributeByID(7447158));
				appletEl.setAttributeByID(20123879, getAttributeByID(20123879));

				appendChild(appletEl);

				((HTMLDocumentImpl) getOwnerDocument()).createElementByTagID(7978011);
				
			}

		} else if (classIdAttr.equalsIgnoreCase("clsid:8ad9c840-044e-11d1-b3e9-00805f499d93")) {
			if (DEBUG) {
				System.out.println("!! classID for APPLET ");
			}
			// This second class id sets the applet flags but adds no child element.
			isApplet = true;
			isSupported = true;
		}
		
		// renderingEnabled follows the view context setting when a context exists; without a
		// context it stays true.
		ConnectionContext context = getViewContext();
		if (context != null) {
			renderingEnabled = context.getBoolean(BrowserContext.PLUGIN_MISSING_ENABLED);
		}
	}

	/**
	 * Second initialization stage, which layout and paint wait for through the inited flag. Its
	 * setup runs only while plugin is still null, so a plugin created during the type check skips
	 * the nested-window and image branches.
	 */
	public void initFinal() {
		String contentAttr = getAttributeByID(4710547).toLowerCase();
		String classIdAttr = getAttributeByID(3747074).toLowerCase();
		if (DEBUG) {
			System.out.println("OBJECT plugin type attribute " + contentAttr);
		}
		// When there is neither a type nor a class id, the type is guessed from the text after the
		// last dot of the element's source attribute. With no dot, lastIndexOf gives -1 and the
		// whole string is used: "movie.mp4" yields "mp4", while "movie" yields "movie".
		if (contentAttr.length() == 0 && classIdAttr.length() == 0) {
			String data = getAttributeByID(622595);
			String extension = data.substring(data.lastIndexOf('.') + 1);
			contentAttr = WindowImpl.getContentType(extension);

			if (DEBUG) {
				System.out.println("object guessed content to: " + contentAttr + ", for: " + data);
			}
		}

		// This class id overrides any type, including a guessed one, with the fixed type set
		// below.
		if (classIdAttr.equalsIgnoreCase("clsid:D27CDB6E-AE6D-11cf-96B8-444553540000")) {
			if (DEBUG) {
				System.out.println("!! classID for FLASH ");
			}
			contentAttr = "application/x-shockwave-flash";
		}

		// The check has a side effect: a matching factory creates the plugin inside it, which is
		// why plugin is tested right after.
		if (isSupportedContentType(contentAttr)) {

			isSupported = true;
			if (plugin == null) {
				String data = getAttributeByID(622595);
				// Non-image default types load into a nested browser view; image types become an
				// image child element instead.
				if (!isImage(contentAttr)) {
					try {

						WindowImpl wi = ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo();

						int width = 0, height = 0;

						
						width = ParserTools.toPointParam(
								getCSSPropertyValue(7447158), 
								0, this);
						
						height = ParserTools.toPointParam(
								getCSSPropertyValue(20123879), 
								0, this);
						
						if (width == -30000) {
							width = 0;
						}
						if (height == -30000) {
							height = 0;
						}

						// isLocal is true only for a non-empty source that does not start with
						// '#': "page.html" gives true, while "#frag" and "" give false.
						boolean isLocal = data.length() > 0 && data.charAt(0) != '#';

						Browser.getInstance();

						rootbrowserView = wi.getBrowserView();

						// The nested view is named using this element's hash code, shares the
						// frame's render view container, and is linked both ways as a child of the
						// frame's view.
						objectBrowserView = new BrowserViewImpl(false, "objectFrame" + hashCode());
						objectBrowserView.setComponent(wi.getRenderView().getRenderViewContainer());
						rootbrowserView.addChild(objectBrowserView);
						objectBrowserView.setParent(rootbrowserView);

						objectWindow = objectBrowserView.getWindow();

						String marginWidthAttr = getAttributeByID(7783520);
						String marginHeightAttr = getAttributeByID(20158656);

						// Margins, scrolling type and parent scope are set on the nested window
						// before its load thread starts.
						objectWindow.setMargins(marginWidthAttr, marginHeightAttr);

						String scrolling = getAttributeByID(6669570);
						objectWindow.setScrollingType(scrolling);

						objectWindow.setParentScope(wi);

						// If the frame carries preset frame contents, the entry at currentChild is
						// taken and the index advances, so the next nested load takes the
						// following slot; otherwise a new WindowParam is used. In both cases its
						// url and reloadCondition are overwritten.
						WindowParam param = wi.wp.frameContents != null ? wi.wp.frameContents[wi.wp.currentChild++]
								: new WindowParam();
						param.url = ParseURL.makeURL(wi.getParsedURL(), data);
						param.reloadCondition = wi.getReloadCondition();

						LoadAddressThread.startLoadAddressThread(objectWindow, param, isLocal);

						// The listener is registered after the load starts, and browserChanged
						// handles this view's loading-state changes.
						objectBrowserView.addBrowserListener(this, BrowserEvent.VIEW_LOADING_CHANGED);

					} catch (Throwable t) {
						// Any failure while building the nested view is printed and swallowed;
						// initFinal still marks the element inited, and objectWindow may be left
						// null.
						t.printStackTrace();
					}
				} else {
					// Setting isImage routes layout through the inline or absolute container
					// routines and routes paint to the superclass.
					isImage = true;
					ElementImpl imgEl = (ElementImpl) ((HTMLDocumentImpl) getOwnerDocument())
							.createElementByTagID(3348872);
					if (imgEl != null) {

						imgEl.setAttributeByID(2672722, data);
						imgEl.setAttributeByID(7447158, getAttributeByID(7447158));
						imgEl.setAttributeByID(20123879, getAttributeByID(20123879));
						appendChild(imgEl);
					}
				}
			}
		}  else if (!isApplet) {
			if (DEBUG) {
				System.out.println("!! OBJECT NOT SUPPORTED!! " + contentAttr);
			}
		}

		// The flag is set on every path, including unsupported types, so an unsupported object
		// still gets its placeholder box when renderingEnabled is true.
		setInited(true);
	}

	/**
	 * Adds the component of a visual plugin to the native container and
	 * activates the plugin if auto start is on
	 */
	private void activateOnFirstPaint() {
		// Nested-window and image objects have no plugin, so nothing happens for them.
		if (plugin == null) {
			return;
		}

		if (plugin.isVisualPlugin()) {
			// nativeContainer comes from init(PComponent) and must be non-null for a visual
			// plugin, because isDisposed is called on it directly.
			if (!nativeContainer.isDisposed() 
					&& plugin.getComponent() != null) {
				if (DEBUG) {
					System.out.println("adding plugin panel to View Container ");
				}
				// With this flag on, the component is first hidden and shrunk to 1 by 1, then
				// given the element bounds and shown, all before it is added to the container.
				if (HTMLEmbedElementImpl.NETSCAPE_FIX_VISIBLE) {
					plugin.getComponent().setVisible(false);
					plugin.getComponent().setSize(1, 1);
				}

				Rectangle b = new Rectangle();
				getElementBounds(b);
				plugin.getComponent().setBounds(b);
				plugin.getComponent().setVisible(true);
				if (DEBUG) {
					System.out.println("!!! nativeContainer visible= " + nativeContainer.isVisible());
				}

				nativeContainer.add(plugin.getComponent());
			}
		} else {
			// this is true for non visual plugins
			if (DEBUG) {
				System.out.println("non visual plugin ");
			}
		}
		// Non-visual plugins are also activated when autoStart holds; with autoStart off, the
		// plugin waits for play().
		if (autoStart) {
			if (DEBUG) {
				System.out.println("activating plugin " + this);
			}

			plugin.activate();
		}

	}

	@Override
	public void layoutElement(ContainerGeometry cg) {
		// Only an unsupported object with renderingEnabled false takes no space; an unsupported
		// object with rendering enabled falls through to the placeholder branch.
		if (!isSupported && !renderingEnabled) {
			return;
		}

		// Before initFinal runs, the element is skipped entirely and adds nothing to the row.
		if (!isInited()) {
			return;
		}

		if (!getUpdatedFromCSS()) {
			updateFromCSS(cg);
		}

		// Applets use the superclass layout. Images use a container layout chosen by position
		// type: types 0 and 3 both get static inline layout, and any other value lays out nothing.
		if (isApplet) {
			super.layoutElement(cg);
			return;
		}
		if (isImage) {
			switch (getPositionType()) {
			case 2:
				layoutRelativeInlineContainer(cg);
				break;
			case 1:
				layoutAbsoluteContainer(cg);
				break;
			case 0:
				layoutStaticInlineContainer(cg);
				break;
			case 3:
				layoutStaticInlineContainer(cg);
				break;
			}
			return;
		}
		if (isSupported) {
			// When appendChild recorded only an html child, the body is found lazily among that
			// element's children.
			if (body == null && htmlEl != null) {
				for (Node child = htmlEl.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof HTMLBodyElementImpl) {
						body = (HTMLBodyElementImpl) child;
						break;
					}
				}
			}

			// Width resolves against the container width without indents, and height against the
			// container height; a -30000 result from toPointParam is mapped to 0.
			int maxWidth = cg.getContainerWidthWithoutIdents();

			int width = 0, height = 0;

			width = ParserTools.toPointParam(
					getCSSPropertyValue(7447158), 
					maxWidth, this);

			if (width == -30000) {
				width = 0;
			}

			height = ParserTools.toPointParam(
					getCSSPropertyValue(20123879), 
					cg.getContainerHeight(), this);

			if (height == -30000) {
				height = 0;
			}
			
			// A supported object with zero width or height returns before placement and without
			// widening the static max extents.
			if (height == 0 || width == 0) {
				return;
			}

			setElementSize(width, height);

			// The object always starts a new row, and moves down once more if its width still
			// overflows that row.
			cg.goToNextRow(0, this);

			if (cg.outOfRowWith(getElementWidth())) {
				cg.goToNextRow(0, this);
			}

			int tx = cg.getCurrentX();
			int ty = cg.getCurrentY();

			// A pooled geometry sized to the object lays out the embedded body from its first
			// child, starting at 0,0. The body's height becomes how far that layout advanced in y,
			// and the body is then shifted to the object's position. The geometry goes back to the
			// pool below.
			ContainerGeometry childCG = PoolManager.getCG();
			childCG.setInMin(cg.isInMin());
			childCG.setInMax(cg.isInMax());
			childCG.goToNextRow(0, null);

			childCG.setContainerWidth(width);
			childCG.setContainerHeight(height);

			if (body != null) {
				
				childCG.layoutContainer = body;
				childCG.rowFirstNode = body.getFirstChild();
				childCG.rowLastNode = body.getFirstChild();
				childCG.currentNode = body.getFirstChild();
				
				body.setElementLocation(0, 0);
				body.layoutElement(childCG);
				body.setElementSize(childCG.getContainerWidth(), childCG.getCurrentY());
				body.moveElement(tx, ty);
				
			} else {
				if (objectWindow != null) {
				}
			}

			setElementLocation(tx, ty);

			setElementLocation(cg.getCurrentX(), cg.getCurrentY());
			// The element sits at the current pen position; the pen then advances by its width,
			// and the row height grows to fit it.
			cg.goRight(getElementWidth());
			cg.updateRowHeight(this, 0);

			PoolManager.recycleCG(childCG);
		} else {
			// Unsupported objects get a placeholder box, and a -30000 result becomes 30, so when
			// both results are -30000 the box is 30 by 30.
			int maxWidth = cg.getContainerWidthWithoutIdents();

			int width = 0, height = 0;

			width = ParserTools.toPointParam(
					getCSSPropertyValue(7447158), 
					maxWidth, this);

			if (width == -30000) {
				width = 30;
			}

			height = ParserTools.toPointParam(
					getCSSPropertyValue(20123879), 
					cg.getContainerHeight(), this);

			if (height == -30000) {
				height = 30;
			}

			setElementSize(width, height);

			// Unlike the supported branch, this one wraps only when the box overflows the row, and
			// it records itself as the row's first and last node.
			if (cg.outOfRowWith(getElementWidth())) {
				cg.goToNextRow(0, this);
				cg.rowFirstNode = this;
			}

			setElementLocation(cg.getCurrentX(), cg.getCurrentY());
			cg.goRight(getElementWidth());
			cg.updateRowHeight(this, 0);

			cg.rowLastNode = this;
		}

		// Static extents are widened to this element's right and bottom edges.
		cg.updateStaticMaxX(getElementLeft() + getElementWidth());
		cg.updateStaticMaxY(getElementTop() + getElementHeight());
	}

	@Override
	public void paintElement(Graphics g, Rectangle paintRect) {
		// Uses the same gates as layoutElement.
		if (!isSupported && !renderingEnabled) {
			return;
		}

		if (!isInited()) {
			return;
		}

		if (isApplet || isImage) {
			super.paintElement(g, paintRect);
			return;
		}

		// Drawing happens only when the element intersects the paint rectangle; r receives the
		// intersection and is recycled after the if, so it is returned on every path.
		Rectangle r = PoolManager.getRectangle();
		if (BrowserUtils.createIntersection(getElementLeft(), getElementTop(), getElementWidth(), getElementHeight(),
				paintRect, r)) {
			if (!isSupported) {
				g.setColor(Color.red);
				Font f = BrowserUtils.getFont(FontPanel.DEFAULT_FONT_FAMILY, Font.PLAIN,
						FontPanel.DEFAULT_FONT_SIZE);
				g.setFont(f);

				// The clip is narrowed to the visible part while the red frame and message are
				// drawn, then restored from the saved bounds.
				Rectangle cr = PoolManager.getRectangle();
				g.getClipBounds(cr);
				g.setClip(r.x, r.y, r.width, r.height);

				g.drawRect(getElementLeft(), getElementTop(), getElementWidth(), getElementHeight());
				// The message names the type attribute, or the class id when the type is empty.
				String contentAttr = getAttributeByID(4710547);
				if (contentAttr.length() == 0) {
					contentAttr = getAttributeByID(3747074);
				}
				String message = "Sorry, no plug-in for content " + contentAttr;

				int messageWidth = f.getStringWidth(message);
				int messageHeight = f.getHeight();

				// The text is centred horizontally, and its baseline sits (height +
				// messageHeight/2)/2 below the top: a 30-pixel box with a 12-pixel font gives
				// (30+6)/2 = 18.
				g.drawString(message,
						getElementLeft() + (getElementWidth() - messageWidth) / 2,
						getElementTop() + (getElementHeight() + messageHeight / 2) / 2);

				g.setClip(cr.x, cr.y, cr.width, cr.height);
				PoolManager.recycleRectangle(cr);

			} else {
				// The first paint places and activates the plugin. Later paints only reveal a
				// component that setElementBounds hid, and do nothing while activeShown is false.
				if (!isFirstPaint) {
					activateOnFirstPaint();
					isFirstPaint = true;
				} else {
					if (activeShown) {
						if (plugin != null && plugin.getComponent() != null) {
							if (!plugin.getComponent().isVisible()) {
								if (DEBUG || BOUNDS_DEBUG) {
									System.out.println("show plugin on second paint ");
								}

								plugin.getComponent().setVisible(true);
								Rectangle b = new Rectangle();
								getElementBounds(b);

								// With the resize flag, bounds are first set one pixel off and
								// then to the exact element bounds, so the final bounds equal the
								// element's.
								if (HTMLEmbedElementImpl.NETSCAPE_FIX_RESIZE) {
									plugin.getComponent().setBounds(b.x, b.y + 1, b.width, b.height + 1);
								}
								plugin.getComponent().setBounds(b);

							}
						}
					}
				}
				// The embedded body is painted with the clipped intersection as its paint
				// rectangle.
				if (body != null) {
					body.paintElement(g, r);
				}
			}
		}
		PoolManager.recycleRectangle(r);
	}

	@Override
	public CSSProperties getCSSPropertiesFromAttributes() {
		// Two size attributes are added as CSS properties on top of what the superclass returns,
		// creating the properties object only when needed. Empty values hit continue, which moves
		// straight to the next attribute.
		CSSProperties prop = super.getCSSPropertiesFromAttributes();

		for (AttrImpl attr = firstAttribute; attr != null; attr = attr.getNextAttr()) {
			int code = attr.getIntName();
			String value = attr.getValue();

			switch (code) {
			case 7447158:
				if (value.length() == 0) {
					continue;
				}
				if (prop == null) {
					prop = new CSSProperties();
				}
				prop.put(7447158, value, null, false);
				break;
			case 20123879:
				if (value.length() == 0) {
					continue;
				}
				if (prop == null) {
					prop = new CSSProperties();
				}
				prop.put(20123879, value, null, false);
				break;

			}
		}
		return prop;
	}

	@Override
	public void addDefaultTable(StyleCoupleList stack) {
		stack.addElement(CSSDefaultTables.tableTable);
	}

	@Override
	public void setElementBounds(int x, int y, int width, int height) {

		// The old bounds are captured before the superclass applies the new ones, so a change is
		// judged on the stored values after any adjustment the superclass makes.
		int oldx = getElementLeft();
		int oldy = getElementTop();
		int oldwidth = getElementWidth();
		int oldheight = getElementHeight();

		super.setElementBounds(x, y, width, height);

		int newx = getElementLeft();
		int newy = getElementTop();
		int newwidth = getElementWidth();
		int newheight = getElementHeight();

		// On any change, a visible plugin component is hidden so the next paint re-places and
		// shows it, and the nested window receives the requested arguments rather than the stored
		// values.
		if (oldx != newx || oldy != newy || oldwidth != newwidth || oldheight != newheight) {

			if (plugin != null && plugin.getComponent() != null && plugin.getComponent().isVisible()) {
				if (DEBUG || BOUNDS_DEBUG) {
					System.out.println("hide plugin when setBounds " + x + ", " + y + ", " + width + ", " + height);
				}
				plugin.getComponent().setVisible(false);
			}

			if (objectWindow != null) {
				if (DEBUG || BOUNDS_DEBUG) {
					System.out.println(
							"OBJECT:setBounds  - > objectWindow " + x + "," + y + "," + width + "," + height);
				}
				objectWindow.setBounds(x, y, width, height);
			}

		} else {
			if (BOUNDS_DEBUG) {
				System.out.println("!! saved setBounds " + x + ", " + y + ", " + width + ", " + height);
			}
		}
	}

	@Override
	public String getTagName() {
		return "OBJECT";
	}

	@Override
	public int getTagNameCode() {
		return 6923310;
	}

	public boolean equalsEndTag(int tagCode) {
		return tagCode == 7964123;
	}

	@Override
	public Node appendChild(Node newChild) throws DOMException {

		if (DEBUG) {
			System.out.println("Object.appendChild " + newChild);
		}

		// In applet mode only ActiveEditor children are kept; other children are dropped, and null
		// is returned instead of the node.
		if (isApplet) {
			if (newChild instanceof ActiveEditor) {
				return super.appendChild(newChild);
			}
			return null;
		}

		// EMBED children are always rejected for non-applet objects.
		if (newChild instanceof HTMLEmbedElementImpl) {
			if (DEBUG) {
				System.out.println("DO NOT add EMBED in Object");
			}
			return null;
		}

		Node ret = super.appendChild(newChild);

		// The body reference lets layoutElement and paintElement handle the embedded content; an
		// html child is kept so the body can later be found under it.
		if (newChild instanceof HTMLBodyElementImpl) {
			body = (HTMLBodyElementImpl) newChild;
		} else if (newChild instanceof HTMLHtmlElementImpl) {
			htmlEl = (HTMLHtmlElementImpl) newChild;
		}

		return ret;
	}

	// listeners

	/**
	 * Notification from Browser View
	 *
	 * @param evt
	 */
	public void browserChanged(BrowserEvent evt) {
		int eType = evt.getType();

		switch (eType) {
		case BrowserEvent.VIEW_LOADING_CHANGED:
			BrowserView bv = (BrowserView) evt.getSource();

			// Once the nested view stops loading with a zero-width or zero-height viewport, the
			// window's render is asked to update this element.
			if (!bv.isLoadingURL()) {
				
				int width = ParserTools.toPointParam(
						getCSSPropertyValue(7447158), 
						0, this);
				
				int height = ParserTools.toPointParam(
						getCSSPropertyValue(20123879), 
						0, this);
				
				if (width == -30000) {
					width = 0;
				}
				if (height == -30000) {
					height = 0;
				}

				Dimension d = bv.getViewPortSize();

				if (d.width == 0 || d.height == 0) {
					WindowImpl wi = getWindow();
					if (wi != null) {
						Render r = wi.getRender();
						if (r != null) {
							r.needUpdate(this);
						}
					}
				}
			}

			break;
		}

	}

	/**
	 * Method called in order the node to be initialized. If the node have does
	 * not have a visual representation that needs to be shown, then the nn is
	 * passed <b>null</b>. Otherwise, the nn is the native container for the
	 * node
	 */
	public void init(PComponent nn) {
		// nativeContainer must be set before init(), because activateOnFirstPaint and stop add the
		// plugin component to it.
		nativeContainer = nn;
		init();
	}

	/**
	 * Method called for the node to dispose all its native components it is
	 * responsible for. The passed parameter defines the current parental
	 * container the component s are contained in. It might not be possible to
	 * identify whether a component is created by an active editor, but the
	 * container specifies the one
	 */
	public void removeNativeComponent(PComponent nn) {
	}

	/**
	 * Called for a hiding the editor content. Optionally, for the time the
	 * instance not present on the page the node can free some of the its native
	 * resources to optimize reosurce stack
	 */
	public void activeHide() {
		// Clearing activeShown stops later paints from re-showing the component. The component is
		// made visible first if it was hidden, so setVisible(false) is always called on a visible
		// component.
		activeShown = false;
		if (plugin != null && plugin.isVisualPlugin()) {
			if (plugin.getComponent() != null) {
				if (DEBUG) {
					System.out.println("!!! hide plugin! " + plugin.getComponent());
				}
				if (!plugin.getComponent().isVisible()) {
					plugin.getComponent().setVisible(true);
				}
				plugin.getComponent().setVisible(false);
			}
		}
	}

	/**
	 * Called for a showing the active instance content. The method will be
	 * called each time the instance is made visible on the rendering page. If
	 * the instance uses rendering bitmap buffers or heavy native resources
	 * shared from the native level these resources should be allocated because
	 * their allocation was optimized in the <b> activeHide () </b> method
	 */
	public void activeShow() {
		// Unlike paint, this shows the component without resetting its bounds.
		activeShown = true;
		if (plugin != null && plugin.isVisualPlugin()) {
			if (plugin.getComponent() != null) {
				if (DEBUG) {
					System.out.println("!!! show plugin! " + plugin.getComponent());
				}
				plugin.getComponent().setVisible(true);
			}
		}
	}

	/**
	 * Normally, a program will not need to override this method as the scroll
	 * event notification is automatically delivered to the active editor when
	 * the scroll parent of a specific active instance is scrolled. If the
	 * active editor requires different scrolled processing the method can be
	 * overridden
	 */
	public void activeScrolled(int dx, int dy) {
	}

	public PComponent getNativeComponent() {
		return nativeContainer;
	}

	public void showNative() {
		// Native show and hide delegate to the active-editor calls, so both routes update
		// activeShown.
		activeShow();
	}

	public void hideNative() {
		activeHide();
	}

	public String toString() {
		return super.toString() + ", plugin: " + plugin;
	}

	// implementation of object API
	public void play() {
		if (DEBUG) {
			System.out.println("plugin.play ");
		}
		// play activates, pause deactivates, and stop disposes and reinitializes the plugin; each
		// does nothing without a plugin.
		if (plugin != null) {
			plugin.activate();
		}
	}

	public void pause() {
		if (DEBUG) {
			System.out.println("plugin.pause ");
		}
		if (plugin != null) {
			plugin.deactivate();
		}
	}

	public void stop() {
		if (DEBUG) {
			System.out.println("plugin.stop ");
		}

		// Stop resets the plugin instead of removing it: the component is taken out of the
		// container, the plugin is disposed and then reinitialized with the source stored by
		// createPlugin, and the component is re-added at the current element bounds. The plugin is
		// not activated again, so play() is needed to restart it.
		if (plugin != null) {
			if (plugin.isVisualPlugin() && nativeContainer != null) {
				nativeContainer.remove(plugin.getComponent());
			}
			plugin.dispose();
			if (DEBUG) {
				System.out.println("plugin disposed ");
			}

			String source = getAttributeByID(2672722);

			plugin.setURLString(source);

			BrowserViewImpl bvi = 
				((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo().getBrowserView();
			plugin.init(bvi);
			if (DEBUG) {
				System.out.println("plugin reinited ");
			}

			if (plugin.isVisualPlugin() && nativeContainer != null && !nativeContainer.isDisposed()) {
				if (BOUNDS_DEBUG) {
					System.out.println("adding plugin panel to View Container ");
				}
				nativeContainer.add(plugin.getComponent());

				plugin.getComponent().setBounds(getElementLeft(), getElementTop(), 
						getElementWidth(), getElementHeight());
				

				if (DEBUG) {
					System.out.println("plugin setBounds " + plugin.getComponent().getBounds());
				}

			}

		}

	}

	public static int[] jsaMethods = new int[] { 3443508, 106440182, 3540994, };
}
