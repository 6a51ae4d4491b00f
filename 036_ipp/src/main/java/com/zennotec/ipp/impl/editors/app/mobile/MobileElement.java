/*
 * Represents one row of the element tree shown by the mobile editor. It wraps a primary panel
 * object and possibly more objects, a parent row, its child rows, a fixed index and a list of
 * related rows. Building a row with a parent adds it to that parent's children, so the tree is
 * built from the top down. getName indents by depth for the tree table, and getPath joins the
 * panel paths of all wrapped objects.
 */
package com.zennotec.ipp.impl.editors.app.mobile;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.List;
import java.util.Vector;

/**
 * @description Data units that exists at all times (just active and non-active
 *              information for particular set varies).
 */
public class MobileElement {

	private int index;
	private Vector<IObject> data;
	private Vector<MobileElement> children;
	private MobileElement parent;
	private Vector<MobileElement> crRefs;

	public MobileElement(IObject data, MobileElement parent, int index) {
		this.data = new Vector<IObject>();
		// The object given here becomes the primary one, returned by getData; addData appends more
		// objects that only getPath reads.
		addData(data);
		this.parent = parent;
		if (this.parent != null) {
			// The row registers with its parent before its own child list exists; this is allowed
			// because only the parent's list is changed here.
			this.parent.addChild(this);
		}

		this.children = new Vector<MobileElement>();

		this.index = index;

		this.crRefs = new Vector<MobileElement>();
	}

	private void addChild(MobileElement child) {
		this.children.add(child);
	}

	public void addData(IObject data) {
		this.data.add(data);
	}

	public IObject getData() {
		return this.data.get(0);
	}

	public void addCrRef(MobileElement crRef) {
		this.crRefs.add(crRef);
	}

	public Vector<MobileElement> getCrRefs() {
		return this.crRefs;
	}

	// name to be shown in tree table
	public String getName() {
		// Adds one tab per ancestor, so a row two levels deep named Lamp shows as two tabs and
		// then Lamp.
		MobileElement p = this.parent;
		StringBuffer sb = new StringBuffer();
		while (p != null) {
			sb.append("\t");
			p = p.parent;
		}
		sb.append(this.data.get(0).getName());
		return sb.toString();
	}

	public String getPath(String separator) {
		StringBuffer sb = new StringBuffer();
		for (IObject obj : this.data) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(getElementPath(obj, separator));
		}
		return sb.toString();
	}

	private String getElementPath(IObject data, String separator) {
		List<IObject> objectPath = ObjectUtil.getParentPanelPath(data);
		// check if path is in actual panel
		if (objectPath.get(objectPath.size() - 1) == null) {
			if (objectPath.get(0) != null) {
				return objectPath.get(0).getName();
			} else {
				return data.getName();
			}
		}

		StringBuffer sb = new StringBuffer();
		// Joins entries from last to index 1, leaving out index 0; with entries [a, b, c] and
		// separator ">" the result is "c>b".
		for (int i = objectPath.size() - 1; i >= 1; i--) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(objectPath.get(i).getName());
		}

		return sb.toString();
	}

	public MobileElement getParent() {
		return parent;
	}

	public Vector<MobileElement> getChildren() {
		return this.children;
	}

	public int getIndex() {
		return this.index;
	}

}
