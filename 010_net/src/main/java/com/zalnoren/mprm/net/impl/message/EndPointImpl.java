package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.TransportUnavailableException;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportBinding;
import com.zalnoren.mprm.net.transport.TransportConnection;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.TransportListener;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectorService;

/**
 * Implementation of the CommunicationService returned during the registration
 * of this bundle. Implements bundle activator's methods to register this bundle
 * as CommunicationService service and to close all opened connections and
 * bindings when this bundle is stopped.
 */
public class EndPointImpl implements CommunicationService, BundleActivator, TransportListener, ServiceListener {
	/**
	 * Log category used for logging.
	 */
	public final static String MESSAGE_CATEGORY="GM.NET.MESSAGE";

    private final static String MESSAGE_JOB_NAME = "Message Dispatcher"; 

	/**
	 * Keeps all bindings created by this messaging system.
	 */
	protected Hashtable bindings = new Hashtable(10);

	/**
	 * Keeps all Connections created by this messaging system.
	 */
	protected Hashtable urlConnectionMap = new Hashtable();

	/**
	 * All connections opened through this messaging system.
	 */
	protected Vector connections = new Vector(10, 100);

	/**
	 * Message handlers, which are registered on this site.
	 */
    private Hashtable messageHandlers = new Hashtable();
	
	/**
	 * The handler for control messages.
	 */
	public MessageHandler controlHandler;

	/**
	 * The bundle context for this bundle
	 */
    private BundleContext bc;

    /**
     * The registration for the communication service
     */
    private ServiceRegistration reg;

    /**
     * The thread pool to use 
     */
    protected ThreadPoolManager threadPool;

    // remoteHandlerListeners are Vectors of ConnectionImpl suitable for
    // notification about handler (de)registrations for some message-type
    // (this type is the key)
    private Hashtable remoteHandlerListeners = new Hashtable(7);
    
    public Log log;
    
    /**
     * Method to handle bundle start
     */
	public void start(BundleContext context) throws Exception
	{
		// Must be set before the listener is added and before the replay below, because
		// serviceChanged calls bc.getService.
		bc = context;
		
		log = Log.getLog(context, MESSAGE_CATEGORY, "message");
		
		try {
			// The listener is added before existing handlers are scanned, so a handler registered
			// in between is not missed. Seeing a handler twice only re-puts the same mapping and
			// sends its registration event again.
			context.addServiceListener(this);

			getThreadPool();

            // With a null filter every MessageHandler matches. The result is null, not empty, when
            // there are none.
            ServiceReference[] refs = context.getServiceReferences(MessageHandler.class.getName(), null);

            if (refs != null) {
                for (int i = 0; i < refs.length; i++) {
                    // Handlers that already exist go through the same path as later ones, as
                    // synthetic REGISTERED events.
                    serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, refs[i]));
                }
            }
        } catch (InvalidSyntaxException e) {
            log.error(e.toString(), e);
		}

		// The service is published last, after the handler table and the thread pool are in place.
		reg = context.registerService(CommunicationService.class.getName(), this, null);
	}

	/**
	 * Method to handle bundle stop
	 */
	public void stop(BundleContext context)
	{
		// The service is withdrawn first, so no new caller reaches it while close() tears bindings
		// down.
		reg.unregister();
		close();
	}

	/**
	 * Creates a Binding on the specified url.
	 * @param url The url the Binding should be bound on.
	 * @throws java.io.IOException if the Binding could not bound on this url.
	 * @return The binding created.
	 */
	public Binding bind(String url) throws IOException
	{
		int pos = url.indexOf('?');
		String cUrl = url + (pos == -1 ? "?url=" + url : "&url=" + url.substring(0, pos));

        // Lookup, open and put run under one lock, so two callers for the same url cannot both
        // open a transport binding.
        synchronized (bindings) {
            BindingImpl binding = (BindingImpl)bindings.get(cUrl);
    
            // An entry that is no longer bound is replaced by a fresh binding below.
            if (binding != null && binding.isBound()) {
                return binding;
            }
    
            Connection con = null;
    
            try {
                con = getConnector().open(cUrl);
            } catch (ConnectionNotFoundException nfe) {
                throw new TransportUnavailableException(nfe.getMessage());
            }
    
            // The opened connection is closed before throwing so it is not leaked. Close errors
            // are swallowed so the caller sees the TransportUnavailableException.
            if (!(con instanceof TransportBinding)) {
                try {
                    con.close();
                } catch (Exception ex) {}

                throw new TransportUnavailableException(
                          "Incorrect url: " + cUrl + ". The returned Connection is not instance of TransportBinding.");
            }
    
            final TransportBinding tb = (TransportBinding)con;
    
            // If setup fails the transport is closed and the original IOException is rethrown.
            // Nothing is stored.
            try { 
                ((TransportEndPoint)tb).setup(this);
            } catch (IOException e) {
                try {
                    ((Connection)tb).close();
                } catch (IOException ex) {}

                throw e;
            }
    
            binding = new BindingImpl(this, tb, cUrl);
            // The binding is stored only after setup succeeded.
            bindings.put(cUrl, binding);

            return binding;
        }
	}

	/**
	 * Returns the binding action for the specified url.
	 * @param url The url this binding will listen to.
	 * @return the binding or null if a binding with the specified url is not bound.
	 */
	public Binding getBinding(String url)
	{
        // An empty url would prefix-match every key, so it returns null instead.
        if (url == null || url.length() == 0) {
            return null;
        }

        synchronized (bindings) {
            Enumeration e = bindings.keys();

            while (e.hasMoreElements()) {
                String bindingName = (String)(e.nextElement());

                // This is a prefix match against the extended keys, so the plain url given to bind
                // finds its binding. If several keys share the prefix, the first in enumeration
                // order wins.
                if (bindingName.startsWith(url)) {
                    return (Binding)bindings.get(bindingName);
                }
            }
        }

        return null;
	}

    /**
     * Removes the binding.
     */
    protected void removeBinding(BindingImpl bi)
    {
        bindings.remove(bi.getURL());
    }

	/**
	 * Closes all bindings and connections, which this messaging system have.
	 */
	public void close()
	{
		// Bindings are closed over a copy, so the enumeration stays valid if a close removes
		// entries from bindings.
		Enumeration i = ((Hashtable)bindings.clone()).elements();

		while (i.hasMoreElements()) {
			((BindingImpl)i.nextElement()).close();
		}

		bindings.clear();

        // A copy is used for the same reason: connectionClosed removes entries from connections
        // while closes run.
        Vector v = (Vector)connections.clone();

        for (int count = 0; count < v.size(); count++) {
            ((com.zalnoren.mprm.net.message.Connection)v.elementAt(count)).close();
        }

		// Both tables are emptied even for entries that a close left behind.
		connections.removeAllElements();
		urlConnectionMap.clear();
	}

	/**
	 * Creates a Connection, which is ready only for sending messages.
	 * @param url The url to which the this connection should be connected
	 * @throws java.io.IOException if the connection could not be established
	 * @return The created connection.
	 */
	public com.zalnoren.mprm.net.message.Connection openConnection(String url) throws IOException
	{
		int pos = url.indexOf('?');
		// This is the same url extension as in bind. urlConnectionMap is keyed by the extended
		// url.
		String cUrl = url + (pos == -1 ? "?url=" + url : "&url=" + url.substring(0, pos));

		Connection con = null;

		try {
			con = getConnector().open(cUrl);
		} catch (ConnectionNotFoundException nfe) {
			throw new TransportUnavailableException(nfe.getMessage());
		}

		if (!(con instanceof TransportConnection)) {
			try {
				con.close();
			} catch (Exception ex) {}

			throw new TransportUnavailableException(
                          "Incorrect url: " + cUrl + ". The returned Connection is not instance of TransportConnection.");
		}

		TransportConnection tcon = (TransportConnection)con;

        ConnectionImpl c = new ConnectionImpl(tcon, this, true);

		try {
			((TransportEndPoint)tcon).setup(this);
		} catch (IOException e) {
			try {
				((Connection)tcon).close();
			} catch (IOException ex) {}

			throw e;
		}

        // The connection is recorded only after setup succeeded. A failed setup leaves no entry.
        urlConnectionMap.put(cUrl, c);
        connections.addElement(c);
		return c;
	}

    /**
     * Returns a created connection or creates a new one.
     */
    public com.zalnoren.mprm.net.message.Connection getConnection(String url) throws IOException
    {
        int pos = url.indexOf('?');
        // urlConnectionMap is keyed by the extended url built in openConnection.
        String cUrl = url + (pos == -1 ? "?url=" + url : "&url=" + url.substring(0, pos));
        com.zalnoren.mprm.net.message.Connection con = (com.zalnoren.mprm.net.message.Connection)urlConnectionMap.get(cUrl);

        if (con == null) {
            con = openConnection(url);
        }

        return con;
    }

	/**
	 * Registers an MessageHandler for control messages
	 */
	public void registerControlHandler(MessageHandler handler)
	{
		controlHandler = handler;
	}

	/**
	 * Makes the specified handler receive messages sent as messages of type
	 * 
	 * @param handler the handler for the specified message type
	 * @param messageTypes An array of message types to be received by the specified handler.
	 */
	public void registerMessageHandler(MessageHandler handler, String[] messageTypes)
	{
		for (int i = 0; i < messageTypes.length; i++) {
            messageHandlers.put(messageTypes[i], handler);
            // A later registration for the same type replaces the earlier handler. Opcode 3 is
            // sent for registration and 4 for unregistration.
            sendHandlerRegistrationEvent(messageTypes[i], 3);
		}
	}

	/**
	 * Removes the specified handler from all types of messages it listens to.
	 * @param handler the handler to remove
	 */
	public void unregisterMessageHandler(MessageHandler handler)
	{
		// collect all message types for which the handler 
		// must be unregistered
        Vector types = new Vector();
        // Matching types are collected under the lock. Removal and remote notification happen
        // outside it, so sends never run while messageHandlers is locked.
        int count = 0;

        synchronized(messageHandlers) {
            Enumeration keys = messageHandlers.keys();
            
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
    
                if (handler == messageHandlers.get(key)) {
                    types.addElement(key);
                }
            }
        }

		for (; count < types.size(); count++) {
            messageHandlers.remove(types.elementAt(count));
            sendHandlerRegistrationEvent((String)types.elementAt(count), 4);
		}
	}

    /**
     * Unregisters the specified handler as a handler for the specified message type
     */
    private void unregisterMessageHandler(String messageType, MessageHandler handler)
    {
        synchronized(messageHandlers) {
            // The entry is removed only while the type still maps to this handler. A type since
            // taken over by another handler is left alone and no event is sent.
            if (handler == messageHandlers.get(messageType)) {
                messageHandlers.remove(messageType);
            } else {
                return;
            }
        }
        
        sendHandlerRegistrationEvent(messageType, 4);
    }

	/**
	 * The monitor for the service listener
	 */
	public void serviceChanged(ServiceEvent event)
	{
		ServiceReference ref = event.getServiceReference();
		int state = event.getType();
		Object service = bc.getService(ref);

		if (service instanceof MessageHandler) {
            MessageHandler mh = (MessageHandler)service;
		
		    Object types = ref.getProperty("mprm.message.type");

            // The property must be a String or a String[]. Any other value, or none, is logged and
            // ignored.
            if (types == null || (!(types instanceof String) && !(types instanceof String[]))) {
                log.debug("Invalid Message Handler " + mh + "- missing "
                          + "mprm.message.type" + " service property.");

                return;
            }

            if (state == ServiceEvent.REGISTERED) {
                if (types instanceof String) {
                    messageHandlers.put(types, mh);
                    sendHandlerRegistrationEvent((String)types, 3);
                } else {
                    registerMessageHandler(mh, (String[])types);
                }
            } else if (state == ServiceEvent.UNREGISTERING) {
                if (types instanceof String) {
                    unregisterMessageHandler((String)types, mh);
                } else {
                    String[] mtypes = (String[])types;
    
                    for (int i = 0; i < mtypes.length; i++) {
                        unregisterMessageHandler(mtypes[i], mh);
                    }
                }
            }
		} else if (service instanceof ThreadPoolManager) {
		    if (state == ServiceEvent.REGISTERED) {
		        getThreadPool();
		    } else if (state == ServiceEvent.UNREGISTERING) {
		        // The pool is cleared only if the departing one is the pool in use.
		        if (service.equals(threadPool)) {
		            threadPool = null;
		        }
		    }
		}
	}

	/**
	 * Called by the TransportBinding when a transport connection is closed.
	 */
	public void connectionClosed(TransportConnection tcon, int reason, String url)
	{
		ConnectionImpl con = (ConnectionImpl)tcon.getConnectionContext();

        // With no ConnectionImpl attached there is nothing to remove or notify.
        if (con == null) {
            return;
        }

		// The map is keyed by the extended url given to openConnection, not the transport's url.
		urlConnectionMap.values().remove(con);
		connections.removeElement(con);
		con.closed(reason, url);
	}

	public void dataReceived(TransportConnection tcon, Buffer buff, Buffer control)
	{
		ConnectionImpl con;

        // The check and create run under tcon's lock, so concurrent data for one transport
        // connection creates only one ConnectionImpl.
        synchronized (tcon) {
    		con = (ConnectionImpl)tcon.getConnectionContext();

            if (con == null) {
                con = new ConnectionImpl(tcon, this, false);
                connections.addElement(con);
            }
        }

        // Data is handled outside the lock. An IOException is logged, not propagated to the
        // transport.
        try {
			con.dataReceived(buff, control);
		} catch (IOException ioe) {
			log.error(ioe.toString(), ioe);
		}
	}

	public MessageHandler getHandler(String messageType)
	{
        return (MessageHandler)(messageHandlers.get(messageType));
	}

	/**
	 * Calls the close event listeners
	 */
	public void fireCloseEvent(com.zalnoren.mprm.net.message.Connection conn, int errorCode)
	{
		// the listeners are notified in a separate job, not in the calling thread
		execute(new ConnectionClosedEventJob(this, conn, errorCode));
	}

	private void fireCloseEvent0(com.zalnoren.mprm.net.message.Connection conn, int errorCode)
	{
		// The control handler is notified first, then every registered handler. Each listener's
		// Throwable is logged, so one failing listener does not stop the rest.
		if (controlHandler instanceof CloseListener) {
		    try {
		        ((CloseListener)controlHandler).connectionClosed(conn, errorCode);
			} catch (Throwable t) {
		        log.error(t.toString(), t);
			}
		}

        // A handler registered for several types appears once per type here and is notified that
        // many times.
        synchronized(messageHandlers) {
            Enumeration handlers = messageHandlers.elements();
    
            while (handlers.hasMoreElements()) {
                MessageHandler h = (MessageHandler)handlers.nextElement();
    
                if (h instanceof CloseListener) {
    				try {
    					((CloseListener)h).connectionClosed(conn, errorCode);
    				} catch (Throwable t) {
    			        log.error(t.toString(), t);
    				}
                }
            }
        }

		// The context is cleared only after all listeners have run.
		conn.setConnectionContext(null);
	}

	/**
	 * Gets the service for creating connections.
	 * @throws IOException if the service is not available
	 */
	private ConnectorService getConnector() throws IOException
	{
		// The connector is looked up on every call, so each open uses whichever ConnectorService
		// is current.
		ServiceReference ref = bc.getServiceReference(ConnectorService.class.getName());

		if (ref == null) {
			throw new IOException("ConnectorService is not available!");
		}

		return (ConnectorService)(bc.getService(ref));
	}

	/**
	 * The job for listener notification/
	 */
	class ConnectionClosedEventJob implements Runnable
	{
		private EndPointImpl endPoint;
		private com.zalnoren.mprm.net.message.Connection connection;
		private int reason;

		public ConnectionClosedEventJob(EndPointImpl endPoint, com.zalnoren.mprm.net.message.Connection connection, int reason)
		{
			this.endPoint = endPoint;
			this.connection = connection;
			this.reason = reason;
		}

		public void run()
		{
			endPoint.fireCloseEvent0(connection, reason);
		}
	}

    // run the job through the framework thread pool, or a new thread if there is no pool
    public void execute(Runnable job)
    {
        // The field is read once because serviceChanged may null it concurrently.
        ThreadPoolManager tpm = threadPool;

        if (tpm != null) {
            tpm.execute(job, MESSAGE_JOB_NAME);
        } else {
            log.warning("Starting a new thread!", null);

            Thread t = new Thread(job, MESSAGE_JOB_NAME);

            t.start();
        }
    }

    // run the job through the framework thread pool
    public void executeConfirmationJob(Runnable r)
    {
        execute(r);
    }

    // adds ch to remote handler listeners for messageType
    void addHandlerListener(String messageType, ConnectionImpl ch)
    {
        synchronized (remoteHandlerListeners) {
            // ch has a reference to the listeners vector, in order to
            // remove itself from ALL listeners on close

            Vector listeners = (Vector)remoteHandlerListeners.get(messageType);

            // The first listener for a type creates its vector. A connection already listening is
            // not added twice.
            if(listeners == null) {
                listeners = new Vector(3);
                remoteHandlerListeners.put(messageType, listeners);
            } else if (listeners.contains(ch)) {
                // this client is already a listener
                return; 
            }

            // The connection is given the vector itself, not a copy.
            ch.addRemoteHandlerListener(listeners);
            listeners.addElement(ch);
        }
    }

    // removes ch from remote handler listeners for messageType
    void removeHandlerListener(String messageType, ConnectionImpl ch)
    {
        synchronized (remoteHandlerListeners) {
            Vector listeners = (Vector)remoteHandlerListeners.get(messageType);

            if(listeners == null) {
                return;
            }

            // The connection is told to drop the vector only if it was actually in it.
            if(listeners.removeElement(ch)) {
                ch.removeRemoteHandlerListener(listeners);
            }
        }
    }

    // notifies all listeners (these are on remote ends) about the
    // handler (un)registration for messageType
    private void sendHandlerRegistrationEvent(String messageType, int opCode)
    {
        Vector listeners = (Vector)remoteHandlerListeners.get(messageType);

        if(listeners == null) {
            // no clients to notify
            return;
        }

        // The sends below may take time, and iterating a snapshot lets listeners be added or
        // removed meanwhile.
        Vector copy = (Vector)listeners.clone();

        for (int count = 0; count < copy.size(); count++) {
            try {
                // note that we're using copy, not listeners
                Message msg = ((com.zalnoren.mprm.net.message.Connection)copy.elementAt(count)).createMessage(
                                  0, false);

                DataOutputStream dos = msg.getOutput();
                // The payload is the opcode byte followed by the message type. A failure for one
                // listener is logged and the rest are still notified.
                dos.write(opCode);
                BufferUtils.writeMessageType(dos, messageType);		  
                msg.send();
            } catch (Exception e) {
                log.error(e.toString(), e);
            }
        }
    }

    /**
     * When no pool is registered, threadPool keeps its current value.
     */
    protected void getThreadPool()
    {
        // try to get the thread pool
        ServiceReference ref = bc.getServiceReference(ThreadPoolManager.class.getName());

        if(ref != null) {
            threadPool = (ThreadPoolManager)bc.getService(ref);
        }
    }

}
