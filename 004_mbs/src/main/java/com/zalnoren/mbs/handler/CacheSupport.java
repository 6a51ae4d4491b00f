/*
 * Declares a URL-keyed resource cache. Nodes are added, looked up, replaced and deleted by URL,
 * backed by cache directories and an index file, and the cache can list its content as HTML.
 */
package com.zalnoren.mbs.handler;

import java.io.File;

/**
 * A resource cache.
 */
public interface CacheSupport {
    public void createCacheDirs();

    public CacheNode addNode(String url);

    public String getHName(String url);

    public CacheNode getNode(String url);

    public String getURL(CacheNode node);

    public void setNode(String url, CacheNode node);

    public long deleteURL(String url);

    public void setLoaded(CacheNode node);

    public void deleteCacheDir();

    public boolean writeCacheIndex();

    public File getEntityCacheDir();

    public void stop();
  
    public String getContentAsHTML();
}
