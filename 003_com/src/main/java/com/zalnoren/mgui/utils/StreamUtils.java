package com.zalnoren.mgui.utils;

import com.zalnoren.mgui.text.CharBuffer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipFile;

/**
 * Utility class that handles stream operations on sequence of bytes.
 * 
 */
public class StreamUtils {
	
	/**
	 * Read once when the class loads; when true, writeDictionary prints the errors it otherwise
	 * swallows.
	 */
	public final static boolean DEBUG = Boolean.getBoolean("mgui.stream.utils.debug");
	
	/**
	 * Reads two bytes from the input stream
	 * and returns them as a short. The two bytes read
	 * are formatted depending on the boolean argument that specifies in which
	 * order the given argument is written.
	 *
	 * @param source the input stream source
	 * @param bigEndian whether the two bytes are written in big or in little endian
	 * @return read short number.
	 * @throws IOException
	 * @throws EOFException if this stream reaches the end before reading
	 */
	public static final short readShort(InputStream source, boolean bigEndian)
		throws IOException {
		int first = source.read();
		int second = source.read();

		// read() gives -1 at end of stream and 0..255 otherwise, so the OR is negative only if a
		// byte is missing; both reads happen first, so a lone trailing byte is consumed.
		if ((first | second) < 0)
			throw new EOFException();

		// With the flag true the first byte read is the low byte: 0x34, 0x12 gives 0x1234.
		// Otherwise the first byte is the high byte.
		if (bigEndian)
			return (short) ((second << 8) + first);
		// The short cast makes values above 0x7FFF negative: 0xFF, 0xFF gives -1.
		return (short) ((first << 8) + second);
	}

	/**
	 * Writes short to specified output stream. The byte for writing
	 * are formatted depending on the boolean argument that specifies
	 * in which order the given argument is written.
	 *
	 * @param target output stream where the short is written
	 * @param value short value for write
	 * @param bigEndian whether the two bytes are written in big or in little endian
	 * @throws IOException
	 */
	public static final void writeShort(OutputStream target, short value, boolean bigEndian)
		throws IOException {
		// The byte order matches readShort with the same flag, so a write followed by a read with
		// equal flags returns the value.
		if (bigEndian) {
			target.write(value & 0xFF);
			target.write((value >>> 8) & 0xFF);
		} else {
			target.write((value >>> 8) & 0xFF);
			target.write(value & 0xFF);
		}
	}

	/**
	 * Reads four bytes from the input stream and
	 * returns them as an int. The four bytes read
	 * are formatted depending on the boolean argument that specifies in which
	 * order the given argument is written.
	 *
	 * @param source the input stream source
	 * @param bigEndian whether the four bytes are written in big or in little endian
	 * @return the read int number.
	 * @throws IOException
	 * @throws EOFException  if this stream reaches the end before reading
	 */
	public static final int readInt(InputStream source, boolean bigEndian)
		throws IOException {
		int ch1 = source.read();
		int ch2 = source.read();
		int ch3 = source.read();
		int ch4 = source.read();

		if ((ch1 | ch2 | ch3 | ch4)  < 0)
			throw new EOFException();

		// A top byte of 0x80 or more yields a negative int.
		return bigEndian
			? ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0))
			: ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	/**
	 * Writes int to specified output stream. The byte for writing
	 * are formatted depending on the boolean argument that specifies
	 * in which order the given argument is written.
	 *
	 * @param target output stream
	 * @param value int value for write
	 * @param bigEndian whether the four bytes are written in big or in little endian
	 * @throws IOException
	 */
	public static final void writeInt(OutputStream target, int value, boolean bigEndian)
		throws IOException {
		if (bigEndian) {
			target.write(value & 0xFF);
			target.write((value >>> 8) & 0xFF);
			target.write((value >>> 16) & 0xFF);
			target.write((value >>> 24) & 0xFF);
		} else {
			target.write((value >>> 24) & 0xFF);
			target.write((value >>> 16) & 0xFF);
			target.write((value >>> 8) & 0xFF);
			target.write(value & 0xFF);
		}
	}

	/**
	 * Reads eight bytes from the input stream.
	 * The eight bytes read are formatted depending on the boolean argument
	 * that specifies in which order the given argument is written.
	 *
	 * @param source the input stream source
	 * @param bigEndian whether the eight bytes are written in big or in little endian
	 * @return the read long number.
	 * @throws IOException
	 * @throws EOFException if this stream reaches the end before reading
	 */
	public static final long readLong(InputStream source, boolean bigEndian)
		throws IOException {
		int byte0 = source.read();
		int byte1 = source.read();
		int byte2 = source.read();
		int byte3 = source.read();
		int byte4 = source.read();
		int byte5 = source.read();
		int byte6 = source.read();
		int byte7 = source.read();

		if ((byte0 | byte1 | byte2 | byte3 | byte4 | byte5 | byte6 | byte7) < 0)
			throw new EOFException();

		// The upper bytes must be widened to long before shifting, because an int shift count is
		// taken mod 32. The lower three stay below 2^24 as ints, so they add without sign
		// extension.
		return bigEndian
			? ((long)byte7 << 56) + ((long)byte6 << 48) + ((long)byte5 << 40) + ((long)byte4 << 32)
				+ ((long)byte3 << 24) + (byte2 << 16) + (byte1 << 8) + (byte0 << 0)
			: ((long)byte0 << 56) + ((long)byte1 << 48) + ((long)byte2 << 40) + ((long)byte3 << 32)
				+ ((long)byte4 << 24) + (byte5 << 16) + (byte6 << 8) + (byte7 << 0);
	}

	/**
	 * Writes long to specified output stream. The byte for writing
	 * are formatted depending on the boolean argument that specifies
	 * in which order the given argument is written.
	 *
	 * @param target output stream
	 * @param value original value
	 * @param bigEndian whether the eight bytes are written in big or in little endian
	 * @throws IOException
	 */
	public static final void writeLong(OutputStream target, long value, boolean bigEndian)
		throws IOException {
		if (bigEndian) {
			// The mask keeps one byte per write; the order matches readLong with the same flag.
			target.write(((int) value) & 0xFF);
			target.write(((int) (value >>> 8)) & 0xFF);
			target.write(((int) (value >>> 16)) & 0xFF);
			target.write(((int) (value >>> 24)) & 0xFF);
			target.write(((int) (value >>> 32)) & 0xFF);
			target.write(((int) (value >>> 40)) & 0xFF);
			target.write(((int) (value >>> 48)) & 0xFF);
			target.write(((int) (value >>> 56)) & 0xFF);
		} else {
			target.write(((int) (value >>> 56)) & 0xFF);
			target.write(((int) (value >>> 48)) & 0xFF);
			target.write(((int) (value >>> 40)) & 0xFF);
			target.write(((int) (value >>> 32)) & 0xFF);
			target.write(((int) (value >>> 24)) & 0xFF);
			target.write(((int) (value >>> 16)) & 0xFF);
			target.write(((int) (value >>> 8)) & 0xFF);
			target.write(((int) value) & 0xFF);
		}
	}

	/**
	 * Reads a byte of data from this input stream.
	 * This method blocks if no input is yet available.
	 * 
	 * @param input input stream for reading
	 * @return the next byte of data.
	 * @exception IOException if an I/O error occurs.
	 * @throws EOFException if this stream reaches the end before reading
	 */
	public static final int read(InputStream input) throws IOException {
		// Turns the -1 end marker into an exception, so callers never treat it as data.
		int b = input.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	/**
	 * Reads from the input stream a representation
	 * of a Unicode character string encoded in
	 * UTF format;
	 * this string of characters is then returned.
	 * First, two bytes are read and used to
	 * construct a 16-bit integer. This integer value is called the
	 * length of the string in the UTF format.
	 * This many bytes are then read. These bytes are
	 * converted to characters according to
	 * UTF format.
	 *
	 * @param input input stream for reading
	 * @return  a Unicode string.
	 */
	public static final String readUTF(InputStream input) throws IOException {
		// The length prefix is read with the flag false, so high byte first. The mask undoes the
		// sign extension of the short, so lengths up to 65535 are read.
		int utflen = readShort(input, false) & 0xFFFF;

		// Each encoded byte yields at most one char, so utflen chars always suffice.
		char[] chararr = new char[utflen];
		byte[] bytearr = new byte[utflen];

		int c, char2, char3;
		int count = 0;
		int chararr_count = 0;

		readFully(input, bytearr, 0, utflen);

		while (count < utflen) {
			c = bytearr[count] & 0xff;
			// The high nibble selects the sequence length: 0-7 is one byte, 12-13 two, 14 three.
			// Continuation bytes (8-11) and nibble 15 start no character and are rejected.
			switch (c >> 4) {
				case 0 : case 1 : case 2 : case 3 : case 4 : case 5 : case 6 : case 7 :
					/* 0xxxxxxx*/
					count++;
					chararr[chararr_count++] = (char) c;
					break;
				case 12 : case 13 :
					/* 110x xxxx   10xx xxxx*/
					count += 2;
					// The bound is checked before indexing, so a sequence cut off at the end
					// raises the format Error rather than an index exception.
					if (count > utflen)
						throw new Error("Bad UTF format!");
					char2 = bytearr[count-1];
					if ((char2 & 0xC0) != 0x80)
						throw new Error("Bad UTF format!");
					// Example: 0xC3, 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
					chararr[chararr_count++]=(char)(((c & 0x1F) << 6) | (char2 & 0x3F));
					break;
				case 14 :
					/* 1110 xxxx  10xx xxxx  10xx xxxx*/
					count += 3;
					if (count > utflen)
						throw new Error("Bad UTF format!");
					char2 = bytearr[count-2];
					char3 = bytearr[count-1];
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
						throw new Error("Bad UTF format!");
					chararr[chararr_count++]=(char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
					break;
				default:
					/* 10xx xxxx,  1111 xxxx */
					throw new Error("Bad UTF format!");
			}
		}
		// Only the filled part is used; chararr_count is at most utflen.
		return new String(chararr, 0, chararr_count);
	}

	/**
	 * Loops because read may return fewer bytes than asked. It throws EOFException if the stream
	 * ends before length bytes; a length of 0 reads nothing.
	 */
	public static final void readFully(InputStream source, byte[] buffer, int offset, int length)
		throws IOException {
		int read = 0;
		int count = 0;
		while (count < length) {
			read = source.read(buffer, offset + count, length - count);
			if (read < 0)
				throw new EOFException();
			count += read;
		}
	}

	/**
	 * Loops because skip may pass fewer bytes than asked; where it passes none, one byte is read
	 * instead. It throws EOFException if the stream ends before count bytes.
	 */
	public static final void skipFully(InputStream source, long count) throws IOException {
		while (count > 0) {
			long skipped = source.skip(count);
			if (skipped <= 0) {
				if (source.read() < 0)
					throw new EOFException();
				skipped = 1;
			}
			count -= skipped;
		}
	}

	/**
	 * Returns null for a null input or an IOException on the first read. A later failure of any
	 * kind, or a read of 0, ends the data and keeps what was read. The stream is not closed here.
	 */
	public static final byte[] readData(InputStream input)
	{
		if (input == null)
			return null;
		byte[] bfr = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int cb_bfr = 1024;
		int rd = 0;
		bfr = new byte[cb_bfr];

		try {
			rd = input.read(bfr);

			while (rd > 0) {
				baos.write(bfr, 0, rd);
				try {
					rd = input.read(bfr);
				} catch (Exception ex) {
					rd = -1;
				}
			}
		} catch (IOException ex) {
			return null;
		}
		return baos.toByteArray();
	}

	/**
	 * Transforms source array with elements given as bit values
	 * @param source source array of bits
	 * @param initLength original length of source elements
	 * @return transformed byte array
	 */
	public static final byte[] expandByteArray(byte[] source, byte initLength)
	{
		// Only element widths 1, 2, 4 and 8 are accepted; any other width, or an empty or null
		// source, gives null.
		if (source == null || source.length == 0 ||
			(initLength != 1 && initLength != 2 && initLength != 4 && initLength != 8))
			return null;
		int l = source.length;
		// Each source byte yields 8/initLength elements: 3 bytes at width 4 give 6.
		int nl = l*8/initLength;
		byte[] result = new byte[nl];
		int index = 0;

		switch(initLength) {
			case 1: {
				// The least significant bit comes first: 0x05 gives 1,0,1,0,0,0,0,0.
				for (int i = 0; i<l; i++) {
					byte value = source[i];
					result[index++] = (byte) ((value & 1) == 0 ? 0 : 1);
					result[index++] = (byte) ((value & 2) == 0 ? 0 : 1);
					result[index++] = (byte) ((value & 4) == 0 ? 0 : 1);
					result[index++] = (byte) ((value & 8) == 0 ? 0 : 1);
					result[index++] = (byte) ((value & 16) == 0 ? 0 : 1);
					result[index++] = (byte) ((value & 32) == 0 ? 0 : 1);
					result[index++] = (byte) ((value & 64) == 0 ? 0 : 1);
					result[index++] = (byte) ((value & 128) == 0 ? 0 : 1);
				}
				break;
			}
			case 2: {
				for (int i = 0; i<l; i++) {
					byte value = source[i];
					result[index++] = (byte) (value & 3);
					result[index++] = (byte) (value >> 2 & 3);
					result[index++] = (byte) (value >> 4 & 3);
					result[index++] = (byte) (value >> 6 & 3);
				}
				break;
			}
			case 4: {
				for (int i = 0; i<l; i++) {
					byte value = source[i];
					// The low nibble comes first. The mask undoes the sign extension of >>: 0xA3
					// gives 3, then 10.
					result[index++] = (byte) (value & 15);
					result[index++] = (byte) (value >> 4 & 15);
				}
				break;
			}
			default: {
				// At width 8, nl equals l, so this is a plain copy.
				System.arraycopy(source, 0, result, 0, nl);
			}
		}
		return result;
	}

	/**
	 * Transforms source array with elements given as bit values
	 * @param source array of bits
	 * @param length original length of array elements
	 */
	public static final void expandInByteArray(byte[] source, int length, byte initLength)
	{
		// Expands in place. Width 8 is a no-op, and the packed data must fit: length*initLength <=
		// source.length.
		if (initLength == 8 || source == null || source.length == 0 || length < 1 ||
			length*initLength > source.length ||
			(initLength != 1 && initLength != 2 && initLength != 4))
			return;
		int nl = source.length;
		int l = length;

		// Writing starts near the end and moves backward, so the packed bytes at the front are
		// read before being overwritten. For a 16- or 20-byte array the start index is 15.
		int index = nl % 8;
		index = nl-1-index;

		switch(initLength) {
			case 1: {
				for (int i = l-1; i>=0; i--) {
					byte value = source[i];
					source[index] = (byte) ((value & 128) == 0 ? 0 : 1);
					source[index-1] = (byte) ((value & 64) == 0 ? 0 : 1);
					source[index-2] = (byte) ((value & 32) == 0 ? 0 : 1);
					source[index-3] = (byte) ((value & 16) == 0 ? 0 : 1);
					source[index-4] = (byte) ((value & 8) == 0 ? 0 : 1);
					source[index-5] = (byte) ((value & 4) == 0 ? 0 : 1);
					source[index-6] = (byte) ((value & 2) == 0 ? 0 : 1);
					source[index-7] = (byte) ((value & 1) == 0 ? 0 : 1);
					index -= 8;
				}
				break;
			}
			case 2: {
				for (int i = l-1; i>=0; i--) {
					byte value = source[i];
					source[index] = (byte) (value >> 6 & 3);
					source[index-1] = (byte) (value >> 4 & 3);
					source[index-2] = (byte) (value >> 2 & 3);
					source[index-3] = (byte) (value & 3);
					index -= 4;
				}
				break;
			}
			case 4: {
				for (int i = l-1; i>=0; i--) {
					byte value = source[i];
					source[index] = (byte) (value >> 4 & 15);
					source[index-1] = (byte) (value & 15);
					index -= 2;
				}
				break;
			}
			default: {
			}
		}
	}

	/**
	 * Transforms source array with elements given as bit values
	 * @param source source array of bits
	 * @param resultLength results bit length
	 */
	public static final byte[] compressByteArray(byte[] source, byte resultLength)
	{
		if (source == null || source.length == 0 ||
			(resultLength != 1 && resultLength != 2 && resultLength != 4 && resultLength != 8))
			return null;
		// Integer division drops trailing elements that do not fill a byte: 16 elements at width 1
		// give 2 bytes, and 17 also give 2.
		int l = source.length*resultLength/8;
		byte[] result = new byte[l];
		int index = 0;

		switch(resultLength) {
			case 1: {
				for (int i = 0; i<l; i++) {
					// The first element becomes bit 0, mirroring expandByteArray at width 1; any
					// nonzero element counts as a set bit.
					result[i] =  (byte) ((source[index++] == 0 ? 0 : 1) |
										(source[index++] == 0 ? 0 : 2) |
									    (source[index++] == 0 ? 0 : 4) |
									    (source[index++] == 0 ? 0 : 8) |
									    (source[index++] == 0 ? 0 : 16) |
									    (source[index++] == 0 ? 0 : 32) |
									    (source[index++] == 0 ? 0 : 64) |
									    (source[index++] == 0 ? 0 : 128));
				}
				break;
			}
			case 2: {
				for (int i = 0; i<l; i++) {
					result[i] =  (byte) ((source[index++] & 3) |
										((source[index++] & 3) << 2) |
									    ((source[index++] & 3) << 4) |
									    ((source[index++] & 3) << 6));
				}
				break;
			}
			case 4: {
				for (int i = 0; i<l; i++) {
					result[i] =  (byte) ((source[index++] & 15) |
										((source[index++] & 15) << 4));
				}
				break;
			}
			default: {
				System.arraycopy(source, 0, result, 0, l);
			}
		}
		return result;
	}

	/**
	 * Tries to close the specified stream.
	 * This is convenient for situation where
	 * one have to close some streams on the
	 * finally block.
	 */
	public static void closeStream(InputStream stream) {
		if (stream != null) {
			try {
				// Null is ignored and every Throwable is swallowed, so this can sit in a finally
				// block without masking the original exception.
				stream.close();
			} catch (Throwable ignore) {}
		}
	}

	/**
	 * Tries to close the specified stream.
	 * This is convenient for situation where
	 * one have to close some streams on the
	 * finally block.
	 */
	public static void closeStream(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable ignore) {}
		}
	}

	/**
	 * Returns the manifest headers as simple
	 * Properties, or null if they cannot be read.
	 */
	public static Properties getManifestHeaders(ZipFile jar) {
		InputStream input = null;
	    try {
	        // A missing entry makes getEntry return null and getInputStream throw, which is
	        // ignored. The lower-case lookup replaces input only if it succeeds.
	        input = jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF"));
	    } catch (Throwable ignore) {}
	    
	    try {
	        input = jar.getInputStream(jar.getEntry("meta-inf/Manifest.mf"));
	    } catch (Throwable ignore) {}
		
		// If both lookups fail, input is null; readDictionary then throws and getProperties
		// returns null.
		try {
			return getProperties(input);
		} finally {
			closeStream(input);
		}
	}
	
    /**
     * Manifest specific checks;
     * 
     */
    private static String checkLine(CharBuffer line, String name, CharBuffer buf) {
		// A blank line keeps the current name, so a later indented line still continues it.
		if (line.toString().trim().length() == 0) {
			line.setLength(0);
			return name;
		}
		// A line starting with a space continues the previous header. It is dropped when no header
		// is open.
		if (line.charAt(0) == ' ') {
			// continue previous line
			if (name == null) {
				line.setLength(0);
				return null;
			}
			buf.append(line.substring(1).trim());
		} else {
			int idx = line.indexOf(':');
			// A line with no colon, or one ending in a colon, is discarded and closes the open
			// header. "Key: " with a trailing space is kept with an empty value.
			if (idx == -1 || idx == line.length() - 1) {
				line.setLength(0);
				return null;
			}
			// The split is at the first colon, so values may contain colons.
			name = line.substring(0, idx).trim();
			buf.setLength(0);
			buf.append(line.substring(idx + 1).trim());
		}
		return name;
    }
	
    /**
     * Creates new instance of Properties
     * and safely load properties to it.
     * Catches all possible exceptions while
     * loading the properties and returns null on failure.
     */
    public static Properties getProperties(InputStream input) {
        try {
            return (Properties) readDictionary(new Properties(), input);
        } catch (Throwable e) {
            return null;
        }        
    }
    
    /**
     * Reads manifest style "name: value" lines from the stream
     * into the given dictionary, or into a new one if it is null.
     */
    public static Dictionary readDictionary(Dictionary dict, InputStream input) 
    	throws IOException {
		// With a Properties passed in, entries are added to it and the same object is returned.
		Dictionary result = (dict == null) ? new Hashtable() : dict;
		
		CharBuffer buf = new CharBuffer(80);
		byte[] bytes = new byte[512];
		String name = null;

		int block = 0;
		int pos = 0;
		int start = 0;
		boolean cr = false;
		CharBuffer line = new CharBuffer(31);
		// Bytes become text in the platform default charset, 512 bytes at a time.
		while ((block = input.read(bytes, 0, bytes.length)) != -1) {
			if (block > 0 && bytes[0] != '\n') cr = false;
			while(true) {
			    // At the end of a block, the unfinished line is kept in line and continued with
			    // the next block.
			    if (pos == block) {
			        if (pos != start)
			        	line.append(new String(bytes, start, pos-start));
			        start = 0;
			        pos = 0;
			        break;
			    } else if (bytes[pos] == '\n') {
			        // cr marks a '\r' that ended the previous block; a '\n' opening this block
			        // belongs to the same line break and is skipped.
			        if (cr) {
			            start = ++pos;
			            cr = false;
			        } else {
						line.append(new String(bytes, start, pos-start));
			            
						// The entry is re-put after every line, so each continuation overwrites it
						// with the longer value. A repeated name keeps the last value.
						if ((name = checkLine(line, name, buf)) != null) {
							result.put(name, buf.toString());
							line.setLength(0);
						}
						
						start = ++pos;
			        }
			    } else if (bytes[pos] == '\r') {
			    	// A '\r' ends a line by itself or as part of "\r\n"; the '\n' is skipped just
			    	// below or, across blocks, through cr.
			    	line.append(new String(bytes, start, pos-start));
			        
					if ((name = checkLine(line, name, buf)) != null) {
						result.put(name, buf.toString());
						line.setLength(0);
					}

			        ++pos;
			        if (pos == block) {
			            cr = true;
			            start = 0;
			            pos = 0;
			            break;
			        } else {
				        if (bytes[pos] == '\n') {
			            	start = ++pos;
				        } else {
				        	start = pos;
				        }
			        }
			    } else
			        ++pos;
			}
		}
		
		// A last line without a line terminator is processed here.
		if ((name = checkLine(line, name, buf)) != null) {
			result.put(name, buf.toString());
			line.setLength(0);
		}
		
		return result;
    }

    /**
     * Writes a Dictionary
     * 
     * @param dict dictionary
     * @param output stream
     */
    public static void writeDictionary(Dictionary dict, OutputStream output) {
    	// Uses the platform default charset. The writer is flushed but not closed, so the caller
    	// still owns output.
    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
        
    	try {
    		Enumeration keys = dict.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                Object val = dict.get(key);
                // A non-String value throws ClassCastException, which stops writing and is
                // swallowed. An empty value is written as "key:", which readDictionary skips.
                String value = val == null ? "" : (String) val;
                writer.write(key);
                writer.write(':');
                writer.write(value);
                writer.write('\n');
            }
    	} catch (Throwable th) {
    		if (DEBUG) th.printStackTrace();
    	} finally {
			try {
				writer.flush();
			} catch (Throwable th) {
				if (DEBUG) th.printStackTrace();
			}
    	}
    }
    
    /**
     * Copies the source stream content to the output stream
     * and closes both. On error each stream is closed only
     * if requested.
     */
    public static void copyStream(InputStream source, boolean close, OutputStream out, boolean closeOutput) throws IOException {
        // On success both streams are always closed, whatever the flags; the flags apply only when
        // an IOException is rethrown.
        byte[] buf = new byte[1024];
        int bulkReadCount = 0;
        
        try {
            do {
                bulkReadCount = source.read(buf);
                if (bulkReadCount != -1) {
                    out.write(buf, 0, bulkReadCount);
                }
            } while (bulkReadCount != -1);
            
            source.close();
            out.close();
        } catch (IOException e) {
            if (close)
            	closeStream(source);
            if (closeOutput)
            	closeStream(out);
            throw e;
        }
    }

    /**
     * Recursively removes the directory contents
     */
    public static void removeContents(File file, boolean removeAll) 
    	throws IOException {
        // Entries inside a directory are always removed, since the recursion passes true;
        // removeAll only decides whether the top directory goes too. Failed deletes are ignored.
        if (file == null || !file.exists())
        	return;
        
        if (file.isFile()) {
            file.delete();
        } else {
            // list() gives null when the path cannot be listed; the directory is then left as is.
            String[] files = file.list();
            if (files != null) {
                int length = files.length;
                if (length > 0) {
                    StringBuffer buff = new StringBuffer(file.getPath() + File.separator);
                	for (int i = 0; i < length; i++) {
                        removeContents(new File(buff + files[i]), true);
                    }
                }
            }
            if (removeAll)
                file.delete();
        }
    }
}
