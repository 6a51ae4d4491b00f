package com.db4o;

import com.db4o.query.Query;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * An open database: objects are stored and deleted by identity and written to the file on
 * commit.
 */
public interface ObjectContainer {

	/** @return a new query over the stored objects */
	Query query();

	/** Adds the object, or marks it changed when it is stored already. */
	void store(Object obj);

	void delete(Object obj);

	/** Writes the stored objects to the file. */
	void commit();

	/**
	 * Commits and closes the database.
	 * @return true if it was open
	 */
	boolean close();
}
