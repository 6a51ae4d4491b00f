/*
 * Runs an HTTPS server on a loopback port with a freshly made self-signed key and fetches its
 * six-byte body through the package's Handler, counting how often the verifier set on
 * CertificatesLoader is called. The class setup makes the key with the JDK keytool, starts a
 * daemon accept loop and points FileManager's file lookups into a temporary directory. The test
 * has three phases, in order. First, a rejecting verifier makes the fetch fail. Then an accepting
 * verifier saves the first certificate of the chain. Last, a new BrowserCertificateLoader is given
 * a rejecting verifier, yet the fetch succeeds without calling it.
 */
package com.zalnoren.mbs.impl.handler.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.certificates.CertificatesLoader;
import com.zalnoren.mbs.impl.certificate.BrowserCertificateLoader;
import com.zalnoren.mbs.impl.handler.base.FileManager;
import stubs.tls.TlsProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Fetches through the https handler from a server on 127.0.0.1 with a self-signed certificate:
 * the user verifier accepts it once and it is saved; a new trust manager then trusts it from the
 * stored certificates without asking.
 */
public class HttpsTest {

    /**
     * A stalled handshake or read would otherwise block the run; the rule fails the test after 60
     * seconds.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Shared by the accept thread, fetch and stop; fetch builds its URL from the port the system
     * chose.
     */
    private static SSLServerSocket server;
    /**
     * Holds the server keystore and, through the FileManager below, any files resolved by relative
     * path.
     */
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("https-handler").toFile();
        // the keep-alive timers' mgui event queue runs without a desktop
        System.setProperty("mgui.events.notifydesktop", "false");
        File ks = new File(dir, "server.jks");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "srv", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        // A non-zero exit means no keystore was written, so setup stops here rather than later in
        // KeyStore.load.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are given; trust managers and the random source are null, so the JDK
        // defaults apply.
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50,
                InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                // Each connection gets one fixed answer and is then closed by try-with-resources,
                // so the client reads up to end of stream.
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    // last keeps the previous character other than '\r', so both "\n\n" and
                    // "\r\n\r\n" end the header; for "GET / HTTP/1.1\r\n\r\n" the loop stops at
                    // the second '\n'.
                    int last = 0, c;
                    // read the request up to its empty line
                    while ((c = in.read()) != -1 && !(c == '\n' && last == '\n')) {
                        if (c != '\r') {
                            last = c;
                        }
                    }
                    OutputStream out = s.getOutputStream();
                    // Content-Length 6 matches the six bytes of "secure"; Connection: close tells
                    // the client the socket ends after the body.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 6\r\nConnection: close\r\n\r\nsecure".getBytes());
                    out.flush();
                } catch (IOException e) {
                    // A failed connection, such as one whose certificate the client rejected, just
                    // moves on to the next accept; the loop ends only once stop has closed the
                    // server.
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        });
        // Daemon, so the thread blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();

        Security.addProvider(new TlsProvider());
        // The instance is not kept; both retrieveFile overrides resolve relative paths, with or
        // without a subdirectory, under dir.
        new FileManager() {
            protected File retrieveFile(String relativePath) {
                return new File(dir, relativePath);
            }

            protected File retrieveFile(String d, String relativePath) {
                return new File(new File(dir, d), relativePath);
            }
        };
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing makes the blocked accept throw, and the loop then returns because isClosed is
        // true.
        server.close();
    }

    private static String fetch() throws Exception {
        // The Handler is passed directly to the URL, so no global URL stream handler is needed.
        URL url = new URL(null, "https://127.0.0.1:" + server.getLocalPort() + "/", new Handler());
        try (InputStream in = url.openConnection().getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                bytes.write(c);
            }
            // ISO-8859-1 maps each byte to one char, so the body comes back as "secure" unchanged.
            return bytes.toString("ISO-8859-1");
        }
    }

    @Test
    public void certificateAcceptedByUserIsTrustedLater() throws Exception {
        // Counts verifier calls; getAndSet(0) clears it after the first phase.
        final AtomicInteger asked = new AtomicInteger();
        CertificatesLoader.getInstance().setCertificatesVerifier(chain -> {
            asked.incrementAndGet();
            throw new CertificateException("rejected");
        });
        HttpsURLConnection.setSocketFactory(true);
        try {
            fetch();
            // Reaching this line means the connection succeeded despite the rejecting verifier.
            fail("a rejected certificate must stop the connection");
        } catch (IOException expected) {
        }
        // At least one call shows the self-signed chain reached the verifier rather than failing
        // elsewhere.
        assertTrue(asked.getAndSet(0) > 0);

        // Accepting means saving the leaf certificate chain[0]; a save failure becomes a
        // CertificateException so the fetch fails visibly.
        CertificatesLoader.getInstance().setCertificatesVerifier(chain -> {
            asked.incrementAndGet();
            try {
                CertificatesLoader.getInstance().saveTrustedCertificate(chain[0]);
            } catch (IOException e) {
                throw new CertificateException(e);
            }
        });
        assertEquals("secure", fetch());
        // Exactly one call for this fetch.
        assertEquals(1, asked.get());

        // a new loader and trust manager read the saved certificate; the user is not asked
        new BrowserCertificateLoader().setCertificatesVerifier(chain -> {
            // A call here would raise the count above 1 and fail the last assertion.
            asked.incrementAndGet();
            throw new CertificateException("rejected");
        });
        HttpsURLConnection.setSocketFactory(true);
        assertEquals("secure", fetch());
        // The count is still 1, so the chain was accepted from what the new loader read.
        assertEquals(1, asked.get());
    }
}
