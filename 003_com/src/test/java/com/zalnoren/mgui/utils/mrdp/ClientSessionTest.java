package com.zalnoren.mgui.utils.mrdp;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The viewer reads the frames a server sends one after another, so each frame must be read to its
 * end and no further.
 */
public class ClientSessionTest {

	/** Keeps the desktop texts the viewer receives. */
	static class Texts implements ClientEnvListener {
		final List<String> texts = new ArrayList<String>();
		public void envSetDesktopText(boolean flush, int encoding, byte[] data) { texts.add(new String(data)); }
		public void envSetGraphics(boolean flush, int graphicsId) { }
		public void envUpdateDisplay(boolean flush, int x, int y, int width, int height) { }
		public void envSetCursor(boolean flush, int type) { }
		public void envSetCursorVisible(boolean flush, boolean visible) { }
		public void envCreateDesktop(boolean flush, int bpp, int opt, int width, int height) { }
		public void envDestroyDesktop(boolean flush) { }
		public void envSetDesktopBounds(boolean flush, int x, int y, int width, int height) { }
		public void envSetDesktopOrientation(boolean flush, int orientation) { }
		public void envMemInfo(boolean flush, int type, long memory) { }
		public void envSetClipboard(boolean flush, int type, int length, byte[] data) { }
	}

	/** Runs the viewer over the frames until they end, through a read buffer of the given size. */
	static List<String> read(byte[] frames, int buffer) {
		ClientSession client = new ClientSession(new BufferedInputStream(new ByteArrayInputStream(frames), buffer), null);
		Texts texts = new Texts();
		client.addEnvListener(texts);
		try {
			client.runClient();
		} catch (IOException end) {
		}
		return texts.texts;
	}

	@Test
	public void longDesktopTextIsFollowedByTheNextFrame() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ServerSession server = new ServerSession(null, out);
		char[] title = new char[300];
		Arrays.fill(title, 'a');
		server.sendEnvDesktopText(true, 0, new String(title).getBytes());
		server.sendEnvDesktopText(true, 0, "next".getBytes());
		assertEquals(Arrays.asList(new String(title), "next"), read(out.toByteArray(), 8192));
	}

	@Test
	public void unknownFramesAreSkippedWhole() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// a frame of a source this viewer does not know, then an environment operation it does
		// not know, each with 40 payload bytes after the operation byte
		for (int kind = 5; kind >= 1; kind -= 4) {
			out.write(kind);
			out.write(41);
			out.write(99);
			out.write(new byte[40]);
			out.write(kind ^ 0xFF);
		}
		new ServerSession(null, out).sendEnvDesktopText(true, 0, "next".getBytes());
		// a small read buffer holds only part of a payload, as a network stream does
		assertEquals(Arrays.asList("next"), read(out.toByteArray(), 16));
	}

	@Test
	public void scaledDrawWithBackgroundReachesItsOwnOperation() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ServerSession(null, out).sendGraphicsDrawImageScaledBgColor(true, 1, 2, 3, 4, 5, 6, 0xFF00);
		final List<String> calls = new ArrayList<String>();
		ClientSession client = new ClientSession(new BufferedInputStream(new ByteArrayInputStream(out.toByteArray())), null);
		client.addGraphicsListener((ClientGraphicsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ClientGraphicsListener.class }, (proxy, method, args) -> {
					calls.add(method.getName() + Arrays.toString(args));
					return null;
				}));
		try {
			client.runClient();
		} catch (IOException end) {
		}
		assertEquals(Arrays.asList("graphicsDrawImageScaledBgColor[true, 1, 2, 3, 4, 5, 6, 65280]"), calls);
	}
}
