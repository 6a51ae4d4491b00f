package com.zalnoren.mbs.impl.handler.base.cache;

import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.impl.handler.base.DefaultConnectionContext;

import java.io.File;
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
        assertTrue(new File(dir, "cache/cacheindex").length() > 0);
    }
}
