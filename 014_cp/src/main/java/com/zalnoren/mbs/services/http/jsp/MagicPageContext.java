/*
 * Holds one page request's servlet, request, response, optional session and JspMagicWriter;
 * initialize sets them and release drops them, so an instance can be used again after release.
 * Attributes live in four scopes: page attributes in a table of its own, the others in the
 * request, the session and the servlet context. The single-scope methods throw on an unknown
 * scope, and session scope throws when the page has no session. Lookups without a scope search
 * page, request, session and application in that order. forward and include go through the request
 * dispatcher after emptying or flushing the buffer.
 */
package com.zalnoren.mbs.services.http.jsp;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * The page context of a precompiled page: the four attribute scopes and a JspMagicWriter over the
 * response. No expression language.
 */
public class MagicPageContext extends PageContext {

    private Servlet servlet;
    private ServletRequest request;
    private ServletResponse response;
    private HttpSession session;
    private JspMagicWriter out;
    /**
     * Hashtable rejects null keys and values, which is why setAttribute removes instead of storing
     * null.
     */
    private final Hashtable pageAttributes = new Hashtable();

    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
            String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) {
        this.servlet = servlet;
        this.request = request;
        this.response = response;
        // Only a page that asks for a session and serves an HTTP request gets one, created if
        // needed; otherwise session stays null.
        if (needsSession && request instanceof HttpServletRequest) {
            session = ((HttpServletRequest) request).getSession(true);
        }
        // A new writer for each request, so the buffered text of one request never reaches the
        // next response.
        out = new JspMagicWriter(response, bufferSize, autoFlush);
        // Drops page attributes left over from an earlier use of this context.
        pageAttributes.clear();
    }

    public void release() {
        // Flushes what the page left in the buffer; an IOException here is dropped so that the
        // fields are still cleared.
        try {
            if (out != null) out.flush();
        } catch (IOException e) {
        }
        servlet = null;
        request = null;
        response = null;
        session = null;
        out = null;
        pageAttributes.clear();
    }

    public HttpSession getSession() {
        return session;
    }

    public Object getPage() {
        return servlet;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public Exception getException() {
        // The JSP exception attribute takes precedence over the servlet error attribute; a value
        // that is not an Exception, such as an Error, gives null.
        Object e = request.getAttribute(EXCEPTION);
        if (e == null) e = request.getAttribute("javax.servlet.error.exception");
        return e instanceof Exception ? (Exception) e : null;
    }

    public ServletConfig getServletConfig() {
        return servlet.getServletConfig();
    }

    public ServletContext getServletContext() {
        return getServletConfig().getServletContext();
    }

    public void forward(String relativeUrlPath) throws ServletException, IOException {
        // Buffered page output is dropped so the forwarded page writes the response; text that was
        // already flushed stays sent.
        out.clearBuffer();
        request.getRequestDispatcher(relativeUrlPath).forward(request, response);
    }

    public void include(String relativeUrlPath) throws ServletException, IOException {
        include(relativeUrlPath, true);
    }

    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        // Flushing first keeps the page's earlier output ahead of the included resource's output
        // in the response.
        if (flush) out.flush();
        request.getRequestDispatcher(relativeUrlPath).include(request, response);
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        handlePageException((Throwable) e);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException {
        // IO and servlet exceptions propagate unchanged; any other throwable is wrapped in a
        // ServletException.
        if (t instanceof IOException) throw (IOException) t;
        if (t instanceof ServletException) throw (ServletException) t;
        throw new ServletException(t);
    }

    // ---------------------------------------------------------------- attributes

    public void setAttribute(String name, Object value) {
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope) {
        // A null value means removal from that scope, in keeping with a null attribute counting as
        // absent.
        if (value == null) {
            removeAttribute(name, scope);
            return;
        }
        switch (scope) {
            case PAGE_SCOPE: pageAttributes.put(name, value); break;
            case REQUEST_SCOPE: request.setAttribute(name, value); break;
            case SESSION_SCOPE: session().setAttribute(name, value); break;
            case APPLICATION_SCOPE: getServletContext().setAttribute(name, value); break;
            default: throw new IllegalArgumentException("scope " + scope);
        }
    }

    private HttpSession session() {
        // Session scope on a page without a session throws rather than being silently ignored.
        if (session == null) throw new IllegalStateException("page has no session");
        return session;
    }

    public Object getAttribute(String name) {
        return getAttribute(name, PAGE_SCOPE);
    }

    public Object getAttribute(String name, int scope) {
        switch (scope) {
            case PAGE_SCOPE: return pageAttributes.get(name);
            case REQUEST_SCOPE: return request.getAttribute(name);
            case SESSION_SCOPE: return session().getAttribute(name);
            case APPLICATION_SCOPE: return getServletContext().getAttribute(name);
            default: throw new IllegalArgumentException("scope " + scope);
        }
    }

    public Object findAttribute(String name) {
        int scope = getAttributesScope(name);
        // getAttributesScope answers 0 when no scope holds the name, and the lookup then gives
        // null.
        return scope == 0 ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name) {
        pageAttributes.remove(name);
        // Removes the name from every scope; session and application are skipped when the page has
        // no session or no servlet config.
        request.removeAttribute(name);
        if (session != null) session.removeAttribute(name);
        if (servlet != null && servlet.getServletConfig() != null) getServletContext().removeAttribute(name);
    }

    public void removeAttribute(String name, int scope) {
        switch (scope) {
            case PAGE_SCOPE: pageAttributes.remove(name); break;
            case REQUEST_SCOPE: request.removeAttribute(name); break;
            case SESSION_SCOPE: session().removeAttribute(name); break;
            case APPLICATION_SCOPE: getServletContext().removeAttribute(name); break;
            default: throw new IllegalArgumentException("scope " + scope);
        }
    }

    public int getAttributesScope(String name) {
        // The order decides which value wins: a name held in both page and request scope is
        // reported as page scope.
        if (pageAttributes.get(name) != null) return PAGE_SCOPE;
        if (request.getAttribute(name) != null) return REQUEST_SCOPE;
        if (session != null && session.getAttribute(name) != null) return SESSION_SCOPE;
        if (servlet != null && servlet.getServletConfig() != null && getServletContext().getAttribute(name) != null) return APPLICATION_SCOPE;
        return 0;
    }

    public Enumeration getAttributeNamesInScope(int scope) {
        switch (scope) {
            case PAGE_SCOPE: return pageAttributes.keys();
            case REQUEST_SCOPE: return request.getAttributeNames();
            // Without a session an empty enumeration is returned instead of an exception.
            case SESSION_SCOPE: return session != null ? session.getAttributeNames() : Collections.enumeration(Collections.EMPTY_LIST);
            case APPLICATION_SCOPE: return getServletContext().getAttributeNames();
            default: throw new IllegalArgumentException("scope " + scope);
        }
    }

    public JspWriter getOut() {
        return out;
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return null;
    }

    public VariableResolver getVariableResolver() {
        return null;
    }

    public ELContext getELContext() {
        return null;
    }
}
