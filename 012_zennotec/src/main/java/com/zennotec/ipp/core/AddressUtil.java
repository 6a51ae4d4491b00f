package com.zennotec.ipp.core;

/**
 * Utility class for performing various address or net related operations.
 * 
 */
public class AddressUtil {
	/** Automatically determine the type of address, only used for toAddress */
	public static final int ADDRESS_AUTO = 0;
	/** KNX address as a single number eg. 0x0a0b => 2571 */
	public static final int ADDRESS1 = 1;
	/** 2 tuple address main/sub, the main part is stored from bit 11 upwards
	 * eg. 0x0a0b => 1/523 */
	public static final int ADDRESS2 = 2;
	/** 3 tuple address, as group address main/middle/sub with the main part max 4 bits,
	 * the middle part max 3 bits and the sub part max a byte eg. 0x0a0b => 1/2/11 */
	public static final int ADDRESS3 = 3;
	
	/**
	 * Converts a KNX address represented as a String to it's numerical form.
	 *  
	 * @see #toAddress(String, int, char)
	 * 
	 * @param address The address String
	 * @param type The type of address this string is in
	 * @param delimeter The character separating the tuples
	 * @param group Whether a 3 tuple address is a group address rather than a physical one
	 * @return The address in its numerical form 
	 */
	public static final int toAddress(String address, int type, char delimeter, boolean group) {
		int ret;
		switch(type) {
		case ADDRESS_AUTO: {
			// The form is picked by counting delimiters: none means ADDRESS1, one means ADDRESS2,
			// two or more mean ADDRESS3.
			int pos = address.indexOf(delimeter);
			if(pos == -1) {
				return toAddress(address, ADDRESS1, delimeter, group);
			}
		
			pos = address.indexOf(delimeter, pos+1);
			if(pos == -1) {
				//2 tuple
				return toAddress(address, ADDRESS2, delimeter, group);
			} else {
				// 3 tuple
				return toAddress(address, ADDRESS3, delimeter, group);
			}
		}
		case ADDRESS1:
			// plain numeric address
			ret = (Integer.decode(address)).intValue();
			break;
		case ADDRESS2: {
			// 2 tuple address
			int ind = address.indexOf(delimeter);

			int main = Integer.parseInt(address.substring(0, ind));
			int sub = Integer.parseInt(address.substring(ind+1));
			
			// Main keeps only its low 4 bits and sub its low 11, with no range check. This matches
			// the 0x7800 mask in toString. Example: "1/523" gives 2048 + 523 = 2571, while main 16
			// would become 0.
			ret = (main & 0xF) << 11 | (sub & 0x7FF);
			break;
		}
		case ADDRESS3:
			int ind1 = address.indexOf(delimeter);
			int ind2 = address.indexOf(delimeter, ind1+1);

			int zone = Integer.parseInt(address.substring(0, ind1));
			int line = Integer.parseInt(address.substring(ind1+1, ind2));
			int device = Integer.parseInt(address.substring(ind2+1));

			// Group parts must be main 0..15, middle 0..7 and sub 0..255, or
			// IllegalArgumentException is thrown. "1/2/11" gives 2571. Physical parts are not
			// checked but masked to 4, 4 and 8 bits: "1/1/5" gives 4096 + 256 + 5 = 4357 (0x1105).
			if (group) {
				assertRange(zone, 4, "Illegal main group address");
				assertRange(line, 3, "Illegal sub group address");
				assertRange(device, 8, "Illegal sub address");
				ret = (zone & 0xFF) << 11 | (line & 0xFF) << 8 | (device & 0xFF);
			} else {
				// physical address ap-zel-da
				ret = (zone & 0xF) << 12 | (line & 0xF) << 8 | (device & 0xFF);
			}
			break;
		default:
			throw new IllegalArgumentException("Illegal type");
		}
		return ret;
	}
	
	private static final void assertRange(int val, int bits, String msg) {
		// Passes exactly when 0 <= val < 2^bits. A negative value stays non-zero after the
		// arithmetic shift.
		if (val >> bits != 0)
			throw new IllegalArgumentException(msg);
	}
	
	public static final int toAddress(String address, int type, char delimeter) {
		// 3 tuple strings default to the group interpretation.
		return toAddress(address, type, delimeter, true);
	}
	
	
	/**
	 * Converts a KNX group address represented as a String to it's numerical form.
	 * 
	 * Will automatically determine the type.
	 * 
	 * @param address The address String
	 * @param delimeter The character separating the tuples
	 * 
	 * @return The address in its numerical form 
	 */
	public static final int toAddress(String address, char delimeter) {
		return toAddress(address, ADDRESS_AUTO, delimeter, true);
	}
	
	/**
	 * Converts a numerical KNX address to its String form, using '/' as
	 * delimeter and the group address type of the active project.
	 * 
	 * @return The address in its String form 
	 */
	public static final String toStringAddress(int address) {
		String addressStr = "";
		// Type 3 gives the main/middle/sub group form. Any other project setting falls back to
		// main/sub.
		int addressType = Project.getActiveProject().getGroupAddressType();
		if (addressType == 3) {
			addressStr = AddressUtil.toString(address,
					AddressUtil.ADDRESS3, '/', true);
		} else {
			addressStr = AddressUtil.toString(address,
					AddressUtil.ADDRESS2, '/', false);
		}
		return addressStr;
	}
	
	
	/**
	 * Convert the integer address to its string form
	 * 
	 * @param address The address to convert
	 * @param type The type of address it is as defined by the constant fields ADDRESS1,ADDRESS2,ADDRESS3
	 * @param delimeter The character to be used between the tuples
	 * @return The String form of the integer address
	 */
	public static final String toString(int address, int type, char delimeter, boolean group) {
		StringBuffer sb = new StringBuffer();
		switch(type) {
		// ADDRESS_AUTO is not accepted here and ends in the default throw.
		case ADDRESS1:
			sb.append(address);
			break;
		case ADDRESS2:
			// Main comes from bits 11-14 only, so bit 15 is dropped. Example: 2571 gives "1/523".
			sb.append((address & 0x7800) >> 11).append(delimeter);
			sb.append(address & 0x7FF);
			break;
		case ADDRESS3:
			if (group) {
				// Group main is read from bit 11 upward, up to 8 bits, so a value with bit 15 set
				// shows a main of 16..31. Example: 2571 gives "1/2/11".
				sb.append(address >>> 11 & 0xFF).append(delimeter);
				sb.append(address >> 8 & 0x7).append(delimeter);
				sb.append(address & 0xFF);
			} else {
				// Physical parts use 4, 4 and 8 bits. Example: 0x1105 gives "1/1/5".
				sb.append((address & 0xF000) >> 12).append(delimeter); //ap
				sb.append((address & 0x0F00) >> 8).append(delimeter); //zel
				sb.append(address & 0x00FF); //da
			}
			break;
		default:
			throw new IllegalArgumentException("Illedal type");
		}
		return sb.toString();
	}
	
	/**
	 * Convert the integer address to its string form
	 * 
	 * @param address The address to convert
	 * @param type The type of address it is as defined by the constant fields ADDRESS1,ADDRESS2,ADDRESS3
	 * @param delimeter The character to be used between the tuples
	 * @return The String form of the integer address
	 */
	public static final String toString(int address, int type, char delimeter) {
		// Defaults to the group interpretation.
		return toString(address, type, delimeter, true);
	}
	
	/**
	 * Low level toHex method to process a byte array into it's hex
	 * form and appends it to a StringBuffer.
	 * 
	 * The hex form per byte will be 2 chars per (upper case) and 
	 * every byte separated by a space. The return value is
	 * enclosed in []
	 * 
	 * @param out The StringBuffer to populate the values to
	 * @param b The byte array reference
	 * @param offset The offset to start reading bytes from in the passed byte[]
	 * @param length The number of bytes to process from the byte[]
	 * 
	 * @return The returned StringBuffer as the out param passed in
	 */
	public static final StringBuffer toHex(StringBuffer out, byte[] b, int offset, int length) {
		// An offset at or past the end prints "[ null ]", which includes any offset into an array
		// with no elements.
		if ( b == null || offset >= b.length )
			return out.append("[ null ]");
		if ( offset < 0 )
			offset = 0;
		if ( length < 0 )
			length = 0;
		// length becomes the exclusive end index, clamped to the array end.
		length += offset;
		if ( length > b.length )
			length = b.length;
		out.append("[ ");
		for (int i = offset; i < length; i++) {
			// Pads 0..15 to two hex digits. Negative bytes masked with 0xff always give two.
			if ( b[i] >= 0 && b[i] < 16 )
				out.append('0');
			out.append(Integer.toHexString(b[i] & 0xff).toUpperCase()).append(' ');
		}
		return out.append(']');
	}
	
	/**
	 * Process a byte array into it's hex form as a string.
	 * 
	 * The hex form per byte will be 2 chars per and 
	 * every byte separated by a space. The return value is
	 * enclosed in []
	 * 
	 * @param b The byte array reference
	 * @param offset The offset to start reading bytes from in the passed byte[]
	 * @param length The number of bytes to process from the byte[]
	 * 
	 * @return The returned string 
	 */
	public static final String toHex(byte[] b, int offset, int length) {
		if ( b == null || offset >= b.length )
			return "[ null ]";
		// Capacity is 3 chars per byte plus the brackets.
		return toHex(new StringBuffer(length * 3 + 3), b, offset, length).toString();
	}
	
	/**
	 * Process a byte array into it's hex form as a string.
	 * 
	 * The hex form per byte will be 2 chars per and 
	 * every byte separated by a space. The return value is
	 * enclosed in []
	 * 
	 * @param b The byte array reference
	 * 
	 * @return The returned string 
	 */
	public static final String toHex(byte[] b) {
		return toHex(b, 0, b != null ? b.length : 0);
	}

	/**
	 * Reads in a 2 byte value from a byte array starting at the specified offset.
	 * 
	 * @param data The byte array to read the value from
	 * @param offset The start index of the bytes forming the value
	 * @return The returned integer value
	 */
	public static final int read2(byte[] data, int offset) {
		// Bytes are read big-endian. Masking after each shift drops the sign extension of negative
		// bytes. {0x0A, 0x0B} gives 2571 and {(byte)0xFF, (byte)0xFF} gives 65535. Two bytes must
		// exist from offset.
		int hi = data[offset + 0] << (8*1) & 0xFF00;
		int lo = data[offset + 1] << (8*0) & 0xFF;
		return hi | lo;
	}
	
	/**
	 * Reads in a 4 byte value from a byte array starting at the specified offset.
	 * 
	 * @param data The byte array to read the value from
	 * @param offset The start index of the bytes forming the value
	 * @return The integer value widened to a long
	 */
	public static final long read4(byte[] data, int offset) {
		// The bytes are combined big-endian as an int before widening, so a set top bit stays
		// negative: FF 00 00 00 gives -16777216.
		int i1 = data[offset + 0] << (8*3) & 0xFF000000;
		int i2 = data[offset + 1] << (8*2) & 0x00FF0000;
		int i3 = data[offset + 2] << (8*1) & 0x0000FF00;
		int i4 = data[offset + 3] << (8*0) & 0x000000FF;
		return i1 | i2 | i3 | i4;
	}

	/**
	 * The current thread will sleep for a specified number of
	 * milliseconds, capturing the possibility that the thread may
	 * encounter an {@link InterruptedException} and returns whether
	 * the sleep completed without that outcome.
	 * 
	 * @param millis The number of milliseconds to sleep
	 * 
	 * @return True if the current thread was not interrupted 
	 * 	whilst sleeping, otherwise false
	 */
	public static final boolean sleep(long millis) {
		try {
			// An interrupt ends the sleep early and returns false. The thrown exception clears the
			// thread's interrupted status.
			Thread.sleep(millis);
			return true;
		} catch(InterruptedException e) {
			return false;
		}
	}

	/**
	 * The current thread will wait for a specified number of
	 * milliseconds, capturing the possibility that the thread may
	 * encounter an {@link InterruptedException} and returns whether
	 * the wait completed without that outcome.
	 * 
	 * @param lock The object reference to synchronize on and 
	 *   call {@link Object#wait(long)} with
	 *   
	 * @param millis The number of milliseconds to wait
	 * 
	 * @return True if the current thread was not interrupted 
	 * 	whilst waiting, otherwise false
	 */
	public static final boolean wait(Object lock, long millis) {
		try {
			// wait requires holding the lock's monitor. A true result also covers notify and
			// spurious wakeups, not only the full timeout. A millis of 0 waits until notified.
			synchronized(lock){
				lock.wait(millis);
			}
			return true;
		} catch(InterruptedException e) {
			return false;
		}
	}
	
	/**
	 * Determines if a specified bit of an integer is set.
	 * 
	 * @param value The integer to test
	 * @param bit The bit to test for, If 2^n is the mask of the bit to test,
	 * 	then this should be 'n'
	 * 
	 * @return True if the bit is set, otherwise false
	 */
	public static final boolean isBitSet(int value, int bit) {
		// Java uses only the low 5 bits of the shift count, so bit 32 tests bit 0.
		int mask = (1 << bit);
		return (value & mask) != 0;
	}
	
	/**
	 * Sets or clears a bit in the passed byte value
	 * 
	 * @param value The value to test/modify
	 * @param bit The bit to test/modify,  If 2^n is the mask of the bit to
	 * 	test/modify, then this should be 'n'
	 * @param set Which to set to bit to (true or false)
	 * @return The newly updated value
	 */
	public static final byte setBit(byte value, int bit, boolean set) {
		int mask = (1 << bit);
		// value is sign-extended here, but the byte cast keeps only the low 8 bits, so bits 8 and
		// up change nothing. Example: setBit((byte)0x0F, 7, true) gives (byte)0x8F = -113.
		int _val = value & ~(mask);
		return (byte)(set ? _val | mask : _val);
	}

}
