package com.zennotec.cp.sys.mielegw;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Opens the gateway's answer to a GET request. The tool and the panel each hand their own
 * implementation to BranemexManagerImpl.setHttpConnection.
 */
public interface HttpConnection {

	/**
	 * @return the body of the answer to GET url; the caller closes it.
	 */
	public InputStream openInputStream(URL url) throws IOException;
}
