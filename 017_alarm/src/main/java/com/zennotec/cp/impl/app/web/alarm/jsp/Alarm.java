/*
 * Renders an HTML alarm settings page. Fixed fragments are written by index range through
 * _jspDecode, with the text direction from LtrRtl printed among them, and a body tag and a form
 * tag are nested around the controls. Inside the form come label/field pairs for timeout,
 * ringtone, volume, user level, lead-in and snooze, then seven enable/start-time pairs, then two
 * buttons. Each control is drawn by a static helper that takes a pooled tag instance, sets its
 * attributes, runs start and end, and hands it back in a finally block. Tag classes are loaded by
 * name on first use and cached in static fields, and a SKIP_PAGE result from any tag ends the
 * response early.
 */
package com.zennotec.cp.impl.app.web.alarm.jsp;

import com.zalnoren.mbs.services.http.jsp.JspServletBase;

public class Alarm extends com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase
{
  /**
   * Sets the resource name at construction, so it is in place before any request reaches
   * _jspService.
   */
  public Alarm()
  {
    _jspSetResourceName("Alarm.res");
  }
  /**
   * Draws one label under the given parent tag and returns its doEndTag result, which the caller
   * compares with SKIP_PAGE; the doStartTag result is kept but never read, so no body is evaluated
   * here.
   */
  public static int _jspWfLabel0(java.lang.String restype,java.lang.String text,java.lang.Object parent,javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException
  {
    // Loads WLabelTag on the first call and stores it in labelTagClass, so later calls skip the
    // lookup; a missing class surfaces as the NoClassDefFoundError from classForName.
    org.welnetra.services.wgui.full.WLabelTag _jspLabel=(org.welnetra.services.wgui.full.WLabelTag)com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(labelTagClass==null?(labelTagClass=classForName("org.welnetra.services.wgui.full.WLabelTag")):labelTagClass,pageContext,parent);
    _jspLabel.setRestype(restype);
    _jspLabel.setText(text);
    try
    {
      int _jspDoStartTagRetVal0=_jspLabel.doStartTag();
      return _jspLabel.doEndTag();
    }
    finally
    {
      // The tag is reset by release() before it goes back through _jspReleaseTag; this runs even
      // when doStartTag or doEndTag throws, so a failing tag is still handed back.
      if(_jspLabel!=null)
      {
        _jspLabel.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspLabel);
      }
    }
  }
  /**
   * Null until the first _jspWfLabel0 call fills it.
   */
  static java.lang.Class labelTagClass;
  /**
   * Same pattern as the label helper, for a text field with an id and CSS class; every caller in
   * _jspService passes "text" as the class.
   */
  public static int _jspWfText1(java.lang.String id,java.lang.String cssclass,java.lang.Object parent,javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException
  {
    org.welnetra.services.wgui.full.WTextFieldTag _jspText=(org.welnetra.services.wgui.full.WTextFieldTag)com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(textFieldTagClass==null?(textFieldTagClass=classForName("org.welnetra.services.wgui.full.WTextFieldTag")):textFieldTagClass,pageContext,parent);
    _jspText.setId(id);
    _jspText.setCssclass(cssclass);
    try
    {
      int _jspDoStartTagRetVal1=_jspText.doStartTag();
      return _jspText.doEndTag();
    }
    finally
    {
      if(_jspText!=null)
      {
        _jspText.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspText);
      }
    }
  }
  static java.lang.Class textFieldTagClass;
  /**
   * Combo box helper; both callers pass "select" as the CSS class, with ids 36002 and 36012.
   */
  public static int _jspWfCombobox2(java.lang.String id,java.lang.String cssclass,java.lang.Object parent,javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException
  {
    org.welnetra.services.wgui.full.WComboBoxTag _jspCombobox=(org.welnetra.services.wgui.full.WComboBoxTag)com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(comboBoxTagClass==null?(comboBoxTagClass=classForName("org.welnetra.services.wgui.full.WComboBoxTag")):comboBoxTagClass,pageContext,parent);
    _jspCombobox.setId(id);
    _jspCombobox.setCssclass(cssclass);
    try
    {
      int _jspDoStartTagRetVal2=_jspCombobox.doStartTag();
      return _jspCombobox.doEndTag();
    }
    finally
    {
      if(_jspCombobox!=null)
      {
        _jspCombobox.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspCombobox);
      }
    }
  }
  static java.lang.Class comboBoxTagClass;
  /**
   * Checkbox helper; every caller passes an empty text and "radio" as the CSS class.
   */
  public static int _jspWfCheckbox3(java.lang.String id,java.lang.String text,java.lang.String cssclass,java.lang.Object parent,javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException
  {
    org.welnetra.services.wgui.full.WCheckBoxTag _jspCheckbox=(org.welnetra.services.wgui.full.WCheckBoxTag)com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(checkBoxTagClass==null?(checkBoxTagClass=classForName("org.welnetra.services.wgui.full.WCheckBoxTag")):checkBoxTagClass,pageContext,parent);
    _jspCheckbox.setId(id);
    _jspCheckbox.setText(text);
    _jspCheckbox.setCssclass(cssclass);
    try
    {
      int _jspDoStartTagRetVal3=_jspCheckbox.doStartTag();
      return _jspCheckbox.doEndTag();
    }
    finally
    {
      if(_jspCheckbox!=null)
      {
        _jspCheckbox.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspCheckbox);
      }
    }
  }
  static java.lang.Class checkBoxTagClass;
  /**
   * Button helper that sets only the id; called for 36097 and 36098 after all fields.
   */
  public static int _jspWflwButton4(java.lang.String id,java.lang.Object parent,javax.servlet.jsp.PageContext pageContext) throws javax.servlet.jsp.JspException
  {
    org.welnetra.services.wgui.full.lw.LWButtonTag _jspButton=(org.welnetra.services.wgui.full.lw.LWButtonTag)com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(lwButtonTagClass==null?(lwButtonTagClass=classForName("org.welnetra.services.wgui.full.lw.LWButtonTag")):lwButtonTagClass,pageContext,parent);
    _jspButton.setId(id);
    try
    {
      int _jspDoStartTagRetVal4=_jspButton.doStartTag();
      return _jspButton.doEndTag();
    }
    finally
    {
      if(_jspButton!=null)
      {
        _jspButton.release();
        com.zalnoren.mbs.services.http.jsp.JspServletBase._jspReleaseTag(_jspButton);
      }
    }
  }
  static java.lang.Class lwButtonTagClass;
  /**
   * Writes the whole page in one pass: fragments, then body tag, form tag and controls, then
   * closing fragments. An early return on SKIP_PAGE still runs every enclosing finally, so tags
   * are released and the writer is flushed.
   */
  public void _jspService(javax.servlet.http.HttpServletRequest request,javax.servlet.http.HttpServletResponse response) throws java.io.IOException,javax.servlet.ServletException
	{
	javax.servlet.jsp.JspFactory _jspxFactory = null;
	javax.servlet.jsp.PageContext pageContext = null;
	javax.servlet.jsp.JspWriter out = null;
	java.lang.Object page = this;
	try
		{
		_jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
		// Set before the page context and its writer are obtained, so the UTF-8 charset applies to
		// everything written.
		response.setContentType("text/html;charset=UTF-8");
		// Standard JSP factory arguments: empty error page URL, session required, default buffer
		// size (-1) and autoflush on.
		pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
		out = pageContext.getOut();
		// The writer must be a JspMagicWriter for _jspDecode; any other type throws
		// ClassCastException, which the catch on Exception routes to handlePageException.
		com.zalnoren.mbs.services.http.jsp.JspMagicWriter _jspWriter = (com.zalnoren.mbs.services.http.jsp.JspMagicWriter)(java.lang.Object)out;
		// The ranges are contiguous, each end equal to the next start, from 0 to 252; when adding
		// or removing output, keep that chain unbroken or fragments are skipped or repeated.
		_jspDecode(0,2,_jspWriter);
		_jspDecode(2,4,_jspWriter);
		_jspDecode(4,10,_jspWriter);
		out.print(com.zennotec.cp.app.web.LtrRtl.getDirection());
		_jspDecode(10,12,_jspWriter);
		org.welnetra.services.wgui.full.WBodyTag _jspxWfBody_0=null;
// The body tag gets a null parent, making it the root of the tag tree; the form below uses it as
// parent.
_jspxWfBody_0=(org.welnetra.services.wgui.full.WBodyTag)com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(bodyTagClass==null?(bodyTagClass=classForName("org.welnetra.services.wgui.full.WBodyTag")):bodyTagClass,pageContext,null);
try
	{
	int _jspxEvalWfBody_0=_jspxWfBody_0.doStartTag();
	// The body runs only when doStartTag returns EVAL_BODY_INCLUDE; any other value, such as
	// EVAL_BODY_BUFFERED, goes straight to doEndTag.
	if (_jspxEvalWfBody_0!=javax.servlet.jsp.tagext.Tag.SKIP_BODY && _jspxEvalWfBody_0==javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
	do
		{
		_jspDecode(12,14,_jspWriter);
		org.welnetra.services.wgui.full.lw.LWFormTag _jspxWflwForm_1=null;
// The form is nested in the body tag and gets the fixed id 36099; the controls below take the form
// as their parent.
_jspxWflwForm_1=(org.welnetra.services.wgui.full.lw.LWFormTag)com.zalnoren.mbs.services.http.jsp.JspServletBase._jspGetTag(lwFormTagClass==null?(lwFormTagClass=classForName("org.welnetra.services.wgui.full.lw.LWFormTag")):lwFormTagClass,pageContext,_jspxWfBody_0);
_jspxWflwForm_1.setId("36099");
try
	{
	int _jspxEvalWflwForm_1=_jspxWflwForm_1.doStartTag();
	if (_jspxEvalWflwForm_1!=javax.servlet.jsp.tagext.Tag.SKIP_BODY && _jspxEvalWflwForm_1==javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
	do
		{
		_jspDecode(14,20,_jspWriter);
		// Each control returns its doEndTag value; on SKIP_PAGE the method returns at once, the
		// finally blocks release form and body, and the outer finally flushes the output.
		if (_jspWfLabel0("alarm","$alarm_timeout_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(20,22,_jspWriter);
		if (_jspWfText1("36001","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(22,28,_jspWriter);
		if (_jspWfLabel0("alarm","$ringtone_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(28,30,_jspWriter);
		if (_jspWfCombobox2("36002","select",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(30,36,_jspWriter);
		if (_jspWfLabel0("alarm","$default_vol_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(36,38,_jspWriter);
		if (_jspWfText1("36011","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(38,44,_jspWriter);
		if (_jspWfLabel0("alarm","$user_level_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(44,46,_jspWriter);
		if (_jspWfCombobox2("36012","select",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(46,54,_jspWriter);
		if (_jspWfLabel0("alarm","$leadin_time_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(54,56,_jspWriter);
		if (_jspWfText1("36022","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(56,62,_jspWriter);
		if (_jspWfLabel0("alarm","$snooze_time_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(62,64,_jspWriter);
		if (_jspWfText1("36023","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(64,72,_jspWriter);
		if (_jspWfLabel0("alarm","$enable0_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(72,78,_jspWriter);
		// Each of the seven schedule rows pairs a radio-styled checkbox with a text field whose id
		// is one higher, for example 36020 with 36021 and 36044 with 36045.
		if (_jspWfCheckbox3("36020","","radio",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(78,84,_jspWriter);
		if (_jspWfLabel0("alarm","$start_time0_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(84,86,_jspWriter);
		if (_jspWfText1("36021","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(86,94,_jspWriter);
		if (_jspWfLabel0("alarm","$enable1_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(94,100,_jspWriter);
		if (_jspWfCheckbox3("36024","","radio",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(100,106,_jspWriter);
		if (_jspWfLabel0("alarm","$start_time1_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(106,108,_jspWriter);
		if (_jspWfText1("36025","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(108,116,_jspWriter);
		if (_jspWfLabel0("alarm","$enable2_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(116,122,_jspWriter);
		if (_jspWfCheckbox3("36028","","radio",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(122,128,_jspWriter);
		if (_jspWfLabel0("alarm","$start_time2_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(128,130,_jspWriter);
		if (_jspWfText1("36029","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(130,138,_jspWriter);
		if (_jspWfLabel0("alarm","$enable3_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(138,144,_jspWriter);
		if (_jspWfCheckbox3("36032","","radio",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(144,150,_jspWriter);
		if (_jspWfLabel0("alarm","$start_time3_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(150,152,_jspWriter);
		if (_jspWfText1("36033","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(152,160,_jspWriter);
		if (_jspWfLabel0("alarm","$enable4_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(160,166,_jspWriter);
		if (_jspWfCheckbox3("36036","","radio",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(166,172,_jspWriter);
		if (_jspWfLabel0("alarm","$start_time4_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(172,174,_jspWriter);
		if (_jspWfText1("36037","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(174,182,_jspWriter);
		if (_jspWfLabel0("alarm","$enable5_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(182,188,_jspWriter);
		if (_jspWfCheckbox3("36040","","radio",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(188,194,_jspWriter);
		if (_jspWfLabel0("alarm","$start_time5_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(194,196,_jspWriter);
		if (_jspWfText1("36041","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(196,204,_jspWriter);
		if (_jspWfLabel0("alarm","$enable6_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(204,210,_jspWriter);
		if (_jspWfCheckbox3("36044","","radio",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(210,216,_jspWriter);
		if (_jspWfLabel0("alarm","$start_time6_label",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(216,218,_jspWriter);
		if (_jspWfText1("36045","text",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		// The wider fragment range 218–240 sits between the last field and the first button.
		_jspDecode(218,240,_jspWriter);
		if (_jspWflwButton4("36097",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(240,246,_jspWriter);
		if (_jspWflwButton4("36098",_jspxWflwForm_1,pageContext)==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
		_jspDecode(246,248,_jspWriter);
		// The form body repeats only while doAfterBody returns EVAL_BODY_AGAIN; any other value
		// leaves the loop for doEndTag.
		int evalDoAfterBody1=_jspxWflwForm_1.doAfterBody();
		if (evalDoAfterBody1 != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
			break;
		} while (true);
	if (_jspxWflwForm_1.doEndTag()==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
	}
finally
	{
	// Hands the form tag back on normal exit, early return or exception, before the body tag is
	// released in its own finally.
	if (_jspxWflwForm_1!=null)
		{
		_jspxWflwForm_1.release();
		JspServletBase._jspReleaseTag(_jspxWflwForm_1);
		}
	}
		// Fragments 248–250 are written after the form is closed but still inside the body loop,
		// so they repeat if the body repeats.
		_jspDecode(248,250,_jspWriter);
		int evalDoAfterBody=_jspxWfBody_0.doAfterBody();
		if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
			break;
		} while (true);
	// A SKIP_PAGE from the body tag's end skips the final fragment 250–252.
	if (_jspxWfBody_0.doEndTag()==javax.servlet.jsp.tagext.Tag.SKIP_PAGE){
return;
}
	}
finally
	{
	if (_jspxWfBody_0!=null)
		{
		_jspxWfBody_0.release();
		JspServletBase._jspReleaseTag(_jspxWfBody_0);
		}
	}
		// The last fragment, written only after the body tag has been released.
		_jspDecode(250,252,_jspWriter);
		}
	catch (java.lang.Exception ex)
		{
		// The partial page is discarded only when the writer has a buffer; with size 0 the output
		// is already sent and is left alone.
		if (out != null && out.getBufferSize() != 0)
			out.clearBuffer();
		if (pageContext != null)
			pageContext.handlePageException(ex);
		else throw new javax.servlet.ServletException(ex);
		}
	catch (java.lang.Throwable t)
		{
		// Errors, such as the NoClassDefFoundError raised by classForName, are not Exceptions, so
		// they skip handlePageException and reach the container wrapped in a ServletException.
		throw new javax.servlet.ServletException(t);
		}
	finally
		{
		// Runs after success, early return or error: flushes what remains and returns the page
		// context to the factory.
		if (out != null)
			out.flush();
		if (_jspxFactory != null && pageContext != null)
			_jspxFactory.releasePageContext(pageContext);
		}
	}
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the
   * message, so the cached-class ternaries can call it inline in an expression.
   */
  static java.lang.Class classForName(java.lang.String name)
  {
    try
    {
      return java.lang.Class.forName(name);
    }
    catch(java.lang.ClassNotFoundException e)
    {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * Caches for the body and form tag classes, null until the first request loads them in
   * _jspService.
   */
  static java.lang.Class bodyTagClass;
  static java.lang.Class lwFormTagClass;
}
