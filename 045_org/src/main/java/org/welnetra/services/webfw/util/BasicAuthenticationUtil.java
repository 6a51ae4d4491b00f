/*
 * Static helpers that read the HTTP Basic Authorization header and send a Basic challenge.
 * getAuthData decodes the credentials, and getAuthUsername and getAuthPassword split that decoded
 * text at its first colon.
 */
package org.welnetra.services.webfw.util;

import com.zalnoren.util.encode.Base64;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A collection of static methods for the basic authentication. 
 * 
 */
public class BasicAuthenticationUtil {

	private BasicAuthenticationUtil() {
		// prevent instantiation
	}

	/**
	 * Returns the decoded "user:password" data of a Basic Authorization header, or null.
	 */
	public static final String getAuthData(HttpServletRequest req) throws Exception {
		String authorizationHeader = req.getHeader("Authorization");
		String result = null;
		if (authorizationHeader != null) {			
			// The text after "Basic " is Base64-decoded, using the platform default charset both
			// for getBytes and for the new String; a header ending right after "Basic " yields
			// null.
			int bIndex = authorizationHeader.indexOf("Basic ");
			if (bIndex != -1 && bIndex+6 < authorizationHeader.length()) {				
				byte[] bs = authorizationHeader.substring(bIndex+6).getBytes();
				result = new String(Base64.decode(bs));
			}
		}
		return result;
	}

	public static String getAuthUsername(HttpServletRequest req) throws Exception {
		String parm = getAuthData(req);
		if (parm != null) {
			int index = parm.indexOf(':');
			// Requiring index > 0 means data with an empty user name, such as ":pw", or with no
			// colon returns null.
			if (index > 0) {
				return parm.substring(0, index);
			}
		}
		return null;
	}

	public static String getAuthPassword(HttpServletRequest req) throws Exception {
		String parm = getAuthData(req);
		if (parm != null) {
			int index = parm.indexOf(':');
			if (index > 0) {
				// The password is everything after the first colon, so "u:p:q" gives "p:q".
				return parm.substring(index + 1);
			}
		}
		return null;
	}

	/**
	 * Sends 401 with the given realm inserted as it stands between quotes in the Basic challenge.
	 */
	public static void requireAuthentication(String realm, HttpServletResponse resp) throws IOException {
		resp.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		resp.setContentLength(0);
	}

}
