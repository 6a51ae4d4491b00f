package org.welnetra.services.wgui.full.lw;

import org.welnetra.services.wgui.full.WFormTag;

/**
 * A light-weight form widget.
 */
public class LWFormTag extends WFormTag {
}
