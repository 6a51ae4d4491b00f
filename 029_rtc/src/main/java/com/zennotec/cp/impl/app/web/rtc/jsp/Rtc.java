/*
 * Renders one HTML page per request. It sets a UTF-8 HTML content type, writes fixed template
 * segments through _jspDecode and prints the value of LtrRtl.getDirection. It then runs a body tag
 * wrapping one form tag, which holds a long fixed sequence of label and input rows plus two
 * buttons. Four static helpers each fetch one tag from JspServletBase, set its attributes, run
 * doStartTag and doEndTag, release it and return the doEndTag code. Tag classes are looked up on
 * first use and kept in static fields shared by all requests. A SKIP_PAGE code ends the request
 * early, and failures go to the page context's exception handling.
 */
package com.zennotec.cp.impl.app.web.rtc.jsp;

import static javax.servlet.jsp.tagext.Tag.SKIP_PAGE;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Servlet page class. The constructor fixes the resource name and _jspService does all per-request
 * work. The static helpers and static Class fields are shared by every instance and thread, so
 * they hold no per-request data beyond their arguments.
 */
public class Rtc extends JspBestPerformanceBase {

    /*
     * Tag classes are resolved lazily on first use and cached
     */
    private static Class labelTagClass;
    /**
     * Emits one label tag under the given parent. It resolves the label class through the cache
     * and gets a tag instance for this page context and parent. It then sets the resource type and
     * text, runs doStartTag while ignoring its result, and returns doEndTag's code. For example,
     * the call with "rtc" and "$shade_label" returns whatever that label's doEndTag yields; if
     * that equals SKIP_PAGE, the caller in _jspService returns at once. The finally block releases
     * the tag on normal return and also when either tag method throws.
     */
    public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws javax.servlet.jsp.JspException {
            // On the first call labelTagClass is null, so classForName loads the class and the
            // assignment stores it; later calls reuse the stored Class. A missing class surfaces
            // as NoClassDefFoundError, which _jspService catches as a Throwable and wraps in a
            // ServletException.
            WLabelTag _jspLabel = (WLabelTag)JspServletBase._jspGetTag((labelTagClass==null ? labelTagClass=classForName("org.welnetra.services.wgui.full.WLabelTag") : labelTagClass), pageContext, parent);
    ((WComponentTag)_jspLabel).setRestype(restype);
    _jspLabel.setText(text);
        // The JSP tag protocol has attributes set before doStartTag, which is why both setters run
        // before the try block.
        try {
            _jspLabel.doStartTag();
            // Returning from inside try still runs the finally block first, so the tag is released
            // before the caller inspects the code.
            return _jspLabel.doEndTag();
        } finally {
            if (_jspLabel != null) {
            // release() runs before _jspReleaseTag, so the tag's own cleanup is done by the time
            // it is handed back to JspServletBase; the same pair closes every tag in this class.
            _jspLabel.release();
            JspServletBase._jspReleaseTag(_jspLabel);
            }
        }
    }

    private static Class checkBoxTagClass;
    /**
     * Emits one checkbox tag with an id, text and css class, following the same get, configure,
     * start, end and release steps as the label helper. The page calls it six times, each time
     * right after a label row, and every call passes the css class "radio".
     */
    public static int _jspWfCheckbox1(String id, String text, String cssclass, Object parent, PageContext pageContext) throws javax.servlet.jsp.JspException {
            // Uses its own cache field, checkBoxTagClass, filled on first use independently of the
            // other tag types.
            WCheckBoxTag _jspCheckbox = (WCheckBoxTag)JspServletBase._jspGetTag((checkBoxTagClass==null ? checkBoxTagClass=classForName("org.welnetra.services.wgui.full.WCheckBoxTag") : checkBoxTagClass), pageContext, parent);
    ((WComponentTag)_jspCheckbox).setId(id);
    _jspCheckbox.setText(text);
    ((WComponentTag)_jspCheckbox).setCssclass(cssclass);
        try {
            _jspCheckbox.doStartTag();
            // The doStartTag result is not examined and no body is evaluated, so the doEndTag code
            // alone decides whether the page continues.
            return _jspCheckbox.doEndTag();
        } finally {
            if (_jspCheckbox != null) {
            _jspCheckbox.release();
            JspServletBase._jspReleaseTag(_jspCheckbox);
            }
        }
    }

    private static Class textFieldTagClass;
    /**
     * Emits one text field tag with only an id and css class; every call in this page passes the
     * css class "text". Only the id differs between calls, for example "30102" for the row after
     * the party mode value label.
     */
    public static int _jspWfText2(String id, String cssclass, Object parent, PageContext pageContext) throws javax.servlet.jsp.JspException {
            WTextFieldTag _jspText = (WTextFieldTag)JspServletBase._jspGetTag((textFieldTagClass==null ? textFieldTagClass=classForName("org.welnetra.services.wgui.full.WTextFieldTag") : textFieldTagClass), pageContext, parent);
    ((WComponentTag)_jspText).setId(id);
    ((WComponentTag)_jspText).setCssclass(cssclass);
        try {
            _jspText.doStartTag();
            // Start and end run back to back with no body in between, the same as in the other
            // input helpers.
            return _jspText.doEndTag();
        } finally {
            if (_jspText != null) {
            _jspText.release();
            JspServletBase._jspReleaseTag(_jspText);
            }
        }
    }

    private static Class comboBoxTagClass;
    /**
     * Emits one combo box tag configured the same way as the text field helper; every call here
     * passes the css class "select". No option values are passed, so only the id and css class
     * come from this page.
     */
    public static int _jspWfCombobox3(String id, String cssclass, Object parent, PageContext pageContext) throws javax.servlet.jsp.JspException {
            WComboBoxTag _jspCombobox = (WComboBoxTag)JspServletBase._jspGetTag((comboBoxTagClass==null ? comboBoxTagClass=classForName("org.welnetra.services.wgui.full.WComboBoxTag") : comboBoxTagClass), pageContext, parent);
    ((WComponentTag)_jspCombobox).setId(id);
    ((WComponentTag)_jspCombobox).setCssclass(cssclass);
        try {
            _jspCombobox.doStartTag();
            // The doEndTag code is returned unchanged; only the caller compares it with SKIP_PAGE.
            return _jspCombobox.doEndTag();
        } finally {
            if (_jspCombobox != null) {
            _jspCombobox.release();
            JspServletBase._jspReleaseTag(_jspCombobox);
            }
        }
    }

    private static Class lwButtonTagClass;
    /**
     * Emits one button tag under the form. It is called only twice, with "30197" and then "30198",
     * after every form row has been written.
     */
    public static int _jspWflwButton4(String id, Object parent, PageContext pageContext) throws javax.servlet.jsp.JspException {
            LWButtonTag _jspButton = (LWButtonTag)JspServletBase._jspGetTag((lwButtonTagClass==null ? lwButtonTagClass=classForName("org.welnetra.services.wgui.full.lw.LWButtonTag") : lwButtonTagClass), pageContext, parent);
    ((WComponentTag)_jspButton).setId(id);
        try {
            _jspButton.doStartTag();
            return _jspButton.doEndTag();
        } finally {
            if (_jspButton != null) {
            _jspButton.release();
            JspServletBase._jspReleaseTag(_jspButton);
            }
        }
    }

    /**
     * Runs once per instance, so the resource name is already set on the base class before the
     * container calls _jspService and any _jspDecode call runs.
     */
    public Rtc() {
        _jspSetResourceName("Rtc.res");
    }

    /**
     * Caches for the two container tags, filled on first use inside _jspService in the same way as
     * the helper fields above.
     */
    private static Class bodyTagClass;
    private static Class lwFormTagClass;

    /**
     * Handles one request. Setup order matters: the content type is set first, then the page
     * context and its writer are obtained, and only then is output written. Rendering alternates
     * between template segments and tag calls inside the nested body and form tags. Any tag whose
     * doEndTag returns SKIP_PAGE makes the method return immediately. On that path the finally
     * blocks still release the open form and body tags, flush the writer and release the page
     * context.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {
        // These locals start as null so the catch and finally blocks can tell which setup steps
        // finished before a failure.
        javax.servlet.jsp.JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        javax.servlet.jsp.JspWriter out = null;
        Object page = this;
        try {
            _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
            // Set before getPageContext creates the writer, because a servlet response's charset
            // only takes effect if it is set before the writer is obtained.
            response.setContentType("text/html;charset=UTF-8");
            // The arguments after the response ask for a session, the writer's default buffer size
            // (-1 is JspWriter.DEFAULT_BUFFER) and automatic flushing when that buffer fills.
            pageContext = _jspxFactory.getPageContext(this, request, response,
            "", true, -1, true);
            out = pageContext.getOut();
        // Precondition: the container's writer must be a JspMagicWriter; otherwise this cast
        // throws ClassCastException before any output and the catch block below handles it.
        JspMagicWriter _jspWriter = (JspMagicWriter)out;
        // Segment ranges are contiguous across the page: each call starts where the previous one
        // ended, from 0 here up to 1186 in the last call, and their source order follows the
        // ranges.
        _jspDecode(0, 2, _jspWriter);
        _jspDecode(2, 4, _jspWriter);
        _jspDecode(4, 10, _jspWriter);
        // Apart from the tags, this is the only output not taken from a segment range; it falls
        // between the 4 to 10 and 10 to 12 segments.
        out.print(LtrRtl.getDirection());
        _jspDecode(10, 12, _jspWriter);
            /*
             * Body tag
             */
            WBodyTag _jspxWfBody_0 = null;
            // The body tag is the outermost tag, so its parent is null; it becomes the parent of
            // the form tag created inside its loop.
            _jspxWfBody_0 = (WBodyTag)JspServletBase._jspGetTag((bodyTagClass==null ? bodyTagClass=classForName("org.welnetra.services.wgui.full.WBodyTag") : bodyTagClass), pageContext, null);
              try {
              // The start code picks the path. SKIP_BODY goes straight to doEndTag,
              // EVAL_BODY_INCLUDE renders the body in the loop below, and any other value also
              // falls through to doEndTag without rendering the body.
              int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
              if (_jspxEvalWfBody_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                  if (_jspxEvalWfBody_0 == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_INCLUDE) {
                    // The loop renders the body once, then asks doAfterBody whether to repeat;
                    // each pass creates and releases a new form tag and new row tags.
                    do {
        _jspDecode(12, 14, _jspWriter);
            /*
             * Form tag
             */
            LWFormTag _jspxWflwForm_1 = null;
            // The form tag is a child of the body tag and gets the fixed id "30199"; all row and
            // button tags below pass it as their parent.
            _jspxWflwForm_1 = (LWFormTag)JspServletBase._jspGetTag((lwFormTagClass==null ? lwFormTagClass=classForName("org.welnetra.services.wgui.full.lw.LWFormTag") : lwFormTagClass), pageContext, _jspxWfBody_0);
            ((WComponentTag)_jspxWflwForm_1).setId("30199");
              try {
              // Cast to WFormTag so the form's own doStartTag runs; its code drives the same
              // three-way choice as the body tag.
              int _jspxEvalWflwForm_1 = ((WFormTag)_jspxWflwForm_1).doStartTag();
              if (_jspxEvalWflwForm_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                  // Only EVAL_BODY_INCLUDE writes the rows; with any other non-skip code none of
                  // the rows below are written.
                  if (_jspxEvalWflwForm_1 == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_INCLUDE) {
                    do {
        // Each row below follows one pattern: a segment, a label helper call with restype "rtc"
        // and a resource key, another segment, then an input helper call with a fixed id. The
        // pairs run in a fixed order that matches the contiguous segment ranges.
        _jspDecode(14, 24, _jspWriter);
          // A SKIP_PAGE from any tag returns here and the rest of the page, including later
          // segments, is never written. The finally blocks below still release the form and body
          // tags and the page context.
          if (_jspWfLabel0("rtc", "$party_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(24, 30, _jspWriter);
          // A checkbox row is followed by a separate value label and input, as here: checkbox
          // 30101, then the party mode value label and text field 30102.
          if (_jspWfCheckbox1("30101", "", "radio", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(30, 36, _jspWriter);
          if (_jspWfLabel0("rtc", "$party_mode_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(36, 38, _jspWriter);
          if (_jspWfText2("30102", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(38, 44, _jspWriter);
          if (_jspWfLabel0("rtc", "$temp_dysp_sen_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(44, 46, _jspWriter);
          if (_jspWfCombobox3("30103", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(46, 52, _jspWriter);
          if (_jspWfLabel0("rtc", "$temp_dysp_adj_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(52, 54, _jspWriter);
          if (_jspWfCombobox3("30108", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(54, 60, _jspWriter);
          if (_jspWfLabel0("rtc", "$temp_dysp_unit_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(60, 62, _jspWriter);
          if (_jspWfCombobox3("30111", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(62, 68, _jspWriter);
          if (_jspWfLabel0("rtc", "$mode_reset_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(68, 70, _jspWriter);
          if (_jspWfCombobox3("30114", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(70, 76, _jspWriter);
          if (_jspWfLabel0("rtc", "$shade_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(76, 82, _jspWriter);
          if (_jspWfCheckbox1("30119", "", "radio", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(82, 88, _jspWriter);
          if (_jspWfLabel0("rtc", "$shade_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(88, 90, _jspWriter);
          if (_jspWfText2("30120", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(90, 96, _jspWriter);
          if (_jspWfLabel0("rtc", "$send_act_temp_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(96, 98, _jspWriter);
          if (_jspWfCombobox3("30121", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(98, 104, _jspWriter);
          if (_jspWfLabel0("rtc", "$act_temp_cyl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(104, 110, _jspWriter);
          if (_jspWfCheckbox1("30430", "", "radio", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(110, 116, _jspWriter);
          if (_jspWfLabel0("rtc", "$act_temp_cyl_time_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(116, 118, _jspWriter);
          if (_jspWfText2("30431", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(118, 124, _jspWriter);
          if (_jspWfLabel0("rtc", "$msm_offset_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(124, 126, _jspWriter);
          if (_jspWfText2("30127", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(126, 132, _jspWriter);
          if (_jspWfLabel0("rtc", "$msm_emph_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(132, 134, _jspWriter);
          if (_jspWfText2("30128", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(134, 140, _jspWriter);
          if (_jspWfLabel0("rtc", "$msm_ext_wd_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(140, 142, _jspWriter);
          if (_jspWfCombobox3("30432", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(142, 148, _jspWriter);
          if (_jspWfLabel0("rtc", "$msm_ext_bhvr_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(148, 150, _jspWriter);
          if (_jspWfText2("30439", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(150, 156, _jspWriter);
          if (_jspWfLabel0("rtc", "$ext_offset_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(156, 158, _jspWriter);
          if (_jspWfText2("30129", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(158, 164, _jspWriter);
          if (_jspWfLabel0("rtc", "$ext_temp_min_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(164, 166, _jspWriter);
          if (_jspWfText2("30130", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        // This segment spans 166 to 184, wider than the gaps around it. The rows that follow use
        // label keys beginning with setp_, base_setp_, dec_, inc_ and rng_.
        _jspDecode(166, 184, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_cyl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(184, 190, _jspWriter);
          if (_jspWfCheckbox1("30131", "", "radio", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(190, 196, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_cyl_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(196, 198, _jspWriter);
          if (_jspWfText2("30132", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(198, 204, _jspWriter);
          if (_jspWfLabel0("rtc", "$base_setp_heat_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(204, 206, _jspWriter);
          if (_jspWfText2("30133", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(206, 212, _jspWriter);
          if (_jspWfLabel0("rtc", "$dec_heat_standby_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(212, 214, _jspWriter);
          if (_jspWfCombobox3("30145", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(214, 220, _jspWriter);
          if (_jspWfLabel0("rtc", "$dec_heat_night_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(220, 222, _jspWriter);
          if (_jspWfCombobox3("30146", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(222, 228, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_frost_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(228, 230, _jspWriter);
          if (_jspWfText2("30147", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(230, 236, _jspWriter);
          if (_jspWfLabel0("rtc", "$rng_heat_cool_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(236, 238, _jspWriter);
          if (_jspWfCombobox3("30148", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(238, 244, _jspWriter);
          if (_jspWfLabel0("rtc", "$base_setp_cool_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(244, 246, _jspWriter);
          if (_jspWfText2("30149", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(246, 252, _jspWriter);
          if (_jspWfLabel0("rtc", "$inc_cool_standby_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(252, 254, _jspWriter);
          if (_jspWfCombobox3("30150", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(254, 260, _jspWriter);
          if (_jspWfLabel0("rtc", "$inc_cool_night_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(260, 262, _jspWriter);
          if (_jspWfCombobox3("30151", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(262, 268, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_heat_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(268, 274, _jspWriter);
          if (_jspWfCheckbox1("30152", "", "radio", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(274, 280, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_heat_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(280, 282, _jspWriter);
          if (_jspWfText2("30153", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(282, 288, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_heat_comf_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(288, 290, _jspWriter);
          if (_jspWfText2("30154", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(290, 296, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_heat_standby_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(296, 298, _jspWriter);
          if (_jspWfText2("30155", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(298, 304, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_heat_night_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(304, 306, _jspWriter);
          if (_jspWfText2("30156", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(306, 312, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_frost_dwnl_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(312, 314, _jspWriter);
          if (_jspWfText2("30157", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(314, 320, _jspWriter);
          if (_jspWfLabel0("rtc", "$rng_insens_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(320, 322, _jspWriter);
          if (_jspWfCombobox3("30158", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(322, 328, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_cool_comf_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(328, 330, _jspWriter);
          if (_jspWfText2("30159", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(330, 336, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_cool_standby_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(336, 338, _jspWriter);
          if (_jspWfText2("30160", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(338, 344, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_cool_night_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(344, 346, _jspWriter);
          if (_jspWfText2("30161", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(346, 352, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_heat_indvl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(352, 358, _jspWriter);
          if (_jspWfCheckbox1("30162", "", "radio", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(358, 364, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_heat_indvl_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(364, 366, _jspWriter);
          if (_jspWfText2("30163", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        // Another wider segment, 366 to 388, precedes the setp_range, setp_max, setp_min, setp_bhv
        // and reset_ons_op rows, all of them combo boxes.
        _jspDecode(366, 388, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_range_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(388, 390, _jspWriter);
          if (_jspWfCombobox3("30164", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(390, 396, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_max_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(396, 398, _jspWriter);
          if (_jspWfCombobox3("30170", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(398, 404, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_min_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(404, 406, _jspWriter);
          if (_jspWfCombobox3("30176", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(406, 412, _jspWriter);
          if (_jspWfLabel0("rtc", "$setp_bhv_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(412, 414, _jspWriter);
          if (_jspWfCombobox3("30182", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(414, 420, _jspWriter);
          if (_jspWfLabel0("rtc", "$reset_ons_op_value_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(420, 422, _jspWriter);
          if (_jspWfCombobox3("30185", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        // The heat_ rows start after the wider 422 to 444 segment and run through the heat_fan
        // rows, ending with combo box 30321.
        _jspDecode(422, 444, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_2step_hyst_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(444, 450, _jspWriter);
          if (_jspWfCombobox3("30261", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(450, 456, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_2step_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(456, 462, _jspWriter);
          if (_jspWfCombobox3("30268", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(462, 468, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_2step_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(468, 474, _jspWriter);
          if (_jspWfCombobox3("30274", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(474, 480, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_pwm_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(480, 486, _jspWriter);
          if (_jspWfText2("30278", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(486, 492, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_pwm_min_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(492, 498, _jspWriter);
          if (_jspWfText2("30279", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(498, 504, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_pwm_max_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(504, 510, _jspWriter);
          if (_jspWfText2("30280", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(510, 516, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_pwm_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(516, 522, _jspWriter);
          if (_jspWfCombobox3("30281", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(522, 528, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_cont_min_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(528, 534, _jspWriter);
          if (_jspWfText2("30285", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(534, 540, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_cont_max_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(540, 546, _jspWriter);
          if (_jspWfText2("30286", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(546, 552, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_cont_send_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(552, 558, _jspWriter);
          if (_jspWfText2("30287", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(558, 564, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_cont_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(564, 570, _jspWriter);
          if (_jspWfCombobox3("30288", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(570, 576, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_cont_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(576, 582, _jspWriter);
          if (_jspWfCombobox3("30294", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(582, 588, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_min_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(588, 594, _jspWriter);
          if (_jspWfText2("30298", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(594, 600, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_max_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(600, 606, _jspWriter);
          if (_jspWfText2("30299", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(606, 612, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_send_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(612, 618, _jspWriter);
          if (_jspWfText2("30300", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(618, 624, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(624, 630, _jspWriter);
          if (_jspWfCombobox3("30301", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(630, 636, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(636, 642, _jspWriter);
          if (_jspWfCombobox3("30307", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(642, 648, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_thres1_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(648, 654, _jspWriter);
          if (_jspWfText2("30311", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(654, 660, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_thres2_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(660, 666, _jspWriter);
          if (_jspWfText2("30312", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(666, 672, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_thres3_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(672, 678, _jspWriter);
          if (_jspWfText2("30313", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(678, 684, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_thres4_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(684, 690, _jspWriter);
          if (_jspWfText2("30314", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(690, 696, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_thres5_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(696, 702, _jspWriter);
          if (_jspWfText2("30315", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(702, 708, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_man_bhvr_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(708, 714, _jspWriter);
          if (_jspWfCombobox3("30316", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(714, 720, _jspWriter);
          if (_jspWfLabel0("rtc", "$heat_fan_man_off_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(720, 726, _jspWriter);
          if (_jspWfCombobox3("30321", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        // Segment 726 to 746 opens the add_heat rows: add_heat_setp is a text field (30325), and
        // the hyst, cycl and mode rows are combo boxes (30326, 30332, 30338).
        _jspDecode(726, 746, _jspWriter);
          if (_jspWfLabel0("rtc", "$add_heat_setp_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(746, 752, _jspWriter);
          if (_jspWfText2("30325", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(752, 758, _jspWriter);
          if (_jspWfLabel0("rtc", "$add_heat_hyst_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(758, 764, _jspWriter);
          if (_jspWfCombobox3("30326", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(764, 770, _jspWriter);
          if (_jspWfLabel0("rtc", "$add_heat_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(770, 776, _jspWriter);
          if (_jspWfCombobox3("30332", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(776, 782, _jspWriter);
          if (_jspWfLabel0("rtc", "$add_heat_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(782, 788, _jspWriter);
          if (_jspWfCombobox3("30338", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        // The cool_ rows mirror the heat_ rows in order and input type: the 2step, pwm, cont and
        // fan groups, then add_cool, each with its own ids.
        _jspDecode(788, 808, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_2step_hyst_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(808, 814, _jspWriter);
          if (_jspWfCombobox3("30342", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(814, 820, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_2step_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(820, 826, _jspWriter);
          if (_jspWfCombobox3("30349", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(826, 832, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_2step_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(832, 838, _jspWriter);
          if (_jspWfCombobox3("30355", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(838, 844, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_pwm_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(844, 850, _jspWriter);
          if (_jspWfText2("30359", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(850, 856, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_pwm_min_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(856, 862, _jspWriter);
          if (_jspWfText2("30360", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(862, 868, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_pwm_max_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(868, 874, _jspWriter);
          if (_jspWfText2("30361", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(874, 880, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_pwm_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(880, 886, _jspWriter);
          if (_jspWfCombobox3("30362", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(886, 892, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_cont_min_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(892, 898, _jspWriter);
          if (_jspWfText2("30366", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(898, 904, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_cont_max_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(904, 910, _jspWriter);
          if (_jspWfText2("30367", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(910, 916, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_cont_send_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(916, 922, _jspWriter);
          if (_jspWfText2("30368", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(922, 928, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_cont_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(928, 934, _jspWriter);
          if (_jspWfCombobox3("30369", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(934, 940, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_cont_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(940, 946, _jspWriter);
          if (_jspWfCombobox3("30375", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(946, 952, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_min_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(952, 958, _jspWriter);
          if (_jspWfText2("30379", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(958, 964, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_max_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(964, 970, _jspWriter);
          if (_jspWfText2("30380", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(970, 976, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_send_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(976, 982, _jspWriter);
          if (_jspWfText2("30381", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(982, 988, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(988, 994, _jspWriter);
          if (_jspWfCombobox3("30382", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(994, 1000, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1000, 1006, _jspWriter);
          if (_jspWfCombobox3("30388", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1006, 1012, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_thres1_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1012, 1018, _jspWriter);
          if (_jspWfText2("30392", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1018, 1024, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_thres2_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1024, 1030, _jspWriter);
          if (_jspWfText2("30393", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1030, 1036, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_thres3_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1036, 1042, _jspWriter);
          if (_jspWfText2("30394", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1042, 1048, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_thres4_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1048, 1054, _jspWriter);
          if (_jspWfText2("30395", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1054, 1060, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_thres5_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1060, 1066, _jspWriter);
          if (_jspWfText2("30396", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1066, 1072, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_man_bhvr_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1072, 1078, _jspWriter);
          if (_jspWfCombobox3("30397", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1078, 1084, _jspWriter);
          if (_jspWfLabel0("rtc", "$cool_fan_man_off_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1084, 1090, _jspWriter);
          if (_jspWfCombobox3("30402", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1090, 1110, _jspWriter);
          if (_jspWfLabel0("rtc", "$add_cool_setp_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1110, 1116, _jspWriter);
          if (_jspWfText2("30406", "text", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1116, 1122, _jspWriter);
          if (_jspWfLabel0("rtc", "$add_cool_hyst_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1122, 1128, _jspWriter);
          if (_jspWfCombobox3("30407", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1128, 1134, _jspWriter);
          if (_jspWfLabel0("rtc", "$add_cool_cycl_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1134, 1140, _jspWriter);
          if (_jspWfCombobox3("30413", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1140, 1146, _jspWriter);
          if (_jspWfLabel0("rtc", "$add_cool_mode_label", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1146, 1152, _jspWriter);
          if (_jspWfCombobox3("30419", "select", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        // A wider segment, 1152 to 1174, separates the last add_cool row from the two buttons.
        _jspDecode(1152, 1174, _jspWriter);
          // Buttons also take the form as parent and get the same SKIP_PAGE check as the rows.
          if (_jspWflwButton4("30197", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1174, 1180, _jspWriter);
          if (_jspWflwButton4("30198", _jspxWflwForm_1, pageContext) == SKIP_PAGE)
              return;
        _jspDecode(1180, 1182, _jspWriter);
                  // After the last button, the form's doAfterBody decides what happens next.
                  // EVAL_BODY_AGAIN writes the full row sequence again with freshly obtained tags;
                  // any other code leaves the loop.
                  int evalDoAfterBody1 = ((TagSupport)_jspxWflwForm_1).doAfterBody();
                  if (evalDoAfterBody1 != BodyTag.EVAL_BODY_AGAIN)
                      break;
                    } while (true);
                  }
              }
              // doEndTag runs on every path that reached doStartTag without an exception,
              // including SKIP_BODY; a SKIP_PAGE code returns after the finally below releases the
              // form.
              if (((WFormTag)_jspxWflwForm_1).doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
              } finally {
                  // Runs on normal exit, on SKIP_PAGE returns from any row and on exceptions
                  // thrown inside the try, so the form tag is handed back in each of those cases.
                  if (_jspxWflwForm_1 != null) {
                  _jspxWflwForm_1.release();
                  JspServletBase._jspReleaseTag(_jspxWflwForm_1);
                  }
              }
        // Written after the form is released but still inside the body loop, so a repeated body
        // pass writes it again.
        _jspDecode(1182, 1184, _jspWriter);
                  // The body's doAfterBody works the same way: EVAL_BODY_AGAIN repeats from the 12
                  // to 14 segment and builds a new form tag.
                  int evalDoAfterBody = ((TagSupport)_jspxWfBody_0).doAfterBody();
                  if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                      break;
                    } while (true);
                  }
              }
              // Same end-of-tag check as the form: SKIP_PAGE returns before the closing segment is
              // written.
              if (_jspxWfBody_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
              } finally {
                  // Releases the body tag on every exit from its try block, after the form's own
                  // finally has already run on the paths that went through it.
                  if (_jspxWfBody_0 != null) {
                  _jspxWfBody_0.release();
                  JspServletBase._jspReleaseTag(_jspxWfBody_0);
                  }
              }
        // The last segment, 1184 to 1186, is written only after the body tag has finished and been
        // released, and it is skipped whenever an earlier SKIP_PAGE returned.
        _jspDecode(1184, 1186, _jspWriter);
        } catch (Exception ex) {
            // Buffered but unflushed output is discarded before error handling, so the partial
            // page is not sent; an unbuffered writer, with size 0, is left alone.
            if (out != null && out.getBufferSize() != 0)
                        out.clearBuffer();
                    // With a page context available, the exception goes to handlePageException,
                    // which can itself throw IOException or ServletException out of this method.
                    // If setup failed before the context existed, the exception is wrapped in a
                    // ServletException instead.
                    if (pageContext != null)
                    pageContext.handlePageException(ex);
                    else throw new ServletException(ex);
        } catch (Throwable t) {
            // Errors and other non-Exception throwables, such as the NoClassDefFoundError from
            // classForName, are wrapped without clearing the buffer or involving the page context.
            throw new ServletException(t);
        } finally {
            // The nested try makes releasePageContext run even when flushing throws.
            try {
            if (out != null)
            out.flush();
            } finally {
            // Both checks are needed: the factory is null if getDefaultFactory returned none or
            // setup failed first, and the page context is null if creating it failed.
            if (_jspxFactory != null && pageContext != null)
            _jspxFactory.releasePageContext(pageContext);
            }
        }
    }
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
     * the original message, so the cache lookups can sit inside expressions without try blocks.
     * Class.forName loads through the class loader of this class.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
