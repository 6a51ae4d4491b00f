/*
 * Tests how the cache index persists across shutdown and reload: a global stopAll followed by a
 * context dispose, and dropping entries whose body file vanished before the index is read again.
 * Each test builds a DefaultConnectionContext whose instance initializer points cacheFolder and
 * cookiesFile into a fresh temporary directory.
 */
package com.zalnoren.mbs.impl.handler.base.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.handler.CacheNode;

import com.zalnoren.mbs.impl.handler.base.DefaultConnectionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class CacheSupportImplTest {

    /** The handler bundle stops every cache first; the browser's exit then disposes its context. */
    @Test
    public void contextDisposeAfterStopAll() throws Exception {
        final File dir = Files.createTempDirectory("cache-stop").toFile();
        DefaultConnectionContext context = new DefaultConnectionContext() {{
            cacheFolder = new File(dir, "cache");
            cookiesFile = new File(dir, "cookies");
        }};
        context.getCacheSupport().addNode("http://127.0.0.1/page");
        CacheSupportImpl.stopAll();
        context.dispose();
        // The index file must exist with content after both shutdown calls, so disposing the
        // context after stopAll must neither fail nor leave the index empty.
        assertTrue(new File(dir, "cache/cacheindex").length() > 0);
    }

    /** An entry whose body file is gone leaves the index when the cache is read again. */
    @Test
    public void entryWithMissingFileIsDroppedOnRead() throws Exception {
        final File dir = Files.createTempDirectory("cache-check").toFile();
        DefaultConnectionContext context = new DefaultConnectionContext() {{
            cacheFolder = new File(dir, "cache");
            cookiesFile = new File(dir, "cookies");
        }};
        CacheSupportImpl cache = new CacheSupportImpl(context);
        CacheNode kept = cache.addNode("http://127.0.0.1/kept");
        CacheNode lost = cache.addNode("http://127.0.0.1/lost");
        for (CacheNode cn : new CacheNode[] {kept, lost}) {
            // Both the entity and header files are created empty so each entry has its files on
            // disk when the index is written; afterwards only the entity file of lost is deleted.
            new FileOutputStream(cn.getEntityFile()).close();
            new FileOutputStream(cn.getHeaderFile()).close();
        }
        File lostFile = lost.getEntityFile();
        cache.dispose();
        assertTrue(lostFile.delete());

        // A new CacheSupportImpl over the same context reads the index again; kept still has both
        // files and stays, while lost must be gone.
        CacheSupportImpl reread = new CacheSupportImpl(context);
        assertNotNull(reread.getNode("http://127.0.0.1/kept"));
        assertNull(reread.getNode("http://127.0.0.1/lost"));
        reread.dispose();
    }
}
