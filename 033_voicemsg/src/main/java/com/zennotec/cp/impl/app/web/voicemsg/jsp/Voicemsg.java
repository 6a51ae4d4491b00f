/*
 * Renders an HTML page holding one form made of labels, combo boxes, text fields and buttons.
 * _jspService writes fixed page pieces through _jspDecode, prints the value of
 * LtrRtl.getDirection(), then runs a body tag with a form tag nested inside it. The four static
 * helpers each obtain one field tag as a child of the form, run its start and end, release it, and
 * return the end result so the caller can stop the page on SKIP_PAGE. Tag handler classes are
 * looked up by name on first use and cached in static fields shared by every request.
 */
package com.zennotec.cp.impl.app.web.voicemsg.jsp;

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
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class Voicemsg extends JspBestPerformanceBase
{
  public Voicemsg ()
  {
    this._jspSetResourceName ("Voicemsg.res");
  }

  /**
   * Writes the whole page in document order: fixed pieces, the direction value, then the body and
   * form tags with five labels, two combo boxes, three text fields and four buttons placed between
   * further fixed pieces.
   */
  public void _jspService (HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    // These start as null so the catch and finally blocks can tell how far setup got before a
    // failure.
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    try
    {
      _jspxFactory = JspFactory.getDefaultFactory ();
      // The content type is set before the page context and writer are created, so the UTF-8
      // charset applies to the output writer.
      response.setContentType ("text/html;charset=UTF-8");
      // The arguments are: no error page URL, a session is required, a buffer size of -1 (the JSP
      // default buffer) and auto-flush on.
      pageContext = _jspxFactory.getPageContext (this, request, response, "", true, -1, true);
      // The page writer must be a JspMagicWriter; any other writer type fails this cast, and the
      // catch block below handles the error.
      JspMagicWriter jw = (JspMagicWriter) (out = pageContext.getOut ());
      // The _jspDecode ranges are contiguous and never overlap: each call starts where the
      // previous one ended (0–2, 2–4, 4–10 and so on), ending at 110 after the body tag.
      this._jspDecode (0, 2, jw);
      this._jspDecode (2, 4, jw);
      this._jspDecode (4, 10, jw);
      out.print (LtrRtl.getDirection ());
      this._jspDecode (10, 12, jw);
      // Body tag
      org.welnetra.services.wgui.full.WBodyTag _jspx_th_WBody_0 = 
        (org.welnetra.services.wgui.full.WBodyTag) JspServletBase._jspGetTag (bodyTagClass == null ?
          (bodyTagClass = loadClass ("org.welnetra.services.wgui.full.WBodyTag")) :
            bodyTagClass, pageContext, null);
      // The body tag's release in the finally block runs even when a SKIP_PAGE return leaves the
      // method from inside this block.
      try
      {
        int _jspx_eval_WBody_0 = _jspx_th_WBody_0.doStartTag ();
        // Only EVAL_BODY_INCLUDE writes the body; any other start result skips straight to
        // doEndTag.
        if (_jspx_eval_WBody_0 == Tag.EVAL_BODY_INCLUDE)
        {
          // The body is written again for as long as doAfterBody returns EVAL_BODY_AGAIN, so each
          // pass repeats the form.
          do
          {
            this._jspDecode (12, 14, jw);
            // Form tag
            org.welnetra.services.wgui.full.lw.LWFormTag _jspx_th_WForm_0 = 
              (org.welnetra.services.wgui.full.lw.LWFormTag) JspServletBase._jspGetTag (formTagClass == null ?
                (formTagClass = loadClass ("org.welnetra.services.wgui.full.lw.LWFormTag")) :
                  formTagClass, pageContext, _jspx_th_WBody_0);
            ((org.welnetra.services.wgui.full.WComponentTag) _jspx_th_WForm_0).setId ("44099");
            // The form tag takes the body tag as its parent, and the field helpers take the form
            // tag as their parent.
            try
            {
              int _jspx_eval_WForm_0 = ((org.welnetra.services.wgui.full.WFormTag) _jspx_th_WForm_0).doStartTag ();
              if (_jspx_eval_WForm_0 == Tag.EVAL_BODY_INCLUDE)
              {
                do
                {
                  this._jspDecode (14, 20, jw);
                  // A SKIP_PAGE result from any field ends rendering at once; the finally blocks
                  // still release the form and body tags, flush the writer and release the page
                  // context.
                  if (Voicemsg._jspWfLabel0 ("voicemsg", "$recipient_list_label", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (20, 22, jw);
                  if (Voicemsg._jspWfCombobox1 ("44001", "select", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (22, 28, jw);
                  if (Voicemsg._jspWflwButton2 ("44002", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (28, 40, jw);
                  if (Voicemsg._jspWflwButton2 ("44003", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (40, 48, jw);
                  if (Voicemsg._jspWfLabel0 ("voicemsg", "$recipient_label", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (48, 50, jw);
                  if (Voicemsg._jspWfText3 ("44004", "text", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (50, 56, jw);
                  if (Voicemsg._jspWfLabel0 ("voicemsg", "$default_vol_label", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (56, 58, jw);
                  if (Voicemsg._jspWfText3 ("44005", "text", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (58, 64, jw);
                  if (Voicemsg._jspWfLabel0 ("voicemsg", "$mic_level_label", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (64, 66, jw);
                  if (Voicemsg._jspWfText3 ("44006", "text", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (66, 72, jw);
                  if (Voicemsg._jspWfLabel0 ("voicemsg", "$user_level_label", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (72, 74, jw);
                  if (Voicemsg._jspWfCombobox1 ("44007", "select", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (74, 98, jw);
                  if (Voicemsg._jspWflwButton2 ("44097", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (98, 104, jw);
                  if (Voicemsg._jspWflwButton2 ("44098", _jspx_th_WForm_0, pageContext) == Tag.SKIP_PAGE)
                    return;
                  this._jspDecode (104, 106, jw);
                  // If the form asks for another pass, every fixed piece and field from range 14
                  // to 106 is written again.
                  int evalDoAfterBody = ((TagSupport) _jspx_th_WForm_0).doAfterBody ();
                  if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
                    break;
                }
                while (true);
              }
              if (((org.welnetra.services.wgui.full.WFormTag) _jspx_th_WForm_0).doEndTag () == Tag.SKIP_PAGE)
                return;
            } finally
            {
              // This check can only be false if _jspGetTag returned null, in which case the start
              // call would already have failed.
              if (_jspx_th_WForm_0 != null)
              {
                _jspx_th_WForm_0.release ();
                JspServletBase._jspReleaseTag (_jspx_th_WForm_0);
              }
            }
            this._jspDecode (106, 108, jw);
            int evalDoAfterBody = ((TagSupport) _jspx_th_WBody_0).doAfterBody ();
            if (evalDoAfterBody != IterationTag.EVAL_BODY_AGAIN)
              break;
          }
          while (true);
        }
        if (_jspx_th_WBody_0.doEndTag () == Tag.SKIP_PAGE)
          return;
      } finally
      {
        if (_jspx_th_WBody_0 != null)
        {
          _jspx_th_WBody_0.release ();
          JspServletBase._jspReleaseTag (_jspx_th_WBody_0);
        }
      }
      this._jspDecode (108, 110, jw);
    } catch (Exception ex)
    {
      // Buffered output that has not been sent yet is discarded, so an error page does not follow
      // a half-written form.
      if (out != null && out.getBufferSize () != 0)
        out.clearBuffer ();
      if (pageContext != null)
        pageContext.handlePageException (ex);
      else
        throw new ServletException (ex);
    } catch (Throwable t)
    {
      // Errors such as the NoClassDefFoundError thrown by loadClass reach this point rather than
      // the Exception handler, and are wrapped in a ServletException.
      throw new ServletException (t);
    } finally
    {
      // This runs on normal completion, on SKIP_PAGE returns and on errors, so whatever was
      // written is always flushed.
      if (out != null)
        out.flush ();
      if (_jspxFactory != null && pageContext != null)
        _jspxFactory.releasePageContext (pageContext);
    }
  }

  /**
   * Turns a missing tag class into NoClassDefFoundError, an Error. For example, if the WLabelTag
   * class is absent, the first label call throws it through _jspService's Throwable handler.
   */
  static Class loadClass (String className)
  {
    try
    {
      return Class.forName (className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError (cnfe.getMessage ());
    }
  }

  // Tag handler classes, loaded on first use
  static Class formTagClass;
  /**
   * Each field stays null until its tag type is first used. After that, the cached Class is reused
   * for every later tag and request.
   */
  static Class bodyTagClass;
  static Class textFieldTagClass;
  static Class buttonTagClass;
  static Class comboBoxTagClass;
  static Class labelTagClass;

  /**
   * Renders one label from a resource type and a text key, such as "voicemsg" and
   * "$recipient_label". The doStartTag result is ignored, so no label body is ever written, and
   * only doEndTag decides whether the page stops.
   */
  public static int _jspWfLabel0 (String restype, String text, Object parent, PageContext pageContext)
    throws JspException
  {
    org.welnetra.services.wgui.full.WLabelTag label = (org.welnetra.services.wgui.full.WLabelTag) JspServletBase._jspGetTag (labelTagClass == null ?
        (labelTagClass = loadClass ("org.welnetra.services.wgui.full.WLabelTag")) :
          labelTagClass, pageContext, parent);
    ((org.welnetra.services.wgui.full.WComponentTag) label).setRestype (restype);
    label.setText (text);
    try
    {
      label.doStartTag ();
      return label.doEndTag ();
    } finally
    {
      if (label != null)
      {
        // The tag is released in finally, so a JspException from the start or end call still
        // releases it.
        label.release ();
        JspServletBase._jspReleaseTag (label);
      }
    }
  }

  /**
   * Renders a combo box with the given id and CSS class; the page calls it twice, with ids 44001
   * and 44007 and the class "select".
   */
  public static int _jspWfCombobox1 (String id, String cssclass, Object parent, PageContext pageContext)
    throws JspException
  {
    org.welnetra.services.wgui.full.WComboBoxTag comboBox = (org.welnetra.services.wgui.full.WComboBoxTag) JspServletBase._jspGetTag (comboBoxTagClass == null ?
        (comboBoxTagClass = loadClass ("org.welnetra.services.wgui.full.WComboBoxTag")) :
          comboBoxTagClass, pageContext, parent);
    ((org.welnetra.services.wgui.full.WComponentTag) comboBox).setId (id);
    ((org.welnetra.services.wgui.full.WComponentTag) comboBox).setCssclass (cssclass);
    try
    {
      comboBox.doStartTag ();
      return comboBox.doEndTag ();
    } finally
    {
      if (comboBox != null)
      {
        ((org.welnetra.services.wgui.full.WInputTag) comboBox).release ();
        JspServletBase._jspReleaseTag (comboBox);
      }
    }
  }

  /**
   * Renders a button that takes only an id; start and end are called through the WLabelTag type.
   */
  public static int _jspWflwButton2 (String id, Object parent, PageContext pageContext)
    throws JspException
  {
    org.welnetra.services.wgui.full.lw.LWButtonTag button = (org.welnetra.services.wgui.full.lw.LWButtonTag) JspServletBase._jspGetTag (buttonTagClass == null ?
        (buttonTagClass = loadClass ("org.welnetra.services.wgui.full.lw.LWButtonTag")) :
          buttonTagClass, pageContext, parent);
    ((org.welnetra.services.wgui.full.WComponentTag) button).setId (id);
    try
    {
      ((org.welnetra.services.wgui.full.WLabelTag) button).doStartTag ();
      return ((org.welnetra.services.wgui.full.WLabelTag) button).doEndTag ();
    } finally
    {
      if (button != null)
      {
        button.release ();
        JspServletBase._jspReleaseTag (button);
      }
    }
  }

  /**
   * Renders a text field with the given id and CSS class; the page calls it for ids 44004, 44005
   * and 44006, each with the class "text".
   */
  public static int _jspWfText3 (String id, String cssclass, Object parent, PageContext pageContext)
    throws JspException
  {
    org.welnetra.services.wgui.full.WTextFieldTag textField = (org.welnetra.services.wgui.full.WTextFieldTag) JspServletBase._jspGetTag (textFieldTagClass == null ?
        (textFieldTagClass = loadClass ("org.welnetra.services.wgui.full.WTextFieldTag")) :
          textFieldTagClass, pageContext, parent);
    ((org.welnetra.services.wgui.full.WComponentTag) textField).setId (id);
    ((org.welnetra.services.wgui.full.WComponentTag) textField).setCssclass (cssclass);
    try
    {
      textField.doStartTag ();
      // The end result is returned unchanged, so a SKIP_PAGE from this field stops the page in
      // _jspService.
      return ((org.welnetra.services.wgui.full.WComponentTag) textField).doEndTag ();
    } finally
    {
      if (textField != null)
      {
        textField.release ();
        JspServletBase._jspReleaseTag (textField);
      }
    }
  }
}
