/*
 * Renders the browser settings page as a servlet. _jspService writes stored text chunks chosen by
 * index range, the text direction from LtrRtl, and a body tag that wraps a form holding five label
 * and field pairs and two buttons. Each label, field or button goes through a static helper: it
 * fetches a tag object for the page context, sets its attributes, runs doStartTag and doEndTag,
 * and in a finally block releases the tag and hands it back to JspServletBase. Tag classes are
 * looked up by name once and cached in static fields through class$. A SKIP_PAGE result from any
 * tag ends rendering at once.
 */
package com.zennotec.cp.impl.app.web.browser.jsp;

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
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

public class Browser extends JspBestPerformanceBase
{

	/**
	 * Cached Class objects, one per tag type, stay null until first use and are filled by class$.
	 * Two threads that both see null each resolve the class and store the same Class object.
	 */
	static Class class$org$mbs$services$wgui$full$WLabelTag;

	static Class class$org$mbs$services$wgui$full$WTextFieldTag;

	static Class class$org$mbs$services$wgui$full$WComboBoxTag;

	static Class class$org$mbs$services$wgui$full$lw$LWButtonTag;

	static Class class$org$mbs$services$wgui$full$WBodyTag;

	static Class class$org$mbs$services$wgui$full$lw$LWFormTag;

	public Browser()
	{
		super();
		// Sets the resource name on the base class before any request is served.
		_jspSetResourceName("Browser.res");
	}



	/**
	 * Writes one label with the given resource type and text key under the parent tag. It returns
	 * the doEndTag result, which the caller compares with SKIP_PAGE. The tag is released even if
	 * doStartTag or doEndTag throws.
	 */
	public static int _jspWfLabel0(String restype,String text,Object _jspParentTag,PageContext pageContext)
		throws JspException
	{
		WLabelTag _jspLabel = 
			(WLabelTag) JspServletBase._jspGetTag(
				class$org$mbs$services$wgui$full$WLabelTag == null ? (class$org$mbs$services$wgui$full$WLabelTag = class$("org.welnetra.services.wgui.full.WLabelTag")) : class$org$mbs$services$wgui$full$WLabelTag,
				pageContext,
				_jspParentTag);

		_jspLabel.setRestype(restype);

		_jspLabel.setText(text);
			try
			{
				_jspLabel.doStartTag();

				return _jspLabel.doEndTag();
			}
			finally
			{
				if (_jspLabel != null)
				{
					_jspLabel.release();
					JspServletBase._jspReleaseTag(_jspLabel);
				}
			}
	}


	/**
	 * Same fetch, set, start, end and release pattern as _jspWfLabel0, here for a text field keyed
	 * by component id and CSS class.
	 */
	public static int _jspWfText1(String id,String cssclass,Object _jspParentTag,PageContext pageContext)
		throws JspException
	{
		WTextFieldTag _jspText = 
			(WTextFieldTag) JspServletBase._jspGetTag(
				class$org$mbs$services$wgui$full$WTextFieldTag == null ? (class$org$mbs$services$wgui$full$WTextFieldTag = class$("org.welnetra.services.wgui.full.WTextFieldTag")) : class$org$mbs$services$wgui$full$WTextFieldTag,
				pageContext,
				_jspParentTag);

		_jspText.setId(id);

		_jspText.setCssclass(cssclass);
			try
			{
				_jspText.doStartTag();

				return _jspText.doEndTag();
			}
			finally
			{
				if (_jspText != null)
				{
					_jspText.release();
					JspServletBase._jspReleaseTag(_jspText);
				}
			}
	}


	/**
	 * Combo box variant of the same pattern, taking an id and a CSS class.
	 */
	public static int _jspWfCombobox2(String id,String cssclass,Object _jspParentTag,PageContext pageContext)
		throws JspException
	{
		WComboBoxTag _jspCombobox = 
			(WComboBoxTag) JspServletBase._jspGetTag(
				class$org$mbs$services$wgui$full$WComboBoxTag == null ? (class$org$mbs$services$wgui$full$WComboBoxTag = class$("org.welnetra.services.wgui.full.WComboBoxTag")) : class$org$mbs$services$wgui$full$WComboBoxTag,
				pageContext,
				_jspParentTag);

		_jspCombobox.setId(id);

		_jspCombobox.setCssclass(cssclass);
			try
			{
				_jspCombobox.doStartTag();

				return _jspCombobox.doEndTag();
			}
			finally
			{
				if (_jspCombobox != null)
				{
					_jspCombobox.release();
					JspServletBase._jspReleaseTag(_jspCombobox);
				}
			}
	}


	/**
	 * Button variant: only the id is set, with no CSS class.
	 */
	public static int _jspWflwButton3(String id,Object _jspParentTag,PageContext pageContext)
		throws JspException
	{

		LWButtonTag _jspButton = 
			(LWButtonTag) JspServletBase._jspGetTag(
				class$org$mbs$services$wgui$full$lw$LWButtonTag == null ? (class$org$mbs$services$wgui$full$lw$LWButtonTag = class$("org.welnetra.services.wgui.full.lw.LWButtonTag")) : class$org$mbs$services$wgui$full$lw$LWButtonTag,
				pageContext,
				_jspParentTag);
		_jspButton.setId(id);
		try
		{
			_jspButton.doStartTag();
				return _jspButton.doEndTag();
		}
		finally
		{
			if (_jspButton != null)
			{
				_jspButton.release();
				JspServletBase._jspReleaseTag(_jspButton);
			}
		}

	}



	/**
	 * Produces the whole page for one request in a fixed order of text chunks and tags. The index
	 * ranges passed to _jspDecode are contiguous from 0 to 96, each starting where the previous
	 * one ended.
	 */
	public void _jspService(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		JspFactory _jspxFactory = null;
		PageContext pageContext = null;
		JspWriter out = null;
		java.lang.Object page = this;
		try
		{

			_jspxFactory = JspFactory.getDefaultFactory();

			response.setContentType("text/html;charset=UTF-8");

			// Requests a page context with session support, the default buffer size (-1) and
			// autoflush enabled; the outer finally releases it.
			pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
			out = pageContext.getOut();
			// The cast requires the container's writer to be a JspMagicWriter; if it is not, the
			// ClassCastException is handled by the catch for Exception below.
			JspMagicWriter _jspWriter = (JspMagicWriter)(Object)out;
			_jspDecode(0,2,_jspWriter);
			_jspDecode(2,4,_jspWriter);
			_jspDecode(4,10,_jspWriter);
			// The text direction is inserted between the chunks 4..10 and 10..12.
			out.print( LtrRtl.getDirection());
			_jspDecode(10,12,_jspWriter);
			WBodyTag _jspxWfBody_0 = null;
			// The body tag has no parent, so it is the root of the tag tree; the form is its
			// child, and every field helper gets the form as parent.
			_jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag(
				class$org$mbs$services$wgui$full$WBodyTag == null ? (class$org$mbs$services$wgui$full$WBodyTag = class$("org.welnetra.services.wgui.full.WBodyTag")) : class$org$mbs$services$wgui$full$WBodyTag,
				pageContext,
				null);
			try
			{
				int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
				// The body is rendered only when doStartTag asks to include it, and the do/while
				// repeats the body while doAfterBody returns EVAL_BODY_AGAIN.
				if( _jspxEvalWfBody_0 != TagSupport.SKIP_BODY && _jspxEvalWfBody_0 == TagSupport.EVAL_BODY_INCLUDE )
				{
					do
					{
						_jspDecode(12,14,_jspWriter);
						LWFormTag _jspxWflwForm_1 = null;
						// The form is fetched with the body as parent and given the fixed id
						// "11499" before doStartTag runs.
						_jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag(
							class$org$mbs$services$wgui$full$lw$LWFormTag == null ? (class$org$mbs$services$wgui$full$lw$LWFormTag = class$("org.welnetra.services.wgui.full.lw.LWFormTag")) : class$org$mbs$services$wgui$full$lw$LWFormTag,
							pageContext,
							_jspxWfBody_0);
						((WComponentTag) _jspxWflwForm_1).setId("11499");
						try
						{
							int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
								
							if (_jspxEvalWflwForm_1 != TagSupport.SKIP_BODY && _jspxEvalWflwForm_1 == TagSupport.EVAL_BODY_INCLUDE)
							{
								do
								{
									_jspDecode(14,20,_jspWriter);
									// Each label is followed by its field, in order: home page
									// 11401, proxy mode 11402, host 11407, port 11408, extra 11409
									// and URL 11410.
									if( _jspWfLabel0("browser","$homepage_label", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(20,22,_jspWriter);
									if( _jspWfText1("11401","text", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(22,28,_jspWriter);
									if( _jspWfLabel0("browser","$proxy_mode_label", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(28,30,_jspWriter);
									if( _jspWfCombobox2("11402","select", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(30,36,_jspWriter);
									if( _jspWfLabel0("browser","$proxy_http_label", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(36,38,_jspWriter);
									if( _jspWfText1("11407","text", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(38,44,_jspWriter);
									if( _jspWfLabel0("browser","$proxy_http_port_label", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(44,46,_jspWriter);
									if( _jspWfText1("11408","text", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(46,52,_jspWriter);
									if( _jspWfLabel0("browser","$proxy_http_ex_label", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(52,54,_jspWriter);
									if( _jspWfText1("11409","text", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(54,60,_jspWriter);
									if( _jspWfLabel0("browser","$proxy_http_url_label", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(60,62,_jspWriter);
									if( _jspWfText1("11410","text", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(62,84,_jspWriter);
									// The two buttons, 11497 and 11498, come after the fields,
									// separated by the 84..90 chunk.
									if( _jspWflwButton3("11497", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(84,90,_jspWriter);
									if( _jspWflwButton3("11498", _jspxWflwForm_1, pageContext) == TagSupport.SKIP_PAGE)
										return;
									_jspDecode(90,92,_jspWriter);
									int _jspDoAfterBodyResult = 
										_jspxWflwForm_1.doAfterBody();
									if (_jspDoAfterBodyResult != TagSupport.EVAL_BODY_AGAIN)
									{
										break;
									}
								}
								while(true);
							}
							// doEndTag runs even when the form body was skipped. A SKIP_PAGE
							// result returns early, and the finally still releases the form.
							if( _jspxWflwForm_1.doEndTag() == TagSupport.SKIP_PAGE)
								return;
						}
						finally
						{
							if (_jspxWflwForm_1 != null)
							{
								_jspxWflwForm_1.release();
								JspServletBase._jspReleaseTag(_jspxWflwForm_1);
							}
						}
						_jspDecode(92,94,_jspWriter);
						int _jspDoAfterBodyResult = 
							_jspxWfBody_0.doAfterBody();
						if (_jspDoAfterBodyResult != TagSupport.EVAL_BODY_AGAIN)
						{
							break;
						}
					}
					while(true);
				}
				// The same early return applies to the body tag, whose finally releases it on
				// every path.
				if( _jspxWfBody_0.doEndTag() == TagSupport.SKIP_PAGE)
					return;
			}
			finally
			{
				if (_jspxWfBody_0 != null)
				{
					_jspxWfBody_0.release();
					JspServletBase._jspReleaseTag(_jspxWfBody_0);
				}
			}
			// The closing chunk is written only if no tag returned SKIP_PAGE.
			_jspDecode(94,96,_jspWriter);
		}
		catch( Exception ex)
		{
			// Buffered output is discarded before the exception goes to the page context. Without
			// a page context, the exception is wrapped in ServletException instead.
			if ((out != null) && (out.getBufferSize() != 0))
				out.clearBuffer();
			if (pageContext != null)
			{
				pageContext.handlePageException(ex);

				return;
			}
				throw new ServletException(ex);
		}
		catch( Throwable th)
		{
			// Throwables that are not Exceptions, including the NoClassDefFoundError that class$
			// can raise, are wrapped and rethrown.
			throw new ServletException(th);
		}
		finally
		{
			// Flushes the output and releases the page context on every path, including the early
			// SKIP_PAGE returns.
			if (out != null)
				out.flush();
			if ((_jspxFactory != null)&&(pageContext != null))
				_jspxFactory.releasePageContext(pageContext);
		}

	}

	/**
	 * Resolves a tag class by name and turns a missing class into NoClassDefFoundError. That is an
	 * Error, so _jspService's Throwable handler wraps it.
	 */
	static Class class$(String str)
	{
		try
		{
			return Class.forName(str);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
