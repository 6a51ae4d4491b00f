/*
 * Limits reads from the wrapped stream to the entry's need and reports the running count to the
 * ProgressEntry after each read. Once the count reaches need or the wrapped stream ends, it marks
 * itself closed, unregisters the entry from ProgressData and closes the wrapped stream. With a
 * null entry, expected is -1 and no limit applies.
 */
package com.zalnoren.mbs.impl.handler.base;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Body stream of a response with a known length (the need of its ProgressEntry). It counts the
 * bytes read into the entry, ends after expected bytes so that nothing of a following response
 * is read, and closes itself there.
 */
public class MeteredStream extends FilterInputStream {

    protected boolean closed;
    protected int expected;
    protected int count;
    protected ProgressEntry te;

    public MeteredStream(InputStream in, ProgressEntry te) {
        super(in);
        this.te = te;
        // need is read once here, so a later change to need does not move the limit; -1 means
        // unlimited.
        expected = te != null ? te.need : -1;
    }

    public int read() throws IOException {
        if (closed || (expected >= 0 && count >= expected)) {
            return -1;
        }
        int c = in.read();
        justRead(c == -1 ? -1 : 1);
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (closed || (expected >= 0 && count >= expected)) {
            return -1;
        }
        // Clamps len so a read never passes the limit: with expected 100, count 96 and len 512, at
        // most 4 bytes are read.
        if (expected >= 0 && len > expected - count) {
            len = expected - count;
        }
        // A result of 0 leaves count unchanged and closes only if the limit was already reached.
        int n = in.read(b, off, len);
        justRead(n);
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;
        byte[] b = new byte[512];
        int r;
        // Skips by reading through read, so skipped bytes are counted, reported and can trigger
        // the close; it stops early when read returns -1 or 0.
        while (skipped < n && (r = read(b, 0, (int) Math.min(b.length, n - skipped))) > 0) {
            skipped += r;
        }
        return skipped;
    }

    public int available() throws IOException {
        if (closed) {
            return 0;
        }
        int a = in.available();
        return expected >= 0 ? Math.min(a, expected - count) : a;
    }

    private void justRead(int n) throws IOException {
        if (n > 0) {
            count += n;
            if (te != null) {
                te.update(count, expected);
            }
        }
        // Closing as soon as the limit is reached releases the entry when the body is complete,
        // without waiting for the caller.
        if (n == -1 || (expected >= 0 && count >= expected)) {
            close();
        }
    }

    public void close() throws IOException {
        // The closed flag makes repeated calls harmless, so the entry is unregistered and the
        // wrapped stream closed only once, although both justRead and callers may call close.
        if (closed) {
            return;
        }
        closed = true;
        ProgressData.pdata.unregister(te);
        in.close();
    }

    public boolean markSupported() {
        return false;
    }
}
