package com.zennotec.ipp.objects.applications;

/**
 * Constants used by applications.
 */
public interface AppConstants {
	/**
	 * A path of the package containing implementation classes
	 */
    public static final String PKG_PATH = "/com/zennotec/ipp/impl/objects/applications";

	/**
	 * The names separator.
	 */
	public static final String NAMES_SEPARATOR = ".";

	/**
	 * Constant for "Multimedia" tab group name
	 */
	public static final String GROUP_MULTIMEDIA = "app.group.multimedia";

	/**
	 * Constant for "Messages" tab group name
	 */
	public static final String GROUP_MESSAGES = "app.group.messages";

	/**
	 * Constant for "Telephony" tab group name
	 */
	public static final String GROUP_TELEPHONE = "app.group.telephony";

	/**
	 * Constant for "Home Control" tab group name
	 */
	public static final String GROUP_HOUSE_CONTROL = "app.group.homeControl";

	/**
	 * Constant for "Safety" tab group name
	 */
	public static final String GROUP_SAFETY = "app.group.safety";

	/**
	 * Constant for "Extras" tab group name
	 */
	public static final String GROUP_EXTRAS = "app.group.extras";

	/**
	 * Constant for "System" tab group name
	 */
	public static final String GROUP_SYSTEM = "app.group.system";

	/**
	 * Constant for "Settings" tab group name
	 */
	public static final String GROUP_SETTINGS = "app.group.settings";
}
