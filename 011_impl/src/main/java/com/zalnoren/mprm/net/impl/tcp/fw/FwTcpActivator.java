/*
 * Plugs the Foundation-profile factory into the TCP activator: createTcpFactory passes its
 * arguments unchanged to FwTcpFactory, so pongTime becomes the factory's ping time-out.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpActviator;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;

/**
 * TCP transport protocol for the Foundation profile.
 */
public class FwTcpActivator extends TcpActviator {

	protected TcpFactory createTcpFactory(
			int port, int mtu, int pongTime,
			boolean noDelay, ObjectPool pool, Log log)
			throws IOException {
		return new FwTcpFactory(port, mtu, pongTime, noDelay, pool, log);
	}

}
