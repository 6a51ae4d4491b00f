package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * An event containing information about a property descriptor update.
 */
public class MetaDataEvent {
	/** the type of source that changed */
	public enum Source { 
		/** a PropertyDescriptor source */
		PD,
		/** a PropertyDescriptor group source */
		PD_GROUP,
		/** a DataPointDescriptor source */
		DATAPOINT,
		/** a GroupAddress source */
		GROUP_ADDRESS };
	/** the type of event */
	public enum Type {
		/**
		 * Updated a regular non-numbered PD property (enabled, multi/single, 
		 * default/attached value, etc.).
		 */
		PROPERTY_EVENT,
		/**
		 * A numbered PD node changed. Use {@link #isAdded()} to distinguish between an
		 * added and removed numbered property node.
		 */
		NUMBERED_NODE_EVENT,
		/**
		 * A numbered PD's property value changed. 
		 */
		NUMBERED_PROPERTY_EVENT,
		/**
		 * A datapoint column's group address was added.
		 */
		GA_ADDED_EVENT,
		/**
		 * A datapoint column's group address was removed.
		 */
		GA_REMOVED_EVENT,
		/**
		 * A datapoint column's group address was moved up or down in its list.
		 */
		GA_MOVED_EVENT,
		/**
		 * A group-address property value changed.
		 */
		GA_CHANGED_EVENT,
		/**
		 * Checks have been performed after group address changes.
		 */
		GA_REFRESHED_EVENT,
		/**
		 * A new table from a device template has been downloaded/updated.
		 */
		GA_DOWNLOADED_EVENT,
		/**
		 * An object is about to be pasted into an object structure.
		 */
		OBJECT_ABOUT_TO_BE_PASTED,
		/**
		 * A note has been edited.
		 */
		NOTE_EDITED_EVENT,
		/**
		 * A note has been opened for editing.
		 */
		NOTE_OPEN_EVENT,
		/**
		 * About to begin cleaning up GA references to a GA that will be removed.
		 */
		GA_REMOVE_START,
		/**
		 * About to finish cleaning up GA references to a GA that will be removed.
		 */
		GA_REMOVE_END,
		/**
		 * Copy/paste settings through the application plugin's Copy Settings menu.
		 */
		COPY_SETTINGS_EVENT;
	}
	
	/**
	 * Only the fields that match the constructor used are set. All others stay null, false or 0.
	 */
	private Source sourceType;
	private Object source;
	private IObject updated;
	/**
	 * Also holds the channel IObject list for group-address events.
	 */
	private Object oldValue;
	/**
	 * Also holds the GroupAddress for DATAPOINT events, or the reference list for group-address
	 * events.
	 */
	private Object newValue;
	private boolean addedFlag;
	/**
	 * Shared slot: numbered node index, group-address index or note ID, depending on the type.
	 */
	private int index;
	/**
	 * Also holds the changed property's name for GA_CHANGED_EVENT.
	 */
	private String numberedNodePropertyName;
	private Type type;
	
	/**
	 * Create a new metadata event for a PropertyDescriptor source.
	 * 
	 * @param source the PropertyDescriptor that was changed
	 * @param o the IObject that had its property updated
	 * @param oldValue the old property value
	 * @param newValue the new property value
	 */
	public MetaDataEvent(PropertyDescriptor source, IObject o, Object oldValue, Object newValue) {
		this.source = source;
		this.updated = o;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.sourceType = Source.PD;
		this.type = Type.PROPERTY_EVENT;
	}
	
	/**
	 * Create a new metadata event for a number node of a PropertyDescriptor source.
	 * 
	 * @param source the numbered PropertyDescriptor that was changed
	 * @param o the IObject that had its property updated
	 * @param added if true, added numbered property node (otherwise removed)
	 * @param index the numbered node's index 
	 */
	public MetaDataEvent(PropertyDescriptor source, IObject o, boolean added, int index) {
		// Starts as a PD property event with no values, then is retyped. addedFlag is only
		// meaningful for this type.
		this(source, o, null, null);
		this.addedFlag = added;
		this.index = index;
		this.type = Type.NUMBERED_NODE_EVENT;
	}
	
	/**
	 * Create a new metadata event for a complex property broadcast.
	 * 
	 * @param source the numbered PropertyDescriptor that was changed
	 * @param o the IObject that had its property updated
	 * @param index index of the numbered property node
	 * @param name name of the numbered property node that was updated,
	 * 		appears as the relative part of the property path when an attached(*)
	 * 		value is set
	 * @param oldValue the old property value
	 * @param newValue the new property value
	 */
	public MetaDataEvent(PropertyDescriptor source, IObject o, int index, 
																String name, Object oldValue, Object newValue) {
		this(source, o, oldValue, newValue);
		this.numberedNodePropertyName = name;
		this.index = index;
		this.type = Type.NUMBERED_PROPERTY_EVENT;
	}
	
	/**
	 * Create a new metadata event for a DataPointDescriptor source.
	 * 
	 * @param gaDescriptor the DataPointDescriptor for the column
	 * @param o the IObject that had its property updated
	 * @param address the group address that changed (null if not added/removed)
	 * @param gaIndex the group address index
	 * @param type the type of DataPointDescriptor event 
	 * 			({@link Type#GA_ADDED_EVENT}, {@link Type#GA_REMOVED_EVENT}, 
	 * 			or {@link Type#GA_MOVED_EVENT})
	 */
	public MetaDataEvent(DataPointDescriptor gaDescriptor, IObject o, 
										GroupAddress address, int gaIndex, Type type) {
		// No old value is recorded. getGA() returns the address text, or null when the address is
		// null.
		this.source = gaDescriptor;
		this.sourceType = Source.DATAPOINT;
		this.updated = o;
		this.newValue = address;
		this.index = gaIndex;
		this.type = type;
	}
	
	/**
	 * Create a new metadata event for a group address's property-change event.
	 * 
	 * @param ga the property that changed
	 * @param name the name of the property
	 * @param oldValue the old value of the property
	 */
	public MetaDataEvent(GroupAddress ga, String name, Object oldValue) {
		// No IObject or new value is set, so getUpdated() and getGA() both return null for this
		// event.
		this.source = ga;
		this.sourceType = Source.GROUP_ADDRESS;
		this.type = Type.GA_CHANGED_EVENT;
		this.numberedNodePropertyName = name;
		this.oldValue = oldValue;
	}
	
	/**
	 * Create a new metadata event for a group-address based event.
	 * 
	 * @param ga the group address
	 * @param type the type of group address event
	 */
	public MetaDataEvent(GroupAddress ga, MetaDataEvent.Type type) {
		// Chains to the four-argument form, leaving the list and references null.
		this(ga, type, null, null);
	}
	
	/**
	 * Create a new metadata event for a group-address based event.
	 * 
	 * @param ga the group address
	 * @param type the type of group address event
	 * @param list additional information about the event as an optional list of
	 * 		channel IObjects
	 */
	public MetaDataEvent(GroupAddress ga, MetaDataEvent.Type type, 
																		ArrayList<IObject> list) {
		this(ga, type, list, null);
	}
	
	/**
	 * Create a new metadata event for a group-address based event.
	 * 
	 * @param ga the group address
	 * @param type the type of group address event
	 * @param list for group-address changes, a list of column/channel IObjects
	 * 			associated with the group address (dimming, etc.)
	 * @param refs optional reference list (specific to event)
	 */
	public MetaDataEvent(GroupAddress ga, MetaDataEvent.Type type, 
														ArrayList<IObject> list, 
														ArrayList<WeakReference<?>> refs) {
		// Here the old and new value slots carry the IObject list and the reference list, not
		// property values.
		this.source = ga;
		this.sourceType = Source.GROUP_ADDRESS;
		this.oldValue = list;
		this.type = type;
		this.newValue = refs;
	}

	/**
	 * Create a new metadata event.
	 * 
	 * @param type the type of event
	 * @param o the IObject that had its property updated
	 * @param newValue an optional value
	 */
	public MetaDataEvent(MetaDataEvent.Type type, IObject o, Object newValue) {
		// Source and source type stay null, so listeners must dispatch on the type alone.
		this.type = type;
		this.updated = o;
		this.newValue = newValue;
	}
	
	/**
	 * Create a new metadata event with an index.
	 * 
	 * @param type the type of event
	 * @param o the IObject that had its property updated
	 * @param newValue an optional value
	 * @param gaIndex the index associated with the event
	 */
	public MetaDataEvent(MetaDataEvent.Type type, IObject o, Object newValue, int gaIndex) {
		this(type, o, newValue);
		this.index = gaIndex;
	}
	
	/**
	 * Get the type of source that changed. One of: PD, PD_GROUP, DATAPOINT or GROUP_ADDRESS.
	 * 
	 * @return the type of source that changed
	 */
	public Source getSourceType() {
		return sourceType;
	}
	
	/**
	 * Get the source of the event (either a PropertyDescriptor or DataPointDescriptor).
	 * 
	 * @return the source of the event (can be cast to the relevant type)
	 */
	public Object getSource() {
		return source;
	}
	
	/**
	 * Get the IObject that received an update.
	 * 
	 * @return the IObject that received an update
	 */
	public IObject getUpdated() {
		return updated;
	}
	
	/**
	 * Get the old property value, or the list of IObjects for group-address events.
	 * 
	 * @return this event's old value, or IObject list
	 */
	public Object getOldValue() {
		return oldValue;
	}
	
	/**
	 * Get the new property value, or a list of references for group-address events.
	 * 
	 * @return the new property value, or a list of references for group-address events
	 */
	public Object getNewValue() {
		return newValue;
	}
	
	/**
	 * For a numbered node event, returns whether the node event is a node added event.
	 * 
	 * @return if true and this is a numbered node event, then added, otherwise removed
	 */
	public boolean isAdded() {
		return addedFlag;
	}
	
	/**
	 * Get the index of the numbered node (if the source is a PropertyDescriptor) or
	 * the GroupAddress that changed its address index.
	 * 
	 * @return the index of the numbered node
	 */
	public int getNumberedPDGIndex() {
		// Reads the same field as getAddressIndex() and getNoteID(). Which meaning applies depends
		// on the type.
		return index;
	}
	
	/**
	 * Get the address index for an address node event (if this is an event for
	 * a GroupAddress).
	 * 
	 * @return the address index
	 */
	public int getAddressIndex() {
		return index;
	}
	
	/**
	 * Get the index ID of the edited note or note that was opened.
	 * 
	 * @return the index ID of the edited note
	 */
	public int getNoteID() {
		return index;
	}

	/**
	 * Get the group address that the event came from (if any).
	 * 
	 * @return the address that sent the event, or null if none was sent
	 * @see Type#GA_ADDED_EVENT
	 * @see Type#GA_REMOVED_EVENT
	 * @see Type#GA_MOVED_EVENT
	 */
	public String getGA() {
		// Uses toString() of whatever newValue holds. It is an address only for DATAPOINT events.
		return (newValue == null) ? null : newValue.toString();
	}
	
	/**
	 * Get the complex property name that was updated.
	 * 
	 * @return the names of the updated property nodes
	 */
	public String getNumberedPropertyName() {
		return numberedNodePropertyName;
	}
	
	/**
	 * Get the type of event this is.
	 * 
	 * @return the type of event this is
	 */
	public Type getType() {
		return type;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Output format, e.g. "type: PROPERTY_EVENT;srctype: PD;src: ...;" with every field
		// printed, even unused ones.
		StringBuilder res = new StringBuilder();
		//event
		res.append("type").append(':').append(' ').append(type).append(';'); //$NON-NLS-1$
		//source
		res.append("srctype").append(':').append(' ').append(sourceType).append(';'); //$NON-NLS-1$
		res.append("src").append(':').append(' ').append(source).append(';'); //$NON-NLS-1$
		//general update
		res.append("iobject").append(':').append(' ').append(updated).append(';'); //$NON-NLS-1$
		res.append("oldval").append(':').append(' ').append(oldValue).append(';'); //$NON-NLS-1$
		res.append("newval").append(':').append(' ').append(newValue).append(';'); //$NON-NLS-1$
		//for numbered nodes
		res.append("addeflag").append(':').append(' ').append(addedFlag).append(';'); //$NON-NLS-1$
		//for PD simple group (or DP) index of multi-part address
		res.append("index").append(':').append(' ').append(index).append(';'); //$NON-NLS-1$
		//for properties of a numbered node
		res.append("numbered").append(':').append(' ').append(numberedNodePropertyName); //$NON-NLS-1$
		return res.toString();
	}
}
