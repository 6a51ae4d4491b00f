/*
 * Renders a form page as a servlet: _jspService sets a UTF-8 HTML content type, gets a page
 * context and its writer, then alternates _jspDecode calls over consecutive index ranges (0 up to
 * 218) with JSP tag calls. A WBodyTag encloses an LWFormTag, and inside the form the static
 * helpers each fetch one label, text field, combo box, button or checkbox tag with the form as
 * parent, run its start and end callbacks and release it. A result of 5 (Tag.SKIP_PAGE) from any
 * helper or end callback ends the request at once, while finally blocks still release tags, flush
 * output and release the page context. Tag classes are loaded by name once and cached in static
 * fields.
 */
package com.zennotec.cp.impl.app.web.email.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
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

public class Email extends JspBestPerformanceBase {
    /**
     * Cached tag classes, shared by every instance and request; each stays null until first
     * needed, then the conditional expression at each lookup fills it through classForName, and
     * later lookups reuse it.
     */
    static Class _jspxWfBody_0_class;
    static Class _jspxWfLabel_0_class;
    static Class _jspxWfText_1_class;
    static Class _jspxWfCombobox_2_class;
    static Class _jspxWflwButton_3_class;
    static Class _jspxWfCheckbox_4_class;
    static Class _jspxWflwForm_1_class;

    /**
     * Construction registers the resource name with the base class, so it is set before any
     * _jspService call can run.
     */
    public Email() {
        _jspSetResourceName("Email.res");
    }

    /**
     * Renders one label tag under parent: gets a WLabelTag from _jspGetTag, sets restype and text,
     * calls doStartTag and returns doEndTag's result so the caller can stop on 5 (SKIP_PAGE).
     * doStartTag's result is ignored, so no tag body is ever evaluated here. Every call in this
     * page passes restype "email" and a text key starting with "$".
     */
    public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws JspException {
        WLabelTag _jspxWfLabel_0;
        // On the first call the field is null, so the class is loaded and stored; later calls take
        // the cached Class without a lookup.
        _jspxWfLabel_0 = (WLabelTag) _jspGetTag(_jspxWfLabel_0_class != null ? _jspxWfLabel_0_class : (_jspxWfLabel_0_class = classForName("org.welnetra.services.wgui.full.WLabelTag")), pageContext, parent);
        ((WComponentTag) _jspxWfLabel_0).setRestype(restype);
        _jspxWfLabel_0.setText(text);
        // The finally releases the tag and hands it back through _jspReleaseTag even when
        // doStartTag or doEndTag throws, so a failing tag is not left held.
        try {
            _jspxWfLabel_0.doStartTag();
            return _jspxWfLabel_0.doEndTag();
        } finally {
            if (_jspxWfLabel_0 != null) {
                _jspxWfLabel_0.release();
                _jspReleaseTag(_jspxWfLabel_0);
            }
        }
    }

    /**
     * Renders one text field under parent with the given id and CSS class, following the same get,
     * start, end, release sequence as the label helper; every call here passes class "text" and a
     * distinct numeric id string.
     */
    public static int _jspWfText1(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
        WTextFieldTag _jspxWfText_1;
        _jspxWfText_1 = (WTextFieldTag) _jspGetTag(_jspxWfText_1_class != null ? _jspxWfText_1_class : (_jspxWfText_1_class = classForName("org.welnetra.services.wgui.full.WTextFieldTag")), pageContext, parent);
        ((WComponentTag) _jspxWfText_1).setId(id);
        ((WComponentTag) _jspxWfText_1).setCssclass(cssclass);
        try {
            _jspxWfText_1.doStartTag();
            // The cast only changes the declared type; Java still dispatches to the tag's own
            // doEndTag.
            return ((WComponentTag) _jspxWfText_1).doEndTag();
        } finally {
            if (_jspxWfText_1 != null) {
                _jspxWfText_1.release();
                _jspReleaseTag(_jspxWfText_1);
            }
        }
    }

    /**
     * Renders one combo box with an id and CSS class using the same sequence; every call in this
     * page passes class "select".
     */
    public static int _jspWfCombobox2(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
        WComboBoxTag _jspxWfCombobox_2;
        _jspxWfCombobox_2 = (WComboBoxTag) _jspGetTag(_jspxWfCombobox_2_class != null ? _jspxWfCombobox_2_class : (_jspxWfCombobox_2_class = classForName("org.welnetra.services.wgui.full.WComboBoxTag")), pageContext, parent);
        ((WComponentTag) _jspxWfCombobox_2).setId(id);
        ((WComponentTag) _jspxWfCombobox_2).setCssclass(cssclass);
        try {
            _jspxWfCombobox_2.doStartTag();
            return _jspxWfCombobox_2.doEndTag();
        } finally {
            if (_jspxWfCombobox_2 != null) {
                ((WInputTag) _jspxWfCombobox_2).release();
                _jspReleaseTag(_jspxWfCombobox_2);
            }
        }
    }

    /**
     * Renders one button tag with only an id set, no text or CSS class, under the given parent.
     */
    public static int _jspWflwButton3(String id, Object parent, PageContext pageContext) throws JspException {
        LWButtonTag _jspxWflwButton_3;
        _jspxWflwButton_3 = (LWButtonTag) _jspGetTag(_jspxWflwButton_3_class != null ? _jspxWflwButton_3_class : (_jspxWflwButton_3_class = classForName("org.welnetra.services.wgui.full.lw.LWButtonTag")), pageContext, parent);
        ((WComponentTag) _jspxWflwButton_3).setId(id);
        // Calling through WLabelTag still runs the LWButtonTag instance's overrides, since
        // instance methods are dispatched on the runtime type.
        try {
            ((WLabelTag) _jspxWflwButton_3).doStartTag();
            return ((WLabelTag) _jspxWflwButton_3).doEndTag();
        } finally {
            if (_jspxWflwButton_3 != null) {
                _jspxWflwButton_3.release();
                _jspReleaseTag(_jspxWflwButton_3);
            }
        }
    }

    /**
     * Renders one checkbox tag with id, text and CSS class; the single call in this page passes
     * class "radio".
     */
    public static int _jspWfCheckbox4(String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException {
        WCheckBoxTag _jspxWfCheckbox_4;
        _jspxWfCheckbox_4 = (WCheckBoxTag) _jspGetTag(_jspxWfCheckbox_4_class != null ? _jspxWfCheckbox_4_class : (_jspxWfCheckbox_4_class = classForName("org.welnetra.services.wgui.full.WCheckBoxTag")), pageContext, parent);
        ((WComponentTag) _jspxWfCheckbox_4).setId(id);
        _jspxWfCheckbox_4.setText(text);
        ((WComponentTag) _jspxWfCheckbox_4).setCssclass(cssclass);
        try {
            _jspxWfCheckbox_4.doStartTag();
            return _jspxWfCheckbox_4.doEndTag();
        } finally {
            if (_jspxWfCheckbox_4 != null) {
                _jspxWfCheckbox_4.release();
                _jspReleaseTag(_jspxWfCheckbox_4);
            }
        }
    }

    /**
     * Writes the whole page in a fixed order: decoded ranges and the direction value, then the
     * body tag holding the form and its fields, then the final range. The outer try maps failures
     * to the page context or a ServletException, and its finally always flushes and releases the
     * context.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        PageContext pageContext = null;
        JspFactory _jspxFactory = null;
        JspWriter out = null;
        Object page = this;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // The content type is set before the page context is created, so the writer obtained
            // from it already uses UTF-8.
            response.setContentType("text/html;charset=UTF-8");
            // Arguments are servlet, request, response, error page URL, session required (true),
            // buffer size -1 (JspWriter.DEFAULT_BUFFER) and auto-flush (true).
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // The cast requires the container to supply a JspMagicWriter; any other writer type
            // throws ClassCastException, which the catch for Exception hands to the page context.
            JspMagicWriter _jspxJspWriter = (JspMagicWriter) out;
            // Ranges are passed in order and each starts where the previous ended (0-2, 2-4, 4-10,
            // and so on), so together they cover 0 to 218 with no gap or overlap.
            _jspDecode(0, 2, _jspxJspWriter);
            _jspDecode(2, 4, _jspxJspWriter);
            _jspDecode(4, 10, _jspxJspWriter);
            // The value from LtrRtl.getDirection() is printed between the 4-10 and 10-12 ranges.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, _jspxJspWriter);
            org.welnetra.services.wgui.full.WBodyTag _jspxWfBody_0 = null;
            // The body tag is top level, so its parent is null; the form tag below gets this body
            // as its parent.
            _jspxWfBody_0 = (WBodyTag) _jspGetTag(_jspxWfBody_0_class != null ? _jspxWfBody_0_class : (_jspxWfBody_0_class = classForName("org.welnetra.services.wgui.full.WBodyTag")), pageContext, null);
            try {
                int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
                // doStartTag result 0 (SKIP_BODY) skips the body; 1 (EVAL_BODY_INCLUDE) enters the
                // loop. Any other value, for example 2, also skips the body, but doEndTag still
                // runs in every case.
                if (_jspxEvalWfBody_0 != 0) {
                    if (_jspxEvalWfBody_0 == 1) {
                        // The body is written once, then repeated while doAfterBody returns 2
                        // (EVAL_BODY_AGAIN).
                        do {
                            _jspDecode(12, 14, _jspxJspWriter);
                            LWFormTag _jspxWflwForm_1 = null;
                            // The form is fetched with the body tag as parent and given the id
                            // "32099"; each field helper below receives this form as its parent.
                            _jspxWflwForm_1 = (LWFormTag) _jspGetTag(_jspxWflwForm_1_class != null ? _jspxWflwForm_1_class : (_jspxWflwForm_1_class = classForName("org.welnetra.services.wgui.full.lw.LWFormTag")), pageContext, _jspxWfBody_0);
                            ((WComponentTag) _jspxWflwForm_1).setId("32099");
                            try {
                                // Same start rule as the body: only 1 writes the form's contents,
                                // and doEndTag runs whatever doStartTag returned.
                                int _jspxEvalWflwForm_1 = ((WFormTag) _jspxWflwForm_1).doStartTag();
                                if (_jspxEvalWflwForm_1 != 0) {
                                    if (_jspxEvalWflwForm_1 == 1) {
                                        do {
                                            // Each field is a decoded range, then a label, another
                                            // range, then its control; a result of 5 from any tag
                                            // returns at once, skipping the rest of the page while
                                            // finally blocks still release the form and body tags
                                            // and flush.
                                            _jspDecode(14, 20, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$pop3_server_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(20, 22, _jspxJspWriter);
                                            if (_jspWfText1("32001", "text", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(22, 28, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$pop3_port_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(28, 30, _jspxJspWriter);
                                            if (_jspWfText1("32002", "text", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(30, 36, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$smtp_server_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(36, 38, _jspxJspWriter);
                                            if (_jspWfText1("32003", "text", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(38, 44, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$account_name_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(44, 46, _jspxJspWriter);
                                            if (_jspWfText1("32004", "text", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(46, 52, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$user_id_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(52, 54, _jspxJspWriter);
                                            if (_jspWfText1("32005", "text", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(54, 60, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$user_password_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(60, 62, _jspxJspWriter);
                                            if (_jspWfText1("32006", "text", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(62, 68, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$poll_cycle", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(68, 70, _jspxJspWriter);
                                            // The combo boxes use the same helper, differing only
                                            // by id.
                                            if (_jspWfCombobox2("32007", "select", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(70, 76, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$include_list_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(76, 78, _jspxJspWriter);
                                            if (_jspWfCombobox2("32013", "select", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(78, 84, _jspxJspWriter);
                                            // Button calls follow list controls with no label of
                                            // their own, each preceded by a longer decoded range.
                                            if (_jspWflwButton3("32301", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(84, 96, _jspxJspWriter);
                                            if (_jspWflwButton3("32302", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(96, 104, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$include_list_buddy_entry_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(104, 106, _jspxJspWriter);
                                            if (_jspWfText1("32014", "text", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(106, 114, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$max_age_combobox_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(114, 120, _jspxJspWriter);
                                            // Unlike the other fields, this checkbox comes before
                                            // its label pair rather than after a label.
                                            if (_jspWfCheckbox4("32016", "", "radio", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(120, 126, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$max_age_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(126, 128, _jspxJspWriter);
                                            if (_jspWfText1("32017", "text", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(128, 134, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$exclude_list_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(134, 136, _jspxJspWriter);
                                            if (_jspWfCombobox2("32018", "select", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(136, 148, _jspxJspWriter);
                                            if (_jspWflwButton3("32303", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(148, 162, _jspxJspWriter);
                                            if (_jspWflwButton3("32304", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(162, 170, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$exclude_list_phrases_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(170, 172, _jspxJspWriter);
                                            if (_jspWfText1("32019", "text", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(172, 180, _jspxJspWriter);
                                            if (_jspWfLabel0("email", "$user_level_label", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(180, 182, _jspxJspWriter);
                                            if (_jspWfCombobox2("32021", "select", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(182, 206, _jspxJspWriter);
                                            if (_jspWflwButton3("32097", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(206, 212, _jspxJspWriter);
                                            if (_jspWflwButton3("32098", _jspxWflwForm_1, pageContext) == 5) {
                                                return;
                                            }
                                            _jspDecode(212, 214, _jspxJspWriter);
                                            // A result of 2 (EVAL_BODY_AGAIN) writes all form
                                            // fields again from the 14-20 range onward; any other
                                            // value leaves the loop.
                                            int evalDoAfterBody1 = ((TagSupport) _jspxWflwForm_1).doAfterBody();
                                            if (evalDoAfterBody1 != 2) {
                                                break;
                                            }
                                        } while (true);
                                    }
                                }
                                // A form end result of 5 stops the page before the body's closing
                                // range and end callback, but the finally still releases the form.
                                if (((WFormTag) _jspxWflwForm_1).doEndTag() == 5) {
                                    return;
                                }
                            } finally {
                                // Release runs on normal exit, early return or exception, so the
                                // form tag is always handed back before the body continues.
                                if (_jspxWflwForm_1 != null) {
                                    _jspxWflwForm_1.release();
                                    _jspReleaseTag(_jspxWflwForm_1);
                                }
                            }
                            // This range follows the form's end, inside the body loop, so it
                            // repeats whenever the body repeats.
                            _jspDecode(214, 216, _jspxJspWriter);
                            // Returning 2 repeats the body, fetching and rendering a fresh form
                            // tag on each pass.
                            int evalDoAfterBody = ((TagSupport) _jspxWfBody_0).doAfterBody();
                            if (evalDoAfterBody != 2) {
                                break;
                            }
                        } while (true);
                    }
                }
                // The page stops here on 5, so the final range is not written.
                if (_jspxWfBody_0.doEndTag() == 5) {
                    return;
                }
            } finally {
                // Released last, after the form, because the form was created as its child.
                if (_jspxWfBody_0 != null) {
                    _jspxWfBody_0.release();
                    _jspReleaseTag(_jspxWfBody_0);
                }
            }
            // Final range; reached only when no tag returned 5 and nothing threw.
            _jspDecode(216, 218, _jspxJspWriter);
        } catch (Exception t) {
            // Partial output still in the buffer is discarded before the error is handled, so the
            // response does not mix page content with error output; an unbuffered writer (size 0)
            // has nothing to clear.
            if (out != null && out.getBufferSize() != 0) {
                out.clearBuffer();
            }
            // With a page context, the exception goes to handlePageException; if the context was
            // never created, for example because getPageContext threw, it is wrapped in a
            // ServletException instead.
            if (pageContext != null) {
                pageContext.handlePageException(t);
            } else {
                throw new ServletException(t);
            }
        } catch (Throwable t) {
            // Errors end up here, such as the NoClassDefFoundError from classForName; they are
            // wrapped in a ServletException without clearing the buffer.
            throw new ServletException(t);
        } finally {
            // Runs after normal completion, early returns and exceptions alike, so any output
            // still buffered is sent.
            if (out != null) {
                out.flush();
            }
            // Both must be non-null, so a failure before the context existed skips the release.
            if (_jspxFactory != null && pageContext != null) {
                _jspxFactory.releasePageContext(pageContext);
            }
        }
    }

    // Loads a tag class by name; a missing class is reported as NoClassDefFoundError.
    static Class classForName(String className) {
        // Converting ClassNotFoundException to an Error means callers need no checked exception
        // handling; in _jspService it bypasses the Exception catch and reaches the Throwable
        // catch.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
