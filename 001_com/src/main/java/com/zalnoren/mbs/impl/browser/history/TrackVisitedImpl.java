package com.zalnoren.mbs.impl.browser.history;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserListener;
import com.zalnoren.mbs.browser.TrackVisited;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.handler.base.BrowserExternalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>TrackVisited</code> provides the access to the URLs
 * already explored.
 */

public class TrackVisitedImpl implements TrackVisited, BrowserExternalizable, BrowserListener {
    
    /**
     * Static and public, so the system property and setMaxSize change the cap for every instance;
     * lowering it does not trim an existing list, since visitURL drops only one entry per visit.
     */
    public static int SIZE = 50;
    
    private String fileName = "HistoryVisited";
    
    /**
     * Field initializers run before the constructor body, so this capacity uses SIZE before the
     * property is read: 50 * 1.34 + 1 gives about 68.
     */
    private Hashtable visited = new Hashtable(BrowserUtils.round(SIZE * 1.34f + 1));
    /** Keeps the visited urls in the order they are added */
    private Vector tail = new Vector(SIZE);
    
    public TrackVisitedImpl() {
        String property = System.getProperty("browser.history.storage.size");
        if (property != null) {
            try {
                // A non-numeric value is ignored and the previous SIZE kept.
                SIZE = Integer.parseInt(property.toString());
            } catch (Exception e) {}
        }
        File file = getHistoryFile();
        // A missing or unreadable file leaves the list empty, or holding whatever was read before
        // the failure; loaded entries are not trimmed to SIZE.
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            readObject(in);
        } catch (Exception e) {
        } finally {
            if (in != null) try { in.close(); } catch (Exception e) {}
        }
    }
    
    private File getHistoryFile() {
        ConnectionContext connContext = (ConnectionContext) BrowserContext.getDefaultBrowserContext();
        return connContext.getFile(BrowserContext.HISTORY_VISITED_FILE);
    }
    
    /**
     * Checks if the specified URL is visited.
     * @param   url the URL
     * @return	<code>true</code> if the URL is already visited
     * 			otherwise <code>false</code>
     */
    public boolean isVisited(String url) {
        return (visited.get(url) != null);
    }
    
    /**
     * Visits the URL. After this operation <code>isVisited</code>
     * method checked on this URL returns <code>true</code>.
     *
     * @param url the URL to be visited
     */
    public synchronized void visitURL(String url) {
        // A revisited URL keeps its place, so eviction follows the order of first visits.
        if (isVisited(url)) { // already visited
            return;
        }
        if (tail.size() >= SIZE) { // remove 1 element every time
            removeElement();
        }
        visited.put(url, "visited");
        tail.addElement(url);
    }
    
    /**
     * Requires a non-empty list; Vector.elementAt(0) throws on an empty one.
     */
    public void removeElement() {
        String str = (String) tail.elementAt(0);
        tail.removeElementAt(0);
        visited.remove(str);
    }
    
    /**
     * Provides the access to the list of the last browsed pages,
     * with possibility of visit interactivity.
     * @return the History Browser Page
     */
    public synchronized String getContentAsHTML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<TABLE border='1'>");
        sb.append("<tr><td class='nameh'><strong>N</strong></td>");
        sb.append("<td class='nameh'><strong>URL</strong></td>");
        
        for (int i = 0; i < tail.size(); i++) {
            // Escaped because each URL goes into both the href attribute and the link text.
            String str = escapeHtml((String) tail.elementAt(i));
            sb.append("<TR>");
            sb.append(
                "<td class='name'>").append(
                i + 1).append("</td>");
            sb.append("<TD class='address' width=100%><a href='").append(str)
            .append("'>").append(str).append("</a></TD>");
            sb.append("</TR>");
        }
        sb.append("</TABLE>");
        return sb.toString();
    }
    
    /** Escapes characters with special meaning in HTML text and attributes. */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&#39;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * De-serializes the <code>TrackVisited</code> data from its stream.
     * @param in from where the data is read
     */
    public void readObject(DataInputStream in) throws Exception {
        try {
            // Format: an int count, then that many modified-UTF-8 strings, as writeObject
            // produces.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String str = in.readUTF();
                visited.put(str, "visited");
                tail.addElement(str);
            }
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Serializes the <code>TrackVisited</code> data to its stream.
     * @param out where the data is written
     */
    public void writeObject(DataOutputStream out) throws Exception {
        int size = tail.size();
        out.writeInt(size); // 4 bytes
        for (int i = 0; i < size; i++) {
            // writeUTF fails for a string over 65535 encoded bytes; browserChanged then deletes
            // the partly written file.
            out.writeUTF((String) tail.elementAt(i));
        }
    }

    public void browserChanged(BrowserEvent event) {
        if (event.getType() == BrowserEvent.APPLICATION_CLOSING) {
            File file = getHistoryFile();
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new FileOutputStream(file));
                writeObject(out);
                out.close();
                out = null;
            }

            catch (Exception e) {
                if (out != null) try { out.close(); } catch (Exception ex) {}
                // Removes a possibly truncated file, so the next start begins with an empty list.
                file.delete();
            }
        }

    }

    public void removeTrackVisited() {
        visited.clear();
        tail.removeAllElements();
    }

    /**
     * Returns the live Vector itself; changes made through it bypass the visited table.
     */
    public Vector getVisitedList() {
        return tail;
    }

    /**
     * The given Vector becomes the list itself; the lookup table is rebuilt from it, with no
     * trimming to SIZE.
     */
    public void setVisitedList(Vector list) {
        visited.clear();
        tail = list;
        for (int i = 0, size = tail.size(); i < size; i++) {
            visited.put(tail.elementAt(i), "visited");
        }
    }
    
    public int getMaxSize() {
        return SIZE;
    }

    public void setMaxSize(int size) {
        SIZE = size;
    }
}
