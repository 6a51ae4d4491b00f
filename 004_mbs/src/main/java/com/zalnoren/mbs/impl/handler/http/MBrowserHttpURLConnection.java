/*
 * HTTP connection that sends its request, either by posting its properties as a form or by a plain
 * connect, and exposes the response body as a Reader decoded with a chosen or derived charset.
 * openURL runs init. A failure there, or while opening the reader, stores a substitute error page
 * in errReader. After that, init does nothing, getReader returns that page and getContentType
 * reports text/html. disconnect sets a flag that makes openURL return null and stops init before
 * the response code is read.
 */
package com.zalnoren.mbs.impl.handler.http;

import com.zalnoren.mbs.impl.handler.base.Connection;
import com.zalnoren.mbs.impl.handler.base.HandlerFactory;
import com.zalnoren.mbs.impl.handler.base.HeaderParser;
import com.zalnoren.mbs.impl.handler.base.ResourceHolder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * A URL connection to a Hypertext Transfer Protocol (HTTP) resource.
 */

public class MBrowserHttpURLConnection extends HttpURLConnection implements
		Connection {

	private String referrer;
	/**
	 * Form data held as alternating name and value strings, for example name, value, name, value.
	 */
	private Vector properties;

	protected MBrowserHttpURLConnection(URL u, Handler handler)
			throws IOException {
		super(u, handler);
	}

	public String getCookies() {
		return getCookieSupport().getCookies(getURL());
	}

	public void setCookie(String cookie) {
		getCookieSupport().setCookie(getURL(), cookie);
	}

	public URL getCurrentURL() {
		return getURL();
	}

	// if no encoding is set yet, take the charset from the content type
	public String getEncoding() {
		// Derived from the content type, e.g. "text/html; charset=ISO-8859-1" -> "ISO-8859-1".
		// The value after "charset=" is taken up to any ';', trimmed and unquoted. The result is
		// stored in encoding, so later calls skip parsing.
		if ((encoding == null) || (encoding.length() == 0)) {
			String contentType = getContentType();
			if (ENCODING_DEBUG) {
				System.out.println("HTTP: content-type " + contentType
						+ " at " + getURL());
			}

			if (contentType != null) {
				String charset = "charset=";
				// The index is found case-insensitively, but the value is cut from the original
				// string, so its case is kept.
				int charsetIndex = contentType.toLowerCase().indexOf(charset);
				if (charsetIndex != -1) {
					charset = contentType.substring(charsetIndex
							+ charset.length());
					charset = HeaderParser.parameterValue(charset);
					if (ENCODING_DEBUG) {
						System.out.println("HTTP: charset " + charset + " at "
								+ getURL());
					}
					encoding = charset.intern();
				}
			}
		}
		return encoding;
	}

	public void setReferrer(String value) {
		referrer = value;
	}

	public String getReferrer() {
		return referrer;
	}

	public Vector getProperties() {
		return properties;
	}

	public void setProperties(Vector prop) {
		this.properties = prop;
	}

	private int paramType = 0;
	public static final boolean DUMP = Boolean
			.getBoolean("handler.http.exceptions");
	public static final boolean DUMP_POST = Boolean
			.getBoolean("handler.post.dump");
	public static final boolean ENCODING_DEBUG = Boolean
			.getBoolean("handler.encoding.debug");

	public static final boolean ZIP_DEBUG = Boolean
			.getBoolean("handler.zip.debug");

	public static final boolean TIME_DEBUG = Boolean
			.getBoolean("handler.time.debug");

	public Connection openURL() throws IOException {

		if (disconnect2) {
			return null;
		}

		init();

		return this;
	}

	/**
	 * Both keep their defaults until init reads the response. getErrMsg treats a resCode of 0 as
	 * meaning no response arrived.
	 */
	private int resCode; // response code received from server
	private String resMessage; // response message received from server

	private void init() throws IOException {

		// Once an error page is set, later calls do not retry the request.
		if (errReader != null) {
			return;
		}

		try {
			if (getProperties() != null) {
				Vector properties = getProperties();
				if (properties != null) {
					StringBuffer sb = new StringBuffer();

					if (properties.size() > 0) {
						// Every pair except the last gets a trailing '&'. For example, [a, 1, b,
						// 2] runs the loop only for i = 0, giving "a=1&", and the last pair then
						// adds "b=2".
						for (int i = 0; i < properties.size() - 2; i += 2) {
							sb
									.append(
											URLEncoder
													.encode((String) properties
															.elementAt(i)))
									.append("=").append(
											URLEncoder.encode(
													(String) properties
															.elementAt(i + 1)))
									.append("&");
						}
						sb
								.append(
										URLEncoder
												.encode((String) properties
														.elementAt(properties
																.size() - 2)))
								.append("=")
								.append(
										URLEncoder
												.encode((String) properties
														.elementAt(properties
																.size() - 1)));
						if (DUMP_POST) {
							System.out.println("post=" + sb + " , url="
									+ getCurrentURL());
						}
					}

					// An empty property vector still posts, with an empty body and a
					// Content-Length of 0.
					postOutputData(sb.toString(), this);
				}
			} else {
				connect();
			}

			getInputStream();

			// After disconnect the response code is never read, so resCode stays 0.
			if (disconnect2) {
				return;
			}

			resCode = getResponseCode();
			resMessage = getResponseMessage();
		} catch (IOException ioe) {
			// The failure is remembered as an error page and is still rethrown to the caller.
			errReader = getErrMsg("errConnectionRefused");
			throw ioe;
		}
	}

	private void postOutputData(String outputString, URLConnection uc)
			throws IOException {

		// Set on this object while the other properties go through uc; init passes this, so both
		// are the same connection.
		setRequestProperty("Content-Length", outputString.length() + "");
		uc.setDoOutput(true);
		uc.setRequestProperty("Content-type",
				"application/x-www-form-urlencoded");

		// no caching
		uc.setRequestProperty("Pragma", "no-cache");

		BufferedWriter bufferedwriter = new BufferedWriter(
				new OutputStreamWriter(uc.getOutputStream()));
		bufferedwriter.write(outputString);
		bufferedwriter.flush();
	}

	private Reader getErrMsg(String errName) {
		// A configured error page is looked up in the system property
		// browser.connection.<errName>.
		String errProp = ("browser.connection" + "." + errName);
		String errStrURL = System.getProperty(errProp);

		if (errStrURL != null) {
			try {
				URL errURL = HandlerFactory.createURLWithHandler(errStrURL,
						null);
				URLConnection uc = errURL.openConnection();
				// A non-HTTP page is used as it is. An HTTP page is used only when it answers
				// HTTP_OK; otherwise the defaults below apply.
				if (!(uc instanceof HttpURLConnection)) {
					return new InputStreamReader(uc.getInputStream());
				}
				int code = ((HttpURLConnection) uc).getResponseCode();
				if (code == HTTP_OK) {
					return new InputStreamReader(uc.getInputStream());
				}
				if (DUMP) {
					System.out
							.println("Connection refused to url "
									+ errStrURL
									+ " of specified err message.\nAcme Viewer used default message.");
				}
			} catch (MalformedURLException me) {
				if (DUMP) {
					System.out
							.println("Connection refused to url "
									+ errStrURL
									+ " of specified err message.\nAcme Viewer used default message.");
				}
			} catch (IOException ioe) {
				if (DUMP) {
					System.out
							.println("Connection refused to url "
									+ errStrURL
									+ " of specified err message.\nAcme Viewer used default message.");
				}
			}
		}

		// With a response code, the default error text for that code is used. Without one, an
		// <errName>.html resource next to ResourceHolder is tried, then the built-in page.
		if (resCode != 0) {
			return new StringReader(ResourceHolder.loadDefaultErr(resCode,
					resMessage));
		} else {
			try {
				// The class is looked up once and cached in resourceHolderClass. Any failure while
				// loading falls through to the built-in page.
				InputStream resourceStream = (resourceHolderClass == null ? resourceHolderClass = classForName("com.zalnoren.mbs.impl.handler.base.ResourceHolder")
						: resourceHolderClass)
						.getResourceAsStream(errName + ".html");
				if (resourceStream != null)
					return new InputStreamReader(resourceStream);
			} catch (Throwable npe) {

			}

			return new StringReader(

			"<HTML><HEAD>"
					+ "\t<TITLE>Not displayed</TITLE>"
					+ "\t<META http-equiv=Content-Type></HEAD><BODY>"
					+ url
					+ ""
					+ "<TABLE cellSpacing=5 cellPadding=3 width=400>"
					+ "  <TBODY>"
					+ "  <TR>"
					+ "    <TD id=tableProps2 vAlign=center align=left width=400>"
					+ "      <H2>The page cannot be displayed</H2></TD></TR>"
					+ "  <TR>"
					+ "    <TD>The page you are looking for is currently "
					+ "   unavailable. The Web site might be experiencing technical difficulties, or you may need to"
					+ "    adjust your browser settings.</TD></TR>"
					+ "  <TR>"
					+ "    <TD width=400 colSpan=2>"
					+ "      <HR color=#c0c0c0>"
					+ "    <p>Please try the following:</p>"
					+ "\t<ul>"
					+ "      <li>Click the <b>Refresh</b> button, or try again later.<br></li>"
					+ "      <li>If you typed the page address in the Address bar, make sure that"
					+ "        it is spelled correctly.<br></li>"
					+ "      <li>To check your connection settings, click the <b>Options</b> button, and then click <b>Proxy</b> tab. The settings should match those provided by your local area network (LAN) administrator or Internet service provider (ISP). </li>"
					+ "    </ul>"
					+ "   <BR>Cannot find server or DNS Error   <BR>Acme Viewer   "
					+ "</TD></TR>   </TABLE> </BODY> </HTML>");
		}
	}

	private Reader errReader, lastReader;

	public Reader getReader(String enc) throws IOException {
		if (errReader != null) {
			return errReader;
		}

		// The last reader is reused only when the same encoding is requested again.
		if ((lastReader != null) && (encoding.equals(enc))) {
			return lastReader;
		}
		encoding = enc;
		try {
			InputStream inputStream = getInputStream();
			// A null stream is an error unless the connection was disconnected, in which case null
			// is returned.
			if (inputStream == null) {
				if (!disconnected) {
					throw new IOException("cannot get inputStream for " + url);
				} else {
					return null;
				}
			}
			// A null or empty encoding gives a reader in the platform default charset, and
			// encoding is set to the file.encoding property.
			if ((encoding == null) || encoding.length() == 0) {

				if (ENCODING_DEBUG) {
					System.out
							.println("get reader for default encoding '"
									+ System.getProperty("file.encoding")
									+ "'" + " at " + getURL());
				}
				encoding = System.getProperty("file.encoding");
				lastReader = new InputStreamReader(inputStream);
			} else {
				if (ENCODING_DEBUG) {
					System.out.println("get reader for encoding '" + encoding
							+ "'" + " at " + getURL());
				}
				lastReader = new InputStreamReader(inputStream, encoding);
			}
		} catch (UnsupportedEncodingException e) {
			// This catch comes before the IOException one because UnsupportedEncodingException is
			// its subclass. An unknown charset is rethrown instead of turning into an error page.
			if (DUMP || ENCODING_DEBUG) {
				System.out.println("not supported encoding " + encoding
						+ " for " + url);
			}
			throw e;
		} catch (IOException e) {
			if (DUMP) {
				e.printStackTrace();
			}
			// Other failures swap in the error page, which also becomes errReader, so later calls
			// and getContentType see it.
			errReader = getErrMsg("errConnectionRefused");
			lastReader = errReader;
		}
		return lastReader;
	}

	private boolean disconnect2 = false;

	/**
	 * super.disconnect runs first, then the flag that openURL and init check is set.
	 */
	public void disconnect() {
		super.disconnect();
		disconnect2 = true;
	}

	public String getContentType() {
		if (errReader == null) {
			return super.getContentType();
		} else {
			return "text/html";
		}
	}

	private String encoding = ""; // encoding for reader

	static Class resourceHolderClass;

	/**
	 * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError, so callers need no
	 * throws clause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
