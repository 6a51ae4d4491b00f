package com.zalnoren.mgui.app.plugins;

import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.app.AppFrame;
import com.zalnoren.mgui.app.Plugin;
import com.zalnoren.mgui.event.PropertyChangeListener;

/**
 * Base class for pluggable desktops
 */
public abstract class PluggableDesktop extends Plugin {

	/**
	 * The unique property id of the PluggableDesktop plugin
	 */
	public static final int PLUGIN_ID	= 1000;
	
	/**
	 * Key for property which returns the instance of 
	 * TaskBar component wrapped in a PluggableComponent
	 */
	public static final String TASKBAR_COMPONENT = "TaskBar Component";
	
	/**
	 * Key for property which returns the instance of 
	 * Tray component wrapped in a PluggableComponent
	 */
	public static final String TRAY_COMPONENT = "Tray Component";

	/**
	 * Exit option: cancel
	 */
	public static final int EXIT_CANCEL = -1;

	/**
	 * Exit option: log off
	 */
	public static final int EXIT_LOG_OFF = 0;
	
	/**
	 * Exit option: shut down
	 */
	public static final int EXIT_SHUTDOWN = 1;	
	
	/**
	 * Key for the property associated with 
	 * the preferred screen format
	 */
	public static final String PREFERRED_SCREEN_FORMAT_KEY = "Preferred Screen Format";
	
	
	/**
	 * Registers the specified PropertyChangeListener.
	 * @param listener the PropertyChangeListener to be registered.
	 */
	public abstract void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Unregisters the specified PropertyChangeListener.
	 * @param listener the PropertyChangeListener to be unregistered.
	 */
	public abstract void removePropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * Exits the desktop.
	 * @return the chosen exit option.
	 */
	public abstract int exit();
	
	/**
	 * Shows a message dialog. The specified application will be active 
	 * (brought to the front). The method blocks until the dialog is closed. 
	 * The message type and the icon could be omitted if the dialog cannot be opened in the 
	 * specified application's container.  
	 * @param owner the owner of the dialog.
	 * @param messageType the desired message type.
	 * @param optionType the desired option set (OK, CANCEL, etc.).
	 * @param message the message to be displayed.
	 * @param icon the desired icon.
	 * @param options the predefined options.
	 * @param modal the desired modal type. If <b>true</b>, the dialog will be modal.
	 * @param defaultOption the default option.
	 * @return the selected option.
	 */
	public abstract int showMessage(AbstractApp owner, int messageType, int optionType,
					String message, Object icon, Object options, boolean modal, int defaultOption);
	
	/**
	 * Cascades the specified window.
	 * @param win the AppFrame to be cascaded.
	 */
	public abstract void cascade(AppFrame win);
	
	/**
	 * Retrieves the plugin's id.
	 * @return the plugin's unique id.
	 * @see com.zalnoren.mgui.app.Plugin#getPluginID()
	 */
	public int getPluginID() {
		// Every PluggableDesktop subclass reports this fixed ID, 1000, so all desktop
		// implementations share one plugin ID, separate from Login's 2000. Implementations of
		// exit() return EXIT_CANCEL (-1), EXIT_LOG_OFF (0) or EXIT_SHUTDOWN (1).
		return PLUGIN_ID;
	}
}
