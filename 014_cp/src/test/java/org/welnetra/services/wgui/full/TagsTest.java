/*
 * Draws a form tag and a text field tag into a JSP page context built on fake requests. It checks
 * that the tags find the widgets registered under their ids and render them with the values of the
 * requesting session. The draw helper follows the tag life cycle of a generated page. It starts
 * the form, starts and ends the nested field, releases the field, ends the form, and finally
 * releases the page context.
 */
package org.welnetra.services.wgui.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import java.io.StringWriter;

import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.welnetra.services.webfw.channel.FakeHttp;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.full.lw.LWFormTag;
import org.welnetra.services.wgui.lw.LWForm;

public class TagsTest {

    /** Draws a form with one text field as a page does, for the session. */
    private String draw(String sessionId) throws Exception {
        StringWriter out = new StringWriter();
        JspServletBase page = new JspServletBase() {
            public void _jspService(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) {
            }
        };
        // The query iId=-1 matches the instance id the widgets were created with; the rendered ids
        // such as w46001_-1 depend on it.
        PageContext pc = JspFactory.getDefaultFactory().getPageContext(page,
                FakeHttp.request("GET", "/web/apps/pin", "iId=-1", FakeHttp.session(sessionId)),
                FakeHttp.response(out, new int[1]), "", true, -1, true);
        LWFormTag form = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pc, null);
        form.setId("46099");
        assertEquals(Tag.EVAL_BODY_INCLUDE, form.doStartTag());
        // The form tag is passed as the field's parent, as a page would nest it.
        WTextFieldTag text = (WTextFieldTag) JspServletBase._jspGetTag(WTextFieldTag.class, pc, form);
        text.setId("46001");
        text.setCssclass("text");
        text.doStartTag();
        text.doEndTag();
        text.release();
        JspServletBase._jspReleaseTag(text);
        form.doEndTag();
        JspFactory.getDefaultFactory().releasePageContext(pc);
        return out.toString();
    }

    @Test
    public void tagsDrawTheRegisteredWidgetsAsTheSessionSeesThem() throws Exception {
        LWForm form = new LWForm(46099, "-1");
        form.setName("myform");
        WTextField volume = new WTextField(46001, "-1");
        try {
            volume.setName("VOLUME");
            volume.setValue("5");
            // S1 gets its own value 7; any other session, S2 here, sees the default 5.
            volume.setValue("7", "S1");

            String s1 = draw("S1");
            String s2 = draw("S2");

            assertTrue(s1, s1.startsWith("<form name=\"myform\" id=\"w46099_-1\" method=\"post\" action=\"/wgui/main?cId=46099&amp;iId=-1&amp;eId=400\">"));
            assertTrue(s1, s1.indexOf("name=\"VOLUME\" id=\"w46001_-1\" class=\"text\" value=\"7\"") > 0);
            assertTrue(s2, s2.indexOf("value=\"5\"") > 0);
            assertTrue(s1.endsWith("</form>"));
            // the widget knows the page it is drawn on, for its updates
            assertEquals("/web/apps/pin?iId=-1", volume.getAllPageAliases().nextElement());
        } finally {
            form.release();
            volume.release();
        }
    }
}
