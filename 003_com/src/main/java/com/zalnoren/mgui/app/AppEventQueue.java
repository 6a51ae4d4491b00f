package com.zalnoren.mgui.app;

import com.zalnoren.mgui.EventQueue;

/**
 * This class represents an event queue associated with a single application.
 * 
 * @see EventQueue
 * @see AbstractApp
 */
public class AppEventQueue extends EventQueue {
	
    // The application this queue is running.
    AbstractApp app;


    // Creates new application event queue instance associated to <code>app</code> for
    // its events' dispatch.
    AppEventQueue(AbstractApp app, String name) {
        // The constructor is package-private, so only classes in this package create a queue for
        // an application.
        super(name);
        this.app = app;
    }
    
    
    // Returns the application this queue is associated with.
    public final AbstractApp getApp() {
        return app;
    }

}
