package com.zennotec.cp.app.shell;

/**
 * The panel shell: the same service object as the
 * {@link com.zennotec.cp.app.appmodel.ApplicationManager}.
 */
public interface KShell {

	public KStatusBar getStatusBar();

	/**
	 * Shows a system message.
	 * 
	 * @param type the kind of message (e.g. 2 a warning)
	 * @param key the text or the key of its text
	 * @param param a value shown with it, null for none
	 */
	public void showSystemMessage(int type, String key, Object param);

	/**
	 * Shows the screen of the application instance full screen.
	 * 
	 * @param linkType the application type
	 * @param linkId the instance
	 */
	public void showScreen(String linkType, int linkId);
}
