package com.zalnoren.mbs.impl.handler.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Ordered list of HTTP header lines as key/value pairs. A request line is kept as a key with a
 * null value; a status line as a value with a null key. Keys are compared ignoring case.
 */
public class MessageHeader {

    private String[] keys;
    private String[] values;
    private int nkeys;

    public MessageHeader(int capacity) {
        keys = new String[capacity > 0 ? capacity : 1];
        values = new String[keys.length];
    }

    /**
     * Reads a header block from is: lines up to the first empty line, read byte by byte so that
     * nothing after the block is consumed. Replaces the current contents.
     */
    public synchronized void parseHeader(InputStream is) throws IOException {
        nkeys = 0;
        mergeHeader(is);
    }

    /**
     * Appends the header block read from is to the current contents. A line starting with a space
     * or tab continues the value of the line before it.
     */
    public synchronized void mergeHeader(InputStream is) throws IOException {
        if (is instanceof ChunkedInputStream) {
            is = ((ChunkedInputStream) is).getTrailer();
        }
        String line;
        while ((line = readLine(is)) != null && line.length() > 0) {
            char c = line.charAt(0);
            if ((c == ' ' || c == '\t') && nkeys > 0 && values[nkeys - 1] != null) {
                values[nkeys - 1] = values[nkeys - 1] + ' ' + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            String key = null;
            if (colon > 0 && line.lastIndexOf(' ', colon) == -1) {
                key = line.substring(0, colon).trim();
                line = line.substring(colon + 1);
            }
            add(key, line.trim());
        }
    }

    /** One line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer(80);
        int c;
        while ((c = is.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        if (c == -1 && sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    /** Writes each line ("key: value", a lone key or a lone value) and the closing empty line. */
    public synchronized void print(PrintStream p) {
        for (int i = 0; i < nkeys; i++) {
            if (keys[i] != null) {
                p.print(keys[i] + (values[i] != null ? ": " + values[i] : "") + "\r\n");
            } else if (values[i] != null) {
                p.print(values[i] + "\r\n");
            }
        }
        p.print("\r\n");
        p.flush();
    }

    public synchronized String findValue(String k) {
        for (int i = 0; i < nkeys; i++) {
            if (k == null ? keys[i] == null : k.equalsIgnoreCase(keys[i])) {
                return values[i];
            }
        }
        return null;
    }

    public synchronized String getKey(int n) {
        return n >= 0 && n < nkeys ? keys[n] : null;
    }

    public synchronized String getValue(int n) {
        return n >= 0 && n < nkeys ? values[n] : null;
    }

    public synchronized void add(String k, String v) {
        grow();
        keys[nkeys] = k;
        values[nkeys] = v;
        nkeys++;
    }

    public synchronized void prepend(String k, String v) {
        grow();
        System.arraycopy(keys, 0, keys, 1, nkeys);
        System.arraycopy(values, 0, values, 1, nkeys);
        keys[0] = k;
        values[0] = v;
        nkeys++;
    }

    /** Replaces line i; an index past the end appends. */
    public synchronized void set(int i, String k, String v) {
        if (i >= nkeys) {
            add(k, v);
        } else if (i >= 0) {
            keys[i] = k;
            values[i] = v;
        }
    }

    /** Replaces the value of the first line with key k, or appends one. */
    public synchronized void set(String k, String v) {
        for (int i = 0; i < nkeys; i++) {
            if (k == null ? keys[i] == null : k.equalsIgnoreCase(keys[i])) {
                values[i] = v;
                return;
            }
        }
        add(k, v);
    }

    public synchronized void setIfNotSet(String k, String v) {
        if (findValue(k) == null) {
            add(k, v);
        }
    }

    private void grow() {
        if (nkeys == keys.length) {
            String[] k = new String[nkeys * 2];
            String[] v = new String[nkeys * 2];
            System.arraycopy(keys, 0, k, 0, nkeys);
            System.arraycopy(values, 0, v, 0, nkeys);
            keys = k;
            values = v;
        }
    }
}
