/*
 * Buffers GUI events in three priority sub-queues and hands them, highest priority first, to a
 * single event dispatch thread (EDT) bound to each queue, with methods to start, stop, pause,
 * resume and restart that thread. postEvent appends events under the instance monitor and wakes a
 * getNextEvent call waiting on the same monitor. A static registry holds every started queue, so
 * stopAll, pauseAll and resumeAll can act on all of them. A daemon SignalDispatcher thread wakes
 * periodically and posts an AutoEvent to each registered queue; each post runs the responsiveness
 * check, so a hung EDT is found even when no other events arrive. Hung threads are parked in
 * oldEDTs and swept later by the same signal thread.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.AutoEvent;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.EventQueueEvent;
import com.zalnoren.mgui.event.InputEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.utils.Queue;

import java.util.Vector;

/**
 * An instance starts running as soon as it is constructed. start moves STOPPED to STARTED,
 * pauseQueue moves STARTED to PAUSED, resumeQueue moves PAUSED to STARTED, and stop moves any
 * other state to STOPPED. Each change happens under the instance monitor and ends with notifyAll,
 * so a getNextEvent call that is waiting re-checks its thread and returns.
 */
public class EventQueue {
	
	
	/**
	 * 		DEBUG AND PERF STATISTIC FIELDS
	 */
	public static int hangedCount = 0;
	/**
	 * With the default Integer.MAX_VALUE the fault report in isResponding is effectively never
	 * sent unless mgui.fm.hangedEDTLimit gives a smaller number.
	 */
	static int hangedLimit = Integer.MAX_VALUE;
	static {
		// Read once at class load, so later changes to the property have no effect.
		String s = System.getProperty("mgui.fm.hangedEDTLimit");
		if (s != null) {
			try {
				// A value that is not numeric is ignored and the default limit stays.
				hangedLimit = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				//do nothing
			}
		}
	}
	/**
	 * This is a flag indicating if debugging information should be logged.<br>
	 * Default value is <code>false</code>.
	 */
	public static boolean DEBUG = Boolean.getBoolean("mgui.events.debug");
	/**
	 * This is a global flag indicating if pause/resume of EvenQueue is disabled.<br>
	 * Default value is <code>false</code>.
	 */
	public static boolean PQ_DISABLED = Boolean.getBoolean("mgui.events.pausedisabled");
	
	/**
	 * This is a flag indicating is desktop should be notified for EventQueue state changes.<br>
	 * Default value is <code>true</code>.
	 */
	public static boolean NOTIFY_DESKTOP = System.getProperty("mgui.events.notifydesktop") == null ? true 
									: Boolean.getBoolean("mgui.events.notifydesktop");
	
	/**
	 * The low priority constant
	 */
	public static final int LOW_PRIORITY = 0;
	/**
	 * The normal priority constant
	 */
	public static final int NORM_PRIORITY = 1;
	/**
	 * The high priority constant
	 */
	public static final int HIGH_PRIORITY = 2;
	/**
	 * The number of events priorities.
	 */
	public static final int PRIORITIES = 3;
	/**
	 * The prefix of the event dispatching threads names.
	 */
	public static final String DISPATCH_THREAD_PREFIX = "mGUI-EventDispatchThread-";

	
	/**
	 * Array of event queues where each is responsible for dispatching 
	 * events with specific group of priorities.
	 */
	protected Queue[] queues = new Queue[PRIORITIES];
	
	/**
	 * The event dispatch thread
	 */
	protected EventDispatchThread eventDispatchThread;

	/**
	 * The queue of hanged EDTs.
	 */
	protected Queue oldEDTs;
	
	/**
	 * The dispatch timeout.
	 */
	protected long timeout;
	
	/**
	 * The stack of modal components.
	 */
	protected Vector modalComponents = new Vector(3);
	
	/**
	 * PAUSE/RESUME and START/STOP SUPPORT
	 */
	/**
	 * STOPPED state of EventQueue.
	 */
	public static final int EQ_STOPPED 	= 0;
	/**
	 * STARTED state of EventQueue.
	 */
	public static final int EQ_STARTED 	= 1;
	/**
	 * PAUSED state of EventQueue.
	 */
	public static final int EQ_PAUSED 	= 2;
	/**
	 * The EventQueue state field.
	 */
	protected int eqState = EQ_STOPPED;
	
	/**
	 * Counts every instance that has run init since class load. stop never decrements it, so it
	 * counts created queues, not live ones.
	 */
	public static int getInstanceCount() {
		
		return instanceCount;
	}

	/**
	 * Registry of started queues: start adds the queue and stop removes it. Every access locks on
	 * the list itself.
	 */
	protected static Queue eventQueueList = new Queue();
	protected static int instanceCount = 0;
	/**
	 * A 1-based number taken from instanceCount and used in thread names; for example, the third
	 * queue created gets 3, and its EDT is named "mGUI-EventDispatchThread-3-" followed by
	 * edtName.
	 */
	protected int instance = 0;	
	static {
	
		// Runs during class initialization, after eventQueueList has been initialized above,
		// because static initializers run in text order. If mgui.timeout.disable is "true", no
		// periodic hang checks or sweeps of old threads take place.
		if (!Boolean.getBoolean("mgui.timeout.disable")) {
			signalDispatcher = new SignalDispatcher();
			EventQueue.signalDispatcher.start();
		} else {
			PGUIUtilities.log(2, "SignalDispatcher Thread is DISABLED!");
		}
	}
	
	/**
	 * The static block above assigns this field. The declaration has no initializer, so it does
	 * not reset the reference to the started dispatcher.
	 */
	protected static SignalDispatcher signalDispatcher;
	
	/**
	 * Resolved lazily through classForName on first use and then reused as the Recycler lookup
	 * key.
	 */
	static Class eventDispatchThreadClass; 
	/**
	 * Stops each registered queue from a snapshot, because stop removes the queue from the
	 * registry and also locks it. After that it takes recycled EDTs out of the Recycler one at a
	 * time and calls stopDispatch on each.
	 */
	static public void stopAll () {
		
		Vector eqs = copyEventQueueList();
		
		for (int i = 0; i < eqs.size(); i++) {
			
			((EventQueue) eqs.elementAt(i)).stop();
		}
		eqs.removeAllElements();
		
		EventDispatchThread edt = null;
		
		// The loop ends only when the Recycler returns null for the thread class. Threads taken
		// here are not handed back in this method.
		do {
			
			edt = (EventDispatchThread) Recycler.getRecycled(eventDispatchThreadClass == null ? (eventDispatchThreadClass = classForName("com.zalnoren.mgui.EventDispatchThread")) : eventDispatchThreadClass);
			
			if (edt != null) {
				
				if (DEBUG) {
				
					PGUIUtilities.log(4, "[EQ][stopAll] Stop EDT from Recycler: " + edt);
				}
				
				edt.stopDispatch();
			}
		} while (edt != null);
	}

	/**
	 * The live queues, copied under the list's lock. This walks the ring buffer from tail to head,
	 * wrapping after CUR_MAX-1 and skipping null slots.
	 */
	private static Vector copyEventQueueList() {
		Vector eqs = new Vector();
		// The registry lock is held only while copying, so callers can then call stop, pauseEDT or
		// postEvent, which take other locks, without holding it.
		synchronized (eventQueueList) {
			
			for (int i = eventQueueList.tail; i != eventQueueList.head; i = (i == eventQueueList.CUR_MAX-1) ? 0 : i + 1) {
				
				Object obj = eventQueueList.queue[i];						
				
				if (obj != null) {
					
					eqs.addElement(obj);
				}
			}
		}
		return eqs;
	}

	/**
	 * Calls pauseEDT directly on each queue's current thread instead of going through pauseQueue,
	 * so eqState stays STARTED and the desktop is not notified. A queue whose thread field is
	 * null, as after pauseQueue or stop, is skipped.
	 */
	static public void pauseAll () {
		
		
		Vector eqs = copyEventQueueList();
		
		for (int i = 0; i < eqs.size(); i++) {
			
			EventDispatchThread edt = ((EventQueue) eqs.elementAt(i)).eventDispatchThread;
			
			if (edt != null) {
				
				edt.pauseEDT();								
			}
		}
		eqs.removeAllElements();
	}

	/**
	 * Resumes only queues that still hold a thread. A queue paused through pauseQueue has a null
	 * thread, so it is not resumed here; resumeQueue is needed for that.
	 */
	static public void resumeAll () {
		
		Vector eqs = copyEventQueueList();
		
		for (int i = 0; i < eqs.size(); i++) {
			
			EventDispatchThread edt = ((EventQueue) eqs.elementAt(i)).eventDispatchThread;
			
			if (edt != null) {
				
				edt.resumeEDT();								
			}
		}
		eqs.removeAllElements();
	}
	/**
	 * Constructs a new EventQueue instance.
	 * @param threadName the suffix name of associated EventDispatchThread. 
	 */
	public EventQueue(String threadName) {
		// init ends by calling start, so the new queue is running with its EDT when the
		// constructor returns.
		init(threadName);		
	}
	
	/**
	 * Suffix used in EDT names; a null thread name is stored as the empty string.
	 */
	protected String edtName;
    
	/**
	 * Can be called again on a live instance: existing sub-queues are cleared rather than
	 * replaced. A mgui.events.timeout value that is not numeric makes Long.parseLong throw
	 * NumberFormatException out of the constructor. start is also synchronized on this instance
	 * and simply re-enters the lock.
	 */
	synchronized protected void init(String threadName) {
	
		
		edtName = (threadName != null ? threadName : "");
		DEBUG("[init]Init EventQueue - edtName: " + edtName);
        
		for (int i = 0; i < queues.length; i++) {
            
			if (queues[i] != null) {
                
				queues[i].clear();
			}
            else {
				
                // On first init all three slots are null, so each sub-queue is created here.
                queues[i] = new Queue();
            }
		}
		
		String timeoutStr = System.getProperty("mgui.events.timeout");
		// Timeout in milliseconds, 30000 by default, used by isResponding to decide when a
		// dispatching thread counts as hung.
		timeout = (timeoutStr == null ? 30000L : Long.parseLong(timeoutStr));
		DEBUG("[init] mgui.events.timeout: " + timeout);
        
		// The number is assigned before start because start calls getNewEDT, which puts it into
		// the thread name.
		instance = ++instanceCount;		
		DEBUG("[init] EventQueue is inited so start it...");
		start();
	}
	
	/**
	 * Reuses a recycled EDT only if it is alive and paused. Each recycled thread that fails this
	 * test is dropped and the loop asks for the next one, until one passes or the Recycler returns
	 * null. If none is reused, a fresh thread is created; either way it is renamed, raised to
	 * priority 6 (NORM_PRIORITY 5 plus 1), bound to this queue and has its timer reset.
	 */
	public EventDispatchThread getNewEDT() {
		
		EventDispatchThread edt = null;
		do {
			
			edt = (EventDispatchThread) Recycler.getRecycled(eventDispatchThreadClass == null ? (eventDispatchThreadClass = classForName("com.zalnoren.mgui.EventDispatchThread")) : eventDispatchThreadClass);
			
			DEBUG("[getNewEDT] getRecycled: " + edt);
			
			// For example, a dead thread enters this branch because !isAlive() is true. A live
			// paused thread skips it and is kept. A live thread that is still running unpaused
			// enters it, is renamed and is discarded.
			if (edt != null && (!edt.isAlive() || !edt.isPausedEDT())) {				
				
				DEBUG("[getNewEDT] EDT from Recycler is not alive or not paused!");				
				if (edt.isAlive()) {
				
					// The rename marks a running thread that is dropped here, so it can be told
					// apart in thread dumps.
					edt.setName("[WARINIG WARNING - UNUSED THREAD - WARNING WARNING]" + edt.getName() + (DEBUG ? "[HC:" + String.valueOf(hashCode()) + "]" : ""));
					DEBUG("[WARNING][getNewEDT] EDT from recycler is working and is not PAUSED !!!");
					DEBUG("[WARNING][getNewEDT] UNUSED EDT: " + edt);
				}			
				edt = null;
			}
			else {
				
				if (edt != null) {					
					
					DEBUG("[getNewEDT] Get form Recycler.");
				}
				else {
					
					DEBUG("[getNewEDT] No EDT in Recycler.");
				}
				break;
			}
		} while (true);
		
		// When pausing is disabled, recycled threads are never reused: any accepted one is stopped
		// and interrupted, and a new thread is created below.
		if (PQ_DISABLED) {
		
			if (edt != null) {
				
				DEBUG("[getNewEDT] " + "PQ_DISABLED - interrupt recicled EDT.");
				DEBUG("[getNewEDT] EDT to interrupt: " + edt);
				edt.stopDispatch();
				try {
					
					edt.interrupt();
				} catch (Throwable t) {
					//do nothing
				}
			}
			edt = null;
		}		
		
		edt = (edt != null ? edt : new EventDispatchThread(this, ""));		
		// Built from instance and edtName; the hash code suffix appears only when DEBUG is on.
		edt.setName(DISPATCH_THREAD_PREFIX + instance + "-" + edtName + (DEBUG ? "[HC:" + String.valueOf(hashCode()) + "]" : ""));
		edt.setPriority(Thread.NORM_PRIORITY + 1);
		// A recycled thread may have served another queue before, so it is always rebound to this
		// one.
		edt.setEventQueue(this);
		// A time of zero makes isResponding treat the thread as responding until the thread
		// records a start time.
		edt.time = 0L;
		return edt;
	}
	
	/**
	 * This method sends pause command to the ED Thread.
	 */
	 public void pauseQueue(){
		 
		// Pauses only from STARTED, with a thread present and no modal processing under way. The
		// thread is handed to the Recycler through pauseToRecycler and the reference is dropped,
		// so a later getNewEDT, called from any queue, may take it back.
		synchronized(this) {
		
			DEBUG("[pause]");
			
			if (PQ_DISABLED) {
				
				DEBUG("[pause] PQ_DISABLED is true - pausing EventQueue is disabled.");
				return;
			}
			
			if (eqState != EQ_STARTED) {
				
				DEBUG("[pause] The EventQueue is not started so bypass pause.");
				return;
			}
			EventDispatchThread edt = eventDispatchThread;
			
			if (edt == null) {
				
				ERROR("[pause] Request to pause EventQueue but has null EDT object. EventQueue object may be is not usable! The pause call will be bypass. Please check stack trace.", new Throwable(""));				
				return;
			}
			
			if (edt.processModal()) {
				
				DEBUG("[pause] EDT currently process modal dialog so we can not pause it!");
				return;
			}
			
			DEBUG("[pause] EDT: " + edt);
			
			edt.pauseToRecycler();
			// With the field null, getNextEvent returns null and isResponding reports responding
			// for as long as the queue is paused.
			eventDispatchThread= null;
			eqState = EQ_PAUSED;			
			notifyDesktop(EventQueueEvent.PAUSED, NORM_PRIORITY);
			// Wakes a getNextEvent call waiting on this monitor, which then sees the null thread
			// and returns null.
			notifyAll();
		}
		// Runs after the monitor is released, giving waiting threads a chance to run.
		Thread.yield();
		DEBUG("[pause] OutSync Finish.");
	}
	 
	
	
	/**
	 * This method sends resume command to the ED Thread.
	 */
	 public void resumeQueue(){
		 
		// Resumes only from PAUSED with no thread held. getNewEDT supplies either a paused
		// recycled thread, which is resumed, or a new one, which is started.
		synchronized(this) {
		
			DEBUG("[resume]");
			
			if (PQ_DISABLED) {
			
				DEBUG("[resume] PQ_DISABLED is true - pausing and resuming EventQueue is disabled.");				
				return;
			}
			
			if (eqState != EQ_PAUSED) {
				
				DEBUG("[resume] The EventQueue is not paused so bypass resume.");
				return;
			}
			
			if (eventDispatchThread != null) {
				
				ERROR("[resume] The state of this EventQueue is PAUSED but has non null EDT object. EventQueue object may be is not usable! The resume call will be bypass. Please check stack trace.", new Throwable(""));				
				return;
			}
		
			eventDispatchThread = getNewEDT();
			
			DEBUG("[resume] new EDT: " + eventDispatchThread);
			
			// The state is set before the thread runs because getNextEvent returns null unless the
			// queue is STARTED.
			eqState = EQ_STARTED;
			// A live thread can only be a recycled one, since a freshly constructed thread has not
			// been started yet.
			if (eventDispatchThread.isAlive()) {
				
				DEBUG("[resume] Resume new EDT.");
				eventDispatchThread.resumeEDT();
				
			}
			else {
				
				DEBUG("[resume] Start new EDT.");
				eventDispatchThread.start();
			}
			notifyDesktop(EventQueueEvent.STARTED, NORM_PRIORITY);
			notifyAll();
		}
		Thread.yield();
		DEBUG("[resume] OutSync Finish.");
	}	 
	
	/**
	 * Gets the EventQueue current state.
	 */
	public int getState() {
	
		// Read without locking, so the value may already be out of date when it is used.
		return eqState;
	}
	
	/**
	 * Checks if this EventQueue is paused.
	 */
	public boolean isPausedQueue() {
	
		return eqState == EQ_PAUSED;
	}
	
	/**
	 * Starts this EventQueue.
	 */
	public void start(){
		
		// Starts only from STOPPED. It obtains a thread, gets an empty oldEDTs list (the existing
		// one cleared, one from the Recycler, or a new one), clears all pending events, starts or
		// resumes the thread and registers the queue.
		synchronized(this) {
		
			DEBUG("[start]");		
			
			if (eqState != EQ_STOPPED) {
				
				DEBUG("[start] The EventQueue is not stopped so bypass start.");
				return;
			}
			
			if (eventDispatchThread != null) {
				
				ERROR("[start] The state of this EventQueue is STARTED but has non null EDT object. EventQueue object will be not usable! The start call will be bypass. Please check stack trace.", new Throwable(""));				
				return;
			}
			
			eventDispatchThread = getNewEDT();
			
			DEBUG("[start] new EDT: " + eventDispatchThread);
		
			/**
			 * clears the hanged threads queue.
			 */
			if (oldEDTs != null) {
				
				oldEDTs.clear();				
			}
			else {
				
				// The Recycler may have no Queue to give back, in which case the next line creates
				// one.
				oldEDTs = (Queue) Recycler.getRecycled(queueClass == null ? (queueClass = classForName("com.zalnoren.mgui.utils.Queue")) : queueClass);				
				oldEDTs = oldEDTs == null ? new Queue() : oldEDTs;
			}
			for (int i = 0; i < queues.length; i++) {
				
				queues[i].clear();
			}
			
			eqState = EQ_STARTED;
			if (eventDispatchThread.isAlive()) {
				
				DEBUG("[start] Resume new EDT.");
				eventDispatchThread.resumeEDT();
				
			}
			else {
				
				DEBUG("[start] Start new EDT.");
				eventDispatchThread.start();
			}
			// Locks are taken in the order this queue, then the registry. copyEventQueueList
			// releases the registry lock before any caller locks a queue.
			synchronized (eventQueueList) {
				
				// The check keeps a queue from being registered twice.
				if (!eventQueueList.contains(this)) {
					
					eventQueueList.append(this, true);
				}
			}
			notifyDesktop(EventQueueEvent.STARTED, NORM_PRIORITY);
			notifyAll();
		}
		Thread.yield();
		DEBUG("[start] OutSync Finish.");
	}
	
	/**
	 * Stops this EventQueue.
	 */
	public void stop(){
		
		// Drops every pending event, stops the thread and interrupts it if it is alive. It then
		// recycles the list of hung threads, clears the thread reference, sets STOPPED and
		// unregisters the queue. The state is set last, so the wake-up post below still passes
		// postEvent's STOPPED check.
		synchronized(this) {
		
			DEBUG("[stop]");
			
			if (eqState == EQ_STOPPED) {
				
				DEBUG("[stop] The EventQueue is already stopped.");
				return;
			}
			for (int i = 0; i < queues.length; i++) {
				
				queues[i].clear();
			}
			
			try {
				
				if (eventDispatchThread != null) {
					
					eventDispatchThread.stopDispatch();				
				}
				if (eventDispatchThread != null && eventDispatchThread.isAlive()) {
					
					DEBUG("[stop] Interupting: " + eventDispatchThread);				
					eventDispatchThread.interrupt();
					
					// The queues were just cleared, so this post finds them empty and calls
					// notifyAll, waking a getNextEvent call that is waiting. Once the state is
					// STOPPED, getNextEvent returns null without taking this event, and a later
					// start clears it.
					postEvent(new Event(this, 0), HIGH_PRIORITY, false);
				}
			} 
			catch (Throwable t) {
				
				// Any failure while stopping the thread is logged, and the method still goes on to
				// reach STOPPED and unregister.
				ERROR("", t);
			}
			
			if (oldEDTs != null) {
				
				oldEDTs.clear();
				// The list goes back to the Recycler, where a later start may pick it up again.
				Recycler.recycle(oldEDTs);
				oldEDTs = null;
				
			}
			
			eventDispatchThread = null;		
			eqState = EQ_STOPPED;

			synchronized (eventQueueList) {
				
				eventQueueList.remove(this);
			}
			
			notifyDesktop(EventQueueEvent.STOPPED, NORM_PRIORITY);
			notifyAll();
		}
		Thread.yield();
		DEBUG("[stop] OutSync Finish.");
	}
	
	public boolean isDispatching() {
		
		EventDispatchThread edt = eventDispatchThread;
		// With no thread, a PAUSED queue reports true and a STOPPED queue reports false; otherwise
		// the thread's own flag decides.
		return (edt == null ? eqState != EQ_STOPPED : edt.dispatching);
	}

	/**
	 * Pushes a new event to this event queue, in the low priority queue for
	 * events with id 800 and in the normal priority queue otherwise.
	 * @param event the event to be posted
	 */
	synchronized public void postEvent(Event event){

		int priority = (event.getID() == 800) ? LOW_PRIORITY : NORM_PRIORITY;
		
		postEvent(event, priority, true);
	}
	
	/**
	 * Pushes a new event to this event queue in the queue with specific priority.
	 * @param event the event to be posted
	 * @param priority the priority of event
	 * @param coalesce flag to allow coalescing of component specific events
	 */
	synchronized public void postEvent(Event event, int priority, boolean coalesce){		
		
		// Events posted to a stopped queue are silently dropped. Before queuing, a hung thread is
		// handled: this queue restarts its own thread when there is no controller queue, when it
		// is the controller queue, or when there is no desktop. Otherwise it reports
		// NOT_RESPONDING to the controller's queue.
		if (eqState == EQ_STOPPED) {
			
			DEBUG("[postEvent] EventQueue is stopped postEvent is disabled!");			
			return;
		}
		if (!isResponding()) {
			
			DEBUG("[postEvent] EventQueue not responding!");		
			Env env = Env.getShared();
			EventQueueController eqController = env.getEventQueueController();
			EventQueue curEQ = (eqController == null ? null : (EventQueue) eqController.getEventQueueObject());			
			Desktop desktop = env.getCurrentDesktop();	
			
			if (curEQ == null || curEQ == this || desktop == null) {
				
				DEBUG("[postEvent] Call restartEventDispatchThread");
				restartEventDispatchThread();
			}
			else {
				
				if (eventDispatchThread != null) {
					
					// Resetting the timer to now starts a new timeout window. With the default
					// 30000 ms, the next NOT_RESPONDING report for this thread comes no sooner
					// than 30 seconds later.
					eventDispatchThread.time = PGUIUtilities.getTickCount();
				}
				DEBUG("[postEvent] Send NOT_RESPONDING event to Desktop.");
				curEQ.postEvent(new EventQueueEvent(desktop, this, EventQueueEvent.NOT_RESPONDING));
			}
		}
		
		// Out-of-range priorities are clamped: -1 becomes 0, and 3 or 7 become HIGH_PRIORITY (2).
		priority = (priority < LOW_PRIORITY) ? LOW_PRIORITY : priority;
		priority = (priority >= PRIORITIES) ? HIGH_PRIORITY : priority;
		Queue queue = queues[priority];

		// Emptiness is measured before the append. An empty queue has nothing to coalesce with,
		// and only the change from empty to non-empty needs notifyAll, since a getNextEvent call
		// waits only when all queues were empty.
		boolean eqEmpty = isEventQueueEmpty();
		MouseEvent coalescable = (eqEmpty || !coalesce || !(event instanceof MouseEvent)) ? null : (MouseEvent) event; 
		// mouse move (503) and drag (506) events replace a queued event of the same kind and source
		if (coalescable != null && (event.getID() == MouseEvent.MOUSE_MOVED || event.getID() == MouseEvent.MOUSE_DRAGGED)) {
			
			Object src = coalescable.getSource();
			boolean inserted = false;
			// The search runs from oldest to newest in the target priority queue only. The first
			// event with the same source and ID is overwritten in place. For example, [move on A,
			// key, move on B] plus a new move on A gives [new move on A, key, move on B].
			for (int i = queue.tail; i != queue.head; i = (i == queue.CUR_MAX-1) ? 0 : i + 1) {
				
				Object obj = queue.queue[i];						
				
				if (obj != null) {
					
					Event evt = (Event) obj;
					// Sources are compared by identity, not with equals.
					if (evt.getSource() == src && evt instanceof MouseEvent && evt.getID() == event.getID()) {
					
						queue.queue[i] = coalescable;
						inserted = true;
						break;
					}
				}
			}
			if (!inserted) {
				
				queue.append(event, coalesce);
			}
		}
		else {
			
			queue.append(event, coalesce);
		}
		if (eqEmpty) {
		
			notifyAll();
		}
	}
	
	
	/**
	 * Checks if all the event dispatch queues are empty.
	 */
	synchronized public boolean isEventQueueEmpty(){

		// Checks all three priorities; the other methods use it under the same monitor.
		for (int i = 0; i < queues.length; i++) {
			
			if (!queues[i].isEmpty()) {
					
					return false;	
			}
		}
		return true;
	}
	
	
	/**
	 * Retrieves and removes the next event from this event queue. If the 
	 * queue contains several events with different priorities, the one with the
	 * highest priority will be retrieved.
	 * @param time the maximum time(in milliseconds) to wait for new event
	 * @throws InterruptedException if another thread has interrupted the 
	 * current thread 
	 */
	synchronized public Event getNextEvent(long time) throws InterruptedException{

		// Returns null when the queue is not STARTED, has no thread, or its thread is paused.
		// Otherwise it takes from HIGH down to LOW. If all queues are empty it waits up to time ms
		// (0 means until notified, as Object.wait defines), then checks once more and returns null
		// if still empty.
		if (eqState != EQ_STARTED) {
			
			return null;
		}
		
		EventDispatchThread edt = eventDispatchThread;
		if (edt == null || edt.paused) {
			return null;	
		}
		
		for (int i = queues.length - 1; i >= 0; i--) {
			
			if (!queues[i].isEmpty()) {
				
				return (Event)queues[i].remove();
			}
		}
		wait(time);
		
		// The thread field is read again because stop, pauseQueue or a restart may have replaced
		// or cleared it during the wait.
		edt = eventDispatchThread;
		if (edt == null || edt.paused) {
			
			return null;	
		}
		
		for (int i = queues.length - 1; i >= 0; i--) {
			
			if (!queues[i].isEmpty()) {
				
				return (Event)queues[i].remove();
			}
		}
		return null;
	}
	
	/**
	 * Returns the first event from this event queue. 
	 * Returns null if the queue is empty.
	 */
	synchronized public Event peekEvent(){
		
		// Looks in the same order as getNextEvent, so the event returned is the one getNextEvent
		// would remove next.
		for (int i = queues.length - 1; i >= 0; i--) {
			
			if (!queues[i].isEmpty()) {
				
				return (Event)queues[i].peek();
			}
		}
		return null;
	}
	
	/**
	 * Dispatchs event to the corresponding destination component
	 * @param event the event to be dispatched 
	 */
	public void dispatchEvent(Event event, PComponent eventQueueRoot){

		// An AutoEvent runs its own dispatch. Any other event goes only to a PComponent target.
		// When eventQueueRoot is given, an input event aimed at a non-Desktop component is
		// delivered only if the root, or a component flagged AVOID_MODALITY_CHECK, is in its
		// event-parent chain; otherwise it is silently dropped.
		if (event instanceof AutoEvent) {

			((AutoEvent) event).dispatchEvent();
		}
		else {
			
			Object target = event.getTarget();
			if (target instanceof PComponent) {
				
				PComponent dest = (PComponent) target;
	
				boolean canDispatch = true;
				if (!(dest instanceof Desktop) && event instanceof InputEvent && eventQueueRoot != null) {
				
					canDispatch = false;
					PComponent parent = dest;
					// For example, with root R and a click on button B whose chain is B, P, R, the
					// walk reaches R and allows delivery. If the chain ends without R or a flagged
					// component, canDispatch stays false.
					while (parent != null) {
						
						if (parent == eventQueueRoot || parent.getFlag(PComponent.AVOID_MODALITY_CHECK)) {
							
							canDispatch = true;
							break;
						} 
						parent = parent.getEventParent();
					}
				}
				if (canDispatch) {
					
					dest.dispatchEvent(event);
				}
			}
		}
	}
	
	

	
	/**
	 * Gets current EventDispatchThread.
	 */
	public EventDispatchThread getEventDispatchThread() {
		
		return eventDispatchThread;
	}

	/**
	 * Sets the source of all queued key events.
	 */
	synchronized protected void setKeyEventsSource(Focusable newSource) {
		
		// Rewrites the source of every queued KeyEvent in all three priorities in place, leaving
		// order unchanged. The monitor keeps posts and removals from interleaving with the
		// rewrite.
		for (int i = 0; i < queues.length; i++) {
			
			for (int j = queues[i].tail; j != queues[i].head; j = (j == queues[i].CUR_MAX-1) ? 0 : j + 1) {
				
				Object obj = queues[i].queue[j];
				if (obj != null && obj instanceof KeyEvent) {
					
					((KeyEvent) obj).setSource(newSource);
				}
			}
		}
	}
	
	/**
	 * Gets current modal component.
	 */
	public PComponent getModal(){
		
		EventDispatchThread edt = eventDispatchThread;
		// Delegates to the current thread, so the result is null while the queue is paused or
		// stopped.
		return edt == null ? null : edt.getCurrentModal();
	}
	
	/**
	 * Gets last modal component.
	 */
	protected PComponent getLastModal(){
		
		// The vector is used as a stack whose last element is the top. It is locked on the vector
		// itself, not on this queue.
		synchronized (modalComponents) {
			
			int idx = modalComponents.size();
			return (PComponent)((idx > 0) ? modalComponents.elementAt(idx - 1) : null);
		}
	}
	
	/**
	 * Adds a modal component.
	 */
	protected void addModal(PComponent modal){
		
		synchronized (modalComponents) {
		
			modalComponents.addElement(modal);		
		}
	}
	/**
	 * removes a modal component.
	 */
	protected void removeModal(PComponent modal){
		
		synchronized (modalComponents) {
		
			// Vector.removeElement removes the first equal entry wherever it sits, not only the
			// top one.
			modalComponents.removeElement(modal);
		}
	}	
	/**
	 * Checks if the event dispatch thread is responding.
	 */
	public boolean isResponding() {
	
		// Only a STARTED queue with an unpaused thread can be reported as hung. A thread counts as
		// hung when it is dispatching, has a start time above zero, and more than timeout ms have
		// passed. For example, with timeout 30000, time 1000 and tick count 32000, 31000 > 30000
		// gives false.
		if (eqState != EQ_STARTED) {
			
			return true;
		}
		
		EventDispatchThread edt = eventDispatchThread;
		if (edt == null) {
			
			return true;
		}
		
		if (edt.paused) {
			
			return true;
		}
		
		long time = edt.time;
		// A time of zero or less means no dispatch start has been recorded, as just after
		// getNewEDT.
		boolean isResponding = !edt.dispatching || time <= 0 || PGUIUtilities.getTickCount() - time <= timeout; 
			
		if (!isResponding) {
			edt.hang = true;
			hangedCount++;
			// The fault is reported only when a fault manager is set, and again on each later hang
			// once the count has reached the limit.
			if (PGUIUtilities.fm != null && hangedCount >= hangedLimit) {
				PGUIUtilities.fm.fault(1, "Hanged mGUI ED THreads: " + hangedCount);
			}
		}
		return isResponding;
	}
	
	
	/**
	 * Restart EventDispatchThread.
	 */
	public void restartEventDispatchThread() {

		// Restarts only a STARTED queue with a thread. The old thread is stopped, renamed and
		// parked in oldEDTs for the signal thread to interrupt or drop. A new thread from
		// getNewEDT takes over, and pending events stay queued for it.
		synchronized(this) {
		
			DEBUG("[restart]");
			
			if (eqState != EQ_STARTED) {
				
				DEBUG("[restart] The EventQueue is not started so bypass restart.");
				return;
			}
			
			EventDispatchThread edt = eventDispatchThread;
			if (edt == null) {
				
				ERROR("[restart] Request to restart EventQueue but has null EDT object. EventQueue object may be is not usable! The restart call will be bypass. Please check stack trace.", new Throwable(""));				
				return;
			}
			
			PGUIUtilities.log(2, "***************************************");
			PGUIUtilities.log(2, "Restarting thread from current thread:" + Thread.currentThread());
			PGUIUtilities.log(2, "Starting new event dispatch thread for:" + edt.getName());
			PGUIUtilities.log(2, "Last dispatched event: " + edt.getLastEvent());
	
			edt.stopDispatch();		
			edt.setName("[NOT RESPONDING]" + edt.getName());
			// start fills oldEDTs and only stop clears it, so it is non-null whenever the STARTED
			// check above passes.
			oldEDTs.append(edt, true);
			edt = getNewEDT();
			eventDispatchThread = edt;
			
			DEBUG("[restart] new EDT: " + edt);
			
			if (edt.isAlive()) {
				
				DEBUG("[restart] Resume new EDT.");
				edt.resumeEDT();
			}
			else {
				
				DEBUG("[restart] Start new EDT.");
				edt.start();
			}
			notifyDesktop(EventQueueEvent.STARTED, NORM_PRIORITY);
			PGUIUtilities.log(2, "New event dispatch thread started: " + eventDispatchThread);
			PGUIUtilities.log(2, "***************************************");
			notifyAll();
		}
		Thread.yield();
		DEBUG("[restart] OutSync Finish.");
	}
	
	/**
	 * notifyDesktop of state changes
	 */
	public void notifyDesktop(int eventId, int priority) {

		// Posts an EventQueueEvent about this queue through the event queue controller.
		DEBUG("[notifyDesktop] eventId: " + eventId + " priority: " + priority);

		if (!NOTIFY_DESKTOP) {
			
			DEBUG("[notifyDesktop] Desktop notifications are disabled!");
			return;
		}
		
		Env env = Env.getShared();
		Desktop desktop = env.getCurrentDesktop();

		EventQueueController eqController = env.getEventQueueController();
		Object controllerObj = eqController == null ? null : eqController.getEventQueueObject();
		
		// A queue never notifies when it is the controller's own queue, so it does not post events
		// about itself into itself.
		if (desktop == null || eqController == null || controllerObj == null || controllerObj == this) {
			
			DEBUG("[notifyDesktop] No Desktop or try to notify self!");			
			return;
		}
		DEBUG("[notifyDesktop] Desktop is notified!");				
		eqController.postEventQueueEvent(new EventQueueEvent(desktop, this, eventId), priority, true);
	}
	
	
	public String toString() {
		
		return getClass().getName() 
				+ "[hash=" + hashCode() + "]"
				+ "[name=" + edtName + "]"
				+ "[state=" + getStateStr(eqState) + "]"; 
	}

	/**
	 * Turns a state constant into a label for logs; any other value gives "UNKNOWN".
	 */
	static public String getStateStr(int state) {
		
		switch (state) {
			
			case EQ_STOPPED: return "STOPPED";
			case EQ_STARTED: return "STARTED";
			case EQ_PAUSED: return "PAUSED"; 
		}
		return "UNKNOWN";
	}
	
	/**
	 * A daemon thread, so it does not keep the JVM alive. One AutoEvent instance is created here
	 * and posted to every queue on each round.
	 */
	static class SignalDispatcher extends Thread {
	
		AutoEvent event;		
		boolean running;
		/**
		 * Reads the same property as init's timeout, with the same default. The constructor raises
		 * values below 1000 ms to 1000; for example, 200 becomes 1000.
		 */
		long waitTime = Long.getLong("mgui.events.timeout", 30000L);
		
		public SignalDispatcher() {
			
			super("mGUI-SignalDispatcher");			
			waitTime = waitTime < 1000L ? 1000L : waitTime;
			
			setDaemon(true);
			setPriority(Thread.NORM_PRIORITY + 2);									
			event = new AutoEvent(this, 0);
		}
		
		public void run() {

			running = true;
			while (running) {
				
				try {
					
					// An interrupt cuts the sleep short and is only logged, so the sweep runs at
					// once and the loop continues.
					PGUIUtilities.safeSleep(waitTime);
				}
				catch (InterruptedException e) {
					
					if (DEBUG) {
						
						PGUIUtilities.log(2, "[SignalDispatcher]mGUI is exiting...", e);
					}
				}
				
				// One Throwable ends the current round; the next round starts after the next
				// sleep.
				try {
					
					Vector eqs = copyEventQueueList();
					
					for (int i = 0; i < eqs.size(); i++) {
						
						EventQueue eq = (EventQueue) eqs.elementAt(i);
						
						if (eq != null) {		
							
							// The queue lock stops start, stop and restart from changing oldEDTs
							// during the sweep.
							synchronized (eq) {
								
								if (eq.oldEDTs != null) {
									
									for (int j = eq.oldEDTs.tail; j != eq.oldEDTs.head; j = (j == eq.oldEDTs.CUR_MAX-1) ? 0 : j + 1) {
										
										EventDispatchThread edt = (EventDispatchThread) eq.oldEDTs.queue[j];
										if (edt != null) {
											
											// A parked thread that is neither dispatching nor
											// destroyed is interrupted and kept. Any other thread
											// is removed from the list.
											if (!edt.dispatching && !edt.destroyed) {
												
												PGUIUtilities.log(2, "---Interrupting: " + edt + ", hashCode: " + edt.hashCode());
												edt.interrupt();		
											}
											else {							
												
												PGUIUtilities.log(2, "---EDT has finished: " + edt + ", hashCode: " + edt.hashCode());
												eq.oldEDTs.removeRealAt(j);
											}
										}
									}
								}
							}
							// This post runs postEvent's responsiveness check, which is what
							// detects hangs on a queue that receives no other events.
							eq.postEvent(event);
						}
					}
				}
				catch (Throwable t) {
					
					// ignored
				}
			}
		}		
		
	}
	
	/**
	 * DEBUG SUPPORT METHODS AND COMMON LOG
	 */
	public void DEBUG(String msg) {
	
		// The prefix carries the state, this queue's hash, the thread's hash (0 when there is
		// none) and the calling thread's hash, so interleaved log lines can be told apart.
		if (DEBUG) {	
		
			PGUIUtilities.log(4, "[EQ][S:" + eqState + "][HC:" + hashCode() + "][EDT:" + 
										(eventDispatchThread != null ? eventDispatchThread.hashCode() : 0) + "][T:"+Thread.currentThread().hashCode()+"] " + msg);
		}
	}

	/**
	 * Logs whether or not DEBUG is on.
	 */
	public void ERROR(String msg) {	
	
		PGUIUtilities.log(1, "[EQ][S:" + eqState + "][HC:" + hashCode() + "][EDT:" + 
				(eventDispatchThread != null ? eventDispatchThread.hashCode() : 0) + "][T:"+Thread.currentThread().hashCode()+"] " + msg);
	}

	public void ERROR(String msg, Throwable t) {	
		
		PGUIUtilities.log(1, "[EQ][S:" + eqState + "][HC:" + hashCode() + "][EDT:" + 
				(eventDispatchThread != null ? eventDispatchThread.hashCode() : 0) + "][T:"+Thread.currentThread().hashCode()+"] " + msg, t);
	}
	
	
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the lazy
	 * caches can be filled inside expressions without a try block.
	 */
	static Class classForName(String name) {
		
		try {
			
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Filled lazily in start as the Recycler lookup key for the oldEDTs list.
	 */
	static Class queueClass;
	
}
