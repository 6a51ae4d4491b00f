package com.zennotec.ipp.core.properties;

/**
 * Interface listening for MetaDataEvents (propagated when PropertyDescriptors or 
 * other IObject meta-data changes).
 */
public interface MetaDataListener {
	
	/**
	 * The metadata properties of an object has changed.
	 *
	 * @param evt the source and reason for the update
	 */
	public void iObjectStateChanged(MetaDataEvent evt);
}
