/*
 * Orders elements of the group address tree for a viewer. Address elements of any kind other than
 * group or internal group address rank first, group addresses second, and all other objects last.
 * Within a rank, two address elements go by address number and then by name, ignoring case.
 */
package com.zennotec.ipp.library.actions.base;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders the group address tree: levels before addresses, then by address, then by name.
 */
public class AddressesSorter extends ViewerSorter {

	@Override
	public int category(Object element) {
		if (element instanceof AddressesElement) {
			int kind = ((AddressesElement) element).getAddressesKind();
			return (kind == AddressesElement.GROUP_ADDRESS || kind == AddressesElement.INTERNAL_GROUP_ADDRESS) ? 1 : 0;
		}
		return 2;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int cat = category(e1) - category(e2);
		if (cat != 0)
			return cat;
		if (e1 instanceof AddressesElement && e2 instanceof AddressesElement) {
			AddressesElement a1 = (AddressesElement) e1;
			AddressesElement a2 = (AddressesElement) e2;
			int res = Integer.compare(a1.getAddresses(), a2.getAddresses());
			if (res != 0)
				return res;
			// A null name counts as empty, so two nameless elements with the same address compare
			// equal instead of throwing.
			String n1 = a1.getName() == null ? "" : a1.getName();
			String n2 = a2.getName() == null ? "" : a2.getName();
			return n1.compareToIgnoreCase(n2);
		}
		return super.compare(viewer, e1, e2);
	}
}
