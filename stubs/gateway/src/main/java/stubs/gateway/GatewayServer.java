/*
 * Stand-in for the appliance gateway, a device that lists the appliances of its house bus as XML.
 * It answers "GET <root>?language=xx" over HTTP on 127.0.0.1 with a device list file; requests
 * that are not proper HTTP (bare LF line ends, a target without "/") get 400, other paths 404.
 *
 * Start: java -cp stub-gateway.jar stubs.gateway.GatewayServer [port [root [devices.xml]]]
 * (defaults 8080, "/", the bundled sample list). Point the gateway's IP address at 127.0.0.1.
 */
package stubs.gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GatewayServer implements Runnable {

	private final ServerSocket server;
	private final String root;
	private final byte[] devices;

	/**
	 * @param port the port on 127.0.0.1, 0 for any free one
	 * @param root the path the list is served at, e.g. "/" or "/homebus"
	 * @param devices the XML device list
	 */
	public GatewayServer(int port, String root, byte[] devices) throws IOException {
		this.server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		this.root = root;
		this.devices = devices;
		Thread t = new Thread(this, "gateway stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				answer(s.getInputStream(), s.getOutputStream());
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	private void answer(InputStream in, OutputStream out) throws IOException {
		String requestLine = readLine(in);
		String line = requestLine;
		while (line != null && line.length() > 0) {
			line = readLine(in);
		}
		String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
		if (line == null || parts.length != 3 || !parts[0].equals("GET") || !parts[1].startsWith("/")) {
			reply(out, "400 Bad Request", "text/plain", "bad request\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		int q = parts[1].indexOf('?');
		String path = q < 0 ? parts[1] : parts[1].substring(0, q);
		if (path.equals(root) || path.equals(root + "/")) {
			reply(out, "200 OK", "text/xml; charset=UTF-8", devices);
		} else {
			reply(out, "404 Not Found", "text/plain", "not found\n".getBytes(StandardCharsets.US_ASCII));
		}
	}

	/**
	 * @return the line without its CRLF, or null when the stream ends or a line ends with a bare LF
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int prev = -1;
		int ch;
		while ((ch = in.read()) != -1) {
			if (ch == '\n') {
				if (prev != '\r') {
					return null;
				}
				byte[] b = buf.toByteArray();
				return new String(b, 0, b.length - 1, StandardCharsets.ISO_8859_1);
			}
			buf.write(ch);
			prev = ch;
		}
		return null;
	}

	private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/**
	 * @return the sample device list shipped with the stand-in
	 */
	public static byte[] sampleDevices() throws IOException {
		try (InputStream in = GatewayServer.class.getResourceAsStream("devices.xml")) {
			return in.readAllBytes();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String root = args.length > 1 ? args[1] : "/";
		byte[] devices = args.length > 2 ? Files.readAllBytes(Paths.get(args[2])) : sampleDevices();
		GatewayServer gw = new GatewayServer(port, root, devices);
		System.out.println("Gateway stand-in on http://127.0.0.1:" + gw.getPort() + root);
		Thread.currentThread().join();
	}
}
