/*
 * Tests that InputStreamFS marks a cache node loaded only when the bytes read reach the announced
 * length.
 */
package com.zalnoren.mbs.impl.handler.base.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.impl.handler.base.DefaultConnectionContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class InputStreamFSTest {

    /** Only a body read to its announced length marks the cache entry loaded. */
    @Test
    public void bodyEndingEarlyStaysUnloaded() throws Exception {
        final File dir = Files.createTempDirectory("cache-body").toFile();
        DefaultConnectionContext context = new DefaultConnectionContext() {{
            cacheFolder = new File(dir, "cache");
            cookiesFile = new File(dir, "cookies");
        }};
        CacheSupportImpl cache = (CacheSupportImpl) context.getCacheSupport();
        CacheNodeImpl full = (CacheNodeImpl) cache.addNode("http://127.0.0.1/full");
        CacheNodeImpl cut = (CacheNodeImpl) cache.addNode("http://127.0.0.1/cut");
        readAll(new InputStreamFS(new ByteArrayInputStream("hello".getBytes()), full, 5, context));
        // For full, 5 bytes arrive with length 5, so write reaches count 5 and finish marks it
        // loaded. For cut, only 3 arrive, so at end of stream finish sees 3 < 5 and leaves it
        // unloaded.
        readAll(new InputStreamFS(new ByteArrayInputStream("hel".getBytes()), cut, 5, context));
        assertTrue(full.isLoaded());
        assertFalse(cut.isLoaded());
        cache.dispose();
    }

    /**
     * Reads until -1 and then closes, as a consumer of a response body would, which drives finish
     * and then close.
     */
    private static void readAll(InputStream in) throws Exception {
        byte[] b = new byte[16];
        while (in.read(b, 0, b.length) != -1) {
        }
        in.close();
    }
}
