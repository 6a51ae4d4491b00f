package org.welnetra.services.wgui;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welnetra.services.wgui.event.WebEvent;

/**
 * The event servlet of the widgets (registered at /wgui/main). The parameters cId and iId name
 * the widget, eId the event: 300 a new value (inputValue) of an input, 200 a click on a command,
 * 400 the post of a form and 401 its reset. The event is handed to the widget's listeners in the
 * requesting session. Updates go back over the channel, so the answer is an empty page.
 */
public class WEventServlet extends HttpServlet {

    public static final String ALIAS = "/wgui/main";

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        handle(req, res);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        handle(req, res);
    }

    private void handle(HttpServletRequest req, HttpServletResponse res) throws IOException {
        req.setCharacterEncoding("UTF-8");
        int componentId;
        int eventId;
        try {
            componentId = Integer.parseInt(req.getParameter("cId"));
            eventId = Integer.parseInt(req.getParameter("eId"));
        } catch (NumberFormatException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        WComponent component = WComponent.getComponent(componentId, req.getParameter("iId"));
        if (component == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String sessionId = req.getSession(true).getId();

        if (eventId == WebEvent.STATE_CHANGED && component instanceof WInput) {
            String value = req.getParameter("inputValue");
            ((WInput) component).fireStateChanged(value == null ? "" : value, sessionId);
        } else if (eventId == WebEvent.ACTION_PERFORMED && component instanceof WCommand) {
            ((WCommand) component).fireActionPerformed(sessionId);
        } else if ((eventId == WebEvent.FORM_SUBMITTED || eventId == WebEvent.FORM_RESET) && component instanceof WForm) {
            ((WForm) component).fireFormEvent(req.getParameterMap(), sessionId, eventId);
        } else {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        res.setContentType("text/html;charset=UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        res.getWriter().print("<html><body></body></html>");
    }
}
