package org.welnetra.services.webfw.channel;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The channel of one browser session, held open by {@link ChannelServlet}. Sent events are kept
 * until flush hands them to the servlet thread that writes them to the open response.
 */
class HttpChannel implements Channel {

    private final String id;
    private final String userAgent;
    private final String remoteHost;
    private final Locale[] locales;
    private final HttpSession session;
    private final Vector pages = new Vector(2);
    private final StringBuffer pending = new StringBuffer();
    private boolean flushed = false;
    private boolean closed = false;

    HttpChannel(HttpServletRequest req, HttpSession session) {
        this.session = session;
        this.id = session.getId();
        this.userAgent = req.getHeader("User-Agent");
        this.remoteHost = req.getRemoteHost();
        Vector v = new Vector(2);
        for (Enumeration e = req.getLocales(); e != null && e.hasMoreElements();) {
            v.addElement(e.nextElement());
        }
        if (v.isEmpty()) v.addElement(Locale.getDefault());
        this.locales = (Locale[]) v.toArray(new Locale[v.size()]);
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Locale getLocale() {
        return locales[0];
    }

    public Locale[] getLocales() {
        return locales;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * The channel id is the id of its session.
     *
     * @throws IllegalStateException once the channel is closed
     */
    public String getChannelID() {
        if (closed) throw new IllegalStateException("channel closed");
        return id;
    }

    public Object getSessionAttribute(String name) {
        return session.getAttribute(name);
    }

    public String[] getSubscribedPages() {
        synchronized (pages) {
            return (String[]) pages.toArray(new String[pages.size()]);
        }
    }

    public void subscribe(String pageID) {
        synchronized (pages) {
            if (!pages.contains(pageID)) pages.addElement(pageID);
        }
    }

    public void unsubscribe(String pageID) {
        pages.removeElement(pageID);
    }

    public void unsubscribeAll() {
        pages.removeAllElements();
    }

    public boolean isSubscribedFor(String pageID) {
        return pages.contains(pageID);
    }

    public synchronized void sendHTMLEvent(String arg) throws ChannelException {
        if (closed) throw new ChannelException("Channel " + id + " is closed");
        pending.append(arg);
    }

    public synchronized void flush() {
        flushed = true;
        notifyAll();
    }

    /**
     * Waits until events are flushed or the channel closes, at most millis.
     *
     * @return the flushed events, "" on timeout, null once closed
     */
    synchronized String take(long millis) throws InterruptedException {
        if (!flushed && !closed) wait(millis);
        if (closed) return null;
        if (!flushed) return "";
        flushed = false;
        String s = pending.toString();
        pending.setLength(0);
        return s;
    }

    synchronized void close() {
        closed = true;
        pages.removeAllElements();
        notifyAll();
    }

    boolean isClosed() {
        return closed;
    }
}
