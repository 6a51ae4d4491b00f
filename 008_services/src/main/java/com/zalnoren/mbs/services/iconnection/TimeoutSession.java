package com.zalnoren.mbs.services.iconnection;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * An abstract helper class implementing ServiceListener that is
 * registered to the registry to take the TimerService. It is used
 * to setup the timeout of opened network connections.
 *
 */

public abstract class TimeoutSession implements Session, ServiceListener,
		TimerListener {
	
    protected int timeout = 60;
	private BundleContext bc;
    private Timer timer;
    private ServiceReference sRef;

    /**
     * Creates a TimeoutSession instance. It caches the reference
     * of the TimerService, registered in the registry. If the
     * service is available, gets the service. Adds
     * the class as ServiceListener, so that it could manage the time
     * service state.
     *
     * @param bc the bundle context, required to get the
     * TimerService and add the class as its ServiceListener.
     * @param timeout the time after which to close the
     * connection. If it is not positive, the default of 60 is used.
     */
    public TimeoutSession(BundleContext bc, int timeout) {
        this.bc = bc;
        // default timeout is 60
        if(timeout > 0) {
            this.timeout = timeout;
        }
        // The timer is looked up only once here. If none is registered yet, serviceChanged picks
        // one up when it appears.
        sRef = bc.getServiceReference(Timer.class.getName());
        if(sRef != null) {
            timer = (com.zalnoren.util.timer.Timer)bc.getService(sRef);
        }
        // The filter is built from a class name, so its syntax is fixed and the exception is
        // ignored.
        try {
            // adds the class as ServiceListener
            bc.addServiceListener(this, "(objectClass=" +
                    Timer.class.getName() + ")");
        } catch(InvalidSyntaxException ise) {}
    }
    
    /**
     * Removes itself from the TimerService only in the case when
     * its TimerService is still active. Further a session cannot get
     * timeout feature.
     */
    public synchronized void ungetTimer() {
        if(bc != null) {
        	//removes the ServiceListener
            bc.removeServiceListener(this);
            if(sRef != null) {
                // The timer listener is removed before the service is released, because the timer
                // must not be used after ungetService.
                timer.removeListener(this, 0);
                bc.ungetService(sRef);
                sRef = null;
                timer = null;
            }
        }
    }

    /**
     * Implementation of ServiceListener callback. It
     * follows the availability of the TimerService, required
     * for the timeout.
     *
     * @param sEvent the service event.
     */
    public synchronized void serviceChanged(final ServiceEvent sEvent) {
        switch (sEvent.getType()) {
        case ServiceEvent.REGISTERED:
            // Only the first Timer registered while none is held is taken, and later registrations
            // are ignored.
            if (timer == null) {
                sRef = sEvent.getServiceReference();
                timer = (com.zalnoren.util.timer.Timer) bc.getService(sRef);
            }
            break;
        case ServiceEvent.UNREGISTERING:
            // Once the timer is dropped, accessed() does nothing until another Timer is
            // registered.
            if (timer != null && sEvent.getServiceReference().equals(sRef)) {
                bc.ungetService(sRef);
                sRef = null;
                timer = null;
            }
            break;
        default:
        	break;
        }
    }

    /**
     * Adds a listener that will time out the session
     * after timeout since the last access. The timer is
     * reset each time this method is invoked.
     */
    protected synchronized void accessed() {
        // setup timer
        if (timer != null && timeout > 0) {
            // Without a timer, or with a non-positive timeout, the session never times out.
            timer.notifyAfter(this, this.timeout, 0);
        }
    }
    
    /* (non-Javadoc)
     * @see com.zalnoren.util.timer.TimerListener#timer(int)
     */
    public void timer(int event) {
        // The event code is ignored, so any timer notification times out the session.
        timedOut();
    }

    /**
     * Called from the timer callback when the session has not been accessed within the timeout.
     */
    protected abstract void timedOut();

    /**
     * Not using the TimeoutSession,
     * an implementer must override the method.
     *
     * @see Session#close()
     */
    public abstract void close() throws SessionException;

	/**
     * Not using the TimeoutSession,
     * an implementer must override the method.
     *
     * @see Session#open()
     */
	public abstract void open() throws SessionException;
}
