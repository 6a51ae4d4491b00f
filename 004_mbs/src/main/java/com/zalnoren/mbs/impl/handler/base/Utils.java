package com.zalnoren.mbs.impl.handler.base;

public class Utils {


	/**
	 * Decodes only &amp;, &quot;, &lt; and &gt;. Text without '&' is returned unchanged.
	 */
	public static String convertString (String data) {
		if (data.indexOf('&') != -1) { // there are some escape symbols in a string
			data = convStr (data, "&quot;", '\"');
			data = convStr (data, "&lt;", '<');
			data = convStr (data, "&gt;", '>');
			data = convStr (data, "&amp;", '&');
		}
		return data;
	}

	/**
	 * Null is returned as null. It also decodes &nbsp; and the guillemet entities, and removes
	 * each &#xD; and &#xA; together with the whitespace on both sides, so "a &#xA; b" gives "ab".
	 * The result is interned.
	 */
	public static String convertStringFully(String data) {
		if (data == null) { // avoid complications for getting non-specified params
			return data;
		}
		if (data.indexOf('&') != -1) { // there are some escape symbols in a string
			data = convStr (data, "&nbsp;", ' ');
			data = convStr (data, "&laquo;", '\u00AB');
			data = convStr (data, "&raquo;", '\u00BB');

			int idx;
			while ( (idx=data.indexOf ("&#xD;")) != -1 )
				data = data.substring (0,idx).trim ( ) + data.substring (idx+5).trim ( );

			while ( (idx=data.indexOf ("&#xA;")) != -1 )
				data = data.substring (0,idx).trim ( ) + data.substring (idx+5).trim ( );
		}
		data = convertString(data);

		return data.intern();
	}

	/**
	 * Recurses once per occurrence and returns s itself when there is none.
	 */
	private static String convStr (String s, String simbol, char substitution) {
		String temp = s;
		int i = temp.indexOf (simbol);
		if (i == -1) {
			return s;
		}
		StringBuffer sb = new StringBuffer().append (s.substring (0, i)).append (substitution);
		sb.append (convStr (s.substring (i + simbol.length()), simbol, substitution));
		return sb.toString().intern();
	}

}
