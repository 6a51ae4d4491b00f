/*
 * Wraps one PPopupMenu, made with the plugin and given to the host through getComponent. Adding
 * and removing items change that menu directly, and dispose releases it.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.plugins.BrowserPopUpMenu;
import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.menu.MenuElement;
import com.zalnoren.mgui.menu.PPopupMenu;
import com.zalnoren.mgui.menu.PMenuItem;

/**
 * The frame popup menu: an mgui popup menu whose items are added by PopUpMenuListener. Each item
 * keeps its modifier as its data.
 */
public class PopUpMenuPlugin extends GlobalVisualPlugin implements BrowserPopUpMenu {

	private final PPopupMenu menu = new PPopupMenu();

	public PMenuItem addMenuItem(String title, int modifier, ActionListener actionListener) {
		// The modifier is boxed and stored as the item's data.
		PMenuItem item = new PMenuItem(title, null, new Integer(modifier));
		item.addActionListener(actionListener);
		menu.addMenu(item);
		return item;
	}

	public void removeMenuItem(Action pMenuItem) {
		// Searches from the end and removes only the first match it meets. Entries that are not
		// PMenuItem are skipped, and an action not in the menu leaves it unchanged.
		for (int i = menu.getMenuCount() - 1; i >= 0; i--) {
			MenuElement item = menu.getMenu(i);
			if (item instanceof PMenuItem && ((PMenuItem) item).getAction() == pMenuItem) {
				menu.removeMenu(i);
				return;
			}
		}
	}

	public void dispose() {
		menu.dispose();
		pluginState = PLUGIN_DISPOSED;
	}

	public PComponent getComponent() {
		return menu;
	}
}
