/*
 * Runs a ServerSession and a RemoteClient viewer over a loopback socket. A server thread accepts
 * the connection, initialises the protocol, creates a 40 by 30 desktop, fills it green through
 * GraphicsImpl, then serves input. The main thread polls the viewer panel's buffer until a centre
 * pixel is green, sends a press to the panel, and waits on a latch for the server's pointer
 * listener to report the same coordinates. The finally block closes the listening socket and the
 * viewer even when an assertion fails.
 */
package com.zalnoren.mgui.utils.mrdp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.overlay.mrdp.GraphicsImpl;
import com.zalnoren.mgui.utils.mrdp.ServerPointerListener;
import com.zalnoren.mgui.utils.mrdp.ServerSession;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/**
 * The remote display: the server side of a session draws a frame that the viewer shows, and a
 * click on the viewer comes back to the server, over 127.0.0.1.
 */
public class RemoteClientTest {

	@Test(timeout = 30000)
	public void frameArrivesAndClickGoesBack() throws Exception {
		// the AWT display draws on a screen (Xvfb in CI)
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Port 0 lets the system pick a free port, and backlog 1 is enough for the single viewer.
		final ServerSocket listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final ServerSession server = new ServerSession(null, null);
		// Written on the server thread and read by the test thread after the latch; countDown
		// followed by a successful await orders those writes before the reads.
		final int[] pressed = new int[2];
		final CountDownLatch click = new CountDownLatch(1);
		server.addPointerListener(new ServerPointerListener() {
			// the viewer sends modifiers, x, y, popup flag and click count; the display reads them
			// in that order (overlay/mrdp/EnvImpl.pointerPressed)
			public void pointerPressed(boolean flush, long ts, int mod, int x, int y, boolean popup, int clicks) {
				pressed[0] = x;
				pressed[1] = y;
				click.countDown();
			}
			public void pointerReleased(boolean flush, long ts, int x, int y, int button, boolean popup, int mod) { }
			public void pointerMoved(boolean flush, long ts, int x, int y, int button, boolean popup, int mod) { }
			public void pointerDragged(boolean flush, long ts, int x, int y, int button, boolean popup, int mod) { }
		});
		Thread serverThread = new Thread(new Runnable() {
			public void run() {
				// accept blocks until viewer.open connects, and try-with-resources closes the
				// socket when runServer returns or throws.
				try (Socket socket = listen.accept()) {
					server.setInputStream(new BufferedInputStream(socket.getInputStream()));
					server.setOutputStream(new BufferedOutputStream(socket.getOutputStream()));
					server.open();
					server.sendProtoInitialize(true);
					server.sendEnvCreateDesktop(true, 32, 0, 40, 30);
					// Draws over the whole 40 by 30 desktop from origin 0,0.
					GraphicsImpl g = new GraphicsImpl(server, 0, 0, 40, 30);
					// an empty label text comes with no bytes
					g.drawString("", 2, 2);
					g.setColor(Color.getColor(0x00FF00, null));
					// Filling the whole desktop green produces the colour the main thread waits
					// for.
					g.fillRect(0, 0, 40, 30);
					server.sendProtoInitialized(true);
					server.runServer();
				} catch (IOException closed) {
				}
			}
		});
		// Daemon threads do not keep the JVM running if either side is still blocked when the test
		// ends.
		serverThread.setDaemon(true);
		serverThread.start();

		RemoteClient viewer = new RemoteClient();
		viewer.setHost("127.0.0.1");
		viewer.setPort(listen.getLocalPort());
		viewer.open();
		Thread viewerThread = new Thread(viewer);
		viewerThread.setDaemon(true);
		viewerThread.start();
		try {
			ImagePanel panel = viewer.getImagePanel();
			int pixel = 0;
			// Checks every 50 ms, and the 30-second test timeout bounds the wait if green never
			// arrives.
			while (pixel != 0xFF00FF00) {
				Thread.sleep(50);
				Image frame = panel.buffer;
				if (frame != null) {
					frame.disposeCache();
					int[] data = frame.getImageData();
					// 10 * 40 + 20 is row 10, column 20 of the 40-wide frame, inside the filled
					// area.
					pixel = data == null ? 0 : data[10 * 40 + 20];
				}
			}
			// The event goes straight to the panel at (12, 7) with one click, and the server
			// listener must receive those same coordinates.
			panel.processMouseEvent(new MouseEvent(panel, 501, System.currentTimeMillis(), 0, 12, 7, 1, false));
			assertTrue(click.await(10, TimeUnit.SECONDS));
			assertEquals(12, pressed[0]);
			assertEquals(7, pressed[1]);
		} finally {
			listen.close();
			viewer.close();
		}
	}
}
