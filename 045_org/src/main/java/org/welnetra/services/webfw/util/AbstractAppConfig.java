/*
 * Answers configuration lookups for events, handlers, forwards and exception views from tables a
 * subclass fills, and creates the objects those entries name. getEvent resolves an event name to
 * its EventDef, and getEventObject then supplies an instance, drawn from a per-type ObjectPool
 * once an instance of that type has proven Releasable. release returns such events to their pool
 * or, when given null, clears every pool and the handler cache. getInstance loads classes by name
 * through this class's loader and caches EventHandler instances, so later requests for the same
 * handler class get the same object. validate checks the cross-references between the tables and
 * that every named class can be created, while subclasses supply the servlets and the HTTP
 * context.
 */
package org.welnetra.services.webfw.util;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.webfw.waf.EventDef;
import org.welnetra.services.webfw.waf.EventHandlerDef;
import org.welnetra.services.webfw.waf.ExceptionDef;
import org.welnetra.services.webfw.waf.ForwardDef;
import org.welnetra.services.webfw.waf.WebAppConfig;
import org.osgi.service.http.HttpContext;
import org.cynolio.tm2.TM2Exception;
import org.cynolio.tm2.event.Event;
import org.cynolio.tm2.event.EventHandler;

/**
 * An abstract implementation of WebAppConfig.
 * 
 */
public abstract class AbstractAppConfig implements WebAppConfig {
	
	/**
	 * Initial capacity of the type-to-pool table, which is created when the first pooled event
	 * appears.
	 */
	private static final int EVENT_CACHE_INIT_SIZE = 5; 
	/**
	 * Constructor arguments given to each per-type event ObjectPool; their meaning comes from that
	 * pool class.
	 */
	private static final int EVENT_POOL_INIT_SIZE = 2;
	private static final int EVENT_POOL_LOAD_FACTOR = 5;
	private static final int EVENT_POOL_MINIMUM_FILL = 2;
	
	/**
	 * Event name returned by getDefaultEventName.
	 */
	public static final String DEFAULT_EVENT_NAME = "main";
	
	/**
	 * Lazily created map from event type name to its ObjectPool; only types whose instances are
	 * Releasable get an entry.
	 */
	private Hashtable eventCache;
	
	/**
	 * Class name to shared EventHandler instance; getInstance fills it and release(null) drops it.
	 */
	protected Hashtable eventHandlersCache;
	/**
	 * Event name to EventDef; together with handlers and forwards this must be filled by the
	 * subclass before any lookup, since the methods below read these tables directly.
	 */
	protected Dictionary events;
	protected Hashtable handlers;
	protected Hashtable forwards;
	/**
	 * ExceptionDef entries searched in order by getExceptionView, so the first matching entry
	 * wins.
	 */
	protected Vector exceptions;
	protected String frontAlias;
	
	/**
	 * Only the exceptions list is created here; the other tables are left for the subclass.
	 */
	protected AbstractAppConfig() {
		exceptions = new Vector();
	}


	protected AbstractAppConfig(String alias) {
		this.frontAlias = alias;
		exceptions = new Vector();
	}
	
	/**
	 * Pool factory bound to one type name, so a pool can create further events through the owning
	 * config's getInstance.
	 */
	private static class InternalObjectCreator implements ObjectCreator {
		private String clazzName;
		private AbstractAppConfig app;
		
		InternalObjectCreator(AbstractAppConfig app, String clazzName) {
			this.app = app;
			this.clazzName = clazzName;
		}
		
		public Object getInstance() throws Exception {
			return app.getInstance(clazzName);
		}
	}	

	
	//////////////////////// MAIN BUSINESS LOGIC ///////////////////////////////
	
	public Event getEvent(String name) {
		// An unknown event name yields null without reporting an error, unlike the view lookups.
		EventDef def  = (EventDef) events.get(name);
		if (def == null) {
			return null;
		}
		return getEventObject(def.getType());
	}
	
	/**
	 * Returns an Event object of the given type, taken from the pool of that type if there is one.
	 * 
	 * @param type the type as in the deployment descriptor.
	 * 
	 * @return an Event object, or null if it cannot be created.
	 */
	public Event getEventObject(String type) {
		if (type == null) {
			handleRuntimeError("Cannot create event of NULL type", null);
			return null;
		}
		Event ret = null;
		ObjectPool pool = null;
		// If a pool exists for this type it is tried first; a null from the pool falls through to
		// creating a fresh instance.
		if (eventCache != null) {
			pool = (ObjectPool) eventCache.get(type);
			if (pool != null) {
				ret = (Event) pool.getObject();
			}
		}
		if (ret == null) {
			try {
				ret = (Event) getInstance(type);
			} catch (Throwable t) {
				handleRuntimeError("Cannot create event of type "+type, t);				
			}
		}
		
		// only releasable events are pooled
		if (pool == null && ret != null && (ret instanceof Releasable)) {
			// A pool is created only after an instance has proven Releasable, and that instance
			// goes to the caller rather than into the pool; so the first call for such a type
			// creates one object directly and later calls draw from the pool.
			pool = new ObjectPool(new InternalObjectCreator(this, type), EVENT_POOL_INIT_SIZE, EVENT_POOL_LOAD_FACTOR,
					EVENT_POOL_MINIMUM_FILL);
			if (eventCache == null) {
				eventCache = new Hashtable(EVENT_CACHE_INIT_SIZE);
			}	
			eventCache.put(type, pool);
		}
		return ret;
	}

	/**
	 * Checks if validation of bean properties and call to the <code>validate</code> method 
	 * will be performed for the specific event name.
	 * 
	 * @param name the name of the event.
	 * 
	 * @return <b>true</b> if the validation will be performed by the servlet.
	 */
	public boolean doValidate(String name) {
		// Events not in the table are treated as not validated.
		EventDef def =  (EventDef) events.get(name);
		if (def != null) {
			return def.isValidate();
		}
		return false;
	}
		
	/**
	 * Resolves the event's cancel-view name through forwards; an unknown event or one without a
	 * cancel view is reported and gives null, while a name absent from forwards gives null
	 * silently.
	 */
	public ForwardDef getCancelView(String name) {
		EventDef def = (EventDef) events.get(name);
		if (def != null) {
			String n = def.getCancelView();
			if (n != null) {
				return (ForwardDef) forwards.get(n);
			}
		}
		handleRuntimeError("Cannot find cancel view for event "+name, null);
		return null;
	}

	/**
	 * Same resolution as getCancelView, using the event's input-view name.
	 */
	public ForwardDef getInputView(String name) {
		EventDef def = (EventDef) events.get(name);
		if (def != null) {
			String n = def.getInputView();
			if (n != null) {
				return (ForwardDef) forwards.get(n);
			}
		}
		handleRuntimeError("Cannot find input view for event "+name, null);
		return null;
	}

	/**
	 * Resolves the event's default view; validate requires this name to be present in forwards.
	 */
	public ForwardDef getView(String name) {
		EventDef def = (EventDef) events.get(name);
		if (def != null) {
			String n = def.getView();
			return (ForwardDef) forwards.get(n);
		}
		handleRuntimeError("Cannot find view for event "+name, null);
		return null;
	}
	
	//////////////////////// ROLES
	public Vector getRoles(String name) {
		// Returns the EventDef's roles vector as it is, or null for an unknown event.
		EventDef def = (EventDef) events.get(name);
		if (def != null) {
			return def.getRoles();
		}
		return null;
	}
	
	///////////////////////// HANDLEREVENT
	public EventHandler[] getEventHandlers(String name) {
		// Builds one handler per name listed in the EventDef, in list order, using getInstance, so
		// the handlers are shared cached objects; an entry whose handler def has no type stays
		// null, and an event with no handler names returns null rather than an empty array.
		EventDef def = (EventDef) events.get(name);
		if (def != null) {
			Vector names = def.getHandlers();
			if (names != null && names.size() > 0) {
				int size = names.size();
				EventHandler[] ret = new EventHandler[size];
				for (int i = 0; i < size; i++) {
					EventHandlerDef d = (EventHandlerDef) handlers.get(names.elementAt(i));
					String type = d.getType();
					if (type != null) {
						ret[i] = (EventHandler) getInstance(type);
					}
				}
				return ret;
			}
		}
		return null;
	}
	
	/////////////////////////// FORWARDS
	public ForwardDef getForward(String name) {
		return (ForwardDef) forwards.get(name);
	}

	
	/**
	 * No init params by default; subclasses may override.
	 */
	public Dictionary getInitParams(String servletAlias) {
		return null;	
	}

	/**
	 * Returns the view that has to be used for the specific exception type.
	 * 
	 * @param error the produced exception.
	 * 
	 * @return the matching <code>ExceptionDef</code> object or null.
	 * 
	 */
	public ExceptionDef getExceptionView(Throwable error) {
		// Each configured type is loaded by name and tested with isInstance, so an entry for a
		// superclass also matches its subclasses; with entries for IOException and then Exception,
		// a FileNotFoundException selects the first. A type that cannot be loaded is reported and
		// skipped.
		if (exceptions != null && exceptions.size() > 0) {
			ExceptionDef def;
			String classtype;
			int size = exceptions.size(); 
			for (int i = 0; i < size; i++) {
				def = (ExceptionDef) exceptions.elementAt(i);
				classtype = def.getType();
				try {
					if (getClass().getClassLoader().loadClass(classtype).isInstance(error)) {
						return def;
					}
				}
				catch (ClassNotFoundException e1) {
					handleRuntimeError("No exception view found for errors of type "+ error.getClass().getName(), null);				
				}
			}
		}
		return null;
	}
	
	///////////////////////// UTILS
	
	/**
	 * Creates an instance of the given class; event handlers are cached and shared.
	 */
	protected Object getInstance(String clazz) {
		if (clazz == null) {
			return null;
		}
		// A cached EventHandler is returned as the same object on every call.
		Object res = eventHandlersCache != null ? eventHandlersCache.get(clazz) : null;
		if (res == null) {
			try {
            	// Loads through this class's class loader and needs a public no-argument
            	// constructor; any failure goes to handleDeploymentError and null is returned.
            	res = getClass().getClassLoader().loadClass(clazz).newInstance();
            } catch (Exception notFound) {
				handleDeploymentError(notFound);
				return null;
            } 

            // Only EventHandlers are cached; other objects, such as events, are created fresh on
            // each call.
            if (res instanceof EventHandler) {
            	if (eventHandlersCache == null) {
            		eventHandlersCache = new Hashtable(5);
            	}
                eventHandlersCache.put(clazz, res);
            }
        } 
        return res;
    }
    
    /**
     * Releases one event component, or, if the object is null, the pooled events and cached event handlers
     * of the application.
     */
    public void release(Object object) {
    	if (object != null) {
    		// Releasable state is reset before the event goes back to its pool.
    		if (object instanceof Releasable) {
    			((Releasable) object).release();
    		}
    		if (object instanceof Event) {
	    		if (eventCache != null) {
	    			// The pool is looked up by the object's runtime class name, which matches the
	    			// key used in getEventObject only when the configured type is that exact class
	    			// name.
	    			String type = object.getClass().getName();
	    			ObjectPool pool = (ObjectPool) eventCache.get(type);
	    			if (pool != null) {
	    				pool.releaseObject(object);
	    			}
	    		}
    		}
    	}
    	else {
			// With a null argument, every pool is cleared and then the map itself, and the handler
			// cache is dropped so the next getInstance loads handlers anew.
			if (eventCache != null) {
				Enumeration e = eventCache.elements();
				while (e.hasMoreElements()) {
					ObjectPool pool = (ObjectPool) e.nextElement();
					pool.clear();
				}
				eventCache.clear();
			}
			if (eventHandlersCache != null) {
				eventHandlersCache.clear();
				eventHandlersCache = null;				
			}
    	}
    }
    
    /**
     * For each event: a typed event must be creatable, its default view must exist in forwards, a
     * cancel or input view requires validate to be true, and every handler name must exist in
     * handlers. Then each handler type must load and getServlets must not throw. The first problem
     * found ends the check with a TM2Exception.
     */
    public void validate() throws TM2Exception {
        String name, type, cancel, input, view;
    	Vector handlerNames;
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            EventDef def = (EventDef) e.nextElement();
            name = def.getName();
            // getEvent creates an instance, or takes one from a pool, just to prove that the type
            // loads.
            if (def.getType() != null && getEvent(name) == null) {
                throw new TM2Exception("Invalid type for event " + name);
            }
            view = def.getView();
            cancel = def.getCancelView();
            input = def.getInputView();
            if (view == null) {
                throw new TM2Exception("Default view is missing for event " + name);
            }
            else if (!forwards.containsKey(view)) {
                throw new TM2Exception("Default view is invalid for event " + name);
            }
            else if ((cancel != null || input != null) && !def.isValidate()) {
                throw new TM2Exception("There are *cancel* or *input* view set but validate is false for event " + name);
            }
            handlerNames = def.getHandlers();
            for (int i = 0; i < handlerNames.size(); i++) {
                type = (String)handlerNames.elementAt(i);
                if (!handlers.containsKey(type)) { 
                    throw new TM2Exception("Unable to find handler " + type + " for event " + name);
                }
            }
        }
        e = handlers.elements();
        while (e.hasMoreElements()) {
            EventHandlerDef def = (EventHandlerDef) e.nextElement();
            type = def.getType();
            // Loading an EventHandler here also places it in eventHandlersCache.
            if (type != null && getInstance(type) == null) {
                throw new TM2Exception("Invalid type for event handler " + def.getName());
            }
        }
        try {
        	getServlets();
        } catch (Throwable t) {
        	throw new TM2Exception("Failed to instantiate servlets");
        }
            
    }    
    
	public String getDefaultEventName() {
		return DEFAULT_EVENT_NAME;
	}

	public String getFrontAlias() {
		return frontAlias;
	}

	public String[][] getResources() {
		return null;
	}
	
	public abstract Dictionary getServlets();
	
	public abstract HttpContext getHttpContext();    
    
	
    /**
     * Handles errors that occurred at the deployment time. Can be overriden.
     * 
     * @param t the initiatied error.
     * 
     */
    public void handleDeploymentError(Throwable t) {
    	// The default only prints the stack trace.
    	t.printStackTrace();
    }
    
    /**
     * Handles errors that occurred at the runtime. Default implementation prints the message and the stack trace.
     * 
     * @param message the message to output
     * @param t the initiated error.
     */
    public void handleRuntimeError(String message, Throwable t) {    	
    	// Locking System.err keeps a message and its stack trace together when several threads
    	// report at once.
    	synchronized (System.err) {
			System.err.println(message);
			if (t != null) {				
				t.printStackTrace();
			}
		}    	
    	
    }
    
    
    /**
     * On collection, the pools and handler cache are cleared through release(null) and the tables
     * are dropped.
     */
    protected void finalize() throws Throwable {
    	release(null);
    	forwards = null;
    	handlers = null;
    	events = null;
    	if (exceptions != null) {
	    	exceptions.removeAllElements();
	    	exceptions = null;
    	}
    	super.finalize();    	
    }


}
