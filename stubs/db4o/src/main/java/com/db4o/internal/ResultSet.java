package com.db4o.internal;

import com.db4o.ObjectSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * A query result: a list with its own cursor for hasNext()/next().
 */
public class ResultSet<T> extends ArrayList<T> implements ObjectSet<T> {

	private static final long serialVersionUID = 1L;

	private int cursor;

	ResultSet(Collection<T> found) {
		super(found);
	}

	public boolean hasNext() {
		return cursor < size();
	}

	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return get(cursor++);
	}
}
