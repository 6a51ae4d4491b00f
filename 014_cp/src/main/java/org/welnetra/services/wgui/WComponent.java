package org.welnetra.services.wgui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the server-side web widgets. A widget is registered by (component id, instance id), so
 * that the page tags and the event servlet find it. Its state has a shared value, seen by every
 * session, and per-session values that override it for one session (keyed by session id). Each
 * change sets a bit of the change mask and queues the widget, so that the changes can be sent to
 * the pages that show it (see {@link #takeChanged()} and {@link #getUpdateScript(String)}). A null
 * session id in a setter means the shared value.
 */
public abstract class WComponent {

    public static final long CHANGE_ENABLED  = 0x1L;
    public static final long CHANGE_CSS      = 0x2L;
    public static final long CHANGE_VALUE    = 0x4L;
    public static final long CHANGE_TEXT     = 0x8L;
    public static final long CHANGE_SELECTED = 0x10L;
    public static final long CHANGE_FOCUS    = 0x20L;
    public static final long CHANGE_OPTIONS  = 0x800000L;

    /** The registry of all widgets: "componentId:instanceId" to widget. */
    private static final Hashtable registry = new Hashtable();

    /** Widgets changed since the last takeChanged. */
    private static final Vector changed = new Vector();

    private final int componentId;
    private final String instanceId;

    private boolean enabled = true;
    private final Hashtable sessionEnabled = new Hashtable();
    private String cssClass = null;
    private final Hashtable sessionCssClass = new Hashtable();
    private String onmouseclick = null;
    private String tabindex = null;
    private boolean channelSupport = true;
    private long changeMask = 0L;
    /** The change mask as the last takeChanged handed it over, for the update script. */
    private long takenMask = 0L;
    private final Vector pageAliases = new Vector(2);

    /** The class and style the page tag gave, used when the widget has no class of its own. */
    private String tagCssClass = null;
    private String tagStyle = null;

    /** The widget this one is drawn in (an option in its combo box), or null. */
    protected WComponent parent = null;

    public WComponent(int componentId, String instanceId) {
        this.componentId = componentId;
        this.instanceId = instanceId;
        registry.put(key(componentId, instanceId), this);
    }

    private static String key(int componentId, String instanceId) {
        return componentId + ":" + instanceId;
    }

    /**
     * @return the widget registered under the ids, or null
     */
    public static WComponent getComponent(int componentId, String instanceId) {
        return (WComponent) registry.get(key(componentId, instanceId));
    }

    public int getComponentId() {
        return componentId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Removes the widget from the registry and drops its session values.
     */
    public void release() {
        String k = key(componentId, instanceId);
        if (registry.get(k) == this) {
            registry.remove(k);
        }
        changed.removeElement(this);
        sessionEnabled.clear();
        sessionCssClass.clear();
        pageAliases.removeAllElements();
    }

    // ---------------------------------------------------------------- enabled

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        changed(CHANGE_ENABLED);
    }

    public void setEnabled(boolean enabled, String sessionId) {
        if (sessionId == null) {
            setEnabled(enabled);
            return;
        }
        sessionEnabled.put(sessionId, Boolean.valueOf(enabled));
        changed(CHANGE_ENABLED);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the session's own enabled state, else the shared one
     */
    public boolean isEnabled(String sessionId) {
        Boolean b = sessionId == null ? null : (Boolean) sessionEnabled.get(sessionId);
        return b != null ? b.booleanValue() : enabled;
    }

    /**
     * @return true when the session has its own enabled state
     */
    public boolean checkEnabled(String sessionId) {
        return sessionId != null && sessionEnabled.containsKey(sessionId);
    }

    public void removeEnabledSessionValues() {
        if (!sessionEnabled.isEmpty()) {
            sessionEnabled.clear();
            changed(CHANGE_ENABLED);
        }
    }

    // ---------------------------------------------------------------- css

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
        changed(CHANGE_CSS);
    }

    public void setCssClass(String cssClass, String sessionId) {
        if (sessionId == null) {
            setCssClass(cssClass);
            return;
        }
        sessionCssClass.put(sessionId, cssClass);
        changed(CHANGE_CSS);
    }

    public void removeCssClassSessionValues() {
        if (!sessionCssClass.isEmpty()) {
            sessionCssClass.clear();
            changed(CHANGE_CSS);
        }
    }

    /**
     * @return the session's class, else the widget's class, else the class the tag gave
     */
    public String getCssClass(String sessionId) {
        String css = sessionId == null ? null : (String) sessionCssClass.get(sessionId);
        if (css == null) css = cssClass;
        if (css == null) css = tagCssClass;
        return css;
    }

    // ---------------------------------------------------------------- other attributes

    public void setOnmouseclick(String script) {
        this.onmouseclick = script;
    }

    public String getOnmouseclick() {
        return onmouseclick;
    }

    public void setTabindex(String tabindex) {
        this.tabindex = tabindex;
    }

    /**
     * A widget without channel support is drawn by its page only; its changes are not sent.
     */
    public void setChannelSupport(boolean channelSupport) {
        this.channelSupport = channelSupport;
    }

    public boolean isChannelSupport() {
        return channelSupport;
    }

    /**
     * Remembers the class and style of the tag that draws the widget and the page it is drawn on.
     */
    public void setTagAttributes(String pageAlias, String cssClass, String style) {
        if (cssClass != null) tagCssClass = cssClass;
        if (style != null) tagStyle = style;
        if (pageAlias != null && !pageAliases.contains(pageAlias)) {
            pageAliases.addElement(pageAlias);
        }
    }

    /**
     * @return the pages (alias with query) the widget was drawn on, or null when none
     */
    public Enumeration getAllPageAliases() {
        if (pageAliases.isEmpty()) {
            return parent != null ? parent.getAllPageAliases() : null;
        }
        return pageAliases.elements();
    }

    // ---------------------------------------------------------------- changes

    public long getChangeMask() {
        return changeMask;
    }

    protected void changed(long bits) {
        changeMask |= bits;
        if (parent != null) {
            parent.changed(CHANGE_OPTIONS);
            return;
        }
        synchronized (changed) {
            if (!changed.contains(this)) changed.addElement(this);
        }
    }

    /**
     * Hands over the widgets changed since the last call and clears their change masks.
     */
    public static WComponent[] takeChanged() {
        WComponent[] result;
        synchronized (changed) {
            result = (WComponent[]) changed.toArray(new WComponent[changed.size()]);
            changed.removeAllElements();
        }
        for (int i = 0; i < result.length; i++) {
            result[i].takenMask = result[i].changeMask;
            result[i].clearChanges();
        }
        return result;
    }

    protected void clearChanges() {
        changeMask = 0L;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * @return the id of the widget's element in the page
     */
    public String getElementId() {
        return "w" + componentId + "_" + instanceId;
    }

    /**
     * @return the id of the element that an update replaces
     */
    protected String getUpdateElementId() {
        return getElementId();
    }

    /**
     * Writes the widget's HTML as the session sees it.
     */
    public abstract void render(StringBuffer out, String sessionId);

    /**
     * @return a script that replaces the widget's element in the page with its current HTML for
     *         the session
     */
    public String getUpdateScript(String sessionId) {
        StringBuffer html = new StringBuffer();
        render(html, sessionId);
        StringBuffer js = new StringBuffer("<script>try{var d=top.w.main.content.document,e=d.getElementById('");
        js.append(getUpdateElementId()).append("');if(e){e.outerHTML='").append(jsString(html.toString())).append("';");
        if ((takenMask & CHANGE_FOCUS) != 0L) {
            js.append("e=d.getElementById('").append(getElementId()).append("');if(e)e.focus();");
        }
        js.append("}}catch(x){}</script>\n");
        return js.toString();
    }

    /**
     * Writes the common attributes: id, class, style, tabindex and, when disabled, disabled.
     */
    protected void renderAttributes(StringBuffer out, String sessionId) {
        out.append(" id=\"").append(getElementId()).append('"');
        String css = getCssClass(sessionId);
        if (css != null) out.append(" class=\"").append(html(css)).append('"');
        if (tagStyle != null) out.append(" style=\"").append(html(tagStyle)).append('"');
        if (tabindex != null) out.append(" tabindex=\"").append(html(tabindex)).append('"');
        if (!isEnabled(sessionId)) out.append(" disabled=\"disabled\"");
    }

    /**
     * @return the script that sends an event of the widget to the event servlet
     */
    protected String eventScript(int eventId, String valueExpression) {
        StringBuffer s = new StringBuffer("top.w.ssc('/wgui/main?cId=").append(componentId)
                .append("&amp;iId=").append(instanceId).append("&amp;eId=").append(eventId);
        if (valueExpression != null) {
            s.append("&amp;inputValue='+encodeURIComponent(").append(valueExpression).append("));");
        } else {
            s.append("');");
        }
        return s.toString();
    }

    /**
     * Escapes text for HTML content and attribute values.
     */
    public static String html(String text) {
        if (text == null) return "";
        StringBuffer b = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Escapes text for a single-quoted JavaScript string inside a script element.
     */
    public static String jsString(String text) {
        StringBuffer b = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\'': b.append("\\'"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '/': b.append(i > 0 && text.charAt(i - 1) == '<' ? "\\/" : "/"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
