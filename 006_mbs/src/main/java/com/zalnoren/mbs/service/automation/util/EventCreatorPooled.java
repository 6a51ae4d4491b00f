package com.zalnoren.mbs.service.automation.util;

import com.zalnoren.util.pool.ObjectPool;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;

/**
 * EventCreator that reuses its property tables: an Event copies the properties it is made with,
 * so the table goes back to the pool once the event exists.
 */
public class EventCreatorPooled extends EventCreator {

	private final ObjectPool tables = new ObjectPool(Hashtable.class, 4, 2);

	public Dictionary newProperties() {
		return (Dictionary) tables.getObject();
	}

	public Event newEvent(String topic, Dictionary properties) {
		Event event = super.newEvent(topic, properties);
		if (properties instanceof Hashtable) {
			((Hashtable) properties).clear();
			tables.releaseObject(properties);
		}
		return event;
	}
}
