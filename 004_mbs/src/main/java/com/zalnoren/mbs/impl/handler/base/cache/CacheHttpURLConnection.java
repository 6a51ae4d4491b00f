/*
 * Serves HTTP responses from an on-disk cache node when the entry is still fresh, and otherwise
 * goes to the network. For a partly loaded entry it resumes with a Range request, and for a
 * complete but stale entry it revalidates with If-Modified-Since and If-None-Match. connect
 * chooses between cache and network and sets validCN; getInputStream then either opens the cached
 * entity file or acts on the response code, merging or replacing the stored headers. Seven headers
 * used for freshness and content live in the h* fields and are removed from the headers Vector;
 * the accessors present both as one list. The header, code and date accessors all call
 * getInputStream first, so the request runs once and later calls read shared state.
 */
package com.zalnoren.mbs.impl.handler.base.cache;

import com.zalnoren.mbs.handler.CacheNode;
import com.zalnoren.mbs.handler.CacheSupport;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.handler.http.Handler;
import com.zalnoren.mbs.impl.handler.http.MBrowserHttpURLConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class CacheHttpURLConnection extends MBrowserHttpURLConnection {

    /**
     * Boolean.getBoolean is true only when the named system property exists and equals "true"
     * ignoring case, so each debug switch is off by default.
     */
    private static boolean DEBUG_STREAM = Boolean.getBoolean("browser.cache.stream.debug");
    private static final boolean CACHE_DUMP = Boolean.getBoolean("handler.cache.debug");
    private static final boolean CACHE_RANGE_DUMP = Boolean.getBoolean("handler.cache.range.debug");

    /**
     * Cache node for this request. It is looked up, or created, in connect and is read by nearly
     * every later method.
     */
    private CacheNodeImpl cn;
    /**
     * Response headers as ResHeader entries, minus the seven values held in the h* fields below;
     * getResHeaders and setHeaderField keep the two sets disjoint.
     */
    private Vector headers;
    private String hExpires;
    private String hCacheControl;
    private String hDate;
    private String hLastModified;
    private String hETag;
    private String hContantType;
    private String hContentLength;
    
    /**
     * Case-insensitive hashes of header names, compared against makeUpperCaseHash of incoming
     * names so lookups avoid string comparison.
     */
    private static final int EXPIRES = makeUpperCaseHash("EXPIRES");
    private static final int CACHE_CONTROL = makeUpperCaseHash("CACHE-CONTROL");
    private static final int DATE = makeUpperCaseHash("DATE");
    private static final int LAST_MODIFIED = makeUpperCaseHash("LAST-MODIFIED");
    private static final int ETAG = makeUpperCaseHash("ETAG");
    private static final int CONTENT_TYPE = makeUpperCaseHash("CONTENT-TYPE");
    private static final int CONTENT_LENGTH = makeUpperCaseHash("CONTENT-LENGTH");

    /**
     * Hop-by-hop header names; loadNewHeaders never stores headers whose hash matches one of
     * these.
     */
    private static final int CONNECTION = makeUpperCaseHash("CONNECTION");
    private static final int KEEP_ALIVE = makeUpperCaseHash("KEEP-ALIVE");
    private static final int PROXY_AUTHENTICATE = makeUpperCaseHash("PROXY-AUTHENTICATE");
    private static final int PROXY_AUTHORIZATION = makeUpperCaseHash("PROXY-AUTHORIZATION");
    private static final int TE = makeUpperCaseHash("TE");
    private static final int TRAILERS = makeUpperCaseHash("TRAILERS");
    private static final int TRANSFER_ENCODING = makeUpperCaseHash("TRANSFER-ENCODING");
    private static final int UPGRADE = makeUpperCaseHash("UPGRADE");

    /**
     * Key under which the node is stored. For a POST it also carries the request body, so it can
     * differ from the request URL.
     */
    private String oldURL;

    private static TimeZone tz = TimeZone.getTimeZone("GMT");

    /**
     * True when the response is served from the cache node rather than the network; accessors
     * branch on it to pick node or superclass values.
     */
    public boolean validCN = false;    
    /**
     * Bytes already on disk for a partly loaded entry; it is the Range start offset and is passed
     * to the joining stream on a 206.
     */
    private long rl;

    public CacheHttpURLConnection(URL u, Handler handler) throws IOException {
        super(u, handler);
        // Captured before any redirect can change the URL, so the node stays keyed on the URL that
        // was requested.
        oldURL = u.toString();
    }

    private CacheSupport getCacheSupport() {
        return getContext().getCacheSupport();
    }

    /**
     * Connecting more than once is a no-op, so the cache and network decision is made only once
     * per connection.
     */
    public void connect() throws IOException {
        if (connected) return;

        CacheSupportImpl cache = (CacheSupportImpl) getCacheSupport();
        // With a corrupted cache the connection behaves as a plain network fetch and cn stays
        // null; getInputStream checks isCorrupted again for the same reason.
        if (cache.isCorrupted()) {
            validCN = false;
            super.connect();
            return;
        }

        String cnName = getURL().toString();
        if (doOutput) {
            setRequestMethod("POST");
            cnName = cnName.concat("?").concat(new String(poster.toByteArray()).intern());
            oldURL = cnName;
        }

        cn = (CacheNodeImpl) cache.getNode(cnName);
        // No entry yet: fetch first, then create the node under oldURL. validCN stays false so
        // getInputStream takes the network path and fills the node.
        if (cn == null) {
            super.connect();
            cn = (CacheNodeImpl) cache.addNode(oldURL);
            validCN = false;

            if (CACHE_DUMP) {
                System.out.println("NO CACHED NODE " + cnName);
            }

        } else {

            if (cn.isValidating()) {
                if (CACHE_DUMP) {
                    System.out.println("Two Threads validating " + cn);
                    System.out.println("Expect to be loaded fully this node.");
                }
            }

            // Marks the node as in use by this connection; getInputStream clears it and wakes
            // threads waiting on the node once the stream is ready.
            cn.setValidating(true);

            //loading in progress - make range request here if possible
            if (!cn.isLoaded()) {
                // The entity file length is how many bytes an earlier load wrote. For example,
                // 4096 bytes on disk gives Range: bytes=4096-, and a 206 reply is then joined onto
                // those bytes.
                rl = cn.getEntityFile().length();
                if (rl > 0) {
                    if (CACHE_RANGE_DUMP)
                        System.out.println("[cache] performing a range request (Range: bytes=" + rl + "-)");

                    setRequestProperty("Range", "bytes=" + rl + '-');
                }
                
                super.connect();
                validCN = false;
                if (CACHE_DUMP) {
                    System.out.println("CACHE NODE NOT LOADED " + cnName);
                }
            } else if (isValidCN(cn)) {
                // A fresh entry is marked connected without opening a socket; getInputStream then
                // reads the entity file.
                connected = true;
                if (CACHE_DUMP) {
                    System.out.println("CACHE NODE VALID " + cnName);
                }
            } else {
		String headerValue;
                boolean pragmaNoCache = (headerValue = getRequestProperty("Pragma")) != null && headerValue.equalsIgnoreCase("no-cache");
                String cc = getCacheControlDirective(getRequestProperty("Cache-Control"), "no-cache");
                boolean ccNoCache = cc != null;
                boolean fullReload = pragmaNoCache && ccNoCache;

                if (fullReload) {
                    if (CACHE_DUMP) {
                        System.out.println("MAKE FULL RELOAD " + cnName);
                    }
                } else {
                    if (CACHE_DUMP) {
                        System.out.println("CACHE NODE VALIDATING " + cnName);
                    }
                    // The stored validators turn the request into a conditional one, so an
                    // unchanged resource comes back as 304 and the cached file is reused.
                    if (hLastModified != null)
                        setRequestProperty("If-Modified-Since", hLastModified);

                    if (hETag != null)
                        setRequestProperty("If-None-Match", hETag);
                }

                super.connect();
            }
        }
    }

    /**
     * The order matters: headers must be loaded and split before any freshness check reads
     * hCacheControl, hDate or hExpires. A max-stale request directive accepts the entry at any
     * age. An unparseable Date is treated as missing, and an unparseable Expires counts as
     * expired.
     */
    private boolean isValidCN(CacheNode cn) {
        // Read before loadHeaders because it depends only on the request headers. Any max-stale
        // directive, with or without a value, later skips every freshness test.
        boolean isMaxStaleSet = getCacheControlDirective(getRequestProperty("Cache-Control"), "max-stale") != null;
        headers = cn.loadHeaders();
        if (headers == null) {
            validCN = false;
            return false;
        }

        // Resets the h* fields and pulls them out of the freshly loaded Vector; it also copies the
        // stored response code and message into this connection.
        getResHeaders();

        if (isMaxStaleSet) {
            if (CACHE_DUMP) {
                System.out.println("CACHE NODE STALE " + cn);
            }

            validCN = true;
            return true;
        }
	String headerValue;
        headerValue = getRequestProperty("Cache-Control");
        boolean pragmaNoCache = (headerValue = getRequestProperty("Pragma")) != null && headerValue.equalsIgnoreCase("no-cache");
        String cc = getCacheControlDirective(getRequestProperty("Cache-Control"), "no-cache");
        boolean ccNoCache = cc != null;

        if (ccNoCache || pragmaNoCache || doOutput) {
            if (CACHE_DUMP) {
                System.out.println("CACHE NODE RESET because " + (ccNoCache ? getRequestProperty("Cache-Control") : (pragmaNoCache ? getRequestProperty("Pragma") : (doOutput ? "DO OUTPUT" : "OTHER THING"))));
            }

            cn.setLoaded(false);
            validCN = false;
            return false;
        }

        // The context's never-expire flag serves any stored entry regardless of status or age;
        // otherwise the stored status and headers must permit caching and the entry must not have
        // expired.
        return validCN = neverExpire() || (isCacheble() && !isExpired());
    }

    private boolean neverExpire() {
        return getContext().getBoolean(ConnectionContext.CACHE_EXPIRE_NEVER);
    }

    /**
     * Once redirects are finished and the final target was found in the cache, the node is also
     * registered under the originally requested URL. A later request for that URL then hits the
     * node directly.
     */
    protected boolean followRedirect() throws Exception {
        boolean b = super.followRedirect();
        if (!b && validCN) {
            getCacheSupport().setNode(oldURL, cn);
        }

        return b;
    }

    /**
     * Walks the Vector backwards so removeElementAt never shifts an element that has not been
     * visited yet. If a name appears twice, the entry nearest the front is seen last and wins.
     */
    private void getResHeaders() {
        hCacheControl = null;
        hLastModified = null;
        hETag = null;
        hExpires = null;
        hDate = null;
        hContantType = null;
        hContentLength = null;
        responseCode = cn.getResponseCode();
        responseMessage = cn.getResponseMessage();

        int size = headers.size();
        ResHeader rs;

        for (int i = size - 1; i >= 0; i--) {
            int hashKey = makeUpperCaseHash((rs = ((ResHeader) headers.elementAt(i))).getKey());

            if (hashKey == EXPIRES) {
                hExpires = rs.getValue();
                headers.removeElementAt(i);
            } else if (hashKey == CACHE_CONTROL) {
                hCacheControl = rs.getValue();
                headers.removeElementAt(i);
            } else if (hashKey == DATE) {
                hDate = rs.getValue();
                headers.removeElementAt(i);
            } else if (hashKey == LAST_MODIFIED) {
                hLastModified = rs.getValue();
                headers.removeElementAt(i);
            } else if (hashKey == ETAG) {
                hETag = rs.getValue();
                headers.removeElementAt(i);
            } else if (hashKey == CONTENT_TYPE) {
                hContantType = rs.getValue();
                headers.removeElementAt(i);
            } else if (hashKey == CONTENT_LENGTH) {
                hContentLength = rs.getValue();
                headers.removeElementAt(i);
            }
        }

    }

    /**
     * Returns the same stream on every call after the first, which is what lets the accessors call
     * it freely. The early returns for a disconnected or corrupted connection leave the validating
     * flag untouched.
     */
    public InputStream getInputStream() throws IOException {
        if (disconnected)
            return null;

        if (inputStream != null)
            return inputStream;

        connect();

        if (((CacheSupportImpl)getCacheSupport()).isCorrupted()) {
            inputStream = super.getInputStream();
            return inputStream;
        }

        if (validCN) {
            if (CACHE_DUMP)
                System.out.println("Hit from mBrowser cache: " + url + " : " + cn);

            // A cached redirect is replayed by switching this connection's URL to the stored
            // target before the file is opened, so callers see the final URL.
            String redirectToURL = cn.getRedirectedURL();
            if (redirectToURL != null) {
                URL url2 = new URL(redirectToURL);
                makeURL(url2);
            }

            inputStream = new FileInputStream(cn.getEntityFile());
        } else {
            InputStream in = super.getInputStream();
            // validCN is read again after the superclass call. If it is now set, the cached file
            // is served and the network stream is closed unused.
            if (validCN) {  //new URL in response to the previousURL - could be redirect
                if (CACHE_DUMP)
                    System.out.println("Hit afret redirecting from mBrowser cache: " + url + " : " + cn);

                inputStream = new FileInputStream(cn.getEntityFile());
                closeQuietly(in);
            } else if (responseCode == HTTP_NOT_MODIFIED) {
                File cnFile = cn.getEntityFile();
                if (cnFile.exists()) {
                    inputStream = new FileInputStream(cnFile);
                    loadNewHeaders(false);
                } else {
                    if (CACHE_DUMP)
                        System.out.println("No cache file " + cnFile + " for " + cn);

                    inputStream = null;
                    disconnected = true;
                }
                closeQuietly(in);
                cn.setLoaded(inputStream != null);
                if (CACHE_DUMP) {
                    System.out.println("Validating : cache entry is valid : " + url + " : " + cn);
                    ((CacheSupportImpl) getCacheSupport()).dumpCacheSize();
                }
            } else if (responseCode == HTTP_PARTIAL) {   // 206 range request

                if (CACHE_RANGE_DUMP) {
                    System.out.println("RangeRequest: cache entry  " + url + " : " + cn.getEntityFile().length());
                }

                if (cn.isLock()) {
                    inputStream = new BufferedInputStream(new ConCatInputStream(new FileInputStream(cn.getEntityFile()), in, rl, getContext()));
                } else {
                    inputStream = new BufferedInputStream(new ConCatInputStream(cn, in, rl, getContext()));
                }
                loadNewHeaders(false);

            } else if (responseCode > HTTP_BAD_REQUEST) {
                inputStream = super.getInputStream();
            } else {
                // Any other code is a full reload: the node takes the new status, and a redirect
                // target if the URL changed since construction, and is marked not loaded before
                // its headers are replaced.
                cn.setResponseCode(responseCode);
                cn.setResponseMessage(responseMessage);

                if (CACHE_DUMP)
                    System.out.println("Reload : cache entry  " + url + " : " + cn + ", response code " + responseCode);

                if (!url.toString().equals(oldURL))
                    cn.setRedirectedURL(url.toString());

                cn.decrementCacheSize();
                
                cn.setLoaded(false);
                // Assigned before loadNewHeaders because that method calls getLastModified, and
                // getContentLength is called just below; both call getInputStream, which returns
                // at once when inputStream is set instead of starting another fetch.
                inputStream = in;
                loadNewHeaders(true);

                // The network stream is wrapped together with the node and the response length,
                // and this wrapper replaces the raw stream handed out to the caller.
                inputStream = new InputStreamFS(in, cn, getContentLength(), getContext());

            }
        }

        cn.setValidating(false);

        // notifyAll needs the node's monitor. It wakes any threads waiting on this node now that
        // it is no longer validating.
        synchronized (cn) {
            cn.notifyAll();
        }

        return inputStream;
    }

    public String getHeaderFieldFromCN(String name, boolean optimizedSearch) {
        int nameHache = makeUpperCaseHash(name);

        if (optimizedSearch) {
            if (nameHache == EXPIRES)
                return hExpires;
            if (nameHache == CACHE_CONTROL)
                return hCacheControl;
            if (nameHache == DATE)
                return hDate;
            if (nameHache == LAST_MODIFIED)
                return hLastModified;
            if (nameHache == ETAG)
                return hETag;
            if (nameHache == CONTENT_TYPE)
                return hContantType;
            if (nameHache == CONTENT_LENGTH)
                return hContentLength;
        }
        String res = null;
        for (int i = 0; i < headers.size(); i++) {
            if (((ResHeader) headers.elementAt(i)).getKey().equalsIgnoreCase(name)) {
                res = ((ResHeader) headers.elementAt(i)).getValue();
                break;
            }
        }
        return res;
    }

    /**
     * After the request, a cache hit answers from the node's stored headers and anything else from
     * the live response. Any exception yields null.
     */
    public String getHeaderField(String name) {
        try {
            getInputStream();   //get request is made
            if (validCN)
                return getHeaderFieldFromCN(name, true);

            return super.getHeaderField(name);

        } catch (Exception ioe) {
            if (DUMP) {
                ioe.printStackTrace();
            }
        }
        return null;
    }

    /**
     * On a cache hit, index n first covers the Vector and then the non-null h* fields in a fixed
     * order. For example, with 3 Vector entries, no Expires, and Cache-Control and Date present,
     * n=3 gives CACHE-CONTROL and n=4 gives DATE. The order matches getAllHeaders.
     */
    public String getHeaderFieldKey(int n) {
        try {
            getInputStream();
            if (validCN) {
                int size = headers.size();
                if (n > size - 1) { //no such key in the headers Vector

                    int i = size - 1;

                    //all the headers not existing as a ResHeader in the headers Vector are stored with an unique field 
                    if (hExpires != null) {
                        if (++i == n)
                            return "EXPIRES";
                    }
                    if (hCacheControl != null) {
                        if (++i == n)
                            return "CACHE-CONTROL";
                    }
                    if (hDate != null) {
                        if (++i == n)
                            return "DATE";
                    }
                    if (hLastModified != null) {
                        if (++i == n)
                            return "LAST-MODIFIED";
                    }
                    if (hETag != null) {
                        if (++i == n)
                            return "ETAG";
                    }
                    if (hContantType != null) {
                        if (++i == n)
                            return "CONTENT-TYPE";
                    }
                    if (hContentLength != null) {
                        if (++i == n)
                            return "CONTENT-LENGTH";
                    }
                    return null;  //no such index in the headers Vector
                }
                return ((ResHeader) headers.elementAt(n)).getKey();
            }

            return super.getHeaderFieldKey(n);

        } catch (NullPointerException npe) {
            loadNewHeaders(false);
            return getHeaderFieldKey(n);
        } catch (Exception ioe) {
            if (DUMP)
                ioe.printStackTrace();
        }

        return null;
    }

    /**
     * Values are indexed exactly as keys are in getHeaderFieldKey, so equal indexes always pair a
     * key with its value.
     */
    public String getHeaderField(int n) {
        try {
            getInputStream();
            if (validCN) {
                int size = headers.size();
                
                if (n > size - 1) {  //no such key in the headers Vector

                    int i = size - 1;

                    //all the headers not existing as a ResHeader in the headers Vector are stored with an unique field 
                    if (hExpires != null) {
                        if (++i == n)
                            return hExpires;
                    }
                    if (hCacheControl != null) {
                        if (++i == n)
                            return hCacheControl;
                    }
                    if (hDate != null) {
                        if (++i == n)
                            return hDate;
                    }
                    if (hLastModified != null) {
                        if (++i == n)
                            return hLastModified;
                    }
                    if (hETag != null) {
                        if (++i == n)
                            return hETag;
                    }
                    if (hContantType != null) {
                        if (++i == n)
                            return hContantType;
                    }
                    if (hContentLength != null) {
                        if (++i == n)
                            return hContentLength;
                    }
                    return null;  //no such index in the headers Vector
                }
                return ((ResHeader) headers.elementAt(n)).getValue();
            }

            return super.getHeaderField(n);

        } catch (NullPointerException npe) {
            loadNewHeaders(false);
            return getHeaderField(n);
        } catch (Exception ioe) {
            if (DUMP) {
                ioe.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A cache hit reports the status stored with the node, not the one from any network response.
     */
    public int getResponseCode() throws IOException {
        getInputStream();   //request is made
        if (validCN)
            return cn.getResponseCode();
        return responseCode;
    }

    public String getResponseMessage() throws IOException {
        getInputStream();    //request is made
        if (validCN)
            return cn.getResponseMessage();
        return responseMessage;
    }

    /**
     * With reload false, the headers already held are kept and only Warning entries whose value
     * starts with 1 are dropped, so live values overwrite matching names. With reload true, every
     * stored header is cleared first.
     */
    private void loadNewHeaders(boolean reload) {
        if (headers == null) {
            headers = new Vector();
        } else {
            if (!reload) {
                //delete old Warning headers with code 1xx
                ResHeader rs;
                for (int i = headers.size() - 1; i >= 0; i--) {
                    rs = ((ResHeader) headers.elementAt(i));

                    if (rs.getKey().equalsIgnoreCase("Warning")) {
                        if (rs.getValue().charAt(0) == '1')
                            headers.removeElementAt(i);
                    }
                }
            } else {
                hCacheControl = null;
                hDate = null;
                hETag = null;
                hExpires = null;
                hLastModified = null;
                hContantType = null;
                hContentLength = null;

                headers.removeAllElements();
            }
        }

        
        String headerFieldKey;
        // Index 0 is skipped because in HttpURLConnection it holds the status line with a null
        // key; the loop ends at the first null key or when the connection is disconnected.
        for (int i = 1; !disconnected && (headerFieldKey = (super.getHeaderFieldKey(i))) != null; i++) {
            if (!isHopeByHopeHeader(headerFieldKey)) {  //proxy-rules
                String hfv;
                setHeaderField(headerFieldKey, hfv = super.getHeaderField(i));
            }

        }

        //redefine max-age
        long defaultMaxAge = getContext().getLong(ConnectionContext.CACHE_MAX_AGE) /1000;
        // When the response has neither max-age nor Expires, a max-age is synthesized from the
        // context default in seconds. If there is no ETag but a Last-Modified, a tenth of the time
        // since modification is used instead; for example, modified 100000 s ago gives 10000 s.
        if (defaultMaxAge > 0 && getCacheControlDirective(hCacheControl, "max-age") == null && hExpires == null) {
            long LM = getLastModified();
            if (hETag == null && LM > 0) {
                defaultMaxAge = (System.currentTimeMillis() - LM) / 10000;
                if (defaultMaxAge <= 0)
                    defaultMaxAge = 0;
            }
            // The current age is added so the entry stays fresh for the lifetime measured from
            // now; for example, Date 30 s ago and a 3600 s lifetime gives max-age=3630. A Warning
            // records the heuristic.
            setHeaderField("Cache-Control", "max-age=".concat(String.valueOf((getCurrentAge() / 1000 + defaultMaxAge)).intern()));
	    setHeaderField("Warning", "110 Response is stale");
        }

        try {
            // If the headers cannot be saved, the whole entry is deleted from the cache so a node
            // with missing headers is not kept.
            cn.saveHeaders(getAllHeaders());
        } catch (Exception e) {
            if (DUMP) {
                e.printStackTrace();
            }
            CacheSupportImpl cache = (CacheSupportImpl) getCacheSupport();
            cache.deleteURL(oldURL);
        }
    }

    /**
     * Builds the stored form: the remaining headers first, then the seven h* values under
     * upper-case names. getResHeaders splits them out again on the next load.
     */
    private Vector getAllHeaders() {
        Vector allHeaders = new Vector();

        int size = headers.size();

        for (int i=0; i<size; i++) {
            allHeaders.addElement(headers.elementAt(i));
        }

        if (hExpires != null)
            allHeaders.addElement(new ResHeader("EXPIRES", hExpires));
        if (hCacheControl != null)
            allHeaders.addElement(new ResHeader("CACHE-CONTROL", hCacheControl));
        if (hDate != null)
            allHeaders.addElement(new ResHeader("DATE", hDate));
        if (hLastModified != null)
            allHeaders.addElement(new ResHeader("LAST-MODIFIED", hLastModified));
        if (hETag != null)
            allHeaders.addElement(new ResHeader("ETAG", hETag));
        if (hContantType != null)
            allHeaders.addElement(new ResHeader("CONTENT-TYPE", hContantType));
        if (hContentLength != null)
            allHeaders.addElement(new ResHeader("CONTENT-LENGTH", hContentLength));

        return allHeaders;
    }

    //status codes 200, 203, 206, 300, 301, 410
    private boolean isCacheble() {
        if (responseCode != HTTP_OK && responseCode != HTTP_NOT_AUTHORITATIVE && responseCode != HTTP_PARTIAL && responseCode != HTTP_MULT_CHOICE && responseCode != HTTP_MOVED_PERM && responseCode != HTTP_GONE) {
            if (CACHE_DUMP) {
                System.out.println("CACHE NODE not Cacheable, responseCode=" + responseCode);
            }

            return false;
        }

        boolean ccd = false;
        String cc = getHeaderFieldFromCN("Cache-Control", true);

	String headerValue;
        if (getCacheControlDirective(cc, "no-cache") != null || getCacheControlDirective(cc, "no-store") != null || (headerValue = getHeaderFieldFromCN("Pragma", true)) != null && headerValue.equalsIgnoreCase("no-cache") || (headerValue = getHeaderFieldFromCN("set-cookie", true)) != null) {
            ccd = true;
            if (CACHE_DUMP) {
                System.out.println("CACHE NODE NOT CacheAble " + url + ", Cache-Control: " + cc + ", Pragma: " + getHeaderFieldFromCN("Pragma", true) + ", set-cookie: " + getHeaderFieldFromCN("set-cookie", true));
            }
        }


        return !ccd;
    }

    //freshness_lifetime default calculated freshness lifetime
    private long checkFreshnessLifetime(long freshness_lifetime) {
        String header = getCacheControlDirective(hCacheControl, "max-age");
        if (header != null) {
            return Long.parseLong(header) * 1000;
        }
        header = getCacheControlDirective(hCacheControl, "max-stale");
        if (header != null) {
            return freshness_lifetime + Long.parseLong(header) * 1000;
        }
        header = getCacheControlDirective(hCacheControl, "min-fresh");
        if (header != null) {
            return freshness_lifetime - Long.parseLong(header) * 1000;
        }
        return freshness_lifetime;
    }

    /**
     * must-revalidate and proxy-revalidate always count as expired, so such an entry is
     * revalidated each time. After that, max-age takes precedence over Date and Expires.
     */
    private boolean isExpired() {
        boolean isExpire;
        if (getCacheControlDirective(hCacheControl, "must-revalidate") != null || getCacheControlDirective(hCacheControl, "proxy-revalidate") != null) {
            isExpire = true;
            if (CACHE_DUMP) {
                System.out.println("Expired : " + url + " : max-age=0");
            }
        } else {
            String header = getCacheControlDirective(hCacheControl, "max-age");
            long freshness_lifetime;
            if (header != null) {
                freshness_lifetime = Long.parseLong(header) * 1000;
                // For example, max-age=60 with a Date 90 s ago gives exp=30000, which is at least
                // 0, so the entry has expired.
                long exp = getCurrentAge() - freshness_lifetime;
                isExpire = exp >= 0;
                if (CACHE_DUMP) {
                    if (isExpire) {
                        System.out.println("Expired before : " + exp / 1000 + "s : " + url + " : " + cn.getEntityFile());
                    } else {
                        System.out.println("Hit from mBBrowser cache. Expire  after  : " + (-exp / 1000) + "s : " + url + " : " + cn.getEntityFile());
                    }
                }

            } else if (hDate != null) {
                if (hExpires != null) {
                    // An Expires value of 0 always counts as expired, without any date parsing.
                    if (hExpires.equals("0")) {
                        isExpire = true;
                        if (CACHE_DUMP) {
                            System.out.println("Expired " + url);
                        }
                    } else {
                        long lDate;
                        long li;
                        try {
                            lDate = parseDate(hDate);
                            li = parseDate(hExpires);
                        } catch (IllegalArgumentException iae) {
                            lDate = 0;
                            li = 0;
                        }
                        // The lifetime is Expires minus Date, adjusted by directives; for example,
                        // Date 12:00:00 and Expires 12:10:00 give 600000 ms, so an age of 5
                        // minutes leaves exp=-300000, which is fresh.
                        freshness_lifetime = checkFreshnessLifetime(li - lDate);
                        long exp = getCurrentAge() - freshness_lifetime;
                        isExpire = exp >= 0;
                        if (CACHE_DUMP) {
                            if (isExpire) {
                                System.out.println("Expired before : " + exp / 1000 + "s : " + url);
                            } else {
                                System.out.println("Hit from mBBrowser cache. Expire  after  : " + (-exp / 1000) + "s : " + url + " : " + cn.getEntityFile());
                            }
                        }
                    }
                } else {
                    isExpire = true;
                    if (CACHE_DUMP) {
                        System.out.println("Expired - unspecified exparation. We mustn't be here");
                    }
                }
            } else {
                isExpire = true;
                if (CACHE_DUMP) {
                    System.out.println("Expired - unspecified Data header");
                }
            }
        }

        return isExpire;
    }

    /**
     * Age is the time now minus the response Date, clamped at 0. A missing or unparseable Date
     * counts as 0, which makes the age the whole current epoch time and so expires any max-age
     * entry.
     */
    private long getCurrentAge() {
        long d;
        try {
            d = parseDate(hDate);
        } catch (IllegalArgumentException iae) {
            d = 0;
        }
        long l = System.currentTimeMillis() - d;
        return l > 0 ? l : 0;
    }

    /**
     * Close errors are dropped because the stream is only being discarded after another stream has
     * been chosen.
     */
    private static void closeQuietly(InputStream in) {
        if (in == null)
            return;
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * The seven hashed headers replace their h* field, except Cache-Control, which is merged
     * directive by directive into the existing value. For example, public plus max-age=60 becomes
     * public,max-age=60. Other headers overwrite every case-insensitive match, or are appended if
     * none exists.
     */
    private void setHeaderField(String header, String value) {
        boolean isUpdate;
        int headerCache = makeUpperCaseHash(header);

        if (headerCache == EXPIRES) {
            hExpires = value;
            return;
        }
        if (headerCache == DATE) {
            hDate = value;
            return;
        }
        if (headerCache == LAST_MODIFIED) {
            hLastModified = value;
            return;
        }
        if (headerCache == ETAG) {
            hETag = value;
            return;
        }
        if (headerCache == CONTENT_TYPE) {
            hContantType = value;
            return;
        }
        if (headerCache == CONTENT_LENGTH) {
            hContentLength = value;
            return;
        }
        if (headerCache == CACHE_CONTROL) {
            if (hCacheControl != null) {
                StringTokenizer st = new StringTokenizer(value, ",");
                while (st.hasMoreTokens())
                    hCacheControl = setCacheControlDirective(hCacheControl, st.nextToken());
            } else {
                hCacheControl = value;
            }
            return;
        }

        isUpdate = false;
        for (int i = headers.size() - 1; i >= 0; i--) {
            ResHeader rs;
            if ((rs = ((ResHeader) headers.elementAt(i))).getKey().equalsIgnoreCase(header)) {
                isUpdate = true;
                rs.setValue(value);
            }
        }

	if (!isUpdate) {
            headers.addElement(new ResHeader(header, value));
	}
    }

    /**
     * A token matches when it contains the directive text anywhere. The result is the trimmed text
     * after '=', an empty string for a bare directive, or null when the header is null or nothing
     * matches.
     */
    private static String getCacheControlDirective(String cacheControlHeader, String directive) {
        if (cacheControlHeader == null)
            return null;
        StringTokenizer st = new StringTokenizer(cacheControlHeader, ",");
        String token;
        int i;
        while (st.hasMoreTokens()) {
            if (((token = st.nextToken())).indexOf(directive) != -1) {
                if ((i = token.indexOf('=')) != -1) {
                    return token.substring(i + 1).trim().intern();
                } else {
                    return "";
                }
            }
        }
        return null;
    }

    /**
     * Every token containing the directive's name is replaced by the new directive; if none does,
     * it is appended. For example, public, max-age=60 with max-age=90 gives public,max-age=90. A
     * trailing comma is stripped only in the replace case.
     */
    private static String setCacheControlDirective(String oldCCHeeader, String newDirective) {
        StringTokenizer st = new StringTokenizer(oldCCHeeader, ",");
        StringBuffer sb = new StringBuffer();
        boolean exist = false; //the directive exists?
        int i;
        String token;
        String directiveName;
        if ((i = newDirective.indexOf('=')) != -1) {
            directiveName = newDirective.substring(0, i).trim().intern();
        } else {
            directiveName = newDirective;
        }

        while (st.hasMoreTokens()) {
            if ((token = st.nextToken()).indexOf(directiveName) != -1) {
                exist = true;
                sb.append(newDirective).append(',');
            } else {
                sb.append(token).append(',');
            }
        }
        if (!exist) {
            return sb.append(newDirective).toString();
        } else {
            token = sb.toString().trim();
            if (token.charAt((i = token.length()) - 1) == ',') {
                return token.substring(0, i - 1).intern();
            } else {
                return token.intern();
            }
        }
    }

    /**
     * These headers apply to a single connection, so they are left out of the cached header set.
     */
    private boolean isHopeByHopeHeader(String headerName) {
        int hnHash = makeUpperCaseHash(headerName);
        return (hnHash == CONNECTION || hnHash == KEEP_ALIVE || hnHash == PROXY_AUTHENTICATE || hnHash == PROXY_AUTHORIZATION || hnHash == TE || hnHash == TRAILERS || hnHash == TRANSFER_ENCODING || hnHash == UPGRADE);
    }

    /**
     * Tries the three HTTP date forms in turn: RFC 1123, RFC 850 and asctime, all read as GMT.
     * null gives 0, and a value matching none of them throws IllegalArgumentException. A new
     * formatter per call means no formatter state is shared between threads.
     */
    public long parseDate(String date) {
        if (date == null) {
            return 0;
        }
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.UK);
        df.setTimeZone(tz);

        try {
            return df.parse(date).getTime();
        } catch (ParseException e) {
            try {
                df.applyPattern("EEEE, dd-MMM-yy HH:mm:ss 'GMT'");
                return df.parse(date).getTime();
            } catch (ParseException e1) {
                try {
                    df.applyPattern("EEE MMM dd HH:mm:ss yyyy");
                    return df.parse(date).getTime();
                } catch (ParseException e2) {
                    throw new IllegalArgumentException();
                }
            }
        }
    }

    /**
     * Each call starts a new empty buffer, so bytes written to an earlier stream are lost; connect
     * reads this buffer to build the POST cache key.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        return poster = new ByteArrayOutputStream();
    }

    /**
     * Same recurrence as String.hashCode, except that ASCII a to z are folded to A to Z first, so
     * names differing only in case give equal hashes. Arithmetic wraps on int overflow.
     */
    public static int makeUpperCaseHash(String s) {
        int h = 0;

        char[] str = s.toCharArray();

        for (int i = 0; i < str.length; i++) {
            int ch = (int) str[i];
            //letters to the upper case
            if (ch >= 97 && ch <= 122) {
                ch = 65 + (ch - 97);
            }
            h = h * 31 + ch;
        }
        return h;
    }

    /**
     * A stored Content-Type is used whenever one was loaded or merged, not only on a cache hit. An
     * IOException during the request falls back to text/html.
     */
    public String getContentType() {
        try {
            getInputStream();
            if (hContantType != null) {
                return hContantType;
            }

            return super.getContentType();
        } catch (IOException e) { //unknown ContentType
            return "text/html";
        }
    }

    /**
     * On a cache hit the stored Content-Length is parsed; a missing or non-numeric value is caught
     * and gives -1.
     */
    public int getContentLength() {
        try {
            getInputStream();
            if (validCN) {
                return Integer.parseInt(hContentLength);
            }

            return super.getContentLength();
        } catch (Throwable e) { //possible NPE and NumberFormatException
            return -1;
        }
    }

    /**
     * A missing Expires parses to 0, and an unparseable one is caught and also gives 0.
     */
    public long getExpiration() {
        try {
            getInputStream();
            if (validCN) {
                return parseDate(hExpires);
            }

            return super.getExpiration();
        } catch (Throwable e) { //possible NPE and IllegalArgumentException
            return 0;
        }
    }

    /**
     * loadNewHeaders relies on this for its max-age heuristic; a missing or unparseable
     * Last-Modified gives 0, which skips that heuristic.
     */
    public long getLastModified() {
        try {
            getInputStream();
            if (validCN) {
                return parseDate(hLastModified);
            }

            return super.getLastModified();
        } catch (Throwable e) { //possible NPE and IllegalArgumentException
            return 0;
        }
    }

    /**
     * A cache hit parses the stored Date; a missing or unparseable value gives 0.
     */
    public long getDate() {
        try {
            getInputStream();

            if (validCN) {
                return parseDate(hDate);
            }

            return super.getDate();
        } catch (Throwable e) { //possible NPE and IllegalArgumentException
            return 0;
        }
    }

}
