package com.zennotec.cp.sys.dpe;

import java.util.Dictionary;

/**
 * A data point protocol (e.g. KNX): group communication by group address "main/middle/sub" and
 * raw values. Registered as a service with the property "communicator.type".
 */
public interface DPProtocolCommunicator {

	/**
	 * @return a copy of the last known value of each group address, by address
	 */
	public Dictionary getGroupAddressValues();

	public void sendGroupValueWrite(String address, byte[] data, int prio, Object sender, Object sendInfo);

	public void sendGroupValueRead(String address, int prio);

	/**
	 * Reads the value of the group address from the bus and waits for the response.
	 */
	public byte[] readGroupValue(String address);

	public void sendGroupValueResponse(String address, byte[] data, int prio);

	/**
	 * @return the value of the group address before any was received
	 */
	public byte[] getInitialRawValue(String address);

	/**
	 * @return the data type of the group address
	 */
	public String getType(String address);

	public void registerDPComunicator(DPProtocolListener listener, String[] addressList);

	public void unregisterDPComunicator(DPProtocolListener listener);

	public String[] getFunctionNames();

	public String[] getFunctionAddresses();

	/**
	 * @param address the address with its protocol, e.g. "knx://1/2/3"
	 * @return the function of the address with its current value, null when there is none
	 */
	public DPFunction getFunction(String address);
}
