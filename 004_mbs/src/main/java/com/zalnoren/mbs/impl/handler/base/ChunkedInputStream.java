package com.zalnoren.mbs.impl.handler.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Body of a response sent with "Transfer-Encoding: chunked". The constructor reads every chunk
 * and the trailer from the connection, so available() is the whole body length and the
 * connection is left at the start of the next response. The trailer lines are handed to
 * MessageHeader.mergeHeader through getTrailer().
 */
public class ChunkedInputStream extends ByteArrayInputStream {

    private byte[] trailer;

    public ChunkedInputStream(InputStream in) throws IOException {
        super(new byte[0]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] b = new byte[2048];
        int size;
        while ((size = chunkSize(readLine(in))) > 0) {
            while (size > 0) {
                int n = in.read(b, 0, Math.min(size, b.length));
                if (n < 0) {
                    throw new IOException("unexpected end of chunked body");
                }
                body.write(b, 0, n);
                size -= n;
            }
            readLine(in); // CR LF after the chunk data
        }
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            tr.write(line.getBytes("ISO-8859-1"));
            tr.write('\n');
        }
        trailer = tr.toByteArray();
        buf = body.toByteArray();
        count = buf.length;
    }

    /** The trailer header lines, ending at the end of the stream. */
    public InputStream getTrailer() {
        return new ByteArrayInputStream(trailer);
    }

    /** Hex size before any ";extension"; 0 for the last chunk or a missing line. */
    private static int chunkSize(String line) throws IOException {
        if (line == null) {
            return 0;
        }
        int semi = line.indexOf(';');
        try {
            return Integer.parseInt((semi != -1 ? line.substring(0, semi) : line).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad chunk size: " + line);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }
}
