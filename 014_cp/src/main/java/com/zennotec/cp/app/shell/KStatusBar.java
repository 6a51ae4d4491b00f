package com.zennotec.cp.app.shell;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The status bar of the shell: one user message per kind with its counter (a kind whose counter
 * is 0 is not shown) and the last system message.
 */
public class KStatusBar extends KPanel {

	private final Hashtable userMessages = new Hashtable();
	private String systemMessage;

	public KStatusBar() {
		super(null, "Status Bar");
	}

	/**
	 * Adds the message, replacing the one of the same kind.
	 */
	public void addUserMessage(MessageType message) {
		synchronized (userMessages) {
			userMessages.put(new Integer(message.getType()), message);
		}
		repaint();
	}

	/**
	 * @return the user message of the kind, null when there is none
	 */
	public MessageType getUserMessage(int type) {
		return (MessageType) userMessages.get(new Integer(type));
	}

	public void setSystemMessage(String text) {
		systemMessage = text;
		repaint();
	}

	public String getSystemMessage() {
		return systemMessage;
	}

	/**
	 * @return the text shown: "[kind: counter]" for each user message with a counter, then the
	 *         system message
	 */
	public String getText() {
		StringBuffer text = new StringBuffer();
		synchronized (userMessages) {
			for (Enumeration e = userMessages.elements(); e.hasMoreElements();) {
				MessageType message = (MessageType) e.nextElement();
				if (message.getCounter() > 0) {
					text.append('[').append(message.getType()).append(": ").append(message.getCounter()).append("] ");
				}
			}
		}
		if (systemMessage != null) {
			text.append(systemMessage);
		}
		return text.toString();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Font font = LookAndFeel.getLFFont("Defaults", "Font");
		if (font != null) {
			g.setFont(font);
		}
		Color fg = LookAndFeel.getLFColor("Defaults", "Foreground");
		g.setColor(fg != null ? fg : Color.white);
		g.drawString(getText(), 5, 2 + (font != null ? font.getSize() : 12));
	}
}
