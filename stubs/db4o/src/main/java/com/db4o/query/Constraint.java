package com.db4o.query;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * One constraint of a query.
 */
public interface Constraint {

	/** Turns the constraint into its opposite (e.g. "field equals 5" into "field is not 5"). */
	Constraint not();
}
