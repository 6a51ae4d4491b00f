package com.zalnoren.mgui;

/**
 * Controls an event queue: posting controller events and
 * starting, stopping, pausing and resuming its dispatching thread.
 */
public interface EventQueueController {
	
	/**
	 * Posts an event queue event for the given target.
	 * @param target Target of the event.
	 * @param param Event parameter.
	 * @param assureGUIUpdate Whether the GUI update must be assured.
	 */
	public void postEventQueueEvent(Object target, int param, boolean assureGUIUpdate);
	
	/**
	 * Get the state of the mechanism for dispatching event for EventQueue,
	 * could be alive or not.
	 * @return 'True' when the EventQueue mechanisms are dispatching events,
	 * otherwise "false".
	 */
	public boolean isEventQueueResponding();
	
	/**
	 * Get whether the mechanism for dispatching event for EventQueue
	 * is started.
	 * @return 'True' when the EventQueue mechanisms are started,
	 * otherwise "false".
	 */
	public boolean isEventQueueStarted();	
	
	
	/**
	 * Restarts the event queue thread.
	 */
	public void restartEventQueueThread();
	
	/**
	 * Starts the event loop for dispatching events.
	 */
	public void startEventQueueThread();
	
	/**
	 * Stops the event loop for dispatching events. 
	 */
	public void stopEventQueueThread();
	
	/**
	 * Pauses the event loop for dispatching events. Unlike
	 * {@link #stopEventQueueThread()} it can be resumed.
	 */
	public void pauseEventQueueThread();
	
	/**
	 * Resumes a paused event loop for dispatching events.
	 */
	public void resumeEventQueueThread();	
	
	/**
	 * Checks if the loop for dispatching events is paused.
	 */
	public boolean isPausedEventQueueThread();
	
	/**
	 * Returns the object that holds the data of the event queue
	 * of the implementation.
	 */
	public Object getEventQueueObject();
	
	/**
	 * Returns the thread running the event queue loop.
	 */
	public Thread getEventQueueThread();
	
}
