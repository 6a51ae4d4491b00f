/*
 * Checks that a TimeoutSession reacts to idleness through a Timer service registered in a fresh
 * Felix framework. Each test subclasses TimeoutSession inline: open calls accessed, and timedOut
 * is the hook whose effect the test watches for. In the first test that effect is a closed socket;
 * in the second it is a released latch. The finally blocks close the timers and stop the framework
 * even when an assertion fails.
 */
package com.zalnoren.mbs.services.iconnection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A session to 127.0.0.1 left idle is closed through the framework's Timer service.
 */
public class TimeoutSessionTest {

    /**
     * Bounds each test at 30 s in case the timeout never fires.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * Each test gets its own temporary storage, cleaned on first init, and no JVM-wide URL
     * handlers, so frameworks can be started again and again in one JVM.
     */
    private static Felix startFramework() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("felix.service.urlhandlers", "false");
        Felix felix = new Felix(config);
        felix.start();
        return felix;
    }

    @Test
    public void idleSessionIsClosed() throws Exception {
        Felix felix = startFramework();
        TimerImpl timer = new TimerImpl();
        // The server never accepts. The client's connect still succeeds because the operating
        // system queues it in the backlog of one, and the session needs nothing more.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            BundleContext bc = felix.getBundleContext();
            bc.registerService(Timer.class.getName(), timer, null);
            final int port = server.getLocalPort();
            // A one-element array lets the anonymous subclass set the socket while the test can
            // still read it afterwards.
            final Socket[] socket = new Socket[1];
            TimeoutSession session = new TimeoutSession(bc, 1) {
                public void open() throws SessionException {
                    try {
                        socket[0] = PlainSocketFactory.INSTANCE.createSocket("127.0.0.1", port);
                    } catch (IOException e) {
                        // Only the message of the IOException is kept, since SessionException
                        // offers no constructor that takes a cause.
                        throw new SessionException(e.getMessage());
                    }
                    // accessed is called only after the socket exists, so a later timeout always
                    // has a socket to close.
                    accessed();
                }

                public void close() {
                    try {
                        socket[0].close();
                    } catch (IOException e) {
                        // already closed
                    }
                }

                // Closing the socket on timeout gives the test a visible sign that the Timer
                // fired.
                protected void timedOut() {
                    close();
                }
            };
            session.open();
            assertFalse(socket[0].isClosed());
            // Polls every 20 ms for up to 5000 ms instead of one fixed sleep, so the test ends as
            // soon as the socket closes.
            long end = System.currentTimeMillis() + 5000;
            while (!socket[0].isClosed() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(socket[0].isClosed());
            // Releases the session's hold on the Timer service before the framework stops.
            session.ungetTimer();
        } finally {
            timer.close();
            felix.stop();
            felix.waitForStop(5000);
        }
    }

    @Test
    public void sessionKeepsItsTimerWhenAnotherTimerGoes() throws Exception {
        Felix felix = startFramework();
        TimerImpl first = new TimerImpl();
        TimerImpl second = new TimerImpl();
        try {
            BundleContext bc = felix.getBundleContext();
            bc.registerService(Timer.class.getName(), first, null);
            // Counted down once by timedOut; the await below returns true only if that happens
            // within 5 seconds.
            final CountDownLatch timedOut = new CountDownLatch(1);
            TimeoutSession session = new TimeoutSession(bc, 1) {
                public void open() {
                    accessed();
                }

                public void close() {
                }

                protected void timedOut() {
                    timedOut.countDown();
                }
            };
            // A second Timer is registered after the session was built and removed again before
            // open. The latch is still expected to be released, so losing that other timer must
            // not stop the session's timeout.
            ServiceRegistration other = bc.registerService(Timer.class.getName(), second, null);
            other.unregister();
            session.open();
            assertTrue(timedOut.await(5, TimeUnit.SECONDS));
            session.ungetTimer();
        } finally {
            first.close();
            second.close();
            felix.stop();
            felix.waitForStop(5000);
        }
    }
}
