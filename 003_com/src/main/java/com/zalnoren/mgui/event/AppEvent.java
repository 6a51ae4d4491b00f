package com.zalnoren.mgui.event;

import com.zalnoren.mgui.app.AbstractApp;

import java.util.EventObject;

/**
 * This class encapsulates information describing changes in the state of an
 * application.
 *
 */
public class AppEvent extends EventObject {
	/**
	 * Indicates that the application is stopped.
	 * 
	 */
	public static final int STOPPED = 0;
	
	/**
	 * Indicates that the application is stopping.
	 * 
	 */
	public static final int STOPPING = 1;
	
	/**
	 * Indicates that an exception has occurred during the application
	 * stopping.
	 * 
	 */
	public static final int STOP_ERROR = 2;
	
	/**
	 * Indicates that the application is started.
	 * 
	 */
	public static final int STARTED = 3;
	
	/**
	 * Indicates that the application is starting.
	 * 
	 */
	public static final int STARTING = 4;
	
	/**
	 * Indicates that an exception has occurred during the application
	 * starting.
	 * 
	 */
	public static final int START_ERROR = 5;
	
	/**
	 * Indicates that the application is paused.
	 * 
	 */
	public static final int PAUSED = 6;
	
	/**
	 * Indicates that the application is pausing.
	 * 
	 */
	public static final int PAUSING = 7;
	
	/**
	 * Indicates that an exception has occurred during the application
	 * pausing.
	 * 
	 */
	public static final int PAUSE_ERROR = 8;
	
	/**
	 * Indicates that the application is resumed.
	 * 
	 */
	public static final int RESUMED = 9;
	
	/**
	 * Indicates that the application is resuming.
	 * 
	 */
	public static final int RESUMING = 10;
	
	/**
	 * Indicates that an exception has occurred during the application
	 * resuming.
	 * 
	 */
	public static final int RESUME_ERROR = 11;
	
	/**
	 * Identifies the meaning of this application event object.
	 */
	protected int id;
	
	/**
	 * The throwable object which caused the exception during
	 * an application start, stop or pause.
	 */
	protected Throwable throwable;
	
	/**
	 * Returns a <code>String</code> descibing an application state.
	 *
	 * @param state a int representing an application state
	 * @return the string representation of the application state
	 */
	public static String getStateName(int state) {
		String stateName = "Unknown";
		
		// The states come in triples per operation: stopped, stopping and error at 0-2; started at
		// 3-5; paused at 6-8; resumed at 9-11. A new state needs its own value and its own case
		// here.
		switch (state) {
		case STOPPED:
			stateName = "Stopped";
			break;
		
		case STOPPING:
			stateName = "Stopping";
			break;
		
		case STOP_ERROR:
			stateName = "Stop error";
			break;
		
		case STARTED:
			stateName = "Started";
			break;
		
		case STARTING:
			stateName = "Starting";
			break;
		
		case START_ERROR:
			stateName = "Start error";
			break;
		
		case PAUSED:
			stateName = "Paused";
			break;
		
		case PAUSING:
			stateName = "Pausing";
			break;
		
		case PAUSE_ERROR:
			stateName = "Pause error";
			break;
		
		case RESUMED:
			stateName = "Resumed";
			break;
		
		case RESUMING:
			stateName = "Resuming";
			break;
		
		case RESUME_ERROR:
			stateName = "Resume error";
			break;
		
		// An id outside 0..11 keeps the initial "Unknown" rather than failing.
		default:
			break;
		}
		
		return stateName;
	}
	
	/**
	 * Constructs a <code>AppEvent</code> with the specified Application.
	 *
	 * @param source the application that changes the state
	 * @param id the id of the event
	 */
	public AppEvent(AbstractApp source, int id) {
		// No throwable is given, so getThrowable returns null. Only the *_ERROR ids are expected
		// to carry one.
		this (source, id, null);
	}
	
	/**
	 * Constructs a <code>AppEvent</code> with the specified Application
	 * and throwable object.
	 *
	 * @param source the application that changes the state
	 * @param id the id of the event
	 * @param throwable the throwable object which is thrown while application
	 * changes its state
	 */
	public AppEvent(AbstractApp source, int id, Throwable throwable) {
		super(source);
		// The id is stored without checking it against the state constants.
		this.id = id;
		this.throwable = throwable;
	}
	
	/**
	 * Returns a int value associated with this event.
	 * 
	 * @return the application event id.
	 */
	public int getID() {
		return id;
	}
	
	/**
	 * Gets the throwable object.
	 *
	 * @return the throwable object.
	 */
	public Throwable getThrowable() {
		return throwable;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getName()).append("[");
		buffer.append("source=").append(getSource());
		// Prints the numeric id rather than getStateName(id), and leaves out the throwable. For
		// example, a start error shows "id=5".
		buffer.append(", id=").append(id).append("]");

		return buffer.toString();
	}
}
