package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.PanelUI;

/**
 *  This is the base implementation of the <code>PanelUI</code> class
 */
public class PanelUIImpl extends ComponentUIImpl implements PanelUI {
    /**
     * Creates and returns a new <code>ComponentUI</code> implementation
     * for this component.
     *
     * @param component this is the component for which UI
     *        implementation is requested.
     *
     * @return an implementation of the <code>ComponentUI</code>
     *         for this component.
     */
    public static ComponentUI createUI(PComponent component) {
        // Unlike labels, each panel gets its own UI instance.
        return new PanelUIImpl();
    }
    
    /**
     * Installs this <code>PanelUI</code> object and
     * <code>PPanel</code> component.
     *
     * @param component the component to be initialized.
     */
    public void installUI(PComponent component) {
        super.installUI(component);
        
        // Foreground and background are reset on every install; no font is set here.
        component.setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
        component.setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
    }
}
