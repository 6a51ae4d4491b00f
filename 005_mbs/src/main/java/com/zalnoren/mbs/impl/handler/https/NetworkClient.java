package com.zalnoren.mbs.impl.handler.https;

import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.handler.base.AbstractNetworkClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

/**
 * Part of the https protocol - an extension over http.
 *
 * A class that extends AbstractNetworkClient which implements the
 * basic features needed for a network client connected to a server.
 *
 * The client can open/close a connection to a server, either directly
 * to it's origin, or indirectly over a firewall.
 */
public class NetworkClient extends AbstractNetworkClient {

    /* SSLSocketFactory that is used to create sockets */
    protected static SSLSocketFactory factory;

    public static boolean CLOSE_DEBUG = Boolean.getBoolean("handler.http.close.debug");

    /**
     * The default value for a time out.
     */
    static public int timeout = 0;
    static {
        timeout = Integer.getInteger("http.timeout", 60000).intValue();
        HTTPS_DEFAULT_PORT = 443;
    }

    /**
     * Default port for https protocol.
     */
    public static int HTTPS_DEFAULT_PORT;

    /**
     * Constructor used to create a new <code>SSLSocket</code> object for the
     * higher level protocol classes.
     *
     * @param sslSocketFactory <code>SSLSocketFactory</code> to be used to
     *                         create an <code>SSLSocket</code>
     * @param context  the <code>ConnectionContext</code> to use when opening
     *                 serverInput stream.
     */
    public NetworkClient(SSLSocketFactory sslSocketFactory, ConnectionContext context){
        super(context);
        NetworkClient.factory = sslSocketFactory;
    }

    /**
     * Open the server with the specified parameters. See the abstract superclass
     * definition of this method for details.
     */
    public void openServer(boolean ssl, String server, int port, String proxYHost,
                    int proxyPort) throws IOException, UnknownHostException {
        if (serverSocket != null)
            closeServer();

        serverSocket = doConnect(ssl, server, port, proxYHost, proxyPort);
        serverOutput = new PrintStream(new BufferedOutputStream(
                                               serverSocket.getOutputStream()), true);
        serverInput = new BufferedInputStream(serverSocket.getInputStream());
        originServerInput = serverInput;
    }

    /**
     * This implementation is used to create a new SSL socket.
     */
    public Socket doConnect(
        boolean plainConnection,
        String server,
        int port,
        String proxyHost,
        int proxyPort
    ) throws IOException, UnknownHostException {

        if (SecureSettings.DEBUG)
            System.out.println("HTTPS connect");

        SSLSocket ret;

        if (plainConnection && !checkForProxyIgnore(server)) {
            if (SecureSettings.DEBUG)
                System.out.println("SSL proxy " + proxyHost + ":" + proxyPort);

            Socket proxySocket = new Socket(proxyHost, proxyPort);
            try {
                proxySocket.setSoTimeout(timeout);

                if (SecureSettings.DEBUG)
                    System.out.println("Connected to Proxy!");

                doProxyHandshake(proxySocket, server, port);

                // the SSL layer runs on top of the tunnel opened through the proxy
                ret = (SSLSocket)factory.createSocket(proxySocket, 
                                                      server, 
                                                      port,
                                                      true);
            } catch (IOException e) {
                proxySocket.close();
                throw e;
            } catch (RuntimeException e) {
                proxySocket.close();
                throw e;
            }

        } else {
            if (SecureSettings.DEBUG)
                System.out.println("No SSL proxy for " + server);

            ret = (SSLSocket)factory.createSocket(server, port);
        }
        
        ret.setSoTimeout(timeout);
        
        if (SecureSettings.DEBUG) {
            ret.addHandshakeCompletedListener(new HandshakeCompletedListener(){
                public void handshakeCompleted(HandshakeCompletedEvent event) {
                    System.out.println("Handshake Finished!");
                    System.out.println("\t CipherSuite :" + event.getCipherSuite());
                    SSLSession session = event.getSession();

                    System.out.println("\t SessionId: " + session);
                    System.out.println("\t PeerHost: " + session.getPeerHost());
                
                    try {
                        X509Certificate[] certCh = session.getPeerCertificateChain();
                        System.out.println("CertificateChain: " + certCh);
                        if (certCh !=  null){
                            for (int i = 0; i < certCh.length; i++) {
                                System.out.println("Certificate [" + i + "]: " + certCh[i]);
                            }
                        
                        }
                    } catch (SSLPeerUnverifiedException e) {
                        e.printStackTrace();
                    }
                }
            
            });
        
        }

        return (Socket)ret;   
    }

    /*
     * This implementation is used to close the SSL socket.
     */
    public void closeServer() throws IOException {
        if (!serverIsOpen())
            return;
        if (CLOSE_DEBUG) {
            System.out.println("closing http serverSocket in " + this);
        }
        serverSocket.close();
        serverSocket = null;
        serverInput = null;
        serverOutput = null;
        originServerInput = null;
    }

    /**
     * Checks the status of the server.
     * @return <code>true</code> if the server is opened, else
     *                   <code>false</code>.
     */
    public boolean serverIsOpen() {
        return serverSocket != null;
    }

    /**
     * Returns the protocol of the handler that uses this network client.
     *
     * @return the protocol
     */
    public String getProtocol() {
        return "https";
    }

    /**
     * Returns the port number for the protocol.
     *
     * @return the port number for the protocol
     */
    public int getDefaultPort() {
        return HTTPS_DEFAULT_PORT;
    }

    /**
     * Sends a CONNECT request to the proxy and checks that the proxy
     * established the tunnel.
     *
     * @param netSock - socket connected to the proxy.
     * @param server - server name;
     * @param port - server port.
     * @throws java.io.IOException - io exception while reading/writing
     *                   from the connection.
     */
    private void doProxyHandshake(Socket netSock, String server, int port) throws IOException {
        StringBuffer 	proprequest;
        String 	protresp;
        byte    data[];
        boolean inHeaders = false;
        byte[] headers = new byte[200];
        int ptr = 0;
        int newlinesSeen = 0;
        InputStream tmp;
        OutputStream out;
        int b=0;

        out = netSock.getOutputStream();

        proprequest = new StringBuffer("CONNECT ");
        proprequest.append(server);
        proprequest.append(":");
        proprequest.append(port);
        proprequest.append(" HTTP/1.0");
        proprequest.append("\nUser-Agent: Java");
        proprequest.append("\nHost: "+ server);
        proprequest.append("\nContent-Length: 0");
        proprequest.append("\nPragma: no-cache");
        proprequest.append("\r\n\r\n");

        if (SecureSettings.DEBUG)
            System.err.println(proprequest.toString());
        try {
            data = proprequest.toString().getBytes("ASCII7");
        } catch (UnsupportedEncodingException uee) {
            // It's very unlikely that the platform doesn't have ASCII7.
            // But just be on the safe side we try other options.
            data = proprequest.toString().getBytes();
        }
        out.write(data);
        out.flush(); // just to be on the safe side

        // Need to read the HTTP response, to clear the socket. But this
        // should not give any problems because the HTTP spec requires that
        // a CONNECT must always result in a reply.

        tmp = netSock.getInputStream();
        while (newlinesSeen < 2) {
            b = tmp.read();
            if (b < 0) {
                throw new IOException("Unexpected EOF from Proxy");
            }
            if (b == '\n') {
                inHeaders = true;
                newlinesSeen ++;
            } else  if (b != '\r') {
                newlinesSeen = 0;
                if (!inHeaders && ptr < headers.length) {
                    headers[ptr++] = (byte) b;
                }
            }
        }

        // Only the status line has been kept
        try {
            protresp = new String(headers, 0, ptr, "ASCII7");
        } catch (UnsupportedEncodingException uee) {
            protresp = new String(headers, 0, ptr);
        }

        String[] statusParts = protresp.trim().split("\\s+");
        int statusLine = (statusParts.length > 1 && statusParts[1].equals("200")) ? 0 : -1;
        if (statusLine == -1) {
            System.err.println(protresp);
            throw new IOException ("Unable to proxy through "
                                   + netSock
                                   + ". Proxy returns\""
                                   + protresp + "\"");
        }
    }
}
