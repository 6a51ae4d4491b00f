package com.zennotec.cp.sys.firmware;

import java.util.Properties;

/**
 * The panel's firmware service.
 */
public interface FirmwareHandler {

	/**
	 * @return the current network settings: MAC, DHCP, IP, NETMASK, GW
	 */
	public Properties getCurrentNetworkInfo();
}
