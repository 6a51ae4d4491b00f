package com.db4o;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * The result of a query: a list, which can also be walked once with hasNext()/next().
 */
public interface ObjectSet<T> extends List<T>, Iterator<T> {
}
