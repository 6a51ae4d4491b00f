/*
 * Renders the PIN settings page as UTF-8 HTML. _jspService writes fixed page segments with
 * _jspDecode and prints the text direction from LtrRtl. It then opens a WBodyTag, places an
 * LWFormTag with id 46099 inside it, and fills the form with labels, text fields, combo boxes and
 * buttons whose ids match components of PinCPWebApplication. Each static helper gets a tag for its
 * parent from JspServletBase._jspGetTag, sets the attributes, runs doStartTag and doEndTag, and
 * releases the tag and hands it back in finally. Tag classes are loaded by name on first use and
 * cached in static fields that the helpers share.
 */
package com.zennotec.cp.impl.app.web.pin.jsp;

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

import org.welnetra.services.wgui.full.WBodyTag;
import org.welnetra.services.wgui.full.WComboBoxTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;

//
//PIN
//
public class Pin extends JspBestPerformanceBase {
  
    public Pin() {
        // Set once at construction, so it is in place before _jspService serves any request.
        _jspSetResourceName("Pin.res");
    }
    
    /**
     * Shared by _jspWfLabel0 and _jspWfLabel4; null means not loaded yet, and the first call to
     * either fills it.
     */
    static Class wLabelTagClass = null;

    /**
     * Renders one label from a resource type and a text key, and returns doEndTag's result, which
     * _jspService checks for SKIP_PAGE. The finally block releases the tag even when doStartTag or
     * doEndTag throws.
     */
    public static int _jspWfLabel0(String restype, String text, Object parent, PageContext pageContext)
    throws JspException {
        WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag ((wLabelTagClass != null ? wLabelTagClass : (wLabelTagClass = loadClass("org.welnetra.services.wgui.full.WLabelTag"))),pageContext, parent);
        _jspLabel.setRestype(restype);
        _jspLabel.setText(text);
        try {
            _jspLabel.doStartTag();
            return _jspLabel.doEndTag();
        }
        finally {
            if ( _jspLabel != null) {
                _jspLabel.release();
                JspServletBase._jspReleaseTag(_jspLabel);
            }
        }
    }

    /**
     * Shared by _jspWfText1 and _jspWfText5.
     */
    static Class wTextFieldTagClass = null;

    /**
     * Text field with an id and CSS class. It is used for 46001 and 46005, the default volume and
     * PIN fields, which sit at startIndex + 1 and + 5 when startIndex is 46000.
     */
    public static int _jspWfText1(String id, String cssclass, Object parent, PageContext pageContext)
    throws JspException {
        WTextFieldTag _jspText = (WTextFieldTag) JspServletBase._jspGetTag ((wTextFieldTagClass != null ? wTextFieldTagClass : (wTextFieldTagClass = loadClass("org.welnetra.services.wgui.full.WTextFieldTag"))),pageContext, parent);
        _jspText.setId(id);
        _jspText.setCssclass(cssclass);
        try {
            _jspText.doStartTag();
            return _jspText.doEndTag();
        }
        finally {
            if ( _jspText != null) {
                _jspText.release();
                JspServletBase._jspReleaseTag(_jspText);
            }
        }
    }

    static Class wComboBoxTagClass = null;

    /**
     * Combo box with an id and CSS class, used for 46002 (ring tone) and 46003 (level list).
     */
    public static int _jspWfCombobox2(String id, String cssclass, Object parent, PageContext pageContext)
    throws JspException {
        WComboBoxTag _jspCombobox = (WComboBoxTag) JspServletBase._jspGetTag ((wComboBoxTagClass != null ? wComboBoxTagClass : (wComboBoxTagClass = loadClass("org.welnetra.services.wgui.full.WComboBoxTag"))),pageContext, parent);
        _jspCombobox.setId(id);
        _jspCombobox.setCssclass(cssclass);
        try {
            _jspCombobox.doStartTag();
            return _jspCombobox.doEndTag();
        }
        finally {
            if ( _jspCombobox != null) {
                _jspCombobox.release();
                JspServletBase._jspReleaseTag(_jspCombobox);
            }
        }
    }

    static Class lwButtonTagClass = null;

    /**
     * Button with only an id; no class or style is set.
     */
    public static int _jspWflwButton3(String id, Object parent, PageContext pageContext)
    throws JspException {
        LWButtonTag _jspButton = (LWButtonTag) JspServletBase._jspGetTag ((lwButtonTagClass != null ? lwButtonTagClass : (lwButtonTagClass = loadClass("org.welnetra.services.wgui.full.lw.LWButtonTag"))),pageContext, parent);
        _jspButton.setId(id);
        try {
            _jspButton.doStartTag();
            return _jspButton.doEndTag();
        }
        finally {
            if ( _jspButton != null) {
                _jspButton.release();
                JspServletBase._jspReleaseTag(_jspButton);
            }
        }
    }

    /**
     * Label with an inline style added, used for the name label with a 6px top margin.
     */
    public static int _jspWfLabel4(String restype, String style, String text, Object parent, PageContext pageContext)
    throws JspException {
        WLabelTag _jspLabel = (WLabelTag) JspServletBase._jspGetTag ((wLabelTagClass != null ? wLabelTagClass : (wLabelTagClass = loadClass("org.welnetra.services.wgui.full.WLabelTag"))),pageContext, parent);
        _jspLabel.setRestype(restype);
        _jspLabel.setStyle(style);
        _jspLabel.setText(text);
        try {
            _jspLabel.doStartTag();
            return _jspLabel.doEndTag();
        }
        finally {
            if ( _jspLabel != null) {
                _jspLabel.release();
                JspServletBase._jspReleaseTag(_jspLabel);
            }
        }
    }

    /**
     * Text field with an inline style added, used for the name field 46004.
     */
    public static int _jspWfText5(String id, String cssclass, String style, Object parent, PageContext pageContext)
    throws JspException {
        WTextFieldTag _jspText = (WTextFieldTag) JspServletBase._jspGetTag ((wTextFieldTagClass != null ? wTextFieldTagClass : (wTextFieldTagClass = loadClass("org.welnetra.services.wgui.full.WTextFieldTag"))),pageContext, parent);
        _jspText.setId(id);
        _jspText.setCssclass(cssclass);
        _jspText.setStyle(style);
        try {
            _jspText.doStartTag();
            return _jspText.doEndTag();
        }
        finally {
            if ( _jspText != null) {
                _jspText.release();
                JspServletBase._jspReleaseTag(_jspText);
            }
        }
    }

    /**
     * Loaded on the first request; the body tag wraps the whole form.
     */
    static Class wBodyTagClass = null;

    /**
     * Loaded on the first request; the form tag is the parent of every field, label and button.
     */
    static Class lwFormTagClass = null;

    /**
     * Either renders the whole page or stops early when any tag's doEndTag returns SKIP_PAGE.
     * Exceptions go to the page context, and the writer and page context are cleaned up on every
     * exit path.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        JspWriter out=null;
        Object page = this;
        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=UTF-8");
            // No error page URL, a session is required, the buffer size is the default (-1) and
            // auto-flush is on.
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, -1, true);
            out = pageContext.getOut();
            // _jspDecode needs the writer to be a JspMagicWriter. Any other writer raises a
            // ClassCastException, which the Exception handler below catches.
            final JspMagicWriter _jspWriter = (JspMagicWriter)(Object)out;
            // The _jspDecode ranges are consecutive (0 to 2, 2 to 4, and on up to 114 to 116), so
            // the fixed segments are written in order with the dynamic output between them.
            _jspDecode (0, 2, _jspWriter);
            _jspDecode (2, 4, _jspWriter);
            _jspDecode (4, 10, _jspWriter);
            out.print(LtrRtl.getDirection());
            _jspDecode (10, 12, _jspWriter);
            WBodyTag _jspxWfBody_0 = null;

            // The body tag has no parent and becomes the parent of the form.
            _jspxWfBody_0 = (WBodyTag) JspServletBase._jspGetTag ((wBodyTagClass != null ? wBodyTagClass : (wBodyTagClass = loadClass("org.welnetra.services.wgui.full.WBodyTag"))),pageContext, null);

            try {
                int _jspxEvalWfBody_0 = _jspxWfBody_0.doStartTag();
                // The body is rendered only for EVAL_BODY_INCLUDE. SKIP_BODY and any other result
                // go straight to doEndTag.
                if (_jspxEvalWfBody_0 != Tag.SKIP_BODY && _jspxEvalWfBody_0 == Tag.EVAL_BODY_INCLUDE) {
                    do {
                        _jspDecode (12, 14, _jspWriter);
                        LWFormTag _jspxWflwForm_1 = null;

                        _jspxWflwForm_1 = (LWFormTag) JspServletBase._jspGetTag ((lwFormTagClass != null ? lwFormTagClass : (lwFormTagClass = loadClass("org.welnetra.services.wgui.full.lw.LWFormTag"))),pageContext, _jspxWfBody_0);
                        _jspxWflwForm_1.setId("46099");

                        try {
                            int _jspxEvalWflwForm_1 = _jspxWflwForm_1.doStartTag();
                            if (_jspxEvalWflwForm_1 != Tag.SKIP_BODY && _jspxEvalWflwForm_1 == Tag.EVAL_BODY_INCLUDE) {
                                do {
                                    _jspDecode (14, 20, _jspWriter);
                                    // Every element returns from _jspService on SKIP_PAGE, and the
                                    // enclosing finally blocks still release the form and body
                                    // tags.
                                    if (_jspWfLabel0 ("pin", "$default_volume", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (20, 22, _jspWriter);
                                    if (_jspWfText1 ("46001","text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (22, 28, _jspWriter);
                                    if (_jspWfLabel0 ("pin", "$ringtone", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (28, 30, _jspWriter);
                                    if (_jspWfCombobox2 ("46002","select", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (30, 36, _jspWriter);
                                    if (_jspWfLabel0 ("pin", "$level_list", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (36, 40, _jspWriter);
                                    if (_jspWfCombobox2 ("46003","select", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (40, 52, _jspWriter);
                                    // 46095 and 46096 are the add and remove buttons at startIndex
                                    // + 95 and + 96.
                                    if (_jspWflwButton3 ("46095", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (52, 64, _jspWriter);
                                    if (_jspWflwButton3 ("46096", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (64, 70, _jspWriter);
                                    if (_jspWfLabel4 ("pin", "margin-top: 6px;","$name", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (70, 72, _jspWriter);
                                    if (_jspWfText5 ("46004","text", "margin-top: 6px;", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (72, 78, _jspWriter);
                                    if (_jspWfLabel0 ("pin", "$pin", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (78, 80, _jspWriter);
                                    if (_jspWfText1 ("46005","text", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (80, 104, _jspWriter);
                                    if (_jspWflwButton3 ("46097", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (104, 110, _jspWriter);
                                    if (_jspWflwButton3 ("46098", _jspxWflwForm_1, pageContext) == Tag.SKIP_PAGE) return;
                                    _jspDecode (110, 112, _jspWriter);
                                    // The form body repeats for as long as doAfterBody returns
                                    // EVAL_BODY_AGAIN.
                                    int evalDoAfterBody = _jspxWflwForm_1.doAfterBody();
                                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
                                } while (true);
                            }
                            // The page also ends here if the form's doEndTag returns SKIP_PAGE.
                            if (_jspxWflwForm_1.doEndTag() == Tag.SKIP_PAGE) return;
                        }
                        finally {
                            if ( _jspxWflwForm_1 != null) {
                                _jspxWflwForm_1.release();
                                JspServletBase._jspReleaseTag(_jspxWflwForm_1);
                            }
                        }
                        _jspDecode (112, 114, _jspWriter);
                        // The same repeat rule applies to the body tag, so each pass also renders
                        // the form again.
                        int evalDoAfterBody = _jspxWfBody_0.doAfterBody();
                        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN) break;
                    } while (true);
                }
                if (_jspxWfBody_0.doEndTag() == Tag.SKIP_PAGE) return;
            }
            finally {
                if ( _jspxWfBody_0 != null) {
                    _jspxWfBody_0.release();
                    JspServletBase._jspReleaseTag(_jspxWfBody_0);
                }
            }
            // The closing segment is written only after the body tag has been released.
            _jspDecode (114, 116, _jspWriter);
        } catch (Exception ex) {
            // Any partly rendered output still in the buffer is discarded before the page context
            // handles the exception; without a page context, the exception is wrapped and
            // rethrown.
            if (out != null && out.getBufferSize() != 0) out.clearBuffer();
            if (pageContext != null) pageContext.handlePageException(ex);
            else throw new ServletException(ex);
        } catch (Throwable t) {
            // Errors that are not Exceptions, such as the NoClassDefFoundError from loadClass, end
            // up here wrapped in a ServletException.
            throw new ServletException(t);
        } finally {
            // The writer is flushed and the page context returned to the factory on every exit
            // path, including the early SKIP_PAGE returns.
            if (out != null) out.flush();
            if (_jspxFactory != null && pageContext!=null) _jspxFactory.releasePageContext(pageContext);
        }
    }
  
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the cache
     * expressions in the helpers need no try block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
