/*
 * Creates the db4o-backed properties store from a file name and optional flags.
 */
package com.zennotec.ipp.core.properties.db;

public class DBAccessFactory {
	
	public static IDBAccess getDao(String filename){
		return new DBAccessDb4o(filename);
	}

	public static IDBAccess getDao(String filename, int flags){
		return new DBAccessDb4o(filename, flags);
	}

}
