/*
 * Keeps the browser's cookie store, a Vector of Cookie loaded from the configured file when this
 * object is constructed. extractCookies fills it from Set-Cookie response headers and setCookie
 * from a single header value, and getCookies searches it to build a Cookie request header.
 * addCookie is the single insertion path: it replaces the entry with the same domain, path and
 * name, or evicts one entry when the configured maximum is reached. Cookies with an expiry date
 * are written back to the file after an extractCookies call that stored or deleted one, and when
 * removeCookies clears the store. setCookie, getCookies, extractCookies and removeCookies
 * synchronize on this object.
 */
package com.zalnoren.mbs.impl.handler.base.cookies;

import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.handler.CookieSupport;
import com.zalnoren.mbs.impl.handler.base.BrowserExternalizable;
import com.zalnoren.mbs.impl.handler.base.ParseURL;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class CookieSupportImpl implements CookieSupport {

	/**
	 * Debug tracing is switched on by the handler.cookie.debug system property.
	 */
	static private boolean COOKIE_DUMP =  Boolean.getBoolean("handler.cookie.debug");
	private Vector/*<Cookie>*/ cookies;
	/**
	 * addCookie sets this when a stored, replaced or deleted cookie has an expiry date;
	 * extractCookies resets it before reading headers and saves the file only if it was set.
	 */
	private boolean wCookies = false;
	private ConnectionContext context;

	public CookieSupportImpl(ConnectionContext context) {
		this.cookies = new Vector();
		this.context = context;
		// maximum number of stored cookies
		context.getInt(ConnectionContext.COOKIES_MAX_NUMBER);
		// Loading happens during construction, so the context must already supply the cookie file
		// and the maximum count that addCookie checks.
		readCookies();

	}

	private boolean isEnabled() {
		// cookies enabled flag
		return context.getBoolean(ConnectionContext.COOKIES_ENABLE);
	}

	private File getCookieFile() {
		// persistent cookie file
		return context.getFile(ConnectionContext.COOKIES_FILE);
	}

	/**
	 * The file layout is an int count followed by that many Cookie records. Expired records are
	 * dropped while loading, and any failure ends the load silently, keeping the cookies read so
	 * far.
	 */
	private void readCookies() {
		try {
			File f = getCookieFile();
			if (f.exists() == false) {
				if (COOKIE_DUMP) System.out.println("[Cookies] No file "+f.getAbsolutePath());
				return;
			}
			if (COOKIE_DUMP) System.out.println("[Cookies] Loading file "+f.getAbsolutePath());
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			DataInputStream dis = new DataInputStream(is);
			try {
			int cnt = dis.readInt();
			for(int i=0; i<cnt; i++) {
				Cookie c = new Cookie();
				c.readObject(dis);
				if (isExpired(c) == false) {
					if (COOKIE_DUMP) System.out.println("Loaded cookie: "+c);
					addCookie(c);
				} else {
					if (COOKIE_DUMP) System.out.println("Cookie is expired: "+c);
				}
			}
			} finally {
				dis.close();//close also the FileInputStream
			}
		} catch(Exception e) {
		   if (COOKIE_DUMP) e.printStackTrace();
		}
	}

	private void writeCookies() {
		// Only cookies with a future expiry date are saved, so session cookies (expires 0) live
		// only in memory; the file is rewritten from scratch each time.
		if (isEnabled() == false) {
			if (COOKIE_DUMP) System.out.println("Cookies are not saved because are disabled");
			return;
		}
		File f = getCookieFile();
		if (COOKIE_DUMP) System.out.println("[Cookies]Saving file "+f.getAbsolutePath());
		try {
			DataOutputStream dos =
				new DataOutputStream(
					new BufferedOutputStream(
						new FileOutputStream(f)));
			try {
			Vector/*<Cookie>*/ notExpired = new Vector();
			for (int i = 0; i < cookies.size(); i++) {
				Cookie c = ((Cookie)cookies.elementAt(i));
				if (c.expires != 0 && c.expires > System.currentTimeMillis()) {
					notExpired.addElement(c);
					if (COOKIE_DUMP) System.out.println("Save cookie: "+c);
				} else {
					if (COOKIE_DUMP) System.out.println("Cookie is expired: "+c);
				}
			}
			int count = notExpired.size();
			dos.writeInt(count);
			for(int i=0; i<count; i++) {
				((BrowserExternalizable)notExpired.elementAt(i)).writeObject(dos);
			}
			dos.flush();
			} finally {
				dos.close();
			}
		} catch(Exception e) {
		   if (COOKIE_DUMP) e.printStackTrace();
		}
	}

	/**
	 * Parse cookies in Set-Cookie, but only if this feature is enabled by
	 * the  "Cookie" Properties of the Browser.
	 */
	public synchronized void setCookie(URL getUrl, String value) {
		if (!isEnabled()) {
			return;
		}

		String lcValue = value.toLowerCase();

		// Use default domain if required
		if (lcValue.indexOf("domain")==-1) {
			String defaultDomain = getUrl.getHost();
			value += "; domain="+defaultDomain;
		}

		if (lcValue.indexOf("path")==-1) {
			// Use default path if required
			ParseURL pURL = new ParseURL(getUrl.toString());
			String defaultPath = pURL.getPath();
			value += "; path="+defaultPath;
		}

		// Unlike extractCookies, this path never writes the file.
		Cookie newCookie = Cookie.parseFromString(getUrl, value);
		if (newCookie != null) {
			addCookie(newCookie);
		}
	}

	/**
	 * Applies the same matching rule as Cookie.domainMatches, here when selecting cookies for a
	 * request.
	 */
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

	/**
	 * Select cookies for request, but only if this feature is enabled by the
	 * "Cookie" Properties of the browser.
	 */
	public synchronized String getCookies(URL getUrl) {
		if (!isEnabled()) {
			return null;
		}

		ParseURL pURL = new ParseURL(getUrl.toString());
		String host = pURL.getNetLoc();
		String file = pURL.getPath();

		if (host==null || file==null) {
			return null;
		}

		// The port is stripped, so example.com:8080 becomes example.com before it is compared with
		// cookie domains.
		int colonIdx = host.indexOf(':');
		if (colonIdx != -1) {
			host = host.substring(0, colonIdx);
		}

		Vector/*<Cookie>*/ avCookies = new Vector();
        int cnt = cookies.size();
		for(int i=0; i<cnt; i++) {
			Cookie temp = ((Cookie) cookies.elementAt(i));
			// A cookie is sent when it has no expiry or has not yet expired, its domain matches
			// the host, and the request path begins with its path. This is a plain prefix test, so
			// /a also matches /abc. A secure cookie is sent only when the URL uses https.
			if (temp.expires == 0 || temp.expires >= System.currentTimeMillis()) {
				if (domainMatches(host, temp.domain) && file.startsWith(temp.path)
						&& (!temp.secure || "https".equalsIgnoreCase(getUrl.getProtocol()))) {
					avCookies.addElement(temp);
				}
			}
		}

		// null, not an empty string, signals that no cookie applies.
		if (avCookies.size() < 1) {
			return null;
		}

		// Return all cookies for this URL concatenated
		StringBuffer ret = new StringBuffer();
        cnt = avCookies.size();
		// Pairs are joined in storage order, e.g. "a=1; b=2".
		for (int j = 0; j < cnt; j++) {
			Cookie temp = ((Cookie)avCookies.elementAt(j));
			if( j != 0 ){
				ret.append("; ");
			}
			ret.append(temp.name.concat("=").concat(temp.value));
		}

		return ret.toString().intern();
	}

	private void applyCookies(URLConnection con) {
		String ca = getCookies(con.getURL());
		if(ca != null){
			if (COOKIE_DUMP) System.out.println("[Cookies][Apply] : "+ca);
			con.setRequestProperty("Cookie", ca);
		}
	}

	/**
	 * Returns the cookies for the connection's URL.
	 */
	public String getCookies(URLConnection con) {
		String ca = getCookies(con.getURL());
		if (ca != null && COOKIE_DUMP){
			System.out.println("[Cookies][Apply] : "+ca);
		}
		return ca;
	}

	/**
	 * Add the cookie to the cookiestorage
	 */
	private void addCookie(Cookie newCookie) {
		// Check if the cookie is allready exists and replace it
        final int cnt = cookies.size();
		// A match requires exact, case-sensitive equality of domain, path and name. A matching
		// cookie that arrives already expired deletes the stored one, which is how a server
		// removes a cookie.
		for(int i=0; i<cnt; i++) {
			Cookie current = (Cookie) cookies.elementAt(i);
			if (! newCookie.domain.equals(current.domain) ) {
				continue;
			}
			if (! newCookie.path.equals(current.path) ) {
				continue;
			}
			if (! newCookie.name.equals(current.name) ) {
				continue;
			}
			// replace the current cookie with the new one if
			// not expired or remove if expired.
			if (isExpired(newCookie) == false) {
				cookies.setElementAt(newCookie, i);
			} else {
				cookies.removeElementAt(i);
			}
			// if this cookie stay in memory for long time - it must be persistent
			if (newCookie.expires != 0) {
				wCookies = true;
			}
			return;
		}
		// A new cookie first makes room in the store, then is appended only if it is not already
		// expired.
		checkSize(); // if neccessary check and erase in storage
		if (isExpired(newCookie) == false) {
			cookies.addElement(newCookie);
		}
		// if this cookie stay in memory for long time - it must be persistent
		if (newCookie.expires != 0) {
			wCookies = true;
		}
	}

	/**
	 * This function extracts cookie entries from the response
	 * header (sent by the server). If enabled, it parses cookies.
	 * @return true if there are cookies
	 */
	public synchronized boolean extractCookies(URLConnection con) {
		URL conURL = con.getURL();
		if (!isEnabled()) {
			return false;
		}
		boolean setCookie = false;
		// The flag is reset so that only cookies from this response decide whether the file is
		// rewritten.
		wCookies = false;
		// Header indexes start at 1, and the loop stops at the first null key; Set-Cookie values
		// longer than the configured maximum length are ignored.
		String key = con.getHeaderFieldKey(1);
		for (int i = 1; key !=null; i++) {
			String value = con.getHeaderField(i);
			// 1104: maximum length of a cookie entry
			if ("set-cookie".equalsIgnoreCase(key) && value.length() <= context.getInt(ConnectionContext.COOKIES_MAX_LENGTH)) {
				Cookie cookie = Cookie.parseFromString(conURL, value);
				if (cookie != null) {
					if (COOKIE_DUMP) System.out.println("[Cookies][Receive] : "+cookie);
					addCookie(cookie);
					setCookie = true;
				}
			}
			key = con.getHeaderFieldKey(i+1);
		}
		if (wCookies) {
			writeCookies();
		}
		return setCookie;
	}

	/**
	 * When the store is full, the entry with the smallest expires is evicted, so session cookies
	 * (0) go first and ties go to the lowest index; e.g. expires [5000, 0, 0] removes index 1.
	 */
	private void checkSize() {
		if (cookies.size() >= context.getInt(ConnectionContext.COOKIES_MAX_NUMBER)) {
			int leastKey = 0;
			final int cnt = cookies.size();
			for (int i=1; i<cnt; i++) {
				if (((Cookie)cookies.elementAt(i)).expires
					< ((Cookie)cookies.elementAt(leastKey)).expires)  {
					leastKey = i;
				}
			}
			cookies.removeElementAt(leastKey);
		}
	}

	/**
	 * An expires of 0 marks a session cookie, which never counts as expired.
	 */
	public boolean isExpired(Cookie c) {
		return c.expires != 0 && c.expires < System.currentTimeMillis();
	}

    /**
     * Builds one HTML table row per stored cookie with the text fields escaped; a session cookie's
     * expiry shows as the epoch date.
     */
    public String getContentAsHTML(){
        StringBuffer sb = new StringBuffer();        
        sb.append("<TABLE border='1'>");
        sb.append("<tr><td class='nameh'><strong>Expires</strong></td>");
        sb.append("<td class='nameh'><strong>Domain</strong></td>");
        sb.append("<td class='sizeh' align='right'><strong>Path</strong></td>");
        sb.append("<td class='addressh'><strong>Name</strong></td>");
        sb.append("<td class='addressh'><strong>Value</strong></td></tr>");
        for (Enumeration e = cookies.elements(); e.hasMoreElements();){
            Cookie c = (Cookie)e.nextElement();
            sb.append("<TR>");
            sb.append("<td class='name'>").append(new Date(c.getExpires())).append("</td>");
            sb.append("<td class='name'>").append(escapeHTML(c.getDomain())).append("</td>");
            sb.append("<td class='name'>").append(escapeHTML(c.getPath())).append("</td>");
            sb.append("<td class='name'>").append(escapeHTML(c.getName())).append("</td>");
            sb.append("<td class='name'>").append(escapeHTML(c.getValue())).append("</td>");
            sb.append("</TR>");
        }
        sb.append("Cookies count : ").append(cookies.size());
        sb.append("</TABLE>");
        return sb.toString();        
    }
    
    /**
     * Replaces the five HTML-significant characters with entities, and null stays null.
     */
    private static String escapeHTML(String s) {
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }

    public synchronized void removeCookies(){
        System.out.println("Removed all cookies!!!");
        // Clearing and then writing leaves a file holding a count of zero when cookies are
        // enabled; otherwise the file is left as it was.
        cookies.removeAllElements();
        writeCookies();        
    }
    
    /**
     * Drops the store and the context, so no other method may be called afterwards because each
     * would use the null fields.
     */
    public void dispose(){
        cookies.removeAllElements();
        cookies = null;
        context = null;
    }
}
