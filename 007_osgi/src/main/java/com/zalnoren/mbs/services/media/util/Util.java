package com.zalnoren.mbs.services.media.util;

/**
 * Content type and protocol of a media locator.
 */
public class Util {

	private static final String[] TYPES = {
		".wav", "audio/x-wav",
		".mp3", "audio/mpeg",
		".amr", "audio/amr",
		".mid", "audio/midi",
		".mpg", "video/mpeg",
		".mpeg", "video/mpeg",
		".avi", "video/x-msvideo",
		".3gp", "video/3gpp",
	};

	/**
	 * The content type for the locator's file extension, e.g. "audio/mpeg" for
	 * "http://host/a.mp3?x=1"; null when the extension is not known.
	 */
	public static String getContentType(String url) {
		String path = url.toLowerCase();
		int end = path.length();
		int q = path.indexOf('?');
		if (q != -1)
			end = q;
		int hash = path.indexOf('#');
		if (hash != -1 && hash < end)
			end = hash;
		path = path.substring(0, end);
		for (int i = 0; i < TYPES.length; i += 2) {
			if (path.endsWith(TYPES[i]))
				return TYPES[i + 1];
		}
		return null;
	}

	/** The protocol of the locator, the part before ':', e.g. "http" or "capture"; "" when none. */
	public static String getProtocolType(String url) {
		int i = url.indexOf(':');
		return i != -1 ? url.substring(0, i).toLowerCase() : "";
	}
}
