package com.zalnoren.mbs.service.automation.util;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;

/**
 * Makes the property tables and events that automation providers post to the Event Admin.
 */
public class EventCreator {

	public Dictionary newProperties() {
		return new Hashtable(4);
	}

	public Event newEvent(String topic, Dictionary properties) {
		return new Event(topic, properties);
	}
}
