package com.zalnoren.mbs.impl.handler.base.keepalive;

import com.zalnoren.mbs.impl.handler.base.HttpClient;
import com.zalnoren.mbs.impl.handler.base.MeteredStream;
import com.zalnoren.mbs.impl.handler.base.ProgressData;
import com.zalnoren.mbs.impl.handler.base.ProgressEntry;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that has the property of being able to be kept alive for multiple
 * http requests.
 */
public class KeepAliveStream extends MeteredStream {
	// instance of HttpClient that created this
	HttpClient hc;

	// has this streams inputstream been hurried
	boolean hurried;

	/**
	 * Create a <code>KeepAliveStream</code> object and initialize the hc
	 * associated with this stream.
	 */
	public KeepAliveStream(InputStream is, ProgressEntry te, HttpClient h) {
		super(is, te);
		hc = h;
	}

	/**
	 * Attempt to cache this HttpClient
	 */
	public void close() throws IOException {
		// If the inputstream is closed already, just return.
		if (closed) {
			return;
		}
		boolean notFull = false;
		try {

			// Only a fully read body (count >= expected) leaves the connection at a response
			// boundary, so only then is hc handed back to HttpClient.finished.
			if (expected > count) {
				notFull = true;
			}

			if (!notFull && !closed && !hurried) {
				HttpClient.finished(hc);
			}
		} finally {
			// Runs even if finished() throws, so progress is unregistered and later close() calls
			// return at once.
			ProgressData.pdata.unregister(te);
			closed = true;

			// A fully read keep-alive client's underlying stream stays open because its connection
			// may be reused.
			if (!hc.isKeepAlive() || notFull) {
				in.close();
			}
		}
	}

	public boolean isFull() {
		return (count >= expected);
	}

	/**
	 * we dont support mark/reset
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * we dont support mark/reset
	 */
	public void mark(int limit) {
	}

	/**
	 * we dont support mark/reset
	 */
	public void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	public String toString() {
		return super.toString() + ", bytes=" + count + "/" + expected
				+ ", closed=" + closed + ", hurried=" + hurried + ", hc=" + hc;
	}

	public boolean isClosed() {
		return closed;
	}
}
