package org.cynolio.tm2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A properties implementation that allows interpolation of variables, as well
 * as modifying the file encoding on the fly. Unlike resource bundle it doesn't
 * suffer from conversion to Latin-1 and back for non Latin-1 character sets.<br>
 * <br>
 * The interpolation pattern is <code>${[name]}</code>.<br>
 * <br>
 * The recognized PRAGMAS are as follows: <br>
 * You can do # pragmas on the first line of a properties file <br>
 * <br>
 * charset=UTF-8
 * <p>
 * Will automatically reload the properties file in UTF-8. The charset also
 * becomes the value returned by <code>getEncoding()</code>.<br>
 * <br>
 * intkey
 * <p>
 * isIntKeysOnly() will return true, as well as make sure all keys are decimal
 * numbers (or throw an exception).<br>
 * <br>
 * import=file (or URL)
 * <p>
 * This imports another properties file into this one. The URL will be loaded
 * with the current encoding. Relative references will use the initial
 * properties file URL as the base (or in the case of a stream, a file path).
 * <br>
 * <br>
 * All pragmas MUST occur on the first line of the file and they MUST appear as
 * comments. Both '#' and '!' start a comment. <br>
 * <br>
 * If <code>strict</code> is true, no duplicate keys are allowed. It is also
 * possible to limit the keys to all ints.
 *
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class XProperties extends java.util.Properties {

	/**
	 * Encoding used for all interactions with the platform. Right now it tries
	 * to use UTF-8 if it exists and fallback to UTF8 if it doesn't.
	 */
	public static final String PLATFORM_UTF_ENCODING;

	private static final String UTF_8_ENCODING = "UTF-8";
	private static final String UTF8_ENCODING = "UTF8";

	static {
		byte[] bTest = { 'a' };
		boolean success;
		try {
			// Decoding one byte shows whether the "UTF-8" name is accepted; otherwise "UTF8" is
			// used.
			new String(bTest, UTF_8_ENCODING);
			success = true;
		} catch (UnsupportedEncodingException e) {
			success = false;
		}
		PLATFORM_UTF_ENCODING = success ? UTF_8_ENCODING : UTF8_ENCODING;

		String httpEncoding = System.getProperty("mbs.http.encoding");

		String platformDefaultHttpEncoding = "ISO8859_1";

		String fileEncoding = System.getProperty("file.encoding");
		// Test mbs.http.encoding, default ISO8859_1, file.encoding
		if (httpEncoding != null && isEncodingSupported(httpEncoding)) {
			HTTP_ENCODING = httpEncoding;
		} else if (isEncodingSupported(platformDefaultHttpEncoding)) {
			// If mbs.http.encoding fails, use ISO8859_1
			HTTP_ENCODING = platformDefaultHttpEncoding;
		} else if (fileEncoding != null && isEncodingSupported(fileEncoding)) {
			// If default fails, use file.encoding
			HTTP_ENCODING = fileEncoding;
		} else {
			// if no HTTP-encoding can be found, leave it unset
			HTTP_ENCODING = null;
		}
	}

	/**
	 * The encoding used to send text over HTTP. The value comes from
	 * <code>mbs.http.encoding</code> with fallback to <code>ISO8859_1</code>
	 * and finally to <code>file.encoding</code> if the default isn't
	 * supported. It is <code>null</code> if none of them is supported.
	 */
	public static String HTTP_ENCODING;

	private static final String START_TOKEN = "${";
	private static final String END_TOKEN = "}";

	/**
	 * These constants are used only during reading the properties file
	 */
	private static final int STATE_NEW_LINE = 0;
	private static final int STATE_KEY = 1;
	private static final int STATE_VALUE = 2;
	private static final int STATE_COMMENT = 3;
	private static final int STATE_PRAGMA = 4;
	private static final int WRAP_INCREMENT = 4;
	private static final int STATE_WRAP_KEY = STATE_KEY + WRAP_INCREMENT;
	private static final int STATE_WRAP_VALUE = STATE_VALUE + WRAP_INCREMENT;

	/**
	 * Default encoding for properties files.
	 *
	 * @see #HTTP_ENCODING
	 */
	public static final String DEFAULT_ENCODING = "ISO8859_1";

	private static final String PRAGMA_ENCODING = "CHARSET";
	private static final String PRAGMA_IMPORT = "IMPORT";
	private static final String PRAGMA_INTKEY = "INTKEY";
	private URL base; // gets set during load(URL)
	private String encoding = DEFAULT_ENCODING;
	private com.zalnoren.util.hash.HashIntObjNS intCache;

	/** Set this to disallow strings as keys */
	private boolean intKeysOnly = false;

	/** Strict file reads mean that it will only read valid files. */
	private boolean strict = false;

	// Looks up the decimal string form of the key. Only non-null results are cached, so a missing
	// key is looked up again on every call.
	public String getProperty(int key) {
		String ret = null;
		if (intCache != null) {
			ret = (String) intCache.get(key);
		}
		if (ret == null) {
			ret = getProperty(Integer.toString(key));
			if (ret != null) {
				if (intCache == null) {
					intCache = new com.zalnoren.util.hash.HashIntObjNS(size());
				}
				intCache.put(key, ret);
			}
		}
		return ret;
	}

	/**
	 * Get the object associated with the key. If it's a string and it has
	 * variables in it then the variables are expanded using the full set of
	 * properties. The expanded value replaces the stored one.
	 */
	@Override
	public Object get(Object key) {
		// Expanded strings are written back through put, so later gets skip interpolation. Values
		// that expand to the same text are not rewritten.
		Object oval = super.get(key);
		if (oval instanceof String) {
			String val = (String) oval;
			String ret = interpolate(val, null);
			if (ret != null && key != null && !ret.equals(val)) {
				put(key, ret);
			}
			oval = ret;
		}
		return oval;
	}

	@Override
	public void load(InputStream inStream) throws IOException {
		load(inStream, encoding);
	}

	/**
	 * Same as <code>load(InputStream inStream)</code> except that it records
	 * the base URL so that other imports can be resolved recursively. Use this
	 * in preference to passing an input stream if it is created from a URL.
	 *
	 * @see #load(InputStream)
	 */
	public void load(URL url, boolean intKeysOnly) throws IOException {
		base = url; // used for any import statements
		this.intKeysOnly = intKeysOnly;
		InputStream in = url.openStream();
		try {
			load(in, encoding);
		} finally {
			in.close();
		}
	}

	/**
	 * Set this to limit the keys to all Integers. This is equivalent to the
	 * intkey pragma.
	 */
	public void setIntKeysOnly(boolean intKeysOnly) {
		this.intKeysOnly = intKeysOnly;
	}

	/** Was the intKeysOnly flag set true? */
	public boolean isIntKeysOnly() {
		return intKeysOnly;
	}

	/** Is strict mode on? */
	public boolean isStrict() {
		return strict;
	}

	/**
	 * Set strict mode. By default this is false. Strict mode means only correct
	 * file loading (and functionality). It means that no duplicate keys are
	 * allowed.
	 *
	 * @param strict
	 *            Set to true to enable strict mode.
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	/** Get the current encoding setting */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Set the current encoding. Setting this will not cause a reload but
	 * subsequent calls to load will use this encoding. Unless a Pragma is
	 * used.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	// Expands each ${name} from the raw stored values, recursing into values that hold variables
	// themselves. priorVariables starts with the original text and then holds the chain of names
	// being resolved; it is used to detect cycles.
	private String interpolate(String text, Vector priorVariables) {
		// handle null, variable, and non variable cases
		if (text == null) {
			return null;
		}

		if (priorVariables == null) {
			priorVariables = new Vector();
			priorVariables.addElement(text);
		}

		int begin = -1;
		int end = -1;
		// Starts one END_TOKEN length before 0 so the first search and the first copied segment
		// begin at index 0. For "a${x}b", begin is 1 and end is 4, so the next search starts at 5.
		int prec = 0 - END_TOKEN.length();
		String variable = null;
		StringBuffer result = new StringBuffer();

		// pick out variables and resolve them
		while ((begin = text.indexOf(START_TOKEN, prec + END_TOKEN.length())) > -1) {
			if ((end = text.indexOf(END_TOKEN, begin)) > -1) {

				result.append(text.substring(prec + END_TOKEN.length(), begin));
				variable = text.substring(begin + START_TOKEN.length(), end);
				// A name already in the chain means a cycle. With a=${b} and b=${a}, expanding "a"
				// fails with the chain "b->a->b".
				if (priorVariables.contains(variable)) {
					String initialBase = priorVariables.elementAt(0).toString();
					// The original text is dropped so the message lists only variable names,
					// ending with the repeated one.
					priorVariables.removeElementAt(0);
					priorVariables.addElement(variable);
					StringBuffer priorVariableSb = new StringBuffer();

					for (Enumeration elements = priorVariables.elements(); elements
							.hasMoreElements();) {
						priorVariableSb.append(elements.nextElement());
						if (elements.hasMoreElements()) {
							priorVariableSb.append("->");
						}
					}
					throw new IllegalStateException("infinite loop in property interpolation of "
							+ initialBase + ": " + priorVariableSb.toString());

				} else {
					priorVariables.addElement(variable);
					// Use super.getProperty - this won't do interpolation and
					// doesn't hit the cache
					Object value = super.getProperty(variable);
					if (value != null) {
						result.append(interpolate(value.toString(), priorVariables));
						// Pops the name after it is resolved, so a repeated non-cyclic use such as
						// "${x}${x}" is not taken for a loop.
						priorVariables.removeElementAt(priorVariables.size() - 1);
					} else {
						// Unknown variables stay in the text unchanged.
						result.append(START_TOKEN).append(variable).append(END_TOKEN);
						priorVariables.removeElementAt(priorVariables.size() - 1);
					}
				}
				prec = end;
			} else { // unterminated variable starter
				// An unterminated "${" and everything after it are copied as-is by the final
				// append.
				break;
			}
		}
		result.append(text.substring(prec + END_TOKEN.length(), text.length()));
		return result.toString();
	}

	/**
	 * Use the current encoding settup (or DEFAULT_ENCODING) to load the
	 * properties. This supports a pragma charset=UTF-8 that will setup the
	 * I/O for the correct UTF-8 charset.
	 *
	 * @see Properties#load(InputStream)
	 */
	private void load(InputStream input, String charset) throws IOException {
		charset = goodEncoding(charset);
		this.encoding = charset;
		if (input.markSupported()) {
			// The mark lets doPragma rewind and reread with another charset when there is
			// no base URL. It is set before the reader buffers any input.
			input.mark(256);
		}
		InputStreamReader reader = new InputStreamReader(input, charset);
		StringBuffer key = new StringBuffer(10);
		StringBuffer value = new StringBuffer(20);
		StringBuffer target = null;
		int ch, line = 0, state = STATE_KEY;
		search: while (-1 != (ch = reader.read())) {
			ploop: switch (ch) {
			// End of line
			case '\r':
			case '\n':
				line++;
				switch (state) {
				case STATE_NEW_LINE:
				case STATE_COMMENT:
					break;
				case STATE_PRAGMA: {
					String header = key.toString();
					key.setLength(0);
					// true means the whole stream was reread with a new charset, so this pass must
					// stop without storing anything.
					if (doPragma(header, charset, input)) {
						return;
					}
					break;
				}
				default:
					// Covers the key, value and both wrap states. A key with no separator is
					// stored with an empty value.
					put(key, value);
					break;
				}
				state = STATE_NEW_LINE;
				continue search;
			case '\\':
				if (state == STATE_NEW_LINE) {
					state = STATE_KEY;
				}
				if (state == STATE_WRAP_VALUE) {
					state = STATE_VALUE;
				}
				ch = reader.read();
				switch (ch) {
				case -1:
					// Leaves the loop. The key and value gathered so far are still stored after
					// it.
					continue search; // exit quickly
				case 'r':
					ch = '\r';
					break; // normal switch, default put
				case 'n':
					ch = '\n';
					break; // normal switch, default put
				case 't':
					ch = '\t';
					break; // normal switch, default put
				case 'u': // Unicode escape
					ch = charToHex(reader.read());
					ch = (ch << 4) + charToHex(reader.read());
					ch = (ch << 4) + charToHex(reader.read());
					ch = (ch << 4) + charToHex(reader.read());
					break; // normal switch, default put
				case 'f':
					ch = '\f';
					break; // normal switch, default put
				case 'b':
					ch = 8; // normal switch, default put
					break;
				case '\r': // Line continuation
				case '\n':
					switch (state) {
					case STATE_KEY:
					case STATE_VALUE:
						// Wrap states are the base state plus 4. In them separators and leading
						// blanks on the next line are not appended, and the next ordinary
						// character returns to KEY or VALUE.
						state += WRAP_INCREMENT; // key->wrap, value->wrapvalue
						break;
					}
					break;
				default:
					if (ch != -1 && strict && !Character.isWhitespace((char) ch)
							&& state != STATE_COMMENT) {
						System.err.println("Illegal escape character - \\" + ch);
					}
				}
				// The decoded or escaped character is then appended like an ordinary one, so "\="
				// and "\:" become literal in keys.
				break ploop;
			case '!':
			case '#':
				if (state != STATE_COMMENT) {
					// A '#' or '!' after text ends the entry there; the rest of the line is a
					// comment.
					put(key, value);
				}
				state = line == 0 ? STATE_PRAGMA : STATE_COMMENT;
				break ploop;
			case ':':
			case '=':
			case ' ':
			case '\t':
				// Only the first separator after a key matters. Inside a value, ':', '=', spaces
				// and tabs are kept.
				if (state == STATE_KEY) {
					// skip separators and leading whitespace before the value
					state = STATE_WRAP_VALUE;
				}
				break ploop;
			default: // any other character starts or resumes the key or value
				// switch to next state
				if (state == STATE_NEW_LINE) {
					state = STATE_KEY;
				}
				if (state == STATE_WRAP_KEY) {
					state = STATE_KEY;
				}
				if (state == STATE_WRAP_VALUE) {
					state = STATE_VALUE;
				}
				break ploop;
			}
			switch (state) {
			default:
				break;
			case STATE_KEY:
			case STATE_PRAGMA:
				target = key;
				break;
			case STATE_VALUE:
				target = value;
				break;
			}

			if ((state == STATE_KEY || state == STATE_VALUE || state == STATE_PRAGMA)
					&& target != null) {
				target.append((char) ch);
			}
		}
		// Stores the last entry when the file does not end with a line break.
		if (state != STATE_COMMENT) {
			put(key, value);
		}
	}

	/**
	 * Handle a pragma line in the properties file.
	 *
	 * @param header
	 *            The current line (or part thereof).
	 * @return True if the load should be terminated.
	 *
	 */
	private boolean doPragma(String header, String charset, InputStream input) throws IOException {
		StringTokenizer tokenizer = new StringTokenizer(header, "#;\n \t=");
		String entry;
		while (tokenizer.hasMoreTokens()) {
			entry = tokenizer.nextToken();
			if (entry.equalsIgnoreCase(PRAGMA_ENCODING)) {
				String argument = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
				if (isEmpty(argument) && strict) {
					throw new IllegalArgumentException(
							"PRAGMA 'charset' requires an argument - the file encoding!");
				}
				argument = goodEncoding(argument);
				// Both sides have been normalised by goodEncoding, so "utf8" and "UTF-8" do not
				// trigger a reload.
				if (argument != null && !argument.equals(charset)) {
					// Try to rewind and reload the stream with the new
					// encoding.
					if (base != null) {
						// A URL source is reopened from the start rather than rewound.
						input.close();
						InputStream reopened = base.openStream();
						try {
							load(reopened, argument);
						} finally {
							reopened.close();
						}
					} else if (input.markSupported()) {
						input.reset();
						load(input, argument);
					} else {
						if (strict) {
							throw new IOException(
									"Unable to reload stream and change the encoding, mark not supported!");
						} else {
							System.err.println("XProperties: cannot re-load file to change the encoding");
						}
					}
					return true;
				}
			} else if (entry.equalsIgnoreCase(PRAGMA_INTKEY)) {
				intKeysOnly = true;
			} else if (entry.equalsIgnoreCase(PRAGMA_IMPORT)) {
				String argument = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
				if (isEmpty(argument) && strict) {
					throw new IllegalArgumentException(
							"PRAGMA 'import' requires an argument - the file to import!");
				}
				// The imported file is read into this object with the current charset. Relative
				// imports inside it still resolve against this base.
				URL backup = base;
				if (!isEmpty(argument)) {
					InputStream included = getIncluded(argument).openStream();
					try {
						load(included, charset);
					} finally {
						included.close();
					}
				}
				base = backup;
			}
		}
		return false;
	}

	/**
	 * Take a local file name or a URL and interpret the results.
	 *
	 * @param location
	 *            The string to turn into a URL.
	 */
	private URL getIncluded(String location) throws MalformedURLException {
		URL url = null;
		// Text containing "://" is tried as an absolute URL first.
		boolean isUrl = location.indexOf("://") != -1;
		MalformedURLException failure = null;
		if (isUrl) {
			try {
				url = new URL(location);
			} catch (MalformedURLException e) {
				failure = e;
			}
		}

		if (base != null && url == null) { // we have a base and we're a file
			String file = base.getFile(); // Use the File version of the base
											// file
			file = file.substring(0, file.lastIndexOf('/') + 1) + location;
			try {
				url = new URL(base.getProtocol(), base.getHost(), base.getPort(), file);
			} catch (MalformedURLException e) {
				failure = e;
			}
		}

		if (url == null) {
			try {
				// File path
				url = new URL("file:" + location);
			} catch (MalformedURLException e) {
				failure = e;
			}
		}

		// A failure from any attempt is rethrown, even if a later attempt built a URL.
		if (failure != null) {
			throw failure;
		}

		return url;
	}

	private void put(StringBuffer key, StringBuffer value) {
		// A byte-order mark, one char or three when read as ISO8859_1, is no part of the key.
		if (key.indexOf("\uFEFF") == 0) {
			key.deleteCharAt(0);
		} else if (key.indexOf("\u00EF\u00BB\u00BF") == 0) {
			key.delete(0, 3);
		}
		if (key.length() == 0 && value.length() == 0) {
			return;
		}
		String trimmedKey = trim(key);
		key.setLength(0);
		if (trimmedKey.startsWith("#")) { // pragma or comment text
			value.setLength(0);
			return;
		}
		String trimmedVal = value.length() > 0 ? value.toString() : "";
		value.setLength(0);
		// In strict mode a repeated key throws instead of overwriting.
		if (strict && containsKey(trimmedKey)) {
			throw new IllegalArgumentException("Duplicate key: " + trimmedKey);
		}
		if (intKeysOnly) {
			// Integer.decode also accepts forms like "0x10" or "010". The key is still stored as
			// written, so getProperty(16) does not find "0x10".
			Integer.decode(trimmedKey).intValue(); // Must be an int.
		}
		put(trimmedKey, trimmedVal);
	}

	// Removes trailing spaces and tabs only; leading blanks never reach the key buffer.
	private static final String trim(StringBuffer builder) {
		int len = builder.length();
		if (len > 0) {
			len--;
			int ch = builder.charAt(len);
			while (ch == ' ' || ch == '\t') {
				len--;
				ch = len >= 0 ? builder.charAt(len) : 0;
			}
			builder.setLength(len + 1);
			return builder.toString();
		}
		return "";
	}

	private static final int charToHex(int ch) {
		ch = Character.toUpperCase((char) ch);
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		}
		if (ch >= 'A' && ch <= 'F') {
			return 10 + ch - 'A';
		}
		throw new IllegalArgumentException("Illegal hex character: " + (char) ch);
	}

	// Maps either spelling of UTF-8 to the one the platform supports.
	private static final String goodEncoding(String charset) {
		if (charset != null
				&& (charset.equalsIgnoreCase(UTF8_ENCODING) || charset
						.equalsIgnoreCase(UTF_8_ENCODING))) {
			return PLATFORM_UTF_ENCODING;
		}
		return charset;
	}

	private static final boolean isEmpty(String text) {
		return (text == null || text.length() == 0);
	}

	/**
	 * Return true if this Java JRE supports the given character encoding.
	 */
	private static final boolean isEncodingSupported(String encoding) {
		byte[] bTest = { 'a' };
		boolean success;
		try {
			new String(bTest, encoding);
			success = true;
		} catch (UnsupportedEncodingException e) {
			success = false;
		}
		return success;
	}
}
