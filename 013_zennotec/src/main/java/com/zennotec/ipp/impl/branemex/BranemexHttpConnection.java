/*
 * Opens a plain socket to an HTTP server, writes one HTTP/1.0 GET or POST request by hand, then
 * reads the status line and headers so the caller can read the body from the same socket. Each
 * constructor does the whole exchange: it connects, sends, parses the status code into code and
 * hands each header line to foundResponseHeader, which keeps the content type. If an IOException
 * occurs during this, the socket is closed and the exception is rethrown. Afterwards
 * getInputStream is positioned at the body, and the caller calls disconnect when finished.
 */
package com.zennotec.ipp.impl.branemex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

public class BranemexHttpConnection {

  /**
   * Milliseconds used for both the connect and each read in the GET constructor, taken from the
   * system property mielegw.conn.timeout with a default of 5000.
   */
  public static final int MIELEGW_CONN_TIMEOUT = new Integer(System.getProperty("mielegw.conn.timeout", "5000"));

  /**
   * Compared against lowercased header lines; the stored value keeps any leading space, so
   * "Content-Type: text/xml" yields " text/xml".
   */
  private static final String HEADER_CONTENT_TYPE = "content-type:";

  private static final String CRLF = "\r\n";
  
  private String headerContentType;
  private Socket s;
  
  /**
   * Status code from the first response line; it stays -1 when that line cannot be parsed.
   */
  int code = -1;
  
  public BranemexHttpConnection(URL url, String authorizationBase64) throws IOException {
    String host = url.getHost();
    // URL reports -1 when no port is given, so the HTTP default 80 is used, and the Host header
    // below then omits the port.
    int port = url.getPort() ==  -1 ? 80 : url.getPort();
    
    s = new Socket();
    try {
    s.connect(new InetSocketAddress(host, port),  MIELEGW_CONN_TIMEOUT);
    s.setSoTimeout(MIELEGW_CONN_TIMEOUT);
    
    
    
    OutputStream os = s.getOutputStream();
    PrintWriter pr = new PrintWriter(new OutputStreamWriter(os));
    // HTTP ends request lines with CRLF; an address without a path asks for the root "/".
    pr.print("GET " + requestPath(url) + (url.getQuery() == null ? "" : "?" + url.getQuery()) + " HTTP/1.0" + CRLF);
    pr.print("Host: "+url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()) + CRLF);
    if (authorizationBase64!=null) {
      pr.print("Authorization: Basic "+authorizationBase64 + CRLF);
    }
    pr.print(CRLF);
    pr.flush();
    
    // Header lines are read until an empty line ends the header block; that empty line is also
    // passed to foundResponseHeader, which ignores it.
    String firstline = readLine().trim();
    code = readResponseCode(firstline);
    
    String currLine = firstline;
    while (currLine!=null&&currLine.length()!=0) {
      // read the remaining response headers
      currLine = readLine().trim();
      foundResponseHeader(currLine);
    }    
    } catch (IOException e) {
      disconnect();
      throw e;
    }
  }
  
  /**
   * Opens a connection and sends a POST request.
   */
  public BranemexHttpConnection(URL url, String requestParamsEncoded, String authorizationBase64, 
      String postData, String mimeType) throws IOException {

    String host = url.getHost();
    int port = url.getPort() ==  -1 ? 80 : url.getPort();
    
    s = new Socket();
    try {
    // This constructor uses fixed 2000 ms timeouts instead of the configurable one.
    s.connect(new InetSocketAddress(host, port), 2000);
    s.setSoTimeout(2000);
    
    OutputStream os = s.getOutputStream();
    PrintWriter pr = new PrintWriter(new OutputStreamWriter(os));
    pr.print("POST " + requestPath(url) + (url.getQuery() == null ? "" : "?" + url.getQuery()) + " HTTP/1.0" + CRLF);
    pr.print("Host: "+url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()) + CRLF);
    if (authorizationBase64!=null) {
      pr.print("Authorization: Basic "+authorizationBase64 + CRLF);
    }
    String lineSep = System.getProperty("line.separator");
    // Rebuilds exactly what the println calls below send, so Content-Length matches: params "a=1"
    // with no data on a "\n" platform gives "a=1\n", length 4.
    String body = (requestParamsEncoded != null ? requestParamsEncoded + lineSep : "")
        + (postData != null ? postData + lineSep : "");
    pr.print("Content-Length: "+ body.getBytes().length + CRLF);
    pr.print("Content-Type: "+ mimeType + CRLF);
    
    pr.print(CRLF);
    if (requestParamsEncoded!=null) {
      pr.println(requestParamsEncoded);
    }
    if (postData != null) {
      pr.println(postData);
    }
    pr.flush();
    
    String firstline = readLine().trim();
    code = readResponseCode(firstline);
    
    String currLine = firstline;
    while (currLine!=null&&currLine.length()!=0) {
      // read the remaining response headers
      currLine = readLine().trim();
      foundResponseHeader(currLine);
    }
    } catch (IOException e) {
      disconnect();
      throw e;
    }
  }

  private static String requestPath(URL url) {
    return url.getPath().length() == 0 ? "/" : url.getPath();
  }

  protected void foundResponseHeader(String headerLine) {
    if (headerLine!=null&&headerLine.toLowerCase().startsWith(HEADER_CONTENT_TYPE)) {
      headerContentType = headerLine.substring(HEADER_CONTENT_TYPE.length());
    }
  }

  public int getResponseCode() {
    return code;
  }
  
  public InputStream getInputStream() throws IOException {
    return s.getInputStream();
  }
  
  /**
   * Reads one byte at a time up to CR or LF; after a CR one more byte is consumed as the LF of a
   * CRLF pair. At end of stream it returns what it has, possibly "".
   */
  private  String readLine() throws IOException {
    StringBuffer sb = new StringBuffer(50);
    int ch= -1;
    while ((ch=getInputStream().read())!=-1) {
      if (ch==13) {
        ch =getInputStream().read();
        break;
      } else if (ch==10) {
        break;
      }
      sb.append((char)ch);
    }
    return sb.toString();
  }
  
  /**
   * The second space-separated token is the code, so "HTTP/1.0 404 Not Found" gives 404.
   */
  private int readResponseCode(String firstline) {
    int res = -1;
    if (firstline!=null) {
      try {
        StringTokenizer sTok = new StringTokenizer(firstline, " ");
        sTok.nextToken();
        res = Integer.parseInt(sTok.nextToken());
      } catch (Exception e) {
        System.out.println("[CameraHttpConnection] FAILED TO READ response code from line: "+firstline);
      }
    } else {
        System.out.println("[CameraHttpConnection] FAILED TO READ response code from line: "+firstline);
    }
    return res;
  }
  
  /**
   * Close errors are ignored, so the error path in the constructors rethrows the original
   * exception.
   */
  public void disconnect() {
    try {
      s.close();
    } catch (IOException e) {
    }
  }

  public String getContentType() {
    return headerContentType;
  }
  
  /**
   * Case-insensitive substring match, so "text/xml; charset=UTF-8" also counts.
   */
  public boolean isXMLContent() {
      return (headerContentType != null) && (headerContentType.toLowerCase().indexOf("text/xml") != -1);
  }

}
