package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.utils.IniManager;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class is responsible to store the user defined request headers set in 
 * the ini settings. The Headers are stored in a <code>Hashtable</code>
 * and set to the <code>ConnectionContext</code> object.
 */

public class RequestHeaders {
	
	/**
	 * The table with user defined headers and their values.
	 */
	private static Hashtable reqHeaders;
	
	/**
	 * Parses the user header line.
	 */
	public static void loadProperties(){
		//this is the line value separated by ';' control marks
		String value = IniManager.getPropeties("Request Headers");
		
		// The section is split on ';', so a value that needs ';' is stored with '|' and converted
		// back below.
		StringTokenizer st = new StringTokenizer(value, ";");
		int size = st.countTokens(); 
		// With no tokens the existing table, or none, stays in place and the context is not
		// updated.
		if(size > 0){
			// Capacity is about 1.4 times the token count; 5 tokens give 7.
			reqHeaders = new Hashtable((int)(size * 1.4));			
	        String line;
	        while(st.hasMoreElements()){
	            line = (String) st.nextElement();
	            //line is represented as follows - "HeaderName = HeaderValue", with '|' standing for ';' in the value
	            int ind = line.indexOf("=");
	            // Lines without '=' or with nothing before it are skipped.
	            if(ind > 0) {
		            String key = line.substring(0, ind).trim();
		            if(!isPermittedHeader(key)){
		                continue;
		            }
		            String headerValue = line.substring(ind+1).trim();
		            headerValue = headerValue.replace('|', ';');
		            // A repeated header name keeps the last value.
		            reqHeaders.put(key, headerValue);
	            }	            
	        }          
		}
		if (reqHeaders != null)
        {
		    ((ConnectionContext) BrowserContext.getDefaultBrowserContext()).
                    setObject(ConnectionContext.REQUEST_HEADERS, reqHeaders);
        }
	}

	/**
	 * Checks the user defined headers to be changed.
	 * @param key the header name.
	 * @return false the user has put a "Cookie" or "Host" header.
	 */
	private static boolean isPermittedHeader(String key){
	    // The check ignores case, so "cookie" and "HOST" are also dropped.
	    if(key.equalsIgnoreCase("Cookie") || key.equalsIgnoreCase("Host")) {
	        return false;
	    } 
	    return true;
	}
   
}
