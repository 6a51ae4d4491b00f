package org.welnetra.services.wgui;

import com.zalnoren.util.resprovider.ResourceProvider;

import java.text.MessageFormat;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * A widget with localized texts. A text that starts with "$" is a key, looked up in the resources
 * of the widget's resource type (through the ResourceProvider service) and formatted with the
 * widget's arguments.
 */
public abstract class WResource extends WComponent {

    private String resourceType = null;
    private Object[] args = null;
    private String tooltip = null;

    public WResource(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
        changed(CHANGE_TEXT);
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setArgs(Object[] args) {
        this.args = args;
        changed(CHANGE_TEXT);
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
        changed(CHANGE_TEXT);
    }

    /**
     * Moves the input focus to the widget in the pages that show it, with its next update.
     */
    public void requestFocus() {
        changed(CHANGE_FOCUS);
    }

    /**
     * @return the text with a "$" key replaced by its localized text
     */
    protected String resolve(String text) {
        return resolve(resourceType, text, args);
    }

    protected void renderAttributes(StringBuffer out, String sessionId) {
        super.renderAttributes(out, sessionId);
        if (tooltip != null) out.append(" title=\"").append(html(resolve(tooltip))).append('"');
    }

    /**
     * A key that has no text is shown as the key without its "$".
     */
    public static String resolve(String resourceType, String text, Object[] args) {
        if (text == null || !text.startsWith("$")) {
            return text;
        }
        String key = text.substring(1);
        String value = getString(resourceType, key);
        if (value == null) {
            value = key;
        }
        if (args != null && args.length > 0) {
            try {
                value = MessageFormat.format(value, args);
            } catch (IllegalArgumentException e) {
            }
        }
        return value;
    }

    /**
     * Looks the key up in the resources of the type through the ResourceProvider service.
     *
     * @return the text, or null when there is none (the provider gives the key back then)
     */
    public static String getString(String resourceType, String key) {
        try {
            Bundle bundle = FrameworkUtil.getBundle(WResource.class);
            BundleContext bc = bundle != null ? bundle.getBundleContext() : null;
            if (bc == null) return null;
            ServiceReference ref = bc.getServiceReference(ResourceProvider.class.getName());
            if (ref == null) return null;
            ResourceProvider provider = (ResourceProvider) bc.getService(ref);
            if (provider == null) return null;
            try {
                String value = provider.getString(new String[] {resourceType}, key);
                return (value == null || key.equals(value)) ? null : value;
            } finally {
                bc.ungetService(ref);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
