package org.welnetra.services.wgui.full.lw;

import org.welnetra.services.wgui.full.WComponentTag;

/**
 * A light-weight container widget with the widgets in its cells.
 */
public class LWContainerTag extends WComponentTag {
}
