package com.zalnoren.mbs.impl.browser.core.parser;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;

/**
 *
 * <p> Implements the <tt>CharBuffer</tt> object,
 * an ordered collection of characters. Variable length character buffer.
 * Short strings made from the buffer can be cached and interned.
 *
 */
public class CharBuffer {

	/**
	 * Only the first strpos chars are content. Anything beyond that is spare capacity or stale
	 * data.
	 */
	private char[] str;
	private int strpos = 0;

	public CharBuffer() {
		str = new char[128];
		strpos = 0;
	}

	public CharBuffer(char []s) {
		str = new char[s.length];
		System.arraycopy(s, 0, str, 0, s.length);
		strpos = s.length;
	}

	public CharBuffer(String s) {
		str = new char[s.length()];
		s.getChars(0, s.length(), str, 0);
		strpos = s.length();
	}
	
	/**
	 * Append a character cast as a char to this buffer.
	 *
	 * @param c The character to append.
	 */
	public void addString(int c) {
		// Growth is a fixed 128 chars, so appending n single chars copies the array about n/128
		// times.
		if (strpos == str.length)
			expandCapacity(128);
		// The cast keeps only the low 16 bits. For example 0x10041 is stored as 'A' (0x0041).
		str[strpos++] = (char) c;
	}

	/**
	 * Append a Unicode character to this buffer.
	 *
	 * @param c The character to append.
	 */
	public void addString(char c) {
		if (strpos == str.length)
			expandCapacity(128);
		str[strpos++] = c;
	}

	/**
	 * Expands this buffer with increment.
	 *
	 * @param increment the increment to expand the buffer.
	 */
	private void expandCapacity(int increment) {
		char[] temp = new char[str.length + increment];
		System.arraycopy(str, 0, temp, 0, str.length);
		str = temp;
	}

	/**
	 * Append a char array to this buffer.
	 *
	 * @param c The character array to append.
	 */
	public void addString(char[] c) {
		int length = c.length;
		if (strpos + length > str.length)
			expandCapacity(BrowserUtils.max(length, 128));
		for (int i = 0; i < length; i++)
			str[strpos++] = c[i];
	}

	/**
	 * Appends count number of chars from c. <br>
	 * Expand CharBuffer if its not big enough.
	 *
	 * @param c
	 * @param count (number of chars appended)
	 */
	public void addString(char[] c, int count) {
		// count must not exceed c.length, or the copy throws.
		if (strpos + count > str.length)
			expandCapacity(BrowserUtils.max(count, 128));
		for (int i = 0; i < count; i++)
			str[strpos++] = c[i];
	}

	/**
	 * Append the contents of another CharBuffer to this buffer.
	 *
	 * @param c The CharBuffer to append.
	 */
	public void addString(CharBuffer c) {
		// Passes the other buffer's length, not its array length, so spare capacity is not copied.
		addString(c.str, c.length());
	}

	/**
	 * Append a String to this buffer.
	 *
	 * @param c The String to append.
	 */
	public void addString(String c) {
		int length = c.length();
		for (int i = 0; i < length; i++)
			addString(c.charAt(i));
	}

	
	/******* STRING CACHING SYSTEM ************************/
	
	/** Enables string caching. */
	final static boolean enableStringCache = true;
	
	/** Initial capacity of the string cache. */
	final static int MAX_COUNT = 200;
	
	/** The hashtable with tags cache. */
	static HashIntObjNS oldStrings =  new HashIntObjNS(MAX_COUNT, 1.0f);
	
	/** Number of strings added to the cache. */
    static int count = 0;

	/** Clears the string cache. */
	static void clearCache() {
		oldStrings.clear();
	}

	/******** CHAR TO STRING ***********************/
	
	/**
	 * Return a String representing the contents of this buffer.
	 */
	public String getString(boolean loookInCache) {
		// Caching needs the flag and at most 10 chars. The cached string is interned, so repeated
		// short tokens share one String instance.
		if (enableStringCache && (loookInCache && strpos < 11)) {
			int hash = hashCode();
			String ret = (String) oldStrings.get(hash);
			if (ret != null && equals(ret, false))
				return ret;
			String in = new String(str, 0, strpos).intern();
			oldStrings.put(hash, in);
			count++;
			return in;
		} else
			return new String(str, 0, strpos);
	}

	/****** EQUALITIES ********************************************/
	
	/**
	 * Returns <tt>true</tt> if and only if this strings
	 * represents the same sequence of characters as the specified String.
	 *
	 * @param anObject  The object whose contents are to be compared.
	 * @return <tt>true</tt> If the two CharBuffer represent the same
	 *     sequence of characters.
	 */
	public boolean equals(Object anObject) {

		if (this == anObject)
			return true;
			
		if (anObject instanceof CharBuffer) {
			CharBuffer b = (CharBuffer) anObject;
			int len = strpos;
			if (len == b.strpos) {
				// Only the valid chars are compared; spare capacity is ignored.
				for (int i = 0; len-- != 0; i++) {
					if (str[i] != b.str[i])
						return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares this buffer with the given string, optionally ignoring
	 * the case of ASCII letters.
	 * @param s
	 * @param excludeCase
	 * @return <tt>true<tt> if equals
	 */
	public boolean equals(String s, boolean excludeCase) {

		int len = strpos;
		if (len == s.length()) {
			int i = 0;
			for (; len-- != 0; i++) {
				int cc = s.charAt(i);
				int cc2 = str[i];
				if (excludeCase) {
					// Only ASCII a-z is folded to upper case. Other letters, for example 'é' and
					// 'É', must match exactly.
					cc = (cc >= 'a' && cc <= 'z') ? ('A' + cc - 'a') : cc;
					cc2 = (cc2 >= 'a' && cc2 <= 'z') ? ('A' + cc2 - 'a') : cc2;
				}
				if (cc2 != cc) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * It performs <tt>equals<tt>s for the specified string and this looking
	 * after the specified position - in  pos.
	 * @param pos of first element in the current string for <tt>equals<tt>s
	 * @param anObject  The object whose contents are to be compared.
	 * @return <tt>true</tt> If the two CharBuffer represent the same sequence of characters.
	 */
	public boolean equalsAfterChar(int pos, Object anObject) {

		if (this == anObject) {
			return true;
		}

		if (anObject instanceof CharBuffer) {
			CharBuffer b = (CharBuffer) anObject;
			int len = strpos;
			// pos chars are skipped at the start of this buffer. For example "/table" with pos 1
			// equals "table".
			if (len - pos == b.strpos) {
				int i = 0;
				for (; len-- != pos; i++)
					if (str[i + pos] != b.str[i]) {
						return false;
					}
				return true;
			}
		}

		return false;
	}

	/**
	 * It performs <tt>equals<tt>s for the specified string and this looking
	 * after the specified position - in  pos.
	 * @param pos
	 * @param s
	 * @return <tt>true</tt> If the the parameters represents the same
	 * 			sequence of characters.
	 */
	public boolean equalsAfterChar(int pos, String s) {

		int len = strpos;
		if (len - pos == s.length()) {
			int i = 0;
			for (; len-- != pos; i++) {
				if (str[i + pos] != s.charAt(i)) {
					return false;
				}
			}
			return true;
		}

		return false;
	}
	
	/**
	 * Returns <tt>true</tt> if this buffer starts with the
	 * contents of the specified CharBuffer.
	 *
	 * @param anotherString  The prefix to be compared.
	 * @return <tt>true</tt> if the character sequence represented by the
	 *     argument is a prefix of this CharBuffer; <tt>false</tt> otherwise.
	 */
	public boolean startsWith(Object anotherString) {
		if (anotherString instanceof CharBuffer) {
			CharBuffer b = (CharBuffer)anotherString;
			if (strpos >= b.strpos) {
				int len = b.strpos;
				for (int i=0; len-- != 0; i++) {
					if (str[i] != b.str[i]) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns <tt>true</tt> if this buffer ends with the
	 * contents of the specified CharBuffer.
	 *
	 * @param anotherString  The suffix to be compared.
	 * @return <tt>true</tt> if the character sequence represented by the
	 *     argument is a suffix of this CharBuffer; <tt>false</tt> otherwise.
	 */
	public boolean endsWith(Object anotherString) {

		if (anotherString instanceof CharBuffer) {
			CharBuffer b = (CharBuffer)anotherString;
			if (strpos >= b.strpos) {
				int len = b.strpos;
				for (int i=0; len-- != 0; i++) {
					// Compares from the last character backwards over the length of the suffix.
					if (str[strpos - i - 1] != b.str[b.strpos - i - 1]) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the first <tt>startIndex</tt> characters from this buffer.
	 *
	 * @param startIndex index of the first character to keep.
	 */
	public void subString(int startIndex) {
		// startIndex must lie between 0 and strpos. For example "abcdef" with subString(2) leaves
		// "cdef". arraycopy handles the overlapping copy within the same array.
		int newlen = strpos - startIndex;
		System.arraycopy(str, startIndex, str, 0, newlen);
		strpos = newlen;
	}
	
	/**
	 * Returns a new char array with the contents of this CharBuffer.
	 *
	 * @return the characters of this buffer.
	 */
	public char[] getChars() {
		char[] dst = new char[strpos];
		System.arraycopy(str, 0, dst, 0, strpos);
		return dst;
	}

	/**
	 * Clears current content of the buffer by resetting
	 * the counter to 0, the buffer may be re-used later.
	 */
	public void resetStrBuffer() {
		// The capacity and old chars are kept, so refilling needs no new allocation.
		strpos = 0;
	}

	/**
	 * Returns the length of this buffer.
	 *
	 * @return The length of this buffer in chars.
	 */
	public int length() {
		return strpos;
	}

	int strIndexOf(char ch) {
		for (int i = 0; i < strpos; i++)
			if (str[i] == ch)
				return i;
		return -1;
	}

	public boolean isEndTag() {
		return strpos > 0 && str[0] == '/';
	}

	public boolean isFirstChar(char firstChar) {
		return strpos > 0 && str[0] == firstChar;
	}

	public boolean isEmpty() {
		return strpos == 0;
	}
	
	/**
	 * @return <tt>true</tt> When only spaces.
	 */
	public boolean isSpaces() {
		for (int i = 0; i < strpos; i++) {
			if (str[i] != ' ') {
				return false;
			}
		}
		return true;
	}


	/**
	 * Removes specified number of chars from the end of the buffer.
	 * @param numberOfRemovedsChars
	 */
	public void removeLastChars(int numberOfRemovedsChars) {
		// Clamped at 0, so removing more chars than are present leaves an empty buffer.
		strpos-=numberOfRemovedsChars;
		if (strpos < 0) {
			strpos = 0;
		}
	}

	public char charAt(int index) {
		// Negative indexes, or indexes at or beyond the length, return '*' instead of throwing.
		if (index >= strpos || index < 0) {
			return '*';
		}
		return str[index];
	}
	
	/**
	 * Uses the same formula as String.hashCode over the valid chars, so equal buffers hash alike.
	 * For example "ab" gives 97*31+98 = 3105.
	 */
	public int hashCode() {
		int hash = 0;
		for (int k = 0; k < strpos; k++)
			hash = hash * 31 + str[k];
		return hash;
	}
	
	public String toString() {
		// Always bypasses the string cache.
		return getString(false);
	}
}
