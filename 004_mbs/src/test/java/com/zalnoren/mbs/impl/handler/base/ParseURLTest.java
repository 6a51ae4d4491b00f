package com.zalnoren.mbs.impl.handler.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParseURLTest {

    /** A query straight after the host, with no path, stays the query of that host. */
    @Test
    public void hostFollowedByQuery() {
        assertEquals("http://panel.lan/img.png", ParseURL.resolveURL("http://panel.lan?page=1", "img.png"));
        assertEquals("http://other.lan/?page=2",
                ParseURL.resolveURL("http://panel.lan/dir/index.html", "//other.lan?page=2"));
    }
}
