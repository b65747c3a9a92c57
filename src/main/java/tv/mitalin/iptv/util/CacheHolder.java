/*
 * Holds process-wide cache state: a shared SimpleCache, a readiness flag and a lock object.
 */
package tv.mitalin.iptv.util;

import androidx.media3.datasource.cache.SimpleCache;

public abstract class CacheHolder {

    public static volatile boolean cacheReady = false;

    public static volatile SimpleCache cache;
    public static final Object lock = new Object();

}
