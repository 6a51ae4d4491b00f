/*
 * Runs one HTTP exchange over an AbstractNetworkClient whose socket and stream fields it reads and
 * replaces. getInstance reuses a client from the shared KeepAliveCache for the URL or builds one,
 * which connects at once. The caller sends headers with writeRequests; parseHTTP then reads the
 * status line and headers, picks the stream wrappers for the body and decides keep-alive.
 * Afterwards finished either returns the client to the cache or closes it, and parseHTTP resends
 * the saved requests once on a new connection if reading the response fails.
 */
package com.zalnoren.mbs.impl.handler.base;

import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.handler.base.keepalive.KeepAliveCache;
import com.zalnoren.mbs.impl.handler.base.keepalive.KeepAliveStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpClient   
{
    public  static boolean HEADERS_DEBUG = Boolean.getBoolean("handler.http.headers.debug");
    public  static boolean KEEP_ALIVE_CLIENT_DEBUG = Boolean.getBoolean("handler.http.keepalive.debug");
    public  static boolean CLOSE_DEBUG = Boolean.getBoolean("handler.http.close.debug");
    public  static boolean CLOSE_TRACE = Boolean.getBoolean("handler.http.close.trace");
    public  static boolean STREAMS_DEBUG = Boolean.getBoolean("handler.http.streams.debug");
    /**
     * Buffer size for the socket input stream, read once at class load; 2048 bytes unless the
     * property is set.
     */
    public  static int bufferSize = Integer.parseInt(System.getProperty("handler.http.inputStream.bufferSize","2048"));
    private AbstractNetworkClient networkClient;
    private ConnectionContext context;
    /**
     * Status code from the last parsed status line; stays -1 until then or when the line cannot be
     * parsed.
     */
    private int code = -1;
    private String reason = null;
    /**
     * Last request headers, kept so parseHTTP can resend them after reconnecting.
     */
    MessageHeader requests;
    /**
     * Allows one reconnect-and-resend; reset when a keep-alive body stream is set up, and set for
     * good by dontTryAgainIfFails.
     */
    boolean failedOnce = false;
    public KeepAliveStream kas;
    private static final int HTTP_CONTINUE = 100;
    static final int httpPortNumber = 80;
    protected  int getDefaultPort(){
        return httpPortNumber;
    }
   
    public static String proxyHost = null;
    public static int    proxyPort = 80;
  
    protected     boolean proxyDisabled;
    public boolean usingProxy = false;
    private String host;
    private int port;

    protected static KeepAliveCache kac = KeepAliveCache.getInstance();
  
        public boolean keepingAlive    = false; /* this is a keep-alive connection*/
    public  boolean putInKeepAliveCache = false; /* put in cache */
    /**
     * parseHTTP sets this from the Keep-Alive max, default 5, on each response, and finished
     * decrements it on each use.
     */
    int keepAliveConnections = -1; /* number of keep-alives left */
    int keepAliveTimeout     = 0 ;  /* keep-alive timeout in seconds */

    public static synchronized void resetProperties() {
    }

    /**
     * Falls back to the shared default context and logs when no context is set, which is the case
     * after finished.
     */
    public ConnectionContext getContext(){
        if (context!=null)
            return context;
        System.out.println("NO context for HTTPClient: "+this);
      return DefaultConnectionContext.getDefaultConnectionContext();
    }

    // context keys: 1301 = use proxy, 1302 = proxy host, 1303 = proxy port
    private String getProxyHost(){
        // Returns null when the proxy is disabled or the host is empty, so callers need to test
        // only for null.
        boolean usingProxy = getContext().getBoolean(ConnectionContext.PROXY_ENABLE);
        if (!usingProxy ) return null;
        String host = getContext().getString(ConnectionContext.PROXY_HOST);
        if (host!=null && host.length()==0) 
            host = null;
        return host;
    }
    public int getResponseCode(){
        return code;
    }

    private int getProxyPort(){
        // Stays -1 unless a proxy host and a port string are both set in the context;
        // getProxyPortUsed maps -1 to a default port.
        int port = -1;  // no default
        String host = getContext().getString(ConnectionContext.PROXY_HOST);
        if (host!=null){
            String portString = getContext().getString(ConnectionContext.PROXY_PORT);
            if (portString !=null)
                port = getContext().getInt(ConnectionContext.PROXY_PORT); 
        }
        return port;
    }

    public boolean getHttpKeepAliveSet() {
        // Read from the http.keepalive system property on every call, defaulting to true.
        return Boolean.valueOf(System.getProperty("http.keepalive",
					  "true")).booleanValue();
    }

    public HttpClient(AbstractNetworkClient networkClient, URL url, ConnectionContext context) throws Exception{
        this.context = context;
	    this.networkClient = networkClient;
        host = url.getHost();
        this.url = url;
	    // URL.getPort gives -1 when the URL names no port, so the network client's default port is
	    // used.
	    port = url.getPort();
	    if (port == -1) {
	        port = networkClient.getDefaultPort();
	    }
        // Connects in the constructor, so a new client is either connected or not created.
        openServer(); //can throw exception
    }
    
    public static HttpClient getInstance(AbstractNetworkClient networkClient,URL url,ConnectionContext context) throws Exception{
        HttpClient ret = null;
        synchronized (kac) {
            ret = (HttpClient) kac.get(url);
        }
        if(ret == null) {
            ret = new HttpClient(networkClient, url, context);
        } else {
          if (KeepAliveCache.DEBUG) 
            System.out.println("[keep-alive-cache] got "+ret+" for "+url);
          // A cached client still holds its old URL and context; both are replaced, on the network
          // client too, before reuse.
          ret.url = url;
          ret.context = context;
          ret.networkClient.context = context;
        }
	    
	    return ret;
    }

    public static void finished(HttpClient done) {
      // With the context dropped, later getContext calls use the default context.
      done.context = null;
    
      synchronized (kac) {
        // keepAliveConnections is reset by every parseHTTP, so this decrement only has to leave it
        // above zero: a response with max=5 leaves 4 and the client may be cached.
        done.keepAliveConnections--;
        if (done.putInKeepAliveCache) return;

        // Cached only when uses remain, the response was kept alive and the output stream has seen
        // no error; otherwise the socket is closed.
        if (done.keepAliveConnections > 0 && done.keepingAlive &&!done.networkClient.serverOutput.checkError()) {
          //this connection is simply finished, not closed

          if (done.kas.isFull()){
            if (KeepAliveCache.DEBUG) System.out.println("[keep-alive-cache] put "+done);
            // Stored under the URL only after kas.isFull(); the else branch logs such a client as
            // not fully read and closes it.
            kac.put(done.url,done);
          } else {
            if (KeepAliveCache.DEBUG) {
              System.out.println("SKIP NOT FULLY READED HTTP CLIENT in KEEP ALIVE CACHE , "+done.kas);
              Thread.dumpStack();
            }
            done.closeServer();
          }
		        } else { 
		            done.closeServer();
		        }
        }
    }

    public void openServer(String server, int port) throws IOException {
        String pHost = getProxyHost();
        int pPort = getProxyPort();
         try {
             // The first argument tells doConnect whether to go through the proxy; pHost is null
             // when no proxy is enabled.
             networkClient.serverSocket = networkClient.doConnect(pHost!=null, server, port, pHost, pPort);
             // Requests are written into a buffered PrintStream, so writeRequests must flush.
             networkClient.serverOutput = new PrintStream(new BufferedOutputStream(networkClient.serverSocket.getOutputStream()));
    	     networkClient.serverSocket.setTcpNoDelay(true);
         } catch (Exception exc) {
             // wrap anything that is not an IOException
             IOException ioe = null;
             // Non-IO failures are printed and rethrown as an IOException carrying only the
             // message.
             if (exc instanceof IOException) {
                 ioe = (IOException)exc;
             } else {
		    exc.printStackTrace();
                 ioe = new IOException(exc.getMessage());
	    }
	    throw ioe;
	}
    }

    private void superOpenServer(String proxyHost, int proxyPort) 
	throws IOException, UnknownHostException {
	networkClient.openServer(proxyHost!=null, host, port, proxyHost, proxyPort);
    }

    private synchronized void openServer() throws Exception {
        // A kept-alive client already has its socket; closeServer clears keepingAlive, so a
        // reconnect must call it first.
        if (keepingAlive)
          return;
        if (KEEP_ALIVE_CLIENT_DEBUG)
          System.out.println("open Server Socket to "+url);
        // Same protocol as the network client: connect directly. Otherwise the configured proxy is
        // tried first unless proxyDisabled, and on an IOException the network client's own open is
        // used.
        if(url.getProtocol().equals(networkClient.getProtocol())) {
            openServer(host,port);
            String proxy = getProxyHost();
          	// usingProxy is true only when a proxy host is set and the URL host is not on the
          	// network client's ignore list; parseHTTP uses it to pick Proxy-Connection.
          	usingProxy = (proxy!=null && proxy.length()>0 && !networkClient.checkForProxyIgnore(url.getHost()));
        } else {
        String proxyHost = getProxyHost();
             if (proxyHost != null && !proxyDisabled) {
                 try {
                     int proxyPort = getProxyPort();
                     superOpenServer(proxyHost, proxyPort);
                     String proxy = getProxyHost();
                  	usingProxy = (proxy!=null && proxy.length()>0 && !networkClient.checkForProxyIgnore(url.getHost()));
		    return;
                 } catch (IOException e) {
         //try below
             }
         }
             //try to open from config or default
             String pHost = getProxyHost();
             int pPort = getProxyPort();
             networkClient.openServer(pHost!=null,host, port,pHost, pPort);
             String proxy = getProxyHost();
          	usingProxy = (proxy!=null && proxy.length()>0 && !networkClient.checkForProxyIgnore(url.getHost()));
        }
    }

    protected URL url;
    public String getURLFile(){
    	
    	String fileName = url.getFile();
	if ((fileName == null) || (fileName.length() == 0)) {
	    fileName = "/";
    }
    
    String proxy = getProxyHost();
    boolean hasProxyProperty = proxy != null && proxy.length() > 0 && !networkClient.checkForProxyIgnore(url.getHost());
    if (hasProxyProperty ) {
	    String result = url.getProtocol() + "://" + url.getHost();
	    if (url.getPort() != -1) {
		    result = result + ":" + url.getPort();
	    }
	    
	    fileName = result+fileName;
	}
    	return fileName;
    }

    public void writeRequests(MessageHeader head) {
       // Saved before writing so a failed parseHTTP can resend the same headers.
       requests = head;
       if (HEADERS_DEBUG) {
         System.out.println("REQUESTS: ");
         requests.print(System.out);
       }
       requests.print(networkClient.serverOutput);
       networkClient.serverOutput.flush();
    }

      public synchronized boolean parseHTTP(MessageHeader responses, ProgressEntry pe) throws Exception {

     if (HEADERS_DEBUG)
       System.out.println(">>>> PARSE HTTP ");
       // Keep-alive values are reset for each response and set again only if the headers allow it.
       keepAliveConnections = -1;
       keepAliveTimeout = 0;

      boolean ret = false; 
      // Seven bytes is the length of "HTTP/1.", the prefix the stream is probed for.
      byte b[] = new byte[7];

      try {

        if (networkClient.originServerInput == null) {
         networkClient.originServerInput = networkClient.serverSocket.getInputStream();
	          if (STREAMS_DEBUG)
             System.out.println("+++get Origin Stream from socket "+networkClient.originServerInput);
       }
       // A serverInput already present means the connection is being reused: the origin stream is
       // rewrapped, stray CR or LF bytes before the next status line are skipped, and the first
       // other byte is pushed back.
       if(networkClient.serverInput != null) {
     
	        if (STREAMS_DEBUG) {
           System.out.println("!!!!! get from already used "+this+", used originInputStream = "+networkClient.originServerInput);
           System.out.println("!!!!! previous serverInputStream = "+networkClient.serverInput);
         }
	      networkClient.serverInput = new BufferedInputStream(networkClient.originServerInput, bufferSize) ;
	      // A pushback of 7 lets the whole probed prefix be returned to the stream.
	      networkClient.serverInput = new PushbackInputStream(networkClient.serverInput, 7);
	      byte[] bytes = new byte[1]; 
	      int n = networkClient.serverInput.read(bytes);

         if (STREAMS_DEBUG)
	        if (n == -1) 
       System.out.println("??????? not available "+this+" !!from "+networkClient.originServerInput);
         if (n != -1) {
           // skip stray CR/LF bytes before the status line
           while (true) {
             if (n > 0 && (bytes[0] == '\n' || bytes[0] == '\r')) {
               n = networkClient.serverInput.read(bytes);
	        } else {
               if (n > 0)
  	          ((PushbackInputStream)networkClient.serverInput).unread(bytes);
               break;
             }
           }
         }


       } else {
          
	      networkClient.serverInput = networkClient.serverSocket.getInputStream();
	  	 if (STREAMS_DEBUG)
	System.out.println("--- get input Stream from socket "+networkClient.serverInput);
	      networkClient.serverInput = new BufferedInputStream(networkClient.serverInput, bufferSize) ;
	      networkClient.serverInput = new PushbackInputStream(networkClient.serverInput, 7);

       }

        //let's see what we have in stream
      int nread = 0;
	    // Reads until seven bytes arrive or the stream ends; nread below 7 means the server closed
	    // early.
	    while (nread < 7) {
	      int r = networkClient.serverInput.read(b, nread, 7 - nread);
	      if (r < 0) {
	        break;
	      }
	      nread += r;
	    }

	    ret = (b[0] == 'H' && b[1] == 'T' && b[2] == 'T' &&
	 b[3] == 'P' && b[4] == '/' && b[5] == '1' &&
	 b[6] == '.');
	  
        ((PushbackInputStream)networkClient.serverInput).unread(b);

        // The probed bytes were pushed back, so parseHeader reads the status line from its start.
        if (ret) {
	        responses.parseHeader(networkClient.serverInput);
	      } else {
	        // Too few bytes: reconnect and resend once if requests were written and no retry was
	        // made yet, otherwise throw SocketException.
	        if (nread != 7) {
        //couldn't read the first header line, try once more on a new connection
      if (!failedOnce && requests != null) {
	    if (STREAMS_DEBUG)
              System.out.println("*** FAILED BUT TRY AGAING TO CONNECT "+this);
     failedOnce = true;
       // closeServer clears keepingAlive so openServer really reconnects; nulling both stream
       // fields makes the recursive call take the fresh-socket path.
       closeServer();
       openServer();
       networkClient.originServerInput = null;
       networkClient.serverInput = null;
       writeRequests(requests);
       return parseHTTP(responses, pe);
       }
	     if (STREAMS_DEBUG)
             System.out.println("****** FAILED SECOND AND NOT TRY ANYMORE"+this);

	     throw new SocketException("Unexpected end of file from server for "+url);
        } else {
           // the response does not start with an HTTP status line
           if (STREAMS_DEBUG || HEADERS_DEBUG)
             System.out.println("!!! UKNOWN FIRST LINE, must be \"HTTP/1.\" but it is: \""+new String(b)+ "\" \n!!!!! parsed in: "+this);
           // Seven bytes that are not "HTTP/1.": headers are not parsed and the response gets an
           // unknown content type.
           responses.set("Content-type", "unknown/unknown");
        }
      }
      } catch (Exception e) {
	if (STREAMS_DEBUG)
	  System.out.println("^^^^^^ Exception in  failedOnce = "+failedOnce+" in "+this);
        if (Boolean.getBoolean("handler.http.exceptions")){
            e.printStackTrace();
        }
     // Any failure while reading headers closes the connection, then gets the same single retry as
     // a short read; a second failure is rethrown.
     closeServer();

        if (!failedOnce && requests != null) {
          failedOnce = true;
	    if (STREAMS_DEBUG)
           System.out.println("*** FAILED BUT TRY AGAING TO CONNECT "+this);
          
	      openServer();
          networkClient.originServerInput = null;
          networkClient.serverInput = null;
          writeRequests(requests);
	    
	    return parseHTTP(responses, pe);	
       } else {
   
	     if (STREAMS_DEBUG)
             System.out.println("****** FAILED SECOND AND NOT TRY ANYMORE"+this);

	     throw e;
	   }
      }

      code = -1;
      boolean isHTTP_1_0_Server = false;
      try {
        // For "HTTP/1.0 200 OK", ind is 8 and the version char is '0', so the server counts as
        // HTTP 1.0; code is 200 and reason "OK". Any parse error leaves code at -1.
        String resp = responses.getValue(0);
        if (HEADERS_DEBUG)
          System.out.println("Status-Line : "+resp);  
        int ind = resp.indexOf(' ');
        String serverHttpVersion = resp.substring(0, ind!=-1?ind:resp.length());
        int httpIndex = serverHttpVersion.indexOf('.');
        if (httpIndex !=-1 && httpIndex +1 < serverHttpVersion.length()) {
          char version = serverHttpVersion.charAt(httpIndex + 1);
          if (version == '0') {
            isHTTP_1_0_Server = true;
          }
        }

        while (resp.charAt(ind) == ' ') 
          ind++;
        code = Integer.parseInt(resp.substring(ind, ind+3));
        reason = resp.substring(ind+3).trim().intern();
      } catch (Exception e) { }


      // On 100 Continue the current stream becomes the origin, so the recursive call rewraps it
      // and keeps bytes already buffered instead of rereading the socket.
      if (code == HTTP_CONTINUE) {
        //call this function recursively to read the real response
        networkClient.originServerInput = networkClient.serverInput;
	return parseHTTP(responses, pe);
      }

      // New HTTP1.1 reponses 

      String te = null;
      try {
        te = responses.findValue("Transfer-Encoding");
      } catch (Exception e) {
      }

      if (te != null && te.equalsIgnoreCase("chunked")) {
        // Chunked bodies get a Content-Length of whatever the wrapper's available() reports, and
        // are marked Keep-Alive unless the server said close.
        networkClient.serverInput = new ChunkedInputStream(networkClient.serverInput);
        responses.set("Content-Length",
		      Integer.toString(networkClient.serverInput.available()));

        String conn = responses.findValue("Connection");
        if (conn == null || !conn.equalsIgnoreCase("close"))
          responses.set("Connection", "Keep-Alive");
        responses.mergeHeader(networkClient.serverInput);
      }


      // keep-alive parameters come from the "Keep-Alive: timeout=N, max=M" header,
      // defaults are used when it is missing

      String keep=null;
      String keepAliveHeader = null;
      // Keep-alive is considered only when the http.keepalive property allows it; through a proxy
      // the Proxy-Connection header is checked instead of Connection.
      if (getHttpKeepAliveSet()) {
        if (usingProxy) {
          keep = responses.findValue("Proxy-Connection");
        } else
          keep=responses.findValue("Connection");
        if (keep != null && keep.equalsIgnoreCase("close")){
        } else {
         // if a Keep-Alive header is returned use it
          keepAliveHeader = responses.findValue("Keep-Alive");
          // "timeout=10, max=3" gives 3 connections and 10 seconds; a missing field, or no header
          // at all, gives 5 and 15.
          if (keepAliveHeader != null) {
            HeaderParser p = HeaderParser.getInstance(keepAliveHeader);
            keepAliveConnections = p.findInt("max", 5);
            keepAliveTimeout = p.findInt("timeout", 15);
            HeaderParser.returnInstance(p);
          } else {
            keepAliveConnections = 5;
            keepAliveTimeout = 15;
          }
        }
      }

      int cl = -1;
      try {
        // A missing or non-numeric length leaves cl at -1, which rules out keep-alive below.
        cl = Integer.parseInt(responses.findValue("content-length"));
      } catch (Exception e) {}
      // Also needs a non-HTTPS URL, more than one use left and a positive length; after
      // Connection: close, keepAliveConnections is still -1, so the test fails.
      if (!isHTTPS() && keepAliveConnections > 1 && cl > 0 && (!isHTTP_1_0_Server || keep!=null || keepAliveHeader!=null) ) {
        //an HTTP 1.0 server is only kept alive if it sent a connection or keep-alive header
        keepingAlive = true;
        if (KEEP_ALIVE_CLIENT_DEBUG) 
          System.out.println("USE keep alive "+this+", connections="+keepAliveConnections+", content-length="+cl+", Server:HTTP 1."+(isHTTP_1_0_Server?"0":"1")+(usingProxy?"Proxy-":"")+"Connection:"+keep+", Keep-Alive:"+keepAliveHeader );
        
      } else if (keepingAlive) { 
          if (KEEP_ALIVE_CLIENT_DEBUG) 
            System.out.println("!Not keepAlive "+this+" but former keep alive client, connections="+keepAliveConnections+", content-length="+cl+", Server:HTTP 1."+(isHTTP_1_0_Server?"0":"1")+(usingProxy?"Proxy-":"")+"Connection:"+keep+", Keep-Alive:"+keepAliveHeader +", Stream="+kas +", NCient="+networkClient );
            // A client reused from the cache whose new response does not qualify is no longer kept
            // alive.
            keepingAlive = false;
      } else {
          if (KEEP_ALIVE_CLIENT_DEBUG) 
            System.out.println("Not keep alive "+this+" ("+(usingProxy?"Proxy-":"")+"Connection:"+keep+", Keep-Alive:"+keepAliveHeader +")" );
      }

      //keep alive is not used if content-length == 0, because the empty body
      //would be treated as the next response
      if (cl > 0) {
        // The progress entry gets the content type and total length before the body stream is
        // wrapped.
        pe.setType(url.getFile(), responses.findValue("content-type"));
	      pe.update(0,cl);

        if (keepingAlive) { // must do it after parse headers
	        if (KeepAliveCache.DEBUG) 
               System.out.println("[keep-alive-cache] using keep-alive stream "+this+", client = "+networkClient+", stream="+networkClient.serverInput+", Origin="+networkClient.originServerInput);
         // The keep-alive stream holds this client; failedOnce is reset so the next request on
         // this connection may retry once.
         kas = new KeepAliveStream(networkClient.serverInput, pe, this);
          networkClient.serverInput = kas;
          failedOnce = false;
	    } else {
            networkClient.serverInput = new MeteredStream(networkClient.serverInput, pe);
	    }

      } else {
        // With no positive length, the progress entry is dropped.
        ProgressData.pdata.unregister(pe);
      }

      

    // True only when the response began with "HTTP/1."; a recursive call returns its own result.
    return ret; 
   }

   private boolean  isHTTPS(){
    return "https".equalsIgnoreCase(url.getProtocol());
   }

    public synchronized InputStream getInputStream() {
	return networkClient.serverInput;
    }

    public OutputStream getOutputStream() {
	return networkClient.serverOutput;
    }

    public  String  toString() {
	    return getClass().getName()+"@"+hashCode()+'(' + url.toString() + ") keepAlive=" + keepingAlive;
    }

    public final boolean isKeepingAlive() {
        // Unlike isKeepAlive, also requires the http.keepalive property.
        return getHttpKeepAliveSet() && keepingAlive;
    }

    protected void finalize() throws Throwable {
    }

    public void closeServer() {
	  try {
        if (CLOSE_DEBUG){
          System.out.println("$$$$ closing serverSocket in "+this);
	      if (keepingAlive && kas.isFull()) {
	        System.out.println("!!! KEEP ALIVE client must be reused"); 
            Thread.dumpStack();
	      } else if (keepingAlive)  {
	        System.out.println("!!! closing socket which is not loaded to the end"); 
           }
            
              
        }
        if (CLOSE_TRACE){
            Thread.dumpStack();
        }
        // Cleared before closing so a later openServer reconnects instead of returning early.
        keepingAlive = false;
      // Both streams are closed before the network client; any exception while closing is
      // swallowed.
      if (networkClient.serverInput != null)
        networkClient.serverInput.close();
      if (networkClient.originServerInput != null)
        networkClient.originServerInput.close();
      networkClient.closeServer();
	  } catch(Exception e) { 
	  }
    }

    public void dontTryAgainIfFails(){
      // Makes parseHTTP throw on the first failure instead of reconnecting.
      failedOnce = true;
     }

     public String getProxyHostUsed() {
	 if (!usingProxy) {
	     return null;
	 } else
	     return getProxyHost();
     }

     public int getProxyPortUsed() {
	 int port = getProxyPort();
	 // With no configured proxy port, the network client's default port is returned.
	 return port == -1 ? networkClient.getDefaultPort(): port;
     }

     public boolean isKeepAlive(){
         return keepingAlive;
     }
    
      public String getResponseMessage(){
        return reason;
     }

     public AbstractNetworkClient getNetworkClient(){
        return networkClient;
     }

     public void reinit(){
        kas = null;
     }

     public boolean serverIsOpen(){
         return this.networkClient.serverIsOpen();
     }
}
