package com.db4o.defragment;

import com.db4o.config.Configuration;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * What to defragment: the database file, its backup (the path plus ".backup") and the
 * configuration.
 */
public class DefragmentConfig {

	private final String origPath;
	private Configuration config;
	private boolean forceBackupDelete;

	public DefragmentConfig(String origPath) {
		this.origPath = origPath;
	}

	public Configuration db4oConfig() {
		if (config == null) {
			config = new Configuration();
		}
		return config;
	}

	public void db4oConfig(Configuration config) {
		this.config = config;
	}

	/** @param flag true lets a backup left by an earlier run be replaced */
	public void forceBackupDelete(boolean flag) {
		forceBackupDelete = flag;
	}

	public String origPath() {
		return origPath;
	}

	public String backupPath() {
		return origPath + ".backup";
	}

	public boolean forceBackupDelete() {
		return forceBackupDelete;
	}
}
