/*
 * Holds one applet event: an id plus, depending on the constructor used, a URL and target frame
 * name or a dimension.
 */
package com.zalnoren.mbs.impl.browser.core.render.helpers;

import com.zalnoren.mgui.gfx.Dimension;

import java.net.URL;

class AppletEvent {
	String targetFrame;
	URL url;
	Dimension d;
	int id;

	AppletEvent(int id, URL url, String targetFrame) {
		this.id = id;
		this.url = url;
		this.targetFrame = targetFrame;
	}

	AppletEvent(int id, Dimension dimension) {
		this.id = id;
		this.d = dimension;
	}

	AppletEvent(int id) {
		this.id = id;
	}
}
