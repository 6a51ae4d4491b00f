/*
 * Checks that resuming a partly cached download yields the whole body exactly once. The first part
 * comes from the entity file on disk, and the rest from a byte-array stream given as the remaining
 * response.
 */
package com.zalnoren.mbs.impl.handler.base.cache;

import static org.junit.Assert.assertArrayEquals;

import com.zalnoren.mbs.impl.handler.base.DefaultConnectionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ConCatInputStreamTest {

    /** A resumed body is the stored start followed by the rest from the network, each byte once. */
    @Test
    public void resumedBodyIsReadOnce() throws Exception {
        final File dir = Files.createTempDirectory("cache-resume").toFile();
        DefaultConnectionContext context = new DefaultConnectionContext() {{
            cacheFolder = new File(dir, "cache");
            cookiesFile = new File(dir, "cookies");
        }};
        CacheSupportImpl cache = (CacheSupportImpl) context.getCacheSupport();
        CacheNodeImpl cn = (CacheNodeImpl) cache.addNode("http://127.0.0.1/large");
        byte[] body = new byte[20000];
        for (int i = 0; i < body.length; i++) {
            // Each byte holds its index modulo 256, so any repeated or skipped range shifts the
            // pattern and fails the array comparison.
            body[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(cn.getEntityFile())) {
            // Only bytes 0–2999 go to disk. The second stream starts at offset 3000, and the 3000
            // passed to ConCatInputStream is the stored length, so the two parts meet with no gap
            // or overlap.
            out.write(body, 0, 3000);
        }
        InputStream in = new ConCatInputStream(cn,
                new ByteArrayInputStream(body, 3000, body.length - 3000), 3000, context);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b, 0, b.length)) != -1) {
            read.write(b, 0, n);
        }
        in.close();
        assertArrayEquals(body, read.toByteArray());
        cache.dispose();
    }
}
