/*
 * Supplies socket-based endpoints to TcpFactory: URLs with a host get an FwTcpConnection, whose
 * constructor opens the socket, and URLs without one get an FwTcpBinding.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;

/**
 * The factory for the "TCP" protocol.
 */
public class FwTcpFactory
	extends TcpFactory {

	public FwTcpFactory(int defaultPort, int defaultMtu, int pingTimeout,
			boolean tcpNoDelay, ObjectPool buffersPool, Log log) {
		
		// With pingTimeout 90, the superclass derives a death time-out of 180 and a timer tick of
		// 30.
		super(defaultPort, defaultMtu, pingTimeout, tcpNoDelay, buffersPool, log);
		
	}

	protected TcpConnection createTcpConnection(String host, int port,
			int localPort) throws IOException {
		
		return new FwTcpConnection(this, host, port, localPort);
	}

	protected TcpBinding createTcpBinding(int port)
			throws IOException {
		return new FwTcpBinding(this, port);
	}

}
