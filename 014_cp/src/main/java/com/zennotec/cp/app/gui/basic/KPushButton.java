package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;

/**
 * A push button of the panel applications.
 */
public class KPushButton extends KButton {

	private boolean linkButton;

	/**
	 * @param text the text
	 * @param longPress whether a long press is told as such before its release
	 * @param enabled whether the button starts enabled
	 */
	public KPushButton(String text, boolean longPress, boolean enabled) {
		super(text, longPress, enabled);
	}

	/**
	 * Marks the button as one that opens another screen.
	 */
	public void setLinkButton() {
		linkButton = true;
		repaint();
	}

	public boolean isLinkButton() {
		return linkButton;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Color line = LookAndFeel.getLFColor("PushButton", "Function Line Light");
		g.setColor(isPressed() || line == null ? Color.gray : line);
		g.drawLine(0, 0, getWidth() - 1, 0);
		paintText(g, linkButton ? text + " >" : text);
	}
}
