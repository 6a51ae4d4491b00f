package org.welnetra.services.wgui.full;

/**
 * A link widget (a command).
 */
public class WLinkTag extends WComponentTag {
}
