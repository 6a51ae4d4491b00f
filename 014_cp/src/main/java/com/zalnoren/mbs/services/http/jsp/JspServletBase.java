package com.zalnoren.mbs.services.http.jsp;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base of the precompiled pages: a servlet whose service runs _jspService, with a pool of tag
 * handlers. It installs this runtime's JspFactory, whose page contexts write through a
 * {@link JspMagicWriter}.
 */
public abstract class JspServletBase extends HttpServlet implements HttpJspPage {

    static {
        if (!(JspFactory.getDefaultFactory() instanceof MagicJspFactory)) {
            JspFactory.setDefaultFactory(new MagicJspFactory());
        }
    }

    /** Free tag handlers by class. */
    private static final Hashtable tagPool = new Hashtable();

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        jspInit();
    }

    public void destroy() {
        jspDestroy();
        super.destroy();
    }

    public void jspInit() {
    }

    public void jspDestroy() {
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        _jspService(request, response);
    }

    public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;

    /**
     * Takes a tag handler of the class from the pool (or creates one) and gives it the page
     * context and its parent tag.
     */
    public static Tag _jspGetTag(Class tagClass, PageContext pageContext, Object parent) {
        Tag tag = null;
        Vector free = (Vector) tagPool.get(tagClass);
        if (free != null) {
            synchronized (free) {
                if (!free.isEmpty()) {
                    tag = (Tag) free.remove(free.size() - 1);
                }
            }
        }
        if (tag == null) {
            try {
                tag = (Tag) tagClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create tag " + tagClass.getName() + ": " + e);
            }
        }
        tag.setPageContext(pageContext);
        tag.setParent((Tag) parent);
        return tag;
    }

    /**
     * Returns a released tag handler to the pool.
     */
    public static void _jspReleaseTag(Tag tag) {
        Vector free;
        synchronized (tagPool) {
            free = (Vector) tagPool.get(tag.getClass());
            if (free == null) {
                free = new Vector();
                tagPool.put(tag.getClass(), free);
            }
        }
        free.addElement(tag);
    }
}
