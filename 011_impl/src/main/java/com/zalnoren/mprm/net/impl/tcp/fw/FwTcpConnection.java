package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.mprm.net.impl.tcp.TcpPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The TCP protocol implementation for J2SE/J2ME Foundation platform.
 */
public class FwTcpConnection extends TcpConnection implements Runnable {

	/**
	 * Constructor for client Connections.
	 * URL is formed as this: "tcp://server:port".
	 * 
	 * @param factory
	 *            the parent factory
	 * @param host
	 *            the server name
	 * @param port
	 *            the server port
	 * @param localPort
	 *            if greater than 0, assign the provided port to the local end
	 *            of the socket
	 * @exception IOException
	 *                if an error occurs while opening the socket
	 */
	public FwTcpConnection(TcpFactory factory, String host, int port,
			int localPort) throws IOException {
		// The local port is bound only when localPort is above 0. The starting state 1 selects the
		// client handshake order.
		super(factory, localPort > 0 ? new Socket(host, port, null, localPort)
				: new Socket(host, port), null, STATE_CONNECTING);
	}

	public int getVersion() {
		// Every connection here reports the ping-pong version, so the factory's inactivity close
		// applies to all of them.
		return TcpFactory.PROTOCOL_PINGPONG_VERSION;
	}
	
	/**
	 * Constructor for server Connections
	 * 
	 * @param factory
	 *            the parent factory
	 * @param socket
	 *            the already connected socket
	 * @param binding
	 *            the parent binding
	 */
	public FwTcpConnection(TcpFactory factory, Socket socket,
			TcpBinding binding) {
		super(factory, socket, binding, STATE_ACCEPTED);
	}

	// -----------------------------------------------------------------------
	// ----------------- Setup and Close
	// -----------------------------------------------------------------------

	protected void doSetup() throws IOException {
		super.doSetup();
		// With a timeout of 0, reads block without limit. Detecting a silent peer is left to the
		// factory's PING and death checks.
		socket.setSoTimeout(0);
		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(socket.getOutputStream());
		
		// state 2: accepted (server side), state 1: client side
		switch (state) {
		// The server reads before it writes and the client writes before it reads. This ordering
		// keeps both sides from waiting on a read at the same time.
		case STATE_ACCEPTED:
			receiveHandshake(input);
			sendHandshake(output);
			break;
		case STATE_CONNECTING:
			sendHandshake(output);
			receiveHandshake(input);
			break;
		default:
			throw new IOException("Unknown initial state: "+ state);
		}

		//the handshake runs in the current thread, the reader is started after setup
		new Thread(this, "TCP socket reader: "+ url).start();
	}

	protected void doClose(int cause) {
	}

	protected Object getStateLock() {
		return this;
	}
	
	// ---------- Runnable ----------
	/**
	 * A loop which reads from the socket until the connection is closed.
	 */
	public void run() {
		while (state != STATE_CLOSED) {
			try {
				// Each packet starts with a type byte. A data packet's length and payload are read
				// after it.
				int type = input.read();
				if (type == -1) {
					// incoming closure before we closed the socket
					close(1, null);
					return;
				}
				switch (type) {
				case TcpPacket.TYPE_DATA:
					processData();
					break;
				case TcpPacket.TYPE_PING:
					processPing();
					break;
				case TcpPacket.TYPE_PONG:
					processPong();
					break;
				default:
					throw new IOException("Unexpected packet type: " + type);
				}
			} catch (Throwable e) {
				factory.log.debug(this + ": error reading socket.", e);
				String msg = e.getMessage();
				//normal (expected) exception
				close(2,
						"IOException while reading socket" + (msg != null? ": " + msg: "."));
			} 
		}
		if (factory.log.isDebugOn()) {
			factory.log.debug(this
							+ " stopped reading socket.", null);
		}
	}

	// -----------------------------------------------------------------------
	// ----------------- Sending
	// -----------------------------------------------------------------------

	/**
	 * Sends a PING message.
	 */
	 protected synchronized void sendPing() {
		sendControlMessage(TcpPacket.TYPE_PING);
	}

	/**
	 * Sends a PONG message.
	 */
	protected synchronized void sendPong() throws IOException {
		sendControlMessage(TcpPacket.TYPE_PONG);
	}

	/**
	 * Sends data.
	 * 
	 * @param packet
	 *            a TcpPacket with header and data.
	 */
	protected synchronized void sendData(TcpPacket packet)
			throws IOException {
		// Version 2 header: type byte at offset 0, then a big-endian length at offset 1. The
		// payload already sits at offset 3.
		int dataLen = packet.consumed();
		byte[] b = packet.packet();
		
		b[0] = TcpPacket.TYPE_DATA;
		putUnsignedShort(b, TcpPacket.HEADER_LENGTH_OFFSET, dataLen);

		// The header and the consumed payload go out together. For example, 100 payload bytes
		// produce a 103-byte write.
		output.write(b, 0, dataLen + TcpPacket.HEADER_LEN_V2);
		output.flush();
		packet.dispose();
	}

	// -----------------------------------------------------------------------
	// ----------------- Back and forth
	// -----------------------------------------------------------------------
	
	/**
	 * Reads a packet from the input into a pooled buffer.<p>
	 * @return the incoming packet
	 * @throws IOException if an IOException occurs while reading from the input
	 * or the packet is bigger than the MTU
	 */
	protected TcpPacket createIncommingPacket()
	throws IOException {
		int length = readUnsignedShort(input);
		
		// Pooled buffers must hold at least mtu bytes, because up to mtu payload bytes are read
		// into them at offset 0.
		if (length > mtu) {
			throw new IOException ("Received a packet bigger than the connectin MTU: " + length + " > " + mtu);
		}
		
		byte[] b = (byte[])factory.buffersPool.getObject();
		input.readFully(b, 0, length);
		
		// The type byte was already consumed by run(), so the incoming payload starts at index 0.
		return new TcpPacket(b, length, this, false);
	}

	protected TcpPacket createOutgoingPacket() {
		byte[] b = (byte[])factory.buffersPool.getObject();
		// The first 3 bytes are reserved for the header. For example, an mtu of 4096 leaves 4093
		// bytes of payload.
		return new TcpPacket(b,
				TcpPacket.HEADER_LEN_V2,
				mtu - TcpPacket.HEADER_LEN_V2,
				this,
				true);
	}
	
	// ---------- service methods ----------
	/**
	 * Sends a control packet.
	 * 
	 * @param controlMsgType
	 *            the message code
	 */
	private void sendControlMessage(int controlMsgType) {
		if (factory.log.isDebugOn()) {
			factory.log.debug(this + ": Sending " + TcpPacket.typeToString(controlMsgType));
		}
		try {
			// A control message is a single type byte with no length. A write failure closes the
			// connection instead of throwing.
			output.write(controlMsgType);
			output.flush();
		} catch (IOException e) {
			String msg = e.getMessage();
			close(2, "IOException while sending " + 
					TcpPacket.typeToString(controlMsgType) + ": " +
					(msg != null? ": " + msg: ".")
					);
		}
	}
	
	private void sendHandshake(DataOutputStream out)
	throws IOException {
		// Handshake layout: protocol id, version, and the local default MTU as an unsigned short,
		// 4 bytes in all.
		byte[] hs = new byte[4];
		hs[0] = TcpFactory.PROTOCOL_ID;
		hs[1] = TcpFactory.PROTOCOL_PINGPONG_VERSION;
		putUnsignedShort(hs , 2, factory.defaultMtu);
		out.write(hs);
		out.flush();
		if (factory.log.isDebugOn()) {
			factory.log.debug(
				"Sent id: "+ TcpFactory.PROTOCOL_ID +
				", version: "+ TcpFactory.PROTOCOL_PINGPONG_VERSION + 
				",  mtu: "+ factory.defaultMtu,
				null);
		}
	}
	
	private void receiveHandshake(DataInputStream in)
	throws IOException {
		byte id = in.readByte();
		if (factory.log.isDebugOn()) {
			factory.log.debug("Received id: "+ id, null);
		}
		if (id != TcpFactory.PROTOCOL_ID) {
			String errmsg = "Invalid protocol id. Expected "+ TcpFactory.PROTOCOL_ID +" but received "+id;
			factory.log.error(errmsg, null);
			close(2, errmsg);
			return;
		}
			
		byte ver = in.readByte();
		if (factory.log.isDebugOn()) {
			factory.log.debug("Recevied version: "+ ver, null);
		}
		if (ver != TcpFactory.PROTOCOL_PINGPONG_VERSION) {
			factory.log.error("Incompatible verison. Expected "+ 
					TcpFactory.PROTOCOL_PINGPONG_VERSION + " but received "+ver,
							null);
			close(3, null);
			return;
		}
		
		int mtu = readUnsignedShort(in);
		if (factory.log.isDebugOn()) {
			factory.log.debug("Recevied mtu: "+ mtu, null);
		}
		if (mtu < TcpFactory.MTU_MIN || mtu > TcpFactory.MTU_MAX) {
			factory.log.error("Illegal MTU size "+ mtu +
					". MTU must be < "+ TcpFactory.MTU_MIN + " and > " + TcpFactory.MTU_MAX,
					null);
			close(2, null);
			return;
		}
		
		// The smaller of the two MTUs is used. For example, a local 4096 and a peer 16384 give
		// 4096.
		this.mtu = factory.defaultMtu < mtu? factory.defaultMtu: mtu;
		if (factory.log.isDebugOn()) {
			factory.log.debug("Using mtu: "+ this.mtu, null);
		}
	}

	
	private static void putUnsignedShort(byte[] buffer, int pos, int value) {
		// The value is written big-endian, so 4096 becomes 0x10, 0x00. Bits above 16 are dropped.
		buffer[pos++] = (byte)(value >>> 8);
		buffer[pos++] = (byte)(value);
	}
	
	private static int readUnsignedShort(DataInputStream in)
	throws IOException {
		// The mask maps a negative short back into 0..65535, so -1 reads as 65535.
		return in.readShort() & 0xFFFF;
	}

	private DataOutputStream output;
	private DataInputStream input;

	
}
