package org.welnetra.services.wgui.lw;

import org.welnetra.services.wgui.WForm;

/**
 * The light-weight form of the form pages.
 */
public class LWForm extends WForm {

    public LWForm(int componentId, String instanceId) {
        super(componentId, instanceId);
    }
}
