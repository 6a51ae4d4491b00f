package org.welnetra.services.wgui.full;

/**
 * A combo box widget with its options.
 */
public class WComboBoxTag extends WInputTag {
}
