package com.zalnoren.mgui;

import com.zalnoren.mgui.utils.Hashtable;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <code>Keymap</code> implementation that maps <code>KeyStroke</code>'s to
 * <code>Action</code>'s.
 * 
 * @see com.zalnoren.mgui.KeyStroke
 * @see com.zalnoren.mgui.Action
 */
public class KeymapImpl implements Keymap {

	/**
	 * The name of the keymap.
	 * 
	 * @see #getName
	 */
	protected String name;

	/**
	 * The parent keymap.
	 */
	protected Keymap parent; // default null

	/**
	 * The keymap default action.
	 */
	protected Action defaultAction;

	/**
	 * The <code>KeyStroke</code> to <code>Action</code> mappings.
	 */
	protected Hashtable keytable;

	/**
	 * Creates new keymap.
	 * 
	 * @param name
	 *            the name of the keymap;
	 * @param parent
	 *            parent keymap.
	 */
	public KeymapImpl(String name, Keymap parent) {
		// The parent may be null, which makes this a root keymap. The parent chain must not loop,
		// because lookups recurse through it.
		this.name = name;
		this.parent = parent;
		// Initial capacity only; the table grows as bindings are added.
		this.keytable = new Hashtable(10);
	}

	/**
	 * Returns the default action bound to this keymap, or the parent's
	 * default action if none is set.
	 * 
	 * @return the default action.
	 * @see #setDefaultAction
	 */
	public Action getDefaultAction() {
		// Walks up the parent chain until some keymap has a default action set. Returns null if
		// none does.
		return (defaultAction != null)
			? defaultAction
			: (parent != null) ? parent.getDefaultAction() : null;
	}

	/**
	 * Sets the default action.
	 * 
	 * @param action
	 *            the new default action.
	 * @see #getDefaultAction
	 */
	public void setDefaultAction(Action action) {
		this.defaultAction = action;
	}

	/**
	 * Returns the name of this keymap.
	 * 
	 * @return the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the <code>Action</code> mapped to the specified key stroke.
	 * 
	 * @param key
	 *            key stroke.
	 * @return the <code>Action</code> mapped to the specified key stroke.
	 * @see #addKeyStroke
	 */
	public Action getAction(KeyStroke key) {
		// A local binding hides any binding for the same key in a parent. A null here means the
		// key is unbound locally, so the lookup goes to the parent.
		Action action = (Action) keytable.get(key);
		if (action == null && parent != null) {
			action = parent.getAction(key);
		}

		return (action);
	}

	/**
	 * Returns all keys of this keymap (parent keymaps are not included).
	 * 
	 * @return the keys - all instances of <code>KeyStroke</code>.
	 */
	public Vector getKeyStrokes() {
		Vector vector = new Vector(keytable.size());
		Enumeration list = keytable.keys();
		while (list.hasMoreElements()) {
			vector.addElement(list.nextElement());
		}
		return vector;
	}

	/**
	 * Returns all <code>Action</code>'s of this keymap (parent keymaps are
	 * not included).
	 * 
	 * @return the actions - all instances of <code>Action</code>.
	 */
	public Vector getActions() {
		Vector vector = new Vector(keytable.size());
		Enumeration list = keytable.elements();
		while (list.hasMoreElements()) {
			vector.addElement(list.nextElement());
		}
		return vector;
	}

	/**
	 * Returns all keys of this keymap including those from the parent keymaps
	 * that are mapped to the specified <code>Action</code>.
	 * 
	 * @param action
	 *            the action instance.
	 * @return the keys bound to the given <code>Action</code>.
	 * @see #addKeyStroke
	 */
	public Vector getKeyStrokes(Action action) {
		// A null action gives null, not an empty vector.
		if (action == null) {
			return null;
		}
		Vector keys = new Vector();
		Object key = null;
		Enumeration enumeration = keytable.keys();
		while (enumeration.hasMoreElements()) {
			key = enumeration.nextElement();
			// Compared by identity, so only this exact action instance counts.
			if (keytable.get(key) == action) {
				keys.addElement(key);
			}
		}
		// This keymap's keys come first, then the parent's. A key the parent also returns is added
		// only once, using equals via contains.
		if (parent != null) {
			Vector list = parent.getKeyStrokes(action);
			if (list != null && list.size() > 0) {
				key = null;
				for (int i = 0; i < list.size(); i++) {
					key = list.elementAt(i);
					if (!keys.contains(key)) {
						keys.addElement(key);
					}
				}
			}
		}

		return keys;
	}

	/**
	 * Checks whether the <code>KeyStroke</code> is already in this keymap.
	 * 
	 * @param key
	 *            key stroke object.
	 * @return <code>true</code> if the <code>KeyStroke</code> is already in
	 *         the keymap, <code>false</code> otherwise.
	 */
	public boolean isDefined(KeyStroke key) {
		return keytable.containsKey(key);
	}

	/**
	 * Adds a single <code>KeyStroke</code> to <code>Action</code> mapping to
	 * the keymap.
	 * 
	 * @param key
	 *            key stroke object.
	 * @param action
	 *            the action instance.
	 * @see #getActions
	 */
	public void addKeyStroke(KeyStroke key, Action action) {
		// An existing binding for the same key is replaced. Parent keymaps are never changed here.
		keytable.put(key, action);
	}

	/**
	 * Removes a single <code>KeyStroke</code> to <code>Action</code> mapping.
	 * 
	 * @param key
	 *            key stroke object.
	 */
	public void removeKeyStroke(KeyStroke key) {
		keytable.remove(key);
	}

	/**
	 * Removes all <code>KeyStroke</code> to <code>Action</code> mappings from
	 * this keymap (parent keymaps are not affected).
	 */
	public void removeKeyStrokes() {
		keytable.clear();
	}

	/**
	 * Returns the parent keymap.
	 * 
	 * @return the parent keymap.
	 */
	public Keymap getParentKeymap() {
		return parent;
	}

	/**
	 * Sets a parent keymap for this keymap.
	 * 
	 * @param parent
	 *            the keymap to be set as a parent.
	 */
	public void setParentKeymap(Keymap parent) {
		this.parent = parent;
	}

	/**
	 * The output includes the table's own string form, so it lists every local binding.
	 */
	public String toString() {
		return new StringBuffer().append(getClass().getName()).append("[").append(
			name).append("]").append(keytable).toString();
	}
}
