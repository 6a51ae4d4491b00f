package com.db4o.query;

import com.db4o.ObjectSet;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * A query: constrain(Class) selects the class, descend(field).constrain(value) adds a field
 * equality; all constraints must hold.
 */
public interface Query {

	/**
	 * @param constraint a Class on the root query; the value a field must equal on a descended one
	 */
	Constraint constrain(Object constraint);

	/** @return the query on the named field of the candidates */
	Query descend(String fieldName);

	/** @return the stored objects that meet every constraint */
	<T> ObjectSet<T> execute();
}
