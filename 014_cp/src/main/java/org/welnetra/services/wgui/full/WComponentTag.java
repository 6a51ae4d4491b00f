package org.welnetra.services.wgui.full;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WResource;

/**
 * Draws the widget registered under the tag's id and the page's instance id (request parameter
 * iId), as the requesting session sees it, and records the page on the widget so that its changes
 * reach that page.
 */
public class WComponentTag extends BodyTagSupport {

    protected String cssclass = null;
    protected String restype = null;
    protected String style = null;

    public void setCssclass(String cssclass) {
        this.cssclass = cssclass;
    }

    public void setRestype(String restype) {
        this.restype = restype;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    protected HttpServletRequest getRequest() {
        return (HttpServletRequest) pageContext.getRequest();
    }

    protected String getInstanceId() {
        return getRequest().getParameter("iId");
    }

    protected String getSessionId() {
        HttpSession session = pageContext.getSession();
        if (session == null) session = getRequest().getSession(true);
        return session.getId();
    }

    /**
     * @return the alias of the page with its instance, e.g. "/web/2/pin?iId=-1"
     */
    protected String getPageAlias() {
        HttpServletRequest req = getRequest();
        String path = req.getServletPath();
        if (req.getPathInfo() != null) path += req.getPathInfo();
        return path + "?iId=" + getInstanceId();
    }

    /**
     * @return the widget of the tag, or null when the tag has no id or nothing is registered
     */
    protected WComponent getComponent() {
        if (id == null) return null;
        try {
            return WComponent.getComponent(Integer.parseInt(id), getInstanceId());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected void print(StringBuffer html) throws JspException {
        try {
            pageContext.getOut().print(html.toString());
        } catch (IOException e) {
            throw new JspException(e.toString());
        }
    }

    /**
     * Draws the widget; nothing when there is none.
     */
    protected void renderComponent(WComponent component, StringBuffer out) {
        component.setTagAttributes(getPageAlias(), cssclass, style);
        component.render(out, getSessionId());
    }

    public int doStartTag() throws JspException {
        WComponent component = getComponent();
        if (component != null) {
            StringBuffer out = new StringBuffer();
            renderComponent(component, out);
            print(out);
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /**
     * @return the text with a "$" key resolved in the tag's resource type
     */
    protected String resolve(String text) {
        return WResource.resolve(restype, text, null);
    }

    public void release() {
        super.release();
        cssclass = null;
        restype = null;
        style = null;
        id = null;
    }
}
