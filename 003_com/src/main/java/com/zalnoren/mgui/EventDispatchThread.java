package com.zalnoren.mgui;

import com.zalnoren.mgui.event.Event;

/**
 * An event dispatch -thread loop - start, suspend,
 * resume and stop the thread, dispatch events and other.
 */
public class EventDispatchThread extends Thread implements Recyclable {
	
	/**
	 * Queue of the events that the EDT loop must dispatch.
	 */
	protected EventQueue currentQueue;
	
	/**
	 * Last processed event from EDT loop.
	 */
	protected Event lastEvent;
	
	/**
	 * Modal of the current running EDT loop
	 */
	protected PComponent currentModal = null;

	/**
	 * Flag that keeps the dispatching loops running.
	 */
	protected boolean dispatching;
	
	/**
	 * Set when the run loop of this EDT has finished.
	 */
	protected boolean destroyed = false;

	/**
	 * The tick count when the current event processing started.
	 */
	protected long time;

	/**
	 * The pause flag of the EDT loop - if true the EDT
	 * loop will be paused.
	 */
	protected boolean paused = false;

	
	/**
	 * Helper 'pause' flag - it cannot come to solve the
	 * race condition in notifyAll and wait methods.
	 * It is 'true' when the EDT is really paused.
	 */
	protected boolean realPaused = false;
	
	/**
	 * Used to synchronise pause and resume of EDT loop.
	 */
	protected Object synchPause = new Object();
	
	/**
	 * The flag indicate that the EDT must be canceled and returned in
	 * recycler.
	 */
	protected boolean pauseToRecycler;
	
	/**
	 * The flag indicating that another event loop is working (showing
	 * method on modal component is called).
	 */
	protected volatile boolean isProcessingModal;
	
	/**
	 * Used when the currently processed event is hang to know in other event
	 * loops who to be blocked when the flag is <code>true</code>.
	 */
	protected boolean hang = false;

	
	/**
     * Creates a new <code>EventDispatchThread</code>
     * object with the specified event queue and name.
     * 
     * @param eventQueueFor the <code>Thread</code> will be dispatched event from this queue.
     * @param name name of the new thread.
     */
	public EventDispatchThread(EventQueue eventQueueFor, String name) {
		super(name);
		time = 0;
		if(eventQueueFor == null) {
			// A thread must start with a queue; setEventQueue may later set null.
			throw new NullPointerException("EventQueue cannot be null");
		}
		currentQueue = eventQueueFor;
	}
	
	
	/**
	 * Get this time dispatching queue.
	 * @return Current queue.
	 */
	public EventQueue getEventQueue() {
		return currentQueue;
	}
	
	/**
	 * Set new event queue for this thread.
	 * @param newQueue The new event queue to be set.
	 */
	public void setEventQueue(EventQueue newQueue) {
		currentQueue = newQueue;
	}

	/**
	 * Get the last dispatching event.
	 */
	public Event getLastEvent() {
		return lastEvent;
	}

	
	/**
	 * Get current modal of the running event loop.
	 * @return Current modal component.
	 */
	public PComponent getCurrentModal() {
		return currentModal;
	}
	
	/**
	 * This method is called when the thread is started.
	 */
	public void run() {
		DEBUG("EDT running - " + this);
		
		dispatching = true;
		processEvents();
    
		// Set only after the loop has exited.
		destroyed = true;
		DEBUG("EDT stop running - " + this);		
	}
	
	/**
	 * Pause the EDT, in other words 'pause' the current running loop.
	 * This method must be called only in one thread - the implementation
	 * is not workable for several threads simultaneously calling pause/resume.
	 */
	public void pauseEDT() {
	    DEBUG("pauseEDT()");
		synchronized (synchPause) {
			// Pause processing events
			paused = true;
			
			synchPause.notifyAll();
		}
    }
	
	/**
	 * Check for pause state of the EDT - the method returns "true"
	 * when the EDT is really on pause. Check this flag after call the
	 * method pauseEDT to be sure that the loop for dispatch events
	 * in EDT is "stoped".
	 * @return 'True' when the loop running in EDT is paused, otherwise 'false'.
	 */
	public boolean isPausedEDT() {
		boolean result;
		synchronized (synchPause) {
			// Both flags are needed: paused is set by the caller at once, but realPaused only once
			// the loop reaches waitPaused.
			result = paused && realPaused;
			synchPause.notifyAll();
		}
		return result;
	}

	/**
	 * Put caller thread in wait state until the EDT is really paused, i.e.
	 * until {@link #isPausedEDT()} returns true or dispatching stops.
	 * Returns immediately when called from this thread.
	 */
	public void waitForPaused() {
	    DEBUG("waitForPaused()");
		// Only this thread sets realPaused, so waiting here on itself would never end.
		if(Thread.currentThread() == this) {
			DEBUG("Stop to wait CT=this");
			return;
		}
		
		// Polls with a 1 second wait in case a notification is missed. An interrupted wait simply
		// retries. It also ends when dispatching stops.
		while(!isPausedEDT() && dispatching) {
			synchronized (synchPause) {
				try {
					synchPause.wait(1000);
				} catch (InterruptedException e) {
					continue;
				}
			}
	    }

		DEBUG("Stop to wait realPaused:" + realPaused);
	}
	
	
	/**
	 * Resume the current EDT-loop - continue with dispatching of events.
	 * This method must be called only in one thread - the implementation
	 * is not workable for several threads simultaneously calling pause/resume.
	 */
	public void resumeEDT() {
	    DEBUG("resumeEDT()");
		synchronized (synchPause) {
			// Resume processing events
			paused = false;
			synchPause.notifyAll();
		}
    }
	
	
	/**
	 * Marks this EDT to be moved to the recycler and pauses it. The
	 * thread is <b>not</b> dead; while paused it is handed to the
	 * recycler so that it can dispatch events for another EQ.
	 */
	public void pauseToRecycler() {
	    DEBUG("pauseToRecycler()");
		synchronized (synchPause) {
			pauseToRecycler = true;
			// Mark that it is removed from the current EQ and waiting
			// to be moved to recycler of EDTs
			setName("[mGUI-EventDispatchThread-WaitToRecycled] - Blocked Thread" + 
			        (EventQueue.DEBUG ? "[HC:" + hashCode() + "]" : ""));
			synchPause.notifyAll();
	    }

		// The flag is set before pausing so the paused loop sees it on its next check.
		pauseEDT();
	}	
	
	/**
	 * Tells whether a modal event loop is currently running in this EDT.
	 * @return 'True' when the EDT is processing another loop, otherwise 'false'.
	 */
	public boolean processModal() {
		return isProcessingModal;
	}
	
	/**
	 * Stops the dispatching loops. They do not stop immediately but
	 * after the event currently being processed is finished.
     */
	public void stopDispatch() {
	    DEBUG("stopDispatch()");

		dispatching = false;
		
		// Wakes waitPaused and waitForPaused so they notice the stop without waiting out their
		// timeouts.
		synchronized (synchPause) {
			synchPause.notifyAll();
		}
		
		time = 0;
	}
	
	/**
	 * Loop of the EDT - here are dispatched event from the EDT's queue.
	 */
	protected void processEvents() {
	    EventQueue eventQueue;
		while (dispatching) {
			waitPaused();
			eventQueue = currentQueue;
			if (!isInterrupted() && eventQueue != null) {
				if (!processOneEvent(eventQueue.getLastModal())) {
					dispatching = false;
				}
			} else {
				dispatching = false;
			}
		} // while
	}

	/**
	 * Loop of the EDT - here are dispatched event from the EDT's queue.
	 * This method is used for modal process.
	 * @param pm The component filter which must be used for dispatching events.
	 */
	protected void processEventsModal(PComponent pm) {
		processEventsModal(pm, true);
	}

	/**
	 * Loop of the EDT - here are dispatched event from the EDT's queue.
	 * This method is used for modal process and ends when the filter
	 * component is no longer visible.
	 * @param filter The component filter which must be used for dispatching events.
	 * If this parameter is null, then processEvents() is called.
	 * @param checkVisibility If true, the filter is used as the current modal
	 * and as the dispatch filter; otherwise the last modal of the queue is used.
	 */
	protected void processEventsModal(PComponent filter, boolean checkVisibility) {
	    DEBUG("processEventsModal(" + filter + "," + checkVisibility + ")");
		isProcessingModal = true;
	    EventQueue eventQueue;
	    
		if (filter != null) {
			// Without visibility checking no current modal is recorded, and the queue's last modal
			// is used as the filter instead.
			currentModal = (checkVisibility) ? filter : null;
			while (dispatching) {
				waitPaused();
				eventQueue = currentQueue;
				// Visibility is checked before each event. Hiding the modal ends only this nested
				// loop, and outer dispatching continues.
				if (!filter.isVisible()) {
					break;
				}
				
				if (!isInterrupted() && eventQueue != null) {
					if (!processOneEvent(checkVisibility ? filter : eventQueue.getLastModal())) {
						dispatching = false;
					}
				} else {
					dispatching = false;
				}
			} // while
			currentModal = null;
		} else {
			processEvents();
		}
		// Cleared on every exit path, including the plain loop used for a null filter.
		isProcessingModal = false;
	}
	
	/**
	 * Read and dispatch only one event - this method returns 'true' when
	 * the application dispatch loop must continue to process events, and
	 * 'false' when the application must be exited from loop. 
	 * @param filter Specified component filter that must be used for dispatching events.
	 * @return True when the dispatch loop must continue its work.
	 */
	protected boolean processOneEvent(PComponent filter) {
		boolean cont = true;
		try {
		    EventQueue eventQueue = currentQueue;
			if (eventQueue == null) {
				time = 0;
				lastEvent = null;
				if (hang) {
					EventQueue.hangedCount--;
				}
				return false;
			}
			
			// The 1000 ms timeout lets the loop recheck pause, detached queue and stop between
			// empty polls.
			lastEvent = eventQueue.getNextEvent(1000);
			while (dispatching && lastEvent == null) {
				waitPaused();
				eventQueue = currentQueue;
				if (eventQueue == null) {
					time = 0;
					lastEvent = null;
					if (hang) {
						EventQueue.hangedCount--;
					}
					return false;
				}
				lastEvent = eventQueue.getNextEvent(1000);
			}
			
			if (!dispatching) {
				time = 0;
				lastEvent = null;
				if (hang) {
					EventQueue.hangedCount--;
				}
				return false;
			}
			
			// A nonzero time marks an event in progress; the finally block resets it to 0.
			time = PGUIUtilities.getTickCount();
			eventQueue.dispatchEvent(lastEvent, filter);
		} catch (ThreadDeath ex) {
			if (Env.DEBUG) {
				PGUIUtilities.log(1, "Thread death: " + this, ex);
			}
			cont = false;
		} catch (InterruptedException e) {
			if (Env.DEBUG) {
				PGUIUtilities.log(2, "EDT (" + getName() + ") is interupted.", e);
			}
			cont = false;
		} catch (Throwable e) {
			if (Env.DEBUG) {
				PGUIUtilities.log(1, "Current thread: " + this, e);
			}
		} finally {
			lastEvent = null;
			time = 0;
		}
		// Early returns decrement inside the try and skip this line, so the count drops once per
		// call while hang is set.
		if (hang) {
			EventQueue.hangedCount--;
		}
		
		return cont;
	}
	
	/**
	 * Blocks while this EDT is paused. While waiting, a pending move to the
	 * recycler is performed. Afterwards, stops dispatching if this thread
	 * is no longer the EDT of its queue.
	 */
	protected void waitPaused() {
		int count = 0;
		boolean paused2;
		EventQueue eventQueue;
		synchronized(synchPause) {
			// The snapshot is used only for the paused and resumed log messages.
			paused2 = paused;
			// Declare that the EDT is in the pause check.
			realPaused = true;
			
			// Notify everybody that is waiting on synchPause that
			// the EDT is paused.
			synchPause.notifyAll();
		}
		
		if(paused2) {
			DEBUG("Thread is PAUSED");
		}

		// The EDT - pause body loop - wait for pause release or stop
		// of EDT.
		while (paused && dispatching && !Thread.interrupted()) {
			// Do not stop the execution of long operation detecting.
			time = PGUIUtilities.getTickCount();
			
			synchronized (synchPause) {
				if (pauseToRecycler) {
					DEBUG("[waitPaused] Move EDT to recycler");
          
					// The flag is cleared first so the thread is handed over only once. The queue
					// is detached before the hand-over, so the new owner can set its queue with
					// setEventQueue before resuming. If the queue is still null after resuming,
					// the loop ends.
					pauseToRecycler = false;
					// First remove queue from this EDT and only after
					// that hand it to the recycler.
					currentQueue = null;
					Recycler.recycle(this);            
				}
				
				try {
				    // 1 Sec
				    synchPause.wait(1000);
				} 
				catch (InterruptedException e) {
				}
				
				synchPause.notifyAll();
			}
		}
		
		// The EDT is no longer paused - leave loop...
		synchronized (synchPause) {
			realPaused = false;
			synchPause.notifyAll();
		}
		
		// This thread may have been detached from its EQ while paused;
		// in that case stop the current loop.
    	eventQueue = currentQueue;
		// After a pause the queue may have been given to another thread. Dispatching then ends
		// here, so two threads never dispatch the same queue.
		if (dispatching && !paused && eventQueue != null && (eventQueue.eventDispatchThread != this)) {
                System.out.println ("\r\n");
                System.out.println ("[EDT FATAL ERROR] ---------------- START DUMP ----------------");
                System.out.println ("[EDT FATAL ERROR] this: " + this.toString());
                System.out.println ("[EDT FATAL ERROR] currentQueue: " + eventQueue);
                System.out.println ("[EDT FATAL ERROR] currentQueue.EDT: " + eventQueue.eventDispatchThread);
                System.out.println ("[EDT FATAL ERROR] This thread will be stopped!");
                System.out.println ("[EDT FATAL ERROR] ---------------- END DUMP -------------");
                System.out.println ("\r\n");
                
            dispatching = false;
		}
		
		if(paused2) {
			DEBUG("Thread is RESUMED");
		}
	}
	
	
	/**
	 * Called for each new work cycle of the EDT. Does nothing here.
	 */
	public void initCycle() {
	}
	
	/**
	 * Use this method to implement object recycle - this method will be
	 * called when the thread will be recycled and must set all instance
	 * attributes to default values.
	 */
	public void recycle() {
		DEBUG("recycle()");
		currentQueue = null;
		lastEvent = null;
		currentModal = null;
		
		// Set the proper value for this helper attribute for recycled EDTs
		time = 0;
				
		// Mark to proper info method that the thread is as a recycled
		setName("[mGUI-EventDispatchThread-Recycled] - Idle Thread" + 
		        (EventQueue.DEBUG ? "[HC:" + hashCode() + "]" : ""));
		// A recycled thread starts again at normal priority.
		setPriority(Thread.NORM_PRIORITY);
	}
	
	
	/**
	 * Disable this EDT from recycling. Not supported here.
	 * @return Always 'false'.
	 */
	public boolean disableRecycle() {
		return false;
	}
	
	/**
	 * overridden method
	 * 
	 * returns a string representation of this thread
	 * @return String
	 */
	public String toString() {		
		return "[" + String.valueOf(hashCode()) + "]" + super.toString();
	}
	
	/**
   * Write LOG FOR DEBUG purposes
   * @param msg Message for writting in log.
   */
	public void DEBUG(String msg) {
	    if(EventQueue.DEBUG) {
	        // Write message to the shared log
		    PGUIUtilities.log(4, "[EDT]"+"[HC:"+ hashCode() + "]"+ 
		    "[EQ:" + ((currentQueue != null) ? currentQueue.hashCode() : 0) +
		    "][T:" + Thread.currentThread().hashCode() + "] " + msg);
	    }
	}
  
	/**
   * Write LOG FOR ERROR  purposes
   * @param msg Message for writting in log.
   */
	public void ERROR(String msg) {
	    // Write message to the shared log
	    PGUIUtilities.log(1, "[EDT]"+"[HC:"+ hashCode() + "]"+ 
		    "[EQ:" + ((currentQueue != null) ? currentQueue.hashCode() : 0) +
		    "][T:" + Thread.currentThread().hashCode() + "] " + msg);
	}
	
}
