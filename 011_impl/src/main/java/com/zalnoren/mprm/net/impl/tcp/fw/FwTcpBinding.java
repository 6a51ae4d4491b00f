package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class FwTcpBinding extends TcpBinding
	implements Runnable {

	private ServerSocket serverSocket;

	public FwTcpBinding(FwTcpFactory factory, int port) {
		super(factory, port);
	}
	
	// ---------- Runnable ----------
	/**
	 * A loop which accept()'s and starts a setup job for each accepted connection.
	 */
	public void run() {
		try {
			// Closing serverSocket in doClose makes accept() throw. The exception is then treated
			// as normal because the binding is already closed.
			while (!isClosed()) {
				//block
				Socket s = serverSocket.accept();
				// Accepted sockets start in state 2, which selects the server-side handshake
				// order.
				TcpConnection connection = new FwTcpConnection(factory, s, this);
				factory.startJob(new AcceptConnectionJob(connection, listener),
					"TCP connection accepter: "+ connection.getURL());
			}
		} catch (IOException e) {
			//normal (expected) exception
			if (!isClosed()) {
				//not closed while accepting -> server's fault?
				factory.log.error("Error while accepting.", e);
				close();
			}
		}
		if (factory.log.isDebugOn()) {
			factory.log.debug(this + " stopped accepting.", null);
		}
	}

	// ---------- setup and close ----------
	/**
	 * Opens the socket and creates a thread for accepting.
	 */
	protected void doSetup()
	throws IOException {
		super.doSetup();
		serverSocket = new ServerSocket(port);
		// Accepting runs on its own thread, not through startJob.
		new Thread(this, "TCP socket accepter: "+ port).start();
	}
	
	
	protected void doClose() {
		if (serverSocket != null) try {
			serverSocket.close();
		} catch(IOException e) {
			//ignore
		}
	}

	protected Object getStateLock() {
		return this;
	}

}
