/*
 * All open variants end in the three-argument open, which defaults to READ_WRITE without timeouts;
 * the stream methods open with READ or WRITE, and they close the connection and throw when it
 * lacks that side.
 */
package stubs.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.io.ConnectionFactory;
import org.osgi.service.io.ConnectorService;

/**
 * Stand-in for the OSGi IO Connector Service, which no registry serves: it opens a url through the
 * ConnectionFactory service whose "io.scheme" property names the url's scheme, the one of highest
 * service ranking when several do.
 */
public class ConnectorServiceImpl implements ConnectorService {
  private final BundleContext bc;

  public ConnectorServiceImpl(BundleContext bc) {
    this.bc = bc;
  }

  public Connection open(String name) throws IOException {
    return open(name, READ_WRITE, false);
  }

  public Connection open(String name, int mode) throws IOException {
    return open(name, mode, false);
  }

  public Connection open(String name, int mode, boolean timeouts) throws IOException {
    int colon = name.indexOf(':');
    if (colon <= 0) {
      throw new IllegalArgumentException("No scheme in " + name);
    }
    String scheme = name.substring(0, colon);
    ServiceReference[] refs;
    try {
      refs = bc.getServiceReferences(ConnectionFactory.class.getName(),
                                     "(" + ConnectionFactory.IO_SCHEME + "=" + scheme + ")");
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException("Invalid scheme " + scheme);
    }
    ServiceReference best = null;
    if (refs != null) {
      for (int i = 0; i < refs.length; i++) {
        // Equal rankings keep the reference listed first, whereas the OSGi Connector Service picks
        // the lowest service.id among them.
        if (best == null || ranking(refs[i]) > ranking(best)) {
          best = refs[i];
        }
      }
    }
    ConnectionFactory factory = best == null ? null : (ConnectionFactory) bc.getService(best);
    if (factory == null) {
      throw new ConnectionNotFoundException("No ConnectionFactory for " + scheme);
    }
    return factory.createConnection(name, mode, timeouts);
  }

  public InputStream openInputStream(String name) throws IOException {
    return input(name).openInputStream();
  }

  public DataInputStream openDataInputStream(String name) throws IOException {
    return input(name).openDataInputStream();
  }

  public OutputStream openOutputStream(String name) throws IOException {
    return output(name).openOutputStream();
  }

  public DataOutputStream openDataOutputStream(String name) throws IOException {
    return output(name).openDataOutputStream();
  }

  private InputConnection input(String name) throws IOException {
    Connection c = open(name, READ);
    if (!(c instanceof InputConnection)) {
      c.close();
      throw new IOException("Not an InputConnection: " + name);
    }
    return (InputConnection) c;
  }

  private OutputConnection output(String name) throws IOException {
    Connection c = open(name, WRITE);
    if (!(c instanceof OutputConnection)) {
      c.close();
      throw new IOException("Not an OutputConnection: " + name);
    }
    return (OutputConnection) c;
  }

  private static int ranking(ServiceReference ref) {
    Object r = ref.getProperty("service.ranking");
    return r instanceof Integer ? ((Integer) r).intValue() : 0;
  }
}
