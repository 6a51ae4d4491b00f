/*
 * Pairs a group address's configured description (type, function, description, address and the
 * communicator it belongs to) with a raw value that callers set and read.
 */
package com.zennotec.cp.sys.dpe;

/**
 * A function of a group address as configured (type, function number, description) with its
 * current raw value.
 */
public class DPFunction {

	private final String type;
	private final String function;
	private final String description;
	private final String address;
	private final DPProtocolCommunicator communicator;
	/**
	 * Null until setRaw is called. The array is stored and returned as given, without a copy, so
	 * changing it changes this function's value.
	 */
	private byte[] raw;

	public DPFunction(String type, String function, String description, String address,
			DPProtocolCommunicator communicator) {
		this.type = type;
		this.function = function;
		this.description = description;
		this.address = address;
		this.communicator = communicator;
	}

	public void setRaw(byte[] raw) {
		this.raw = raw;
	}

	public byte[] getRaw() {
		return raw;
	}

	public String getType() {
		return type;
	}

	public String getFunction() {
		return function;
	}

	public String getDescription() {
		return description;
	}

	public String getAddress() {
		return address;
	}

	public DPProtocolCommunicator getCommunicator() {
		return communicator;
	}
}
