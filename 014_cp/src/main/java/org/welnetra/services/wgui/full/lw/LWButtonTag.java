package org.welnetra.services.wgui.full.lw;

import org.welnetra.services.wgui.full.WLabelTag;

/**
 * A light-weight button widget.
 */
public class LWButtonTag extends WLabelTag {
}
