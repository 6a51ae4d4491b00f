package com.zalnoren.mbs.impl.handler.base.cache;

/**
* Util class of constants for Cache Storage Handling
**/
public class CacheSettings {

	/**
	 * Both flags are read once, from system properties, when the class loads.
	 */
	public static boolean CACHE_DUMP = Boolean.getBoolean("handler.cache.debug");
    public static boolean autoStore = Boolean.getBoolean("handler.cache.autostore");
}
