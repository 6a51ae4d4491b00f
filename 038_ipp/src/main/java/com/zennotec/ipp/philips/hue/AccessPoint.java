/*
 * Holds the name, IP, username, light list and connection flag recorded for one bridge.
 */
package com.zennotec.ipp.philips.hue;

import com.philips.lighting.model.PHLight;

import java.util.List;

public class AccessPoint {
	public String name;
	public String ip;
	public String username;
	public boolean connected;
	public List<PHLight> lights;
}
