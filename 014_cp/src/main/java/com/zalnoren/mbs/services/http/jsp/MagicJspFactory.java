/*
 * Hands out MagicPageContext objects: each getPageContext call makes and initializes a new one,
 * and releasePageContext releases it, which flushes its buffered output. Expression language is
 * not offered, so the application context is null.
 */
package com.zalnoren.mbs.services.http.jsp;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The JspFactory of the precompiled pages: page contexts that write through a JspMagicWriter.
 */
public class MagicJspFactory extends JspFactory {

    public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
            String errorPageURL, boolean needsSession, int buffer, boolean autoflush) {
        MagicPageContext pc = new MagicPageContext();
        try {
            // Any failure of initialize reaches the caller as an IllegalStateException that
            // carries only the exception's text.
            pc.initialize(servlet, request, response, errorPageURL, needsSession, buffer, autoflush);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        return pc;
    }

    public void releasePageContext(PageContext pc) {
        // Null is ignored; release flushes the writer and drops the request, response, session and
        // page attributes.
        if (pc != null) pc.release();
    }

    public JspEngineInfo getEngineInfo() {
        return new JspEngineInfo() {
            public String getSpecificationVersion() {
                return "2.1";
            }
        };
    }

    public JspApplicationContext getJspApplicationContext(ServletContext context) {
        return null;
    }
}
