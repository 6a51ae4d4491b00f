package com.zennotec.cp.sys.utils;

/**
 * Utility class for handling KNX addresses and other KNX related items
 * 
 */
public class KnxUtil {

	/**
	 * Convert the 3 tuple address to integer
	 * 
	 * @param address
	 *            The 3 tuple address
	 * @return the integer representation
	 */
	public static int toAddress(String address) {
		// Both '/' delimiters are required. If either is missing its index is -1 and substring
		// throws, so only main/middle/sub strings get past this point.
		int ind1 = address.indexOf('/');
		int ind2 = address.indexOf('/', ind1 + 1);

		int zone = Integer.parseInt(address.substring(0, ind1));
		int line = Integer.parseInt(address.substring(ind1 + 1, ind2));
		int device = Integer.parseInt(address.substring(ind2 + 1));

		// Main group must be 0..31, middle 0..7 and sub 0..255. Negative parts are rejected too.
		assertRange(zone, 5, "Illegal main group address");
		assertRange(line, 3, "Illegal sub group address");
		assertRange(device, 8, "Illegal sub address");

		// Example: "1/2/11" gives 1<<11 | 2<<8 | 11 = 2048 + 512 + 11 = 2571 (0x0A0B).
		return (zone & 0xFF) << 11 | (line & 0xFF) << 8 | (device & 0xFF);
	}

	/**
	 * Converts the 2 tuple address to integer
	 * 
	 * @param address
	 *            The 2 tuple (main/sub) address
	 * @return the integer representation
	 */
	public static int toAddress2Digits(String address) {
		int ind = address.indexOf('/');

		int main = Integer.parseInt(address.substring(0, ind));
		int sub = Integer.parseInt(address.substring(ind + 1));

		// There is no range check here. Main keeps its low 5 bits and sub its low 11, so
		// out-of-range parts are silently cut. Example: "1/523" gives 2048 + 523 = 2571.
		return (main & 0x1F) << 11 | (sub & 0x7FF);
	}

	private static final void assertRange(int val, int bits, String msg) {
		// Passes exactly when 0 <= val < 2^bits. The arithmetic shift keeps a negative value
		// non-zero.
		if (val >> bits != 0)
			throw new IllegalArgumentException(msg);
	}

	/**
	 * Convert the integer form of the 3 tuple address to the String format
	 * legible to users. The string value is interned.
	 * 
	 * @param address
	 *            The integer form of the 3 tuple address
	 * @return The interned 3 tuple address
	 */
	public static String toString(int address) {
		if (address < 0 && address > 0xFFFF)
			throw new IllegalArgumentException("Address out of range: " + address);

		StringBuffer sb = new StringBuffer();

		// Shifts bind tighter than &, and the main part is read from bit 11 upward. Example: 2571
		// gives "1/2/11".
		sb.append(address >>> 11 & 0xFF).append('/');
		sb.append(address >> 8 & 0x7).append('/');
		sb.append(address & 0xFF);

		// Interned, so equal addresses always return the same String instance.
		return sb.toString().intern();
	}

	/**
	 * Convert the integer form of the 2 tuple address to the String format
	 * legible to users.
	 * 
	 * @param address
	 *            The integer form of the 2 tuple address
	 * @return The 2 tuple address
	 */
	public static String to2DigitsString(int address) {
		if (address < 0 && address > 0xFFFF)
			throw new IllegalArgumentException("Address out of range: " + address);

		StringBuffer sb = new StringBuffer();

		// Main comes from bits 11-15 and sub from bits 0-10. Example: 2571 gives "1/523".
		sb.append((address & 0xF800) >> 11).append('/');
		sb.append(address & 0x7FF);

		return sb.toString();
	}

	/**
	 * Low level toHex method to process a byte array into its hex form and
	 * appends it to a StringBuffer.
	 * 
	 * The hex form per byte will be 2 chars per (upper case) and every byte
	 * separated by a space. The return value is enclosed in []
	 * 
	 * @param out
	 *            The StringBuffer to populate the values to
	 * @param b
	 *            The byte array reference
	 * @param offset
	 *            The offset to start reading bytes from in the passed byte[]
	 * @param length
	 *            The number of bytes to process from the byte[]
	 * @return The returned StringBuffer as the out param passed in
	 */
	public static final StringBuffer toHex(StringBuffer out, byte[] b, int offset, int length) {
		// An offset at or past the end prints "[ null ]" rather than "[ ]". Any array that is
		// empty gives this too, even at offset 0.
		if (b == null || offset >= b.length)
			return out.append("[ null ]");
		if (offset < 0)
			offset = 0;
		if (length < 0)
			length = 0;
		// From here length holds the exclusive end index, clamped to the array end. A negative
		// offset or length has already been raised to 0.
		length += offset;
		if (length > b.length)
			length = b.length;
		out.append("[ ");
		for (int i = offset; i < length; i++) {
			// toHexString gives a single digit for 0..15, so pad to keep two chars per byte.
			// Negative bytes are masked to 0..255 and always give two. Example: {0x0A, (byte)0xFF}
			// gives "[ 0A FF ]".
			if (b[i] >= 0 && b[i] < 16)
				out.append('0');
			out.append(Integer.toHexString(b[i] & 0xFF).toUpperCase()).append(' ');
		}
		return out.append(']');
	}

	/**
	 * Process a byte array into its hex form as a string.
	 * 
	 * The hex form per byte will be 2 chars per and every byte separated by a
	 * space. The return value is enclosed in []
	 * 
	 * @param b
	 *            The byte array reference
	 * @param offset
	 *            The offset to start reading bytes from in the passed byte[]
	 * @param length
	 *            The number of bytes to process from the byte[]
	 * @return The returned string
	 */
	public static final String toHex(byte[] b, int offset, int length) {
		if (b == null || offset >= b.length)
			return "[ null ]";
		// Capacity is 3 chars per byte plus "[ " and "]".
		return toHex(new StringBuffer(length * 3 + 3), b, offset, length).toString();
	}

	/**
	 * Process a byte array into its hex form as a string.
	 * 
	 * The hex form per byte will be 2 chars per and every byte separated by a
	 * space. The return value is enclosed in []
	 * 
	 * @param b
	 *            The byte array reference
	 * @return The returned string
	 */
	public static final String toHex(byte[] b) {
		return toHex(b, 0, b != null ? b.length : 0);
	}

	/**
	 * Converts the individual (physical) address "area.line.device" to its two bytes.
	 * 
	 * @param address
	 *            the address, e.g. "1.1.0"
	 * @return the two bytes, area and line in the first, device in the second
	 */
	public static byte[] fromPhysicalAddress(String address) {
		int ind1 = address.indexOf('.');
		int ind2 = address.indexOf('.', ind1 + 1);
		int area = Integer.parseInt(address.substring(0, ind1).trim());
		int line = Integer.parseInt(address.substring(ind1 + 1, ind2).trim());
		int device = Integer.parseInt(address.substring(ind2 + 1).trim());
		assertRange(area, 4, "Illegal area");
		assertRange(line, 4, "Illegal line");
		assertRange(device, 8, "Illegal device");
		return new byte[] { (byte) (area << 4 | line), (byte) device };
	}

	/**
	 * Converts the two bytes of an individual (physical) address to "area.line.device".
	 * 
	 * @param data
	 *            the two bytes
	 * @return the address string
	 */
	public static String fromPhysicalAddress(byte[] data) {
		return ((data[0] >> 4) & 0x0F) + "." + (data[0] & 0x0F) + "." + (data[1] & 0xFF);
	}

	/**
	 * Converts the dotted IPv4 address to its four bytes.
	 * 
	 * @param address
	 *            the address, e.g. "224.0.23.12"
	 * @return the four bytes
	 */
	public static byte[] fromIPAddress(String address) {
		java.util.StringTokenizer st = new java.util.StringTokenizer(address.trim(), ".");
		if (st.countTokens() != 4)
			throw new IllegalArgumentException("Illegal IP address: " + address);
		byte[] result = new byte[4];
		for (int i = 0; i < 4; i++) {
			int part = Integer.parseInt(st.nextToken());
			assertRange(part, 8, "Illegal IP address: " + address);
			result[i] = (byte) part;
		}
		return result;
	}

	/**
	 * @param value
	 *            the decimal value
	 * @return the value as two bytes, high byte first
	 */
	public static byte[] to2Bytes(String value) {
		return to2Bytes(Integer.parseInt(value.trim()));
	}

	/**
	 * @param value
	 *            the value
	 * @return the value as two bytes, high byte first
	 */
	public static byte[] to2Bytes(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/**
	 * @param value
	 *            the text
	 * @param length
	 *            the number of bytes
	 * @return the first length characters of the text as bytes, filled up with zeros
	 */
	public static byte[] stringToBytes(String value, int length) {
		return stringToBytes(value, 0, length);
	}

	/**
	 * @param value
	 *            the text
	 * @param offset
	 *            the first character
	 * @param length
	 *            the number of bytes
	 * @return the characters offset to offset + length of the text as bytes, filled up with zeros
	 */
	public static byte[] stringToBytes(String value, int offset, int length) {
		byte[] result = new byte[length];
		for (int i = 0; i < length && offset + i < value.length(); i++) {
			result[i] = (byte) value.charAt(offset + i);
		}
		return result;
	}

	/**
	 * @param value
	 *            the value
	 * @return one byte, 1 for true, 0 for false
	 */
	public static byte[] booleanToBytes(Boolean value) {
		return new byte[] { (byte) (value.booleanValue() ? 1 : 0) };
	}

	/**
	 * @param value
	 *            the value, 0..255
	 * @return the value as one byte, the size of the property values it is written to
	 */
	public static byte[] intToBytes(Integer value) {
		return new byte[] { (byte) value.intValue() };
	}
}
