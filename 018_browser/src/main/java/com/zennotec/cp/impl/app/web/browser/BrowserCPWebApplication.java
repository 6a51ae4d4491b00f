/*
 * Builds the browser settings form: a home page field, a proxy mode combo box and four proxy
 * fields, each bound to a property key through the base class. initComponents must run first,
 * because the other two methods read the fields it assigns. updateDependentComponents and
 * stateChanged apply the same rule. Mode 4 enables the host, port and extra fields, and mode 3
 * enables the URL field. The first method reads the stored PROXY_MODE value, while the second
 * reads the value the combo box reports in one session's change event, and both then revalidate
 * the two properties that may not be empty.
 */
package com.zennotec.cp.impl.app.web.browser;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * [CP-WEB IMPLEMENTATION] Browser CP Web Application.
 * 
 * @see BaseWebApplication
 */
public class BrowserCPWebApplication extends BaseWebApplication {

    /**
     * Each field gets a fixed offset from startIndex (1, 2, 7, 8, 9, 10), and the combo box items
     * are created from startIndex + 3, so these offsets must not collide.
     */
    private WTextField homepageTextField;
    private WComboBox proxyModeComboBox;
    private WTextField proxyHttpTextField;
    private WTextField proxyHttpPortTextField;
    private WTextField proxyHttpExTextField;
    private WTextField proxyHttpURLTextField;

    public void initComponents(String appType, String webInstanceId) {
        try {
            // HomePage
            homepageTextField = new WTextField(super.startIndex + 1, webInstanceId);
            initComponent("HOMEPAGE", "", homepageTextField);

            // Proxy Mode
            proxyModeComboBox = new WComboBox(super.startIndex + 2, webInstanceId);
            // Items come from the "$proxy_mode_option" resource prefix with bounds 1 and 4, the
            // same 1..4 range PROXY_MODE is limited to below.
            createComboboxItems(proxyModeComboBox, super.resourceType, super.startIndex + 3,
                    webInstanceId, "$proxy_mode_option", 1,
                    4);
            // PROXY_MODE is stored as a byte defaulting to 1, and updateDependentComponents reads
            // it back as a byte; the combo box is then set to auto update.
            initIntegerComponent("PROXY_MODE", new Byte("1"),
                    1, 4, proxyModeComboBox);
            ((WInput) proxyModeComboBox).setAutoUpdate(true);

            // HttpProxy
            proxyHttpTextField = new WTextField(super.startIndex + 7, webInstanceId);
            WebProperty proxyHttpWeb = initComponent("PROXY_HTTP", "", proxyHttpTextField);
            // Disallowing empty input here goes with the validate calls on PROXY_HTTP in
            // updateDependentComponents and stateChanged.
            proxyHttpWeb.setAllowEmpty(false);

            // HttpProxyPort
            proxyHttpPortTextField = new WTextField(super.startIndex + 8, webInstanceId);
            ((WResource) proxyHttpPortTextField).setTooltip("[1..65535]");
            // The port is an Integer limited to 1..65535 and defaults to 8080, matching the range
            // shown in the tooltip.
            initIntegerComponent("PROXY_HTTP_PORT", new Integer(8080), 1, 65535,
                    proxyHttpPortTextField);

            // HttpProxyEx
            proxyHttpExTextField = new WTextField(super.startIndex + 9, webInstanceId);
            initComponent("PROXY_HTTP_EX", "", proxyHttpExTextField);

            // HttpProxyUrl
            proxyHttpURLTextField = new WTextField(super.startIndex + 10, webInstanceId);
            WebProperty proxyHttpURLWeb = initComponent("PROXY_HTTP_URL", "",
                    proxyHttpURLTextField);
            proxyHttpURLWeb.setAllowEmpty(false);
        } catch (ValidationException e) {
            // A ValidationException stops the remaining setup, leaving later fields unassigned; it
            // is only logged, not rethrown.
            Logger.error("Error in initComponents!", e);
        }
    }

    /**
     * Uses the stored mode rather than an event. For example, mode 4 enables host, port and extra
     * and disables URL, mode 3 does the reverse, and modes 1 and 2 disable all four. The null
     * session argument differs from the per-session calls in stateChanged.
     */
    public void updateDependentComponents() {
        boolean flag = false;
        byte mode = getWebByteValue("PROXY_MODE");
        if (mode == 4) {
            flag = true;
        }
        setEnabled(proxyHttpTextField, flag);
        setEnabled(proxyHttpPortTextField, flag);
        setEnabled(proxyHttpExTextField, flag);

        flag = false;
        if (mode == 3) {
            flag = true;
        }
        setEnabled(proxyHttpURLTextField, flag);

        validate("PROXY_HTTP", null);
        validate("PROXY_HTTP_URL", null);
    }

    /**
     * The superclass handler runs first. Only a change on the proxy mode combo box toggles fields,
     * comparing the event value with the strings "4" and "3". The two validations and the channel
     * notification run for every event, whichever component fired it.
     */
    public void stateChanged(ChangeEvent event) {
        super.stateChanged(event);
        WComponent cmp = ((WebEvent) event).getWComponent();
        String sessionId = ((WebEvent) event).getSessionId();
        if (cmp == proxyModeComboBox) {
            String setValue = event.getValue();
            boolean enabled = "4".equals(setValue);
            setEnabled(proxyHttpTextField, enabled, sessionId);
            setEnabled(proxyHttpPortTextField, enabled, sessionId);
            setEnabled(proxyHttpExTextField, enabled, sessionId);

            enabled = "3".equals(setValue);
            setEnabled(proxyHttpURLTextField, enabled, sessionId);
        }
        validate("PROXY_HTTP", sessionId);
        validate("PROXY_HTTP_URL", sessionId);
        WebAppActivator.notifyChannel();
    }
}
