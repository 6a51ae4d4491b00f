/*
 * Points file lookups at a temporary folder, sets the static cache settings of CachePanel, applies
 * them and saves them. It then reads mbrowser.ini back and expects a Cache section with the size
 * limit.
 */
package com.zalnoren.mbs.impl.browser.core.settings;

import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.impl.handler.base.FileManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachePanelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Saving the cache settings writes them to the ini file. */
    @Test
    public void savedCacheSettingsReachTheIniFile() throws Exception {
        final File dir = folder.getRoot();
        // Both retrieveFile overloads resolve paths inside the temporary folder; the instance is
        // not kept, so any effect it has comes from being constructed.
        new FileManager() {
            protected File retrieveFile(String relativePath) {
                return new File(dir, relativePath);
            }

            protected File retrieveFile(String d, String relativePath) {
                return new File(new File(dir, d), relativePath);
            }
        };
        new DefaultBrowserContext().setAsDefault();
        // The settings are static fields, set before updateCacheSettings and saveProperties run in
        // that order.
        CachePanel.isCacheEnable = true;
        CachePanel.cacheLimitKB = 500;
        CachePanel.isNeverExpire = false;
        CachePanel.validationPeriod = 60;
        CachePanel.updateCacheSettings();
        CachePanel.saveProperties();

        File ini = new File(dir, "mbrowser.ini");
        assertTrue("ini file written", ini.exists());
        // Read as ISO-8859-1, so the test does not depend on the file's encoding for its ASCII
        // keys.
        String text = new String(Files.readAllBytes(ini.toPath()), "ISO-8859-1");
        assertTrue(text, text.contains("[Cache]"));
        // The limit must appear exactly as set, 500, followed by a semicolon.
        assertTrue(text, text.contains("Cache_Size=500;"));
    }
}
