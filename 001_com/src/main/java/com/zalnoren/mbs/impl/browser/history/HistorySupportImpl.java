package com.zalnoren.mbs.impl.browser.history;

import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.history.HistorySupport;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.WindowParam;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * <code>HistorySupportImpl</code> represents the access to the URLs visited
 * in the browser. The implementation of <code>HistorySupport</code>
 * interface.
 *
 */

public class HistorySupportImpl extends JSGenericObject implements HistorySupport {
    
    /**
     * Entries 0..size-1 are filled and index runs 0..size; index == size means the page on screen
     * is not stored yet.
     */
    private WindowParam[] history;
    private int index = 0;
    private int size = 0;
    private static final int COUNT = 50;
    
    private BrowserViewImpl topBrowserView;
    
    private int windowHash;
    
    private int numberOfRemoveHistoryNodes = 10;
    
    // hashes of the JS method names: go, forward, back, item
    public static int[] jsaMethods = 
        {3304, -677145915, 3015911, 3242771};
    public static String className = "History";
    
    /**
     * Represents the initial state of the history.
     * <code>BrowserViewImpl</code> is for determine whether
     * the BrowserView is the Top BrowserView.
     */
    public HistorySupportImpl(BrowserView browserView) {
        this.topBrowserView = (BrowserViewImpl) browserView;
        history = new WindowParam[COUNT];
        // Keeps the eviction step at least one, so a full array always frees a slot.
        if (numberOfRemoveHistoryNodes < 1) {
            numberOfRemoveHistoryNodes = 1;
        }
    }
    
    public void addRequestHash(int hash) {
        this.windowHash = hash;
    }
    
    public int getRequestHash() {
        return windowHash;
    }
    
    /**
     * Stores the current page only for the hash set by addRequestHash; add then resets windowHash
     * to -1, so one request is stored once.
     */
    public synchronized void acceptHash(int hash) {
        if (windowHash == hash) {
            WindowParam wp = topBrowserView.getCurrentWindowParam();
            if (wp.url != null) {
                add(wp);
            }
        }
    }
    
    /**
     * When all COUNT slots are used, the oldest step entries are disposed and the rest shifted
     * down: 50 entries with a step of 10 leave 40, and index becomes 40.
     */
    private void add(WindowParam windowParam) {
        if (index == COUNT) { // remove first 10 elements
            for (int i = 0; i < numberOfRemoveHistoryNodes; i++) {
                history[i].dispose();
            }
            System.arraycopy(history, numberOfRemoveHistoryNodes,
                             history, 0, COUNT - numberOfRemoveHistoryNodes);
            // After the shift, the last step slots still hold second references to moved entries;
            // the loop below nulls them up to the old size.
            index -= numberOfRemoveHistoryNodes;
            // clear
            for (int i = index; i < size; i++) {
                history[i] = null;
            }
        }
        history[index++] = windowParam;
        // Appending drops any forward entries and leaves index == size.
        size = index;
        windowHash = -1;
    }
    
    /**
     * Gets a value indicating whether there is an URL earlier
     * in the history list.
     * @return	true if there is an URL before the current item
     * 			in the history; otherwise false
     */
    public boolean canGoBack() {
        return index > 0;
    }
    
    public static void back(Context cx, Scriptable thisObj, Object[] args,
                            Function funObj) {
        ((HistorySupportImpl) thisObj).back();
    }
    
    /**
     * Loads the most recently viewed URL before the current item
     * in the history.
     */
    public synchronized void back() {
        if (canGoBack()) {
            go(- 1);
        }
    }
    
    /**
     * Gets a value indicating whether there is an URL later
     * in the history list.
     * @return	true if there is an URL after the current item
     * 			in the history; otherwise false
     */
    public synchronized boolean canGoForward() {
        // False when index == size, because no stored entry follows.
        return (index + 1) > 0 && (index + 1) < size;
    }
    
    public static void forward(Context cx, Scriptable thisObj, Object[] args,
                               Function funObj) {
        ((HistorySupportImpl) thisObj).forward();
    }
    
    /**
     * Loads the next URL in the history.
     */
    public synchronized void forward() {
        if (canGoForward()) {
            go(1);
        }
    }
    
    
    /**
     * Gets the URL of the current entry in the history.
     */
    public String getCurrent() {
        // When index == size the current page is not in the array, so the view's own URL is
        // returned.
        if (index >= 0 && index < size) {
            return history[index].url.toString();
        }
        return topBrowserView.getURLString();
    }
    
    /**
     * Gets the URL of the next entry in the history.
     */
    public synchronized Object getNext() {
        if (canGoForward()) {
            return history[index + 1].url.toString();
        }
        return Scriptable.NOT_FOUND;
    }
    
    /**
     * Gets the URL of the previous entry in the history.
     */
    public synchronized Object getPrevious() {
        if (index > 0) {
            return history[index - 1].url.toString();
        }
        return Scriptable.NOT_FOUND;
    }
    
    /**
     * Out-of-range positions give NOT_FOUND; JSObject turns that into null.
     */
    public synchronized Object item(int i) {
        if (i >= 0 && i < size)
            return history[i].url.toString();
        return Scriptable.NOT_FOUND;
    }
    
    /**
     * Gets the number of elements in the history.
     */
    public int getLength() {
        return size;
    }
    
    /**
     * Script entry point. Numbers are truncated by intValue, other arguments are passed on as
     * strings, and a call without arguments does nothing.
     */
    public static void go(Context cx, Scriptable thisObj, Object[] args,
                          Function funObj) {
        HistorySupportImpl his = (HistorySupportImpl) thisObj;
        int i = - 1;
        if (args.length > ++ i) {
            Object arg0 = args[i];
            if (arg0 instanceof Number) {
                his.go(((Number) arg0).intValue());
            } else {
                his.go((String) arg0);
            }
        }
    }
    
    /**
     * Goes to the specified offset in a history object.
     */
    public synchronized void go(int delta) {
        // Before moving back, the live page is stored. At index == size it is appended, or, when
        // full, added through add, which evicts one step and shifts the target down by the same
        // amount: index=size=50, go(-3) gives n=47, add stores the page at 40, so n becomes 37. A
        // delta of 0 does nothing.
        if (delta < 0) {
            int n = index - (-delta);
            // A target among the entries that add would evict counts as out of range.
            if (n >= 0 && (index < COUNT || n >= numberOfRemoveHistoryNodes)) {
                WindowParam wp = topBrowserView.getCurrentWindowParam();
                if (index == size) {
                    if (size == COUNT) {
                        add(wp);
                        n -= numberOfRemoveHistoryNodes;
                    } else {
                        size ++;
                        history[index] = wp;
                    }
                } else {
                    if (history[index].equalsWithChildren(wp)) {
                        history[index] = wp;
                    }
                }
                index = n;
                // Marks the direction of the move on the target entry before navigating to it.
                history[n].isBackward = true;
                topBrowserView.goToHistoryNode(history[n]);
            }
        } else if (delta > 0) {
            int n = index + delta;
            // Since delta > 0, n < size implies index < size, so history[index] below is never
            // null.
            if (n < size) {
                WindowParam wp = topBrowserView.getCurrentWindowParam();
                if (history[index].equalsWithChildren(wp)) {
                    history[index] = wp;
                }
                index = n;
                history[n].isBackward = false;
                topBrowserView.goToHistoryNode(history[n]);
            }
        }
    }
    
    /**
     * Going to a history entry by name is not supported; does nothing.
     */
    public synchronized void go(String locationAbr) {
    }
    
    public String toString() {
        // Null only when built by the no-arg constructor.
        if (history == null) {
            return super.toString();
        }
        StringBuffer sb = new StringBuffer();
        sb.append("size=").append(size).append(
            " : index=").append(
            index).append("[");
        for (int i = 0; i < size; i++) {
            sb.append(history[i].url).append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Gets the name of the implemented class 'History'.
     * @return	Returns a string that contains the name of the implemented
     *        	class 'History'.
     */
    public String getClassName() {
        return className;
    }
    
    public HistorySupportImpl() {
    }
    
    /**
     * Property names are matched by their JSConstants.jsHash value; unmatched names fall through
     * to the superclass.
     */
    public Object get(String name, Scriptable start) {
        Object result;
        switch (JSConstants.jsHash(name)) {
            case -1106363674: // "length"
                result = new Integer(getLength());
                break;
            case 1126940025: // "current"
                result = getCurrent();
                break;
            case 3377907: // "next"
                result = getNext();
                break;
            case -1273775369: // "previous"
                result = getPrevious();
                break;
            default:
                result = super.get(name, start);
        }
        return result;
    }
    
    /**
     * Must list the same hashes as get, so these four properties are reported as present.
     */
    public boolean has(String name, Scriptable start) {
        int hash = JSConstants.jsHash(name);
        return hash == -1106363674
               || hash == 1126940025
               || hash == -1273775369
               || hash == 3377907
               || super.has(name, start);
    }
    
}
