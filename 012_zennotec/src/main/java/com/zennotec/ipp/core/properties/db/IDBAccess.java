package com.zennotec.ipp.core.properties.db;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.db4o.ObjectContainer;

import java.util.List;
import java.util.Map;

/**
 * Access to the stored properties. A uid identifies one object's records, and each record is
 * further keyed by cfgName and locale. Lookups for one item, loadProps and loadPanelProps, return
 * null when nothing is found, while the getAll variants return an empty list and return null only
 * when the database is closed. Every change counts toward MAX_DIRTY_COUNT: once the count is
 * reached, the changes are committed automatically; otherwise they wait for commit() or close().
 * copy() deletes the destination's old records and returns them to the caller, and the copied
 * records take the destination's ids. Property names passed to deleteProperty, setProperty and
 * getAllValues may begin with "cfgName."; that prefix is removed before the key is looked up. For
 * getAllValues on a panel, the name must contain a '.', because the text before it picks the
 * configuration. defragment() closes the database, rebuilds it and reopens it, then resets the
 * save count to zero.
 */
public interface IDBAccess {
	
	/** Flag DB access as read only */
	public static final int R_ONLY = 1;

	/** Default name for properties file */
	public static final String DEFAULT_DB_NAME = "properties.db"; //$NON-NLS-1$
	/** Number of uncommitted changes after which a commit is forced */
	public static final int MAX_DIRTY_COUNT = 5000;
	/** Max number of db saves allowed */
	public static final int MAX_DB_SAVES = 20;
	
	/** Load all properties for an object and locale
	 * 
	 * @param obj - the owner of the properties
	 * @param cfgName - the configuration name
	 * @param locale - locale of props
	 * @return - properties or null if not found
	 */
	public UTF8Properties loadProps(IObject obj, String cfgName, String locale);

	/** Loads all the properties for a panel & locale
	 * 
	 * @param panel
	 * @param locale
	 * @return list of {@link UTF8Properties} or null if none found
	 */
	public List<UTF8Properties> loadPanelProps(IPanel panel, String locale);

	/** Store a property on the given object.
	 * The name prefix is set to the name (rather than title) of the object.
	 * 
	 * @param obj - the object that owns the property
	 * @param props - the properties to save
	 * @param locale - locale the props relate to.
	 */
	public void store(IObject obj, UTF8Properties props, String locale);

	/** Store a property on the given object.
	 * 
	 * @param obj
	 * @param props
	 * @param cfgName
	 * @param locale
	 */
	public void store(IObject obj, UTF8Properties props, String cfgName, String locale);

	/** Store directly the given UTF8Properties object in the database.
	 * 
	 * @param props
	 */
	public void store(UTF8Properties props);

	/** Copy all properties associated with the src to the dst
	 * Old properties of the dst are deleted
	 * 
	 * @param src - source object
	 * @param dst - target object
	 * @return - the old properties of the dst
	 */
	public List<UTF8Properties> copy(IObject src, IObject dst);

	/** Copy all properties associated with the src uid to the dst
	 * Old properties of the dst are deleted
	 * 
	 * @param srcUid - old source uid
	 * @param dst - target object
	 * @return - the old properties of the dst
	 */
	public List<UTF8Properties> copy(int srcUid, IObject dst);

	/** Delete all properties that are not in the given uid list
	 * 
	 * @param uids - valid uids
	 */
	public void deleteAllExcept(List<Integer> uids);

	/** Commits all pending changes
	 * 
	 */
	public void commit();
	
	/** Stops database and commits all caches
	 * 
	 */
	public void close();

	/** Defragment the db
	 * 
	 */
	public void defragment();

	/** Returns how many times the db save count has been incremented
	 * 
	 * @return - the save count
	 */
	public int getDbSaveCount();
	
	/** Increment the database save count
	 * 
	 */
	public void incrementDbSaveCount();
	
	/** Deletes all properties within an object
	 * 
	 * @param oid - the uid of the object to delete props from
	 */
	public void deleteAll(int oid);
	
	/** Deletes properties within an object for a particular locale
	 * 
	 * @param oid - the uid of the object to delete props from
	 * @param locale - the locale of the props to delete
	 */
	public void delete(int oid, String locale);

	/** Return all props for the given UID
	 * 
	 * @param uid - uid of object
	 * @return - List of props
	 */
	public List<UTF8Properties> getAll(int uid);

	/** Return all props for the given PID
	 * 
	 * @param pid - pid of panel
	 * @return - List of props
	 */
	public List<UTF8Properties> getAllByPanel(int pid);

	/** Return all props for the given cfg with the given locale
	 * 
	 * @param cfg - config name
	 * @param locale - locale
	 * @return - List of props
	 */
	public List<UTF8Properties> getAll(String cfg, String locale);

	/** Changes the UID of an object in the database
	 * 
	 * @param oldUid - the old uid
	 * @param newUid - the new uid
	 */
	public void switchUid(int oldUid, int newUid);

	/** Lists all locales for a particular panel
	 * 
	 * @param panel - panel to list locales for
	 * @return - List of Strings
	 */
	public List<String> listAvailableLocales(IPanel panel);

	/** Deletes a property from every locale
	 * 
	 * @param obj - the object to get the property from
	 * @param name - the property name
	 * @return - map of locale -> removed property value
	 */
	public Map<String, String> deleteProperty(IObject obj, String name);

	/** Sets the value of a property for all locales
	 * 
	 * @param obj - the object to set the property on
	 * @param name - the property name
	 * @param values - the property values (map of locale -> property value)
	 */
	public void setProperty(IObject obj, String name, Map<String, String> values);

	/** Returns the value of the property for all locales
	 * 
	 * @param obj - the object to get the property from
	 * @param name - the property name
	 * @return - map of locale -> property value
	 */
	public Map<String, String> getAllValues(IObject obj, String name);
	
	/** Provide direct access to the database.
	 * 
	 * @return db Database connection
	 */
	public ObjectContainer getDB();

} // interface
