/*
 * Checks PlainSocketFactory and SecureSocketFactory against small echo servers on the loopback
 * address. A key pair is generated once per class with the JDK's keytool and serves both as the
 * server's TLS identity and as the only material the clients trust. Each test starts a one-shot
 * server thread on a free port, connects through a factory and sends one line. The server's reply
 * says whether that line arrived over TLS, which is how the tests tell the plain, implicit and
 * explicit modes apart.
 */
package com.zalnoren.mbs.services.iconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The socket factories open connections to servers on 127.0.0.1: plain, TLS from the start
 * (implicit) and plain upgraded to TLS after a STARTTLS line (explicit).
 */
public class SocketFactoryTest {

    /**
     * Bounds each test at 60 s, since a stalled handshake or read would otherwise block forever.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private static SSLContext serverTls;
    private static TrustManager[] trust;

    @BeforeClass
    public static void keys() throws Exception {
        File ks = new File(Files.createTempDirectory("iconnection").toFile(), "server.jks");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "srv", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        // The store is loaded once and used twice: its private key goes to the server context and
        // its certificate becomes the trust anchor handed to the client factories.
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        serverTls = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and a null random source leave the JDK
        // defaults.
        serverTls.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        trust = tmf.getTrustManagers();
    }

    /** Serves one connection: optional STARTTLS, then echoes one line. */
    private static int server(boolean implicitTls) throws Exception {
        ServerSocket ss = implicitTls
                ? serverTls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
                : new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Try-with-resources closes the listener and the accepted socket after one exchange,
            // so each server serves exactly one client.
            try (ServerSocket server = ss; Socket s = server.accept()) {
                Socket sock = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                String line = in.readLine();
                // For STARTTLS the OK reply goes out in plain text. The same socket is then
                // wrapped in a server-mode TLS socket whose autoClose flag also closes the plain
                // one, and the real line is read through a new reader.
                if ("STARTTLS".equals(line)) {
                    new PrintWriter(sock.getOutputStream(), true).println("OK");
                    SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(sock, null,
                            sock.getPort(), true);
                    tls.setUseClientMode(false);
                    sock = tls;
                    in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    line = in.readLine();
                }
                // The suffix depends only on the socket type. An implicit-TLS socket and an
                // upgraded socket both add " over tls", so "hi" yields "echo hi over tls"; in
                // plain mode it yields "echo hi".
                new PrintWriter(sock.getOutputStream(), true).println("echo " + line
                        + (sock instanceof SSLSocket ? " over tls" : ""));
            } catch (Exception e) {
                // client gone
            }
        }).start();
        return ss.getLocalPort();
    }

    /**
     * Sends one line with autoflush and reads one reply. A new reader on each call works because
     * the server sends exactly one line per request.
     */
    private static String ask(Socket s, String line) throws Exception {
        new PrintWriter(s.getOutputStream(), true).println(line);
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    @Test
    public void plainSocket() throws Exception {
        try (Socket s = PlainSocketFactory.INSTANCE.createSocket("127.0.0.1", server(false))) {
            assertEquals("echo hi", ask(s, "hi"));
        }
    }

    @Test
    public void implicitTls() throws Exception {
        // The trust managers from the generated store let the client accept the server's
        // self-signed certificate; no client key managers are passed.
        SecureSocketFactory f = new SecureSocketFactory("TLS", null, trust);
        try (Socket s = f.createSocket("127.0.0.1", server(true))) {
            assertTrue(s instanceof SSLSocket);
            assertEquals("echo hi over tls", ask(s, "hi"));
        }
    }

    @Test
    public void explicitTlsUpgradesPlainSocket() throws Exception {
        SecureSocketFactory f = new SecureSocketFactory("TLS", null, trust);
        // In explicit mode the first createSocket returns a plain socket. TLS starts only when
        // that socket is passed to the layering createSocket, after the server has answered OK.
        f.setMode(SecureSocketFactory.EXPLICIT_MODE);
        int port = server(false);
        Socket plain = f.createSocket("127.0.0.1", port);
        assertFalse(plain instanceof SSLSocket);
        assertEquals("OK", ask(plain, "STARTTLS"));
        try (Socket s = f.createSocket(plain, "127.0.0.1", port)) {
            assertEquals("echo hi over tls", ask(s, "hi"));
        }
    }
}
