package com.zalnoren.mbs.impl.browser.core.resources;

import com.zalnoren.mbs.impl.browser.core.MimeObject;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;

import java.net.URL;

/**
 * The browser's own pages and images: the error pages shown instead of content that cannot be
 * shown, and the images kept beside this class.
 */
public class ResourceHolder {

	/**
	 * @return the page telling that the program set for a content type does not exist
	 */
	public static String loadProgramLocationMimeErr(MimeObject mime) {
		return errorPage("Program not found",
				"The program <b>" + escape(mime.getProgramLocation()) + "</b> set to open content of type <b>"
						+ escape(mime.getWholeType()) + "</b> does not exist.");
	}

	/**
	 * @return the page telling that content of the type cannot be shown
	 */
	public static String loadUnknownMimeErr(String contentType, String extension) {
		String text = "Content of type <b>" + escape(contentType) + "</b>";
		if (extension != null && extension.length() != 0) {
			text += " (extension <b>" + escape(extension) + "</b>)";
		}
		return errorPage("Unknown content type", text + " cannot be shown.");
	}

	/**
	 * @return the page telling that the server gave no content type
	 */
	public static String loadMissingMimeErr(String contentType) {
		return errorPage("Missing content type",
				"The content type <b>" + escape(contentType) + "</b> is not supported.");
	}

	/**
	 * @param path path of the image relative to this class, e.g. "images/plus.png"
	 * @return the image, or null when it cannot be loaded
	 */
	public static Image loadImage(String path) {
		URL url = ResourceHolder.class.getResource(path);
		if (url == null) {
			return null;
		}
		try {
			return Env.getShared().createImage(url);
		} catch (Exception e) {
			return null;
		}
	}

	private static String errorPage(String title, String text) {
		return "<html><head><title>" + title + "</title></head><body><h3>" + title + "</h3><p>" + text
				+ "</p></body></html>";
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '<') {
				sb.append("&lt;");
			} else if (ch == '>') {
				sb.append("&gt;");
			} else if (ch == '&') {
				sb.append("&amp;");
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
