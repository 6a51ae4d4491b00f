/*
 * Builds HttpSession, HttpServletRequest and HttpServletResponse as dynamic proxies that answer a
 * small set of methods from maps and values captured at creation and hand every other call to
 * dflt. Sessions keep attributes in a map and call valueBound on HttpSessionBindingListener values
 * as they are set. Requests parse a query string into single-value parameter arrays and keep their
 * own attributes. Responses write into the given StringWriter and record status codes in the given
 * array.
 */
package org.welnetra.services.webfw.channel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Requests, sessions and responses for driving servlets in tests.
 */
public class FakeHttp {

    public static HttpSession session(final String id) {
        // The attributes live only in this map, so two calls with the same id give two independent
        // sessions.
        final Map attributes = new HashMap();
        return (HttpSession) proxy(HttpSession.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getId")) return id;
                if (n.equals("getAttribute")) return attributes.get(a[0]);
                // After storing, the call falls through to dflt, which returns null for the void
                // setAttribute; valueBound is called on every set, even when the same value is set
                // again.
                if (n.equals("setAttribute")) {
                    attributes.put(a[0], a[1]);
                    if (a[1] instanceof HttpSessionBindingListener) {
                        ((HttpSessionBindingListener) a[1]).valueBound(new HttpSessionBindingEvent((HttpSession) p, (String) a[0]));
                    }
                }
                if (n.equals("removeAttribute")) attributes.remove(a[0]);
                if (n.equals("getAttributeNames")) return Collections.enumeration(attributes.keySet());
                return dflt(m);
            }
        });
    }

    /**
     * @param query "a=1&b=2" (values not encoded)
     */
    public static HttpServletRequest request(final String method, final String servletPath, String query,
            final HttpSession session) {
        // No Authorization header is given, so getHeader("Authorization") returns null.
        return request(method, servletPath, query, session, null);
    }

    public static HttpServletRequest request(final String method, final String servletPath, String query,
            final HttpSession session, final String authorization) {
        // "a=1&b=2" becomes a to {"1"} and b to {"2"}; a repeated name keeps only its last value,
        // and a pair without '=' makes indexOf return -1 so substring throws.
        final Map params = new HashMap();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                params.put(pairs[i].substring(0, eq), new String[] {pairs[i].substring(eq + 1)});
            }
        }
        final Map attributes = new HashMap();
        return (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getMethod")) return method;
                // Only the Authorization header is answered; any other header, such as User-Agent,
                // falls to dflt and is null.
                if (n.equals("getHeader") && "Authorization".equals(a[0])) return authorization;
                if (n.equals("getServletPath")) return servletPath;
                if (n.equals("getProtocol")) return "HTTP/1.1";
                if (n.equals("getParameter")) {
                    String[] v = (String[]) params.get(a[0]);
                    return v == null ? null : v[0];
                }
                if (n.equals("getParameterValues")) return params.get(a[0]);
                if (n.equals("getParameterMap")) return params;
                if (n.equals("getParameterNames")) return Collections.enumeration(params.keySet());
                // The create flag is ignored: the session passed in is returned every time, null
                // included.
                if (n.equals("getSession")) return session;
                if (n.equals("getAttribute")) return attributes.get(a[0]);
                if (n.equals("setAttribute")) attributes.put(a[0], a[1]);
                // Each call gives a fresh enumeration holding only English, so a channel built
                // from this request has English as its only locale.
                if (n.equals("getLocales")) return Collections.enumeration(Collections.singleton(Locale.ENGLISH));
                if (n.equals("getRemoteHost")) return "127.0.0.1";
                return dflt(m);
            }
        });
    }

    /**
     * A response writing into out; its status is kept in status[0].
     */
    public static HttpServletResponse response(final StringWriter out, final int[] status) {
        // PrintWriter autoflush acts only on println, printf and format, so text written with
        // print reaches out only through the explicit flush calls of the servlet.
        final PrintWriter writer = new PrintWriter(out, true);
        status[0] = 200;
        return (HttpServletResponse) proxy(HttpServletResponse.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getWriter")) return writer;
                // setStatus and sendError both store their first argument; the message of
                // sendError(int, String) is dropped.
                if (n.equals("setStatus") || n.equals("sendError")) status[0] = ((Integer) a[0]).intValue();
                if (n.equals("getCharacterEncoding")) return "UTF-8";
                return dflt(m);
            }
        });
    }

    static Object proxy(Class type, InvocationHandler h) {
        return Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class[] {type}, h);
    }

    /**
     * Primitive boolean, int and long returns need a non-null value, because a null cannot be
     * unboxed; every other return type gets null, which is also the expected result for void
     * methods.
     */
    static Object dflt(Method m) {
        Class r = m.getReturnType();
        if (r == boolean.class) return Boolean.FALSE;
        if (r == int.class) return Integer.valueOf(0);
        if (r == long.class) return Long.valueOf(0);
        return null;
    }
}
