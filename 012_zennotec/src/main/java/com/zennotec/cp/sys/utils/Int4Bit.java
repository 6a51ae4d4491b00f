package com.zennotec.cp.sys.utils;

/**
 * A 32-bit value written as four dotted octets, e.g. "192.168.0.1" (the base of
 * {@link IPAddress} and {@link Netmask}). Octet 0 is the first (highest) octet and bit 0 the
 * highest bit.
 */
public class Int4Bit {

	private final int value;

	/**
	 * @param s four decimal octets 0-255 separated by dots
	 * @throws Exception if s is not of that form
	 */
	public Int4Bit(String s) throws Exception {
		if (s == null) {
			throw new Exception("No address given");
		}
		String[] parts = s.trim().split("\\.", -1);
		if (parts.length != 4) {
			throw new Exception("Four octets expected: " + s);
		}
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int octet;
			try {
				octet = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				throw new Exception("Octet " + (i + 1) + " is not a number: " + s);
			}
			if (octet < 0 || octet > 255 || parts[i].startsWith("+")) {
				throw new Exception("Octet " + (i + 1) + " must be between 0 and 255: " + s);
			}
			v = (v << 8) | octet;
		}
		value = v;
	}

	public Int4Bit(int i) {
		value = i;
	}

	public int intValue() {
		return value;
	}

	public boolean allBitsSet() {
		return value == -1;
	}

	/**
	 * @param index 0 for the first octet ... 3 for the last
	 */
	public short getOctet(int index) {
		return (short) ((value >>> (24 - 8 * index)) & 0xFF);
	}

	/**
	 * @param index 0 for the highest bit ... 31 for the lowest
	 */
	public boolean getBit(int index) {
		return ((value >>> (31 - index)) & 1) != 0;
	}

	/**
	 * @return the 32 bits, octets separated by dots, e.g. "11111111.11111111.11111111.00000000"
	 */
	public String toBitString() {
		StringBuilder sb = new StringBuilder(35);
		for (int i = 0; i < 32; i++) {
			if (i > 0 && i % 8 == 0) {
				sb.append('.');
			}
			sb.append(getBit(i) ? '1' : '0');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getOctet(0) + "." + getOctet(1) + "." + getOctet(2) + "." + getOctet(3);
	}
}
