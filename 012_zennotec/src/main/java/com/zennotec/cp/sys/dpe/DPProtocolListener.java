package com.zennotec.cp.sys.dpe;

/**
 * Receives the group values that a {@link DPProtocolCommunicator} reads from its bus for the
 * addresses the listener was registered for.
 */
public interface DPProtocolListener {

	/**
	 * @param protocol the communicator type, e.g. "knx"
	 * @param address the group address, e.g. "1/2/3"
	 * @param data the raw value
	 * @param apci the service: 0 read, 0x40 response, 0x80 write
	 * @param sender the sender handed to the write that caused the value, null from the bus
	 * @param sendInfo the information handed with that write
	 */
	public void handleGroupValue(String protocol, String address, byte[] data, int apci, Object sender, Object sendInfo);
}
