package com.zennotec.ipp.impl.editors.app.alarm;

import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;

import java.util.Hashtable;

/**
 * Static store of per-application copies of property descriptors. Entries are never removed here.
 */
public class PropDescrHolder {

	private static Hashtable<AlarmApplication, Hashtable<String,PropertyDescriptorImpl>> PropDescrHolder=null;
	
	static {
		PropDescrHolder = new Hashtable<AlarmApplication, Hashtable<String,PropertyDescriptorImpl>>();
	}
	
	public PropDescrHolder (){}
	
	/**
	 * Adds a {@link PropertyDescriptorImpl} object into the private storage space using the {@link AlarmApplication} instance
	 * and {@link String} id, which identifies that particular property descriptor object (i,e objectName, objectText etc).
	 * An entry with the same id replaces the earlier one. 
	 * 
	 * @param appl - the {@link AlarmApplication} instance
	 * 
	 * @param descr - {@link PropertyDescriptorImpl} object to be added
	 * 
	 */	
	public static void addPD (AlarmApplication appl, PropertyDescriptorImpl descr){
		// A fresh copy holds id, type and the current value for appl, so later changes to descr
		// are not seen.
		PropertyDescriptorImpl newPropDescr = new PropertyDescriptorImpl();
		
		newPropDescr.setId(descr.getId());
		newPropDescr.setLocalized(true);
		newPropDescr.setType(descr.getType());
		newPropDescr.setValue(appl, descr.getCurrentValue(appl));
		
		// Hashtable rejects null keys, so a null appl throws here.
		if (PropDescrHolder.containsKey(appl))
		{
			Hashtable<String,PropertyDescriptorImpl> tempTable = PropDescrHolder.get(appl);
			
			if (descr.getId() != null)
				tempTable.put(descr.getId(), newPropDescr);
				
			
		}
		else 
		{
			Hashtable<String,PropertyDescriptorImpl> tempTable = new Hashtable<String,PropertyDescriptorImpl>();
			
			// A null id stores nothing, but the application still gets an empty table.
			if (descr.getId() != null)
				tempTable.put(descr.getId(), newPropDescr);
			
			PropDescrHolder.put(appl, tempTable);
		}
		
	}
	/**
	 * Returns a {@link PropertyDescriptorImpl} object from a specific "<b>appl</b>" instance,located 
	 * in the hashtable with a specific id, corresponding to the one, passed into it
	 * 
	 * @param appl - the {@link AlarmApplication} instance to extract from
	 * @param Id - the {@link String} object, specifying the identification key for the {@link PropertyDescriptorImpl}
	 * @return PropertyDescriptorImpl if found, <b>null</b> if not
	 */	
	public static PropertyDescriptorImpl getPD (AlarmApplication appl, String Id){
		
		if (PropDescrHolder.containsKey(appl))
		{
			Hashtable<String,PropertyDescriptorImpl> tempTable = PropDescrHolder.get(appl);
			// Hashtable.get throws on a null Id when appl has a table.
			return	tempTable.get(Id);
		
		}

		
		return null;
	}
	
}
