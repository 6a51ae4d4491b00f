package com.zalnoren.mgui;

import java.util.Vector;

/**
 * This interface represnts a mapping of the keys on the keyboard to Actions.
 * The Actions are unspecific in terms of receiver of the actions they define,
 * which provides the added flexibility of sharing actions between keymaps.
 */
public interface Keymap {
	/** Returns name of the keymap. */
	public String getName();

	/** Returns Action that is selected by default. */
	public Action getDefaultAction();

	/** Sets Action that would be selected by default. */
	public void setDefaultAction(Action a);

	/**
	 * Gets array of actions.
	 * @return vector of all the actions.
	 */
	public Vector getActions();

	/** Gets Action associated with the specified {@link KeyStroke}. */
	public Action getAction(KeyStroke key);

	/**
	 * Gets array of key strokes.
	 * @return vector of all the key strokes of this keymap.
	 */
	public Vector getKeyStrokes();

	/**
	 * Gets the keystroke registered with this Action by the user.
	 * @param a the action for which keystroke would be booked.
	 * @return vector of key strokes which are used by the action.
	 */
	public Vector getKeyStrokes(Action a);

	/**
	 * Returns true if the specified {@link KeyStroke} has an Action registered
	 * @param key the key stroke for which is checked if binding is defined; or <code>false</code> otherwise.
	 * @return <code>true</code> if the specified {@link KeyStroke} has an Action registered with.
	 */
	public boolean isDefined(KeyStroke key);

	/** Adds keystroke that will trigger specified action. */
	public void addKeyStroke(KeyStroke key, Action a);

	/** Removes keystroke that belongs to this keymap. */
	public void removeKeyStroke(KeyStroke key);

	/** Removes all keystrokes belonging to this keymap. */
	public void removeKeyStrokes();

	/**
	 * Returns parend Keymap.
	 * @return the parent keymap; or <b>null</b> if this is root.
	 */
	public Keymap getParentKeymap();

	/** Sets parent keymap of this keymap. */
	public void setParentKeymap(Keymap parent);
}
