/*
 * Stores and queries localized property sets of UI objects in an embedded db4o file, keyed by
 * object uid, panel id, configuration name and locale. The constructor opens the container, and
 * every write goes through addDirty, which commits automatically once enough changes pile up. Most
 * methods return early once close has nulled the container. Copy, delete and switch operations
 * find records through field queries and then delete or re-store each one. A separate DbSaveCount
 * record counts saves; defragment rebuilds the file and resets that count.
 */
package com.zennotec.ipp.core.properties.db;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.util.CoreUtils;
import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.Configuration;
import com.db4o.defragment.Defragment;
import com.db4o.defragment.DefragmentConfig;
import com.db4o.query.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;

public class DBAccessDb4o implements IDBAccess {
	
	/**
	 * Message of the exception thrown when no container could be opened, either in the constructor
	 * or when defragment reopens the file.
	 */
	private static final String EXC_MESSAGE = "Failed to create properties DB"; //$NON-NLS-1$
	
	// Property names
	private static final String CFG_FIELD_NAME = "cfgName"; //$NON-NLS-1$
	private static final String OID_FIELD_NAME = "objectId"; //$NON-NLS-1$
	private static final String UID_FIELD_NAME = "objectUid"; //$NON-NLS-1$
	private static final String PID_FIELD_NAME = "panelId"; //$NON-NLS-1$
	private static final String LOC_FIELD_NAME = "locale"; //$NON-NLS-1$

	private ObjectContainer db;
	/**
	 * Number of stores and deletes since the last commit; commit and close reset it to zero.
	 */
	private int dirty;
	/**
	 * Kept so that defragment can close, rebuild and reopen the same file.
	 */
	private String dbPath;

	public DBAccessDb4o(String path){
		this(path, 0);
	}
	
	/**
	 * Prefers the plugin's shared configuration and container, and falls back to a fresh
	 * configuration and a direct openFile when the plugin lookup throws or yields null.
	 */
	public DBAccessDb4o(String path, int flags) {
		Configuration cfg = null;
		try {
			cfg = Activator.getDefault().getDBCfg();
		} catch(Exception ex) {
			// fall back to a default configuration
		}
		if(cfg == null) cfg = Db4o.newConfiguration();
		// Applied to both the shared and the fresh configuration, so the indexes and the R_ONLY
		// flag hold either way.
		if(cfg != null) initConfiguration(cfg, flags);
		dbPath = path;
		try {
			db = Activator.getDefault().getDB(cfg, path);
		} catch(Exception ex) {
			// fall back to opening the file directly
		}
		if(db == null) db = Db4o.openFile(cfg, path);
		if(db == null){
			throw new RuntimeException(EXC_MESSAGE);
		} //if
	}

	@Override
	public UTF8Properties loadProps(IObject obj, String cfgName, String locale) {
		if(db == null) return null;
		int uid = obj.getIppInstanceId();
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		q.descend(UID_FIELD_NAME).constrain(uid);
		q.descend(LOC_FIELD_NAME).constrain(locale);
		if(cfgName != null) q.descend(CFG_FIELD_NAME).constrain(cfgName);
		ObjectSet<UTF8Properties> res = q.execute();
		return res.size() > 0 ? res.get(0) : null;
	}

	@Override
	public List<UTF8Properties> loadPanelProps(IPanel panel, String locale) {
		if(db == null) return null;
		int uid = panel.getIppInstanceId();
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		q.descend(UID_FIELD_NAME).constrain(uid);
		q.descend(LOC_FIELD_NAME).constrain(locale);
		ObjectSet<UTF8Properties> res = q.execute();
		return res.size() > 0 ? new ArrayList<UTF8Properties>(res) : null;
	}

	@Override
	public void store(IObject obj, UTF8Properties props, String locale) {
		// Uses the object's node name as the configuration name.
		store(obj, props, obj.getNode().getName(), locale);
	}

	@Override
	public void store(IObject obj, UTF8Properties props, String cfgName, String locale) {
		if(db == null) return;
		IPanel panel = CoreUtils.getRoot(obj);
		if(panel != null) props.panelId = panel.getInstanceID(null);
		props.objectId = obj.getInstanceID(panel);
		props.objectUid = obj.getIppInstanceId();
		props.locale = locale;
		props.cfgName = cfgName == null ? obj.getNode().getName() : cfgName;
		db.store(props);
		addDirty(1);
	}

	@Override
	public void store(UTF8Properties props) {
		if(db == null) return;
		db.store(props);
		addDirty(1);
	}

	@Override
	public List<UTF8Properties> copy(IObject src, IObject dst) {
		List<UTF8Properties> oldDstProps = getAll(dst.getIppInstanceId());
		List<UTF8Properties> srcProps = getAll(src.getIppInstanceId());
		return copy(oldDstProps,srcProps,dst);
	}

	@Override
	public List<UTF8Properties> copy(int srcUid, IObject dst) {
		List<UTF8Properties> oldDstProps = getAll(dst.getIppInstanceId());
		List<UTF8Properties> srcProps = getAll(srcUid);
		return copy(oldDstProps,srcProps,dst);
	}
	
	/**
	 * Deletes every old destination record, then stores clones of the source records re-keyed to
	 * dst's ids. Returns the old list so callers still hold the replaced data. Example: 3 source
	 * and 2 old records add 5 to the dirty count.
	 */
	private List<UTF8Properties> copy(List<UTF8Properties> oldDstProps, List<UTF8Properties> srcProps, IObject dst) {
		// delete the old props one at a time
		if (oldDstProps != null) {
			for (UTF8Properties oldProp: oldDstProps) {
				db.delete( oldProp );
			} // for
		} // if
		
		if (srcProps != null) {
			for (UTF8Properties srcProp:srcProps) {
				// Cloning leaves the source records unchanged while the copies get dst's ids.
				UTF8Properties toStore = (UTF8Properties)srcProp.clone();
				toStore.objectId = dst.getInstanceID(null);
				toStore.objectUid = dst.getIppInstanceId();
				db.store(toStore);
			} // for
		} // if
		
		addDirty( (srcProps == null ? 0 : srcProps.size()) + (oldDstProps == null ? 0 : oldDstProps.size()) );
		
		return oldDstProps;
	}

	@Override
	public void deleteAllExcept(List<Integer> uids){
		if(db == null) return;
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		Query uid=q.descend(UID_FIELD_NAME);
		for(Integer i : uids){
			uid.constrain(i).not();
		} // for
		ObjectSet<UTF8Properties> toDelete = q.execute();
		for(UTF8Properties del : toDelete){
			db.delete(del);
		} // for
		addDirty(toDelete.size());
	}

	@Override
	public void commit() {
		if(db == null) return;
		db.commit();
		dirty = 0;
	}

	@Override
	public void close() {
		// After db is nulled, the methods that check for null do nothing or return null, 0 or an
		// empty map.
		if(db == null) return;
		db.commit();
		dirty = 0;
		if(!db.close()) Activator.log(IStatus.ERROR, "Failed to close DB file", null); //$NON-NLS-1$
		db = null;
	}
	
	/** Defragment the db
	 * 
	 */
	@Override
	public void defragment() {
		// close current db
		db.close();
		
    // call Defragment.defrag()
		long start = System.currentTimeMillis();
    DefragmentConfig dCfg = new DefragmentConfig(dbPath);
    Configuration cfg = dCfg.db4oConfig();
    initConfiguration(cfg, 0);
    dCfg.db4oConfig(cfg);
    // Lets defrag delete an existing backup file rather than stop on it.
    dCfg.forceBackupDelete(true);
    try {
    	Defragment.defrag(dCfg);
    } catch(IOException ioe) {
    	Activator.log(IStatus.ERROR, "Failed to defragment DB: "+dbPath, ioe); //$NON-NLS-1$
    }
    // Logs the elapsed time in milliseconds whether or not defrag succeeded.
    Activator.log(IStatus.INFO, "Defragment DB took: "+(System.currentTimeMillis()-start), null); //$NON-NLS-1$

  	// open connection again
		cfg = Activator.getDefault().getDBCfg();
		if(cfg == null) cfg = Db4o.newConfiguration();
		if(cfg != null) initConfiguration(cfg, 0);
		db = Activator.getDefault().getDB(cfg, dbPath);
		if(db == null) db = Db4o.openFile(cfg, dbPath);
		if(db == null){
			throw new RuntimeException(EXC_MESSAGE);
		} //if

		// The save count starts over at zero after the file has been rebuilt.
		resetDbSaveCount();
	}

	@Override
	public int getDbSaveCount() {
		// Returns 0 when the db is closed or no counter has been stored yet; otherwise it reads
		// the first stored counter.
		if(db == null) return 0;
		Query q = db.query();
		q.constrain(DbSaveCount.class);
		ObjectSet<DbSaveCount> res = q.execute();
		return (res == null || res.size() == 0) ? 0 : res.get(0).num;
	}

	@Override
	public void incrementDbSaveCount() {
		if(db == null) return;
		Query q = db.query();
		q.constrain(DbSaveCount.class);
		ObjectSet<DbSaveCount> res = q.execute();
		DbSaveCount counter = (res == null || res.size() == 0) ? new DbSaveCount() : res.get(0);
		counter.num++;
		db.store(counter);
		db.commit();
	}
	
	private void resetDbSaveCount() {
		if(db == null) return;
		Query q = db.query();
		q.constrain(DbSaveCount.class);
		ObjectSet<DbSaveCount> res = q.execute();
		DbSaveCount counter = (res == null || res.size() == 0) ? new DbSaveCount() : res.get(0);
		counter.num = 0;
		db.store(counter);
		db.commit();
	}

	@Override
	public void deleteAll(int uid){
		if(db == null) return;
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		q.descend(UID_FIELD_NAME).constrain(uid);
		ObjectSet<UTF8Properties> toDelete = q.execute();
		for(UTF8Properties del : toDelete){
			db.delete(del);
		} // for
		addDirty(toDelete.size());
	}
	
	@Override
	public void delete(int uid, String locale){
		if(db == null) return;
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		q.descend(UID_FIELD_NAME).constrain(uid);
		q.descend(LOC_FIELD_NAME).constrain(locale);
		ObjectSet<UTF8Properties> toDelete = q.execute();
		for(UTF8Properties del : toDelete){
			db.delete(del);
		} // for
		addDirty(toDelete.size());
	}
	
	@Override
	public List<UTF8Properties> getAll(int uid){
		if(db == null) return null;
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		q.descend(UID_FIELD_NAME).constrain(uid);
		ObjectSet<UTF8Properties> res = q.execute();
		return new ArrayList<UTF8Properties>(res);
	}
		
	@Override
	public List<UTF8Properties> getAllByPanel(int pid) {
		if(db == null) return null;
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		q.descend(PID_FIELD_NAME).constrain(pid);
		ObjectSet<UTF8Properties> res = q.execute();
		return new ArrayList<UTF8Properties>(res);
	}

	@Override
	public List<UTF8Properties> getAll(String cfgName, String locale) {
		if(db == null) return null;
		if (locale == null && cfgName == null) return Collections.emptyList();
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		if(cfgName != null) q.descend(CFG_FIELD_NAME).constrain(cfgName);
		if(locale != null) q.descend(LOC_FIELD_NAME).constrain(locale);
		ObjectSet<UTF8Properties> res = q.execute();
		return new ArrayList<UTF8Properties>(res);
	}
	
	@Override
	public void switchUid(int oldUid, int newUid) {
		if(db == null) return;
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		q.descend(UID_FIELD_NAME).constrain(oldUid);
		ObjectSet<UTF8Properties> res = q.execute();
		for(UTF8Properties props : res){
			props.objectUid = newUid;
			db.store(props);
		} // for
		addDirty(res.size());
	}
	
	@Override
	public List<String> listAvailableLocales(IPanel panel){
		if(db == null) return null;
		Query q = db.query();
		q.constrain(UTF8Properties.class);
		q.descend(UID_FIELD_NAME).constrain(panel.getIppInstanceId());
		q.descend(CFG_FIELD_NAME).constrain(PanelConfiguration.SHELL.getName());
		ObjectSet<UTF8Properties> res = q.execute();
		List<String> resList = null;
		if(res.size() > 0){
			resList = new ArrayList<String>();
			for(UTF8Properties prop : res){
				if(prop.locale != null && !resList.contains(prop.locale)){
					resList.add(prop.locale);
				} // if
			} // for
		} // if
		return resList;
	}

	@Override
	public Map<String, String> deleteProperty(IObject obj, String name) {
		Map<String, String> res = new HashMap<String, String>();
		if(db == null) return res;
		name = removeCfgName(obj, name);
		List<UTF8Properties> props = getAll(obj.getIppInstanceId());
		if(props != null){
			for(UTF8Properties prop : props){
				if(prop.containsKey(name)){
					res.put(prop.locale, (String)prop.remove(name));
					store(prop);
				} // if
			} // for
		} // if
		return res;
	}

	@Override
	public void setProperty(IObject obj, String name, Map<String, String> values) {
		if(db == null) return;
		name = removeCfgName(obj, name);
		List<UTF8Properties> props = getAll(obj.getIppInstanceId());
		if(props != null){
			for(UTF8Properties prop : props){
				if(values.containsKey(prop.locale)){
					prop.setProperty(name, values.get(prop.locale));
					store(prop);
				} // if
			} // for
		} // if
	}

	@Override
	public Map<String, String> getAllValues(IObject obj, String name) {
		Map<String, String> res = new HashMap<String, String>();
		if(db == null) return res;
		List<UTF8Properties> props = getAll(obj.getIppInstanceId());
		String cfgName = null;
		// For a panel, the text before the first dot selects which configuration's records are
		// read; other objects read all their records.
		if (obj instanceof IPanel && name.indexOf('.') != -1) {
			// Locate the cfg name so we only get props for a particular cfg
			cfgName = name.substring(0, name.indexOf('.'));
		} // if
		name = removeCfgName(obj, name);
		if(props != null){
			for(UTF8Properties prop : props){
				// Here we make sure we look at props for the correct cfg
				if (cfgName == null || (cfgName != null && cfgName.equals(prop.cfgName))) {
					if(prop.containsKey(name)) res.put(prop.locale, (String)prop.get(name));	
				} // if						
			} // for
		} // if
		return res;
	}
	
	/** Return the propName without the cfg name in front
	 * 
	 * @param obj - the IObject/IPanel we are working with
	 * @param propName - property 
	 * @return - String
	 */
	private String removeCfgName(IObject obj, String propName) {
		int sep = propName.indexOf("."); //$NON-NLS-1$
		if(sep == -1) return propName;
		String res = propName;
		String possibleCfg = propName.substring(0, sep);
		if(obj instanceof IPanel){
			PanelConfiguration cfg = PanelConfiguration.getConfiguration(possibleCfg);
			if(cfg != null) res = propName.substring(sep+1);
		} else {
			String objCfg = obj.getNode().getName();
			if(possibleCfg.equals(objCfg)) res = propName.substring(sep+1);
		} // else
		return res;
	}

	/**	Static initialisation of the database configuration.
	 * Used both when opening the DB and in the Defragment operation.
	 */
	public static void initConfiguration(Configuration cfg, int flags) {
		cfg.optimizeNativeQueries(true);
		// The class-level index is off; queries rely on the five field indexes set next.
		cfg.objectClass(UTF8Properties.class).indexed(false);
		cfg.objectClass(UTF8Properties.class).objectField(CFG_FIELD_NAME).indexed(true);
		cfg.objectClass(UTF8Properties.class).objectField(OID_FIELD_NAME).indexed(true);
		cfg.objectClass(UTF8Properties.class).objectField(UID_FIELD_NAME).indexed(true);
		cfg.objectClass(UTF8Properties.class).objectField(PID_FIELD_NAME).indexed(true);
		cfg.objectClass(UTF8Properties.class).objectField(LOC_FIELD_NAME).indexed(true);
		cfg.objectClass(UTF8Properties.class).cascadeOnDelete(true);
		cfg.callbacks(false);
		// Read-only mode is set only when the R_ONLY bit is present in flags.
		if ((flags & R_ONLY) == R_ONLY) {
			cfg.readOnly(true);	
		} // if
	}

	/** adds dirty and performs an automatic commit if
	 * necessary
	 * 
	 * @param i dirty amount
	 */
	private void addDirty(int i){
		// Example: at 4999 pending changes, one more store reaches MAX_DIRTY_COUNT (5000),
		// commits, and resets the count to zero.
		dirty += i;
		if(dirty >= MAX_DIRTY_COUNT) commit();
	}

	/** Provide direct access to the database.
	 * 
	 * @return db Database connection
	 */
	public ObjectContainer getDB(){
		return db;
	}

	
} // class
