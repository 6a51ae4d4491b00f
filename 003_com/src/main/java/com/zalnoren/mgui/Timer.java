package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.EventListenerList;

/**
 * This class is used to perform certain counter oriented actions.
 * <p>
 * After using start the Timer, it will begin counting down to zero.
 * In the default case the Timer will repeatedly hit zero and each
 * time one is received the timer will notify all its registered
 * listener objects.
 * <p>
 * Timers can also be started in a one-shot mode, meaning that after
 * one notification the Timer will stop and no further notifications
 * will occur. This (or the <code>stop</code> method) can be used
 * to turn off the Timer.
 */

public class Timer {
    
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Public and non-final. If these change, fireActionPerformed notices that the cached event
     * differs and builds a new one.
     */
    public static int TIMER_ACTION_ID = 9000;
    public static String TIMER_ACTION_COMMAND = "TIMER_ACTION";
    
    protected int initialDelay;
    protected int delay;
    
    protected boolean repeats = true;
    
    protected Runnable stopper;
    protected Runnable starter;

    protected int actionID;

    protected EventQueue eventQueue;

    /**
     * Creates a Timer and sets the delay and initial delay
     * to the value specified delay, sets repeats to true.
     * The action id is set to Integer.MIN_VALUE.
     *
     * @param delay an int specifying the number of milliseconds to
     *              delay after the timer is started before sending the event
     * @param lisr the action listener to notify when the time elapses.
     */

    public Timer(final int delay, ActionListener lisr) {
        // Uses the same delay before the first event and between later ones. Repeats, with action
        // id Integer.MIN_VALUE.
        this(delay, delay, true, lisr, Integer.MIN_VALUE, null);
    }

    public Timer(final int delay, ActionListener lisr, EventQueue eventQueue) {
        this(delay, delay, true, lisr, Integer.MIN_VALUE, eventQueue);
    }

    /**
     * Create a timer with the definite parameters.
     * The event queue is chosen by setEventQueue(null).
     */
    public Timer(int delay, int initialDelay, boolean repeat, ActionListener d, int actionID) {
        this(delay, initialDelay, repeat, d, actionID, null);
    }

    public Timer(int delay, int initialDelay, boolean repeat, ActionListener d, int actionID, EventQueue eventQueue) {

        // Set first. With null, the queue is chosen from the thread that constructs the timer.
        setEventQueue(eventQueue);

        // A negative delay or initial delay makes the constructor throw IllegalArgumentException.
        setDelay(delay);
        setInitialDelay(initialDelay);
        setRepeats(repeat);
        setActionID(actionID);

        // A null listener is allowed; the timer then notifies no one until a listener is added.
        if (d != null) {
            addActionListener(d);
        }
    }

    /**
     * Adds an action listener to the Timer.
     *
     * @param listener The ActionListener to be added
     */
    
    public void addActionListener(ActionListener listener) {
       listenerList.add(actionListenerClass == null ? (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")) : actionListenerClass, listener);
    }

    /**
     * Removes an action listener from the Timer.
     *
     * @param listener The ActionListener to be removed
     */

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(actionListenerClass == null ? (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")) : actionListenerClass, listener);
    }

    /**
     * Notifies all listeners that have registered interest for
     * notification on this event type.  The event instance 
     * is lazily created.
     *
     * @see EventListenerList
     */
    
    protected void fireActionPerformed() {

        // Reuses the last event while its id, command, action id and modifiers still match. After
        // setActionID, the next fire builds a fresh event.
        ActionEvent event = lastActionEvent;

        if (event == null || event.getID() != TIMER_ACTION_ID ||
            !TIMER_ACTION_COMMAND.equals(event.getActionCommand()) || 
            event.getActionID() != getActionID() ||
            event.getModifiers() != 0) {

            event = new ActionEvent(this, TIMER_ACTION_ID, TIMER_ACTION_COMMAND, getActionID(), 0);
            lastActionEvent = event;
        }

        fireActionPerformed(event);
    }

    ActionEvent lastActionEvent;

    /**
     * Notifies all listeners that have registered interest for
     * notification on this event type with the given event.
     *
     * @see EventListenerList
     */
    
    protected void fireActionPerformed(ActionEvent actionEvent) {

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // Pairs of (class, listener), as in EventListenerList, so the listener is at i + 1.
            if (listeners[i] == null)
                continue;
            if (listeners[i] == (actionListenerClass == null ? (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")) : actionListenerClass))
                try {
                ((ActionListener)listeners[i + 1]).actionPerformed(actionEvent);
            }
            catch (Throwable th) {
                // A listener's exception is swallowed, so the remaining listeners still get the
                // event.
                if (Env.DEBUG)
                    PGUIUtilities.log(1, "", th);
            }
        }
    }

    /**
     * Sets the Timer's delay,the number of milliseconds
     * between successive action events.
     * 
     * This does not affect any pending sleeping action events.
     *
     * @param delay int specifying the delay in milliseconds
     */
    
    public void setDelay(int delay) {
        // Zero is accepted; only negative values are rejected.
        if (delay < 0)
            throw new IllegalArgumentException("Invalid delay: " + delay);
        else
            this.delay = delay;
    }

    /**
     * Returns the Timer's delay.
     *
     * @see #setDelay
     * @return the delay value in milliseconds
     */

    public int getDelay() {
        return delay;
    }

    /**
     * Sets the Timer's initial delay, the number of milliseconds to
     * delay after <code>start</code> is called before the Timer's
     * first Action Event is generated, and firing the first Action Event.
     * 
     *
     * @param initialDelay int specifying the initial delay in milliseconds
     */
    
    public void setInitialDelay(int initialDelay) {
        if (initialDelay < 0)
            throw new IllegalArgumentException("Invalid initial delay: " + initialDelay);
        else
            this.initialDelay = initialDelay;
    }

    /**
     * Returns the Timer's initial delay.
     *
     * @see #setInitialDelay
     * @return the initial delay value in milliseconds
     */

    public int getInitialDelay() {
        return initialDelay;
    }

    /**
     * If <code>flag</code> is false (the default is true) the Timer will only notify its listeners once.
     * (Default is true.)
     *
     * @param flag if <code>false</code> set the Timer so it only counts down one time
     */
    
    public void setRepeats(boolean flag) {
        repeats = flag;
    }

    /**
     * Returns true (the default)
     * if the Timer will send an Event Action for every period,
     * <em>false</em> if it sends only one such event.
     *
     * @see #setRepeats
     */
    public boolean isRepeats() {
        return repeats;
    }

    /**
     * Causes the timer to send an action event for every
     * elapsed period.
     */

    public void start() {
        // Schedules the timer on the shared TimerQueue with initialDelay, not delay.
        TimerQueue.getShared().addTimer(this, initialDelay);
    }

    /**
     * Returns whether the timer is running.
     */
    public boolean isRunning() {
        return TimerQueue.getShared().isRunning(this);
    }

    /**
     * Causes the timer to stop sending action events to its listeners.
     */
    public void stop() {
        TimerQueue.getShared().removeTimer(this);
    }

    /**
     * Schedules the stopping of this timer through
     * PGUIUtilities.invokeLater.
     */
    public void stopLater() {

        // The stopper Runnable is created once and reused for every stopLater call. startLater
        // caches its Runnable the same way.
        Runnable stopTimer = (stopper == null) ? (stopper = new TimerStopper(this)) : stopper;
        PGUIUtilities.invokeLater(stopTimer);
    }

    /**
     * Schedules the starting of this timer through
     * PGUIUtilities.invokeLater.
     */
    public void startLater() {

        Runnable startTimer = (starter == null) ? (starter = new TimerStarter(this)) : starter;
        PGUIUtilities.invokeLater(startTimer);
    }

    /**
     * Restarts a running or non-running timer
     */
    public void restart() {
        // Removing the timer first makes start schedule it again from initialDelay.
        stop();
        start();
    }

    /**
     * Return the action id.
     * @see setActionID(int)
     */
    
    public int getActionID() {
        return actionID;
    }

    /**
     * Sets the ActionEvent id.
     * @see getActionID()
     */

    public void setActionID(int id) {
        if (actionID != id) {
           actionID = id;
        }
    }

    public EventQueue getEventQueue() {
        return eventQueue;
    }

    public void setEventQueue(EventQueue eventQueue) {

        if (eventQueue == null) {
            Thread thread = Thread.currentThread();
            // Outside an event dispatch thread, the environment's shared event queue controller
            // supplies the queue.
            this.eventQueue = (thread instanceof EventDispatchThread) ? ((EventDispatchThread)thread).getEventQueue() : (EventQueue)Env.getShared().getEventQueueController().getEventQueueObject();

        } else {
            this.eventQueue = eventQueue;
        }
    }
    
    static Class actionListenerClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
