/*
 * Writes the file shares page as a body tag holding one form tag, whose labels and components are
 * drawn one at a time from pooled tags. _jspService gets a page context and opens the body and
 * then the form. It draws each entry through _jspWfLabel or _jspWf, both of which end in _jspTag,
 * and then closes the form and the body in reverse order. Each tag is released and handed back in
 * a finally block, so an exception in one tag still releases the tags opened around it.
 */
package com.zennotec.cp.impl.app.web.filebrowser.jsp;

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
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Renders the file shares form: the USB and SD storage names, the list of net shares with add and remove, and the name, path, user and password of the selected share. The page writes its tags only.
 */
public class FileBrowser extends JspBestPerformanceBase
{
	public FileBrowser()
	{
		super();
		// Binds the page to its resource file.
		_jspSetResourceName("FileBrowser.res");
	}

	/**
	 * Draws one tag without body and releases it.
	 */
	private static void _jspTag(WComponentTag tag) throws JspException
	{
		try
		{
			// Start and end run back to back because these tags have no body.
			tag.doStartTag();
			tag.doEndTag();
		}
		finally
		{
			// In finally so the tag goes back to the pool even when doStartTag or doEndTag throws.
			tag.release();
			JspServletBase._jspReleaseTag(tag);
		}
	}

	private static void _jspWfLabel(String text, Tag parent, PageContext pageContext) throws JspException
	{
		WLabelTag tag = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
		// A label names a $ key together with the filebrowser resource type.
		tag.setRestype("filebrowser");
		tag.setText(text);
		_jspTag(tag);
	}

	private static void _jspWf(Class tagClass, String id, String cssclass, Tag parent, PageContext pageContext) throws JspException
	{
		WComponentTag tag = (WComponentTag) JspServletBase._jspGetTag(tagClass, pageContext, parent);
		tag.setId(id);
		// Buttons pass null, and then no class is set.
		if (cssclass != null)
			tag.setCssclass(cssclass);
		_jspTag(tag);
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		JspFactory _jspxFactory = JspFactory.getDefaultFactory();
		response.setContentType("text/html;charset=UTF-8");
		// Default factory, no error page, a session, the default buffer size (-1) and auto flush.
		PageContext pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
		JspWriter out = pageContext.getOut();
		try
		{
			// The body has no parent tag; the form is nested in the body, and every label and
			// component in the form.
			WBodyTag body = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
			try
			{
				body.doStartTag();
				LWFormTag form = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, body);
				// The form id 52099 and the component ids 52001 to 52098 all lie after start index
				// 52000; labels get no id.
				form.setId("52099");
				try
				{
					form.doStartTag();
					_jspWfLabel("$storage_usb_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "52001", "text", form, pageContext);
					_jspWfLabel("$storage_sd_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "52002", "text", form, pageContext);
					_jspWfLabel("$share_list_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "52003", "select", form, pageContext);
					_jspWf(LWButtonTag.class, "52095", null, form, pageContext);
					_jspWf(LWButtonTag.class, "52096", null, form, pageContext);
					_jspWfLabel("$net_share_name_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "52004", "text", form, pageContext);
					_jspWfLabel("$net_share_path_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "52005", "text", form, pageContext);
					_jspWfLabel("$net_share_user_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "52006", "text", form, pageContext);
					_jspWfLabel("$net_share_pwd_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "52007", "text", form, pageContext);
					_jspWf(LWButtonTag.class, "52097", null, form, pageContext);
					_jspWf(LWButtonTag.class, "52098", null, form, pageContext);
					form.doEndTag();
				}
				finally
				{
					form.release();
					JspServletBase._jspReleaseTag(form);
				}
				// The body is ended only after the form has been ended and released.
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
			// On a JSP error, any buffered output is dropped before the page context handles the
			// exception.
			if (out.getBufferSize() != 0)
				out.clearBuffer();
			pageContext.handlePageException(ex);
		}
		finally
		{
			// The writer is flushed and the page context released on every path.
			out.flush();
			_jspxFactory.releasePageContext(pageContext);
		}
	}
}
