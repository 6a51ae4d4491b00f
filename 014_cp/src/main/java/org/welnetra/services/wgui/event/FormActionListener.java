/*
 * Listener interface with separate callbacks for form submits and resets.
 */
package org.welnetra.services.wgui.event;

import java.util.EventListener;

public interface FormActionListener extends EventListener {

    void formSubmitted(ActionEvent event);

    void formReset(ActionEvent event);
}
