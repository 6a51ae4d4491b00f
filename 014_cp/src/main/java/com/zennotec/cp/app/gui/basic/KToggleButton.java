package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

/**
 * A toggle button of the panel applications: each press (on its rising edge when so set, else on
 * its release) turns the toggled state over.
 */
public class KToggleButton extends KButton {

	private final Image image;
	private final Image toggledImage;
	private boolean toggled;
	private boolean onRisingEdge;
	private int type;
	private String staticText;
	private boolean functionLine;
	private Color toggledBackground;

	public KToggleButton() {
		this("", null, null, false, true);
	}

	/**
	 * @param text the text
	 * @param image the image shown while not toggled, null for none
	 * @param toggledImage the image shown while toggled, null for none
	 * @param longPress whether a long press is told as such before its release
	 * @param enabled whether the button starts enabled
	 */
	public KToggleButton(String text, Image image, Image toggledImage, boolean longPress, boolean enabled) {
		super(text, longPress, enabled);
		this.image = image;
		this.toggledImage = toggledImage;
	}

	public void setToggled(boolean toggled) {
		this.toggled = toggled;
		repaint();
	}

	public boolean isToggled() {
		return toggled;
	}

	public void activateOnRisingEdge(boolean onRisingEdge) {
		this.onRisingEdge = onRisingEdge;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * @param text the text shown whatever the state
	 */
	public void setStaticText(String text) {
		staticText = text;
		repaint();
	}

	/**
	 * @param functionLine whether the function line is drawn at the top
	 */
	public void setFunctionLine(boolean functionLine) {
		this.functionLine = functionLine;
		repaint();
	}

	public void setToggledBackgroundColor(Color color) {
		toggledBackground = color;
		repaint();
	}

	protected void pressed() {
		if (onRisingEdge) {
			setToggled(!toggled);
		}
	}

	protected void released() {
		if (!onRisingEdge) {
			setToggled(!toggled);
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (toggled && toggledBackground != null) {
			g.setColor(toggledBackground);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		Image shown = toggled && toggledImage != null ? toggledImage : image;
		if (shown != null) {
			g.drawImage(shown, (getWidth() - shown.getWidth()) / 2, (getHeight() - shown.getHeight()) / 2);
		}
		if (functionLine) {
			Color line = LookAndFeel.getLFColor("PushButton", "Function Line Light");
			g.setColor(line != null ? line : Color.gray);
			g.drawLine(0, 0, getWidth() - 1, 0);
		}
		paintText(g, staticText != null ? staticText : text);
	}
}
