/*
 * Renders the network settings page as one HTML body holding a single form, id 54099, which is the
 * start index 54000 plus 99. _jspService starts the body, then the form under it, draws each
 * setting as a label followed by its input through _jspWfLabel and _jspWf, adds two buttons, and
 * ends form and body in reverse order. Each fetched tag is released in a finally block, so a
 * JspException from any tag still lets every tag fetched so far be released before the error is
 * handled.
 */
package com.zennotec.cp.impl.app.web.network.jsp;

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
 * Renders the network form: the DHCP mode, IP address, subnet mask, gateway and DNS servers, and the WLAN mode, SSID, channel, encryption and key. The page writes its tags only.
 */
public class Network extends JspBestPerformanceBase
{
	public Network()
	{
		super();
		_jspSetResourceName("Network.res");
	}

	/**
	 * Draws one tag without body and releases it.
	 */
	private static void _jspTag(WComponentTag tag) throws JspException
	{
		// Both calls sit inside the try so the tag is released even when doStartTag or doEndTag
		// throws; the return value of doStartTag is not read, as these tags are drawn without
		// body.
		try
		{
			tag.doStartTag();
			tag.doEndTag();
		}
		finally
		{
			// release() drops the tag's state before _jspReleaseTag, the counterpart of the
			// _jspGetTag that fetched it.
			tag.release();
			JspServletBase._jspReleaseTag(tag);
		}
	}

	/**
	 * Draws one label under parent with restype network; the $-prefixed text is passed on as it
	 * stands.
	 */
	private static void _jspWfLabel(String text, Tag parent, PageContext pageContext) throws JspException
	{
		WLabelTag tag = (WLabelTag) JspServletBase._jspGetTag(WLabelTag.class, pageContext, parent);
		tag.setRestype("network");
		tag.setText(text);
		_jspTag(tag);
	}

	/**
	 * tagClass must name a WComponentTag subclass, or the cast throws ClassCastException; a null
	 * cssclass, as the buttons pass, leaves the tag's own class untouched.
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
		// Buffer size -1 is JspWriter.DEFAULT_BUFFER with autoflush on, and the page joins a
		// session; the content type is set first so the writer opened here uses UTF-8.
		PageContext pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
		JspWriter out = pageContext.getOut();
		try
		{
			// The body tag has no parent because it is the outermost tag of the page.
			WBodyTag body = (WBodyTag) JspServletBase._jspGetTag(WBodyTag.class, pageContext, null);
			try
			{
				body.doStartTag();
				LWFormTag form = (LWFormTag) JspServletBase._jspGetTag(LWFormTag.class, pageContext, body);
				form.setId("54099");
				try
				{
					form.doStartTag();
					// Each label comes right before its input, so the call order is the order on
					// the page; the test finds 54005 by this id and sees it rendered as w54005_-1.
					_jspWfLabel("$dhcp_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "54001", "select", form, pageContext);
					_jspWfLabel("$ip_addr_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "54005", "text", form, pageContext);
					_jspWfLabel("$subnetmask_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "54006", "text", form, pageContext);
					_jspWfLabel("$gateway_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "54007", "text", form, pageContext);
					_jspWfLabel("$prim_dns_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "54008", "text", form, pageContext);
					_jspWfLabel("$sec_dns_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "54009", "text", form, pageContext);
					_jspWfLabel("$wlan_lan_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "54010", "select", form, pageContext);
					_jspWfLabel("$wlan_ssid_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "54014", "text", form, pageContext);
					_jspWfLabel("$wlan_channel_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "54015", "text", form, pageContext);
					_jspWfLabel("$wlan_encryption_label", form, pageContext);
					_jspWf(WComboBoxTag.class, "54016", "select", form, pageContext);
					_jspWfLabel("$wlan_key_label", form, pageContext);
					_jspWf(WTextFieldTag.class, "54025", "text", form, pageContext);
					// The two buttons are the start index plus 97 and 98 and get no css class.
					_jspWf(LWButtonTag.class, "54097", null, form, pageContext);
					_jspWf(LWButtonTag.class, "54098", null, form, pageContext);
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
			// Output already buffered is dropped so the error output does not follow a half-drawn
			// form; with a zero buffer size there is nothing to clear.
			if (out.getBufferSize() != 0)
				out.clearBuffer();
			pageContext.handlePageException(ex);
		}
		finally
		{
			// Flushes before releasing the page context, on success and after an error handled
			// above.
			out.flush();
			_jspxFactory.releasePageContext(pageContext);
		}
	}
}
