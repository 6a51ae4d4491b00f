/*
 * Connects one browser page or frame to a WindowImpl, which loads, parses and renders it, and to a
 * BrowserApp, which supplies the panel, history and event queue. Views form a tree. The top view
 * has a null parent, and frame views sit in `children`. Status, link and view-state calls are
 * forwarded up to the top view, while scale and text-scale changes are pushed down to every child.
 * Navigation goes through setURLString, which normalises the string, runs javascript: URLs, or
 * scrolls for fragments; otherwise it builds a WindowParam and hands it to gotoAddress. Loading
 * progress is kept as current/max step counters that only change while isLoading is set.
 * stopProgress ends a load, resets the counters and reports to the parent through childLoaded.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.browser.PopupControl;
import com.zalnoren.mbs.browser.TrackVisited;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.handler.URLContextObservable;
import com.zalnoren.mbs.history.HistorySupport;
import com.zalnoren.mbs.impl.browser.core.app.BrowserApp;
import com.zalnoren.mbs.impl.browser.core.app.BrowserAppManager;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLText;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel;
import com.zalnoren.mbs.impl.browser.core.settings.StartPanel;
import com.zalnoren.mbs.impl.browser.core.settings.WindowsPanel;
import com.zalnoren.mbs.impl.browser.core.utils.ResourceManager;
import com.zalnoren.mbs.impl.handler.base.Connection;
import com.zalnoren.mbs.impl.handler.base.ConnectionObserver;
import com.zalnoren.mbs.impl.handler.base.HandlerFactory;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mbs.impl.handler.base.Utils;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.event.AppEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Rectangle;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BrowserViewImpl extends BrowserView implements ConnectionObserver {

	static void checkLicense() {
	}

	/**
	 * Either set directly or inherited from the parent in setParent. While null, getContext falls
	 * back to the default context. dispose unregisters it and clears it.
	 */
	private BrowserContext viewContext;
	/**
	 * Set to true when the last setURLString call ran a javascript: URL. It is reset to false
	 * before any ordinary navigation.
	 */
	private boolean javascriptURL;

	public void setContext(BrowserContext context) {
		this.viewContext = context;
	}

	/**
	 * When the system property browser.view.context.dump is true, a missing context is reported
	 * with a stack dump so the calling code can be found.
	 */
	public BrowserContext getContext() {
		if (viewContext != null) {
			return viewContext;
		}
		
		if (Boolean.getBoolean("browser.view.context.dump")) {
			System.out.println("No BrowserContext for " + this);
			Thread.dumpStack();
		}
		return BrowserContext.getDefaultBrowserContext();
	}
	
	/**
	 * Uses the size of the render view (the whole laid-out content) once the window has a render
	 * view. Before that it uses the component's size.
	 */
	public Dimension getViewSize() {
		if (window != null && window.getRenderView() != null) {
			return window.getRender().getRenderView().getSize();
		}
		//not initialized yet -> use client bounds
		return getComponent().getSize();
	}
	
	/**
	 * The viewport is the render clip, the visible part of the content, as opposed to the full
	 * size returned by getViewSize.
	 */
	public Dimension getViewPortSize() {
		if (window != null && window.getRender() != null && window.getRender().getRenderClip() != null) {
			return window.getRender().getRenderClip().getSize();
		}
		//not initialized yet -> use client bounds
		return getComponent().getSize();
	}
	
	public WindowImpl getWindow() {
		return window;
	}

	/**
	 * A frame inherits the parent's context, popup control and BrowserApp, so all views in one
	 * tree share one application. The argument must be a BrowserViewImpl, because it is cast
	 * without a check.
	 */
	public void setParent(BrowserView browserView) {
		this.parent = browserView;
		BrowserViewImpl viewImpl = (BrowserViewImpl) browserView;
		
		if (viewImpl.viewContext != null) {
			setContext(viewImpl.viewContext);
		}
		
		if (browserView.getPopupControl() != null) {
			setPopupControl(browserView.getPopupControl());
		}
		
		setBrowserApp((BrowserApp) browserView.getApplication());

		if (DISPOSE_DUMP) {
			System.out.println("set parent " + browserView + ", for " + this);
		}
	}

	/**
	 * Returns the entry before `current` in browserViews, wrapping to the last one when `current`
	 * is first. For [A, B, C], A gives C and C gives B. Returns null when there are fewer than two
	 * views or `current` is not in the list.
	 */
	public BrowserView getPreviouseBrowserView(BrowserView current) {
		int size = browserViews.size();
		if (size > 1) {
			for (int i = 0; i < size; i++) {
				BrowserView current2 = (BrowserView) browserViews.elementAt(i);
				if (current2 == current) {
					if (i > 0) {
						return (BrowserView) browserViews.elementAt(i - 1);
					} else {
						return (BrowserView) browserViews.elementAt(size - 1);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Debug output: lists the components of the top view's panel with their bounds as x, y, width
	 * x height.
	 */
	public void dumpPanels() {
		PComponent[] components = getTopBrowserView().getComponent().getComponents();
		System.out.println("components of " + getTopBrowserView());
		for (int i = 0; i < components.length; i++) {
			System.out.print(i + " " + components[i]);
			Rectangle bounds = components[i].getBounds();
			System.out.println(bounds == null ? "" : (" "+ bounds.x + ", " +bounds.y + ", "+ bounds.width + " x " + bounds.height));
		}
	}

	public BrowserApp getBrowserApp() {
		return browserApp;
	}
	
	public BrowserApp setBrowserApp(BrowserApp browserapp) {
		this.browserApp = browserapp;
		return browserapp;
	}
	
	public AbstractApp getApplication() {
		return getBrowserApp();
	}

	/**
	 * The app's event queue is resumed or paused on every call. Applet display and the activity
	 * event happen only when the state changes or this view is not yet Browser's active view.
	 */
	public void activate(boolean value) {
		if (value) {
			if (ACTIVE_DUMP) {
				System.out.println("Activating BrowserApp: " + browserApp);
				Thread.dumpStack();
		}
			if(browserApp != null) {
				((AbstractApp)browserApp).getEventQueue().resumeQueue();
			}
		} else {
			if (ACTIVE_DUMP) {
				System.out.println("Pausing BrowserApp: " + browserApp);
				Thread.dumpStack();
			}
			if(browserApp != null) {
				((AbstractApp)browserApp).getEventQueue().pauseQueue();
			}
		}
		
		// Re-activating the view that is already active changes nothing. VIEW_ACTIVITY_CHANGED is
		// fired only on activation, never on deactivation.
		if (isActive != value || Browser.getInstance().getActiveBrowserView() != this) {
			this.isActive = value;
			
			if (getWindow() != null) {
				getWindow().displayApplets(value);
			}
			
			if ( value ) {
				Browser.getInstance().fireBrowserEvent( this, BrowserEvent.VIEW_ACTIVITY_CHANGED, null );
			}
		} else {
			if (ACTIVE_DUMP) {
				System.out.println("Do not change already active view: "+this);
				Thread.dumpStack();
			}
		}	

    }

	public String[] getBackHistory() {
		return browserApp != null ? browserApp.getBackHistory() : null;
	}

	/**
	 * When set through setComponent, this panel takes the place of the BrowserApp's panel in
	 * getComponent.
	 */
	private PComponent otherPanel;
	
	public PComponent getComponent() {
		if (otherPanel != null) {
			return otherPanel;
		}
		if (browserApp != null) {
			return browserApp.getPanel();
		}
		return null;
	}

	public void setComponent(PComponent comp) {
		otherPanel = comp;
	}

	public URLConnection getConnection() {
		return window != null ? window.getConnection() : null;
	}

	public Document getDocument() {
		return window != null ? window.getDocument() : null;
	}

	public String getEncoding() {
		return encoding;
	}

	public String[] getForwardHistory() {
		return browserApp != null ? browserApp.getForwardHistory() : null;
	}

	public String getName() {
		return name;
	}

	public int getScale() {
		return scaleFactorValue;
	}

	public boolean isTopView() {
		return parent == null;
	}

	/**
	 * Only the top view updates the popup zoom buttons. The factor is stored on the document and
	 * on every element and text node, a render update is requested, and each child frame is called
	 * recursively so the whole tree shares one scale.
	 */
	public void setScale(int scale) {
		if (isTopView()) {
			PopUpMenuListener.getInstance().checkZoomButtons(scale);
		}
		
		this.scaleFactorValue = scale;
		// Consumed by the next setLayouting call, which then fires VIEW_SCALE_CHANGED exactly
		// once.
		isScaling = true;
		if (window != null) {
			HTMLDocumentImpl document = (HTMLDocumentImpl) window.getDocument();
			if (document != null) {
				document.scaleFactorValue = scaleFactorValue;
				changeScale(document.getBody(), scaleFactorValue);
				Render render = window.getRender();
				if (render != null) {
					render.needUpdate();
				}
			}
		}
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				((BrowserView) children.elementAt(i)).setScale(scale);
			}
		}
	}

	/**
	 * Depth-first walk over the DOM subtree. Only HTMLElementImpl and HTMLText nodes receive the
	 * factor; other node types are passed through so their descendants are still reached.
	 */
	private void changeScale(Node node, int scaleFactor2) {
		if (node == null) {
			return;
		}
		if (node instanceof HTMLElementImpl) {
			((HTMLElementImpl) node).setScaleFactor(scaleFactor2);
		} else if (node instanceof HTMLText) {
			((HTMLText) node).setScaleFactor(scaleFactor2);
		}
		Node child = node.getFirstChild();
		while (child != null) {
			changeScale(child, scaleFactor2);
			child = child.getNextSibling();
		}
	}

	public int getTextScale() {
		return textScaleFactorValue;
	}

	/**
	 * Works like setScale but sets the document's text-only factor and touches only text nodes. It
	 * does not set isScaling, so no scale-changed event follows.
	 */
	public void setTextScale(int textScale) {
		if (isTopView()) {
			PopUpMenuListener.getInstance().checkZoomButtons(textScale);
		}
		
		this.textScaleFactorValue = textScale;
		
		if (window != null) {
			HTMLDocumentImpl document = (HTMLDocumentImpl) window.getDocument();
			if (document != null) {
				document.textOnlyScaleFactor = textScaleFactorValue;
				changeTextScale(document.getBody(), textScaleFactorValue);
				Render render = window.getRender();

				if (render != null) {
					render.needUpdate();
				}
			}
		}
		
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				((BrowserView) children.elementAt(i)).setTextScale(textScale);
			}
		}
	}

	private void changeTextScale(Node node, int textOnlyScaleFactor2) {
		if (node == null) {
			return;
		}
		// only text nodes are affected by the text-only scale
		if (!(node instanceof HTMLElementImpl) && node instanceof HTMLText) {
			((HTMLText) node).setTextOnlyScaleFactor(textOnlyScaleFactor2);
			((HTMLText) node).updateText(false, true);
		}

		Node child = node.getFirstChild();
		while (child != null) {
			changeTextScale(child, textOnlyScaleFactor2);
			child = child.getNextSibling();
		}

	}
	
	
	/**
	 * The state is stored on the top view because getViewState returns -1 for every non-top view.
	 */
	public void enableViewImage(String blockImageURL) {
		BrowserViewImpl viewImpl = (BrowserViewImpl) getTopBrowserView();
		viewImpl.currentViewState = STATE_OVER_IMAGE;
		viewImpl.viewImageURL = blockImageURL;
	}
	
	/**
	 * isNewEnabled is true only for a non-null, non-empty URL. Both values live on the top view.
	 */
	public void setOverURL(String loadingNewURL){
		BrowserViewImpl viewImpl = (BrowserViewImpl) getTopBrowserView();
		viewImpl.loadingNewURL = loadingNewURL;
		viewImpl.isNewEnabled = loadingNewURL != null && loadingNewURL.length() > 0 ? true : false;
	}
	
	public boolean getScrollBarsVisible() {
		return WindowsPanel.SCROLLBARS_ENABLED;
	}

	public String getSelectedText() {
		return "";
	}

	public int getSelectionIndex() {
		return -1;
	}

	public String getStatus() {
		return statusString;
	}

	public boolean isSecureZone() {
		return browserApp != null ? browserApp.padlockStatus : false;
	}

	public String getURLString() {
		URL url = window != null ? window.getURL() : null;
		return url != null ? url.toString() : "";
	}

	public void goBack() {
		if (browserApp != null) {
			browserApp.goBack();
		}
	}

	public void goForward() {
		if (browserApp != null) {
			browserApp.goForward();
		}
	}

	/**
	 * Restores a saved history entry. The entry is not added to history again, and stale cached
	 * responses may be used. For a single document, a different entry either scrolls (when
	 * BrowserApp.canScroll accepts the pair of URLs) or loads again. An equal entry with a
	 * different scroll position only scrolls. An equal entry with the same position does nothing.
	 */
	public void goToHistoryNode(WindowParam param) {
		if (window == null) {
			return;
		}
		if (param == null) {
			return;
		}
		param.addInHistory = false;
		param.reloadCondition = Connection.USE_STALE_RESPONSE;
		// Number of saved frame entries, 0 when the entry has none.
		int frameChildren = param.frameContents != null ? param.frameContents.length : 0;
		int currentFrameChildred = getChildrenCount();

		if (!param.isFrameset) {
			param.currentChild = 0;
			WindowParam windowPram = window.getWindowPram();
			if (!windowPram.equals(param)) {
				if (BrowserApp.canScroll(param.url + "", windowPram.url + "")) {
					doScrollNotLoad(null, param);
				} else {
					gotoAddress(param);
				}
			} else {
				if (windowPram.scrollPos != param.scrollPos) {

					// Only the window shown by the top view reports connection status.
					if (((BrowserViewImpl) getTopBrowserView()).getWindow() == window) {
						connected(window);
					}

					window.scrollTo(0, param.scrollPos);
					updateAddress(param.toString());
					stopProgress(true);
				}

			}
		} else {
			// If the current page is still a frameset with the same number of frames, each child
			// view gets its saved entry by index. Any change in structure loads the whole frameset
			// again.
			if (param.isFrameset == window.isFrameset() && frameChildren == currentFrameChildred) {
				for(int i = 0; i < currentFrameChildred; i++) {
			    	BrowserViewImpl currentChildView = (BrowserViewImpl) children.elementAt(i);
			    	currentChildView.goToHistoryNode(param.frameContents[i]);
				}
			} else {
				gotoAddress(param);
			}
		}
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean isBackEnabled() {
		return browserApp != null ? browserApp.canGoBack() : false;
	}

	public boolean isForwardEnabled() {
		return browserApp != null ? browserApp.canGoForward() : false;
	}

	public boolean isLoadingURL() {
		return isLoading;
	}
	
	public void layoutChanged(boolean layoutStarted) {
	}

	public void reloadURL() {
		reloadURL(false);
	}

	/**
	 * Reloads from a snapshot of the current param. Non-null properties mark a POST form result,
	 * and the user must confirm the repost. clearCache chooses FULL_RELOAD_RESPONSE over
	 * RELOAD_RESPONSE.
	 */
	public void reloadURL(boolean clearCache) {
		if (window == null) {
			return;
		}
		WindowParam windowPram = getCurrentWindowParam();
		if (windowPram.properties != null) { // if window is form submit
			if (!window.userConfirmRepost()) {
				return;
			}
		}
		windowPram.reloadCondition = clearCache ? Connection.FULL_RELOAD_RESPONSE : Connection.RELOAD_RESPONSE;
		windowPram.addInHistory = false; // prevent double add in history

		windowPram.currentChild = 0;
		gotoAddress(windowPram);
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
		fireBrowserEvent(this, BrowserEvent.VIEW_ENCODING_CHANGED, null);
	}

	public void setName(String value) {
		this.name = value;
		fireBrowserEvent(this, BrowserEvent.VIEW_NAME_CHANGED, null);
	}

	/**
	 * SCROLLBARS_ENABLED is a shared static. settingsChanged is told whether the value actually
	 * changed.
	 */
	public void setScrollBarsVisible(boolean visible) {
		boolean tmp = WindowsPanel.SCROLLBARS_ENABLED != visible;
		WindowsPanel.SCROLLBARS_ENABLED = visible;
		if (browserApp != null) {
			browserApp.settingsChanged(false, false, tmp);
		}
	}

	public String getDefaultStatus() {
		return ((BrowserApp) getApplication()).lastStatusMessage;
	}

	/**
	 * On the top view, the value also becomes lastStatusMessage, which restoreStatus and clearLink
	 * return to.
	 */
	public void setDefaultStatus(String values) {
		if (STATUS_DUMP) {
			System.out.println("DefaultStatus " + values + " window " + window);
		}
		if (isTopView() && browserApp != null) {
			browserApp.lastStatusMessage = values;
		}
		setStatus(values);
	}

	// while loading, the javascript status is remembered
	public void setJSStatus(String jsStatus) {
		// Kept only during a load, so that stopProgress can show it again after replacing the
		// status with "Ready".
		if (isLoading) {
			this.jsStatus = jsStatus;
		}
		setDefaultStatus(jsStatus);
	}

	/**
	 * The event goes out through the top view with this view as its source, so the top view's
	 * listeners see status from any frame.
	 */
	public void setStatus(String value) {
		this.statusString = value;
		if (STATUS_DUMP) {
			System.out.println("[Browser][Status] " + statusString);
		}
		((BrowserViewImpl)getTopBrowserView()).fireBrowserEvent(this, BrowserEvent.VIEW_STATUS_CHANGED, null);
	}

	/**
	 * Fires only when the padlock state actually changes.
	 */
	public void setSecureZone(boolean secure) {
		if (browserApp != null && browserApp.padlockStatus != secure) {
			browserApp.padlockStatus = secure;
			((BrowserViewImpl) getTopBrowserView()).fireBrowserEvent(this, BrowserEvent.VIEW_SECURE_ZONE_CHANGED, null);
		}
	}

	public void restoreStatus() {
		setStatus(((BrowserApp) getApplication()).lastStatusMessage);
	}

	public void home() {
		setURLString(((ConnectionContext) getContext()).getString(BrowserContext.START_ADDRESS_HOME));
	}

	/**
	 * Maps a link target to a view. Null and "_blank" give null, so the caller opens a popup.
	 * "_parent" on a top view gives the view itself. Any other name is searched through the whole
	 * frame tree starting from the top; null means no match.
	 */
	public BrowserView findTargetBrowserView(String target) {
		if (target == null || target.equals("_blank")) {
			return null;
		} else if (target.equals("_self")) {
			return this;
		} else if (target.equals("_parent")) {
			return parent != null ? parent : this;
		} else if (target.equals("_top")) {
			return getTopBrowserView();
		} else if (target.equals(getName())) {
			return this;
		} else {
			return ((BrowserViewImpl) getTopBrowserView()).findTargetFrame(target);
		}
	}

	/**
	 * Pre-order depth-first search. When several frames share a name, the first one found wins.
	 */
	private BrowserView findTargetFrame(String name) {
		if (name.equals(getName())) {
			return this;
		}
		BrowserView view = null;
		if (children != null) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				view = ((BrowserViewImpl) children.elementAt(i)).findTargetFrame(name);
				if (view != null) {
					return view;
				}
			}
		}
		return view;
	}

	/**
	 * The current URL of this view is sent as the referrer.
	 */
	public BrowserView setURLString(String autoCompleteOut, String target) {
	    return setURLString(autoCompleteOut, target, null,null,Connection.CACHE_CORECT_RESPONCE, getURLString());
	}
	
	/**
	 * Picks the target view, creating one when the target is null or unknown. Without a popup
	 * control, BrowserImpl.openWindow creates the window. With one, the control must accept the
	 * request and return a view, otherwise null is returned. Relative URLs are resolved against
	 * this view's URL, not the target's.
	 */
	public BrowserView setURLString(String autoCompleteOut, String target, Vector properties, String method, int reloadCondition, String referrer) {
		BrowserImpl instance = (BrowserImpl) Browser.getInstance();
		BrowserViewImpl view = (BrowserViewImpl) findTargetBrowserView(target);
		
		if ( view == null ) { // popup (_blank) or unknown target
			PopupControl popupControl = null;
			// Thanks to short-circuiting, accept is only called when a popup control exists. A
			// rejected request leaves view null and ends at the check below.
			if ((popupControl = getPopupControl())==null 
			     || popupControl.accept(getURLString(), autoCompleteOut, target)) {

				if (POPUP_DUMP) {
					System.out.println("popupControl = " + popupControl);
				}
				if (popupControl != null) {
					
				  if (POPUP_DUMP) {
					System.out.println("popupControl accepted from " 
						               + getURLString() + " to " + autoCompleteOut + " at " + target);
				  }
				  
					try {
						view = (BrowserViewImpl) popupControl.findView(autoCompleteOut, target);
						
						if (POPUP_DUMP) {
							System.out.println("popupControl find(" + target + ") = " + view);
						}
						
					} catch (Throwable e) {
						if (POPUP_DUMP) {
							System.out.println("problems in popupcontrol find");
						}
						e.printStackTrace();
					}	
					if ( view == null ) {
						return null;
					}
					
				} else {
				   view = (BrowserViewImpl) instance.openWindow(target, 0);
				}
			} else if (POPUP_DUMP) {
				System.out.println("popupControl NOT accepted from " 
                        + getURLString() + " to " + autoCompleteOut + " at " + target);
			}
		}
		
		if ( view == null ) {
			return null;
		}

		String topURL = getURLString();

		// javascript: strings are left as they are so they run unchanged in the target view.
		if (autoCompleteOut != null && autoCompleteOut.length() > 0 &&
			! autoCompleteOut.startsWith("javascript:")) {
            autoCompleteOut = ParseURL.resolveURL( topURL, autoCompleteOut );
        }
				
		view.setURLString(autoCompleteOut, properties, method, reloadCondition, referrer);
		
		WindowImpl win = view.getWindow();
		if (win != null) {
    		// Gives the target window an "opener" entry pointing to this view's window.
    		win.put("opener", win, getWindow());
		}
		
		return view;
	}


	public void setURLString(String tmp) {
      setURLString(tmp, null,null,Connection.CACHE_CORECT_RESPONCE, "");
	}

    public void setURLString(String tmp, Vector properties, final String method, final int reloadCondition, final String referrer) {
        if( tmp == null ) {
           return;
        }
        if( tmp.length() == 0 ) {
           return;
        }
        
        
    	// The first-character test avoids taking a substring for most URLs. The string must be
    	// longer than "javascript:", so the bare prefix is treated as a URL.
    	if (tmp.startsWith("j") || tmp.startsWith("J")) {
    		int index = "javascript:".length();
			if (tmp.length() > index && "javascript:".equalsIgnoreCase(tmp.substring(0, index))) {
    			String tmpcopy = tmp.substring(index);
    			WindowImpl win = getWindow();    			
    			if (win != null) {
    				win.runScript(tmpcopy, null);
    			}
    			javascriptURL = true;
    			return;
    		}
    	}
        javascriptURL = false;
        
        if ( tmp.indexOf( ':' ) != -1 ) {          // check if tmp contains protocol
           setSecureZone( tmp.startsWith( "https" ) );
        }
        else if( !tmp.startsWith( "#" ) ) {            // add default protocol
           tmp = "http://" + tmp;
        }
        
        // Visited tracking and the start panel record the string before the fragment check, so
        // in-page jumps are recorded too.
        TrackVisited tv;
        if ( (tv = Browser.getInstance().getTrackVisited() )!= null) {
    	   tv.visitURL(tmp);
        }
        StartPanel.setLastVisited(tmp);
        
        WindowImpl window = getWindow();
        if (window != null && browserApp != null) {
            if ( window.getURL() != null ) {
               String oldUrl = window.getURL().toString();
               // Scrolls instead of loading when the string has a fragment and is either
               // fragment-only or accepted by BrowserApp.canScroll against the current URL, and
               // the window has a renderer.
               if ( ! javascriptURL && tmp.indexOf( '#' ) != -1 
                    && ( tmp.startsWith( "#" ) || BrowserApp.canScroll( tmp, oldUrl ) ) 
                    &&  window.getRender() != null ) {
               
                  window.getRender().getVerticalAdjustableValue();
      
                  // A fragment-only string is resolved against the current URL before scrolling.
                  if ( tmp.startsWith( "#" ) ) {
                     tmp = ParseURL.resolveURL( oldUrl, tmp );
                  }
				  window.getWindowPram().isBackward = false;
                  doScrollNotLoad( tmp, null );
                  return;
               }
            }
        }

        tmp = Utils.convertString( tmp ).trim();
                
        URL url;
		try {
			// properties is a flat list of alternating names and values. Any existing query after
			// a '?' is dropped. When properties is non-empty, method must be non-null. Example:
			// ["q","a b","n","1"] gives "?q=a+b&n=1". The loop adds every pair except the last
			// with a trailing '&', and the last pair is added without one.
			if (properties != null && properties.size() > 0
					&& method.equalsIgnoreCase("GET")) {
				if (tmp.indexOf('?') > 0) {
					tmp = tmp.substring(0, tmp.indexOf('?'));
				}
				StringBuffer url1 = new StringBuffer(tmp + "?");

				for (int i = 0; i < properties.size() - 2; i+=2) {
					url1.append(URLEncoder
							.encode((String) properties.elementAt(i)))
							.append('=').append(
									URLEncoder.encode((String) properties
											.elementAt(i + 1))).append('&');
				}
				url1.append(
						URLEncoder.encode((String) properties
								.elementAt(properties.size() - 2))).append('=')
						.append(
								URLEncoder.encode((String) properties
										.elementAt(properties.size() - 1)));
				url = HandlerFactory.createURLWithHandler(url1.toString(), null);
			} else {
				// Backslashes become forward slashes, so "file:C:\a\b" becomes "file:C:/a/b".
				tmp = tmp.replace('\\', '/');
				url = HandlerFactory.createURLWithHandler(tmp, null);
			}
            
            
            //Create win param
            WindowParam param = new WindowParam();
            param.url = url;
            param.reloadCondition = reloadCondition;
            param.referrer = referrer;
            // Only POST keeps the properties in the param. reloadURL later takes their presence as
            // the sign that a repost needs confirming.
            if (method != null && method.equalsIgnoreCase("POST")) {
            	param.properties = properties;
            }
            gotoAddress(param);
		}
        catch( MalformedURLException ignore ) {
            // The failure is shown as status text instead of being thrown.
            String msg = ignore != null ? ignore.getMessage() : "MalformedURLException";
        setStatus( ( " Invalid URL " ).concat( tmp ).concat(" : ").concat(msg));
        }
    }

	/**
	 * Builds the param directly, skipping the normalisation, script and fragment handling of
	 * setURLString.
	 */
	public void setURL( URL url, int reload, boolean addInHistory, String referrer ) {
	    //Create win param
	    WindowParam param = new WindowParam();
	    param.url = url;
	    param.reloadCondition = reload;
	    param.addInHistory = addInHistory;
	    param.referrer = referrer;
	    gotoAddress(param);
	}

    /**
     * Does nothing once the window or app is gone, for example after dispose. When the param asks
     * for it, the window's hash is registered in history before the load starts.
     */
    public void gotoAddress( WindowParam windowParam ) {
      if( window == null ) return;
      if( browserApp == null ) return;
      HistorySupport history = browserApp.getHistory();
       
      if( history != null && windowParam.addInHistory ) {
        history.addRequestHash( window.hashCode() );
      }
      
      LoadAddressThread.startLoadAddressThread(window, windowParam, true );
    } 

	/**
	 * Builds a tree snapshot: a clone of this window's param, with frameContents filled
	 * recursively from the children in order. reloadURL reloads from it and goToHistoryNode
	 * restores it. The window must exist. If cloning fails, null is returned.
	 */
	public WindowParam getCurrentWindowParam() {
		WindowParam windowPram = null;
		try {
          windowPram = (WindowParam)getWindow().getWindowPram().clone();
		  if (children != null) {
			  int size = children.size();
			  windowPram.frameContents = new WindowParam[size];
			  BrowserViewImpl bvi = null;
			  for (int i = 0; i < size; i++) {
				  bvi = (BrowserViewImpl) children.elementAt(i);
				  windowPram.frameContents[i] = bvi.getCurrentWindowParam();
			  }
		  } else {
			  windowPram.frameContents = null;
		  }
		}
		catch( CloneNotSupportedException e ) {
		  e.printStackTrace();
		}
		return windowPram;
	}

	private boolean equalVectors(Vector v1, Vector v2) {
		if (v1 == null && v2 == null) {
			return true;
		}
		
		if (v1 == null || v2 == null || v1.size() != v2.size()) {
			return false;
		}
		
		int size = v1.size();
		for (int i = 0; i < size; i++) {
			if (!(v1.elementAt(i).equals(v2.elementAt(i)))) {
				return false;
			}
		}
		return true;
	}
	

	private String comparable;
	/**
	 * Result of the last search, negative after a miss.
	 */
	private int findPosition;
	/**
	 * Start of the current selection; backward searches continue from here.
	 */
	private int startPosition;
	/**
	 * Position where the next search begins.
	 */
	private int startIndex = 0;

	/**
	 * Jumps within the loaded document. With a param (history navigation), the URL comes from the
	 * param. The fragment is the text after '#' and is empty when there is none.
	 */
	public void doScrollNotLoad( String tmp, WindowParam windowParam ) {
      if( window == null ) return;
     
      if (windowParam != null) {
    	  tmp = windowParam.url.toString();
      }
      
      int index = tmp.indexOf('#');
      String header = "";
      if (index != -1) {
    	  header = tmp.substring(index+1);
      }
      
      
      HistorySupport history = browserApp.getHistory();
      
      // getRef returns null when the current URL has no fragment, so the comparison is false then.
      // Jumping from "p#a" to "p#a" adds no history entry.
      boolean inTheBrowsingHistory = header.equals(window.getWindowPram().url.getRef());
      
      if( (windowParam == null || windowParam.addInHistory) && history != null && !inTheBrowsingHistory) {
         int hash = window.hashCode();
         history.addRequestHash( hash );
         history.acceptHash( hash );
      }

      window.setScrollURL( tmp, windowParam );
      
      // Only the top view's window updates the address and connection status.
      if( ( (BrowserViewImpl)getTopBrowserView() ).getWindow() == window ) {
         updateAddress( tmp );
         connected( window );
      }
      Element element = null;
      // Scrolls to the element whose id matches the fragment. With no fragment or no matching
      // element, it scrolls to the start.
      if( header.length() > 0 ) {
         element = ( (HTMLDocumentImpl)window.getDocument() ).showElementById( header );
      }

      if( element != null && browserApp != null ) {
         window.getRender().scrollToNode( element );
      } 
      else {
         ( (HTMLDocumentImpl)window.getDocument() ).scrollToBegin();
      }
      
      ( (HTMLDocumentImpl)window.getDocument() ).close();
      // updateAddress has put the view into the loading state, so this ends it and fires the ready
      // events.
      stopProgress( true) ;
    } 
	
	/**
	 * stopProgress sets the status to "Ready", and connectionStopped then replaces it with the
	 * interruption message, so the user sees the interruption.
	 */
	public void stopLoading() {
      if( WindowImpl.TIME_DEBUG || WindowImpl.WINDOWS_STOP_DEBUG ) {
         System.out.println( "[window] STOPING by user " + getURLString() );
      }
      if ( window != null ) {
         window.stop();
      }
      
      stopProgress( true );
      connectionStopped( window );
      
      if( WindowImpl.TIME_DEBUG || WindowImpl.WINDOWS_STOP_DEBUG ) {
         System.out.println( "[window] STOPED by user " + getURLString() );
         System.out.println( "--------STOP---------------- " );         
      }
    }

      /**
       * A view without an application is treated as already disposed; clearing the app at the end
       * makes repeated calls do nothing. A top view whose app is starting or started asks
       * BrowserAppManager to stop the app and returns without disposing anything. VIEW_DISPOSED is
       * not fired while the browser is exiting.
       */
      public void dispose() {        
        AbstractApp application = getApplication();
        
      	 if (application == null) {
      		 return;
      	 }
      	
         if( DISPOSE_DUMP ) {
            System.out.println( "disposing view " + (isTopView()?"TOP":"child")+" " + this );
         }
         
         if (isTopView()) {
        	 int state = application.getState();
             if (state == AppEvent.STARTED || state == AppEvent.STARTING) {  
                 // Stop the application instead of disposing the view now
                 BrowserAppManager.getSharedForBrowser().stopApp(application);
                 return;             
             }
             
             if (!BrowserImpl.isExiting) {
                 Browser.getInstance().fireBrowserEvent( this, BrowserEvent.VIEW_DISPOSED, null  );
             }
         }
         window.destroy();

         // unregister the view context
         Object obj = System.getProperties().get("browser-http");
         if (obj instanceof URLContextObservable) {
           ((URLContextObservable)obj).unregisterContext(viewContext);
         }
         viewContext = null;

         super.dispose();
         
         window = null; 
         setBrowserApp (null);
         
         if( DISPOSE_DUMP ) {
            System.out.println( "disposed view "+ this );
         }
      }

    /**
     * Link text is shown only on the top view. The previous default status comes back only if a
     * link status is currently shown.
     */
    public void clearLink() {
       if( parent == null ) {
          if( isLinkStatus ) {
             setStatus( ( (BrowserApp)getApplication() ).lastStatusMessage );
             isLinkStatus = false;
          }
       }
       else {
          ( (BrowserViewImpl)getTopBrowserView() ).clearLink();
       }
    }

    /**
     * Marks the status as link text so that clearLink knows to restore the default status.
     */
    public void setLink( String link ) {
       if( parent == null ) {
          isLinkStatus = true;
          setStatus( link );
       }
       else {
          ( (BrowserViewImpl)getTopBrowserView() ).setLink( link );
       }
    }

    public void setDocumentTitle( String title ) {
       if( parent == null ) {
          fireBrowserEvent( this, BrowserEvent.VIEW_TITLE_CHANGED, null );
       }
    }

    /**
     * Falls back to the "Empty_Page" resource string when there is no document or its title is
     * empty.
     */
    public String getTitle() {
       HTMLDocumentImpl doc = null;
       if( window != null ) {
          doc = (HTMLDocumentImpl)window.getDocument();
          if( doc != null ) {
             String title = doc.getTitle();
             if( title.length() > 0 )
                return title;
          }
       }
       return ResourceManager.getResourceString("Empty_Page", "Empty Page");
    }

    /**
     * Calling this again during a load has no effect. It clears parsing state and the remembered
     * script status, then walks up the tree so every ancestor that is not already loading also
     * starts loading.
     */
    private void loadingStarted() {
    	
       if (isLoading) {
    	   return;
       }
       
       isLoading = true;
       isStillParsing = true;
       jsStatus = null;
       
       if (loadedChildren > 0) {
    	   loadedChildren--;
       }
       fireBrowserEvent(this, BrowserEvent.VIEW_LOADING_CHANGED, null);
       
       if (parent!=null) {
    	   BrowserViewImpl parentView = (BrowserViewImpl) parent;
    	   if (!parentView.isLoading) {
    		   parentView.loadingStarted();
    	   }
       }
    }

    /**
     * Begins a load for the address. If the view is already loading, only the event is fired
     * again. Otherwise loading starts with 5 steps of maximum progress. The "Connecting ..."
     * status always goes to the top view.
     */
    public void updateAddress(String address) {
    	if (address.indexOf(':') != -1) {
    		setSecureZone(address.startsWith("https"));
    	}
    	
    	if (PROGRESS_DEBUG) {
    		System.out.println("start loading in " + getName() + " = " + address);
    	}
        if( isLoading ) {
        	if(PROGRESS_DEBUG) {
        		System.out.println("already loading " + this);
        	}
           this.fireBrowserEvent(this, BrowserEvent.VIEW_LOADING_CHANGED, null);
        }
        else {
           loadingStarted();
           incMaxProgress(5);
        }
        
        if (isTopView() && browserApp != null) {
           browserApp.destroyFrameString();
           setDefaultStatus(ResourceManager.getResourceString("Connecting_Page", "Connecting").concat(" ").concat(address.toString()).concat("..."));
        } else {
            BrowserViewImpl current = (BrowserViewImpl) getTopBrowserView();
            if (current != null) {
        	    current.setDefaultStatus(ResourceManager.getResourceString("Connecting_Page", "Connecting").concat(" ").concat(address.toString()).concat("..."));
            }
        }
        
    }

//***************************progress*******************************
    
    public void incProgress() {
    	incProgress(1);
    }
    
    /**
     * Ignored when not loading. While maxProgress is 0, the increment is dropped and the counter
     * reset, so progress cannot exceed an unset maximum.
     */
    private void incProgress(int i) {
       if (!isLoading) {
    	  if (PROGRESS_DEBUG) {
    	    System.out.println("ignore incProgress, percents = " + getProgress());
    	    if (PROGRESS_TRACE) {
    	    	Thread.dumpStack();
    	    }
    	  }
          return;
       }
       
       currentProgress+=i;
       if (PROGRESS_DEBUG) {
    	   System.out.println("incCurrentProgress " + currentProgress + " / " + maxProgress + " in " + this);
    	   if (PROGRESS_TRACE) {
    		   Thread.dumpStack();
    	   }
       }
       if(maxProgress == 0){
    	   if (PROGRESS_DEBUG) {
    		   System.out.println("!! ignore progress event for " + currentProgress + " / " + maxProgress + " in " + this);
    	   }
    	   currentProgress = 0;
    	   return;
       }
       
       progressChanged();
       checkProgressEnd();
    }
    
    /**
     * A load ends only when this view's own steps are done and every child has reported. With
     * 15/15 and 1 of 2 children loaded, it waits; the second childLoaded call then triggers
     * stopProgress.
     */
    private void checkProgressEnd() {
    	if (isLoading && currentProgress >= maxProgress && loadedChildren >= getChildrenCount()) {
    		stopProgress(true);
    	}
    }
    
    public void incMaxProgress() {
    	incMaxProgress(1);
    }
    
    /**
     * Only counts during a load, so steps reported before updateAddress or after stopProgress are
     * lost.
     */
    public void incMaxProgress(int i) {
    	if (!isLoading) {
    		if (PROGRESS_DEBUG) {
    			System.out.println("ignore incMAX Progress, percents = " + getProgress());
    			if (PROGRESS_TRACE) {
    				Thread.dumpStack();
    			}
    		}
    		return;
    	}
    	   
       maxProgress+=i;
       if (PROGRESS_DEBUG) {
    	  System.out.println("incMaxProgress " + currentProgress + " / " + maxProgress + " in  " + this);
    	  if (PROGRESS_TRACE) {
    	     Thread.dumpStack();
    	  }
       }
    }
    
    /**
     * Get progress of connecting. Value is from 0-100
     * @return the progress in percent, 0 when complete
     */
    public int getProgress() {
       //current progress + progress of contents
       int progress = getProgressImpl();
       
       //progress for children
       int num = getChildrenCount();
       
       // Averages this view with each child. A child that is not loading counts as 100. With own
       // 50 and children at 100 and 20: 170 / 3 = 56 in integer division.
       if (num > 0) {
			for (int i = 0; i < num; i++) {
				BrowserViewImpl currentChildView = (BrowserViewImpl) children.elementAt(i);
				progress += currentChildView .isLoading ? currentChildView.getProgress() : 100;
			}
			
			progress/=num + 1;
		}
       
       // 100 is reported as 0, which means complete.
       if (progress == 100) {
    	   progress = 0;
       }
       
       return progress;
    }
    
    
    /**
     * While parsing, the denominator is at least 100, so the percentage cannot reach 100 before
     * the parser has raised the maximum. Example: 10/15 gives 10 while parsing and 66 after
     * parsing.
     */
    public int getProgressImpl() {
       //not loading
       if (!isLoading) {
    	  return 100;
       }
       
       if (maxProgress == 0) {
    	  return 0;
       }
       
       int max = maxProgress;
       if (isStillParsing && max < 100) {
    	   max = 100;
       }
       
       return max == 0 ? 0 : currentProgress*100/max;
    }
    
    /**
     * Adds 5 to both counters, so connecting counts as one finished step.
     */
    private void setConnected(){
    	if (PROGRESS_DEBUG) {
    		System.out.println("setConnected ");
    	}
    	isConnected=true;
    	
    	incMaxProgress(5);
    	incProgress(5);
    }
    
    /**
     * With no other increments, a load runs: updateAddress 0/5, setParsing(true) 5/10,
     * setLayouting(true) 5/15, setLayouting(false) 10/15, setParsing(false) 15/15. The last step
     * allows checkProgressEnd to finish the load.
     */
    protected void setParsing(boolean parsing){
       if (isLoading) {
          if (PROGRESS_DEBUG) {
    	    System.out.println("setParsing " + parsing + " for " + this);
          }
    	  isStillParsing = parsing;
    	  if (parsing) {
    		  setConnected();    		  
    	  } else {
    		  incProgress(5);
    	  }
       } else if (PROGRESS_DEBUG) {
          System.out.println("ignore setParsing " + parsing);
       }
    }
    
    /**
     * Start layout if *true*, or stop otherwise.
     * @param value
     */
     
    private boolean isLayouting;
    
    /**
     * While loading, starting a layout adds 5 to the maximum and ending one adds 5 to the
     * progress. Outside a load, "Ready" is shown unless a layout is still marked as running.
     * Whatever the value or load state, a pending scale change is announced here once.
     */
    public void setLayouting(boolean value){
       if (isLoading) {
          if (PROGRESS_DEBUG) {
             System.out.println("setLayouting " + value);
          }
    	  isLayouting = value;
        	if (isLayouting) {
        		incMaxProgress(5); 
        	} else {
        		setDefaultStatus("Layouted");        		
        		incProgress(5);		
        	}
       } else {
    	  if (!isLayouting) {
       	     setDefaultStatus(ResourceManager.getResourceString("Ready", "Ready"));
    	  }
          if (PROGRESS_DEBUG) {
             System.out.println("ignore setLayouting " + value + " in " + this);
          }
       }
       
       if (isScaling) {
    	   isScaling = false;
    	   fireBrowserEvent(this, BrowserEvent.VIEW_SCALE_CHANGED, null);
       }
       
    }
    
    /**
     * Stops progress, fire progress done event and
     * set status to "Ready" 
     * @param isReady if *true* send events 
     */
    public void stopProgress(boolean isReady) {
       if (PROGRESS_DEBUG) {
    	   System.out.println((isReady ? "READY" : "SOME STOP") + " (" + currentProgress + "/" + maxProgress + ") " + this + " isTop=" + (parent == null));
           if (parent == null) {
              System.out.println("debug stop for top view");
              Thread.dumpStack();
           }
       }
      
        // Resetting everything means the next load starts again from 0/0 with fresh flags.
        currentProgress = 0;
        maxProgress = 0;
        isLoading = false;
        isConnected = false;
        isStillParsing = false;
        isLayouting = false;
      
      if (isReady) {
  		progressChanged();
  	}

  	if( isReady ) {
  		// A frameset's onLoad runs here, once all its frames have finished.
  		if( window != null && window.isFrameset() ) {
	  		//call on load
	  		window.onLoad(true);
  		}
  		setDefaultStatus(ResourceManager.getResourceString("Ready", "Ready"));
        fireBrowserEvent(this, BrowserEvent.VIEW_LOADING_CHANGED, null);
        
        // A status set by script during the load replaces "Ready".
        if (jsStatus != null) {
        	setStatus(jsStatus);
        }
        
        // Lets the parent count this frame as done and possibly finish its own load.
        if (!isTopView()) {
        	BrowserViewImpl parentView = (BrowserViewImpl) parent;
        	parentView.childLoaded(); 
        }
  	}
  	  
  	  if (isTopView() && browserApp != null) {
          browserApp.destroyFrameString();
      }
     }
    
    //Indicates that loaded document is not in progress state
    public void setNoLoading() {
    	isLoading=false;
    	isStillParsing=false;
    	BrowserViewImpl parentView = (BrowserViewImpl) parent;
    	parentView.childLoaded();
    }
    
    /**
     * Number of child frames that have finished, compared with getChildrenCount in
     * checkProgressEnd. destroyChildren resets it.
     */
    protected int loadedChildren;
    private void childLoaded() {
       loadedChildren++;
       if (PROGRESS_DEBUG) {
    	   System.out.println("loaded chilren " + loadedChildren + "/" + getChildrenCount() + " " + this);
       }    	
       checkProgressEnd();
    }
    
    
    /**
     * Walks up to the top view so every ancestor's listeners learn about the change in progress.
     */
    private void progressChanged() {
    	fireBrowserEvent(this, BrowserEvent.VIEW_LOADING_PROGRESS_CHANGED, null);
    	if (parent!=null) {
    		((BrowserViewImpl)parent).progressChanged();
    	}
    }

    
    /**
     * A missing or user-stopped window is treated as an interruption rather than a connection.
     */
    protected void connected( WindowImpl source ) {
       if( source == null || source.isStopped() ) {
          connectionStopped( source );
          return;
       }
       fireBrowserEvent( this, BrowserEvent.VIEW_CONNECTED, null);
       setDefaultStatus( ResourceManager.getResourceString( "Loading", "Loading" ).concat(" ").concat(getURLString()));
    }

    protected void connectionStopped( WindowImpl source ) {
    	setDefaultStatus("Connection interrupted by user");
    	if (ACTIVE_DUMP) {
    		System.out.println("Connection interrupted by user " + source);
    	}
     }

    /**
     * Ignored after a user stop. The same VIEW_CONNECTED event is fired as on success; only the
     * status text differs.
     */
    protected void connectionFailed( WindowImpl source ) {
       if( source.isStopped() ) return;
       setDefaultStatus( ResourceManager.getResourceString("Cannot_Connect", "Cannot connect").concat(" ").concat(getURLString()));
       fireBrowserEvent( this, BrowserEvent.VIEW_CONNECTED, null);
    }

    protected void fireBrowserEvent( Object source, int eventId, String data ) {
       super.fireBrowserEvent( source, eventId, data );
    }

    /**
     * Progress is counted in abstract steps, 5 per load stage and 1 per incProgress() call, not in
     * percent.
     */
    private int currentProgress;
    private int maxProgress;
    private boolean isStillParsing;
    public boolean isNewEnabled = false;
    
    protected static final boolean POPUP_DUMP = Boolean.getBoolean("browser.general.popup.debug");
    public static final int DEFAULT_WINDOW_ACTIVATION = 0;
    public static final int BACKGROUND_WINDOW_ACTIVATION = 1;
    public static final int FORCE_WINDOW_ACTIVATION = 2;
    
    public static final int STATE_VIEWING_PAGE = 0;
    public static final int STATE_VIEWING_SOURCE = 1;
    public static final int STATE_OVER_IMAGE = 2;
    public static final int STATE_VIEWING_IMAGE = 3;
    public static final int STATE_SCALED_IMAGE = 4;
    
    /**
     * Debug switches are read from system properties once, when the class loads.
     */
    public static final boolean STATUS_DUMP = Boolean.getBoolean("browser.general.status.debug");
    public static final boolean ACTIVE_DUMP = Boolean.getBoolean("browser.general.active.window.debug");
    public static final boolean DISPOSE_DUMP = Boolean.getBoolean("browser.general.dispose.view.debug");
    
    public static final boolean PROGRESS_DEBUG = Boolean.getBoolean("browser.general.progress.window.debug");
    public static final boolean PROGRESS_TRACE = Boolean.getBoolean("browser.general.progress.window.trace");
    
    /**
     * Only meaningful on the top view; getViewState hides it in frames.
     */
    private int currentViewState = STATE_VIEWING_PAGE;
    
    public String viewImageURL = null;
    public String loadingNewURL = null;
    
    private int scaleFactorValue;
    private int textScaleFactorValue;
	private String encoding;
	private String name;
	private String statusString = "";
	private BrowserApp browserApp;
	private boolean isActive = false;
	private boolean isConnected;
	private String jsStatus;
	/**
	 * A new child view starts in the loading state, so its first updateAddress only fires the
	 * event again and does not add the initial 5 steps. Top views start idle.
	 */
	private boolean isLoading = true;
	private boolean isLinkStatus = false;
	
	public void dumpChildren(String padding) {

		
		System.out.println(padding + this + ", window "
				+ getWindow());
		if (children == null) {			
			return;
		}
		for (int i = 0; i < children.size(); i++) {
			if (children.elementAt(i) != null) {
				( (BrowserViewImpl)children.elementAt(i) ).dumpChildren( padding + " " + (i+1) + " " );
			}
			else {
				System.out.println( padding + " " + i + " NULL FRAME" );
			}
		}
	}
	
	/**
	 * Scale factors come from the page style settings. The window is created with empty bounds and
	 * initialised with a fresh param. setName runs before the window exists and still fires the
	 * name event.
	 */
	public BrowserViewImpl( boolean top, String name ) {
		super( top );
		if( top ) {
			isLoading = false;
		}
		scaleFactorValue = PageStylePanel.getScaleFactorValue();
		textScaleFactorValue = PageStylePanel.getTextScaleFactorValue();
		setName(name);
		window = new WindowImpl( new Rectangle(), null, this );
		window.startInit( null, true, new WindowParam());
		if( DISPOSE_DUMP ) {
			System.out.println( "created view "+ this );
		}
	}
	private boolean isScaling;
    private WindowImpl window;

	public String toString() {
		return "!#!@#" + super.toString() + (name != null ? " name=" + name : "") + " !!! activated="+ isActive();
	}

	public void repaint() {
		if(getWindow()!=null){
			getWindow().repaint();
		}
	}

    /**
     * ConnectionObserver callback: the window follows the redirect and the address shows the new
     * target. Any exception is reported as a failed connection.
     */
    public void update( Object args ) {
       if( window != null ) {
          try {
        	window.redirected(args);
            updateAddress( args.toString() );
          }
          catch( Exception e ) {
            connectionFailed( window );
          }
       }
    }

    public Rectangle getSelectionRect() {
       if( getWindow() != null ) {
          return getWindow().getSelectionRect();
       }
       return null;
    }

	/**
	 * Both scroll getters return 0 when there is no window.
	 */
	public int getScrollLeft() {
		if( getWindow() != null ) {
			return getWindow().getScrollX();
		}
		return 0;
	}

	public int getScrollTop() {
		if( getWindow() != null ) {
			return getWindow().getScrollY();
		}
		return 0;
	}
	
	public void scrollTo( int offsetx, int offsety ) {
	   if( getWindow() != null ) {
		   getWindow().scrollTo( offsetx, offsety );
	   }
    }
	
	public int getViewState() {
		if (parent == null) {
			return currentViewState;
		}
		return -1;
	}
	
	public void setViewState(int state) {
		currentViewState = state;

	}
	
    public void showPopup( MouseEvent evt ) {
    	PopUpMenuListener.getInstance().showPopup(evt);
    }
	
	/**
	 * Disposes every non-null child and drops the list, so getChildrenCount returns 0.
	 * loadedChildren is reset so the progress check matches.
	 */
	public void destroyChildren() {
		if (children != null) {
		
			int size = children.size();
			for (int i = 0; i< size; i++) {
				BrowserView current = (BrowserView) children.elementAt(i);
				if (current != null) {
					current.dispose();
				}
			}
			
			children.removeAllElements();
			children = null;
			loadedChildren=0;
			
		}
	}
	
	/**
	 * Stops loading in each child window without disposing the views.
	 */
	public void stopChildren() {
		if (children != null) {
			int size = children.size();
			for (int i = 0; i< size; i++) {
				BrowserViewImpl current = (BrowserViewImpl) children.elementAt(i);
				if (current != null) {
					current.getWindow().stop();
				}
			}
		}
	}
	
	public int getChildrenCount() {
		return children != null ? children.size() : 0;
	}

	public void downloadStarting() {
		Browser.getInstance().fireBrowserEvent(this, BrowserEvent.VIEW_DOWNLOAD, null);		
	}

	/**
	 * Incremental text search that keeps its position between calls. A forward search with "ab"
	 * returning 10 selects 8..10 and continues from 11. A backward search returning 10 selects
	 * 9..11 and continues from 8. On a miss, the selection is cleared and the start wraps to 0 for
	 * forward searches or the site length for backward ones.
	 */
	public void findText(String text, boolean forward,  boolean regexp,  boolean regCaseSensitive){
		if(window==null||browserApp==null){
			return;
		}
		if(forward){
			startIndex = findPosition<0 ? 0 : findPosition;
		}else{
			startIndex = findPosition<0 ? startIndex : startPosition;
		}	
		findPosition = browserApp.searchInternal(startIndex, text, forward, regexp, regCaseSensitive);
		if(findPosition<0){
			window.setSelectionBetweenIndexes(0, 0, true);
			startIndex = forward? 0 : browserApp.getSiteLength();
			return;
		}
		startPosition = findPosition;
		if(forward){
			startPosition = findPosition-text.length(); 
		}else{
			findPosition = findPosition+text.length();
			findPosition--;
			startPosition--;
			startIndex = startPosition;
		}
		window.setSelectionBetweenIndexes(startPosition, findPosition, true);
		 
		if(forward){
			findPosition = findPosition+1;
		}else{
			startPosition = startPosition-1;
		}
		startIndex = forward ? findPosition : startPosition;
		
		comparable = text;
	}
	
	/**
	 * Parses the given source straight into the window, without a network load. Does nothing
	 * without a window.
	 */
	public void setPageContent(String code, String pageType, String url ) {
		if( window != null ) {
			window.parse( code, pageType, true, url, false );
		}
	}
}
