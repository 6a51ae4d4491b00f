/*
 * Tests the TCP message transport end to end between two end points in one JVM. Class setup starts
 * an in-memory service registry and the util, TCP and end-point activators on it, registers one
 * handler on the server for the types echo, collect and chan and as the control handler, binds the
 * server to a free port, and opens one client connection that all tests share. The server side's
 * effects reach the tests through two static queues that the handler fills, so tests poll or clear
 * the entries they cause.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mprm.net.impl.message.EndPointImpl;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.HandlerRegistrationListener;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import stubs.io.TestContext;

/**
 * Two message end points on 127.0.0.1 over the TCP transport, started through their activators,
 * with an MTU of 256 so that larger messages go in chunks.
 */
public class MessagingOverTcpTest {
  static BundleContext bc;
  static com.zalnoren.util.impl.Activator util;
  static FwTcpActivator tcp;
  static EndPointImpl server;
  static EndPointImpl client;
  static String url;
  static Connection conn;
  /**
   * Filled by the server's handler: the int of each "collect" message in arrival order, and any
   * IOException of a channel thread.
   */
  static final BlockingQueue received = new LinkedBlockingQueue();
  /**
   * Holds "closed <reason>" for each connection the server sees closed; tests that close a
   * connection poll their entry so it does not reach a later test.
   */
  static final BlockingQueue closings = new LinkedBlockingQueue();

  /** Replies "re:" + data to the messages of its types, collects packets, echoes channels. */
  static class Handler implements MessageHandler, CloseListener {
    /**
     * A "collect" message is consumed without a reply. Any other message is answered with "re:"
     * plus its data, under the same type name or, when it has none, the same type code: "echo"
     * with "hello" gets "re:hello".
     */
    public void processMessage(Connection c, Message m, Packet response) throws IOException {
      if ("collect".equals(m.getType())) {
        // Returns at once, so the packet's messages produce no reply.
        received.add(Integer.valueOf(m.getInput().readInt()));
        return;
      }
      byte[] data = m.getData();
      // A null type marks a message sent by code, such as control message 7, which gets a reply
      // with code 7.
      Message reply = m.getType() != null ? response.beginMessage(m.getType())
          : response.beginMessage(m.getTypeCode());
      reply.getOutput().write("re:".getBytes());
      reply.getOutput().write(data);
    }

    public void openChannel(Connection c, final Channel ch) {
      // Served on its own thread so that openChannel returns while the bytes are still on their
      // way. It reads exactly four bytes and writes them back upper-cased.
      new Thread() {
        public void run() {
          try {
            byte[] b = new byte[4];
            new DataInputStream(ch.getInputStream()).readFully(b);
            OutputStream out = ch.getOutputStream();
            out.write(new String(b).toUpperCase().getBytes());
            out.flush();
          } catch (IOException e) {
            received.add(e);
          }
        }
      }.start();
    }

    public void connectionClosed(Connection c, int reason) {
      closings.add("closed " + reason);
    }
  }

  static final Handler handler = new Handler();

  @BeforeClass
  public static void start() throws Exception {
    // Set as a system property before any activator starts. The test context answers getProperty
    // from the system properties, and 256 bytes makes the 2000-byte message span several chunks.
    System.setProperty("mprm.tcp.mtu", "256");
    // Binds an ephemeral port only to learn a free number, then releases it so that the server can
    // bind it.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();

    bc = TestContext.create();
    new stubs.io.Activator().start(bc);
    util = new com.zalnoren.util.impl.Activator();
    util.start(bc);
    tcp = new FwTcpActivator();
    tcp.start(bc);
    server = new EndPointImpl();
    server.start(bc);
    client = new EndPointImpl();
    client.start(bc);

    server.registerMessageHandler(handler, new String[] {"echo", "collect", "chan"});
    server.registerControlHandler(handler);
    // The host is left empty in the bind URL. The bind must succeed before the client connects to
    // 127.0.0.1.
    assertTrue(server.bind("tcp://:" + port).isBound());
    url = "tcp://127.0.0.1:" + port;
    conn = client.openConnection(url);
  }

  @AfterClass
  public static void stop() throws Exception {
    client.stop(bc);
    server.stop(bc);
    tcp.stop(bc);
    util.stop(bc);
  }

  /**
   * A fixed pattern that differs from byte to byte, so a reordered or lost chunk shows. i * 7
   * wraps as a byte: i = 40 gives 280, stored as 24.
   */
  private static byte[] bytes(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) {
      b[i] = (byte) (i * 7);
    }
    return b;
  }

  @Test(timeout = 10000)
  public void syncMessageGetsReply() throws Exception {
    Message m = conn.createMessage("echo", true);
    m.getOutput().write("hello".getBytes());
    // With true the message is synchronous, and send returns the peer's reply.
    assertEquals("re:hello", new String(m.send().getData()));

    Message control = conn.createMessage(7, true);
    control.getOutput().write("ctl".getBytes());
    Message reply = control.send();
    assertEquals(7, reply.getTypeCode());
    assertEquals("re:ctl", new String(reply.getData()));
  }

  @Test(timeout = 10000)
  public void emptyMessageGetsReply() throws Exception {
    Message m = conn.createMessage("echo", true);
    // Nothing was written, so the reply holds only the prefix.
    assertEquals("re:", new String(m.send().getData()));
  }

  @Test(timeout = 10000)
  public void messageLargerThanMtuIsChunkedBothWays() throws Exception {
    byte[] data = bytes(2000);
    Message m = conn.createMessage("echo", true);
    m.getOutput().write(data);
    byte[] reply = m.send().getData();
    // 2000 data bytes plus the three-byte prefix gives 2003. Both the request and the reply exceed
    // the 256-byte MTU.
    assertEquals(2003, reply.length);
    assertEquals("re:", new String(reply, 0, 3));
    byte[] back = new byte[2000];
    System.arraycopy(reply, 3, back, 0, 2000);
    assertArrayEquals(data, back);
  }

  @Test(timeout = 10000)
  public void syncMessageWithoutHandlerFails() throws Exception {
    Message m = conn.createMessage("nobody", true);
    m.getOutput().write(1);
    try {
      m.send();
      fail("no handler, yet a reply");
    } catch (IOException e) {
      // The missing handler on the server surfaces on the client as an IOException from send,
      // carrying the server's text.
      assertTrue(e.getMessage(), e.getMessage().indexOf("No message handler") >= 0);
    }
  }

  @Test(timeout = 10000)
  public void asyncPacketDeliversItsMessagesInOrder() throws Exception {
    // Drops integers or channel exceptions left by earlier tests.
    received.clear();
    // An asynchronous packet: its three messages travel together and get no replies. The handler
    // must see them in the order they were begun.
    Packet p = conn.createPacket(false);
    for (int i = 0; i < 3; i++) {
      p.beginMessage("collect").getOutput().writeInt(i);
    }
    p.sendPacket();
    for (int i = 0; i < 3; i++) {
      // Delivery is asynchronous, so each value is awaited with a timeout.
      assertEquals(Integer.valueOf(i), received.poll(5, TimeUnit.SECONDS));
    }
  }

  @Test(timeout = 10000)
  public void channelCarriesBytesBothWays() throws Exception {
    // The name must be one the server's handler is registered for.
    Channel ch = conn.createChannel("chan");
    assertEquals("chan", ch.getName());
    OutputStream out = ch.getOutputStream();
    out.write("ping".getBytes());
    out.flush();
    byte[] b = new byte[4];
    // readFully, because the four reply bytes may arrive in parts.
    new DataInputStream(ch.getInputStream()).readFully(b);
    assertEquals("PING", new String(b));
    ch.close();
  }

  @Test(timeout = 10000)
  public void peerReportsHandlerRegistration() throws Exception {
    final BlockingQueue events = new LinkedBlockingQueue();
    conn.addHandlerRegistrationListener("late", new HandlerRegistrationListener() {
      public void event(int event, String type, Connection c) {
        // Events are recorded as "<event> <type>". The assertions expect 1 for a registration and
        // 2 for an unregistration.
        events.add(event + " " + type);
      }
    });
    MessageHandler late = new Handler();
    // the listener request travels asynchronously: register until the peer reports it
    Object event = null;
    // Up to 50 rounds of 100 ms. The first registrations may happen before the listener request
    // has reached the server.
    for (int i = 0; i < 50 && event == null; i++) {
      server.registerMessageHandler(late, new String[] {"late"});
      event = events.poll(100, TimeUnit.MILLISECONDS);
    }
    assertEquals("1 late", event);
    server.unregisterMessageHandler(late);
    assertEquals("2 late", events.poll(5, TimeUnit.SECONDS));

    // a handler registered as a service with its types in mprm.message.type
    Hashtable props = new Hashtable();
    props.put("mprm.message.type", new String[] {"late"});
    // A handler published as a service with its types in mprm.message.type must also be reported,
    // and its unregistration as well.
    ServiceRegistration reg = bc.registerService(MessageHandler.class.getName(), late, props);
    assertEquals("1 late", events.poll(5, TimeUnit.SECONDS));
    reg.unregister();
    assertEquals("2 late", events.poll(5, TimeUnit.SECONDS));
  }

  @Test(timeout = 10000)
  public void closedConnectionReachesCloseListener() throws Exception {
    // The query makes a separate connection, so closing it leaves the shared connection open.
    Connection other = client.openConnection(url + "?x=1");
    Message m = other.createMessage("echo", true);
    m.getOutput().write(1);
    assertNotNull(m.send());
    other.close();
    assertTrue(other.isClosed());
    assertEquals("closed 1", closings.poll(5, TimeUnit.SECONDS));
  }

  @Test(timeout = 10000)
  public void getConnectionReusesTheOpenConnection() throws Exception {
    // The same URL returns the same open connection. After that connection is closed, a new one
    // must be opened.
    Connection first = client.getConnection(url + "?y=1");
    assertSame(first, client.getConnection(url + "?y=1"));
    first.close();
    // the server's close event of this connection
    closings.poll(5, TimeUnit.SECONDS);
    Connection next = client.getConnection(url + "?y=1");
    assertNotSame(first, next);
    assertFalse(next.isClosed());
    Message m = next.createMessage("echo", true);
    m.getOutput().write("again".getBytes());
    assertEquals("re:again", new String(m.send().getData()));
    next.close();
    closings.poll(5, TimeUnit.SECONDS);
  }
}
