/*
 * Wraps an HTTPS connection for a browser that reads pages as text. openURL calls init, which
 * posts the stored name/value properties as a form body, or just connects when there are none,
 * then reads the response code and message. Any IOException there turns into an error page reader
 * instead. getReader hands out that error page, or a buffered reader over the response in the
 * asked encoding, reused while the encoding stays the same. getContentType reports text/html
 * whenever an error page stands in. After disconnect, openURL returns null.
 */
package com.zalnoren.mbs.impl.handler.https;

import com.zalnoren.mbs.impl.handler.base.Connection;
import com.zalnoren.mbs.impl.handler.base.HandlerFactory;
import com.zalnoren.mbs.impl.handler.base.HeaderParser;
import com.zalnoren.mbs.impl.handler.base.ResourceHolder;

import java.io.BufferedReader;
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

public class MBrowserHttpsURLConnection extends HttpsURLConnection implements Connection {

  /**
   * type of params
   * <UL>
   * <LI>0 - encoded
   * <LI>1 - multipart
   * </UL>
   */
  private int paramType =0;

  /**
   * referrer
   */
  private String referrer;

  /**
   * property and params stored in a Vector
   */
  private Vector properties;

  /**
   * dump connection exceptions
   */
  public static final boolean DUMP = Boolean.getBoolean("handler.http.exceptions");
  /**
   * dump posted data
   */
  public static final boolean DUMP_POST = Boolean.getBoolean("handler.post.dump");
  /**
   * setup encoding debug info
   */
  public static final boolean ENCODING_DEBUG = Boolean.getBoolean("handler.encoding.debug");
  /**
   * setup zipped archives debug info
   */
  public static final boolean ZIP_DEBUG = Boolean.getBoolean("handler.zip.debug");
  /**
   * debug timeouts
   */
  public static final boolean TIME_DEBUG = Boolean.getBoolean("handler.time.debug");

  /***
   * initialization from URL
   */
  protected MBrowserHttpsURLConnection( URL url, Handler handler )
      throws IOException {
    super(url, handler);
  }

  /**
   * Used for getting cookies for the connection's URL
   */
  public String getCookies( ) {
    // Cookies are looked up by this connection's URL in the store that getCookieSupport returns.
    return getCookieSupport().getCookies(getURL());
  }

  /**
   * used for setting cookie for the connection's URL
   */
  public void setCookie( String cookie ) {
    getCookieSupport().setCookie( getURL(),cookie );
  }


  public URL getCurrentURL() {
    return this.getURL();
  }



  /***
   * response code
   */
  private int resCode;
  /***
   * response message
   */
  private String resMessage;
  /***
   * error reader
   */
  private Reader errReader;
  /***
   * last reader
   */
  private Reader lastReader;

  /***
   * encoding
   */
  private String encoding = "";

  public String getEncoding() {
    // Only a null or empty encoding triggers parsing, so once a charset or a getReader call sets
    // it, later calls return it unchanged. Example: for "text/html; Charset=UTF-8" the lowercase
    // copy locates "charset=", and the original text after its 8 characters, "UTF-8", goes through
    // HeaderParser.parameterValue.
    if(encoding == null || encoding.length()==0) {
      String contentType = getContentType();
      if(ENCODING_DEBUG) {
        System.out.println("HTTP: content-type " + contentType + " at "  + getURL());
      }
      if(contentType != null) {
        int index = contentType.toLowerCase().indexOf("charset=");
        if(index != -1) {
          String charset = contentType.substring(index + "charset=".length());
          charset = HeaderParser.parameterValue(charset);
          if(ENCODING_DEBUG) {
            System.out.println("HTTP: charset " + charset + " at "  + getURL());
          }
          this.encoding = charset.intern();
        }
      }
    }
    return encoding;
  }

  /**
   * disconnected
   */
  private boolean disconnected = false;

  /**
   * Set referrer URL
   * @param referrer
   */
  public void setReferrer( String referrer){
    this.referrer = referrer;
  }

  public String getReferrer() {
    return referrer;
  }

  public Vector getProperties() {
    return properties;
  }

  public void setProperties( Vector params ) {
    this.properties = params;
  }

  /**
   * opening a connection
   * @return this or null
   */
  public Connection openURL() {
    // After disconnect the caller gets null instead of this connection.
    if(disconnected) {
      return null;
    }
    URL url = getURL();

    String protocol = url.getProtocol();
    init();
    return this;
  }

  private void init() {
    // An error reader from an earlier failed attempt stays in place, so init does nothing more
    // after a failure.
    if( errReader != null ) {
      return;
    }
    try {
      if( getProperties() != null ) {
        Vector params = getProperties();
        if(params!=null) {
          StringBuffer post = new StringBuffer();
          if(params.size() > 0) {
            int i=0;
            // Pairs are joined as name=value with & between them; the loop stops before the last
            // pair, which is appended without a trailing &. Example: with a,1,b,2 the loop runs
            // for i=0, giving a=1&, stops at i=2 since 2 < 2 fails, and b=2 follows, giving
            // a=1&b=2. The one-argument URLEncoder.encode uses the platform default charset.
            while( i < params.size()-2 ) {
              post.append(URLEncoder.encode((String)params.elementAt(i))).append("=").append(URLEncoder.encode((String)params.elementAt(i+1))).append("&");
              i+=2;
            }
            post.append(URLEncoder.encode((String)params.elementAt(params.size()-2))).append("=").append(URLEncoder.encode((String)params.elementAt(params.size()-1)));
            if(DUMP_POST) {
              System.out.println("post=" + post +" , url=" + getCurrentURL());
            }
          }
          // An empty Vector still posts, with an empty body.
          postOutputData( post.toString(), this);
        }
      } else {
        connect();
      }
      // Either way, getInputStream reads the response before the code and message are stored.
      getInputStream();
      // If disconnect ran meanwhile, resCode and resMessage stay unset.
      if(disconnected) {
        return;
      }
      resCode = getResponseCode();
      resMessage = getResponseMessage();
    } catch(IOException e) {
      if( DUMP ) {
        System.out.println("HTTPS ERROR ");
        e.printStackTrace();
      }
      // An IOException from posting, connecting or reading becomes the error page, and
      // getContentType then reports text/html.
      errReader = getErrMsg("errConnectionRefused");
    }
  }

  private void postOutputData(String data, URLConnection conn) throws IOException {
    BufferedWriter out = null;
    // Output must be enabled and headers set before getOutputStream, because a URLConnection
    // refuses these changes once connected.
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
    conn.setRequestProperty("Pragma", "no-cache");
    // The writer uses the platform default charset; the URL-encoded body is plain ASCII.
    out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
    try {
      out.write(data);
      out.flush();
    } finally {
      out.close();
    }
  }

  /**
   * get standart error
   * @param s
   * @return reader with error
   */
  private Reader getErrMsg( String s ){
    // Finds an error page in four steps. First comes the URL in system property
    // browser.connection.<s>, if it opens and, for HTTP, answers 200. Next is
    // ResourceHolder.loadDefaultErr when a response code was received, then the resource <s>.html
    // beside ResourceHolder, and last the built-in HTML. Example: s = "errConnectionRefused" reads
    // browser.connection.errConnectionRefused and errConnectionRefused.html.
    String errMsg = System.getProperty("browser.connection." + s);
    if (errMsg != null) {
      try {
        URL url = HandlerFactory.createURLWithHandler(errMsg,null);
        URLConnection connection = url.openConnection();
        if (connection instanceof java.net.HttpURLConnection) {
          int code = ((java.net.HttpURLConnection) connection).getResponseCode();
          if (code == java.net.HttpURLConnection.HTTP_OK) {
            return new InputStreamReader(connection.getInputStream());
          }
          ((java.net.HttpURLConnection) connection).disconnect();
        } else {
          return new InputStreamReader(connection.getInputStream());
        } 
        // Reached when the HTTP page answered something other than 200; the two catch blocks log
        // the same text, and all three cases fall through to the defaults.
        if (DUMP) {
          System.out.println("Connection refused to url " + errMsg + " of specified err message.\nZalnoren mBrowser used default message.");
        }
      } catch (MalformedURLException e) {
        if (DUMP) {
          System.out.println("Connection refused to url " + errMsg + " of specified err message.\nZalnoren mBrowser used default message.");
        }
      } catch (IOException e) {
        if (DUMP) {
          System.out.println("Connection refused to url " + errMsg + " of specified err message.\nZalnoren mBrowser used default message.");
        }
      }
    }

    // A non-zero resCode means the server did answer, so the default page is built from that code
    // and message.
    if(resCode != 0) {
      return new StringReader(ResourceHolder.loadDefaultErr(resCode, resMessage));
    }
    // ResourceHolder is loaded by name once and cached in resourceHolderClass; the relative name
    // is resolved in that class's package. Any Throwable, including NoClassDefFoundError from
    // loadClass, skips to the built-in page.
    try {
      InputStream i = (resourceHolderClass==null?
          (resourceHolderClass = loadClass("com.zalnoren.mbs.impl.handler.base.ResourceHolder")):
          resourceHolderClass)
          .getResourceAsStream(s + ".html");
      if(i != null) {
        return new InputStreamReader(i);
      }
    } catch( Throwable t) {
    }
    return new StringReader("<HTML><HEAD>" +
        "  <TITLE>Not displayed</TITLE>" +
        "  <META http-equiv=Content-Type>" +
        "</HEAD>" +
        "<BODY><TABLE cellSpacing=5 cellPadding=3 width=400>" +
        "  <TBODY>" +
        "  <TR>" +
        "    <TD id=tableProps2 vAlign=center align=left width=400>" +
        "      <H2>The page cannot be displayed</H2></TD></TR>" +
        "  <TR>" +
        "    <TD>The page you are looking for is currently" +
        "    unavailable. The Web site might be experiencing technical difficulties, or you may need to" +
        "    adjust your browser settings.</TD></TR>" +
        "  <TR>" +
        "    <TD width=400 colSpan=2>" +
        "      <HR color=#c0c0c0>" +
        "    <p>Please try the following:</p>" +
        "  <ul>" +
        "      <li>Click the <b>Refresh</b> button, or try again later.<br></li>" +
        "      <li>If you typed the page address in the Address bar, make sure that" +
        "        it is spelled correctly.<br></li>" +
        "      <li>To check your connection settings, click the <b>Options</b> button, and then click <b>Proxy</b> tab. The settings should match those provided by your local area network (LAN) administrator or Internet service provider (ISP). </li>" +
        "    </ul>" +
        "   <BR>Cannot find server or DNS Error" +
        "   <BR>Zalnoren mBrowser" +
        "   </TD></TR>" +
        "   </TABLE> " +
        "</BODY> </HTML>");
  }


  /**
   * @return Reader for old encoding
   */
  public Reader getReader( String enc ) throws UnsupportedEncodingException{
    // Once an error page exists, it is returned whatever encoding is asked for.
    if( errReader != null ) {
      return errReader;
    }
    // The last reader is reused only when the asked encoding equals the stored one, null matching
    // null. Any other value replaces the stored encoding and wraps getInputStream again, so
    // getEncoding afterwards returns the asked value.
    if(lastReader!= null && (encoding == null ? enc == null : encoding.equals(enc))) {
      return lastReader;
    }
    encoding = enc;
    try {
      if(encoding == null || encoding.length()== 0) {
        if( ENCODING_DEBUG ) {
          System.out.println("get reader for default encoding '" + System.getProperty("file.encoding") + "'");
        }
        // A null or empty encoding reads with the platform default charset.
        lastReader = new BufferedReader(new InputStreamReader(getInputStream()));
      } else {
        if( ENCODING_DEBUG ) {
          System.out.println("get reader for encoding '" + encoding + "'");
        }
        lastReader =  new BufferedReader(new InputStreamReader(getInputStream(), encoding));
      }
    } catch(UnsupportedEncodingException e) {
      if(DUMP || ENCODING_DEBUG) {
        System.out.println("not supported encoding " + encoding + " for " + url);
      }
      // Caught before IOException, of which it is a subclass, so an unknown charset reaches the
      // caller instead of turning into the error page.
      throw(e);
    } catch(IOException e) {
      if( DUMP ) {
        System.out.println("HTTPS ERROR ");
        e.printStackTrace();
      }
      errReader = getErrMsg("errConnectionRefused");
      // lastReader also points at the error page, so this call returns it.
      lastReader = errReader;
    }
    return lastReader;
  }


  public void disconnect( ) {
    super.disconnect( );
    // Set after the parent disconnect; it makes openURL return null and stops init before it reads
    // the response code.
    disconnected = true;
  }

  /**
   * @return String content type
   */
  public String getContentType( ) {
    if( errReader == null ) {
      return super.getContentType();
    } else {
      return "text/html";
    }
  }


  private static Class resourceHolderClass;

  /**
   * load class by name
   * @param name
   */
  static Class loadClass(String name){
    // Turns a missing class into NoClassDefFoundError, an Error, so callers need no checked catch;
    // getErrMsg catches it as a Throwable.
    try {
      return Class.forName(name);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }



}
