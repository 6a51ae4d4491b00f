/*
 * Carries the remote-management protocol over one socket. Requests are sent one at a time by call,
 * which writes the command and its arguments, then waits on a queue. The reader thread fills that
 * queue with each answer's data or error, and passes requests of the panel to the handlers. The
 * connection also serves as the ConfigurationManager and the ShellManager, each method mapping to
 * one command, and it closes the socket on any I/O failure, interruption or missing answer.
 */
package com.zennotec.cp.sys.rm.client;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A remote-management connection over a socket, in the protocol described at {@link CPClient}.
 * A reader thread takes the panel's frames: answers go to the waiting request, requests of the
 * panel to the registered {@link IPPHandler}s.
 */
class RemoteConnection implements CPConnection, ConfigurationManager, ShellManager, Runnable {

	/** Error code of a request that failed on the panel or while its result was stored. */
	private static final int REQUEST_FAILED = -1;
	/** How long a request waits for its answer; an import of a large project takes a while. */
	private static final long REPLY_TIMEOUT = 120000;

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	/**
	 * Holds byte[] results and CPException errors, in arrival order. It is filled by the reader
	 * thread and emptied by call; since call is synchronized, the head always belongs to the
	 * request that is waiting.
	 */
	private final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
	/**
	 * Copy-on-write, so a handler can be added from another thread while the reader thread is
	 * iterating in dispatch.
	 */
	private final List<IPPHandler> handlers = new CopyOnWriteArrayList<IPPHandler>();
	/**
	 * Volatile because both the reader thread and the callers read and write it.
	 */
	private volatile boolean active = true;

	RemoteConnection(Socket socket) throws CPException {
		this.socket = socket;
		try {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			throw new CPException(CPException.NO_CONNECTION, e.getMessage(), e);
		}
		Thread reader = new Thread(this, "[RM] " + socket.getRemoteSocketAddress());
		// A daemon thread, so an open connection does not keep the JVM running. It starts before
		// login, so that the LOGIN answer gets read.
		reader.setDaemon(true);
		reader.start();
	}

	void login(int version, String user, String pass) throws CPException {
		call("LOGIN", Integer.valueOf(version), user, pass);
	}

	/**
	 * Sends one request and waits for its answer.
	 * @param args Integer, String, byte[] or InputStream (sent as a data block)
	 * @return the result data of the answer
	 */
	private synchronized byte[] call(String command, Object... args) throws CPException {
		if (!active) {
			throw new CPException(CPException.NO_CONNECTION, "Connection closed: " + socket.getRemoteSocketAddress());
		}
		Object reply;
		try {
			out.writeUTF(command);
			for (Object arg : args) {
				if (arg instanceof Integer) {
					out.writeInt(((Integer) arg).intValue());
				} else if (arg instanceof String) {
					out.writeUTF((String) arg);
				} else if (arg instanceof InputStream) {
					writeBlock((InputStream) arg);
				} else {
					// Any other argument is taken as a byte array and sent as a data block.
					writeBlock(new ByteArrayInputStream((byte[]) arg));
				}
			}
			out.flush();
			reply = replies.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (IOException e) {
			close();
			// A broken stream or an interrupt closes the connection, because the next answer could
			// no longer be matched to its request.
			throw new CPException(CPException.NO_CONNECTION, command + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			close();
			throw new CPException(CPException.NO_CONNECTION, command + " interrupted", e);
		}
		if (reply == null) {
			// a late answer would be taken for the next request's
			close();
			throw new CPException(CPException.NO_CONNECTION, command + ": no answer from the panel");
		}
		if (reply instanceof CPException) {
			CPException e = (CPException) reply;
			// An error reported by the panel leaves the connection open. It is re-thrown with the
			// command in front and the panel's code kept: code 1 with "bad password" on LOGIN
			// becomes code 1, "LOGIN: bad password".
			throw new CPException(e.getErrorCode(), command + ": " + e.getMessage(), e);
		}
		return (byte[]) reply;
	}

	private void writeBlock(InputStream data) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = data.read(buf)) != -1) {
			// A zero-length read is skipped, because length 0 ends the block. 20000 bytes go out
			// as 8192, 8192 and 3616, then 0.
			if (n > 0) {
				out.writeInt(n);
				out.write(buf, 0, n);
			}
		}
		out.writeInt(0);
	}

	private byte[] readBlock() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int n;
		// Any length of 0 or less ends the block. A block made only of the 0 gives an empty array.
		while ((n = in.readInt()) > 0) {
			byte[] buf = new byte[n];
			in.readFully(buf);
			data.write(buf);
		}
		return data.toByteArray();
	}

	/** Reads the panel's frames until the connection ends. */
	public void run() {
		try {
			while (true) {
				int kind = in.readByte();
				if (kind == 'R') {
					if (in.readBoolean()) {
						// Answers carry no request id; they are matched to requests purely by
						// order in the queue.
						replies.add(readBlock());
					} else {
						int code = in.readInt();
						replies.add(new CPException(code, in.readUTF()));
					}
				} else if (kind == 'E') {
					// Runs on the reader thread. No answer is read while a handler runs, so a
					// handler that makes a request of its own waits until the reply timeout.
					dispatch(in.readUTF(), in.readUTF());
				} else {
					throw new IOException("Unknown frame " + kind);
				}
			}
		} catch (IOException e) {
			// After close() has set active to false, the resulting socket error is expected and is
			// not reported. Otherwise a waiting call fails at once instead of running into the
			// timeout.
			if (active) {
				replies.add(new CPException(CPException.NO_CONNECTION, "Connection lost: " + e.getMessage(), e));
			}
		} finally {
			close();
		}
	}

	private void dispatch(String request, String argument) {
		for (IPPHandler handler : handlers) {
			// Unknown request names are ignored. Each handler gets the request in the order it was
			// added.
			if ("showNavigationEditor".equals(request)) {
				handler.showNavigationEditor();
			} else if ("showScreenEditor".equals(request)) {
				handler.showScreenEditor(argument);
			}
		}
	}

	private static int readInt(byte[] data) throws CPException {
		try {
			// Fewer than four bytes end in an EOFException, reported as a malformed answer.
			return new DataInputStream(new ByteArrayInputStream(data)).readInt();
		} catch (IOException e) {
			throw new CPException(REQUEST_FAILED, "Malformed answer", e);
		}
	}

	// CPConnection

	public ConfigurationManager getConifgurationManager() {
		return this;
	}

	public ShellManager getShellManager() {
		return this;
	}

	public void addIPPHandler(IPPHandler handler) {
		handlers.add(handler);
	}

	public boolean isActive() {
		return active;
	}

	public void close() {
		// Cleared before the socket closes, so the reader thread takes its resulting exception as
		// a deliberate close. Calling close again only closes the socket again.
		active = false;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public void retrieveErrorLogs(String path) throws CPException {
		byte[] zip = call("ERROR_LOGS");
		try {
			FileOutputStream file = new FileOutputStream(path);
			try {
				// The result block is written to the file unchanged.
				file.write(zip);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			throw new CPException(REQUEST_FAILED, "Cannot write " + path, e);
		}
	}

	public void retrieveDebugLogs(String dir) throws CPException {
		byte[] zip = call("DEBUG_LOGS");
		try {
			ZipInputStream files = new ZipInputStream(new ByteArrayInputStream(zip));
			ZipEntry entry;
			while ((entry = files.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					File target = new File(dir, entry.getName());
					// Entries whose canonical path does not fall below the canonical target
					// directory, such as ones containing "..", abort the whole extraction.
					if (!target.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
						throw new IOException("Entry outside the target directory: " + entry.getName());
					}
					// Creates the subdirectories named in the entry's path.
					target.getParentFile().mkdirs();
					FileOutputStream file = new FileOutputStream(target);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = files.read(buf)) != -1) {
							file.write(buf, 0, n);
						}
					} finally {
						file.close();
					}
				}
			}
		} catch (IOException e) {
			throw new CPException(REQUEST_FAILED, "Cannot write the debug logs to " + dir, e);
		}
	}

	// ConfigurationManager

	public void updateStarted() throws CPException {
		call("UPDATE_STARTED");
	}

	public void resetConfigurations() throws CPException {
		call("RESET_CONFIGURATIONS");
	}

	public void localizationUpdated() throws CPException {
		call("LOCALIZATION_UPDATED");
	}

	public void resourcesUpdated() throws CPException {
		call("RESOURCES_UPDATED");
	}

	public void updateFinished() throws CPException {
		call("UPDATE_FINISHED");
	}

	public void createApplication(CPConfigurationObject cfg) throws CPException {
		call("CREATE_APPLICATION", cfg.getCfgName(), Integer.valueOf(cfg.getInstanceId()));
	}

	public void setConfiguration(CPConfigurationObject cfg, ConfigNode node) throws CPException {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		try {
			// The XML is built in memory first, so a failure in writing it sends nothing to the
			// panel.
			ConfigNode.toXML(node, xml);
		} catch (IOException e) {
			throw new CPException(REQUEST_FAILED, "Cannot write " + cfg.getCfgName(), e);
		}
		call("SET_CONFIGURATION", cfg.getCfgName(), Integer.valueOf(cfg.getInstanceId()), xml.toByteArray());
	}

	public int importProject(InputStream zip) throws CPException {
		// The answer's first four bytes hold one of the IMPORT_ codes.
		return readInt(call("IMPORT_PROJECT", zip));
	}

	public void exportProject(OutputStream zip) throws CPException {
		byte[] data = call("EXPORT_PROJECT");
		try {
			zip.write(data);
		} catch (IOException e) {
			throw new CPException(REQUEST_FAILED, "Cannot store the exported project", e);
		}
	}

	// ShellManager

	public void setDisplaySize(int size) throws CPException {
		call("SET_DISPLAY_SIZE", Integer.valueOf(size));
	}

	public void showCPFrame() throws CPException {
		call("SHOW_CP_FRAME");
	}

	public void goToWelcomeScreen() throws CPException {
		call("GO_TO_WELCOME_SCREEN");
	}

	public long getFreeSpace() throws CPException {
		try {
			// The answer's first eight bytes hold the free space as a long.
			return new DataInputStream(new ByteArrayInputStream(call("GET_FREE_SPACE"))).readLong();
		} catch (IOException e) {
			throw new CPException(REQUEST_FAILED, "Malformed answer", e);
		}
	}

	public void shutdown() throws CPException {
		call("SHUTDOWN");
	}

	public void identifyPanel() throws CPException {
		// Sends -1 where the other form sends its seconds.
		call("IDENTIFY", Integer.valueOf(-1));
	}

	public void identifyPanel(int seconds) throws CPException {
		call("IDENTIFY", Integer.valueOf(seconds));
	}
}
