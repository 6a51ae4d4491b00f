/*
 * Renders one HTML page, apparently a camera settings form, by interleaving static segments
 * written through _jspDecode with tag-library components. _jspService sets up the page context and
 * writes the leading segments and the value from LtrRtl.getDirection(). It then opens a WBodyTag
 * and, inside it, an LWFormTag that parents a fixed sequence of labels, checkboxes, text fields,
 * combo boxes and buttons. Each component is built by one of five static helpers that obtain a
 * pooled tag, set its attributes, run its start and end callbacks and release it. The tag classes
 * are loaded by name on first use and cached in static Class fields.
 */
package com.zennotec.cp.impl.app.web.camera.jsp;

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

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WInputTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * The servlet entry point is _jspService; the constructor and the static helpers only prepare
 * state and tags for it.
 */
public class Camera extends JspBestPerformanceBase {

  public Camera() {
    // Registers the resource name with JspBestPerformanceBase while the object is being built, so
    // it is already set before the container can call _jspService.
    _jspSetResourceName("Camera.res");
  }

  /**
   * Null until the first label is rendered; the conditional expression in _jspWfLabel0 then stores
   * the loaded class here, and later calls reuse it instead of calling Class.forName again. The
   * other static Class fields below follow the same pattern.
   */
  static Class wLabelTagClass;
  /**
   * Renders one label as a child of parent. The return value of doStartTag is ignored, so any body
   * of the label is never evaluated. The int from doEndTag is passed back so that _jspService can
   * compare it with SKIP_PAGE.
   */
  public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext) throws JspException {
    // Both the cached Class and the parent tag are handed to _jspGetTag; what instance comes back,
    // and how it is pooled, is decided there.
    WLabelTag _jspLabel = (WLabelTag) _jspGetTag(wLabelTagClass == null ? wLabelTagClass = loadClassByName("org.welnetra.services.wgui.full.WLabelTag") : wLabelTagClass, pageContext, parent);
      ((WComponentTag)_jspLabel).setRestype(restype);
      // The attributes are set before the try block, so only doStartTag and doEndTag are covered
      // by the release in finally.
      _jspLabel.setText(text);
    try {
      _jspLabel.doStartTag();
      // The finally block runs after doEndTag has produced the return value, so the tag is
      // released on both normal and exceptional exits.
      return _jspLabel.doEndTag();
    } finally {
      if (_jspLabel != null) {
        // The tag's own release() is called first and the tag is then passed to _jspReleaseTag;
        // every helper and tag block in this class uses the same pair in this order.
        _jspLabel.release();
        _jspReleaseTag(_jspLabel);
      }
    }
  }

  static Class wCheckBoxTagClass;
  /**
   * Renders one checkbox with the given id, text and CSS class. The call sites in _jspService
   * always pass an empty text and the class "radio".
   */
  public static int _jspWfCheckbox1(String id, String text, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WCheckBoxTag _jspCheckbox = (WCheckBoxTag) _jspGetTag(wCheckBoxTagClass == null ? wCheckBoxTagClass = loadClassByName("org.welnetra.services.wgui.full.WCheckBoxTag") : wCheckBoxTagClass, pageContext, parent);
      ((WComponentTag)_jspCheckbox).setId(id);
      _jspCheckbox.setText(text);
      ((WComponentTag)_jspCheckbox).setCssclass(cssclass);
    try {
      _jspCheckbox.doStartTag();
      return _jspCheckbox.doEndTag();
    } finally {
      if (_jspCheckbox != null) {
        _jspCheckbox.release();
        _jspReleaseTag(_jspCheckbox);
      }
    }
  }

  static Class wTextFieldTagClass;
  /**
   * Renders one text field; unlike the label and checkbox helpers it sets no text, only id and CSS
   * class, so any initial value must come from the tag itself.
   */
  public static int _jspWfText2(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WTextFieldTag _jspText = (WTextFieldTag) _jspGetTag(wTextFieldTagClass == null ? wTextFieldTagClass = loadClassByName("org.welnetra.services.wgui.full.WTextFieldTag") : wTextFieldTagClass, pageContext, parent);
      ((WComponentTag)_jspText).setId(id);
      ((WComponentTag)_jspText).setCssclass(cssclass);
    try {
      _jspText.doStartTag();
      // The cast to WComponentTag does not change which doEndTag runs, because Java dispatches on
      // the runtime class of the object.
      return ((WComponentTag)_jspText).doEndTag();
    } finally {
      if (_jspText != null) {
        _jspText.release();
        _jspReleaseTag(_jspText);
      }
    }
  }

  static Class wComboBoxTagClass;
  /**
   * Renders one combo box; it sets only id and CSS class, and _jspService always passes "select"
   * as the class.
   */
  public static int _jspWfCombobox3(String id, String cssclass, Object parent, PageContext pageContext) throws JspException {
    WComboBoxTag _jspCombobox = (WComboBoxTag) _jspGetTag(wComboBoxTagClass == null ? wComboBoxTagClass = loadClassByName("org.welnetra.services.wgui.full.WComboBoxTag") : wComboBoxTagClass, pageContext, parent);
      ((WComponentTag)_jspCombobox).setId(id);
      ((WComponentTag)_jspCombobox).setCssclass(cssclass);
    try {
      _jspCombobox.doStartTag();
      return _jspCombobox.doEndTag();
    } finally {
      // As with doEndTag in _jspWfText2, the cast to WInputTag on the release call does not change
      // which release() runs.
      if (_jspCombobox != null) {
        ((WInputTag)_jspCombobox).release();
        _jspReleaseTag(_jspCombobox);
      }
    }
  }

  static Class lwButtonTagClass;
  /**
   * Renders one lightweight button identified only by its id; no label text or CSS class is set
   * here.
   */
  public static int _jspWflwButton4(String id, Object parent, PageContext pageContext) throws JspException {
    LWButtonTag _jspButton = (LWButtonTag) _jspGetTag(lwButtonTagClass == null ? lwButtonTagClass = loadClassByName("org.welnetra.services.wgui.full.lw.LWButtonTag") : lwButtonTagClass, pageContext, parent);
      ((WComponentTag)_jspButton).setId(id);
    try {
      _jspButton.doStartTag();
      return _jspButton.doEndTag();
    } finally {
      if (_jspButton != null) {
        _jspButton.release();
        _jspReleaseTag(_jspButton);
      }
    }
  }

  /**
   * Lazily filled caches for the two container tags that _jspService opens directly, rather than
   * through a helper.
   */
  static Class wBodyTagClass;
  static Class lwFormTagClass;

  /**
   * Writes the whole page for one request. The order of calls is fixed: static segment ranges, the
   * direction value, the body tag, and then the form with its children in a set sequence. Any
   * child or container returning SKIP_PAGE ends the method early.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // These locals start as null so that the catch and finally blocks can tell how far setup got
    // before a failure.
    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    JspWriter out = null;
    Object page = this;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type and UTF-8 charset are set before the page context, and with it the
      // writer, is created, so the charset applies to everything written after this point.
      response.setContentType("text/html;charset=UTF-8");
      // The arguments, in order: no error page URL (empty string), a session is required, the
      // default buffer size (-1 is JspWriter.DEFAULT_BUFFER), and autoflush is on.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
      
      out = pageContext.getOut();

      // If the container supplies a writer that is not a JspMagicWriter, this cast throws
      // ClassCastException, and the catch block below handles it through handlePageException.
      JspMagicWriter jw = (JspMagicWriter)(Object)out;
      // The _jspDecode ranges run back to back from 0 to 236: each call starts at the index where
      // the previous one ended. For example, (0,2), (2,4) and (4,10) are followed by the direction
      // value and then (10,12). Inserting or removing a segment means shifting every later pair.
      _jspDecode(0, 2, jw);
      _jspDecode(2, 4, jw);
      _jspDecode(4, 10, jw);
      // The direction value is printed unescaped between segment ranges 4..10 and 10..12.
      out.print(LtrRtl.getDirection());
      _jspDecode(10, 12, jw);

      /////////////////////////////////////////////////////////////////
      // Writing: <wfbody>;
      { // <wfbody>
        WBodyTag _jspxWfBody_0 = null;
          // The parent is null because the body tag is the outermost component. The form below
          // uses this body tag as its parent.
          _jspxWfBody_0 = (WBodyTag) _jspGetTag(wBodyTagClass == null ? wBodyTagClass = loadClassByName("org.welnetra.services.wgui.full.WBodyTag") : wBodyTagClass, pageContext, null);
        try {
          int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();

          // If doStartTag returns SKIP_BODY instead, the whole form is skipped, but doEndTag and
          // the release in finally still run.
          if (_jspxEvalWfBody_0 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            // The body is written again for as long as doAfterBody returns EVAL_BODY_AGAIN, and
            // each pass emits the full form and range 232..234 once more.
            do {
              {
                _jspDecode(12, 14, jw);

                /////////////////////////////////////////////////////////////////
                // Writing: <wflw:form>
                { // <wflw:form>
                  LWFormTag _jspxWflwForm_1 = null;
                  // The form is created with the body tag as its parent; every field helper below
                  // receives the form as its parent in turn.
                  _jspxWflwForm_1 = (LWFormTag) _jspGetTag(lwFormTagClass == null ? lwFormTagClass = loadClassByName("org.welnetra.services.wgui.full.lw.LWFormTag") : lwFormTagClass, pageContext, _jspxWfBody_0);
                      ((WComponentTag)_jspxWflwForm_1).setId("11899");
                  try {
                    // The same start, repeated body and end protocol as the body tag, one level
                    // deeper.
                    int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();

                    if (_jspxEvalWflwForm_1 == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                      do {
                        {
                          // From here, labels and controls alternate, each separated by a static
                          // range. Every helper's result is compared with SKIP_PAGE, and a match
                          // returns from _jspService at once. For example, if the first label
                          // returns SKIP_PAGE, output stops after range 14..24; ranges 24..236 are
                          // never written, and the finally blocks still release the form and body
                          // tags and flush out.
                          _jspDecode(14, 24, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$no_snapshot_intvl_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(24, 30, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wfcheckbox>;
                          if (_jspWfCheckbox1("11801","","radio",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        // The checkbox ids in this form (11801, 11803, 11805, 11807) pair with the
                        // text-field ids that follow them (11802, 11804, 11806, 11808), in the
                        // order written here.
                        _jspDecode(30, 36, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$snapshot_intvl_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(36, 38, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wftext>;
                          if (_jspWfText2("11802","text",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(38, 46, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$no_limitation_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(46, 52, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wfcheckbox>;
                          if (_jspWfCheckbox1("11803","","radio",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(52, 58, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$snapshot_cnt_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(58, 60, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wftext>;
                          if (_jspWfText2("11804","text",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(60, 68, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$no_thumbnail_cnt_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(68, 74, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wfcheckbox>;
                          if (_jspWfCheckbox1("11805","","radio",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(74, 80, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$thumbnail_cnt_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(80, 82, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wftext>;
                          if (_jspWfText2("11806","text",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(82, 90, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$standby_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(90, 96, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wfcheckbox>;
                          if (_jspWfCheckbox1("11807","","radio",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(96, 104, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$default_vol_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(104, 106, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wftext>;
                          if (_jspWfText2("11808","text",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(106, 112, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$user_level_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        // The first of three combo boxes; the second (11840) is written after the
                        // camera list label, and the third (11852) after the type label.
                        _jspDecode(112, 114, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wfcombobox>;
                          if (_jspWfCombobox3("11809","select",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(114, 122, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$camera_list_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(122, 126, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wfcombobox>;
                          if (_jspWfCombobox3("11840","select",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        // Two buttons (11895, 11896) close the first group of fields, and two more
                        // (11897, 11898) close the group that begins with the name label.
                        _jspDecode(126, 140, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflwbutton>;
                          if (_jspWflwButton4("11895",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(140, 152, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflwbutton>;
                          if (_jspWflwButton4("11896",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(152, 158, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$name_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(158, 160, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wftext>;
                          if (_jspWfText2("11851","text",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(160, 166, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$type_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(166, 168, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wfcombobox>;
                          if (_jspWfCombobox3("11852","select",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(168, 174, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$address_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(174, 176, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wftext>;
                          if (_jspWfText2("11853","text",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(176, 182, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$username_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(182, 184, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wftext>;
                          if (_jspWfText2("11854","text",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(184, 190, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$passord_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(190, 192, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wftext>;
                          if (_jspWfText2("11855","text",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(192, 198, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflabel>;
                          if (_jspWfLabel0("camera","$port_label",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(198, 200, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wftext>;
                          if (_jspWfText2("11856","text",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        // Range 200..224 is the widest static segment inside the form, and it sits
                        // between the last text field and the final pair of buttons.
                        _jspDecode(200, 224, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflwbutton>;
                          if (_jspWflwButton4("11897",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        _jspDecode(224, 230, jw);
                          /////////////////////////////////////////////////////////////////
                          // Writing: <wflwbutton>;
                          if (_jspWflwButton4("11898",_jspxWflwForm_1, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                        // This range is the last output of one form body pass, written before
                        // doAfterBody decides whether to repeat.
                        _jspDecode(230, 232, jw);

                      
                        }
                      } while (_jspxWflwForm_1.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
                    }

                    // The form's end result is checked like the children's results; returning here
                    // skips range 232..234, the body's end and range 234..236.
                    if (_jspxWflwForm_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
                  } finally {
                    // The form is released here before the body tag's own finally block runs, so
                    // tags are released innermost first.
                    if (_jspxWflwForm_1 != null) {
                      _jspxWflwForm_1.release();
                      _jspReleaseTag(_jspxWflwForm_1);
                    }
                  }
                }
                /////////////////////////////////////////////////////////////////
                _jspDecode(232, 234, jw);

              
              }
            } while (_jspxWfBody_0.doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
          }

          // Ending the body with SKIP_PAGE skips only the final range 234..236, because nothing
          // else follows.
          if (_jspxWfBody_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return;
        } finally {
          if (_jspxWfBody_0 != null) {
            _jspxWfBody_0.release();
            _jspReleaseTag(_jspxWfBody_0);
          }
        }
      }
      /////////////////////////////////////////////////////////////////
      _jspDecode(234, 236, jw);

      
    } catch (Exception e) {
      // Discards any buffered output so that error handling does not start after a half-written
      // page; a buffer size of 0 means the writer is unbuffered and has nothing to discard.
      if (out != null && out.getBufferSize() != 0) {
        out.clearBuffer();
      }
      if (pageContext != null) {
        // Once a page context exists, checked and runtime exceptions are passed to the container's
        // page-exception handling instead of being thrown.
        pageContext.handlePageException(e);       
      } else {
        // This path is reached only when getDefaultFactory or getPageContext failed, so no page
        // context exists to handle the error.
        throw new ServletException(e);
      }
    } catch (Throwable t) {
      // Errors end up here rather than in the clause above. This includes the NoClassDefFoundError
      // that loadClassByName throws for a missing tag class, so in that case the buffer is not
      // cleared and handlePageException is not called.
      throw new ServletException(t);
    } finally {
      // This runs on normal completion, on every early SKIP_PAGE return and after failures alike,
      // so whatever is still buffered is always sent if a writer was obtained.
      if (out != null) out.flush();

      // The page context is released only when both the factory and the context exist, which is
      // the case after a successful getPageContext call.
      if (_jspxFactory != null && pageContext != null) _jspxFactory.releasePageContext(pageContext);
    }
  }


  /**
   * Loads a tag class through Class.forName with the calling class's loader. It turns the checked
   * ClassNotFoundException into a NoClassDefFoundError that keeps only the message, so callers
   * with no throws clause for it can use it inside an expression.
   */
  static Class loadClassByName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException c) {
      throw new NoClassDefFoundError(c.getMessage());
    }
  }
}
