package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.BasicBuffer;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

/**
 * Represents a buffer.
 * Whether this is used for sending or receiving is set during construction.
 */
public class TcpPacket
extends BasicBuffer {
	
	/*
	 *  Packet format
	 *
	 *   byte(1)      unsigned short(2)   data
	 *  packet type   packet length
	 */
	
	public static final int HEADER_TYPE_LEN = 1;
	/**
	 * The length field follows the type byte. That gives a 5-byte header in version 1 and a 3-byte
	 * header in version 2.
	 */
	public static final int HEADER_LENGTH_OFFSET = HEADER_TYPE_LEN;
	
	public static final int HEADER_LENGTH_LEN_V1 = 4; //for compatibility with version 1.
	public static final int HEADER_LENGTH_LEN_V2 = 2;
	
	public static final int HEADER_LEN_V1 = HEADER_TYPE_LEN + HEADER_LENGTH_LEN_V1;
	public static final int HEADER_LEN_V2 = HEADER_TYPE_LEN + HEADER_LENGTH_LEN_V2;
	
	/*
	 * Packet types
	 */
	public static final byte TYPE_DATA = 1;
	public static final byte TYPE_PING = 2;
	public static final byte TYPE_PONG = 3;
	
	/**
	 * Constructor.<p>
	 * The data payload starts at the beginning of the byte array.
	 * @param b the buffer
	 * @param len the length of the payload
	 * @param connection the connection
	 * @param isOutgoing whether the buffer is to be used for sending
	 */
	public TcpPacket(byte[] b, int len, TcpConnection connection,
					 boolean isOutgoing) {
		this(b, 0, len, connection, isOutgoing);
	}
	
	/**
	 * Constructor.<p>
	 * @param b the buffer
	 * @param pos the start position in the buffer to use for data payload
	 * @param len the length of the payload
	 * @param connection the connection
	 * @param isOutgoing whether the buffer is to be used for sending
	 */
	public TcpPacket(byte[] b, int pos, int len,
			TcpConnection connection,
			boolean isOutgoing) {
		super(b, pos, len);
		this.connection = connection;
		this.outgoing = isOutgoing;
	}

	public final TcpConnection connection; 
	public final boolean outgoing;

	/**
	 * Finishes the buffer and, if outgoing and not empty, sends it.
	 * @exception IOException when the underlaying connection has been closed
	 * while not finished
	 */
	public void finish()
	throws IOException {
		// The lock only makes sure a packet is finished once. Sending happens outside it.
		synchronized(this) {
			if (finished()) {
				return;
			}
			super.finish();
		}
		// Only outgoing packets with payload are sent. Empty or incoming packets just return their
		// buffer to the pool.
		if (outgoing && consumed() > 0) {
			try {
				connection.sendData(this);
			} catch(IOException e) {
				//the disposed was not called
				releaseByteBuffer();
				throw e;
			}
		} else {
			releaseByteBuffer();
		}
	}
	
	/**
	 * Replaces the content from the specified buffer */
	public synchronized void replace(Buffer buffer) throws IOException {
		if (finished()) {
			//disposed
			return;
		}
		TcpPacket other = (TcpPacket)buffer;
		// Incoming and outgoing packets cannot be mixed.
		if (outgoing != other.outgoing) {
			throw new IllegalArgumentException(
				"Incompatible target: must be "+ (outgoing?"outgoing":"incoming"));
		}
		//"consume" the other packet
		other.releaseByteBuffer();
		super.replace(other);
	}


	/**
	 * Releases the data buffer to the pool.<p>
	 * Call this is the buffer was created but its data was not sent.
	 */
	public void dispose()
	throws IOException {
		// This returns at once when the buffer is already released, so a repeated dispose does
		// nothing.
		if (packet == null) {
			return; //if there is no actual data, there is nothing to dispose.
		} 
		try {
			if (!finished()) {
				super.finish();
			}
		} finally {
			releaseByteBuffer();
		}
	}

	protected void releaseByteBuffer() {
		// The byte array goes back to the factory pool and this packet drops its reference to it.
		connection.factory.buffersPool.releaseObject(packet);
		packet = null;
	}
	
	// ---------- service methods ----------
	public static String typeToString(int packetType) {
		switch (packetType) {
		case TYPE_DATA:
			return "data";
		case TYPE_PING:
			return "ping";
		case TYPE_PONG:
			return "PONG";
		default:
			return "unknown";
		}
	}

}
