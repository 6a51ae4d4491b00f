package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;

/**
 * A panel application as the shell runs it.
 */
public interface KApplication {

	/**
	 * @return the name of the application
	 */
	public String getName();

	/**
	 * @return the component the shell shows full screen, null before {@link #init()}
	 */
	public PComponent getUI();

	/**
	 * Builds the application; run once before it is shown.
	 */
	public void init();

	/**
	 * Receives the value of a data point of the application.
	 */
	public void handleRequest(int dpIndex, Object value);

	/**
	 * Called when the shell shows the application.
	 */
	public void activate();

	/**
	 * Called when the shell shows another screen.
	 */
	public void deactivate();

	public void dispose();

	/**
	 * @return the current state of the application, null when it has none
	 */
	public StateNode getState();
}
