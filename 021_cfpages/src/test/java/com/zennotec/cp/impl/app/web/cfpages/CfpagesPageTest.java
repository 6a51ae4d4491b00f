/*
 * Tests the cf pages end to end with dynamic proxies in place of the bundle context and service
 * references. A CFPagesManager built on them registers one page for a swap screen, and PageRun
 * serves that page as web instance 1. A posted form is then checked to write the chosen user level
 * back into the screen configuration. close releases the manager and clears the static Activator
 * state so later tests start fresh.
 */
package com.zennotec.cp.impl.app.web.cfpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.PageRun;
import com.zennotec.cp.impl.app.web.cfpages.jsp.Cfpages;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class CfpagesPageTest {

    private CFPagesManager manager;

    @After
    public void close() {
        manager.release();
        Activator.bc = null;
        Activator.userLevels = null;
    }

    private static DefaultCPConfigurable configurable(String type, ConfigNode root) {
        // The PIN configuration gets instance id -1, every other type instance 3.
        DefaultCPConfigurable c = new DefaultCPConfigurable(type, type.equals("CP-PIN") ? -1 : 3, false);
        c.setConfig(root);
        return c;
    }

    private static ConfigNode node(String name, ConfigNode[] children) {
        ConfigNode node = new ConfigNode();
        node.setName(name);
        for (int i = 0; children != null && i < children.length; i++) {
            node.addChild(children[i]);
        }
        return node;
    }

    /**
     * Builds a JDK dynamic proxy for the one interface, routing every call to h.
     */
    private static Object proxy(Class type, InvocationHandler h) {
        return Proxy.newProxyInstance(CfpagesPageTest.class.getClassLoader(), new Class[] {type}, h);
    }

    /** The configurations registered as services: a swap screen and the PIN levels. */
    private static BundleContext context(final DefaultCPConfigurable screen, final DefaultCPConfigurable pin) {
        final ServiceReference screenRef = reference("CP-CS");
        final ServiceReference pinRef = reference("CP-PIN");
        // getServiceReferences with a null filter, as CFPagesManager asks, returns the screen
        // reference, and any other filter returns the PIN one. getService maps the screen
        // reference to the screen configuration and everything else to pin. ungetService answers
        // true and every other method answers null.
        return (BundleContext) proxy(BundleContext.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                if (m.getName().equals("getServiceReferences")) {
                    return new ServiceReference[] {a[1] == null ? screenRef : pinRef};
                }
                if (m.getName().equals("getService")) {
                    return a[0] == screenRef ? screen : pin;
                }
                return m.getName().equals("ungetService") ? Boolean.TRUE : null;
            }
        });
    }

    private static ServiceReference reference(final String appType) {
        return (ServiceReference) proxy(ServiceReference.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                // Only getProperty("appType") answers, with the given type. CP-CS passes
                // CFPagesManager's check for its CS prefix.
                return m.getName().equals("getProperty") && "appType".equals(a[0]) ? appType : null;
            }
        });
    }

    @Test(timeout = 10000)
    public void userLevelOfASwapPageIsShownAndStoredOnSubmit() throws Exception {
        ConfigNode page1 = node("PAGE1", null);
        // PAGE1 starts at level 1, so its option 1 is expected as selected. PAGE2 has no stored
        // level, and its value after the post is what the final assert checks.
        page1.setProperty("USER_LEVEL", Byte.valueOf((byte) 1));
        DefaultCPConfigurable screen = configurable("CP-CS",
                node("CP-CS", new ConfigNode[] {node("SWAP", new ConfigNode[] {page1, node("PAGE2", null)})}));
        DefaultCPConfigurable pin = configurable("CP-PIN", node("CP-PIN", new ConfigNode[] {node("LEVEL1", null)}));
        Activator.bc = context(screen, pin);
        // The manager builds and registers its pages in its constructor, reading the services
        // through Activator.bc, so the context has to be set first.
        manager = new CFPagesManager();

        HttpSession session = PageRun.session("S1");
        String html = PageRun.serve(new Cfpages(), "GET", Activator.JSP_ALIAS, "iId=1", session);
        // rows of the screen and of its two swap pages, each with the levels 0 and 1
        assertTrue(html, html.indexOf("name=\"PAGE\"") > 0);
        assertTrue(html, html.indexOf("<select name=\"SWAP.PAGE1\" id=\"w20112_1\"") > 0);
        assertTrue(html, html.indexOf("name=\"SWAP.PAGE2\"") > 0);
        assertTrue(html, html.indexOf("<option id=\"w20115_1\" value=\"1\" selected=\"selected\">") > 0);

        // the form posts the level of each row (screen 0, page 1 1, page 2 1), which the combos
        // take as the session's values
        PageRun.serve(new org.welnetra.services.wgui.WEventServlet(), "POST", "/wgui/main",
                "cId=20103&iId=1&eId=400&PAGE=0&SWAP.PAGE1=1&SWAP.PAGE2=1", session);

        assertEquals(Byte.valueOf((byte) 1), screen.getProperty(new String[] {"CP-CS", "SWAP", "PAGE2"}, "USER_LEVEL"));
    }
}
