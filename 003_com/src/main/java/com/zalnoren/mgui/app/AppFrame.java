package com.zalnoren.mgui.app;

import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.EventQueueController;
import com.zalnoren.mgui.PFrame;
import com.zalnoren.mgui.event.AppEvent;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.WindowEvent;
import com.zalnoren.mgui.gfx.Image;

/**
 * This class represents the application's graphical user interface and is 
 * associated with single application {@link AbstractApp}. Event queue 
 * operations are delegated to its {@link AppContainer}.
 * 
 * @see AppContainer
 * 
 */
public class AppFrame extends PFrame implements EventQueueController {

    /**
     * The root component of the application's GUI. It is set as
     * <code>contentPane</code> to the AppFrame.
     */
    protected AppContainer container;


    /**
     * Creates a new <code>AppFrame</code> instance.
     * 
     * @param container The owner container used for this frame creation.
     * @param strategy The initial window state of the frame.
     * @param parentPane The parent window of the frame.
     * @see AppContainer
     */
    protected AppFrame(AppContainer container, int strategy, AbstractWindow parentPane) {
        // The container must already hold an application. Title and icon are read once here, and
        // later changes reach the frame through AbstractApp.setTitle and setIcon.
        super(parentPane, container.getApp().getTitle(), false);
        this.container = container;
        // The container becomes the content pane, the root of the frame's GUI.
        getRootPane().setContentPane(container);

        // The frame icon.
        Image icon = container.getApp().getIcon();
        // When the application has no icon, the frame keeps whatever icon it has by default.
        if(icon != null) {
            setIconImage(icon);        
        }
        setWindowState(strategy);
    }


    /**
     * Returns the frame's <code>AppContainer</code> object assigned to the
     * frame, the frame's root component.
     * 
     * @return The frame's content container.
     */
    public AppContainer getAppContainer() {
        return container;
    }
    
    
    public void processWindowEvent(WindowEvent event) {
    	// The superclass handles the event first. The application is exited only if the event was
    	// not consumed there.
    	super.processWindowEvent(event);
    	
    	if (!event.isConsumed()) {
    		// This throws IllegalStateException if the frame has already been destroyed.
    		AbstractApp app = getValidContainer().getApp();
    		
    		// Exit the application when its window is closed while it is in state 3.
    		if (event.getID() == WindowEvent.WINDOW_CLOSED && app.state == AppEvent.STARTED) {
    			// exit() goes through the manager and fails if stop() has already cleared that
    			// reference.
    			app.exit();
    		}
    	}
    }


    //inherits java doc
    public void postEventQueueEvent(Object event, int delay, 
                                  boolean autoCoalesce) {
        // The cast here and the one in the container mean that any object other than an Event
        // fails with ClassCastException.
        getValidContainer().postEventQueueEvent((Event)event, delay, autoCoalesce);
    }


    //inherits java doc
    public void restartEventQueueThread() {
        getValidContainer().restartEventQueueThread();
    }


    //inherits java doc
    public boolean isEventQueueStarted() {
        return getValidContainer().isEventQueueStarted();
    }


    //inherits java doc
    public boolean isEventQueueResponding() {
        return getValidContainer().isEventQueueResponding();
    }


    //inherits java doc
    public void startEventQueueThread() {
        getValidContainer().startEventQueueThread();
    }


    //inherits java doc
    public void stopEventQueueThread() {
        getValidContainer().stopEventQueueThread();
    }


    //inherits java doc
    public Object getEventQueueObject() {
        return getValidContainer().getEventQueueObject();
    }


    //inherits java doc
    public Thread getEventQueueThread() {
        return getValidContainer().getEventQueueThread();
    }


    //inherits java doc
    public void pauseEventQueueThread() {
        getValidContainer().pauseEventQueueThread();
    }


    //inherits java doc
    public void resumeEventQueueThread() {
        getValidContainer().resumeEventQueueThread();
    }


    //inherits java doc
    public boolean isPausedEventQueueThread() {
        return getValidContainer().isPausedEventQueueThread();
    }


    /**
     * Gets the <code>AppContainer</code> object associated with this frame.
     * 
     * @return The frame's container, same as {@link #getAppContainer()}.
     * @throws IllegalStateException
     *          If the frame container is destroyed.
     */
    protected AppContainer getValidContainer() {
        // The field is read once, so the check and the return use the same value even if
        // destroyAppFrame clears it meanwhile.
        AppContainer fc = container;
        if(fc == null) {
            throw new IllegalStateException("AppFrame is destroyed.");
        }
        return fc;
    }
    
}
