package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.welnetra.services.wgui.WEventServlet;
import org.welnetra.services.wgui.WInput;

/**
 * Runs a page of the web access for the tests: the web application of the page over the
 * configuration of one instance (-1), a logged-in browser session, the page servlet and the
 * widget event servlet, driven as the browser drives them.
 */
public class PageRun {

    /**
     * The user levels of a PIN configuration with LEVEL1 ({values}, {labels}). The pages look the
     * CP-PIN configuration up as an OSGi service, which a test runs without: a test application
     * returns these from getUserLevels.
     */
    public static final String[][] USER_LEVELS = {{"0", "1"}, {"$user_level_option0", "$user_level_option1"}};

    /** The shares of a CP-FILE configuration with the USB storage only ({labels}, {values}). */
    public static final String[][] SHARES = {{"$STORAGE_USB"}, {"USB"}};

    public final BaseWebApplication app;
    public final DefaultCPConfigurable store;
    private final Servlet page;
    private final String pagePath;
    private final HttpSession session = session("S1");

    public PageRun(BaseWebApplication app, Servlet page, String appType, String jspAlias, int group,
            String resourceType, int startIndex, ConfigNode config) {
        this.app = app;
        this.page = page;
        this.pagePath = WebAppActivator.getFullAlias(group, jspAlias);
        store = new DefaultCPConfigurable(appType, -1, false);
        if (config != null) {
            store.setConfig(config);
        }
        app.setParams(context(), appType, -1, store, jspAlias, group, resourceType, startIndex);
        app.initComponents(appType, "-1");
        app.configurationUpdated();
    }

    /** @return the page as the session gets it */
    public String open() throws Exception {
        return serve(page, "GET", pagePath, "iId=-1", session);
    }

    /** The user enters a value into the input. */
    public void change(int componentId, String value) throws Exception {
        event("GET", "cId=" + componentId + "&iId=-1&eId=300&inputValue=" + value);
    }

    /** The user clicks the button. */
    public void click(int componentId) throws Exception {
        event("GET", "cId=" + componentId + "&iId=-1&eId=200");
    }

    /** The user submits the form. */
    public void submit() throws Exception {
        event("POST", "cId=" + (app.getComponentsStartIndex() + 99) + "&iId=-1&eId=400");
    }

    /** The configuration store reports the change of the configuration. */
    public void reload() {
        app.configurationUpdated();
    }

    /** @return the value of the input as the session sees it */
    public String value(WInput input) {
        Object value = input.getValue("S1");
        return String.valueOf(value != null ? value : input.getValue());
    }

    /** @return the stored property of the node at the path below the root */
    public Object stored(String path, String key) {
        ConfigNode node = store.getConfig();
        String[] names = WebProperty.pathToTree(path);
        for (int i = 0; node != null && i < names.length; i++) {
            node = node.getChild(names[i]);
        }
        return node == null ? null : node.getProperty(key);
    }

    public void close() {
        app.releaseComponents();
    }

    private void event(String method, String query) throws Exception {
        serve(new WEventServlet(), method, "/wgui/main", query, session);
    }

    /**
     * @param query "a=1&b=2", the values not encoded
     * @return what the servlet answers the request of the session
     */
    public static String serve(Servlet servlet, String method, String servletPath, String query,
            HttpSession session) throws Exception {
        StringWriter out = new StringWriter();
        servlet.service(request(method, servletPath, query, session), response(out));
        return out.toString();
    }

    /** A bundle context with no services; registrations are taken and dropped. */
    private static BundleContext context() {
        return (BundleContext) proxy(BundleContext.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                if (m.getName().equals("registerService")) {
                    return proxy(ServiceRegistration.class, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            return dflt(m);
                        }
                    });
                }
                return dflt(m);
            }
        });
    }

    /** A browser session that has logged in to the web access. */
    public static HttpSession session(final String id) {
        final Map attributes = new HashMap();
        HttpSession session = (HttpSession) proxy(HttpSession.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getId")) return id;
                if (n.equals("getAttribute")) return attributes.get(a[0]);
                if (n.equals("setAttribute")) {
                    attributes.put(a[0], a[1]);
                    if (a[1] instanceof HttpSessionBindingListener) {
                        ((HttpSessionBindingListener) a[1]).valueBound(new HttpSessionBindingEvent((HttpSession) p, (String) a[0]));
                    }
                }
                return dflt(m);
            }
        });
        SessionHandler.sessionLoggedIn(session);
        return session;
    }

    private static HttpServletRequest request(final String method, final String servletPath, String query,
            final HttpSession session) {
        final Map params = new HashMap();
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            params.put(pairs[i].substring(0, eq), new String[] {pairs[i].substring(eq + 1)});
        }
        final Map attributes = new HashMap();
        return (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getMethod")) return method;
                if (n.equals("getServletPath")) return servletPath;
                if (n.equals("getProtocol")) return "HTTP/1.1";
                if (n.equals("getParameter")) return params.containsKey(a[0]) ? ((String[]) params.get(a[0]))[0] : null;
                if (n.equals("getParameterValues")) return params.get(a[0]);
                if (n.equals("getParameterMap")) return params;
                if (n.equals("getSession")) return session;
                if (n.equals("getAttribute")) return attributes.get(a[0]);
                if (n.equals("setAttribute")) attributes.put(a[0], a[1]);
                return dflt(m);
            }
        });
    }

    private static HttpServletResponse response(StringWriter out) {
        final PrintWriter writer = new PrintWriter(out, true);
        return (HttpServletResponse) proxy(HttpServletResponse.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                if (m.getName().equals("getWriter")) return writer;
                if (m.getName().equals("getCharacterEncoding")) return "UTF-8";
                return dflt(m);
            }
        });
    }

    private static Object proxy(Class type, InvocationHandler h) {
        return Proxy.newProxyInstance(PageRun.class.getClassLoader(), new Class[] {type}, h);
    }

    private static Object dflt(Method m) {
        Class r = m.getReturnType();
        if (r == boolean.class) return Boolean.FALSE;
        if (r == int.class) return Integer.valueOf(0);
        if (r == long.class) return Long.valueOf(0);
        return null;
    }
}
