/*
 * Implements the HTML anchor element for the rendering engine. During init it registers itself in
 * the owning document as a link or as a named anchor, and it resolves a relative href against the
 * document's base href or the view's current URL. Mouse events arrive through executeEvent and
 * move the element between unvisited, hover and active pseudo-styles via changeStyle. changeStyle
 * swaps the element's low and high CSS property arrays and keeps the originals on the document so
 * the unvisited state can put them back. markIt and unmarkIt draw and remove a focus border,
 * saving the previous border values on the document. The Rhino get, put and has methods map script
 * property names to the attribute accessors.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.TrackVisited;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.render.arrows.Arrow;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLAccessKeyListener;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;

public class HTMLAnchorElementImpl extends HTMLRenderingElementImpl implements HTMLContainer, HTMLElementInBody, HTMLAccessKeyListener
{
	/**
	 * Only the value "DOT" changes behavior: mouseOut and mouseClick then use the dot cursor, and
	 * any other value, including the empty default, gives the default cursor.
	 */
	private static String defaultCursor = System.getProperty("browser.cursor.default", ""); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
	 * case.
	 */
	public static boolean USE_ARROWS = Boolean.getBoolean("browser.anchors.arrows"); // -Dbrowser.anchors.arrows //$NON-NLS-1$
	/**
	 * Current pseudo-style state. changeStyle skips all work when asked for the state already
	 * held, so a first request for the unvisited state does nothing.
	 */
	private int pseudoStyleType = STYLE_TYPE_UNVISITED;

    //  -------------------    
   //  ---  Constructors  ---
//  -------------------
    public HTMLAnchorElementImpl() 
    {
    }
    
    public static Node getInstance() {
    	return new HTMLAnchorElementImpl();
    }
    
    public static String className = "Anchor"; //$NON-NLS-1$
    
    public void resetObject() {
    }
    
    /**
     * Removes the element from both the anchor list and the link list, whichever one init added it
     * to, before the superclass teardown runs.
     */
    public void destroyed() {
    	HTMLDocumentImpl document = (HTMLDocumentImpl)getOwnerDocument();
    	if (document != null) {
    		document.removeAnchor(this);
    		document.removeLink(this);
		}
    	super.destroyed();
    }

    private static final int STYLE_TYPE_UNVISITED = 0;
    private static final int STYLE_TYPE_HOVER = 1;
    private static final int STYLE_TYPE_ACTIVE = 2;
    
    /**
     * Returns false when the browser has no visited-link tracker, so such anchors always get the
     * unvisited default table and pseudo-styles.
     */
    public boolean isVisited() {
    	TrackVisited tv = Browser.getInstance().getTrackVisited();
    	if (tv == null) {
    		return false;
    	}
    	return tv.isVisited(getHref());
    }
    
    /**
     * Wraps the anchor's content in arrow markers when USE_ARROWS is set, except when the first
     * child is an image.
     */
    public void initAfter() {
    	if (USE_ARROWS) {
    		if(!(getFirstChild() instanceof HTMLImageElementImpl)) {
    			addFirstArrow();
    			addLastArrow();
    		}
    	}
    }
    
    /**
     * Arrow(0) is appended after the last child. The owner document is set before insertion so the
     * new node belongs to the same document as the anchor.
     */
    protected void addLastArrow() {
    	if (USE_ARROWS) {
    		Arrow a = new Arrow(0);
    		a.setOwnerDocument(getOwnerDocument());
    		appendChild(a);
    	}
    }
    
    /**
     * Arrow(1) goes before the current first child, so it is called after the content is in place.
     */
    protected void addFirstArrow() {
    	if (USE_ARROWS) {
	    	Arrow a = new Arrow(1);
	    	a.setOwnerDocument(getOwnerDocument());
	    	insertBefore(a, getFirstChild());
    	}
    }
    
    /**
     * Runs registration first, then href resolution, then the superclass init. Only after that
     * does setInited(true) let changeStyle react to mouse and focus events.
     */
    public void init() {
        // An anchor with an href attribute is a link; without one it is a named anchor. Every
        // mouse and focus handler checks this flag before changing styles.
        if (isLink()) {
            setNamedAnchor(false);
            ((HTMLDocumentImpl) getOwnerDocument()).addLinks(this);
        } else {
            setNamedAnchor(true);
            ((HTMLDocumentImpl)getOwnerDocument()).addAnchor(this);
        }
        
        String href = getHref();
        // An href containing '#' anywhere is left as written. For example "#top" or
        // "page.html#top" is never combined with a base.
        if (!isAnchor(href)) {
	        if (!href.startsWith("http://") && !href.startsWith("javascript:")) { //$NON-NLS-1$ //$NON-NLS-2$
	        	HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
				String base = doc.getBaseHref();
				// Without a base href element, the URL string of the frame's browser view serves
				// as the base.
				if (base == null) {
					base = ((DocumentImpl)doc).getFrameInfo().getBrowserView().getURLString();
				}
	        	// With no base available the href stays unresolved.
	        	if (base != null) {
	        		String res = BrowserUtils.combineURLtoString(base, href);
	        		setHref(res);
	        	}
	        }
        }
        
        super.init();
        setInited(true);
    }
    public boolean isLink() {
        return hasAttribute(5391527); // href
    }

    
    /**
     * Returns a bit mask of the text-decoration keywords set directly on this element: none=1,
     * underline=2, line-through=4, overline=8. It returns -30000 when there is no value or no
     * recognized keyword. For example "underline overline" gives 0|2|8 = 10.
     */
    public int getCurrentAnchorStyle() {
        int res = -30000;
        // The value is read without inheritance, so decoration set only on an ancestor does not
        // count.
        String style_text = getCSSPropertyValueNoInherit(13717092); // text-decoration
        if (style_text != null) {
            style_text = style_text.trim();
            // A single-word value is assigned directly; a space-separated list is split and its
            // known keywords are ORed together, and unknown words are ignored.
            if (style_text.indexOf(" ") == -1) {    //no white spaces in text   //$NON-NLS-1$
                if (style_text.equals("none")) { //$NON-NLS-1$
                    res = 1;
                } else if (style_text.equals("underline")) { //$NON-NLS-1$
                    res = 2;
                } else if (style_text.equals("line-through")) { //$NON-NLS-1$
                    res = 4;
                } else if (style_text.equals("overline")) { //$NON-NLS-1$
                    res = 8;
                }
            } else {
                String list[] = BrowserUtils.parseStrings(style_text);
                for (int i = 0; i < list.length; i++) {
                    if (list[i].equals("none")) { //$NON-NLS-1$
                        // The first recognized keyword replaces the -30000 sentinel with 0 before
                        // its bit is set. Later keywords only add bits.
                        if (res == -30000) {
                            res = 0;
                        }
                        res |= 1;   //add bit
                    } else if (list[i].equals("underline")) { //$NON-NLS-1$
                        if (res == -30000) {
                            res = 0;
                        }
                        res |= 2;   //add bit
                    } else if (list[i].equals("line-through")) { //$NON-NLS-1$
                        if (res == -30000) {
                            res = 0;
                        }
                        res |= 4;   //add bit
                    } else if (list[i].equals("overline")) { //$NON-NLS-1$
                        if (res == -30000) {
                            res = 0;
                        }
                        res |= 8;   //add bit
                    }
                }
            }
        }
        return res;
    }
   	
    /**
     * Returns a String with the AccessKey attribute.
     * 
     * @return String with AccessKey attribute value.
     */
    public String getAccessKey() {
    	return getAttributeByID(25758018);
    }

    /**
     * Sets the AccessKey attribute value.
     * 
     * @param accessKey
     *            String with AccessKey attribute value.
     */
    public void setAccessKey(String accessKey) {
    	setAttributeByID(25758018, accessKey);
    }

    /**
     * Returns the Charset attribute value.
     * 
     * @return String with the Charset attribute value.
     */
    public String getCharset() {
    	return getAttributeByID(20487298);
    }

    /**
     * Sets the Charset attribute value.
     * 
     * @param charset
     *            String with Charset attribute value.
     */
    public void setCharset(String charset) {
    	setAttributeByID(20487298, charset);
    }

    /**
     * Returns the Coords attribute value.
     * 
     * @return String with Coords attribute value.
     */
    public String getCoords() {
    	return getAttributeByID(19445858);
    }

    /**
     * Sets the Coords attribute value.
     * 
     * @param coords
     *            String with Coords attribute value.
     */
    public void setCoords(String coords) {
    	setAttributeByID(19445858, coords);
    }

    /**
     * Returns the HREF attribute value.
     * 
     * @return String with HREF attribute value.
     */
    public String getHref() {
    	return getAttributeByID(5391527);
    }

    /**
     * Sets the HREF attribute value.
     * 
     * @param href
     *            String with HREF attribute value.
     */
    public void setHref(String href) {
    	setAttributeByID(5391527, href);
    }

    /**
     * Returns the Hreflang attribute value.
     * 
     * @return String with Hreflang attribute value.
     */
    public String getHreflang() {
    	return getAttributeByID(6656433);
    }

    /**
     * Sets the Hreflang attribute value.
     * 
     * @param hreflang
     *            String with Hreflang attribute value.
     */
    public void setHreflang(String hreflang) {
    	setAttributeByID(6656433, hreflang);
    }

    /**
     * Returns the Name attribute value.
     * 
     * @return String with the Name attribute value.
     */
    public String getName() {
    	return getAttributeByID(4587661);
    }

    /**
     * Sets the Name attribute value.
     * 
     * @param name
     *            String with the Name attribute value.
     */
    public void setName(String name) {
    	setAttributeByID(4587661, name);
    }

    /**
     * Returns the Rel attribute value.
     * 
     * @return String with the Rel attrbute value.
     */
    public String getRel() {
    	return getAttributeByID(11683185);
    }

    /**
     * Sets the Rel attribute value.
     * 
     * @param rel
     *            String with the Rel attribute value.
     */
    public void setRel(String rel) {
    	setAttributeByID(11683185, rel);
    }

    /**
     * Returns the Rev attribute value.
     * 
     * @return String with the Rev attribute value.
     */
    public String getRev() {
    	return getAttributeByID(22169265);
    }

    /**
     * Sets the Rev attribute value.
     * 
     * @param rev
     *            String with the Rev attribute value.
     */
    public void setRev(String rev) {
    	setAttributeByID(22169265, rev);
    }
    
    /**
     * Returns the Shape attribute value.
     * 
     * @return String with the Shape attribute value.
     */
    public String getShape() {
    	return getAttributeByID(4201970);
    }

    /**
     * Sets the Shape attribute value.
     * 
     * @param shape
     *            String with the Shape attribute value.
     */
    public void setShape(String shape) {
    	setAttributeByID(4201970, shape);
    }

    /**
     * Returns the tab index.
     * 
     * @return always 0.
     */
    public int getTabIndex() {
        return 0;
    }

    /**
     * Ignores the given tab index.
     * 
     * @param tabindex
     *            the tab index.
     */
    public void setTabIndex(int tabindex) {
    }

    /**
     * Returns the Type attribute value.
     * 
     * @return String with the Type attribute value.
     */
    public String getType() {
    	return getAttributeByID(4710547);
    }

    /**
     * Sets the Type attribute value.
     * 
     * @param type
     *            String with the Type attribute value.
     */
    public void setType(String type) {
        setAttributeByID(4710547, type);
    } 

    /**
     * Focus is changed only when JavaScript is enabled for this element's view context. focus
     * below has the same guard.
     */
    public void blur() {
    	if (AdvancedPanel.isJavaScriptEnabled(getViewContext()))
    		HTMLFocusManager.removeFocus(this);
    }
    	
    public void focus() {
    	if (AdvancedPanel.isJavaScriptEnabled(getViewContext()))
    		HTMLFocusManager.setAutoFocus(this, false);
    }

	public String getTagName() {
		return "A"; //$NON-NLS-1$
	}
	
	/** 
	 * Returns the tag code of the anchor tag.
	 * @return the tag name expression in int 
	 */
	public int getTagNameCode() {
		return 1078144;
	}
	
	/**
	 * Checks whether the tag code is the closing anchor tag.
	 * @param tagCode the tag code
	 * @return true if it is the closing anchor tag, else false
	 */
	public boolean equalsEndTag(int tagCode) {
		if (tagCode == 2125851) {
			return true;
		}
		return false;
	}
    
    /**
     * Applies the unvisited, hover or active pseudo-style. It recomputes the element's style,
     * compares the result with the previous arrays, and then either relayouts or repaints.
     */
    private void changeStyle(int type) {
    	if (!isInited()) {
    		return;
    	}
		
		if (pseudoStyleType == type) {
			return;
		}
		
		pseudoStyleType = type;
		// Snapshots of the current arrays, used afterwards to detect whether recomputation changed
		// anything.
		CSSProperties[] old1 = cssPropertiesLow;
		CSSProperties[] old2 = cssPropertiesHigh;
		HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
		// Taken before the style switch so a color change can be detected afterwards.
		String oldColor = getCSSPropertyValue(4626818); // color
		
		switch (type) {
		// Restores the arrays saved when the first pseudo-style was applied. Clearing the saved
		// copies lets the next hover save fresh originals.
		case STYLE_TYPE_UNVISITED: {
			cssPropertiesLow = doc.anchorCSSPropertiesLow;
			doc.anchorCSSPropertiesLow = null;
			cssPropertiesHigh = doc.anchorCSSPropertiesHigh;
			doc.anchorCSSPropertiesHigh = null;
			break;
		}
		case STYLE_TYPE_HOVER: {
			// remember the original properties before the first pseudo style
			if (doc.anchorCSSPropertiesLow == null) {
				doc.anchorCSSPropertiesLow = cssPropertiesLow;
				doc.anchorCSSPropertiesHigh = cssPropertiesHigh;
			}
			
			// Visited links use the "visited" pseudo-class selectors and others use "link",
			// combined with hover.
			if (isVisited()) {
				doc.computeStyle(this, "visited hover", false); //$NON-NLS-1$
			} else {
				doc.computeStyle(this, "link hover", false); //$NON-NLS-1$
			}
			break;
		} 
		case STYLE_TYPE_ACTIVE: {
			// remember the original properties before the first pseudo style
			if (doc.anchorCSSPropertiesLow == null) {
				doc.anchorCSSPropertiesLow = cssPropertiesLow;
				doc.anchorCSSPropertiesHigh = cssPropertiesHigh;
			}
			// The same visited/link choice as for hover, combined with active.
			if (isVisited()) {
				doc.computeStyle(this, "visited active", false); //$NON-NLS-1$
			} else {
				doc.computeStyle(this, "link active", false); //$NON-NLS-1$
			}
			break;
		}
		
		}
		
		// Redraws only when either array differs from its snapshot, by reference or element by
		// element.
		if (!matcheStyles(old1, cssPropertiesLow) || !matcheStyles(old2, cssPropertiesHigh)) {
			// A color value that differs by reference from the one read before the change triggers
			// a new background-image check.
			if (oldColor != getCSSPropertyValue(4626818)) {
				checkForBackgroundImage();
			}
			// When any descendant text reloads its style, a layout update is requested. Otherwise
			// a repaint of this node is enough.
			if (changeChildStyle(this)) { // child styles ?
				((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().needUpdate(this);
			} else {
				((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().repaintNode(this);
			}
		}
	}
	
	/**
	 * Compares two property arrays by element identity. Two nulls or the same array match; one
	 * null, different lengths, or any differing element does not.
	 */
	private boolean matcheStyles(CSSProperties[] oldCSS, CSSProperties[] newCSS) {
		if (oldCSS == newCSS) {
			return true;
		}
		if (oldCSS == null || newCSS == null) {
			return false;
		}
		if (oldCSS.length != newCSS.length) {
			return false;
		}
		for (int i = 0; i < oldCSS.length; i++) {
			if (oldCSS[i] != newCSS[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Walks the children and recurses only through container nodes. It reloads the style of every
	 * text node and returns true if any reload reported a change. The loop does not stop at the
	 * first true, so every text node is reloaded.
	 */
	private boolean changeChildStyle(org.w3c.dom.Node item) {
    	Node n = item.getFirstChild();
    	boolean result = false;
    	while (n != null) {
    		if (n instanceof HTMLText) {
    			if (((HTMLText)n).loadStyleProperties()) {
    				result = true;
    			}
    		} else if (n instanceof HTMLContainer) {
    			if (changeChildStyle(n)) {
    				result = true;
    			}
    		}
    		n = n.getNextSibling();
    	}
    	return result;
    }
    
    /**
     * Recursively marks every text node under the given node as being inside an anchor and reloads
     * its style so anchor text styling applies.
     */
    public void convertChilds(org.w3c.dom.Node item) {
    	Node n = item.getFirstChild();
    	while (n != null) {
    		if (n instanceof HTMLContainer) {
    			convertChilds(n);
    		} else if (n instanceof HTMLText) {
    			((HTMLText)n).setInAnchor(true);
    			((HTMLText)n).loadStyleProperties();
    		}
    		n = n.getNextSibling();
    	}
    }
    
    /**
     * The hovered URL is set before the named-anchor check, so named anchors also report their
     * href here. Only links switch to the active style.
     */
    public void mouseRightButtonClicked(MouseEvent e) {
   		((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getBrowserView().setOverURL(getHref());
   		if(isNamedAnchor()) {
   			return;
   		}
   		changeStyle(STYLE_TYPE_ACTIVE);
    }  

    //    -------------------------------
    //    ---  EVENT HANDLING  ---
    //    -------------------------------
	public Object executeEvent(JSEvent e) {
		switch(e.getCssEventNumber()) {
		case 4796877: // mouse move
			mouseMove(e);
			break;
		case 18428589: // mouse over
			mouseOver(e);
			break;
		case 20525517: // mouse out
			mouseOut(e);			
			break;
		case 14234061: // mouse down
			mouseDown(e);			
			break;
		case 16396429: // mouse up
			mouseUp(e);			
			break;
		case 10859598: // mouse click
			mouseClick(e);			
			break;
		default:
			super.executeEvent(e);
			break;
		}
		return null;
	}
	
	/**
	 * Mouse moves need no style change, so the event goes straight to the superclass handler.
	 */
	public void mouseMove(JSEvent e) {
		super.executeEvent(e);
	}
	
	/**
	 * Applies the hover style and hand cursor. It then runs the script handler; a Boolean true
	 * result stops the href from being shown as the current link in the browser view.
	 */
	public void mouseOver(JSEvent e) {
		if(isNamedAnchor()) {
			return;
		}
		changeStyle(STYLE_TYPE_HOVER);

		Env.getShared().setCursor(Env.HAND_CURSOR);
		boolean dontDoTheDefault = false;
		Object prevent = super.executeEvent(e);
		if (prevent instanceof Boolean) {
			dontDoTheDefault = ((Boolean)prevent).booleanValue();
		}
		if (!dontDoTheDefault) {
			WindowImpl wi = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
			String href = getHref();
			wi.getBrowserView().setLink(href);
		}
	}
	/**
	 * The script handler runs first and for named anchors too. Only links then reset the style and
	 * cursor and clear the shown link.
	 */
	public void mouseOut(JSEvent e) {
		super.executeEvent(e);
		if(isNamedAnchor()) {
			return;
		}
		changeStyle(STYLE_TYPE_UNVISITED);
		if (defaultCursor.equals("DOT")) {//$NON-NLS-1$
			Env.getShared().setCursor(Env.DOT_CURSOR);
		} else {
			Env.getShared().setCursor(Env.DEFAULT_CURSOR);
		}
		WindowImpl wi = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
		if (wi.getBrowserView() != null) {
			wi.getBrowserView().clearLink();
			// Re-applying the frame's default status puts the status text back after the link
			// display is cleared.
			String str = wi.getDefaultStatus();
			if (str != null) {
				wi.setDefaultStatus(str);
			}
		}
	}
	/**
	 * Does nothing when JavaScript is disabled or the pointer is outside the element's bounds.
	 * With JavaScript off, the active style and the script handler are both skipped.
	 */
	public void mouseDown(JSEvent e) {
		if (!AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			return;
		}
        if (!isElementInside(e.getX(), e.getY())) {
            return;
        }
        
		if(!isNamedAnchor()) {
			changeStyle(STYLE_TYPE_ACTIVE);
		}
		super.executeEvent(e);
	}
	/**
	 * Returns a link to the hover style, since the pointer is still over it, and then runs the
	 * script handler. The JavaScript and bounds checks match mouseDown.
	 */
	public void mouseUp(JSEvent e) {
		if (!AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			return;
		}
		if (!isElementInside(e.getX(), e.getY())) {
			return;
		}
		
		if(!isNamedAnchor()) {
			changeStyle(STYLE_TYPE_HOVER);
		}
		super.executeEvent(e);
	}

	/**
	 * Resets the cursor, then runs the script handler when JavaScript is enabled. A Boolean false
	 * result cancels navigation, and any other result navigates.
	 */
	public void mouseClick(JSEvent e) {
		if (defaultCursor.equals("DOT")) {//$NON-NLS-1$
			Env.getShared().setCursor(Env.DOT_CURSOR);
		} else {
			Env.getShared().setCursor(Env.DEFAULT_CURSOR);
		}
		boolean doTheDefaultAction = true;
		if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
			Object prevent = super.executeEvent(e);
			if (prevent instanceof Boolean) {
				doTheDefaultAction = ((Boolean)prevent).booleanValue();
			}
		}
		if (doTheDefaultAction) {
			DocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
			if (doc == null) {
				return;
			}
			WindowImpl wi = doc.getFrameInfo();
			if (wi == null) {
				return;
			}
			// Named anchors never navigate. Links load their href into the target given by
			// getTarget.
			if (!isNamedAnchor()) {
				wi.getBrowserView().setURLString(getHref(), getTarget());
			}
		} else {
			DocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
			if (doc == null) {
				return;
			}
			WindowImpl wi = doc.getFrameInfo();
			if (wi == null) {
				return;
			}
			// Navigation was cancelled, so the render only checks for updates the script may have
			// made.
			wi.getRender().checkForUpdate();
		}
	}
    	
	/**
	 * Treats any href containing '#' as an in-page anchor, wherever the '#' occurs.
	 */
	public boolean isAnchor() {
	    String href = getHref();
	    return href.indexOf('#') != -1;
	}
	
	private boolean isAnchor(String href) {
	    return href.indexOf('#') != -1;
	}
    
    /**
     * Draws the focus border and applies the active style. A non-null saved border style on the
     * document means a mark is already in place, and the method then returns without any change.
     */
    public void markIt(boolean setOldFocusedProperties) {
    	HTMLDocumentImpl owner = (HTMLDocumentImpl)getOwnerDocument();
    	if (owner == null) {
    		return;
    	}
        if (owner.anchorOldBorderStyle != null) {
            return;
        }
        // With a zero focus thickness no border values are saved or set, so the saved style stays
        // null and does not block later marks.
        if (HTMLFocusManager.focusThicknes > 0)   {
            // save the current top border style, width and color
            owner.anchorOldBorderStyle = getCSSPropertyValue(4984590);
            owner.anchorOldBorderWidth = getCSSPropertyValue(8129646);
            owner.anchorOldBorderColor = getCSSPropertyValue(18615662);

            setCSSPropertyValue(4984590, "solid", false); //$NON-NLS-1$
            // The thickness is written as pixels; for example a thickness of 2 gives "2px".
            setCSSPropertyValue(8129646, HTMLFocusManager.focusThicknes + "px", false); //$NON-NLS-1$
            setCSSPropertyValue(18615662, HTMLFocusManager.focusColorString, false);           
        }
        changeStyle(STYLE_TYPE_ACTIVE);
    }
    
    /**
     * Applies the unvisited style, then restores the border properties saved by markIt and clears
     * them from the document. The next markIt can then save again.
     */
    public void unmarkIt() {
    	HTMLDocumentImpl owner = (HTMLDocumentImpl)getOwnerDocument();
    	if (owner == null) {
    		return;
    	}
        changeStyle(STYLE_TYPE_UNVISITED);
        if (owner.anchorOldBorderStyle == null || cssProperties == null) {
        	return;
        }
        // With a zero thickness markIt saved nothing, so there is nothing to restore.
        if(HTMLFocusManager.focusThicknes == 0) {
        	return;
        }

        // border styles
        if (owner.anchorOldBorderStyle.length() == 0) {
        	cssProperties.removeKey(4984590);
            cssProperties.removeKey(4657777);
            cssProperties.removeKey(4821585);
            cssProperties.removeKey(4330065);
            cssProperties.removeKey(4395601);
        } else {
            setCSSPropertyValue(4984590, owner.anchorOldBorderStyle, false);
        }
        owner.anchorOldBorderStyle = null;
        
        // border widths
        if (owner.anchorOldBorderWidth.length() == 0) {
            cssProperties.removeKey(8129646);
            cssProperties.removeKey(7803153);
            cssProperties.removeKey(7967441);
            cssProperties.removeKey(7475921);
            cssProperties.removeKey(7541457);
        } else {
            setCSSPropertyValue(8129646, owner.anchorOldBorderWidth, false);
        }
        owner.anchorOldBorderWidth = null;
        
        // border colors
        if (owner.anchorOldBorderColor.length() == 0) {
            cssProperties.removeKey(18615662);
            cssProperties.removeKey(18289105);
            cssProperties.removeKey(18452561);
            cssProperties.removeKey(17961041);
            cssProperties.removeKey(18026577);
        } else {
            setCSSPropertyValue(18615662, owner.anchorOldBorderColor, false);
        }
        owner.anchorOldBorderColor = null;
    }

	public void createEventFromAttr() {
	}
	
    public boolean canAlign() {
        return false;
    }

	/**
	 * Selects the default style table by the href's visited state at the time styles are built.
	 */
	public void addDefaultTable(StyleCoupleList list) {
		if(isVisited()) {
			list.addElement(CSSDefaultTables.anchorVisitedTable);			
		} else {
			list.addElement(CSSDefaultTables.anchorUnvisitedTable);
		}
    }
	
	/**
	 * Matches the id case-insensitively against either the given attribute or the name attribute.
	 * Scripts can therefore find an anchor by its name as well as by the given attribute.
	 */
	public boolean hasAttribute(int attributeID, String id) {
		return id.equalsIgnoreCase(getAttributeByID(attributeID)) || id.equalsIgnoreCase(getAttributeByID(4587661));
	}

	/**
	 * Registers the element with the frame under its id and, when different, under its name, so an
	 * anchor whose name equals its id is registered only once.
	 */
	protected void addNameInScope() {
		String id = getAttributeID();
		if(id != null && id != "") { //$NON-NLS-1$
			((DocumentImpl)getOwnerDocument()).getFrameInfo().addNamedElement(id, this);
		}
		String name = getAttributeByID(4587661);
		if(name != "" && !name.equals(id)) { //$NON-NLS-1$
			((DocumentImpl)getOwnerDocument()).getFrameInfo().addNamedElement(name, this);
		}
	}
	
	/**
	 * Fires a synthetic onclick event through executeEvent, which reaches mouseClick and so can
	 * navigate.
	 */
	public void click() {
    	executeEvent(new JSEvent("onclick", 10859598)); //$NON-NLS-1$
     }

    /**
     * Compares only the first character of the access key, case-sensitively, with the typed
     * character. An empty access key never matches.
     */
    public void accessKeyPressed(KeyEvent e) {
    	String accessKey = getAttributeByID(25758018);
    	if (accessKey.length() > 0 && e.getKeyChar() == accessKey.charAt(0)) {
    		click(); 
    	}    	
    }


	public String getClassName() {
		return className;
	}
	
    //  -------------------------------------
    //  ---  RHINO JavaScript INTERFACE  ---
    //  -------------------------------------
    public Object get(String name, Scriptable start) {
    	switch (JSConstants.jsHash(name)) {
    	case -2115058085: // accessKey
    		return getAccessKey();
    	case 739074380: // charset
    		return getCharset();
    	case -1354750946: // coords
    		return getCoords();
    	case 3211051: // href
    		return getHref();
    	case 1948910489: // hreflang
    		return getHreflang();
    	case 3373707: // name
    		return getName();
    	case 112793: // rel
    		return getRel();
    	case 112803: // rev
    		return getRev();
    	case 109399969: // shape
    		return getShape();
    	case -880905839: // target
    		return getTarget();
    	case 3575610: // type
    		return getType();
    	default:
    		return super.get(name, start);
    	}
		
	}

    /**
     * Uses the same hash codes as get. Each value is converted with toString before it is stored
     * as an attribute, and unknown names go to the superclass.
     */
    public void put(String name, Scriptable start, Object value) {
    	switch (JSConstants.jsHash(name)) {
    	case -2115058085:
    		setAccessKey(value.toString());
    		break;
    	case 739074380:
    		setCharset(value.toString());
    		break;
    	case -1354750946:
    		setCoords(value.toString());
    		break;
    	case 3211051:
    		setHref(value.toString());
    		break;
    	case 1948910489:
    		setHreflang(value.toString());
    		break;
    	case 3373707:
    		setName(value.toString());
    		break;
    	case 112793:
    		setRel(value.toString());
    		break;
    	case 112803:
    		setRev(value.toString());
    		break;
    	case 109399969:
    		setShape(value.toString());
    		break;
    	case -880905839:
    		setTarget(value.toString());
    		break;
    	case 3575610:
    		setType(value.toString());
    		break;
    	default:
    		super.put(name, start, value);
    	}
    }
    
	/**
	 * Reports the same eleven properties that get and put handle as present, and asks the
	 * superclass for any other name.
	 */
	public boolean has(String name, Scriptable start) {
    	switch (JSConstants.jsHash(name)) {
    	case -2115058085:
    	case 739074380:
    	case -1354750946:
    	case 3211051:
    	case 1948910489:
    	case 3373707:
    	case 112793:
    	case 112803:
    	case 109399969:
    	case -880905839:
    	case 3575610:
    		return true;
    	default:
    		return super.has(name, start);
    	}
	}
}
