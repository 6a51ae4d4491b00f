/*
 * Buffers page output in a char array and passes it on to the response's writer. That writer is
 * fetched only when buffered text is first written out or on flush, so headers such as the content
 * type can still be set until then. Every print and println variant ends in write(char[], int,
 * int). That method fills the buffer and, when the buffer is full, either flushes it (autoFlush)
 * or fails with an overflow. After close every write fails, while flush and close do nothing.
 */
package com.zalnoren.mbs.services.http.jsp;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The JspWriter of the pages: buffers the page and writes it to the response writer, taken when
 * the first output leaves the buffer (so the page can still set the content type before).
 */
public class JspMagicWriter extends JspWriter {

    /**
     * The separator depends on the running system's line.separator property, and newLine writes it
     * as is.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private ServletResponse response;
    private Writer out;
    private char[] buf;
    private int count;
    private boolean closed;

    public JspMagicWriter(ServletResponse response, int bufferSize, boolean autoFlush) {
        // DEFAULT_BUFFER is mapped to 8192 chars; the base class keeps the size and autoFlush in
        // its own fields.
        super(bufferSize == DEFAULT_BUFFER ? 8192 : bufferSize, autoFlush);
        this.response = response;
        this.buf = new char[Math.max(this.bufferSize, 0)];
    }

    private Writer target() throws IOException {
        // Fetched once and kept; once out is non-null, output may have reached the response, which
        // clear checks.
        if (out == null) out = response.getWriter();
        return out;
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("Stream closed");
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            target().write(buf, 0, count);
            count = 0;
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        ensureOpen();
        // With no buffer, every write goes straight to the response writer.
        if (bufferSize == 0) {
            target().write(cbuf, off, len);
            return;
        }
        while (len > 0) {
            // Example with an 8192-char buffer and 10000 chars written: with autoFlush the first
            // 8192 chars are sent and the remaining 1808 stay buffered; without autoFlush the
            // first 8192 stay buffered and the overflow exception is thrown.
            if (count == buf.length) {
                if (!autoFlush) throw new IOException("JSP buffer overflow");
                flushBuffer();
            }
            int n = Math.min(len, buf.length - count);
            System.arraycopy(cbuf, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    public void write(String s, int off, int len) throws IOException {
        // Copies the slice into a char array, so strings take the same buffering path as char
        // arrays.
        char[] c = new char[len];
        s.getChars(off, off + len, c, 0);
        write(c, 0, len);
    }

    public void newLine() throws IOException {
        write(LINE_SEPARATOR);
    }

    public void print(boolean b) throws IOException {
        write(String.valueOf(b));
    }

    public void print(char c) throws IOException {
        write(String.valueOf(c));
    }

    public void print(int i) throws IOException {
        write(String.valueOf(i));
    }

    public void print(long l) throws IOException {
        write(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        write(String.valueOf(f));
    }

    public void print(double d) throws IOException {
        write(String.valueOf(d));
    }

    public void print(char[] s) throws IOException {
        write(s, 0, s.length);
    }

    public void print(String s) throws IOException {
        // String.valueOf prints a null String as the text null instead of failing.
        write(String.valueOf(s));
    }

    public void print(Object obj) throws IOException {
        write(String.valueOf(obj));
    }

    public void println() throws IOException {
        newLine();
    }

    public void println(boolean x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char x) throws IOException {
        print(x);
        newLine();
    }

    public void println(int x) throws IOException {
        print(x);
        newLine();
    }

    public void println(long x) throws IOException {
        print(x);
        newLine();
    }

    public void println(float x) throws IOException {
        print(x);
        newLine();
    }

    public void println(double x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char[] x) throws IOException {
        print(x);
        newLine();
    }

    public void println(String x) throws IOException {
        print(x);
        newLine();
    }

    public void println(Object x) throws IOException {
        print(x);
        newLine();
    }

    /**
     * @throws IOException when part of the page already left the buffer
     */
    public void clear() throws IOException {
        // Once the response writer has been fetched, even by a flush of an empty buffer, the page
        // may be partly sent, so clearing is refused.
        if (out != null) throw new IOException("JSP buffer already flushed");
        count = 0;
    }

    public void clearBuffer() throws IOException {
        // Discards buffered text even after output has been sent; forward in MagicPageContext uses
        // this.
        count = 0;
    }

    public void flush() throws IOException {
        // After close, flush does nothing, so releasing the page context of a closed writer does
        // not touch the response again.
        if (closed) return;
        flushBuffer();
        // Fetches the response writer even when nothing was buffered, which makes later clear
        // calls fail.
        target().flush();
    }

    public void close() throws IOException {
        if (closed) return;
        flush();
        closed = true;
    }

    public int getRemaining() {
        // Free space left in the buffer; 0 when the writer is unbuffered.
        return buf.length - count;
    }
}
