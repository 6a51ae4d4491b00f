package com.db4o.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * The file format: a header, then per object its class name, its own fields (those declared
 * outside java.*, each value a serializable Java value such as a String or an Integer) and, for
 * a Map such as Properties, its entries.
 */
public final class RecordFile {

	private static final String MAGIC = "com.db4o stand-in store";
	private static final int VERSION = 1;
	/** The fields of each class queried so far, by name. */
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	/** One stored object: its saved state, and the live object once there is one. */
	public static final class Record {
		String className;
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		List<Object[]> entries;
		Object live;
	}

	private RecordFile() {
	}

	public static List<Record> read(File file) throws IOException {
		List<Record> records = new ArrayList<Record>();
		if (!file.exists() || file.length() == 0) {
			return records;
		}
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			if (!MAGIC.equals(in.readUTF()) || in.readInt() != VERSION) {
				throw new IOException("Not a database file of this store: " + file);
			}
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				Record r = new Record();
				r.className = in.readUTF();
				int nFields = in.readInt();
				for (int f = 0; f < nFields; f++) {
					r.fields.put(in.readUTF(), in.readObject());
				}
				int nEntries = in.readInt();
				if (nEntries >= 0) {
					r.entries = new ArrayList<Object[]>(nEntries);
					for (int e = 0; e < nEntries; e++) {
						r.entries.add(new Object[] { in.readObject(), in.readObject() });
					}
				}
				records.add(r);
			}
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown value type in " + file + ": " + e.getMessage());
		} catch (IOException e) {
			throw new IOException("Cannot read database file " + file + ": " + e.getMessage(), e);
		} finally {
			in.close();
		}
		return records;
	}

	/** Writes the records to a new file that then replaces the old one. */
	public static void write(File file, List<Record> records) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		try {
			out.writeUTF(MAGIC);
			out.writeInt(VERSION);
			out.writeInt(records.size());
			for (Record r : records) {
				out.writeUTF(r.className);
				out.writeInt(r.fields.size());
				for (Map.Entry<String, Object> f : r.fields.entrySet()) {
					out.writeUTF(f.getKey());
					out.writeObject(f.getValue());
				}
				out.writeInt(r.entries == null ? -1 : r.entries.size());
				if (r.entries != null) {
					for (Object[] e : r.entries) {
						out.writeObject(e[0]);
						out.writeObject(e[1]);
					}
				}
				// values are independent of each other; do not keep back-references
				out.reset();
			}
		} finally {
			out.close();
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Takes the current state of the record's live object. */
	static void capture(Record r) {
		Object obj = r.live;
		r.className = obj.getClass().getName();
		r.fields.clear();
		try {
			for (Field f : ownFields(obj.getClass())) {
				r.fields.put(f.getName(), f.get(obj));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot read the fields of " + r.className, e);
		}
		if (obj instanceof Map) {
			r.entries = new ArrayList<Object[]>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
				r.entries.add(new Object[] { e.getKey(), e.getValue() });
			}
		} else {
			r.entries = null;
		}
	}

	/** Makes the live object of a record read from the file. */
	@SuppressWarnings("unchecked")
	static void materialize(Record r, Class<?> cls) {
		try {
			Constructor<?> ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object obj = ctor.newInstance();
			for (Field f : ownFields(cls)) {
				if (r.fields.containsKey(f.getName())) {
					f.set(obj, r.fields.get(f.getName()));
				}
			}
			if (r.entries != null && obj instanceof Map) {
				for (Object[] e : r.entries) {
					((Map<Object, Object>) obj).put(e[0], e[1]);
				}
			}
			r.live = obj;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot rebuild a stored " + r.className, e);
		}
	}

	/** @return the instance fields declared by the class and its superclasses outside java.* */
	static List<Field> ownFields(Class<?> cls) {
		List<Field> res = new ArrayList<Field>();
		for (Class<?> c = cls; c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()) {
					f.setAccessible(true);
					res.add(f);
				}
			}
		}
		return res;
	}

	/** @return the field of that name, or null */
	static Field field(Class<?> cls, String name) {
		Map<String, Field> byName = FIELDS.get(cls);
		if (byName == null) {
			byName = new HashMap<String, Field>();
			for (Field f : ownFields(cls)) {
				if (!byName.containsKey(f.getName())) {
					byName.put(f.getName(), f);
				}
			}
			FIELDS.put(cls, byName);
		}
		return byName.get(name);
	}
}
