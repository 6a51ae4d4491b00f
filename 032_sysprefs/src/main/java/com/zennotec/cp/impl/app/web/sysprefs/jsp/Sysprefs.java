/*
 * Renders a system-preferences HTML form page by interleaving fixed page segments, emitted through
 * _jspDecode with consecutive index ranges, with custom tags from the wgui library. _jspService
 * opens a body tag, nests a form tag inside it, and fills the form with 22 label/input pairs
 * followed by two buttons. Each input is drawn by one of the static _jspWf helpers, which share a
 * single pattern: obtain a tag, set its attributes, run start and end, then release it. Tag
 * classes are resolved lazily into static fields shared by all requests.
 */
package com.zennotec.cp.impl.app.web.sysprefs.jsp;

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
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Page servlet; every page-specific behaviour lives in _jspService and the static tag helpers,
 * while the base class supplies tag pooling and segment output.
 */
public class Sysprefs extends JspBestPerformanceBase {
  
  /**
   * Cached Class objects for each tag type, null until the first helper or service call that needs
   * them resolves them through classForName; later calls reuse the stored value.
   */
  static Class wLabelTagClass;
  static Class wCheckBoxTagClass;
  static Class wTextFieldTagClass;
  static Class wComboBoxTagClass;
  static Class lwButtonTagClass;
  static Class wBodyTagClass;
  static Class lwFormTagClass;
  
  /**
   * The resource name is registered once per instance, before any request is served.
   */
  public Sysprefs()
  {
    _jspSetResourceName("Sysprefs.res");
  }
  
  /**
   * Draws one text label from a resource type and key, and returns the tag's doEndTag result so
   * the caller can stop the page on SKIP_PAGE.
   */
  public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext)
                        throws JspException {
    // The parent (the enclosing form tag) is passed to _jspGetTag so the label can be attached to
    // its container; attributes must be set before doStartTag reads them.
    WLabelTag wLabelTag = (WLabelTag)JspServletBase._jspGetTag(wLabelTagClass==null?(wLabelTagClass=classForName("org.welnetra.services.wgui.full.WLabelTag")):wLabelTagClass,pageContext,parent);
    wLabelTag.setRestype(restype);
    wLabelTag.setText(text);
    // The body is never evaluated here: doStartTag's return value is ignored and doEndTag's is
    // passed up.
    try {
      wLabelTag.doStartTag();
      return wLabelTag.doEndTag();
    } finally {
      // release() followed by _jspReleaseTag runs even when doStartTag or doEndTag throws, so a
      // failing tag is still reset and returned.
      if (wLabelTag != null)
      {
        wLabelTag.release();
        JspServletBase._jspReleaseTag(wLabelTag);
      }
    }
  }
  
  /**
   * Same lifecycle as _jspWfLabel0 but for a checkbox with id, caption text and CSS class; the
   * page always passes an empty caption and the class "radio".
   */
  public static int _jspWfCheckbox1(String id, String text, String cssclass, Object parent, PageContext pageContext)
                        throws JspException {
    WCheckBoxTag wCheckBoxTag = (WCheckBoxTag)JspServletBase._jspGetTag(wCheckBoxTagClass==null?(wCheckBoxTagClass=classForName("org.welnetra.services.wgui.full.WCheckBoxTag")):wCheckBoxTagClass,pageContext,parent);
    wCheckBoxTag.setId(id);
    wCheckBoxTag.setText(text);
    wCheckBoxTag.setCssclass(cssclass);
    try {
      wCheckBoxTag.doStartTag();
      return wCheckBoxTag.doEndTag();
    } finally {
      if (wCheckBoxTag != null)
      {
        wCheckBoxTag.release();
        JspServletBase._jspReleaseTag(wCheckBoxTag);
      }
    }
  }
  
  /**
   * Text-input variant: only id and CSS class are set, and the page always passes the class
   * "text".
   */
  public static int _jspWfText2(String id, String cssclass, Object parent, PageContext pageContext)
                        throws JspException {
    WTextFieldTag wTextFieldTag = (WTextFieldTag)JspServletBase._jspGetTag(wTextFieldTagClass==null?(wTextFieldTagClass=classForName("org.welnetra.services.wgui.full.WTextFieldTag")):wTextFieldTagClass,pageContext,parent);
    wTextFieldTag.setId(id);
    wTextFieldTag.setCssclass(cssclass);
    try {
      wTextFieldTag.doStartTag();
      return wTextFieldTag.doEndTag();
    } finally {
      if (wTextFieldTag != null)
      {
        wTextFieldTag.release();
        JspServletBase._jspReleaseTag(wTextFieldTag);
      }
    }
  }
  
  /**
   * Combo-box variant with id and CSS class; the page always passes the class "select", so any
   * options must come from the tag itself.
   */
  public static int _jspWfCombobox3(String id, String cssclass, Object parent, PageContext pageContext)
                        throws JspException {
    WComboBoxTag wComboBoxTag = (WComboBoxTag)JspServletBase._jspGetTag(wComboBoxTagClass==null?(wComboBoxTagClass=classForName("org.welnetra.services.wgui.full.WComboBoxTag")):wComboBoxTagClass,pageContext,parent);
    wComboBoxTag.setId(id);
    wComboBoxTag.setCssclass(cssclass);
    try {
      wComboBoxTag.doStartTag();
      return wComboBoxTag.doEndTag();
    } finally {
      if (wComboBoxTag != null)
      {
        wComboBoxTag.release();
        JspServletBase._jspReleaseTag(wComboBoxTag);
      }
    }
  }
  
  /**
   * Button variant taking only an id and no CSS class; start and end are invoked through a
   * WLabelTag reference, so LWButtonTag must be assignable to WLabelTag or the cast throws
   * ClassCastException.
   */
  public static int _jspWflwButton4(String id, Object parent, PageContext pageContext)
                        throws JspException {
    LWButtonTag lwButtonTag = (LWButtonTag)JspServletBase._jspGetTag(lwButtonTagClass==null?(lwButtonTagClass=classForName("org.welnetra.services.wgui.full.lw.LWButtonTag")):lwButtonTagClass,pageContext,parent);
    lwButtonTag.setId(id);
    try {
      ((WLabelTag)lwButtonTag).doStartTag();
      return ((WLabelTag)lwButtonTag).doEndTag();
    } finally {
      if (lwButtonTag != null)
      {
        lwButtonTag.release();
        JspServletBase._jspReleaseTag(lwButtonTag);
      }
    }
  }
  
  /**
   * Writes the whole response in one pass: page segments, the text direction, then the body tag,
   * the form tag and its fields, and finally the closing segment. A SKIP_PAGE from any tag returns
   * at once, yet the nested finally blocks still release each open tag and the page context.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) 
                        throws IOException, ServletException {
      JspFactory _jspxFactory = null;
      PageContext  pageContext =null;
      JspWriter  out =null;
      Object  page = this;
      try {
          _jspxFactory = JspFactory.getDefaultFactory();
          // The content type is set before the page context and writer exist, so the UTF-8 charset
          // is in place before any output is buffered.
          response.setContentType("text/html;charset=UTF-8");
          // Arguments are errorPageURL "", needsSession true, bufferSize -1 (the container
          // default) and autoFlush true.
          pageContext =_jspxFactory.getPageContext(this, request, response,
                            "", true, -1, true);
          out = pageContext.getOut();
          // _jspDecode needs the JspMagicWriter type; if the container supplies another writer,
          // this cast throws ClassCastException, which the Exception handler below catches.
          JspMagicWriter jspMagicWriter =(JspMagicWriter)out;
      _jspDecode(0,2,jspMagicWriter);
      _jspDecode(2,4,jspMagicWriter);
      _jspDecode(4,10,jspMagicWriter);
      // The value from LtrRtl.getDirection is printed between segments 4-10 and 10-12, so each
      // request reflects the direction current at that moment.
      out.print( LtrRtl.getDirection() );
      _jspDecode(10,12,jspMagicWriter);
      WBodyTag wBodyTag = null;
      // The body tag has a null parent because it is the outermost tag on the page.
      wBodyTag = (WBodyTag)JspServletBase._jspGetTag(wBodyTagClass==null?(wBodyTagClass=classForName("org.welnetra.services.wgui.full.WBodyTag")):wBodyTagClass,pageContext,(Object)null);
      try{
      // The variable first holds the doStartTag result and is then reused for each doAfterBody
      // result.
      int wBodyTagEvalDoAfterBody = wBodyTag.doStartTag();
      // The body, including the entire form, is rendered only for EVAL_BODY_INCLUDE; any other
      // value skips straight to doEndTag, so the page then has no form.
      if (wBodyTagEvalDoAfterBody == Tag.EVAL_BODY_INCLUDE) {
        do {
      _jspDecode(12,14,jspMagicWriter);
      LWFormTag lWFormTag = null;
      // The body tag is passed as parent so the form nests inside it.
      lWFormTag = (LWFormTag)JspServletBase._jspGetTag(lwFormTagClass==null?(lwFormTagClass=classForName("org.welnetra.services.wgui.full.lw.LWFormTag")):lwFormTagClass,pageContext,wBodyTag);
      // The field ids 34001-34022 and the button ids 34097-34098 sit in the same numeric block as
      // this form id.
      lWFormTag.setId("34099");
      try{
      // The same start/repeat/end protocol as the body tag, applied through the WFormTag and
      // TagSupport views of the form tag.
      int lWFormTagEvalDoAfterBody = ((WFormTag)lWFormTag).doStartTag();
      if (lWFormTagEvalDoAfterBody == Tag.EVAL_BODY_INCLUDE) {
        do {
      _jspDecode(14,20,jspMagicWriter);
      // Each field is rendered as a label followed by its input, and every helper result is
      // checked; for example, if the first label's doEndTag returns SKIP_PAGE, the method returns
      // here and nothing after segment 14-20 is written.
      if(_jspWfLabel0("sysprefs","$no_automatic_return",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(20,26,jspMagicWriter);
      // The checkbox ranges (20-26, 64-70, 114-120, 126-132) span six positions, against two for
      // the other inputs, so more fixed output surrounds these inputs.
      if(_jspWfCheckbox1("34001","","radio",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(26,32,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$return_start_time",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(32,34,jspMagicWriter);
      if(_jspWfText2("34002","text",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(34,40,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$system_language",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(40,42,jspMagicWriter);
      if(_jspWfCombobox3("34003","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(42,48,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$user_language",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(48,50,jspMagicWriter);
      if(_jspWfCombobox3("34004","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(50,56,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$degault_volume",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(56,58,jspMagicWriter);
      if(_jspWfText2("34005","text",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(58,64,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$button_click",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(64,70,jspMagicWriter);
      if(_jspWfCheckbox1("34006","","radio",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(70,78,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$frac_separator",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(78,80,jspMagicWriter);
      if(_jspWfCombobox3("34007","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(80,86,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$1000_separator",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(86,88,jspMagicWriter);
      if(_jspWfCombobox3("34008","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(88,94,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$starting_day_of_week",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(94,96,jspMagicWriter);
      if(_jspWfCombobox3("34009","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(96,104,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$temp_unit",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(104,106,jspMagicWriter);
      if(_jspWfCombobox3("34010","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(106,114,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$file_previw",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(114,120,jspMagicWriter);
      if(_jspWfCheckbox1("34011","","radio",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(120,126,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$ipp_account_active",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(126,132,jspMagicWriter);
      if(_jspWfCheckbox1("34012","","radio",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(132,138,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$time_format",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(138,140,jspMagicWriter);
      if(_jspWfCombobox3("34013","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(140,146,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$date_format",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(146,148,jspMagicWriter);
      if(_jspWfCombobox3("34014","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(148,154,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$time_zone",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(154,156,jspMagicWriter);
      if(_jspWfCombobox3("34015","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(156,162,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$ntpserver_url1",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(162,164,jspMagicWriter);
      if(_jspWfText2("34016","text",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(164,170,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$ntpserver_url2",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(170,172,jspMagicWriter);
      if(_jspWfText2("34017","text",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(172,178,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$ntpserver_sync_interval",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(178,180,jspMagicWriter);
      if(_jspWfText2("34018","text",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(180,186,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$tolerated_deviation",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(186,188,jspMagicWriter);
      if(_jspWfText2("34019","text",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(188,194,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$date",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(194,196,jspMagicWriter);
      if(_jspWfText2("34020","text",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(196,202,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$time",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(202,204,jspMagicWriter);
      if(_jspWfText2("34021","text",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(204,210,jspMagicWriter);
      if(_jspWfLabel0("sysprefs","$user_level_label",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(210,212,jspMagicWriter);
      if(_jspWfCombobox3("34022","select",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      // The wider range 212-234 lies between the last field and the first button.
      _jspDecode(212,234,jspMagicWriter);
      if(_jspWflwButton4("34097",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(234,240,jspMagicWriter);
      if(_jspWflwButton4("34098",lWFormTag,pageContext)==Tag.SKIP_PAGE) {return;}
      _jspDecode(240,242,jspMagicWriter);
      // If the form tag answers EVAL_BODY_AGAIN, the whole field list is rendered again, starting
      // at segment 14-20.
      lWFormTagEvalDoAfterBody = ((TagSupport)lWFormTag).doAfterBody();
        } while (lWFormTagEvalDoAfterBody == BodyTag.EVAL_BODY_AGAIN);
      }
      // A SKIP_PAGE here returns before segment 242-244 and the body tag's doEndTag; the finally
      // blocks still release both tags.
      if (((WFormTag)lWFormTag).doEndTag() == Tag.SKIP_PAGE) {
        return;
      }
      }finally {
        // The form tag is released before control leaves the body's do-loop, so a repeated body
        // pass gets a fresh tag from _jspGetTag.
        if (lWFormTag != null)
        {
          lWFormTag.release();
          JspServletBase._jspReleaseTag(lWFormTag);
        }
      }
      // Segment 242-244 comes after the form and still inside the body loop, so it repeats with
      // each body pass.
      _jspDecode(242,244,jspMagicWriter);
      wBodyTagEvalDoAfterBody = ((TagSupport)wBodyTag).doAfterBody();
        } while (wBodyTagEvalDoAfterBody == BodyTag.EVAL_BODY_AGAIN);
      }
      // Only the result of the body tag's doEndTag decides whether the closing segment 244-246 is
      // written.
      if (wBodyTag.doEndTag() == Tag.SKIP_PAGE) {
        return;
      }
      }finally {
        // This runs after the form tag's own finally, so inner tags are released before their
        // parent.
        if (wBodyTag != null)
        {
          wBodyTag.release();
          JspServletBase._jspReleaseTag(wBodyTag);
        }
      }
      // The last segment is written only when no tag asked to skip the page.
      _jspDecode(244,246,jspMagicWriter);
      } catch (Exception ex) {
            // Buffered but unflushed output is discarded so the error handling starts from an
            // empty buffer; with an unbuffered writer (size 0) nothing can be cleared.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // A page context exists once getPageContext has succeeded, so failures after that
            // point go to the container's page exception handling; earlier ones are wrapped and
            // rethrown.
            if (pageContext != null) pageContext.handlePageException(ex);
            else throw new ServletException(ex);
        } catch (Throwable t) {
            // Errors are not Exceptions; for example the NoClassDefFoundError from classForName
            // lands here and is wrapped rather than sent to handlePageException.
            throw new ServletException(t);
        } finally {
            // The flush runs on every path, including SKIP_PAGE returns and errors, before the
            // page context is handed back.
            if (out != null) out.flush();
            // The context is released only if both the factory and the context were obtained,
            // since a failure in getDefaultFactory or getPageContext leaves one of them null.
            if (_jspxFactory != null && pageContext != null)
                _jspxFactory.releasePageContext(pageContext);
        }
  }
  
  /**
   * Turns a missing tag class into an unchecked error so the ternary lookups above need no
   * checked-exception handling.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      // Only the message of the ClassNotFoundException is kept; its stack trace is not chained as
      // a cause.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
