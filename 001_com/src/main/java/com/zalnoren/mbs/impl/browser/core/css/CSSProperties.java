package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.utils.IntVector;

/**
 * Helper container class for given CSS properties
 */
public class CSSProperties {
	/**
	 * keys[i] and values[i] form one pair. Only the first size slots are in use, so every loop is
	 * bounded by size, not by the array length.
	 */
	private int size = 0; // number of style properties

	/**
	 * A vector containing the keys of the things that are !important.
	 */
	public IntVector important;

	/**
	 * Style numeric keys list
	 */
	public int[] keys;

	/**
	 * Style string values list
	 */
	public String[] values;

	/**
	 * Constructor
	 */
	public CSSProperties() {
		// The arrays are borrowed from PoolManager. Arrays of length 50 are handed back to the
		// pool when append or minimizeCapacity replaces them.
		keys = PoolManager.getCSSPropertiesIntArray();
		values = PoolManager.getCSSPropertiesStringArray();
	}

	/**
	 * Constructor
	 */
	public CSSProperties(int n) {
		// For n <= 0 the arrays stay null. Reads then see size 0, but nothing may be put.
		if (n > 0) {
			keys = new int[n];
			values = new String[n];
		}
	}

	/**
	 * Returns the number of properties
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Adds properties set
	 * 
	 * @param p
	 *            properties to add
	 */
	public void add(CSSProperties p, HTMLDocumentImpl document, boolean inline) {
		int[] k = p.keys;
		String[] v = p.values;
		// Each entry goes through put again, so the colour check, the negative-value filter and
		// shorthand expansion all reapply here.
		for (int i = 0; i < p.size; i++) {
			put(k[i], v[i], document, inline);
		}
	}

	/**
	 * Retrieves a value from css properties list
	 * 
	 * @param k
	 *            property key
	 * @return property value
	 */
	public String get(int k) {
		for (int i = 0; i < size; i++) {
			if (k == keys[i])
				return values[i];
		} // end for(int i=0; i < size(); i++)
		return null;
	} // end get()

	/**
	 * Checks if such style property is set
	 * 
	 * @param k
	 *            style key to search for
	 * @return true if list contains such property and false otherwise
	 */
	public boolean containsKey(int k) {
		for (int i = 0; i < size; i++) {
			if (k == keys[i])
				return true;
		} // end for(int i=0; i < size(); i++)
		return false;
	} // end containsKey()

	/**
	 * Removes property from style properties set
	 * 
	 * @param k
	 *            style key
	 * @return removed style property
	 */
	public String removeKey(int k) {
		for (int i = 0; i < size; i++) {
			if (k == keys[i]) {
				String old = values[i];
				// The search runs without the lock, and only the shift and shrink are
				// synchronized.
				synchronized (this) {
					if (i != size - 1) {
						int l = size - 1 - i;
						System.arraycopy(keys, i + 1, keys, i, l);
						System.arraycopy(values, i + 1, values, i, l);
					} // end if(i != size - 1)

					size--;

					// Clears the freed last slot so the removed value is no longer referenced.
					keys[size] = 0;
					values[size] = null;
				}
				return old;
			} // end if(k == keys[i])
		} // end for(int i=0; i < size(); i++)
		return null;
	}

	/**
	 * index is expected to come from indexOf. The value is replaced only if that slot still holds
	 * k, otherwise nothing happens. -1 appends without any of put's checks.
	 */
	public void putAt(int index, int k, String v) {
		if (index != -1) {
			if (k == keys[index])
				values[index] = v;
		} else
			append(k, v);
	} // end putAt()

	public int indexOf(int k) {
		for (int i = 0; i < size; i++) {
			if (k == keys[i])
				return i;
		} // end for(int i=0; i < size(); i++)
		return -1;
	} // end indexOf()

	/**
	 * Inserts property into style properties list
	 * 
	 * @param k
	 *            style key to insert
	 * @param v
	 *            value of the style
	 * @return old property set
	 */
	public String put(int k, String v, HTMLDocumentImpl document, boolean inline) {
		// Interned so that equal values share one String instance.
		if (v != null)
			v = v.intern();

		// an invalid color removes the property
		if ((k == 18201026 || k == 18258370)
				&& BrowserUtils.getColor(v) == null) {
			return removeKey(k);
		}

		int index = indexOf(k);
		String old = null;
		if (index != -1) {
			old = values[index];
			// Outside inline styles, values for this key accumulate: "underline" followed by
			// "line-through" becomes "underline line-through". Inline styles replace the value.
			if (k == 13717092 && !inline)
				values[index] = values[index] + " " + v;
			else {
				// negative or empty values are ignored for these keys
				switch (k) {
				// Empty values and values starting with '-' are ignored, so "-5px" keeps the old
				// value. v must not be null here.
				case 13373024:
				case 16158304:
					if (v.length() != 0 && v.charAt(0) != '-')
						values[index] = v;
					break;
				case 20122752:
				case 20122880:
					if (v.length() != 0 && v.charAt(0) != '-')
						values[index] = v;
					break;
				default:
					values[index] = v;
				}
			}

		} else {
		switch (k) {
		case 13373024:
		case 16158304:
			if (v.length() != 0 && v.charAt(0) != '-')
				append(k, v);
			break;
		case 20122752:
		case 20122880:
			if (v.length() != 0 && v.charAt(0) != '-')
				append(k, v);
			break;
		default:
			append(k, v);
		}
		} // end if(index != -1)

		// parse of shorthand properties, for a new key and an updated one alike
		switch (k) {

		// The raw shorthand value stays in the table next to the keys the parser adds through this
		// same object.
		case 3705472:
			ShorthandBackgroundParser.parseShorthandBackground(document, this,
					v, false);
			break;
		case 4626818:
			ShorthandBackgroundParser.parseShorthandBackgroundImage(document,
					this, v, false);
			break;

		case 20363877:
			ShorthandFontParser.parseShorthandFont(this, v);
			break;

		case 25343246:
			ShorthandFontParser.validateFontName(this, v);
			break;

		case 17938561:
			ShorthandParser.parseShorthandBorder(this, v, -1);
			break;
		case 16303726:
			ShorthandParser.parseShorthandBorder(this, v, 0);
			break;
		case 13373038:
			ShorthandParser.parseShorthandBorder(this, v, 1);
			break;
		case 20497550:
			ShorthandParser.parseShorthandBorder(this, v, 2);
			break;
		case 20712654:
			ShorthandParser.parseShorthandBorder(this, v, 3);
			break;
		case 18615662:
			ShorthandParser.parseShorthandBorderColor(this, v);
			break;
		case 4984590:
			ShorthandParser.parseShorthandBorderStyle(this, v);
			break;
		case 8129646:
			ShorthandParser.parseShorthandBorderWidth(this, v);
			break;

		case 13828364:
			ShorthandParser.parseShorthandMargin(this, v);
			break;

		case 6390191:
			ShorthandParser.parseShorthandPadding(this, v);
			break;

		case 4803336:
			ShorthandListParser.parseShorthandList(document, this, v);
			break;
		}

		// A new key returns null even when its value was rejected.
		return old;
	} // end put()

	/**
	 * Replaces the value of an existing property; nothing is added if the
	 * property is not set
	 * 
	 * @param k
	 *            style key to replace
	 * @param v
	 *            value of the style
	 */
	public void replace(int k, String v) {
		if (v != null)
			v = v.intern();
		// An unusable colour keeps the existing value instead of removing it.
		if (k == 18201026 && BrowserUtils.getColor(v) == null) {
			return; // e.g. transparent: keep the existing value
		}

		for (int i = 0; i < size; i++) {
			if (k == keys[i]) {
				values[i] = v;
				return;
			}
		}
	} // end replace()

	/**
	 * Puts css property into list
	 * 
	 * @param k
	 *            property 's key
	 * @param v
	 *            property 's value
	 */
	private synchronized void append(int k, String v) {
		// Capacity doubles, for example from 50 to 100. Only arrays of exactly length 50 go back
		// to the pool.
		if (size == keys.length) {
			int[] temp = new int[Math.max(1, size * 2)];
			System.arraycopy(keys, 0, temp, 0, size);
			if (keys.length == 50)
				PoolManager.recycleCSSPropertiesIntArray(keys);
			keys = temp;
			String[] s = new String[Math.max(1, size * 2)];
			System.arraycopy(values, 0, s, 0, size);
			if (values.length == 50)
				PoolManager.recycleCSSPropertiesStringArray(values);
			values = s;
		}

		keys[size] = k;
		values[size] = v;
		size++;
	}

	/**
	 * String representation
	 */
	public String toString() {
		String res = "{";
		for (int i = 0; i < size; i++) {
			res = res + keys[i] + "(" + ParserConstants.cssGetKeyByValue(keys[i]) + "):"
					+ values[i] + ";";
		}
		res += "}";
		return res;
	} // end toString()

	/**
	 * Adds property to the !important list
	 * 
	 * @param key
	 *            property to add
	 */
	public void addImportant(int key) {
		if (important == null)
			important = new IntVector(1, 1);
		important.add(key);
	}

	/**
	 * Checks if property is with important mark
	 * 
	 * @param k
	 *            property key to test
	 * @return true if property key is marked as important and false otherwise
	 */
	public boolean isImportant(int k) {
		if (important == null)
			return false;
		for (int i = 0; i < important.size(); i++) {
			if (important.get(i) == k)
				return true;
		}
		return false;
	}

	/**
	 * Checks if style object contains at least one !important property
	 * 
	 * @return true if one of the style elements is marked as !important and
	 *         false otherwise
	 */
	public boolean hasImportant() {
		// Becomes true after the first addImportant and never goes back to false.
		return important != null; // there is at least one important element
	}

	/**
	 * Trims both arrays to exactly size, and a later append doubles from that length.
	 */
	public synchronized void minimizeCapacity() {
		int[] temp = new int[size];
		System.arraycopy(keys, 0, temp, 0, size);
		if (keys.length == 50)
			PoolManager.recycleCSSPropertiesIntArray(keys);
		keys = temp;
		String[] s = new String[size];
		System.arraycopy(values, 0, s, 0, size);
		if (values.length == 50)
			PoolManager.recycleCSSPropertiesStringArray(values);
		values = s;
	}
}
