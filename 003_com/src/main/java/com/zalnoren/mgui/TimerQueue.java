/*
 * Runs a background thread that fires Timer objects when their tick count comes due. Pending
 * entries are kept in a Vector sorted by due time, with the soonest entry at the end. addTimer,
 * removeTimer and clear change that Vector under its own lock. They wake the thread through
 * notifyObject when it idles on an empty queue, or through this object's monitor when it is
 * waiting for the current head. For each due entry, run posts a RunnableEvent to the timer's event
 * queue, then requeues repeating timers or drops one-shot ones, with nodes and events drawn from
 * and returned to Recycler.
 */
package com.zalnoren.mgui;

import java.util.Vector;

/**
 *	A queue whose elements are Timer objects. This class implements a
 * shared queue by default.
 *
 * @see com.zalnoren.mgui.Timer
 *
 */
public class TimerQueue extends Thread {
	/**
	 * TimerQueueNode entries in descending time order, so lastElement is the next to fire; the
	 * Vector is also the lock for every read and change.
	 */
	private Vector queue;
	private Object notifyObject;
	/**
	 * True only while run is inside its empty-queue wait, so addTimer knows to notify notifyObject
	 * instead of this.
	 */
	private boolean emptyWaiting = false;
	private boolean shouldNotify = false;
	/**
	 * Set by run once its timeout is computed and the queue lock is released; while this is true
	 * and shouldNotify is false, a notify would arrive before the wait and be lost.
	 */
	private boolean checkNotify = false;
    
	static TimerQueue shared = new TimerQueue();

	protected boolean running = true;

	public TimerQueue() {
	  super("mGUI-TimerThread");
		queue = new Vector();
		notifyObject = new Object();
		// Starting the thread here means every instance, including shared, has its own running
		// thread.
		start();
	}
     
	public static TimerQueue getShared() {
		return shared;
	}
     
	/**
	 * Queues timer at the current tick count plus delay, replacing any entry already queued for
	 * it. run also calls this for repeating timers, while already holding the queue lock.
	 */
	public void addTimer(Timer timer, int delay) {
		int threadNotifyIndex = -1;	
    
		long t = PGUIUtilities.getTickCount()+delay;
		
        synchronized(queue) {
			TimerQueueNode recycler = (TimerQueueNode) Recycler.getRecycled(timerQueueNodeClass == null ? (timerQueueNodeClass = classForName("com.zalnoren.mgui.TimerQueueNode")) : timerQueueNodeClass);
			TimerQueueNode node = (recycler == null) ? new TimerQueueNode(timer,t) : recycler;

			if (recycler != null) {
				node.timer = timer;
				node.time = t;
			}

			// remove the same timer..
			for (int i=queue.size()-1; i>=0; i--) {
				if (node.timer == ((TimerQueueNode)queue.elementAt(i)).timer)
					queue.removeElementAt(i);
			}

			// find index to insert the event..
			for (int i=queue.size()-1; i>=0; i--) {
				// Scans from the soonest end for the first entry due later and inserts after it,
				// so equal times fire in the order added: [50,30,10] plus 20 stops at index 1 and
				// gives [50,30,20,10].
				if (node.time < ((TimerQueueNode)queue.elementAt(i)).time) {
					queue.insertElementAt(node, i+1);
					threadNotifyIndex = i+1;
					break;
				}
        }

				// the first index
        if (threadNotifyIndex == -1) {
          threadNotifyIndex = 0; 
          queue.insertElementAt(node, threadNotifyIndex);
        }

        boolean safeWaitImpl = false;
        synchronized (notifyObject) {
        	if (queue.size() > 0) {
           	if (emptyWaiting){
            	notifyObject.notify();
            } else if (threadNotifyIndex == queue.size()-1) {
            	// A new head changes the thread's wait, so notify at once unless the thread is
            	// between computing its timeout and entering wait.
            	if (!checkNotify || shouldNotify) {
             		synchronized (this) {
										notify();
                	}
              } else {
              	safeWaitImpl = true;
              }
            }
         }
        }
				
				// Polls with short sleeps and yields until run sets shouldNotify, then notifies;
				// the queue lock is still held here, which run has already released.
				if (safeWaitImpl) {
					// wait until the timer thread has entered its wait before notifying it
             		while (checkNotify && !shouldNotify) {
						try {
							synchronized (this) {
								PGUIUtilities.safeSleep(5);
							}
							
						} catch (Throwable e) {
							// ignore
						}
						Thread.yield();
					}
					
					synchronized (this) {
						notify();
					}
              	}
        }
	}

	public void run() {
		TimerQueueNode node = null;

		while (running) {
	    	shouldNotify = false;
	    	checkNotify = false;
			long timeout = 0L;
		
			if (queue.isEmpty()) {
				synchronized (notifyObject) {
					try {
						emptyWaiting = true;	
						notifyObject.wait(1000);
					} catch(InterruptedException e) {
						// should not happen
					}
					emptyWaiting = false;
				}				
			}
			else {
				synchronized(this.queue) {
					if (!this.queue.isEmpty()) {					
						node = (TimerQueueNode) queue.lastElement();
						timeout = node.time - PGUIUtilities.getTickCount();
					}
	
					Timer previousThread = null; // used to avoid timer resource starvation
					long loopStart = PGUIUtilities.getTickCount();
					while (timeout <= 0L && !queue.isEmpty()) {  
						Runnable timerThread = getRunnableEvent(node.timer);
						try {
							PGUIUtilities.invokeLater(timerThread, node.timer.getEventQueue());
						} catch (Throwable e) {
							// should not happen.
						}
						
						if (node.timer.isRepeats()) {
        	        		previousThread = node.timer;
                    		int delay = node.timer.getDelay();
				            node.timer = null;
							queue.removeElementAt(queue.size() -1);
							Recycler.recycle(node);
							addTimer(previousThread, delay);
           				} else {
							removeTimer(node.timer);
           				}
									
						if (!queue.isEmpty()) {
							node = (TimerQueueNode)queue.lastElement();
							long deltaTime = node.time - PGUIUtilities.getTickCount();

							// Ends the dispatch loop when the next due entry is the timer just
							// requeued or was queued after this pass began; a repeating timer with
							// delay 0 is due again at once and would otherwise keep the loop
							// running.
							if (deltaTime <= 0L  &&  (previousThread == node.timer || node.time >= loopStart)) {
                        		deltaTime = 1L;
                    		}

							timeout = deltaTime;
						}
					}
		
					if (queue.isEmpty())
						timeout = 0L;
					else {
						node = (TimerQueueNode) queue.lastElement();
						timeout = node.time - PGUIUtilities.getTickCount();
					}

                    // The timeout is now fixed but the wait has not started, so addTimer must wait
                    // for shouldNotify before notifying.
                    checkNotify = true;
				}
			}

			if (timeout > 0L) {
				try {
        			synchronized (this) {
                        shouldNotify = true;
	        			this.wait(timeout);
                    }
				} catch(InterruptedException e) {
					// doesn't happen
				} finally {
                    checkNotify = false;
                }
			}
	   	}
  }

    /**
     * If timer is in the queue, removes it from the queue.
     */
	public void removeTimer(Timer timer) {
		int i;
		boolean headRemoved = false;
		synchronized(this.queue) {
			for (i=this.queue.size()-1; i >= 0; i--) {
		    	TimerQueueNode node = (TimerQueueNode) this.queue.elementAt(i);

		    	if (timer != node.timer)
					continue;

		    	this.queue.removeElementAt(i);
		    	node.timer = null;
				Recycler.recycle(node);
		    	headRemoved = true;
		    	break;
		    }
		
		    // i equals the new size only when the removed node was the last element, the thread's
		    // current head, e.g. index 2 of a 3-element queue; the thread is woken to recompute
		    // its wait.
		    if (headRemoved && (i == this.queue.size())) {
				synchronized (this) {
					this.notify();
				}
			}
	    }
	}

	public boolean isRunning(Timer timer) {
		synchronized(this.queue) {
	    	for (int i=0; i<this.queue.size(); i++) {
				TimerQueueNode node = (TimerQueueNode) this.queue.elementAt(i);

	        	if (node.timer == timer)
							return true;
	    	}

	    	return false;
		}
	}
     
	public void clear() {
       try {
		synchronized(this.queue) {
	    	int count = this.queue.size();
	    	if (count == 0)
				return;
		
	    	for (int i=count-1; i>=0; i--) {
				TimerQueueNode node = (TimerQueueNode)queue.elementAt(i);
				node.timer = null;
				Recycler.recycle(node);
	    	}
	    	this.queue.removeAllElements();
	    	synchronized (this) {
	        	this.notify();
	    }
		}
            
       } catch (Throwable ex) {
           // ignore
       }
	}
     
	static Class timerQueueNodeClass;
	
	public RunnableEvent getRunnableEvent(Timer timer) {
		RunnableEvent recycler = (RunnableEvent) Recycler.getRecycled(runnableEventClass == null ? (runnableEventClass = classForName("com.zalnoren.mgui.TimerQueue$RunnableEvent")) : runnableEventClass);
		if (recycler == null) {
			recycler = new RunnableEvent(timer);
		} else {
			recycler.timer = timer;
		}
		return recycler;
	}

	static Class runnableEventClass;
	
    private class RunnableEvent implements Runnable, Recyclable  {
		Timer timer;

		public RunnableEvent(Timer timer) {
			this.timer = timer;
		}

		/**
		 * Recycling in finally returns the event to the pool even when an action listener throws.
		 */
		public void run() {
			try {
				timer.fireActionPerformed();
			} finally {
				Recycler.recycle(this);
			}
		}

		public void initCycle() {
		}

		public void recycle() {
			timer = null;
		}
		
		public boolean disableRecycle() {
			return false; 
		}
    }

	static Class classForName(final String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}     
}
