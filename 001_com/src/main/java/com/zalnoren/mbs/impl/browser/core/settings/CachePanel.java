/*
 * Reads the "Cache" section of the ini file into static fields, derives the byte limit and the
 * maximum age in milliseconds, and pushes all six values into the default browser context. Saving
 * reads back from the context rather than from these fields, so loadProperties must run first for
 * the saved values to reflect the ini file.
 */
package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.utils.IniManager;
import com.zalnoren.mbs.impl.handler.base.cache.CacheSettings;

public class CachePanel {
    public static boolean isCacheEnable;
    public static boolean isNeverExpire;
    public static int cacheLimitKB;
    public static long cacheLimit;
    public static int validationPeriod;
    public static long maxAge;

    public static void loadProperties() {
        // the property for the cache
        String cache = IniManager.getPropeties("Cache");
        isCacheEnable = IniManager.getBooleanProperty("Enable_Cache",true, cache);
        cacheLimitKB = IniManager.getIntProperty("Cache_Size", 2000, cache);
        // Derived and never written to the ini file: the default 2000 KB gives 2000*1024 =
        // 2,048,000 bytes.
        cacheLimit = cacheLimitKB*1024;
        isNeverExpire = IniManager.getBooleanProperty("Never_Expire", false, cache);
        // The default of 5 hours gives 300 minutes, which the next line turns into 300*60000 =
        // 18,000,000 ms.
        validationPeriod = IniManager.getIntProperty("Validation_Period", hoursToMinutes(5), cache);
        maxAge = minutesToMillis(validationPeriod);
        // Runs last so that the derived byte limit and max age are already computed when they are
        // pushed.
        updateCacheSettings();
        if(CacheSettings.CACHE_DUMP){ System.out.println("read from properties file MaxAge: "+maxAge+"ms");}
    }
    
    /**
     * Each call casts the default context to ConnectionContext, so that context must implement
     * both types.
     */
    public static void updateCacheSettings() {
        ((ConnectionContext)getContext()).setBoolean(ConnectionContext.CACHE_ENABLED, isCacheEnable);
        ((ConnectionContext)getContext()).setInt(ConnectionContext.CACHE_LIMIT_KB, cacheLimitKB);
        ((ConnectionContext)getContext()).setLong(ConnectionContext.CACHE_LIMIT_B, cacheLimit);
        ((ConnectionContext)getContext()).setBoolean(ConnectionContext.CACHE_EXPIRE_NEVER, isNeverExpire);
        ((ConnectionContext)getContext()).setInt(ConnectionContext.CACHE_VALIDATION_PERIOD, validationPeriod);
        ((ConnectionContext)getContext()).setLong(ConnectionContext.CACHE_MAX_AGE, maxAge);
    }
    
    public static void saveProperties(){
	// Values come from the context, so changes made there since loading are what get saved; the
	// byte limit and max age are left out because loading derives them again.
	IniManager.setPropeties("Cache", "Enable_Cache="+((ConnectionContext)getContext()).getBoolean(ConnectionContext.CACHE_ENABLED)+";"+
                    "Cache_Size="+((ConnectionContext)getContext()).getInt(ConnectionContext.CACHE_LIMIT_KB)+";"+
                    "Never_Expire="+((ConnectionContext)getContext()).getBoolean(ConnectionContext.CACHE_EXPIRE_NEVER)+";"+
                    "Validation_Period="+((ConnectionContext)getContext()).getInt(ConnectionContext.CACHE_VALIDATION_PERIOD)+";");
        IniManager.saveFile();
        if(CacheSettings.CACHE_DUMP){ System.out.println("save to properties file MaxAge: "+maxAge+"ms");}
    }

    /**
     * Changes only the static field; the context keeps its old value until updateCacheSettings
     * runs.
     */
    public static void setMaxAge(long maxAge) {
        CachePanel.maxAge = maxAge;
    }
    
    /**
     * Integer division truncates, e.g. 47 hours gives 1 day; minutesToHours and millisToMinutes
     * behave the same way.
     */
    public static int hoursToDays(final int hours) {
        return hours / 24;
    }

    public static int daysToHours(final int days) {
        return days * 24;
    }

    public static int minutesToHours(final int minutes) {
        return minutes / 60;
    }

    public static int hoursToMinutes(final int hours) {
        return hours * 60;
    }

    /**
     * The long literal makes this long arithmetic, so large minute counts do not wrap around int.
     */
    public static long minutesToMillis(final int minutes) {
        return minutes * 60000L;
    }

    public static int millisToMinutes(final int millis) {
        return millis / 60000;
    }

    public static BrowserContext getContext(){
        return BrowserContext.getDefaultBrowserContext();
    }
}
