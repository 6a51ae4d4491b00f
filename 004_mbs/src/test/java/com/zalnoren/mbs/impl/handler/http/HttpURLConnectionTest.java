package com.zalnoren.mbs.impl.handler.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Requests through the http handler to a small HTTP/1.1 server on 127.0.0.1 that answers a
 * malformed request with 400, as servers do.
 */
public class HttpURLConnectionTest {

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private static ServerSocket server;
    private static Handler handler;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("http-connection").toFile();
        System.setProperty("mbrowser.cache.dir", new File(dir, "cache").getPath());
        System.setProperty("mbrowser.cookies.file", new File(dir, "cookies").getPath());
        // the keep-alive timers' mgui event queue runs without a desktop
        System.setProperty("mgui.events.notifydesktop", "false");
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (Exception e) {
                // server closed
            }
        });
        t.setDaemon(true);
        t.start();
        handler = new Handler();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(15000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String path = line.split(" ")[1];
                boolean malformed = false;
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    malformed |= h.indexOf(':') <= 0;
                }
                if (malformed) {
                    out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes("ISO-8859-1"));
                    return;
                }
                switch (path) {
                    case "/head-redirect":
                        out.write("HTTP/1.1 302 Found\r\nLocation: /head-target\r\nContent-Length: 0\r\n\r\n"
                                .getBytes("ISO-8859-1"));
                        break;
                    case "/continue":
                        // the interim answer and the final one arrive together, then the server closes
                        out.write(("HTTP/1.1 100 Continue\r\n\r\n"
                                + "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n"
                                + "Connection: close\r\n\r\nhello").getBytes("ISO-8859-1"));
                        return;
                    default:
                        out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 0\r\n\r\n"
                                .getBytes("ISO-8859-1"));
                }
                out.flush();
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static java.net.HttpURLConnection open(String path) throws Exception {
        URL url = new URL(null, "http://127.0.0.1:" + server.getLocalPort() + path, handler);
        return (java.net.HttpURLConnection) url.openConnection();
    }

    @Test
    public void redirectedHeadRequest() throws Exception {
        java.net.HttpURLConnection con = open("/head-redirect");
        con.setRequestMethod("HEAD");
        con.getInputStream().close();
        assertEquals(200, con.getResponseCode());
    }

    @Test
    public void answerAfterContinue() throws Exception {
        java.net.HttpURLConnection con = open("/continue");
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                bytes.write(c);
            }
            assertEquals("hello", bytes.toString("ISO-8859-1"));
        }
    }
}
