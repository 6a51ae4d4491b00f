/*
 * Opens an HTTP stream through BranemexHttpConnection and throws an IOException, naming the
 * content type and URL, when the response is not XML.
 */
package com.zennotec.ipp.impl.branemex;

import com.zennotec.cp.sys.mielegw.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpConnectionImpl implements HttpConnection {

	@Override
	public InputStream openInputStream(URL url) throws IOException {
		BranemexHttpConnection c = new BranemexHttpConnection(url, null);
		if (!c.isXMLContent()) throw new IOException("Not XML content ('" + c.getContentType() + "') from Branemex homebus " + url);
		return c.getInputStream();
	}

}
