/*
 * Builds a URL whose stream handler comes from the factory instance for the URL's protocol. When
 * no protocol is passed, the scheme is parsed from the URL string itself.
 */
package com.zalnoren.mbs.impl.handler.base.osgi;

import com.zalnoren.mbs.impl.handler.base.HandlerFactory;
import com.zalnoren.mbs.impl.handler.base.ParseURL;

import java.net.MalformedURLException;
import java.net.URL;

public class HandlerFactoryIndependent extends HandlerFactory {

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.impl.handler.base.HandlerFactory#createURLWithHandlerImpl(java.lang.String,
   *      java.lang.String)
   */
  public URL createURLWithHandlerImpl(String url, String protocol)
      throws MalformedURLException {
    if (protocol == null) {// parse URL to get protocol
      protocol = new ParseURL(url).getScheme();
    }
    return new URL(null, url, getInstance().createURLStreamHandler(protocol));
  }
}
