/*
 * Renders one HTML page in which a body tag wraps a form, and the form holds labels, text fields,
 * checkboxes, combo boxes, buttons and one container, each placed between fixed markup segments
 * written by _jspDecode. _jspService drives the whole page: it opens the page context, writes the
 * leading markup and the text direction, then nests the form tag inside the body tag and calls the
 * static helpers in a fixed order. Each helper borrows one tag instance through
 * JspServletBase._jspGetTag, sets its attributes, runs start and end, and hands the tag back. It
 * returns the end result so the caller can stop the page when that result is 5. Tag classes are
 * looked up by name once and kept in static fields shared by every request.
 */
package com.zennotec.cp.impl.app.web.faultalarm.jsp;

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
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWContainerTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Page servlet built on JspBestPerformanceBase; the constructor passes the resource name to the
 * inherited base before any request is served.
 */
public class Faultalarm extends JspBestPerformanceBase {
    /**
     * Cached tag classes: each starts null and is filled by classForName on the first call that
     * needs it, so later calls skip the name lookup; labelTagClass is shared by both label
     * helpers.
     */
    static Class labelTagClass;
    static Class textFieldTagClass;
    static Class checkBoxTagClass;
    static Class comboBoxTagClass;
    static Class lwButtonTagClass;
    static Class lwContainerTagClass;
    static Class bodyTagClass;
    static Class lwFormTagClass;

    public Faultalarm() {
        _jspSetResourceName("Faultalarm.res");
    }

    /**
     * Renders a label whose restype and text come from the caller, under the given parent tag. The
     * doStartTag result is ignored, so no body is evaluated for this tag. The method returns the
     * doEndTag code, and _jspService returns early when that code is 5.
     */
    public static int _jspWfLabel0(String restype, String text, Object parent,
        PageContext pageContext) throws JspException {
        // The ternary resolves and stores the class only while the cached field is still null;
        // every later call passes the stored class straight to _jspGetTag.
        WLabelTag label = (WLabelTag) JspServletBase._jspGetTag((labelTagClass == null)
                ? (labelTagClass = classForName(
                        "org.welnetra.services.wgui.full.WLabelTag")) : labelTagClass,
                pageContext, parent);
        ((WComponentTag) label).setRestype(restype);
        label.setText(text);

        // The finally block runs whether start and end succeed or throw, so a non-null tag is
        // always reset with release and handed back through _jspReleaseTag; a JspException still
        // propagates to _jspService after that cleanup.
        try {
            label.doStartTag();

            // This code becomes the helper's return value and is compared with 5 by every caller.
            return label.doEndTag();
        } finally {
            if (label != null) {
                label.release();
                JspServletBase._jspReleaseTag(label);
            }
        }
    }

    /**
     * Renders a text field with an id and CSS class, using the same borrow, start, end and release
     * sequence as the label helper; callers pass the class "text" and the ids 40001, 40004 and
     * 40005.
     */
    public static int _jspWfText1(String id, String cssclass, Object parent,
        PageContext pageContext) throws JspException {
        WTextFieldTag textField = (WTextFieldTag) JspServletBase._jspGetTag((textFieldTagClass == null)
                ? (textFieldTagClass = classForName(
                        "org.welnetra.services.wgui.full.WTextFieldTag"))
                : textFieldTagClass, pageContext, parent);
        ((WComponentTag) textField).setId(id);
        ((WComponentTag) textField).setCssclass(cssclass);

        try {
            textField.doStartTag();

            return ((WComponentTag) textField).doEndTag();
        } finally {
            if (textField != null) {
                textField.release();
                JspServletBase._jspReleaseTag(textField);
            }
        }
    }

    /**
     * Renders a checkbox with id, text and CSS class; each caller passes an empty text and the
     * class "radio". Like the other helpers, it returns the doEndTag code and always releases the
     * borrowed tag.
     */
    public static int _jspWfCheckbox2(String id, String text, String cssclass,
        Object parent, PageContext pageContext) throws JspException {
        WCheckBoxTag checkBox = (WCheckBoxTag) JspServletBase._jspGetTag((checkBoxTagClass == null)
                ? (checkBoxTagClass = classForName(
                        "org.welnetra.services.wgui.full.WCheckBoxTag"))
                : checkBoxTagClass, pageContext, parent);
        ((WComponentTag) checkBox).setId(id);
        checkBox.setText(text);
        ((WComponentTag) checkBox).setCssclass(cssclass);

        try {
            checkBox.doStartTag();

            return checkBox.doEndTag();
        } finally {
            if (checkBox != null) {
                checkBox.release();
                JspServletBase._jspReleaseTag(checkBox);
            }
        }
    }

    /**
     * Renders a combo box with an id and CSS class; it is called twice, with the class "select"
     * and the ids 40003 and 40006.
     */
    public static int _jspWfCombobox3(String id, String cssclass, Object parent,
        PageContext pageContext) throws JspException {
        WComboBoxTag comboBox = (WComboBoxTag) JspServletBase._jspGetTag((comboBoxTagClass == null)
                ? (comboBoxTagClass = classForName(
                        "org.welnetra.services.wgui.full.WComboBoxTag"))
                : comboBoxTagClass, pageContext, parent);
        ((WComponentTag) comboBox).setId(id);
        ((WComponentTag) comboBox).setCssclass(cssclass);

        try {
            comboBox.doStartTag();

            return comboBox.doEndTag();
        } finally {
            if (comboBox != null) {
                comboBox.release();
                JspServletBase._jspReleaseTag(comboBox);
            }
        }
    }

    /**
     * Renders a button with only an id set; it is called four times in the form, for ids 40095,
     * 40096, 40097 and 40098.
     */
    public static int _jspWflwButton4(String id, Object parent, PageContext pageContext)
        throws JspException {
        LWButtonTag button = (LWButtonTag) JspServletBase._jspGetTag((lwButtonTagClass == null)
                ? (lwButtonTagClass = classForName(
                        "org.welnetra.services.wgui.full.lw.LWButtonTag"))
                : lwButtonTagClass, pageContext, parent);
        ((WComponentTag) button).setId(id);

        try {
            button.doStartTag();

            return button.doEndTag();
        } finally {
            if (button != null) {
                button.release();
                JspServletBase._jspReleaseTag(button);
            }
        }
    }

    /**
     * Renders a label identified only by its id, without the restype and text that _jspWfLabel0
     * sets; it is called for ids 40102 through 40106. It shares the labelTagClass cache with
     * _jspWfLabel0.
     */
    public static int _jspWfLabel5(String id, Object parent, PageContext pageContext)
        throws JspException {
        WLabelTag label = (WLabelTag) JspServletBase._jspGetTag((labelTagClass == null)
                ? (labelTagClass = classForName(
                        "org.welnetra.services.wgui.full.WLabelTag")) : labelTagClass,
                pageContext, parent);
        ((WComponentTag) label).setId(id);

        try {
            label.doStartTag();

            return label.doEndTag();
        } finally {
            if (label != null) {
                label.release();
                JspServletBase._jspReleaseTag(label);
            }
        }
    }

    /**
     * Renders the single container, id 40101, under the form tag, following the same start, end
     * and release sequence as the other helpers.
     */
    public static int _jspWflwContainer6(String id, Object parent, PageContext pageContext)
        throws JspException {
        LWContainerTag container = (LWContainerTag) JspServletBase._jspGetTag((lwContainerTagClass == null)
                ? (lwContainerTagClass = classForName(
                        "org.welnetra.services.wgui.full.lw.LWContainerTag"))
                : lwContainerTagClass, pageContext, parent);
        ((WComponentTag) container).setId(id);

        try {
            container.doStartTag();

            return ((WComponentTag) container).doEndTag();
        } finally {
            if (container != null) {
                container.release();
                JspServletBase._jspReleaseTag(container);
            }
        }
    }

    /**
     * Handles one request by writing the whole page. A 5 from any tag ends output at once, and the
     * finally blocks still release the tags and the page context.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        JspFactory factory = null;
        PageContext pageContext = null;
        JspWriter out = null;
        Object page = this;

        try {
            factory = JspFactory.getDefaultFactory();
            // The content type is set before the page context and its writer are created, so the
            // UTF-8 charset applies to everything written.
            response.setContentType("text/html;charset=UTF-8");
            // The arguments are this servlet, the request and response, an empty error page URL, a
            // session required, buffer size -1 (the JspWriter default buffer) and autoflush on.
            pageContext = factory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // The bounds passed to _jspDecode run in one unbroken chain from 0 to 240 across this
            // method, each call starting where the previous one ended, so moving or adding output
            // must keep that chain in order. The writer must be a JspMagicWriter; any other writer
            // fails the cast and reaches the Exception handler.
            _jspDecode(0, 2, (JspMagicWriter) out);
            _jspDecode(2, 4, (JspMagicWriter) out);
            _jspDecode(4, 10, (JspMagicWriter) out);
            // The direction value is printed between two fixed segments, before the body tag
            // opens.
            out.print(LtrRtl.getDirection());
            _jspDecode(10, 12, (JspMagicWriter) out);

            WBodyTag bodyTag = null;
            // The body tag gets a null parent because it is the outermost tag on the page.
            bodyTag = (WBodyTag) JspServletBase._jspGetTag((bodyTagClass == null)
                    ? (bodyTagClass = classForName(
                            "org.welnetra.services.wgui.full.WBodyTag"))
                    : bodyTagClass, pageContext, null);
            // Tag results: 1 = include body, 2 = evaluate body again, 5 = skip rest of page
            bodyBlock : {
                try {
                    // The body contents are written only when doStartTag returns exactly 1; any
                    // other value, including 0, goes straight to doEndTag.
                    int bodyStart = bodyTag.doStartTag();

                    if (bodyStart != 0 && bodyStart == 1) {
                        int bodyAfter;

                        // Each pass writes the whole body again, and the loop repeats only while
                        // doAfterBody returns 2. A new form tag is borrowed on every pass and
                        // released at the end of that pass.
                        do {
                            _jspDecode(12, 14, (JspMagicWriter) out);

                            LWFormTag formTag = null;
                            // The form tag is borrowed with the body tag as parent, and its id is
                            // set before its start tag runs.
                            formTag = (LWFormTag) JspServletBase._jspGetTag((lwFormTagClass == null)
                                    ? (lwFormTagClass = classForName(
                                            "org.welnetra.services.wgui.full.lw.LWFormTag"))
                                    : lwFormTagClass, pageContext, bodyTag);
                            ((WComponentTag) formTag).setId("40099");

                            formBlock : {
                                try {
                                    int formStart = ((WFormTag) formTag).doStartTag();

                                    // As with the body, the form contents are written only when
                                    // the form's start returns 1.
                                    if (formStart != 0 && formStart == 1) {
                                        int formAfter;

                                        // Each pass writes every child in the same fixed order,
                                        // passing formTag as the parent of each one.
                                        do {
                                            _jspDecode(14, 20, (JspMagicWriter) out);

                                            // Every child call follows this pattern: a result of 5
                                            // returns at once. That return runs the form's
                                            // finally, then the body's finally, then the outer
                                            // finally that flushes the writer and releases the
                                            // page context. For example, if the text field 40001
                                            // ends with 5, the page stops after that field and
                                            // none of the markup from 22 onward is written.
                                            if (_jspWfLabel0("faultalarm",
                                                        "$email_addr_label", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(20, 22, (JspMagicWriter) out);

                                            // The text field ids used here are 40001, 40004 and
                                            // 40005, each with CSS class "text".
                                            if (_jspWfText1("40001", "text", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(22, 28, (JspMagicWriter) out);

                                            if (_jspWfLabel0("faultalarm",
                                                        "$export_enable_label", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(28, 34, (JspMagicWriter) out);

                                            // The checkboxes 40002, 40007, 40008 and 40009 all
                                            // receive an empty text and the class "radio".
                                            if (_jspWfCheckbox2("40002", "", "radio", formTag,
                                                        pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(34, 40, (JspMagicWriter) out);

                                            if (_jspWfLabel0("faultalarm",
                                                        "$export_path_label", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(40, 42, (JspMagicWriter) out);

                                            // The combo boxes 40003 and 40006 share the class
                                            // "select".
                                            if (_jspWfCombobox3("40003", "select", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(42, 48, (JspMagicWriter) out);

                                            if (_jspWfLabel0("faultalarm", "$filename_label", formTag,
                                                        pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(48, 50, (JspMagicWriter) out);

                                            if (_jspWfText1("40004", "text", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(50, 56, (JspMagicWriter) out);

                                            if (_jspWfLabel0("faultalarm",
                                                        "$default_vol_fam_label", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(56, 58, (JspMagicWriter) out);

                                            if (_jspWfText1("40005", "text", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(58, 66, (JspMagicWriter) out);

                                            if (_jspWfLabel0("faultalarm", "$channel_list", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(66, 70, (JspMagicWriter) out);

                                            if (_jspWfCombobox3("40006", "select", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(70, 82, (JspMagicWriter) out);

                                            // Buttons 40095 and 40096 sit before the enable
                                            // labels, while 40097 and 40098 come after the
                                            // container.
                                            if (_jspWflwButton4("40095", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(82, 94, (JspMagicWriter) out);

                                            if (_jspWflwButton4("40096", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(94, 100, (JspMagicWriter) out);

                                            if (_jspWfLabel0("faultalarm",
                                                        "$email_enable_label", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(100, 106, (JspMagicWriter) out);

                                            if (_jspWfCheckbox2("40007", "", "radio", formTag,
                                                        pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(106, 112, (JspMagicWriter) out);

                                            if (_jspWfLabel0("faultalarm",
                                                        "$blip_enable_label", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(112, 118, (JspMagicWriter) out);

                                            if (_jspWfCheckbox2("40008", "", "radio", formTag,
                                                        pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(118, 126, (JspMagicWriter) out);

                                            if (_jspWfLabel0("faultalarm",
                                                        "$scene_enable_label", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(126, 132, (JspMagicWriter) out);

                                            if (_jspWfCheckbox2("40009", "", "radio", formTag,
                                                        pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(132, 152, (JspMagicWriter) out);

                                            if (_jspWfLabel0("faultalarm", "$messages_label",
                                                        formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(152, 164, (JspMagicWriter) out);

                                            // Five id-only labels follow one another here, each
                                            // preceded by its own fixed segment.
                                            if (_jspWfLabel5("40102", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(164, 174, (JspMagicWriter) out);

                                            if (_jspWfLabel5("40103", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(174, 184, (JspMagicWriter) out);

                                            if (_jspWfLabel5("40104", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(184, 194, (JspMagicWriter) out);

                                            if (_jspWfLabel5("40105", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(194, 204, (JspMagicWriter) out);

                                            if (_jspWfLabel5("40106", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(204, 206, (JspMagicWriter) out);

                                            // The container is the last child before the closing
                                            // pair of buttons.
                                            if (_jspWflwContainer6("40101", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(206, 224, (JspMagicWriter) out);

                                            if (_jspWflwButton4("40097", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(224, 230, (JspMagicWriter) out);

                                            if (_jspWflwButton4("40098", formTag, pageContext) == 5) {
                                                return;
                                            }

                                            _jspDecode(230, 236, (JspMagicWriter) out);

                                            // A result of 2 makes the loop write all the form
                                            // children again; any other value ends the loop.
                                            formAfter = ((TagSupport) formTag).doAfterBody();
                                        } while (formAfter == 2);
                                    }

                                    // Any end result other than 5 breaks out of formBlock,
                                    // skipping the return below, so the page continues after the
                                    // form. A 5 instead falls through to that return once the
                                    // finally block has run.
                                    if (((WFormTag) formTag).doEndTag() != 5) {
                                        break formBlock;
                                    }
                                } finally {
                                    // This cleanup runs on break, return and exception alike, so
                                    // each pass's form tag is released before the next pass
                                    // borrows another.
                                    if (formTag != null) {
                                        formTag.release();
                                        JspServletBase._jspReleaseTag(formTag);
                                    }
                                }

                                // Reached only when the form's end tag returned 5, which ends the
                                // page without writing the closing markup.
                                return;
                            }

                            // Written after each completed form, still inside the body loop.
                            _jspDecode(236, 238, (JspMagicWriter) out);

                            bodyAfter = ((TagSupport) bodyTag).doAfterBody();
                        } while (bodyAfter == 2);
                    }

                    // The same labelled-block scheme as the form: any result other than 5 skips
                    // the return and leads to the final segment.
                    if (bodyTag.doEndTag() != 5) {
                        break bodyBlock;
                    }
                } finally {
                    // Releases the body tag after every outcome, including early returns from deep
                    // inside the form.
                    if (bodyTag != null) {
                        bodyTag.release();
                        JspServletBase._jspReleaseTag(bodyTag);
                    }
                }

                // Reached only when the body's end tag returned 5.
                return;
            }

            // The last segment is written only when no tag returned 5.
            _jspDecode(238, 240, (JspMagicWriter) out);
        } catch (Exception ex) {
            // When the writer is buffered, output not yet flushed is discarded before the error is
            // handled; anything autoflush already sent stays sent.
            if ((out != null) && (out.getBufferSize() != 0)) {
                out.clearBuffer();
            }

            if (pageContext != null) {
                // With a page context present, the exception is handed to the JSP error handling
                // of that context.
                pageContext.handlePageException(ex);
            } else {
                // Without a page context, as when the failure happens before or inside
                // getPageContext, the exception is wrapped and thrown to the container.
                throw new ServletException(ex);
            }
        } catch (Throwable th) {
            // Errors are not Exceptions and end up here, including the NoClassDefFoundError raised
            // by classForName; they are wrapped in a ServletException.
            throw new ServletException(th);
        } finally {
            // The finally block runs on every path, including the early returns on 5: it flushes
            // any buffered output and then gives the page context back to the factory.
            if (out != null) {
                out.flush();
            }

            // Release happens only if both objects were obtained, so a failure in
            // getDefaultFactory or getPageContext skips it.
            if ((factory != null) && (pageContext != null)) {
                factory.releasePageContext(pageContext);
            }
        }
    }

    /**
     * Loads a tag class by name for the caching fields. A missing class turns into an unchecked
     * NoClassDefFoundError carrying the original message, which lets the helpers keep their
     * JspException-only signatures.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
