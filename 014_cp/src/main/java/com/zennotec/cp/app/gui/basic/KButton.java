package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;

import java.util.Vector;

/**
 * The base of the buttons of the panel applications: a press tells the listeners its rising
 * edge; the release, over the button, a short or (held for {@link #LONG_PRESS_MS} or more) a long
 * press.
 */
abstract class KButton extends KPanel implements MouseListener {

	static final long LONG_PRESS_MS = 1000;

	private final Vector listeners = new Vector(2);
	protected String text;
	private final boolean longPress;
	private long pressedAt = -1;

	KButton(String text, boolean longPress, boolean enabled) {
		super(null, text);
		this.text = text;
		this.longPress = longPress;
		setEnabled(enabled);
		addMouseListener(this);
	}

	public void addKActionListener(KActionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	protected void fire(int kind) {
		KAction action = new KAction(this, 0);
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++) {
			KActionListener l = (KActionListener) all[i];
			switch (kind) {
				case 0 :
					l.risingEdge(action);
					break;
				case 1 :
					l.longPress(action);
					l.releasedLong(action);
					break;
				case 2 :
					l.releasedLong(action);
					break;
				default :
					l.releasedShort(action);
			}
		}
	}

	/** Called on the press, before the listeners hear of it. */
	protected void pressed() {
	}

	/** Called on the release over the button, before the listeners hear of it. */
	protected void released() {
	}

	public void mousePressed(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}
		pressedAt = System.currentTimeMillis();
		pressed();
		repaint();
		fire(0);
	}

	public void mouseReleased(MouseEvent e) {
		if (pressedAt < 0) {
			return;
		}
		long held = System.currentTimeMillis() - pressedAt;
		pressedAt = -1;
		repaint();
		if (!isEnabled() || !contains(e.getX(), e.getY())) {
			return;
		}
		released();
		fire(held < LONG_PRESS_MS ? 3 : longPress ? 1 : 2);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	protected boolean isPressed() {
		return pressedAt >= 0;
	}

	/**
	 * Paints the text centered in the foreground colour of the look and feel.
	 */
	protected void paintText(Graphics g, String label) {
		if (label == null || label.length() == 0) {
			return;
		}
		Font font = LookAndFeel.getLFFont("Defaults", "Font");
		Color fg = LookAndFeel.getLFColor("Defaults", isEnabled() ? "Foreground" : "Disabled Foreground");
		g.setColor(fg != null ? fg : (isEnabled() ? Color.white : Color.gray));
		int x = 5;
		int y = getHeight() / 2 + 5;
		if (font != null) {
			g.setFont(font);
			x = Math.max(2, (getWidth() - font.getStringWidth(label)) / 2);
			y = (getHeight() + font.getAscent() - font.getDescent()) / 2;
		}
		g.drawString(label, x, y);
	}
}
