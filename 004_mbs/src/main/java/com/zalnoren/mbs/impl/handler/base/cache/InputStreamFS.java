package com.zalnoren.mbs.impl.handler.base.cache;

import com.zalnoren.mbs.handler.ConnectionContext;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Response body that is written to the entity file of its cache node while it is read. At the
 * end of the body (length bytes, or the end of the stream when the length is unknown) the node
 * is marked loaded. A body closed before its end stays on disk unloaded, so that the next request
 * resumes it with a range request. The file is written only while this stream holds the node's
 * lock.
 */
public class InputStreamFS extends FilterInputStream {

    private final CacheNodeImpl cn;
    private final int length;
    private final ConnectionContext context;
    private OutputStream out;
    private int count;

    public InputStreamFS(InputStream in, CacheNodeImpl cn, int length, ConnectionContext context)
            throws IOException {
        super(in);
        this.cn = cn;
        this.length = length;
        this.context = context;
        if (!cn.isLock()) {
            cn.setLock(true);
            out = new BufferedOutputStream(new FileOutputStream(cn.getEntityFile()));
        }
    }

    public int read() throws IOException {
        int c = in.read();
        if (c == -1) {
            finish();
        } else {
            write(new byte[] {(byte) c}, 0, 1);
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n == -1) {
            finish();
        } else {
            write(b, off, n);
        }
        return n;
    }

    private void write(byte[] b, int off, int n) throws IOException {
        count += n;
        if (out != null) {
            out.write(b, off, n);
            if (length >= 0 && count >= length) {
                finish();
            }
        }
    }

    /** Closes the file and marks the node loaded when the whole body was read. */
    private void finish() throws IOException {
        if (out != null) {
            closeOut();
            if (length < 0 || count >= length) {
                context.getCacheSupport().setLoaded(cn);
            }
        }
    }

    private void closeOut() throws IOException {
        OutputStream o = out;
        out = null;
        o.close();
        cn.setLock(false);
    }

    public void close() throws IOException {
        if (out != null) {
            closeOut();
        }
        in.close();
    }

    public boolean markSupported() {
        return false;
    }
}
