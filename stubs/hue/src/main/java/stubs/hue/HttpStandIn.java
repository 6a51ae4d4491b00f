// Part of the device stand-ins (Hue bridge, Sonos player): a small HTTP server on 127.0.0.1 that answers one request per connection.
package stubs.hue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class HttpStandIn {
    private ServerSocket server;

    /**
     * Starts answering on 127.0.0.1.
     * @param port the port, 0 for any free one
     * @return the port listened on
     */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        try {
                            serve(s);
                        } finally {
                            s.close();
                        }
                    } catch (IOException e) {
                        // closed, or the client went away
                    }
                }
            }
        }, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /**
     * @return {content type, body} of the answer, or null when there is nothing at the path
     */
    protected abstract String[] answer(String method, String path, String body);

    private void serve(Socket s) throws IOException {
        s.setSoTimeout(5000);
        InputStream in = s.getInputStream();
        String requestLine = line(in);
        int length = 0;
        // Only a Content-Length body is read, so a chunked request body, which HTTP/1.1 servers
        // must accept, is left unread and answer gets an empty body.
        for (String h = line(in); h.length() > 0; h = line(in)) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        for (int off = 0; off < length;) {
            int n = in.read(body, off, length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        String[] parts = requestLine.split(" ");
        // A request line of fewer than two words gets 404 here, where an HTTP server would answer
        // 400.
        String[] result = parts.length < 2 ? null : answer(parts[0], parts[1], new String(body, StandardCharsets.UTF_8));
        byte[] out = (result == null ? "not found" : result[1]).getBytes(StandardCharsets.UTF_8);
        String head = (result == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: "
                + (result == null ? "text/plain" : result[0]) + "; charset=utf-8\r\nContent-Length: " + out.length
                + "\r\nConnection: close\r\n\r\n";
        OutputStream os = s.getOutputStream();
        os.write(head.getBytes(StandardCharsets.US_ASCII));
        os.write(out);
        os.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                buf.write(c);
            }
        }
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
