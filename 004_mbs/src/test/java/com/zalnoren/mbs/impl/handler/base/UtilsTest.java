package com.zalnoren.mbs.impl.handler.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    /** An escaped ampersand gives a literal '&', which is not decoded a second time. */
    @Test
    public void escapedAmpersandIsDecodedOnce() {
        assertEquals("&lt;", Utils.convertString("&amp;lt;"));
        assertEquals("&nbsp;", Utils.convertStringFully("&amp;nbsp;"));
    }
}
