package com.db4o.internal;

import com.db4o.ObjectContainer;
import com.db4o.config.Configuration;
import com.db4o.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * An open database file. Stored objects are kept by identity; objects read from the file are
 * rebuilt when a query first asks for their class. commit() writes the current state of every
 * stored object to the file.
 */
public class FileObjectContainer implements ObjectContainer {

	private final Configuration config;
	private final File file;
	private final List<RecordFile.Record> records;
	private final Map<Object, RecordFile.Record> byObject = new IdentityHashMap<Object, RecordFile.Record>();
	private boolean closed;

	public FileObjectContainer(Configuration config, String path) {
		this.config = config;
		this.file = new File(path);
		try {
			records = RecordFile.read(file);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public Query query() {
		checkOpen();
		return new FileQuery(this);
	}

	public synchronized void store(Object obj) {
		checkOpen();
		if (!byObject.containsKey(obj)) {
			RecordFile.Record r = new RecordFile.Record();
			r.live = obj;
			records.add(r);
			byObject.put(obj, r);
		}
	}

	public synchronized void delete(Object obj) {
		checkOpen();
		RecordFile.Record r = byObject.remove(obj);
		if (r != null) {
			records.remove(r);
		}
	}

	public synchronized void commit() {
		checkOpen();
		if (config.isReadOnly()) {
			return;
		}
		for (RecordFile.Record r : records) {
			if (r.live != null) {
				RecordFile.capture(r);
			}
		}
		try {
			RecordFile.write(file, records);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write database file " + file + ": " + e.getMessage(), e);
		}
	}

	public synchronized boolean close() {
		if (closed) {
			return false;
		}
		commit();
		closed = true;
		return true;
	}

	/**
	 * @return the live objects that may meet the given class constraints, rebuilding those read
	 *         from the file whose class is one of them (or a subclass)
	 */
	synchronized List<Object> candidates(List<Class<?>> classes) {
		List<Object> res = new ArrayList<Object>(records.size());
		for (RecordFile.Record r : records) {
			if (r.live == null) {
				for (Class<?> c : classes) {
					Class<?> stored = load(c, r.className);
					if (stored != null && c.isAssignableFrom(stored)) {
						RecordFile.materialize(r, stored);
						byObject.put(r.live, r);
						break;
					}
				}
			}
			if (r.live != null) {
				res.add(r.live);
			}
		}
		return res;
	}

	private static Class<?> load(Class<?> asked, String name) {
		if (asked.getName().equals(name)) {
			return asked;
		}
		try {
			return Class.forName(name, false, asked.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("Database is closed: " + file);
		}
	}
}
