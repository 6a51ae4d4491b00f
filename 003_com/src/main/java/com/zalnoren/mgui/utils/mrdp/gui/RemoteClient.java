/*
 * Connects to a remote display server over TCP, wraps the socket streams in a ClientSession and
 * shows what the session delivers in an ImagePanel. open() must run first, since it creates the
 * socket, session and panel. run() then registers this object as protocol listener and the panel
 * for environment, graphics, image and font events, and drives the session on the calling thread.
 * close() unregisters the listeners and then shuts the session and the panel. The protocol
 * callbacks move state from uninitialized to initializing to initialized.
 */
package com.zalnoren.mgui.utils.mrdp.gui;

import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.utils.mrdp.ClientProtoListener;
import com.zalnoren.mgui.utils.mrdp.ClientSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class RemoteClient implements ClientProtoListener, Runnable {

	protected String host;
	protected int port = 0;

	protected Socket clientSocket;
	protected ClientSession client;
	protected ImagePanel imagePanel;

	protected int state = STATE_UNINITIALIZED;

	/**
	 * The RemoteClient is NOT initialized
	 * state constant.
	 */
	public static final int STATE_UNINITIALIZED = -1; // 0xffffffff
	/**
	 * The RemoteClient is initializing
	 * state constant.
	 */
	public static final int STATE_INITIALIZING  = 0; // 0x00000000
	/**
	 * The RemoteClient is initialized
	 * state constant.
	 */
	public static final int STATE_INITIALIZED   = 1; // 0x00000001

	public RemoteClient() {
		host = System.getProperty("mgui.mrdp.host", "127.0.0.1");
		port = Integer.getInteger("mgui.mrdp.port", 7777).intValue();
	}

	public void open() {
		Socket socket = null;
		try {
			clientSocket = socket = new Socket(host, port);
			// Both streams are buffered with the size from mgui.mrdp.buffer, 16384 bytes by
			// default.
			InputStream  is = new BufferedInputStream(clientSocket.getInputStream(), Integer.getInteger("mgui.mrdp.buffer", 16384).intValue());
			OutputStream os = new BufferedOutputStream(clientSocket.getOutputStream(), Integer.getInteger("mgui.mrdp.buffer", 16384).intValue());
			PGUIUtilities.log(3, "Server connected...");

			client = new ClientSession(is, os);
			// The "accepted" log below is reached only if the session's open returns without
			// throwing.
			client.open();
			PGUIUtilities.log(3, "Server accepted!");

			imagePanel = new ImagePanel(client);
		} catch (Throwable th) {
			// On any failure the socket, if already created, is closed before the error is logged
			// and rethrown unchecked with the same message.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			PGUIUtilities.log(1, th.getMessage(), th);
			throw new RuntimeException(th.getMessage());
		}
	}

	public ImagePanel getImagePanel() {
		return imagePanel;
	}

	/**
	 * Needs open() to have succeeded, because client and imagePanel are null before that;
	 * client.run() blocks this thread.
	 */
	public void run() {
		client.addProtoListener(this);
		client.addEnvListener(imagePanel);
		client.addGraphicsListener(imagePanel);
		client.addImageListener(imagePanel);
		client.addFontListener(imagePanel);

		client.run();
	}

	public void close() {
    // Listeners are removed before the session is closed, and the panel is disposed last.
    client.removeProtoListener(this);
    client.removeEnvListener(imagePanel);
    client.removeGraphicsListener(imagePanel);
    client.removeImageListener(imagePanel);
    client.removeFontListener(imagePanel);

    client.close();
		imagePanel.dispose();
		PGUIUtilities.log(3, "Client closed!");
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void protoInitialize(boolean wait) {
		// A repeated callback is only logged; the state is still set.
		if (this.state == STATE_INITIALIZING) {
			PGUIUtilities.log(1, "[mRDP Client] Client is already in " +
					"INITIALIZING state!");
		}
		this.state = STATE_INITIALIZING;
	}

	public void protoInitialized(boolean wait) {
		if (this.state == STATE_INITIALIZED) {
			PGUIUtilities.log(1, "[mRDP Client] Client is already in " +
					"INITIALIZED state!");
		}
		this.state = STATE_INITIALIZED;
	}

	public void protoInfo(boolean wait, byte[] info) {
		PGUIUtilities.log(3, "[mRDP Client] Proto info: " + Arrays.toString(info));
	}

	public static void main(String[] args) {
		RemoteClient client = new RemoteClient();
		client.open();
		Desktop desktop = new Desktop();
		desktop.getContentPane().add(client.getImagePanel());
		Env.getShared().setCurrentDesktop(desktop);
		client.getImagePanel().requestFocus();
		// The session loop runs on its own thread, so main returns while the desktop stays up.
		new Thread(client).start();
	}
}
