package org.welnetra.services.wgui.full;

import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.WComponent;

/**
 * A text: the widget of the tag's id or, without one, the tag's own text (a "$" key is looked up
 * in the tag's resource type).
 */
public class WLabelTag extends WComponentTag {

    protected String text = null;

    public void setText(String text) {
        this.text = text;
    }

    public int doStartTag() throws JspException {
        WComponent component = getComponent();
        StringBuffer out = new StringBuffer();
        if (component != null) {
            renderComponent(component, out);
        } else if (text != null) {
            out.append("<span");
            if (cssclass != null) out.append(" class=\"").append(WComponent.html(cssclass)).append('"');
            if (style != null) out.append(" style=\"").append(WComponent.html(style)).append('"');
            out.append('>').append(WComponent.html(resolve(text))).append("</span>");
        }
        print(out);
        return SKIP_BODY;
    }

    public void release() {
        super.release();
        text = null;
    }
}
