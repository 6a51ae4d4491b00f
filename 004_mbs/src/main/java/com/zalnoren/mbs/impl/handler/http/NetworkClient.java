/*
 * Opens and closes one plain TCP socket per client instance for HTTP, connecting either straight
 * to the target host or to a proxy, and puts buffered streams on it. openServer closes any
 * existing socket, calls doConnect, then sets serverOutput, serverInput and originServerInput;
 * closeServer clears all four again. Static debug flags, read from system properties, switch
 * console tracing on. Two static counters are shared by all instances: socketsNum counts doConnect
 * calls, and socketsCount goes up for each created socket and down for each close.
 */
package com.zalnoren.mbs.impl.handler.http;

import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.handler.base.AbstractNetworkClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 *  A wrapper class for network communications. It manages one socket
 *  connection.
 */
public class NetworkClient extends AbstractNetworkClient {
    public static boolean PROXY_DEBUG = Boolean.getBoolean("handler.http.proxy.debug");
    public static boolean SOCKET_DEBUG = Boolean.getBoolean("handler.http.socket.debug");
    public static boolean SOCKET_COUNT_DEBUG = Boolean.getBoolean("handler.http.socket.count.debug");
    public static boolean CLOSE_DEBUG = Boolean.getBoolean("handler.http.close.debug");

    /**
     * The static block replaces this with the "http.timeout" property, 60000 ms by default.
     * doConnect applies it to every new socket with setSoTimeout, so a blocked read fails after
     * that long, and a property value of 0 removes the limit.
     */
    public static int timeout = 0;
    public static int HTTP_DEFAULT_PORT = 80;

    /**
     * socketsNum only ever grows, while socketsCount is meant to equal the sockets currently open
     * across all instances.
     */
    public static int socketsNum = 0;
    public static int socketsCount = 0;

    static {
        timeout = Integer.getInteger("http.timeout", 60000).intValue();
    }

    public NetworkClient(ConnectionContext cCtx) {
        super(cCtx);
    }

    /**
     * @see com.zalnoren.mbs.impl.handler.base.AbstractNetworkClient#openServer(boolean, java.lang.String, int, java.lang.String, int)
     */
    public void openServer(boolean useProxy, String server, int port, String proxyHost, int proxyPort)
        throws IOException, UnknownHostException {
        // Closing first makes socketsCount drop for the old socket before doConnect counts the new
        // one.
        if (serverSocket != null) {
            closeServer();
        }
        serverSocket = doConnect(useProxy, server, port, proxyHost, proxyPort);
        // With autoflush on, each println or byte-array write is pushed to the socket without an
        // explicit flush.
        serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), true);
        serverInput = new BufferedInputStream(serverSocket.getInputStream());
        // originServerInput starts as the same stream object as serverInput.
        originServerInput = serverInput;
    }

    /**
     * @see com.zalnoren.mbs.impl.handler.base.AbstractNetworkClient#doConnect(boolean, java.lang.String, int, java.lang.String, int)
     */
    public Socket doConnect(boolean useProxy, String server, int port, String proxyHost, int proxyPort) throws
        IOException, UnknownHostException {
        // A port of -1 becomes 80, so a call with port -1 connects to server:80; any other value,
        // including 0, is used unchanged.
        if (port == -1) {
            port = 80;
        }
        // This is counted before any socket exists, so a connect that throws still raises
        // socketsNum but not socketsCount.
        socketsNum++;
        Socket newS;
        if (useProxy) {
            // When the inherited checkForProxyIgnore accepts the server, the proxy is bypassed and
            // a direct socket is opened, exactly as in the no-proxy path below.
            if (checkForProxyIgnore(server)) {
                if (PROXY_DEBUG) {
                    System.out.println("ignoring proxy for " + server);
                }
                if (SOCKET_DEBUG) {
                    System.out.println("new socket for " + server + ":" + port);
                }
                newS = new Socket(server, port);
                ++socketsCount;
                if (SOCKET_COUNT_DEBUG) {
                    System.out.println("Socket was created, current count is " + socketsCount);
                }
                newS.setSoTimeout(timeout);
                return newS;
            }
            if (PROXY_DEBUG) {
                System.out.println("using proxy " + proxyHost + ":" + proxyPort + " for " + server);
            }

            if (SOCKET_DEBUG) {
                System.out.println("new proxy socket for " + server + ":" + port);
            }
            // Only proxyHost and proxyPort are used to connect; server and port appear here only
            // in the trace output.
            newS = new Socket(proxyHost, proxyPort);
            ++socketsCount;
            if (SOCKET_COUNT_DEBUG) {
                System.out.println("Socket was created, current count is " + socketsCount);
            }
            newS.setSoTimeout(timeout);
            return newS;
        }
        if (PROXY_DEBUG) {
            System.out.println("not using proxy for " + server);
        }
        if (SOCKET_DEBUG) {
            System.out.println("new socket for " + server + ":" + port);
        }
        newS = new Socket(server, port);
        ++socketsCount;
        if (SOCKET_COUNT_DEBUG) {
            System.out.println("Socket was created, current count is " + socketsCount);
        }
        newS.setSoTimeout(timeout);
        return newS;
    }

    /**
     * closes connection to server
     *
     * @exception IOException if connection cannot be closed
     */

    public void closeServer() throws IOException {
        // A second close returns here, so socketsCount drops only once for each open socket.
        if (!serverIsOpen()) {
            return;
        }
        if (CLOSE_DEBUG) {
            System.out.println("closing http serverSocket in " + this);
        }
        // If close throws, the fields keep their values and socketsCount is not lowered.
        serverSocket.close();
        socketsCount--;
        if (SOCKET_COUNT_DEBUG) {
            System.out.println("Socket was closed, current count is " + socketsCount);
        }
        serverSocket = null;
        serverInput = null;
        serverOutput = null;
        originServerInput = null;
    }

    /**
     * check if connection to server is open.
     *
     * @return true if connected
     */

    public boolean serverIsOpen() {
        // This only checks that a socket reference is held, not whether the remote end has closed
        // it.
        return serverSocket != null;
    }

    /**
     * @see com.zalnoren.mbs.impl.handler.base.AbstractNetworkClient#getProtocol()
     */
    public String getProtocol() {
        return "http";
    }

    /**
     * @see com.zalnoren.mbs.impl.handler.base.AbstractNetworkClient#getDefaultPort()
     */
    public int getDefaultPort() {
        return HTTP_DEFAULT_PORT;
    }
}
