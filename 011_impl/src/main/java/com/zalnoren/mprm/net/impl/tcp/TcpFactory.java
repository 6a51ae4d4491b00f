package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.URLParser;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.osgi.service.io.ConnectionFactory;

/**
 * This class represents a TCP Connection Factory - a {@link javax.microedition.io.Connection}
 * multiplexor. <p>
 * TCP Connection Factory provides
 * <ul>
 * <li>Listens for incoming connections.</li>
 * <li>Opens outgoing connections.</li>
 * <li>Keeps track of all the opened connections (and listeners). </li>
 * </ul>
 */
public abstract class TcpFactory
implements ConnectionFactory,
	TimerListener {
	
	/**
	 * The handshake sends this identifier first. A peer whose first byte differs is closed before
	 * any data is exchanged.
	 */
	public static final byte PROTOCOL_ID              = (byte)0xab;
	public static final byte PROTOCOL_PINGPONG_VERSION= 3;
	public static final byte PROTOCOL_VERSION         = 2;
	public static final byte PROTOCOL_LEGACY_VERSION  = 1;
	
	public static final String PROTOCOL_SCHEME = "tcp";
	public static final String URL_START = PROTOCOL_SCHEME + ':';
	
	public static final String URL_PARAM_LOCAL_PORT = "localPort";
	
	public static final int PORT_DEF = 1502;
	public static final int PING_TIMEOUT_DEF = 90;
	public static final int PING_TIMEOUT_MIN    = 30;
	public static final int MTU_DEF = 4096;           // 4K
	public static final int MTU_MIN    = 256;
	public static final int MTU_MAX    = 16 * 1024;   // 16K 
	public static final int POOL_SIZE_DEF = 8;
	public static final int POOL_SIZE_MIN = 2;
	public static final boolean TCP_NO_DELAY_DEF = true;

	public final Log log;
	public final int defaultPort;
	public final int defaultMtu;
	public final int timerTick;
	public final int pingTimeout;
	public final int deathTimeout;
	public final boolean tcpNoDelay;
	public final ObjectPool buffersPool;
	
	
	protected Vector bindings;
	protected Vector connections;
	private volatile boolean closed;
	private volatile Timer timer;
	private volatile ThreadPoolManager threadPool;

	/**
	 * Creates a new factory.
	 * @param defaultPort the default port
	 * @param defaultMtu the default MTU
	 * @param pingTimeout the default ping time-out
	 * @param tcpNoDelay whether to disable Nagle's algorithm
	 * @param buffersPool the buffers pool
	 * @param log the Log
	 */
	public TcpFactory(int defaultPort, int defaultMtu, int pingTimeout,
			boolean tcpNoDelay, ObjectPool buffersPool, Log log) {
		
		this.defaultPort = defaultPort;
		this.defaultMtu = defaultMtu;
		this.pingTimeout = pingTimeout;
		// For example, a pingTimeout of 90 gives a deathTimeout of 180 and a timerTick of 30. Both
		// are compared with millisecond differences from System.currentTimeMillis().
		this.deathTimeout = 2 * pingTimeout;
		// Three ticks fit in one ping period, so a silent connection is pinged at most about one
		// tick after pingTimeout has passed.
		this.timerTick = (int)(pingTimeout / 3.0);
		this.tcpNoDelay = tcpNoDelay;
		this.buffersPool = buffersPool;
		this.log = log;
		
		bindings = new Vector(1, 1);
		connections = new Vector(5, 1);
		
		if (log.isDebugOn()) {
			log.debug("Factory opened: defaultPort=" + defaultPort +
					", defaultMtu="+ defaultMtu +", pingTimeout=" + pingTimeout, null);
		}
	}

	/**
	 * Returns a human readable description of this instance.
	 * @return a human readable description of this instance
	 */
	public String toString() {
		return new StringBuffer().append("TcpFactory[ binds=")
		.append(bindings.size())
		.append(", conns=")
		.append(connections.size())
		.append(" ]")
		.toString();
	}
	
	/**
	 * Creates a {@link TcpConnection} or a {@link TcpBinding} (in server mode).
	 */
	public Connection createConnection(String url, int mode, boolean timeouts)
	throws IOException {
		// Only a URL starting with "tcp:" is accepted.
		if (!url.startsWith(URL_START)) {
			throw new IOException(
				"TCP can't be stacked on top of other protocols.");
		}
		
		String host = URLParser.getHost(url);
		int port = URLParser.getIntPort(url, defaultPort);
		int localPort = URLParser.getIntParameter(url, URL_PARAM_LOCAL_PORT, -1);
		
		// A URL with a host opens a client connection, and localPort stays -1 when the parameter
		// is absent. A URL without a host opens a server binding on the port.
		return host != null?
			createTcpConnection(host, port, localPort):
			createTcpBinding(port);
	}
	
	/**
	 * Called by the Timer once per tick. Each run schedules the next one, so a closed factory or a
	 * missing timer ends the cycle.
	 */
	public void timer(int i) {
		if (closed) {
			return;
		}
		
		long now = System.currentTimeMillis();
		TcpConnection[] snapshot;
		
		// The copy is made under the lock so that conn.close() can remove entries from the list
		// while the loop runs.
		synchronized(connections) {
			snapshot = new TcpConnection[connections.size()];
			connections.copyInto(snapshot);
		}
		
		for (int c=0; c < snapshot.length; ++c) {
			TcpConnection conn = snapshot[c];
			
			// Connections in state 0 or 5 are skipped entirely.
			if (conn.state == 0 || conn.state == TcpEndPoint.STATE_CLOSED) {
				//ignore
				continue;
			}
			
			long inactiveTime = now - conn.latestProofOfLife;
			// Only connections reporting PROTOCOL_PINGPONG_VERSION are closed for silence. Older
			// peers are at most pinged.
			if (inactiveTime > deathTimeout  && conn.getVersion() == PROTOCOL_PINGPONG_VERSION) {
				log.warning(new StringBuffer()
					.append("Closing ")
					.append(conn)
					.append(" due to inactivity of ")
					.append(inactiveTime)
					.append(" millis.")
					.toString(), null);
				conn.close(2, "Connection inactivity");
				continue;
			}
			
			if (inactiveTime > pingTimeout) {
				// A PING is sent only in state 4. A connection in any other state just waits for
				// the death check.
				if (conn.state == TcpEndPoint.STATE_SETUP) {
					try {
						conn.sendPing();
					} catch(IOException e) {
						log.error(
							new StringBuffer()
								.append("Error sendnig PING over ")
								.append(conn)
								.append(". Closing.")
								.toString(),
							e);
						conn.close(2, e.getMessage());
					}
				}
			} else {
				if (log.isDebugOn()) {
					log.debug(
						new StringBuffer()
							.append("Ignoring ping on ")
							.append(conn)
							.append(" because inactivity ")
							.append(inactiveTime)
							.append(" is less than the ping time ")
							.append(pingTimeout)
							.toString());
				}
			}
		}
		
		// The next tick is scheduled only while a Timer is set. After unsetTimer the cycle stops.
		synchronized(this) {
			if (timer != null) {
				timer.notifyAfterMillis(this, timerTick, 0);
			}
		}
	}
	
	/**
	 * Closes the Factory.<p>
	 * Closes all the {@link TcpBinding}s and {@link TcpConnection}s.
	 */
	public final void close() {
		if (closed) {
			return;
		}
		// Both lists are closed before closed is set, because closeEndPoints returns at once when
		// closed is true.
		closeEndPoints(bindings);
		closeEndPoints(connections);
		doClose();
		closed = true;
		if (log.isDebugOn()) {
			log.debug("Factory closed.", null);
		}
	}

	/**
	 * Returns whether the Factory has been closed.
	 * @return whether the Factory has been closed.
	 */
	public final boolean isClosed() {
		return closed;
	}

	/**
	 * Creates a client connection.
	 * @param host the server name
	 * @param port the server port
	 * @param localPort the local port.
	 * @return a TcpConnection or a subclass.
	 */
	protected abstract TcpConnection createTcpConnection(
			String host, int port, int localPort) throws IOException;

	/**
	 * Creates a server binding.
	 * @param port the server port
	 * @return a TcpBinding or a subclass.
	 */
	protected abstract TcpBinding createTcpBinding(
			int port) throws IOException;

	protected void doClose() {
		buffersPool.clear();
	}
	
	// ---------- service methods  ----------
	
	/**
	 * Service method - to be used by the connections and bindings for running
	 * their jobs (for reading or accepting incoming connections for example).
	 * @param job the Job
	 * @param name the name of the Job (for debugging)
	 */
	public void startJob(Runnable job, String name) {
		if (threadPool != null) {
			threadPool.execute(job, name);
		} else {
			// Without a ThreadPoolManager, every job gets its own thread.
			log.warning(
				this
				+ " ThreadPoolManager is not available. Creating new thread.",
				null);
			new Thread(job, name).start();
		}
	}
	
	void setTimer(Timer timer) {
		this.timer = timer;
		// The first tick is scheduled as soon as the Timer is obtained.
		this.timer.notifyAfterMillis(this, timerTick, 0);
		log.debug("Obtained Timer: " + this.timer, null);
	}

	void unsetTimer() {
		Timer t;
		synchronized(this) {
			t = timer;
			timer = null;
		}
		if (t != null) {
			t.removeListener(this, 0);
		}
		log.debug("Unobtained Timer.", null);
	}
	
	void setThreadPool(ThreadPoolManager tp) {
		this.threadPool = tp;
		log.debug("Obtained ThreadPoolManager: " + this.threadPool, null);
	}
	
	void unsetThreadPool() {
		this.threadPool = null;
		log.debug("Unobtained ThreadPoolManager.", null);
	}
	
	void addEndPoint(TransportEndPoint endPoint) {
		// TcpConnection instances go into connections. Every other end point goes into bindings.
		Vector bag = endPoint instanceof TcpConnection?
				connections:
				bindings;
		
		bag.addElement(endPoint);
		
		if (log.isDebugOn()) {
			log.debug("Added "+ endPoint, null);
		}
	}
	
	void removeEndPoint(TransportEndPoint endPoint) {
		Vector bag = endPoint instanceof TcpConnection?
				connections:
				bindings;
		
		bag.removeElement(endPoint);

		if (log.isDebugOn()) {
			log.debug("Removed "+ endPoint, null);
		}
	}

	void closeEndPoints(Vector endPoints) {
		if (closed) {
			return;
		}
		// The clone lets end points remove themselves from the shared list while it is being
		// closed.
		endPoints = (Vector)endPoints.clone();
		int size = endPoints.size();
		while (--size >= 0) {
			try {
				TransportEndPoint endPoint = (TransportEndPoint)endPoints.elementAt(size);
				endPoint.close();
			} catch(Throwable e) {
				// Each failure is only logged, so one failing end point does not stop the others
				// from closing.
				log.error(this + " error while closing end point "+ endPoints.elementAt(size), e);
			}
		}
	}
	
}
