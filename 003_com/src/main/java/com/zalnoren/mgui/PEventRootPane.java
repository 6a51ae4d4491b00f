package com.zalnoren.mgui;

import com.zalnoren.mgui.event.Event;

public class PEventRootPane extends PRootPane implements RootPaneContainer,
                                                         EventQueueController {

    protected EventQueue eventQueue;
    
    
    /**
     * The queue is created with the pane's name but is not started. startEventQueueThread starts
     * it.
     */
    public PEventRootPane(String name)
    {
        super();
        setName(name);
        eventQueue = new EventQueue(name);
    }

    /**
      * Overrides superclass dispose method in order to stop the event queue
      * thread and set <code>eventQueue</code> to null.
      *
      * @see #isDisposed
      * @see #stopEventQueueThread
      */

    public void dispose()
    {
        // A second call does nothing. The queue is stopped before the superclass dispose runs.
        if (!isDisposed()) {
            stopEventQueueThread();
            super.dispose();
            // After dispose, every queue method here throws a NullPointerException.
            eventQueue = null;
        }
    }

    public PRootPane getRootPane()
    {
        return this;
    }

    /**
     * The event must be an Event, otherwise the cast throws a ClassCastException.
     */
    public void postEventQueueEvent(Object event,
                                    int priority,
                                    boolean synchron)
    {
        eventQueue.postEvent((Event)event, priority, synchron);
    }

    public boolean isEventQueueResponding()
    {
        return eventQueue.isResponding();
    }

    public boolean isEventQueueStarted()
    {
        return eventQueue.isDispatching();
    }

    public void restartEventQueueThread()
    {
        eventQueue.restartEventDispatchThread();
    }

    public void startEventQueueThread()
    {
        eventQueue.start();
    }

  	/**
      * This method is intended for internal purposes, only. There is no need
      * to be called explicit in the code. This method is to stop
      * event dispatching from the event queue.
      * <code>stopEventQueueThread()</code> is called from <code>dispose</code>.
      *
      * @see #dispose
      * @see #startEventQueueThread()
      * @see #restartEventQueueThread()
      *
      */

    public void stopEventQueueThread()
    {
        eventQueue.stop();
    }

    public Object getEventQueueObject()
    {
        return eventQueue;
    }

    public Thread getEventQueueThread()
    {
        return eventQueue.getEventDispatchThread();
    }

    public void pauseEventQueueThread()
    {
        eventQueue.pauseQueue();
    }

    public void resumeEventQueueThread()
    {
        eventQueue.resumeQueue();
    }

    public boolean isPausedEventQueueThread()
    {
        return eventQueue.isPausedQueue();
    }


}
