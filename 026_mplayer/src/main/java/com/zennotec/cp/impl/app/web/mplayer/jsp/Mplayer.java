/*
 * Renders a settings page for one HTTP request through a servlet-style service method. _jspService
 * gets a page context and a JspMagicWriter, writes template spans with _jspDecode in rising index
 * order, and nests a WBodyTag around an LWFormTag. The form's body places labels, combo boxes,
 * text fields, check boxes and buttons through five static helpers. Each helper gets a tag
 * instance from _jspGetTag, using a tag class that loadClass caches in a static field, sets its
 * attributes, runs doStartTag and doEndTag, and releases the tag in a finally block. A SKIP_PAGE
 * result from any tag ends the request early, and the nested finally blocks still release the
 * tags, flush the output and release the page context.
 */
package com.zennotec.cp.impl.app.web.mplayer.jsp;

import com.zennotec.cp.app.web.LtrRtl;
import com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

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
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.full.WLabelTag;
import org.welnetra.services.wgui.full.WTextFieldTag;
import org.welnetra.services.wgui.full.lw.LWButtonTag;
import org.welnetra.services.wgui.full.lw.LWFormTag;


/** 
 * This class is an implementation of a JavaServer Page.
 */
 
public class Mplayer extends JspBestPerformanceBase{

    /**
     * Registers the resource name "Mplayer.res" with the base class when the page object is built,
     * so it is set before any request reaches _jspService.
     */
    public Mplayer() {
        super();
        _jspSetResourceName("Mplayer.res"); 
    }
    
    /**
     * Renders one WLabelTag under parent with the given restype and text, and returns its doEndTag
     * result, which _jspService compares against SKIP_PAGE. The doStartTag result is discarded, so
     * no label body is evaluated here. The first call loads the tag class by name, and later calls
     * reuse classWLabelTag.
     */
    public static int _jspWfLabel0(String restype, String text , Object parent, PageContext pageContext) throws JspException{
        WLabelTag _jspx_th_mbs_wgui__xx_wlabel = (WLabelTag)_jspGetTag(classWLabelTag == null ? classWLabelTag = loadClass("org.welnetra.services.wgui.full.WLabelTag") : classWLabelTag, pageContext, parent);
        _jspx_th_mbs_wgui__xx_wlabel.setRestype(restype);
        _jspx_th_mbs_wgui__xx_wlabel.setText(text);
        try {
        _jspx_th_mbs_wgui__xx_wlabel.doStartTag();
        return  _jspx_th_mbs_wgui__xx_wlabel.doEndTag();
        } finally {
            // release() runs before _jspReleaseTag so the tag's state is cleared before the
            // instance goes back to the base class, and this also happens when doStartTag or
            // doEndTag throws.
            if (_jspx_th_mbs_wgui__xx_wlabel != null) {
                _jspx_th_mbs_wgui__xx_wlabel.release();
                _jspReleaseTag(_jspx_th_mbs_wgui__xx_wlabel);
            }
        }
    }
    
    /**
     * Follows the same steps as the label helper for a WComboBoxTag but sets only id and cssclass.
     * _jspService passes "select" as the class and a separate id for each field, for example
     * "48026" for the first favourite path.
     */
    public static int _jspWfCombobox1(String id, String cssclass , Object parent, PageContext pageContext) throws JspException{
        WComboBoxTag _jspx_th_mbs_wgui__xx_wcombobox = (WComboBoxTag)_jspGetTag(classWComboBoxTag == null ? classWComboBoxTag = loadClass("org.welnetra.services.wgui.full.WComboBoxTag") : classWComboBoxTag, pageContext, parent);
        _jspx_th_mbs_wgui__xx_wcombobox.setId(id);
        _jspx_th_mbs_wgui__xx_wcombobox.setCssclass(cssclass);    
        try {
        _jspx_th_mbs_wgui__xx_wcombobox.doStartTag();
        return _jspx_th_mbs_wgui__xx_wcombobox.doEndTag();
        } finally {
            if (_jspx_th_mbs_wgui__xx_wcombobox != null) {
                _jspx_th_mbs_wgui__xx_wcombobox.release();
                _jspReleaseTag(_jspx_th_mbs_wgui__xx_wcombobox);
            }
        }
    }
    
    /**
     * Follows the same steps as the label helper for a WTextFieldTag with id and cssclass. Its
     * doEndTag result is the only value the caller checks.
     */
    public static int _jspWfText2(String id, String cssclass , Object parent, PageContext pageContext) throws JspException{
        WTextFieldTag _jspx_th_mbs_wgui__xx_wtextfield = (WTextFieldTag)_jspGetTag(classWTextFieldTag == null ? classWTextFieldTag = loadClass("org.welnetra.services.wgui.full.WTextFieldTag") : classWTextFieldTag, pageContext, parent);
        _jspx_th_mbs_wgui__xx_wtextfield.setId(id);
        _jspx_th_mbs_wgui__xx_wtextfield.setCssclass(cssclass);
        try {
        _jspx_th_mbs_wgui__xx_wtextfield.doStartTag();
        return _jspx_th_mbs_wgui__xx_wtextfield.doEndTag();
        } finally {
            if (_jspx_th_mbs_wgui__xx_wtextfield != null) {
                _jspx_th_mbs_wgui__xx_wtextfield.release();
                _jspReleaseTag(_jspx_th_mbs_wgui__xx_wtextfield);
            }
        }
    }
    
    /**
     * Sets three attributes (id, text, cssclass) on a WCheckBoxTag before the start and end calls.
     * The caller passes "radio" as the class for both check boxes it renders.
     */
    public static int _jspWfCheckbox3(String id,String text, String cssclass , Object parent, PageContext pageContext) throws JspException{
        WCheckBoxTag _jspx_th_mbs_wgui__xx_wcheckbox = (WCheckBoxTag)_jspGetTag(classWCheckBoxTag == null ? classWCheckBoxTag = loadClass("org.welnetra.services.wgui.full.WCheckBoxTag") : classWCheckBoxTag, pageContext, parent);
        _jspx_th_mbs_wgui__xx_wcheckbox.setId(id);
        _jspx_th_mbs_wgui__xx_wcheckbox.setText(text);
        _jspx_th_mbs_wgui__xx_wcheckbox.setCssclass(cssclass);
        try {
        _jspx_th_mbs_wgui__xx_wcheckbox.doStartTag();
        return _jspx_th_mbs_wgui__xx_wcheckbox.doEndTag();
        } finally {
            if (_jspx_th_mbs_wgui__xx_wcheckbox != null) {
                _jspx_th_mbs_wgui__xx_wcheckbox.release();
                _jspReleaseTag(_jspx_th_mbs_wgui__xx_wcheckbox);
            }
        }
    }    
    
    
    /**
     * Renders an LWButtonTag with only an id set. Its start and end calls go through a WLabelTag
     * cast of the same object, so the handler must be assignable to WLabelTag; otherwise a
     * ClassCastException reaches the catch in _jspService.
     */
    public static int _jspWflwButton4(String id, Object parent, PageContext pageContext) throws JspException{
        LWButtonTag _jspx_th_mbs_wgui__xx_lw_bbutton = (LWButtonTag)_jspGetTag(classLWButtonTag == null ? classLWButtonTag = loadClass("org.welnetra.services.wgui.full.lw.LWButtonTag") : classLWButtonTag, pageContext, parent);
        _jspx_th_mbs_wgui__xx_lw_bbutton.setId(id);
        try {
            ((WLabelTag)_jspx_th_mbs_wgui__xx_lw_bbutton).doStartTag();
            return ((WLabelTag)_jspx_th_mbs_wgui__xx_lw_bbutton).doEndTag();
        } finally {
            if (_jspx_th_mbs_wgui__xx_lw_bbutton != null) {
                _jspx_th_mbs_wgui__xx_lw_bbutton.release();
                _jspReleaseTag(_jspx_th_mbs_wgui__xx_lw_bbutton);
            }
        }
    }

    /**
     * Writes the whole response. Each _jspDecode call starts at the previous call's end index,
     * from 0 through 176, so template output and tag output interleave in exactly this order.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {
        // These are declared outside the try so the catch and finally blocks can tell whether the
        // factory, page context and writer were actually obtained.
        JspFactory factory = null;
        PageContext pageContext = null;
        Object page = this;
        JspWriter out = null;
        
        try {
                
        factory = JspFactory.getDefaultFactory();
        // The content type is set before the page context and its writer are created, because the
        // servlet API applies a charset only to a writer obtained after it is set.
        response.setContentType("text/html;charset=UTF-8");
        // The arguments request a session (true), the default buffer size (-1) and auto-flush
        // (true).
        pageContext = factory.getPageContext(this, request, response, "", true, -1, true);
        out = pageContext.getOut();

        // The page writer must be a JspMagicWriter for _jspDecode. Any other writer fails this
        // cast, and the catch below handles it like any other exception.
        JspMagicWriter jspout = (JspMagicWriter)out;
        _jspDecode(0,2, jspout);
        _jspDecode(2,4, jspout);
        _jspDecode(4,10, jspout);
        
        // Inserts the value from LtrRtl.getDirection() between two decoded spans, so the text
        // direction is resolved when the request runs rather than fixed in the template.
        out.print(LtrRtl.getDirection());
        
        _jspDecode(10,12, jspout);

        // The body tag is the outermost tag, so it is fetched with a null parent. The form takes
        // the body as its parent, and every field helper takes the form.
        WBodyTag _jspx_th_mbs_wgui_wwbody = null;
        _jspx_th_mbs_wgui_wwbody = (WBodyTag)
         _jspGetTag(classWBodyTag == null ? classWBodyTag = loadClass("org.welnetra.services.wgui.full.WBodyTag") : classWBodyTag, pageContext, null);
        
        try {
        int _jspx_eval_mbs_wgui_wwbody = _jspx_th_mbs_wgui_wwbody.doStartTag();
        
        // The body is written only when doStartTag returns EVAL_BODY_INCLUDE. Any other result,
        // such as SKIP_BODY, goes straight to doEndTag.
        if (_jspx_eval_mbs_wgui_wwbody == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        do {
            _jspDecode(12,14, jspout);
        
            LWFormTag _jspx_th_mbs_wgui__xx_lw_bform = null;
            _jspx_th_mbs_wgui__xx_lw_bform = (LWFormTag)
            _jspGetTag(classLWFormTag == null ? classLWFormTag = loadClass("org.welnetra.services.wgui.full.lw.LWFormTag") : classLWFormTag, pageContext, _jspx_th_mbs_wgui_wwbody);
            ((WComponentTag)_jspx_th_mbs_wgui__xx_lw_bform).setId("48099");
                
            try {
            // The form tag follows the same start, body loop and end sequence as the body tag, one
            // level deeper, inside its own try so it is released before the body tag.
            int _jspx_eval_mbs_wgui_lw_bform = ((WFormTag)_jspx_th_mbs_wgui__xx_lw_bform).doStartTag();
                    
            if (_jspx_eval_mbs_wgui_lw_bform == javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            do {
                _jspDecode(14,20, jspout);
                // Every field follows this pattern: a helper renders one tag under the form, and a
                // SKIP_PAGE result returns at once. That return passes through the form and body
                // finally blocks, which release both tags, and then the outer finally flushes and
                // releases the page context.
                if(_jspWfLabel0("mplayer","$favorite_path_1",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(20,22, jspout);
                // Five favourite slots repeat the same group of four tags (label, combo box,
                // label, text field). Combo ids 48026 to 48030 and text ids 48005 to 48009 pair up
                // by position.
                if(_jspWfCombobox1("48026","select",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(22,28, jspout);
                if(_jspWfLabel0("mplayer","$favorite1_label",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(28,30, jspout);
                if(_jspWfText2("48005","text",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(30,36, jspout);
                if(_jspWfLabel0("mplayer","$favorite_path_2",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(36,38, jspout);
                if(_jspWfCombobox1("48027","select",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(38,44, jspout);
                if(_jspWfLabel0("mplayer","$favorite2_label",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(44,46, jspout);
                if(_jspWfText2("48006","text",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(46,52, jspout);
                if(_jspWfLabel0("mplayer","$favorite_path_3",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(52,54, jspout);
                if(_jspWfCombobox1("48028","select",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(54,60, jspout);
                if(_jspWfLabel0("mplayer","$favorite3_label",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(60,62, jspout);
                if(_jspWfText2("48007","text",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(62,68, jspout);
                if(_jspWfLabel0("mplayer","$favorite_path_4",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(68,70, jspout);
                if(_jspWfCombobox1("48029","select",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(70,76, jspout);
                if(_jspWfLabel0("mplayer","$favorite4_label",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(76,78, jspout);
                if(_jspWfText2("48008","text",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(78,84, jspout);
                if(_jspWfLabel0("mplayer","$favorite_path_5",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(84,86, jspout);
                if(_jspWfCombobox1("48030","select",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(86,92, jspout);
                if(_jspWfLabel0("mplayer","$favorite5_label",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(92,94, jspout);
                if(_jspWfText2("48009","text",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(94,100, jspout);
                // After the favourites come four more groups, each a label followed by one
                // control: a combo box, two check boxes, a text field and another combo box. Each
                // label key is passed as the text argument.
                if(_jspWfLabel0("mplayer","$out_dev_label",_jspx_th_mbs_wgui__xx_lw_bform, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(100,102, jspout);
                if(_jspWfCombobox1("48001","select",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(102,108, jspout);
                if(_jspWfLabel0("mplayer","$activate_pin_on_top_label",_jspx_th_mbs_wgui__xx_lw_bform, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(108,114, jspout);
                if(_jspWfCheckbox3("48012","","radio",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(114,120, jspout);
                if(_jspWfLabel0("mplayer","$activate_screen_saver", _jspx_th_mbs_wgui__xx_lw_bform, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(120,126, jspout);
                if(_jspWfCheckbox3("48013","","radio",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(126,132, jspout);
                if(_jspWfLabel0("mplayer","$default_vol_label",_jspx_th_mbs_wgui__xx_lw_bform, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(132,134, jspout);
                if(_jspWfText2("48089","text",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(134,140, jspout);
                if(_jspWfLabel0("mplayer","$user_level_label",_jspx_th_mbs_wgui__xx_lw_bform, pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(140,142, jspout);
                if(_jspWfCombobox1("48011","select",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(142,164, jspout);
                // Two buttons close the form, with ids 48097 and 48098, separated by a longer
                // template span.
                if(_jspWflwButton4("48097",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(164,170, jspout);
                if(_jspWflwButton4("48098",_jspx_th_mbs_wgui__xx_lw_bform,pageContext) == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                    return;
                _jspDecode(170,172, jspout);
                  // doAfterBody decides whether the form body runs again. Only EVAL_BODY_AGAIN
                  // repeats it, and each repeat emits every field and span above once more.
                  int evalDoAfterBody = _jspx_th_mbs_wgui__xx_lw_bform.doAfterBody();
                  
                  if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
            }
            // The form's doEndTag can still end the page. In that case the body tag's finally also
            // runs, so both tags are released.
            if (((WFormTag)_jspx_th_mbs_wgui__xx_lw_bform).doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
               return;
            }
            } finally {
                // Releasing the form here, before the span after it, keeps the form's release
                // ahead of the body tag's release in every path.
                if (_jspx_th_mbs_wgui__xx_lw_bform != null) {
                    _jspx_th_mbs_wgui__xx_lw_bform.release();
                    _jspReleaseTag(_jspx_th_mbs_wgui__xx_lw_bform);
                }
            }
            // This span is written after the form has closed and before the body asks whether to
            // repeat.
            _jspDecode(172,174, jspout);
        
                    // The body loop works like the form loop: each EVAL_BODY_AGAIN repeats the
                    // decoded span, the whole form and the closing span.
                    int evalDoAfterBody = _jspx_th_mbs_wgui_wwbody.doAfterBody();
                  
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                        break;
                } while (true);
            }
        // A SKIP_PAGE result from the body's doEndTag skips the final template span, but the outer
        // finally still flushes the output.
        if (_jspx_th_mbs_wgui_wwbody.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
           return;
        }        
        } finally {
            if (_jspx_th_mbs_wgui_wwbody != null) {
                _jspx_th_mbs_wgui_wwbody.release();
                _jspReleaseTag(_jspx_th_mbs_wgui_wwbody);
            }
        }
        // The final span is written only when no tag has ended the page early.
        _jspDecode(174,176, jspout);
        
    
        } catch (Exception ex) {
            // Output that is buffered but not yet sent is cleared, so the error handling does not
            // append to a half-written page.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // With a page context, the exception goes to the page context's error handling. If the
            // failure came before the context existed, it is rethrown wrapped in a
            // ServletException.
            if (pageContext != null)
                pageContext.handlePageException(ex);
            else
                throw new ServletException(ex);
        } catch (Throwable t) {
           // Throwables that are not Exceptions skip the buffer clearing and are wrapped directly.
           // One example is the NoClassDefFoundError that loadClass throws when a tag class is
           // missing.
           throw new ServletException(t);
        } finally {
        // Flushing in finally sends the output after normal completion, after an early SKIP_PAGE
        // return and after error handling. It comes before the page context is released.
        if (out != null) {
            out.flush();
        }
        // The page context goes back to the same factory that created it, and only when both were
        // obtained.
        if (factory != null && pageContext != null) {
            factory.releasePageContext(pageContext);
        }
        }
    }
    
    /**
     * Tag classes are cached on first use. Each field stays null until the first helper or
     * _jspService call that needs it, and it is then shared by all requests through the static
     * field.
     */
    static Class classWLabelTag;
    static Class classWComboBoxTag;
    static Class classWTextFieldTag;
    static Class classWCheckBoxTag;
    static Class classLWButtonTag;
    static Class classWBodyTag;
    static Class classLWFormTag;
    
    /**
     * Resolves a tag class by name and turns ClassNotFoundException into a NoClassDefFoundError
     * with the same message. Because that is an Error, it reaches the Throwable branch in
     * _jspService rather than the page's exception handling.
     */
    static Class loadClass(String className){
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
