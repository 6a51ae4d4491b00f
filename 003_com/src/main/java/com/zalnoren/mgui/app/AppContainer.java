package com.zalnoren.mgui.app;

import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.EventQueueController;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.event.Event;

/**
 * This class represents a container for graphical user interface of 
 * applications. Event queue operations are delegated to the event queue of 
 * the application.
 * 
 */
public class AppContainer extends PPanel implements EventQueueController {

    /**
     * Thrown by getAppEventQueue when the application exists but has no event queue.
     */
    protected static final String EQ_GET_FAIL_MSG = 
        "Can not get EventQueue application is disposed!";
    protected static final String APP_DESTOYED_MSG = "Application is destoryed!";

    /** The reference to the application that is represented. */
    protected AbstractApp app;
    protected AppFrame appFrame;

    /**
     * The application is only stored, not checked. A null app makes every queue operation throw.
     */
    protected AppContainer(AbstractApp app) {
    	super();
        this.app = app;
    }


    public AbstractApp getApp() {
        return app;
    }
    
   
    public AppFrame getAppFrame() {
        return appFrame;
    }
    
    
    // The application frame is destroyed. 
    protected void destroyAppFrame() {
        // The steps run in order: hide the frame, detach it from its parent, dispose it, then cut
        // both links. Calling this again does nothing.
        if(appFrame != null) {
            appFrame.setVisible(false);
            PComponent parentPane = appFrame.getParentPane();
            if(parentPane != null) {
                parentPane.remove(appFrame);
            }
            appFrame.disposeLater();
            // With the link cut, the frame's queue methods throw IllegalStateException instead of
            // reaching this container.
            appFrame.container = null;
            // Once this is null, getAppFrame returns null and AbstractApp's setTitle, setIcon and
            // stop skip the frame.
            appFrame = null;
        }
    }
    
    
    /**
     * Posts <code>event</code> to the application {@link EventQueue} 
     * associated with this application. 
     * 
     * @param event The <code>Event</code> object to post.
     * 
     * @see EventQueue
     * @see com.zalnoren.mgui.event.Event
     */
    public void postEventQueueEvent(Object event, int delay, 
                                  boolean autoCoalesce) {
        // The event must be an Event; any other object fails with ClassCastException.
        getAppEventQueue().postEvent((Event)event, delay, autoCoalesce);
    }


    //inherits java doc
    public void restartEventQueueThread() {
        getAppEventQueue().restartEventDispatchThread();
    }


    //inherits java doc
    public boolean isEventQueueStarted() {
        return getAppEventQueue().isDispatching();
    }


    //inherits java doc
    public boolean isEventQueueResponding() {
       return getAppEventQueue().isResponding();
    }


    //inherits java doc
    public void startEventQueueThread() {
        getAppEventQueue().start();
    }


    //inherits java doc
    public void stopEventQueueThread() {
        getAppEventQueue().stop();
    }


    //inherits java doc
    public Object getEventQueueObject() {
        return getAppEventQueue();
    }


    //inherits java doc
    public Thread getEventQueueThread() {
        return getAppEventQueue().getEventDispatchThread();
    }


    //inherits java doc
    public void pauseEventQueueThread() {
        getAppEventQueue().pauseQueue();
    }


    //inherits java doc
    public void resumeEventQueueThread() {
        getAppEventQueue().resumeQueue();
    }


    //inherits java doc
    public boolean isPausedEventQueueThread() {
        return getAppEventQueue().isPausedQueue();
    }
    
    
    // Returns the event queue of the application; fails if the application
    // or its queue is gone.
    protected EventQueue getAppEventQueue() {
        // All queue operations pass through here. They fail with a message instead of a
        // NullPointerException once the app or its queue is absent.
        if(app == null) {
            throw new RuntimeException(APP_DESTOYED_MSG);
        }
        EventQueue eventQueue = app.getEventQueue();
        if(eventQueue == null) {
            throw new RuntimeException(EQ_GET_FAIL_MSG);
        }

        return eventQueue;
    }

}
