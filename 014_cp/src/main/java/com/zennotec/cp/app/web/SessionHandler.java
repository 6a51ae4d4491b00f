package com.zennotec.cp.app.web;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.welnetra.services.webfw.channel.Channel;
import org.welnetra.services.webfw.channel.ChannelException;
import org.welnetra.services.webfw.channel.ChannelServlet;
import org.welnetra.services.wgui.event.WebEvent;

/**
 * The browser sessions of the web access. A session is valid once it has logged in and until it
 * ends. The session of the event being handled is the current session of the thread: subscribe,
 * unsubscribe and send act on its channel.
 */
public class SessionHandler {

    private static final String SESSION_KEY = "com.zennotec.cp.app.web.session";

    /** Session id to its marker, for the logged-in sessions. */
    private static final Hashtable sessions = new Hashtable();

    private static final ThreadLocal currentSession = new ThreadLocal();

    private SessionHandler() {
    }

    /**
     * Marks the session as logged in; it stays valid until it ends.
     */
    public static void sessionLoggedIn(HttpSession session) {
        if (!sessions.containsKey(session.getId())) {
            session.setAttribute(SESSION_KEY, new Marker(session.getId()));
        }
    }

    /**
     * Makes the event's session the current session of the thread.
     *
     * @return true when that session is logged in
     */
    public static boolean isValidSession(WebEvent event) {
        String sessionId = event.getSessionId();
        currentSession.set(sessionId);
        return sessionId != null && sessions.containsKey(sessionId);
    }

    private static Channel currentChannel() {
        String sessionId = (String) currentSession.get();
        return sessionId == null ? null : ChannelServlet.getChannel(sessionId);
    }

    /**
     * Subscribes the channel of the current session to the page (alias with instance).
     */
    public static void subscribeChannel(String alias) {
        Channel channel = currentChannel();
        if (channel != null) {
            channel.subscribe(alias);
        }
    }

    public static void unsubscribeChannel(String alias) {
        Channel channel = currentChannel();
        if (channel != null) {
            channel.unsubscribe(alias);
        }
    }

    /**
     * Sends a script to the browser of the current session.
     */
    public static void sendToChannel(String js) {
        Channel channel = currentChannel();
        if (channel != null) {
            try {
                channel.sendHTMLEvent(js);
                channel.flush();
            } catch (ChannelException e) {
                Logger.error("Failed to send to channel", e);
            }
        }
    }

    /**
     * Keeps the session in the logged-in list while it is bound to it.
     */
    private static class Marker implements HttpSessionBindingListener, java.io.Serializable {

        private final String sessionId;

        Marker(String sessionId) {
            this.sessionId = sessionId;
        }

        public void valueBound(HttpSessionBindingEvent event) {
            sessions.put(sessionId, this);
        }

        public void valueUnbound(HttpSessionBindingEvent event) {
            sessions.remove(sessionId);
        }
    }
}
