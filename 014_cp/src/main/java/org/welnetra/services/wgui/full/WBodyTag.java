package org.welnetra.services.wgui.full;

import javax.servlet.jsp.JspException;

import org.welnetra.services.webfw.channel.Channel;
import org.welnetra.services.webfw.channel.ChannelServlet;
import org.welnetra.services.wgui.WComponent;

/**
 * The body of a page. The channel of the session is subscribed to the page (only), so the widget
 * changes of this page reach the browser.
 */
public class WBodyTag extends WComponentTag {

    public int doStartTag() throws JspException {
        Channel channel = ChannelServlet.getChannel(getSessionId());
        if (channel != null) {
            channel.unsubscribeAll();
            channel.subscribe(getPageAlias());
        }
        StringBuffer out = new StringBuffer("<body");
        if (cssclass != null) out.append(" class=\"").append(WComponent.html(cssclass)).append('"');
        if (style != null) out.append(" style=\"").append(WComponent.html(style)).append('"');
        out.append('>');
        print(out);
        return EVAL_BODY_INCLUDE;
    }

    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        print(new StringBuffer("</body>"));
        return EVAL_PAGE;
    }
}
