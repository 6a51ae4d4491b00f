package com.zalnoren.mprm.net.transport;

/**
 * Helper class that extracts different parts of an url
 * An url consists of the following parts:
 * <p/>
 * 
 * For example http://192.168.0.1:8080/path/data?param1=100&param2=200
 * protocol: http
 * address: 192.168.0.1
 * port: 8080
 * path: /path/data
 * parameters: param1=100 param2=200
 * <p/>
 *
 */
public class URLParser {
  public static String getProtocol(String url) {
    // Everything before the first colon. A url with no colon throws
    // StringIndexOutOfBoundsException.
    return url.substring(0, url.indexOf(":"));
  }

  public static String getHost(String url) {
    int start = endOfStack(url);
    if (url.charAt(start) == ':') {
      return null;
    }
    int end = endOfAddress(url, start);
    int colon = url.indexOf(':', start);

    if (url.indexOf('[') > 0 && url.indexOf(']') > 0) {
      colon = url.indexOf(':', url.indexOf(']'));
    }

    if (colon != -1) {
      if (colon < end) {
        end = colon;
      }
    }

    return url.substring(start, end);
  }

  public static String getPath(String url) {
    int start = endOfStack(url);
    int end = endOfAddress(url, start);
    int query = url.indexOf('?', end);
    if (query == -1) {
      query = url.length();
    }

    return url.substring(end, query);
  }

  public static String getPort(String url) {
    int start = endOfStack(url);
    int col = url.indexOf(':', start);
    start = col + 1;
    int end = endOfAddress(url, start);
    return url.substring(start, end);
  }

  /**
   * Method to retrieve the integer port from the given url. This method
   * returns -1 as default value;
   * For example:
   * getIntPort("http://192.168.0.1"); will return -1;
   * getIntPort("http://192.168.0.1:8888"); will return 8888;
   */
  public static int getIntPort(String url) {
    try {
      int port = Integer.parseInt(getPort(url));
      return port > 0 ? port : -1;
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /**
   * Method to retrieve the integer port from the given url. This method
   * returns the given as parameter integer port as default value;
   * For example:
   * getIntPort("http://192.168.0.1", 9999); will return 9999;
   * getIntPort("http://192.168.0.1:8888", 9999); will return 8888;
   * getIntPort("http://192.168.0.1:-8888", 9999); will return 9999;
   * getIntPort("http://192.168.0.1:non-numeric-port", 9999); will return 9999;
   */
  public static int getIntPort(String url, int port) {
    int portParsed = getIntPort(url);
    return portParsed > 0 ? portParsed : port;
  }

  public static String getParameter(String url, String name, String defaul) {
    String result = getParameter(url, name);
    return result != null ? result : defaul;
  }

  public static String getParameter(String url, String name) {
    name = name.trim();

    // Matches the first occurrence that starts a parameter (at the start, or after '?', '&' or
    // whitespace) and is followed by '='.
    int index = url.indexOf(name);
    while (index != -1) {
      char before = index > 0 ? url.charAt(index - 1) : '&';
      int eq = nextChar(url, index + name.length());
      if (eq != -1 && url.charAt(eq) == '='
          && (before == '?' || before == '&' || Character.isWhitespace(before))) {
        index = eq;
        break;
      }
      index = url.indexOf(name, index + 1);
    }
    if (index == -1) {
      return null;
    }

    // Spaces around '=' are skipped, and the value runs to the next '&' or the end, trimmed.
    index = nextChar(url, index + 1);
    int end = url.indexOf('&', index);

    if (end == -1) {
      end = url.length();
    }
    return url.substring(index, end).trim();
  }

  public static int getIntParameter(String url, String name, int def) {
    String param = getParameter(url, name);
    if (param == null) {
      return def;
    }
    
    try {
      return Integer.parseInt(param);
    } 
    catch (NumberFormatException err) {
    }
    return def;
  }

  public static boolean getBooleanParameter(String url, String name, boolean def) {
    // Only "true", in any letter case, gives true; any other value present gives false, not def.
    return (getParameter(url, name) != null) ? Boolean.valueOf(getParameter(url, name)).booleanValue() : def;
  }

  public static String getNext(String url) {
    int start = url.indexOf(':') + 1;
    char ch = url.charAt(start);
    if (!Character.isLetter(ch) && !Character.isDigit(ch)) {
      throw new IllegalArgumentException("Invalid url format or url has only one transport");
    }
    return url.substring(start);
  }

  private static int endOfStack(String url) {
    int i = url.indexOf(':') + 1;
    while (i < url.length() && url.charAt(i) == '/') {
      i++;
    }
    return i;
  }

  private static int endOfAddress(String url, int start) {
    int end = url.indexOf('/', start);
    int query = url.indexOf('?', start);
    // The address ends at the first '/' or '?', whichever comes first, or at the end of the
    // string.
    if ((query != -1 && query < end) || end == -1) {
      end = query;
    }
    return (end != -1) ? end : url.length();
  }

  /**
   * Index of the first non-whitespace character at or after start; -1 if there is none or start is
   * negative.
   */
  private static int nextChar(String url, int start) {
    if (start < 0) {
      return -1;
    }
    int c = url.length();
    while (start != c) {
      if (!Character.isWhitespace(url.charAt(start))) {
        return start;
      }
      start++;
    }
    return -1;
  }
}
