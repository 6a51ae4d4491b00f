/*
 * Checks authentication schemes and builds authorization strings per URL, scheme and realm.
 */
package com.zalnoren.mbs.impl.handler.base;

import java.net.URL;

public interface HttpAuthenticator { 
    public boolean schemeSupported(String scheme);

    public String authString(URL url, String scheme, String realm);
}
