package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.browser.Plugin;
import com.zalnoren.mbs.browser.PluginFactory;
import com.zalnoren.mbs.browser.plugins.BrowserPopUpMenu;
import com.zalnoren.mbs.browser.plugins.ToolBar;

/**
 * The browser's own plugin factory, listed in plugins.ini: it gives the frame popup menu and the
 * toolbar that PopUpMenuListener fills. The toolbar is one for the application, so every caller
 * gets the same one and the host can show what PopUpMenuListener put on it.
 */
public class BrowserPluginFactory extends PluginFactory {

	private ToolBarPlugin toolBar;

	public Class[] getLogicalPlugins() {
		return new Class[] { BrowserPopUpMenu.class, ToolBar.class };
	}

	public synchronized Plugin createLogicalPlugin(Class pluginClass, BrowserView browserView) {
		Plugin p = null;
		if (pluginClass == BrowserPopUpMenu.class) {
			p = new PopUpMenuPlugin();
		} else if (pluginClass == ToolBar.class) {
			if (toolBar == null || toolBar.getPluginState() == Plugin.PLUGIN_DISPOSED) {
				toolBar = new ToolBarPlugin();
			}
			p = toolBar;
		}
		if (p != null && browserView != null) {
			p.init(browserView);
		}
		return p;
	}
}
