/*
 * Renders one HTML page from stored text segments and three tags. The service method sets a UTF-8
 * HTML content type, gets a page context and writer, and writes segments through _jspDecode. It
 * writes the rest of the page inside a body tag with class "frameBody". Inside that body it writes
 * a link tag and a label tag through static helpers, and prints LtrRtl.getDirection() at two
 * points. Tag classes are loaded by name on first use and cached in static fields shared by every
 * request, and each tag from _jspGetTag is handed back in a finally block.
 */
package com.zennotec.cp.impl.app.web.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WLinkTag;

public class Main extends JspBestPerformanceBase
{
    /**
     * Each field stays null until loadClass first fills it, then later calls reuse it.
     */
    static Class linkTagClass;
    static Class labelTagClass;
    static Class bodyTagClass;

    public Main()
    {
    _jspSetResourceName("Main.res");
    }

    /**
     * Runs a link tag with no body under parent. The doStartTag result is overwritten, so the
     * caller gets the doEndTag result and can stop the page on SKIP_PAGE.
     */
    public static int _jspWfLink0(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
        int _jspx_eval = TagSupport.EVAL_BODY_INCLUDE;
        WLinkTag linkTag = null;
        linkTag = (WLinkTag)JspServletBase._jspGetTag(linkTagClass == null ? linkTagClass = loadClass("org.welnetra.services.wgui.full.WLinkTag") : linkTagClass, pageContext, parent);

        linkTag.setId(id);
        linkTag.setCssclass(cssclass);

        try {
            _jspx_eval = linkTag.doStartTag();
            _jspx_eval = linkTag.doEndTag();
        } finally {
            // Runs even when doStartTag or doEndTag throws, so the pooled tag is reset and
            // returned before the exception leaves.
            if (linkTag != null) {
                linkTag.release();
                JspServletBase._jspReleaseTag(linkTag);
            }
        }

        return _jspx_eval;
    }

    /**
     * Works like _jspWfLink0 but for a label tag. The text is passed as given, for example
     * "$tree.headline", and the tag itself interprets it.
     */
    public static int _jspWfLabel1(String restype, String text, Object parent, PageContext pageContext) throws JspException {
        int _jspx_eval = TagSupport.EVAL_BODY_INCLUDE;
        WLabelTag labelTag = null;
        labelTag = (WLabelTag)JspServletBase._jspGetTag(labelTagClass == null ? labelTagClass = loadClass("org.welnetra.services.wgui.full.WLabelTag") : labelTagClass, pageContext, parent);

        labelTag.setRestype(restype);

        labelTag.setText(text);

        try {
            _jspx_eval = labelTag.doStartTag();
            _jspx_eval = labelTag.doEndTag();
        } finally {
            if (labelTag != null) {
                labelTag.release();
                JspServletBase._jspReleaseTag(labelTag);
            }
        }

        return _jspx_eval;
    }

    public void _jspService(final HttpServletRequest request,
            final HttpServletResponse response)
            throws java.io.IOException, ServletException {
        JspFactory factory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        final Object page = this;
        JspMagicWriter _jspx_writer = null;
        try {
            factory = JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=UTF-8");
            // Uses no error page URL, needs a session, uses the default buffer size (-1) and
            // flushes automatically.
            pageContext = factory.getPageContext(this, request, response, "",
                    true, -1, true);

            out = pageContext.getOut();
            // A writer of any other type throws ClassCastException, which the catch below passes
            // to handlePageException.
            _jspx_writer = (JspMagicWriter)out;

            // The segment ranges are contiguous from 0 to 76, and each call starts where the
            // previous one ended, so the call order fixes the page text.
            _jspDecode(0, 2, _jspx_writer);
            _jspDecode(2, 4, _jspx_writer);

            _jspDecode(4, 10, _jspx_writer);

                WBodyTag _jspx_th_wbody_0 = null;
                // This tag is top-level, so its parent is null, and it becomes the parent of the
                // link and label tags.
                _jspx_th_wbody_0 = (WBodyTag)JspServletBase._jspGetTag((bodyTagClass == null ? (bodyTagClass = loadClass("org.welnetra.services.wgui.full.WBodyTag")) : bodyTagClass), pageContext, null);
                _jspx_th_wbody_0.setCssclass("frameBody");

                try {
                    int _jspx_eval_wbody_0 = _jspx_th_wbody_0.doStartTag();
                    // The body is written only for EVAL_BODY_INCLUDE. It is written again,
                    // segments 10 to 74 included, each time doAfterBody returns EVAL_BODY_AGAIN.
                    if (_jspx_eval_wbody_0 == TagSupport.EVAL_BODY_INCLUDE) {
                        do {

            _jspDecode(10, 20, _jspx_writer);

                                // An early return on SKIP_PAGE still runs both finally blocks,
                                // which release the body tag and flush the output.
                                if (_jspWfLink0("10023", "helpLink", _jspx_th_wbody_0, pageContext) == TagSupport.SKIP_PAGE) return;

            _jspDecode(20, 40, _jspx_writer);
 out.print(LtrRtl.getDirection()); _jspDecode(40, 42, _jspx_writer);

                                if (_jspWfLabel1("webaccess", "$tree.headline", _jspx_th_wbody_0, pageContext) == TagSupport.SKIP_PAGE) return;

            _jspDecode(42, 44, _jspx_writer);
 out.print(LtrRtl.getDirection()); _jspDecode(44, 74, _jspx_writer);
                        } while (_jspx_th_wbody_0.doAfterBody() == TagSupport.EVAL_BODY_AGAIN);
                    }
                    if (_jspx_th_wbody_0.doEndTag() == TagSupport.SKIP_PAGE) return;
                } finally {
                    if (_jspx_th_wbody_0 != null) {
                        _jspx_th_wbody_0.release();
                        JspServletBase._jspReleaseTag(_jspx_th_wbody_0);
                    }
                }

            _jspDecode(74, 76, _jspx_writer);
            return;
        } catch (final Exception ex) {
            // Drops any buffered partial output before the page context handles the exception; an
            // unbuffered writer has nothing to clear.
            if (out != null && out.getBufferSize() != 0) out.clearBuffer();
            if (pageContext != null) pageContext.handlePageException(ex);
            else throw new ServletException(ex);
        } catch(final Throwable ex) {
            // Wraps any Throwable that is not an Exception, such as an Error, so it leaves as a
            // ServletException.
            throw new ServletException(ex);
        } finally {
            if (out != null) {
                out.flush();
            }
            if (factory != null && pageContext != null) {
                factory.releasePageContext(pageContext);
            }
        }

    }

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError, so the tag helpers need
     * not declare it.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

}
