/*
 * Renders the cf page as a nested tag tree: a body tag holding a form (id 20103), which contains a
 * container (20100) and two buttons (20101, 20102). Each tag is fetched through _jspGetTag, then
 * started and ended. It is then released and passed to _jspReleaseTag in a finally block, so a
 * failure partway through still hands back every tag already fetched. A JspException clears any
 * buffered output and goes to the page context's error handling. The writer is flushed and the
 * page context released in every case.
 */
package com.zennotec.cp.impl.app.web.cfpages.jsp;

import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWContainerTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Renders a cf page (/web/pages/screen?iId=&lt;web instance&gt;): the form with the container of
 * its user level rows, and the reset and submit buttons. The page writes its tags only.
 */
public class Cfpages extends JspBestPerformanceBase
{
	public Cfpages()
	{
		super();
		_jspSetResourceName("Cfpages.res");
	}

	/**
	 * Draws one tag without body and releases it.
	 */
	private static void _jspTag(WComponentTag tag) throws JspException
	{
		try
		{
			tag.doStartTag();
			tag.doEndTag();
		}
		finally
		{
			tag.release();
			JspServletBase._jspReleaseTag(tag);
		}
	}

	/**
	 * Fetches a tag of the given class under parent, sets its id, and sets a CSS class only when
	 * one is given. It then draws and releases the tag through _jspTag. A null cssclass leaves the
	 * tag's class untouched.
	 */
	private static void _jspWf(Class tagClass, String id, String cssclass, Tag parent, PageContext pageContext) throws JspException
	{
		WComponentTag tag = (WComponentTag) JspServletBase._jspGetTag(tagClass, pageContext, parent);
		tag.setId(id);
		if (cssclass != null)
			tag.setCssclass(cssclass);
		_jspTag(tag);
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		JspFactory _jspxFactory = JspFactory.getDefaultFactory();
		response.setContentType("text/html;charset=UTF-8");
		// The arguments ask for a session (true), the default buffer size (-1) and auto flush
		// (true), following JspFactory.getPageContext's parameter order.
		PageContext pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
		JspWriter out = pageContext.getOut();
		try
		{
			WBodyTag body = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
			try
			{
				body.doStartTag();
				LWFormTag form = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, body);
				form.setId("20103");
				try
				{
					form.doStartTag();
					_jspWf(LWContainerTag.class, "20100", null, form, pageContext);
					_jspWf(LWButtonTag.class, "20101", null, form, pageContext);
					_jspWf(LWButtonTag.class, "20102", null, form, pageContext);
					form.doEndTag();
				}
				finally
				{
					form.release();
					JspServletBase._jspReleaseTag(form);
				}
				body.doEndTag();
			}
			finally
			{
				body.release();
				JspServletBase._jspReleaseTag(body);
			}
		}
		catch (JspException ex)
		{
			if (out.getBufferSize() != 0)
				out.clearBuffer();
			pageContext.handlePageException(ex);
		}
		finally
		{
			out.flush();
			_jspxFactory.releasePageContext(pageContext);
		}
	}
}
