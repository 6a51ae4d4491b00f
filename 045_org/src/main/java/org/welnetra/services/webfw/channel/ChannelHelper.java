package org.welnetra.services.webfw.channel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** 
 * Helps getting a Channel instance from a HttpServlet request.
 */
public class ChannelHelper {

	private ChannelHelper() {}
	
	/**
	 * Returns a channel instance from a http session safely.
	 * @param session a http session where to search for the channel.
	 * @return a channel instance if there is a valid channel saved in the session, 
	 * 		null otherwise. An invalid channel is removed from the session.
	 */
	public static Channel safeGetChannel(HttpSession session) {
		if (session == null) {
			return null;
		}
		Channel channel = null;

		Object obj = session.getAttribute(ChannelsManager.CHANNEL_SESSION_KEY);
		if (obj instanceof Channel) {
			channel = (Channel)obj;
		}

		// If getChannelID throws IllegalStateException, the channel counts as no longer valid. It
		// is removed from the session so later lookups do not find it again.
		if (channel != null) {
			try {
				channel.getChannelID();
			}
			catch (IllegalStateException e) {
				channel = null;
				session.removeAttribute(ChannelsManager.CHANNEL_SESSION_KEY);
			}
		}	
		return channel;
	}	
		
	/**
	 * Returns the channel of the request's session, waiting on the session for one if there is none yet.
	 * 
	 * @param req the HttpServletRequest object that contains the request the servlet's service method was called.
	 * @param millis milliseconds to wait for a channel, 
	 *               0 if you want to wait until notified (no timeout).
	 * @return a Channel instance from the session if exists, else the channel found after waiting, or null.
	 */
	public static Channel getChannel(HttpServletRequest req, int millis) {
		Channel channel = null;
		HttpSession session = req.getSession();
		channel = safeGetChannel(session);
		if (channel == null) {
			// Waits on the session object itself, so code that stores a channel must notify on
			// that same session. A timeout or an interrupt falls through to a second lookup, which
			// may still return null.
			synchronized (session) {
				if (safeGetChannel(session) == null) {
					try {
						session.wait(millis);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				channel = safeGetChannel(session);
			}
		}
		return channel;
	}
}
