/*
 * Tests how a location set from a URL splits it into path and query parts; each test first
 * installs a default browser context.
 */
package com.zalnoren.mbs.impl.browser.core;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import com.zalnoren.mbs.impl.browser.core.settings.DefaultBrowserContext;

import org.junit.Before;
import org.junit.Test;

public class LocationImplTest {

	/** Script objects read the default context when they are made. */
	@Before
	public void setUp() {
		new DefaultBrowserContext().setAsDefault();
	}

	@Test
	public void pathnameLeavesOutTheSearch() throws Exception {
		LocationImpl location = new LocationImpl();
		location.setURL(new URL("http://host/dir/page.html?x=1#top"));
		// Both the query "?x=1" and the fragment "#top" are cut from the pathname, while getSearch
		// keeps the leading question mark.
		assertEquals("/dir/page.html", location.getPathname());
		assertEquals("?x=1", location.getSearch());
	}
}
