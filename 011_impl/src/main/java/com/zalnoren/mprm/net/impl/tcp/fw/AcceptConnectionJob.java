/*
 * Runs the setup of one accepted connection on a job thread, so the accept loop in FwTcpBinding is
 * not held up by the handshake; an IOException from setup is logged, not rethrown.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpEndPoint;
import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;

/**
 * A job for accepting a socket.
 */
class AcceptConnectionJob
	implements Runnable {
	
	private TcpConnection connection;
	private TransportListener listener;

	public AcceptConnectionJob(TcpConnection connection, TransportListener listener) {
		this.connection = connection;
		this.listener = listener;
	}
	
	public void run() {
		// Only IOException is caught here; any other throwable ends the job unlogged.
		try {
			((TcpEndPoint) connection).setup(listener);
		} catch (IOException e) {
			((TcpEndPoint) connection).factory.log.error("Error accepting connection", e);
		}
	}

}
