package com.db4o.config;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * Per-class settings; taken and without effect in this store.
 */
public class ObjectClass {

	public void indexed(boolean flag) {
	}

	public void cascadeOnDelete(boolean flag) {
	}

	public ObjectField objectField(String fieldName) {
		return new ObjectField();
	}
}
