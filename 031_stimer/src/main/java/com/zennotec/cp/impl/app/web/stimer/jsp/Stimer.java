/*
 * Renders one HTML page as a servlet. _jspService passes consecutive index ranges to _jspDecode
 * and prints the LtrRtl direction value. It then opens a body tag, nests a form tag inside it, and
 * fills the form with labels, combo boxes, text fields, buttons and a checkbox. Each field comes
 * from a small static helper that fetches a tag from JspServletBase._jspGetTag, sets its
 * attributes, runs doStartTag and doEndTag, and hands the tag back in a finally block. Tag classes
 * are resolved by loadClass and cached in static fields that every request shares.
 */
package com.zennotec.cp.impl.app.web.stimer.jsp;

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
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WInputTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Per-request work happens in _jspService. The static helpers receive the parent tag and the page
 * context as arguments, so they keep no request state of their own.
 */
public class Stimer extends JspBestPerformanceBase {
    /**
     * Each of these seven fields caches a tag Class, and null means it is not loaded yet. The
     * first call that needs a class fills its field through loadClass, and later requests reuse
     * the stored value.
     */
    static Class wLabelTagClass;
    static Class wComboBoxTagClass;
    static Class wTextFieldTagClass;
    static Class lwButtonTagClass;
    static Class wCheckBoxTagClass;
    static Class wBodyTagClass;
    static Class lwFormTagClass;

    /**
     * Runs once per servlet instance, before any request, and passes the resource name
     * "Stimer.res" to the base class.
     */
    public Stimer() {
        _jspSetResourceName("Stimer.res");
    }

    /**
     * Emits one label with a resource type and a text. It returns the doEndTag result so the
     * caller can end the page on SKIP_PAGE. _jspService calls it six times, each with type
     * "stimer".
     */
    public static int _jspWfLabel0(String _jspxpRestype, String _jspxpText, Object _jspxParent, PageContext _jspxPageContext) throws JspException {
        // The ternary calls loadClass only while wLabelTagClass is null and stores the result, so
        // later calls skip Class.forName. The form tag arrives as the parent.
        WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag(wLabelTagClass == null ? (wLabelTagClass = loadClass("org.welnetra.services.wgui.full.WLabelTag")) : wLabelTagClass, _jspxPageContext, _jspxParent);
        ((WComponentTag) _jspLabel).setRestype(_jspxpRestype);
        _jspLabel.setText(_jspxpText);
        // The try starts after the setters, so the finally covers only the start and end calls.
        // The result of doStartTag is ignored because this label has no body to write.
        try {
            _jspLabel.doStartTag();
            return _jspLabel.doEndTag();
        } finally {
            // Release and _jspReleaseTag run in finally, so the tag is handed back even when
            // doStartTag or doEndTag throws.
            if (_jspLabel != null) {
                _jspLabel.release();
                JspServletBase._jspReleaseTag(_jspLabel);
            }

        }
    }

    /**
     * Emits a combo box with an id and a CSS class, using the same fetch, set, start, end and
     * release sequence as _jspWfLabel0. It is used for ids "50001", "50007" and "50094", each with
     * class "select".
     */
    public static int _jspWfCombobox1(String _jspxpId, String _jspxpCssclass, Object _jspxParent, PageContext _jspxPageContext) throws JspException {
        WComboBoxTag _jspCombobox = (WComboBoxTag) JspServletBase._jspGetTag(wComboBoxTagClass == null ? (wComboBoxTagClass = loadClass("org.welnetra.services.wgui.full.WComboBoxTag")) : wComboBoxTagClass, _jspxPageContext, _jspxParent);
        ((WComponentTag) _jspCombobox).setId(_jspxpId);
        ((WComponentTag) _jspCombobox).setCssclass(_jspxpCssclass);
        try {
            _jspCombobox.doStartTag();
            return _jspCombobox.doEndTag();
        } finally {
            if (_jspCombobox != null) {
                ((WInputTag) _jspCombobox).release();
                JspServletBase._jspReleaseTag(_jspCombobox);
            }

        }
    }

    /**
     * Emits a text field with an id and a CSS class but no style. _jspWfText5 is the variant that
     * also sets a style.
     */
    public static int _jspWfText2(String _jspxpId, String _jspxpCssclass, Object _jspxParent, PageContext _jspxPageContext) throws JspException {
        WTextFieldTag _jspText = (WTextFieldTag) JspServletBase._jspGetTag(wTextFieldTagClass == null ? (wTextFieldTagClass = loadClass("org.welnetra.services.wgui.full.WTextFieldTag")) : wTextFieldTagClass, _jspxPageContext, _jspxParent);
        ((WComponentTag) _jspText).setId(_jspxpId);
        ((WComponentTag) _jspText).setCssclass(_jspxpCssclass);
        try {
            _jspText.doStartTag();
            return ((WComponentTag) _jspText).doEndTag();
        } finally {
            if (_jspText != null) {
                _jspText.release();
                JspServletBase._jspReleaseTag(_jspText);
            }

        }
    }

    /**
     * Emits a button from an id alone, with no text or class set. _jspService calls it for ids
     * "50095" through "50098".
     */
    public static int _jspWflwButton3(String _jspxpId, Object _jspxParent, PageContext _jspxPageContext) throws JspException {
        LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag(lwButtonTagClass == null ? (lwButtonTagClass = loadClass("org.welnetra.services.wgui.full.lw.LWButtonTag")) : lwButtonTagClass, _jspxPageContext, _jspxParent);
        ((WComponentTag) _jspButton).setId(_jspxpId);
        try {
            ((WLabelTag) _jspButton).doStartTag();
            return ((WLabelTag) _jspButton).doEndTag();
        } finally {
            if (_jspButton != null) {
                _jspButton.release();
                JspServletBase._jspReleaseTag(_jspButton);
            }

        }
    }

    /**
     * Works like _jspWfLabel0 but also sets an inline style. It is used once, for "$name_label"
     * with "margin-top: 6px;".
     */
    public static int _jspWfLabel4(String _jspxpRestype, String _jspxpStyle, String _jspxpText, Object _jspxParent, PageContext _jspxPageContext) throws JspException {
        WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag(wLabelTagClass == null ? (wLabelTagClass = loadClass("org.welnetra.services.wgui.full.WLabelTag")) : wLabelTagClass, _jspxPageContext, _jspxParent);
        ((WComponentTag) _jspLabel).setRestype(_jspxpRestype);
        ((WComponentTag) _jspLabel).setStyle(_jspxpStyle);
        _jspLabel.setText(_jspxpText);
        try {
            _jspLabel.doStartTag();
            return _jspLabel.doEndTag();
        } finally {
            if (_jspLabel != null) {
                _jspLabel.release();
                JspServletBase._jspReleaseTag(_jspLabel);
            }

        }
    }

    /**
     * Emits a text field with an id, a class and an inline style. Its one call, for "50018",
     * passes the same style string as the label just before it.
     */
    public static int _jspWfText5(String _jspxpId, String _jspxpCssclass, String _jspxpStyle, Object _jspxParent, PageContext _jspxPageContext) throws JspException {
        WTextFieldTag _jspText = (WTextFieldTag) JspServletBase._jspGetTag(wTextFieldTagClass == null ? (wTextFieldTagClass = loadClass("org.welnetra.services.wgui.full.WTextFieldTag")) : wTextFieldTagClass, _jspxPageContext, _jspxParent);
        ((WComponentTag) _jspText).setId(_jspxpId);
        ((WComponentTag) _jspText).setCssclass(_jspxpCssclass);
        ((WComponentTag) _jspText).setStyle(_jspxpStyle);
        try {
            _jspText.doStartTag();
            return ((WComponentTag) _jspText).doEndTag();
        } finally {
            if (_jspText != null) {
                _jspText.release();
                JspServletBase._jspReleaseTag(_jspText);
            }

        }
    }

    /**
     * Emits a checkbox with an id, a text and a CSS class. The only call passes an empty text and
     * the class "radio".
     */
    public static int _jspWfCheckbox6(String _jspxpId, String _jspxpText, String _jspxpCssclass, Object _jspxParent, PageContext _jspxPageContext) throws JspException {
        WCheckBoxTag _jspCheckbox = (WCheckBoxTag) JspServletBase._jspGetTag(wCheckBoxTagClass == null ? (wCheckBoxTagClass = loadClass("org.welnetra.services.wgui.full.WCheckBoxTag")) : wCheckBoxTagClass, _jspxPageContext, _jspxParent);
        ((WComponentTag) _jspCheckbox).setId(_jspxpId);
        _jspCheckbox.setText(_jspxpText);
        ((WComponentTag) _jspCheckbox).setCssclass(_jspxpCssclass);
        try {
            _jspCheckbox.doStartTag();
            return _jspCheckbox.doEndTag();
        } finally {
            if (_jspCheckbox != null) {
                _jspCheckbox.release();
                JspServletBase._jspReleaseTag(_jspCheckbox);
            }

        }
    }

    /**
     * Writes the whole page for one request in a fixed order. The content type is set before the
     * page context exists, segments and tags alternate in sequence, and each child tag is released
     * before its parent's doAfterBody or doEndTag runs.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        Object page = (Object) this;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // This is set before getPageContext and before any write, so the UTF-8 charset applies
            // to the writer obtained below.
            response.setContentType("text/html;charset=UTF-8");
            // The arguments mean no error page URL, a session is required, buffer size -1
            // (JspWriter.DEFAULT_BUFFER) and auto-flush on.
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // _jspDecode needs the writer as a JspMagicWriter. If it is a different type, the cast
            // throws ClassCastException, and the catch below passes that to handlePageException.
            JspMagicWriter _jspx_magicWriter = (JspMagicWriter) (Object) out;
            // The segment ranges run on without gaps, each starting where the last one ended: 0–2,
            // 2–4, 4–10, 10–12 and so on up to 148–150. Inserting, dropping or reordering a call
            // breaks that chain.
            _jspDecode(0, 2, _jspx_magicWriter);
            _jspDecode(2, 4, _jspx_magicWriter);
            _jspDecode(4, 10, _jspx_magicWriter);
            // The value of LtrRtl.getDirection() is printed between segments 4–10 and 10–12. It is
            // the only value written directly to out.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, _jspx_magicWriter);
            WBodyTag _jspxWfBody_0 = null;
            // The body tag is the outermost tag, so its parent is null. It is assigned before the
            // try so the finally can release it.
            _jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag(wBodyTagClass == null ? (wBodyTagClass = loadClass("org.welnetra.services.wgui.full.WBodyTag")) : wBodyTagClass, pageContext, (Object) null);
            try {
                // Only EVAL_BODY_INCLUDE runs the body loop. SKIP_BODY, and any other value such
                // as EVAL_BODY_BUFFERED, goes straight to doEndTag without writing the body.
                int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
                if (_jspxEvalWfBody_0 != BodyTag.SKIP_BODY) {
                    if (_jspxEvalWfBody_0 == BodyTag.EVAL_BODY_INCLUDE) {
                        // The loop repeats while doAfterBody returns EVAL_BODY_AGAIN. Each pass
                        // writes segment 12–14, a newly fetched form and segment 146–148.
                        do {
                            _jspDecode(12, 14, _jspx_magicWriter);
                            LWFormTag _jspxWflwForm_1 = null;
                            // The body tag is the form's parent, and the form is the parent passed
                            // to every field helper below.
                            _jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag(lwFormTagClass == null ? (lwFormTagClass = loadClass("org.welnetra.services.wgui.full.lw.LWFormTag")) : lwFormTagClass, pageContext, (Object) _jspxWfBody_0);
                            ((WComponentTag) _jspxWflwForm_1).setId("50099");
                            try {
                                // The form uses the same dispatch as the body tag: the fields are
                                // written only on EVAL_BODY_INCLUDE.
                                int _jspxEvalWflwForm_1 = ((WFormTag) _jspxWflwForm_1).doStartTag();
                                if (_jspxEvalWflwForm_1 != BodyTag.SKIP_BODY) {
                                    if (_jspxEvalWflwForm_1 == BodyTag.EVAL_BODY_INCLUDE) {
                                        do {
                                            _jspDecode(14, 24, _jspx_magicWriter);

                                            // Each field follows the pattern of segment, then
                                            // helper, then check. A SKIP_PAGE result returns at
                                            // once and skips the rest of the page. The enclosing
                                            // finally blocks still release the form and body tags,
                                            // and the outer finally flushes and releases the page
                                            // context.
                                            if (_jspWfLabel0("stimer", "$ringtone_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(24, 26, _jspx_magicWriter);

                                            // All three combo boxes use this one helper with the
                                            // literal class "select" and differ only in their id.
                                            if (_jspWfCombobox1("50001", "select", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(26, 32, _jspx_magicWriter);

                                            if (_jspWfLabel0("stimer", "$ring_duration_lbel", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(32, 34, _jspx_magicWriter);

                                            if (_jspWfText2("50005", "text", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(34, 40, _jspx_magicWriter);

                                            if (_jspWfLabel0("stimer", "$default_vol_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(40, 42, _jspx_magicWriter);

                                            if (_jspWfText2("50006", "text", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(42, 48, _jspx_magicWriter);

                                            if (_jspWfLabel0("stimer", "$user_level_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(48, 50, _jspx_magicWriter);

                                            if (_jspWfCombobox1("50007", "select", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(50, 56, _jspx_magicWriter);

                                            if (_jspWfLabel0("stimer", "$stimer_list_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(56, 60, _jspx_magicWriter);

                                            if (_jspWfCombobox1("50094", "select", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(60, 74, _jspx_magicWriter);

                                            if (_jspWflwButton3("50095", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(74, 86, _jspx_magicWriter);

                                            if (_jspWflwButton3("50096", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(86, 92, _jspx_magicWriter);

                                            // The label and text field 50018 are the only fields
                                            // with an inline style, so they use the style-taking
                                            // helpers _jspWfLabel4 and _jspWfText5.
                                            if (_jspWfLabel4("stimer", "margin-top: 6px;", "$name_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(92, 94, _jspx_magicWriter);

                                            if (_jspWfText5("50018", "text", "margin-top: 6px;", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(94, 100, _jspx_magicWriter);

                                            if (_jspWfLabel0("stimer", "$default_time_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(100, 102, _jspx_magicWriter);

                                            if (_jspWfText2("50019", "text", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(102, 108, _jspx_magicWriter);

                                            if (_jspWfLabel0("stimer", "$time_retain_label", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(108, 114, _jspx_magicWriter);

                                            // The empty string is passed through unchanged as the
                                            // checkbox text, and the CSS class is "radio".
                                            if (_jspWfCheckbox6("50020", "", "radio", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(114, 138, _jspx_magicWriter);

                                            if (_jspWflwButton3("50097", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(138, 144, _jspx_magicWriter);

                                            if (_jspWflwButton3("50098", _jspxWflwForm_1, pageContext) == BodyTag.SKIP_PAGE) {
                                                return;
                                            }

                                            _jspDecode(144, 146, _jspx_magicWriter);
                                            // doAfterBody decides whether the field sequence
                                            // repeats. EVAL_BODY_AGAIN (2) loops back to segment
                                            // 14–24, and any other value, normally SKIP_BODY,
                                            // breaks out to doEndTag.
                                            int _jspxEvalWflwForm_1x = ((TagSupport) _jspxWflwForm_1).doAfterBody();
                                            if (_jspxEvalWflwForm_1x != BodyTag.EVAL_BODY_AGAIN) {
                                                _jspxEvalWflwForm_1 = _jspxEvalWflwForm_1x;
                                                break;
                                            }
                                            _jspxEvalWflwForm_1 = _jspxEvalWflwForm_1x;
                                        } while (true);
                                    }
                                }
                                // If the form's end tag returns SKIP_PAGE, the method returns
                                // after the finally releases the form. Segment 146–148 and the
                                // body's doAfterBody are then skipped, but the body tag is still
                                // released.
                                if (((WFormTag) _jspxWflwForm_1).doEndTag() == BodyTag.SKIP_PAGE) {
                                    return;
                                }

                            } finally {
                                // This runs on normal exit, on early return and on exceptions, so
                                // the form tag fetched in each pass of the body loop is handed
                                // back within that same pass.
                                if (_jspxWflwForm_1 != null) {
                                    _jspxWflwForm_1.release();
                                    JspServletBase._jspReleaseTag(_jspxWflwForm_1);
                                }

                            }
                            _jspDecode(146, 148, _jspx_magicWriter);
                            // The repeat rule is the same as for the form: EVAL_BODY_AGAIN fetches
                            // a new form tag and writes the whole form again.
                            int _jspxEvalWfBody_0x = ((TagSupport) _jspxWfBody_0).doAfterBody();
                            if (_jspxEvalWfBody_0x != BodyTag.EVAL_BODY_AGAIN) {
                                _jspxEvalWfBody_0 = _jspxEvalWfBody_0x;
                                break;
                            }
                            _jspxEvalWfBody_0 = _jspxEvalWfBody_0x;
                        } while (true);
                    }
                }
                // After the body tag ends, only segment 148–150 remains, and a SKIP_PAGE result
                // here skips it.
                if (_jspxWfBody_0.doEndTag() == BodyTag.SKIP_PAGE) {
                    return;
                }
            } finally {
                if (_jspxWfBody_0 != null) {
                    _jspxWfBody_0.release();
                    JspServletBase._jspReleaseTag(_jspxWfBody_0);
                }

            }
            // This last segment is written only when no tag returned SKIP_PAGE and nothing threw.
            _jspDecode(148, 150, _jspx_magicWriter);
        } catch (Exception ex) {
            // Any partial page still in the buffer is cleared before the error is handled. With an
            // unbuffered writer the size is 0, so there is nothing to clear.
            if (out != null && out.getBufferSize() != 0) {
                out.clearBuffer();
            }
            // pageContext is still null only if the failure came before or inside getPageContext.
            // In that case the exception is wrapped in a ServletException instead.
            if (pageContext != null) {
                pageContext.handlePageException(ex);
            } else {
                throw new ServletException(ex);
            }
        } catch (Throwable t) {
            // This catch is reached by Errors, such as the NoClassDefFoundError from loadClass,
            // because Exceptions are caught above. They are wrapped in a ServletException.
            throw new ServletException(t);
        } finally {
            // Flushing in finally sends whatever is buffered on every exit path, including the
            // early SKIP_PAGE returns.
            if (out != null) {
                out.flush();
            }
            // The page context goes back to the factory only when both the factory and the context
            // were obtained.
            if (_jspxFactory != null && pageContext != null) {
                _jspxFactory.releasePageContext(pageContext);
            }
        }
    }

    /**
     * Resolves a tag class by name with Class.forName. It is called only from the lazy cache
     * expressions, normally once per cached field while that field is still null.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError with
            // the same message, so callers need not declare it. Inside _jspService it reaches the
            // Throwable handler.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
