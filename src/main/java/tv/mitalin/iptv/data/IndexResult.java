/*
 * Immutable value holding a cache file, an entry count and whether the result came from the cache,
 * with equality and hashing over all three fields.
 */
package tv.mitalin.iptv.data;

import java.io.File;

public final class IndexResult {
    /**
     * cacheFile must not be null, because hashCode and equals call its methods directly.
     */
    public final File cacheFile;
    public final int entryCount;
    public final boolean fromCache;

    public IndexResult(File file, int count, boolean cached) {
        this.cacheFile = file;
        this.entryCount = count;
        this.fromCache = cached;
    }

    @Override
    public final int hashCode() {
        // Booleans hash as 1231 for true and 1237 for false. For a file hash h, count 3 and true,
        // the result is (h*31+3)*31+1231, and int overflow wraps.
        return (((this.cacheFile.hashCode() * 31) + this.entryCount) * 31) + (this.fromCache ? 1231 : 1237);
    }

    @Override
    public final boolean equals(Object obj) {
        // An identical reference is equal at once; otherwise the other object must be an
        // IndexResult whose three fields all match.
        if (this != obj) {
            if (obj instanceof IndexResult) {
                IndexResult indexResult = (IndexResult) obj;
                if (this.cacheFile.equals(indexResult.cacheFile) && this.entryCount == indexResult.entryCount && this.fromCache == indexResult.fromCache) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return new StringBuilder("IndexResult(cacheFile=").append(this.cacheFile)
                .append(", entryCount=").append(this.entryCount).append(", fromCache=").append(this.fromCache).append(")").toString();
    }
}
