package com.zalnoren.mbs.browser;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Base class for one browser view. Views that register at construction are kept in a static list
 * shared across the classloader, and views form a tree through parent and children.
 */
public abstract class BrowserView {
  
  /**
   * When the system property browser.view.events.debug is true, each delivered event and each
   * listener exception is printed.
   */
  private static boolean DEBUG_EVENTS = Boolean.getBoolean("browser.view.events.debug");
    
  /**
   * Constant for "fit to width" scale of the current document.
   */
  public static final int FIT_TO_WIDTH = -1;
  
    // debugging flag
  protected static boolean DEBUG            = false;
  
  protected boolean dispatchingEvents = true;


  /**
   * Static registry read by Browser.getBrowserViews, findBrowserView and exit. Entries are added
   * in browserViewCreated and removed in browserViewDisposed.
   */
  protected static Vector browserViews = new Vector(3);
    
  private PopupControl popupControl;

  protected Vector          children     = null;
  protected BrowserView       parent       = null;
  
  static Class browserListenerClass;

  
  /**
   * Only views constructed with notify set to true enter the registry. Views built with false are
   * not found by Browser.findBrowserView and are not disposed by Browser.exit.
   */
  protected BrowserView(boolean notify) {
    if (notify) {
      browserViewCreated(this);
    }
  }
  
  /**
   * Disposal of the current BrowserView. The reference to the parent BrowserView
   * is unset after this method. This method calls also the disposals of all child
   * BrowserViews. This is the same as the Browser exit but only for the current BrowserView tree.
   */
  public void dispose() {    
     // dispose children
    if (children != null) {
      // Children are disposed before this view. A failing child is printed and the remaining
      // children are still disposed; the size is re-read on each pass.
      for (int i = 0; i< children.size(); ++i) {
        try {
          ((BrowserView)children.elementAt(i)).dispose();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      children.removeAllElements();
    }
    
    // Listeners are cleared before the parent link and the registry entry are dropped.
    listenerList.removeAllListeners();
    
    // dispose() does not call removeChild on the parent, so the parent's children list still holds
    // this view.
    parent = null;
    browserViewDisposed(this);
  }


  protected static void browserViewDisposed(BrowserView view) {
    PGUIUtilities.removeFromVector(browserViews, view);
  }
  
  /**
   * Removing first means the registry never lists a view twice; registering a view again moves it
   * to the end.
   */
  protected static void browserViewCreated(BrowserView view) {
    // remove the view first so that it is never listed twice
    PGUIUtilities.removeFromVector(browserViews, view);
    browserViews.addElement(view);
  }

  
  /**
   * Adding of the child BrowserView to current BrowserView. This is called with
   * internal purposes
   * 
   * @param child
   *            The child BrowserView to add
   */
  public void addChild(BrowserView child) {
    if (children == null) {
      children = new Vector();
    }
    // No duplicate check is made. A child added twice is listed twice and needs two removeChild
    // calls.
    children.addElement(child);
  }
  
  /**
   * Removing of the child BrowserView of current BrowserView. This is called with
   * internal purposes.
   * 
   * @param child
   *            The child BrowserView to remove
   */
  public void removeChild(BrowserView child) {
    if (children != null) {
      children.removeElement(child);
    }
  }
  
  /**
   * Gets all children BrowserViews of the current BrowserView.
   * 
   * @return Returns the children Vector.
   */
  public Vector getChildren() {
    // Returns the live Vector, not a copy, or null if no child was ever added.
    return children;
  }
  
  /**
   * Gets the parent BrowserView of the current BrowserView
   * 
   * @return Returns a BrowserView
   */
  public BrowserView getParentBrowserView() {
    return parent;
  }
  
  
  /**
   * Gets the top level BrowserView in the current browser (sub)tree
   * 
   * @return Returns the top level BrowserView
   */
  public BrowserView getTopBrowserView() {
    BrowserView tmpView = this;
    
    // Follows parent links up to the root. The chain must not form a cycle, or this loop never
    // ends.
    while(null != tmpView.parent) {
      tmpView = tmpView.parent;
    }
    
    return tmpView;
  }

  
  /**
   * Removes a BrowserListener
   * 
   * @param l
   *            the Listener to remove
   */
  public void removeBrowserListener(BrowserListener l) {
    if (l != null) {
        // The listener class object is resolved on first use and cached in a static field shared
        // by all views.
        listenerList.remove(browserListenerClass == null ? (browserListenerClass = loadClass("com.zalnoren.mbs.browser.BrowserListener")) 
            : browserListenerClass , l);
    }
  }

  /**
   * Adds a BrowserListener for a specified event mask
   * 
   * @param l
   *            the Listener
   * @param eventMask
   *            the event mask for which to apply
   * @see BrowserEvent
   */
  public void addBrowserListener(BrowserListener l, int eventMask) {
    listenerList.add(browserListenerClass == null ? (browserListenerClass = loadClass("com.zalnoren.mbs.browser.BrowserListener")) 
        : browserListenerClass , l, eventMask);
  }
  
  /**
   * A throwing listener does not stop delivery to the remaining listeners.
   */
  protected void fireBrowserEvent(Object source, int type, String mimeType) {
    BrowserEvent e = new BrowserEvent(source, type, mimeType);
    Object[] list = listenerList.getListenerList();
    int[] maskLs  = listenerList.getMaskList();
    // Uses the same pair layout as Browser.fireBrowserEvent: odd indices hold listeners and i >> 1
    // indexes the mask list. ALL_EVENTS_MASK (-1) matches every type.
    for (int i = list.length - 1; i>=0; i -= 2) {
      if ((maskLs[ i >> 1] & type) == type
          || maskLs[ i >> 1] == BrowserEvent.ALL_EVENTS_MASK) {
        try {
          if (DEBUG_EVENTS) {
            System.out.println("BROWSER VIEW EVENT: " + type + " = " + e.getTypeString() + ", source: " + source + ", listener: " + list[i]);
          }
          ((BrowserListener)list[i]).browserChanged(e);
        }
        catch(Exception ex) {
          if (DEBUG_EVENTS) {
            System.out.println("BROWSER VIEW EVENT exception for: " + type + " = " + e.getTypeString() + ", source: " + source + ", listener: " + list[i]);
            ex.printStackTrace();
          }
          // Uses the Browser singleton's handler. If no Browser exists yet, getInstance() creates
          // one here; once Browser.exit() has cleared the handler, exceptions are printed instead.
          BrowserErrorHandler handler = Browser.getInstance().getErrorHandler();
          if (handler != null) {
            handler.browserException(ex);
          }
          else {
            ex.printStackTrace();
          }
        }        
      }
    }
  }
  
  /**
   * Each view has its own listener list, separate from the Browser's.
   */
  protected MaskedListenerList listenerList = new MaskedListenerList(); 
  
  /** Installs a popup menu control that is called on different popup events
   * @param control the popup control to be installed
   */
  public void setPopupControl(PopupControl control) {
    this.popupControl = control;
  }

  
  /** Returns the currently registered {@link PopupControl popup control} 
   * @return the currently registered {@link PopupControl popup control} 
   */
  public PopupControl getPopupControl() {
    return popupControl;
  }
  


  /**
   * Sets the Context of the connection.
   * 
   * @param context
   *            the Context representing the connection.
   */
  public abstract void setContext(BrowserContext context);
  
  /**
   * Gets the Context of the connection.
   * 
   * @return Returns a BrowserContext
   */
  public abstract BrowserContext getContext();
  
  /**
   * Gets the Document of the HTML page.
   * 
   * @return Returns a Document
   */
  public abstract Document getDocument();

  /**
   * Gets the Component of the BrowserView: Browser, Window etc.
   * 
   * @return Returns a Component
   */
  public abstract PComponent getComponent();
  
  /**
   * Gets the PApplication of the BrowserView: Application
   * 
   * @return Returns an Application
   */
  public abstract AbstractApp getApplication();

  
  /** 
   * Checks whether this {@link BrowserView browser view} is currently active,
   * i.e. whether it receives the key events
   * 
   * @return if true key events are expected by this component
   */
  public abstract boolean isActive();

  /** 
   * Activates or deactivates this view
   * 
   * @param active if true this component should activate/take the focus
   */
  public abstract void activate(boolean active);


  
  /**
   * Gets the URL string for the current BrowserView
   * 
   * @return Returns the URL.
   */
  public abstract String getURLString();
  
  /**
   * Setting the URL string to current BrowserView
   * 
   * @param url
   *          The URL to load the BrowserView.
   */
  public abstract void setURLString(String url);
  
  
  /**
   * Setting the URL string to the BrowserView.
   * 
   * @param url
   *          The URL to load the BrowserView.
   * @param target
   *          The target in which to load the URL.
   * @return Returns a BrowserView 
   */
  public abstract BrowserView setURLString(String url, String target);

  
  /**
   * Sets the page content to be loaded
   * 
   * @param str
   *          content to be loaded.
   * @param encoding
   *          IANA encoding string.  
   * @param baseUrl
   *          the base URL of the content.
   */
  public abstract void setPageContent(String str, String encoding, String baseUrl);
  
  /**
   * Sets the page to the start page for the BrowserView
   */
  public abstract void home();

  
  /**
   * Indicates whether the URL is loading
   * 
   * @return Returns true if loading false otherwise
   */
  public abstract boolean isLoadingURL();


  /**
   * Stops loading the current page
   */
  public abstract void stopLoading();

  /**
   *  Reloads the current URL
   *
   */
  public abstract void reloadURL();

  /**
   *  Reloads the current URL forcely if specified parameter is <code>true</code>, 
   *  otherwise do not force page reload
   *
   */
  public abstract void reloadURL(boolean forcely);

  /**
   * Returns the current BrowserView status
   * 
   * @return the current BrowserView status
   */
  public abstract String getStatus();

  
  public abstract boolean isSecureZone();
  
  /**
   * Returns the current loading progress.
   * 
   * @return Returns the progress.
   */
  public abstract int getProgress();
  /**
   * Sets the current status to a given one. Could be anything. This is usually
   * used to set temporary status, i.e. not connected with URL
   * loading.
   * 
   * @param status
   *          The status to set.
   */
  public abstract void setStatus(String status);
  

  /**
   * Sets whether the current page is in a secure zone.
   * 
   * @param secureZone
   *          The secure zone flag to set.
   */
  public abstract void setSecureZone(boolean secureZone);
  
  /**
   * Restores status of the BrowserView to last one.
   *
   */
  public abstract void restoreStatus();
  
  /**
   * Gets whether the back or other navigation operations are enabled
   * 
   * @return Returns true if enabled false otherwise.
   */
  public abstract boolean isBackEnabled();


  /**
   * Navigates to a URL at the stack. May or may not indicate(show) a
   * selection.
   */
  public abstract void goBack();

  
  /**
   * Gets whether forward or other navigation operations over the stack are
   * enabled
   * 
   * @return Returns true if enabled false otherwise.
   */
  public abstract boolean isForwardEnabled();

  /**
   * Navigates to a URL at the stack. May or may not indicate(show) a
   * selection.
   */
  public abstract void goForward();


  /**
   * Returns the list of URLs for BACK navigation.
   * 
   * @return Returns an array of URLs.
   */
  public abstract String[] getBackHistory();
  
  /**
   * Returns the list of URLs for FORWARD navigation.
   * 
   * @return Returns an array of URLs.
   */
  public abstract String[] getForwardHistory();
  
  /**
   * Triggers the BrowserViews to re/layout their interfaces this is like
   * marking the layout invalid and requesting revalidate() method
   * The force parameters shows, when true that the view have to be forced to revalidate.
   */
  public abstract void layoutChanged(boolean force);

  /**
   * Gets the Name of the HTML page.
   * 
   * @return Returns a String
   */
  public abstract String getName();
  
  /**
   * Sets the name of the HTML page.
   * 
   * @param name
   *          The name to set.
   */
  public abstract void setName(String name);
  
  /**
   * Gets the title of the HTML page.
   * 
   * @return Returns a String
   */
  public abstract String getTitle();
  
  /**
   * Gets the selected text from the BrowserView
   * 
   * @return Returns the seleced text
   */
  public abstract String getSelectedText();
  
  /**
   * Returns the index of the selected text (among the other text)
   * 
   * @return the index of the selected text (among the other text)
   */
  public abstract int getSelectionIndex();
  
  /**
   * Brings the given TEXT substring in the current viewable scope as a result
   * of a find call.
   * 
   * @param text
   *          The text to find.
   * @param caseSensitive
   *          Whether the search should be case sensitive
   * @param wholeWordsOnly
   *          Whether to search for whole words
   * @param searchForward
   *          Whether to search look forward or backward from the current position
   */
  public abstract void findText(String text, boolean caseSensitive,
      boolean wholeWordsOnly, boolean searchForward);  
  
   /**
   * Gets the scale level of the current document, in percent of the normal
   * size. -1 is the special "fit to width" value.
   * 
   * @return Returns the scale
   */
  public abstract int getScale();
  
  /**
   * Sets the scale of the document, in percent of the normal size.
   * -1 is the special "fit to width" value
   * 
   * @param scale
   *          The scale to set.
   */
  public abstract void setScale(int scale);
  
  /**
   * Returns the scale of the text. 
   * 
   * @return Returns the scale of the text or -1 for "Fit to width"
   */
  public abstract int getTextScale();
  
  /**
   * Sets the textual scale level of the current document, in percent of the
   * normal size. -1 is the special "fit to width" value
   * 
   * @param textScale
   *          the textual scale of the page
   */
  public abstract void setTextScale(int textScale);
  
  /**
   * Gets the current document encoding.
   * 
   * @return Returns an IANA string.
   */
  public abstract String getEncoding() ;
  
  /**
   * Sets the desired encoding to the current document.
   * 
   * @param enc
   *          IANA encoding string
   */
  public abstract void setEncoding(String enc);


  /**
   * Gets the scroll bars visibility.
   * 
   * @return Returns false if the are not visible true otherwise
   */
  public abstract boolean getScrollBarsVisible();
  
  /**
   * Sets the scroll bars visibility.
   * 
   * @param visible
   *            The visibility to set to.
   */
  public abstract void setScrollBarsVisible(boolean visible);

  
  /**
   * Returns size of BrowserView viewable area
   * 
   * @return size of BrowserView viewable area
   */
  public abstract Dimension getViewSize();

  /**
   * Returns size of BrowserView viewport
   * 
   * @return size of BrowserView viewport
   */
  public abstract Dimension getViewPortSize();

  /** Returns the rectangle that surrounds the current selection
   * @return the rectangle that surrounds the current selection
   */
  
  public abstract Rectangle getSelectionRect();
  
  /** Returns the top scroll position of the document
   * @return the top scroll position of the document
   */
  public abstract int getScrollTop();
  
  /** Returns the left scroll position of the document
   * @return the left scroll position of the document
   */
  public abstract int getScrollLeft();
  
  /** Sets the scroll position of the document
   * @param top the top scroll position of the document
   * @param left the left scroll position of the document
   */
  public abstract void scrollTo(int top, int left);
  /**
   * Converts ClassNotFoundException into NoClassDefFoundError so the lazy listener-class lookup
   * can run inside an expression.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
