package org.welnetra.services.wgui.full;

/**
 * An input widget.
 */
public class WInputTag extends WComponentTag {
}
