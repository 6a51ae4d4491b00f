/*
 * JSP tag that draws its widget and then the tag's text, HTML-escaped after any "$" key is
 * resolved in the tag's resource type. It prints nothing when no widget is registered for its id.
 */
package org.welnetra.services.wgui.full;

import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.WComponent;

/**
 * A check box widget followed by the tag's text.
 */
public class WCheckBoxTag extends WInputTag {

    protected String text = null;

    public void setText(String text) {
        this.text = text;
    }

    public int doStartTag() throws JspException {
        WComponent component = getComponent();
        if (component != null) {
            StringBuffer out = new StringBuffer();
            renderComponent(component, out);
            // The text is printed only together with a widget, because the whole block is skipped
            // otherwise.
            if (text != null) out.append(WComponent.html(resolve(text)));
            print(out);
        }
        return SKIP_BODY;
    }

    public void release() {
        // Also clears text, so a reused tag instance does not carry it into its next page.
        super.release();
        text = null;
    }
}
