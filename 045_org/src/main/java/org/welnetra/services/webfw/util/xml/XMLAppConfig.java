/*
 * Builds an application configuration from an XML resource. load hands the stream to XMLReader
 * with this object as the TagListener, and useTag sends each top-level section to a do-method.
 * That method fills the inherited events, handlers, forwards and exceptions tables or queues an
 * EventMapping. After parsing, load applies each queued mapping to its EventDef, copies path and
 * type from global forwards into exception definitions, discards the queue and optionally
 * validates. Errors are not thrown from useTag but kept in _error and raised by load once the
 * reader returns.
 */
package org.welnetra.services.webfw.util.xml;

import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.TagListener;
import com.zalnoren.util.xml.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.webfw.util.AbstractAppConfig;
import org.welnetra.services.webfw.waf.EventDef;
import org.welnetra.services.webfw.waf.EventHandlerDef;
import org.welnetra.services.webfw.waf.ExceptionDef;
import org.welnetra.services.webfw.waf.ForwardDef;
import org.cynolio.tm2.Globals;
import org.cynolio.tm2.TM2Exception;

public abstract class XMLAppConfig
    extends AbstractAppConfig
	implements Globals, TagListener
{
    private static final String CANCEL_VIEW= "cancelView";
    private static final String EVENT= "event";
    private static final String EVENT_HANDLERS= "event-handlers";
    private static final String EVENT_MAPPINGS= "event-mappings";
    private static final String EVENT_NAME= "eventName";
    private static final String EVENTS= "events";
    private static final String EXCEPTION= "exception";
    private static final String FORWARD= "forward";
    private static final String FORWARD_NAME= "forwardName";
    private static final String GLOBAL_FORWARDS= "global-forwards";
    private static final String HANDLER= "handler";
    private static final String INPUT_PARAM= "init-param";
    private static final String INPUT_VIEW= "inputView";
    private static final String NAME= "name";
    private static final String PATH= "path";
    private static final String REQUEST_KEY= "requestKey";
    private static final String SECURITY= "security";
    private static final String TYPE= "type";
	private static final String VALIDATE= "validate";
    private static final String VALUE= "value";
    private static final String VIEW= "view";

	/**
	 * Mappings collected during parsing and applied in load once all events are known; null after
	 * load.
	 */
	private Vector _eventMappings;
	/**
	 * First failure seen by useTag; cleared at the start of load.
	 */
	private Throwable _error;

	protected XMLAppConfig()
	{
		this(null);
	}

	protected XMLAppConfig(String frontAlias)
	{
		super(frontAlias);
		_eventMappings= new Vector(10);

		events= new Hashtable(10,1.0f);
	    handlers= new Hashtable(10,1.0f);
	    forwards= new Hashtable(10,1.0f);
	}

    /**
	 * Load this AppConfig from an XML file whose name is given as string
	 * @param configFile name of XML file to load this AppConfig from
     */
    protected void load(String configFile, boolean validate)
		throws IOException, TM2Exception
    {
		// The name is resolved by the class loader of the concrete subclass, relative to the
		// classpath root.
		final InputStream is = getClass().getClassLoader().getResourceAsStream(configFile);
		
		if (is == null) throw new TM2Exception("Unable to load configuration file: " + configFile);

		_error= null;
		XMLReader.read(is, this);
		if (_error != null) throw new TM2Exception("Error in configuration file " + configFile + ": " + _error);

		// Mappings apply in document order, so a later mapping for the same event overwrites an
		// earlier one. A mapping naming an event not declared under events fails the load.
		int size = _eventMappings.size();
		for (int i = 0; i < size; i++) {
			final EventMapping map = (EventMapping)_eventMappings.elementAt(i);
			final String eventName = map.getEventName();
			final EventDef ev = (EventDef)events.get(eventName);
			if (ev == null) {
				throw new TM2Exception("Mapping for unknown event: "+map);
			}
			ev.setCancelView(map.getCancelView());
			ev.setView(map.getView());
			ev.setHandlers(map.getHandlers());
			ev.setInputView(map.getInputView());
			ev.setRoles(map.getRoles());
			ev.setValidate(map.isValidate());
		}
		
		if (exceptions != null && exceptions.size() > 0) {
			for(int i = 0, size1 = exceptions.size(); i < size1; i++) {
				final ExceptionDef def = (ExceptionDef)exceptions.elementAt(i);
				// update forwards
				final ForwardDef global = (ForwardDef)forwards.get(def.getName());
				def.setPath(global.getPath());
				def.setEvent(global.isEvent());
			}
		}

		// Afterwards _eventMappings is null, so calling load again on the same instance throws
		// NullPointerException.
		_eventMappings.removeAllElements();
		_eventMappings= null;

		if (validate) validate();		
    }

    protected void load(String configFile) throws IOException, TM2Exception { load(configFile, true); }
	protected void load() throws IOException, TM2Exception { load("tm2.xml"); }

	/**
	 * Finds key=" in the raw attribute text and returns the characters up to the next double
	 * quote. For example, key "path" in name="home" path="/index.html" gives "/index.html".
	 * Returns null for null or empty text or an absent key; matching is case-sensitive.
	 */
	private final static String getAttr(String attr, String key)
	{
		if (attr != null && key != null && attr.length() > 0) {
			String fullKey = key + "=\"";
			final int pos = attr.indexOf(fullKey);
			if (pos != -1) {
				final int epos = attr.indexOf('"', pos+fullKey.length());
				return attr.substring(pos+fullKey.length(), epos);
			}
		}
		return null;
	}

    /**
     * Use a tag extracted from the XML text.
     * This method is public because it MUST be
     * implemented in TagListener interface.
	 */
	public void useTag(TagClass tag) throws IllegalArgumentException
	{
		String name= tag.getName();

		// Tags other than the five section names are ignored. Any Throwable from a section is
		// printed and only the first is kept, so parsing goes on and load reports that first
		// error.
		try {
			if (GLOBAL_FORWARDS.equals(name)) {
				for(int i = 0, size = tag.size(); i < size; i++) doForward(tag.getTagAt(i), forwards);
			} else if (EVENTS.equals(name)) {
				for(int i = 0, size = tag.size(); i < size; i++) doEvent(tag.getTagAt(i));
			} else if (EVENT_MAPPINGS.equals(name)) {
				for(int i = 0, size = tag.size(); i < size; i++) doEventMapping(tag.getTagAt(i));
			} else if (EVENT_HANDLERS.equals(name)) {
				for(int i = 0, size = tag.size(); i < size; i++) doEventHandler(tag.getTagAt(i));
			} else if (EXCEPTION.equals(name)) {
				doException(tag);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (_error == null) _error= t;
		}
	}

	private void doEvent(TagClass tag)
	{
		String attributes= tag.getAttributes();
		String name= getAttr(attributes, NAME);
		String type= getAttr(attributes, TYPE);
		// A repeated event name replaces the earlier definition. A missing name makes
		// Hashtable.put throw NullPointerException, which useTag records.
		events.put(name, new EventDef(name, type));
    }

	private void doEventHandler(TagClass tag)
	{
		String attributes = tag.getAttributes();
		Dictionary inputParams= null;
		Dictionary localHTMLForwards= null;

		EventHandlerDef eventHandlerDef= new EventHandlerDef();

		eventHandlerDef.setName(getAttr(attributes, NAME));
		eventHandlerDef.setType(getAttr(attributes, TYPE));
		
		// init-param children become name/value init params and forward children become
		// handler-local forwards; other children are ignored. Each table is created and set only
		// if such a child exists.
		for (int i = 0, size = tag.size(); i < size; i++) {
			TagClass _tag= tag.getTagAt(i);
			String n= _tag.getName();
			String attr;

			if (INPUT_PARAM.equals(n)) {
				attr= _tag.getAttributes();
		        if (inputParams == null) inputParams= new Hashtable(1,1.0f);
				inputParams.put(getAttr(attr, NAME), getAttr(attr, VALUE));
			} else if (FORWARD.equals(n)) {
				if (localHTMLForwards == null) localHTMLForwards= new Hashtable(10);
				doForward(_tag, localHTMLForwards);
			}
		}

		if (localHTMLForwards != null) eventHandlerDef.setForwards(localHTMLForwards);
		if (inputParams != null) eventHandlerDef.setInitParams(inputParams);
		
		handlers.put(eventHandlerDef.getName(), eventHandlerDef);
	}

	private void doEventMapping(TagClass tag)
	{
        Vector handlers = new Vector(10);

		String attributes = tag.getAttributes();

		EventMapping eventMapping= new EventMapping(getAttr(attributes, EVENT_NAME));
		eventMapping.setInputView(getAttr(attributes, INPUT_VIEW));
		eventMapping.setCancelView(getAttr(attributes, CANCEL_VIEW));
		// Boolean.valueOf gives true only for "true" in any letter case, so a missing validate
		// attribute means false.
		eventMapping.setValidate(Boolean.valueOf(getAttr(attributes, VALIDATE)));

		for(int i = 0, size = tag.size(); i < size; i++) {
			TagClass _tag= tag.getTagAt(i);
			String n= _tag.getName();

			// Handler names keep document order, and for view the last tag with a forwardName
			// wins. Every child of security contributes its name attribute as a role, whatever its
			// own tag name.
			if (HANDLER.equals(n)) {
				String name= getAttr(_tag.getAttributes(), NAME);
				handlers.addElement(name);
			} else if (VIEW.equals(n)) {
				String forwardName= getAttr(_tag.getAttributes(), FORWARD_NAME);
				if (forwardName != null) eventMapping.setView(forwardName);
			} else if (SECURITY.equals(n)) {
				for(int j = 0, jsize = _tag.size(); j < jsize; j++) {
					String role = getAttr(_tag.getTagAt(j).getAttributes(), NAME);
					if (role != null) eventMapping.addRole(role);
				}
			}
		}

		eventMapping.setHandlers(handlers);
		_eventMappings.addElement(eventMapping);
    }

	private void doException(TagClass tag)
	{
		String attributes= tag.getAttributes();
		// The definition takes requestKey and type from the tag, and its forward name from a view
		// child. The path is filled in later by load from the global forward of that name.
		ExceptionDef exceptionDef= new ExceptionDef(getAttr(attributes, REQUEST_KEY), getAttr(attributes, TYPE));
		for (int i = 0, size = tag.size(); i < size; i++) {
			TagClass _tag= tag.getTagAt(i);
			String n= _tag.getName();
			if (VIEW.equals(n)) {
				String forwardName= getAttr(_tag.getAttributes(), FORWARD_NAME);
				if (forwardName != null) exceptionDef.setName(forwardName);
			}
		}

		exceptions.addElement(exceptionDef);
	}

	private void doForward(TagClass tag, Dictionary forwards)
	{
		String attributes = tag.getAttributes();
		String name= getAttr(attributes,NAME);
		String type= getAttr(attributes,TYPE);
		String path= getAttr(attributes,PATH);
			
		// A forward without a type is an HTML resource, and type "event" sets the event flag. Any
		// other value is rejected: for example, type="redirect" throws IllegalArgumentException,
		// which useTag records.
		if (type == null) type = "HTMLResource";
		if (!EVENT.equals(type) && !"HTMLResource".equals(type)) throw new IllegalArgumentException("Invalid forward type " + name + " type" + type);
		forwards.put(name, new ForwardDef(name, EVENT.equals(type), path));
	}

	/**
	 * After load the EventMappings part prints null.
	 */
	public String toString()
	{
		return "\n\nEvents="+events+"\n\nHandlers="+handlers+"\n\nEventMappings="+_eventMappings+"\n\nExceptions="+exceptions+"\n\nForwards="+forwards;
	}

}
