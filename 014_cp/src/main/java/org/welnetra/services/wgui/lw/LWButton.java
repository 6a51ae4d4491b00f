package org.welnetra.services.wgui.lw;

import org.welnetra.services.wgui.WButton;

/**
 * The light-weight button of the form pages.
 */
public class LWButton extends WButton {

    public LWButton(int componentId, String instanceId) {
        super(componentId, instanceId);
    }
}
