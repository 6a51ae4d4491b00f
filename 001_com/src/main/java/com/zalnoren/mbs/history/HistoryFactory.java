package com.zalnoren.mbs.history;

import com.zalnoren.mbs.browser.BrowserView;

/**
 * This class (unlike HistoryService) offers the possibility to use any type history support for Plugin instance. 
 * Plugin is not history-aware by default.
 * Each plugin instance can have different SupportedHistory for two cases:
 * <li>Context dependent history - can be used an instance of different History, useful for cases
 * like maintaining different History for each OBEX session ; even such support can reuse more global
 * support.
 * <li>Original Request dependent history - OriginalRequest is defined in case when Plugin is used to 
 * handle a different Url (different from the one which is initially elaborated); if top - level Plugin 
 * decide to pass the call to a inner - level Plugin it could clarify the new request Url, but it can 
 * keep in mind also the initial user - initiated request, that shall be valid target for History Support
 */
public abstract class HistoryFactory {
	/**
	 * Holds the most recently constructed factory; each new subclass instance replaces the
	 * previous one.
	 */
	protected static HistoryFactory anInstance = null;

	protected HistoryFactory() {
		anInstance=this;
	}

	/**
	 * Returns null until some subclass has been constructed.
	 */
	public static synchronized HistoryFactory getInstance (){
		return anInstance;
	}

    public abstract HistorySupport getHistorySupport(BrowserView browserView);
    
    
   
}
