package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.Plugin;
import com.zalnoren.mbs.browser.PluginFactory;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.MimeObject;
import com.zalnoren.mbs.impl.browser.core.MimeSupport;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.ActiveEditor;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

public class HTMLEmbedElementImpl
	extends HTMLRenderingElementImpl
	implements HTMLElementInBody, HTMLElementWithNative, ActiveEditor
{
	
	/**
	 * Debug flag .
	 */
	public static boolean DEBUG = Boolean.getBoolean("browser.general.plugin.debug");
	private static boolean BOUNDS_DEBUG = 
			Boolean.getBoolean("browser.general.plugin.size.debug");
	
	/** Netscape plugin visibility workaround. */
	public static boolean NETSCAPE_FIX_VISIBLE = 
			Boolean.getBoolean("browser.np.visible.fix");
	
	public static boolean NETSCAPE_FIX_RESIZE = 
			Boolean.getBoolean("browser.np.size.fix");
	
	/** The plug-in. */
	private Plugin plugin;
	
	private boolean isSupported = false;
	
	/** Whether the plugin has already been activated on the first paint. */
	private boolean isFirstPaint = false;
	
	private boolean isHTML = false;
	
	private boolean isDestroying = false;
	
	/**
	 * The panel used as a common parent for the plug-ins components.
	 */
	private PComponent nativeContainer;
	
	private boolean activeShown = true;
	
	/** If plugin rendering / initializing is disabled or not. */
	private boolean renderingEnabled = true;
	
	/**
	 * Gets a new instance of the specified element.
	 * This will be called by the element factory. 
	 * @see org.w3c.dom.Node
	 *
	 * @return a new element
	 */
	public static Node getInstance () {
		return new HTMLEmbedElementImpl();
	}
	/**
	 * Creates a new <code>HTMLEmbedElementImpl</code> object.
	 * This constructor will be called from the <code>getInstance()</code> method.
	 */
	public HTMLEmbedElementImpl () {
		super();
	}
	
	private void createPlugin(String mimeType, PluginFactory factory) {
		WindowImpl frameInfo = ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo();
		BrowserViewImpl browserView = frameInfo.getBrowserView();
		
		// Attributes are a linked list: one pass counts them and a second fills two parallel
		// arrays, where names[i] pairs with values[i].
		int attrCount = 0;
		
		AttrImpl attr = firstAttribute;
		while (attr != null) {
			attrCount++;
			attr = attr.getNextAttr();
		}
		
		String[] names = new String[attrCount];
		String[] values = new String[attrCount];
		
		attr = firstAttribute;
		for (int i = 0; i < attrCount; i++) {
			names[i] = attr.getName();
			values[i] = attr.getValue();
			attr = attr.getNextAttr();
		}

		// Creates a new plugin.
		if (DEBUG) {
				System.out.println("plugin attributes: " + attrCount);
				for (int i = 0; i < attrCount; i++) {
					System.out.println(names[i] + "=" + values[i]);
				}
		}
		
		plugin = factory.createContentPlugin(mimeType, browserView, 
				names, values);
		
		// Sets the base URL for the plugin.
		// Obtains the value of the src attribute.
		String urlStr = this.getAttributeByID(2672722);
		// Resolves the URL against the URL of the frame.
		ParseURL	url = ParseURL.resolveURLForParse(frameInfo.getParsedURL(), urlStr);
		// Updates the element's SRC attribute to use the parsed (full path) URL.
		
		urlStr = url.toString();
		// now we can replace the old url with the new one
		setAttributeByID(2672722, urlStr);
		if (DEBUG) {
			System.out.println("plugin source is " + urlStr);
		}
		
		// The URL is registered and passed to the plugin before init, so the plugin is initialised
		// with its source already set.
		frameInfo.registerFor(urlStr, url.getScheme());
		
		plugin.setURLString(urlStr);
		
		// Initializes the plugin.
		plugin.init(browserView);
		if (DEBUG) {
			System.out.println("plugin inited ");
		}
	}
	
	private boolean isSupportedContentType(String mimeType) {
		PluginFactory[] factories = Browser.getInstance().getPluginFactories();
		PluginFactory factory = null;
		boolean isSupported = false;
		if (factories != null) {
			for (int i = 0; i < factories.length && !isSupported; i++) {
				factory = factories[i];
				String[] types = factory.getContentTypes();
				if (types == null) {
					continue;
				}
				for (int j = 0; j < types.length; j++) {
					if (mimeType.equals(types[j])) {
						if (DEBUG) {
							System.out.println("plugin type is supported by " + factory);
						}
						
						createPlugin(mimeType, factory);
						// The result is true when any factory lists the type.
						isSupported = true;
						break;
					}
				}
			}
		} else {
			if (DEBUG) {
				System.out.println("no plugin factories ");
			}
		}
		return isSupported;
	}
	
	/* overriding the general init */
	public void init() {
		super.init();
		
		
		String mimeType = this.getAttributeByID(4710547).toLowerCase();
		String urlStr = this.getAttributeByID(2672722).toLowerCase();
		if (DEBUG) {
			System.out.println("EMBED plugin type attribute " + mimeType);
			System.out.println("EMBED plugin src attribute " + urlStr);
		}
		
		if (mimeType.length() == 0) {
			// recognize the plugin type using the file extension
			String ext = urlStr.substring(urlStr.lastIndexOf('.')+1).toLowerCase();
			MimeObject mimeObj = MimeSupport.getMimeObjectForExt(ext);
			if (mimeObj != null) {
				mimeType = mimeObj.getWholeType();
				// A lookup result of video/mpeg is always replaced by video/x-msvideo before the
				// factories are searched.
				if (mimeType.equals("video/mpeg")) {
					mimeType = "video/x-msvideo";
				}
				if (DEBUG) {
					System.out.println("mimetype recognized by ext " + ext + " = " + mimeType);
				}
			} else {
				// An unknown extension yields a type no factory should list, so the element falls
				// back to the placeholder box.
				mimeType = "unknown/unknown";
			}
		}
		
		this.isSupported = isSupportedContentType(mimeType);
		if (DEBUG && !isSupported) {
			System.out.println("!! PLUGIN NOT SUPPORTED!! " + mimeType);
		}
		
		ConnectionContext context = getViewContext();
		if (context != null) {
			// Only a view context changes whether rendering is enabled; without one it stays
			// enabled.
			this.renderingEnabled = context.getBoolean(BrowserContext.PLUGIN_MISSING_ENABLED);
		}
		
		// Until this point, layoutElement and paintElement return without doing anything.
		setInited(true);
	}
	
	private void activateOnFirstPaint() {
		String autoStart = this.getAttributeByID(20532244);
		if (plugin.isVisualPlugin()) {
			if (!nativeContainer.isDisposed() && plugin.getComponent() != null) {
				if (DEBUG) { 
					System.out.println("adding plugin panel to View Container ");
				}
				if (NETSCAPE_FIX_VISIBLE) {
					plugin.getComponent().setVisible(false);
					plugin.getComponent().setSize(1, 1);
				}
				Rectangle	bounds = new Rectangle();
				getElementBounds(bounds);
				plugin.getComponent().setBounds(bounds);
				plugin.getComponent().setVisible(true);
				if (DEBUG) {
					System.out.println("!!! nativeContainer visible= " +
					nativeContainer.isVisible());
				}
				nativeContainer.add(plugin.getComponent());
				
			}
		} else {
			if (DEBUG) {
				System.out.println("non visual plugin ");
			}
		}
		
		// Activation is skipped only when autostart is "false" in any case or exactly "0"; since
		// && binds tighter than ||, an empty or any other value, such as "true" or "no", activates
		// the plugin.
		if (autoStart.length() == 0 || !autoStart.equalsIgnoreCase("false") && !autoStart.equals("0")) {
			if (DEBUG) {
				System.out.println("activating plugin " + this);
			}
			
			plugin.activate();
		}
	}
	
	/**
	 * Connects this element to a native component container 
	 * and initializes it.
	 * @param nativeContainerComponent a native container that the 
	 * component from this element will be added to.
	 */
	public void init(PComponent nativeContainerComponent) {
		// The container must be set before init, since activateOnFirstPaint adds the component to
		// it.
		this.nativeContainer = nativeContainerComponent;
		init();
		
	}
	
	/**
	 * Invoked when removing the native component state of the element.
	 * @param nativeContainerComponent a native container to remove this 
	 * component from.
	 */
	public void removeNativeComponent(PComponent nativeContainerComponent) {
		if (plugin != null && plugin.getComponent() != null) {
			nativeContainerComponent.remove(plugin.getComponent());
			plugin.getComponent().dispose();
		}
		// With the container cleared, stop() no longer adds or removes the component.
		nativeContainer = null;
	}
	
	/**
	 * Lays out this element and its descendants.
	 */
	public void layoutElement(ContainerGeometry cg) {
		// Returns only when there is no plugin and rendering is also disabled; a supported plugin
		// is laid out even when rendering is disabled.
		if (!isSupported && !renderingEnabled) return;
		if (!isInited()) return;
		if (!getUpdatedFromCSS()) {
			updateFromCSS(cg);
		}
		if (isSupported) {
			int containerWidthInPoints = cg.getContainerWidthWithoutIdents();
			int desiredWidth = ParserTools.toPointParam(getCSSPropertyValue(7447158), containerWidthInPoints, this);
			int desiredHeight = ParserTools.toPointParam(getCSSPropertyValue(20123879), cg.getContainerHeight(), this);
			// A -30000 result from toPointParam becomes 0, so the plugin's preferred size is used
			// below.
			if (desiredWidth == -30000) {
				desiredWidth = 0;
			}
			if (desiredHeight == -30000) {
				desiredHeight = 0;
			}
			
			// If either dimension is 0, both are replaced by the component's preferred size; a
			// non-visual plugin keeps the 0.
			if (desiredHeight == 0 || desiredWidth == 0) {
				if (plugin.isVisualPlugin() && plugin.getComponent() != null) {
					Dimension size = plugin.getComponent().getPreferredSize();
					desiredWidth = size.width;
					desiredHeight = size.height;
					if (DEBUG) {
						System.out.println("get real plugin size " + desiredWidth + ", " + desiredHeight);
					}
				}
			}
			
			setElementSize(desiredWidth, desiredHeight);
			
			int x, y;
			x = cg.getCurrentX();
			y = cg.getCurrentY();
			ContainerGeometry dummyCG = PoolManager.getCG();
			dummyCG.setInMin(cg.isInMin());
			dummyCG.setInMax(cg.isInMax());
			dummyCG.goToNextRow(0, null);
			dummyCG.setContainerWidth(desiredWidth);
			dummyCG.setContainerHeight(desiredHeight);
			setElementLocation(x, y);
			if (cg.outOfRowWith(getElementWidth())) {
				cg.goToNextRow(0, this);
			}
			setElementLocation(cg.getCurrentX(), cg.getCurrentY());
			cg.goRight(getElementWidth());
			cg.updateRowHeight(this, 0);
			// Pooled objects must be returned once on every path; the same holds for the
			// rectangles in paintElement.
			PoolManager.recycleCG(dummyCG);
			cg.updateStaticMaxX(getElementLeft() + getElementWidth());
			cg.updateStaticMaxY(getElementTop() + getElementHeight());
		} else {
			int containerWidthInPoints = cg.getContainerWidthWithoutIdents();
			int desiredWidth = ParserTools.toPointParam(getCSSPropertyValue(7447158), containerWidthInPoints, this);
			// The placeholder for unsupported content gets 30 points in any dimension for which
			// toPointParam returns -30000.
			if (desiredWidth == -30000) {
				desiredWidth = 30;
			}
			int desiredHeight = ParserTools.toPointParam(getCSSPropertyValue(20123879), cg.getContainerHeight(), this);
			if (desiredHeight == -30000) {
				desiredHeight = 30;
			}
			setElementSize(desiredWidth, desiredHeight);
			
			if (cg.outOfRowWith(getElementWidth())) {
				cg.goToNextRow(0, this);
				// After wrapping, this element starts the new row; it is also recorded as the
				// row's last node below.
				cg.rowFirstNode = this;
			}
			setElementLocation(cg.getCurrentX(), cg.getCurrentY());
			cg.goRight(getElementWidth());
			cg.updateRowHeight(this, 0);
			cg.rowLastNode = this;
			cg.updateStaticMaxX(getElementLeft() + getElementWidth());
			cg.updateStaticMaxY(getElementTop() + getElementHeight());
		}
	}
	
	/**
	 * Paints the specified element's graphic representation - text, image, table, etc.
	 *
	 * @param graphics a context to paint to
	 * @param intersection a rectangle which contains the origin and size
	 * of all the intersections between the graphics clipping area and 
	 * the elements that have already been painted
	 */
	public void paintElement(Graphics graphics, Rectangle intersection) {
		if (!isSupported && !renderingEnabled) return;
		if (!isInited()) return; // not layouted
		Rectangle newIntersection = PoolManager.getRectangle();
		if (BrowserUtils.createIntersection(	getElementLeft(),
					getElementTop(),
					getElementWidth(),
					getElementHeight(),
					intersection,
					newIntersection))
		{
			if (isSupported && plugin != null) {
				if (!isFirstPaint) {
					
					// The flag is set only after activation, so activation runs once and later
					// paints only re-show a component hidden by setElementBounds.
					activateOnFirstPaint();
					isFirstPaint = true;
				} else {
					if (activeShown) {
						if (plugin.getComponent() != null && !plugin.getComponent().isVisible()) {
							if (DEBUG || BOUNDS_DEBUG) {
								System.out.println("show plugin on paint ");
							}
							plugin.getComponent().setVisible(true);
							Rectangle bounds = new Rectangle();
							getElementBounds(bounds);
							// With the resize workaround on, the component is first placed one
							// pixel lower and one pixel taller, so the final setBounds is always a
							// real change of bounds.
							if (NETSCAPE_FIX_RESIZE) {
								plugin.getComponent().setBounds(bounds.x, bounds.y + 1, bounds.width, bounds.height + 1);
							}
							plugin.getComponent().setBounds(bounds);
						}
					}
				}
			} else {
				graphics.setColor(Color.red);
				Font f = BrowserUtils.getFont(FontPanel.DEFAULT_FONT_FAMILY, Font.PLAIN, FontPanel.DEFAULT_FONT_SIZE);
				graphics.setFont(f);
				
				// The clip is narrowed to the visible part of the element and restored afterwards,
				// so the message never paints outside it.
				Rectangle currentClipping = PoolManager.getRectangle();
				graphics.getClipBounds(currentClipping);
				graphics.setClip(newIntersection.x, newIntersection.y, newIntersection.width, newIntersection.height);
				
				graphics.drawRect(getElementLeft(), getElementTop(), getElementWidth(), getElementHeight());
				String text = "Sorry, no plug-in for content " + getAttributeByID(4710547);
				int textWidth = f.getStringWidth(text);
				int textHeight = f.getHeight();
				
				// Centers the message: for a 100 wide box and 60 wide text, x is left + 20; for a
				// 30 high box and 12 high font, y is top + (30 + 6) / 2 = top + 18.
				graphics.drawString(text, getElementLeft() + (getElementWidth() - textWidth) / 2, 
						getElementTop() + (getElementHeight() + textHeight / 2) / 2);
				
				graphics.setClip(currentClipping.x, currentClipping.y, currentClipping.width, currentClipping.height);
				PoolManager.recycleRectangle(currentClipping);
			}
		}
		// Recycled whether or not the element intersected the clip.
		PoolManager.recycleRectangle(newIntersection);
	}
	
	/**
	 * Obtains the appropiate CSSProperties for this element that have been set by attributes.
	 * @return CSSProperties that represent values that this element depends on.
	 */
	public CSSProperties getCSSPropertiesFromAttributes() {
		CSSProperties cssValues = super.getCSSPropertiesFromAttributes();
		AttrImpl attr = firstAttribute;
		while (attr != null) {
			// Only these two attribute codes are copied into CSS, under the same codes
			// layoutElement reads. Empty values are skipped, and the result stays null when
			// neither the superclass nor these attributes supply any.
			int attrName = attr.getIntName();
			String value = attr.getValue();
			switch(attrName) {
				case 7447158: {
					if(value.length() != 0) {
						if(cssValues == null) {
							cssValues = new CSSProperties();
						}
						cssValues.put(7447158, value, null, false);
					}
				} break;
				case 20123879: {
					if(value.length() != 0) {
						if(cssValues == null) {
							cssValues = new CSSProperties();
						}
						cssValues.put(20123879, value, null,false);
					}
				} break;
			}
			attr = attr.getNextAttr();
		}
		return cssValues;
	}
	
	/**
	 * Adds a CSS Default Table that can render this kind of element.
	 * 
	 * @param couples the default tables that can be used for the element
	 */
	public void addDefaultTable(StyleCoupleList couples) {
		couples.addElement(CSSDefaultTables.tableTable);
	}
	
	public void setElementBounds(int left, int top, int width, int height) {
		int oldLeft = getElementLeft();
		int oldTop = getElementTop();
		int oldWidth = getElementWidth();
		int oldHeight = getElementHeight();
		super.setElementBounds(left, top, width, height);
		int newLeft = getElementLeft();
		int newTop = getElementTop();
		int newWidth = getElementWidth();
		int newHeight = getElementHeight();
		// Any change of position or size hides the visible plugin component. The next paint that
		// intersects the element shows it again at the new bounds, unless activeHide was called.
		if (oldLeft != newLeft || oldTop != newTop || oldWidth != newWidth || oldHeight != newHeight) {
			if ( plugin != null && plugin.getComponent() != null && plugin.getComponent().isVisible()) {
				if (DEBUG || BOUNDS_DEBUG) {
					System.out.println("hide plugin when setBounds " + left + ", " + top + ", " + width + ", " + height);
				}
				plugin.getComponent().setVisible(false);
			}
		} else {
			if (BOUNDS_DEBUG) {
				System.out.println("!! saved setBounds " + left + ", " + top + ", " + width + ", " + height);
			}
		}
	}
	
	/**
	 * Obtains the HTML tag identifier assigned to the element.
	 * @return HTML tag identifier.
	 */
	public String getTagName() {
		return "EMBED";
	}
	
	/**
	 * Obtains the HTML tag code assigned to the element.
	 * @return HTML tag code.
	 */
	public int getTagNameCode () {
		return 5342596;
	}
	
	/**
	 * Checks if the specified close tag code corresponds to the element.
	 * @param endTagNameCode Close tag code to check.
	 * 
	 * @return true if the close tag code corresponds to the element, otherwise false
	 */
	public boolean equalsEndTag(int endTagNameCode) {
		// No close tag code is ever matched by this element.
		return false;
	}
	
	/**
	 * Plays the element.
	 * This method is invoked by the GUI.
	 */
	public void play() {
		if (DEBUG) {
			System.out.println("embed.play ");
		}
		if (plugin != null) {
			plugin.activate();
		}
	}
	
	/**
	 * Pauses the element.
	 * This method is invoked by the GUI.
	 */
	public void pause() {
		if (DEBUG) {
			System.out.println("embed.pause ");
		}
		if (plugin != null) {
			plugin.deactivate();
		}
	}
	
	/**
	 * Stops the element.
	 * This method is invoked by the GUI.
	 */
	public void stop() {
		if (DEBUG) {
			System.out.println("embed.stop ");
		}
		
		// Stopping disposes the plugin and initialises the same object again from the src
		// attribute, so play can start it from the beginning.
		if (plugin != null) {
			if (plugin.isVisualPlugin() && nativeContainer != null) {
				nativeContainer.remove(plugin.getComponent());
			}
			plugin.dispose();
			if (DEBUG) {
				System.out.println("plugin disposed ");
			}

			String urlStr = this.getAttributeByID(2672722);
			plugin.setURLString(urlStr);
			BrowserViewImpl browserView = ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo().getBrowserView();
			// Initializes the plugin.
			plugin.init(browserView);

			if (DEBUG) {
				System.out.println("plugin reinited ");
			}

			if (plugin.isVisualPlugin()) {
				// The component is re-added only while the native container is still attached and
				// not disposed.
				if (nativeContainer != null && !nativeContainer.isDisposed()) {
					if (BOUNDS_DEBUG) {
						System.out.println("adding plugin panel to View Container ");
					}
					nativeContainer.add(plugin.getComponent());
					plugin.getComponent().setBounds(getElementLeft(), getElementTop(), getElementWidth(), getElementHeight());
					if (DEBUG) {
						System.out.println("plugin setBounds " + plugin.getComponent().getBounds());
					}
				}
			}
		}
	}
	
	public static String className = "Embed";
	public static int jsaMethods[] =
	{	
		3443508,
		106440182,
		3540994,
	};
	
	/**
	 * Gets the script class name of this element.
	 * @return the class name
	 */
	public String getClassName() {
		return className;
	}
	
	public void destroyed() {
		// Repeated calls return at once, so the plugin is disposed at most once and
		// super.destroyed runs only on the first call.
		if (isDestroying) {
			if (DEBUG) {
				System.out.println("embed already destroyed " + this);
			}
			return;
		}

		isDestroying = true;
		if (plugin != null) {
			if (DEBUG) {
				System.out.println("disposing plugin " + plugin);
			}
			plugin.dispose();
			// Clearing the reference makes play, pause, stop and paint skip the plugin afterwards.
			plugin = null;
		}
		super.destroyed();
	}
	
	/**
	 * Hides the plugin component.
	 */
	public void activeHide() {
		// While false, paintElement no longer re-shows the component after a bounds change.
		activeShown = false;
		if (plugin != null && plugin.isVisualPlugin()) {
			if (plugin.getComponent() != null) {
				if (DEBUG) {
					PComponent c = plugin.getComponent();
					System.out.println("HIDE PLUGIN " + c + ". parent=" + c.getParent());
				}
				// A hidden component is shown first, so the following setVisible(false) is always
				// a visible-to-hidden change.
				if (!plugin.getComponent().isVisible()) {
					plugin.getComponent().setVisible(true);
				}
				plugin.getComponent().setVisible(false);
			}
		}
	}
	
	/**
	 * Shows the plugin component.
	 */
	public void activeShow() {
		activeShown = true;
		if (plugin != null && plugin.isVisualPlugin()) {
			if (plugin.getComponent() != null) {
				if (DEBUG) {
					System.out.println("SHOW PLUGIN " );
				}
				plugin.getComponent().setVisible(true);
			}
		}
	}
	
	public void activeScrolled(int scrollX, int scrollY) {
	}
	public PComponent getNativeComponent() {
		return nativeContainer;
	}
	
	public void showNative() {
		activeShow();
	}
	
	public void hideNative() {
		activeHide();
	}
	
	public String toString() {
		return super.toString() + ", plugin: " + plugin;
	}
}
