/*
 * Runs the http Handler end to end against an in-process HTTP/1.1 server on a loopback port chosen
 * by the system. The accept thread counts connections and serves each one on its own thread,
 * answering canned replies by path and counting requests per path. fetch opens a URL bound to the
 * handler and reads the body as ISO-8859-1. Tests compare bodies and these counters to check
 * chunked decoding, keep-alive reuse, redirects, 100 Continue, Basic auth retry, cookies, caching
 * and OSGi registration. Cache and cookie locations are set as system properties before the
 * Handler is created.
 */
package com.zalnoren.mbs.impl.handler.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalnoren.mbs.impl.handler.base.HttpAuthenticator;
import com.zalnoren.mbs.impl.handler.http.osgi.HttpActivator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.url.URLStreamHandlerService;

/**
 * Fetches through the http handler from a small HTTP/1.1 server on 127.0.0.1.
 */
public class HandlerTest {

    /**
     * Aborts each test after 20 seconds, so a client waiting for a reply that never comes fails
     * instead of hanging.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private static ServerSocket server;
    private static final AtomicInteger connections = new AtomicInteger();
    /**
     * Requests per path, shared by server threads and the test thread, so every access
     * synchronizes on the map itself.
     */
    private static final Map<String, AtomicInteger> hits = new HashMap<>();
    private static Handler handler;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("http-handler").toFile();
        System.setProperty("mbrowser.cache.dir", new File(dir, "cache").getPath());
        System.setProperty("mbrowser.cookies.file", new File(dir, "cookies").getPath());
        // the keep-alive timers' mgui event queue runs without a desktop
        System.setProperty("mgui.events.notifydesktop", "false");
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    connections.incrementAndGet();
                    new Thread(() -> serve(s)).start();
                }
            } catch (Exception e) {
                // server closed
            }
        });
        // A daemon thread, so the loop blocked in accept does not keep the JVM alive. Closing the
        // socket in stopServer makes accept throw and ends the loop.
        t.setDaemon(true);
        t.start();
        handler = new Handler();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** Answers requests on one connection until the client closes it. */
    private static void serve(Socket s) {
        try (Socket sock = s) {
            // The 15-second read timeout ends an idle kept-alive connection before the 20-second
            // test timeout.
            sock.setSoTimeout(15000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // From "GET /plain HTTP/1.1" the second space-separated token, /plain, is the
                // path. A line without a space throws, and the catch plus try-with-resources
                // closes the connection.
                String path = line.split(" ")[1];
                Map<String, String> headers = new HashMap<>();
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    int c = h.indexOf(':');
                    if (c <= 0) {
                        // a malformed request gets 400, as servers answer it
                        out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes("ISO-8859-1"));
                        return;
                    }
                    // Names are lower-cased and both sides trimmed, so "Authorization: Basic x" is
                    // found under "authorization".
                    headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                }
                int n;
                synchronized (hits) {
                    // The count includes this request, so the first request to /cached gets n=1
                    // and the body cached-1.
                    n = hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                }
                out.write(answer(path, headers, n).getBytes("ISO-8859-1"));
                out.flush();
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    private static String answer(String path, Map<String, String> headers, int n) {
        switch (path) {
            case "/chunked":
                // Chunk sizes are hex: 5 gives "Hello", and 8 with the extension ";ext=1" gives ",
                // chunks". The zero chunk plus an empty line ends the body, leaving the connection
                // positioned at the next response.
                return "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + "5\r\nHello\r\n8;ext=1\r\n, chunks\r\n0\r\n\r\n";
            case "/redirect":
                return "HTTP/1.1 302 Found\r\nLocation: /plain\r\nContent-Length: 0\r\n\r\n";
            case "/continue":
                // the interim answer and the final one arrive together
                return "HTTP/1.1 100 Continue\r\n\r\n" + page("", "hello");
            case "/auth":
                // Only user:right in Base64 is accepted; any other value gets 401 with a Basic
                // challenge for realm panel and the 6-byte body "denied".
                String expected = "Basic " + Base64.getEncoder().encodeToString("user:right".getBytes());
                if (expected.equals(headers.get("authorization"))) {
                    return page("", "secret");
                }
                return "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"panel\"\r\n"
                        + "Content-Length: 6\r\n\r\ndenied";
            case "/setcookie":
                return page("Set-Cookie: sid=abc123; path=/\r\n", "set");
            case "/echocookie":
                return page("", "cookie=" + headers.get("cookie"));
            case "/cached":
                SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.UK);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                // max-age=600 with the current Date keeps the reply fresh for ten minutes, so a
                // repeat fetch can come from the cache. The UK locale gives English day and month
                // names, and the body carries the hit count.
                return page("Cache-Control: max-age=600\r\nDate: " + df.format(new Date()) + "\r\n",
                        "cached-" + n);
            default:
                return page("", "hello " + path);
        }
    }

    private static String page(String extraHeaders, String body) {
        // The String length equals the byte count only because bodies are ASCII and sent as
        // ISO-8859-1.
        return "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n" + extraHeaders
                + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        // Returns null only at end of stream with nothing read, so a last line without a newline
        // is still returned.
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static String fetch(String path) throws Exception {
        // Passing the handler to the URL constructor makes this URL use the test's Handler rather
        // than the JVM's default http handler.
        URL url = new URL(null, "http://127.0.0.1:" + server.getLocalPort() + path, handler);
        try (InputStream in = url.openConnection().getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] b = new byte[256];
            int r;
            while ((r = in.read(b)) != -1) {
                bytes.write(b, 0, r);
            }
            return bytes.toString("ISO-8859-1");
        }
    }

    private static int hits(String path) {
        synchronized (hits) {
            AtomicInteger n = hits.get(path);
            return n == null ? 0 : n.get();
        }
    }

    @Test
    public void plainPage() throws Exception {
        assertEquals("hello /plain", fetch("/plain"));
    }

    @Test
    public void chunkedReply() throws Exception {
        assertEquals("Hello, chunks", fetch("/chunked"));
        // the connection is left at the next response
        assertEquals("hello /after-chunked", fetch("/after-chunked"));
    }

    @Test
    public void keepAliveReusesConnection() throws Exception {
        fetch("/ka1");
        // The count is taken after /ka1, so its connection already exists. fetch reads each body
        // to the end and closes it, and no new accept for /ka2 and /ka3 shows the connection was
        // reused.
        int before = connections.get();
        assertEquals("hello /ka2", fetch("/ka2"));
        assertEquals("hello /ka3", fetch("/ka3"));
        assertEquals(before, connections.get());
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        assertEquals("hello /plain", fetch("/redirect"));
    }

    @Test
    public void redirectedHeadRequest() throws Exception {
        // The 302 carries no body. A final code of 200 shows the redirect to /plain was followed
        // for HEAD as well.
        URL url = new URL(null, "http://127.0.0.1:" + server.getLocalPort() + "/redirect", handler);
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) url.openConnection();
        con.setRequestMethod("HEAD");
        con.getInputStream().close();
        assertEquals(200, con.getResponseCode());
    }

    @Test
    public void answerAfterContinue() throws Exception {
        assertEquals("hello", fetch("/continue"));
    }

    @Test
    public void basicAuthRetriesWithNewPassword() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // The first call returns wrong credentials and the second right ones. Exactly 2 calls
        // shows the handler asked again after the 401 instead of stopping or resending the first
        // answer.
        HttpURLConnection.setDefaultAuthenticator(new HttpAuthenticator() {
            public boolean schemeSupported(String scheme) {
                return "basic".equalsIgnoreCase(scheme);
            }

            public String authString(URL url, String scheme, String realm) {
                String pass = asked.incrementAndGet() == 1 ? "wrong" : "right";
                return Base64.getEncoder().encodeToString(("user:" + pass).getBytes());
            }
        });
        try {
            assertEquals("secret", fetch("/auth"));
            assertEquals(2, asked.get());
        } finally {
            // Reset in finally, because the default authenticator is static and would otherwise
            // affect later tests.
            HttpURLConnection.setDefaultAuthenticator(null);
        }
    }

    @Test
    public void cookieIsSentBack() throws Exception {
        fetch("/setcookie");
        // The cookie from /setcookie, with path=/, goes with the next request to the same host,
        // and the server echoes the Cookie header value.
        assertEquals("cookie=sid=abc123", fetch("/echocookie"));
    }

    @Test
    public void freshPageComesFromCache() throws Exception {
        assertEquals("cached-1", fetch("/cached"));
        assertEquals("cached-1", fetch("/cached"));
        // A single server hit shows the second fetch was answered from the cache.
        assertEquals(1, hits("/cached"));
    }

    @Test
    public void activatorRegistersHandlerService() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Turns off the framework's URL handlers support, so the test reaches the http service
        // through the registry and calls it directly.
        config.put("felix.service.urlhandlers", "false");
        Felix felix = new Felix(config);
        felix.start();
        try {
            BundleContext bc = felix.getBundleContext();
            HttpActivator activator = new HttpActivator();
            activator.start(bc);
            ServiceReference[] refs = bc.getServiceReferences(URLStreamHandlerService.class.getName(),
                    "(url.handler.protocol=http)");
            // The activator's service must be the same instance it also publishes under the system
            // property browser-http.
            URLStreamHandlerService service = (URLStreamHandlerService) bc.getService(refs[0]);
            assertSame(service, System.getProperties().get("browser-http"));
            URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/service");
            try (InputStream in = service.openConnection(url).getInputStream()) {
                assertEquals("hello /service", new String(in.readAllBytes(), "ISO-8859-1"));
            }
            activator.stop(bc);
            // After stop, no URLStreamHandlerService is registered at all, so getServiceReferences
            // returns null rather than an empty array.
            assertNull(bc.getServiceReferences(URLStreamHandlerService.class.getName(), null));
        } finally {
            felix.stop();
            felix.waitForStop(5000);
        }
    }
}
