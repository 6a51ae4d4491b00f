package com.zennotec.cp.impl.app.web;

import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.CPWebApplication;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;

/**
 * The web access: keeps the registered pages and serves the frames around them. The top window
 * holds the event sender (w.ssc), the navigation frame "tree" (the Main page), the frame "main"
 * with the page frame "content" and the frame "submitFrame" that forms post to, and the hidden
 * channel frame that runs the updates the server sends.
 */
public class WebAccess extends HttpServlet implements CPWebAccess {

    public static final String ALIAS = "/web";
    public static final String MAIN_ALIAS = "/web/main";
    public static final String CHANNEL_ALIAS = "/wgui/channel";

    private final Vector applications = new Vector();

    /** The help link of the tree frame (the Main page has no instance id): shows the list of the pages. */
    private final WCommand helpLink = new WCommand(10023, null);

    public WebAccess() {
        helpLink.setResourceType("webaccess");
        helpLink.setText("$tree.help");
        helpLink.setOnmouseclick("top.w.main.content.location.href='" + ALIAS + "/index';");
    }

    public void registerCPWebApplication(CPWebApplication application) {
        if (!applications.contains(application)) {
            applications.addElement(application);
        }
    }

    public void unregisterCPWebApplication(CPWebApplication application) {
        applications.removeElement(application);
    }

    public CPWebApplication[] getApplications() {
        return (CPWebApplication[]) applications.toArray(new CPWebApplication[applications.size()]);
    }

    /**
     * "/web" gives the frames, "/web/index" the list of the registered pages, "/web/empty" an
     * empty page.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/html;charset=UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        PrintWriter out = res.getWriter();
        String path = req.getPathInfo();
        if (path == null || "/".equals(path)) {
            out.print("<html><head><title>Web Access</title><script>\n"
                + "var w = window;\n"
                + "function ssc(u) { var r = new XMLHttpRequest(); r.open('GET', u + '&t=' + new Date().getTime(), true); r.send(null); }\n"
                + "</script></head>\n"
                + "<frameset rows=\"*,0\" border=\"0\">\n"
                + " <frameset cols=\"220,*\">\n"
                + "  <frame name=\"tree\" src=\"" + MAIN_ALIAS + "\"/>\n"
                + "  <frame name=\"main\" src=\"" + ALIAS + "/main.html\"/>\n"
                + " </frameset>\n"
                + " <frame name=\"channel\" src=\"" + CHANNEL_ALIAS + "\"/>\n"
                + "</frameset></html>");
        } else if ("/main.html".equals(path)) {
            out.print("<html><frameset rows=\"*,0\" border=\"0\">"
                + "<frame name=\"content\" src=\"" + ALIAS + "/index\"/>"
                + "<frame name=\"submitFrame\" src=\"" + ALIAS + "/empty\"/>"
                + "</frameset></html>");
        } else if ("/index".equals(path)) {
            out.print("<html><body><ul>");
            CPWebApplication[] apps = getApplications();
            for (int i = 0; i < apps.length; i++) {
                out.print("<li><a href=\"" + WComponent.html(apps[i].getAlias()) + "\">"
                    + WComponent.html(apps[i].getApplicationType()) + " " + apps[i].getInstanceId() + "</a></li>");
            }
            out.print("</ul></body></html>");
        } else {
            out.print("<html><body></body></html>");
        }
    }
}
