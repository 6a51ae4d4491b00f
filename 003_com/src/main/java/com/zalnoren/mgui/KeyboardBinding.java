package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionListener;

/**
 * An object of this class represents a key binding containing
 * an {@link ActionListener}, an action command string,
 * {@link KeyStroke} object, and a condition value.
 */
public class KeyboardBinding {
	/** The keystroke */
	protected KeyStroke keyStroke;
	/** The condition */
	protected int condition;
	/** The {@link ActionListener} which serves the component. */
	protected ActionListener actionListener;
	/** The action command string */
	protected String actionCommand;

	/** Creates new KeyboardBinding object with parameters the keyStroke object, the condition, the action listener, the action command */
	public KeyboardBinding(KeyStroke stroke, int condition, ActionListener action, String aString) {
		// Stored as given, without checks; nulls are kept and returned unchanged by the getters.
		keyStroke = stroke;
		this.condition = condition;
		actionListener = action;
		actionCommand = aString;
	}

	/**
	 * Gets the {@link ActionListener} of the keyboard binding.
	 * @return the {@link ActionListener} of the keyboard binding
	 */
	public ActionListener getActionListener() {
		return actionListener;
	}

	/**
	 * Gets the action command string.
	 * @return  the action command string.
	 */
	public String getActionCommand() {
		return actionCommand;
	}

	/**
	 * Gets the key stroke of this keyboard binding.
	 * @return  the key stroke of this keyboard binding
	 */
	public KeyStroke getKeyStroke() {
		return keyStroke;
	}

	/**
	 * Gets the condition of this keyboard binding.
	 * @return  the condition of this keyboard binding
	 */
	public int getCondition() {
		return condition;
	}

	/**
	 * Prints the listener, stroke and condition for debugging; the action command is left out.
	 */
	public String toString() {
		return "KeyboardBinding (" + actionListener + "," + keyStroke + "," + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		 "Condition " + condition + ")";        //$NON-NLS-1$ //$NON-NLS-2$
	}
}
