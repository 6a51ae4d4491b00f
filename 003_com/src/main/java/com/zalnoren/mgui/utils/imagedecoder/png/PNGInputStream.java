/*
 * Reads the payloads of consecutive IDAT chunks as one continuous stream, capping each read at the
 * bytes left in the current chunk. When a chunk is used up, it reads past the previous CRC and the
 * next header, continuing only if that chunk is IDAT and otherwise resetting to before the header.
 * Closing leaves the wrapped stream open.
 */
package com.zalnoren.mgui.utils.imagedecoder.png;

import com.zalnoren.mgui.utils.StreamUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PNGInputStream extends FilterInputStream {

    /**
     * Unread payload bytes of the current chunk, seeded from the owner's chunk length.
     */
    private int bytesLeft;
	private int marked;
	private PngLoader owner;


	public PNGInputStream(InputStream in, PngLoader owner) {
		super(in);
		this.owner = owner;
		this.bytesLeft = this.owner.chunkLength;
	}
	
	public final int read() throws IOException {
		if (bytesLeft > 0) {
			int ret = in.read();
			if(ret != -1) {
				bytesLeft--;
			}
			return ret;
		} else if(checkForIDAT()) {
			return read();
		}
		return -1;
	}

	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	
	public final int read(byte[] b, int off, int len) throws IOException {
		if (bytesLeft > 0) {
			int mlen = (len > bytesLeft)? bytesLeft : len;
			int ret = in.read(b, off, mlen);
			if (ret > 0) {
				bytesLeft -= ret;
			}
			return ret;
		} else if(checkForIDAT()) {
			return read(b, off, len);
		}
		return -1;
	}

	private boolean checkForIDAT() {
		// Twelve bytes cover the CRC, length and type, so reset can undo the whole peek.
		in.mark(12);
		try {
			// skip the CRC of the previous chunk, then read length and type
			StreamUtils.readInt(in, false);
			int length = StreamUtils.readInt(in, false);			
			// chunk type "IDAT"
			if(StreamUtils.readInt(in, false) == 1229209940) {
				bytesLeft = length;
				return true;
			}
			in.reset();
		} catch (IOException e) {
			//do nothing
		}
		return false;
	}
 

	public final long skip(long n) throws IOException {
		// Skips only within the current chunk; with no bytes left it skips nothing.
		long mn = (n > bytesLeft)? bytesLeft : n;
		long ret = in.skip(mn);
		if (ret > 0) {
			bytesLeft -= ret;
		}
		return ret;
	}

	public final int available() throws IOException {
		int ret = in.available();
		return (ret > bytesLeft)? bytesLeft : ret;
	}

	public final void close() throws IOException {
		// discard
	}

	public final void mark(int readlimit) {
		marked = bytesLeft;
		in.mark(readlimit);
	}

	public final void reset() throws IOException {
		in.reset();
		bytesLeft = marked;
	}
}
