package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.browser.Plugin;

/**
 * The lifecycle shared by the browser's own GUI plugins (toolbar, popup menu): global and visual,
 * at 100% scale, with no use for the browser view or the URL. Subclasses give the component and
 * dispose it.
 */
abstract class GlobalVisualPlugin extends Plugin {

	public void init(BrowserView browserView) {
	}

	public void activate() {
		pluginState = PLUGIN_ACTIVE;
	}

	public void deactivate() {
		pluginState = PLUGIN_INACTIVE;
	}

	public void setURLString(String url) {
	}

	public int getScale() {
		return 100;
	}

	public void setScale(int scaling) {
	}

	public boolean isGlobalPlugin() {
		return true;
	}

	public boolean isVisualPlugin() {
		return true;
	}
}
