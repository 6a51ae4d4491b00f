package com.zennotec.cp.app.appmodel;

/**
 * The service that runs the panel applications (the shell).
 */
public interface ApplicationManager {

	/**
	 * @return the application instance of the type, null when there is none
	 */
	public ApplicationWrapper getApplication(String appType, int instanceId);
}
