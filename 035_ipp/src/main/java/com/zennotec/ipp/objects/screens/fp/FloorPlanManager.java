/*
 * Contract for a floor plan shown in an SWT Composite and built from a RoomData array, whose rooms
 * callers add, remove or update, with selections passed to a listener.
 */
package com.zennotec.ipp.objects.screens.fp;

import org.eclipse.swt.widgets.Composite;

public interface FloorPlanManager {

	void initFloor(Composite parent, RoomData[] rooms);

	void setRoomSelectionListener(RoomSelectionListener rsl);

	boolean acceptRoomPosition(RoomData room, int cursorX, int cursorY);

	RoomData createRoomAtPoint(int ballX, int ballY);

	void addRoomAtPoint(RoomData roomData, int x, int y);
	
	void removeRoom(RoomData roomData);
	
	void roomChanged(RoomData roomData);

	void resetCurrentFloor();

}
