/*
 * Wraps the tags of its body in a form. doStartTag prints the widget's opening markup, the body is
 * included, then doEndTag prints WForm.renderEnd. Both prints are skipped when the widget found
 * for the id is not a WForm.
 */
package org.welnetra.services.wgui.full;

import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WForm;

/**
 * A form widget around the tags of its body.
 */
public class WFormTag extends WComponentTag {

    public int doStartTag() throws JspException {
        WComponent component = getComponent();
        if (component instanceof WForm) {
            StringBuffer out = new StringBuffer();
            renderComponent(component, out);
            print(out);
        }
        // The body is included even without a form widget, so the inner tags still draw.
        return EVAL_BODY_INCLUDE;
    }

    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        // The widget is looked up again here rather than kept from doStartTag.
        WComponent component = getComponent();
        if (component instanceof WForm) {
            StringBuffer out = new StringBuffer();
            ((WForm) component).renderEnd(out);
            print(out);
        }
        return EVAL_PAGE;
    }
}
