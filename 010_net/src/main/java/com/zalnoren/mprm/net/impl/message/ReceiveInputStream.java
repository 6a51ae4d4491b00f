/*
 * Presents one received message's bytes in a shared transport Buffer as an InputStream that ends
 * at a fixed limit position. When a read brings the buffer to the limit, the owning message's
 * finished is called and the buffer is dropped. After that, reads return -1 and available returns
 * 0.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * A specific InputStream that reads data from ByteBuffer. It also let to set position in the buffer to the current position.
 */
public class ReceiveInputStream extends InputStream {

    private ReceivedMessageImpl m;
    private Buffer buff;
    private int limit;

    ReceiveInputStream(ReceivedMessageImpl m, Buffer buff, int limit) {
        this.m = m;
        this.buff = buff;
        this.limit = limit;
    }

    void setPosition(int pos) {
        buff.position(pos);
    }

    public int read() throws IOException {
        if (buff == null) {
            return -1;
        }
        int i = buff.get();
        // Reaching the limit notifies the message once. Clearing buff makes every later call see
        // end of stream.
        if (buff.position() >= limit) {
            m.finished();
            buff = null;
        }
        return i;
    }

    public int read(byte[] b, int offset, int length)
            throws IOException {
        if (buff == null) {
            return -1;
        }
        // Clamps the request so a read never crosses the limit. For example, with limit 100,
        // position 90 and length 30, at most 10 bytes are read.
        if (length > limit - buff.position()) {
            length = limit - buff.position();
        }
        int l = buff.get(b, offset, length);
        if (buff.position() >= limit) {
            m.finished();
            buff = null;
        }
        return l;
    }

    public int available() throws IOException {
        if (buff == null) {
            return 0;
        }
        return limit - buff.position();
    }

    public void close() {
        if (m != null) {
            m.cancel();
        }
    }

    void nullBuffer() {
        buff = null;
    }

    int getLimit() {
        return limit;
    }

    void finished() {
        try {
            if (buff != null) {
                buff.finish();
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }
}
