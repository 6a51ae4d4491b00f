/*
 * Tests how CookieSupportImpl parses Set-Cookie strings and selects cookies for a later request
 * URL. The context keeps its cookie file in a fresh temporary directory.
 */
package com.zalnoren.mbs.impl.handler.base.cookies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.mbs.impl.handler.base.DefaultConnectionContext;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class CookieTest {

    /** Attributes after the name=value pair, such as HttpOnly, leave the cookie as the server set it. */
    @Test
    public void attributesKeepTheCookie() throws Exception {
        final File dir = Files.createTempDirectory("cookies").toFile();
        DefaultConnectionContext context = new DefaultConnectionContext() {{
            cacheFolder = new File(dir, "cache");
            cookiesFile = new File(dir, "cookies");
        }};
        CookieSupportImpl cookies = new CookieSupportImpl(context);
        URL url = new URL("http://127.0.0.1/login");
        // The cookie is set from /login but with path=/, so it matches /page on the same host.
        // getCookies returns only name=value, without path or HttpOnly.
        cookies.setCookie(url, "sid=abc123; path=/; HttpOnly");
        assertEquals("sid=abc123", cookies.getCookies(new URL("http://127.0.0.1/page")));
    }

    /** A cookie set as secure goes back over https only. */
    @Test
    public void secureCookieStaysOffPlainRequests() throws Exception {
        final File dir = Files.createTempDirectory("cookies").toFile();
        DefaultConnectionContext context = new DefaultConnectionContext() {{
            cacheFolder = new File(dir, "cache");
            cookiesFile = new File(dir, "cookies");
        }};
        CookieSupportImpl cookies = new CookieSupportImpl(context);
        cookies.setCookie(new URL("https://127.0.0.1/login"), "sid=abc123; path=/; secure");
        // Over plain http the secure cookie does not match, and getCookies gives null rather than
        // an empty string when nothing matches.
        assertNull(cookies.getCookies(new URL("http://127.0.0.1/page")));
        assertEquals("sid=abc123", cookies.getCookies(new URL("https://127.0.0.1/page")));
    }
}
