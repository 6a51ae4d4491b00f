package org.welnetra.services.webfw.channel;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Opens the channel of the requesting session and keeps the response open, writing the events
 * sent to the channel as they are flushed (a hidden frame of the page runs them). A session has
 * one channel; a new request replaces the old one and takes over its subscriptions.
 */
public class ChannelServlet extends HttpServlet {

    /** Every open channel. */
    static final Vector CHANNELS = new Vector();

    private static String alias = null;

    /** Idle time after which a blank is written, to find connections the browser closed. */
    private static final long KEEP_ALIVE = Long.getLong("mbs.webfw.channel.keepalive", 20000L).longValue();

    private static final ChannelsManager MANAGER = new ChannelsManager() {
        protected Vector getChannels() {
            return CHANNELS;
        }

        public String getChannelServletAlias() {
            return alias;
        }
    };

    public ChannelServlet(String alias) {
        ChannelServlet.alias = alias;
    }

    /**
     * @return the manager of the channels opened through this servlet
     */
    public static ChannelsManager getChannelsManager() {
        return MANAGER;
    }

    /**
     * @return the open channel with the given id (a session id), or null
     */
    public static Channel getChannel(String channelId) {
        synchronized (CHANNELS) {
            for (int i = 0; i < CHANNELS.size(); i++) {
                HttpChannel ch = (HttpChannel) CHANNELS.elementAt(i);
                if (!ch.isClosed() && channelId != null && channelId.equals(ch.getChannelID())) return ch;
            }
        }
        return null;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        HttpSession session = req.getSession(true);
        HttpChannel channel = new HttpChannel(req, session);
        synchronized (CHANNELS) {
            HttpChannel old = (HttpChannel) getChannel(channel.getChannelID());
            if (old != null) {
                String[] pages = old.getSubscribedPages();
                for (int i = 0; i < pages.length; i++) channel.subscribe(pages[i]);
                CHANNELS.removeElement(old);
                old.close();
            }
            CHANNELS.addElement(channel);
        }
        session.setAttribute(ChannelsManager.CHANNEL_SESSION_KEY, channel);
        synchronized (session) {
            session.notifyAll();
        }

        res.setContentType("text/html;charset=UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        PrintWriter out = res.getWriter();
        // some browsers run a streamed page only after its first kilobyte
        StringBuffer start = new StringBuffer("<html><body>");
        for (int i = 0; i < 1024; i++) start.append(' ');
        out.print(start.append('\n'));
        out.flush();
        res.flushBuffer();
        try {
            String events;
            while ((events = channel.take(KEEP_ALIVE)) != null) {
                out.print(events.length() > 0 ? events : " ");
                out.flush();
                if (out.checkError()) break;
            }
        } catch (InterruptedException e) {
        } finally {
            CHANNELS.removeElement(channel);
            channel.close();
            try {
                if (session.getAttribute(ChannelsManager.CHANNEL_SESSION_KEY) == channel)
                    session.removeAttribute(ChannelsManager.CHANNEL_SESSION_KEY);
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Closes every open channel, so the waiting requests end.
     */
    public void destroy() {
        synchronized (CHANNELS) {
            for (int i = 0; i < CHANNELS.size(); i++) ((HttpChannel) CHANNELS.elementAt(i)).close();
            CHANNELS.removeAllElements();
        }
    }
}
