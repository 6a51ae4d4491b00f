/*
 * Callback for removing one GroupAddress.
 */
package com.zennotec.ipp.library.actions;

import com.zennotec.ipp.core.objects.GroupAddress;

public interface RemoveAssignmentsHelper {
	public void removeGroupAddress(GroupAddress groupAddress);
}
