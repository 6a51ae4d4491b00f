package com.zalnoren.mbs.impl.handler.http;

import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.handler.CookieSupport;
import com.zalnoren.mbs.impl.handler.base.ConnectionObservable;
import com.zalnoren.mbs.impl.handler.base.ConnectionObserver;
import com.zalnoren.mbs.impl.handler.base.DefaultConnectionContext;
import com.zalnoren.mbs.impl.handler.base.EmptyInputStream;
import com.zalnoren.mbs.impl.handler.base.HandlerFactory;
import com.zalnoren.mbs.impl.handler.base.HeaderParser;
import com.zalnoren.mbs.impl.handler.base.HttpAuthenticator;
import com.zalnoren.mbs.impl.handler.base.HttpClient;
import com.zalnoren.mbs.impl.handler.base.MessageHeader;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mbs.impl.handler.base.ProgressData;
import com.zalnoren.mbs.impl.handler.base.ProgressEntry;
import com.zalnoren.mbs.impl.handler.base.authentication.AuthenticationConnection;
import com.zalnoren.mbs.impl.handler.base.authentication.AuthenticationInfo;
import com.zalnoren.mbs.impl.handler.base.authentication.BasicAuthentication;
import com.zalnoren.mbs.impl.handler.base.keepalive.KeepAliveCache;
import com.zalnoren.util.encode.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class HttpURLConnection extends java.net.HttpURLConnection implements
		AuthenticationConnection, ConnectionObservable {

	public static boolean HEADERS_DEBUG = Boolean
			.getBoolean("handler.http.headers.debug");

	public static boolean EXCEPTION_DEBUG = Boolean
			.getBoolean("handler.http.exceptions");

	public static boolean TIME_DEBUG = Boolean
			.getBoolean("handler.http.time.debug");

	public static boolean CONNECTIONS_DEBUG = Boolean
			.getBoolean("handler.http.url.debug");

	public static boolean CONNECT_DEBUG = Boolean
			.getBoolean("handler.http.connect.debug");

	public static boolean CONNECT_TRACE = Boolean
			.getBoolean("handler.http.connect.trace");

	public static boolean REDIRECT_DEBUG = Boolean
			.getBoolean("handler.http.redirect.debug");

	public static boolean AUTHENTICATE_DEBUG = Boolean
			.getBoolean("handler.http.authenticate.debug");

	protected final static String httpVersion = "HTTP/1.1";

	/** Default value of the Accept header in HTTP requests. */
	protected final static String acceptString = "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";

	/**
	 * Number of redirections we follow before throwing an HTTP "Server
	 * redirected too many times exception.
	 */
	protected final static int maxRedirects = 5;

	private ConnectionContext context;

	/** The HttpClient object we use to talk HTTP. */
	protected HttpClient http;

	/** ProgressEntry associated with this object. */
	protected ProgressEntry pe;

	/** Default authenticator. */
	protected static HttpAuthenticator defaultAuth;

	/** Outgoing HTTP requests. */
	protected MessageHeader requests;

	/** Incoming HTTP responses. */
	protected MessageHeader responses;

	/** Input stream from this HTTP URL Connection. */
	protected InputStream inputStream = null;

	/** Poster stream. Non-null if a POST is requested. */
	protected ByteArrayOutputStream poster = null;

	/**
	 * Indicates if the request headers have been set. Once a request has been
	 * made, can't add any more/
	 */
	protected boolean setRequests = false;

	/**
	 * Indicates if the last socket we tried was on the first attempt.
	 */
	protected boolean failedOnce = false;

	/**
	 * Indicates if we're set to automatically follow redirects
	 */
	protected static boolean shouldFollowRedirects = true;

	/**
	 * True if we've been disconnect()ed. The HttpClient is already
	 * synchronized.
	 */
	protected boolean disconnected = false;

	/**
	 * True if we have already tried to connect.
	 */
	private boolean connectOnceTried = false;

	protected static boolean JDK1_1 = false;

	static {
		String ver = System.getProperty("java.version");
		// Only version strings starting with "1.1." select the JDK1_1 path in makeURL.
		JDK1_1 = ver != null && ver.startsWith("1.1.");
	}

	protected PrintStream ps = null;

	public CookieSupport getCookieSupport() {
		return getContext().getCookieSupport();
	}

	/*
	 * Write the request to the server.
	 */
	protected void writeRequests() throws Exception {
		// Headers are built once per request; the write retry and followRedirect clear setRequests
		// so that the next call rebuilds them for the new client or target.
		if (!setRequests) {
			// We're very particular here about what our HTTP requests
			// look like and the order in which we write the headers.
			// The request starts with a "Request-Line" followed by the
			// headers.
			String firstHeader = null;
			// A request line left over from an earlier attempt is replaced in place rather than
			// prepended again, so the request never starts with two request lines.
			if ((firstHeader = requests.getKey(0)) != null
					&& firstHeader.endsWith(" " + httpVersion))
				requests.set(0, method + " " + http.getURLFile() + " "
						+ httpVersion, null);
			else
				requests.prepend(method + " " + http.getURLFile() + " "
						+ httpVersion, null);
			// set gzip support
			if (Boolean.getBoolean("handler.http.gzip.support"))
				requests.set("Accept-Encoding", "gzip");
			// set accepted languages
			String language = System.getProperty("browser.language.pages");
			if (language != null)
				requests.set("Accept-Language", language);
			// set User-Agent
			String agent = System.getProperty("browser.useragent");
			if (agent == null) {
				agent = "Mozilla/5.0 (" + System.getProperty("os.name") + " "
						+ System.getProperty("os.version") + ")";
			}
			requests.set("User-Agent", agent);

			// follow HTTP/1.1 spec here
			int port = url.getPort();
			String host = url.getHost();
			// The port goes into Host only when it is explicit and not 80, for example port 8080
			// gives "host:8080", while -1 or 80 gives "host" alone.
			if (port != -1 && port != 80) {
				host = host + ":" + String.valueOf(port);
			}
			host.intern();
			requests.set("Host", host);
			requests.set("Accept", acceptString);
			// add cookies if there are any
			if (cookiesEnabled()) {
				String cookies = getCookieSupport().getCookies(this);
				if (cookies != null) {
					requests.set("Cookie", cookies);
				}
			}

			// Keep-alive is requested only on the first attempt. After a failed write the retry
			// client does not ask for it, and through a proxy POST and PUT never ask for it.
			if (!failedOnce && http.getHttpKeepAliveSet()) {
				// add keep-alive mode activation for current socket
				if (http.usingProxy && !method.equals("POST")
						&& !method.equals("PUT"))
					requests.set("Proxy-Connection", "Keep-Alive");
				else if (!http.usingProxy)
					requests.set("Connection", "Keep-Alive");
			}
			// add authorization in advance for HTTP servers which expect it
			// without waiting for WWW-Authenticate
			if (http.usingProxy) {
				AuthenticationInfo pauth = AuthenticationInfo.getProxyAuth(
						http.getProxyHostUsed(), http.getProxyPortUsed());
				if (pauth != null && pauth.supportsPreemptiveAuthorization()) {
					requests.set(pauth.getHeaderName(), pauth.getHeaderValue());
				}
			}
			AuthenticationInfo sauth = AuthenticationInfo.getServerAuth(url);
			if (sauth != null && sauth.supportsPreemptiveAuthorization()) {
				requests.set(sauth.getHeaderName(), sauth.getHeaderValue());
			}

			// check if poster is not null
			if (poster != null) {
				// The poster is locked while its size is read for Content-length. The body itself
				// is written further down, outside this lock.
				synchronized (poster) {
					requests.setIfNotSet("Content-type",
							"application/x-www-form-urlencoded");
					requests.set("Content-length", String.valueOf(
							poster.size()).intern());
				}
			}
			// add all additional request headers for this URL
			Hashtable htHeaders = (Hashtable) DefaultConnectionContext
					.getDefaultConnectionContext().getObject(ConnectionContext.REQUEST_HEADERS);
			// These context headers are applied last, so they override anything set above,
			// including Host, User-Agent and Cookie.
			if (htHeaders != null) {
				for (Enumeration e = htHeaders.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					String value = (String) htHeaders.get(key);
					requests.set(key, value);
				}
			}
			// all done
			setRequests = true;
		} else if (HEADERS_DEBUG) {
			System.out.println("already set requests.. ");
			Thread.dumpStack();
		}

		http.writeRequests(requests);
		if (HEADERS_DEBUG) {
			System.out.println("POST PARAMS ? " + (poster != null));

			if (poster != null) {
				poster.writeTo(System.out);
				System.out.println();
			}
		}
		if (poster != null) {
			poster.writeTo(ps);
			ps.flush();
		}
		/*
		 * We were unable to write all the requests to the server. Try to
		 * establish a new connection.
		 */
		if (ps.checkError()) {
			disconnect();
			if (failedOnce)
				throw new IOException("Error writing to server");
			// clean up, try creating a new connection
			else {
				if (TIME_DEBUG || KeepAliveCache.DEBUG
						|| HttpClient.KEEP_ALIVE_CLIENT_DEBUG)
					System.out.println("[http] failed once but try again "
							+ url);
				failedOnce = true;
				http = getNewClient(url);
				ps = (PrintStream) http.getOutputStream();
				if (TIME_DEBUG)
					System.out.println("[http] connected on second try " + url);
				disconnected = false;
				connected = true;
				// Fresh header tables make the recursive call rebuild the request from scratch.
				// The recursion stops because failedOnce is now true.
				responses = new MessageHeader(15);
				requests = new MessageHeader(10);
				setRequests = false;
				writeRequests();
			}
		}
	}

	private boolean cookiesEnabled() {
		return getContext().getBoolean(ConnectionContext.COOKIES_ENABLE);
	}

	protected ConnectionContext getContext() {
		if (context != null)
			return context;
		else {
			System.out.println("NO context for HTTPConnection: " + this);
			return DefaultConnectionContext.getDefaultConnectionContext();
		}
	}

	/**
	 * @see Handler
	 */
	public void setContext(ConnectionContext context) {
		this.context = context;
	}

	/**
	 * Create the HttpClient object we use for this URL Connection
	 */
	protected HttpClient getNewClient(URL url) throws Exception {
		return new HttpClient(new NetworkClient(getContext()), url, getContext());
	}

	/**
	 * Create the HttpClient object we use for this URL but setup a Proxy.
	 */
	protected HttpClient getProxiedClient(URL url) throws Exception {
		return new HttpClient(new NetworkClient(getContext()), url,
				getContext());
	}

	protected HttpURLConnection(URL u, Handler handler) throws IOException {
		super(u);
		this.requests = new MessageHeader(10);
		this.responses = new MessageHeader(15);
		this.handler = handler;
		if (REDIRECT_DEBUG)
			System.out.println("new connection to " + u + ", connectionObject: "
					+ hashCode());
	}

	/**
	 * Sets the default Authenticator used by all connections.
	 */
	public static void setDefaultAuthenticator(HttpAuthenticator a) {
		defaultAuth = a;
	}

	/**
	 * Open HTTP connection, and follow redirects appropriately.
	 */
	public static InputStream openConnectionCheckRedirects(URLConnection c)
			throws IOException {
		// Redirects are followed by hand here: codes 300 to 305 except 304, only to the same host
		// and port, and at most 5 times. A sixth redirect, a missing Location or a change of host
		// or port throws SecurityException.
		boolean redir;
		int redirects = 0;
		InputStream in = null;

		do {
			if (c instanceof HttpURLConnection) {
				((HttpURLConnection) c).setInstanceFollowRedirects(false);
			}

			// We want to open the input stream before
			// getting headers, because getHeaderField()
			// et al swallow IOExceptions.
			in = c.getInputStream();

			redir = false;
			if (c instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) c;
				int stat = http.getResponseCode();
				if (stat >= HTTP_MULT_CHOICE && stat <= HTTP_USE_PROXY && stat != HTTP_NOT_MODIFIED) {
					URL base = http.getURL();
					String loc = http.getHeaderField("Location");
					URL target = null;
					if (loc != null)
						target = ParseURL.makeURL(base, loc);
					http.disconnect();
					if (target == null || base.getPort() != target.getPort()
							|| !hostsEqual(base, target) || redirects >= 5) {
						throw new SecurityException("illegal URL redirect");
					}
					redir = true;
					c = target.openConnection();
					redirects++;
				}
			}
		} while (redir);
		return in;
	}

	/**
	 * Host names are compared case-insensitively first, and only then by resolving both through
	 * DNS. A lookup failure or a denied lookup counts as different hosts.
	 */
	protected static boolean hostsEqual(URL u1, URL u2) {
		String h1 = u1.getHost();
		String h2 = u2.getHost();

		if (h1 == null)
			return h2 == null;
		else if (h2 == null)
			return false;
		else if (h1.equalsIgnoreCase(h2))
			return true;
		// fall back to comparing the resolved addresses
		try {
			InetAddress a1 = InetAddress.getByName(h1);
			InetAddress a2 = InetAddress.getByName(h2);
			return a1.equals(a2);
		} catch (UnknownHostException e) {
			return false;
		} catch (java.lang.SecurityException e) {
			return false;
		}
	}

	protected void getNetworkClient() throws Exception {
		// Only a first attempt over plain http may reuse a client from HttpClient.getInstance.
		// Retries and other protocols always get a new client.
		if ("http".equals(url.getProtocol()) && !failedOnce) {
			http = HttpClient.getInstance(new NetworkClient(getContext()), url,
					getContext());
		} else {
			http = new HttpClient(new NetworkClient(getContext()), url,
					getContext());
		}
	}

	/**
	 * Make the connection
	 * 
	 */
	public void connect() throws IOException {
		if (connected)
			return;

		if (connectOnceTried && (TIME_DEBUG || CONNECT_DEBUG || EXCEPTION_DEBUG)) {
			System.out.println("!! HTTP WARNING Second Connect for " + this);
			Thread.dumpStack();
		}
		connectOnceTried = true;
		// default to disconnected...
		// only switch disconnected to false if
		// ps is now 'on'
		disconnected = true;
		if (CONNECTIONS_DEBUG)
			System.out.println(getURL());
		if (CONNECT_DEBUG) {
			Thread th = Thread.currentThread();
			System.out.print("[" + getURL().getProtocol()
					+ "] connect from thread " + th.hashCode() + " = " + th);
			System.out.println(", url = " + getURL());
			if (CONNECT_TRACE)
				Thread.dumpStack();
		}
		if (TIME_DEBUG) {
			System.out.println("[http] start connecting...  " + url);
		}
		long t1 = System.currentTimeMillis();
		try {
			HttpClient.resetProperties();
			getNetworkClient();
			disconnected = false;
			ps = (PrintStream) http.getOutputStream();
			connected = true;
			if (TIME_DEBUG) {
				long t2 = System.currentTimeMillis();
				System.out.println("[" + getURL().getProtocol()
						+ "] connected for " + (t2 - t1) + "ms " + url);
			}
			return;
		} catch (Exception exc) {
			if (TIME_DEBUG) {
				long t2 = System.currentTimeMillis();
				System.out.println("[" + getURL().getProtocol()
						+ "] not connected " + (t2 - t1) + "ms " + url
						+ " because " + exc);
			}
			if (EXCEPTION_DEBUG)
				exc.printStackTrace();
			IOException e = null;
			// Non-IO failures are rethrown as IOException with only the original message.
			if (exc instanceof IOException)
				e = (IOException) exc;
			else
				e = new IOException(exc.getMessage());
			throw e;
		}
	}

	/**
	 * Get the OutputStream for writing POST data. DO NOT CALL THIS WITHOUT
	 * CALLING setDoOutput(true)
	 */
	public synchronized OutputStream getOutputStream() throws IOException {
		try {
			if (!doOutput)
				throw new ProtocolException(
						"cannot write to a URLConnection"
								+ " if doOutput=false - call setDoOutput(true)");

			// Asking for output on a GET switches the method to POST. The body is buffered in
			// poster and is sent only by writeRequests.
			if (method.equals("GET")) {
				// Cant do a getOutputStream on a 'GET'
				setRequestMethod("POST");
			}

			if (!method.equals("POST") && !method.equals("PUT")
					&& url.getProtocol().startsWith("http"))
				throw new ProtocolException("HTTP method " + method
						+ " doesn't support output");

			// Output must be obtained before any input has been read.
			if (inputStream != null) {
				throw new ProtocolException(
						"Cannot write output after reading input.");
			}
			if (!connected)
				connect();
			ps = (PrintStream) http.getOutputStream();

			if (poster == null)
				poster = new ByteArrayOutputStream();
			return poster;
		} catch (RuntimeException e) {
			disconnect();
			throw e;
		} catch (IOException e) {
			if (EXCEPTION_DEBUG)
				e.printStackTrace();
			disconnect();
			throw e;
		}
	}

	public synchronized InputStream getInputStream() throws IOException {
		// A disconnected connection yields no stream.
		if (disconnected)
			return null;

		if (!doInput) {
			throw new ProtocolException(
					"Cannot read from URLConnection"
							+ " if doInput=false (call setDoInput(true))");
		}
		if (inputStream != null)
			return inputStream;
		int redirects = 0;
		AuthenticationInfo serverAuthentication = null;
		AuthenticationInfo proxyAuthentication = null;
		try {
			do {
				if (disconnected) {
					if (CONNECT_DEBUG) {
						System.out
								.println("http.getInputStream: do not loop it is disconected !? ");
						Thread.dumpStack();
					}
					return null;
				}
				pe = new ProgressEntry(url.getFile(), null);
				ProgressData.pdata.register(pe);
				connect();
				if (disconnected)
					return null;
				ps = (PrintStream) http.getOutputStream();
				if (disconnected)
					return null;
				long t1 = System.currentTimeMillis();
				writeRequests();
				long t2 = System.currentTimeMillis();
				if (TIME_DEBUG)
					System.out.println("[" + getURL().getProtocol()
							+ "] writeRequests for " + (t2 - t1) + "ms to "
							+ getURL());
				if (pe == null) {
					pe = new ProgressEntry(url.getFile(), null);
					ProgressData.pdata.register(pe);
				}
				if (disconnected)
					return null;
				t1 = System.currentTimeMillis();
				http.parseHTTP(responses, pe);
				t2 = System.currentTimeMillis();
				if (TIME_DEBUG)
					System.out.println("[" + getURL().getProtocol()
							+ "] received responses for " + (t2 - t1)
							+ "ms from " + getURL() + " connectionObject: "
							+ hashCode());
				if (HEADERS_DEBUG) {
					System.out.println("RESPONSES: ");
					responses.print(System.out);
				}
				if (disconnected)
					return null;
				inputStream = http.getInputStream();
				if (Boolean.getBoolean("handler.http.gzip.support")) {
					// unzip if gzipped encoding
					String ce = getHeaderField("Content-Encoding");
					if (ce != null && ce.equals("gzip"))
						inputStream = new GZIPInputStream(inputStream);
				}
				// handle cookies
				if (cookiesEnabled()) {
					t1 = System.currentTimeMillis();
					getCookieSupport().extractCookies(this);
					if (TIME_DEBUG) {
						t2 = System.currentTimeMillis();
						if ((t2 - t1) > 0) {
							System.out.println("extracted cookies for " + (t2 - t1)
									+ " ms from " + getURL());
						}
					}
				}
				responseCode = http.getResponseCode();
				if (responseCode >= 400) {
					if (EXCEPTION_DEBUG) {
						System.out.println("HTTP " + responseCode + " FOR "
								+ http);
						Thread.dumpStack();
					}
				}
				// Check for (and follow) a Proxy Authentication demand.
				if (responseCode == HTTP_PROXY_AUTH) {
					if (proxyAuthentication != null) {
						proxyAuthentication.removeFromCache();
					}
					proxyAuthentication = getHttpProxyAuthentication();
					if (proxyAuthentication != null) {
						/*
						 * At this point we need to re-issue our request with a
						 * proxy Authentication header set. Reset our
						 * internals. It would seem reasonable to ask why we're
						 * using a 'loop' here. The explanation is that its
						 * needed to handle possible HTTP redirections.
						 */
						disconnect();
						// disconnect() sets disconnected, and it is cleared here so that the top
						// of the loop does not return null before the retry.
						disconnected = false;
						redirects++;
						continue;
					}
				}

				// Check for (and follow) an Authentication (server)
				// demand.
				if (responseCode == HTTP_UNAUTHORIZED) {
					if (serverAuthentication != null) {
						serverAuthentication.removeFromCache();
					}
					if (AUTHENTICATE_DEBUG)
						System.out.println("Authentication required for "
								+ getURL());
					serverAuthentication = getServerAuthentication();
					if (serverAuthentication != null) {
						disconnect();
						redirects++;
						disconnected = false;
						continue;
					}
				}

				// At this point we've actually got the correct
				// responses and input stream.
				if (responseCode == HTTP_OK
						|| (responseCode >= HTTP_MULT_CHOICE && responseCode <= HTTP_USE_PROXY)) {
					if (proxyAuthentication != null) {
						proxyAuthentication.addToCache();
					}
					if (serverAuthentication != null) {
						serverAuthentication.addToCache();
					}
				}
				// Now check if we need to follow the redirection.
				String oldProtocol = url.getProtocol();
				if (!followRedirect()) {
					if (method.equals("HEAD") || method.equals("TRACE")) {
						disconnect();
						inputStream = new EmptyInputStream();
						return inputStream;
					}
					String file = url.getFile();
					return inputStream;
				}
				redirects++;
				/*
				 * A redirect to another protocol is served by a new
				 * connection whose response is copied here.
				 */
				if (!url.getProtocol().equals(oldProtocol)) {
					disconnect();
					disconnected = false;
					URLConnection newConnection = url.openConnection();
					InputStream newStream = newConnection.getInputStream();
					if (newConnection instanceof HttpURLConnection) {
						HttpURLConnection newHTTPConnection = (HttpURLConnection) newConnection;
						responses = newHTTPConnection.responses;
						responseCode = newHTTPConnection.responseCode;
						responseMessage = newHTTPConnection.responseMessage;
						if (REDIRECT_DEBUG)
							System.out
									.println("Coppied response headers from new connection "
											+ newHTTPConnection.hashCode()
											+ " to "
											+ hashCode()
											+ ", url: " + url);
					}
					inputStream = newStream;
					return newStream;
				}
			} while (redirects < maxRedirects);
			if (redirects >= maxRedirects)
				throw new ProtocolException(
						"Server redirected too many times (" + redirects + ")");
		} catch (RuntimeException e) {
			// Once disconnected, a runtime exception is swallowed and null is returned, matching
			// the other null returns for a disconnected connection.
			if (disconnected) {
				if (TIME_DEBUG) {
					System.out
							.println("!! ignore disconnected connection " + this);
				}
				if (EXCEPTION_DEBUG) {
					System.out.println("runtime exc in http, disconnected = "
							+ disconnected + ", " + this);
					e.printStackTrace();
				}
			} else {
				if (EXCEPTION_DEBUG) {
					System.out.println("runtime exc in http, disconnected = "
							+ disconnected + ", " + this);
					e.printStackTrace();
				}
				disconnect();
				throw e;
			}
			return null;
		} catch (Exception lexc) {
			if (!disconnected)
				disconnect();
			IOException e = null;
			if (lexc instanceof IOException)
				e = (IOException) lexc;
			else {
				if (EXCEPTION_DEBUG) {
					System.out.println("exc in http, disconnected = "
							+ disconnected + ", " + this);
					lexc.printStackTrace();
				}
				e = new IOException(lexc.getMessage());
			}
			throw e;
		}

		return inputStream;
	}

	private void readFull() throws IOException {
		// check if content-length is writen in header and read it all
		int cl = -1;
		// A missing or unparsable content-length leaves cl at -1, and then nothing is read.
		try {
			cl = Integer.parseInt(responses.findValue("content-length"));
		} catch (Exception e) {
		}
		if (cl > 0) {
			byte[] bytes = new byte[cl];
			for (int total = 0; total != cl;) {
				int readed = inputStream.read(bytes);
				if (readed == -1)
					break;
				total += readed;
			}
		}
	}

	protected AuthenticationInfo getHttpProxyAuthentication() {
		AuthenticationInfo ret = null;
		// Get the authentication string
		String proxyAuthString = getHeaderField("Proxy-authenticate");
		String proxyHost = http.getProxyHostUsed();
		int proxyPort = http.getProxyPortUsed();
		// Credentials are looked up only when a proxy is in use and it sent a challenge. The cache
		// is checked first, then the http.proxyUser and http.proxyPassword properties, then
		// defaultAuth.
		if (proxyHost != null && proxyAuthString != null) {
			HeaderParser p = HeaderParser.getInstance(proxyAuthString);
			String proxyRealm = p.findValue("realm");
			String proxyScheme = p.findKey(0);
			HeaderParser.returnInstance(p);
			ret = AuthenticationInfo.getProxyAuth(proxyHost, proxyPort,
					proxyRealm);
			String defauth = null;
			if (ret == null) {
				try {
					URL u = ParseURL.makeURL(url.toString(), null);
					defauth = getDefaultProxyAuthentication(u, proxyScheme);
					if (AUTHENTICATE_DEBUG)
						System.out.println("default proxy auth "
								+ (defauth != null ? "***" : null));
					if (defaultAuth != null
							&& defaultAuth.schemeSupported(proxyScheme)
							&& (defauth == null)) {
						defauth = defaultAuth.authString(u, proxyScheme,
								proxyRealm);
						if (AUTHENTICATE_DEBUG)
							System.out.println("custom proxy auth "
									+ (defauth != null ? "***" : null));
					}
				} catch (MalformedURLException u) {
				}
				if (defauth != null) {
					// New credentials are always wrapped as Basic, whatever scheme the challenge
					// named.
					ret = new BasicAuthentication(true, proxyHost, proxyPort,
							proxyRealm, defauth);
				}
			}
			if (ret != null) {
				// If the headers cannot be set, null is returned, which ends the 407 retry in
				// getInputStream.
				if (!ret.setHeaders(this, null)) {
					ret = null;
				}
			}
		}
		return ret;
	}

	private String getDefaultProxyAuthentication(URL u, String scheme) {
		// implement JVM level authentication
		String userName = System.getProperty("http.proxyUser");
		String userPass = System.getProperty("http.proxyPassword");

		if (AUTHENTICATE_DEBUG)
			System.out
					.println("Default proxy authentication for scheme " + scheme
							+ " user: " + userName + " pass: "
							+ (userPass != null ? "***" : null));
		// A missing or empty user name yields no credentials. A missing password is concatenated
		// as the text "null".
		if (userName == null || userName.length() == 0) {
			return null;
		}
		byte[] buf = (userName + ":" + userPass).getBytes();

		// drop the references to the credentials
		userName = "";
		userPass = "";

		buf = Base64.encode(buf);
		return new String(buf, 0, buf.length - 1);
	}

	private String getDefaultServerAuthentication(URL u, String scheme) {
		// implement JVM level authentication
		String userName = System.getProperty("http.serverUser");
		String userPass = System.getProperty("http.serverPassword");

		if (AUTHENTICATE_DEBUG)
			System.out.println("Default server authentication for scheme "
					+ scheme + " user: " + userName + " pass: "
					+ (userPass != null ? "***" : null));
		if (userName == null || userName.length() == 0) {
			return null;
		}
		byte[] buf = (userName + ":" + userPass).getBytes();

		// drop the references to the credentials
		userName = "";
		userPass = "";

		buf = Base64.encode(buf);
		return new String(buf, 0, buf.length - 1);
	}

	// Seems that the format of the Authenticate header could possibly by
	// '1#challenge', where each challenge is in the form:
	// auth-scheme 1*SP realm *(comma (token EQUAL authorized-string))
	// Thus, really there may be multiple challenges here.
	// However, I don't see how we can have multiple challenges
	// unless we have multiple authorization schemes.
	// Thus a possible string such as
	// 'WWW-Authenticate: BASIC realm="foo", radius, realm="bar"'
	// must mean basic auth with realm values "foo", and "bar",
	// and radius auth.

	protected AuthenticationInfo getServerAuthentication() {
		AuthenticationInfo ret = null;
		// Get the authentication string
		String authString = getHeaderField("WWW-Authenticate");
		if (authString != null) {
			HeaderParser p = HeaderParser.getInstance(authString);
			String realm = p.findValue("realm");
			String scheme = p.findKey(0);

			HeaderParser.returnInstance(p);

			// look for cached authentication first
			ret = AuthenticationInfo.getServerAuth(url, realm);
			String defauth = null;
			if (ret == null) {
				try {
					URL u = ParseURL.makeURL(url.toString(), null);
					defauth = getDefaultServerAuthentication(u, scheme);
					if (AUTHENTICATE_DEBUG)
						System.out.println("default server auth "
								+ (defauth != null ? "***" : null));
				} catch (MalformedURLException u) {
				}
			}
			if (ret == null && defaultAuth != null
					&& defaultAuth.schemeSupported(scheme)
					&& (defauth == null)) {
				defauth = defaultAuth.authString(url, scheme, realm);
				if (AUTHENTICATE_DEBUG)
					System.out.println("custom server auth "
							+ (defauth != null ? "***" : null));
			}

			if (defauth != null) {
				if (AUTHENTICATE_DEBUG)
					System.out.println("user authenticated to server with "
							+ "***");
				ret = new BasicAuthentication(false, url, realm, defauth);

			} else {
				if (AUTHENTICATE_DEBUG)
					System.out.println("user authentication to server canceled ");
			}
			if (ret != null) {
				if (!ret.setHeaders(this, null)) {
					ret = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Unconditionally set (or possibly reset) the URL that this URLConnection
	 * points to.
	 */

	public void setURL(URL u, String protocol, String host, int port,
			String file, String ref) {
		handler.setURL(u, protocol, host, port, file, ref);
	}

	protected boolean isHTTPS() {
		return false;
	}

	/**
	 * @return true if we should follow a redirect If the user's URL has a
	 *         ref, then this is not appened to the redirected URL
	 */
	protected boolean followRedirect() throws Exception {
		// The per-connection flag set by setInstanceFollowRedirects is consulted here.
		if (!getInstanceFollowRedirects())
			return false;
		// will use 'responses' to detect if redirection is required
		int stat = http.getResponseCode();
		// 304 is not a redirect. A 3xx without a Location header ends the loop with the current
		// response.
		if (stat >= HTTP_MULT_CHOICE && stat <= HTTP_USE_PROXY && stat != HTTP_NOT_MODIFIED) {
			String loc = getHeaderField("Location");
			if (loc == null)
				return false;
			if (REDIRECT_DEBUG)
				System.out.println("[" + getURL().getProtocol() + "] "
						+ "REDIRECTION " + url + " -> " + loc);
			disconnect();
			responses = new MessageHeader(15);
			// For 305 the Location is used as a proxy for the same request. connected is set
			// because the new client is already open, and the request line is rewritten for that
			// client's file.
			if (stat == HTTP_USE_PROXY) {
				// Use the location as a proxy.
				URL url = HandlerFactory.createURLWithHandler(loc, null);
				http = getProxiedClient(url);
				// make sure the request line reflects the new client
				requests.set(0, method + " " + http.getURLFile() + " "
						+ httpVersion, null);
				connected = true;
				disconnected = false;
			} else {
				URL url;
				url = ParseURL.makeURL(this.url.toString(), loc);
				// Observers learn the redirect target before this.url changes.
				notifyObservers(url);
				String currentProtocol = this.url.getProtocol();
				String currentHost = this.url.getHost();
				makeURL(url);
				if (!url.getProtocol().equals(currentProtocol))
					this.url = url;
				// With handler.http.redirect.disable.https set, a cross-protocol redirect returns
				// without connecting. getInputStream then sees the changed protocol and opens a
				// separate connection.
				if (!(url.getProtocol().equals(currentProtocol))
						&& Boolean.getBoolean("handler.http.redirect.disable.https")) {
					System.out.println("??? PROBLEM redirect from "
							+ currentProtocol + " to " + url.getProtocol());
					return true;
				}

				// Unless handler.http.strictPostRedirect is set, a redirected POST is resent as a
				// GET with rebuilt headers and no body.
				if (method.equals("POST")
						&& !Boolean.getBoolean("handler.http.strictPostRedirect")) {

					// the redirected request is resent as GET without body
					if (HEADERS_DEBUG || REDIRECT_DEBUG) {
						System.out.println("redirectes changes POST to GET ");
					}
					requests = new MessageHeader(10);
					setRequests = false;

					setRequestMethod("GET");
					poster = null; // falsify any real post data!
					doOutput = false;
					connect();
				} else {
					setRequests = false;
					if (!url.getHost().equalsIgnoreCase(currentHost))
						dropSiteHeaders();
					connect();

					if (http == null) {
						return false;
					}

					// HTTP/1.1 SPEC states a host field must be sent
					requests.set("Host", this.url.getHost()
							+ ((this.url.getPort() != -1 && this.url.getPort() != 80) ? ":"
									+ String.valueOf(this.url.getPort()) : "").intern());

				}
			}
			return true;
		}
		return false;
	}

	private void dropSiteHeaders() {
		MessageHeader kept = new MessageHeader(10);
		String k;
		for (int i = 0; (k = requests.getKey(i)) != null; i++) {
			if (!k.equalsIgnoreCase("Cookie")
					&& !k.equalsIgnoreCase("Authorization"))
				kept.add(k, requests.getValue(i));
		}
		requests = kept;
	}

	protected void makeURL(URL newURL) {
		if (JDK1_1)
			setURL(url, newURL.getProtocol(), newURL.getHost(),
					newURL.getPort(), newURL.getFile(), newURL.getRef());
		else
			url = newURL;
	}

	/**
	 * Make sure we close the underlying socket if we know we're done with it,
	 * otherwise save it for another connection.
	 */
	public void disconnect() {
		// disconnect is idempotent. It also clears connectOnceTried so that a later connect() does
		// not print the second-connect warning.
		if (disconnected)
			return;

		disconnected = true;
		connectOnceTried = false;
		if (pe != null) {
			ProgressData.pdata.unregister(pe);
			pe = null;
		}
		if (http != null) {
			// Non-keep-alive sockets are closed. A keep-alive socket stays open only when its
			// cache is full; otherwise it is closed.
			if (!http.isKeepAlive()) {
				if (TIME_DEBUG || HttpClient.CLOSE_DEBUG) {
					System.out.println("disconect not keep alive socket, "
							+ url);
				}
				http.closeServer();
			} else if (http.kas != null && http.kas.isFull()) {
				if (TIME_DEBUG || HttpClient.CLOSE_DEBUG) {
					System.out.println("dont disconect keep alive socket, "
							+ url + ", httpClient " + http + ", kas: "
							+ http.kas);
				}
				// keep opened socket open
			} else {
				if (TIME_DEBUG || HttpClient.CLOSE_DEBUG) {
					System.out.println("disconect keep alive socket which is not readed to the end, "
							+ url + ", httpClient " + http);
				}
				http.closeServer();
			}
			http = null;
			connected = false;
		}
		connected = false;
	}

	public boolean usingProxy() {
		if (http != null) {
			return http.usingProxy;
		}
		return false;
	}

	/**
	 * Reading a header sends the request if needed. IOExceptions are swallowed, so a failed
	 * request shows up here as a missing header.
	 */
	public String getHeaderField(String n) {
		try {
			getInputStream();
		} catch (IOException e) {
		}
		return responses.findValue(n);
	}

	public String getHeaderField(int n) {
		try {
			getInputStream();
		} catch (IOException e) {
		}
		return responses.getValue(n);
	}

	public String getHeaderFieldKey(int n) {
		try {
			getInputStream();
		} catch (IOException e) {
		}
		return responses.getKey(n);
	}

	public void setRequestProperty(String k, String v) {
		// After connecting, request properties are refused with IllegalAccessError, which is an
		// Error and not an exception.
		if (connected) {
			throw new IllegalAccessError("Already connected " + url);
		}
		// set-cookie may occur several times, all other keys are replaced
		if ("set-cookie".equalsIgnoreCase(k)) {
			requests.add(k, v);
		} else {
			requests.set(k, v);
		}
	}

	/**
	 * Unlike setRequestProperty this is not blocked once connected, so authentication headers can
	 * be set between retries.
	 */
	public void setAuthenticationProperty(String k, String v) {
		requests.set(k, v);
	}

	public String getRequestProperty(String k) {
		return requests.findValue(k);
	}

	/**
	 * This releases the progress entry when the connection is dropped without disconnect().
	 */
	public void finalize() {
		if (pe != null) {
			ProgressData.pdata.unregister(pe);
			pe = null;
		}
	}

	public void setInstanceFollowRedirects(boolean followRedirect) {
		// The value applies to this connection only.
		instanceFollowRedirects = followRedirect;
	}

	String getMethod() {
		return method;
	}

	public String toString() {
		return getClass() + "@" + hashCode() + ", " + http;
	}

	// reduced version of Observer holding a single observer
	protected ConnectionObserver browserConnnection;

	/**
	 * Only one observer is held, so a new registration replaces the previous one, and obj is not
	 * used.
	 */
	public void register(ConnectionObserver con, Object obj) {
		browserConnnection = con;
	}

	public void unregister(ConnectionObserver con, Object obj) {
		if (browserConnnection != null && browserConnnection.equals(con))
			browserConnnection = null;
	}

	public void unregisterObserver(ConnectionObserver con) { // nothing to do
	}

	public void notifyObservers(Object param) {
		if (browserConnnection != null) {
			if (CONNECT_DEBUG)
				System.out.println("NOTIFY OBSERBER : " + browserConnnection
						+ " TO REDIRECT TO " + param);
			browserConnnection.update(param);
		}
	}

	private Handler handler;

	/**
	 * This returns the shared Handler instance, not the handler passed to the constructor.
	 */
	protected URLStreamHandler getHandler() {
		return Handler.getInstance();
	}
}
