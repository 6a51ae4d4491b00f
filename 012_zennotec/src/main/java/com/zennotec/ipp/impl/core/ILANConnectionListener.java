/*
 * Callback for LAN state changes, using these two event codes.
 */
package com.zennotec.ipp.impl.core;

public interface ILANConnectionListener {
	
	int LAN_CONNECTED = 0x05;
	int LAN_DISCONNECTED = 0x04;

	void lanConnectionChanged(int type);

}
