/*
 * Parses one HTTP cookie and stores it in binary form. parseFromString turns a Set-Cookie header
 * value into a Cookie. Its domain and path default to the request URL, and it is rejected when no
 * name is present or its domain does not match the URL's host. An expiry date becomes epoch
 * milliseconds, or 0 when it is absent or unparseable. writeObject and readObject store the fields
 * in a fixed binary order for the cookie file.
 */
package com.zalnoren.mbs.impl.handler.base.cookies;

import com.zalnoren.mbs.impl.handler.base.BrowserExternalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

class Cookie implements BrowserExternalizable {
	String domain;
	String path;
	String name;
	String value;
	boolean secure;
	/**
	 * Time in milliseconds after which this coookie expires
	 */
	long expires;

	/**
	 * Empty instance that readObject fills from the cookie file.
	 */
	Cookie() {
	}

	static Cookie parseFromString(URL url, String s) {
		Cookie cookie = new Cookie(url);
		// Attributes are split on ';' only, and each piece is split at its first '=' when that '='
		// is not the first character.
		StringTokenizer st = new StringTokenizer(s, ";", false);
		while(st.hasMoreTokens()) {
			String value;
			String tok = st.nextToken();
			int eq = tok.indexOf('=');
			if (eq > 0) {
				value = tok.substring(eq + 1);
				tok = tok.substring(0, eq);
			} else {
				value = "";
			}
			tok = tok.trim().intern();
			value = value.trim().intern();

			if (tok.equalsIgnoreCase("domain")) {
				cookie.domain = value;
			} else if (tok.equalsIgnoreCase("path")) {
				cookie.path = value;
			} else if (tok.equalsIgnoreCase("expires")) {
				cookie.expires = parseDate(value);
			} else if (tok.equalsIgnoreCase("secure")) {
				cookie.secure = true;
			} else if (cookie.name == null) {
				cookie.name = tok;
				cookie.value = value;
			}
		}

		// cookie must have a name nad a value
		if (cookie.name == null || cookie.value == null) {
			cookie = null;
		}

		// the cookie domain must match the host that sent it
		if (cookie != null && !domainMatches(url.getHost(), cookie.domain)) {
			cookie = null;
		}

		return cookie;
	}

	private static boolean domainMatches(String host, String domain) {
		if (host == null || domain == null) {
			return false;
		}
		host = host.toLowerCase();
		String d = domain.toLowerCase();
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		if (d.indexOf('.') <= 0) {
			return host.equals(d);
		}
		return host.equals(d) || host.endsWith("." + d);
	}

	//RFC 1123 example :
	//Sun, 06 Nov 1994 08:49:37 GMT
	//RFC 850 example :
	//Sunday, 06-Nov-94 08:49:37 GMT
	//Netscape cookie Example :
	//Wed, 10-Dec-95 04:37:37 GMT
	private static long parseDate(String st) {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss", Locale.UK);
		sdf.setTimeZone(tz);
		try {
			date = sdf.parse(st);
			return (date != null) ? date.getTime() : 0;
		} catch (Exception e) {
		}

		sdf.applyPattern("EEE, dd-MMM-yyyy HH:mm:ss");
		try {
			date = sdf.parse(st);
			return (date != null) ? date.getTime() : 0;
		} catch (Exception e) {
		}

		sdf.applyPattern("EEE, dd MMM yyyy HH:mm:ss");
		try {
			date = sdf.parse(st);
			return (date != null) ? date.getTime() : 0;
		} catch (Exception e) {
		}

		sdf.applyPattern("EEE, dd MMM yy HH:mm:ss");
		try {
			date = sdf.parse(st);
			return (date != null) ? date.getTime() : 0;
		} catch (Exception e) {
		}

		return (date != null) ? date.getTime() : 0;
	}

	/**
	 * Defaults come from the request URL: the domain is its host and the path is its directory, so
	 * file /docs/page.html gives path /docs/.
	 */
	Cookie(URL url) {
		domain = url.getHost();
		path = url.getFile();

		if (!path.endsWith("/")) {
			int idx = path.lastIndexOf('/');
			if (idx >= 0) {
				path = path.substring(0, idx + 1);
			}
		}
		path = path.intern();
	}

	private static TimeZone tz = TimeZone.getTimeZone("GMT");
	/**
	 * readObject must read the fields in this same order, and writeUTF cannot take a null string.
	 */
	public void writeObject(DataOutputStream dos) throws Exception {
            dos.writeLong(expires);
            dos.writeBoolean(secure);
            dos.writeUTF(path);
            dos.writeUTF(domain);
            dos.writeUTF(value);
            dos.writeUTF(name);
	}

	public void readObject(DataInputStream dis) throws Exception {
            expires = dis.readLong();
            secure = dis.readBoolean();
            path = dis.readUTF();
            domain = dis.readUTF();
            value = dis.readUTF();
            name = dis.readUTF();
	}

	public String toString() {
		return "domain = "+ domain + "\tpath = " + path + "\tname = " + name + "\tvalue = " + value + "\texpires = "+new Date(expires).toString()+"\tsecure = "+ secure+"";
	}

    public String getDomain() {
        return domain;
    }

    public long getExpires() {
        return expires;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getValue() {
        return value;
    }
}
