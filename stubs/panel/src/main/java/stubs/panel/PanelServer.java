package stubs.panel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plain stand-in for the remote-management side of a panel (a device, not rebuilt): answers the
 * configuration tool's client on 127.0.0.1 in the protocol the client describes (requests of a
 * UTF command and its arguments, answers framed 'R'). It keeps an imported project as
 * project.cp in its storage folder and returns it on export, writes the configurations of a
 * preview update into configuration/, reports the storage's free space, acknowledges identify,
 * and logs every request to logs/debug.log and every refused one to logs/error.log, both to fetch.
 */
public class PanelServer implements Runnable {

  /** The protocol version this panel speaks. */
  static final int VERSION = 1;
  static final int INCOMPATIBLE_VERSION = 0;
  static final int LOGIN_FAILED = 1;
  static final int REQUEST_FAILED = -1;

  private final int port;
  private final String user;
  private final String password;
  private final File storage;
  private ServerSocket server;

  /** Configurations of the running update, by "name_instanceId". */
  private final Map configurations = new LinkedHashMap();

  public PanelServer(int port, String user, String password, File storage) {
    this.port = port;
    this.user = user;
    this.password = password;
    this.storage = storage;
  }

  /** Listens on 127.0.0.1 at the port. */
  public synchronized void start() throws IOException {
    new File(storage, "logs").mkdirs();
    server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(this, "[Panel] " + port);
    t.setDaemon(true);
    t.start();
  }

  public synchronized void stop() {
    try {
      if (server != null) {
        server.close();
      }
    } catch (IOException e) {
      // closed
    }
  }

  public File getStorage() {
    return storage;
  }

  public File getProjectFile() {
    return new File(storage, "project.cp");
  }

  public void run() {
    try {
      while (true) {
        final Socket s = server.accept();
        new Thread("[Panel] " + s.getRemoteSocketAddress()) {
          public void run() {
            serve(s);
          }
        }.start();
      }
    } catch (IOException e) {
      // stopped
    }
  }

  private void serve(Socket s) {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      boolean loggedIn = false;
      while (true) {
        String command = in.readUTF();
        log("debug.log", command);
        if ("LOGIN".equals(command)) {
          int version = in.readInt();
          String u = in.readUTF();
          String p = in.readUTF();
          if (version != VERSION) {
            fail(out, INCOMPATIBLE_VERSION, "Protocol version " + version + " is not supported");
          } else if (!user.equals(u) || !password.equals(p)) {
            fail(out, LOGIN_FAILED, "Login refused for " + u);
          } else {
            loggedIn = true;
            ok(out, new byte[0]);
          }
        } else if (!loggedIn) {
          fail(out, LOGIN_FAILED, "Not logged in: " + command);
        } else if (!handle(command, in, out)) {
          s.close();
          stop();
          return;
        }
        out.flush();
      }
    } catch (IOException e) {
      // the client closed the connection
    } finally {
      try {
        s.close();
      } catch (IOException e) {
        // closed
      }
    }
  }

  /** @return false after a shutdown */
  private boolean handle(String command, DataInputStream in, DataOutputStream out) throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(result);
    if ("UPDATE_STARTED".equals(command) || "RESET_CONFIGURATIONS".equals(command)) {
      synchronized (configurations) {
        configurations.clear();
      }
    } else if ("CREATE_APPLICATION".equals(command)) {
      log("debug.log", "application " + in.readUTF() + '_' + in.readInt());
    } else if ("SET_CONFIGURATION".equals(command)) {
      String key = in.readUTF() + '_' + in.readInt();
      byte[] xml = readBlock(in);
      synchronized (configurations) {
        configurations.put(key, xml);
      }
    } else if ("UPDATE_FINISHED".equals(command)) {
      File dir = new File(storage, "configuration");
      File[] old = dir.listFiles();
      for (int i = 0; old != null && i < old.length; i++) {
        old[i].delete();
      }
      dir.mkdirs();
      synchronized (configurations) {
        for (Object key : configurations.keySet()) {
          Files.write(new File(dir, key + ".xml").toPath(), (byte[]) configurations.get(key));
        }
      }
    } else if ("IMPORT_PROJECT".equals(command)) {
      Files.write(getProjectFile().toPath(), readBlock(in));
      data.writeInt(0);
    } else if ("EXPORT_PROJECT".equals(command)) {
      if (!getProjectFile().isFile()) {
        fail(out, REQUEST_FAILED, "No project on the panel");
        return true;
      }
      result.write(Files.readAllBytes(getProjectFile().toPath()));
    } else if ("GET_FREE_SPACE".equals(command)) {
      data.writeLong(storage.getUsableSpace());
    } else if ("SET_DISPLAY_SIZE".equals(command)) {
      log("debug.log", "display size " + in.readInt());
    } else if ("IDENTIFY".equals(command)) {
      int seconds = in.readInt();
      log("debug.log", seconds < 0 ? "identifying until told otherwise" : "identifying for " + seconds + " s");
    } else if ("ERROR_LOGS".equals(command) || "DEBUG_LOGS".equals(command)) {
      zipLog("ERROR_LOGS".equals(command) ? "error.log" : "debug.log", result);
    } else if ("SHUTDOWN".equals(command)) {
      ok(out, result.toByteArray());
      out.flush();
      return false;
    } else if (!"LOCALIZATION_UPDATED".equals(command) && !"RESOURCES_UPDATED".equals(command)
        && !"SHOW_CP_FRAME".equals(command) && !"GO_TO_WELCOME_SCREEN".equals(command)) {
      fail(out, REQUEST_FAILED, "Unknown request " + command);
      return true;
    }
    ok(out, result.toByteArray());
    return true;
  }

  private void zipLog(String name, ByteArrayOutputStream result) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(result);
    zip.putNextEntry(new ZipEntry(name));
    File log = new File(storage, "logs/" + name);
    synchronized (this) {
      if (log.isFile()) {
        zip.write(Files.readAllBytes(log.toPath()));
      }
    }
    zip.closeEntry();
    zip.close();
  }

  private static byte[] readBlock(DataInputStream in) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    int n;
    while ((n = in.readInt()) > 0) {
      byte[] buf = new byte[n];
      in.readFully(buf);
      data.write(buf);
    }
    return data.toByteArray();
  }

  private static void ok(DataOutputStream out, byte[] result) throws IOException {
    out.writeByte('R');
    out.writeBoolean(true);
    if (result.length > 0) {
      out.writeInt(result.length);
      out.write(result);
    }
    out.writeInt(0);
  }

  private void fail(DataOutputStream out, int code, String message) throws IOException {
    log("error.log", message);
    out.writeByte('R');
    out.writeBoolean(false);
    out.writeInt(code);
    out.writeUTF(message);
  }

  private synchronized void log(String name, String line) {
    try {
      Writer w = new FileWriter(new File(storage, "logs/" + name), true);
      try {
        w.write(new Date() + " " + line + "\n");
      } finally {
        w.close();
      }
    } catch (IOException e) {
      // the log is lost, the panel goes on
    }
  }
}
