package com.zalnoren.mbs.impl.browser.history;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.history.HistoryFactory;
import com.zalnoren.mbs.history.HistorySupport;

/**
 * A Factory for <code>HistorySupport</code> objects.
 * Use this Factory to get a specific HistorySupport object 
 * in order to use a Javascript History object.
 *
 */

public class HistoryFactoryImpl extends HistoryFactory {
    
    TrackVisitedImpl visitedHistory = new TrackVisitedImpl();
    
    /**
     * The one visited-URL tracker is installed in the browser and also registered for event type
     * 32, which is the event it answers by saving its list to file.
     */
    public HistoryFactoryImpl() { 
        Browser browser = Browser.getInstance();
        browser.setTrackVisited(visitedHistory);
        browser.addBrowserListener(visitedHistory, 32);
    }
    
    public HistorySupport getHistorySupport(BrowserView view) {
        return new HistorySupportImpl(view);
    }
    
    /**
     * Disposes this object.
     */
    public void dispose() {
        anInstance = null;
    }
}
