/*
 * Checks that Logger writes a message under the symbolic name of the bundle whose class made the
 * call, while two Loggers for different bundles are open. BundleLoader defines Caller anew in a
 * loader that implements BundleReference, tying the call to the web.pin bundle. Bundles and
 * contexts are dynamic proxies, and the output is read from a captured System.out.
 */
package com.zennotec.cp.app.web;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleReference;

public class LoggerTest {

    /** Code of a web bundle that logs. */
    public static class Caller implements Runnable {
        public void run() {
            Logger.error("from the caller");
        }
    }

    /** Loads Caller as a class of the bundle. */
    static class BundleLoader extends ClassLoader implements BundleReference {
        private final Bundle bundle;

        BundleLoader(Bundle bundle) {
            // The test's loader is the parent, so the Logger that Caller uses is the same class
            // the test opened.
            super(LoggerTest.class.getClassLoader());
            this.bundle = bundle;
        }

        public Bundle getBundle() {
            return bundle;
        }

        Runnable caller() throws Exception {
            // Caller's bytes are read through the parent and defined here, so the new class
            // reports this loader, and through it the bundle, as its own.
            InputStream in = getParent().getResourceAsStream(Caller.class.getName().replace('.', '/') + ".class");
            byte[] code = in.readAllBytes();
            in.close();
            return (Runnable) defineClass(Caller.class.getName(), code, 0, code.length).getDeclaredConstructor().newInstance();
        }
    }

    private static Object proxy(Class type, InvocationHandler h) {
        return Proxy.newProxyInstance(LoggerTest.class.getClassLoader(), new Class[] {type}, h);
    }

    /** A bundle of the name, without a log service. */
    private static BundleContext context(final String name) {
        final Bundle bundle = (Bundle) proxy(Bundle.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                // hashCode and equals work by identity, so the bundle can be compared and hashed.
                // Every other method except getSymbolicName returns null.
                if (m.getName().equals("hashCode")) return Integer.valueOf(System.identityHashCode(p));
                if (m.getName().equals("equals")) return Boolean.valueOf(p == a[0]);
                return m.getName().equals("getSymbolicName") ? name : null;
            }
        });
        return (BundleContext) proxy(BundleContext.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                // Only getBundle answers; a service lookup yields null, so no log service is
                // found.
                return m.getName().equals("getBundle") ? bundle : null;
            }
        });
    }

    @Test
    public void eachBundleLogsUnderItsOwnName() throws Exception {
        BundleContext pin = context("web.pin");
        BundleContext alarm = context("web.alarm");
        // Two Loggers are open at once to show that the message goes to the caller's bundle and
        // not to the Logger created last.
        Logger pinLogger = new Logger(pin, "bje.cp.pinweb.debug");
        Logger alarmLogger = new Logger(alarm, "bje.cp.alarmweb.debug");
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Swaps System.out to capture the console. The finally block restores it and closes both
        // Loggers even when the call throws.
        System.setOut(new PrintStream(out, true));
        try {
            new BundleLoader(pin.getBundle()).caller().run();
        } finally {
            System.setOut(console);
            pinLogger.close();
            alarmLogger.close();
        }
        // Expects [web.pin], then [CPWebApplication], then the message.
        assertTrue(out.toString(), out.toString().indexOf("[web.pin] [CPWebApplication] from the caller") >= 0);
    }
}
