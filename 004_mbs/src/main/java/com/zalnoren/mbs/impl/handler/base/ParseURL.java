package com.zalnoren.mbs.impl.handler.base;

import java.net.MalformedURLException;

/**
 * Holds methods, used for resolving relative urls, as well as all
 * attributes, parsed from the url, using the format:
 *
 * [scheme:][//net_loc]path[;param][?query][#fragment]
 *<br>
 * A relative URL without scheme takes the scheme of the base URL, and its
 * net_loc when it has none. A relative path is appended to the directory of the
 * base path. When the relative URL has no path, the path, param and query of the
 * base URL are taken for the parts the relative URL does not specify.
 */

public class ParseURL{

    /**
     * Read once at class load. When true, a missing base URL throws instead of parsing the
     * relative spec on its own.
     */
    static private boolean STRICT = Boolean.getBoolean("handler.url.combine.strict");

    private static boolean DEBUG_ABSOLUTE =  Boolean.getBoolean("handler.url.absolute.debug");
    private static boolean DEBUG_RELATIVE =  Boolean.getBoolean("handler.url.relative.debug");

    private static Object lockObject = new Object();

    private String scheme;  // scheme
    private String net_loc; // the http host maybe with user/password

    private String path;
    private String param;
    private String query;

    private String fragment;

    /**
     * The resolveURLForParse methods return these shared instances, so the next call overwrites a
     * returned result. Copy it before resolving again; the lock does not cover use after return.
     */
    private static ParseURL base = new ParseURL(); // base URL result container
    private static ParseURL rel = new ParseURL(); // relative URL result container

    public ParseURL() {};

    public ParseURL(String URLSpec) { init(URLSpec); }

    /**
     * Parts are split in this order: fragment, scheme, net_loc, query, param. So a '#' ends
     * everything, and a ';' after the '?' stays in the query.
     */
    private void init(String URLString) {
        path     = URLString;
        fragment = null;
        scheme   = null;
        net_loc  = null;
        query    = null;
        param    = null;

        int i;

// bookmark (#-part)
        if ((i = path.indexOf('#')) != -1) {
            fragment = path.substring(i + 1);
            path     = path.substring(0, i);
        }

// scheme
        // The scheme is required in absolute URLs, not in relative ones.
        if ((i = path.indexOf(':')) != -1) {
            scheme = path.substring(0, i);
            // isScheme accepts an empty string, so ":x" yields scheme "". Resolution treats that
            // the same as no scheme.
            if (isScheme(scheme)) {
                path   = path.substring(i + 1);
            } else {
                // Means that it is probably not a protocol (scheme) but
                // something else. Set back the value to null and continue.
                scheme = null;
            }
        }

		// This runs before the net_loc check, so \\h\x is also read as //h/x.
		path = path.replace('\\', '/');

        // This is the host which is started with //host.
			if (path.startsWith("//")) {
				int slash  = path.indexOf ('/', 2);
				int quest  = path.indexOf ('?', 2);
				// A '?' before the first '/' ends the host. "//h?q/x" gives net_loc "h" and path
				// "?q/x", and the query step then leaves path null.
				boolean question	= quest != -1 && (slash == -1 || quest <= slash);
				if (slash == -1 && !question) {
					net_loc = path.substring (2);
					// "//h" alone gives net_loc "h" and path "/".
					path = "/";
				} else if (question) {
					net_loc = path.substring (2, quest);
					// With no '/' at all, "//h?q" gives path "/" as "//h" alone does, and query "q".
					path = (slash == -1 ? "/" : "") + path.substring (quest);
				} else {
					net_loc = path.substring (2, slash);
					path = path.substring (slash);
				}
			}


// query (?-part)
        if ((i = path.indexOf('?')) != -1) {
            query  = path.substring(i + 1);
            // A query at index 0 means there is no path, and the param step below is then skipped.
            if (i > 0)
                path = path.substring(0, i);
            else
                path = null;
        }

// param (parameters)
        if (path != null && (i = path.indexOf( ';')) != -1) {
            param  = path.substring(i + 1);
            path   = path.substring(0, i);
        }

    }

    public String getFragment() { return fragment; }
    public void setFragment(String f) { fragment = f; }

    public String getScheme() { return scheme; }
    public void setScheme(String s) { scheme = s; }

    public String getNetLoc() { return net_loc; }
    public void setNetLoc(String s) { net_loc = s; }

    public String getQuery() { return query; }
    public void setQuery(String s) { query = s; }

    public String getParam() { return param; }
    public void setParam(String p) { param = p; }

    /**
     * An empty path is turned into null and stored, so callers never see "" and may test
     * charAt(0).
     */
    public String getPath() {
    	if (path != null && path.length() == 0) {
        	path = null;
    	}
    	return path;
    }

    public void setPath(String p) { path = p; }

    // Detects whether a string is a protocol.
    private boolean isScheme(String s) {
        int len = s.length();
        for (int i=0; i<len; i++) {
            char c = s.charAt(i);
            if (!(c >= '0' && c <= '9') && !(c >= 'A' && c <= 'Z')
                && !(c >= 'a' && c <= 'z') && c != '+' && c != '.'
                && c != '-')
                return false;
        }
        return true;
    }

    /**
     * Joins the parts in the same order init splits them. Param, query and fragment are written
     * even when path is null.
     */
    public String toString() {
        // scheme:net_loc path;param?query#fragment
    	String s;
    	StringBuffer url = new StringBuffer();
    	if ((s = getScheme()) != null) {
    	    url.append(s).append(":");
    	}
    	if ((s = getNetLoc()) != null) {
			url.append("//").append(s);
    	}
    	if ((s = getPath()) != null) {
    	    url.append(s);
    	}
    	if ((s = getParam()) != null) {
    	    url.append(';');
            url.append(s);
    	}
    	if ((s = getQuery()) != null) {
    	    url.append('?');
            url.append(s);
    	}
    	if ((s = getFragment()) != null) {
    	    url.append('#');
            url.append(s);
    	}
        return url.toString();
    }

    /**
     * Creates a url according to specified base URL (surced as ParseURL object) and relative url spec.
     */
    public static java.net.URL makeURL(ParseURL baseURL, String relURLSpec) throws MalformedURLException {
        String spec;
        String protocol;
        synchronized (lockObject) {
            ParseURL u = resolveURLForParse(baseURL, relURLSpec);
            if (u == null) {
                return null;
            }
            protocol = u.getScheme();
            spec = u.toString();
        }
    	return HandlerFactory.createURLWithHandler(spec, protocol);
    }
    /**
     * Creates a url according to specified base URL (surced as URL object) and relative url spec.
     */
    public static java.net.URL makeURL(java.net.URL baseURL, String relURLSpec) throws MalformedURLException {
        return makeURL(baseURL != null ? baseURL.toString() : null, relURLSpec);
    }
    /**
     * Creates a url according to specified base URL (surced as String object) and relative url spec.
     */
    public static java.net.URL makeURL(String baseURLSpec, String relURLSpec) throws MalformedURLException {
        String spec;
        String protocol;
        synchronized (lockObject) {
            ParseURL u = resolveURLForParse(baseURLSpec, relURLSpec);
            if (u == null) {
                return null;
            }
            protocol = u.getScheme();
            spec = u.toString();
        }
    	return HandlerFactory.createURLWithHandler(spec, protocol);
    }

    /**
     * Resolves a url according to specified base URL and relative url spec.
     */
    public static String resolveURL(String _baseURL, String _relURL) {
        synchronized (lockObject) {
            return resolveURLForParse(_baseURL, _relURL).toString();
        }
    }

    private static void debug(ParseURL relative) {
        if (relative.getNetLoc() != null) {
            if (DEBUG_ABSOLUTE) {
                System.out.println("absolute url: " + relative);
            }
        } else {
            if (DEBUG_RELATIVE) {
                System.out.println("relative url: " + relative);
            }
        }
    }

    /**
     * Creates a url according to specified base URL (surced as ParseURL object) and relative url spec.
     */
    public static ParseURL resolveURLForParse(ParseURL _baseURL, String _relURL) {
        synchronized (lockObject) {
            if (_baseURL == null) {
                if (STRICT) {
                    throw new RuntimeException ("not specified baseURL for relative: " + _relURL);
                }
                // Without a base the spec is used as given: no trim and no space or entity
                // conversion. Only the dot segments in its path are resolved.
                rel.init(_relURL);
                debug(rel);
                rel.setPath(pathCorrect(rel.getPath()));
                return rel;
            } else {
                // From here base is the caller's object; a later call with a null relative spec
                // replaces it with a new instance instead of re-initing it.
                base = _baseURL;
            }
            _relURL = _relURL.trim();
            // Spaces become '+' before entities are decoded, so a space decoded from "&nbsp;"
            // stays a space.
            _relURL = Utils.convertStringFully(_relURL.replace(' ', '+')); // change spaces to "+"

            rel.init(_relURL);
            debug(rel);
            String s;
            // A spec with its own scheme is absolute, and nothing is taken from the base,
            // including net_loc.
            if ((s = rel.getScheme()) != null && s.length() > 0) {
                String p = rel.getPath();
                if (p != null) {
                    rel.setPath(pathCorrect(p));
                }
            } else {
                // The base scheme is taken even when the spec has its own //net_loc.
                rel.setScheme(base.getScheme());

                if ((s = rel.getNetLoc()) == null) {
                    rel.setNetLoc(base.getNetLoc());
                }

                // Check the rest of the simple variants.
                if ((s = rel.getPath()) == null || (s.charAt(0) != '/')) {
                    // With no path, the base path is taken. The base param is taken only when the
                    // spec has none, and the base query only when it has neither param nor query.
                    // So "#f" keeps the base path, param and query.
                    if (s == null) {
                        rel.setPath(base.getPath());
                        if (rel.getParam() == null) {
                            rel.setParam(base.getParam());
                            if (rel.getQuery() == null) {
                                rel.setQuery(base.getQuery());
                            }
                        }
                    } else {
                        // s is not null because we are in else.
                        int i = base.getPath().lastIndexOf('/');
                        // The spec is appended after the last '/' of the base path. Base
                        // "/a/b/c.html" with "d/../e" gives "/a/b/d/../e", then "/a/b/e".
                        s = base.getPath().substring(0, i+1) + rel.getPath();
                        s = pathCorrect(s);
                        rel.setPath(s);
                    }
                }

            }
            return rel;
        }
    }


    /**
     * Creates an url according to specified base URL (surced as String object) and relative url spec.
     * If the relative URL spec is null, corrects the ellipsis in the base URL.
     */
    public static ParseURL resolveURLForParse(String _baseURL, String _relURL) {
        synchronized (lockObject) {
            if (_relURL == null) {
                // Only the base path is normalized here, and the base container is returned.
                base = new ParseURL(_baseURL);   // fix ellipsis: x/yy/z/zz/../t

                base.setPath(pathCorrect(base.getPath()));
                return base;
            }
            // An empty base string counts as no base.
            if ((_baseURL == null) || (_baseURL.length() == 0)) {
                if (STRICT) {
                    throw new RuntimeException ("not specified baseURL for relative: " + _relURL);
                }
                rel.init(_relURL);
                debug(rel);

                rel.setPath(pathCorrect(rel.getPath()));
                return rel;
            }

			// The base spec gets the same space and entity conversion as the relative spec.
			_baseURL = Utils.convertStringFully(_baseURL.replace(' ', '+')); // change spaces to "+"
            return resolveURLForParse(new ParseURL(_baseURL), _relURL);
        }

    }

    /**
     * Correction of paths looking like d/../c or  d/./c, replacing it with c.
     */
    public static String pathCorrect(String _url) {
        int i;

        if (_url == null) {
            return _url;
        }

        // Each "/./" collapses to "/", so "a/./b" gives "a/b". A trailing "/." keeps its slash, so
        // "a/." gives "a/".
        while(true) {
            i = _url.indexOf("/./");
            if (i == -1) break;
            _url = _url.substring(0, i+1) + _url.substring(i+3);
        }
        if (_url.endsWith("/.")) {
            _url = _url.substring(0, _url.length()-1);
        }

        // fix ellipsis: x/yy/z/zz/../t
        while(true) {
            // Each "/../" drops the segment before it, so "/a/b/../c" gives "/a/c". When no '/'
            // comes before it, as in "/../x" or "x/../y", the loop stops and leaves the rest
            // unchanged.
            i = _url.indexOf("/../");
            if (i == -1) break;
            int k;
            if ((k = _url.lastIndexOf('/', i-1)) < 0) break;;
            _url = _url.substring(0, k+1) + _url.substring(i+4);
        }
        if (_url.endsWith("/..")) {
            // "/a/b/.." gives "/a/". With no earlier '/', as in "x/..", the result is "".
            int k = _url.lastIndexOf('/', _url.length()-4);
            _url = _url.substring(0, k+1);
        }
        return removeAdditionalFolders(_url);
    }

    /**
     * Strips all leading (/..) parts of the url.
     */
    private static String removeAdditionalFolders(String _url) {
        // "/a/../../b" arrives here as "/../b" and leaves as "/b".
        while(_url.startsWith("/..")) {
            _url = _url.substring("/..".length()); // +3
        }
        return _url;
    }

    public void print() {
        System.out.println("1. fragment : " + getFragment());
        System.out.println("2. scheme   : " + getScheme());
        System.out.println("3. net_loc  : " + getNetLoc());
        System.out.println("4. query    : " + getQuery());
        System.out.println("5. param    : " + getParam());
        System.out.println("6. path     : " + getPath());
    }

}
