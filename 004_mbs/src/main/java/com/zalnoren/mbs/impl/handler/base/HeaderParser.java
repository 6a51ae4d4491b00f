/*
 * Splits a header value such as a Keep-Alive header into at most ten key/value pairs held in tab,
 * with keys lowercased and quoted values allowed to hold spaces and commas. getInstance takes a
 * parser from a small static pool or makes a new one, then fills and parses it at once. Callers
 * read pairs by index or by key, then hand the parser to returnInstance, which clears it.
 */
package com.zalnoren.mbs.impl.handler.base;

public class HeaderParser {
    String raw;

    /**
     * Row i holds the key at [0] and the value at [1]; rows fill from 0 with no gaps, so the first
     * null key marks the end. "timeout=15, max=100" gives {timeout,15} and {max,100}.
     */
    String[][] tab;

    private static HeaderParser[] hParsers = new HeaderParser[10];

    private static int cur = 0;

    private static final int POOL_SIZE = 3;

    public static synchronized HeaderParser getInstance(String raw) {
	HeaderParser hp = null;
	if (cur < POOL_SIZE) {
	    hp = hParsers[cur++];
	    if (hp == null)
		hp = new HeaderParser();
	} else {
	    // Once all three pool slots are out, each call makes a new parser and cur stays at 3.
	    hp = new HeaderParser();
	}
	hp.raw = raw;
	hp.parse();
	return hp;
    }

    public static synchronized void returnInstance(HeaderParser hp) {
	// Stores only while cur is 1 to 3: the given parser, whichever it is, goes into the top
	// handed-out slot and cur drops by one.
	if (cur > 0 && cur <= POOL_SIZE) {
	    hp.clear();
	    hParsers[--cur] = hp;
	}
    }

    private void clear() {
	raw = null;
	for (int i = 0; i < tab.length; i++) {
	    for (int j = 0; j < tab[i].length; j++) {
		tab[i][j] = null;
	    }
	}
    }

    private HeaderParser() {
	tab = new String[10][2];
    }

    private void parse() {
	if (raw != null) {
	    raw = raw.trim();
	    char[] ca = raw.toCharArray();
	    int beg = 0,
		    end = 0,
		    i = 0;
	    boolean inKey = true;
	    boolean inQuote = false;
	    int len = ca.length;
	    while (end < len && i < tab.length) {
		char c = ca[end];

		// An unquoted '=' ends the key: for "max=5" the key "max" is stored and the value starts
		// after the '='.
		if (c == '=' && !inQuote) {
		    tab[i][0] =
			    new String(ca, beg, end - beg).toLowerCase().intern();
		    inKey = false;
		    end++;
		    beg = end;
		} else if (c == '"') {
		    if (inQuote) {
			// The closing quote stores the value without its quotes, then skips following spaces
			// and commas so the next key starts at its first letter.
			tab[i++][1] = new String(ca, beg, end - beg).intern();
			inQuote = false;
			do {
			    end++;
			} while (end < len && (ca[end] == ' ' || ca[end] == ','));
			inKey = true;
			beg = end;
		    } else {
			inQuote = true;
			end++;
			beg = end;
		    }
		} else if (c == ' ' || c == ',') {
		    // separators inside a quoted value belong to the value
		    if (inQuote)
			end++;
		    else {
			// A separator outside quotes ends either a bare key, which is stored with no value, or
			// an unquoted value; either way the row is done and i moves on.
			if (inKey) {
			    tab[i++][0] =
				    new String(ca, beg, end - beg).toLowerCase().intern();
			} else {
			    tab[i++][1] = new String(ca, beg, end - beg).intern();
			}
			while (end < len && (ca[end] == ' ' || ca[end] == ',')) {
			    end++;
			}
			inKey = true;
			beg = end;
		    }
		} else
		    end++;
	    } // while

	    // The last pair is still unstored unless it ended in a quote or separator; end now points
	    // at the final character.
	    end--; // index of the last character

	    if (i < tab.length && end > beg) {
		if (!inKey) {
		    if (ca[end] == '"') {
			tab[i++][1] = new String(ca, beg, end - beg).intern();
		    } else {
			tab[i++][1] =
				new String(ca, beg, end - beg + 1).intern();
		    }
		} else {
		    // Its value stays null and i is not advanced.
		    tab[i][0] =
			    new String(ca, beg, end - beg + 1).toLowerCase().intern(); // last single token
		}

	    } else if (i < tab.length && end == beg) {
		if (!inKey) {
		    if (ca[end] == '"') {
			tab[i++][1] = String.valueOf(ca[end - 1]).intern();
		    } else {
			tab[i++][1] = String.valueOf(ca[end]).intern();
		    }
		} else {
		    tab[i][0] =
			    String.valueOf(ca[end]).toLowerCase().intern(); // last single token
		}
	    }
	} // if (raw ...)
    }

    /**
     * Returns a parameter's value from the text after its '=', e.g. the charset of a content type:
     * the text up to any ';', trimmed and unquoted. "\"UTF-8\"; q=1" gives "UTF-8".
     */
    public static String parameterValue(String rest) {
	int end = rest.indexOf(';');
	if (end != -1)
	    rest = rest.substring(0, end);
	rest = rest.trim();
	if (rest.length() >= 2 && rest.startsWith("\"") && rest.endsWith("\""))
	    rest = rest.substring(1, rest.length() - 1);
	return rest;
    }

    public String findKey(int i) {
	if (i < 0 || i >= 10)
	    return null;
	return tab[i][0];
    }

    public String findValue(int i) {
	if (i < 0 || i >= 10)
	    return null;
	return tab[i][1];
    }

    public String findValue(String key) {
	return findValue(key, null);
    }

    /**
     * Keys are compared lowercased to match how parse stores them; a key found with no value
     * returns null, not Default.
     */
    public String findValue(String k, String Default) {
	if (k == null)
	    return Default;
	k = k.toLowerCase();
	for (int i = 0; i < 10; i++) {
	    if (tab[i][0] == null)
		return Default;
	    if (k.equals(tab[i][0]))
		return tab[i][1];
	}
	return Default;
    }

    /**
     * Passing Default as the lookup fallback makes a missing key parse back to Default; a null or
     * non-numeric value is caught and also gives Default.
     */
    public int findInt(String k, int Default) {
	try {
	    return Integer.parseInt(findValue(k,
		    String.valueOf(Default).intern()));
	}
	catch (Throwable t) {
	    return Default;
	}
    }
}
