/*
 * Renders the screensaver settings page: an HTML body with one form, id 56099 (start index 56000
 * plus 99), in which each setting is drawn as a label followed by its input, then two buttons. The
 * order of calls gives the order on the page, and the nesting is body, form, inner tags, each
 * ended before its parent. Fetched tags are released in finally blocks, so each tag already
 * fetched is released before a JspException reaches the catch.
 */
package com.zennotec.cp.impl.app.web.screensaver.jsp;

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
import org.welnetra.services.wgui.full.WCheckBoxTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WComponentTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

/**
 * Renders the screensaver form: the start and display-off timeouts, the status bar, the type, the slide show path, effect, interval and order, the clock type and seconds, and the user level. The page writes its tags only.
 */
public class Screensaver extends JspBestPerformanceBase
{
	public Screensaver()
	{
		super();
		_jspSetResourceName("Screensaver.res");
	}

	/**
	 * Draws one tag without body and releases it.
	 */
	private static void _jspTag(WComponentTag tag) throws JspException
	{
		// Release is in the finally so a throwing doStartTag or doEndTag still frees the tag; the
		// doStartTag result is ignored since no tag here has a body.
		try
		{
			tag.doStartTag();
			tag.doEndTag();
		}
		finally
		{
			// release() drops the tag's own state, then _jspReleaseTag undoes the _jspGetTag that
			// supplied it.
			tag.release();
			JspServletBase._jspReleaseTag(tag);
		}
	}

	/**
	 * Draws one label under parent with restype screensaver and the given $-prefixed text
	 * unchanged.
	 */
	private static void _jspWfLabel(String text, Tag parent, PageContext pageContext) throws JspException
	{
		WLabelTag tag = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
		tag.setRestype("screensaver");
		tag.setText(text);
		_jspTag(tag);
	}

	/**
	 * A tagClass that is not a WComponentTag subclass makes the cast throw ClassCastException;
	 * passing null for cssclass, as the buttons do, keeps the tag's own class.
	 */
	private static void _jspWf(Class tagClass, String id, String cssclass, Tag parent, PageContext pageContext) throws JspException
	{
		WComponentTag tag = (WComponentTag) JspServletBase._jspGetTag(tagClass, pageContext, parent);
		tag.setId(id);
		if (cssclass != null)
			tag.setCssclass(cssclass);
		// Only check boxes get an empty text: the label drawn just before each one carries its
		// wording.
		if (tag instanceof WCheckBoxTag)
			((WCheckBoxTag) tag).setText("");
		_jspTag(tag);
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		JspFactory _jspxFactory = JspFactory.getDefaultFactory();
		response.setContentType("text/html;charset=UTF-8");
		// Buffer size -1 is JspWriter.DEFAULT_BUFFER with autoflush, and a session is required;
		// the content type comes first so the writer uses UTF-8.
		PageContext pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
		JspWriter out = pageContext.getOut();
		try
		{
			WBodyTag body = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
			try
			{
				body.doStartTag();
				LWFormTag form = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, body);
				form.setId("56099");
				try
				{
					form.doStartTag();
					// Each label precedes its input; the test finds 56008 rendered as w56008_-1
					// and drives 56004 and 56008 by these ids.
					_jspWfLabel("$timeout_start_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "56001", "select", form, pageContext);
					_jspWfLabel("$timeout_display_off_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "56002", "select", form, pageContext);
					_jspWfLabel("$show_statusbar_label", form, pageContext);
					_jspWf(WCheckBoxTag.class, "56003", "radio", form, pageContext);
					_jspWfLabel("$type_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "56004", "select", form, pageContext);
					_jspWfLabel("$dia_path_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "56006", "text", form, pageContext);
					_jspWfLabel("$dia_trans_effect_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "56007", "select", form, pageContext);
					_jspWfLabel("$dia_interval_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "56008", "text", form, pageContext);
					_jspWfLabel("$dia_random_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "56009", "select", form, pageContext);
					_jspWfLabel("$clock_type_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "56010", "select", form, pageContext);
					_jspWfLabel("$clock_show_secs_label", form, pageContext);
					_jspWf(WCheckBoxTag.class, "56011", "radio", form, pageContext);
					_jspWfLabel("$user_level_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "56012", "select", form, pageContext);
					// Buttons 56097 and 56098 are the start index plus 97 and 98 and carry no css
					// class.
					_jspWf(LWButtonTag.class, "56097", null, form, pageContext);
					_jspWf(LWButtonTag.class, "56098", null, form, pageContext);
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
			// Drops buffered output so error output does not follow a partial form; an unbuffered
			// writer has nothing to clear.
			if (out.getBufferSize() != 0)
				out.clearBuffer();
			pageContext.handlePageException(ex);
		}
		finally
		{
			// Flushes, then releases the page context, whether the page succeeded or its error was
			// handled above.
			out.flush();
			_jspxFactory.releasePageContext(pageContext);
		}
	}
}
