/*
 * Reuses ButtonUIImpl for toggle buttons, answering true from isSelectedAsPressed; createUI gives
 * each component its own new instance.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ToggleButtonUI;

/**
 * Implementation of ToggleButtonUI.
 */
public class ToggleButtonUIImpl extends ButtonUIImpl implements ToggleButtonUI {

    public boolean isSelectedAsPressed() {
        return true;
    }

    public static ComponentUI createUI(PComponent c) {
        return new ToggleButtonUIImpl();
    }
}
