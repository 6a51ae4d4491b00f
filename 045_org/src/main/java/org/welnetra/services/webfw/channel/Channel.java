package org.welnetra.services.webfw.channel;

import java.util.Locale;

/** 
 * Represents a channel object that can be used to deliver HTML events back to the client without refreshing 
 * the whole page.
 * 
 * <p>Every channel should subscribe for a page that it wants to receive events from.
 * 
 * <br>Note: 
 * The implementation of this class should invoke flush() to deliver the events to the browser.
 * 
 * @see ChannelsManager
 * 
 */
public interface Channel {
	
	/** 
	 * Returns the user agent (browser).
	 */
	String getUserAgent();
	
	/** 
	 * Returns the default locale.
	 */
	Locale getLocale();
	
	/** 
	 * Returns array of prefered locales.
	 */
	Locale[] getLocales();
	
	/** 
	 * Returns the remote host of the client.
	 */
	String getRemoteHost();
	
	/** 
	 * Returns a unique ID for this channel.
	 */
	String getChannelID();
	
	/** 
	 * Retrieves objects from the web session.
	 * 
	 * @see javax.servlet.http.HttpSession#getAttribute(String)
	 */
	Object getSessionAttribute(String name);
	
	/**
	 * Returns all subscribed pages for this channel.
	 * 
	 * @return an array of subscribed pages.
	 */
	String[] getSubscribedPages();
	
	/**
	 * Subscribes for the page to the channel.
	 * 
	 * @param pageID the page to subscribe
	 */
	void subscribe(String pageID);

	/**
	 * Unsubscribes from the page with the specific pageID, but leaves other subscribed pages untouched.
	 * @param pageID the page to unsubscribe
	 */
	void unsubscribe(String pageID);	
	
	/**
	 * Unsubscribes this channel from all subscribed pages.
	 */
	void unsubscribeAll();
	
	/** 
	 * Checks whether a specific pageID is subscribed for the channel.
	 */
	boolean isSubscribedFor(String pageID);	
	
	/** 
	 * Sends a JavaScript code to the client.
	 *
	 * @param arg the JavaScript code to send to the browser.
	 * 
	 * @throws ChannelException if an error occurs during the sending of the event. 
	 */
	void sendHTMLEvent(String arg) throws ChannelException;
		
	/** 
	 * Flushes the pending events to the client. 
	 */
	void flush();

}
