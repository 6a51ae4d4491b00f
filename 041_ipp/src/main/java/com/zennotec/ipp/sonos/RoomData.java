/*
 * Plain mutable holder pairing an IP string with a name, without validation.
 */
package com.zennotec.ipp.sonos;

public class RoomData {
	public String ip;
	public String name;
}
