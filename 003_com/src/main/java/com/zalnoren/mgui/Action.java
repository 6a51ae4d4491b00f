package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Image;

/**
 * The <code>Action</code> interface provides a useful extension to the
 * <code>com.zalnoren.mgui.event.ActionListener</code> interface in cases where
 * the same functionality may be accessed by two or more objects.
 *
 */

public interface Action extends ActionListener {

	/* Action property changes events' names. */
	/// String property changed event with this name is fired when action's text
	/// changes.
	String TEXT_PROPERTY          = "Action.text";
	/// Image property changed event with this name is fired when action's icon
	/// changes.
	String ICON_PROPERTY          = "Action.icon";
	/// Image property changed event with this name is fired when action's small icon
	/// changes.
	String SMALL_ICON_PROPERTY          = "Action.smallIcon";
	/// Image property changed event with this name is fired when action's disabled icon
	/// changes.
	String DISABLED_ICON_PROPERTY          = "Action.disabledIcon";
	/// Image property changed event with this name is fired when action's disabled small icon
	/// changes.
	String DISABLED_SMALL_ICON_PROPERTY          = "Action.disabledSmallIcon";
	/// Boolean property changed event with this name is fired when action's enabled
	/// state changes.
	String ENABLED_PROPERTY       = "Action.enabled";
	/// Boolean property changed event with this name is fired when action's visible
	/// state changes.
	String VISIBLE_PROPERTY       = "Action.visible";
	/// KeyStroke property changed event with this name is fired when action's key
	/// stroke changes.
	String KEYSTROKE_PROPERTY     = "Action.keyStroke";
	/// Object property changed event with this name is fired when action was performed.
	String ACTION_PERFORMED       = "Action.performed";
	/**
	 * Like the names above, this constant is implicitly public, static and final. It keeps the
	 * same Action. prefix so that listeners can compare property names with equals. The ID it
	 * names is read and written through getActionID and setActionID. Fields declared in an
	 * interface cannot be reassigned, so implementations have to use these names as they are.
	 */
	String ACTION_ID_PROPERTY     = "Action.id";

	/**
	 * Causes the action to execute
	 */
	void perform();

	/**
	 * Gets the text associated wih the action.
	 *
	 * @return the text of the action.
	 * @see #setText
	 */
	String getText();

	/**
	 * Sets the text for the action.
	 *
	 * @param text the text for the action.
	 * @see #getText
	 */
	void setText(String text);

	/**
	 * Gets the image associated wih the action.
	 *
	 * @return the image of the action.
	 * @see #setIcon
	 */
	Image getIcon();

	/**
	 * Sets the image for the action.
	 *
	 * @param icon the image to be associated with the action.
	 * @see #getIcon
	 */
	void setIcon(Image icon);

	/**
	 * Gets the action's object associated with the given key.
	 *
	 * @param key a key associated with the action's object.
	 * @return An object associated with the specified key or
	 *	<code>null</code> if that key doesn't exists.
	 * @see #putValue
	 */
	Object getValue(String key);

	/**
	 * Adds an arbitrary object to the action, associated with the
	 * given key. If newValue is <code>null</code>, it removes the
	 * key-value mapping with the specified key.
	 *
	 * @param key a key associated with the action's object.
	 * @param newValue the object to be associated with the key.
	 * @see #getValue
	 */
	Object putValue(String key, Object newValue);

	/**
	 * Gets the enabled state of the action.
	 *
	 * @return the enabled state of the action.
	 * @see #setEnabled
	 */
	boolean isEnabled();

	/**
	 * Gets the enabled state of the action, related to specified context.
	 *
	 * @return the enabled state of the action related to the passed context.
	 * @see #setEnabled
	 */
	boolean isEnabled(Object context);

	/**
	 * Sets the enabled state of the action.
	 *
	 * @param enabled flag indicating specifying the enabled or disabled state
	 *	of the action.
	 * @see #isEnabled
	 */
	void setEnabled(boolean enabled);

	/**
	 * Gets the key stroke assosiated with the action.
	 *
	 * @return the action's key stroke
	 * @see #setKeyStroke
	 */
	KeyStroke getKeyStroke();

	/**
	 * Sets the key stroke assosiated with the action.
	 *
	 * @param newKeystroke a key stroke to assign to the action.
	 * @see #getKeyStroke
	 */
	void setKeyStroke(KeyStroke newKeystroke);

	/**
	 * Get the state of the visibility of the action.
	 *
	 * @return the visible state of the action.
	 * @see #isEnabled
	 * @see #setVisible
	 */
	boolean isVisible();

	/**
	 * Sets the visible state of the action.
	 *
	 * @param visible the visible state of the action.
	 * @see #isEnabled
	 * @see #isVisible
	 */
	void setVisible(boolean visible);

	/**
	 * Adds a <code>com.zalnoren.mgui.event.PropertyChangeListener</code> to
	 * the listener list.
	 *
	 * @param l the <code>com.zalnoren.mgui.event.PropertyChangeListener</code>
	 *	to add.
	 */
	void addPropertyChangeListener(PropertyChangeListener l);

	/**
	 * Removes a <code>com.zalnoren.mgui.event.PropertyChangeListener</code> from
	 * the listener list.
	 *
	 * @param l the <code>com.zalnoren.mgui.event.PropertyChangeListener</code>
	 *	to remove.
	 */
	void removePropertyChangeListener(PropertyChangeListener l);

	/**
	 * Adds a <code>com.zalnoren.mgui.event.ActionListener</code> to
	 * the listener list.
	 *
	 * @param l the <code>com.zalnoren.mgui.event.ActionListener</code> to add.
	 */
	void addActionListener(ActionListener l);

	/**
	 * Removes a <code>com.zalnoren.mgui.event.ActionListener</code> from
	 * the listener list.
	 *
	 * @param l the <code>com.zalnoren.mgui.event.ActionListener</code> to remove.
	 */
	void removeActionListener(ActionListener l);
	/**
	 * Returns the ID of this action.
	 * @return Returns the ID of this action.
	 */
	int getActionID();
	/**
	 * Sets the ID of this action.
	 * @param actionID Specifies the new ID of this action.
	 */
	void setActionID(int actionID);

	/**
	 * Prepares the action for garbage collection by removing
	 * internal references.
	 */
	void dispose();
}
