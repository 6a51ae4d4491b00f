package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.plugins.ToolBar;
import com.zalnoren.mbs.impl.browser.core.resources.ResourceHolder;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.layout.GridLayout;

import java.util.Hashtable;

/**
 * The browser's toolbar: a row of buttons shown at the top of the browser window. A button sends
 * its action command (the second argument of addButton) to its listener when pressed or when its
 * hot key is typed in the window; the second image is shown while the button is disabled. Images
 * named by a string are looked up in the browser's images folder.
 */
public class ToolBarPlugin extends GlobalVisualPlugin implements ToolBar {

	private final PPanel panel = new PPanel(new BorderLayout());

	private final PPanel row = new PPanel(new GridLayout(1, 0, 2, 0));

	private final Hashtable buttons = new Hashtable();

	public ToolBarPlugin() {
		panel.add(row, BorderLayout.WEST);
		properties = new Hashtable();
		properties.put(PLUGIN_LOCATION, LOCATION_TOP);
	}

	public PButton addButton(String name, String toolTipText, ActionListener actionListener, int l, int t, Image normalImage, Image pressedImage) {
		PButton button = new PButton(name, normalImage);
		if (pressedImage != null) {
			button.setDisabledIcon(pressedImage);
		}
		button.setActionCommand(toolTipText);
		button.addActionListener(actionListener);
		if (l != 0) {
			button.registerKeyboardAction(actionListener, toolTipText, KeyStroke.getKeyStroke(l, t, false), PComponent.WHEN_IN_FOCUSED_WINDOW);
		}
		buttons.put(name, button);
		row.add(button);
		panel.revalidate();
		return button;
	}

	public PButton addButton(String name, String toolTipText, ActionListener actionListener, int l, int t, String normalImage, String pressedImage) {
		return addButton(name, toolTipText, actionListener, l, t, ResourceHolder.loadImage("images/" + normalImage),
				ResourceHolder.loadImage("images/" + pressedImage));
	}

	public void removeButton(String name) {
		PButton button = (PButton) buttons.remove(name);
		if (button != null) {
			row.remove(button);
			panel.revalidate();
		}
	}

	public boolean isUsedBgImage() {
		return false;
	}

	public boolean isUsedButtonBorders() {
		return true;
	}

	public boolean isUsedLogoBg() {
		return false;
	}

	public void dispose() {
		buttons.clear();
		panel.dispose();
		pluginState = PLUGIN_DISPOSED;
	}

	public PComponent getComponent() {
		return panel;
	}
}
