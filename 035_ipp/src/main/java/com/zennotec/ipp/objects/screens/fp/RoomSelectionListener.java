/*
 * Callback that receives the RoomData of a room when it is selected.
 */
package com.zennotec.ipp.objects.screens.fp;

public interface RoomSelectionListener {

    void roomSelected(RoomData room);
	
}
