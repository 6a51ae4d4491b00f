package com.db4o.internal;

import com.db4o.ObjectSet;
import com.db4o.query.Constraint;
import com.db4o.query.Query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * A query over the objects of a {@link FileObjectContainer}: a class constraint on the root and
 * value constraints on descended fields, all of which must hold.
 */
class FileQuery implements Query {

	private final FileObjectContainer container;
	private final FileQuery root;
	private final String fieldName;
	private final List<FileQuery> children = new ArrayList<FileQuery>();
	private final List<ValueConstraint> constraints = new ArrayList<ValueConstraint>();
	private final List<Class<?>> classes = new ArrayList<Class<?>>();

	FileQuery(FileObjectContainer container) {
		this(container, null, null);
	}

	private FileQuery(FileObjectContainer container, FileQuery root, String fieldName) {
		this.container = container;
		this.root = root;
		this.fieldName = fieldName;
	}

	public Constraint constrain(Object constraint) {
		if (root == null && constraint instanceof Class) {
			classes.add((Class<?>) constraint);
			return new ValueConstraint(null);
		}
		ValueConstraint c = new ValueConstraint(constraint);
		constraints.add(c);
		return c;
	}

	public Query descend(String name) {
		FileQuery child = new FileQuery(container, root == null ? this : root, name);
		children.add(child);
		return child;
	}

	@SuppressWarnings("unchecked")
	public <T> ObjectSet<T> execute() {
		if (root != null) {
			return root.execute();
		}
		List<T> found = new ArrayList<T>();
		for (Object obj : container.candidates(classes)) {
			if (matches(obj)) {
				found.add((T) obj);
			}
		}
		return new ResultSet<T>(found);
	}

	private boolean matches(Object obj) {
		for (Class<?> c : classes) {
			if (!c.isInstance(obj)) {
				return false;
			}
		}
		for (FileQuery child : children) {
			if (!child.matchesField(obj)) {
				return false;
			}
		}
		for (ValueConstraint c : constraints) {
			if (!c.test(obj)) {
				return false;
			}
		}
		return true;
	}

	private boolean matchesField(Object obj) {
		Field f = RecordFile.field(obj.getClass(), fieldName);
		if (f == null) {
			return false;
		}
		Object value;
		try {
			value = f.get(obj);
		} catch (IllegalAccessException e) {
			return false;
		}
		for (ValueConstraint c : constraints) {
			if (!c.test(value)) {
				return false;
			}
		}
		for (FileQuery child : children) {
			if (value == null || !child.matchesField(value)) {
				return false;
			}
		}
		return true;
	}

	/** Equality with a value, or its opposite after not(). */
	private static final class ValueConstraint implements Constraint {
		private final Object value;
		private boolean negated;

		ValueConstraint(Object value) {
			this.value = value;
		}

		public Constraint not() {
			negated = !negated;
			return this;
		}

		boolean test(Object candidate) {
			return Objects.equals(value, candidate) != negated;
		}
	}
}
