package org.welnetra.services.wgui.full;

/**
 * A text field widget.
 */
public class WTextFieldTag extends WInputTag {
}
