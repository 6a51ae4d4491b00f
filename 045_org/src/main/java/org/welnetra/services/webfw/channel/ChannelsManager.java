package org.welnetra.services.webfw.channel;

import java.util.Enumeration;
import java.util.Vector;

/** 
 * Provides the ability to work with subscribed channels.
 *
 */
public abstract class ChannelsManager {

	/**
	 * Session attribute name under which a Channel is stored. ChannelHelper reads it and removes
	 * it under this key.
	 */
	public static final String CHANNEL_SESSION_KEY = "channel";
    
    /**
     * Shared list of Channel objects. getSubscribedChannels locks on this list while it scans it.
     */
    protected abstract Vector getChannels();
   /**
     * Returns an enumeration of all channels subscribed to the given page.
     * 
     * @param pageID the page object.
     */
    public Enumeration getSubscribedChannels(String pageID) {
        Vector channels = getChannels();
        Vector ret = new Vector(channels.size());
        // Holding the list's lock keeps the size and element reads consistent. Events are sent
        // from the copy after the lock is released. If the same channel appears twice, it is added
        // once, so it gets each event only once.
        synchronized (channels) {
            int size = channels.size();
            for (int i = 0; i < size; i++) {
                Channel ch = (Channel) channels.elementAt(i);
                if (ch.isSubscribedFor(pageID) && !ret.contains(ch)) {
                    ret.addElement(ch);
                }
            }
        }
        return ret.elements();
    }

	/**
	 * Returns the alias of the channel servlet.
	 */
	public abstract String getChannelServletAlias();

    /** 
     * Fires event that will be sent to all channels subscribed for the pageObject, but will not flush them.
     * 
     * @param pageID the page object.
     * @param arg the arguments.
     * 
     * @throws ChannelException if an error occurs during send process.
     */
	public void sendHTMLEvent(String pageID, String arg) throws ChannelException {
        sendToChannels(pageID, arg, false);
	}

    /** 
     * Fires an event for all subscribed channels and optionally flushes the content.
     * 
     * @param pageID the page object.
     * @param arg the arguments.
     * 
     * @param flush true if the channel should be flushed. The flush is shortcut for calling {@link Channel#flush() Channel.flush()} for all subscribed channels.
     * 
     * @throws ChannelException if an error occurs during the send process.
     */
    public void sendToChannels(String pageID, String arg, boolean flush) throws ChannelException {
        // The first ChannelException stops the loop, and the channels after it in the enumeration
        // get nothing.
        Enumeration e = getSubscribedChannels(pageID);
        while (e != null && e.hasMoreElements()) {
            Channel channel = (Channel) e.nextElement();
            channel.sendHTMLEvent(arg);
            if (flush) {
                channel.flush();
            }
        }
    }

    /**
     * Sends HTML code to the first channel object that has the given ID and is subscribed for the given page ID.
     * 
     * @param channelId the channel's ID, obtained with a call to {@link Channel#getChannelID()}.
     * @param pageID the page object, or <b>null</b> for any page.
     * @param arg  the arguments.
     * @param flush true if the channel should be flushed.
     * @throws ChannelException if the transmission is not successful.
     */
    public void sendToChannel(String channelId, String pageID, String arg, boolean flush) throws ChannelException {
        Vector channels = getChannels();
        if (channels != null) {
            channels = (Vector) channels.clone();
            int size = channels.size();
            for (int i = 0; i < size; i++) {
                Channel channel = (Channel) channels.elementAt(i);
                // A null pageID matches any page. Only the first channel that matches gets the
                // event. getChannelID must not return null here, because equals is called on its
                // result.
                if (channel.getChannelID().equals(channelId) && (pageID == null || channel.isSubscribedFor(pageID))) {
                    channel.sendHTMLEvent(arg);
                    if (flush) {
                        channel.flush();
                    }
                    break; 
                }                   
            }
        }                     
    }
    
    /**
     * Sends the passed arguments for the pageID to all channels, except the channels with the given ID.
     * 
     * @param channelId States the id of the channel that will not receive the message, obtained with a call to {@link Channel#getChannelID()}.
     * @param pageID the page object, or <b>null</b> for any page.
     * @param arg  the arguments to be send.
     * @param flush true if the channels should be flushed.
     * @throws ChannelException if the transmission is not successful.
     */
    public void sendToChannelsExcept(String channelId, String pageID, String arg, boolean flush) throws ChannelException {
        Vector channels = getChannels();
        if (channels != null) {
            channels = (Vector) channels.clone();
            int size = channels.size();
            for (int i = 0; i < size; i++) {
                Channel channel = (Channel) channels.elementAt(i);
                // Every channel subscribed for the page (or every channel when pageID is null)
                // gets the event, except those whose ID equals channelId.
                if (!channel.getChannelID().equals(channelId) && (pageID == null || channel.isSubscribedFor(pageID))) {
                    channel.sendHTMLEvent(arg);
                    if (flush) {
                        channel.flush();
                    }
                }                   
            }
        }                     
    }
}
