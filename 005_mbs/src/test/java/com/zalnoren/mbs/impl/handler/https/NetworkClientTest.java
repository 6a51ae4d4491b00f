/*
 * Checks that NetworkClient.doConnect succeeds through a proxy that answers the tunnel request
 * with a bare "200 OK" status line. A one-shot fake proxy on a loopback port reads the request
 * header, answers, then blocks on a read until the client closes. The client gets the default SSL
 * socket factory and a DefaultConnectionContext with proxyIgnore cleared, and the test asserts
 * only that the returned socket is connected.
 */
package com.zalnoren.mbs.impl.handler.https;

import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.impl.handler.base.DefaultConnectionContext;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class NetworkClientTest {

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    /** A proxy that opens the tunnel with "200 OK" instead of "200 Connection established". */
    @Test
    public void tunnelThroughProxyAnsweringOk() throws Exception {
        // Port 0, backlog 1, loopback only: exactly one connection is expected.
        final ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (Socket s = proxy.accept()) {
                InputStream in = s.getInputStream();
                int last = 0, c;
                // read the CONNECT request up to its empty line
                while ((c = in.read()) != -1 && !(c == '\n' && last == '\n')) {
                    if (c != '\r') {
                        last = c;
                    }
                }
                // The answer has no headers; the empty line follows the status line at once.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
                s.getOutputStream().flush();
                // Blocks until the client sends or closes, holding the tunnel open while the test
                // checks it.
                in.read();
            } catch (Exception e) {
                // closed by the client
            }
        });
        t.setDaemon(true);
        t.start();
        // The double-brace subclass sets the field proxyIgnore in an instance initializer.
        DefaultConnectionContext context = new DefaultConnectionContext() {{
            proxyIgnore = false;
        }};
        NetworkClient client = new NetworkClient(SSLContext.getDefault().getSocketFactory(), context);
        try (Socket tunnel = client.doConnect(true, "127.0.0.1", 443, "127.0.0.1", proxy.getLocalPort())) {
            assertTrue(tunnel.isConnected());
        } finally {
            // In finally, so the port is freed even when doConnect throws.
            proxy.close();
        }
    }
}
